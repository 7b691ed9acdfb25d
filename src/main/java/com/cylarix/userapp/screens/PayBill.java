/*
 * Bill-payment screen: on each resume it loads a list of billing providers into the spinner. When
 * the send button's progress completes, it checks the form fields, the chosen provider and the
 * PIN, then POSTs the payment as JSON. Both request URLs are built once in initViews from the
 * strings the two native methods return, so initViews must run before onResume calls fetch. The
 * four PIN boxes share one focus-moving listener setup that keeps getPin as their joined text.
 * Both requests send a bearer token from SharedPreferenceManager and dismiss the shared Loading
 * dialog 1.5 seconds after any outcome.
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

public class PayBill extends AppCompatActivity {
    private EditText acNumberEt, billingDateEt, customerNameEt, customerNumberEt, amountEt;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    /**
     * Joined text of the four PIN boxes, rebuilt on every text change in any box; it stays null
     * until the first change, which is what the "Enter your pin" check tests.
     */
    private String getPin;
    /**
     * Full URLs for the provider-list GET and the payment POST; each stays null if its native
     * string does not split into exactly three parts.
     */
    private String parameter, billParameter;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;
    private Spinner spinner;
    /**
     * Text of the spinner item last reported as selected; while null, submission stops at the
     * "Select Billing Provider" toast.
     */
    private String selectedBilling;
    private ArrayAdapter<String> adapter;
    private List<String> list;
    private ModernButton sendBtn;

    static {
        // Loads the library behind billPay() and billing() when the class is initialised, before
        // initViews calls either of them.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bill);
        // onCreate runs before onResume, so parameter, loading and the adapter are set by the time
        // fetch first runs.
        initViews();
    }

    private void initViews() {
        // Endpoint URLs come from native code as "a:b:suffix" and are decoded here
        String[] urlParts = billing().split(":");
        // Only a three-part split is used; with any other count the field keeps its current value,
        // which is null on a fresh instance.
        if (urlParts.length == 3) {
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        String[] parts = billPay().split(":");
        if (parts.length == 3) {
            billParameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        acNumberEt = findViewById(R.id.accountNumberEt);
        billingDateEt = findViewById(R.id.billingDateEt);
        customerNameEt = findViewById(R.id.customer_nameEt);
        customerNumberEt = findViewById(R.id.customer_numberEt);
        amountEt = findViewById(R.id.amountEt);

        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        sendBtn = findViewById(R.id.sendBtn);

        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);

        spinner = findViewById(R.id.spinner);
        list = new ArrayList<>();
        // The adapter wraps list itself, so fetch refills list in place and calls
        // notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBilling = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Chains the boxes one, two, three, four for forward focus and back for delete. pinOne has
        // no previous box, and pinFour names itself as next, so typing there leaves focus in it.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);

        clickViews();
    }

    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A box reaching exactly one character hands focus on. getPin is recomputed on
                // every change, so deletions update it too; for example, "1", "2", "" and "4" give
                // "124".
                if (s.length() == 1 ) {
                    nextEditText.requestFocus();
                }
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Focus moves back only when delete is pressed in an already empty box, and returning
            // true consumes that key. In a non-empty box, false lets delete remove the character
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
        // The checks run when the button's progress completes, not on a plain click. They form an
        // else-if chain, so only the first failing check is reported and nothing is sent.
        sendBtn.setOnProgressCompleteListener(() -> {
            final String accountNumber = acNumberEt.getText().toString().trim();
            final String billingDate = billingDateEt.getText().toString().trim();
            final String customerName = customerNameEt.getText().toString().trim();
            final String customerNumber = customerNumberEt.getText().toString().trim();
            final String amount = amountEt.getText().toString().trim();

            if (accountNumber.isEmpty()) {
                acNumberEt.setError("Required...");
                acNumberEt.requestFocus();
            }

            else if (billingDate.isEmpty()) {
                billingDateEt.setError("Required...");
                billingDateEt.requestFocus();
            }

            else if (customerName.isEmpty()) {
                customerNameEt.setError("Required...");
                customerNameEt.requestFocus();
            }

            else if (customerNumber.isEmpty()) {
                customerNumberEt.setError("Required...");
                customerNumberEt.requestFocus();
            }

            else if (selectedBilling == null) {
                Toast.makeText(this, "Select Billing Provider", Toast.LENGTH_SHORT).show();
            }

            else if (getPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            }

            else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())) {
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            } else {
                Helper.hideKeyboard(this);
                loading.show();
                proceedToPayBill(accountNumber, billingDate, customerName, customerNumber, amount);
            }
        });
    }

    private void proceedToPayBill(String accountNumber, String billingDate, String customerName, String customerNumber, String amount) {
        // Request body keys as the payment endpoint reads them. put only throws for a null key or
        // a non-finite number, neither possible with these literals and strings, so the catch just
        // rethrows unchecked.
        JSONObject object = new JSONObject();
        try {
            object.put("billing_name", selectedBilling);
            object.put("account_number", accountNumber);
            object.put("billing_date", billingDate);
            object.put("customer_name", customerName);
            object.put("customer_number", customerNumber);
            object.put("amount", amount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The reply is read as JSON with a boolean status. True carries a message string and false
        // carries an errors string.
        JsonObjectRequest billRequest = new JsonObjectRequest(Request.Method.POST, billParameter, object,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String successMessage = response.getString("message");

                            // On success every input is cleared, PIN boxes included. Clearing the
                            // boxes fires their watchers, which rebuild getPin as an empty string
                            // rather than null.
                            acNumberEt.setText("");
                            billingDateEt.setText("");
                            customerNameEt.setText("");
                            customerNumberEt.setText("");
                            amountEt.setText("");
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");

                            // The toast and the loading dismissal below are both posted with the
                            // same 1500 ms delay, so they fire together.
                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 1500);

                        } else {
                            String errors = response.getString("errors");
                            // The server's errors text is shown on the amount field as well as in
                            // a toast.
                            amountEt.setError(errors);
                            new Handler().postDelayed(() -> Toast.makeText(this, errors, Toast.LENGTH_SHORT).show(), 1500);
                        }
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);

                    } catch (JSONException e) {
                        // A reply missing status, message or errors lands here. The dialog is
                        // still dismissed after the delay, but the generic toast shows at once.
                        Log.e("@@@", "Error1: " + e.getMessage());
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Unlike fetch, this error path shows only Volley's message and does not read
                    // any response body or status code.
                    showErrorMessage("Network error: " + error.getMessage());
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read when Volley asks for headers, so a token changed after the
                // request is built is still used.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        Helper.requestQueue(this).add(billRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Providers are reloaded each time the screen returns to the foreground, which is why
        // fetch clears the list before adding names.
        fetch();
    }
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                // data may be an array of provider objects or an object whose
                                // values are provider objects; both are reduced to their name
                                // strings. Any other type leaves the list empty, and the adapter
                                // is still notified.
                                Object dataObject = response.get("data");
                                // fetch runs on every resume; avoid duplicate entries
                                list.clear();

                                if (dataObject instanceof JSONArray) {
                                    JSONArray dataArray = (JSONArray) dataObject;
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataItem = dataArray.getJSONObject(i);
                                        String name = dataItem.getString("name");
                                        list.add(name);
                                    }
                                } else if (dataObject instanceof JSONObject) {
                                    JSONObject dataItem = (JSONObject) dataObject;
                                    Iterator<String> keys = dataItem.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        JSONObject providerObject = dataItem.getJSONObject(key);
                                        String name = providerObject.getString("name");
                                        list.add(name);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // When status is false the list is neither cleared nor refilled, so
                            // the spinner keeps any entries from an earlier load.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        } catch (JSONException e) {
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            Toast.makeText(PayBill.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // networkResponse is present only when the server answered with an HTTP
                    // status. Its body is parsed for message and errors.session, keeping "An error
                    // occurred." and an empty session text if parsing fails.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;

                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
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

                        // A 401 is handled as an ended session: ResponseMsg shows both texts and
                        // is given the Loading dialog for its logout, then the session text is
                        // also toasted.
                        if (statusCode == 401) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            responseMsg.logout(this, loading);
                            showErrorMessage(sessionErrorMsg);
                        } else {
                            showErrorMessage("Error: " + errorMsg);
                        }
                    }
                    else {
                        // No HTTP response at all, for example a timeout or no connection, so only
                        // Volley's own message is available.
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " +  preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Caching is turned off for this request and the queue's cache is cleared after enqueuing,
        // so each resume reads the provider list from the server.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both return the colon-separated strings initViews splits into the payment and provider-list
     * URLs.
     */
    private native String billPay();
    private native String billing();
}
