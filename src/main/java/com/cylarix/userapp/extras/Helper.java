package com.cylarix.userapp.extras;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared helpers: the app-wide request queue, the keyboard, UTC to Dhaka time conversion and the
 * clipboard.
 */
public class Helper {
    private static RequestQueue requestQueue;

    // The app's one request queue: its worker threads are started once and serve every screen.
    public static RequestQueue requestQueue(Context context) {
        // Created lazily on the first call. It isn't synchronised, so it relies on being called
        // from the main thread only.
        if (requestQueue == null) {
            // Holds the application context, so no activity is kept alive by the static field.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // Method to hide the keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Example: "…T20:15:00" becomes "… 02:15:00" on the next day, since Asia/Dhaka is six hours
     * ahead of UTC. Trailing text after the seconds, such as ".000Z", is ignored by parse.
     */
    public static String convertUtcToBdTime(String utcTime) {
        // UTC time zone
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // Bangladesh time zone (Asia/Dhaka)
        TimeZone bdTimeZone = TimeZone.getTimeZone("Asia/Dhaka");

        // Define the format for the UTC input time, read up to the seconds (the output shows none finer)
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Define the format for output time in Bangladesh time
        SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Set the UTC time zone for the input format
        utcFormat.setTimeZone(utcTimeZone);

        // Set Bangladesh time zone for the output format
        bdFormat.setTimeZone(bdTimeZone);

        try {
            // Parse the UTC time into a Date object
            Date utcDate = utcFormat.parse(utcTime);

            // Format the date into Bangladesh time
            if (utcDate != null) {
                return bdFormat.format(utcDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both a parse error and a null date give "", never null.
        return ""; // Return an empty string in case of error
    }

    public static void copyToClipBoard(Context context, String copyText) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", copyText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, copyText+" \u09a8\u09be\u09ae\u09cd\u09ac\u09be\u09b0 \u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964", Toast.LENGTH_SHORT).show();
    }


}
