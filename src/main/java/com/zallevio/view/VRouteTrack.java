/*
 * Keeps one shared route tracker and reports whether the driver is on the approved route.
 * hasDownloaded(ctx) creates the tracker and checks the local approved-routes file, so it must run
 * before download, load or tracking. download and load do their work on a worker thread behind a
 * busy dialog, then tell the caller's Handler the result. Once routes load, each stop becomes a
 * destination point. On-route and off-route events from the tracker update the location manager,
 * send GPS at once, post a status notification and, when off route, show a dialog and repeat a
 * spoken warning.
 */
package com.zallevio.view;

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
import com.zallevio.comm.MobilSend;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//
// Route Track View
// 
//
public class VRouteTrack 
{
	
	/**
	 * Used as the notification id both when posting and when cancelling, so each new route status
	 * replaces the last one.
	 */
	private static final int Id_RouteTrack = R.layout.login;
	private static final int iconOnRoute = R.drawable.img_onroute;
	private static final int iconOffRoute = R.drawable.img_offroute;
	private static final String title_OffRoute = "Off Route";
	/**
	 * Lazily created by get and shared by every static entry point.
	 */
	private static VRouteTrack vRouteTrack = null;
	
	private NotificationManager notifyMgr;
	
	
	/**
	 * Finishes at once; it only gives the route status notification something to open.
	 */
	public static class RouteTrack extends Activity	// target of the route status notification
	{
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        finish();
	    }
	}
	
	
	
	private File approvedRoutesFile = null;
	private static final String ApprovedRouteFileName = "CHKApprovedRoutes.txt";
	private static final String apprtURI = "http://download.routes.example/Android/CHKApprovedRoutes.txt";
	
	/**
	 * Static flags: hasDownloaded is true once the routes file exists with an unchanged version,
	 * and hasLoaded once the tracker has loaded the routes.
	 */
	private static boolean hasDownloaded = false;
	private static boolean hasLoaded = false;

	private static CssRouteTrack cssRouteTrack = null;	// assumes the class is a single instance
		

	private ProgressDialog busyBar;
	private Thread bgProcess;
    private Handler handler = new Handler()
    {
		// Dismiss the busy bar and report the load result to the login handler
		@Override
		public void handleMessage(Message msg)
		{
			try {
				if(busyBar != null)
				{
					busyBar.dismiss();
					busyBar = null;
				}
				
				bgProcess = null;
				
				// loginHandler is set by download or load before their worker starts; arg1 is 1 if
				// routes loaded, else 0.
				Message m = loginHandler.obtainMessage();
				m.arg1 = (hasLoaded) ? 1 : 0;
				loginHandler.sendMessage(m);
			} catch (Exception e) {}
		}
    };
    private Handler loginHandler;
		    

	public static synchronized VRouteTrack get()
	{
        if(vRouteTrack == null)
		{
        	vRouteTrack = new VRouteTrack();
		}
        
        return vRouteTrack;
	}

	
	// need to be cleared up before exit this app
	public static synchronized void FinishRouteTrack()
	{
        if(vRouteTrack != null)
		{
        	vRouteTrack.clearAlert();
		}
	}

	/**
	 * Does nothing until both the tracker and the stop list exist; otherwise it replaces the
	 * destination points, one per stop, in stop order.
	 */
	public static synchronized void InitRouteTrackPoints()
	{
		if (cssRouteTrack == null || VStop.vstops == null) return;
		
    	List<CssRouteTrackPoint> list = new ArrayList<CssRouteTrackPoint>();
    	M4Stop stop;

		int nstops = VStop.vstops.size();
		for (int i=0; i< nstops; i++)
		{
			stop = (VStop.vstops.get(i)).stop;	// next pickup
			float x = stop.lat, y = stop.lon;
			// Stored values are divided by a million, e.g. 43650000 gives 43.65.
			x /= 1000000.0f;
			y /= 1000000.0f;
			// Any positive longitude is negated, so each point gets a longitude of zero or less.
			if (y > 0) y *= -1;
			list.add(new CssRouteTrackPoint(0, 0, 0, x, y));
		}
		
    	cssRouteTrack.setDestPoints(list);

		// piggyback for begin track
		if (nstops > 0 && (VStop.vstops.get(0)).hasCompleted())
			vRouteTrack.beginTrack();
	}
	
	/**
	 * Each call creates the tracker if needed, then re-reads the file status and version before
	 * returning the flag.
	 */
	public synchronized boolean hasDownloaded(Context ctx) 
	{		
		if(cssRouteTrack == null) cssRouteTrack = new CssRouteTrack(ctx);
		
		initRouteStatus();
		initAlert(ctx);

		return hasDownloaded;
	}
	
	public synchronized boolean hasLoaded() 
	{
		return hasLoaded;
	}
	
	public synchronized void startRouteTrack()
	{
		if(cssRouteTrack != null)
		{
			// set route track parameters
			cssRouteTrack.setTheListener(cssRoutetrackListener);
			
			// start route track service
			cssRouteTrack.start();
			
			cssRouteTrack.enableRecording(MobilSend.CSS_PhoneNumber, 10000);
		}
	}
	
	// begin to enable track
	public synchronized void beginTrack()
	{
		if (cssRouteTrack != null)
		{
			cssRouteTrack.setTrackingMode(true);
		}
	}

	// end track
	public synchronized void endTrack()
	{
		if (cssRouteTrack != null)
		{
			cssRouteTrack.setTrackingMode(false);
		}
	}
	
	public synchronized void download(Context ctx, Handler h) 
	{	
		loginHandler = h;

		// Show a busy indicator while downloading
		busyBar = new ProgressDialog(ctx);    		
		busyBar.setMessage("Downloading approved routes, please wait...");    	
		busyBar.setIndeterminate(true); 	
		busyBar.setCancelable(true); 	
		busyBar.show();
		
		// The worker loads only if the download succeeded; any failure is logged, and the handler
		// is always messaged so the busy dialog closes.
		bgProcess = new Thread(new Runnable(){
			
			@Override
			public void run(){
					try {
						download();						
						if (hasDownloaded) load();
					} catch (Throwable t) { Log.e("VRouteTrack", "Downloading or loading approved routes failed", t); }
				
					// Goes through handler so the dialog is dismissed and the result sent on the
					// handler's thread, not on this worker.
					handler.sendMessage(handler.obtainMessage());  
				}
			});
		
		bgProcess.start();
	}
	
	public synchronized void load(Context ctx, Handler h) 
	{	
		loginHandler = h;

		// Show a busy indicator while loading
		busyBar = new ProgressDialog(ctx);    		
		busyBar.setMessage("Loading approved routes, please wait...");    	
		busyBar.setIndeterminate(true); 	
		busyBar.setCancelable(true); 	
		busyBar.show();
		
		bgProcess = new Thread(new Runnable(){
			
			@Override
			public void run(){
					try {
						// Unlike download, this loads whatever file approvedRoutesFile already
						// points to.
						load();
					} catch (Throwable t) { Log.e("VRouteTrack", "Loading approved routes failed", t); }
				
					handler.sendMessage(handler.obtainMessage());  
				}
			});
		
		bgProcess.start();
	}
	

	

