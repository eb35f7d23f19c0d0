/*
 * Hands one destination stop to a CoPilot navigation app through the ALK SDK messaging library.
 * onCreate picks which CoPilot package to use (from memory, preferences or the user's choice) and
 * brings it forward. It then loads the native library and either reuses a running connection or
 * starts one, registering OnConnectionEvent by name. On connection, addStopLatLon reads the
 * destination from DestinationManager and sends it as a one-stop trip, and replies come in through
 * OnGenericDataReceived. A spinner fed by ProgressThread through handler tracks connection
 * attempts, and finishCoPilot returns the result.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.alk.sdk.AlkMsg;
import com.alk.sdk.Util;
import com.zallevio.dialogs.ProgressThread;
import com.zallevio.managers.DestinationManager;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.Utils;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Directions extends Activity {
	/**
	 * Static, so a chosen package stays valid for later instances in the same process; it is also
	 * saved in preferences.
	 */
	private static String cpPackageName;
	public M4Stop destinationStop = null;
	public String fileDirectory;
	public String message;
	public String destination;
	public String houseNumber;
	public String street;
	public String city;
	public String state;
	public String zipcode;
	public int lat;
	public int lon;
	/**
	 * Counts onResume calls so the screen can tell the first display from a return.
	 */
	private int resumeCount = 0;
	public static int idxTestData;

	/**
	 * True only when CoPilot is installed, VStop.vstops is non-null and DestinationManager reports
	 * availability.
	 */
	synchronized public static boolean isCopilotAvailable(Context ctx) {
		return (VApplication.isCopilotInstalled(ctx) && 
				((VStop.vstops != null) && DestinationManager.isAvailable()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.fileDirectory = getFilesDir().toString();
		SetCoPilotPackageName();
			
		// Still null when the user has to pick from several packages; the chooser's click handler
		// sets it later.
		Util.getInstance().cpPackageName = cpPackageName;
		
		showCoPilot();
		startUpMessaging();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume follows onCreate; any later one ends the screen with an empty message.
		// Example: create then resume gives 1, and coming back gives 2, which is greater than 1.
		if(++this.resumeCount > 1) {
			finishCoPilot("");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sends the same option code that addStopLatLon uses, here with the first flag false and
		// no callback name.
		AlkMsg.Msg_UpdateOptions(-251657963,
				false, false, null, 0,
				this);
	}

	@Override
	public void onDestroy() {
		// The polling thread and its pending messages end with the screen.
		if (progressThread != null)
			progressThread.interrupt();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private synchronized void showCoPilot() {

		if(cpPackageName == null)
			return;

		Util.getInstance().showCoPilot(this);
	}

	/**
	 * Picks the installed CoPilot package, asking the user when several are found.
	 */
	private synchronized void SetCoPilotPackageName() {
		// Lookup order is the static field, then the saved preference, then installed applications
		// whose package name contains "copilot" in any case. A single match is saved. Several
		// matches open a chooser whose pick is saved and shown at once. With no match the name
		// stays null, so showCoPilot does nothing.
		if(cpPackageName != null)
			return;

		final SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

		String packageName = sharedPref.getString("CoPilotPackageName", "");

		if(!packageName.equals("")) {
			cpPackageName = packageName;

			return;
		}

		int len = 0;

		List<String> packages = new ArrayList<String>();

		List<ApplicationInfo> list = getPackageManager().getInstalledApplications(0);

		for (int i=0; i< list.size(); i++) {
			if(list.get(i).packageName != null) {
				if(list.get(i).packageName.toLowerCase(Locale.getDefault()).contains("copilot")) {
					packages.add(list.get(i).packageName);
				}
			}
		}

		len = packages.size();

		if(len == 1) {
			cpPackageName = packages.get(0);

			Editor editor = sharedPref.edit();
			editor.putString("CoPilotPackageName", cpPackageName);
			// commit() writes synchronously before returning.
			editor.commit();

			return;
		}

		if(len > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select CoPilot to Connect");

			final String[] stringArray = new String[len];

			for (int i = 0; i < len; i++) {
				stringArray[i] = packages.get(i);
			}

			builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, stringArray), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cpPackageName = stringArray[which];

					Editor editor = sharedPref.edit();
					editor.putString("CoPilotPackageName", cpPackageName);
					editor.commit();

					Util.getInstance().cpPackageName = cpPackageName;
					showCoPilot();
				}
			});
			builder.create().show();
		}
	}

	public synchronized void OnConnectionEvent(final int t, final int p)
	{
		// t is used as an ordinal into ConnEventType, so a value outside its range throws. A
		// disconnect posts an empty runnable, while a connect runs addStopLatLon on the main
		// thread through handler.
		Utils.ConnEventType cet = Utils.ConnEventType.values()[t]; 

		if(cet == Utils.ConnEventType.CET_Disconnected)
		{
			this.handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		else if(cet == Utils.ConnEventType.CET_Connected)
		{
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					addStopLatLon();
				}
			});
		}
	}

	private synchronized void startUpMessaging() {

		try {
			System.loadLibrary( "alksdk" );
		} catch( UnsatisfiedLinkError e ) 
		{
			showMessage(R.string.shared_library_failed_to_load);
			return;
		}

		int  state = 0;
		// A positive state means the SDK is already running, so its GUI is shown and the stop sent
		// at once. Otherwise startup is attempted, and a non-positive return stops here with a
		// message.
		state = AlkMsg.Msg_HasStarted();
		if (state > 0) {
			AlkMsg.Msg_ShowGUI( -1, null, 0, -1, -1 );
			addStopLatLon();
		} 
		else
		{
			state = AlkMsg.Msg_StartUp("OnConnectionEvent", null, true, true, true, 0, this);

			if(state <= 0) {
				showMessage(R.string.message_startUp_failed);

				return;
			}
		}

		// Reached on both success paths; this creates the spinner through onCreateDialog, and
		// onPrepareDialog starts ProgressThread.
		showDialog(0);
	}

	private synchronized void getDestinationData() {
		// Address fields are copied from DestinationManager's statics only when a destination
		// exists. lat and lon change only when getLatLon returns true; otherwise they keep their
		// previous values (0 on first use).
		this.destinationStop = DestinationManager.getDestination();
		
		if(this.destinationStop != null) { 
			this.destination = DestinationManager.destination;
			this.houseNumber = DestinationManager.houseNumber;
			this.street = DestinationManager.street;
			this.city = DestinationManager.city;
			this.state = DestinationManager.state;
			this.zipcode = DestinationManager.zipcode;
			
			if(DestinationManager.getLatLon(this.destinationStop)) {
				this.lat = DestinationManager.lat;
				this.lon = DestinationManager.lon;
			}
		}
	}
	
	/**
	 * Sends the current destination to CoPilot as a trip.
	 */
	private synchronized void addStopLatLon() {
		this.getDestinationData();
		AlkMsg.Msg_UpdateOptions(-251657963,
					true, false, "OnGenericDataReceived",
					0, this);

		// The trip handle is created, filled with one stop, sent, and then released with
		// Msg_ParserDelete.
		int tripHandle = AlkMsg.Msg_TripLoad(258, 0, -251657596 );

		AlkMsg.Msg_TripAddStopWithHouseNum(tripHandle, destination, houseNumber, destination, // ? htm, Address Name
				city, state, zipcode, "", 
				lat, lon,
				-251657596 , null, null, null, 1);

		AlkMsg.Msg_SendTrip(tripHandle, -1, -1,
				-251657596 );
		
		AlkMsg.Msg_ParserDelete(tripHandle);
	}

	public synchronized void OnGenericDataReceived(int dataID, int param) {
		int[] int1 = new int[1];
		int[] int2 = new int[1];

		// The one-element arrays act as out parameters for the two reply values.
		AlkMsg.Msg_GenericDataGet(dataID, int1, int2);

		message = "(" + int1[0] + "," + int2[0] + ")";

		// Only a reply whose first value is 4 and second is non-zero counts as failure; for
		// example, (4,2) finishes with the failure text followed by "(4,2):".
		if(int1[0] == 4) {
			if(int2[0] != 0) {
				finishCoPilot(getString(R.string.sending_to_copilot_faild) + message + ":\n");
			}
		}
	}

	private synchronized void finishCoPilot(String message) {
		// The result code is RESULT_OK on every path; callers read the "Copilot" extra, which is
		// empty on the resume path, to tell a failure from a normal return.
		Intent intent = new Intent();
		intent.putExtra("Copilot", message);
		
		setResult(RESULT_OK, intent);
		
		finish();
	}

	private synchronized void showMessage(int strId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strId).setCancelable(true)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	private ProgressDialog progressDialog;
	private ProgressThread progressThread;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		synchronized public void handleMessage(Message msg) {
			// An arg2 of 1, or an arg1 of 0 or less, ends the wait by dismissing the spinner, and
			// an arg1 of 0 or less also reports a failed connection. Otherwise arg1 is the count
			// of pending attempts; for example, arg1 3 with arg2 0 shows "Attempt Pending 3".
			if(msg.arg2 != 1 && msg.arg1 > 0){
				String str = String.format("SDK is trying to connect CoPilot..Attempt Pending %d", msg.arg1);

				progressDialog.setMessage(str);
			}
			else {
				Directions.this.dismissDialog(0);

				if(msg.arg1 <= 0) {
					showMessage(R.string.connection_with_copilot_faild);
				}
			}
		}
	};

	@Override
	synchronized public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only id 0 builds a dialog; any other id returns null.
		if (id == 0) {
			switch(id) {
			case 0: 
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog = progressDialog;
				break;
			}
		}

		return dialog;
	}

	@Override
	synchronized public void onPrepareDialog(int id, Dialog dialog) {
		if(id == 0) {
			// Runs every time dialog 0 is about to show, so each showDialog(0) starts a new
			// ProgressThread that posts to handler; onDestroy interrupts the most recent one.
			progressThread = new ProgressThread(this, handler);

			progressThread.start();
		}
	}
}
