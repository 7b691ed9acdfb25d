package com.cylarix.userapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylarix.userapp.extras.SharedPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Account;
import stubs.server.Server;

/** Starts the server stand-in for each test and points the app at it through userapp.server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * A new server per test, so accounts never carry over.
     */
    protected Server server;

    @Before
    public void startServer() throws IOException {
        server = new Server();
        // Set before any screen is built, since the app reads this property to find the server.
        System.setProperty("userapp.server", server.address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the screen waits for the server's reply. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Ten seconds of wall time, since replies come from real threads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs tasks posted to the main thread, such as reply callbacks. The sleep gives the
            // network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the screen never got there");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitUntil, with the main looper's clock going on meanwhile: for what a screen shows after a delay. */
    protected static void waitShown(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the looper clock 100 ms, so delayed posts fire. The 10 s limit stays
            // in wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** A plain HTTP request to the server stand-in, as any client may send one: a GET, or a POST of body. */
    protected HttpURLConnection request(String path, Account account, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.address() + path).openConnection();
        if (account != null) connection.setRequestProperty("Authorization", "Bearer " + account.token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** An account with the given balance, logged in and its PIN checked, as the app keeps it then. */
    protected Account loggedIn(double balance) {
        Account account = server.create("Rahim Uddin", "rahim@example.com", "8801712345678", "1234", "secret1", "user", null);
        // Set on the server's account directly, before logging in.
        account.balance = balance;
        return loggedIn(account);
    }

    /** Logs the account in and stores its PIN 1234, as the app keeps them after login and the PIN check. */
    protected Account loggedIn(Account account) {
        SharedPreferenceManager preferences = new SharedPreferenceManager(RuntimeEnvironment.getApplication());
        preferences.store_auth_token(server.logIn(account));
        // Same PIN as the account made above, so on-phone PIN checks accept "1234".
        preferences.store_pin("1234");
        return account;
    }
}
