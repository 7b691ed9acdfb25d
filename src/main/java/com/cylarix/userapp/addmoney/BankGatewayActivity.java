/*
 * Lets the user file a manual bank deposit. The bank's id, name and logo arrive as intent extras,
 * and the form collects account name, account number, amount and a 4-digit PIN. An optional
 * payment screenshot is picked from the gallery, then scaled, JPEG-compressed and Base64-encoded
 * on a background task. The request URL is built once in initViews from a string returned by a
 * native method. On submit the fields are checked in order, the PIN is compared with the stored
 * one, and a JSON body is POSTed with a bearer token; replies become toasts, and a 401 is passed
 * to ResponseMsg's show, setMessage and logout.
 */
package com.cylarix.userapp.addmoney;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.utils.Base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BankGatewayActivity extends AppCompatActivity {
    private TextView bankNameTv, docUpload;
    private ImageView bankLogo;
    private EditText accNumberEt, amountEt, pinEt, accNameEt;
    private AppCompatButton submitBtn;
    /**
     * selectedImage holds the Base64 JPEG set by ImageProcessingTask, or null; parameter is the
     * endpoint URL built in initViews.
     */
    private String bankName, getPin, logo, selectedImage, parameter;
    /**
     * Defaults to 0 when the intent has no "id" extra; it is sent as the "id" field of the
     * deposit.
     */
    private int itemId;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;
    private Uri image_uri;

    /**
     * Lets onActivityResult tell the gallery pick apart from other results.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 102;
    static {
        // Runs once when the class is first used, so the library behind bankAddMoneyRequest is
        // loaded before any instance calls it.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_gateway);
        // ManualAddMoney sets these three extras when a gateway row is tapped; name and logo are
        // null if absent.
        itemId = getIntent().getIntExtra("id", 0);
        bankName = getIntent().getStringExtra("name");
        logo = getIntent().getStringExtra("logo");
        initViews();
    }

    private void initViews(){
        // The native string must split on ':' into exactly three parts. The first two go through
        // Base.base68 and the third is appended, giving the URL that proceedToDeposit posts to;
        // with any other part count, parameter keeps its previous value.
        String[] parts = bankAddMoneyRequest().split(":");
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }

        accNumberEt = findViewById(R.id.accountNumberEt);
        amountEt = findViewById(R.id.amountEt);
        accNameEt = findViewById(R.id.accountNameEt);
        pinEt = findViewById(R.id.pinEt);
        docUpload = findViewById(R.id.docUpload);
        bankLogo = findViewById(R.id.bankLogo);
        bankNameTv = findViewById(R.id.bankNameTv);
        submitBtn = findViewById(R.id.submitBtn);

        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);

        bankNameTv.setText(bankName);
        // The logo path from the intent is joined to DashboardFragment.icon with a '/' to form the
        // address Glide loads.
        Glide.with(this).load(DashboardFragment.icon+'/'+logo).into(bankLogo);
        initClicks();
    }
    private void initClicks(){
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        docUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen image comes back through onActivityResult under
                // REQUEST_CODE_PICK_IMAGE.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are trimmed, so a field holding only spaces counts as empty.
                String acName =  accNameEt.getText().toString().trim();
                String acNumber =  accNumberEt.getText().toString().trim();
                String amount =  amountEt.getText().toString().trim();
                String pin =  pinEt.getText().toString().trim();
                int amountValue = 0;
                try {
                    amountValue = Integer.parseInt(amount);
                } catch (NumberFormatException e) {
                    // A decimal or a number beyond int range stays 0, so it is refused below like
                    // an amount under 100.
                }

                // Checks run in this order, and only the first failing field gets an error and
                // focus; for example, an empty name with an amount of 50 shows only the name
                // error.
                if (acName.isEmpty()){
                    accNameEt.setError("Account Holder name is required...");
                    accNameEt.requestFocus();
                }else if (acNumber.isEmpty()){
                    accNumberEt.setError("Account number is required...");
                    accNumberEt.requestFocus();
                } else if (amount.isEmpty() || amountValue < 100){
                    amountEt.setError("Deposit amount must be grater then 100");
                    amountEt.requestFocus();
                }else if (pin.length() != 4){
                    pinEt.setError("Pin must be 4 digits");
                    pinEt.requestFocus();
                }else {
                    Helper.hideKeyboard(BankGatewayActivity.this);

                    // Compares the untrimmed field text with the PIN kept by
                    // SharedPreferenceManager; on a mismatch nothing is sent.
                    if (!pinEt.getText().toString().equalsIgnoreCase(preferenceManager.get_pin())) {
                        Toast.makeText(BankGatewayActivity.this, "Wrong Pin", Toast.LENGTH_SHORT).show();
                        pinEt.setError("Wrong Pin");
                        pinEt.requestFocus();
                    } else {
                        loading.show();
                        // selectedImage is null if no screenshot was picked; while a picked one is
                        // still being encoded the loading dialog keeps the form from being sent.
                        proceedToDeposit(selectedImage, acNumber, amount, itemId, acName);
                    }
                }
            }
        });
    }
    /**
     * Builds the JSON body, posts it to parameter and reports the outcome. The caller shows the
     * loading dialog first, since each reply path here dismisses it.
     */
    private void proceedToDeposit(String selectedImage, String acNumber, String amount, int id, String name) {
        JSONObject requestObject = new JSONObject();

        try {
            requestObject.put("screenshot", selectedImage);
            requestObject.put("acName", name);
            requestObject.put("acNumber", acNumber);
            requestObject.put("amount", amount);
            requestObject.put("id", id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Create a JsonObjectRequest with POST method
        JsonObjectRequest depositRequest = new JsonObjectRequest(Request.Method.POST, parameter, requestObject,
                response -> {
                    try {
                        // getBoolean throws if "status" is missing; the catch below closes the
                        // loading dialog and tells the user.
                        boolean success = response.getBoolean("status");
                        if (success) {
                            String successMessage = response.getString("message");
                            // The form is cleared, the picked screenshot dropped and loading
                            // dismissed one second after a success. The name field is kept.
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                accNumberEt.setText("");
                                amountEt.setText("");
                                docUpload.setText("Payment Screenshot Submit");
                                this.selectedImage = null;
                                pinEt.setText("");
                                Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
                            }, 1000);
                        } else {
                            // The server's "errors" object is only logged; the user sees a generic
                            // message.
                            if (response.has("errors")) {
                                Log.e("@@@", "Res Error: " + response);
                            }
                            loading.dismiss();
                            showErrorMessage("Something went wrong. Please try again.");
                        }
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        loading.dismiss();
                        showErrorMessage("Something went wrong. Please try again.");
                    }
                },
                error -> {
                    // Handle error
                    loading.dismiss();
                    // A networkResponse means the server answered with an error status and a
                    // readable body; without one (for example, a timeout or lost connection), only
                    // Volley's message is shown.
                    if (error.networkResponse != null) {
                        handleNetworkError(error);
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Each deposit call carries the stored auth token as a bearer header.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Each submit goes on the app's one request queue.
        RequestQueue requestQueue = Helper.requestQueue(getApplicationContext());
        requestQueue.add(depositRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null intent only logs, and any screenshot encoded earlier stays in
        // selectedImage.
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            Bitmap bitmap = null;

            if (extras != null) {
                // A bitmap in the "data" extra is taken first; for a gallery pick it is replaced
                // by the full image loaded from the returned URI.
                bitmap = (Bitmap) extras.get("data");
            }

            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                Uri selectedImage = data.getData();
                try {
                    if (selectedImage != null) {
                        Log.d("@@@", "Selected image URI: " + selectedImage.toString());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        } else {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        }
                        // The button text shows the picked file's name so the user sees what is
                        // attached; the success handler resets it.
                        String imageName = getFileName(selectedImage);
                        docUpload.setText(imageName);
                    } else {
                        Log.e("@@@", "selectedImage URI is null");
                    }
                } catch (IOException e) {
                    // If the image cannot be read, bitmap keeps the value from the extras and is
                    // encoded only if that is not null.
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {
                // Encoding runs off the main thread; selectedImage is set only when the task
                // finishes, and the loading dialog covers the form until then.
                loading.show();
                new ImageProcessingTask().execute(bitmap);
            } else {
                Log.e("@@@", "Bitmap is null");
            }
        } else {
            Log.e("@@@", "Result not OK or data is null");
        }
    }

    private String getFileName(Uri uri) {
        String result = null;
        if (uri != null && Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null && uri != null) {
            result = uri.getPath();
            assert result != null;
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result != null ? result : "Unknown";
    }

    // Background task for image processing
    private class ImageProcessingTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            int maxDimension = 1024;
            // Limits the image to 1024 on its longer side before compression, which bounds the
            // size of the Base64 body.
            bitmap = resizeBitmap(bitmap, maxDimension);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 80; Base64.DEFAULT wraps its output, so the encoded string contains
            // line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] bytesOfImage = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(bytesOfImage, Base64.DEFAULT);
        }

        @Override
        protected void onPostExecute(String encodedImage) {
            // Runs on the main thread, where the click handler reads selectedImage; dismissing the
            // dialog then lets the user submit.
            selectedImage = encodedImage;
            loading.dismiss();
        }

        private Bitmap resizeBitmap(Bitmap bitmap, int maxDimension) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Fits the image in a 1024 box and keeps its aspect ratio, enlarging small images as
            // well. For example, 4000x3000 gives a scale of 0.256 and becomes 1024x768, while
            // 500x250 gives 2.048 and becomes 1024x512.
            float scale = Math.min((float) maxDimension / width, (float) maxDimension / height);
            int newWidth = Math.round(width * scale);
            int newHeight = Math.round(height * scale);
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
    }

    /**
     * Reads "message" and "errors.session" from the error body, keeping the defaults if the body
     * is not JSON. A 401 shows the session message through ResponseMsg and calls its logout; any
     * other status shows "Error: " plus the message.
     */
    private void handleNetworkError(VolleyError error) {
        int statusCode = error.networkResponse.statusCode;
        String errorMsg = "An error occurred.", sessionErrorMsg = "";
        try {
            // Uses the platform default charset, which is UTF-8 on Android.
            String jsonString = new String(error.networkResponse.data);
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
        }

        if (statusCode == 401) {
            responseMsg.show();
            responseMsg.setMessage(errorMsg, sessionErrorMsg);
            responseMsg.logout(this, loading);
            showErrorMessage(sessionErrorMsg);
        } else {
            showErrorMessage("Error: " + errorMsg);
        }
    }
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the deposit URL.
     */
    private native String bankAddMoneyRequest();
}
