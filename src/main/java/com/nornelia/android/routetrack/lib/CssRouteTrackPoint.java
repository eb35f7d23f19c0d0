package com.nornelia.android.routetrack.lib;

/**
 * One point of an approved route or of a destination: its sequence number along the route and its position.
 * The route and segment ids that the route file gives with each point are held by the route they are added to.
 */
public class CssRouteTrackPoint {

	private int sequenceId;	// point number along the route
	private float lat;
	private float lon;

	public CssRouteTrackPoint(int _sequenceId, int _routeId, int _segId, float _lat, float _lon) {
		sequenceId = _sequenceId;
		lat = _lat;
		lon = _lon;
	}

	public int getSequenceId() {
		return this.sequenceId;
	}

	public float getLatitude() {
		return this.lat;
	}

	public float getLongitude() {
		return this.lon;
	}
}
