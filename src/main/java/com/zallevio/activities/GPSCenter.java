/*
 * Keeps the user on a non-cancellable prompt until the GPS location provider is on. OK opens the
 * system location settings for a result. On return the setting is checked again, and the activity
 * either prompts again or finishes. hasGPSEnabled reads the secure LOCATION_PROVIDERS_ALLOWED
 * setting, a comma-separated provider list, and looks for "gps".
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zallevio.ui.R;

// Prompts the user until GPS location is enabled
public class GPSCenter extends Activity {

    /**
     * Request code that links the settings launch in goSettings to onActivityResult.
     */
    public static final int Enable_GPS = 9999;

    // GPS Checker
    public static boolean hasGPSEnabled(Context context) {
        final String settings = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A missing setting counts as disabled.
        return settings != null && settings.contains("gps");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpscenter);
        popAlert(this);
    }

    //If result returned from system
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result code is ignored and the setting itself is re-read, since the settings screen
        // does not report what the user changed.
        if (requestCode == Enable_GPS) {
            if (!hasGPSEnabled(this)) {
                popAlert(this);
            } else finish();
        }
    }

    public static synchronized void popAlert(Context cont) {
        // The cast requires callers to pass an Activity, which startActivityForResult needs.
        final Activity act = (Activity) cont;
        new AlertDialog.Builder(cont)
                .setTitle(R.string.gps_title)
                .setMessage(R.string.gps_message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goSettings(act);
                    }
                })
                .show();
    }

    private synchronized static void goSettings(Activity act) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The launch happens only if some activity handles the intent; otherwise the dialog closes
        // and nothing reopens it.
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivityForResult(intent, Enable_GPS);
        }
    }
}
