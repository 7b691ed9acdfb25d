package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/** The server stand-in's routes for sign-up, login, forgotten password and PIN. */
class AuthRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Server server) {
        // Accounts whose OTP was verified and that may now set a new password, once.
        Set<Account> verified = new HashSet<>();

        // RegisterActivity takes any reply with "status" for success, so a refusal carries only
        // "message" and "errors" (arrays per field).
        server.open("/register", call -> {
            JSONObject body = call.body;
            String email = body.optString("email"), phone = body.optString("phone");
            JSONObject errors = new JSONObject();
            if (server.byEmail(email) != null) {
                errors.put("email", new JSONArray().put("The email has already been taken."));
            }
            if (server.byPhone(phone) != null) {
                errors.put("phone", new JSONArray().put("The phone has already been taken."));
            }
            if (errors.length() > 0) {
                return Server.Reply.ok(new JSONObject().put("message", "The given data was invalid.").put("errors", errors));
            }
            server.create(body.optString("name"), email, phone, body.optString("pin_code"), body.optString("password"),
                    "user", null);
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Account created. Please log in."));
        });

        server.open("/login", call -> {
            Account account = find(server, call.body.optString("phone"));
            if (account == null || !account.password.equals(call.body.optString("password"))) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("message", "Wrong phone number or password"));
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Logged in")
                    .put("token", server.logIn(account)));
        });

        // The OTP goes to the console, standing in for the SMS.
        server.open("/sendOtp", call -> {
            String phone = call.body.optString("phone");
            Account account = find(server, phone);
            if (account == null) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("message", "No account has this phone number"));
            }
            account.otp = String.format("%04d", RANDOM.nextInt(10000));
            verified.remove(account);
            System.out.println("OTP for " + account.phone + ": " + account.otp);
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "OTP sent to " + phone));
        });

        server.open("/verify", call -> {
            Account account = find(server, call.body.optString("phone"));
            if (account == null || account.otp == null || !account.otp.equals(call.body.optString("otp"))) {
                return Server.Reply.ok(new JSONObject().put("status", false)
                        .put("data", new JSONObject().put("error", "Invalid OTP")));
            }
            account.otp = null;
            verified.add(account);
            return Server.Reply.ok(new JSONObject().put("status", true)
                    .put("data", new JSONObject().put("success", "OTP verified")));
        });

        server.open("/resetPassword", call -> {
            Account account = find(server, call.body.optString("phone"));
            if (account == null || !verified.remove(account)) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("message", "Verify the OTP first"));
            }
            account.password = call.body.optString("password");
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Password changed. Please log in."));
        });

        server.authed("/accountInfo", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("name", call.account.name).put("phone", call.account.phone)
                        .put("banner", "banner-1.png"))));

        server.authed("/getPin", call -> {
            if (!call.account.pin.equals(call.body.optString("pin"))) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("error", "Wrong PIN"));
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "PIN verified"));
        });
    }

    /**
     * The account of a phone number as the user types it: the stored phone is the country code
     * joined to the number, so the number matches as stored, with a leading "+", or without the
     * code (up to three digits in front).
     */
    private static Account find(Server server, String phone) {
        String typed = phone.startsWith("+") ? phone.substring(1) : phone;
        if (typed.isEmpty()) return null;
        for (Account account : server.accounts) {
            if (account.phone.equals(typed)
                    || account.phone.endsWith(typed) && account.phone.length() - typed.length() <= 3) {
                return account;
            }
        }
        return null;
    }
}
