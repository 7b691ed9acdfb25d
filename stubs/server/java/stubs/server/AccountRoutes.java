package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The server stand-in's routes for sub-users, history, profile and support. */
class AccountRoutes {
    /** Account levels from lowest to highest: an account creates only levels below its own. */
    static final List<String> LEVELS = Arrays.asList("user", "retailer", "dgm", "subAdmin");

    static void register(Server server) {
        // AddUser: a sub-account under the caller. Taken email or phone come back as arrays under
        // "errors"; a level the caller may not create comes back as "level_error".
        server.authed("/createAccountTwo", call -> {
            JSONObject body = call.body;
            String email = body.optString("email"), phone = body.optString("phone"), level = body.optString("level");
            JSONObject errors = taken(server, null, email, phone);
            if (errors.length() > 0) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("errors", errors));
            }
            int wanted = LEVELS.indexOf(level);
            if (wanted < 0 || wanted >= LEVELS.indexOf(call.account.level)) {
                return Server.Reply.ok(new JSONObject().put("status", false)
                        .put("level_error", "You are not allowed to create a " + level + " account."));
            }
            server.create(body.optString("name"), email, phone, body.optString("pin_code"),
                    body.optString("password"), level, call.account);
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Account created successfully."));
        });

        // MyUser: the accounts the caller created.
        server.authed("/myUsers", call -> {
            JSONArray data = new JSONArray();
            for (Account account : server.accounts) {
                if (account.parent == call.account) {
                    data.put(new JSONObject().put("id", account.id).put("name", account.name)
                            .put("email", account.email).put("phone", account.phone).put("profile", account.profile));
                }
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
        });

        // History: the caller's history rows, newest first.
        server.authed("/histories", call -> {
            JSONArray data = new JSONArray();
            for (int i = call.account.history.size() - 1; i >= 0; i--) {
                data.put(call.account.history.get(i));
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
        });

        server.authed("/loadProfile", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("name", call.account.name).put("phone", call.account.phone)
                        .put("email", call.account.email).put("profile", call.account.profile))));

        // Profile update: name, email, phone and, when one was picked, the photo as Base64.
        server.authed("/updateData", call -> {
            JSONObject body = call.body;
            Account account = call.account;
            String email = body.optString("email"), phone = body.optString("phone");
            JSONObject errors = taken(server, account, email, phone);
            byte[] picture = null;
            if (body.has("profile")) {
                try {
                    picture = Base64.getMimeDecoder().decode(body.getString("profile"));
                } catch (IllegalArgumentException e) {
                    picture = new byte[0];
                }
                if (picture.length == 0) {
                    errors.put("profile", new JSONArray().put("The profile must be an image."));
                }
            }
            if (errors.length() > 0) {
                return Server.Reply.ok(new JSONObject().put("status", false)
                        .put("message", "The given data was invalid.").put("errors", errors));
            }
            account.name = body.optString("name");
            account.email = email;
            account.phone = phone;
            if (picture != null) {
                account.profile = "profile-" + account.id + "-" + System.currentTimeMillis() + ".jpg";
                server.pictures.put(account.profile, picture);
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Profile updated successfully."));
        });

        // PIN and password changes: the screen takes a "message" as success and reads "errors" as
        // a plain string.
        server.authed("/changePin", call -> {
            String oldPin = call.body.optString("oldPin"), newPin = call.body.optString("newPin");
            if (!oldPin.equals(call.account.pin)) return Server.refused("The old pin is incorrect.");
            if (!newPin.matches("\\d{4}")) return Server.refused("The new pin must be 4 digits.");
            call.account.pin = newPin;
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Pin changed successfully."));
        });

        server.authed("/changePassword", call -> {
            String oldPassword = call.body.optString("oldPassword"), newPassword = call.body.optString("newPassword");
            if (!oldPassword.equals(call.account.password)) return Server.refused("The old password is incorrect.");
            if (newPassword.length() < 6) return Server.refused("The new password must be at least 6 characters.");
            call.account.password = newPassword;
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Password changed successfully."));
        });

        // Support contacts, a small fixed set.
        server.authed("/getSupport", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("messenger", "cylarix.support").put("telegram", "cylarix_support")
                        .put("whatsapp", "01700000000").put("youtube", "cylarix")
                        .put("about", "<p>Cylarix is a <b>mobile-money</b> service.</p><p>Support is open 9am to 9pm.</p>"))));
    }

    /** Arrays under "email" and "phone" for those another account already holds. */
    private static JSONObject taken(Server server, Account self, String email, String phone) throws JSONException {
        JSONObject errors = new JSONObject();
        Account byEmail = server.byEmail(email), byPhone = server.byPhone(phone);
        if (byEmail != null && byEmail != self) {
            errors.put("email", new JSONArray().put("The email has already been taken."));
        }
        if (byPhone != null && byPhone != self) {
            errors.put("phone", new JSONArray().put("The phone has already been taken."));
        }
        return errors;
    }
}
