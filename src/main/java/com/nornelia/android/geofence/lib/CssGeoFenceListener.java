package com.nornelia.android.geofence.lib;

/**
 * Receives the arrive and depart events of a CssGeoFence.
 */
public interface CssGeoFenceListener {

	/*
	 * event:   3 = arrived at the destination, 4 = departed from it
	 * data:    escape code, 0 = a GPS fix crossed the fence, 1 = raised by hand (genArriveEvent/genDepartEvent)
	 * fixData: the fix that raised the event, null if there has been no fix yet
	 */
	public void onStatusChange(int event, int data, CssGPSFix fixData);
}
