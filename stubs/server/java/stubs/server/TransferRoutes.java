package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** The server stand-in's routes for remittance, send money, bank transfer and bills. */
class TransferRoutes {
    static final List<String> REMITTANCES = Arrays.asList("Western Union", "MoneyGram", "Ria Money Transfer");
    static final List<String> BANKS = Arrays.asList("Sonali Bank", "Dutch-Bangla Bank", "BRAC Bank", "Islami Bank");
    static final List<String> BILLERS = Arrays.asList("DESCO Electricity", "Titas Gas", "WASA Water", "Link3 Internet");

    static void register(Server server) {
        server.authed("/loadRemittance", call -> list(REMITTANCES));
        server.authed("/loadBanks", call -> list(BANKS));
        server.authed("/billing", call -> list(BILLERS));

        // Each form's refusal is read as a string under "errors" (HTTP 200, status false).
        server.authed("/sendRemittance", call -> pay(server, call, "Remittance", "transferAmount", "bankName", REMITTANCES,
                "recipientNumber", "recipientName", "senderNumber", "senderName"));
        server.authed("/sendMoney", call -> pay(server, call, "Send Money", "amount", null, null, "ac_number"));
        server.authed("/bankTransfer", call -> pay(server, call, "Bank Transfer", "amount", "bank_name", BANKS,
                "ac_name", "ac_number", "district_name"));
        server.authed("/billPay", call -> pay(server, call, "Bill Pay", "amount", "billing_name", BILLERS,
                "account_number", "billing_date", "customer_name", "customer_number"));
    }

    /** A list the screens load into their spinner: data is an array of {id, name}. */
    private static Server.Reply list(List<String> names) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < names.size(); i++) {
            data.put(new JSONObject().put("id", i + 1).put("name", names.get(i)));
        }
        return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
    }

    /**
     * Checks the posted fields, the chosen list entry (when the form has one) and the amount, then
     * spends the amount from the caller's balance with the posted fields as the history row's details.
     */
    private static Server.Reply pay(Server server, Server.Call call, String type, String amountField, String choiceField,
                                    List<String> choices, String... required) throws JSONException {
        for (String field : required) {
            if (call.body.optString(field).trim().isEmpty()) return refuse("The " + field + " field is required.");
        }
        if (choiceField != null && !choices.contains(call.body.optString(choiceField))) {
            return refuse("The selected " + choiceField + " is invalid.");
        }
        double amount;
        try {
            amount = Double.parseDouble(call.body.optString(amountField).trim());
        } catch (NumberFormatException e) {
            return refuse("The " + amountField + " must be a number.");
        }
        if (!(amount > 0)) return refuse("The " + amountField + " must be greater than 0.");
        if (!server.spend(call.account, type, amount, call.body)) {
            return refuse("Insufficient balance. Your balance is " + call.account.balance + ".");
        }
        return Server.Reply.ok(new JSONObject().put("status", true)
                .put("message", type + " of " + amount + " is successful. New balance " + call.account.balance + "."));
    }

    private static Server.Reply refuse(String errors) throws JSONException {
        return Server.Reply.ok(new JSONObject().put("status", false).put("message", errors).put("errors", errors));
    }
}
