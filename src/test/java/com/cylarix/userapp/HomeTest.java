/*
 * Checks the main screen against an account logged in on the test server: the dashboard's fields,
 * the bottom bar, the service grid, the side drawer and its rows, and logout. It also checks
 * replies that lack data and an expired session. dashboard() opens MainActivity and waits for the
 * balance text, which is the sign that the server's data was applied. next() consumes started
 * intents in order, so each click is checked against exactly the intent it produced.
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cylarix.userapp.auth.LoginActivity;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.screens.DevActivity;
import com.cylarix.userapp.screens.MobileBanking;
import com.cylarix.userapp.screens.SendMoney;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.server.Account;
import stubs.server.Server;

public class HomeTest extends ServerTestBase {

    /**
     * Reads the current text of a view as a plain String for assertions.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the main screen and waits for the dashboard to show the server's data. */
    private static MainActivity dashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty balance means the data reply has not reached the screen yet.
        waitUntil(() -> !text(main, R.id.balanceTv).isEmpty());
        return main;
    }

    /**
     * Consumes the intent, so consecutive calls return consecutive starts, and null once none is
     * left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String authToken() {
        return new SharedPreferenceManager(RuntimeEnvironment.getApplication()).get_auth_token();
    }

    @Test
    public void mainScreenSendsThePushTokenAndTheBottomBarOpensTheLinks() {
        Account account = loggedIn(500);
        MainActivity main = dashboard();
        // Waits both for the push token to reach the server and for the activity's private field
        // named tutorial to be set. ReflectionHelpers reads that field directly.
        waitUntil(() -> account.fcmToken != null && ReflectionHelpers.getField(main, "tutorial") != null);
        // The value sent to the server equals the token that FirebaseMessaging reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), account.fcmToken);

        BottomNavigationView bar = main.findViewById(R.id.bottomNavView);
        bar.setSelectedItemId(R.id.nav_ecommerce);
        Intent shop = next(main);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example.com/", shop.getDataString());
        bar.setSelectedItemId(R.id.nav_video);
        assertEquals("vnd.youtube://userapp-tour", next(main).getDataString());

        // Kept so the wait below can tell that choosing home placed a different fragment instance
        // in the frame.
        Object first = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        bar.setSelectedItemId(R.id.nav_home);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) != first
                && !text(main, R.id.balanceTv).isEmpty());
    }

    @Test
    public void dashboardShowsTheAccountAndOpensItsScreens() {
        loggedIn(500);
        MainActivity main = dashboard();
        // The balance 500 is shown in Java's double form, "500.0".
        assertEquals("500.0", text(main, R.id.balanceTv));
        assertEquals("Rahim Uddin", text(main, R.id.toolbarNameTv));
        // The stored "8801712345678" is shown with a leading "+".
        assertEquals("+8801712345678", text(main, R.id.toolbarNumberTv));
        // The account level "user" is shown as "Normal User".
        assertEquals("Normal User", text(main, R.id.accountTv));
        assertEquals("rahim@example.com", text(main, R.id.nav_email));
        assertEquals("Cash out fee is 1% this week", text(main, R.id.marqueeText));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.image_slider)).getChildCount());

        main.findViewById(R.id.sendMoneyLay).performClick();
        assertEquals(SendMoney.class.getName(), next(main).getComponent().getClassName());

        RecyclerView grid = main.findViewById(R.id.itemRecycler);
        // The grid is filled after layout, so the holder at position 1 may not exist right away.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);
        View nagad = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Nagad", ((TextView) nagad.findViewById(R.id.item_name)).getText().toString());
        nagad.performClick();
        Intent banking = next(main);
        assertEquals(MobileBanking.class.getName(), banking.getComponent().getClassName());
        // The tapped item's displayed name is passed as the "service" extra.
        assertEquals("Nagad", banking.getStringExtra("service"));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The same header button both opens and closes the drawer, which slides from the END edge.
        main.findViewById(R.id.header_menu).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        main.findViewById(R.id.header_menu).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    /** Runs the drawer's slide to its end, as the phone's frames do (Robolectric draws no frames). */
    private static void slide(DrawerLayout drawer) {
        // 30 steps of 20 ms advance the looper clock by 600 ms, and computeScroll moves the drawer
        // one step each time.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void accountTypesAreNamedAsTheCodeMapsThem() {
        // Each pair is an account level as the server stores it and the label the dashboard shows
        // for it.
        String[][] types = {{"retailer", "Retailer"}, {"dgm", "DGM"}, {"subAdmin", "Sub Admin"}};
        for (String[] type : types) {
            // Each round creates a new account, stores its token in place of the last one, and
            // opens a new dashboard that loads that account.
            Account account = server.create("Karim", "karim@example.com", "8801811111111", "1234", "secret1", type[0], null);
            new SharedPreferenceManager(RuntimeEnvironment.getApplication()).store_auth_token(server.logIn(account));
            assertEquals(type[1], text(dashboard(), R.id.accountTv));
        }
    }

    @Test
    public void drawerOpensTheLinksTheDeveloperAndLogsOut() {
        Account account = loggedIn(500);
        MainActivity main = dashboard();
        ViewGroup rows = main.findViewById(R.id.nav_container);
        // Rows 0 to 3 are, in order: terms link, privacy link, developer screen, logout.
        rows.getChildAt(0).performClick();
        assertEquals("https://example.com/terms", next(main).getDataString());
        rows.getChildAt(1).performClick();
        assertEquals("https://example.com/privacy", next(main).getDataString());
        rows.getChildAt(2).performClick();
        Intent dev = next(main);
        assertEquals(DevActivity.class.getName(), dev.getComponent().getClassName());
        DevActivity devScreen = Robolectric.buildActivity(DevActivity.class, dev).setup().get();
        assertTrue(text(devScreen, R.id.aboutTv).startsWith("WELLCOME"));

        rows.getChildAt(3).performClick();
        // Logout clears both the server's token for the account and the token stored on the phone.
        waitUntil(() -> account.token == null && authToken().isEmpty());
        // The login screen is started only after a delay, so 700 ms of looper time pass before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals("", authToken());
        assertTrue(main.isFinishing());
    }

    @Test
    public void repliesWithoutTheirDataLeaveTheScreenWorkingAndItsLinksUnopened() {
        loggedIn(500);
        // Both replies keep status true but carry no data, so the screen must cope with the
        // missing fields.
        server.replace("/data", call -> Server.Reply.ok(new JSONObject().put("status", true)));
        server.replace("/extras", call -> Server.Reply.ok(new JSONObject().put("status", true)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the error toast and for the latest dialog, the loader, to be dismissed.
        waitShown(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());

        ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).setSelectedItemId(R.id.nav_ecommerce);
        ViewGroup rows = main.findViewById(R.id.nav_container);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        // The developer row gets a long click here; no row or bar tap started any activity.
        rows.getChildAt(2).performLongClick();
        assertNull(next(main));
    }

    @Test
    public void anExpiredSessionShowsTheServersMessageAndLogsOut() {
        Account account = loggedIn(500);
        // Clearing the server-side token makes the stored token stale, so the server refuses the
        // screen's requests.
        account.token = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ResponseMsg);
        ResponseMsg dialog = (ResponseMsg) ShadowDialog.getLatestDialog();
        assertEquals("Unauthenticated", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Your session has expired. Please log in again.",
                ((TextView) dialog.findViewById(R.id.msgTv)).getText().toString());
        // With the session refused, no push token was recorded for the account.
        assertNull(account.fcmToken);

        dialog.findViewById(R.id.okBtn).performClick();
        // After OK, 1600 ms of looper time pass before the login screen is started and the stored
        // token is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals("", authToken());
    }
}
