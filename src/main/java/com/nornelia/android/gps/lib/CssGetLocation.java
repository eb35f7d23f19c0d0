/*
 * Registers a GPS listener as soon as it is constructed and keeps the newest fix as a
 * pipe-delimited string of status, latitude, longitude, speed and direction. Callers poll
 * GetGPSFix, which returns that string only while it is fresh. The route state set by setOnRoute
 * or setOffRoute is folded into the direction field as a multiple of 1000. Both setters rebuild
 * the string at once from the last saved Location, so the new state shows before the next GPS
 * update.
 */
package com.nornelia.android.gps.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.Locale;

public class CssGetLocation {
	public static final boolean dbgflag = false;
	public Context myContext = null;
	public LocationManager locMgr = null;
        public long gpsInterval = 4 * 1000;   // 4 seconds
	private Handler gpsHandler = null;

	public String lastGoodFix = "";
	public long timeLastGoodFix = -1;
	public long timeLastFix = -1;
	/**
	 * Returned by GetGPSFix only until the first fix arrives; after that, lastGoodFix or noFix is
	 * used.
	 */
	public String lastFix = "7|0.0|0.0|0|0";
	public String noFix = "3|0.0|0.0|0|0";
        public int    prevStatus = 2;

        private static final int ROUTE_STATE_NA = 0;
        private static final int ROUTE_STATE_ONROUTE = 1;
        private static final int ROUTE_STATE_OFFROUTE = 2;
        private int routeTrackState = ROUTE_STATE_NA;

        private Location savedLocation = null;

        
	public void setGPSHandler(Handler h) {
		gpsHandler = h;
	}

	/**
	 * Example: a fix stored 9000 ms ago is returned unchanged, while one stored 15000 ms ago
	 * yields noFix, because the limit is 12000 ms.
	 */
	public String GetGPSFix() {
		long timeToTest = 0;

		if (lastGoodFix.length() == 0) {
			return(lastFix);
		}
		else {
			timeToTest = System.currentTimeMillis() - timeLastGoodFix;
			if (timeToTest <= 12000) {
				return(lastGoodFix);
			} else {
				return(noFix);
			}
		}
	}

	public CssGetLocation(Context ctx) {	
		myContext = ctx;
		init();
	}

	private void init() {
		LocationListener locListener = null;

		locMgr = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);

		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
                                // The raw Location is kept so that a later route-state change can
                                // rebuild lastGoodFix without waiting for a new fix.
                                savedLocation = location;
				timeLastGoodFix = System.currentTimeMillis();
                                // Bearing 90 with the on-route state (1) gives 1090, and with the
                                // off-route state (2) gives 2090. Speed in m/s is scaled by 2.25,
                                // so 10 m/s is written as "22.50".
                                float direction = location.getBearing() + (routeTrackState * 1000);
				lastGoodFix = String.format(Locale.US, "0|%.6f|%.6f|%.2f|%.0f", location.getLatitude(), location.getLongitude(), location.getSpeed() * 2.25, direction);
			}

			public void onProviderDisabled(String arg0) {
				if (gpsHandler != null) {
                                    // Sends an empty message, so the handler learns only that a
                                    // provider was switched off, not which one.
                                    gpsHandler.sendMessage(gpsHandler.obtainMessage());
				}
			}

			public void onProviderEnabled(String arg0) {
			}

                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            if (status != prevStatus)
                            {
                                // The status is only recorded here; nothing else in the class
                                // reads prevStatus.
                                prevStatus = status;
                            }
                        }				
		};
                // The minimum distance of 0 means updates are limited only by the 4000 ms
                // interval, not by movement.
                locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 0, locListener);
	}

        public void setOnRoute()
        {
            // The state must be set before the rebuild, because the direction offset is computed
            // from routeTrackState.
            routeTrackState = ROUTE_STATE_ONROUTE;
            if (savedLocation != null)
            {
                float direction = savedLocation.getBearing() + (routeTrackState * 1000);
                this.lastGoodFix = String.format(Locale.US, "0|%.6f|%.6f|%.2f|%.0f", savedLocation.getLatitude(), savedLocation.getLongitude(), savedLocation.getSpeed() * 2.25, direction);
            }
        }

        public void setOffRoute()
        {
            routeTrackState = ROUTE_STATE_OFFROUTE;
            if (savedLocation != null)
            {
                float direction = savedLocation.getBearing() + (routeTrackState * 1000);
                this.lastGoodFix = String.format(Locale.US, "0|%.6f|%.6f|%.2f|%.0f", savedLocation.getLatitude(), savedLocation.getLongitude(), savedLocation.getSpeed() * 2.25, direction);
            }
        }

} //end class
