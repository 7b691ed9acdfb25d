/*
 * Runs a send-money form with an account number, an amount and a four-box PIN. initViews finds the
 * views, builds the POST URL from the native sendMoney string and wires the PIN boxes. clickViews
 * then checks the inputs when the send button's progress completes and calls proceedToSendMoney.
 * getPin is shared by the PIN watchers, the check and the success handler, which resets it. The
 * request sends the stored auth token as a bearer header, and a 401 with a body hands logout to
 * responseMsg.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.codecollection.modernbutton.ModernButton;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMoney extends AppCompatActivity {
    private EditText accountNumberEt, amountEt;
    private ModernButton sendBtn;
    /**
     * parameter is the transfer URL and stays null when the native string does not split into
     * three parts. getPin is null until a PIN box changes.
     */
    private String parameter, getPin;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    static {
        // Loads the native library behind sendMoney before initViews calls it.
        System.loadLibrary("native-lib");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money);
        initViews();

    }
    private void initViews() {
        accountNumberEt = findViewById(R.id.ac_numberEt);
        amountEt = findViewById(R.id.amountEt);
        sendBtn = findViewById(R.id.sendBtn);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);
        // Only a three-piece split builds the URL: Base.base68 of the first two colon-separated
        // pieces, followed by the third.
        String[] urlParts = sendMoney().split(":");
        // Check if the array has the expected number of parts
        if (urlParts.length == 3) {
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        // pinFour passes itself as the next box, so focus stays on it after a digit. pinOne has no
        // previous box.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
        clickViews();
    }
    /**
     * After any edit in any box, getPin holds the current joined text of all four boxes. For
     * example, 1 and 2 in the first two boxes give "12".
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                }
                // On any change, concatenate all pin digits
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() + pinThree.getText().toString() + pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Move focus back to the previous field on delete when this one is empty
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // A delete key-down on an empty box moves focus back and consumes the key. Otherwise
            // false lets the box delete normally.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }
    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        // The checks stop at the first failure, in this order: empty account number, empty amount,
        // PIN never entered, then a case-insensitive mismatch with the stored PIN.
        sendBtn.setOnProgressCompleteListener(() -> {
            String accountNumber = accountNumberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();

            if (accountNumber.isEmpty()) {
                accountNumberEt.setError("Required...");
                accountNumberEt.requestFocus();
            } else if (amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            } else if (getPin == null){
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            } else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())){
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }
            else {
                Helper.hideKeyboard(this);
                loading.show();
                proceedToSendMoney(accountNumber, amount);
            }
        });
    }

    /**
     * Posts ac_number and amount as JSON to parameter. When status is true it clears every field
     * and toasts the message after 1.5 s. When status is false it puts the errors string on the
     * amount field. The error listener reads the HTTP body to find messages.
     */
    private void proceedToSendMoney(String accountNumber, String amount) {
        JSONObject object = new JSONObject();
        try {
            object.put("ac_number", accountNumber);
            object.put("amount", amount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest sendMoneyRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            try {
                if (response.getBoolean("status")) {
                    String successMessage = response.getString("message");
                    // Clear input fields
                    accountNumberEt.setText("");
                    amountEt.setText("");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    // The setText calls above fire the watchers and leave getPin as an empty
                    // string. It is reset to null so the next send asks for a PIN.
                    getPin = null;
                    // Delay showing success message
                    new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                } else {
                    String errorMessage = response.getString("errors");
                    amountEt.setError(errorMessage);
                    new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                }
                // On both status branches the dialog is dismissed after the same 1.5 s delay as
                // the toast.
                new Handler().postDelayed(() -> loading.dismiss(), 1500);
            } catch (JSONException e) {
                Log.e("@@@", "Error1: " + e.getMessage());
                new Handler().postDelayed(() -> loading.dismiss(), 1500);
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // networkResponse is null when no HTTP response arrived; in that case only Volley's
            // message is shown.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                try {
                    // If parsing fails, errorMsg stays "An error occurred." and sessionErrorMsg
                    // stays empty.
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

                    errorMsg = jsonErrorResponse.optString("message", errorMsg);
                    if (jsonErrorResponse.has("errors")) {
                        JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionErrorMsg = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A 401 shows responseMsg with both messages and starts its logout. The session
                // message is then toasted, and it is empty if the body had none.
                if (statusCode == 401) {
                    // Handle logout flow
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(this, loading);
                    showErrorMessage(sessionErrorMsg); // Also show the session error message
                } else {
                    // Handle other errors
                    showErrorMessage("Error: " + errorMsg);
                }
            } else {
                showErrorMessage("Network error: " + error.getMessage());
            }
            // Dismiss loading with delay
            new Handler().postDelayed(() -> loading.dismiss(), 1500);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        Helper.requestQueue(this).add(sendMoneyRequest);
    }
    private void showErrorMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private native String sendMoney();
}
