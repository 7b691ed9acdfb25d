/*
 * Collects a manual deposit for one gateway entry and posts it to the server. onCreate reads the
 * id, name and logo extras set by AddMoney, builds the endpoint URL from the native string, and
 * shows the entry's name and logo. Pressing submit checks the sender number, transaction id,
 * amount and PIN in that order and stops at the first bad field. proceedToDeposit sends an
 * authorized POST only when all fields pass and the PIN matches the stored one. Every reply closes
 * the loading dialog; errors that carry an HTTP response go through handleNetworkError, which
 * starts a logout on 401.
 */
package com.cylarix.userapp.addmoney;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.utils.Base;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddmoneyActivity extends AppCompatActivity {
    static {
        // Loads native-lib before mBankAddMoneyRequest is called in initViews.
        System.loadLibrary("native-lib");
    }

    private Button submitBtn;
    private EditText senderNumberEt, trxIdEt, amountEt, pinEt;

    private ImageView itemLogo;
    private TextView nameTv;

    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    private int itemId;
    private String mName, logo, parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmoney);

        // The id is 0 if the intent carries no "id" extra. It is sent unchanged as the "id" field
        // of the deposit body.
        itemId = getIntent().getIntExtra("id", 0);
        mName = getIntent().getStringExtra("name");
        logo = getIntent().getStringExtra("logo");

        initViews();
    }

    private void initViews() {
        // The endpoint URL is assembled from the parts supplied by the native library
        String[] parts = mBankAddMoneyRequest().split(":");
        if (parts.length == 3) {
            // Same assembly as in AddMoney: Base.base68 combines the first two parts and the third
            // is appended.
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        itemLogo = findViewById(R.id.mBankLogo);
        nameTv = findViewById(R.id.nameTv);

        amountEt = findViewById(R.id.amountEt);
        senderNumberEt = findViewById(R.id.senderNumberEt);
        trxIdEt = findViewById(R.id.trxIdEt);
        pinEt = findViewById(R.id.pinEt);
        submitBtn = findViewById(R.id.submitBtn);

        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        nameTv.setText(mName);
        // The image URL is DashboardFragment.icon, then a slash, then the logo value from the
        // intent.
        Glide.with(this)
                .load(DashboardFragment.icon +"/"+ logo)
                .into(itemLogo);
        initClicks();
    }

    private void initClicks() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four inputs are trimmed, so the length checks below count characters without
                // leading or trailing spaces.
                String snd_number = senderNumberEt.getText().toString().trim();
                String trxId = trxIdEt.getText().toString().trim();
                String amount = amountEt.getText().toString().trim();
                String pin = pinEt.getText().toString().trim();
                int amountValue = 0;
                try {
                    amountValue = Integer.parseInt(amount);
                } catch (NumberFormatException e) {
                    // A decimal or a number beyond int range stays 0, so it is refused below like
                    // an amount under 100.
                }

                // The checks run in a fixed order and stop at the first failure. Only the failing
                // field gets the error text and the focus.
                if (snd_number.length() != 11) {
                    senderNumberEt.setError("Number must be 11 digits...");
                    senderNumberEt.requestFocus();

                } else if (trxId.isEmpty()) {
                    trxIdEt.setError("Enter transaction id...");
                    trxIdEt.requestFocus();

                } else if (amount.isEmpty() || amountValue < 100) {
                    amountEt.setError("Deposit amount must be grater then 100");
                    amountEt.requestFocus();

                } else if (pin.length() != 4) {
                    pinEt.setError("Pin must be 4 digits");
                    pinEt.requestFocus();

                } else {
                    Helper.hideKeyboard(AddmoneyActivity.this);

                    // The PIN is compared with the one kept in SharedPreferenceManager before any
                    // request is built. A mismatch sends nothing and keeps all entered values.
                    if (!pinEt.getText().toString().equalsIgnoreCase(preferenceManager.get_pin())) {
                        Toast.makeText(AddmoneyActivity.this, "Wrong Pin", Toast.LENGTH_SHORT).show();
                        pinEt.setError("Wrong Pin");
                        pinEt.requestFocus();
                    } else {
                        // The loading dialog opens here. On success it is closed by the delayed
                        // task in proceedToDeposit, on any other answer at once.
                        loading.show();

                        // The amount goes to the server as the trimmed string, not as amountValue.
                        proceedToDeposit(snd_number, trxId, amount, itemId);
                    }

                }

            }
        });
    }

    private void proceedToDeposit (String senderNumber, String trxId, String amount, int id) {
        // The body fields are senderNumber, trxID, amount (a string) and id (the int taken from
        // the intent).
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderNumber", senderNumber);
            jsonObject.put("trxID", trxId);
            jsonObject.put("amount", amount);
            jsonObject.put("id", id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The URL is the parameter built in initViews.
        JsonObjectRequest depositRequest = new JsonObjectRequest(Request.Method.POST, parameter, jsonObject, response -> {

            try {

                boolean status = response.getBoolean("status");

                if (status) {

                    String mMessage = response.getString("message");

                    // On success, the dialog closes, all four fields are cleared and the server's
                    // message is toasted, all in one task that runs after one second.
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                        senderNumberEt.setText("");
                        trxIdEt.setText("");
                        amountEt.setText("");
                        pinEt.setText("");

                        Toast.makeText(AddmoneyActivity.this, mMessage, Toast.LENGTH_SHORT).show();

                    },  1000);


                }  else {
                    // With a false status, the reply is logged only if it has "errors". The user
                    // sees the generic message either way.
                    if (response.has("errors")) {
                        Log.e("@@@", "Res Error: " + response);
                    }
                    loading.dismiss();
                    showErrorMessage("Something went wrong. Please try again.");
                }


            } catch (JSONException e) {
                Log.e("@@@", "Error1: "+e.getMessage());
                loading.dismiss();
                showErrorMessage("Something went wrong. Please try again.");
            }

        }, error -> {

            // The dialog is closed before either error path runs, and the same Loading object is
            // then passed to logout on a 401.
            loading.dismiss();
            if (error.networkResponse != null) {
                handleNetworkError(error);
            } else {
                showErrorMessage("Network error: " + error.getMessage());
            }

        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

        Helper.requestQueue(getApplicationContext()).add(depositRequest);
    }
    /**
     * Called only when networkResponse is not null, so reading statusCode here cannot meet a null
     * response.
     */
    private void handleNetworkError(VolleyError error) {
        String errorMsg = "An error occurred.";
        String errorSession = "";
        int statusCode = error.networkResponse.statusCode;
        try {
            // No charset is given, so the platform default is used; on Android that is UTF-8, the
            // same charset AddMoney names explicitly. The parsing then matches AddMoney's:
            // "message", then "errors.session", and the defaults stay if the body is not JSON.
            String responseBody = new String(error.networkResponse.data);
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
        }
        // On 401, the session text goes to the ResponseMsg dialog and to a toast, and logout
        // receives this activity. Any other code shows "Error: " followed by the server message or
        // the default text.
        if (statusCode == 401) {
            responseMsg.show();
            responseMsg.setMessage(errorMsg, errorSession);
            responseMsg.logout(this, loading);
            showErrorMessage(errorSession);
        } else {
            showErrorMessage("Error: " + errorMsg);
        }
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented in native-lib. It returns the colon-separated string split in initViews.
     */
    private native String mBankAddMoneyRequest();

}
