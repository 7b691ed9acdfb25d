/*
 * Lets a signed-in user send a bank transfer. On each resume it loads bank names into a spinner.
 * When the send button's progress completes, it checks the form and the PIN and then posts the
 * transfer. Both request URLs come from native methods: initViews splits each string on ':' and
 * rebuilds it through Base.base68, so initViews must run before fetch or proceedToBankTransfer
 * reads parameter or transferParameter. The PIN field watchers move focus along the four fields
 * and keep getPin current for clickViews to compare with the stored PIN. Both requests send the
 * stored auth token as a bearer header and dismiss the shared loading dialog 1.5 s after their
 * reply.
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
import com.android.volley.VolleyError;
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

/**
 * The fields are filled once in initViews and shared by the listeners and both request callbacks.
 */
public class BankTransfer extends AppCompatActivity {
    static {
        // Runs once when the class is initialised, before onCreate can call loadBanks or
        // bankTransfer.
        System.loadLibrary("native-lib");
    }

    private ArrayAdapter<String> adapter;
    /**
     * This is the adapter's backing list: fetch clears and refills this same instance, so it must
     * not be replaced after the adapter is built.
     */
    private List<String> list;
    private Spinner spinner;
    private Loading loading;
    private ModernButton sendBtn;
    private EditText amountEt, accountNameEt, accountNumberEt, districtNameEt, referenceEt;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    private SharedPreferenceManager preferenceManager;
    /**
     * These are the bank-list and transfer URLs built in initViews. Each stays null when its
     * native string does not split into exactly three parts.
     */
    private String parameter, transferParameter;
    /**
     * Set on every change of any PIN field. It holds all four fields joined, for example
     * "1" + "2" + "3" + "4" gives "1234".
     */
    private String getPin;
    /**
     * Set only by the spinner's selection callback and sent as bank_name. While it is null,
     * JSONObject.put removes the key, so the body has no bank_name.
     */
    private String selectedBank;
    private ResponseMsg responseMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_transfer);
        // onResume runs right after this and calls fetch, so views, adapter and URLs must already
        // exist.
        initViews();
    }

    private void initViews() {

        // The string needs exactly three parts around ':'. "a:b:c" gives three, while "abc" gives
        // one and "a:b:" gives two, because split drops trailing empty strings; in those cases
        // parameter stays null.
        String bankListUrl = loadBanks();
        String[] bankListParts = bankListUrl.split(":");

        if (bankListParts.length == 3) {
            // The first two parts go through Base.base68 and the third is appended unchanged.
            parameter = Base.base68(bankListParts[0], bankListParts[1]) + bankListParts[2];
        }

        String transferUrl = bankTransfer();
        String[] transferUrlParts = transferUrl.split(":");
        if (transferUrlParts.length == 3) {
            transferParameter = Base.base68(transferUrlParts[0], transferUrlParts[1]) + transferUrlParts[2];
        }

        accountNameEt = findViewById(R.id.accountNameEt);
        districtNameEt = findViewById(R.id.districtNameEt);
        accountNumberEt = findViewById(R.id.acNumberEt);
        referenceEt = findViewById(R.id.referenceEt);
        amountEt = findViewById(R.id.amountEt);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        sendBtn = findViewById(R.id.sendBtn);
        spinner = findViewById(R.id.spinner);
        list = new ArrayList<>();
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // The adapter shows list directly, so changes made in fetch appear once
        // notifyDataSetChanged runs.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the shown text of the chosen row, which is a bank name added by fetch.
                selectedBank = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Chains the fields: pinOne has no previous field, so delete in an empty pinOne does
        // nothing, and pinFour's next field is itself, so a digit there keeps focus.
        setupTextWatchers(pinOne, pinTwo, null); // pinOne is the first field
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
        clickViews();
    }

    /**
     * Adds auto-advance on one typed character and step-back on delete in an empty field. On every
     * change it also captures the joined PIN.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No implementation needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves only when the field now holds exactly one character. Clearing it, or
                // a change that leaves two characters, keeps focus here.
                if (s.length() == 1) {
                    // Move focus to next EditText
                    nextEditText.requestFocus();
                }
                // Taken on every change of any field, so editing or clearing a digit updates getPin.
                getPin = pinOne.getText().toString() +
                        pinTwo.getText().toString() +
                        pinThree.getText().toString() +
                        pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No implementation needed
            }
        });

        // This acts only on key events. Delete pressed in a field that is already empty steps back
        // one field.
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Check if the EditText is empty
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    // Move focus to the previous EditText
                    previousEditText.requestFocus();
                    // Consuming the event stops the empty field from also handling the delete.
                    return true; // Event handled
                }
            }
            // Returning false lets the field delete its own character normally.
            return false; // Event not handled
        });
    }

    // Native method declaration
    private native String loadBanks();

    /**
     * Supplies the transfer URL string, which initViews parses the same way as loadBanks.
     */
    private native String bankTransfer();

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        // Validation runs when the button's progress animation finishes, not on tap. The first
        // failing check wins, and the later ones are skipped.
        sendBtn.setOnProgressCompleteListener(() -> {
            String accountName = accountNameEt.getText().toString().trim();
            String districtName = districtNameEt.getText().toString().trim();
            String accountNumber = accountNumberEt.getText().toString().trim();
            String reference = referenceEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();


            // Only name, district and account number are checked for emptiness; reference and
            // amount go to the server as typed.
            if (accountName.isEmpty()) {
                accountNameEt.setError("Required...");
                accountNameEt.requestFocus();
            } else if (districtName.isEmpty()) {
                districtNameEt.setError("Required...");
                districtNameEt.requestFocus();
            } else if (accountNumber.isEmpty()) {
                accountNumberEt.setError("Required...");
                accountNumberEt.requestFocus();
            } else if (getPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            } else if (!(getPin.equalsIgnoreCase(preferenceManager.get_pin()))) {
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog shown here stays up until a reply callback in proceedToBankTransfer
                // dismisses it.
                Helper.hideKeyboard(this);
                loading.show();
                proceedToBankTransfer(accountName, districtName, accountNumber, reference, amount);
            }
        });
    }

    /**
     * Posts the transfer as JSON with a bearer token. The loading dialog is dismissed 1.5 s after
     * any reply, also when the reply body fails to parse.
     */
    private void proceedToBankTransfer(String accountName, String districtName, String accountNumber, String reference, String amount) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("bank_name", selectedBank);
            jsonBody.put("ac_name", accountName);
            jsonBody.put("ac_number", accountNumber);
            jsonBody.put("district_name", districtName);
            jsonBody.put("reference", reference);
            jsonBody.put("amount", amount);
        } catch (JSONException e) {
            // A failure is rethrown unchecked and stops the send before any request is queued.
            throw new RuntimeException(e);
        }

        // Posts to transferParameter from initViews, with this body as JSON.
        JsonObjectRequest transferRequest = new JsonObjectRequest(Request.Method.POST, transferParameter, jsonBody,
                response -> {
                    try {
                        // A missing "status" field throws JSONException and goes to the branch
                        // that logs it, dismisses the dialog and says something went wrong.
                        boolean status = response.getBoolean("status");
                        if (status) {
                            // "message" is read before any field is cleared, so if it is missing
                            // the form stays filled and the catch branch runs.
                            String successMessage = response.getString("message");

                            // Clear input fields
                            accountNameEt.setText("");
                            // Clearing the form lets a repeat send start from empty fields.
                            accountNumberEt.setText("");
                            districtNameEt.setText("");
                            referenceEt.setText("");
                            amountEt.setText("");
                            // Clearing the PIN fields clears getPin too, through their watchers.
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");

                            // Show Toast for success message with a delay
                            new Handler().postDelayed(() -> Toast.makeText(BankTransfer.this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                        } else {
                            // Show the server error on the amount field and as a delayed Toast
                            String errorMessage = response.getString("errors");
                            // On a refused transfer the fields stay filled, so the user can
                            // correct the amount and resend.
                            amountEt.setError(errorMessage);
                            new Handler().postDelayed(() -> Toast.makeText(BankTransfer.this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                        }
                        // Dismiss loading dialog after a delay
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    } catch (JSONException e) {
                        // Logged under the "@@@" tag, as elsewhere in these screens.
                        Log.e("@@@", "Error1: " + e.getMessage());
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        // This toast shows at once, while the success and refusal toasts wait 1.5
                        // s.
                        Toast.makeText(BankTransfer.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Every Volley error for the transfer, including HTTP error statuses, ends
                    // here with its message only. There is no 401 logout as in fetch.
                    showErrorMessage("Network error: " + error.getMessage());
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read when Volley asks for headers, so it reflects the value stored
                // at send time.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Each submission goes on the app's one queue.
        RequestQueue requestQueue = Helper.requestQueue(BankTransfer.this);
        requestQueue.add(transferRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads banks on every return to the screen, and each reload shows the loading dialog
        // again.
        fetch();
    }

    private void fetch() {
        loading.show();

        // GET to parameter, the bank-list URL built in initViews.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        // The list is cleared only when status is true, so a false status keeps
                        // the banks already shown.
                        list.clear();
                        // "data" may be either an array or an object keyed by id
                        Object dataObject = response.get("data");
                        // For an array such as [{"name":"A"},{"name":"B"}], "A" and "B" are added
                        // in order. Any type other than an array or object leaves the list empty.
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
                                // For an object such as {"7":{"name":"A"}}, each value's name is
                                // added in the order keys() returns them.
                                JSONObject bankObject = dataItem.getJSONObject(key);
                                String name = bankObject.getString("name");
                                list.add(name);
                            }
                        }
                        // Runs for both shapes of "data", and also when nothing was added, so a
                        // cleared list shows as empty.
                        adapter.notifyDataSetChanged();
                    }
                    // A false status dismisses the dialog with no message.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                } catch (JSONException e) {
                    // Malformed success JSON dismisses the dialog and says something went wrong.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    Toast.makeText(BankTransfer.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A networkResponse means the server replied with an HTTP status. Without one, the
                // failure happened before any reply arrived.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;

                    String errorMsg = "An error occurred.";
                    String sessionErrorMsg = "";

                    try {
                        // The body is decoded as UTF-8. A body that is not JSON keeps "An error
                        // occurred." and an empty session text.
                        String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonErrorResponse = new JSONObject(jsonString);
                        // optString keeps the default when "message" is absent.
                        errorMsg = jsonErrorResponse.optString("message", errorMsg);

                        if (jsonErrorResponse.has("errors")) {
                            // getJSONObject throws if "errors" is not an object. errorMsg is then
                            // already set, but the session text stays empty.
                            JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                            if (errors.has("session")) {
                                sessionErrorMsg = errors.getString("session");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A 401 opens the response dialog with both texts and logs out through
                    // responseMsg, passing the loading dialog. The toast that follows may be empty
                    // if no session text came back.
                    if (statusCode == 401) {
                        // Handle 401 error
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(BankTransfer.this, loading);
                        showErrorMessage(sessionErrorMsg);
                    } else {
                        // Handle other HTTP errors
                        showErrorMessage("Error: " + errorMsg);
                    }
                } else {
                    // Handle no network response
                    showErrorMessage("Network error: " + error.getMessage());
                }
                // Every error path, including the 401 logout, reaches this delayed dismiss.
                new Handler().postDelayed(() -> loading.dismiss(), 1500);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Prevent caching
        jsonObjectRequest.setShouldCache(false);

        // Initialize RequestQueue and add jsonObjectRequest
        RequestQueue requestQueue = Helper.requestQueue(this);
        // The request is queued before the cache is cleared, and it was marked above not to use
        // the cache.
        requestQueue.add(jsonObjectRequest);

        // Clear the cache
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        // Shows a short toast with the text given.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
