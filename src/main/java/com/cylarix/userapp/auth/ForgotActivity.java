/*
 * Collects a phone number and posts it as JSON to the address built in onCreate from the native
 * sendOtp string. The Loading dialog stays up until a response or error arrives. The server's
 * message is shown whenever it is present. A true status opens VerifyActivity with the same number
 * in the extra "number", which the password reset later reads. This screen is not finished, so it
 * stays beneath the verification screen.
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
 * Asks for a phone number and requests an OTP for it; on success it opens VerifyActivity with the
 * same number.
 */
public class ForgotActivity extends AppCompatActivity {
    private EditText phoneEt;
    private Button sendOtpBtn;
    /**
     * Request URL built in onCreate; it stays null when the native string does not split into
     * exactly three parts.
     */
    private String parameter;
    private Loading loading;

    static {
        System.loadLibrary("native-lib");
    }
    /**
     * Supplies the three colon-separated parts from which onCreate builds the request URL.
     */
    private native String sendOtp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        // Same three-part layout as the other screens; parameter stays null otherwise.
        String[] urlParts = sendOtp().split(":");
        if (urlParts.length == 3) {
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        phoneEt = findViewById(R.id.phoneEt);
        sendOtpBtn = findViewById(R.id.sendOtpBtn);
        loading = new Loading(this);

        // Back simply closes this screen; no request is cancelled.
        findViewById(R.id.backBtn).setOnClickListener(v->{
            finish();
        });

        sendOtpBtn.setOnClickListener(v->{
            // Only emptiness is checked here; the format of the number is left to the server.
            String phone = phoneEt.getText().toString().trim();

            if(phone.isEmpty()){
                phoneEt.setError("Phone number is required");
                phoneEt.requestFocus();
            } else {
                Helper.hideKeyboard(this);
                loading.show();
                proceedToSendOtp(phone);
            }
        });
    }

    private void proceedToSendOtp(String phone){
        JSONObject object = new JSONObject();
        try {
            // The key is "phone", the same key ChangePasswordActivity uses when it sends this
            // number again.
            object.put("phone", phone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RequestQueue otpQueue = Helper.requestQueue(this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            loading.dismiss();
            try {
                // A response without message or status falls into the catch, so no screen change
                // happens.
                String message = response.getString("message");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                if (response.getBoolean("status")) {
                    // Back from VerifyActivity returns here with the number still filled in.
                    startActivity(new Intent(ForgotActivity.this, VerifyActivity.class).putExtra("number", phone));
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

        otpQueue.add(objectRequest);
    }
}
