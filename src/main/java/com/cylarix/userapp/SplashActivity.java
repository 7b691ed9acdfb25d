/*
 * Gates app start on a remote configuration check: values from the native library build a request
 * address and two expected keys, and a GET request compares the server's reply against them and
 * the package name. Only when the reply's status is true and every value matches does it ask for
 * media, notification and storage permissions, then open the PIN screen if an auth token is
 * stored, or the login screen otherwise. A parse failure, a network error or a mismatch shows a
 * dialog whose button exits.
 */
package com.cylarix.userapp;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.cylarix.userapp.auth.LoginActivity;
import com.cylarix.userapp.auth.PInActivity;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.utils.Base;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    /**
     * Filled only when the native keys string splits into exactly two parts; the response's
     * app_secret is compared to it ignoring case.
     */
    private String APP_SECRET;
    private String SECRET_KEY;
    /**
     * Request address for getData; it stays null unless the native splash data has exactly three
     * colon-separated parts.
     */
    private String parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The first two parts go through Base.base68 and the third is appended unchanged.
        String[] splashData = splashData().split(":");
        if (splashData.length == 3){
            parameter = Base.base68(splashData[0], splashData[1]) + splashData[2];
        }

        String[] keys = keys().split(":");
         if (keys.length == 2){
             APP_SECRET = keys[0];
             SECRET_KEY = keys[1];
         }

        // Both helpers must exist before getData, because the response and error callbacks use
        // them.
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);
        getData();
    }

    private void getData(){

        RequestQueue queue = Helper.requestQueue(this);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null){
                    try {
                        // Each get call throws JSONException if its key is missing or has the
                        // wrong type, which the catch below turns into an error dialog.
                        boolean status = response.getBoolean("status");
                        JSONObject data = response.getJSONObject("data");
                        String secret = data.getString("secret_key");
                        String name = data.getString("name");
                        String appSecret = data.getString("app_secret");
                        String unknown = data.getString("unknown");


                        // A false status skips both branches, so neither navigation nor a dialog
                        // follows.
                        if (status){
                            // Continue only when the server configuration matches this build
                            if (secret.equalsIgnoreCase(SECRET_KEY) && appSecret.equalsIgnoreCase(APP_SECRET) && name.equalsIgnoreCase(getPackageName()) && unknown.equalsIgnoreCase("4nTEijqIAvWZ+XOlQoYpWtMBr+IbU8om")){
                                // The listener runs once the user has answered, whether or not
                                // each permission was granted, because the report is never
                                // inspected.
                                Dexter.withContext(SplashActivity.this)
                                        .withPermissions(
                                                Manifest.permission.READ_MEDIA_IMAGES,
                                                Manifest.permission.POST_NOTIFICATIONS,
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ).withListener(new MultiplePermissionsListener() {
                                            @Override
                                            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

                                                // Waits 1000 ms on the current thread's looper
                                                // before choosing the next screen.
                                                new Handler().postDelayed(()->{
                                                    // A token that is null, empty or only whitespace
                                                    // counts as logged out.
                                                    if (preferenceManager.get_auth_token() != null && !preferenceManager.get_auth_token().trim().isEmpty()) {
                                                        startActivity(new Intent(SplashActivity.this, PInActivity.class));
                                                    } else {
                                                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                                                    }
                                                    // Finishing removes the splash from the back stack,
                                                    // so Back from the next screen does not return here.
                                                    finish();
                                                },1000);
                                            }

                                            @Override
                                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                                // Continues straight to the system prompt without
                                                // showing any explanation.
                                                permissionToken.continuePermissionRequest();
                                            }
                                        }).check();
                            } else {
                                // The dialog is shown before its text is set; exitOk sets up the
                                // exit action.
                                responseMsg.show();
                                responseMsg.setMessage("Error","Configuration Problem");
                                responseMsg.exitOk();
                            }
                        }
                    } catch (JSONException e) {
                        responseMsg.show();
                        responseMsg.setMessage("Error",e.getMessage());
                        responseMsg.exitOk();
                    }
                }
            }
        }, error -> {
            // Covers any Volley failure, including timeouts and HTTP error codes, with one generic
            // message.
            responseMsg.show();
            responseMsg.setMessage("Error", "Something went wrong");
            responseMsg.exitOk();
        });
        queue.add(jsonObjectRequest);
    }


    // Colon-separated values supplied by native-lib

    private native String splashData();

    private native String keys();

    static {
        // Runs when the class loads, so the native methods are bound before onCreate calls them.
        System.loadLibrary("native-lib");
    }

}
