/*
 * Non-cancelable message dialog with a title, a message and an OK button whose action is chosen
 * after it is shown. normalOk and exitOk just close it. logout closes it, shows a loading dialog
 * and after 1.5 seconds sends the user to the login screen with stored preferences wiped. Its
 * views are bound in onCreate, which the first show() runs, so show() must come before setMessage
 * or any OK setter.
 */
package com.cylarix.userapp.extras;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cylarix.userapp.R;
import com.cylarix.userapp.auth.LoginActivity;

import java.util.Objects;

public class ResponseMsg extends Dialog {
    private DialogCallback callback;
    private TextView okBtn,msgTv,titleTv;
    private ImageView closeBtn;
    private SharedPreferenceManager preferenceManager;
    public ResponseMsg(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.response_dialog);
        preferenceManager=new SharedPreferenceManager(getContext());
        closeBtn=findViewById(R.id.closeBtn);
        msgTv= findViewById(R.id.msgTv);
        titleTv= findViewById(R.id.titleTv);
        okBtn=findViewById(R.id.okBtn);

        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        // Only the OK button can close it, since back press and outside taps are ignored.
        setCancelable(false);
    }

    public void setMessage(String title,String msg){
        msgTv.setText(msg);
        titleTv.setText(title);
    }

    public void normalOk(){
        // Each OK setter replaces any listener set before it, so the last one called decides what
        // OK does.
        okBtn.setOnClickListener(v -> {
            dismiss();
        });
    }

    private void logoutUser(Activity activity,Loading loading) {
        Intent intent=new Intent(getContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(intent);
        // Clearing preferences drops the saved token and PIN, so later requests carry an empty
        // Bearer token.
        preferenceManager.clearData();
        activity.finish();
        loading.dismiss();
    }
    // Interface for dialog callbacks
    public interface DialogCallback {
        void onExitConfirmed();
    }
    public void exitOk(){
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    public void logout(Activity activity, Loading loading){
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.show();
                dismiss();
                new Handler().postDelayed(() -> {
                    logoutUser(activity,loading);
                },  1500);
            }
        });

    }
}
