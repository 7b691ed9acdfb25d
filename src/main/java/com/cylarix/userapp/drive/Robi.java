/*
 * Shows the Robi operator's packages of one kind in a list and lets the user open a purchase
 * dialog for any of them. onCreateView reads the isRegular argument to pick the kind. initViews
 * builds the list URL from the native string and creates the dialogs and the adapter. Every
 * onResume calls fetch, which downloads the packages, keeps only matching ones in the list shared
 * with the adapter, and refreshes it. Tapping a row hands that list and the row position to the
 * single DrivePurchase dialog. Errors appear as toasts, and a 401 reply opens ResponseMsg set up
 * to log the user out.
 */
package com.cylarix.userapp.drive;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.MainActivity;
import com.cylarix.userapp.R;
import com.cylarix.userapp.adapters.DriveAdapter;
import com.cylarix.userapp.extras.DrivePurchase;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.DriveModel;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Robi extends Fragment {
    /**
     * Set from the fragment arguments; stays false when no arguments were passed, which selects
     * the "Drive" kind.
     */
    private boolean isRegular;
    private RecyclerView recyclerView;
    /**
     * Full URL for the package list; initViews assigns it only when the native string splits into
     * exactly three parts.
     */
    private String parameter;
    private Loading loading;
    /**
     * The adapter holds this same instance, so fetch must clear and refill it in place and then
     * notify the adapter rather than replace it.
     */
    private ArrayList<DriveModel> list;
    private DriveAdapter adapter;
    /**
     * Package kind that each item's "type" field must match, ignoring case: "Drive" or "Regular".
     */
    private String type;
    /**
     * One purchase dialog, reused for every row tap.
     */
    private DrivePurchase purchase;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;
    public Robi() {
        // Required empty public constructor
    }

    static {
        // Loads the native library so that loadPackages can be resolved before initViews calls it.
        System.loadLibrary("native-lib");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_robi, container, false);
        if (getArguments() != null) {
            isRegular = getArguments().getBoolean("isRegular", false);
        }
        if(!isRegular){
            type="Drive";
        }else{
            type="Regular";
        }
        // Must run before onResume, because fetch uses the loading dialog, the URL and the list
        // set up here.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The native string is expected as three colon-separated parts; the first two pass through
        // Base.base68 and the third is appended unchanged.
        String[] parts = loadPackages().split(":");
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        recyclerView=view.findViewById(R.id.itemRecycler);

        purchase=new DrivePurchase(requireContext());
        loading=new Loading(requireContext());
        responseMsg=new ResponseMsg(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        // Runs after the dialogs exist, because the row click handler uses purchase.
        set_recycler_view();
    }

    private void set_recycler_view() {
        list=new ArrayList<>();
        // show() comes before details() because the dialog binds its views in onCreate, which the
        // first show() triggers; details needs those views to be bound.
        adapter=new DriveAdapter(requireContext(), list, new DriveAdapter.OnDriveClick() {
            @Override
            public void OnDrivePurchase(ArrayList<DriveModel> list, int position) {
                purchase.show();
                purchase.details(list,position);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // Reverse layout draws the first list item at the bottom and later items above it.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the fragment becomes visible again, so returning from another screen
        // reloads the list.
        fetch();
    }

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

                            // The list is cleared only when the reply succeeds and carries data;
                            // with status false, the packages shown before stay on screen.
                            if (status && response.has("data")) {
                                list.clear();
                                JSONArray dataArray = response.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);
                                    DriveModel model= new DriveModel();
                                    // A missing or mistyped field throws JSONException, which
                                    // leaves the loop and shows the generic error toast; items
                                    // added before that point stay in the list, but the adapter is
                                    // not notified.
                                    model.setId(dataObject.getInt("id"));
                                    model.setName(dataObject.getString("name"));

                                    model.setDiscount(dataObject.getInt("discount"));
                                    model.setPrice(dataObject.getInt("price"));
                                    model.setValidity(dataObject.getString("validity"));
                                    model.setOperator(dataObject.getString("operator"));
                                    model.setType(dataObject.getString("type"));
                                    // Example: with isRegular false, an item with type "drive" and
                                    // the Robi operator is kept, while a "regular" item or another
                                    // operator's item is parsed but dropped.
                                    if(dataObject.getString("type").equalsIgnoreCase(type)&&dataObject.getString("operator").equalsIgnoreCase(MainActivity.ROBI)){
                                        list.add(model);
                                    }

                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Dismissal is delayed by 1.5 seconds on the success, parse-failure
                            // and error paths, so the loading dialog stays up that long after the
                            // reply arrives.
                            new Handler().postDelayed(() -> { loading.dismiss();}, 1500);
                        } catch (JSONException e) {
                            showErrorMessage("Something went wrong. Please try again.");
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Check if there's a response in the error
                        if (error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            String errorMsg = "An error occurred.";  // Default error message
                            String sessionErrorMsg = ""; // Default session error message

                            // The error body is read as UTF-8 JSON: its "message" replaces the
                            // default, and errors.session, when present, becomes the session
                            // message. A body that is not JSON leaves both defaults in place.
                            try {
                                // Get the error response data as a string
                                String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                JSONObject jsonErrorResponse = new JSONObject(jsonString);

                                // Extract the general error message
                                errorMsg = jsonErrorResponse.optString("message", errorMsg);

                                // Check if session error message exists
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

                            // On 401 while the fragment is still attached, the dialog is shown
                            // before setMessage because its views are bound in onCreate. errorMsg
                            // becomes the title and the session text becomes the body, and logout
                            // makes the OK button sign the user out.
                            if (statusCode == 401 && isAdded()) {
                                responseMsg.show();
                                responseMsg.setMessage(errorMsg, sessionErrorMsg);
                                responseMsg.logout(getActivity(),loading);
                                // 401: Unauthorized
                                showErrorMessage(sessionErrorMsg);
                                Log.e("@@@", sessionErrorMsg);
                            } else {
                                // Handle other status codes
                                showErrorMessage("Error: " + errorMsg);
                                Log.e("@@@", "Error: " + errorMsg);
                            }

                        } else {
                            // Network error or no response (e.g., no connection, timeout)
                            showErrorMessage("Network error: " + error.getMessage());
                            Log.e("@@@", "Network error: " + error.getMessage());
                        }

                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    }
                }


        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Caching is off and the shared cache is cleared after queuing, so each resume asks the
        // server afresh.
        jsonObjectRequest.setShouldCache(false);
        // The request is queued only while the fragment is attached, since requireContext would
        // throw otherwise.
        if (isAdded() && getContext() != null) {
            RequestQueue requestQueue = Helper.requestQueue(requireContext());
            requestQueue.add(jsonObjectRequest);
            requestQueue.getCache().clear();
        }
    }
    private void showErrorMessage(String message) {
        // A reply may come after the fragment is detached, when it has no context to show it in.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Supplies the colon-separated string that initViews turns into the list URL.
     */
    private native String loadPackages();
}