//--------------------- Implementation ---------------------------
	// check file status at first
	private synchronized void initRouteStatus()
	{
		// The flags change only if the file exists; otherwise they keep their earlier values.
		if(approvedRoutesFile == null)
    		approvedRoutesFile = new File(VMediaManger.AppMediaDir, ApprovedRouteFileName);    		

		if(approvedRoutesFile != null && approvedRoutesFile.exists())
		{
    		hasDownloaded = true;
    		cssRouteTrack.setApprovedRoutesFile(approvedRoutesFile);
    		
    		// check route version, might have a new route version
    		String curversion = cssRouteTrack.getRouteVersion();
    		String oldversion = M4Profile.getData("RTV");
    		// A missing stored version counts as unchanged; a different one clears both flags, so
    		// the caller sees the routes as not downloaded and must fetch them again.
    		if (oldversion != null && !oldversion.equals(curversion))
    		{
    			// version has changed, will need a new route
    			hasDownloaded = false;
    			hasLoaded = false;
    		}
    		else hasLoaded = cssRouteTrack.isRoutesLoaded();
    	}
	}

	private synchronized void initAlert(Context ctx)
	{
		if (notifyMgr == null)
			notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
	}

	private synchronized void clearAlert()
	{
		if (notifyMgr != null) notifyMgr.cancel(Id_RouteTrack);
	}
	
	/**
	 * Status 1 means on route; any other value builds the off-route notification. Uses the current
	 * stop activity as the context.
	 */
	private synchronized void routeAlert(int status)
	{
		String title = null, text = null;
		if (status == 1)	// on route
		{
			title = "On Route"; 
	        text = "Driving on the approved route"; 
		} else
		{
			title = title_OffRoute; 
	        text = "Driving Off the approved route"; 
		}

		int icon = (status == 1) ? iconOnRoute : iconOffRoute;

        // Use the Notification.Builder class to create the Notification
        Notification.Builder builder = new Notification.Builder(VStop.curActivity);
        Intent intent = new Intent(VStop.curActivity, RouteTrack.class);
        PendingIntent pIntent = PendingIntent.getActivity(VStop.curActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(icon)
               .setContentTitle(title)
               .setContentIntent(pIntent)
               .setContentText( text )
               .setWhen(System.currentTimeMillis());
        
        Notification notification = builder.build();

        // Pass the Notification to the NotificationManager:
        if (notifyMgr != null)
        	notifyMgr.notify(Id_RouteTrack, notification);
        
	}

	
	private synchronized void download()
	{
    	try 
    	{
    		URI contentdir = new URI(apprtURI);
    		// The path is rebuilt on each download; if the download throws, hasDownloaded keeps
    		// its previous value.
    		approvedRoutesFile = null;	// assume will do a download
    		approvedRoutesFile = new File(VMediaManger.AppMediaDir, ApprovedRouteFileName);    		
    		
    		// download the approved routes file from the url to the file
    		hasDownloaded = cssRouteTrack.download(contentdir, approvedRoutesFile);
    	} catch (Exception ex) { Log.e("VRouteTrack", "Downloading approved routes file failed", ex); }   	
	}
	
	private synchronized void load()
	{
       	cssRouteTrack.setApprovedRoutesFile(approvedRoutesFile);
       	// The load counts as done when the result is zero or more; only then are the stop points
       	// pushed to the tracker.
       	hasLoaded = (cssRouteTrack.loadApprovedRoutes() >= 0);
       	if (hasLoaded) 
       		InitRouteTrackPoints();
   	}

	
	/**
	 * Handles only status 1 (on route) and 2 (off route); other values are ignored.
	 */
	private CssRouteTrackListener cssRoutetrackListener = new CssRouteTrackListener()
    {
		@Override
    	public synchronized void onStatusChange(int status, int statusDetail, CssRouteTrackGPS track)
    	{
			if(status == 1)	// on route
			{
				MobilSend.CSS_LocMgr.setOnRoute();
	    		MobilSend.CSS_SendGPSThread.SendGPSNow();	// also need to send off route status
	    		VRouteTrack.this.routeAlert(status);
				
	    		// Returning to the route closes any open off-route dialog and stops its repeating
	    		// warning.
	    		VRouteTrack.this.deleteAlertPanel(); 
			}
			else if(status == 2)	// off route
			{
				MobilSend.CSS_LocMgr.setOffRoute();
	    		MobilSend.CSS_SendGPSThread.SendGPSNow();	// also need to send off route status
	    		VRouteTrack.this.routeAlert(status);
		    	
				VRouteTrack.this.popAlertPanel(); 
			}
		}
	};
	
	
	//======== ALERT PANEL =================
	
	// Assume single instance of RouteTrack and do not need to save the get.
    private Dialog alertPanel;
    private Timer alertTimer;

    /**
     * Needs a current activity; without one, nothing is shown and the tracker only gets the status
     * notification.
     */
    private synchronized void popAlertPanel()
    {
		try{
			if (VStop.curActivity != null)
			{
	    		alertPanel = new AlertDialog.Builder(VStop.curActivity)
	    		.setTitle(title_OffRoute)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	    		.setMessage("You are not driving on the approved route.")
	    		.setNeutralButton("OK", 
	    			new DialogInterface.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					// OK stops the spoken repeats; the button itself closes the dialog.
	    					if(alertTimer != null)
	    						alertTimer.cancel();
	    					
	    					alertTimer = null;
	    				}
	    			}
	    		)
	    		.show();
	    		
	    		alertTimer = new Timer();

	    		AlertTask alertTask = new AlertTask(VStop.curActivity, "You are not driving on the approved route");
	    		int timeout = 20000;	// 20 seconds
	    		// The first run fires at once, then one run every timeout period.
	    		alertTimer.schedule(alertTask, new Date(), timeout);
			}
		} catch (Exception e) {}
    }


    /**
     * Used when back on route; safe to call when no panel or timer exists, since both are
     * null-checked.
     */
    private synchronized void deleteAlertPanel()
    {
    	if(alertPanel != null) alertPanel.dismiss();
    	if(alertTimer != null) alertTimer.cancel();

    	alertPanel = null;
    	alertTimer = null;
    }

    
    /**
     * Speaks on runs with count 0, 1 and 2, i.e. at 0, 20 and 40 seconds; on the fourth run, at 60
     * seconds, it stops itself and the timer and closes the dialog.
     */
    public class AlertTask extends TimerTask
    {
        private int count;
        private String msg;
        private Context ctx;

        public AlertTask(Context ctx, String msg)
        {
        	this.ctx = ctx;
        	this.msg = msg;
            this.count = 0;
        }

        @Override
        public void run()
        {
        	try {
	    		if(count < 3)
	    			VSpeech.ringspeak(ctx, msg);
	    		else
	    		{
	    			cancel();
	    			if(alertTimer != null) alertTimer.cancel();
	    			if(alertPanel != null) alertPanel.dismiss();
	    			alertPanel = null;
	    			alertTimer = null;
	    		}
	    		
	            // Incremented after each run, including the one that ends the alert.
	            count++;
        	} catch (Exception ex) {}
        }
    }
    
    

}
