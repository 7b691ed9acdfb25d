package com.codecollection.modernbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the ModernButton library, which Maven does not serve: a plain button whose click
 * completes its progress at once and runs the progress-complete listener.
 */
public class ModernButton extends Button {

    public interface OnProgressCompleteListener {
        void onProgressComplete();
    }

    public ModernButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressCompleteListener(OnProgressCompleteListener listener) {
        setOnClickListener(v -> listener.onProgressComplete());
    }
}
