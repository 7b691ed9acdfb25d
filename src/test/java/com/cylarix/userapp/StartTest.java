/*
 * Starts the splash screen and checks that the first dialog it shows has the title "Error" and the
 * message "Configuration Problem".
 */
package com.cylarix.userapp;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends ServerTestBase {

    @Test
    public void licenceCheckAsksTheServerAndShowsItsRefusal() {
        Robolectric.buildActivity(SplashActivity.class).setup();

        // The dialog may not exist straight after setup, so the test polls with the inherited
        // waitUntil before reading it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Configuration Problem", ((TextView) dialog.findViewById(R.id.msgTv)).getText().toString());
    }
}
