/*
 * Runs the account screen: it loads the signed-in user's name, phone, email and picture, lets the
 * user edit these and pick a new photo, and changes the password and PIN. At creation, initViews
 * binds the views and builds four endpoint URLs from strings returned by native methods. It then
 * calls fetch and wires the buttons, so the URL fields and the loader exist before any request is
 * sent. Each button checks its fields locally, shows the shared Loading dialog and posts a JSON
 * body through Volley with a bearer token read from SharedPreferenceManager; the callbacks close
 * the loader and report through toasts or field errors. A captured or picked photo is shown at
 * once, then downsized and Base64-encoded off the main thread into selectedImage, which the next
 * profile update sends.
 */
package com.cylarix.userapp.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    private ImageView uploadProfile;
    private EditText nameEt, phoneEt, emailEt, oldPasswordEt, newPasswordEt, confirmPasswordEt, oldPinEt, newPinEt, confirmPinEt;
    private Button updateBtn,updatePasswordBtn, updatePinBtn;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    /**
     * Endpoint URLs for loading the profile, updating it, changing the PIN and changing the
     * password, in that order; each stays null when its native string does not split into exactly
     * three parts.
     */
    private String parameter,  updateParameter, pinParameter, passwordParameter;
    /**
     * Request codes that onActivityResult compares to tell a camera capture from a gallery pick;
     * any other code leaves the bitmap null and does nothing.
     */
    private static final int CAMERA_REQUEST = 101;
    private static final int GALLERY_REQUEST = 102;
    /**
     * Base64 JPEG of the last processed photo, written on the main thread by
     * ImageProcessingTask.onPostExecute; null until the first encoding finishes, and kept across
     * updates until a new photo replaces it.
     */
    private String selectedImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // All setup, including the first profile fetch, happens here, so a recreated activity
        // fetches again.
        initViews();
    }

    private void initViews() {
        uploadProfile = findViewById(R.id.uploadProfile);
        nameEt = findViewById(R.id.nameEt);
        phoneEt = findViewById(R.id.phoneEt);
        emailEt = findViewById(R.id.emailEt);
        updateBtn = findViewById(R.id.updateBtn);

        oldPasswordEt = findViewById(R.id.oldPasswordEt);
        newPasswordEt = findViewById(R.id.newPasswordEt);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);

        oldPinEt = findViewById(R.id.oldPinEt);
        newPinEt = findViewById(R.id.newPinEt);
        confirmPinEt = findViewById(R.id.confirmPinEt);
        updatePasswordBtn = findViewById(R.id.updatePasswordBtn);
        updatePinBtn = findViewById(R.id.updatePinBtn);

        // These helpers must exist before fetch runs below, since fetch shows the loader at once
        // and its request reads the auth token for the header.
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // Endpoint URLs are assembled from three colon-separated parts provided by the native library
        String[] profile = loadProfile().split(":");
        if (profile.length == 3) {
            // Shape example: a native string "a:b:c" gives parts a, b and c; the first two go
            // through Base.base68 and c is appended unchanged. A string with two or four parts
            // skips the assignment.
            parameter = Base.base68(profile[0], profile[1]) + profile[2];
        }

        String[] update = updateData().split(":");
        if (update.length == 3) {
            updateParameter = Base.base68(update[0], update[1]) + update[2];
        }

        String[] pin = changePin().split(":");
        if (pin.length == 3) {
            pinParameter = Base.base68(pin[0], pin[1]) + pin[2];
        }

        String[] password = changePassword().split(":");
        if (password.length == 3) {
            passwordParameter = Base.base68(password[0], password[1]) + password[2];
        }

        // fetch needs parameter, so it runs only after the four URLs are assembled; the listeners
        // are attached afterwards.
        fetch();
        clickViews();
    }

    private void clickViews(){
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        uploadProfile.setOnClickListener(v -> showImagePickerDialog());

        // Checks run in the order name, phone, email and stop at the first empty field, which gets
        // the error and focus; only a fully filled form shows the loader and sends. Email is
        // checked only for being empty.
        updateBtn.setOnClickListener(v -> {
              String name = nameEt.getText().toString().trim();
              String phone = phoneEt.getText().toString().trim();
              String email = emailEt.getText().toString().trim();

              if (name.isEmpty()) {
                   nameEt.setError("Name is required");
                   nameEt.requestFocus();
              } else if (phone.isEmpty()) {
                   phoneEt.setError("Phone number is required");
                   phoneEt.requestFocus();
              } else if (email.isEmpty()) {
                   emailEt.setError("Enter your valid email");
                   emailEt.requestFocus();
              } else {
                   Helper.hideKeyboard(this);
                   loading.show();
                   // selectedImage is read at the tap, so a photo whose encoding has not finished
                   // yet is not part of this request.
                   proceedToUpdate(selectedImage, name, email, phone);
              }
        });

        updatePinBtn.setOnClickListener(view -> {
             String oldPin = oldPinEt.getText().toString().trim();
             String newPin = newPinEt.getText().toString().trim();
             String confirmPin = confirmPinEt.getText().toString().trim();

             if (oldPin.isEmpty()){
                 oldPinEt.setError("Old pin is required");
                 oldPinEt.requestFocus();
             } else if (newPin.length() != 4) {
                 newPinEt.setError("New pin must be 4 digits");
                 newPinEt.requestFocus();
             } else if (!confirmPin.equalsIgnoreCase(newPin)){
                 confirmPinEt.setError("Confirm pin doesn't matched");
                 confirmPinEt.requestFocus();
             } else {
                 Helper.hideKeyboard(this);
                 loading.show();
                 // confirmPin is sent as the new PIN; at this point it matches newPin.
                 proceedToChangePin(oldPin, confirmPin);
             }
        });

        updatePasswordBtn.setOnClickListener(view -> {
             String oldPassword = oldPasswordEt.getText().toString().trim();
             String newPassword = newPasswordEt.getText().toString().trim();
             String confirmPassword = confirmPasswordEt.getText().toString().trim();

             if (oldPassword.isEmpty()){
                 oldPasswordEt.setError("Old password is required");
                 oldPasswordEt.requestFocus();
             } else if (newPassword.length() < 6) {
                 newPasswordEt.setError("New password must be at least 6 characters");
                 newPasswordEt.requestFocus();
             } else if (!confirmPassword.equals(newPassword)){
                 confirmPasswordEt.setError("Confirm password doesn't matched");
                 confirmPasswordEt.requestFocus();
             } else {
                 Helper.hideKeyboard(this);
                 loading.show();
                 proceedToChangePassword(oldPassword, confirmPassword);
             }
        });
    }

    /**
     * Posts the old and new password with the bearer token. On a reply, a "message" key is toasted
     * and clears the three fields; otherwise an "errors" value is set on the old-password field
     * and toasted. A reply with neither key only closes the loader.
     */
    private void proceedToChangePassword(String oldPassword, String confirmPassword) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("oldPassword", oldPassword);
            requestObject.put("newPassword", confirmPassword);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RequestQueue requestQueue = Helper.requestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, passwordParameter, requestObject, response -> {
            try {
                // Scheduled before the body is read, so the loader closes 1.8 seconds later
                // whichever key the reply holds.
                new Handler().postDelayed(() -> loading.dismiss(), 1800);
                if (response.has("message")) {
                    String successMessage = response.getString("message");
                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();
                    oldPasswordEt.setText("");
                    newPasswordEt.setText("");
                    confirmPasswordEt.setText("");
                } else if (response.has("errors")) {
                    // getString turns a non-string value, such as a nested object, into its JSON
                    // text, so the field shows that text.
                    String errorMsg = response.getString("errors");
                    oldPasswordEt.requestFocus();
                    oldPasswordEt.setError(errorMsg);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                loading.dismiss();
            }
        }, error -> {
            // Volley sends transport failures and non-2xx statuses here; the server's body is not
            // read, only a generic toast is shown.
            loading.dismiss();
            Log.e("@@@", "Error2: " + error.toString());
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read when Volley asks for headers while sending, not when this
                // method is called.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Works like proceedToChangePassword for the PIN fields: the same 1.8-second loader close and
     * the same "message" or "errors" handling, posted to pinParameter.
     */
    private void proceedToChangePin(String oldPin, String confirmPin) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("oldPin", oldPin);
            requestObject.put("newPin", confirmPin);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RequestQueue requestQueue = Helper.requestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, pinParameter, requestObject, response -> {
            try {
                new Handler().postDelayed(() -> loading.dismiss(), 1800);
                if (response.has("message")) {
                    String successMessage = response.getString("message");
                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();
                    oldPinEt.setText("");
                    newPinEt.setText("");
                    confirmPinEt.setText("");
                } else if (response.has("errors")) {
                    String errorMsg = response.getString("errors");
                    oldPinEt.requestFocus();
                    oldPinEt.setError(errorMsg);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                loading.dismiss();
            }
        }, error -> {
            loading.dismiss();
            Log.e("@@@", "Error2: " + error.toString());
            Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the profile fields as JSON to updateParameter. When selectedImage is null,
     * JSONObject.put removes the "profile" key, so the body carries only name, email and phone.
     */
    private void proceedToUpdate(String selectedImage, String name, String email, String phone) {

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("profile", selectedImage);
            requestObject.put("name", name);
            requestObject.put("email", email);
            requestObject.put("phone", phone);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest updateRequest = new JsonObjectRequest(Request.Method.POST, updateParameter, requestObject,
                response -> {
                    try {
                        // A response without a "status" key throws here; the catch logs it and
                        // ends the wait with a message.
                        boolean success = response.getBoolean("status");
                        // On success the loader closes after one second and fetch reloads the form
                        // from the server, which shows the loader again for its own request.
                        if (success) {
                            String successMessage = response.getString("message");
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                fetch();
                                Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
                            }, 1000);
                        } else if (response.has("errors")) {
                            // If "errors" holds something other than a JSON object, getJSONObject
                            // throws and the catch below closes the loader with a generic message.
                            handleErrors(response);
                            Log.e("@@@", "Res Error: " + response);
                        } else {
                            // A false status with no "errors" key closes the loader at once and
                            // shows a generic message.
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
                    loading.dismiss();
                    Log.e("@@@", "Error2: " + error.toString());
                    Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        Helper.requestQueue(getApplicationContext()).add(updateRequest);
    }

    /**
     * Maps each known key of the "errors" object to its field: name, email and phone go to their
     * EditTexts, profile only to toasts. Each value must be a JSON array, or getJSONArray throws
     * to the caller's catch. Example: {"email":["taken"]} sets "taken" on emailEt and toasts it.
     */
    private void handleErrors(JSONObject response) throws JSONException {
        JSONObject errors = response.getJSONObject("errors");

        if (errors.has("name")) {
            JSONArray nameErrors = errors.getJSONArray("name");
            showValidationError(nameErrors, nameEt);
        }
        if (errors.has("email")) {
            JSONArray emailErrors = errors.getJSONArray("email");
            showValidationError(emailErrors, emailEt);
        }
        if (errors.has("phone")) {
            JSONArray phoneErrors = errors.getJSONArray("phone");
            showValidationError(phoneErrors, phoneEt);
        }
        if (errors.has("profile")) {
            JSONArray profErrors = errors.getJSONArray("profile");
            showValidationImageError(profErrors);
        }
    }

    /**
     * Toasts each message in order, then closes the loader once.
     */
    private void showValidationImageError(JSONArray errorArray) throws JSONException {
        for (int i = 0; i < errorArray.length(); i++) {
            String errorMessage = errorArray.getString(i);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        loading.dismiss();
    }

    /**
     * Each message is set on the field in turn, so the field keeps only the last one while every
     * message is toasted.
     */
    private void showValidationError(JSONArray errorArray, EditText editText) throws JSONException {
        for (int i = 0; i < errorArray.length(); i++) {
            String errorMessage = errorArray.getString(i);
            editText.setError(errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        // Always dismisses the loader after the loop, so an empty array still clears it;
        // when several error keys are present, dismiss runs once per key.
        loading.dismiss();
    }

    /**
     * Item indexes 0 and 1 follow the order of options, so reordering the array changes which
     * action runs.
     */
    private void showImagePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose an option");

        String[] options = {"Take Photo", "Choose from Gallery"};
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                openCamera();
            } else if (which == 1) {
                openGallery();
            }
        });
        builder.show();
    }

    private void openCamera() {
        // Without an output URI the camera app returns its picture as a small bitmap in the "data"
        // extra, which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a result with no Intent ends here and leaves the current image and
        // selectedImage unchanged.
        if (resultCode != RESULT_OK || data == null) return;

        Bitmap bitmap = null;
        if (requestCode == CAMERA_REQUEST) {
            Bundle extras = data.getExtras();
            bitmap = (Bitmap) extras.get("data");
        } else if (requestCode == GALLERY_REQUEST) {
            Uri imageUri = data.getData();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            uploadProfile.setImageBitmap(bitmap);
            // The preview is set at once; encoding runs on a background thread and reaches
            // selectedImage only when onPostExecute runs.
            new ImageProcessingTask().execute(bitmap);
        }
    }

    /**
     * Downsizes, JPEG-compresses and Base64-encodes one bitmap off the main thread; only the first
     * argument is used.
     */
    private class ImageProcessingTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            int maxDimension = 1024;
            bitmap = resizeBitmap(bitmap, maxDimension);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 80 on the 0 to 100 scale; the JPEG bytes are written into the in-memory
            // stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] bytesOfImage = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT breaks its output into lines with newlines, so the string sent to the
            // server contains line breaks.
            return Base64.encodeToString(bytesOfImage, Base64.DEFAULT);
        }

        @Override
        protected void onPostExecute(String encodedImage) {
            selectedImage = encodedImage;
        }
    }

    /**
     * Scales so the longer side becomes maxDimension, keeping the aspect ratio, and enlarges small
     * images too. Example: 4000x3000 gives scale min(0.256, 0.341) = 0.256, so 1024x768; 500x400
     * gives scale 2.048, so 1024x819.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scale = Math.min(((float) maxDimension / width), ((float) maxDimension / height));
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Loads the profile with a GET to parameter and fills the form. A false status leaves the
     * fields as they are; the picture URL joins DashboardFragment.icon and the returned file name
     * with a slash, and Glide shows the placeholder until the image loads.
     */
    private void fetch() {

        // Every path in the callbacks below dismisses this loader after 1.5 seconds.
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            JSONObject data = response.getJSONObject("data");

                            nameEt.setText(data.getString("name"));
                            phoneEt.setText(data.getString("phone"));
                            emailEt.setText(data.getString("email"));

                            Glide.with(this)
                                    .load(DashboardFragment.icon + "/" + data.getString("profile"))
                                    .placeholder(R.drawable.boy)
                                    .into(uploadProfile);
                        }
                        new Handler().postDelayed(() -> {
                            loading.dismiss();
                        }, 1500);
                    } catch (JSONException e) {
                        // A malformed success response ends the wait with a message.
                        showErrorMessage("Something went wrong. Please try again.");
                        new Handler().postDelayed(() -> loading.dismiss(), 1500);
                    }
                },
                error -> {
                    // Only an error that carries a server response has a status code and body to
                    // read; timeouts and connection failures take the else branch.
                    if (error.networkResponse != null) {
                        handleNetworkError(error);
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    }, 1500);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Caching is off for this request and the queue's cache is cleared after adding it, so a
        // reload after an update asks the server instead of reusing an earlier reply.
        jsonObjectRequest.setShouldCache(false);
        // The app's one queue takes the call, as in the other request methods.
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    /**
     * Reads the server's JSON error body for a "message" and an errors.session text. If the body
     * is not JSON, the defaults stay: "An error occurred." and an empty session text. A 401 hands
     * both to ResponseMsg and its logout along with the loader; any other status toasts the
     * message with an "Error: " prefix.
     */
    private void handleNetworkError(VolleyError error) {
        int statusCode = error.networkResponse.statusCode;
        String errorMsg = "An error occurred.";
        String sessionErrorMsg = "";

        try {
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android.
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
     * Each native method returns a colon-separated string that initViews reads once; none is
     * called anywhere else in this class.
     */
    private native String loadProfile();
    private native String updateData();
    private native String changePin();
    private native String changePassword();
    static {
        // The static block runs when the class is initialised, so the library is loaded before
        // initViews calls any native method; if it cannot be loaded, System.loadLibrary throws and
        // the activity cannot start.
        System.loadLibrary("native-lib");
    }

}
