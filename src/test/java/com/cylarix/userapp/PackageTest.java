/*
 * Checks the drive and regular package screens and the purchase dialog against the test server.
 * Each screen has four operator tabs in a ViewPager2. The recycler() helper selects a tab, waits
 * for its fragment, tagged "f" plus the position, to have a filled list, and lets it draw. rows()
 * then flattens each row into one sortable string. The purchase tests open the first tab, tap an
 * offer by its name, and drive the DrivePurchase dialog's number and PIN fields, comparing what it
 * shows with the server account's balance and history.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cylarix.userapp.extras.DrivePurchase;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.screens.DrivePackage;
import com.cylarix.userapp.screens.RegularPackage;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.server.Account;
import stubs.server.Server;

public class PackageTest extends ServerTestBase {

    @Test
    public void eachTabListsOnlyItsOperatorsPackagesOfTheScreensType() {
        loggedIn(500);
        AppCompatActivity drive = Robolectric.buildActivity(DrivePackage.class).setup().get();
        // Sorted row strings, so the order the adapter happens to use does not matter. A discount
        // label appears only where the row shows it.
        assertEquals(Arrays.asList("Robi: 10GB Internet, 30 Days, ৳298, Discount ৳20", "Robi: 40GB Internet, 30 Days, ৳699"),
                rows(drive, 0));
        assertEquals(Collections.singletonList("Grameen: 300 Minutes, 30 Days, ৳249, Discount ৳15"), rows(drive, 1));
        assertEquals(Collections.singletonList("Banglalink: 5GB Internet, 15 Days, ৳198"), rows(drive, 2));
        assertEquals(Collections.singletonList("Airtel: 20GB Internet, 30 Days, ৳499, Discount ৳50"), rows(drive, 3));

        // The regular screen lists other packages for the same four tabs, so each screen asks only
        // for its own type.
        AppCompatActivity regular = Robolectric.buildActivity(RegularPackage.class).setup().get();
        assertEquals(Collections.singletonList("Robi: 1GB Internet, 3 Days, ৳48"), rows(regular, 0));
        assertEquals(Collections.singletonList("Grameen: 2GB Internet, 7 Days, ৳98"), rows(regular, 1));
        assertEquals(Collections.singletonList("Banglalink: 100 Minutes, 7 Days, ৳89, Discount ৳5"), rows(regular, 2));
        assertEquals(Collections.singletonList("Airtel: 500MB Internet, 2 Days, ৳29"), rows(regular, 3));
    }

    @Test
    public void buyingAPackageTakesItsDiscountedPriceFromTheBalance() throws Exception {
        Account account = loggedIn(500);
        Dialog dialog = openPurchase("10GB Internet");
        // The shown amount is the price minus the discount: 298 − 20 = 278.
        assertEquals("278.0", text(dialog, R.id.amountTv));
        assertEquals("10GB Internet Robi Drive Package", text(dialog, R.id.offer_name_tv));
        assertEquals("\uD83D\uDC4B Hello, Rahim Uddin", text(dialog, R.id.nameTv));

        confirm(dialog, "01712345678", "1234");
        waitShown(() -> "10GB Internet Robi Drive package sent to 01712345678".equals(ShadowToast.getTextOfLatestToast()));
        // 500 − 278 = 222 left on the server account.
        assertEquals(222.0, account.balance, 0.001);
        // The purchase is recorded as the first history entry, with the discounted amount and the
        // target number.
        assertEquals(278.0, account.history.get(0).getDouble("amount"), 0.001);
        assertEquals("01712345678", account.history.get(0).getJSONObject("details").getString("number"));
    }

    @Test
    public void badNumberBadPinWrongPinAndAnAmountOverTheBalanceAreRefused() {
        // A balance of 100 is below the 278 the offer costs, so the last, otherwise valid attempt
        // is refused by the server.
        Account account = loggedIn(100);
        Dialog dialog = openPurchase("10GB Internet");
        EditText number = dialog.findViewById(R.id.numberEt), pin = dialog.findViewById(R.id.pinEt);

        // "0171234567" has 10 digits. The first three errors are asserted with no wait, so they
        // are set during the click itself.
        confirm(dialog, "0171234567", "1234");
        assertEquals("Number must be 11 digits", String.valueOf(number.getError()));
        confirm(dialog, "01712345678", "123");
        assertEquals("Pin must be 4 digits", String.valueOf(pin.getError()));
        // A well-formed PIN that differs from the stored "1234" is refused as wrong while the
        // dialog stays open.
        confirm(dialog, "01712345678", "4321");
        assertEquals("You entered wrong pin", String.valueOf(pin.getError()));
        assertTrue(dialog.isShowing());

        confirm(dialog, "01712345678", "1234");
        waitShown(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        // A refused purchase changes neither the balance nor the history.
        assertEquals(100.0, account.balance, 0.001);
        assertTrue(account.history.isEmpty());
    }

    @Test
    public void aBadPackageListOrAFailureAfterLeavingShowsAMessageAndNoCrash() throws Exception {
        loggedIn(500);
        // Each package has only an id and a name, so every tab gets a list it cannot show.
        server.replace("/loadPackages", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONArray().put(new JSONObject().put("id", 1).put("name", "10GB Internet")))));
        AppCompatActivity drive = Robolectric.buildActivity(DrivePackage.class).setup().get();
        // Selecting each tab in turn makes all four fragments load and each fail once.
        for (int tab = 0; tab < 4; tab++) {
            ((ViewPager2) drive.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
            waitUntil(resumed(drive, tab));
        }
        // Four toasts, one per tab, and no loader still showing.
        waitShown(() -> ShadowToast.shownToastCount() == 4 && !loaderShown());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // The latch holds the server's reply until the screen below has been destroyed.
        CountDownLatch reply = new CountDownLatch(1);
        server.replace("/loadPackages", call -> {
            try {
                reply.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return new Server.Reply(500, new JSONObject().put("message", "Server error"));
        });
        // This screen is opened, its first tab is allowed to resume, and then the screen is torn
        // down before any reply arrives.
        ActivityController<DrivePackage> left = Robolectric.buildActivity(DrivePackage.class).setup();
        waitUntil(resumed(left.get(), 0));
        left.pause().stop().destroy();
        reply.countDown();
        waitShown(() -> !loaderShown());
        // The count is still four, so the error reply arriving after the screen was destroyed
        // showed no toast.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /** Opens the Robi drive tab, taps the named offer and waits for the dialog to show the balance. */
    private Dialog openPurchase(String offer) {
        // Tab 0 is the first operator tab, the one the purchase tests use.
        AppCompatActivity activity = Robolectric.buildActivity(DrivePackage.class).setup().get();
        RecyclerView recycler = recycler(activity, 0);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Clicks every row whose offer text matches, not only the first.
            if (offer.equals(((TextView) row.findViewById(R.id.offerTv)).getText().toString())) row.performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DrivePurchase);
        waitUntil(() -> !text(dialog, R.id.mainBalanceTv).isEmpty());
        // No toast so far, so the balance lookup for the dialog did not fail.
        assertNull(ShadowToast.getTextOfLatestToast());
        return dialog;
    }

    private static BooleanSupplier resumed(AppCompatActivity activity, int tab) {
        return () -> {
            // ViewPager2's fragment adapter tags each page's fragment "f" followed by its item id,
            // which here equals the tab position.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
            return fragment != null && fragment.isResumed();
        };
    }

    private static boolean loaderShown() {
        // True while any shown Loading dialog is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Loading && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * Fills both fields and clicks confirm; the caller decides whether to wait for the server's
     * reply.
     */
    private static void confirm(Dialog dialog, String number, String pin) {
        ((EditText) dialog.findViewById(R.id.numberEt)).setText(number);
        ((EditText) dialog.findViewById(R.id.pinEt)).setText(pin);
        dialog.findViewById(R.id.confirmBtn).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Shows the tab and waits until its list is loaded and drawn. */
    private static RecyclerView recycler(AppCompatActivity activity, int tab) {
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
            if (fragment == null || fragment.getView() == null) return false;
            found[0] = fragment.getView().findViewById(R.id.itemRecycler);
            // An empty adapter means the tab's package list has not arrived yet.
            return found[0].getAdapter().getItemCount() > 0;
        });
        // 1600 ms of looper time let the rows finish appearing before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return found[0];
    }

    /** What the tab shows: its title, then each row's offer, validity, price and discount label if shown. */
    private static List<String> rows(AppCompatActivity activity, int tab) {
        RecyclerView recycler = recycler(activity, tab);
        // The tab's title, such as an operator name, prefixes every row string of that tab.
        String title = ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).getText() + ": ";
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView discount = row.findViewById(R.id.discount_tv);
            // Every row must show an operator logo.
            assertNotNull(((ImageView) row.findViewById(R.id.operatorLogo)).getDrawable());
            rows.add(title + ((TextView) row.findViewById(R.id.offerTv)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.duration_tv)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.price_tv)).getText()
                    + (discount.getVisibility() == View.VISIBLE ? ", " + discount.getText() : ""));
        }
        // Sorting by the whole string orders rows by their offer text, since all rows share the
        // title prefix.
        Collections.sort(rows);
        return rows;
    }
}
