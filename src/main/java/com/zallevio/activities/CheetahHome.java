/*
 * Launch screen that walks the user through a fixed chain of permission requests before letting
 * them continue. onCreate first requests any missing entry of allPerms, and
 * onRequestPermissionsResult continues to the overlay step once those are granted. On API 23 and
 * up, the overlay settings screen returns through onActivityResult, and only then is background
 * location requested, whose answer re-enters onRequestPermissionsResult. Denials lead to dialogs
 * that open the app's settings page. Tapping Start or a logo re-checks permissions and camera,
 * then opens Warning and finishes; isUserExit decides whether finish also flags the whole
 * application to end.
 */
package com.zallevio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.ui.Warning;
import com.zallevio.utils.Events;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheetahHome extends Activity {

	/**
	 * Checked at launch and on every Start tap; background location is deliberately absent here
	 * because it is requested on its own at the end of the chain.
	 */
	private static final String[] allPerms = new String[] 
	{
		Manifest.permission.ACCESS_FINE_LOCATION ,
		Manifest.permission.ACCESS_COARSE_LOCATION	,
		Manifest.permission.CAMERA 	,
		Manifest.permission.READ_PHONE_STATE ,	         
		Manifest.permission.READ_PHONE_NUMBERS,
		Manifest.permission.BLUETOOTH_CONNECT
	};

	/**
	 * Request code for the batch request of allPerms; the result callback tells requests apart by
	 * the first permission's name, not by this code.
	 */
	private static final int PERMISSIONS_REQUEST = 210;
	/**
	 * Comes back to onActivityResult when the user leaves the system overlay-permission screen.
	 */
	private static final int CODE_OVERLAY_SETTINGS_PERMISSION = 212;
	/**
	 * Request code for the lone background-location request; its result is recognised in
	 * onRequestPermissionsResult by permission name.
	 */
	private static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 220;

	/**
	 * Shared by the app-details settings screen and the camera-only request in doStart;
	 * onActivityResult takes no action for it.
	 */
	private static final int CODE_OPEN_SETTINGS_PERMISSION = 100;

	private static boolean askedForWriteSettings = false;

	private Thread bgProcess;
	private boolean isUserExit = false; // when true, finish() ends the application
	/**
	 * Set by the waiting thread once 3000 ms have passed since tFrom.
	 */
	private boolean ready = false;
	/**
	 * Start time in milliseconds, written by waiting() and read by its thread.
	 */
	private long tFrom;
	/////////////////////////////////////////////
	private boolean checkPermissions(String pPerm) {
		//
		// permissions that do not exist on older OS versions count as granted
		//
		if (ContextCompat.checkSelfPermission(this, pPerm) != PackageManager.PERMISSION_GRANTED) 
		{
			// A denied permission still counts as granted when the running API level predates it,
			// so missingPermissions never asks for it; for example, BLUETOOTH_CONNECT on API 30
			// returns true.
			int v = Build.VERSION.SDK_INT;
			if((pPerm.equals(Manifest.permission.READ_PHONE_NUMBERS)) 
			|| (pPerm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
			{
				if(v < Build.VERSION_CODES.O) return true; // permission does not exist before API 26
			}
			if(pPerm.equals(Manifest.permission.BLUETOOTH_CONNECT))
			{
				if(v < Build.VERSION_CODES.S) return true; // permission does not exist before API 31
			}
			
			return false;
		}
		return true; // now it is OK
	}
	/////////////////////////////////////////////
	private String[] missingPermissions() {
		// Collects, in allPerms order, each permission that checkPermissions reports as missing;
		// callers treat an empty array as nothing to request.
		int len = allPerms.length;
		ArrayList<String> perms = new ArrayList<String>();
		for (int i = 0; i < len; i++) 
		{
			if (checkPermissions(allPerms[i]) == false) 
			{
				perms.add(allPerms[i]);
			}
		}
		
		String[] nPerms = new String[perms.size()];
		nPerms = perms.toArray(nPerms);

		return nPerms;
	}
	/////////////////////////////////////////////
	private boolean permissionGranted(final @NonNull String[] permissions, final @NonNull int[] grantResults) {
		// Starts true and turns false on any real denial, but keeps looping so every denied
		// permission gets logged. A denial is ignored for permissions that do not exist on this
		// API level: READ_PHONE_NUMBERS below 26, ACCESS_BACKGROUND_LOCATION below 29,
		// BLUETOOTH_CONNECT below 31. An empty grantResults array yields true.
		boolean allowed = true;
		int v = Build.VERSION.SDK_INT;
		for(int i = 0; i < grantResults.length; i++) 
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				if(v < Build.VERSION_CODES.O)
				{
					if(permissions[i].equals(Manifest.permission.READ_PHONE_NUMBERS)) 
						continue;
				}
				if(v < Build.VERSION_CODES.Q)
				{
					if(permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) 
						continue;
				}
				if(v < Build.VERSION_CODES.S)
				{
					if(permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT)) 
						continue;
				}

				Log.e("CheetahHome", "Failed to get grant results for " + permissions[i]);
				allowed=false;
		    }
		}
		return allowed;
	}
	/////////////////////////////////////////////
    private Handler handler = new Handler();

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// On API 23+, when the system write-settings permission is held, each return to the screen
		// starts the app and launches the waiting thread. If beginApp fails, a toast is shown and
		// finish is called, but waiting() is still called afterwards.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (Settings.System.canWrite(this) == true) 
			{
				if (VApplication.beginApp(this) == false) 
				{
					Toast.makeText(this, R.string.error_exitapp, Toast.LENGTH_LONG).show();
					super.finish();
				}
				this.waiting();
			}
		}
	} 
	///////////////////////////////////////////
	private boolean isAppIsInBackground(Context context) {
		// Assumes background until a foreground process lists this app's package. Above API 20 it
		// scans the running processes; on older versions it compares the package of the top
		// activity in the most recent task.
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		} else {
			// Asks for at most one task; get(0) expects the list to be non-empty.
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				isInBackground = false;
			}
		}
    	
    	return isInBackground;
	}
	///////////////////////////////////////////
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Two requests share this callback and are told apart by the first permission name. A
		// background-location result ends the chain and only shows a dialog on denial. Any other
		// result moves on to the overlay step if granted, or explains the missing permissions if
		// not. The camera-only request from doStart also lands in that second branch.
		if (permissions != null && permissions.length > 0 && permissions[0] != null && permissions[0].contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			if (!permissionGranted(permissions, grantResults)) {
				showLocationPermissionDialog();
			}
		}
		else if (permissionGranted(permissions, grantResults))
		{

			checkForWritePermissions();
		}
		else 
		{
			showPermissionDialog();
		}
	}

	private void showLocationPermissionDialog() {
		// Accepting opens the app's settings page; deny only closes the dialog and nothing else
		// follows.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.loc_permissions_are_missing)
	           .setCancelable(true)
	           .setPositiveButton(R.string.btn_set, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   allowPermission();
	               }
	           })
	           .setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
        AlertDialog alert = builder.create();
        alert.show();
	}
	//////////////////////////////////////////
	private void showPermissionDialog()
	{
		// Same pattern as the location dialog, used when the first batch or the camera request is
		// refused.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.some_permissions_are_missing)
	           .setCancelable(true)
	           .setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   allowPermission();// open app settings page for accepting permission
	               }
	           })
	            .setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
        AlertDialog alert = builder.create();
        alert.show();
	}
	//////////////////////////////////////////
	synchronized private void allowPermission()
	{
		// The settings screen returns under CODE_OPEN_SETTINGS_PERMISSION, which onActivityResult
		// ignores, so grants made there are noticed the next time doStart calls
		// missingPermissions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.setData(Uri.parse("package:" + getPackageName()));
	        startActivityForResult(intent, CODE_OPEN_SETTINGS_PERMISSION);
		}
	}
	//////////////////////////////////////////
	synchronized private void checkForBackgroundLocPerm() { //call this after running thru other perms!
		// Starts the app before asking; the answer arrives in the first branch of
		// onRequestPermissionsResult.
		VApplication.beginApp(this);
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
				REQUEST_BACKGROUND_LOCATION_PERMISSION); // onRequestPermissionsResult() will get called after we do this 
	}

	synchronized private void checkForWritePermissions() {
		checkDrawOverlayPermission(); //ask user for permission this special way: check doc for ACTION_MANAGE_OVERLAY_PERMISSION

	}

	//////////////////////////////////////////
	synchronized private void checkDrawOverlayPermission() {
		/** check if we already  have permission to draw over other apps */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without overlay rights, it opens the system screen for this package and waits for
			// onActivityResult; with them, it goes straight to background location. Below API 23
			// the chain stops here.
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, CODE_OVERLAY_SETTINGS_PERMISSION);
			} else {
				checkForBackgroundLocPerm();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Overlay rights are read again on return instead of relying on resultCode; if they
			// are still missing, the screen shows a toast and closes.
			if (requestCode == CODE_OVERLAY_SETTINGS_PERMISSION) { //we are returning from checkDrawOverlayPermission
				/** check if we already  have permission to draw over other apps */
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(this, R.string.error_exitapp_missingperm, Toast.LENGTH_LONG).show();
					super.finish();
				} else { //permission granted! now ask user for location permission
					checkForBackgroundLocPerm();
				}
			} 
		}
	}
	
	///////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // Registers this activity so that onEvent receives DownloadNewRoute events on the main
        // thread.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        
		// Starts the permission chain; when nothing from allPerms is missing, it goes directly to
		// the overlay and background-location steps.
		String[] perms = missingPermissions();

		if(perms.length > 0) { 
			ActivityCompat.requestPermissions(this, perms, PERMISSIONS_REQUEST) ; //triggers onRequestPermissionsResult() when finished; 
		} else {
			checkForWritePermissions(); //extra steps to check overlay draw and background location
		}

        // finish() does not return from onCreate, so the layout below is still built after a
        // failed start.
        if (VApplication.beginApp(this) == false) 
        {
    		Toast.makeText(this, R.string.error_exitapp, Toast.LENGTH_LONG).show();
			super.finish();
        }
			
		OnClickListener listener = new OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		        doStart();
		    }
		};

		// The client layout with a logo is used only when a client type is set, the flash flag is
		// off and a logo path exists; every other case falls back to the default layout.
		if (M4Profile.hasClientType() && !M4Flag.isFlash()) 
		{
			String uri = VMediaManger.getLogo();
			if (uri != null) 
			{
	            setContentView(R.layout.cheetah_home_client);

	            ImageView clientImg = (ImageView) findViewById(R.id.ImageView02);
	            clientImg.setOnClickListener(listener);
	            clientImg.setImageDrawable(Drawable.createFromPath(uri));
			} 
			else
				setContentView(R.layout.cheetah_home);
		}
		else
		    setContentView(R.layout.cheetah_home);

		// Either layout may lack these views, hence the null checks; each view that exists
		// triggers doStart.
		Button btn = (Button) findViewById(R.id.Login_button);
        ImageView imgView = (ImageView) findViewById(R.id.ImageView03);
		if(btn != null)
		    btn.setOnClickListener(listener);

		if(imgView != null)
		    imgView.setOnClickListener(listener);

		// Same write-settings gate as onResume; since onResume follows onCreate, both run this
		// block on a fresh launch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
		    if (Settings.System.canWrite(this) == true)
		    {
				if (VApplication.beginApp(this) == false)
				{
					Toast.makeText(this, R.string.error_exitapp, Toast.LENGTH_LONG).show();
					super.finish();
				}
				this.waiting();
			}
		}
		
		if (! isTaskRoot()) 
		{
		    // Android launched another instance of the root activity into an existing task
		    //so just quietly finish and go away, dropping the user back into the activity
		    //at the top of the stack (ie: the last state of this task)
		    Intent intent = getIntent();
		    String intentAction = intent.getAction();
		    if ( intent.hasCategory(Intent.CATEGORY_LAUNCHER)  &&
		        intentAction != null && 
		        intentAction.equals(Intent.ACTION_MAIN) ) 
		    {
		        finish();
		    }
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Events.DownloadNewRoute event) {
		// Acts only when no foreground process holds this package. Clearing the package leaves the
		// launcher intent unrestricted, and SINGLE_TOP avoids stacking a second copy when that
		// activity is already on top.
		if (isAppIsInBackground(getApplicationContext())){
			Intent launchIntent = getPackageManager()
					.getLaunchIntentForPackage("com.zallevio.ui");
			if (launchIntent != null) {
				launchIntent.setPackage(null);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(launchIntent);
			}
		}

	}

	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	// "Start" button 
	synchronized private void doStart() 
	{
		// Asks again for anything still missing. When all of allPerms pass, camera is checked
		// directly with the platform; only then does Warning open and this screen finish.
		String[] perms = missingPermissions();
		if(perms.length > 0) { 
			ActivityCompat.requestPermissions(this, perms, PERMISSIONS_REQUEST) ; 
		} else {
			if(ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) { //check if CAMERA is still denied
				ActivityCompat.requestPermissions(this, 
						new String[] {Manifest.permission.CAMERA},
						CODE_OPEN_SETTINGS_PERMISSION);
			} else {
				if (bgProcess != null)
					bgProcess = null;
				
		        startActivity(new Intent(this, Warning.class));
		        isUserExit = false; // go in Warning 
				// isUserExit is cleared before finish() reads it, so leaving for Warning does not
				// end the application.
				finish(); 
			}
		}
	}

	/**
	 * Waits in a background thread, then posts a message to the handler.
	 */
	synchronized private void waiting()
	{
		// The thread measures elapsed time from this timestamp.
		this.tFrom = (new java.util.Date()).getTime();

		this.bgProcess = new Thread(new Runnable() {
		    public void run() 
		    {
		    	try 
		    	{
		    		// The loop exits at once while isUserExit is false; otherwise it spins until
		    		// ready. In both cases, finally posts one empty message to handler, which has
		    		// no callback or handleMessage override here.
		    		while (ready == false) 
		    		{
		    			if (isUserExit == false)
		    	            break;

		    			java.util.Date date = new java.util.Date();

		    			long t = date.getTime();

		    			// Example: tFrom of 10000 and t of 13000 differ by 3000, so ready becomes
		    			// true and the loop ends.
		    			ready = (t - tFrom) >= 3000;
		    		}
		    	} 
		    	catch (Exception e) {}
		    	finally
		    	{
		            handler.sendMessage(handler.obtainMessage());
		    	}
		    }
		});
		
		bgProcess.start();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Runs after super.finish(); it only raises the application-wide end flag when the user is
		// exiting rather than moving on to Warning.
		if (this.isUserExit == true)
			VApplication.toEndApplication = true;
	}

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    // isFinishing separates a real close from a destroy caused by a configuration change, so
	    // endApp runs only on a real close.
	    if (isFinishing() )
	    {
	    	// Finishing, do some clean up
			VApplication.endApp();	    	
	    } 
	}	
}
