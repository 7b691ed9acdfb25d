/*
 * Drives the account screens through Robolectric against the test server from ServerTestBase:
 * adding a sub-account, listing the accounts the current one made, history rows, profile edits and
 * the support page. Each test checks what the screen shows and what the server's Account records
 * hold. Each test logs in first with loggedIn or loggedInAs, then builds the activity with setup()
 * so its first request goes out. It then polls with waitUntil or waitShown, because the reply
 * reaches the UI after the click or setup call returns. The helpers at the end fill forms and read
 * text and field errors; set clears each error before typing, so a later check sees only the
 * newest refusal.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.screens.AddUser;
import com.cylarix.userapp.screens.Complain;
import com.cylarix.userapp.screens.History;
import com.cylarix.userapp.screens.MyUser;
import com.cylarix.userapp.screens.Profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.Account;
import stubs.server.Server;

public class AccountTest extends ServerTestBase {

    @Test
    public void addUserCreatesTheChosenLevelUnderTheAccountAndOpensMyUsers() {
        // The creator is a subAdmin, so the level it picks below must be lower than its own or the
        // server refuses it.
        Account admin = loggedInAs("subAdmin");
        AddUser screen = Robolectric.buildActivity(AddUser.class).setup().get();

        // Spinner position 1 is the level the server records as "dgm", as asserted below; the
        // values are name, email, phone, PIN, password and confirmation, in that order.
        fill(screen, 1, "Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "secret9");
        screen.findViewById(R.id.create_account_btn).performClick();

        waitUntil(() -> "Account created successfully.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // MyUser is only checked after the paused main looper has moved 900 ms ahead, so the
        // screen can start it after the success toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(MyUser.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Account karim = server.byEmail("karim@example.com");
        assertEquals("dgm", karim.level);
        // The new account's parent is the logged-in account that created it.
        assertEquals(admin, karim.parent);
        assertEquals("8801811112222", karim.phone);
        assertEquals("4321", karim.pin);
        assertEquals("secret9", karim.password);
    }

    @Test
    public void addUserRefusesBadFormsTakenContactsAndLevelsNotBelowItsOwn() {
        Account admin = loggedInAs("subAdmin");
        AddUser screen = Robolectric.buildActivity(AddUser.class).setup().get();
        View create = screen.findViewById(R.id.create_account_btn);

        // "432" has three digits, so the form refuses it locally and shows the error at once,
        // without waiting for a reply.
        fill(screen, 2, "Karim Mia", "karim@example.com", "8801811112222", "432", "secret9", "secret9");
        create.performClick();
        assertEquals("Pin must be 4 digits", error(screen, R.id.pinEt));
        fill(screen, 2, "Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "secret8");
        create.performClick();
        assertEquals("Confirm password doesn't match", error(screen, R.id.confirmPasswordEt));

        // The admin's own email and phone pass the local checks, so the server refuses them and
        // both field errors come from its reply. The phone error is awaited because it is set only
        // once that reply arrives.
        fill(screen, 2, "Karim Mia", admin.email, admin.phone, "4321", "secret9", "secret9");
        create.performClick();
        waitUntil(() -> error(screen, R.id.phoneEt) != null);
        assertEquals("The email has already been taken.", error(screen, R.id.emailEt));
        assertEquals("The phone has already been taken.", error(screen, R.id.phoneEt));

        // Position 0 asks for the creator's own level, which the server refuses with a toast
        // rather than a field error.
        fill(screen, 0, "Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "secret9");
        create.performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not allowed"));
        assertEquals("You are not allowed to create a subAdmin account.", ShadowToast.getTextOfLatestToast());
        // Only the admin remains, so none of the four attempts created an account.
        assertEquals(1, server.accounts.size());
    }

    @Test
    public void myUsersListsTheAccountsTheCurrentOneCreated() {
        // The argument to loggedIn is the account's starting balance; the returned account uses
        // the email, phone, PIN and password the profile tests assert.
        Account rahim = loggedIn(0);
        server.create("Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "retailer", rahim);
        // This account has no parent, and the account it creates belongs to it, so neither may
        // show in the logged-in account's list; the expected count is 1.
        Account other = server.create("Other", "other@example.com", "8801900000000", "1111", "secret9", "dgm", null);
        server.create("Not Mine", "not@example.com", "8801900000001", "1111", "secret9", "retailer", other);
        MyUser screen = Robolectric.buildActivity(MyUser.class).setup().get();

        RecyclerView recycler = screen.findViewById(R.id.itemRecycler);
        // The wait needs both a non-empty adapter and a laid-out child, because getChildAt(0)
        // reads a bound row view.
        waitUntil(() -> recycler.getAdapter().getItemCount() > 0 && recycler.getChildCount() > 0);
        assertEquals(1, recycler.getAdapter().getItemCount());
        View row = recycler.getChildAt(0);
        assertEquals("Karim Mia", text(row, R.id.nameTv));
        assertEquals("karim@example.com", text(row, R.id.emailTv));
        assertEquals("8801811112222", text(row, R.id.phnTv));
    }

    @Test
    public void historyShowsEachRowWithAmountStatusColourAndDetails() throws Exception {
        // Starts with 500 so the 50 spent below can be taken from the balance; four history rows
        // are created in order.
        Account rahim = loggedIn(500);
        server.spend(rahim, "Mobile Recharge", 50, new JSONObject().put("number", "01712345678"));
        server.record(rahim, "Add Money", 200, "pending", new JSONObject().put("method", "bKash"));
        server.record(rahim, "Bank Transfer", 70, "rejected", new JSONObject().put("bank", "City Bank"));
        server.record(rahim, "Send Money", 30, "cancelled", new JSONObject().put("phone", "01800000000"));
        History screen = Robolectric.buildActivity(History.class).setup().get();

        RecyclerView recycler = screen.findViewById(R.id.itemRecycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 4);
        List<String> seen = new ArrayList<>();
        // Expected status colours in row order, newest first: cancelled, rejected, pending, then
        // success.
        int[] colours = {R.color.red, R.color.dark_yellow, R.color.yellow, R.color.green};
        for (int i = 0; i < 4; i++) {
            // Scrolling and idling the looper binds the row first;
            // findViewHolderForAdapterPosition returns null for a row that is not laid out.
            recycler.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            TextView status = row.findViewById(R.id.statusTv);
            assertEquals(screen.getColor(colours[i]), status.getCurrentTextColor());
            seen.add(text(row, R.id.history_type) + "|" + text(row, R.id.priceTv) + "|" + status.getText() + "|"
                    + text(row, R.id.details));
        }
        // Rows appear newest first, the reverse of the order they were recorded. The row from
        // spend shows status "success", the amount gets " BDT", and each details pair reads "key:
        // value".
        assertEquals(List.of("Send Money|30 BDT|cancelled|phone: 01800000000",
                "Bank Transfer|70 BDT|rejected|bank: City Bank", "Add Money|200 BDT|pending|method: bKash",
                "Mobile Recharge|50 BDT|success|number: 01712345678"), seen);
    }

    @Test
    public void profileLoadsUpdatesWithAPhotoAndChangesPinAndPassword() throws Exception {
        // Runs AsyncTask background work inline on the calling thread, so work the screen hands to
        // an AsyncTask finishes within the click or result call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Account rahim = loggedIn(0);
        Profile screen = Robolectric.buildActivity(Profile.class).setup().get();
        waitUntil(() -> "rahim@example.com".equals(text(screen, R.id.emailEt)));
        assertEquals("Rahim Uddin", text(screen, R.id.nameEt));
        assertEquals("8801712345678", text(screen, R.id.phoneEt));

        screen.findViewById(R.id.uploadProfile).performClick();
        // Item 0 of the picker is the camera choice, as the action of the intent it starts shows.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 40×30 bitmap in the "data" extra, and the screen takes the
        // new photo from it.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.nameEt)).setText("Rahim Khan");
        screen.findViewById(R.id.updateBtn).performClick();
        waitShown(() -> "Profile updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Rahim Khan", rahim.name);
        // A changed file name shows the update stored a new photo instead of keeping
        // "profile.png".
        assertNotEquals("profile.png", rahim.profile);
        HttpURLConnection photo = request("/" + rahim.profile, null, null);
        assertEquals("image/jpeg", photo.getContentType());
        byte[] jpeg = photo.getInputStream().readAllBytes();
        // The first two bytes ffd8 are the JPEG start-of-image marker, so the uploaded photo was
        // stored as JPEG.
        assertEquals("ffd8", String.format("%02x%02x", jpeg[0], jpeg[1]));
        // The old "profile.png" is no longer served once the new photo replaces it.
        assertEquals(404, request("/profile.png", null, null).getResponseCode());

        set(screen, R.id.oldPinEt, "1234", R.id.newPinEt, "5678", R.id.confirmPinEt, "5678");
        screen.findViewById(R.id.updatePinBtn).performClick();
        waitUntil(() -> "Pin changed successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5678", rahim.pin);

        set(screen, R.id.oldPasswordEt, "secret1", R.id.newPasswordEt, "better2", R.id.confirmPasswordEt, "better2");
        screen.findViewById(R.id.updatePasswordBtn).performClick();
        waitUntil(() -> "Password changed successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("better2", rahim.password);
        // After a successful change the screen empties the old-password field.
        assertEquals("", text(screen, R.id.oldPasswordEt));
    }

    @Test
    public void profileRefusesTakenContactsAndWrongOldPinOrPassword() {
        Account rahim = loggedIn(0);
        // A second account whose phone the profile form will try to take; it has no parent.
        Account karim = server.create("Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "user", null);
        Profile screen = Robolectric.buildActivity(Profile.class).setup().get();
        waitUntil(() -> "rahim@example.com".equals(text(screen, R.id.emailEt)));

        ((EditText) screen.findViewById(R.id.phoneEt)).setText(karim.phone);
        screen.findViewById(R.id.updateBtn).performClick();
        waitUntil(() -> error(screen, R.id.phoneEt) != null);
        assertEquals("The phone has already been taken.", error(screen, R.id.phoneEt));
        assertNull(error(screen, R.id.emailEt));
        // The refused update leaves the stored phone unchanged, and the email, still the account's
        // own, draws no error.
        assertEquals("8801712345678", rahim.phone);

        set(screen, R.id.oldPinEt, "9999", R.id.newPinEt, "5678", R.id.confirmPinEt, "5678");
        screen.findViewById(R.id.updatePinBtn).performClick();
        waitUntil(() -> error(screen, R.id.oldPinEt) != null);
        assertEquals("The old pin is incorrect.", error(screen, R.id.oldPinEt));
        set(screen, R.id.oldPinEt, "1234", R.id.newPinEt, "5678", R.id.confirmPinEt, "5679");
        screen.findViewById(R.id.updatePinBtn).performClick();
        assertEquals("Confirm pin doesn't matched", error(screen, R.id.confirmPinEt));
        assertEquals("1234", rahim.pin);

        set(screen, R.id.oldPasswordEt, "wrong1", R.id.newPasswordEt, "better2", R.id.confirmPasswordEt, "better2");
        screen.findViewById(R.id.updatePasswordBtn).performClick();
        waitUntil(() -> error(screen, R.id.oldPasswordEt) != null);
        assertEquals("The old password is incorrect.", error(screen, R.id.oldPasswordEt));
        set(screen, R.id.oldPasswordEt, "secret1", R.id.newPasswordEt, "short", R.id.confirmPasswordEt, "short");
        screen.findViewById(R.id.updatePasswordBtn).performClick();
        assertEquals("New password must be at least 6 characters", error(screen, R.id.newPasswordEt));
        assertEquals("secret1", rahim.password);
    }

    @Test
    public void supportFillsTheAboutTextAndEachCardOpensItsApp() {
        loggedIn(0);
        Complain screen = Robolectric.buildActivity(Complain.class).setup().get();
        // Waits until the support reply has filled the about text; the expected string is exactly
        // what the screen shows.
        waitUntil(() -> !text(screen, R.id.aboutTv).isEmpty());
        assertEquals("Cylarix is a mobile-money service.Support is open 9am to 9pm.", text(screen, R.id.aboutTv));

        // Each card click starts an activity, and its data string is the link that card opens,
        // read in card order.
        String[] opened = new String[4];
        int[] cards = {R.id.wpCardLay, R.id.msCardLay, R.id.tgCardLay, R.id.youtubeCardLay};
        for (int i = 0; i < 4; i++) {
            screen.findViewById(cards[i]).performClick();
            opened[i] = shadowOf(screen).getNextStartedActivity().getDataString();
        }
        assertEquals("https://api.whatsapp.com/send?phone=+8801700000000", opened[0]);
        assertEquals("fb-messenger://user/cylarix.support", opened[1]);
        assertEquals("https://t.me/cylarix_support", opened[2]);
        assertEquals("https://www.youtube.com/@cylarix", opened[3]);
    }

    @Test
    public void malformedOrBareRepliesEndTheWaitWithAMessage() throws Exception {
        loggedInAs("subAdmin");
        String wrong = "Something went wrong. Please try again.";
        // Every replaced handler answers 200 but with data the screens cannot use: a history row
        // with only an id, empty support data, or status false with no errors. Each screen must
        // take its loader down and show the generic message.
        server.replace("/histories", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONArray().put(new JSONObject().put("id", 1)))));
        server.replace("/getSupport", call -> Server.Reply.ok(new JSONObject().put("status", true).put("data", new JSONObject())));
        // This profile reply is complete, so the fields load; the update that follows gets status
        // false with no errors and falls back to the generic message.
        server.replace("/loadProfile", call -> Server.Reply.ok(new JSONObject().put("status", true).put("data",
                new JSONObject().put("name", "Admin Ali").put("phone", "8801911111111").put("email", "admin@example.com"))));
        server.replace("/updateData", call -> Server.Reply.ok(new JSONObject().put("status", false)));
        server.replace("/createAccountTwo", call -> Server.Reply.ok(new JSONObject().put("status", false)));

        Robolectric.buildActivity(History.class).setup();
        waitForTheMessage(wrong);
        Robolectric.buildActivity(Complain.class).setup();
        waitForTheMessage(wrong);
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        waitForTheMessage(wrong);
        assertEquals("Admin Ali", text(profile, R.id.nameEt));
        profile.findViewById(R.id.updateBtn).performClick();
        waitForTheMessage(wrong);
        // With an "errors" object, the first message for "name" is both toasted and set on the
        // name field.
        server.replace("/updateData", call -> Server.Reply.ok(new JSONObject().put("status", false)
                .put("errors", new JSONObject().put("name", new JSONArray().put("The name is too long.")))));
        profile.findViewById(R.id.updateBtn).performClick();
        waitForTheMessage("The name is too long.");
        assertEquals("The name is too long.", error(profile, R.id.nameEt));
        AddUser addUser = Robolectric.buildActivity(AddUser.class).setup().get();
        fill(addUser, 1, "Karim Mia", "karim@example.com", "8801811112222", "4321", "secret9", "secret9");
        addUser.findViewById(R.id.create_account_btn).performClick();
        waitForTheMessage(wrong);
    }

    @Test
    public void aUtcTimeWithMicrosecondsIsConvertedToDhakaTime() {
        // The input time 12:30:45 in UTC plus Dhaka's six-hour offset gives 18:30:45; the
        // microseconds are dropped from the result.
        assertEquals("2024-05-01 18:30:45", Helper.convertUtcToBdTime("2024-05-01T12:30:45.123456Z"));
    }

    /** Waits for the screen to take the loader down and show the message. */
    private static void waitForTheMessage(String message) {
        // The wait passes only once no Loading dialog is still showing and the latest toast equals
        // the message; a toast shown while the loader is still up does not count.
        waitShown(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof Loading && dialog.isShowing()) return false;
            }
            return message.equals(ShadowToast.getTextOfLatestToast());
        });
        // Resets toasts so the next call cannot match the toast this call already saw.
        ShadowToast.reset();
    }

    /** An account of the given level, logged in and its PIN checked, as loggedIn does for a user. */
    private Account loggedInAs(String level) {
        // The account has no parent and uses PIN "1234" and password "secret1".
        return loggedIn(server.create("Admin Ali", "admin@example.com", "8801911111111", "1234", "secret1", level, null));
    }

    /**
     * level is a spinner position, not a level name; values must hold the six field texts in the
     * order listed.
     */
    private static void fill(AddUser screen, int level, String... values) {
        Spinner spinner = screen.findViewById(R.id.spinner);
        spinner.setSelection(level);
        // Idles the main looper so the spinner's selection listener runs before the form is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early if the spinner did not take the requested position.
        assertEquals(spinner.getItemAtPosition(level), spinner.getSelectedItem());
        set(screen, R.id.nameEt, values[0], R.id.emailEt, values[1], R.id.phoneEt, values[2], R.id.pinEt, values[3],
                R.id.passEt, values[4], R.id.confirmPasswordEt, values[5]);
    }

    /**
     * Takes alternating id and text pairs; an odd count throws an index error on the last id.
     */
    private static void set(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            EditText field = screen.findViewById((Integer) idsAndTexts[i]);
            // Clears any earlier error so an error read afterwards comes from this attempt only.
            field.setError(null);
            field.setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error, which the tests use to check that a field was
     * not refused.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
