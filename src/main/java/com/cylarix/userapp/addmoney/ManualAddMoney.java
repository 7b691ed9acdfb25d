/*
 * Shows the manual bank gateways the user can deposit through and opens BankGatewayActivity for
 * the tapped one. The list URL is built in initViews from a native string, and fetch runs on every
 * onResume, so returning from a deposit reloads the list. A GET request with a bearer token
 * refills the list the adapter reads and switches between the recycler and a no-data view. Error
 * replies become toasts, and a 401 is passed to ResponseMsg's show, setMessage and logout.
 */
package com.cylarix.userapp.addmoney;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.R;
import com.cylarix.userapp.adapters.BankGatewayAdapter;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.BankGateway;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualAddMoney extends Fragment {
    /**
     * Shared with the adapter and refilled in place, so the adapter keeps the same reference and
     * only needs notifyDataSetChanged.
     */
    private ArrayList<BankGateway> list;
    private BankGatewayAdapter adapter;
    private RecyclerView recyclerView;
    private TextView no_data;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;
    /**
     * The GET endpoint built in initViews; it stays null if the native string does not split into
     * three parts.
     */
    private String parameter;
    static {
        // Loads the library that provides bankGateways before any instance calls it.
        System.loadLibrary("native-lib");
    }
    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public ManualAddMoney() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_add_money, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        // Three ':'-separated parts: the first two go through Base.base68 and the third is
        // appended to form the list URL.
        String[] params = bankGateways().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        recyclerView = view.findViewById(R.id.itemRecyclerView);
        no_data = view.findViewById(R.id.no_data);

        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        setRecyclerView();
    }

    private void setRecyclerView() {
        list = new ArrayList<>();
        // The click callback passes the tapped gateway's logo, name and id as the extras that
        // BankGatewayActivity reads in onCreate.
        adapter = new BankGatewayAdapter(requireContext(), list, model -> {
            Intent intent = new Intent(getContext(), BankGatewayActivity.class)
                    .putExtra("logo", model.getLogo())
                    .putExtra("name", model.getName())
                    .putExtra("id", model.getId());
            startActivity(intent);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 13 off-screen rows bound so that scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Fetching here, not in onCreateView, reloads the list each time the fragment returns to
        // the foreground.
        fetch();
    }

    private void fetch() {
        // Shown before the request; each reply path dismisses it 1.5 seconds later.
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            // A false status leaves the list and views unchanged and only
                            // dismisses the dialog.
                            if (status) {
                                // The list is cleared only when "data" is present; without it the
                                // old rows stay in the list while the recycler is hidden.
                                if (response.has("data")) {
                                    list.clear();  // Clear existing data
                                    JSONArray dataArray = response.getJSONArray("data");

                                    // An empty array shows the no-data view and hides the
                                    // recycler.
                                    if (dataArray.length() > 0) {
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject dataObject = dataArray.getJSONObject(i);
                                            BankGateway model = new BankGateway();

                                            // Every key is read with a strict getter; one missing
                                            // field throws and the catch below closes the dialog
                                            // and tells the user.
                                            model.setId(dataObject.getInt("id"));
                                            model.setName(dataObject.getString("name"));
                                            model.setHolder_name(dataObject.getString("holder_name"));
                                            model.setHolder_number(dataObject.getString("holder_number"));
                                            model.setIbn(dataObject.getString("ibn"));
                                            model.setBranch(dataObject.getString("branch"));
                                            model.setCountry(dataObject.getString("country"));
                                            model.setLogo(dataObject.getString("logo"));

                                            list.add(model);
                                        }
                                        adapter.notifyDataSetChanged();
                                        no_data.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else {
                                        no_data.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                } else {
                                    no_data.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                            // Dismiss loading dialog after a delay
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                        } catch (JSONException e) {
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            showErrorMessage("Something went wrong. Please try again.");
                        }
                    }
                },
                error -> {
                    // With a response body, its "message" and "errors.session" replace the
                    // defaults; a body that is not JSON keeps "An error occurred." and an empty
                    // session message.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.", sessionErrorMsg = "";
                        try {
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

                        // A 401 received after the fragment is detached falls through to the
                        // generic error branch.
                        if (statusCode == 401 && isAdded()) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            // Only while the fragment is attached, so getActivity() is not null.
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
                    // Runs after every error path, with the same 1.5-second delay as on success.
                    new Handler().postDelayed(() -> loading.dismiss(), 1500);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Caching is off and the queue's cache is cleared after adding, so each resume fetches
        // fresh data.
        jsonObjectRequest.setShouldCache(false);
        // The request is queued only while the fragment is attached to a context.
        if (isAdded() && getContext() != null) {
            RequestQueue requestQueue = Helper.requestQueue(requireContext());
            requestQueue.add(jsonObjectRequest);
            requestQueue.getCache().clear();
        }
    }

    private void showErrorMessage(String message) {
        // A reply may come after the fragment is detached, when there is no context to show it.
        if (isAdded() && getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns the colon-separated string that initViews turns into the gateway list URL.
     */
    private native String bankGateways();
}
