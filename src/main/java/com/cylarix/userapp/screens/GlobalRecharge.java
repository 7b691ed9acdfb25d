/*
 * Lets the user send a top-up to a phone number. On every resume it loads operator names into a
 * spinner, and it collects a number, an amount and a PIN typed across four one-character fields.
 * The request is posted when the send button's progress-complete listener fires and the PIN
 * matches the stored one. Both endpoint URLs come from native methods whose results are split on
 * ':' and rebuilt with Base.base68 in initViews, so initViews must run before fetch or the send
 * handler uses them. Listeners share selectedOperator and getPin, and both requests carry the
 * stored auth token as a bearer header.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalRecharge extends AppCompatActivity {
    private EditText numberEt, amountEt, pinOne, pinTwo, pinThree, pinFour;
    private ModernButton sendBtn;
    private Spinner spinner;
    private List<String> list;
    private ArrayAdapter<String> adapter;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    private Loading loading;
    /**
     * URL of the operator-list request; assigned only when the native string splits into exactly
     * three parts, otherwise it stays null.
     */
    private String parameter;
    /**
     * URL of the top-up request, built the same way as parameter and likewise left null when the
     * split does not give three parts.
     */
    private String topupParameter;
    /**
     * Name of the operator last chosen in the spinner; null until the spinner reports a selection.
     */
    private String selectedOperator;
    /**
     * Concatenation of the four PIN fields, rebuilt on each text change; null until the first
     * change and set back to null after a successful top-up.
     */
    private String getPin;

    static {
        // Runs once when the class is initialized, so the native methods declared at the end can
        // be called from initViews.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_recharge);
        initViews();
    }

    private void initViews() {
        // Example: a result "a:b:c" gives parameter = Base.base68("a", "b") + "c"; a result with
        // two or four parts leaves parameter unset.
        String[] operatorListParts = loadRecharges().split(":");
        if (operatorListParts.length == 3) {
            this.parameter = Base.base68(operatorListParts[0], operatorListParts[1]) + operatorListParts[2];
        }

        String[] topupUrlParts = globalTopupRequest().split(":");
        if (topupUrlParts.length == 3) {
            this.topupParameter = Base.base68(topupUrlParts[0], topupUrlParts[1]) + topupUrlParts[2];
        }

        spinner = findViewById(R.id.spinner);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);
        sendBtn = findViewById(R.id.sendBtn);
        numberEt = findViewById(R.id.numberEt);
        amountEt = findViewById(R.id.amountEt);

        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);

        list = new ArrayList<>();
        // The adapter wraps the same list object that fetch clears and refills, so
        // notifyDataSetChanged is enough to refresh the spinner.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the visible text of the chosen item; the top-up body sends this name
                // under "operator".
                selectedOperator = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Set up EditText listeners
        setupTextWatchers(pinOne, pinTwo, null);
        // Each field is linked to its neighbours; pinOne gets no previous field, so backspace in
        // it never moves focus.
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        // pinFour's next field is itself, so typing a digit there keeps focus in the last box.
        setupTextWatchers(pinFour, pinFour, pinThree);

        // Start logic
        clickViews();
    }

    /**
     * Wires one PIN box so a single typed character moves focus forward, backspace on an empty box
     * moves focus back, and every change refreshes getPin from all four boxes.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus advances only when the box holds exactly one character; clearing a box or
                // pasting more text does not move it.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                }
                // Capture the PIN on every change of any EditText
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString();

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Set key listener to handle backspace
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Backspace jumps back only when this box is already empty; if it still holds a
                // digit, returning false lets the box delete it normally.
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    // Returning true consumes the key event, so the empty box itself receives no
                    // delete.
                    return true; // Event handled
                }
            }
            return false; // Event not handled
        });
    }

    /**
     * Sets up the back button and the send handler; the handler checks number, amount and PIN in
     * that order and stops at the first failure with a message.
     */
    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());

        // Send button with progress complete listener
        sendBtn.setOnProgressCompleteListener(() -> {
            String number = numberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();

            if (number.isEmpty()) {
                numberEt.setError("Required...");
                numberEt.requestFocus();
                return;
            }

            if (amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
                return;
            }

            // getPin is null only before any PIN box has changed or right after a successful
            // top-up has reset it.
            if (getPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
                return;
            }

            // Check if the PIN matches
            if (getPin.equalsIgnoreCase(preferenceManager.get_pin())) {
                // Proceed to next steps
                Helper.hideKeyboard(this);
                // The loading dialog shown here is dismissed by the response or error listener in
                // proceedToGlobalRecharge.
                loading.show();
                proceedToGlobalRecharge(number, amount);
            } else {
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts a JSON body with number, amount and operator to topupParameter. When "status" is true
     * it clears every input; when false it shows the server's "errors" text on the amount field.
     * In both cases the toast and the dismissal of the loading dialog are delayed by 1500 ms.
     */
    private void proceedToGlobalRecharge(String number, String amount) {
        JSONObject object = new JSONObject();
        try {
            object.put("number", number);
            object.put("amount", amount);
            // With no operator selected, selectedOperator is null, and JSONObject.put with a null
            // value leaves the "operator" key out of the body.
            object.put("operator", selectedOperator);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest topupRequest = new JsonObjectRequest(
                Request.Method.POST,
                topupParameter,
                object,
                response -> {
                    try {
                        // getBoolean throws if "status" is missing or not a boolean, and the catch
                        // below then dismisses loading at once with a generic toast.
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String successMessage = response.getString("message");
                            // Clear all fields
                            numberEt.setText("");
                            amountEt.setText("");
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            // Setting the PIN boxes to empty fires their watchers, which rebuild
                            // getPin as an empty string; resetting it to null afterwards makes the
                            // send handler ask for the PIN again.
                            getPin = null;

                            // Show success message after a delay
                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                        } else {
                            // A false status needs an "errors" value in the body; if it is
                            // missing, getString throws and the catch handles it.
                            String errorMessage = response.getString("errors");
                            amountEt.setError(errorMessage);

                            // Show error message after a delay
                            new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                        }

                        // Dismiss loading dialog after processing response
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);

                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        loading.dismiss();
                        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // On a transport or HTTP error the loading dialog is dismissed immediately,
                    // with no 1500 ms delay.
                    loading.dismiss();
                    Log.e("@@@", "Error1: " + error.getMessage());
                    showErrorMessage("Network error: " + error.getMessage());
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read from preferences each time the headers are built, so a token
                // saved later is picked up on the next request.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Queuing starts the request; the listeners above run when it completes.
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(topupRequest);
    }


    @Override
    protected void onResume() {
        // onResume also runs after onCreate, so the operator list loads on first display and
        // reloads each time the screen returns to the foreground.
        super.onResume();
        //Start logic
        fetch();
    }

    // Retrieve the operator list
    private void fetch() {
        // GETs the operator list and fills the spinner. The "data" field may be an array of
        // objects or an object whose values are objects; each must carry a "name".
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                Object dataObject = response.get("data");
                                // The list is cleared only once status is true; on a false status
                                // the earlier entries stay in the spinner.
                                list.clear();

                                // Check if data is an array or an object and process accordingly
                                if (dataObject instanceof JSONArray) {
                                    JSONArray dataArray = (JSONArray) dataObject;
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataItem = dataArray.getJSONObject(i);

                                        // Extract each field from the JSON object
                                        String name = dataItem.getString("name");

                                        list.add(name);
                                    }
                                } else if (dataObject instanceof JSONObject) {
                                    JSONObject dataItem = (JSONObject) dataObject;

                                    // Extract each operator object dynamically
                                    Iterator<String> keys = dataItem.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // If a value is not an object or lacks "name", the throw
                                        // skips the remaining keys and notifyDataSetChanged; names
                                        // added before the throw stay in the list.
                                        JSONObject operatorObject = dataItem.getJSONObject(key);

                                        // Extract fields from each operator object
                                        String name = operatorObject.getString("name");
                                        list.add(name);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                            // Start delay
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        } catch (JSONException e) {
                            // On a parse failure the loading dialog still closes after the same
                            // 1500 ms delay as the success path.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            Toast.makeText(GlobalRecharge.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // Check if the error carries a network response
                    if (error.networkResponse != null) {
                        // The status code comes from the HTTP response that Volley reported as an
                        // error.
                        int statusCode = error.networkResponse.statusCode;
                        // These defaults stay in effect when the error body is not JSON or lacks
                        // the fields.
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // Get the response string from the network response
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            // A body that is not valid JSON throws here, and the catch keeps both
                            // defaults.
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);

                            // Parse general error message
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            // Parse session-specific error message
                            if (jsonErrorResponse.has("errors")) {
                                // getJSONObject throws if "errors" is not an object; errorMsg
                                // keeps whatever was already parsed from "message".
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Handle specific error status codes
                        if (statusCode == 401) { // Unauthorized
                            // On 401 the response dialog shows both messages and
                            // ResponseMsg.logout receives the loading dialog; the toast may be
                            // empty when no session message was sent.
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            responseMsg.logout(this, loading);
                            showErrorMessage(sessionErrorMsg);
                        } else {
                            // Any other status shows the server's "message", or the default text
                            // when the body gave none.
                            showErrorMessage("Error: " + errorMsg);
                        }
                    } else {
                        // General network error without response data
                        showErrorMessage("Network error: " + error.getMessage());
                    }

                    // Dismiss loading after handling the error
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Cache handler
        jsonObjectRequest.setShouldCache(false);
        // setShouldCache(false) keeps this response out of the queue's cache, and the whole cache
        // is cleared right after queuing.
        RequestQueue queue = Helper.requestQueue(this);
        queue.add(jsonObjectRequest);

        // Clear the cached response
        queue.getCache().clear();
    }

    /**
     * Shared by both error paths to show a short toast.
     */
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews splits into the operator-list URL.
     */
    private native String loadRecharges();

    /**
     * Returns the colon-separated string that initViews splits into the top-up URL.
     */
    private native String globalTopupRequest();
}
