package stubs.server;

import org.json.JSONObject;

/** The server stand-in's route for the licence check at start. */
class StartRoutes {
    static void register(Server server) {
        // The licence server can't be had: this configuration never matches the build, so the
        // app's licence check always refuses.
        server.open("/splashData", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("data", new JSONObject().put("name", "unlicensed").put("secret_key", "none")
                        .put("app_secret", "none").put("unknown", "none"))));
    }
}
