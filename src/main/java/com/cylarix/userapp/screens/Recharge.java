/*
 * Collects a mobile number, amount, prepaid/postpaid type, operator and a four-digit PIN, checks
 * them, and posts a recharge request as JSON. initViews builds the request URL from the native
 * method's string and keeps it in parameter, which proceedToRechargeRequest later uses, so it must
 * run before any send. The amount tiles, radio buttons, spinner and PIN watchers each write shared
 * fields (selectedAmount, selectedType, selectedOperator, getPin). The send button's listener
 * reads those fields when its progress completes. The response handlers either clear the form or
 * show errors, and dismiss the loading dialog after a delay.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Recharge extends AppCompatActivity {

    static {
        // Loads the native library when the class loads, so rechargeRequest is linked before
        // initViews calls it; without it the native call throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private RelativeLayout amount1Lay,amount2Lay,amount3Lay,amount4Lay;
    private EditText amountEt,numberEt,pinOne, pinTwo, pinThree, pinFour;
    private RadioButton prepaidBtn,postpaidBtn;
    private ModernButton sendBtn;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    /**
     * One-element arrays let the click lambdas in selectListeners share a changing selection;
     * index 0 holds the highlighted amount tile, or null before any tile is tapped.
     */
    private final RelativeLayout[] selectedAmountWrapper = new RelativeLayout[1];
    private final String[] selectedAmount = new String[1];
    /**
     * Holds "Prepaid" or "Postpaid" after a radio tap, and is null at start and again after a
     * successful recharge; the send listener stops while it is null.
     */
    private String selectedType;
    /**
     * The four PIN fields joined together, rebuilt on every text change in any of them; it stays
     * null until the first keystroke.
     */
    private String getPin;
    String subOperator;
    /**
     * Set by the spinner listener to the display name shown; proceedToRechargeRequest turns it
     * into a two-letter code.
     */
    private String selectedOperator;
    private Loading loading;
    /**
     * URL for the recharge POST, assigned only when the native string splits into exactly three
     * parts; otherwise it stays null.
     */
    private String parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initViews();
    }

    private void initViews() {
        String[] urlParts = rechargeRequest().split(":");
        // With any split count other than three, parameter is not assigned.
        if (urlParts.length == 3) {
            // Build the request URL from the parts returned by the native method
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        amount1Lay = findViewById(R.id.amount1Lay);
        amount2Lay = findViewById(R.id.amount2Lay);
        amount3Lay = findViewById(R.id.amount3Lay);
        amount4Lay = findViewById(R.id.amount4Lay);
        amountEt = findViewById(R.id.amountEt);
        numberEt = findViewById(R.id.numberEt);

        prepaidBtn = findViewById(R.id.prepaidBtn);
        postpaidBtn = findViewById(R.id.postpaidBtn);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);

        sendBtn = findViewById(R.id.sendBtn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // Get spinner instance
        Spinner spinner = findViewById(R.id.spinner);

        // Array from list
        List<String> optionList = new ArrayList<>();
        optionList.add("Gramenphone");
        optionList.add("Robi");
        optionList.add("Airtel");
        optionList.add("Banglalink");
        optionList.add("Teletalk");
        optionList.add("Skitto");

        // Using Array adapter
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(Recharge.this, android.R.layout.simple_spinner_dropdown_item, optionList);
        spinner.setAdapter(operatorAdapter);

        // The Spinner normally reports its initial position once laid out, so selectedOperator
        // usually starts as the first option without a tap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //Selected Option
                selectedOperator = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // All four tiles share one wrapper and one selected array, so tapping a tile clears the
        // highlight of whichever tile was chosen before.
        selectListeners(selectedAmountWrapper, amount1Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount2Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount3Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount4Lay, amountEt, selectedAmount);

        // Chains the PIN fields: typing a character moves focus forward, and delete on an empty
        // field moves back. The first field has no previous field, and the last names itself as
        // next, so focus stays there.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);

        clickViews();
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        // Setting one button and clearing the other keeps the pair exclusive, and selectedType
        // follows the button tapped last.
        prepaidBtn.setOnClickListener(v -> {
            prepaidBtn.setChecked(true);
            postpaidBtn.setChecked(false);

            if (prepaidBtn.isChecked()) {
                selectedType = "Prepaid";
            }
        });

        postpaidBtn.setOnClickListener(v -> {
            postpaidBtn.setChecked(true);
            prepaidBtn.setChecked(false);

            if (postpaidBtn.isChecked()) {
                selectedType = "Postpaid";
            }
        });

        // Checks run in order and only the first failure is reported: length, amount present,
        // type, PIN present, PIN match, leading 0, minimum amount. For example, a 10-digit number
        // stops at the length check even when the amount is empty.
        sendBtn.setOnProgressCompleteListener(() -> {
            String recharge_number = numberEt.getText().toString().trim();
            String recharge_amount = amountEt.getText().toString().trim();

            if (recharge_number.length() != 11) {
                numberEt.setError("Number must be 11 digits");
                numberEt.requestFocus();
            } else if (recharge_amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            } else if (selectedType == null) {
                Toast.makeText(this, "Please select Prepaid or Postpaid", Toast.LENGTH_SHORT).show();
            } else if (getPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            } else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())) {
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            } else if (!recharge_number.startsWith("0")) {
                numberEt.setError("Recharge number start with 0");
                numberEt.requestFocus();
            } else if (Integer.parseInt(recharge_amount) < 20) {
                amountEt.setError("Recharge amount must be 20 or higher");
                amountEt.requestFocus();
            } else {
                // Hides the keyboard and shows the loading dialog before the network call; each
                // response path later dismisses the dialog.
                Helper.hideKeyboard(this);
                loading.show();
                proceedToRechargeRequest(recharge_number,recharge_amount,selectedType,selectedOperator);
            }

        });


    }

    /**
     * Maps the operator name to a code, builds the JSON body, and POSTs it to parameter with a
     * bearer-token header. It then handles the success, rejection and HTTP-error replies.
     */
    private void proceedToRechargeRequest(String number, String amount, String type, String operatorName) {

        // Cases must match the spinner labels added in initViews exactly; a name with no case
        // leaves subOperator holding whatever it held before.
        switch(operatorName) {
            case "Gramenphone":
                subOperator = "GP";
                break;
            case "Robi":
                subOperator = "RB";
                break;
            case "Airtel":
                subOperator = "AT";
                break;
            case "Banglalink":
                subOperator = "BL";
                break;
            case "Teletalk":
                subOperator = "TT";
                break;
            case "Skitto":
                subOperator = "SK";
                break;
        }

        // For example, "Robi", prepaid, amount 50 gives a body with number, sub_operator "RB",
        // operator_name "Robi", type "Prepaid" and amount "50", with the amount sent as a string.
        JSONObject data = new JSONObject();
        try {
            data.put("number", number);
            data.put("sub_operator", subOperator);
            data.put("operator_name", operatorName);
            data.put("type", type);
            data.put("amount", amount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Send the recharge request as a JSON POST
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, parameter, data,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");
                        // When status is true, the number, amount, type and PIN fields are cleared
                        // so the next recharge starts fresh; the server's message appears 1.5 s
                        // later.
                        if (status) {
                            String message = response.getString("message");
                            numberEt.setText("");
                            amountEt.setText("");
                            prepaidBtn.setChecked(false);
                            postpaidBtn.setChecked(false);
                            selectedType = null;
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            new Handler().postDelayed(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show(), 1500);
                        } else {
                            // When status is false, the "errors" value is read as a string and
                            // shown both on the amount field and as a delayed toast.
                            String error = response.getString("errors");
                            amountEt.setError(error);
                            new Handler().postDelayed(() -> Toast.makeText(this, error, Toast.LENGTH_SHORT).show(), 1500);
                        }
                        // Both status branches dismiss the loading dialog after the same 1.5 s
                        // delay as their toasts.
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    } catch (JSONException e) {
                        // A missing or wrongly typed key lands here; the toast shows at once while
                        // the dialog still closes after the delay.
                        Log.e("@@@","Error1: "+ e.getMessage());
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // For an HTTP error with a body, the body is decoded as UTF-8 JSON to read
                    // "message" and errors.session. If parsing fails, the defaults "An error
                    // occurred." and an empty session message are kept.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMessage = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // Convert error response data to a JSON string
                            String errorResponse = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(errorResponse);

                            // Extract the main "message"
                            errorMessage = jsonErrorResponse.optString("message", errorMessage);

                            // Extract the session-specific error if it exists
                            if (jsonErrorResponse.has("errors")) {
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Handle status code 401 logic separately
                        if (statusCode == 401) {
                            // Call specific handling logic for 401
                            responseMsg.show();
                            // A 401 fills and shows the ResponseMsg dialog and calls its logout
                            // with the loading dialog; any other status only toasts "Error: " plus
                            // the message.
                            responseMsg.setMessage(errorMessage, sessionErrorMsg);
                            responseMsg.logout(this, loading);
                            showErrorMessage(sessionErrorMsg);
                        } else {
                            // Handle other status codes
                            showErrorMessage("Error: " + errorMessage);
                        }
                    } else {
                        // Handle network errors, such as timeouts or no connection
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                    // Runs after every error branch, so the loading dialog always closes 1.5 s
                    // after a failure.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Adding headers
                Map<String, String> headers = new HashMap<>();
                // Headers are built each time Volley asks for them, so the token is read from
                // preferences at send time.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Add the request to the RequestQueue.
        Helper.requestQueue(this).add(request);
    }

    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a field reaching one character moves focus forward; moving back on delete
                // is handled by the key listener below.
                if (s.length() == 1) {
                    nextEditText.requestFocus();
                }
                // Partial input still gives a non-null string; for example, "1", "2", "3" and an
                // empty fourth field give "123", which fails only at the PIN comparison.
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() + pinThree.getText().toString() + pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Delete on key-down in an empty field moves focus back and consumes the event; in
            // every other case it returns false, so normal editing goes on.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Casts the tile's first child to TextView, so each amount tile must keep its label as child
     * 0.
     */
    private void selectListeners(RelativeLayout[] selectedLayoutWrapper, RelativeLayout relativeLayout, EditText amountField, String[] selected) {
        // Get the child TextView of the clicked RelativeLayout
        TextView textView = (TextView) relativeLayout.getChildAt(0);

        relativeLayout.setOnClickListener(v -> {
            // If the clicked layout is already selected, do nothing
            if (selectedLayoutWrapper[0] != relativeLayout) {
                // If another layout was previously selected, reset it
                if (selectedLayoutWrapper[0] != null) {
                    // Puts the previous tile back to its unselected background and black text
                    // before highlighting the new one.
                    selectedLayoutWrapper[0].setBackgroundResource(R.drawable.edittext_stroke_bg);
                    ((TextView) selectedLayoutWrapper[0].getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.black));
                }

                // Highlight the current layout (selected state)
                relativeLayout.setBackgroundResource(R.drawable.login_reg_button_bg);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));

                // Update the selected amount and set the amountField text
                selected[0] = textView.getText().toString().trim();
                // The tile's amount is written into amountEt, so the send listener always reads
                // the field, whether the value came from a tile or was typed.
                amountField.setText(selected[0]);

                // Update the currently selected layout
                selectedLayoutWrapper[0] = relativeLayout;
            }
        });
    }
    /**
     * Short-toast helper used by the network error handler.
     */
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Native source of the colon-separated string that initViews splits to build the request URL.
     */
    private native String rechargeRequest();
}
