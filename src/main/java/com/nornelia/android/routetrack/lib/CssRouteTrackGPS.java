/*
 * Holds one location fix plus the tracking verdict that CssRouteTrack stamps on it, and flattens
 * it into a pipe-separated record for upload. Both constructors leave info empty and eventType 0,
 * which equals EVENT_TYPE_NA.
 */
package com.nornelia.android.routetrack.lib;

import java.util.Locale;

public class CssRouteTrackGPS {

	private int fixTime;	// time of fix (in units of sec since epoch)
	private float lat;
	private float lon;
	private float speed;	// speed as reported by the location provider
	private float direction;	// compass direction in degrees
	private float accuracy;	// in meters
	private int gpsStatus;	// status of gps receiver
	private String info; 	// additional info from CssRouteTrack class
	private int eventType;  // track event type
	
	public CssRouteTrackGPS() {
		init();
	}

	public CssRouteTrackGPS(int _fixTime, float _lat, float _lon, float _speed, float _direction, float _accuracy, int _gpsStatus) {
		fixTime = _fixTime;
		lat = _lat;
		lon = _lon;
		speed = _speed;
		direction = _direction;
		accuracy = _accuracy;
		gpsStatus = _gpsStatus;
		info = "";
		eventType = 0;
	}

	
	private void init() {
		fixTime = 0;
		lat = 0.0f;
		lon = 0.0f;
		speed = 0.0f;
		direction = 0.0f;
		accuracy = 0.0f;
		gpsStatus = 0;
		info = "";
		eventType = 0;
	}
	
	public void setGpsTime(int _fixTime) {
		this.fixTime = _fixTime;	
	}
	
	public int getGpsTime() {
		return this.fixTime;	
	}
	
	public void setLatitude(float _lat) {
		this.lat = _lat;	
	}
	
	public float getLatitude() {
		return this.lat;
	}
	
	public void setLongitude(float _lon) {
		this.lon = _lon;	
	}
	
	public float getLongitude() {
		return this.lon;
	}
	
	public void setSpeed(float _speed) {
		this.speed = _speed;	
	}
	
	public float getSpeed() {
		return this.speed;
	}
	    
	public void setDirection(float _direction) {
		this.direction = _direction;	
	}

	public float getDirection() {
		return this.direction;
	}
	    
	public void setAccuracy(float _accuracy) {
		this.accuracy = _accuracy;	
	}

	public float getAccuracy() {
		return this.accuracy;
	}
	    
	public void setGpsStatus(int _gpsStatus) {
		this.gpsStatus = _gpsStatus;	
	}

	public int getGpsStatus () {
		return this.gpsStatus;
	}
	    
	public void setGpsInfo(String _info) {
		this.info = _info;	
	}

	public String getGpsInfo() {
		return this.info;
	}
	    
	public void setGpsEventType(int _et) {
		this.eventType = _et;
	}
	
	public int getGpsEventType() {
		return this.eventType;
	}
	
	
	public String serialize() {	
		// Locale.US keeps the decimal point a dot. Fields run fixTime, lat and lon to six
		// decimals, speed to two, direction and accuracy rounded to whole numbers, then status,
		// event type and info, e.g. 100|1.500000|2.250000|3.10|90|5|0|1|SendOnRouteEvent.
		return String.format(Locale.US, "%d|%.6f|%.6f|%.2f|%.0f|%.0f|%d|%d|%s", fixTime, lat, lon, speed, direction, accuracy, gpsStatus, eventType, info);
	}

}
