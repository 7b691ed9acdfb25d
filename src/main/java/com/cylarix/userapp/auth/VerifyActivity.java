package com.cylarix.userapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.R;
import com.cylarix.userapp.extras.Helper;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.utils.Base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTP check for a phone number received from the previous screen; on success it opens
 * ChangePasswordActivity with the same number.
 */
public class VerifyActivity extends AppCompatActivity {
    private EditText pinOne, pinTwo, pinThree, pinFour;
    private String parameter, number, getOTP;
    private Button verifyBtn;
    private Loading loading;
    private ResponseMsg responseMsg;

    static {
        System.loadLibrary("native-lib");
    }
    private native String verify();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        // Same three-part layout as the other screens; parameter stays null if the split gives
        // anything else.
        String[] urlParts = verify().split(":");
        if (urlParts.length == 3) {

            parameter = Base.base68(urlParts[0], urlParts[1]) + urlParts[2];
        }

        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        verifyBtn = findViewById(R.id.verifyBtn);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);

        findViewById(R.id.backBtn).setOnClickListener(v->{
            finish();
        });

        //get intent data from previous activity
        // This may be null if the caller did not pass "number"; it is forwarded to the request as
        // is.
        number = getIntent().getStringExtra("number");

        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        // The fourth box is its own "next" so focus stays there after the last digit.
        setupTextWatchers(pinFour, pinFour, pinThree);

        //call click views method
        clickViews();
    }

    //click views method
    private void clickViews(){

        verifyBtn.setOnClickListener(view->{
            // getOTP is null until a box gets a character and then always holds what the four boxes
            // show, so anything short of four digits is refused here.
            if(getOTP==null || getOTP.length()!=4){
                Toast.makeText(this, "Enter 4 digit OTP", Toast.LENGTH_SHORT).show();
            }else{
                Helper.hideKeyboard(this);
                loading.show();
                proceedToVerify(getOTP, number);
            }
        });
    }

    //proceed to verify method
    private void proceedToVerify(String otp,String number){
        JSONObject object = new JSONObject();
        try {
            object.put("phone",number);
            object.put("otp",otp);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest verifyRequest = new JsonObjectRequest(Request.Method.POST, parameter, object, response -> {
            try {
                boolean status = response.getBoolean("status");
                // "data" is read before status is checked, so a response without it goes to the
                // catch, which dismisses the dialog and shows a message.
                JSONObject data = response.getJSONObject("data");
                if(status){
                    String successMessage = data.getString("success");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    // Clearing the boxes fires their watchers with length 0, which leaves focus
                    // unchanged and empties getOTP.
                    new Handler().postDelayed(()->{
                        Toast.makeText(this,successMessage,Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, ChangePasswordActivity.class).putExtra("number",number));
                    },1500);
                }else {
                    String errorMessage = data.getString("error");
                    new Handler().postDelayed(()-> Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show(),1500);

                }

                new Handler().postDelayed(()->loading.dismiss(),1500);
            } catch (JSONException e1) {
                Log.e("@@@", "Error1: " + e1.getMessage());
                new Handler().postDelayed(()->loading.dismiss(),1500);
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            showErrorMessage("Network error: " + error.getMessage());
            new Handler().postDelayed(() -> loading.dismiss(), 1500);

        });

        RequestQueue verifyQueue = Helper.requestQueue(this);
        verifyQueue.add(verifyRequest);
    }

    //show error msg method
    private void showErrorMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //set up text watchers
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length()==1){
                    nextEditText.requestFocus();
                }
                // getOTP is rebuilt on every change of any box, so it always reflects all four.
                getOTP = pinOne.getText().toString() + pinTwo.getText().toString()
                    + pinThree.getText().toString() + pinFour.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        currentEditText.setOnKeyListener((view, keyCode, event) -> {
            if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }
}
