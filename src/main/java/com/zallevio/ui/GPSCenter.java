/*
 * Holds the user on a GPS prompt until the device allows the gps location provider. Creating the
 * activity shows a non-cancelable alert whose OK opens the system location settings for result; on
 * return, a still-disabled provider brings the alert back and an enabled one finishes the
 * activity. hasGPSEnabled reads the allowed-providers secure setting and checks it for "gps".
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class GPSCenter extends Activity
{
	/**
	 * Request code used by goSettings so onActivityResult can tell the return from the settings
	 * screen apart.
	 */
	public final static int Enable_GPS = 9999;

	/**
	 * Returns false when the setting is absent (null) as well as when it lacks gps.
	 */
	public static boolean hasGPSEnabled(Context ctx) {
		String gpsSettings = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return (gpsSettings != null && gpsSettings.contains("gps"));
	}

    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.gpscenter);

      popAlert(this);

    } // onCreate


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Enable_GPS:
			if (!hasGPSEnabled(this)) {
				// keep asking until GPS is turned on
				popAlert(this);
			} else {
				this.finish();
			}
			break;
		default:
			break;
		}
	}



    /**
     * Pop Alert asking the user to enable GPS in the location settings
     * @param ctx
     */
    public static void popAlert(final Context ctx) {
    	// The cast requires an Activity, because goSettings starts the settings screen for result
    	// on it.
    	final Activity act = (Activity)ctx;
		new AlertDialog.Builder(ctx)
 			.setTitle(R.string.gps_title)
 			.setMessage(R.string.gps_message)
 			.setCancelable(false)
 			.setIcon(android.R.drawable.ic_dialog_alert)
 			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int which) {
					goSettings(act);
 				}
 			})
 			.show();
    }

    private static void goSettings(Activity act) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Launches only if some activity handles the settings action; otherwise the OK tap closes
		// the alert and nothing else happens.
		if (intent.resolveActivity(act.getPackageManager()) != null) {
			act.startActivityForResult(intent, Enable_GPS);
		}
    }



} // Activity
