package com.cylarix.userapp.extras;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cylarix.userapp.R;

/** A progress dialog that the user can't cancel; the screens show it while a request runs. */
public class Loading extends Dialog {
    public Loading(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        // Back and outside taps can't close the dialog, so the caller must dismiss() it on every
        // outcome.
        setCancelable(false);
    }
}
