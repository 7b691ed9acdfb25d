/*
 * Exercises the three deposit tabs of screens.AddMoney and the two forms they lead to, checking
 * the balance and history the server keeps for the account. On the auto tab, the payment goes to
 * the gateway view, which the test makes report a verified payment. The mobile and bank tabs load
 * gateway lists; picking one starts a form activity with that gateway's extras, and after its
 * local checks the form posts a request that stays pending. openTab waits for the chosen page and
 * its loading dialog to close, refuses checks that exactly one field carries the error, and
 * assertPending reads the first history row.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.codecollection.bdautopay.bdautopay;
import com.cylarix.userapp.addmoney.AddmoneyActivity;
import com.cylarix.userapp.addmoney.BankGatewayActivity;
import com.cylarix.userapp.screens.AddMoney;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubs.server.Account;
import stubs.server.Server;

public class AddMoneyTest extends ServerTestBase {

    @Test
    public void autoTabCreditsAPaymentTheGatewayVerified() throws Exception {
        // The account starts with a balance of 50, which the success message's total builds on.
        Account account = loggedIn(50);
        View tab = openTab(0);

        type(tab, R.id.amountEt, "500");
        tab.findViewById(R.id.payBtn).performClick();
        bdautopay gateway = tab.findViewById(R.id.autoPayment);
        // Makes the gateway view report a payment as verified, with a method and transaction id,
        // as if the user had paid.
        gateway.reportVerifiedPaymentForTest("bKash", "TRX7001");

        waitShown(() -> ShadowDialog.getLatestDialog().findViewById(R.id.titleTv) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Congrats", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        // 500 is added to the starting 50, giving the 550 in the message.
        assertEquals("500 BDT added by bKash. Your balance is 550 BDT",
                ((TextView) dialog.findViewById(R.id.msgTv)).getText().toString());
        JSONObject row = account.history.get(0);
        assertEquals("success", row.getString("status"));
        assertEquals("TRX7001", row.getJSONObject("details").getString("trx_id"));

        // Posts straight to the server a claim for a transaction the gateway never reported; it is
        // refused and the balance stays at 550.
        String claim = "{\"amount\":\"5000\",\"trx_id\":\"TRX7002\",\"payment_method\":\"bKash\",\"status\":\"COMPLETED\"}";
        JSONObject refused = new JSONObject(new String(request("/autoAddMoney", account, claim).getInputStream().readAllBytes()));
        assertEquals("The gateway has not verified this payment", refused.getString("errors"));
        assertEquals(550, account.balance, 0);
    }

    @Test
    public void autoTabRefusesASmallAmountAndTheGatewayAnswersUnpaid() {
        Account account = loggedIn(50);
        View tab = openTab(0);

        type(tab, R.id.amountEt, "99");
        tab.findViewById(R.id.payBtn).performClick();
        // 99 is below the 100 minimum, so the error shows and the gateway view stays hidden.
        assertEquals("Deposit amount must be grater then 100", ((EditText) tab.findViewById(R.id.amountEt)).getError());
        assertEquals(View.GONE, tab.findViewById(R.id.autoPayment).getVisibility());

        // 100.5 is above 100 yet gets the same error, so amounts with a fraction are refused too.
        type(tab, R.id.amountEt, "100.5");
        tab.findViewById(R.id.payBtn).performClick();
        assertEquals("Deposit amount must be grater then 100", ((EditText) tab.findViewById(R.id.amountEt)).getError());

        // 500 passes, but nothing reports the payment as verified, so the gateway answers unpaid
        // and no history row or credit appears.
        type(tab, R.id.amountEt, "500");
        tab.findViewById(R.id.payBtn).performClick();
        waitUntil(() -> "Payment Cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, account.balance, 0);
        assertTrue(account.history.isEmpty());
    }

    @Test
    public void mobileTabListsGatewaysAndSendsADepositForReview() {
        Account account = loggedIn(50);
        View tab = openTab(1);
        RecyclerView list = tab.findViewById(R.id.itemRecyclerView);
        // Waits for all three mobile gateway rows to be laid out.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("bKash", ((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());

        // A row click copies the gateway's number to the clipboard and starts AddmoneyActivity.
        list.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) tab.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01711000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent next = shadowOf(activity(tab)).getNextStartedActivity();
        assertEquals(AddmoneyActivity.class.getName(), next.getComponent().getClassName());

        // Builds the form from the started intent, so it receives the chosen gateway's extras.
        Activity form = Robolectric.buildActivity(AddmoneyActivity.class, next).setup().get();
        fill(form, new int[]{R.id.senderNumberEt, R.id.trxIdEt, R.id.amountEt, R.id.pinEt},
                "01712345678", "BK55AA", "300", "1234");
        form.findViewById(R.id.submitBtn).performClick();

        waitShown(() -> "Your bKash deposit of 300 BDT is pending review".equals(ShadowToast.getTextOfLatestToast()));
        // After success the form empties the transaction id field.
        assertEquals("", ((EditText) form.findViewById(R.id.trxIdEt)).getText().toString());
        // The request is recorded as pending with the transaction id, and the balance stays at 50.
        assertPending(account, "trxID", "BK55AA");
    }

    @Test
    public void bankTabSendsADepositWithThePickedScreenshot() throws Exception {
        Account account = loggedIn(50);
        View tab = openTab(2);
        RecyclerView list = tab.findViewById(R.id.itemRecyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity(tab)).getNextStartedActivity();
        assertEquals(BankGatewayActivity.class.getName(), next.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(BankGatewayActivity.class, next).setup().get();
        assertEquals("Dutch-Bangla Bank", ((TextView) form.findViewById(R.id.bankNameTv)).getText().toString());
        // The upload label starts an ACTION_PICK intent for the screenshot.
        form.findViewById(R.id.docUpload).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/receipt.jpg");
        // A real PNG is registered for the picked content URI so the form has image bytes to read.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Runs AsyncTask work inline so the picked image is processed inside receiveResult and the
        // idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
        // The label shows the last segment of the picked URI.
        assertEquals("receipt.jpg", ((TextView) form.findViewById(R.id.docUpload)).getText().toString());

        fill(form, new int[]{R.id.accountNameEt, R.id.accountNumberEt, R.id.amountEt, R.id.pinEt},
                "Rahim Uddin", "2050123456", "700", "1234");
        form.findViewById(R.id.submitBtn).performClick();

        waitShown(() -> "Your Dutch-Bangla Bank deposit of 700 BDT is pending review".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject details = assertPending(account, "acNumber", "2050123456");
        // The screenshot detail records a positive byte count, such as "1024 bytes"; a leading
        // zero or a count of 0 would fail the pattern.
        assertTrue(details.getString("screenshot"), details.getString("screenshot").matches("[1-9]\\d* bytes"));
    }

    @Test
    public void depositFormsRefuseBadFieldsAndAWrongPinBeforeSending() {
        Account account = loggedIn(50);
        // Builds the form directly with the extras a gateway row would pass.
        Activity mobile = Robolectric.buildActivity(AddmoneyActivity.class,
                new Intent().putExtra("logo", "bkash.png").putExtra("name", "bKash").putExtra("id", 1)).setup().get();
        int[] mobileFields = {R.id.senderNumberEt, R.id.trxIdEt, R.id.amountEt, R.id.pinEt};
        refuses(mobile, mobileFields, R.id.senderNumberEt, "Number must be 11 digits...", "0171234", "T1", "300", "1234");
        refuses(mobile, mobileFields, R.id.trxIdEt, "Enter transaction id...", "01712345678", "", "300", "1234");
        refuses(mobile, mobileFields, R.id.amountEt, "Deposit amount must be grater then 100", "01712345678", "T1", "99", "1234");
        refuses(mobile, mobileFields, R.id.amountEt, "Deposit amount must be grater then 100", "01712345678", "T1", "150.5", "1234");
        refuses(mobile, mobileFields, R.id.pinEt, "Pin must be 4 digits", "01712345678", "T1", "300", "123");
        // "4321" is well formed but is not the account's PIN "1234", so the form refuses it
        // locally and toasts "Wrong Pin".
        refuses(mobile, mobileFields, R.id.pinEt, "Wrong Pin", "01712345678", "T1", "300", "4321");

        Activity bank = Robolectric.buildActivity(BankGatewayActivity.class,
                new Intent().putExtra("logo", "bank1.png").putExtra("name", "Dutch-Bangla Bank").putExtra("id", 1)).setup().get();
        int[] bankFields = {R.id.accountNameEt, R.id.accountNumberEt, R.id.amountEt, R.id.pinEt};
        refuses(bank, bankFields, R.id.accountNameEt, "Account Holder name is required...", "", "2050123456", "700", "1234");
        refuses(bank, bankFields, R.id.accountNumberEt, "Account number is required...", "Rahim", "", "700", "1234");
        refuses(bank, bankFields, R.id.amountEt, "Deposit amount must be grater then 100", "Rahim", "2050123456", "", "1234");
        // An eleven-digit amount is refused with the same message, so very large amounts fail as
        // well.
        refuses(bank, bankFields, R.id.amountEt, "Deposit amount must be grater then 100", "Rahim", "2050123456", "99999999999", "1234");
        refuses(bank, bankFields, R.id.pinEt, "Pin must be 4 digits", "Rahim", "2050123456", "700", "12345");
        refuses(bank, bankFields, R.id.pinEt, "Wrong Pin", "Rahim", "2050123456", "700", "4321");

        assertEquals("Wrong Pin", ShadowToast.getTextOfLatestToast());
        // No refusal reached the server, so no history row exists.
        assertTrue(account.history.isEmpty());
    }

    @Test
    public void depositScreensCloseTheirSpinnerOnAMalformedRefusedOrFailedReply() throws Exception {
        loggedIn(50);
        // Gateway entries carry only an id and a name, which is not enough for the list screens to
        // show them.
        JSONArray partial = new JSONArray().put(new JSONObject().put("id", 1).put("name", "bKash"));
        server.replace("/mobileGateways", call -> Server.Reply.ok(new JSONObject().put("status", true).put("data", partial)));
        server.replace("/bankGateways", call -> Server.Reply.ok(new JSONObject().put("status", true).put("data", partial)));
        for (int tab : new int[]{1, 2}) {
            ShadowToast.reset();
            openTab(tab);
            // Each list tab falls back to the generic message once its spinner has closed.
            assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        }

        // Gateway id 9 is expected to be refused by the server; the form must still close its
        // spinner and show the generic message.
        Activity mobile = Robolectric.buildActivity(AddmoneyActivity.class,
                new Intent().putExtra("logo", "bkash.png").putExtra("name", "bKash").putExtra("id", 9)).setup().get();
        fill(mobile, new int[]{R.id.senderNumberEt, R.id.trxIdEt, R.id.amountEt, R.id.pinEt}, "01712345678", "T1", "300", "1234");
        mobile.findViewById(R.id.submitBtn).performClick();
        waitShown(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // A 500 reply carrying a message is shown as "Error: " followed by that message.
        server.replace("/bankAddMoneyRequest", call -> new Server.Reply(500, new JSONObject().put("message", "Try later")));
        Activity bank = Robolectric.buildActivity(BankGatewayActivity.class,
                new Intent().putExtra("logo", "bank1.png").putExtra("name", "Dutch-Bangla Bank").putExtra("id", 1)).setup().get();
        fill(bank, new int[]{R.id.accountNameEt, R.id.accountNumberEt, R.id.amountEt, R.id.pinEt}, "Rahim", "2050123456", "700", "1234");
        bank.findViewById(R.id.submitBtn).performClick();
        waitShown(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error: Try later", ShadowToast.getTextOfLatestToast());
    }

    /** Opens screens.AddMoney, picks the tab, and waits until its first load has closed its spinner. */
    private View openTab(int position) {
        AddMoney screen = Robolectric.buildActivity(AddMoney.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.addMoneyTabLayout);
        // Checks the tab title at that position before selecting it, so a reordered tab fails
        // here.
        assertEquals(new String[]{"Auto AddMoney", "Add Money", "Bank AddMoney"}[position],
                tabs.getTabAt(position).getText().toString());
        tabs.getTabAt(position).select();
        waitShown(() -> {
            // The page fragment is looked up by the tag "f" plus its position. The wait needs that
            // page to have a view and the latest dialog to exist and be closed, so it cannot pass
            // before the page's spinner has appeared.
            Fragment page = screen.getSupportFragmentManager().findFragmentByTag("f" + position);
            Dialog spinner = ShadowDialog.getLatestDialog();
            return page != null && page.getView() != null && spinner != null && !spinner.isShowing();
        });
        return screen.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    private static Activity activity(View view) {
        // The tab's view was inflated with the activity as its context, so the cast reaches the
        // activity that started the next screen.
        return (Activity) view.getContext();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * texts must have at least as many entries as ids; each field's text is set and its error then
     * cleared.
     */
    private static void fill(Activity form, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) {
            EditText field = form.findViewById(ids[i]);
            field.setText(texts[i]);
            field.setError(null);
        }
    }

    /** Fills the form, submits it, and checks that only the named field shows the refusal. */
    private static void refuses(Activity form, int[] ids, int refused, String error, String... texts) {
        fill(form, ids, texts);
        form.findViewById(R.id.submitBtn).performClick();
        for (int id : ids) {
            CharSequence shown = ((EditText) form.findViewById(id)).getError();
            // String.valueOf keeps a missing error from throwing; it becomes "null" and fails the
            // comparison instead.
            if (id == refused) assertEquals(error, String.valueOf(shown));
            else assertNull(shown);
        }
        // Idles the main looper so toasts and posted work finish before the next attempt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject assertPending(Account account, String key, String value) {
        try {
            // Reads the first history row of the account, which holds the only request the test
            // sent.
            JSONObject row = account.history.get(0);
            assertEquals("pending", row.getString("status"));
            assertEquals(50, account.balance, 0);
            assertEquals(value, row.getJSONObject("details").getString(key));
            return row.getJSONObject("details");
        } catch (org.json.JSONException e) {
            // Turns a JSON read failure into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
