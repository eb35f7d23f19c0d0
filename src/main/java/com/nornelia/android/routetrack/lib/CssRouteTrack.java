/*
 * Decides, for each GPS fix, whether the device is on an approved route and turns that into
 * on-route and off-route notifications. CssRouteTrackLocMgr feeds fixes into UpdateLocation, which
 * checks nearness to destination points first and otherwise asks the approved routes. It then runs
 * a small state machine over currEventType, currOffRouteCount and lastNotifyTime before passing
 * the fix to an optional recorder. A route file must be set and loaded before route checks can
 * match, and tracking mode must be on for any listener event. The class can also download a route
 * file over HTTP and reads its version from the file's first line.
 */
package com.nornelia.android.routetrack.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CssRouteTrack {

	/**
	 * Five off-route fixes in a row switch the state to off-route-notify; any single on-route fix
	 * in between resets the count to zero.
	 */
	public static final int MIN_COUNT_BEFORE_NOTIFY = 5;	// off-route fixes needed before notifying
	/**
	 * Two minutes: once in notify state, repeat off-route events are spaced by comparing against
	 * lastNotifyTime.
	 */
	public static final long MIN_TIME_NOTIFY_AGAIN = 120000L;	// min msecs between off-route notifications
	
	public static final int EVENT_TYPE_NA			= 0;
	public static final int EVENT_TYPE_ONROUTE		= 1;
	public static final int EVENT_TYPE_OFFROUTE	= 2;
	public static final int EVENT_TYPE_OFFROUTENOTIFY	= 3;
	
	private Context myContext = null;
	private File approvedRoutesFile = null;
	private CssApprovedRoutes theRoutes = null;
	private boolean routesLoaded = false;
	private CssRouteTrackListener theListener = null;
	/**
	 * Distance in miles, matching the earth radius used by calcDist2; a fix this close to any
	 * destination point counts as on route.
	 */
	private float destRadius = 0.5f;
	
	
	
	/**
	 * Only NA, ONROUTE or OFFROUTENOTIFY are ever stored here; EVENT_TYPE_OFFROUTE is set only on
	 * the fixes themselves.
	 */
	private int currEventType = EVENT_TYPE_NA;
	private int currOffRouteCount = 0;
	private long lastNotifyTime = 0;		// timestamp when last notify offroute was sent
	private boolean trackingMode = false;

	private CssRouteTrackRecorder trackRecorder = null;
	private CssRouteTrackLocMgr trackLocMgr = null;
	
	private boolean isStarted = false;
	private String routeVersion = "";
	private List<CssRouteTrackPoint> destPoints = null;

	
	
	
	/**
	 * Routes start empty and unloaded, so setApprovedRoutesFile and loadApprovedRoutes must follow
	 * before route matching can succeed.
	 */
	public CssRouteTrack(Context theContext) {
		myContext = theContext;
		theRoutes = new CssApprovedRoutes();
		routesLoaded = false; 
	}
	
	
    /**
     * Any running location manager is stopped first so the old listener no longer feeds
     * UpdateLocation; if construction throws, isStarted keeps its previous value.
     */
    public void start() {
    	try   {
    		if (trackLocMgr != null) trackLocMgr.stop();
    		trackLocMgr = new CssRouteTrackLocMgr(myContext, this);
    		isStarted = true;
    	}
    	catch( Exception e ) {
       		String ret = String.format("Error: Starting RouteTrack Exception (%s)", e.toString());    		
    	}	
    }
	
	
    public boolean isStarted() {
    	return isStarted; 
    }
    
    
    /**
     * Takes effect only after start(). The end time is now plus _numSecsToPost in epoch seconds:
     * 600 gives a recorder that stops ten minutes from now. A new call replaces the recorder along
     * with its buffered fixes.
     */
    public void enableRecording(String phoneNumber, int _numSecsToPost) {
    	if (trackLocMgr != null) {
        	int currTime = (int) (System.currentTimeMillis() / 1000L);
        	currTime += _numSecsToPost;
    		trackRecorder = new CssRouteTrackRecorder(phoneNumber, currTime);    		
    	}
    }

    public void disableRecording() {
    	trackRecorder = null;
    }
    
    
    /**
     * Fires only in tracking mode with a listener set; the timestamp is in epoch seconds, and any
     * exception from the listener is swallowed.
     */
    public void genOnRouteEvent(CssRouteTrackGPS _gpsObj) { 
    	try {
        	boolean isTrackingNow = getTrackingMode();
        	CssRouteTrackListener listener = getTheListener();
    		if (isTrackingNow) {
    			if (listener != null) {
    				int timeStamp = (int) (System.currentTimeMillis() / 1000L);
    				listener.onStatusChange(EVENT_TYPE_ONROUTE, timeStamp, _gpsObj);
    			}
    		}    		
    	} catch (Exception e) {
    		
    	}
    }

    /**
     * Same guards as genOnRouteEvent. It reports EVENT_TYPE_OFFROUTE to the listener, although by
     * this point the fix itself carries EVENT_TYPE_OFFROUTENOTIFY.
     */
    public void genOffRouteEvent(CssRouteTrackGPS _gpsObj) { 
    	try {
        	boolean isTrackingNow = getTrackingMode();
        	CssRouteTrackListener listener = getTheListener();
    		if (isTrackingNow) {
    			if (listener != null) {
    				int timeStamp = (int) (System.currentTimeMillis() / 1000L);
    				listener.onStatusChange(EVENT_TYPE_OFFROUTE, timeStamp, _gpsObj);
    			}
    		}
    	} catch (Exception e) {
    	}
    }
    

    public File getApprovedRoutesFile() {
        return approvedRoutesFile;
    }

    public void setApprovedRoutesFile(File file) {
        this.approvedRoutesFile = file;
        // check if version has been changed
        String oldVersion = routeVersion; 
        findRouteVersion();
        // A changed version discards the routes and clears routesLoaded, so loadApprovedRoutes
        // must run again; an unchanged version keeps the current routes even if the file path
        // differs.
        if (oldVersion.compareTo(routeVersion) != 0) {
        	// force reinit of approved routes
            theRoutes = null;
            routesLoaded = false; 
            theRoutes = new CssApprovedRoutes();

        }
        String ret = String.format("ApprRtVer [%s]", routeVersion);
    }
    
    
    /**
     * Reads only the first line: a line "V|abc" yields version "abc", while any other line or an
     * unreadable file yields the empty string.
     */
    private void findRouteVersion() {
    	FileInputStream fstream;
    	routeVersion = "";
    	try {
    		fstream = new FileInputStream(approvedRoutesFile);
    		DataInputStream in = new DataInputStream(fstream);
    		BufferedReader br = new BufferedReader(new InputStreamReader(in));
    		String strLine = br.readLine();
    		if (strLine != null) {
    			if (strLine.startsWith("V|")) {
    				routeVersion = strLine.substring(2);
    			}
    		}
    		br.close();
    		in.close();
    		fstream.close();
    	} catch (Exception e) {
    	}
    }
    
    
    /**
     * Returns false for a null URI or on any failure. The whole body is decoded as UTF-8 and held
     * in memory before it is written to toFile in the platform default charset.
     */
    public boolean download(URI fromURL, File toFile) {
    	boolean retBool = false;
    	if (fromURL != null) {
    		Reader in = null;
    		OutputStream out = null;
    		try {
    			HttpClient httpClient = new DefaultHttpClient();
    			HttpGet getRequest = new HttpGet();
    			getRequest.setURI(fromURL);
    			HttpResponse response = httpClient.execute(getRequest);
    			BufferedInputStream bistream = new BufferedInputStream(response.getEntity().getContent());
    			in = new BufferedReader(new InputStreamReader(bistream, "UTF-8"));
    			out = new FileOutputStream(toFile);
    			Writer outw = new OutputStreamWriter(out);
    			
    			Writer sw = new StringWriter();

    			char buffer[] = new char[1024];
    			int  len;
    			while ((len = in.read(buffer)) != -1) {
    				sw.write(buffer, 0, len);
    			}
    			outw.write(sw.toString());
    			sw.close();
    			outw.close();
    			in.close();
    			out.close();
    			bistream.close();
    			retBool = true;
    		} catch (Exception e) {
    			retBool = false;
    		} finally {
    			try { if (in != null) in.close(); } catch (Exception e) { }
    			try { if (out != null) out.close(); } catch (Exception e) { }
    		}
     	}
    	return retBool;
    }

    
    /**
     * Returns -2 when no file is set, -99 on an exception, and otherwise procZipDataFile's code;
     * routesLoaded becomes true whenever that call returns, whatever the code.
     */
    public int loadApprovedRoutes() {
    	int rc = 0;
    	String retBuf;
    	try {
    		if (approvedRoutesFile == null) {
    			rc = -2;
    		} else {
    		    long startTime = System.currentTimeMillis();
    		    rc = theRoutes.procZipDataFile(approvedRoutesFile.toString());
    		    long diffTime = System.currentTimeMillis() - startTime; 
    			retBuf = String.format("Loading appr routes, took %d msecs", diffTime);
    			routesLoaded = true;    		    
    		}
    	} catch (Exception e) {
     		retBuf = String.format("Loading appr routes exception [%s]", e.toString());
     		rc = -99;
    	}
    	return rc;
    }

    
    /**
     * Returns the on-route verdict whether or not tracking mode is on, and stamps the fix with an
     * event type and an info string for the recorder.
     */
    public boolean UpdateLocation(CssRouteTrackGPS _gpsObj) {    	
    	String ret2  = "";
    	boolean isInApprovedRoute = IsOnRoute(_gpsObj.getLatitude(), _gpsObj.getLongitude());
    	
    	if (trackingMode) {
        	if (isInApprovedRoute) {
        		_gpsObj.setGpsEventType(EVENT_TYPE_ONROUTE);

        		// Only a transition into on-route fires an event; this includes the first on-route
        		// fix after tracking is enabled, because the state then starts as NA.
        		if (currEventType  != EVENT_TYPE_ONROUTE) {
        			// was not on ROUTE before, and now came back ON Route
        			currOffRouteCount = 0;
        			currEventType = EVENT_TYPE_ONROUTE;
        			lastNotifyTime = 0;
        			
           			ret2 = "SendOnRouteEvent";
           			_gpsObj.setGpsInfo(ret2);
        			
        			genOnRouteEvent(_gpsObj);
        		} else {
        			currOffRouteCount = 0;
        			ret2 = "OnRouteNoAction";
        			_gpsObj.setGpsInfo(ret2);
        		}
        	} else {
        		_gpsObj.setGpsEventType(EVENT_TYPE_OFFROUTE);

        		// Example with state ONROUTE: off-route fixes give OffRoute:1 to OffRoute:4 with
        		// no event. The fifth switches to notify state and, since lastNotifyTime is 0,
        		// notifies at once. Later off-route fixes notify again only after more than 120000
        		// ms.
        		currOffRouteCount++;
        		ret2 = String.format("OffRoute:%d", currOffRouteCount);

        		if (currEventType  != EVENT_TYPE_OFFROUTENOTIFY) {
        			if (currOffRouteCount >= MIN_COUNT_BEFORE_NOTIFY) {
        				currEventType  = EVENT_TYPE_OFFROUTENOTIFY;
        				lastNotifyTime = 0; 
        			}
        		} 

        		if (currEventType == EVENT_TYPE_OFFROUTENOTIFY) {
        			_gpsObj.setGpsEventType(EVENT_TYPE_OFFROUTENOTIFY);
        			long newTime = System.currentTimeMillis();
        			if ((newTime - lastNotifyTime) > MIN_TIME_NOTIFY_AGAIN) {
        				ret2 = ret2 + " NotifyOffRouteEvent";
        				genOffRouteEvent(_gpsObj);
        				lastNotifyTime = newTime;
        			}
        		}
        		_gpsObj.setGpsInfo(ret2);
        	}    		
    	} else {
    		_gpsObj.setGpsEventType(EVENT_TYPE_NA);
    		ret2 = "NotTracking";
   			_gpsObj.setGpsInfo(ret2);
    	}
   	
		// Recording happens regardless of tracking mode, so untracked fixes are recorded with info
		// NotTracking.
		if (trackRecorder != null) {
			trackRecorder.recordTrack(_gpsObj);
		}
    	
		String retBuf = String.format("Current state: EType %d, OffCount %d, notify %d, (%s,%s)",
				                          currEventType, currOffRouteCount, lastNotifyTime, (trackLocMgr != null ? "L":"-"), (trackRecorder != null ? "R" : "-") );
    	      
    	
    	
    	return isInApprovedRoute;
    }
    
    
    /**
     * Being near a destination point counts as on route without asking the approved routes.
     */
    private boolean IsOnRoute(float latitude, float longitude) {
    	boolean rc = false;
    	boolean nearStop = false;
    	nearStop = nearStop(latitude, longitude);
    	
    	if (!nearStop) {
        	rc = theRoutes.procOneFix(latitude, longitude);    		
    	}
    	if (nearStop || rc)
    		rc = true;
    	return rc;
    }    

    
    /**
     * Returns false when no destination points are set; points where calcDist2 returns -1 are
     * skipped.
     */
    public boolean nearStop(float latitude, float longitude) {
    	boolean retBool = false;
    	try {
    		if (destPoints != null) {
        		for (CssRouteTrackPoint apoint : destPoints) {
        			float dist = calcDist2(latitude, longitude, apoint.getLatitude(), apoint.getLongitude());
        			if (dist >= 0 && dist <= this.destRadius ) {
        				retBool = true;
        				break;
        			}
        		}
        	}
    	} catch (Exception e) {
    		retBool = false;
    	}
    	return retBool;
    }

    
    /**
     * A coordinate within 0.01 degrees of zero is treated as missing and gives -1. Otherwise the
     * result is in miles, because the radius used is 3956.
     */
    private float calcDist2(float latitudeA, float longitudeA, float latitudeB, float longitudeB)
    {
        if (Math.abs(longitudeA) < 0.01 ||
            Math.abs(longitudeB) < 0.01 ||
            Math.abs(latitudeA) < 0.01 ||
            Math.abs(latitudeB) < 0.01)
        {
            return -1;
        }
        
        /*-------------------------------------------------------------------
         * calculate distance by haversine formula
         *-------------------------------------------------------------------*/
        final double R = 3956.0f; // Radius of the earth
        
        float longitudeDiff = Math.abs(longitudeB - longitudeA);
        float latitudeDiff  = Math.abs(latitudeB  - latitudeA);
        
        float latitudeDiffRadians = latitudeDiff * 0.0174532925f;  // convert to radians
        float longitudeDiffRadians = longitudeDiff * 0.0174532925f;
        
        double h = Math.sin(latitudeDiffRadians/2) * Math.sin(latitudeDiffRadians/2) +
                   Math.cos(latitudeA*0.0174532925f) * Math.cos(latitudeB*0.0174532925f) * 
                   Math.sin(longitudeDiffRadians/2) * Math.sin(longitudeDiffRadians/2);
        
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1-h));
        return (float) (R * c);
    }
	
    
    public CssRouteTrackListener getTheListener() {
		return theListener;
	}

	public void setTheListener(CssRouteTrackListener theListener) {
		this.theListener = theListener;
	}
	
	
	public List<CssRouteTrackPoint> getDestPoints() {
		return destPoints;
	}

	public void setDestPoints(List<CssRouteTrackPoint> destPoints) {
		if (destPoints != null) {
			String ret = String.format("setDestPoints: %d pts", destPoints.size());
		}	
		this.destPoints = destPoints;
	}
	

	public float getDestRadius() {
		return destRadius;
	}

	public void setDestRadius(float destRadius) {
		this.destRadius = destRadius;
	}
	

	public boolean getTrackingMode() {
		return trackingMode;
	}

	/**
	 * Resets the state machine, so off-route counting restarts at zero and the next on-route fix
	 * fires an on-route event.
	 */
	public void setTrackingMode(boolean trackingMode) {
		String ret = String.format("setTrackingMode to %s", trackingMode);
		this.trackingMode = trackingMode;
		currEventType = EVENT_TYPE_NA;
		currOffRouteCount = 0;
		lastNotifyTime = 0;
	}
	
    public String getRouteVersion() {
		return routeVersion;
	}

	public boolean isRoutesLoaded() {
		return routesLoaded;
	}

    
}
