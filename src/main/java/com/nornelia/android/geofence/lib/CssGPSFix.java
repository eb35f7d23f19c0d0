package com.nornelia.android.geofence.lib;

/**
 * One GPS fix seen by CssGeoFence: latitude and longitude in degrees.
 */
public class CssGPSFix {

	private float lat;
	private float lon;

	public CssGPSFix(float _lat, float _lon) {
		lat = _lat;
		lon = _lon;
	}

	public float getLatitude() {
		return this.lat;
	}

	public float getLongitude() {
		return this.lon;
	}
}
