/*
 * Registers a GPS listener with the system location service and forwards fixes to CssRouteTrack.
 * Each callback builds a CssRouteTrackGPS stamped with wall-clock seconds rather than the fix's
 * own time, and only alternate callbacks reach UpdateLocation. stop must be called to unregister,
 * as CssRouteTrack.start does before it replaces an instance.
 */
package com.nornelia.android.routetrack.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class CssRouteTrackLocMgr {

	private Context myContext;
	private int counter = 0;
	private long prevTime = 0;
	private final long minTimeInterval = 2000;
	private CssRouteTrack myRouteTrack;
	
	private LocationManager locMgr;
	private LocationListener locListener;

	public CssRouteTrackLocMgr(Context theContext, CssRouteTrack _routeTrack) {
		this.myContext = theContext;
		this.myRouteTrack = _routeTrack;
		init();
	}
	
	
	private void init() {
		locMgr = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
		locListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				long currTime = System.currentTimeMillis();
				int gpsTime = (int) (currTime / 1000L);
				CssRouteTrackGPS fix = new CssRouteTrackGPS();
				fix.setGpsTime(gpsTime);
				fix.setLatitude((float) location.getLatitude());
				fix.setLongitude((float) location.getLongitude());
				fix.setSpeed(location.getSpeed());
				fix.setDirection(location.getBearing());
				fix.setAccuracy(location.getAccuracy());
				// only every second fix is processed
				if ((counter % 2) == 0) {
					myRouteTrack.UpdateLocation(fix);
				}
				prevTime = currTime;
				counter++;
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {				
			}
		};
		
       	// A 5 ms minimum interval and a zero minimum distance request every fix the GPS provider
       	// produces.
       	locMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5L, 0, locListener);
	}

	public void stop() {
		locMgr.removeUpdates(locListener);
	}
}
