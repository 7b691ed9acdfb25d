/*
 * Dialog that confirms the purchase of one package: it shows the user's balance, name and picture,
 * the chosen package and its price, and on confirmation posts the purchase to the server. The
 * first show() runs onCreate, which builds both URLs from native strings, binds the views and
 * starts the profile fetch. details() must come after that, to fill in the package and remember
 * its id and final amount. The confirm button checks the number and PIN, hides this dialog, shows
 * the loading dialog and calls proceedToBuyPackage, which sends those remembered values.
 */
package com.cylarix.userapp.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.cylarix.userapp.R;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.model.DriveModel;
import com.cylarix.userapp.utils.Base;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivePurchase extends Dialog {
    private TextView amountTv,offerNameTv,mainBalanceTv,nameTv;
    private CircleImageView profileImage;
    private Loading loading;
    private EditText numberEt,pinEt;
    private Button confirmButton;
    /**
     * Price after discount, set by details and sent as the purchase amount.
     */
    private double finalAmount;
    /**
     * Id of the package passed to details; sent as package_id.
     */
    private int packageId;
    /**
     * URL for the profile request made by the three-argument data method.
     */
    private String parameter;
    private SharedPreferenceManager preferenceManager;
    /**
     * URL that the purchase is posted to.
     */
    private String buyParameter;
    public DrivePurchase(@NonNull Context context) {
        super(context);
    }
    static {
        // Loads the native library that supplies data() and drivePurchase().
        System.loadLibrary("native-lib");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_purchase_layout);

        // Initialize the parameter
        String[] parts = data().split(":");
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        String[] buyParts = drivePurchase().split(":");
        if (buyParts.length == 3) {
            buyParameter = Base.base68(buyParts[0], buyParts[1]) + buyParts[2];
        }

        // Initialize SharedPreferenceManager
        preferenceManager = new SharedPreferenceManager(getContext());
        findViewById(R.id.closeBtn).setOnClickListener(view -> dismiss());

        amountTv=findViewById(R.id.amountTv);
        offerNameTv=findViewById(R.id.offer_name_tv);
        mainBalanceTv=findViewById(R.id.mainBalanceTv);
        nameTv=findViewById(R.id.nameTv);
        profileImage=findViewById(R.id.profileImg);

        loading=new Loading(getContext());
        numberEt=findViewById(R.id.numberEt);
        pinEt=findViewById(R.id.pinEt);
        confirmButton=findViewById(R.id.confirmBtn);
        // Starts the profile request now; its reply fills in the balance, greeting and picture
        // whenever it arrives.
        data(mainBalanceTv,nameTv,profileImage);
        clickViews();
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        // Width is 90% of the screen (a 1080 px screen gives 972 px); height wraps the content.
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        // Back press and outside taps do not close it, so only the close and confirm buttons do.
        setCancelable(false);
    }

    private void clickViews() {
        // Checks run in order and stop at the first failure: number length 11, PIN length 4, then
        // a case-insensitive match with the PIN saved in preferences. The dialog is dismissed and
        // the purchase sent only when all three pass.
        confirmButton.setOnClickListener(view -> {
            String number=numberEt.getText().toString();
            String pin=pinEt.getText().toString();
            if(number.length()!=11){
                numberEt.setError("Number must be 11 digits");
                numberEt.requestFocus();
            }
            else if(pin.length()!=4){
                pinEt.setError("Pin must be 4 digits");
                pinEt.requestFocus();
            }
            else if(!(preferenceManager.get_pin()).equalsIgnoreCase(pin)){
                pinEt.setError("You entered wrong pin");
                pinEt.requestFocus();
            }else{
                // The number is read here and passed on; packageId comes from the last details
                // call.
                dismiss();loading.show();
                proceedToBuyPackage(number,packageId);
            }
        });
    }
    private void proceedToBuyPackage(String number, int packageId) {
        // Request body holds package_id, number and amount, where amount is finalAmount.
        JSONObject object=new JSONObject();
        try {
            object.put("package_id",packageId);
            object.put("number",number);
            object.put("amount",finalAmount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        JsonObjectRequest purchaseRequest = new JsonObjectRequest(
                Request.Method.POST,
                buyParameter,
                object,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");
                        // On success the inputs are cleared so the next purchase starts empty; the
                        // server message is toasted after the same 1.5-second delay that dismisses
                        // the loading dialog.
                        if (status) {
                            String message=response.getString("message");
                            numberEt.setText("");pinEt.setText("");
                            new Handler().postDelayed(() ->{loading.dismiss();
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();}, 1500);
                        } else {
                            // On failure the "errors" value is shown as text; getString turns a
                            // non-string value into its text form.
                            String message=response.getString("errors");
                            new Handler().postDelayed(() ->{loading.dismiss();
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();}, 1500);
                        }
                    } catch (JSONException e) {
                        Log.e("@@@","Error1: " + e.getMessage());
                        loading.dismiss();
                        Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {loading.dismiss(); Log.e("@@@","Error2: " + error.toString());
                    Toast.makeText(getContext(), "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Uses the app-wide queue from Helper, so the request keeps running after this dialog is
        // dismissed.
        RequestQueue queue = Helper.requestQueue(getContext());
        queue.add(purchaseRequest);
    }

    private void data(TextView mainBalanceTv, TextView nameTv, CircleImageView profileImage) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");

                            // With a false status the views keep their layout defaults.
                            if (status) {
                                JSONObject data = response.getJSONObject("data");
                                // Balance is shown as a double, so 250 appears as "250.0".
                                mainBalanceTv.setText(""+data.getDouble("balance"));
                                nameTv.setText("\uD83D\uDC4B Hello, "+data.getString("name"));
                                // The picture URL is DashboardFragment.icon, a slash, then the
                                // profile file name; the placeholder shows until the image loads.
                                Glide.with(getContext())
                                        .load(DashboardFragment.icon+"/"+data.getString("profile"))
                                        .placeholder(R.drawable.boy)
                                        .into(profileImage);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle network error
                        Toast.makeText(getContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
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
        // Caching is off and the shared cache is cleared after queuing, so the profile is read
        // fresh from the server.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(getContext());
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    /**
     * Must be called after show(), when onCreate has bound amountTv and offerNameTv. Example:
     * price 100 and discount 15 give finalAmount 85.0, shown as "85.0"; with discount 0 the amount
     * is the price itself.
     */
    public void details(ArrayList<DriveModel> list, int position) {
        DriveModel item=list.get(position);
        packageId=item.getId();
        if(item.getDiscount()!=0){
            finalAmount=item.getPrice()-item.getDiscount();
            amountTv.setText(""+finalAmount);
        }else{
            finalAmount=item.getPrice();
            amountTv.setText(""+finalAmount);
        }
        // The title joins name, operator and type with spaces and ends with " Package".
        offerNameTv.setText(item.getName()+" "+item.getOperator()+" "+item.getType()+" Package");
    }
    /**
     * Supplies the colon-separated string for the profile URL; it is separate from the
     * three-argument data method that sends the request.
     */
    private native String data();
    /**
     * Supplies the colon-separated string for the purchase URL.
     */
    private native String drivePurchase();
}
