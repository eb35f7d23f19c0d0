/*
 * Keeps one shared instance that finds runs of stops in the route list VStop.vstops and sends
 * arrive and depart events for them through MobilSend. getPickups finds the unbroken run of
 * pickups just after a stop. That run is stored and reused by the pickup arrive, depart and remove
 * calls until a depart clears it. The run of deliveries just before VStop.curStop is rebuilt on
 * every delivery call. A static check decides from a stop's type and neighbours whether its row is
 * shown, and dbgInfo lists the whole route in a dialog.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AmazonDefs {
	private static AmazonDefs _amazonDefs = null;
	public static boolean isPUP = true;

	private List<VStop> pickups;
	private List<VStop> deliveries;
	
	public static AmazonDefs get() {
		if (_amazonDefs == null)
			_amazonDefs = new AmazonDefs();
		return _amazonDefs;
	}

	/**
	 * Shown is the default. Types 0 and 4 are hidden and also clear isPUP. Type 1 is hidden when
	 * the next stop is a delivery, and type 2 when the previous stop is a pickup.
	 */
	public static synchronized boolean toShow(VStop vstop) {
		boolean show = true;

		if (vstop == null || vstop.stop == null)
			return show;

		switch (vstop.stop.istoptype) {
		case 0:
		case 4:
			show = false;
			isPUP = false;
			break;
		case 1:
			int pos = VStop.vstops.indexOf(vstop);
			int num = VStop.vstops.size();
			// Only positions 1 to num-3 look ahead; with five stops, a type-1 stop at position 0,
			// 3 or 4 stays shown.
			if (pos > 0 && pos < num-2) {
				VStop lvstop = VStop.vstops.get(pos+1);
				if (lvstop.stop.isDelivery()) {
					show = false;
					break;
				}
				
				show = true;
			}
			break;
		case 2:
			pos = VStop.vstops.indexOf(vstop);
			if (pos > 0) {
				VStop lvstop = VStop.vstops.get(pos-1);
				if (lvstop.stop.isPickup()) {
					show = false;
					break;
				}
				
				show = true;
			}
			break;
		default:
			break;
		}
		
		return show;
	}
	
	/**
	 * Uses the list last built by getPickups, so that must run first; each stop's status is set to
	 * OK after its arrive is sent.
	 */
	public synchronized void doArrivePickups() {
		if (pickups == null || pickups.size() <= 0)
			return;
		
		for (VStop vstop : pickups) {
			vstop.stop.setTime(38, new Date());
			MobilSend.Arrive(vstop.stop);
			
			vstop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
		}		
	}

	public synchronized void doDepartPickups() {
		if (pickups != null && pickups.size() > 0) {
			for (VStop vstop : pickups) {
				vstop.stop.setTime(39, new Date());
				MobilSend.Depart(vstop.stop);
			}
		}

		// Cleared even when empty, so a second depart sends nothing until getPickups runs again.
		pickups = null;
	}

	public synchronized void doArriveDeliveries() {
		getDeliveries(VStop.curStop);
		if (deliveries == null)
			return;
		
		for (VStop vstop : deliveries) {
			vstop.stop.setTime(38, new Date());
			MobilSend.Arrive(vstop.stop);
			
			vstop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
		}
	}

	public synchronized void doDepartDeliveries() {
		getDeliveries(VStop.curStop);
		if (deliveries == null)
			return;
		
		for (VStop vstop : deliveries) {
			vstop.stop.setTime(39, new Date());
			MobilSend.Depart(vstop.stop);
		}

		deliveries = null;
	}
	
	public synchronized void removePickup(VStop vstop) {
		if (pickups != null) {
			int idx = pickups.indexOf(vstop);
			if (idx >= 0)
				pickups.remove(idx);
		}
	}
	
	/**
	 * Collects the unbroken run of pickups right after vstop, not vstop itself: for X, P1, P2, D
	 * and vstop X it gives P1, P2. Null when none follow or vstop is null.
	 */
	public synchronized List<VStop> getPickups(VStop vstop) {
		pickups = null;

		if (vstop != null) {
			int num = VStop.vstops.size();
			int pos = VStop.vstops.indexOf(vstop) + 1;

			boolean done = false;
			while (!done && pos < num) {
				VStop lvstop = VStop.vstops.get(pos++);
				if (lvstop.stop.isPickup()) {
					if (pickups == null)
						pickups = new ArrayList<VStop>();

					pickups.add(lvstop);
				} else
					done = true;
			}
		}

		return pickups;
	}

	/**
	 * Walks back from vstop and inserts at the front, so the run keeps route order: for P, D1, D2,
	 * X and vstop X it gives D1, D2. Null when none precede.
	 */
	private synchronized List<VStop> getDeliveries(VStop vstop) {
		deliveries = null;

		if (vstop != null) {
			int pos = VStop.vstops.indexOf(vstop) - 1;

			boolean done = false;
			while (!done && pos >= 0) {
				VStop lvstop = VStop.vstops.get(pos--);
				if (lvstop.stop.isDelivery()) {
					if (deliveries == null)
						deliveries = new ArrayList<VStop>();

					deliveries.add(0, lvstop);
				} else
					done = true;
			}
		}

		return deliveries;
	}

	/**
	 * Each stop gives two lines, with a star in place of an arrive or depart time not yet recorded
	 * and the type cut to its first letter; the dialog appears only when the route has at least
	 * one stop.
	 */
	public void dbgInfo(Context ctx) {
		if (VStop.vstops == null)
			return;
		
		StringBuffer sb = new StringBuffer();
		for (VStop vstop : VStop.vstops) {
			M4Stop stop = vstop.stop;
			
			String dropno = stop.getStringData(3);
			String ticket = stop.getStringData(7);
			String trailer = stop.getStringData(34);
			if (trailer == null)
				trailer = "";
			String sETA = stop.getStringData(2);
			String sArrHHMM = stop.getStringData(38);
			String sDptHHMM = stop.getStringData(39);

			String flagArrive = "*";
 			if (stop.tArrive > 0)
				flagArrive = sArrHHMM;

			String flagDepart = "*";
			if (stop.tDepart > 0)
				flagDepart = sDptHHMM;
			
			String type = stop.getStringData(23);
			String sType = (type.length() > 0) ? type.substring(0, 1) : type;
			
			sb.append(String.format("%s %s %s %s\n\t%s %s %s %s\n", 
					dropno, sType, stop.serialno, ticket, 
					trailer, sETA, flagArrive, flagDepart));
			
		}

		if (sb.length() > 0) {
			new AlertDialog.Builder(ctx)
					.setTitle("Route")
					.setMessage(sb.toString())
					.show();
		}
	}
	
}
