/*
 * Represents a relay center row and builds a market's list of centers, each tagged with its
 * distance from a stop's customer coordinates and sorted by that distance. get stores the stop's
 * coordinates on each center. getLatLon packs those coordinates with the center's own into a
 * four-element array, and distance turns the array into a scaled straight-line figure. compareTo
 * then orders the centers by the formatted result. Only the number, address, hours, phone and name
 * go into a Parcel.
 */
package com.zallevio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.RelayCenterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class M4RelayCenter extends DbObject implements Parcelable, Comparable<M4RelayCenter> {

	public static final String TableName = "M4RELAYCENTER";
	public static final int RELAYCENTER_ID = 0;
	public static final int RELAYCENTER_MARKETID = 1;
	public static final int RELAYCENTER_NUMBER = 2;
	public static final int RELAYCENTER_ADDRESS = 3;
	public static final int RELAYCENTER_CITYSTATEZIP = 4;
	public static final int RELAYCENTER_HOURS = 5;
	public static final int RELAYCENTER_PHONE = 6;
	public static final int RELAYCENTER_LATITUDE = 7;
	public static final int RELAYCENTER_LONGITUDE = 8;
	public static final int RELAYCENTER_NAME = 9;
	public static final DbColumnDefs[] TableDefs = {

			new DbColumnDefs("RELAYCENTER_ID", DbDefs.dbTypeText, false, false), // Record id
			new DbColumnDefs("RELAYCENTER_MARKETID", DbDefs.dbTypeText, false, false), // Market id
			new DbColumnDefs("RELAYCENTER_NUMBER", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("RELAYCENTER_ADDRESS", DbDefs.dbTypeText, false, false), // Address
			new DbColumnDefs("RELAYCENTER_CITYSTATEZIP", DbDefs.dbTypeText, false, false), // City, state and zip
			new DbColumnDefs("RELAYCENTER_HOURS", DbDefs.dbTypeText, false, false), // Operating hours
			new DbColumnDefs("RELAYCENTER_PHONE", DbDefs.dbTypeText, false, false), // Phone
			new DbColumnDefs("RELAYCENTER_LATITUDE", DbDefs.dbTypeText, false, false), // Latitude
			new DbColumnDefs("RELAYCENTER_LONGITUDE", DbDefs.dbTypeText, false, false),// Longitude
			new DbColumnDefs("RELAYCENTER_NAME", DbDefs.dbTypeText, false, false), // Name
	};
	public static final int NumOfColumns = TableDefs.length;
	/**
	 * Holds the last market id passed to get for which a non-null center was returned.
	 */
	private static String _marketId;
	private String custLat;
	private String custLon;
	/**
	 * Text with one decimal place, such as "2.5", filled in by get; it stays null on centers that
	 * get did not process.
	 */
	public String distance;
	private static RelayCenterManager mgr;

	public synchronized static ArrayList<M4RelayCenter> get(String marketId,
			M4Stop stop) {
		ArrayList<M4RelayCenter> relayCenters = new RelayCenterManager()
				.getRelayCenters(marketId);
		if (relayCenters != null) {
			for (M4RelayCenter r : relayCenters) {
				if (r != null) {
					_marketId = marketId;
				}
				// Set the customer's latitude and longitude from the stop
				r.custLat = stop.getStringData(36);
				r.custLon = stop.getStringData(37);
				// distance returns a primitive float that is boxed here, so d is never null and
				// each processed center gets a distance string, "0.0" when coordinates are
				// missing.
				Float d = distance(getLatLon(r));
				if (d != null) {
					r.distance = String.format(Locale.US, "%.1f", d);
				}
			}
			// The sort reads this side's distance field in compareTo, so it has to follow the loop
			// that fills those fields.
			Collections.sort(relayCenters);
		}
		return relayCenters;
	}

	public synchronized static M4RelayCenter getRelayCenterInfo(String marketId) {
		return new RelayCenterManager().getRelayCenter(marketId);
	}

	public M4RelayCenter(Vector data) {
		super(data);
	}

	/**
	 * Writes five strings in this order, and a reader has to take them back in the same order; the
	 * coordinates and the distance are not written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getStringData(M4RelayCenter.RELAYCENTER_NUMBER));
		out.writeString(getStringData(M4RelayCenter.RELAYCENTER_ADDRESS));
		out.writeString(getStringData(M4RelayCenter.RELAYCENTER_HOURS));
		out.writeString(getStringData(M4RelayCenter.RELAYCENTER_PHONE));
		out.writeString(getStringData(M4RelayCenter.RELAYCENTER_NAME));
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The stored distance string is used for this side, and null or unparsable text counts as 0.
	 * The other side's distance is recomputed from its coordinates and rounded the same way.
	 */
	@Override
	public int compareTo(M4RelayCenter another) {
		Float oldDist = 0F;
		try {
			if (this.distance != null) {
				oldDist = Float.valueOf(this.distance);
			}
		} catch (Exception e) {
			// ignore
		}
		// If the other center lacks usable coordinates, getLatLon returns null and distance yields
		// 0, so it formats as "0.0" and sorts as nearest.
		Float newDist = Float.valueOf(String.format(Locale.US, "%.1f", distance(getLatLon(another))));
		return oldDist.compareTo(newDist);
	}

	private static float distance(final float[] latlons) {
		Float distance = 0F;
		if (latlons != null) {
			float lat1 = latlons[0];
			float lon1 = latlons[1];
			float lat2 = latlons[2];
			float lon2 = latlons[3];
			// A point within 0.01 of 0,0 on both axes counts as unknown and gives a distance of 0.
			if ((Math.abs(lat1) < 0.01 && Math.abs(lon1) < 0.01)
					|| (Math.abs(lat2) < 0.01 && Math.abs(lon2) < 0.01)) {
				return 0;
			} else {
				double x = lat2 - lat1;
				double y = lon2 - lon1;
				double lld = Math.sqrt(x * x + y * y);
				// Straight-line difference in degrees times 60; e.g. a 0.03 by 0.04 difference
				// gives lld 0.05 and a distance of 3.0.
				distance = 60F * (float) lld;
			}
		}
		return distance;
	}

	public static synchronized float[] getLatLon(M4RelayCenter relayCenter) {
		float[] latlons = null;
		float destination_latitude = 0F;
		float destination_longitude = 0F;
		float customer_latitude = 0F;
		float customer_longitude = 0F;
		String st1 = relayCenter.getStringData(M4RelayCenter.RELAYCENTER_LATITUDE);
		String st2 = relayCenter.getStringData(M4RelayCenter.RELAYCENTER_LONGITUDE);
		String st3 = relayCenter.custLat;
		String st4 = relayCenter.custLon;
		try {
			destination_latitude = Float.valueOf(st1).floatValue();
			destination_longitude = Float.valueOf(st2).floatValue();
			customer_latitude = Float.valueOf(st3).floatValue();
			customer_longitude = Float.valueOf(st4).floatValue();
		} catch (Exception e) {
		}
		// Any zero coordinate, including one left at 0 because parsing threw, makes the method
		// return null.
		if (destination_latitude != 0 && destination_longitude != 0
				&& customer_latitude != 0 && customer_longitude != 0) {
			latlons = new float[4];
			latlons[0] = destination_latitude;
			latlons[1] = destination_longitude;
			latlons[2] = customer_latitude;
			// The customer longitude has its sign flipped before the distance is taken, e.g. 80.0
			// is stored as -80.0.
			latlons[3] = -customer_longitude;
		}
		return latlons;
	}
}
