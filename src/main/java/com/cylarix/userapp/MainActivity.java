/*
 * Shows the dashboard fragment under a bottom navigation bar whose other two tabs open outside
 * links, and keeps those links and the device's push token in step with a server. In onCreate, two
 * colon-separated strings from the native library become the URLs in parameter and tknParameter.
 * Each resume then sends a GET to parameter, which fills web and tutorial, and asks Firebase for
 * the messaging token, which storeToken sends by PUT to tknParameter. Both requests carry the
 * stored auth token as a bearer header, and their handlers dismiss the shared loading dialog.
 */
package com.cylarix.userapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance exists, so the native extras() and
        // token() methods are bound before onCreate calls them.
        System.loadLibrary("native-lib");
    }

    public static String ROBI = "Robi";
    public static String AIRTEL = "Airtel";
    public static String GRAMEENPHONE = "Grameenphone";
    public static String BANGLALINK = "Banglalink";

    /**
     * parameter and tknParameter stay null unless their native string splits into exactly three
     * parts; web and tutorial stay null until fetch gets a success body.
     */
    private String web, tutorial, parameter, tknParameter;
    private ResponseMsg responseMsg;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String result = extras();
        // For example "a:b:c" gives three items, so parameter becomes base68("a","b") followed by
        // "c"; "a:b" and "a:b:c:d" fail the length check, and so does "a:b:" because split drops
        // trailing empty strings.
        String[] items = result.split(":");
        if (items.length == 3) {
            parameter= Base.base68(items[0], items[1])+ items[2];
        }
        String token = token();
        String[] parts = token.split(":");
        if (parts.length == 3) {
            tknParameter= Base.base68(parts[0], parts[1])+ parts[2];
        }

        //-------------Global Setup:
        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavView);
        // Returning true for every item marks the tapped tab as selected even when nothing opens,
        // as with the e-commerce tab while web is null.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();

            if (itemId == R.id.nav_home) {
                // Home is the only tab that changes the fragment; a fresh dashboard replaces
                // whatever is in the frame.
                loadFragment(new DashboardFragment(), false);
            } else if (itemId == R.id.nav_video) {
                //Open Video Tutorial
                Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"+ tutorial));
                startActivity(video);
            } else if (itemId == R.id.nav_ecommerce && web != null) {
                //Open Ecommerce, once a fetch gave its link
                Intent ecommerce = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                startActivity(ecommerce);
            }
            return true;
        });

        // The frame starts empty, so the first dashboard is added rather than replacing anything.
        loadFragment(new DashboardFragment(), true);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private native String extras();
    private native String token();

    /**
     * Add is used for the first fragment and replace for later ones. The commit is queued and
     * applies after this method returns.
     */
    private void loadFragment(Fragment fragment, boolean isAppInitialized) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (isAppInitialized) {
            fragmentTransaction.add(R.id.frameLayout, fragment);
        } else {
            fragmentTransaction.replace(R.id.frameLayout, fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both run on every return to the foreground, so the links and the push token are
        // refreshed each time, and the two requests run independently.
        fetch();
        updateToken();
    }
    private void fetch() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("@@@", response.toString());
                        try {
                            // A missing status or data field throws and leads to the toast below;
                            // status false leaves the earlier links in place.
                            boolean status = response.getBoolean("status");
                            if (status) {
                                JSONObject data = response.getJSONObject("data");
                                // web and tutorial are set only after a successful response with
                                // status true; until then the e-commerce tab opens nothing and the
                                // video tab opens a null video.
                                web = data.getString("ecommerce");
                                tutorial = data.getString("youtube");
                            }
                        } catch(JSONException e){
                            // A malformed success body is shown as a message.
                            Toast.makeText(MainActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // A null networkResponse means no HTTP reply arrived, such as on a timeout or
                    // with no connection, so there is no body to parse.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";
                        try {
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);
                            // optString keeps the default text when the body has no message; if
                            // the body is not JSON, both the default text and the empty session
                            // text are kept.
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);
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
                        // A 401 is treated as a lost session: the dialog shows the server's
                        // message and session text, and logout runs with the shared loading
                        // dialog.
                        if (statusCode == 401) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            responseMsg.logout(this, loading);
                            showErrorMessage(sessionErrorMsg);
                            Log.e("@@@", sessionErrorMsg);
                        } else {
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }
                    } else {
                        // Handle the case where the network error is not available
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }
                    // Every error path hides the loading dialog after 1.5 seconds; the success
                    // path above does not touch it.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // The request skips the cache, and the cache is emptied after queuing, so the links always
        // come from a live response.
        jsonObjectRequest.setShouldCache(false);
        // The request goes on the app's one queue, as storeToken()'s does.
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    private void updateToken() {
        // getToken completes later on a callback; if it fails, nothing is sent on this resume.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            String userToken = task.getResult();
            storeToken(userToken);
        });
    }
    private void storeToken(String token) {
        JSONObject requestObject = new JSONObject();
        try{
            // The key is a non-null constant, so put is not expected to throw; any JSONException
            // is rethrown as an unchecked exception.
            requestObject.put("fcm_token", token);
        }catch (JSONException e){
            throw new RuntimeException(e);
        }
        RequestQueue queue = Helper.requestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PUT,
                tknParameter,
                requestObject,
                response -> {
                    try{
                        // The dismiss is scheduled for 1.8 seconds before status is read, so it
                        // also runs when the body cannot be parsed.
                        new Handler().postDelayed(() -> loading.dismiss(), 1800);
                        boolean status = response.getBoolean("status");
                        if (status) {
                            Log.e("@@@", "Token: "+response.getString("message"));
                        }
                    }catch (JSONException e){
                        Log.e("@@@", "Response JSON Error: "+e.getMessage());
                    }
                },error -> {
            // Unlike fetch, this error path hides the dialog at once and shows a fixed message
            // without reading the server's reply.
            loading.dismiss();
            Log.e("@@@", "Token Error: "+error.toString());
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                Log.d("Headers", "Authorization Header set");
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }
}
