/*
 * Shows a list of users fetched from the server in a RecyclerView. initViews derives the endpoint
 * from the native myUsers string and builds the adapter over a list owned by the activity.
 * onResume calls fetch each time the screen comes back, so the list is reloaded on every return.
 * fetch shows the loader and sends an authenticated GET. On success it refills the shared list and
 * notifies the adapter; HTTP and network failures go to toasts, or on a 401 to a ResponseMsg
 * logout.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.R;
import com.cylarix.userapp.adapters.UserAdapter;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.Users;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUser extends AppCompatActivity {

    /**
     * parameter is the request URL. list is the single backing list handed to UserAdapter, and
     * fetch changes it in place.
     */
    private String parameter;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private ArrayList<Users> list;
    private ResponseMsg responseMsg;

    static {
        // Loads the native library that supplies myUsers before initViews calls it.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_user);
        initViews();
    }

    private void initViews() {
        // Exactly three colon-separated parts are expected: the first two pass through Base.base68
        // and the third is appended. Any other count leaves parameter null.
        String[] myUserService = myUsers().split(":");
        if (myUserService.length == 3) {
            parameter = Base.base68(myUserService[0], myUserService[1]) + myUserService[2];
        }

        recyclerView = findViewById(R.id.itemRecycler);

        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);

        //back
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        //set recycler
        setRecycler();
    }

    private void setRecycler() {
        // This list is passed to UserAdapter once; fetch later clears and refills this same object
        // and then calls notifyDataSetChanged.
        list = new ArrayList<>();
        adapter = new UserAdapter(this, list);

        // Create and configure the LinearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout together with stack-from-end lays the list out from the top of the screen
        // in reverse order, so the last list entry is drawn at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        // Set the layout manager and adapter
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.hasFixedSize();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here reloads the list whenever the user returns to the screen. The first fetch
        // runs after initViews because onResume follows onCreate.
        fetch();
    }

    private void fetch() {
        // The success, parse-failure and error paths below each post loading.dismiss after 1.5
        // seconds.
        loading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");

                            if (status) {
                                // Old entries are cleared only when data is present, so a false
                                // status, or a true status without data, leaves the previous list
                                // on screen.
                                if (response.has("data")) {
                                    list.clear();
                                    JSONArray dataArray = response.getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataObject = dataArray.getJSONObject(i);
                                        Users model = new Users();

                                        // Set data to model
                                        model.setId(dataObject.getInt("id"));
                                        model.setName(dataObject.getString("name"));
                                        model.setEmail(dataObject.getString("email"));
                                        model.setPhone(dataObject.getString("phone"));
                                        model.setProfile(dataObject.getString("profile"));

                                        list.add(model);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            new Handler().postDelayed(() -> loading.dismiss(), 1500);

                        } catch (JSONException e) {
                            // A parse error dismisses the loader and tells the user.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            showErrorMessage("Something went wrong. Please try again.");
                        }
                    }
                }, error -> {
            // An HTTP error status comes with networkResponse. Its body is parsed for message and
            // errors.session, and the defaults are kept if the body is not JSON.
            if (error.networkResponse != null) {
                // Handle the error response
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                try {
                    // Safely parse the error response
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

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

                // Handle 401 Unauthorized error
                if (statusCode == 401) {
                    // A 401 shows ResponseMsg with both texts and hands it the activity and the
                    // loader for logout. Other statuses toast the server message.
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
                // Handle network error
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }

            // Dismiss loading after request completes
            new Handler().postDelayed(() -> loading.dismiss(), 1500);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Caching is turned off for this request so that each resume asks the server again instead
        // of reusing a stored reply.
        jsonObjectRequest.setShouldCache(false);

        // Add the request to the RequestQueue
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(MyUser.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the user-list endpoint.
     */
    private native String myUsers();
}
