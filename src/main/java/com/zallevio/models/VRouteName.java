/*
 * Parses a raw route string into date, location, name, display name and id, which the synchronized
 * getters expose. A hyphen-separated name of exactly four parts supplies month/day, location, name
 * and id, and also sends the id to the shared GPS thread when one exists. Any other shape keeps
 * the whole string as name, with location "ZZZ" and id "0".
 */
package com.zallevio.models;

import com.nornelia.android.sendgps.lib.CssSendGpsThread;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.util.M4Util;

import java.util.Date;

/**
 * The class that process route names.
 */
public class VRouteName {

    /**
     * Route names.
     */
    public static String[] RouteNames;
    /**
     * The delimiter for a valid route name.
     */
    public static final String ROUTENAME_DELIMITER = "-";
    private String routeDate;
    private String routeLoc;
    private String routeName;
    private String routeDisplayName;
    private String routeId;

    /**
     * Constructs a VRoute by a raw routename.
     *
     * @param name the name
     */
    public VRouteName(String name) {
    
		if( name != null ) {
    		Date now = new Date();
    		// Default date is today as yyyyMMdd; Date counts years from 1900 and months from zero,
    		// hence the adjustments.
    		routeDate = String.format("%04d%02d%02d", now.getYear()+1900, now.getMonth()+1, now.getDate());
    		String[] routeList = name.split(ROUTENAME_DELIMITER);
    		if( routeList != null && routeList.length == 4 ) {
    			String[] value = routeList[0].split("/");
    			if( value != null && value.length == 2 ) {
    				// A "MM/DD" first part replaces month and day, keeps the current year, and is
    				// inserted unpadded.
    				routeDate = String.format("%04d%s%s", now.getYear()+1900, value[0], value[1]);
    			}
    			routeLoc = routeList[1];
    			routeName = routeList[2];
    			routeDisplayName = routeList[2];
    			// With the long-route flag, the display name is prefixed with the date, in UK
    			// format or as the raw first part.
    			if( M4Flag.isOKLongRouteName() ) {
    				if( M4Flag.isLocaleUK() ) {
    					routeDisplayName = String.format("%s - %s", M4Util.formatUKDateYYYYMMDD(routeDate), routeList[2]);
    				} else {
    					routeDisplayName = String.format("%s - %s", routeList[0], routeList[2]);
    				}
    			}
        		routeId = routeList[3];
        		CssSendGpsThread gpsThread = MobilSend.CSS_SendGPSThread;
        		if( gpsThread != null ) {
        			gpsThread.setRouteID(routeId);
        		}
    		} else {
	    		routeLoc = "ZZZ";
        		routeName = name;
        		routeDisplayName = name;
        		routeId = "0";
    		}
		} else {	// name == null
    		routeDate = "";
    		routeLoc = "ZZZ";
    		routeName = "";
    		routeDisplayName = "";
    		routeId = "0";
		}
    }    
	public synchronized String getRouteDate() { return routeDate; }
	public synchronized String getRouteLoc() { return routeLoc; }
	public synchronized String getRouteId() { return routeId; }
	public synchronized String getRouteName() { return routeName; }
	public synchronized String getRouteDisplayName() { return routeDisplayName; }
}
