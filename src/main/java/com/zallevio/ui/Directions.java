package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.alk.sdk.AlkMsg;
import com.alk.sdk.Util;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class Directions extends Activity {

	/**
	 * When true, returning to this activity does not close it.
	 */
	final static boolean dbg = false;
	/**
	 * Counts onResume calls. The first comes from launch, so any later one means the user came
	 * back from CoPilot.
	 */
	private int init = 0;
	
	String destination;
	String fileDirectory;
	String houseNumber;
	String street;
	String city;
	String state;
	String zipcode;
	String message;
	M4Stop destinationStop;
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	
	static int idxTestData = 0;
	final static String[][] testData = {
		{"Conejo Valley Botanic Garden","1259", "N Hendrix Ave", "Thousand Oaks", "ca", "91360","0","0"},
		{"100 EXAMPLE DRIVE","100","EXAMPLE DRIVE","SAMPLETOWN","SC","29000","34.000000","-82.000000","0","0"," ","RT","0","NAME"},
		{"200 SAMPLE CR","200","SAMPLE CR","TESTVILLE","GA","30000","0","0","0","0"," ","RT","0","NAME"},
		{"300 DEMO RD","300","DEMO RD","MOCKTON","GA","30600","33.000000","-83.000000","0","0"," ","RT","0","NAME"},
	};
	final static int numTestData = testData.length;
	
	int lat;
	int lon;
	String cpPackageName = null;

	/**
	 * All three must hold: CoPilot installed, stops loaded and a destination available.
	 */
	public static boolean isCopilotAvailable(Context ctx) {
		return (VApplication.isCopilotInstalled(ctx) && (VStop.vstops != null) && VDestination
				.isAvailable());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destinationStop = null;
		fileDirectory = this.getFilesDir().toString();
		// While the chooser dialog is open, cpPackageName is still null here, so showCoPilot below
		// is skipped; the dialog's choice shows it.
		SetCoPilotPackageName();
		Util.getInstance().cpPackageName = cpPackageName;
		
		// at first time, it must have CoPilot/client packagename
		if (destinationStop == null) {
			
			if (cpPackageName != null) {
				showCoPilot();
			}
			
			startUpMessaging();

		} 
	}


	@Override
	public void onDestroy() {
		// The polling thread and its pending messages end with the screen.
		if (progressThread != null)
			progressThread.interrupt();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		init++;
		if (init > 1 && !dbg) {
			finishCoPilot("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// turn off callbacks whenver we leave it to other app or to home
		AlkMsg.Msg_UpdateOptions(-251657963, false, false, null, 0, this);
	}
	
	private void showCoPilot(){
		Util sdkUtil = Util.getInstance();
		sdkUtil.showCoPilot(this);			
	}

	/**
	 * An empty stored value means no choice has been saved yet. With no matching package nothing
	 * is saved, so the scan repeats on the next start.
	 */
	private void SetCoPilotPackageName() {
		if (cpPackageName == null) {
			// Look to see if the copilot package name is specified in private
			// settings of this appplication.  If so use it.  If not,
			// if there is only one copilot package installed, use it
			// otherwise, ask user which should be used.
			
			// lookup the package name from preferences first time
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			String packageName = settings.getString("CoPilotPackageName", ""); //$NON-NLS-1$
			if (packageName.equals("")) {
				List<String> found = new ArrayList<String>();

				final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0); 
				for (int i = 0; i < packages.size(); i++) {

					if (packages.get(i).packageName != null) {
						// Matching is a case-insensitive substring test on the package name.
						if (packages.get(i).packageName.toLowerCase().contains("copilot")) {
							found.add(packages.get(i).packageName);
						}
					}
				}
				if (found.size() == 1) {
					cpPackageName = found.get(0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("CoPilotPackageName", cpPackageName); //$NON-NLS-1$
					editor.commit();
				} else if (found.size() > 1) {

					// open up a dialog asking which to use
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Select CoPilot to Connect"); 

					final String[] stringArray = new String[found.size()];
					for (int i = 0; i < stringArray.length; i++) {
						stringArray[i] = found.get(i);
					}

					ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
							android.R.layout.select_dialog_item, stringArray);
					builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							cpPackageName = stringArray[which];
							SharedPreferences settings = getPreferences(MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("CoPilotPackageName", cpPackageName); //$NON-NLS-1$
							editor.commit();
							Util.getInstance().cpPackageName = cpPackageName;
							showCoPilot();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else
				cpPackageName = packageName;
		}
	}

	/**
	 * When the SDK's connection status changes, it will call this method
	 * @param event the {@link com.alk.sdk.AlkMsg.ConnEventType Connection event}
	 * @param connectionId the ID of the connection affected
	 * 
	 * This can be run when not in UI thread
	 */
	public void OnConnectionEvent(int event, int connectionId) {
		// event is an ordinal of ConnEventType; an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		final AlkMsg.ConnEventType connectionStatus = AlkMsg.ConnEventType.values()[event];
		
		if (connectionStatus == AlkMsg.ConnEventType.CET_Disconnected) {
			// The SDK may call this off the UI thread, so work is posted to the main-thread
			// handler.
			handler.post(new Runnable() {
				public void run() {
				}
			});
		} else if (connectionStatus == AlkMsg.ConnEventType.CET_Connected) {
			handler.post(new Runnable() {
				public void run() {
					addStopLatLon();
				}
			});
		}
	}


	/**
	 * Perform the initial messaging steps: - Set outselves to receive callbacks
	 * - Setup the gui - establish connection with the copilot
	 */
	private void startUpMessaging() {

		/**
		 * Using the Messaging layer requires that you have loaded the shared
		 * libraries
		 */
		try {
 			// The native library must be loaded before any AlkMsg call.
 			System.loadLibrary("alksdk");
		} catch (UnsatisfiedLinkError ule) {
			showMessage("Shared Library Faied to Load..");
			return;
		}

		/**
		 * If the sdk is being started for first time i.e. first activity, start
		 * up the message layer. Otherwise show the GUI and send the stop right away
		 */

		if (AlkMsg.Msg_HasStarted()>0) {
		    AlkMsg.Msg_ShowGUI(-1,null,0,-1,-1);
			addStopLatLon();
		}
		else {
			// The first argument must match the name of the OnConnectionEvent method above.
			int success = AlkMsg.Msg_StartUp("OnConnectionEvent", null, true, true, true, 0, this);
			if (success<=0) {
				showMessage("Message StartUp Failed.");
				return;
			}
		} 
		// Id 0 is CONNECTION_STATUS_DIALOG; onPrepareDialog starts the polling thread.
		showDialog(0);
	}

	/**
	 * When getDestination returns null, the fields keep their previous values, and lat and lon
	 * start at 0.
	 */
	private void getDestinationData() {
		destinationStop = VDestination.getDestination();
		if (destinationStop != null){
			destination = VDestination.destination;
			houseNumber = VDestination.houseNumber;
			street = VDestination.street;
			city = VDestination.city;
			state = VDestination.state;
			zipcode = VDestination.zipcode;
			// For example "12 Main St,Springfield,CA 90000".
			String stopAddress = houseNumber + " " + street + "," + city + ","
			+ state + " " + zipcode;
			VDestination.getLatLon(stopAddress);
			lat = VDestination.lat;
			lon = VDestination.lon;
		}
		
	}
	
	private void addStopLatLon(){
		getDestinationData();
		
		// Registers OnGenericDataReceived for trip results; onPause turns the same option off.
		AlkMsg.Msg_UpdateOptions(-251657963,true,false,"OnGenericDataReceived",0,this);
		
		// The handle is loaded, filled, sent and then deleted, so it must not be used after
		// Msg_ParserDelete.
		int tripHandle = AlkMsg.Msg_TripLoad(258, 0, -251657596);
		AlkMsg.Msg_TripAddStopWithHouseNum(tripHandle, destination, "", "", "", "", "", "", lat, lon, -251657596, null, null, null, 1);
		//this will send it to the copilot and calculate the route
		AlkMsg.Msg_SendTrip(tripHandle, -1, -1, -251657596);		
		//call trip delete when not used anymore to clean up memory
		AlkMsg.Msg_ParserDelete(tripHandle);			
	}
	
	public void OnGenericDataReceived(int bufNum, int validDataSize) {
		int[] pDataIdentifier = new int[1];
		int[] pulPayload = new int[1];
		/**
		 * Use this to get the data out of the buffer.
		 * Two 32 bit numbers are returned into pDataIdentifier and pulPayload
		 */
		AlkMsg.Msg_GenericDataGet(bufNum, pDataIdentifier, pulPayload);
		// For example "(4,1)" for identifier 4 with payload 1.
		message = "(" + pDataIdentifier[0] + "," + pulPayload[0] + ")";
		/**
		 * Identifier 4 carries the result of the trip; a non-zero payload
		 * means the destination could not be found
		 */
		switch(pDataIdentifier[0]) {
			case 4:
				// A zero payload leaves the activity open until the next onResume closes it.
				if(pulPayload[0] != 0) {
					String errMsg = "Destination not found " + message +":\n";
					finishCoPilot(errMsg);
				}
				break;
			default:
				break;
		}

	}
	
	private void finishCoPilot(String errMsg) {
		Intent i = new Intent();
		i.putExtra("Copilot", errMsg);
		// -1 equals Activity.RESULT_OK. An empty errMsg signals success to the caller.
		setResult(-1, i);
		finish();
	}
	
	private void showMessage(CharSequence string){
		AlertDialog.Builder showMessage = new AlertDialog.Builder(this);
				showMessage.setMessage(string)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				showMessage.show();
	}
	/*
	 *  For busy Status, Check if CoPilot.. is connected or not
	 */
	 final Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	        	// arg1 is the number of attempts left and arg2 the connection flag. The dialog
	        	// stays up while counting down without a connection.
	        	if (msg.arg2 != 1 && msg.arg1 > 0){
	        		String message = String.format("SDK is trying to connect CoPilot..Attempt Pending %d",msg.arg1 ); 
	        		progressDialog.setMessage(message);
	        	} else {
	        		dismissDialog(0);
	        		if (msg.arg1 <= 0) {
	        			showMessage("Conneciton with CoPilot failed...Make sure that CoPilot is running and having SDK license..");
	        		}

	        	}
	        }
	    };
	    
		final static int CONNECTION_STATUS_DIALOG = 0;
		final static int MSG_NOT_CONNECTED=0;
		final static int MSG_CONNECTED=1;
		/**
		 * The loop counts from 60 down to 0, so it sends up to 61 messages about one second apart.
		 */
		final static int MAX_CONNECTION_ATTEMPT=60; //try 60 sec for connection

		@Override
		protected Dialog onCreateDialog(int id) {
			switch (id) {
			case CONNECTION_STATUS_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				return progressDialog;
			default:
				return null;
			}
		}
		
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			switch (id) {
			case CONNECTION_STATUS_DIALOG:
		        // A new polling thread starts each time the dialog is prepared.
		        progressThread = new ProgressThread(handler);
		        progressThread.start();
				break;
			}
		}
		
		 private class ProgressThread extends Thread {
		        // Class for interacting with the main interface thread
		        Handler mHandler;

		        ProgressThread(Handler h) {
		            mHandler = h;
		        }

		        public void run() {      
		        	for (int i=MAX_CONNECTION_ATTEMPT; i>=0; i--){
		        		// Create a message for the main thread
		                Message msg = mHandler.obtainMessage();
		                msg.arg1 = i;
		                msg.arg2 = MSG_NOT_CONNECTED;
		                boolean connected = AlkMsg.Msg_IsConnected() > 0;
		                if (connected) {
		                	msg.arg2 = MSG_CONNECTED;
		                }
		                // Send the message
		                mHandler.sendMessage(msg);
		                // Stops only after the connected message is sent, so the handler can
		                // dismiss the dialog.
		                if (connected) {
		                	break;
		                }
		        		try {
		        			Thread.sleep(1000);
		        		} catch (InterruptedException e) {
		        			break;
		        		}
		        	}
		        }
		    }

}
