/*
 * Drives the sign-up, login, password-reset and PIN screens against the test server started by
 * ServerTestBase, then checks both the screens and the server's account records. Each test builds
 * its activities with Robolectric, types into the fields through the small helpers, clicks the
 * buttons, and then waits on the main looper until the server's reply has reached the screen. Most
 * steps consume the screen's next started intent to learn which screen it opened. The
 * password-reset test passes each intent on to build the next screen, so the reset runs as one
 * chain: phone number, then OTP, then new password, then login.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cylarix.userapp.auth.ChangePasswordActivity;
import com.cylarix.userapp.auth.ForgotActivity;
import com.cylarix.userapp.auth.LoginActivity;
import com.cylarix.userapp.auth.PInActivity;
import com.cylarix.userapp.auth.RegisterActivity;
import com.cylarix.userapp.auth.VerifyActivity;
import com.cylarix.userapp.extras.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import stubs.server.Account;

@Config(qualifiers = "en-rBD") // a phone in Bangladesh: the sign-up's country picker detects it
public class AuthTest extends ServerTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field carries no error, so an assertEquals against a message fails if
     * that check never ran.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * The one-slot array lets the lambda hand out the intent it found. getNextStartedActivity also
     * removes that intent, so the next call sees only later starts.
     */
    private static Intent waitForNext(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Matches only the latest toast, so an earlier toast with the same text does not satisfy a
     * later wait.
     */
    private static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A new manager on each call reads the application's stored values as they are at that moment.
     */
    private static SharedPreferenceManager preferences() {
        return new SharedPreferenceManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks register without waiting, so the local field checks are already set on return.
     * Anything that needs the server's reply must be awaited by the caller.
     */
    private static RegisterActivity fillRegister(String name, String email, String phone, String pin, String pass, String confirm) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.nameEt, name);
        type(activity, R.id.emailEt, email);
        type(activity, R.id.phoneEt, phone);
        type(activity, R.id.pinEt, pin);
        type(activity, R.id.passEt, pass);
        type(activity, R.id.conPassEt, confirm);
        activity.findViewById(R.id.registerBtn).performClick();
        return activity;
    }

    /** Logs in from LoginActivity and returns it. */
    private static LoginActivity logIn(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.phoneEt, phone);
        type(activity, R.id.passEt, password);
        activity.findViewById(R.id.loginBtn).performClick();
        return activity;
    }

    /**
     * Expects four box ids and at least four digits, one digit per box; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private static void typeDigits(Activity activity, int[] boxes, String digits) {
        for (int i = 0; i < 4; i++) type(activity, boxes[i], digits.substring(i, i + 1));
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsToLogin() {
        RegisterActivity activity = fillRegister("Karim Ali", "karim@example.com", "1812345678", "4321", "secret1", "secret1");

        // Uses peek rather than get, so the started intent is still there for waitForNext at the
        // end of the test.
        waitShown(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Account account = server.accounts.get(0);
        // With the en-rBD qualifier the detected code 880 is prepended to the typed "1812345678",
        // giving "8801812345678".
        assertEquals("8801812345678", account.phone);
        assertEquals("karim@example.com", account.email);
        assertEquals("4321", account.pin);
        assertEquals("user", account.level);
        assertEquals(0, account.balance, 0);
        waitForToast("Account created. Please log in.");
        assertEquals(LoginActivity.class.getName(), waitForNext(activity).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void signUpSendsThePhoneWithTheDetectedCountrysCode() {
        // Under en-rIN the code is 91, so the same kind of input becomes "91" + "9812345678".
        fillRegister("Karim Ali", "karim@example.com", "9812345678", "4321", "secret1", "secret1");
        waitShown(() -> !server.accounts.isEmpty());
        assertEquals("919812345678", server.accounts.get(0).phone);
    }

    @Test
    public void signUpShowsLocalChecksAndTakenEmailAndPhoneOnTheField() {
        // Each call builds a fresh screen with exactly one bad field, so each assertion isolates
        // one local check and none of them reaches the server.
        assertEquals("Name is required", error(fillRegister("", "a@b.com", "1812345678", "4321", "secret1", "secret1"), R.id.nameEt));
        assertEquals("Enter valid email address", error(fillRegister("K", "a@b", "1812345678", "4321", "secret1", "secret1"), R.id.emailEt));
        assertEquals("Enter a valid phone number", error(fillRegister("K", "a@b.com", "12ab", "4321", "secret1", "secret1"), R.id.phoneEt));
        assertEquals("Pin must be 4 digits", error(fillRegister("K", "a@b.com", "1812345678", "432", "secret1", "secret1"), R.id.pinEt));
        assertEquals("Password must be at least 6 characters", error(fillRegister("K", "a@b.com", "1812345678", "4321", "short", "short"), R.id.passEt));
        assertEquals("Confirm password doesn't match", error(fillRegister("K", "a@b.com", "1812345678", "4321", "secret1", "secret2"), R.id.conPassEt));

        loggedIn(0);
        RegisterActivity taken = fillRegister("Rahim", "RAHIM@example.com", "1712345678", "4321", "secret1", "secret1");
        // Waits on the phone error; the email assertion after it runs as soon as that error
        // appears.
        waitShown(() -> error(taken, R.id.phoneEt) != null);
        assertEquals("The email has already been taken.", error(taken, R.id.emailEt));
        assertEquals("The phone has already been taken.", error(taken, R.id.phoneEt));
        // Still one account: none of the six locally refused forms and not the duplicate created
        // an account.
        assertEquals(1, server.accounts.size());
    }

    @Test
    public void logInStoresTheTokenAndOpensThePinScreen() {
        Account account = server.create("Karim Ali", "karim@example.com", "8801812345678", "4321", "secret1", "user", null);

        // The typed "01812345678" differs from the stored "8801812345678", yet the login succeeds,
        // so that form is matched to the same account.
        LoginActivity activity = logIn("01812345678", "secret1");

        assertEquals(PInActivity.class.getName(), waitForNext(activity).getComponent().getClassName());
        // The token the server issued for this login is the one written to preferences.
        assertEquals(account.token, preferences().get_auth_token());
    }

    @Test
    public void logInRefusesAWrongPasswordAndLinksToSignUpAndForgot() {
        Account account = server.create("Karim Ali", "karim@example.com", "8801812345678", "4321", "secret1", "user", null);

        LoginActivity activity = logIn("8801812345678", "wrong12");
        waitForToast("Wrong phone number or password");
        // A refused login leaves the server-side token unset and the stored token empty.
        assertNull(account.token);
        assertEquals("", preferences().get_auth_token());

        // The sign-up and forgot links are tested on the same screen, each started intent consumed
        // in turn by waitForNext.
        activity.findViewById(R.id.create_account_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), waitForNext(activity).getComponent().getClassName());
        activity.findViewById(R.id.forgotPassBtn).performClick();
        assertEquals(ForgotActivity.class.getName(), waitForNext(activity).getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordSendsAnOtpVerifiesItAndSetsTheNewPassword() {
        Account account = server.create("Karim Ali", "karim@example.com", "8801812345678", "4321", "secret1", "user", null);

        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(forgot, R.id.phoneEt, "1812345678");
        forgot.findViewById(R.id.sendOtpBtn).performClick();
        Intent toVerify = waitForNext(forgot);
        assertEquals(VerifyActivity.class.getName(), toVerify.getComponent().getClassName());
        assertEquals("1812345678", toVerify.getStringExtra("number"));
        // Read after the send-OTP request has been handled, so the account already holds the code
        // it will check.
        String otp = account.otp;

        int[] boxes = {R.id.pin_one, R.id.pin_two, R.id.pin_three, R.id.pin_four};
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, toVerify).setup().get();
        // Flips only the first digit ('0' becomes "1", anything else becomes "0"), so the guess
        // differs in exactly one box. For example, "4821" is sent as "0821".
        typeDigits(verify, boxes, (otp.charAt(0) == '0' ? "1" : "0") + otp.substring(1));
        verify.findViewById(R.id.verifyBtn).performClick();
        waitShown(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong OTP starts no activity.
        assertNull(shadowOf(verify).getNextStartedActivity());

        type(verify, R.id.pin_one, otp.substring(0, 1)); // the user corrects the first box
        verify.findViewById(R.id.verifyBtn).performClick();
        waitShown(() -> shadowOf(verify).peekNextStartedActivity() != null);
        verify.findViewById(R.id.verifyBtn).performClick(); // the boxes were cleared
        // The immediate click proves the boxes were emptied once the correct code was accepted,
        // because it gets the local length message.
        assertEquals("Enter 4 digit OTP", ShadowToast.getTextOfLatestToast());
        Intent toChange = waitForNext(verify);
        assertEquals(ChangePasswordActivity.class.getName(), toChange.getComponent().getClassName());
        // The phone number is carried unchanged from the forgot screen through verify to the
        // change screen.
        assertEquals("1812345678", toChange.getStringExtra("number"));

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, toChange).setup().get();
        type(change, R.id.newPasswordEt, "newpass1");
        type(change, R.id.confirmPasswordEt, "newpass1");
        change.findViewById(R.id.updatePasswordBtn).performClick();
        assertEquals(LoginActivity.class.getName(), waitForNext(change).getComponent().getClassName());
        // The server stored the new password in place of "secret1".
        assertEquals("newpass1", account.password);

        LoginActivity login = logIn("1812345678", "newpass1");
        assertEquals(PInActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertNotEquals("", preferences().get_auth_token());
    }

    @Test
    public void pinScreenShowsTheAccountRefusesAWrongPinAndStoresTheRightOne() {
        // loggedIn stores the PIN 1234; it is cleared here, as on a first PIN check.
        Account account = loggedIn(0);
        preferences().store_pin("");

        PInActivity activity = Robolectric.buildActivity(PInActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.nameTv);
        // The name arrives from the server, so its text stays empty until the reply is applied.
        waitUntil(() -> name.getText().length() > 0);
        assertEquals(account.name, name.getText().toString());
        assertEquals(account.phone, ((TextView) activity.findViewById(R.id.numberTv)).getText().toString());

        int[] boxes = {R.id.otp_one, R.id.otp_two, R.id.otp_three, R.id.otp_four};
        // Typing all four boxes submits with no button press. "9999" is not the account's PIN
        // "1234", so nothing is stored.
        typeDigits(activity, boxes, "9999");
        waitForToast("Wrong PIN");
        assertEquals("", preferences().get_pin());

        typeDigits(activity, boxes, "1234");
        // waitShown advances the looper clock because the stored PIN and the move to the main
        // screen happen after a delay.
        waitShown(() -> "1234".equals(preferences().get_pin()) && shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), waitForNext(activity).getComponent().getClassName());
    }
}
