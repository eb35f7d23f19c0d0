/*
 * Picks the next stop from the displayed stop list, splits its address into the public static
 * fields, and geocodes it into integer microdegree coordinates in lat and lon. getDestination, or
 * isAvailable which calls it, should run before getLatLon, since getLatLon builds its query from
 * the fields getDestination fills. Setting idx to a row of errStops makes getLatLon geocode that
 * row's address instead of the stop's.
 */
package com.zallevio.managers;

import android.location.Address;
import android.location.Geocoder;

import com.zallevio.model.M4Stop;
import com.zallevio.ui.VApplication;
import com.zallevio.view.VStop;

import java.util.List;

public class DestinationManager {
	public static String houseNumber;
	public static String street;
	public static String city;
	public static String state;
	public static String zipcode;
	public static String destination;
	public static int lat;
	public static int lon;

	/**
	 * Row of errStops to geocode in place of the current stop; the default -1 turns this off.
	 */
	public static int idx = -1;
	//ERROR STOPS
	/** CHERRY LOG **/
	public static String[][] errStops = {{"101 SAMPLE RD", "101", "SAMPLE RD", "CHERRY LOG", "GA", "30522", "34.000001", "84.000001"},
	/** CENTRAL **/
		{"102 EXAMPLE TRL", "102", "EXAMPLE TRL", "CENTRAL", "SC", "29630", "34.000002", "82.000002"},
	/** BALL GROUND **/
		{"103 PLACEHOLDER LA", "103", "PLACEHOLDER LA", "BALL GROUND", "GA", "30107", "34.000003", "84.000003"},
	/** WOODSTOCK **/
		{"104 FIRST LA", "104", "FIRST LA", "WOODSTOCK", "GA", "30189", "34.000004", "84.000004"},
	/** ODENVILLE **/
		{"105 SECOND LA", "105", "SECOND LA", "ODENVILLE", "AL", "35120", "33.000005", "86.000005"},
	/** SUWANNE **/
		{"106 THIRD LA", "106", "THIRD LA", "SUWANNE", "GA", "30024", "34.000006", "84.000006"},
	/** COLLEGE PARK **/
		{"107 FOURTH AV", "107", "FOURTH AV", "COLLEGE PARK", "GA", "30349", "33.000007", "84.000007"},
	/** DULUTH **/
		{"108 FIFTH CIR", "108", "FIFTH CIR", "DULUTH", "GA", "30097", "33.000008", "84.000008"},
	/** MARIETTA **/
		{"109 SIXTH BLUFF  ", "109", "SIXTH BLUFF  ", "MARIETTA", "GA", "30068", "33.000009", "84.000009"},
	/** DULUTH **/
		{"110 SEVENTH LA", "110", "SEVENTH LA", "DULUTH", "GA", "30097", "33.000010", "84.000010"},
	/** ATL **/
		{"111 EIGHTH LA NW", "111", "EIGHTH LA NW", "ATL", "GA", "30318", "33.000011", "84.000011"},	
	/** MARIETTA **/
		{"112 NINTH LA", "112", "NINTH LA", "MARIETTA", "GA", "30066", "34.000012", "84.000012" },
	/** BHAM **/
		{"113 TENTH LA", "113", "TENTH LA", "BHAM", "AL", "35243", "33.000013", "86.000013"},
	/** PELHAM **/
		{"114 ELEVENTH LA", "114", "ELEVENTH LA", "PELHAM", "AL", "35124", "33.000014", "86.000014"},
	/** ATLANTA **/
		{"115 TWELFTH LA", "115", "TWELFTH LA", "ATLANTA", "GA", "30350", "33.000015", "84.000015"}
									};
	
	public static synchronized boolean isAvailable() {
		return getDestination() != null;
	}
	
	public static synchronized M4Stop getDestination() {
		M4Stop lnextstop = null;
		
		lnextstop = getDestinationStop();
		
		// A stop with a blank address yields null and leaves the static fields from the previous
		// call unchanged.
		if (lnextstop != null && lnextstop.getAddress().trim().length() > 0) {
			String lnextAddress = lnextstop.getStringData(10);
			houseNumber = "";
			street = "";
			if (lnextAddress != null) {
				// Splits at the first space, e.g. 12 Main St gives house number 12 and street Main
				// St; with no space the whole text becomes the street.
				int liIdx = lnextAddress.indexOf(" ");
				if (liIdx >= 0) {
					houseNumber = lnextAddress.substring(0, liIdx);
					street = lnextAddress.substring(liIdx).trim();
				}
				else
					street = lnextAddress;
			}
			destination = houseNumber + " " + street;
			city = lnextstop.getStringData(11);
			state = lnextstop.getStringData(12);
			zipcode = lnextstop.toZip(lnextstop.getStringData(13));
		}
		else
			lnextstop = null;
		return lnextstop;
	}
	
	private static synchronized M4Stop getDestinationStop() {
		M4Stop lnextstop = null;
		// Starts at the top displayed stop and moves one ahead when that stop already has an
		// arrival time, staying put if it is the last; any exception, such as an index out of
		// range or a null entry, yields null.
		int stopIdx = VStop.topStop();
		List<VStop> stops = VStop.getDisplayStops();
		if (stops != null)
		{
			try{
				VStop next = stops.get(stopIdx);
				if (next != null && next.stop != null && next.stop.tArrive > 0)
				{
					if (++stopIdx < stops.size())
						next = stops.get(stopIdx);
				}
				lnextstop = next.stop;
			}
			catch (Exception e) { }
		}		
		return lnextstop;
	}
		
	public static synchronized boolean getLatLon(M4Stop current)	{
		boolean lok = false;
		// Normal query form is house street city,state zip; the errStops form puts commas after
		// street and city and also overwrites destination.
		String lsDestination = houseNumber + " " + street + " " + city + "," + state + " " + zipcode;
		if (idx >= 0) {
			destination = errStops[idx][1] + " " + errStops[idx][2];
			lsDestination = errStops[idx][1] + " " + errStops[idx][2] +  "," + errStops[idx][3] +  "," + errStops[idx][4] +  " " + errStops[idx][5];
		}
		try {
			Geocoder geo = VApplication.geocode;
			if (geo == null)
				return false;
			// Asks for at most one match and scales degrees by a million into ints, e.g. 33.75
			// becomes 33750000; lat and lon reset to 0 only after the lookup returns, so if it
			// throws they keep earlier values and false is returned.
			List<Address> dstLoc = geo.getFromLocationName(lsDestination, 1);
			lat = 0;
			lon = 0;
			if (dstLoc != null && dstLoc.size() > 0) {
				for (int i = 0, j = dstLoc.size(); i < j; i++) {
					Address dstAddress = dstLoc.get(i);
					lat = (int) (dstAddress.getLatitude() * 1E6);
					lon = (int) (dstAddress.getLongitude() * 1E6);
					lok = true;
				}
			}
			else {
				// With no geocoder match, falls back to the current stop's own coordinate pair,
				// scaled the same way; a null current stop throws here and is swallowed, giving
				// false.
				float[] latlon = current.getLatLon();
				if (latlon != null && latlon.length == 2) {
					lat = (int) (latlon[0] * 1E6F);
					lon = (int) (latlon[1] * 1E6F);
					lok = true;
				}
			}
		}
		catch (Exception e) { }
		return lok;
	}
}
