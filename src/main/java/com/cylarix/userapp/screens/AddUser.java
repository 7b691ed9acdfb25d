/*
 * Form screen that creates an account at one of three levels by posting the entered details as
 * JSON to a server endpoint. initViews builds the endpoint URL from a native string, binds the
 * views, and wires the spinner, the country picker and the buttons. The create button validates
 * the fields and, when they all pass, calls processToRegister. That method sends a Volley POST
 * with a bearer token from shared preferences. It then routes the reply to a success path that
 * opens MyUser, to field or toast errors, or, on HTTP 401, to a logout through ResponseMsg.
 */
package com.cylarix.userapp.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hbb20.CountryCodePicker;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUser extends AppCompatActivity {

    /**
     * Inputs are read on submit; phoneEt is also overwritten with the dialing code whenever the
     * country changes.
     */
    private EditText nameEt, emailEt, phoneEt, pinEt,
            confirmPasswordEt, passwordEt;

    private SharedPreferenceManager preferenceManager;

    private CountryCodePicker countryCodePicker;


    private Button createAccountBtn;

    //loading view
    private Loading loading;

    /**
     * accountLevel holds the spinner's display label; levelConversion holds the value sent as
     * "level", which processToRegister derives from that label.
     */
    private String accountLevel, levelConversion;

    private ResponseMsg responseMsg;
    /**
     * parameter is the POST URL built in initViews; selectedCountry is the name sent as "country",
     * and the picker listener keeps it current.
     */
    private String selectedCountryCode, parameter, selectedCountry;

    static {
        // A static initializer runs when the class is initialized, before onCreate, so the library
        // is loaded before createAccountTwo is called; otherwise the native call fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        initViews();


        // Set default country to Bangladesh
        countryCodePicker.setDefaultCountryUsingNameCode("BD");

        // Automatically detect the user's country
        countryCodePicker.setAutoDetectedCountry(true);
        // The code and name are both taken from the picker's selection, so they agree.
        selectedCountryCode = countryCodePicker.getSelectedCountryCode();
        // These are read right after setup, so they hold the default or auto-detected country
        // until the change listener updates them.
        selectedCountry = countryCodePicker.getSelectedCountryName();


        // Pre-fills the phone field with the picker's dialing code, such as 880 for the default
        // country, so the user types the rest of the number after it.
        phoneEt.setText(selectedCountryCode);
    }

    private void initViews() {

        // Native string holds the endpoint parts, separated by ':'
        String[] keys = createAccountTwo().split(":");
        // The URL is built only when the split gives exactly three parts; with any other count,
        // parameter is left unassigned.
        if (keys.length == 3) {
            // The first two parts go through Base.base68, and the third is appended unchanged to
            // form the request URL.
            parameter = Base.base68(keys[0], keys[1]) + keys[2];
        }


        nameEt = findViewById(R.id.nameEt);
        emailEt = findViewById(R.id.emailEt);
        phoneEt = findViewById(R.id.phoneEt);
        pinEt = findViewById(R.id.pinEt);
        passwordEt = findViewById(R.id.passEt);
        countryCodePicker = findViewById(R.id.countryCodePicker);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);
        createAccountBtn = findViewById(R.id.create_account_btn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        Spinner spinner = findViewById(R.id.spinner);

        // These are display labels; processToRegister maps each one to the level value the server
        // expects, so a new entry needs a matching case there.
        List<String> list = new ArrayList<>();
        list.add("SubAdmin");
        list.add("DGM");
        list.add("Retailer");


        // Create an ArrayAdapter using the list and a default spinner layout
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, list);

        // Apply the adapter to the spinner
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android also calls this once for the initial item after layout, so accountLevel
                // starts as "SubAdmin" without any user action.
                accountLevel = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Registered after phoneEt is bound, because the listener writes into that field.
        listenForCountryChange();

        clickViews();
    }

    private void clickViews() {


        findViewById(R.id.backBtn).setOnClickListener(v -> {
            finish();
        });

        createAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String name = nameEt.getText().toString().trim();
                String email = emailEt.getText().toString().trim();
                String phone = phoneEt.getText().toString().trim();
                String pin = pinEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                String confirm_password = confirmPasswordEt.getText().toString().trim();

                // The checks run in order and stop at the first failure, which gets the error text
                // and the focus; the request is sent only when every check passes.
                if (name.isEmpty()) {
                    nameEt.setError("Name is required");
                    nameEt.requestFocus();
                } else if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEt.setError("Enter valid email address");
                    emailEt.requestFocus();
                } else if (phone.isEmpty()) {
                    phoneEt.setError("Phone number is required");
                    phoneEt.requestFocus();
                } else if (!Patterns.PHONE.matcher(phone).matches()) {
                    phoneEt.setError("Enter a valid phone number");
                    phoneEt.requestFocus();
                } else if (pin.length() != 4) {
                    pinEt.setError("Pin must be 4 digits");
                    pinEt.requestFocus();
                } else if (password.length() < 6) {
                    passwordEt.setError("Password must be at least 6 characters");
                    passwordEt.requestFocus();
                } else if (!confirm_password.equals(password)) {
                    confirmPasswordEt.setError("Confirm password doesn't match");
                    confirmPasswordEt.requestFocus();
                } else {

                    // Shown here and dismissed by each response and error branch in
                    // processToRegister.
                    loading.show();

                    Helper.hideKeyboard(AddUser.this);

                    processToRegister(name, email, phone, pin, password, selectedCountry);

                }

            }
        });


    }

    private void processToRegister(String name, String email, String phone, String pin, String password, String country) {

        // Converts the display label to the API value; for example, "DGM" becomes "dgm" and
        // "SubAdmin" becomes "subAdmin".
        switch (accountLevel) {
            case "SubAdmin":
                levelConversion = "subAdmin";
                break;
            case "DGM":
                levelConversion = "dgm";
                break;
            case "Retailer":
                levelConversion = "retailer";
                break;
        }


        //Json Object request
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("email", email);
            object.put("phone", phone);
            object.put("country", country);
            object.put("level", levelConversion);
            object.put("pin_code", pin);
            object.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                parameter,
                object,
                response -> {
                    try {

                        Log.d("API Response", response.toString());
                        // Success requires "status" to be the boolean true; a missing or false
                        // status falls through to the error checks below.
                        if (response.has("status") && response.getBoolean("status")) {
                            // getString throws JSONException if "message" is absent, and the catch
                            // below turns that into a generic toast.
                            String successMessage = response.getString("message");

                            Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();

                            // Clear fields after successful registration
                            nameEt.setText("");
                            emailEt.setText("");
                            phoneEt.setText("");
                            pinEt.setText("");
                            passwordEt.setText("");
                            confirmPasswordEt.setText("");

                            // The loading view stays up for 800 ms after the success toast. Then
                            // MyUser opens and finish() removes this form from the back stack.
                            // Inside the lambda, this is still the activity, so it serves as the
                            // Intent's context.
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                
                                startActivity(new Intent(this, MyUser.class));
                                finish();
                            }, 800);


                        } else if (response.has("errors")) {
                            // Field errors arrive as arrays of strings keyed by field name; only
                            // "email" and "phone" are mapped onto inputs.
                            JSONObject errors = response.getJSONObject("errors");

                            if (errors.has("email")) {
                                JSONArray emailErrors = errors.getJSONArray("email");
                                // setError replaces the previous message, so when there are
                                // several entries only the last one stays on the field.
                                for (int i = 0; i < emailErrors.length(); i++) {
                                    String errorMessage = emailErrors.getString(i);
                                    emailEt.setError(errorMessage); // Set error message on the email input field
                                }
                            }

                            if (errors.has("phone")) {
                                JSONArray phoneErrors = errors.getJSONArray("phone");
                                for (int i = 0; i < phoneErrors.length(); i++) {
                                    String errorMessage = phoneErrors.getString(i);
                                    phoneEt.setError(errorMessage); // Set error message on the phone input field
                                }
                            }

                            // Dismiss loading indicator
                            loading.dismiss();

                        } else if (response.has("level_error")) {
                            // An account-level refusal comes as a single string and is shown as a
                            // toast rather than on a field.
                            String levelError = response.getString("level_error");
                            Toast.makeText(getApplicationContext(), levelError, Toast.LENGTH_LONG).show();
                            loading.dismiss(); // Dismiss loading indicator
                        } else {
                            showErrorMessage("Something went wrong. Please try again.");
                            loading.dismiss(); // Dismiss loading indicator
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loading.dismiss(); // Dismiss loading indicator
                        Toast.makeText(getApplicationContext(), "An error occurred while processing your request.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {

                    // Handle error
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = ""; // To hold session error message, if any

                        // Attempt to parse response data
                        try {
                            // The error body is decoded as UTF-8 JSON; if it does not parse,
                            // errorMsg keeps its default and sessionErrorMsg stays empty.
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);
                            // optString falls back to the given default, so a body without
                            // "message" still yields "An error occurred.".
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            // Check for session errors
                            if (jsonErrorResponse.has("errors")) {
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("@@@", e.getMessage());
                        }

                        // Only HTTP 401 takes the logout path, which puts the server message and
                        // session error into responseMsg before logging out; every other status
                        // only gets a toast.
                        if (statusCode == 401) { // Unauthorized
                            // Update response message
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);

                            // Log out the user
                            responseMsg.logout(this, loading);

                            showErrorMessage(sessionErrorMsg);
                            Log.e("@@@", sessionErrorMsg);
                        } else {
                            // General error message
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }
                    } else {
                        // Handle network error
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }

                    // Dismiss loading view
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());

                return headers;
            }

        };

        // Keeps this registration reply out of Volley's response cache.
        jsonObjectRequest.setShouldCache(false);
        // Each submit goes on the app's one queue, shared between requests.
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        // Empties the whole cache of the shared queue, including entries stored by other requests.
        requestQueue.getCache().clear();
    }


    private void listenForCountryChange() {
        // Fires on each new selection; overwriting phoneEt discards any number already typed.
        countryCodePicker.setOnCountryChangeListener(() -> {

            // Get the selected country name and code
            selectedCountry = countryCodePicker.getSelectedCountryName();
            selectedCountryCode = countryCodePicker.getSelectedCountryCode();

            phoneEt.setText(selectedCountryCode);

        });

    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Provided by native-lib and called only in initViews, where its result is used solely to
     * build parameter.
     */
    private native String createAccountTwo();

}
