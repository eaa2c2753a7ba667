/*
 * Activity that promotes a newer app. The store badge opens its store listing, and the close
 * button opens a confirmation offering to download or to stop showing the notice. Both of those
 * choices set the "appUpdateNotice" preference to true and finish; dismissing the confirmation any
 * other way leaves the activity open.
 */
package net.ixsaza.pi3.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

public class UpdateNotice  extends AppCompatActivity implements View.OnClickListener {

    ImageButton closeBtn;
    ImageView getItOnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_notice);

        closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        getItOnPlay = (ImageView) findViewById(R.id.getItOnPlay);

        closeBtn.setOnClickListener(this);
        getItOnPlay.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Both views got this activity as their click listener in onCreate, so the view id tells
        // them apart.
        switch (v.getId()){

            case R.id.closeBtn:
                showAgain();

                break;

            case R.id.getItOnPlay:

                openApp();

                break;

        }
    }

    /**
     * Confirmation shown from the close button; each of its two buttons ends the activity.
     */
    public void showAgain() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String message="Are you sure you don't want to upgrade to the " +
                "new Pocket Informant version? You will still have access to " +
                "this app you are currently using.";
        alertDialogBuilder.setMessage(message);

        // Go to the Play Store when download button clicked
        alertDialogBuilder.setPositiveButton("Download new app",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        openApp();
                    }
                });

        alertDialogBuilder.setNegativeButton("Don\u2019t show me again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Records the same flag that openApp sets, without opening the store.
                Prefs.getInstance(getApplicationContext()).setBoolean("appUpdateNotice", true);

                finish();
                return;

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public void openApp() {

        // The flag is written before the store launch, so it is recorded whichever URL ends up
        // opening.
        Prefs.getInstance(getApplicationContext()).setBoolean("appUpdateNotice", true);


        try {
            // The market scheme opens the Play Store app; if no activity handles it,
            // ActivityNotFoundException falls back to the web listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pocketinformant")));
        } catch (ActivityNotFoundException e1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pocketinformant")));
        }

        finish();
    }

}
