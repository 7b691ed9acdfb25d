/*
 * Lists the user's past transactions. On every resume it GETs the history endpoint with the bearer
 * token, turns each entry of the "data" array into a HistoryItem with its fields and a flat map of
 * its "details", and refreshes the RecyclerView through the shared list. The endpoint URL is built
 * in initViews from a native string split on ':' and passed through Base.base68, so initViews (run
 * from onCreate) must finish before the fetch in onResume. On error a 401 shows ResponseMsg and
 * logs out, while other codes show the server's message.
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
import com.cylarix.userapp.adapters.HistoryAdapter;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.HistoryItem;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ArrayList<HistoryItem> list;
    private HistoryAdapter adapter;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    private Loading loading;
    /**
     * History URL; set only when the native string has exactly three ':'-separated parts,
     * otherwise left null.
     */
    private String parameter;

    static {
        // Loaded when the class is first initialized, before initViews calls histories().
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
    }

    private void initViews() {

        // Example: "a:b:c" gives Base.base68("a", "b") + "c"; any other part count skips the
        // assignment.
        String[] historyService = histories().split(":");
        if (historyService.length == 3) {
            this.parameter = Base.base68(historyService[0], historyService[1]) + historyService[2];
        }
        recyclerView = findViewById(R.id.itemRecycler);
        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        // Start logic
        setRecycler();
    }

    private void setRecycler() {
        // The list is created once here; fetch clears and refills this same object, so the adapter
        // sees the new items after notifyDataSetChanged.
        list = new ArrayList<>();
        adapter = new HistoryAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(History.this));
        recyclerView.hasFixedSize();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen, so the history is reloaded each
        // time.
        fetch();
    }

    /**
     * Shows loading, GETs the history with the bearer header and rebuilds the list from the
     * response; every path closes the loading dialog.
     */
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                // getJSONArray throws if "data" is not an array, and the catch
                                // shows a generic error.
                                JSONArray dataArray = response.getJSONArray("data");
                                // Cleared only when status is true, so a false status keeps the
                                // rows already shown.
                                list.clear(); // Clear existing data before adding new ones

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = dataArray.getJSONObject(i);

                                    // Extract each field from the JSON object
                                    int id = item.getInt("id");
                                    String historyType = item.getString("history_type");
                                    String amount = item.getString("amount");
                                    String statusText = item.getString("status");
                                    String createdAt = item.getString("created_at");

                                    // Extract the nested "details" object
                                    Map<String, String> details = new HashMap<>();
                                    // Each item needs id, history_type, amount, status, created_at
                                    // and a details object; any missing field throws and skips the
                                    // rest of the loop and the adapter refresh.
                                    JSONObject detailsJson = item.getJSONObject("details");
                                    Iterator<String> keys = detailsJson.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // getString turns non-string values into text; for example
                                        // details {"number":"123","fee":5} becomes number → "123"
                                        // and fee → "5".
                                        details.put(key, detailsJson.getString(key));
                                    }

                                    // Create a HistoryItem object and add it to the list
                                    HistoryItem historyItem = new HistoryItem(id, historyType, amount, statusText, createdAt, details);
                                    list.add(historyItem);
                                }
                                // One full refresh after the loop, instead of one per added item.
                                adapter.notifyDataSetChanged();
                            }

                            // Start delay
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorMessage("Something went wrong. Please try again.");
                            // The loading dialog closes after the same 1500 ms delay as on
                            // success.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        }
                    }
                },
                error -> {
                    // Check if error response contains a JSON object
                    if (error.networkResponse != null) {
                        // The status code is read only when the server actually sent a response.
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // Get the response string from the network response
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            // A body that is not JSON throws here, leaving both messages at their
                            // defaults.
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);

                            // Parse general error message
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            // Parse session-specific error message
                            if (jsonErrorResponse.has("errors")) {
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    // The session text is used for the 401 toast below and stays
                                    // empty when the server omits it.
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("@@@", e.getMessage());
                        }

                        // Handle specific error status codes
                        if (statusCode == 401) { // Unauthorized
                            // On 401 the response dialog shows both messages and
                            // ResponseMsg.logout receives the loading dialog.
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
                        // General network error without response data
                        showErrorMessage("Network error: " + error.getMessage());
                        // Reached when Volley gives no HTTP response, such as a timeout or no
                        // connection.
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }

                    // Dismiss loading after handling the error
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Cache handler
        jsonObjectRequest.setShouldCache(false);
        // The response is kept out of the queue's cache, and the cache is cleared right after
        // queuing.
        RequestQueue queue = Helper.requestQueue(this);
        queue.add(jsonObjectRequest);

        // Clear the cached response
        queue.getCache().clear();
    }


    /**
     * Shows a short toast; used by the parse and network error paths.
     */
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the history URL.
     */
    private native String histories();
}
