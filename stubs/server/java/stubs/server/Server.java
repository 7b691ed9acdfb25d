package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the mobile-money service's server, which can't be had here. It serves every route
 * the app calls on 127.0.0.1 (com.sun.net.httpserver), one handler per route, with its state in
 * memory: replies are computed from the request and that state. The routes live in the *Routes
 * classes beside this one; the app finds the server through the setting userapp.server.
 */
public class Server {

    /** One route's work: the call in, the reply out. */
    public interface Route {
        Reply handle(Call call) throws JSONException;
    }

    /** A request as a route sees it: its method, its JSON body (empty for a GET) and the caller. */
    public static class Call {
        public final String method;
        public final JSONObject body;
        public final Account account;

        Call(String method, JSONObject body, Account account) {
            this.method = method;
            this.body = body;
            this.account = account;
        }
    }

    /** An HTTP status and its JSON body. */
    public static class Reply {
        final int code;
        final JSONObject body;

        public Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }

        public static Reply ok(JSONObject body) {
            return new Reply(200, body);
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    /** The pictures the server was sent, by the name it gave them; each is served at "/" + name. */
    final Map<String, byte[]> pictures = new HashMap<>();
    private final HttpServer http;

    /** A refusal as most forms read it: status false, and the reason as the errors string. */
    public static Reply refused(String errors) throws JSONException {
        return Reply.ok(new JSONObject().put("status", false).put("errors", errors));
    }

    /** A list the screens load into a spinner: data is an array of {id, name}. */
    public static Reply list(List<String> names) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < names.size(); i++) {
            data.put(new JSONObject().put("id", i + 1).put("name", names.get(i)));
        }
        return Reply.ok(new JSONObject().put("status", true).put("data", data));
    }

    /** The posted amount (sent as a string), or 0 when it isn't a number. */
    public static double amount(JSONObject body, String field) {
        try {
            return Double.parseDouble(body.optString(field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Starts on a free port of 127.0.0.1. */
    public Server() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StartRoutes.register(this);
        AuthRoutes.register(this);
        HomeRoutes.register(this);
        TopUpRoutes.register(this);
        TransferRoutes.register(this);
        PackageRoutes.register(this);
        DepositRoutes.register(this);
        AccountRoutes.register(this);
        http.createContext("/", this::picture);
        http.start();
    }

    /** host:port, the value of the setting userapp.server. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A route anyone may call. */
    public void open(String route, Route handler) {
        http.createContext(route, exchange -> serve(exchange, handler, false));
    }

    /** Puts handler in the place of the route's own, for a test of how a screen takes another reply. */
    public void replace(String route, Route handler) {
        http.removeContext(route);
        open(route, handler);
    }

    /** A route for a logged-in account: a token the server doesn't know is answered 401. */
    public void authed(String route, Route handler) {
        http.createContext(route, exchange -> serve(exchange, handler, true));
    }

    private void serve(HttpExchange exchange, Route handler, boolean authed) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                Account account = byToken(exchange.getRequestHeaders().getFirst("Authorization"));
                if (authed && account == null) {
                    reply = new Reply(401, new JSONObject().put("status", false).put("message", "Unauthenticated")
                            .put("errors", new JSONObject().put("session", "Your session has expired. Please log in again.")));
                } else {
                    reply = handler.handle(new Call(exchange.getRequestMethod(), body, account));
                }
            }
        } catch (JSONException e) {
            reply = new Reply(400, new JSONObject());
        }
        send(exchange, reply.code, "application/json", reply.body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a picture by its name, as a JPEG; a name the server holds no picture for is 404. */
    private void picture(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = pictures.get(exchange.getRequestURI().getPath().substring(1));
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, "image/jpeg", bytes);
    }

    /** Answers with the status code and the body, of the given content type. */
    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The account whose token the "Bearer ..." header carries, or null. */
    public synchronized Account byToken(String authorization) {
        for (Account account : accounts) {
            if (account.token != null && ("Bearer " + account.token).equals(authorization)) return account;
        }
        return null;
    }

    public synchronized Account byPhone(String phone) {
        for (Account account : accounts) {
            if (account.phone.equals(phone)) return account;
        }
        return null;
    }

    public synchronized Account byEmail(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    /** Creates an account of the given level under parent (null for a sign-up). */
    public synchronized Account create(String name, String email, String phone, String pin, String password,
                                       String level, Account parent) {
        Account account = new Account(accounts.size() + 1, name, email, phone, pin, password, level, parent);
        accounts.add(account);
        return account;
    }

    /** Starts a session for the account and returns its token. */
    public synchronized String logIn(Account account) {
        account.token = UUID.randomUUID().toString();
        return account.token;
    }

    /**
     * Takes amount from the account's balance and adds a history row of the given type whose details
     * are the posted fields. Returns false, changing nothing, when the amount is over the balance.
     */
    public synchronized boolean spend(Account account, String type, double amount, JSONObject posted) throws JSONException {
        if (amount > account.balance) return false;
        account.balance -= amount;
        record(account, type, amount, "success", posted);
        return true;
    }

    /** Adds a history row: type, amount, status, time and the posted fields as details. */
    public synchronized JSONObject record(Account account, String type, double amount, String status, JSONObject posted)
            throws JSONException {
        JSONObject details = new JSONObject();
        for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
            String key = keys.next();
            details.put(key, String.valueOf(posted.get(key)));
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject row = new JSONObject().put("id", account.history.size() + 1).put("history_type", type)
                .put("amount", amount).put("status", status).put("created_at", utc.format(new Date()))
                .put("details", details);
        account.history.add(row);
        return row;
    }
}
