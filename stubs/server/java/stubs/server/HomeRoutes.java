package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server stand-in's routes for the main screen and the dashboard. */
class HomeRoutes {
    static void register(Server server) {
        server.authed("/data", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("balance", call.account.balance).put("name", call.account.name)
                        .put("phone", call.account.phone).put("email", call.account.email)
                        .put("user_type", call.account.level).put("profile", call.account.profile))
                .put("banners", new JSONArray().put(new JSONObject().put("banner", "banner-1.png"))
                        .put(new JSONObject().put("banner", "banner-2.png")))
                .put("notice", new JSONObject().put("notice", "<b>Cash out</b> fee is 1% this week"))
                .put("m_banking", new JSONArray().put(new JSONObject().put("name", "bKash").put("logo", "bkash.png"))
                        .put(new JSONObject().put("name", "Nagad").put("logo", "nagad.png"))
                        .put(new JSONObject().put("name", "Rocket").put("logo", "rocket.png")))
                .put("settings", new JSONObject().put("terms", "https://example.com/terms")
                        .put("privacy", "https://example.com/privacy").put("noway", "https://example.com/help"))));
        server.authed("/extras", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("ecommerce", "https://shop.example.com/")
                        .put("youtube", "userapp-tour"))));
        server.authed("/token", call -> {
            String token = call.body.optString("fcm_token");
            if (token.isEmpty()) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("message", "The fcm token is required."));
            }
            call.account.fcmToken = token;
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Token updated"));
        });
        server.authed("/safeLogout", call -> {
            call.account.token = null;
            return Server.Reply.ok(new JSONObject().put("status", true).put("message", "Logged out"));
        });
    }
}
