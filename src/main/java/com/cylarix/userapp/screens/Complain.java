/*
 * Shows a support screen. On each resume it fetches support contact ids and an about text, sets
 * the text, and only then wires the four cards to open Messenger, Telegram, WhatsApp or YouTube
 * with the fetched values. The request URL comes from the native getSupport string and is rebuilt
 * in initViews by splitting on ':' and passing the first two parts through Base.base68. The
 * request sends the stored bearer token. A 401 error shows the response dialog and logs out, and
 * every reply path dismisses the loading dialog after 1.5 s.
 */
package com.cylarix.userapp.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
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

public class Complain extends AppCompatActivity {
    static {
        // Makes getSupport available before onCreate calls it.
        System.loadLibrary("native-lib");
    }

    /**
     * The support URL; it stays null when the native string does not split into exactly three
     * parts.
     */
    private String parameter;
    private CardView wpCardLay, msCardLay, tgCardLay, youtubeCardLay;
    private TextView aboutTv;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);
        initViews();
    }

    private void initViews() {
        // Needs exactly three parts around ':'; any other count leaves parameter unset.
        String[] supportService = getSupport().split(":");
        if (supportService.length == 3) {
            // The first two parts go through Base.base68 and the third is appended unchanged.
            parameter = Base.base68(supportService[0], supportService[1]) + supportService[2];
        }


        wpCardLay = findViewById(R.id.wpCardLay);
        msCardLay = findViewById(R.id.msCardLay);
        tgCardLay = findViewById(R.id.tgCardLay);
        youtubeCardLay = findViewById(R.id.youtubeCardLay);
        aboutTv = findViewById(R.id.aboutTv);
        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, so each successful reply replaces the card listeners with the
        // latest values.
        fetch();
    }

    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Logs the whole reply body at error level under "@@@".
                Log.e("@@@", response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    // A false status leaves the about text and any earlier card listeners
                    // unchanged, and cards never wired do nothing on tap.
                    if (status) {
                        // All five keys must be present. A missing one throws before setText, so
                        // no listener from this reply is set.
                        JSONObject data = response.getJSONObject("data");
                        String fb = data.getString("messenger");
                        String tg = data.getString("telegram");
                        String wp = data.getString("whatsapp");
                        String youtube = data.getString("youtube");
                        // Removes anything shaped like an HTML tag, for example "<p>Hi</p>"
                        // becomes "Hi". Entities such as "&amp;" are left as they are.
                        String about = data.getString("about").replaceAll("<[^>]*>", "");

                        // Cards are wired only after the text is set, so until a successful reply
                        // a tap does nothing.
                        aboutTv.setText(about);

                        msCardLay.setOnClickListener(view -> {
                            // The messenger scheme needs an app that handles it; if none does,
                            // startActivity throws ActivityNotFoundException.
                            Uri uri = Uri.parse("fb-messenger://user/" + fb);
                            Intent toMessenger = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(toMessenger);
                            } catch (ActivityNotFoundException e) {
                                // If the messenger app is not installed, show a toast message
                                Toast.makeText(Complain.this, "Please Install Facebook Messenger", Toast.LENGTH_LONG).show();
                            }
                        });

                        tgCardLay.setOnClickListener(view -> {
                            try {
                                Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                                // The link is an https link, so any app that handles web links can
                                // open it, not only Telegram.
                                telegramIntent.setData(Uri.parse("https://t.me/" + tg));
                                startActivity(telegramIntent);
                            } catch (ActivityNotFoundException e) {
                                // If the Telegram app is not installed, show a toast message
                                Toast.makeText(Complain.this, "Please Install Telegram", Toast.LENGTH_LONG).show();
                            }
                        });

                        wpCardLay.setOnClickListener(view -> {
                            try {
                                // The number is appended after "+88". For example, wp
                                // "01700000000" gives phone=+8801700000000.
                                Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=+88" + wp);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(Complain.this, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        });

                        youtubeCardLay.setOnClickListener(v -> {
                            // The fetched value goes straight after "@" to form the channel link.
                            Uri uri = Uri.parse("https://www.youtube.com/@"+youtube);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);


                            // Check if YouTube app is installed
                            intent.setPackage("com.google.android.youtube");
                            // setPackage restricts resolution to the YouTube app; a null result
                            // means that app cannot handle the link.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                // YouTube app is available
                                startActivity(intent);
                            } else {
                                // YouTube app is not available, open in a browser
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                                // Without a package, any app that handles the link can open it.
                                startActivity(webIntent);
                            }
                        });
                    }
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                } catch (JSONException e) {
                    // Missing keys in "data" abort here; the wait ends with a message.
                    showErrorMessage("Something went wrong. Please try again.");
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Follows the same steps as the bank-list error handler, plus logging.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;

                    String errorMsg = "An error occurred.";
                    String sessionErrorMsg = "";

                    try {
                        // The body is decoded as UTF-8. A body that is not JSON keeps the default
                        // message and an empty session text.
                        String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonErrorResponse = new JSONObject(jsonString);
                        errorMsg = jsonErrorResponse.optString("message", errorMsg);

                        if (jsonErrorResponse.has("errors")) {
                            JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                            // The session text is read only when "errors" is an object that has
                            // "session".
                            if (errors.has("session")) {
                                sessionErrorMsg = errors.getString("session");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("@@@", e.getMessage());
                    }

                    // A 401 opens the response dialog and logs out through responseMsg, passing
                    // the loading dialog.
                    if (statusCode == 401) {
                        // Handle 401 error
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(Complain.this, loading);
                        showErrorMessage(sessionErrorMsg);
                        Log.e("@@@", sessionErrorMsg);
                    } else {
                        // Handle other HTTP errors
                        showErrorMessage("Error: " + errorMsg);
                        Log.e("@@@", "Error: " + errorMsg);
                    }
                } else {
                    // Handle no network response
                    showErrorMessage("Network error: " + error.getMessage());
                    Log.e("@@@", "Network error: " + error.getMessage());
                }
                // Every error path ends with this delayed dismiss.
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
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated support URL string that initViews parses.
     */
    private native String getSupport();
}
