/*
 * Lists Grameenphone packages of one type and reloads them from a server every time the screen
 * resumes. onCreateView maps the isRegular argument to the type "Drive" or "Regular", and
 * initViews builds the request URL from the native loadPackages string and creates the dialogs,
 * preference store and adapter. fetch issues a GET with the saved bearer token, empties and
 * refills the list object shared with the adapter using entries whose type and operator match,
 * then notifies the adapter. Errors are reported as toasts, and a 401 while attached brings up the
 * ResponseMsg dialog and its logout flow.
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

public class Grammen extends Fragment {

    private RecyclerView recyclerView;
    private DriveAdapter adapter;
    /**
     * Given to the adapter once in set_recycler_view; fetch empties and refills this same object
     * rather than replacing it.
     */
    private ArrayList<DriveModel> list;
    /**
     * Holds "Drive" or "Regular", compared case-insensitively with the type field of each entry in
     * fetch.
     */
    private String type;
    /**
     * Request URL assembled in initViews; left null when the native string does not split into
     * three parts.
     */
    private String parameter;
    /**
     * Comes from the "isRegular" argument; false if there are no arguments or the key is missing.
     */
    private boolean isRegular;
    private DrivePurchase purchase;
    private Loading loading;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;

    /**
     * The system re-creates fragments with a no-argument constructor, so settings must travel in
     * the arguments bundle.
     */
    public Grammen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grammen, container, false);

        if (getArguments() != null) {
            isRegular = getArguments().getBoolean("isRegular", false);
        }

        // Example: arguments with isRegular=true choose "Regular"; a fragment without arguments
        // shows "Drive" packages.
        if (!isRegular) {
            type = "Drive";
        } else {
            type = "Regular";
        }

        initViews(view);
        return view;
    }

    private void initViews(View view) {

        // The native string is split on colons and only a three-part result is used: parts one and
        // two go through Base.base68 and part three is appended.
        String[] separated = loadPackages().split(":");
        if (separated.length == 3) {
            parameter = Base.base68(separated[0], separated[1]) + separated[2];
        }

        recyclerView = view.findViewById(R.id.itemRecycler);
        // Set up before set_recycler_view and before onResume triggers fetch, as the click
        // callback uses purchase and fetch uses the rest.
        purchase = new DrivePurchase(requireContext());
        loading = new Loading(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());

        set_recycler_view();
    }

    private void set_recycler_view() {
        list = new ArrayList<>();
        // On a click the adapter passes a list and an id to the purchase dialog, which is shown
        // before its details are set.
        adapter = new DriveAdapter(requireContext(), list, new DriveAdapter.OnDriveClick() {
            @Override
            public void OnDrivePurchase(ArrayList<DriveModel> list, int id) {
                purchase.show();
                purchase.details(list, id);
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        // Reverse layout together with stack-from-end lays the list out from the top of the screen
        // in reverse order, so the last list item is drawn at the top.
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
        // Retains up to 13 off-screen item views so they can be reused without binding again.
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here, not in onCreateView, reloads the packages every time the fragment comes
        // back into view.
        fetch();
    }

    /**
     * Replies may carry packages for several operators and types, so an entry is kept only if its
     * type equals type and its operator equals MainActivity.GRAMEENPHONE, ignoring case. Example:
     * with type "Drive", an entry of type "DRIVE" passes the type test, and an entry of type
     * "Regular" does not.
     */
    private void fetch() {
        // Every path below dismisses this loader 1.5 seconds after a response or error.
        loading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "status" or one that cannot be read as a boolean makes
                            // getBoolean throw JSONException, so control moves to the catch block.
                            boolean status = response.getBoolean("status");
                            // If status is false or "data" is missing, neither the list nor the
                            // adapter changes, so the previous rows remain shown.
                            if (status && response.has("data")) {
                                // Emptied only when the reply is good, so rows are replaced on
                                // each resume rather than piling up.
                                list.clear();

                                JSONArray dataArray = response.getJSONArray("data");

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);

                                    DriveModel model = new DriveModel();
                                    // Strict getters are used, so an entry missing any of these
                                    // keys throws and exits the loop through the catch block
                                    // before notifyDataSetChanged runs.
                                    model.setId(dataObject.getInt("id"));
                                    model.setName(dataObject.getString("name"));
                                    model.setDiscount(dataObject.getInt("discount"));
                                    model.setPrice(dataObject.getInt("price"));
                                    model.setValidity(dataObject.getString("validity"));
                                    model.setOperator(dataObject.getString("operator"));
                                    model.setType(dataObject.getString("type"));

                                    // Every entry becomes a model, but only those passing both
                                    // tests go into the list.
                                    if (dataObject.getString("type").equalsIgnoreCase(type) &&
                                        dataObject.getString("operator").equalsIgnoreCase(MainActivity.GRAMEENPHONE)) {
                                        list.add(model);
                                    }
                                }
                                // Called a single time after the loop instead of once per added
                                // item.
                                adapter.notifyDataSetChanged();
                            }

                            new Handler().postDelayed(() -> loading.dismiss(), 1500);

                        } catch (JSONException e) {
                            // A malformed reply ends the wait and is shown as a failure.
                            showErrorMessage("Something went wrong. Please try again.");
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        }
                    }
                }, error -> {
                    // Volley sets networkResponse to null when no HTTP reply came back, as with a
                    // timeout or no connection; the else branch deals with that.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // The body is read as UTF-8 and parsed as JSON; if parsing fails the
                            // defaults remain, and the toast shows "Error: An error occurred.".
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);

                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            if (jsonErrorResponse.has("errors")) {
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                // Only a "session" entry in an "errors" object is taken; other
                                // error keys leave sessionErrorMsg empty.
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("@@@", e.getMessage());
                        }

                        // Session dialog and logout run only while attached; a 401 received after
                        // the fragment detaches takes the generic branch.
                        if (statusCode == 401 && isAdded()) {

                            responseMsg.show();
                            responseMsg.setMessage( errorMsg,  sessionErrorMsg);
                            // isAdded() was true just above, so getActivity() returns the attached
                            // activity here.
                            responseMsg.logout(getActivity(), loading);

                            showErrorMessage(sessionErrorMsg);
                            Log.e("@@@", sessionErrorMsg);

                        } else {
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            // Volley fetches the headers when it sends the request, so the token is read at send
            // time rather than when fetch builds it.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

        // Disables Volley's response cache for this request so each resume asks the server again.
        jsonObjectRequest.setShouldCache(false);

        // requireContext() throws once the fragment is detached; in that case the request is not
        // sent.
        if (isAdded() && getContext() != null) {

            // The app's one queue takes the request, and its cache is cleared right after the
            // request is added.
            RequestQueue requestQueue = Helper.requestQueue(requireContext());
            requestQueue.add(jsonObjectRequest);
            requestQueue.getCache().clear();
        }
    }

    private void showErrorMessage(String msg) {
        // A reply may come after the fragment is detached, when it has no context to show it in.
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Provides the colon-separated string from which initViews builds the request URL; implemented
     * in the library loaded below.
     */
    private native String loadPackages();
    static {
        // Runs at first class initialization, loading the library before any instance can call
        // loadPackages.
        System.loadLibrary("native-lib");
    }
}
