package stubs.server;

import com.codecollection.bdautopay.bdautopay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * The server stand-in's routes for adding money: the automatic gateway's key and the payments
 * that gateway verified (credited at once), and the mobile and bank gateways whose deposit
 * requests wait as pending history rows until an admin (not part of this app) checks them.
 */
class DepositRoutes {

    /** The mobile gateways that take deposits: id, name, number, sending type. */
    private static final String[][] MOBILE = {
            {"1", "bKash", "01711000001", "Send Money"},
            {"2", "Nagad", "01811000002", "Cash Out"},
            {"3", "Rocket", "01911000003", "Send Money"},
    };

    /** The bank accounts that take deposits: id, name, holder, number, IBN, branch, country. */
    private static final String[][] BANKS = {
            {"1", "Dutch-Bangla Bank", "Cylarix Ltd", "1051100012345", "BD12DBBL1051100012345", "Motijheel", "Bangladesh"},
            {"2", "BRAC Bank", "Cylarix Ltd", "1501200067890", "BD34BRAC1501200067890", "Gulshan", "Bangladesh"},
    };

    static void register(Server server) {
        server.authed("/getKey", call -> Server.Reply.ok(new JSONObject().put("status", true)
                .put("key", key(call.account))));

        server.authed("/autoAddMoney", call -> {
            JSONObject body = call.body;
            double amount = Server.amount(body, "amount");
            // Only a payment the gateway verified for this account's key, id and amount is credited.
            JSONObject paid = bdautopay.verified(body.optString("trx_id"));
            if (paid == null || !paid.optString("key").equals(key(call.account))
                    || Server.amount(paid, "amount") != amount) {
                return Server.refused("The gateway has not verified this payment");
            }
            for (JSONObject row : call.account.history) {
                if (body.optString("trx_id").equals(row.getJSONObject("details").optString("trx_id"))) {
                    return Server.refused("This payment has already been added");
                }
            }
            call.account.balance += amount;
            server.record(call.account, "Add Money", amount, "success", body);
            return Server.Reply.ok(new JSONObject().put("status", true)
                    .put("message", amount(amount) + " BDT added by " + body.optString("payment_method")
                            + ". Your balance is " + amount(call.account.balance) + " BDT"));
        });

        server.authed("/mobileGateways", call -> {
            JSONArray data = new JSONArray();
            for (String[] g : MOBILE) {
                data.put(new JSONObject().put("id", Integer.parseInt(g[0])).put("name", g[1]).put("number", g[2])
                        .put("sending_type", g[3]).put("logo", g[1].toLowerCase() + ".png"));
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
        });

        server.authed("/mBankAddMoneyRequest", call -> {
            String[] gateway = byId(MOBILE, call.body.optInt("id"));
            double amount = Server.amount(call.body, "amount");
            if (gateway == null) return Server.refused("Unknown gateway");
            if (amount < 100) return Server.refused("Deposit amount must be at least 100");
            JSONObject details = new JSONObject(call.body.toString()).put("gateway", gateway[1]);
            server.record(call.account, "Add Money", amount, "pending", details);
            return Server.Reply.ok(new JSONObject().put("status", true).put("message",
                    "Your " + gateway[1] + " deposit of " + amount(amount) + " BDT is pending review"));
        });

        server.authed("/bankGateways", call -> {
            JSONArray data = new JSONArray();
            for (String[] b : BANKS) {
                data.put(new JSONObject().put("id", Integer.parseInt(b[0])).put("name", b[1]).put("holder_name", b[2])
                        .put("holder_number", b[3]).put("ibn", b[4]).put("branch", b[5]).put("country", b[6])
                        .put("logo", "bank" + b[0] + ".png"));
            }
            return Server.Reply.ok(new JSONObject().put("status", true).put("data", data));
        });

        server.authed("/bankAddMoneyRequest", call -> {
            String[] bank = byId(BANKS, call.body.optInt("id"));
            double amount = Server.amount(call.body, "amount");
            if (bank == null) return Server.refused("Unknown bank");
            if (amount < 100) return Server.refused("Deposit amount must be at least 100");
            JSONObject details = new JSONObject(call.body.toString()).put("bank", bank[1]);
            // The screenshot is kept out of the history text: the row says how big the picture was.
            String screenshot = call.body.optString("screenshot", "");
            try {
                details.put("screenshot", screenshot.isEmpty() ? "none"
                        : Base64.getMimeDecoder().decode(screenshot).length + " bytes");
            } catch (IllegalArgumentException e) {
                return Server.refused("The screenshot is not a picture");
            }
            server.record(call.account, "Add Money", amount, "pending", details);
            return Server.Reply.ok(new JSONObject().put("status", true).put("message",
                    "Your " + bank[1] + " deposit of " + amount(amount) + " BDT is pending review"));
        });
    }

    /** The gateway key the account's payments are made under. */
    private static String key(Account account) {
        return "autopay-key-" + account.id;
    }

    private static String[] byId(String[][] list, int id) {
        for (String[] item : list) {
            if (Integer.parseInt(item[0]) == id) return item;
        }
        return null;
    }

    private static String amount(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }
}
