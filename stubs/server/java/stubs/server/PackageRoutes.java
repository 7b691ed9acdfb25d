package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server stand-in's routes for drive and regular packages. */
class PackageRoutes {
    /** id, name, price, discount, validity in days, operator, type: the packages the service sells. */
    static final Object[][] PACKAGES = {
            {1, "10GB Internet", 298, 20, "30", "Robi", "Drive"},
            {2, "1GB Internet", 48, 0, "3", "Robi", "Regular"},
            {3, "300 Minutes", 249, 15, "30", "Grameenphone", "Drive"},
            {4, "2GB Internet", 98, 0, "7", "Grameenphone", "Regular"},
            {5, "5GB Internet", 198, 0, "15", "Banglalink", "Drive"},
            {6, "100 Minutes", 89, 5, "7", "Banglalink", "Regular"},
            {7, "20GB Internet", 499, 50, "30", "Airtel", "Drive"},
            {8, "500MB Internet", 29, 0, "2", "Airtel", "Regular"},
            {9, "40GB Internet", 699, 0, "30", "Robi", "Drive"},
    };

    static void register(Server server) {
        server.authed("/loadPackages", call -> {
            JSONArray data = new JSONArray();
            for (Object[] p : PACKAGES) data.put(json(p));
            return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
        });
        server.authed("/drivePurchase", call -> {
            Object[] p = byId(call.body.optInt("package_id", -1));
            String number = call.body.optString("number");
            String refusal = null;
            if (p == null) refusal = "No such package";
            else if (!number.matches("\\d{11}")) refusal = "The number must be 11 digits";
            double amount = p == null ? 0 : (int) p[2] - (int) p[3];
            if (refusal == null && !server.spend(call.account, p[6] + " Package", amount, call.body)) {
                refusal = "Insufficient balance";
            }
            if (refusal != null) {
                return Server.Reply.ok(new JSONObject().put("status", false).put("errors", refusal));
            }
            return Server.Reply.ok(new JSONObject().put("status", true)
                    .put("message", p[1] + " " + p[5] + " " + p[6] + " package sent to " + number));
        });
    }

    private static Object[] byId(int id) {
        for (Object[] p : PACKAGES) {
            if ((int) p[0] == id) return p;
        }
        return null;
    }

    private static JSONObject json(Object[] p) throws JSONException {
        return new JSONObject().put("id", p[0]).put("name", p[1]).put("price", p[2]).put("discount", p[3])
                .put("validity", p[4]).put("operator", p[5]).put("type", p[6]);
    }
}
