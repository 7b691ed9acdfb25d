/*
 * Collects a recipient number, amount, transaction type and a four-digit PIN for a mobile-banking
 * transfer, checks them on the device and posts them to a server with Volley. onCreate reads the
 * service name from the launching intent. initViews then derives the endpoint from the native
 * mBankTransfer string, wires the spinner and PIN boxes, and calls clickViews to attach the send
 * handler. The PIN watchers and the spinner listener keep getPin and transactionType current, and
 * the send handler reads both before proceedToMobileBanking builds the request. A server reply
 * either clears the form or shows errors, and a 401 hands control to ResponseMsg to log the user
 * out.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.codecollection.modernbutton.ModernButton;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileBanking extends AppCompatActivity {

    /**
     * parameter holds the request URL and serviceName the intent extra. getPin is the four PIN
     * boxes joined together; it is null until a box first changes and again after a successful
     * transfer. transactionType is the spinner's current label.
     */
    private String parameter, serviceName, getPin, transactionType;
    private TextView toolbarTitle;
    private ModernButton sendBtn;
    private EditText numberEt, amountEt, pinOne, pinTwo, pinThree, pinFour;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    static {
        // Loads the native library that provides mBankTransfer when the class is first
        // initialised, before initViews makes the native call.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_banking);

        // The service extra both titles the screen and is sent to the server as mbank_name.
        serviceName = getIntent().getStringExtra("service");
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(serviceName + " Transfer");

        initViews();
    }

    private void initViews() {
        // The native string must split into exactly three colon-separated parts. The first two go
        // through Base.base68 and the third is appended to form the URL; any other count leaves
        // parameter null.
        String[] transfer = mBankTransfer().split(":");
        if (transfer.length == 3) {
            parameter = Base.base68(transfer[0], transfer[1]) + transfer[2];
        }

        sendBtn = findViewById(R.id.sendBtn);
        numberEt = findViewById(R.id.numberEt);
        amountEt = findViewById(R.id.amountEt);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);


        // Prepare the data for the spinner
        Spinner spinner = findViewById(R.id.spinner);
        // These labels are sent to the server verbatim as the type field.
        List<String> list = new ArrayList<>();
        list.add("Send Money");
        list.add("Cash In");
        list.add("Cash Out");

        //Adapter
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(dataAdapter);

        //Item select listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also reports its initial selection through this callback, which is how
                // transactionType gets a value before the user picks anything.
                transactionType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Chains the boxes forward and backward. The last box is its own next box, so a digit
        // typed there keeps focus there. The first box has no previous box, so a delete there is
        // not intercepted.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
        clickViews();
    }

    /**
     * Each box gets a watcher that moves focus forward and rebuilds getPin, and a key listener
     * that moves focus back on delete when the box is already empty.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Focus advances only when the box holds exactly one character after the change.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                }
                // The PIN is assembled on every change of any box, so editing an earlier box
                // refreshes getPin.
                getPin = pinOne.getText().toString() +
                        pinTwo.getText().toString() +
                        pinThree.getText().toString() +
                        pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one delete press moves focus once and not again on
            // key-up. Returning true consumes the event; returning false lets the EditText delete
            // normally.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    private void clickViews(){
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        // The checks run when the button's progress animation completes. They go in order (number,
        // amount, PIN present, PIN match), and the first failure reports and stops.
        sendBtn.setOnProgressCompleteListener(() -> {
            String number = numberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();

            if (number.isEmpty()){
                numberEt.setError("Required...");
                numberEt.requestFocus();
            }else if (amount.isEmpty()){
                amountEt.setError("Required...");
                amountEt.requestFocus();
            }else if (getPin == null){
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            } else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())){
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }else{
                Helper.hideKeyboard(MobileBanking.this);
                // The loader shown here is dismissed later by the response or error callbacks in
                // proceedToMobileBanking.
                loading.show();
                proceedToMobileBanking(number, amount);
            }
        });

    }

    /**
     * Posts the transfer as a JSON body to parameter with the stored bearer token. Volley runs
     * both callbacks on the main thread, so they can update views and create Handlers directly.
     */
    private void proceedToMobileBanking(String number, String amount){
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("mbank_name", serviceName);
            parameters.put("number", number);
            parameters.put("amount", amount);
            parameters.put("type", transactionType);
        } catch (JSONException e) {
            // put(String, Object) throws only for a null key or a non-finite number, which fixed
            // keys with string values cannot trigger.
            throw new RuntimeException(e);
        }

        JsonObjectRequest transferRequest = new JsonObjectRequest(Request.Method.POST, parameter, parameters, response -> {
            try {
                boolean status = response.getBoolean("status");
                if (status) {
                    String successMessage = response.getString("message");

                    // Clearing the PIN boxes fires their watchers, which rebuild getPin as an
                    // empty string. getPin is therefore set back to null afterwards, so the next
                    // send reports a missing PIN.
                    numberEt.setText("");
                    amountEt.setText("");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    getPin = null;

                    // Post the Toast with a delay of 1.5 seconds
                    new Handler().postDelayed(() -> Toast.makeText(MobileBanking.this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                }else{
                    // Get the error message from the 'errors' key
                    String errorMessage = response.getString("errors");
                    // If the errors key is absent, getString throws and control passes to the
                    // catch below.
                    amountEt.setError(errorMessage);
                    // Print error message using Toast
                    new Handler().postDelayed(() -> Toast.makeText(MobileBanking.this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                }

                // Dismiss loading after 1.5 seconds
                new Handler().postDelayed(() -> loading.dismiss(), 1500);

            } catch (JSONException e) {
                // A malformed success response is logged, the loader dismissed and the user told.
                Log.e("@@@", "Error1: " + e.getMessage());
                new Handler().postDelayed(() -> loading.dismiss(), 1500);
                Toast.makeText(MobileBanking.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            // networkResponse is present when the server answered with an HTTP error status.
            // Without it, the request failed before any response arrived, for example on a timeout
            // or with no connection.
            if (error.networkResponse != null) {
                // Handle error response
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                try {
                    // Safely parse the error response
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

                    // If the body is not JSON, errorMsg keeps its default text and sessionErrorMsg
                    // stays empty, so the messages below still have a value.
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

                // Handle 401 Unauthorized error
                if (statusCode == 401) {
                    // A 401 shows the ResponseMsg dialog with both texts and passes it the
                    // activity and the loader for logout. It also toasts the session text.
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(this, loading);
                    showErrorMessage(sessionErrorMsg);
                } else {
                    showErrorMessage("Error: " + errorMsg);
                }
            } else {
                // Handle network error
                showErrorMessage("Network error: " + error.getMessage());
            }

            // Dismiss loading after the failed request
            new Handler().postDelayed(() -> loading.dismiss(), 1500);  // Delay for 1.5 seconds
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it performs the request, so the token is read at
                // send time.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Add the request to the RequestQueue
        RequestQueue mQueue = Helper.requestQueue(MobileBanking.this);
        // Adding the request to the queue starts it asynchronously, and this method returns at
        // once.
        mQueue.add(transferRequest);
    }

    // Show error message
    private void showErrorMessage(String message) {
        Toast.makeText(MobileBanking.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the transfer endpoint.
     */
    private native String mBankTransfer();
}
