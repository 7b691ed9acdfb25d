/*
 * Shows a list of gateway entries fetched from a server and opens the deposit form for the entry
 * the user taps. onCreateView builds the endpoint URL from the native string, binds the views and
 * helpers, and hands an empty list to the adapter. onResume then calls fetch each time the
 * fragment comes to the foreground; fetch sends an authorized GET and refills that same list in
 * place. The adapter and the response callback share one list object, so it is cleared and
 * refilled, never replaced. A tap copies the entry's number to the clipboard and starts
 * AddmoneyActivity with the entry's logo, name and id.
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
import com.cylarix.userapp.R;
import com.cylarix.userapp.adapters.MobileGatewayAdapter;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.MobileGateway;
import com.cylarix.userapp.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoney extends Fragment {
    static {
        // Loads native-lib when the class is first used, before any instance calls mobileGateways
        // from initViews. If the library were not loaded, that native call would throw
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    private RecyclerView recyclerView;
    private TextView no_data;
    private ArrayList<MobileGateway> list;
    private MobileGatewayAdapter adapter;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    /**
     * Set once in initViews and then used as the URL of every fetch.
     */
    private String parameter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_money, container, false);

        initViews(v);

        return v;
    }

    private void initViews(View v) {
        // The endpoint URL is assembled from the parts supplied by the native library
        String[] parts = mobileGateways().split(":");
        // Only a three-part string is used. Base.base68 combines the first two parts, and the
        // third part is appended unchanged.
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        recyclerView = v.findViewById(R.id.itemRecyclerView);
        no_data = v.findViewById(R.id.no_data);

        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        responseMsg = new ResponseMsg(requireContext());

        setRecyclerView();

    }

    private void setRecyclerView() {
        list = new ArrayList<>();
        // The list passed here is the same object that fetch clears and fills, so
        // notifyDataSetChanged there is enough to redraw the rows. The click callback copies the
        // tapped entry's number first. It then opens AddmoneyActivity, which reads the "logo",
        // "name" and "id" extras under these same keys in onCreate.
        adapter = new MobileGatewayAdapter(requireContext(), list, model ->{
            Helper.copyToClipBoard(requireContext(), model.getNumber());

            startActivity(new Intent(getContext(), AddmoneyActivity.class)
                            .putExtra("logo", model.getLogo())
                            .putExtra("name", model.getName())
                            .putExtra("id", model.getId())
                    );
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching here rather than in onCreateView reloads the list each time the fragment
        // returns, for example after the user comes back from AddmoneyActivity.
        fetch();
    }

    private void fetch() {

        // The dialog is shown before the request is built. Each reply path below closes it about
        // 1.5 seconds later: a parsed reply, a JSONException, or a Volley error.
        loading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {

                            // A false status leaves the list and both views as they were, and the
                            // code only goes on to close the dialog.
                            boolean status = jsonObject.getBoolean("status");

                            if (status) {

                                // A reply without "data" and a reply with an empty "data" array
                                // both show the no-data text and hide the list. The list is
                                // cleared only when "data" is present.
                                if(jsonObject.has("data")) {

                                    list.clear();

                                    JSONArray data = jsonObject.getJSONArray("data");

                                    if (data.length() > 0) {

                                        for (int i=0; i<data.length(); i++) {
                                            // getInt and getString throw JSONException if any of
                                            // the five fields is missing or cannot be converted,
                                            // which sends the whole reply to the catch below.
                                            JSONObject object = data.getJSONObject(i);
                                            MobileGateway model = new MobileGateway();

                                            model.setId( object.getInt("id") );
                                            model.setName( object.getString("name") );
                                            model.setNumber( object.getString("number") );
                                            model.setSending_type( object.getString("sending_type") );
                                            model.setLogo( object.getString("logo") );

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

                            // This sits outside the status check, so it runs after every parsed
                            // reply, true or false.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);

                        } catch (JSONException e) {
                            // A missing or mistyped field skips the dismiss above, so the dialog is
                            // closed here and the user is told.
                            new Handler().postDelayed(() -> loading.dismiss(), 1500);
                            showErrorMessage("Something went wrong. Please try again.");
                        }



                    }
                }, error -> {

                    String errorMsg = "An error occurred.";
                    String errorSession = "";

                    // With Volley, a null networkResponse means no HTTP reply arrived at all, for
                    // example after a timeout or with no connection. In that case only Volley's
                    // own message is shown.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;

                        try {
                            // The error body is read as JSON with an optional "message" and an
                            // optional "errors.session". For example,
                            // {"message":"Unauthenticated","errors":{"session":"expired"}} gives
                            // errorMsg "Unauthenticated" and errorSession "expired". A body that
                            // is not JSON keeps the default text and an empty session.
                            String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(responseBody);
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);

                            if (jsonErrorResponse.has("errors")) {
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");

                                if (errors.has("session")) {
                                    errorSession = errors.getString("session");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("@@@", e.getMessage());
                        }

                        // Only a 401 that arrives while the fragment is attached opens the
                        // ResponseMsg dialog and starts the logout. A 401 after detaching falls to
                        // the else branch, where showErrorMessage shows nothing and only the log
                        // line remains.
                        if (statusCode == 401 && isAdded()) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, errorSession);
                            responseMsg.logout(getActivity(), loading);
                            showErrorMessage(errorSession);
                            Log.e("@@@", errorSession);
                        } else {
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
                    }

                    new Handler().postDelayed(() -> loading.dismiss(), 1500);

                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // preferences at send time, not when the request is built.
                params.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        if (isAdded() && getContext() != null){

            // The app's one queue takes each fetch, and its cache is cleared. Together with
            // setShouldCache(false), every resume gets fresh data.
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
     * Implemented in native-lib. It returns the colon-separated string that initViews splits into
     * three parts.
     */
    private native String mobileGateways();

}
