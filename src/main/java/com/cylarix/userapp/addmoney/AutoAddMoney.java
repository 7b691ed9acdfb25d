/*
 * Runs an in-app automatic deposit: it fetches a key from the server, initializes the embedded
 * autoPay view with it, starts a payment for the entered amount, and reports a verified payment
 * back to the server. initViews builds two endpoint URLs from native strings, calls fetchKey,
 * registers the payment listener and then wires the pay button. A pay tap with a valid amount
 * swaps the form layout for the autoPay view and starts the payment with the name and email held
 * in DashboardFragment. When autoPay reports a verified payment, the listener swaps the views back
 * and update_balance posts the payment details, showing the server's answer in a ResponseMsg
 * dialog. Every server call sends the stored auth token as a bearer header.
 */
package com.cylarix.userapp.addmoney;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.codecollection.bdautopay.bdautopay;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAddMoney extends Fragment {
    static {
        // Loads native-lib, which provides autoAddMoney and getKey, both called in initViews.
        System.loadLibrary("native-lib");
    }

    private EditText amountEt;
    private Button payBtn;

    private bdautopay autoPay;
    private LinearLayout autoPayLay;

    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    /**
     * parameter is the deposit URL used by update_balance; keyParameter is the URL fetchKey reads
     * the payment key from.
     */
    private String parameter, keyParameter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_auto_add_money, container, false);

        initViews(v);

        return v;

    }

    private void initViews(View v) {
        // The endpoint URLs are assembled from the parts supplied by the native library
        String[] parts = autoAddMoney().split(":");
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }

        // The second URL is built the same way from getKey's three parts.
        String[] keyParts = getKey().split(":");
        if (keyParts.length == 3) {
            keyParameter = Base.base68(keyParts[0], keyParts[1]) + keyParts[2];
        }

        amountEt = v.findViewById(R.id.amountEt);
        payBtn = v.findViewById(R.id.payBtn);

        autoPayLay = v.findViewById(R.id.autoPayLay);
        autoPay = v.findViewById(R.id.autoPayment);

        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        responseMsg = new ResponseMsg(requireContext());

        // fetchKey's reply is delivered on the main thread after initViews has returned, so the
        // listener below is already set when autoPay.initialize runs.
        fetchKey();

        autoPay.setPaymentListener(new bdautopay.PaymentListener() {
            @Override
            public void onPaymentVerified(String status, JSONObject response) {
                // Hides the payment view and shows the amount form again before the payment is
                // reported to the server.
                autoPay.setVisibility(View.GONE);
                autoPayLay.setVisibility(View.VISIBLE);

                amountEt.setText("");

                // This dialog stays open until one of update_balance's reply handlers closes it.
                loading.show();
                update_balance(response);

                Log.e("BDPayService", "Add Money: " + status + " Response: " + response);
            }

            @Override
            public void onPaymentCancelled(String message) {
                // A cancelled payment clears the amount and shows a toast, but sends nothing to
                // the server.
                amountEt.setText("");

                Toast.makeText(getContext(), "Payment Cancelled", Toast.LENGTH_LONG).show();
                Log.e("BDPayService", "Failed: " + message);
            }

            @Override
            public void onPaymentError(String paymentError) {
                amountEt.setText("");

                Toast.makeText(getContext(), "Payment Error: " + paymentError, Toast.LENGTH_LONG).show();
                Log.e("BDPayService", "Payment Error: " + paymentError);
            }
        });

        clickViews();

    }

    private void fetchKey() {
        loading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                keyParameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            boolean status = jsonObject.getBoolean("status");
                            // The key goes to autoPay.initialize only when status is true. A false
                            // status just closes the dialog.
                            if (status) {
                                String key = jsonObject.getString("key");
                                autoPay.initialize(getActivity(), key);
                            }
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        } catch (JSONException e) {
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            showErrorMessage("Something went wrong. Please try again.");
                        }

                    }
                },
                error -> {


                    String errorMsg = "An error occurred.";
                    String errorSession = "";

                    if (error.networkResponse != null) {

                        int statusCode = error.networkResponse.statusCode;

                        try {
                            String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(responseBody);
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            if (jsonErrorResponse.has("errors")) {

                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");

                                if (errors.has("session")) {
                                    errorSession = errors.getString("session");
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("@@@", e.getMessage());
                        }

                        // Same handling as in AddMoney: a 401 while attached opens the ResponseMsg
                        // dialog and logs out, and other codes show "Error: " followed by the
                        // message.
                        if (statusCode == 401 && isAdded()) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, errorSession);
                            responseMsg.logout(getActivity(), loading);
                            showErrorMessage(errorSession);
                            Log.e("@@@", errorSession);

                        } else {
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }

                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }

                    // This runs after both branches above, so the dialog closes about 1.5 seconds
                    // after any failed key request.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        // The request is queued only while the fragment is attached. The cache is cleared here
        // just as in AddMoney.fetch.
        if (isAdded() && getContext() != null) {

            RequestQueue requestQueue = Helper.requestQueue(requireContext());
            requestQueue.add(jsonObjectRequest);
            requestQueue.getCache().clear();

        }
    }

    private void showErrorMessage(String message) {
        // A reply may come after the fragment is detached, when there is no context to show it.
        if (isAdded() && getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void update_balance(JSONObject autoPayResponse) {

        // Renames autoPay's reply fields for the server: cus_name becomes name, cus_email becomes
        // email, and transaction_id becomes trx_id. amount, payment_method and status keep their
        // names. All six values are sent as strings.
        final JSONObject jsonObject = new JSONObject();
        try {
            String name = autoPayResponse.getString("cus_name");
            String email = autoPayResponse.getString("cus_email");
            String amount = autoPayResponse.getString("amount");
            String trx_id = autoPayResponse.getString("transaction_id");
            String payment_method = autoPayResponse.getString("payment_method");
            String status = autoPayResponse.getString("status");

            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("amount", amount);
            jsonObject.put("trx_id", trx_id);
            jsonObject.put("payment_method", payment_method);
            jsonObject.put("status", status);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        JsonObjectRequest depositRequest = new JsonObjectRequest(Request.Method.POST, parameter, jsonObject, response -> {

            try {

                // On a true status, the server's "message" is shown. On a false status, the
                // server's "errors" string is shown instead.
                boolean status = response.getBoolean("status");

                if (status) {

                    String mMessage = response.getString("message");

                    amountEt.setText("");

                    // After 1.5 seconds the dialog closes. The message is passed to
                    // ResponseMsg.setMessage with "Congrats" as its first argument, and it is also
                    // shown as a toast.
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                        responseMsg.show();
                        responseMsg.setMessage("Congrats", mMessage);
                        responseMsg.normalOk();

                        Toast.makeText(getContext(), mMessage, Toast.LENGTH_SHORT).show();

                    },  1500);


                }  else {
                    // When status is false, "errors" is read as a string and shown. If it is
                    // missing, the catch below closes the loading dialog and tells the user.
                    String mError = response.getString("errors");
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                        responseMsg.show();
                        responseMsg.setMessage("Sorry", mError);
                        responseMsg.normalOk();

                        Toast.makeText(getContext(), mError, Toast.LENGTH_SHORT).show();

                    },  1500);

                }


            } catch (JSONException e) {
                Log.e("@@@", "Error1: "+e.getMessage());
                loading.dismiss();
                showErrorMessage("Something went wrong. Please try again.");
            }

        }, error -> {

            // A failed POST closes the dialog at once and shows one generic toast. Unlike
            // fetchKey, there is no 401 or logout handling here.
            loading.dismiss();
            Log.e("@@@", "Error2: "+error.toString());
            if (isAdded() && getContext() != null) Toast.makeText(getContext(), "Network error. Please try again.", Toast.LENGTH_SHORT).show();

        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return  params;
            }
        };


        // requireContext throws IllegalStateException if the fragment is detached, so this step
        // relies on update_balance being called while the fragment is attached.
        RequestQueue requestQueue = Helper.requestQueue(requireContext());
        requestQueue.add(depositRequest);


    }

    private void clickViews() {

        payBtn.setOnClickListener( view -> {

            String amount = amountEt.getText().toString().trim();
            int amountValue = 0;
            try {
                amountValue = Integer.parseInt(amount);
            } catch (NumberFormatException e) {
                // A decimal or a number beyond int range stays 0, so it is refused below like an
                // amount under 100.
            }

            // Worked values: "150" passes; "99" and "abc" are refused, because "abc" fails to
            // parse and stays 0.
            if (amount.isEmpty() || amountValue < 100) {
                amountEt.setError("Deposit amount must be grater then 100");
                amountEt.requestFocus();
            }else {
                Helper.hideKeyboard(requireActivity());

                // The form is hidden and the autoPay view shown before the payment starts.
                // onPaymentVerified reverses this swap.
                autoPayLay.setVisibility(View.GONE);
                autoPay.setVisibility(View.VISIBLE);

                // The payer's name and email come from static fields of DashboardFragment. The
                // amount is read again from the field.
                autoPay.startPayment(DashboardFragment.name, DashboardFragment.email, amountEt.getText().toString());

            }

        });


    }

    /**
     * Implemented in native-lib. Its three colon-separated parts build the deposit URL.
     */
    private native String autoAddMoney();
    /**
     * Implemented in native-lib. Its three colon-separated parts build the key URL.
     */
    private native String getKey();

}
