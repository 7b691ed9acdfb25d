/*
 * Drives the four top-up screens, MobileBanking, Recharge, GlobalRecharge and
 * GlobalBankingActivity, in Robolectric against the server from ServerTestBase. A success test
 * gets an Account from loggedIn(balance), opens a screen, picks a spinner entry with choose and
 * fills the form with send. sentToast then waits for the form to clear and for the delayed toast,
 * and assertSpent checks the Account's balance and its single history row. The refusal tests check
 * the field errors and toasts instead, and end by asserting that the balance and history are still
 * as loggedIn left them.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylarix.userapp.screens.GlobalBankingActivity;
import com.cylarix.userapp.screens.GlobalRecharge;
import com.cylarix.userapp.screens.MobileBanking;
import com.cylarix.userapp.screens.Recharge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import stubs.server.Account;
import stubs.server.Server;

public class TopUpTest extends ServerTestBase {

    /**
     * Every screen gets the extra service=bKash, which MobileBanking turns into the toolbar title
     * "bKash Transfer". The two global screens fill their spinner after setup, so open waits until
     * it holds four entries before returning.
     */
    private static Activity open(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("service", "bKash");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        if (screen == GlobalRecharge.class || screen == GlobalBankingActivity.class) {
            waitUntil(() -> spinner(activity).getCount() == 4);
        }
        return activity;
    }

    private static Spinner spinner(Activity activity) {
        return activity.findViewById(R.id.spinner);
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * A missing item selects nothing, so the final assert fails on the first such call rather than
     * later in the test.
     */
    private static void choose(Activity activity, String item) {
        Spinner spinner = spinner(activity);
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break, so if the item appears more than once the last matching position
            // wins.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        // Idling runs any main-thread work queued by the selection before the assert reads it
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Types the number, the amount and the PIN (null for none) and presses send. */
    private static void send(Activity activity, String number, String amount, String pin) {
        // A null PIN leaves the boxes untouched rather than clearing them, so they keep the digits
        // of an earlier send; tests that need empty boxes open a fresh screen.
        field(activity, R.id.numberEt).setText(number);
        field(activity, R.id.amountEt).setText(amount);
        if (pin != null) {
            int[] boxes = {R.id.pin_one, R.id.pin_two, R.id.pin_three, R.id.pin_four};
            // The PIN needs at least four characters, one per box: "1234" puts 1, 2, 3 and 4 in
            // pin_one to pin_four.
            for (int i = 0; i < 4; i++) field(activity, boxes[i]).setText(pin.substring(i, i + 1));
        }
        activity.findViewById(R.id.sendBtn).performClick();
    }

    /** Waits for the reply that clears the form, then for the toast the screen shows 1.5 s later. */
    private static String sentToast(Activity activity) {
        // An empty amount field is the sign that the reply arrived; the number field and the last
        // PIN box must be cleared too.
        waitUntil(() -> field(activity, R.id.amountEt).length() == 0);
        assertEquals("", field(activity, R.id.numberEt).getText().toString());
        assertEquals("", field(activity, R.id.pin_four).getText().toString());
        // idleFor moves the main looper's clock 1600 ms ahead, 100 ms past the delay, so the
        // delayed toast runs before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The balance and amount are compared within 0.001, and the history must hold exactly one row.
     */
    private static void assertSpent(Account account, double balance, String type, String amount, String details) throws Exception {
        assertEquals(balance, account.balance, 0.001);
        assertEquals(1, account.history.size());
        JSONObject row = account.history.get(0);
        assertEquals(type, row.getString("history_type"));
        assertEquals(Double.parseDouble(amount), row.getDouble("amount"), 0.001);
        assertEquals("success", row.getString("status"));
        // Both sides go through sorted, so key order doesn't matter, and values are compared by
        // their printed form; the row's amount must print as the given string, 250 and not 250.0.
        // The expected details use single-quoted relaxed JSON, which the org.json parser accepts.
        assertEquals(sorted(new JSONObject(details).put("amount", amount)), sorted(row.getJSONObject("details")));
    }

    /**
     * Copies the top-level keys into a TreeMap, so toString lists them alphabetically:
     * {"b":1,"a":"x"} gives {a=x, b=1}.
     */
    private static String sorted(JSONObject object) throws Exception {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map.toString();
    }

    @Test
    public void mobileBankingSendsThroughTheChosenProvider() throws Exception {
        Account account = loggedIn(1000);
        Activity activity = open(MobileBanking.class);
        assertEquals("bKash Transfer", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        choose(activity, "Cash Out");

        send(activity, "01812345678", "250", "1234");

        // The new balance is printed as a double: 1000 - 250 = 750.0.
        assertEquals("Mobile Banking of 250 to 01812345678 is done. New balance: 750.0", sentToast(activity));
        assertSpent(account, 750, "Mobile Banking", "250",
                "{mbank_name: 'bKash', number: '01812345678', type: 'Cash Out'}");
    }

    @Test
    public void rechargeTakesAPickedAmountTypeAndOperator() throws Exception {
        Account account = loggedIn(500);
        Activity activity = open(Recharge.class);
        choose(activity, "Robi");
        // Picking the second amount tile fills 50 into the amount field and turns the tile's first
        // child text white, which the next two asserts check.
        activity.findViewById(R.id.amount2Lay).performClick();
        activity.findViewById(R.id.postpaidBtn).performClick();
        assertEquals("50", field(activity, R.id.amountEt).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.white),
                ((TextView) ((ViewGroup) activity.findViewById(R.id.amount2Lay)).getChildAt(0)).getCurrentTextColor());

        send(activity, "01712345678", "50", "1234");

        // 500 - 50 = 450.0.
        assertEquals("Recharge of 50 to 01712345678 is done. New balance: 450.0", sentToast(activity));
        assertSpent(account, 450, "Recharge", "50",
                "{number: '01712345678', sub_operator: 'RB', operator_name: 'Robi', type: 'Postpaid'}");
        // The success cleared the Prepaid/Postpaid choice along with the fields, so repeating the
        // same send stops at the type check.
        send(activity, "01712345678", "50", "1234");
        assertEquals("Please select Prepaid or Postpaid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void globalRechargeLoadsOperatorsAndSends() throws Exception {
        Account account = loggedIn(300);
        Activity activity = open(GlobalRecharge.class);
        choose(activity, "Jio");

        send(activity, "919812345678", "120", "1234");

        // 300 - 120 = 180.0.
        assertEquals("Global Recharge of 120 to 919812345678 is done. New balance: 180.0", sentToast(activity));
        assertSpent(account, 180, "Global Recharge", "120", "{number: '919812345678', operator: 'Jio'}");
    }

    @Test
    public void globalRechargeSaysSoWhenItsRepliesLackAField() {
        loggedIn(300);
        // Both replies lack fields the screen needs: the operator list is empty and the top-up
        // reply has only status true.
        server.replace("/loadRecharges", call -> Server.Reply.ok(new JSONObject().put("data", new JSONArray())));
        server.replace("/globalTopupRequest", call -> Server.Reply.ok(new JSONObject().put("status", true)));
        // The screen is built without open, which would wait forever for four spinner entries that
        // this reply never provides.
        Activity activity = Robolectric.buildActivity(GlobalRecharge.class).setup().get();
        // The latest dialog straight after setup is the loading dialog, and its hiding marks that
        // each reply has been handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitShown(() -> !loading.isShowing());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // Without the reset, the second assert could pass on the toast left by the load.
        ShadowToast.reset();
        send(activity, "919812345678", "120", "1234");
        waitShown(() -> !loading.isShowing());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void globalBankingLoadsProvidersAndSends() throws Exception {
        Account account = loggedIn(2000);
        Activity activity = open(GlobalBankingActivity.class);
        choose(activity, "GCash");

        send(activity, "639171234567", "1500", "1234");

        // 2000 - 1500 = 500.0.
        assertEquals("Global Banking of 1500 to 639171234567 is done. New balance: 500.0", sentToast(activity));
        assertSpent(account, 500, "Global Banking", "1500", "{mbank_name: 'GCash', number: '639171234567'}");
    }

    @Test
    public void formsRefuseEmptyFieldsAndAMissingOrWrongPinWithoutAsking() {
        Account account = loggedIn(1000);
        // Recharge is left out here because its number and type rules are checked in their own
        // test.
        for (Class<? extends Activity> screen : List.of(MobileBanking.class, GlobalRecharge.class, GlobalBankingActivity.class)) {
            Activity activity = open(screen);
            send(activity, "", "100", "1234");
            assertEquals("Required...", field(activity, R.id.numberEt).getError().toString());
            // No PIN is passed, but the boxes still hold 1234 from the previous send.
            send(activity, "01812345678", "", null);
            assertEquals("Required...", field(activity, R.id.amountEt).getError().toString());
            // A fresh screen has empty PIN boxes, which the next send needs in order to reach
            // "Enter your pin".
            activity = open(screen);
            send(activity, "01812345678", "100", null);
            assertEquals("Enter your pin", ShadowToast.getTextOfLatestToast());
            // 1243 swaps the last two digits of the account's PIN, 1234.
            send(activity, "01812345678", "100", "1243");
            assertEquals("Your pin is wrong...", ShadowToast.getTextOfLatestToast());
        }
        // The balance and history still hold what loggedIn(1000) gave, so none of these attempts
        // spent anything.
        assertEquals(1000, account.balance, 0.001);
        assertEquals(0, account.history.size());
    }

    @Test
    public void rechargeRefusesABadNumberTypeOrAmountWithoutAsking() {
        Account account = loggedIn(1000);
        Activity activity = open(Recharge.class);
        // 0171234567 has 10 digits, one short of the 11 required.
        send(activity, "0171234567", "50", "1234");
        assertEquals("Number must be 11 digits", field(activity, R.id.numberEt).getError().toString());
        send(activity, "01712345678", "", "1234");
        assertEquals("Required...", field(activity, R.id.amountEt).getError().toString());
        // Number, amount and PIN are all good here, so only the missing Prepaid/Postpaid choice is
        // left to refuse.
        send(activity, "01712345678", "50", "1234");
        assertEquals("Please select Prepaid or Postpaid", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.prepaidBtn).performClick();
        send(activity, "01712345678", "50", "4321");
        assertEquals("Your pin is wrong...", ShadowToast.getTextOfLatestToast());
        // The PIN is right and a type is chosen, so the leading 8 is what this send is refused
        // for.
        send(activity, "81712345678", "50", "1234");
        assertEquals("Recharge number start with 0", field(activity, R.id.numberEt).getError().toString());
        // 19 is one below the minimum of 20.
        send(activity, "01712345678", "19", "1234");
        assertEquals("Recharge amount must be 20 or higher", field(activity, R.id.amountEt).getError().toString());

        // A fresh screen, because the boxes of the old one still hold 1234.
        activity = open(Recharge.class);
        activity.findViewById(R.id.prepaidBtn).performClick();
        send(activity, "01712345678", "50", null);
        assertEquals("Enter your pin", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, account.balance, 0.001);
        assertEquals(0, account.history.size());
    }

    @Test
    public void anAmountOverTheBalanceIsRefusedOnTheAmountField() {
        Account account = loggedIn(100);
        for (Class<? extends Activity> screen : List.of(MobileBanking.class, Recharge.class,
                GlobalRecharge.class, GlobalBankingActivity.class)) {
            Activity activity = open(screen);
            // Recharge would stop at the type check without a choice; 01812345678 has 11 digits
            // and starts with 0, so it passes Recharge's number rules too.
            if (screen == Recharge.class) activity.findViewById(R.id.prepaidBtn).performClick();
            send(activity, "01812345678", "150", "1234");
            EditText amount = field(activity, R.id.amountEt);
            // The error is set some time after the click, so the test polls for it.
            waitUntil(() -> amount.getError() != null);
            assertEquals("Insufficient balance: your balance is 100.0.", amount.getError().toString());
            // Unlike a success, the refusal keeps the typed amount.
            assertEquals("150", amount.getText().toString());
        }
        assertEquals(100, account.balance, 0.001);
        assertEquals(0, account.history.size());
    }
}
