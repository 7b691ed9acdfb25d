package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** The server stand-in's routes for mobile banking, recharge, global recharge and global banking. */
class TopUpRoutes {
    static final List<String> OPERATORS = Arrays.asList("Airtel India", "Jio", "Etisalat", "Ooredoo");
    static final List<String> PROVIDERS = Arrays.asList("Easypaisa", "JazzCash", "M-Pesa", "GCash");

    static void register(Server server) {
        server.authed("/loadRecharges", call -> Server.list(OPERATORS));
        server.authed("/loadGlobalBanking", call -> Server.list(PROVIDERS));

        server.authed("/mBankTransfer", call -> spend(server, call, "Mobile Banking",
                missing(call.body, "mbank_name", "number", "type")));
        server.authed("/rechargeRequest", call -> spend(server, call, "Recharge",
                missing(call.body, "number", "operator_name", "type")));
        server.authed("/globalTopupRequest", call -> spend(server, call, "Global Recharge",
                OPERATORS.contains(call.body.optString("operator")) ? missing(call.body, "number")
                        : "The selected operator is invalid."));
        server.authed("/globalBankingRequest", call -> spend(server, call, "Global Banking",
                PROVIDERS.contains(call.body.optString("mbank_name")) ? missing(call.body, "number")
                        : "The selected mobile banking is invalid."));
    }

    /** The refusal for the first of the fields the body lacks, or null when it has them all. */
    private static String missing(JSONObject body, String... fields) {
        for (String field : fields) {
            if (body.optString(field).trim().isEmpty()) return "The " + field.replace('_', ' ') + " field is required.";
        }
        return null;
    }

    /**
     * Takes the posted amount from the balance and records it; every refusal is status false with
     * the reason as the errors string, which these screens put on their amount field.
     */
    private static Server.Reply spend(Server server, Server.Call call, String type, String refusal) throws JSONException {
        double amount = Server.amount(call.body, "amount");
        if (refusal == null && !(amount > 0)) refusal = "The amount must be a number above 0.";
        if (refusal == null && !server.spend(call.account, type, amount, call.body)) {
            refusal = "Insufficient balance: your balance is " + call.account.balance + ".";
        }
        if (refusal != null) return Server.refused(refusal);
        return Server.Reply.ok(new JSONObject().put("status", true)
                .put("message", type + " of " + call.body.optString("amount") + " to " + call.body.optString("number")
                        + " is done. New balance: " + call.account.balance));
    }
}
