/*
 * Collects name, email, phone, PIN, password and confirmation, checks them locally, posts them as
 * JSON to a registration endpoint and then returns to the login screen. The endpoint comes from a
 * native string rebuilt through Base.base68 in onCreate, and the picker listener keeps the country
 * name and dialing code fields current. A register tap validates the fields in a fixed order,
 * shows the dialog and runs processToRegister two seconds later. Field errors returned by the
 * server are put back on the email and phone inputs.
 */
package com.cylarix.userapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.utils.Base;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private TextInputEditText nameEt, emailEt, phoneEt, pinEt, passEt, conPassEt;
    private String parameter;
    private CountryCodePicker countryCodePicker;
    private String selectedCountryCode, selectedCountry;
    private TextView createAcLoginBtn;
    private Button registerBtn;
    private Loading loading;

    static {
        System.loadLibrary("native-lib");
    }
    private native String register();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The views must be bound first, since the picker calls below use countryCodePicker.
        initViews();

        loading = new Loading(this);

        countryCodePicker.setDefaultCountryUsingNameCode("BD"); // Default to Bangladesh
        countryCodePicker.setAutoDetectedCountry(true);

        // The selected country's name and code are captured now. After this, only a change through
        // the picker listener updates them.
        selectedCountryCode = countryCodePicker.getSelectedCountryCode();
        selectedCountry = countryCodePicker.getSelectedCountryName();

        // The native string must split on colons into exactly three parts, or parameter stays
        // null.
        String[] urlParts = register().split(":");
        if (urlParts.length == 3) {

            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        // The listener is registered after the first capture, so each later picker change
        // overwrites both fields.
        listenForCountryChange();

        clickViews();
    }

    private void clickViews(){
        // The login link opens LoginActivity and finishes this screen, so back does not return to
        // the form.
        createAcLoginBtn.setOnClickListener(v->{
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        });

        registerBtn.setOnClickListener(v->{
            // Every field is trimmed before it is checked and sent, so surrounding spaces are
            // dropped from passwords too; " abc123 " becomes "abc123" and passes the six-character
            // rule.
            String name = Objects.requireNonNull(nameEt.getText()).toString().trim();
            String email = Objects.requireNonNull(emailEt.getText()).toString().trim();
            String phone = Objects.requireNonNull(phoneEt.getText()).toString().trim();
            String pin = Objects.requireNonNull(pinEt.getText()).toString().trim();
            String password = Objects.requireNonNull(passEt.getText()).toString().trim();
            String confirm_password = Objects.requireNonNull(conPassEt.getText()).toString().trim();

            // Checking stops at the first failing field, which gets the error and focus; later
            // fields are not checked on that tap.
            if(name.isEmpty()){
                nameEt.setError("Name is required");
                nameEt.requestFocus();
            } else if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                emailEt.setError("Enter valid email address");
                emailEt.requestFocus();
            } else if(phone.isEmpty()){
                phoneEt.setError("Phone number is required");
                phoneEt.requestFocus();
            } else if(!Patterns.PHONE.matcher(phone).matches()){
                phoneEt.setError("Enter a valid phone number");
                phoneEt.requestFocus();
            } else if(pin.length()!=4){
                pinEt.setError("Pin must be 4 digits");
                pinEt.requestFocus();
            } else if(password.length()<6){
                passEt.setError("Password must be at least 6 characters");
                passEt.requestFocus();
            } else if(!confirm_password.equals(password)){
                conPassEt.setError("Confirm password doesn't match");
                conPassEt.requestFocus();
            }
            else{
                Helper.hideKeyboard(this);
                loading.show();
                // processToRegister runs 2000 ms after the tap while the dialog shows, and its
                // JSONException is rethrown as an unchecked exception.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processToRegister(name,email,phone,pin,password,selectedCountry);
                        } catch (JSONException e) {
                            throw new RuntimeException();
                        }
                    }
                },2000);
            }

        });

    }

    private void processToRegister(String name, String email, String number, String pin, String password, String country) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("email", email);
        // The phone sent is the dialing code held at send time plus the typed number, so code
        // "880" and "123" give "880123".
        object.put("phone", selectedCountryCode + number);
        // country is the name passed in at the tap, not re-read from the field.
        object.put("country", country);
        object.put("pin_code", pin);
        object.put("password", password);

        RequestQueue regQueue = Helper.requestQueue(this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            try {
                loading.dismiss();
                // Success is decided by a "status" key being present, whatever its value, and a
                // "message" string is then required, or the catch shows the generic toast.
                if (response.has("status")) {
                    // Registration successful
                    String successMessage = response.getString("message");
                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();

                    // Clear the input fields
                    nameEt.setText("");
                    emailEt.setText("");
                    phoneEt.setText("");
                    pinEt.setText("");
                    passEt.setText("");
                    conPassEt.setText("");

                    // After 800 ms the login screen opens and this one finishes.
                    new Handler().postDelayed(()->{
                        startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                        finish();
                    },800);

                } else if (response.has("errors")) {
                    // Each entry in an error array replaces the previous setError text, so the
                    // last message is the one shown; phone is handled after email, so focus ends
                    // on phone when both fail.
                    JSONObject errors = response.getJSONObject("errors");

                    // Handle email error
                    if (errors.has("email")) {
                        JSONArray emailErrors = errors.getJSONArray("email");
                        for (int i = 0; i < emailErrors.length(); i++) {
                            String errorMessage = emailErrors.getString(i);
                            emailEt.setError(errorMessage);
                            emailEt.requestFocus();
                        }
                    }

                    // Handle phone error
                    if (errors.has("phone")) {
                        JSONArray phoneErrors = errors.getJSONArray("phone");
                        for (int i = 0; i < phoneErrors.length(); i++) {
                            String errorMessage = phoneErrors.getString(i);
                            phoneEt.setError(errorMessage);
                            phoneEt.requestFocus();
                        }
                    }

                } else {
                    Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                // Handle JSON parsing error
                loading.dismiss();
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Handle Volley error
            loading.dismiss();
            // Volley errors are not parsed for server messages; the error is logged and only a
            // fixed toast is shown.
            Log.e("@@@", "Json Error: " + error.toString());
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        });

        // Add the request to the request queue
        regQueue.add(objectRequest);
    }

    private void initViews(){
        nameEt = findViewById(R.id.nameEt);
        emailEt = findViewById(R.id.emailEt);
        phoneEt = findViewById(R.id.phoneEt);
        pinEt = findViewById(R.id.pinEt);
        passEt = findViewById(R.id.passEt);
        conPassEt = findViewById(R.id.conPassEt);
        countryCodePicker = findViewById(R.id.countryCodePicker);
        createAcLoginBtn = findViewById(R.id.create_account_login_btn);
        registerBtn = findViewById(R.id.registerBtn);
    }

    private void listenForCountryChange(){
        // Both fields update together on every country change, keeping name and code in step for
        // the next request.
        countryCodePicker.setOnCountryChangeListener(() -> {
            selectedCountry = countryCodePicker.getSelectedCountryName();
            selectedCountryCode = countryCodePicker.getSelectedCountryCode();
        });
    }

}
