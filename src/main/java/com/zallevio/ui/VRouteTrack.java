/*
 * Wraps the CssRouteTrack engine. It downloads an approved-routes file into VMedia.AppMediaDir,
 * loads it, feeds the stop coordinates to the engine as destinations, and reacts to on-route and
 * off-route events. The engine and the hasDownloaded and hasLoaded flags are static, and one
 * instance is shared through get(). hasDownloaded(ctx) must run first, because it creates the
 * engine and the notification manager. download() and load() do their work on a worker thread and
 * report back through the handler field to the caller's Handler. Off-route events show a dialog
 * and repeat a spoken alert; on-route events remove them.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nornelia.android.routetrack.lib.CssRouteTrack;
import com.nornelia.android.routetrack.lib.CssRouteTrackGPS;
import com.nornelia.android.routetrack.lib.CssRouteTrackListener;
import com.nornelia.android.routetrack.lib.CssRouteTrackPoint;
import com.zallevio.R;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VRouteTrack {
  private static CssRouteTrack cssRouteTrack;
  private static boolean hasDownloaded;
  private static boolean hasLoaded;
  /**
   * A layout resource ID reused as the notification ID, so each route alert replaces the previous
   * one and clearAlert() removes it.
   */
  private static final int Id_RouteTrack = R.layout.login;
  private static final String apprtURI = "http://download.vendor.example/Android/CHKApprovedRoutes.txt";
  private static final String ApprovedRouteFileName = "CHKApprovedRoutes.txt";
  private File approvedRoutesFile = null;
  private static final int iconOnRoute = R.drawable.img_onroute;
  private static final int iconOffRoute = R.drawable.img_offroute;
  private static final String title_OffRoute = "Off Route";
  private static VRouteTrack vRouteTrack;
  
  private NotificationManager notifyMgr;   
  private Timer alertTimer;
  private Dialog alertPanel;

  public static VRouteTrack get() {   	
    if (vRouteTrack == null) {
      vRouteTrack = new VRouteTrack();
	}  
    return vRouteTrack;
  }

  public static void FinishRouteTrack() {
    if (vRouteTrack != null) {
      vRouteTrack.clearAlert();
	}  
  }

  /**
   * Does nothing until the engine exists and VStop.vstops is set; load() calls it once the routes
   * are in.
   */
  public static void InitRouteTrackPoints() {
    if (cssRouteTrack != null && VStop.vstops != null) {
      boolean HasCompleted = false;
      float stoplon = 0, stoplat = 0;
      float fLon, fLat; 
      
      List<CssRouteTrackPoint> Points = new ArrayList<CssRouteTrackPoint>();
      
      int num = VStop.vstops.size();
      for (int ii = 0; ii < num; ii++){
    	M4Stop stop = VStop.vstops.get(ii).stop;
    	stoplat = stop.lat;
    	stoplon = stop.lon;

    	// Each raw value is divided by 1,000,000, so 37774900 becomes 37.7749.
    	fLat = stoplat / 1000000;
    	fLon = stoplon / 1000000; 

    	// Positive longitudes are negated, so 122.4194 becomes -122.4194; negative ones are left
    	// as they are.
    	if (fLon > 0)
          fLon *= -1;
        
    	CssRouteTrackPoint point = new CssRouteTrackPoint(0, 0, 0, fLat, fLon);
        Points.add(point);
    	  
      }
      cssRouteTrack.setDestPoints(Points);
        
      // Tracking mode is switched on here only when the first stop has already been completed;
      // otherwise it is left unchanged.
      if (num > 0) {
    	if ( VStop.vstops.get(0).hasCompleted() )
    		HasCompleted = true;
    		
    	if (HasCompleted)
    	  vRouteTrack.beginTrack();	  
      }

	}
  }

  /**
   * Besides returning the flag, this creates the engine once, refreshes both status flags from the
   * file and the route version, and gets the notification manager; download(), load() and
   * startRouteTrack() all need the engine it creates.
   */
  public boolean hasDownloaded(Context ctx) {
	if(cssRouteTrack == null) {
	  cssRouteTrack = new CssRouteTrack(ctx);
	}  
	initRouteStatus();
	initAlert(ctx);
	return hasDownloaded;
  }

  public boolean hasLoaded() {
    return hasLoaded;
  }

  public void startRouteTrack() {
    if (cssRouteTrack != null) {
      cssRouteTrack.setTheListener(cssRoutetrackListener);//set the listener to receive event callbacks
      cssRouteTrack.start();
      cssRouteTrack.enableRecording(MobilSend.CSS_PhoneNumber, 10000);
    }
  }

  public void beginTrack() {
    if (cssRouteTrack != null) {
      cssRouteTrack.setTrackingMode(true);
    }
  }
  
  public void endTrack() {
	if (cssRouteTrack != null) {
	  cssRouteTrack.setTrackingMode(false);
	}
  }
  
  /**
   * The finally block always posts to handler, so the caller hears back even when the download
   * throws, with arg1 set to 0 unless routes were loaded.
   */
  public void download(Context ctx, Handler callback) {
	  loginHandler = callback;
	  busyBar = new ProgressDialog(ctx); 
	  busyBar.setMessage("Downloading approved routes, please wait..."); 
	  busyBar.setIndeterminate(true); 
	  busyBar.setCancelable(true); 
	  busyBar.show();
	  bgProcess = new Thread(new Runnable() {
		  public void run() {
			  try {
				  download();
				  if (hasDownloaded) {
					  // run on the same thread (don't disturb UI)
					  load();
				  }
			  } catch( Throwable t ) {
				  Log.e("VRouteTrack", "Downloading or loading approved routes failed", t);
			  } finally {
				  handler.sendMessage(handler.obtainMessage());
			  }
		  }
	  });
	  bgProcess.start();
  }
  
  public void load(Context ctx, Handler callback) {
	  loginHandler = callback;
	  busyBar = new ProgressDialog(ctx); 
	  busyBar.setMessage("Loading approved routes, please wait..."); 
	  busyBar.setIndeterminate(true); 
	  busyBar.setCancelable(true); 
	  busyBar.show();
	  
	  bgProcess = new Thread(new Runnable() {
		  public void run() {
			  try {
				  load();
			  } catch( Throwable t ) {
				  Log.e("VRouteTrack", "Loading approved routes failed", t);
			  } finally {
				  handler.sendMessage(handler.obtainMessage());
			  }
		  }
	  });
	  bgProcess.start();
  }
  
  /**
   * Target of the route notification; it finishes as soon as it is created, so tapping the
   * notification shows no screen of its own.
   */
  static class RouteTrack extends Activity {
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);		  
		  finish();
	  }
  }
  
  /**
   * An inner class, so it can clear the outer alertTimer and alertPanel. Runs 0, 1 and 2 speak;
   * run 3 cancels everything, so with the 20000 ms period the panel closes about 60 s after the
   * first alert.
   */
  class AlertTask extends TimerTask {
	  private String msg;
	  private Context ctx;
	  private int count;
	  
	  public AlertTask(Context ictx, final String msg) {
		  ctx = ictx;
		  this.msg = msg;
		  count = 0;
	  }
  
	  @Override
	  public void run() {
		  if (count < 3) {
			  VSpeech.ringspeak(ctx, msg);
		  } else {
			  // after three alerts stop the timer and dismiss the panel
			  this.cancel();
			  if (alertTimer != null) alertTimer.cancel();
			  if (alertPanel != null) alertPanel.dismiss();
			  alertPanel = null;
			  alertTimer = null;
		  }
		  count++;    
	  }
  }
  
  private Thread bgProcess;
  private ProgressDialog busyBar;
  private Handler loginHandler;
  /**
   * A Handler built with no arguments binds to the looper of the thread that creates this
   * instance, so the busy dialog is dismissed there and not on the worker thread.
   */
  private Handler handler = new Handler() {
	  @Override
	  public void handleMessage(Message msg) {
		  if (busyBar != null) {
			  busyBar.dismiss();
			  busyBar = null;
		  }
		  bgProcess = null;
		  Message message = loginHandler.obtainMessage();
		  // arg1 is 1 when routes are loaded, 0 otherwise.
		  message.arg1 = (hasLoaded ? 1 : 0);
		  loginHandler.sendMessage(message);
	  }
  };
  
  /**
   * The file counts as downloaded if it exists. If the profile value "RTV" is present and differs
   * from the engine's route version, both flags are cleared so a fresh download is needed; a null
   * "RTV" skips that check.
   */
  private void initRouteStatus() {
    if (approvedRoutesFile == null) approvedRoutesFile = new File(VMedia.AppMediaDir, ApprovedRouteFileName);

    if (approvedRoutesFile != null && approvedRoutesFile.exists() ) {
      hasDownloaded = true;
      cssRouteTrack.setApprovedRoutesFile(approvedRoutesFile);//set the file with the approved routes (optional)
      String curVersion = cssRouteTrack.getRouteVersion();
      String routeVersion = M4Profile.getData("RTV");
      if (routeVersion != null && ! routeVersion.equals(curVersion)) { 
    	hasDownloaded = false;
    	hasLoaded = false;
      } else {
    	hasLoaded = cssRouteTrack.isRoutesLoaded();
      }
    }
  }

  /**
   * eventType 1 gives the on-route text and icon; every other value gives the off-route ones.
   */
  private void routeAlert(int eventType) {
    String title, info;
    if (eventType == 1) {
      title = "On Route";
      info = "Driving on the approved route";
    } else {
      title = "Off Route";
      info = "Driving Off the approved route";
    }
    int i = (eventType == 1 ) ?  iconOnRoute : iconOffRoute;
    Notification routeTrackAlert = new Notification(i, title, System.currentTimeMillis());
	
	// The PendingIntent to launch our activity if the user selects this notification
	PendingIntent contentIntent = PendingIntent.getActivity(VStop.curActivity, 0,
	        new Intent(VStop.curActivity, RouteTrack.class), PendingIntent.FLAG_UPDATE_CURRENT);
	
	routeTrackAlert.setLatestEventInfo(VStop.curActivity, title, info, contentIntent);
	if (notifyMgr != null) {
	  notifyMgr.notify(Id_RouteTrack, routeTrackAlert);
	}
  }
  
  private void initAlert(Context ctx) {
	if (notifyMgr == null) {
      notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}  
  }
  
  private void clearAlert() {
    if (notifyMgr != null) {
      notifyMgr.cancel(Id_RouteTrack);
	}  
  }
  
  /**
   * Always rebuilds the file at the same path; if an exception is thrown before the engine call
   * returns, hasDownloaded keeps its earlier value.
   */
  private void download() {
    URI uri = null;
    try {
      String strUri = apprtURI;
      if (strUri.length() > 0) {
    	uri = new URI(strUri);
    	approvedRoutesFile = null;
        approvedRoutesFile = new File(VMedia.AppMediaDir, ApprovedRouteFileName);
     	hasDownloaded = cssRouteTrack.download(uri, approvedRoutesFile);
      }
    }
    catch(Exception e) {
      Log.e("VRouteTrack", "Downloading approved routes file failed", e);
    }
  }
  
  private void load() {
	cssRouteTrack.setApprovedRoutesFile(approvedRoutesFile);//set the file with the approved routes (optional)
    // A return of zero or more counts as loaded; only then are the destination points set.
    hasLoaded = (cssRouteTrack.loadApprovedRoutes() >= 0);
    if (hasLoaded) InitRouteTrackPoints();
  }
  
  // event type 1: on route, 2: off route
  private CssRouteTrackListener cssRoutetrackListener = new CssRouteTrackListener() {
	// Event types other than 1 and 2 are ignored; both handled types report the change and send a
	// GPS update at once.
	public void onStatusChange(int eventType, int eventTime, CssRouteTrackGPS thefix) {
	  if (eventType == 1) {
		MobilSend.CSS_LocMgr.setOnRoute();
		MobilSend.CSS_SendGPSThread.SendGPSNow();
	    routeAlert(eventType);
	    deleteAlertPanel();
	  } else if (eventType == 2) {
  	    MobilSend.CSS_LocMgr.setOffRoute();
	    MobilSend.CSS_SendGPSThread.SendGPSNow();
		routeAlert(eventType);
		popAlertPanel();
      }		
	}
  };
  
  /**
   * Does nothing without a current activity, and exceptions are swallowed. The timer starts now
   * with a 20000 ms period, so the first spoken alert is immediate; the OK button stops only the
   * repeats.
   */
  private void popAlertPanel() {
	try {
	  if (VStop.curActivity != null) {  	
		alertPanel = new AlertDialog.Builder(VStop.curActivity)
			.setTitle("Off Route")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage("You are not driving on the approved route.")
	        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	             if (alertTimer != null) alertTimer.cancel();
	             alertTimer = null;
	           } })
	        .show();

	    alertTimer = new Timer();
	    AlertTask task = new AlertTask(VStop.curActivity, "You are not driving on the approved route");
	    alertTimer.schedule(task, new Date(), 20000);
	  }
	} catch(Exception e) {
	}
  }
  
  /**
   * Clears both references so the next off-route event starts a new panel and timer.
   */
  private void deleteAlertPanel() {
    if (alertPanel != null) alertPanel.dismiss();
    if (alertTimer != null) alertTimer.cancel();
    alertPanel = null;
    alertTimer = null;
  }
}
