/*
 * Shows a fixed about text and four contact cards built from constant ids, and makes no network
 * request. Each card opens its link on tap. Messenger and Telegram show a long toast when no app
 * opens the link, WhatsApp shows a short toast, and YouTube tries the YouTube app first and falls
 * back to any app that can view the link.
 */
package com.cylarix.userapp.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.cylarix.userapp.R;

public class DevActivity extends AppCompatActivity {
    /**
     * These constants fill the same link patterns that Complain fills from the server.
     */
    private final String fb = "100000000000000";
    private final String tg = "example_support_agent";
    /**
     * Combined with "+88" below, this gives phone=+8801700000000.
     */
    private final String wp = "01700000000";
    private final String youtube = "exampledevchannel";
    /**
     * Each part but the last ends with a space, so the words stay apart across the joins.
     */
    private final String about = "WELLCOME SAMPLE STUDIOWEB AND ANDROID DEVELOPER " +
            "CONTACT FOR BUY ANY TYPE TELECOM APP " +
            "LOW PRICE " +
            "CONTACT FOR CLICK";

    private CardView wpCardLay, msCardLay, tgCardLay, youtubeCardLay;
    private TextView aboutTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev);
        wpCardLay = findViewById(R.id.wpCardLay);
        msCardLay = findViewById(R.id.msCardLay);
        tgCardLay = findViewById(R.id.tgCardLay);
        youtubeCardLay = findViewById(R.id.youtubeCardLay);
        aboutTv = findViewById(R.id.aboutTv);

        // The text is set once in onCreate, since it never changes.
        aboutTv.setText(about);
        msCardLay.setOnClickListener(view -> {
            // Needs an app that handles the messenger scheme; if none does, the catch below shows
            // a toast.
            Uri uri = Uri.parse("fb-messenger://user/" + fb);
            Intent toMessenger = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(toMessenger);
            }catch (ActivityNotFoundException e){
                Toast.makeText(this, "Please Install Facebook Messenger", Toast.LENGTH_LONG).show();
            }
        });

        tgCardLay.setOnClickListener(view -> {
            try {
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                // An https link, so a browser can open it as well as the Telegram app.
                telegramIntent.setData(Uri.parse("https://t.me/" + tg));
                startActivity(telegramIntent);
            }catch (ActivityNotFoundException e){
                Toast.makeText(DevActivity.this, "Please Install Telegram", Toast.LENGTH_LONG).show();
            }
        });

        wpCardLay.setOnClickListener(view -> {
            try {
                // "+88" is put in front of the number to form the phone parameter.
                Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=+88" + wp);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(DevActivity.this, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        });

        youtubeCardLay.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.youtube.com/@"+youtube);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);


            // Check if YouTube app is installed
            intent.setPackage("com.google.android.youtube");
            // A null result means the YouTube app cannot handle the link, so the unpinned intent
            // below is used instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // YouTube app is available
                startActivity(intent);
            } else {
                // YouTube app is not available, open in a browser
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Any app that handles the link may open it.
                startActivity(webIntent);
            }
        });
    }
}
