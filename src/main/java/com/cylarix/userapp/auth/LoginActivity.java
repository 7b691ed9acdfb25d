/*
 * Signs the user in. clickViews links the two text buttons to ForgotActivity and RegisterActivity,
 * and makes the login button check both fields locally. processToLogin then posts the phone and
 * password as JSON to the address built in onCreate from the native login string, with the Loading
 * dialog covering the request. On a true status, the returned token is saved through
 * SharedPreferenceManager before PInActivity opens and this screen finishes; later screens send
 * that stored token in their Authorization header. Any other status shows the server's message and
 * leaves the form as it was.
 */
package com.cylarix.userapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.utils.Base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in form. It posts the phone and password, stores the returned token and moves to
 * PInActivity; it also links to ForgotActivity and RegisterActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText phoneEt, passEt;
    private Button loginBtn;
    private TextView forgotPassBtn, createAccountBtn;
    /**
     * Login URL; null when the native string does not have exactly three colon-separated parts.
     */
    private String parameter;
    private Loading loading;

    static {
        System.loadLibrary("native-lib");
    }
    /**
     * Returns the colon-separated string from which onCreate builds the login URL.
     */
    private native String login();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Same three-part layout as the other screens; parameter stays null otherwise.
        String[] urlParts = login().split(":");
        // Exactly three parts are required: a string with one more colon splits into four and
        // leaves parameter null.
        if (urlParts.length == 3) {
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        phoneEt = findViewById(R.id.phoneEt);
        passEt = findViewById(R.id.passEt);
        loginBtn = findViewById(R.id.loginBtn);
        forgotPassBtn = findViewById(R.id.forgotPassBtn);
        createAccountBtn = findViewById(R.id.create_account_btn);
        // One dialog per screen, reused for every login attempt.
        loading = new Loading(this);

        // Listeners are attached only after every view field is assigned, because the handlers
        // read those fields.
        clickViews();
    }

    private void clickViews(){
        forgotPassBtn.setOnClickListener(v->
                startActivity(new Intent(LoginActivity.this, ForgotActivity.class)));

        createAccountBtn.setOnClickListener(v->
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));

        loginBtn.setOnClickListener(v->{
            String phone = phoneEt.getText().toString().trim();
            // The password is trimmed as well, so spaces at either end are never sent.
            String password = passEt.getText().toString().trim();

            // The phone is checked before the password, so only the first empty field gets the
            // error and the focus.
            if(phone.isEmpty()){
                phoneEt.setError("Phone number is required");
                phoneEt.requestFocus();
            } else if(password.isEmpty()){
                passEt.setError("Password is required");
                passEt.requestFocus();
            } else {
                Helper.hideKeyboard(this);
                loading.show();
                processToLogin(phone, password);
            }
        });
    }

    private void processToLogin(String phone, String password){
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
            object.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RequestQueue loginQueue = Helper.requestQueue(this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            loading.dismiss();
            try {
                if (response.getBoolean("status")) {
                    // A true status without a token key falls into the catch, so nothing is stored
                    // and the screen stays open.
                    String token = response.getString("token");
                    // Saved before the next screen starts, so the token is in place before any
                    // later screen needs it.
                    new SharedPreferenceManager(this).store_auth_token(token);
                    startActivity(new Intent(LoginActivity.this, PInActivity.class));
                    // finish removes the form from the back stack, so Back from PInActivity does
                    // not return to it.
                    finish();
                } else {
                    // A wrong password comes back with status false and a message.
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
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

        loginQueue.add(objectRequest);
    }
}
