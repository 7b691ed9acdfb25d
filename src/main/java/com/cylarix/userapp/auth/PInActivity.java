/*
 * Shows the signed-in account's name, phone and banner, and lets the user enter a four-digit PIN
 * across four one-character boxes that is then posted to a server to unlock the app. Three
 * endpoint strings come from native methods and are rebuilt through Base.base68 in initViews, so
 * they must be set before any request runs. Each box's watcher moves focus forward, and a
 * character landing in the last box triggers verifyPin, while backspace on an empty box steps
 * back. onResume calls fetch every time the screen returns, and both requests send the stored auth
 * token as a bearer header and share the one Loading dialog.
 */
package com.cylarix.userapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.bumptech.glide.Glide;
import com.cylarix.userapp.MainActivity;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PInActivity extends AppCompatActivity {
    private EditText otpOne, otpTwo, otpThree, otpFour;
    /**
     * parameter is the PIN endpoint, infoParameter the account endpoint and iconParameter the
     * banner base; each stays null when its native string does not split into the expected count
     * of parts.
     */
    private String parameter, infoParameter, iconParameter;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private TextView nameTv, numberTv;
    private ImageView bannerTv;
    private ResponseMsg responseMsg;

    static {
        // The three native methods below come from this library, so it must be loaded before
        // initViews calls them.
        System.loadLibrary("native-lib");
    }
    private native String getPin();
    private native String accountInfo();
    private native String icon();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        initViews();
    }

    private void initViews(){

        otpOne = findViewById(R.id.otp_one);
        otpTwo = findViewById(R.id.otp_two);
        otpThree = findViewById(R.id.otp_three);
        otpFour = findViewById(R.id.otp_four);
        nameTv = findViewById(R.id.nameTv);
        numberTv = findViewById(R.id.numberTv);
        bannerTv = findViewById(R.id.bannerTv);
        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);
        // A native string must split on colons into exactly three parts: the first two go to
        // Base.base68 and the third is appended unchanged; any other count leaves parameter null.
        String[] urlParts = getPin().split(":");
        if (urlParts.length == 3) {
            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        String[] accountParts = accountInfo().split(":");
        if (accountParts.length == 3) {
            infoParameter = Base.base68(accountParts[0], accountParts[1]) + accountParts[2];
        }

        String[] imageParts = icon().split(":");
        // The icon string takes two parts with nothing appended, and iconParameter later prefixes
        // the banner file name in fetch.
        if (imageParts.length == 2) {
            this.iconParameter = Base.base68(imageParts[0], imageParts[1]);
        }

        // Each box is chained to its neighbours; the first has no previous box, and the last names
        // itself as next, so typing into it keeps focus there.
        setupTextWatchers(otpOne, otpTwo, null);
        setupTextWatchers(otpTwo, otpThree, otpOne);
        setupTextWatchers(otpThree, otpFour, otpTwo);
        setupTextWatchers(otpFour, otpFour, otpThree);

    }

    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only a box holding exactly one character advances focus; clearing a box gives
                // length 0 and does nothing here.
                if(charSequence.length()==1){
                    nextEditText.requestFocus();
                    // Filling the fourth box is the only trigger for verification, and verifyPin
                    // itself checks that the other three are filled too.
                    if(currentEditText==otpFour){
                        try {
                            verifyPin();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Backspace on an empty box moves focus back and consumes the key; in the first box, or in
        // a box with text, the key is passed on so the character is deleted normally.
        currentEditText.setOnKeyListener((view, keyCode, event) -> {
            if(keyCode== KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    private void verifyPin() throws JSONException {
        // The four boxes are joined in order, so one character each gives length 4; for example 1,
        // 2, empty, 4 yields "124", which is refused below.
        String enteredPin = otpOne.getText().toString() + otpTwo.getText().toString()
                + otpThree.getText().toString() + otpFour.getText().toString();

        if (enteredPin.length() == 4) {
            loading.show();

            JSONObject object = new JSONObject();
            object.put("pin", enteredPin);

            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean status = response.getBoolean("status");
                                // On success the PIN is stored locally, the dialog closes at 1500
                                // ms, and MainActivity opens at 1600 ms with this screen finished
                                // so that back does not return to it.
                                if (status) {
                                    preferenceManager.store_pin(enteredPin);
                                    new Handler().postDelayed(()->{
                                        startActivity(new Intent(PInActivity.this, MainActivity.class));
                                        finish();
                                    },1600);
                                } else {
                                    // A false status must carry an "error" string; without it
                                    // getString throws, and the catch shows the generic message.
                                    String msg = response.getString("error");
                                    showErrorMessage(msg);
                                }
                                new Handler().postDelayed(()-> loading.dismiss(),1500);
                            } catch (JSONException e) {
                                new Handler().postDelayed(()-> loading.dismiss(),1500);
                                Toast.makeText(PInActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, error -> {
            // A reply with a status code is parsed for a message and an optional errors.session
            // text; a body that is not JSON keeps the defaults "An error occurred." and an empty
            // session text.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMessage = "An error occurred.";
                String sessionMessage = "";

                try {

                    String jsonError = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errorObject = new JSONObject(jsonError);
                    errorMessage = errorObject.optString("message", errorMessage);

                    if (errorObject.has("errors")) {
                        JSONObject errors = errorObject.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionMessage = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("@@@", e.getMessage());
                }

                // A 401 shows ResponseMsg with both texts and hands it the activity and the dialog
                // to log out; here this is the activity, since a lambda keeps the enclosing
                // instance.
                if (statusCode == 401) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMessage, sessionMessage);
                    responseMsg.logout(this, loading);

                    showErrorMessage(sessionMessage);
                    Log.e("@@@", sessionMessage);

                } else {
                    showErrorMessage("Error: " + errorMessage);
                    Log.e("@@@", "Error: " + errorMessage);
                }

            } else {
                // No network response means no HTTP reply arrived, so only Volley's own message is
                // shown.
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }

            new Handler().postDelayed(() -> loading.dismiss(), 1500);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read each time the headers are built, so it reflects whatever
                // SharedPreferenceManager holds at send time.
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

            // Caching is disabled, and the app's one queue takes each call.
            objectRequest.setShouldCache(false);
            RequestQueue requestQueue = Helper.requestQueue(this);
            requestQueue.add(objectRequest);
            requestQueue.getCache().clear();

        }else {
            showErrorMessage("Please enter the full OTP.");
        }

    }

    //show data when resume this activity
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one after onCreate, by which time
        // initViews has set infoParameter and bound the views.
        fetch();
    }

    //fetch account info and show it in the views
    private void fetch() {
        loading.show();
        JsonObjectRequest infoRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, infoParameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("@@@", response.toString());
                        try {
                            boolean status = response.getBoolean("status");
                            // The views are filled only when status is true; a false status just
                            // closes the dialog and leaves the previous texts in place.
                            if (status) {
                                JSONObject data = response.getJSONObject("data");

                                nameTv.setText(data.getString("name"));
                                numberTv.setText(data.getString("phone"));
                                // The banner URL joins iconParameter and the banner name with a
                                // slash, so a base "B" and a banner "x.png" give "B/x.png".
                                Glide.with(PInActivity.this).load(iconParameter + '/' + data.getString("banner")).into(bannerTv);

                            }
                            new Handler().postDelayed(()-> loading.dismiss(),1500);
                        } catch (JSONException e) {
                            new Handler().postDelayed(()-> loading.dismiss(),1500);
                            Toast.makeText(PInActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, error -> {
            // Error handling matches verifyPin's: it reads the body message and session text, logs
            // out on 401 and shows a toast otherwise.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMessage = "An error occurred.";
                String sessionMessage = "";

                try {

                    String jsonError = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errorObject = new JSONObject(jsonError);
                    errorMessage = errorObject.optString("message", errorMessage);

                    if (errorObject.has("errors")) {
                        JSONObject errors = errorObject.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionMessage = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("@@@", e.getMessage());
                }

                if (statusCode == 401) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMessage, sessionMessage);
                    responseMsg.logout(this, loading);

                    showErrorMessage(sessionMessage);
                    Log.e("@@@", sessionMessage);

                } else {
                    showErrorMessage("Error: " + errorMessage);
                    Log.e("@@@", "Error: " + errorMessage);
                }

            } else {
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }

            new Handler().postDelayed(() -> loading.dismiss(), 1500);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

        infoRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(infoRequest);
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


}
