/*
 * Runs a remittance form: on each resume it loads bank names from the server into a spinner, and
 * when the send button's progress completes it checks the fields and a four-box PIN before posting
 * the transfer. initViews builds both endpoint URLs from native strings, so it must run before
 * fetch or a send. getPin and selectedBank are shared state: the PIN watchers and the spinner
 * listener write them, and the send path reads them. Both requests send the stored auth token as a
 * bearer header.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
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

public class RemittanceActivity extends AppCompatActivity {
    private Spinner spinner;
    private EditText recipientNumber, recipientName, transferAmount, senderNumber, senderName, pinOne, pinTwo, pinThree, pinFour;
    private ModernButton sendBtn;
    private ArrayAdapter<String> adapter;
    private List<String> list;
    /**
     * parameter holds the bank-list URL and remitParameter the transfer URL; each stays null if
     * its native string does not split into exactly three parts. getPin is null until a PIN box
     * changes, and a successful transfer sets it back to null.
     */
    private String selectedBank, parameter, remitParameter, getPin;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    static {
        // Runs once when the class initializes, so the native library is loaded before initViews
        // calls loadRemittance or sendRemittance.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance);
        initViews();


        // pinFour names itself as the next box, so a digit typed there keeps focus in place;
        // pinOne has no previous box, so a delete on it is never intercepted.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
    }

    /**
     * The text watcher rebuilds getPin from all four boxes on every edit, so it tracks deletions
     * too. With 1 and 2 entered and the other boxes empty it is "12", which reaches the PIN check
     * as is. The key listener moves focus back only when this box is already empty.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus moves only when this box holds exactly one character. For example, typing
                // 7 into an empty pinOne jumps to pinTwo.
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
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    // Returning true marks the delete as handled, so this empty box does no
                    // further processing of it.
                    return true;
                }
            }
            return false;
        });
    }

    private void initViews() {
        // A URL is built only when the native string splits on colons into exactly three pieces.
        // It is Base.base68 of the first two pieces followed by the third.
        String[] bankListParts = loadRemittance().split(":");
        // Check if the array has the expected number of parts
        if (bankListParts.length == 3) {
            parameter = Base.base68(bankListParts[0], bankListParts[1]) + bankListParts[2];
        }

        String[] remitUrlParts = sendRemittance().split(":");
        // Check if the array has the expected number of parts
        if (remitUrlParts.length == 3) {
            remitParameter = Base.base68(remitUrlParts[0], remitUrlParts[1]) + remitUrlParts[2];
        }
        spinner = findViewById(R.id.spinner);
        recipientNumber = findViewById(R.id.recipient_number);
        recipientName = findViewById(R.id.recipient_name);
        transferAmount = findViewById(R.id.transfer_amount);
        senderNumber = findViewById(R.id.sender_number);
        senderName = findViewById(R.id.sender_name);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        sendBtn = findViewById(R.id.sendBtn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // list backs the adapter, so fetch edits it in place and calls notifyDataSetChanged rather
        // than creating a new adapter.
        list = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // selectedBank is written only here. If the list is empty, no selection fires and
                // selectedBank stays null, and put then leaves bankName out of the request body.
                selectedBank = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        clickViews();
    }
    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        // The checks run in field order and stop at the first empty field, setting an error and
        // focus on it. The PIN check needs getPin to be non-null, which is true once any PIN box
        // has changed. It then compares getPin case-insensitively with the PIN stored in
        // preferenceManager.
        sendBtn.setOnProgressCompleteListener(() -> {
            String recNumber = recipientNumber.getText().toString().trim();
            String recName = recipientName.getText().toString().trim();
            String tAmount = transferAmount.getText().toString().trim();
            String sNumber = senderNumber.getText().toString().trim();
            String sName = senderName.getText().toString().trim();

            if (recNumber.isEmpty()) {
                recipientNumber.setError("Required...");
                recipientNumber.requestFocus();
            } else if (recName.isEmpty()) {
                recipientName.setError("Required...");
                recipientName.requestFocus();
            } else if (tAmount.isEmpty()) {
                transferAmount.setError("Required...");
                transferAmount.requestFocus();
            } else if (sNumber.isEmpty()) {
                senderNumber.setError("Required...");
                senderNumber.requestFocus();
            } else if (sName.isEmpty()) {
                senderName.setError("Required...");
                senderName.requestFocus();
            } else if (getPin == null){
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            } else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())){
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }
            else {
                Helper.hideKeyboard(this);
                // The request callbacks in proceedToSendRemittance dismiss this dialog.
                loading.show();
                proceedToSendRemittance(recNumber, recName, tAmount,sNumber,sName);

            }
        });
    }
    /**
     * Posts the five trimmed values plus selectedBank as JSON to remitParameter. When status is
     * true it clears the form and toasts the message after 1.5 s. When status is false it puts the
     * errors string on the amount field. A body missing these keys goes to the JSONException
     * branch, which dismisses the dialog at once.
     */
    private void proceedToSendRemittance(String recNo, String recN,String tAm,String sNo,String sN) {
        JSONObject object = new JSONObject();
        try {
            object.put("recipientNumber", recNo);
            object.put("recipientName", recN);
            object.put("transferAmount", tAm);
            object.put("senderNumber", sNo);
            object.put("senderName", sN);
            object.put("bankName", selectedBank);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest remitRequest = new JsonObjectRequest(Request.Method.POST, remitParameter, object, response -> {
            try {
                if (response.getBoolean("status")) {
                    String successMessage = response.getString("message");
                    // Clear input fields
                    recipientNumber.setText("");
                    recipientName.setText("");
                    transferAmount.setText("");
                    senderNumber.setText("");
                    senderName.setText("");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    // The setText calls above fire the watchers, which leave getPin as an empty
                    // string. Setting it back to null makes the next send ask for the PIN again.
                    getPin = null;
                    // Delay showing success message
                    new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                } else {
                    String errorMessage = response.getString("errors");
                    transferAmount.setError(errorMessage);
                    new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                }
                // Dismissal uses the same 1.5 s delay as the toast, so the dialog stays up until
                // the message appears.
                new Handler().postDelayed(() -> loading.dismiss(), 1500);
            } catch (JSONException e) {
                Log.e("@@@", "Error1: " + e.getMessage());
                loading.dismiss();
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            loading.dismiss(); // Dismiss loading in case of error
            Log.e("@@@", "Error2: " + error.toString()); // Log detailed error
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        Helper.requestQueue(this).add(remitRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because fetch runs on every resume, the bank list reloads each time the screen returns
        // to the foreground.
        fetch();
    }

    /**
     * Sends a GET to parameter. data may be an array of objects or an object whose values are
     * objects; either way only each entry's name is kept, in iteration order. list is cleared only
     * when status is true, so a false status keeps the earlier names. An error with a body is
     * parsed for message and errors.session, and a 401 starts the responseMsg logout flow.
     */
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        Object dataObject = response.get("data");
                        // list is cleared before parsing. A JSONException partway through
                        // therefore leaves the names read so far, and the adapter is not notified
                        // of them.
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
                                JSONObject bankObject = dataItem.getJSONObject(key);
                                String name = bankObject.getString("name");
                                list.add(name);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Dismiss loading with delay
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                } catch (JSONException e) {
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    Toast.makeText(RemittanceActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, error -> {
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                try {
                    // If the body is not valid JSON, errorMsg keeps its default and
                    // sessionErrorMsg stays empty.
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

                // A 401 hands logout to responseMsg together with the loading dialog. Any other
                // status only shows a toast.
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

        // Disable caching
        jsonObjectRequest.setShouldCache(false);

        // Add request to the queue
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        // Clears the entire cache of the queue returned by Helper.requestQueue, not just an entry
        // for this request.
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Return the colon-separated strings that initViews turns into the bank-list and transfer
     * URLs.
     */
    private native String loadRemittance();
    private native String sendRemittance();
}
