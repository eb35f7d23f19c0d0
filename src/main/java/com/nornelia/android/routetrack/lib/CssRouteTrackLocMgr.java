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

	public CssRouteTrackLocMgr(Context theContext, CssRouteTrack _routeTrack) {
		this.myContext = theContext;
		this.myRouteTrack = _routeTrack;
		init();
	}
	
	
	private void init() {
		locMgr = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
		LocationListener locListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				long currTime = System.currentTimeMillis();
				int gpsTime = (int) (currTime / 1000L);
				CssRouteTrackGPS gps2 = new CssRouteTrackGPS();
				gps2.setGpsTime(gpsTime);
				gps2.setLatitude((float) location.getLatitude());
				gps2.setLongitude((float) location.getLongitude());
				gps2.setSpeed(location.getSpeed());
				gps2.setDirection(location.getBearing());
				gps2.setAccuracy(location.getAccuracy());
				// only every second fix is processed
				if ((counter % 2) == 0) {
					myRouteTrack.UpdateLocation(gps2);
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
		
       	locMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5L, 0, locListener);
	}
}
