/*
 * Tracks the scan and signature state of a route's stops. init prepares the current stop, loads
 * the cached SCANON extra-data record and builds scan objects from the stops when none exist yet.
 * Signature times are appended as text to the SCANONDELSIG and SCANONPUSIG fields, and are read
 * back by splitting on "^" and then "-". The counting, status and summary methods match each stop
 * of the current VStop to its CssScanObjectManager by serial number and scan code. The sign paths
 * show a spoken, non-cancelable confirmation while unscanned items remain, and only then call
 * ActionList.sign.
 */
package com.zallevio.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.zallevio.activities.ActionList;
import com.zallevio.activities.RouteList;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBDefs {

	/**
	 * Set from outside through setNumUnScanned and read only by sign(ActionList).
	 */
	private int numUnScanned;
	/**
	 * Static cache of the SCANON record, shared by static and instance methods. It stays null
	 * until InitDbScanon finds a record or a Save*Sig call creates one.
	 */
	private static M4ExtraData DbScanon;

	private static TBDefs _tailoredBrands;

	/**
	 * Created on the first call and then reused; apart from numUnScanned, all state is static.
	 */
	public static TBDefs get() {
		if (_tailoredBrands == null)
			_tailoredBrands = new TBDefs();
		return _tailoredBrands;
	}

	/**
	 * The order of steps matters. The start stop is completed and the current stop set before the
	 * scan record and scan objects are loaded. If Init leaves no scan objects, they are built from
	 * every stop and the route list is opened.
	 */
	public synchronized void init(Context context) {
		if (!VStop.hasStartStopCompleted()) {
			CssScanManager.get().completeStart();
		}

		VStop.initCurStop();

		InitDbScanon();

		CssScanObjectManager.Init();

		if (CssScanObjectManager.Get() == null) {
			initObjects();
			context.startActivity(new Intent(context, RouteList.class));
		}
	}

	private synchronized static void InitDbScanon() {
		DbScanon = M4ExtraData.getExtraData("SCANON");

		if (DbScanon != null) {
			String toroute = M4Profile.getData("CRT");
			String scanonroute = DbScanon.getData("SCANONROUTE");
			// When the stored route differs from the profile's CRT route, the new route is
			// recorded and the delivery signatures are cleared. A record with no SCANONROUTE value
			// is left unchanged.
			if (scanonroute != null && !scanonroute.equals(toroute)) {
				DbScanon.putData("SCANONROUTE", toroute);
				DbScanon.putData("SCANONDELSIG", null);
			}
		}
	}

	public synchronized static String getTime(Date date) {
		String sTime = null;
		try {
			// getYear counts from 1900 and getMonth from 0, hence the offsets, which give a
			// "yyyyMMdd HHmm" string. A null date throws, the exception is caught, and the method
			// returns null.
			sTime = String.format("%04d%02d%02d %02d%02d",
					1900 + date.getYear(), 1 + date.getMonth(), date.getDate(),
					date.getHours(), date.getMinutes());
		} catch (Exception e) {

		}
		return sTime;

	}

	/**
	 * With no cached record, the first call creates one through Replace and then reloads the
	 * cache. Later calls append stopIds directly, with no separator, so each caller's text must
	 * carry its own "^" and "-" delimiters for getDelSigTime to parse.
	 */
	public synchronized static void SaveDelSig(String stopIds) {
		if (DbScanon == null) {
			M4ExtraData.Replace("SCANON", "SCANONDELSIG", stopIds);
			DbScanon = M4ExtraData.getExtraData("SCANON");
		} else {
			String scanSave = DbScanon.getData("SCANONDELSIG");
			String scanSaveNew = scanSave == null ? stopIds : scanSave + stopIds;
			DbScanon.putData("SCANONDELSIG", scanSaveNew);
		}

	}

	public synchronized static void SavePuSig(String stopIds) {
		if (DbScanon == null) {
			M4ExtraData.Replace("SCANON", "SCANONPUSIG", stopIds);
			DbScanon = M4ExtraData.getExtraData("SCANON");
		} else {
			String scanSave = DbScanon.getData("SCANONPUSIG");
			String scanSaveNew = scanSave == null ? stopIds : scanSave + stopIds;
			DbScanon.putData("SCANONPUSIG", scanSaveNew);
		}

	}

	/**
	 * Returns the text after the first "-" of the first "^"-separated entry that contains stopId.
	 * Matching is by substring, and a stored value with no "^" at all returns null. For example,
	 * "^101-T1^102-T2" with stopId "102" gives "T2".
	 */
	public synchronized String getDelSigTime(String stopId) {
		if (DbScanon == null)
			return null;

		String scanSave = DbScanon.getData("SCANONDELSIG");
		if (scanSave == null || !scanSave.contains("^"))
			return null;

		String[] stops = scanSave.split("\\^");
		for (String stop : stops) {
			if (stop == null || !stop.contains(stopId))
				continue;
			if (!stop.contains("-"))
				continue;
			String[] rets = stop.split("-");
			return rets[1];
		}

		return null;
	}

	/**
	 * Same lookup as getDelSigTime, applied to the pickup-signature field.
	 */
	public synchronized String getPuSigTime(String stopId) {
		if (DbScanon == null)
			return null;

		String scanSave = DbScanon.getData("SCANONPUSIG");
		if (scanSave == null || !scanSave.contains("^"))
			return null;

		String[] stops = scanSave.split("\\^");
		for (String stop : stops) {
			if (stop == null || !stop.contains(stopId))
				continue;
			if (!stop.contains("-"))
				continue;
			String[] rets = stop.split("-");
			return rets[1];
		}

		return null;
	}

	/**
	 * For each entry that contains stopId and a "-", every occurrence of stopId followed by a
	 * comma is deleted from the whole stored string.
	 */
	public synchronized void removePuSigTime(String stopId) {
		if (DbScanon == null)
			return;

		String scanSave = DbScanon.getData("SCANONPUSIG");
		if (scanSave == null){}
		else if ((!scanSave.contains("^"))){}
		else{

			String[] stops = scanSave.split("\\^");
			for (String stop : stops) {
				if (stop == null || !stop.contains(stopId))
					continue;
				if (!stop.contains("-"))
					continue;

				String toRemove = String.format("%s,", stopId);
				scanSave = scanSave.replace(toRemove, "");
			}
		}

		// The value is written back in every case, including when it is unchanged or null.
		DbScanon.putData("SCANONPUSIG", scanSave);
	}

	/**
	 * Same removal as removePuSigTime, applied to the delivery-signature field.
	 */
	public synchronized void removeDelSigTime(String stopId) {
		if (DbScanon == null)
			return;

		String scanSave = DbScanon.getData("SCANONDELSIG");
		if (scanSave == null){}
		else if ((!scanSave.contains("^"))){}
		else{

			String[] stops = scanSave.split("\\^");
			for (String stop : stops) {
				if (stop == null || !stop.contains(stopId))
					continue;
				if (!stop.contains("-"))
					continue;

				String toRemove = String.format("%s,", stopId);
				scanSave = scanSave.replace(toRemove, "");
			}
		}

		DbScanon.putData("SCANONDELSIG", scanSave);
	}

	/**
	 * Returns true at the first stop whose scan code CssScanObjectManager reports as scanned.
	 * Stops without a scan code are skipped, and a null stop or list gives false.
	 */
	public synchronized boolean hasScanned(VStop vstop) {
		boolean hasScanned = false;
		if (vstop == null)
			return hasScanned;

		List<M4Stop> stopList = vstop.listStops();
		if (stopList == null)
			return hasScanned;

		for (M4Stop stop : stopList) {
			String sScanCode = stop.getScanCode();
			if (sScanCode == null)
				continue;
			if (CssScanObjectManager.hasScanned(stop.serialno, sScanCode)) {
				hasScanned = true;
				break;
			}
		}
		return hasScanned;
	}

	public synchronized void updScanStatus(VStop vstop) {
		if (vstop == null)
			return;

		List<M4Stop> stopList = vstop.listStops();
		if (stopList == null)
			return;

		for (final M4Stop stop : stopList) {
			// Goto stops are OK only when they have added scan codes; otherwise they get NP.
			if (stop.isGoto()) {
				if (stop.getAddedScanCodes() != null)
					stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
				else
					stop.setStatus(M4RetCode.RCT_ICODE_NP, false);
				continue;
			}
			String sScanCode = stop.getScanCode();
			if (sScanCode == null) {
				stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
				continue;
			}

			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, sScanCode);
			if (obj != null) {
				// A scan object that has not been scanned is marked no-scan, saved, and reported
				// as "NOT". A type-2 stop is then un-arrived and removed from the route; any other
				// type gets the NS status.
				if (!obj.hasScanned()) {
					obj.setNoScan();
					CssScanObjectManager.Update(obj);
					MobilSend.ScanStatus(obj.getStopId(), null, obj.getScancode(), "NOT");

					if (stop.istoptype == 2) {
						if (stop.hasArrived())
							MobilSend.unArriveStop(stop.serialno);

						try {
							// A Handler created with no arguments posts to the calling thread's
							// Looper, so this must run on a thread that has one; any failure is
							// only printed.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									// Runs after 5000 ms and reads the current route at that time,
									// not when it was scheduled.
									MobilSend.removeStop(VStop.curRouteName.getRouteId(), stop.serialno);
								}
							}, 5000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						stop.setStatus(M4RetCode.RCT_ICODE_NS, false);
				} else {
					stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
				}
			} else {
				stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
			}

		}
	}

	public synchronized void setSigner(int toptype, String signer, String signatureBase64) {
		List<M4Stop> stopList = VStop.getCurStop().listStops();
		if (stopList == null)
			return;
		for (M4Stop stop : stopList) {
			// Type-10 stops always get the signer; stops of the requested type get it only if
			// their scan object is scanned on or off.
			if (stop == null || (stop.istoptype != toptype && stop.istoptype != 10))
				continue;

			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, stop.getScanCode());

			if (stop.istoptype == 10 || (obj != null && (obj.isScanOff() || obj.isScanOn())))
				stop.setOneSigner(signer, signatureBase64);
		}
	}

	/**
	 * Counts stops of the given type whose scan object reports isPackage().
	 */
	public synchronized int getUnscannedCount(int type) {
		int count = 0;
		List<M4Stop> stopList = VStop.getCurStop().listStops();
		if (stopList == null)
			return count;
		for (M4Stop stop : stopList) {
			if (stop == null || stop.istoptype != type)
				continue;
			String sslog = stop.getScanCode();
			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, sslog);
			if (obj != null && obj.isPackage())
				++count;
		}
		return count;
	}
	
	public synchronized int getScannedCount(int type) {
		int count = 0;
		List<M4Stop> stopList = VStop.getCurStop().listStops();
		if (stopList == null)
			return count;
		for (M4Stop stop : stopList) {
			// For type 2, every stop with added scan codes counts once, whatever its own type. A
			// type-2 stop that also has a scanned object is counted again below.
			if (stop != null && type == 2)
				if (stop.getAddedScanCodes() != null)
					++count;
			
			if (stop == null || stop.istoptype != type)
				continue;
			String sslog = stop.getScanCode();
			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, sslog);
			if (obj != null && (obj.isScanOff() || obj.isScanOn()))
				++count;
		}
		return count;
	}

	/**
	 * Same test as getUnscannedCount(int), but over stops of every type.
	 */
	public synchronized int getUnscannedCount() {
		int count = 0;
		List<M4Stop> stopList = VStop.getCurStop().listStops();
		if (stopList == null)
			return count;
		for (M4Stop stop : stopList) {
			String sslog = stop.getScanCode();
			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, sslog);
			if (obj != null && obj.isPackage())
				++count;
		}
		return count;
	}

	/**
	 * Builds a sign-off text: a header, then one line per subtype with its count. Stops that are
	 * not of the requested type are skipped, except that for type 2 each non-null added code on a
	 * type-10 stop counts under "NEW". Returns only the header when there is no stop list, and ""
	 * when nothing was counted. Line order follows HashMap iteration.
	 */
	public synchronized String getDelTypeSummary(int type) {
		String summary = "You will be signing for the following scanned items: \n\n";
		List<M4Stop> stopList = VStop.getCurStop().listStops();
		if (stopList == null)
			return summary;
		HashMap<String, Integer> map = null;
		for (M4Stop stop : stopList) {
			if (stop == null || stop.istoptype != type){
				if (stop != null && type == 2){
					if (stop.istoptype == 10){
						List<String> addeditems = stop.getAddedScanCodes();
						if (addeditems == null)
							continue;
						for (String addeditem : addeditems){
							if (addeditem == null)
								continue;
							if (map == null)
								map = new HashMap<String, Integer>();
							String subtype = "NEW";
							if (map.get(subtype) == null)
								map.put(subtype, 1);
							else {
								Integer iTotal = map.get(subtype);
								iTotal = iTotal + 1;
								map.put(subtype, iTotal);
							}
						}
					}
				}
				continue;
			}
			String sslog = stop.getScanCode();
			CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, sslog);
			if (obj != null && (obj.isScanOff() || obj.isScanOn())){				
				String field23 = stop.getStringData(23);
				// The subtype is field 23 without its first character, kept only if more than one
				// character remains: "XAB" counts as "AB", while "XA" is dropped.
				String subtype = (field23 == null || field23.isEmpty()) ? null : field23.substring(1);
				if (subtype != null && subtype.length() > 1) {
					if (map == null)
						map = new HashMap<String, Integer>();
					if (map.get(subtype) == null)
						map.put(subtype, 1);
					else {
						Integer iTotal = map.get(subtype);
						iTotal = iTotal + 1;
						map.put(subtype, iTotal);
					}
				}
			}
		}

		if (map == null)
			return "";
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			// The key is right-aligned in 15 characters, followed by four spaces and the count.
			summary = summary.concat(String.format("%15s    %d\n", entry.getKey(), entry.getValue()));
		}
		return summary;
	}

	public synchronized void setNumUnScanned(int num) {
		numUnScanned = num;
	}

	public synchronized int getNumUnScanned() {
		return numUnScanned;
	}

    /**
     * Uses the stored numUnScanned instead of recounting.
     */
    public synchronized void sign(final ActionList ctx) {
	    if (numUnScanned > 0) {
		    popUnScanned(ctx, numUnScanned);
	    } else {
		    ctx.sign();
	    }
    }

	/**
	 * Recounts the unscanned items for topType before deciding.
	 */
	public synchronized void sign(ActionList ctx, int topType) {
		int unscanned = getUnscannedCount(topType);
		if (unscanned > 0)
			popUnScanned(ctx, unscanned);
		else
			ctx.sign();
	}

    /**
     * The voice prompt plays before the dialog shows. Only Yes calls sign; No just closes the
     * dialog. The numUnScanned parameter hides the field of the same name.
     */
    private synchronized void popUnScanned(final ActionList ctx, int numUnScanned) {
        String content = ctx.getString(R.string.p_confirmsign_voice);
        String msg = String.format(ctx.getString(R.string.p_confirmsign_msg), String.valueOf(numUnScanned));
        VSpeech.ringspeak(ctx, content);
	    new AlertDialog.Builder(ctx)
			    .setTitle(R.string.p_confirmsign_title)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setMessage(msg)
			    .setCancelable(false)
			    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int i) {
						ctx.sign();
				    }
			    })
			    .setNegativeButton(R.string.btn_no, null)
			    .show();

    }

	/**
	 * Collects one scan object per distinct scan code across every VStop, plus each added code as
	 * a type-10 new package, and saves them all in a single call if any were found.
	 */
	private synchronized void initObjects() {
		List<VStop> vStopList = VStop.getVStops();
		if (vStopList == null)
			return;

		List<CssScanObjectManager> scanObjects = null;

		for (VStop vstop : vStopList) {
			List<M4Stop> stopList = vstop.listStops();
			if (stopList == null)
				continue;

			for (M4Stop stop : stopList) {
				String sslog = stop.getScanCode();
				// Scan codes that contain a comma are not turned into objects here; added codes
				// are not filtered this way.
				if (sslog != null && !sslog.contains(",")) {
					CssScanObjectManager obj = new CssScanObjectManager(
							stop.istoptype, stop.serialno, sslog);

					if (scanObjects == null)
						scanObjects = new ArrayList<CssScanObjectManager>();

					// The duplicate check relies on CssScanObjectManager.equals through indexOf.
					if (scanObjects.indexOf(obj) < 0)
						scanObjects.add(obj);
				}
				List<String> addedScanSlogs = stop.getAddedScanCodes();
				if (addedScanSlogs == null) continue;
				for (String addedScanSlog : addedScanSlogs){
					if (addedScanSlog == null) continue;
					CssScanObjectManager obj = new CssScanObjectManager(10, stop.serialno, addedScanSlog);
					obj.setNewPackage();
					if (scanObjects == null)
						scanObjects = new ArrayList<CssScanObjectManager>();
					if (scanObjects.indexOf(obj) < 0){
						scanObjects.add(obj);
					}
				}
			}
		}

		if (scanObjects != null)
			CssScanObjectManager.Save(scanObjects);

	}

}
