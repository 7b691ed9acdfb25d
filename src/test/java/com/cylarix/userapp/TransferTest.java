/*
 * Drives four transfer screens through the FORMS table: each row holds the screen class, its
 * amount field id, then field id and good value pairs in the order the screen checks them.
 * sendsAndClears runs the success path for one row, always with a balance of 1000, an amount of
 * 250 and PIN 1234, and checks the toast, the balance and the history row. The refusal tests loop
 * over every row and end by asserting an untouched balance and an empty history.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.cylarix.userapp.screens.BankTransfer;
import com.cylarix.userapp.screens.PayBill;
import com.cylarix.userapp.screens.RemittanceActivity;
import com.cylarix.userapp.screens.SendMoney;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.Account;

public class TransferTest extends ServerTestBase {
    /** Each form: its screen, its amount field, then its fields in the order it checks them, with good values. */
    private static final Object[][] FORMS = {
            {RemittanceActivity.class, R.id.transfer_amount, R.id.recipient_number, "447700900123", R.id.recipient_name,
                    "Karim Ali", R.id.transfer_amount, "250", R.id.sender_number, "8801712345678", R.id.sender_name, "Rahim Uddin"},
            {SendMoney.class, R.id.amountEt, R.id.ac_numberEt, "8801811111111", R.id.amountEt, "250"},
            {BankTransfer.class, R.id.amountEt, R.id.accountNameEt, "Karim Ali", R.id.districtNameEt, "Dhaka",
                    R.id.acNumberEt, "1234567890", R.id.referenceEt, "rent", R.id.amountEt, "250"},
            {PayBill.class, R.id.amountEt, R.id.accountNumberEt, "55001234", R.id.billingDateEt, "2024-05",
                    R.id.customer_nameEt, "Rahim Uddin", R.id.customer_numberEt, "8801712345678", R.id.amountEt, "250"},
    };

    @Test
    public void remittanceIsPaidFromTheBalance() throws JSONException {
        // Row 0 of FORMS; each pair that follows is a details key and the value the history row
        // must hold for it.
        sendsAndClears(0, "Remittance", "bankName", "MoneyGram", "recipientName", "Karim Ali");
    }

    @Test
    public void sendMoneyIsPaidFromTheBalance() throws JSONException {
        sendsAndClears(1, "Send Money", "ac_number", "8801811111111", "amount", "250");
    }

    @Test
    public void bankTransferIsPaidFromTheBalance() throws JSONException {
        sendsAndClears(2, "Bank Transfer", "bank_name", "Dutch-Bangla Bank", "ac_number", "1234567890");
    }

    @Test
    public void billIsPaidFromTheBalance() throws JSONException {
        sendsAndClears(3, "Bill Pay", "billing_name", "Titas Gas", "customer_name", "Rahim Uddin");
    }

    @Test
    public void formsRefuseAnEmptyFieldAMissingPinAndAWrongPinBeforeAsking() {
        Account me = loggedIn(1000);
        for (Object[] form : FORMS) {
            // form[2] is the field the screen checks first, so a send with everything blank is
            // refused there.
            Activity screen = open(form);
            screen.findViewById(R.id.sendBtn).performClick();
            assertEquals("Required...", String.valueOf(field(screen, (int) form[2]).getError()));

            fill(screen, form);
            screen.findViewById(R.id.sendBtn).performClick();
            assertEquals("Enter your pin", ShadowToast.getTextOfLatestToast());
            // 9999 differs from the PIN 1234 that the success tests send with.
            pin(screen, "9999");
            screen.findViewById(R.id.sendBtn).performClick();
            assertEquals("Your pin is wrong...", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1000, me.balance, 0);
        assertTrue(me.history.isEmpty());
    }

    @Test
    public void anAmountOverTheBalanceIsRefusedOnTheAmountField() {
        Account me = loggedIn(100);
        for (Object[] form : FORMS) {
            Activity screen = open(form);
            fill(screen, form);
            // form[1] is the row's amount field; 5000 replaces the 250 that fill typed and is over
            // the balance of 100.
            EditText amount = field(screen, (int) form[1]);
            amount.setText("5000");
            pin(screen, "1234");
            screen.findViewById(R.id.sendBtn).performClick();

            waitUntil(() -> amount.getError() != null);
            assertEquals("Insufficient balance. Your balance is 100.0.", amount.getError().toString());
        }
        assertEquals(100, me.balance, 0);
        assertTrue(me.history.isEmpty());
    }

    @Test
    public void thePinCheckedIsTheOneTheBoxesShowNow() {
        Account me = loggedIn(1000);
        // Row 2 is BankTransfer, whose amount field is amountEt, which the wait below reads.
        Activity screen = open(FORMS[2]);
        fill(screen, FORMS[2]);
        pin(screen, "1234");
        // The boxes now show 1934, and that is the PIN the refusal is based on, not the 1234 typed
        // before.
        field(screen, R.id.pin_two).setText("9");
        screen.findViewById(R.id.sendBtn).performClick();
        assertEquals("Your pin is wrong...", ShadowToast.getTextOfLatestToast());

        field(screen, R.id.pin_two).setText("2");
        screen.findViewById(R.id.sendBtn).performClick();
        waitUntil(() -> field(screen, R.id.amountEt).length() == 0);
        // Fields refilled but the PIN not retyped after the success; the screen must refuse, and
        // the balance stays at the one spend, 1000 - 250 = 750.
        fill(screen, FORMS[2]);
        screen.findViewById(R.id.sendBtn).performClick();
        assertEquals("Your pin is wrong...", ShadowToast.getTextOfLatestToast());
        assertEquals(750, me.balance, 0);
        assertEquals(1, me.history.size());
    }

    /** Sends form n with PIN 1234 from a balance of 1000 and checks the screen, the balance and the history row. */
    private void sendsAndClears(int n, String type, String... details) throws JSONException {
        Account me = loggedIn(1000);
        Activity screen = open(FORMS[n]);
        fill(screen, FORMS[n]);
        pin(screen, "1234");
        screen.findViewById(R.id.sendBtn).performClick();

        // Waits first for the history row and then for the form to clear; the toast is read only
        // after 1600 ms of looper time.
        waitUntil(() -> !me.history.isEmpty());
        waitUntil(() -> field(screen, (int) FORMS[n][1]).getText().length() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // The amount is printed as a double here: 250.0 spent, 1000 - 250 = 750.0 left.
        assertEquals(type + " of 250.0 is successful. New balance 750.0.", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(screen, R.id.pin_four).getText().toString());
        assertEquals(750, me.balance, 0);
        JSONObject row = me.history.get(0);
        assertEquals(type, row.getString("history_type"));
        assertEquals(250, row.getDouble("amount"), 0);
        assertEquals("success", row.getString("status"));
        for (int i = 0; i < details.length; i += 2) {
            assertEquals(details[i + 1], row.getJSONObject("details").getString(details[i]));
        }
    }

    /** Opens the form's screen; one with a list waits for it and picks its second entry. */
    @SuppressWarnings("unchecked")
    private static Activity open(Object[] form) {
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) form[0]).setup().get();
        Spinner spinner = screen.findViewById(R.id.spinner);
        // A screen without a spinner gets null here and is returned as it is.
        if (spinner != null) {
            // Waiting for more than one entry makes sure position 1 exists before it is selected.
            waitUntil(() -> spinner.getCount() > 1);
            spinner.setSelection(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return screen;
    }

    private static void fill(Activity screen, Object[] form) {
        // Starts at index 2 to skip the class and the amount id; it reads pairs, so every row
        // after those two must have an even length.
        for (int i = 2; i < form.length; i += 2) field(screen, (int) form[i]).setText((String) form[i + 1]);
    }

    private static void pin(Activity screen, String pin) {
        int[] boxes = {R.id.pin_one, R.id.pin_two, R.id.pin_three, R.id.pin_four};
        // As in the top-up test, the PIN must have at least four characters, one per box.
        for (int i = 0; i < 4; i++) field(screen, boxes[i]).setText(pin.substring(i, i + 1));
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }
}
