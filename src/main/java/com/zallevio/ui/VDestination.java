/*
 * Finds the stop the driver is heading to and geocodes an address. The stop's address parts are
 * parsed into static fields, and geocoding stores the result in static lat and lon in millionths
 * of a degree. getDestination picks the stop through getDestinationStop, which looks at the top
 * display stop and, once that stop is arrived, moves to the next one. Because all state is static,
 * each call overwrites the values left by the previous caller.
 */
package com.zallevio.ui;

import android.location.Address;

import com.zallevio.model.M4Stop;

import java.util.List;

public class VDestination{

    static int lat;
    static int lon;

    /**
     * Index into errStops; -1 turns the substitution in getLatLon off.
     */
    static int idx = -1;

    /**
     * Each row holds the full street line, house number, street, city, state, zip, then two
     * coordinate strings; only columns 1 to 5 are read.
     */
    static String[][] errStops = {
            {"100 SAMPLE RD", "100", "SAMPLE RD", "TESTVILLE", "GA", "30001", "34.100000", "84.100000"},
            {"110 EXAMPLE TRL", "110", "EXAMPLE TRL", "DEMOTOWN", "SC", "29001", "34.200000", "82.200000"},
            {"120 PLACEHOLDER LA", "120", "PLACEHOLDER LA", "TESTVILLE", "GA", "30002", "34.300000", "84.300000"},
            {"130 FIRST LA", "130", "FIRST LA", "DEMOTOWN", "GA", "30003", "34.400000", "84.400000"},
            {"140 SECOND LA", "140", "SECOND LA", "SAMPLEBURG", "AL", "35001", "33.100000", "86.100000"},
            {"150 THIRD LA", "150", "THIRD LA", "TESTVILLE", "GA", "30004", "34.500000", "84.500000"},
            {"160 FOURTH AV", "160", "FOURTH AV", "DEMOTOWN", "GA", "30005", "33.600000", "84.600000"},
            {"170 FIFTH CIR", "170", "FIFTH CIR","SAMPLEBURG", "GA", "30006", "33.700000", "84.700000"},
            {"180 SIXTH BLUFF  ", "180", "SIXTH BLUFF  ", "TESTVILLE", "GA", "30007", "33.800000", "84.800000"} ,
            {"190 SEVENTH LA", "190", "SEVENTH LA", "DEMOTOWN", "GA", "30008", "33.900000", "84.900000"},
            {"200 EIGHTH LA NW", "200", "EIGHTH LA NW", "SAMPLEBURG", "GA", "30009", "33.150000", "84.150000"},
            {"210 NINTH LA", "210", "NINTH LA", "TESTVILLE", "GA", "30010", "34.250000", "84.250000"},
            {"220 TENTH LA", "220", "TENTH LA", "DEMOTOWN", "AL", "35002", "33.350000", "86.350000"},
            {"230 ELEVENTH LA", "230", "ELEVENTH LA", "SAMPLEBURG", "AL", "35003", "33.450000", "86.450000"},
            {"240 TWELFTH LA", "240", "TWELFTH LA", "TESTVILLE", "GA", "30011", "33.550000", "84.550000"},

    };

    static String destination;
    static String city;
    static String state;
    static String zipcode;
    static String houseNumber;
    static String street;

    /**
     * True only when getDestination finds a stop with a non-blank address; it refills the static
     * address fields as a side effect.
     */
    public static boolean isAvailable() {
        boolean valid = false;
        M4Stop stop = getDestination();
        if (stop != null) {
            valid = true;
        }
        return valid;

    }

    public static M4Stop getDestination()
    {
        M4Stop stop = getDestinationStop();
        if(stop != null && (stop.getAddress().trim()).length() > 0)
        {
            // Splits at the first space, so "100 SAMPLE RD" gives houseNumber "100" and street
            // "SAMPLE RD". Text with no space becomes the whole street with an empty house number.
            String no_street = stop.getStringData(10);
            if (no_street!=null) {
                int idx=no_street.indexOf(" ");
                if (idx>=0) {
                    houseNumber = no_street.substring(0,idx);
                    street = no_street.substring(idx).trim();
                } else {
                    houseNumber = "";
                    street = no_street;
                }
            }
            // If string data 10 is null, houseNumber and street keep their values from an earlier
            // call.
            destination = (houseNumber + " " + street).trim();
            city = stop.getStringData(11);
            state =  stop.getStringData(12);
            zipcode = stop.toZip(stop.getStringData(13));
        }
        else
            stop = null;

        return stop;
    }

    private static M4Stop getDestinationStop() {
        M4Stop stop = null;
        // This local idx shadows the static idx used by getLatLon.
        int idx = VStop.topStop();
        List<VStop> vstops = VStop.getDisplayStops();
        if(vstops != null)
        {
            try {
                VStop vstop = vstops.get(idx);
                if (vstop != null) {
                    stop = vstop.stop;
                    // Once the top stop has an arrival time, the next display stop becomes the
                    // destination, if there is one.
                    if (stop != null && stop.tArrive > 0 && idx + 1 < vstops.size()) {
                        stop = vstops.get(idx + 1).stop;
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        return stop ;
    }

    /**
     * Looks up the coordinates of the address; when idx is set, one of the sample
     * locations in errStops is used instead.
     */
    public static boolean getLatLon(String address) {
        boolean found = false;

        if (idx >= 0) {
            destination = errStops[idx][1] + " " + errStops[idx][2];
            address = errStops[idx][1] + " " + errStops[idx][2] + "," + errStops[idx][3] + "," + errStops[idx][4] + " " + errStops[idx][5];
        }
        try {
            if (VApplication.geocode != null) {
                List<Address> lstAddr = VApplication.geocode.getFromLocationName(address, 1);
                // Reset to 0 before the lookup, so a failed lookup leaves zeros rather than the
                // previous coordinates.
                lat = 0;
                lon = 0;
                if (lstAddr != null) {
                    if (lstAddr.size() > 0) {
                        int num = lstAddr.size();
                        for (int ii = 0; ii < num; ii++) {
                            Address addr = lstAddr.get(ii);
                            // Stored as scaled integers, so a latitude of 34.1 becomes 34100000.
                            lat = (int) (addr.getLatitude() * 1E6);
                            lon = (int) (addr.getLongitude() * 1E6);
                            found = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return found;
    }

}
