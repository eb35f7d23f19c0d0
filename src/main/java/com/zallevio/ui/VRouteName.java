package com.zallevio.ui;

import com.zallevio.model.M4Flag;

import java.util.Date;

/*
 * Route name contains following strings (separated by ROUTENAME_DELIMITER)
 *     Route date (mm/dd), Route Location, Route Name, RouteId
 *   e.g. 09/21-CA-04123-5 
 */

public class VRouteName {
	public final static String ROUTENAME_DELIMITER = "-";
	public static String[] RouteNames;
	public String routeDate;
	public String routeLoc;
	public String routeName;
	public String routeDisplayName;
	public String routeId;
	
	public VRouteName(final String iRouteName) {
		if (iRouteName != null) {
			Date today = new Date();
			routeDate = String.format("%04d%02d%02d", today.getYear()+1900, today.getMonth()+1, today.getDate());
			String[] names = iRouteName.split(ROUTENAME_DELIMITER);
			if ( names != null && names.length == 4 ){
				String[] mmdd = names[0].split("/");
				if ( mmdd != null && mmdd.length == 2 ) {
					routeDate = String.format("%04d%s%s", today.getYear()+1900, mmdd[0], mmdd[1]);
				}
				routeLoc = names[1];
				routeName = names[2];
				routeDisplayName = names[2];
		        if (M4Flag.isOKLongRouteName()) {
		        	routeDisplayName = String.format("%s - %s", names[0], names[2]);
		        }
				routeId = names[3];	
			} else {
				// No route date in the name, use system date
				// Unexpected route name is put under location ZZZ
				routeLoc = "ZZZ";
				routeName = iRouteName;
				routeDisplayName = iRouteName;
				routeId = "0";
			}
		} else {
			routeDate = "";
			routeLoc = "ZZZ";
			routeName = "";
			routeDisplayName = ""; 
			routeId = "0";
		}
	}
}
