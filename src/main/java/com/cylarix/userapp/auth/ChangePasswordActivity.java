/*
 * Lets the user set a new password for the phone number passed in the intent extra "number". The
 * click handler checks the two fields locally. proceedToReset then posts the phone and password as
 * JSON to the address built in onCreate from the native resetPassword string. The Loading dialog
 * stays up from the click until a response or error arrives. A true status opens LoginActivity in
 * a fresh task; otherwise the server's message is only shown.
 */
package com.cylarix.userapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.utils.Base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New password form for the phone number verified in VerifyActivity; on success it clears the
 * task and returns to LoginActivity.
 */
public class ChangePasswordActivity extends AppCompatActivity {
    private EditText newPasswordEt, confirmPasswordEt;
    private Button updatePasswordBtn;
    /**
     * parameter is the request URL built in onCreate; number is the phone being reset, read from
     * the intent.
     */
    private String parameter, number;
    private Loading loading;

    static {
        // Loads the library behind resetPassword once, when the class is first used and before any
        // native call.
        System.loadLibrary("native-lib");
    }
    /**
     * Returns a colon-separated string whose three parts onCreate turns into the request URL.
     */
    private native String resetPassword();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Same three-part layout as the other screens; parameter stays null otherwise.
        String[] urlParts = resetPassword().split(":");
        if (urlParts.length == 3) {
            // The first two parts go through Base.base68 and the third is appended unchanged:
            // parts a, b and c give base68(a, b) + c.
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        newPasswordEt = findViewById(R.id.newPasswordEt);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);
        updatePasswordBtn = findViewById(R.id.updatePasswordBtn);
        loading = new Loading(this);

        // Passed on by VerifyActivity; it may be null if the caller did not set it.
        number = getIntent().getStringExtra("number");

        updatePasswordBtn.setOnClickListener(v->{
            // Both fields are trimmed, so spaces at either end are neither counted nor sent.
            String password = newPasswordEt.getText().toString().trim();
            String confirm_password = confirmPasswordEt.getText().toString().trim();

            // Checks stop at the first failure: a five-character password shows only the length
            // error, even if the confirmation also differs.
            if(password.length()<6){
                newPasswordEt.setError("Password must be at least 6 characters");
                newPasswordEt.requestFocus();
            } else if(!confirm_password.equals(password)){
                confirmPasswordEt.setError("Confirm password doesn't match");
                confirmPasswordEt.requestFocus();
            } else {
                Helper.hideKeyboard(this);
                loading.show();
                proceedToReset(number, password);
            }
        });
    }

    private void proceedToReset(String number, String password){
        JSONObject object = new JSONObject();
        try {
            // A null number makes put drop the phone key, so the body then carries only the
            // password.
            object.put("phone", number);
            object.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The request runs off the main thread, and Volley delivers both callbacks back on it, so
        // they can touch views and toasts.
        RequestQueue resetQueue = Helper.requestQueue(this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            // Each callback dismisses the dialog first, so it closes whatever the outcome.
            loading.dismiss();
            try {
                // The message is shown for both outcomes; a response missing message or status
                // falls into the catch before any screen change.
                String message = response.getString("message");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                if (response.getBoolean("status")) {
                    Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity already in the task, so Back
                    // from the login screen cannot return to the reset forms.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                Log.e("@@@", "Json Error: " + e.getMessage());
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            loading.dismiss();
            Log.e("@@@", "Json Error: " + error.toString());
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        });

        resetQueue.add(objectRequest);
    }
}
