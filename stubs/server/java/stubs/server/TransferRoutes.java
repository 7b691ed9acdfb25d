package stubs.server;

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
        server.authed("/loadRemittance", call -> Server.list(REMITTANCES));
        server.authed("/loadBanks", call -> Server.list(BANKS));
        server.authed("/billing", call -> Server.list(BILLERS));

        // Each form's refusal is read as a string under "errors" (HTTP 200, status false).
        server.authed("/sendRemittance", call -> pay(server, call, "Remittance", "transferAmount", "bankName", REMITTANCES,
                "recipientNumber", "recipientName", "senderNumber", "senderName"));
        server.authed("/sendMoney", call -> pay(server, call, "Send Money", "amount", null, null, "ac_number"));
        server.authed("/bankTransfer", call -> pay(server, call, "Bank Transfer", "amount", "bank_name", BANKS,
                "ac_name", "ac_number", "district_name"));
        server.authed("/billPay", call -> pay(server, call, "Bill Pay", "amount", "billing_name", BILLERS,
                "account_number", "billing_date", "customer_name", "customer_number"));
    }

    /**
     * Checks the posted fields, the chosen list entry (when the form has one) and the amount, then
     * spends the amount from the caller's balance with the posted fields as the history row's details.
     */
    private static Server.Reply pay(Server server, Server.Call call, String type, String amountField, String choiceField,
                                    List<String> choices, String... required) throws JSONException {
        for (String field : required) {
            if (call.body.optString(field).trim().isEmpty()) return Server.refused("The " + field + " field is required.");
        }
        if (choiceField != null && !choices.contains(call.body.optString(choiceField))) {
            return Server.refused("The selected " + choiceField + " is invalid.");
        }
        double amount = Server.amount(call.body, amountField);
        if (!(amount > 0)) return Server.refused("The " + amountField + " must be a number above 0.");
        if (!server.spend(call.account, type, amount, call.body)) {
            return Server.refused("Insufficient balance. Your balance is " + call.account.balance + ".");
        }
        return Server.Reply.ok(new JSONObject().put("status", true)
                .put("message", type + " of " + amount + " is successful. New balance " + call.account.balance + "."));
    }
}
