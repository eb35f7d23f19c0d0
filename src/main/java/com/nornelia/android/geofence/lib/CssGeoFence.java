package com.nornelia.android.geofence.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Geofence around one destination. Once started it follows the GPS fixes and tells its listener
 * when the device arrives inside the fence (event 3) and when it later leaves it (event 4).
 * Every event waits for the driver's answer (arriveAcked/departAcked) before another of its kind
 * is raised. All the work runs on the main looper.
 */
public class CssGeoFence {

	private static final int EVENT_ARRIVE = 3;
	private static final int EVENT_DEPART = 4;
	private static final int ESCAPE_FIX = 0;	// a GPS fix crossed the fence
	private static final int ESCAPE_MANUAL = 1;	// raised by genArriveEvent/genDepartEvent
	private static final float FENCE_RADIUS = 100;	// meters
	private static final long GPS_INTERVAL = 5 * 1000;	// 5 seconds

	private LocationManager m_locMgr;
	private Handler m_handler = new Handler(Looper.getMainLooper());
	private CssGeoFenceListener m_listener;
	private boolean m_started = false;

	private String m_destId = null;	// null until SetDestination
	private float m_destLat, m_destLon;
	private boolean m_inDest = false;	// last fix was inside the destination fence

	// fence of the acknowledged arrival; kept after the destination moves on, so the departure
	// from it is still reported
	private boolean m_arrived = false;
	private float m_arriveLat, m_arriveLon;
	private boolean m_inArrive = false;	// last fix was inside the arrival fence

	private boolean m_arrivePending = false;
	private boolean m_departPending = false;
	private CssGPSFix m_lastFix = null;

	// recording: the phone number and the seconds between saved fixes
	private String m_recordPhone;
	private int m_recordInterval;

	private LocationListener m_locListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateLocation(new CssGPSFix((float) location.getLatitude(), (float) location.getLongitude()));
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public CssGeoFence(Context ctx) {
		m_locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	public void SetGeoFenceListener(CssGeoFenceListener listener) {
		m_listener = listener;
	}

	public void start() {
		m_locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL, 0, m_locListener, Looper.getMainLooper());
		m_started = true;
	}

	public void stop() {
		m_locMgr.removeUpdates(m_locListener);
		m_started = false;
	}

	public boolean isStarted() {
		return m_started;
	}

	/**
	 * Moves the fence centre. If the next fix is already inside, that is reported as an arrival.
	 */
	public void SetDestination(float lat, float lon, String id) {
		m_destLat = lat;
		m_destLon = lon;
		m_destId = id;
		m_inDest = false;
	}

	/**
	 * Yes makes the destination the arrival fence whose departure is watched; no drops the event.
	 */
	public void arriveAcked(boolean ack) {
		m_arrivePending = false;
		if (ack) {
			m_arrived = true;
			m_arriveLat = m_destLat;
			m_arriveLon = m_destLon;
			m_inArrive = true;
		}
	}

	/**
	 * Yes ends the arrival; no keeps it, so leaving its fence again raises a new departure.
	 */
	public void departAcked(boolean ack) {
		m_departPending = false;
		if (ack) {
			m_arrived = false;
		}
	}

	// called from other threads, so the event is raised on the main looper
	public void genArriveEvent() {
		m_handler.post(new Runnable() {
			public void run() {
				raise(EVENT_ARRIVE, ESCAPE_MANUAL);
			}
		});
	}

	public void genDepartEvent() {
		m_handler.post(new Runnable() {
			public void run() {
				raise(EVENT_DEPART, ESCAPE_MANUAL);
			}
		});
	}

	public void enableRecording(String phoneNumber, int interval) {
		m_recordPhone = phoneNumber;
		m_recordInterval = interval;
	}

	// events fire only when a fix crosses a fence edge, so a "no" is not asked again while the
	// device stays where it is
	private void updateLocation(CssGPSFix fix) {
		m_lastFix = fix;

		if (m_destId != null) {
			boolean in = isInside(fix, m_destLat, m_destLon);
			if (in && !m_inDest) {
				raise(EVENT_ARRIVE, ESCAPE_FIX);
			}
			m_inDest = in;
		}
		if (m_arrived) {
			boolean in = isInside(fix, m_arriveLat, m_arriveLon);
			if (!in && m_inArrive) {
				raise(EVENT_DEPART, ESCAPE_FIX);
			}
			m_inArrive = in;
		}
	}

	private boolean isInside(CssGPSFix fix, float lat, float lon) {
		float[] dist = new float[1];
		Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), lat, lon, dist);
		return dist[0] <= FENCE_RADIUS;
	}

	// pending is set before the listener runs, since the listener may ack at once
	private void raise(int event, int escape) {
		if (event == EVENT_ARRIVE) {
			if (m_arrivePending) {
				return;
			}
			m_arrivePending = true;
		} else {
			if (m_departPending) {
				return;
			}
			m_departPending = true;
		}
		if (m_listener != null) {
			m_listener.onStatusChange(event, escape, m_lastFix);
		}
	}
}
