package com.zallevio.utils;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.util.Date;

//this check if truck is at stop based on GPS location OR detect early arrival (before stop earlytime)
public class ArriveRule {
	private static final float DIST = 5280 * 1.0f; //5280 ft * 1 mile default
	private static final long TIME_DELTA = 30 * 60 * 1000; //30min * 60s * 1000ms default
	
	public int check(VStop vStop) {
		
		if (validLatLon(vStop)) {
			//check GPS
			float[] gps = getGPS();
			if (gps != null && !nearStop(vStop, gps)) {
				return R.string.arrive_error_far;
			}
		}
		
		//check time
		if (M4Flag.isMacy() && beforeEarlyTime(vStop) && M4Flag.is30MinArriveRule()) 
			return R.string.arrive_error_early;
		
		return 0;
	}
	
	private boolean validLatLon(VStop vStop) {
		return vStop.stop.lat != 0 && vStop.stop.lon != 0;
	}
	
	private float[] getGPS() {
		//comm to get gps from location mgr
		float[] latLon = null;
		
		String data = MobilSend.CSS_LocMgr.GetGPSFix();
		String[] gpsData = M4Util.splitString(data, "|");
		int idx = 0;
		if (gpsData != null && gpsData.length >= 3) { //proper format
			try {
				int gpsFixType = Integer.parseInt(gpsData[idx++]);
				if (gpsFixType == 7 || gpsFixType == 3) return latLon; //no GPS coverage
				
				latLon = new float[2];
				latLon[0] = Float.valueOf(gpsData[idx++]);
				latLon[1] = Float.valueOf(gpsData[idx++]);
			} catch (Exception e) {
				//ignore
			}
		}
		
		return latLon;
	}
	
	private boolean nearStop(VStop vStop, float[] latLon) {
		float[] stopLatLon = vStop.stop.getLatLon();
		
		float dist = this.calcDist2(latLon[0], latLon[1], stopLatLon[0], stopLatLon[1]);
		if (dist <= DIST) return true;
		
		return false;
	}
	
	private boolean beforeEarlyTime(VStop vStop) {
		return ((new Date()).getTime() < (vStop.stop.getEarlyTime() - TIME_DELTA));
	}
	
	// feet
	private float calcDist2(float lat1, float lon1, float lat2, float lon2) {
		// Based on Haversine formula

		final float RADIUS = 3956;// miles
		final float RADS_PER_DEG = (float) (Math.PI / 180);

		float x = Math.abs(lon2 - lon1);
		float y = Math.abs(lat2 - lat1);

		// Check to make sure the lat/lon pairs are non-zero
		if (Math.abs(lat1) < .01 || Math.abs(lon1) < .01 || Math.abs(lat2) < .01
				|| Math.abs(lon2) < .01)
			return -1;

		// calculate difference in latitude
		double phi = RADS_PER_DEG * y;
		double phi_half = phi / 2;
		double latitude_part = Math.sin(phi_half) * Math.sin(phi_half);

		// calculate difference in longitude
		double lambda = RADS_PER_DEG * x;
		double lambda_half = lambda / 2;
		double longitude_part = Math.sin(lambda_half) * Math.sin(lambda_half);

		double a = latitude_part + Math.cos(RADS_PER_DEG * lat1)
				* Math.cos(RADS_PER_DEG * lat2) * longitude_part;
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (float) (RADIUS * c) * 5280.0f;// in feet
	}	
}
