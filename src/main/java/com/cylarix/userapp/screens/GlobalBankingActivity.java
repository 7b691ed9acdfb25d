/*
 * Sends money through a provider picked from a spinner. onResume calls fetchProviders, which
 * refills the spinner's name list from a GET each time the screen returns. The four PIN boxes
 * rebuild enteredPin as the user types. When the send button completes, its listener checks the
 * number, the amount and the PIN against the stored PIN before sendGlobalBanking posts the
 * provider, number and amount. Both requests carry the stored token as a Bearer Authorization
 * header and share one Loading dialog. A 401 on the provider list brings up ResponseMsg's logout
 * dialog.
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

/** Sends money to a number through a global mobile-banking provider chosen from a spinner. */
public class GlobalBankingActivity extends AppCompatActivity {
    private EditText numberEt, amountEt, pinOne, pinTwo, pinThree, pinFour;
    private ModernButton sendBtn;
    private Spinner spinner;
    /**
     * Backing list of providerAdapter; fetchProviders clears and refills it in place, and the
     * spinner shows the change only after notifyDataSetChanged.
     */
    private List<String> providerNames;
    private ArrayAdapter<String> providerAdapter;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    private Loading loading;
    /**
     * URLs for the provider list and the send request, built in initViews; each stays null when
     * its native string does not have three parts.
     */
    private String providersParameter;
    private String bankingParameter;
    /**
     * Set only by the spinner's selection callback and sent as mbank_name; it is null until a
     * selection event arrives.
     */
    private String selectedProvider;
    /**
     * The four boxes joined together and rebuilt on every text change; null before any box changes
     * and again after clearForm.
     */
    private String enteredPin;

    static {
        // Loads the library behind loadGlobalBanking and globalBankingRequest once, before either
        // is called.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_banking);
        // All setup happens here, including the URLs and the dialog; onResume runs after it and
        // relies on both.
        initViews();
    }

