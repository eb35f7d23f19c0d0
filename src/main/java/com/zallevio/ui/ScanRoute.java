/*
 * Drives choosing a route to scan and loading its stops. preScan decides whether to ask the user
 * first, then toScan opens the external route list activity with request code 49 and a route id.
 * postScan takes that activity's result, stores the route id in the "SCANROUTE" extra data, writes
 * route date and name to the profile, and inserts one stop record per ticket. The stored route id
 * is the shared state between them: preScan reads it to offer editing the current route, and
 * postScan compares it with the returned id to decide whether to keep earlier scan results or
 * clear the route.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zallevio.db.StopDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;
import com.zallevio.util.M4Util;

public class ScanRoute {
	Context ctx;
	public ScanRoute(Context context) {
		ctx = context;
	}
	/**
	 * There are three cases. With a stored route id above 0 and offline work not finished, the
	 * user picks a new route (id 0) or modifies the stored one. If stops are loaded, the user
	 * confirms starting a new route. Otherwise the route list opens directly with id 0.
	 */
	public void preScan() {
		final int routeId = getScanRouteId();
		if ( routeId>0 && !Offline.hasFinished()) {
			String msg = ctx.getString(R.string.scanroute_prescan_exist);
			new AlertDialog.Builder( ctx )
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.act_scanroute)
				.setMessage(msg)
				.setPositiveButton(R.string.scanroute_new, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	toScan(0);
		            }
		        })
		        .setNeutralButton(R.string.scanroute_modify, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	toScan(routeId);
		            }
		        })
				.show();
		}
		else if ( VStop.vstops!=null ){
			String msg = ctx.getString(R.string.scanroute_prescan_new);
			new AlertDialog.Builder( ctx )
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.act_scanroute)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	toScan(0);
		            }
		        })
				.show();
		}
		else {
			toScan(0);
		}
	}
	/**
	 * Expects the result Intent of the activity started by toScan; data must not be null. A
	 * routeID of 0 means no route was chosen.
	 */
	public void postScan(Intent data) {
		boolean existRoute = data.getBooleanExtra("existRoute", false);
		int routeID = data.getIntExtra("routeID", 0);
		M4ExtraData extraScanon = null;
		String scancodes = null;
		int oldRouteID = getScanRouteId();
		
		Offline.setRouteExist(existRoute);
		if ( routeID>0) {
			Bundle bundle = data.getBundleExtra("data");
			if ( bundle!=null ) {
				String routeDate = bundle.getString("routeDate");
				String routeName = bundle.getString("routeName");
				String[] stops = bundle.getStringArray("stop");
				boolean existScanRoute =false;
				// The same id coming back means the current route was modified, so only the stops
				// are cleared and the saved SCANON codes are kept to re-mark containers already
				// scanned.
				if ( oldRouteID==routeID )	existScanRoute = true;
				
				if ( existScanRoute ) {
					VStop.Clear();
					extraScanon = M4ExtraData.getExtraData("SCANON");
					if ( extraScanon!=null )	scancodes = extraScanon.getData("SCANONCODES");
				}
				else {
					VStop.ClearRoute();
					if ( routeID>0 )	M4ExtraData.add("SCANROUTE", "ROUTEID", String.valueOf(routeID));
				}
				M4Profile.setData("DT",routeDate,true);
				M4Profile.setData("CRT",routeName,true);

				StopManager stpMgr = new StopManager();

				if ( stops!=null) {
					int num = stops.length;
					StopDataManager stpExtraMgr = new StopDataManager();
					for ( int ii=0; ii<num; ii++){
						// Each stop string is '|'-separated, and fields 4, 7 and 25 hold
						// '^'-separated serial numbers, tickets and container ids, aligned by
						// index. For example, tickets "A^B" with serials "1^2" give two inserted
						// records: one with field 4 "1" and field 7 "A", the other "2" and "B".
						String[] stopFields = M4Util.splitString(stops[ii],"|");
						if ( stopFields!=null) {
							String[] serialnos = M4Util.splitString(stopFields[4],"^");
							String[] tickets = M4Util.splitString(stopFields[7],"^");
							String[] containerIDs = M4Util.splitString(stopFields[25],"^");
							int numTickets = tickets.length;
							for ( int jj=0; jj<numTickets; jj++) {
								String containerID = null;
								if ( containerIDs!=null ) containerID = containerIDs[jj];
								if ( containerID!=null && containerID.length()>0 ) {
									stpExtraMgr.add(serialnos[jj], "FusionContainerID", containerID);
									// This is a substring test against the whole saved SCANONCODES
									// string.
									if ( scancodes!=null && scancodes.contains(containerID) ) {
										stpExtraMgr.add(serialnos[jj], "scanned", "Y");
									}
									// Field 25 is blanked once a container id exists, so the
									// rebuilt record does not carry the joined container list; the
									// id lives in the stop extra data instead.
									stopFields[25]="";
								}
								StringBuffer stopdata = new StringBuffer();
								stopFields[4]=serialnos[jj];
								stopFields[7]=tickets[jj];
								int numFields = stopFields.length;
								// The rebuilt record keeps every field in order and ends with a
								// trailing '|'.
								for ( int kk=0; kk<numFields; kk++) {
									stopdata.append(stopFields[kk]+"|");
								}
								stpMgr.insert(stopdata.toString());
							}
						}
					}
				}
				Offline.setOfflineStatus(1);
			}
		}
		else if ( oldRouteID>0 ) {
			VStop.ClearRoute();
		}

		VStop.InitRoute();

		// If restored stops still have unscanned entries, the saved SCANONSTATUS entry is dropped.
		if ( extraScanon!=null && scancodes!=null && VStop.vstops!=null && VStop.hasUnscannedStops() ) {
			extraScanon.delete("SCANONSTATUS");
		}
	}
	/**
	 * Returns 0 when there is no SCANROUTE entry or its ROUTEID does not parse, because the
	 * exception is swallowed.
	 */
	private int getScanRouteId() {
		int routeId = 0;
		M4ExtraData extraScanRoute = M4ExtraData.getExtraData("SCANROUTE");
		if ( extraScanRoute!=null ) {
			try {
				routeId = Integer.parseInt( extraScanRoute.getData("ROUTEID") );
			} catch(Exception e){}
		}
		return routeId;
	}
	
	/**
	 * An id of 0 requests a new route. ctx must be an Activity, or the cast throws
	 * ClassCastException; the result returns to that activity under request code 49.
	 */
	private void toScan(int id) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("routeID", id);
		intent.setClassName("com.cheetahoffline.ui", "com.cheetahoffline.ui.OfflineRouteList");
		((Activity)ctx).startActivityForResult(intent, 49);
	}
}
