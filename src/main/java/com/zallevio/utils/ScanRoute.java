/*
 * Runs the route-scan round trip. preScan() checks whether a route id is already stored and,
 * through an alert dialog or directly, calls toScan() to start an external route-list activity for
 * a result. postScan() then takes that result intent, rebuilds the stop table and route profile
 * from it, and reinitialises VStop. The route id kept under SCANROUTE/ROUTEID links the two:
 * postScan() writes it and getScanRouteId() reads it. The context must be an Activity, since
 * toScan() casts it to start the activity for a result.
 */
package com.zallevio.utils;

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
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

public class ScanRoute {

	public Context ctx;
	
	public ScanRoute(Context ctx) {
		this.ctx = ctx;
	}
	
	public synchronized void preScan() {
		int routeId = getScanRouteId();
		
		// With a stored route and offline work unfinished, the user chooses a new route (id 0) or
		// modifies the stored one. If stops are loaded but no route is stored, the user confirms
		// first; otherwise the scan starts straight away.
		if (routeId > 0&&!Offline.hasFinished()){
			String msgInfo = ctx.getString(R.string.scanroute_prescan_exist);
			new AlertDialog.Builder(ctx)
			.setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.act_scanroute)
	        .setMessage(msgInfo)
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
		} else if (VStop.vstops != null) {
			String msgInfo = ctx.getString(R.string.scanroute_prescan_new);
			new AlertDialog.Builder(ctx)
			.setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.act_scanroute)
		    .setMessage(msgInfo)
		    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 toScan(0);
		         }
		    })
		    .show();
		} else {
			toScan(0);
		}
	}
	
	public synchronized void postScan(Intent intent) {
		boolean existRoute = intent.getBooleanExtra("existRoute", false);
		int routeId = intent.getIntExtra("routeID", 0);
		int oldId = getScanRouteId();
		Offline.setRouteExist(existRoute);
		M4ExtraData extraData = null;
		String scanOnCodes = null;
		if(routeId > 0){
			Bundle bundle = intent.getBundleExtra("data");
			if (bundle != null){
				String routeDate = bundle.getString("routeDate");
				String routeName = bundle.getString("routeName");
				String[] routeStops = bundle.getStringArray("stop");
				
				// Rescanning the same route keeps the scan-on codes so already scanned containers
				// can be flagged again; a different route clears the route data and records the
				// new id.
				boolean sameRouteId = oldId == routeId;
				if(sameRouteId){	
					VStop.Clear();
					extraData = M4ExtraData.getExtraData("SCANON");
					if(extraData!=null){
						scanOnCodes = extraData.getData("SCANONCODES");
					}
				}else{
					VStop.ClearRoute();
					if (routeId > 0){
						M4ExtraData.add("SCANROUTE", "ROUTEID", String.valueOf(routeId));
					}
				}
				M4Profile.setData("DT",routeDate,true);
				M4Profile.setData("CRT",routeName,true);
				StopManager stopMgr = new StopManager();
				if (routeStops != null){
					int cnt = routeStops.length;
					
					StopDataManager stopDataMgr = new StopDataManager();						
					for (int i=0; i<cnt; i++){
						// Each stop is a "|"-separated record whose fields 4, 7 and 25 hold
						// "^"-separated lists; fields 4 and 25 must have at least as many entries
						// as field 7, which drives the loop.
						String[] s = M4Util.splitString(routeStops[i], "|");
						if (s != null){
							// each '^'-separated consignee of a stop is stored as its own stop row
							String[] consigneeId = M4Util.splitString(s[4], "^");
							String[] conpaId = M4Util.splitString(s[7],"^");
							String[] fusionId = M4Util.splitString(s[25],"^");
							int num = conpaId.length;
							for (int j=0; j<num; j++){
								String rowContainerId = null;
								if (fusionId != null){
									rowContainerId = fusionId[j];
								}
								if (rowContainerId != null && rowContainerId.length()>0){
									stopDataMgr.add(consigneeId[j], "FusionContainerID", rowContainerId);
									// This is a substring test on the joined scan-on code string,
									// not a comparison against individual codes.
									if (scanOnCodes!=null && scanOnCodes.contains(rowContainerId)){
										stopDataMgr.add(consigneeId[j], "scanned", "Y");
									}
									// Clearing field 25 keeps the container id out of the rebuilt
									// row, since it is already stored in stop data.
									s[25] = "";
								}								
								StringBuffer data = new StringBuffer();
								s[4] = consigneeId[j];
								s[7] = conpaId[j];
								int nums = s.length;
								// Every field is followed by "|", including the last, so fields
								// "a" and "b" become "a|b|".
								for (int k=0; k<nums; k++){
									data.append(s[k]+"|");
								}
								stopMgr.insert(data.toString());
							}
							
						}					
					}				
				} 
				Offline.setOfflineStatus(1);  
			}else{
				extraData = null;
				scanOnCodes = null;
			}
		}else if(oldId > 0){
			VStop.ClearRoute();
		}
		VStop.InitRoute();
		// SCANONSTATUS is removed only when a same-route rescan had scan-on codes and unscanned
		// stops remain after rebuilding.
		if(extraData!=null && scanOnCodes!=null && VStop.vstops!=null && VStop.hasUnscannedStops()){
			extraData.delete("SCANONSTATUS");
		}
	}
	
	private synchronized int getScanRouteId(){
		int ret = 0;
		M4ExtraData ed = M4ExtraData.getExtraData("SCANROUTE");
		if (ed != null){
			try {
				// A missing or non-numeric id falls back to 0, which preScan() and postScan()
				// treat as no stored route.
				ret = Integer.parseInt(ed.getData("ROUTEID"));
			} catch(Exception ex){}
		}	
		return ret;
	}
	
	private synchronized void toScan(int routeId){
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.putExtra("routeID", routeId);
		i.setClassName("com.cheetahoffline.ui", "com.cheetahoffline.ui.OfflineRouteList");
		((Activity)ctx).startActivityForResult(i, 49);
	}

}