    private void initViews() {
        // Each native string is "host:port:path"; a URL is only built when it has all three parts.
        String[] providersService = loadGlobalBanking().split(":");
        if (providersService.length == 3) {
            // Parts a, b and c give Base.base68(a, b) + c; bankingParameter below is built the
            // same way.
            providersParameter = Base.base68(providersService[0], providersService[1]) + providersService[2];
        }

        String[] bankingService = globalBankingRequest().split(":");
        if (bankingService.length == 3) {
            bankingParameter = Base.base68(bankingService[0], bankingService[1]) + bankingService[2];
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

        providerNames = new ArrayList<>();
        // The adapter wraps providerNames directly, so the spinner stays empty until
        // fetchProviders fills the list.
        providerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, providerNames);
        spinner.setAdapter(providerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the display text of the chosen item; fetchProviders does not reset it
                // when the list is refilled.
                selectedProvider = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Chains the boxes: a typed digit moves focus forward and Backspace in an empty box moves
        // it back. The first box has no previous box, and the last box's next box is itself, so
        // focus stays there after the fourth digit.
        setupPinBox(pinOne, pinTwo, null);
        setupPinBox(pinTwo, pinThree, pinOne);
        setupPinBox(pinThree, pinFour, pinTwo);
        setupPinBox(pinFour, pinFour, pinThree);

        clickViews();
    }

    private void setupPinBox(EditText current, EditText next, EditText previous) {
        current.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus moves only when a box holds exactly one character; longer text, such as a
                // paste, leaves focus where it is.
                if (charSequence.length() == 1) {
                    next.requestFocus();
                }
                // The PIN is read on every change of any box.
                enteredPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Backspace in an empty box moves focus to the previous one.
        current.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (current.getText().toString().isEmpty() && previous != null) {
                    previous.requestFocus();
                    // Returning true consumes the key; in a non-empty box, false lets the EditText
                    // delete its own character.
                    return true;
                }
            }
            return false;
        });
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());

        // Each check returns early with its own error, so only the first missing field is reported
        // per attempt.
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

            // Null means no box has changed since start or since clearForm; a partial PIN such as
            // "12" passes this check and fails the comparison below.
            if (enteredPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
                return;
            }

            // A null stored PIN never matches, and letter case is ignored in the comparison.
            if (enteredPin.equalsIgnoreCase(preferenceManager.get_pin())) {
                Helper.hideKeyboard(this);
                loading.show();
                sendGlobalBanking(number, amount);
            } else {
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendGlobalBanking(String number, String amount) {
        JSONObject body = new JSONObject();
        try {
            // A null selectedProvider makes put drop the mbank_name key rather than send a null
            // value.
            body.put("mbank_name", selectedProvider);
            body.put("number", number);
            body.put("amount", amount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest bankingRequest = new JsonObjectRequest(
                Request.Method.POST,
                bankingParameter,
                body,
                response -> {
                    // The dialog stays up in this callback; it closes 1500 ms later, together with
                    // the result toast.
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String successMessage = response.getString("message");
                            // The form clears at once, before the delayed toast, so enteredPin is
                            // null and the next send asks for a PIN again.
                            clearForm();
                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 1500);
                        } else {
                            // A failure's reason comes from errors, not message; if that key is
                            // missing, the catch runs and still schedules the dialog's dismissal.
                            String errorMessage = response.getString("errors");
                            // The error is attached to the amount field whichever input it
                            // concerns.
                            amountEt.setError(errorMessage);
                            new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 1500);
                        }
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // A network failure closes the dialog at once, unlike the 1500 ms delay after
                    // a response.
                    loading.dismiss();
                    Log.e("@@@", "Error1: " + error.getMessage());
                    showErrorMessage("Network error: " + error.getMessage());
                }) {
            // Volley calls this when it sends the request, so the header uses whatever token is
            // stored at that moment.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(bankingRequest);
    }

    /**
     * Emptying the boxes fires their watchers, which rebuild enteredPin as empty text; the last
     * line then sets it back to null.
     */
    private void clearForm() {
        numberEt.setText("");
        amountEt.setText("");
        pinOne.setText("");
        pinTwo.setText("");
        pinThree.setText("");
        pinFour.setText("");
        enteredPin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so returning from another
        // screen reloads the list.
        fetchProviders();
    }

    private void fetchProviders() {
        // Shown before the request and dismissed 1500 ms after either outcome.
        loading.show();
        JsonObjectRequest providersRequest = new JsonObjectRequest(
                Request.Method.GET,
                providersParameter,
                null,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            // get accepts any JSON type, so the two shapes below can be told
                            // apart; any other type leaves the list empty after the clear.
                            Object data = response.get("data");
                            // The list is cleared only on a true status; a false status keeps the
                            // names from the last load.
                            providerNames.clear();

                            // "data" may be an array of providers or an object keyed by provider.
                            if (data instanceof JSONArray) {
                                JSONArray providers = (JSONArray) data;
                                for (int i = 0; i < providers.length(); i++) {
                                    // An element without a name throws into the catch. The names
                                    // read so far stay in the list, but the adapter is not
                                    // notified of them.
                                    providerNames.add(providers.getJSONObject(i).getString("name"));
                                }
                            } else if (data instanceof JSONObject) {
                                JSONObject providers = (JSONObject) data;
                                Iterator<String> keys = providers.keys();
                                while (keys.hasNext()) {
                                    providerNames.add(providers.getJSONObject(keys.next()).getString("name"));
                                }
                            }

                            providerAdapter.notifyDataSetChanged();
                        }
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    } catch (JSONException e) {
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // networkResponse is null when no HTTP response arrived, for example on a
                    // timeout or a lost connection; then only Volley's own message is shown.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // These defaults stand when the body is not JSON or lacks the keys:
                        // optString falls back to the generic text, and sessionErrorMsg stays
                        // empty.
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // The body is decoded as UTF-8 whatever charset the server declared.
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);
                            if (jsonErrorResponse.has("errors")) {
                                // getJSONObject throws if errors is not an object; parsing then
                                // stops, but the message already read is kept.
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (statusCode == 401) {
                            // The session has expired: show the dialog whose button logs the user out.
                            responseMsg.show();
                            // The dialog is shown first and then given its text; the session text
                            // toasted below is empty when the body had no errors.session.
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            responseMsg.logout(this, loading);
                            showErrorMessage(sessionErrorMsg);
                        } else {
                            showErrorMessage("Error: " + errorMsg);
                        }
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }

                    // Runs on every error path, so the loading dialog also closes after the 401
                    // dialog appears.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // This request skips the cache, and the queue's whole cache is cleared right after adding
        // it, so each resume fetches fresh data.
        providersRequest.setShouldCache(false);
        RequestQueue queue = Helper.requestQueue(this);
        queue.add(providersRequest);
        queue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string from which initViews builds the provider-list URL.
     */
    private native String loadGlobalBanking();

    /**
     * Returns the colon-separated string from which initViews builds the send-request URL.
     */
    private native String globalBankingRequest();
}
