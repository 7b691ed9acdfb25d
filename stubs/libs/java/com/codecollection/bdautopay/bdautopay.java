package com.codecollection.bdautopay;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the bdautopay payment gateway (not served by Maven; a billing service is not rebuilt).
 * It takes no money: every payment it starts answers unpaid. Only a test's own call to
 * {@link #reportVerifiedPaymentForTest} makes it report a verified payment, and only such a payment
 * is one that {@link #verified} gives to the service's server when it checks a claim.
 */
public class bdautopay extends TextView {

    public interface PaymentListener {
        void onPaymentVerified(String status, JSONObject response);

        void onPaymentCancelled(String message);

        void onPaymentError(String paymentError);
    }

    /** The payments this gateway has verified, by transaction id. */
    private static final Map<String, JSONObject> VERIFIED = new HashMap<>();

    private PaymentListener listener;
    private String key;
    private JSONObject payment;

    public bdautopay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Activity activity, String key) {
        this.key = key;
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }

    public void startPayment(String name, String email, String amount) {
        if (key == null) {
            post(() -> listener.onPaymentError("Gateway is not initialised"));
            return;
        }
        try {
            // A customer left unnamed is echoed back as null rather than dropped from the payment.
            payment = new JSONObject().put("cus_name", name == null ? JSONObject.NULL : name)
                    .put("cus_email", email == null ? JSONObject.NULL : email).put("amount", amount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        setText("Paying " + amount + " BDT");
        post(() -> listener.onPaymentCancelled("unpaid"));
    }

    /** Reports the last started payment as paid through the given method and transaction. */
    public void reportVerifiedPaymentForTest(String paymentMethod, String transactionId) throws JSONException {
        payment.put("payment_method", paymentMethod).put("transaction_id", transactionId).put("status", "COMPLETED");
        synchronized (VERIFIED) {
            VERIFIED.put(transactionId, new JSONObject().put("key", key).put("amount", payment.getString("amount")));
        }
        listener.onPaymentVerified("COMPLETED", payment);
    }

    /** The verified payment with this transaction id, as its key and amount, or null if there is none. */
    public static JSONObject verified(String transactionId) {
        synchronized (VERIFIED) {
            return VERIFIED.get(transactionId);
        }
    }
}
