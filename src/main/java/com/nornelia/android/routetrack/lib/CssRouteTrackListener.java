/*
 * Callback that CssRouteTrack invokes with a status type, an epoch-seconds time and the fix.
 */
package com.nornelia.android.routetrack.lib;

public interface CssRouteTrackListener {

	/*
	 * type:  CssRouteTrack.EVENT_TYPE_ONROUTE or CssRouteTrack.EVENT_TYPE_OFFROUTE
	 */

	public void onStatusChange(int type, int secondsSince1970, CssRouteTrackGPS gpsObj);
}
