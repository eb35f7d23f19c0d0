/*
 * Holds one shared set of route helpers for driver ids, odometer mileage, branch stops and
 * inspection reports, reached through get() and dropped by Clear(). Driver ids and names are
 * parsed lazily from route extra data on the first lookup and kept in two parallel lists whose
 * positions match. Per-stop values are written as stop extra data, while reads go through getHook,
 * which maps a stop to the nearest earlier hook stop with the same trailer in VStop.vstops. The
 * auto-complete methods walk that same list outward from VStop.curStop, marking branch stops
 * arrived and departed and sending each event through MobilSend.
 */
package com.zallevio.comm;

import android.app.AlertDialog;
import android.content.Context;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LWDefs
{
	/**
	 * Null until get() is first called, and null again after Clear(), so the next get() starts
	 * with no parsed driver lists.
	 */
	private static LWDefs _lwDefs = null;

	public static final String ORDERTYPE_PURCHASE = "P";

	/**
	 * Filled by getDriverIds; DriverNames runs parallel, so the name for DriverIds[i] is
	 * DriverNames[i] and may be null. DriverNames stays null when ids come from LW_DRIVERID.
	 */
	private List<String> DriverIds;
	private List<String> DriverNames;
	/**
	 * Set only when route extra data holds LW_IDNAME; it then makes isValidDriverId require an id
	 * found in the list.
	 */
	private boolean hasDriverName;

	public synchronized static LWDefs get()
	{
		if (_lwDefs == null)
			_lwDefs = new LWDefs();
		return _lwDefs;
	}

	public synchronized static void Clear()
	{
		_lwDefs = null;
	}

	public synchronized boolean hasDriverName()
	{
		return hasDriverName;
	}

	public synchronized boolean isValidDriverId(String driverId)
	{
		boolean isValid = false;

		// Called before the hasDriverName test because this lookup triggers the lazy parse that
		// sets hasDriverName.
		String name = getNameById(driverId);

		// if we have given driver names, we must find this id
		if (hasDriverName)
			if ((driverId != null) && (name != null))
				isValid = true;
			else
				isValid = false;

		else if (driverId != null)
		{
			// Without names, an id is rejected only when a parsed id list exists and lacks it, so
			// with no list any non-null id passes. A null id is rejected on both branches.
			if ((DriverIds != null) && !DriverIds.contains(driverId))
				isValid = false;
			else
				isValid = true;
		}
		return isValid;
	}

	public synchronized boolean isValidMileage(String mile)
	{
		int iMile = getIntValue(mile);
		int curMile = getIntValue(getMileage());

		// A current mileage of 0 (none stored, blank or unparsable) accepts anything; otherwise
		// the new reading must not go below it, e.g. stored 1200 accepts 1200 or 1250 but rejects
		// 1150.
		return ((curMile == 0) || (iMile >= curMile));
	}

	public synchronized String getNameById(String id)
	{
		String driverName = null;
		// Ensures the lists are parsed. Returns null when the id is absent or there is no name
		// list; an entry listed without a name returns the id itself, e.g. "3" in "1-Mike^3" gives
		// "3".
		getDriverIds();
		if ((DriverIds != null) && (DriverNames != null))
		{
			int pos = DriverIds.indexOf(id);
			if (pos >= 0)
			{
				driverName = DriverNames.get(pos);
				if (driverName == null)
					driverName = id;
			}
		}
		return driverName;
	}

	/*
	 * Driver ids are filled as a route provided extra data item. The id's are
	 * topped with an optional driver name. The format is:
	 * <driverid>[-<drivername>][^<driverid2>[-<drivername2>]]
	 * example:1-Mike^2-Joe
	 */
	private synchronized void getDriverIds()
	{
		// Parses only while DriverIds is null, so a successful parse is kept until Clear(), while
		// missing route data is retried on every call. LW_IDNAME wins over LW_DRIVERID. For
		// "1-Mike^2-Joe" the lists become [1, 2] and [Mike, Joe].
		if (DriverIds == null)
		{
			M4ExtraData RouteExtraData = M4ExtraData.getExtraData("ROUTE_");
			if (RouteExtraData != null)
			{
				String ids = RouteExtraData.getData("LW_IDNAME");
				if (ids != null)
				{
					// Set as soon as the key exists, even if no id is parsed from it.
					hasDriverName = true;
					String[] arrIdNames = M4Util.splitString(ids, "^");
					if (arrIdNames != null)
					{
						String[] idName;
						for (String idNames : arrIdNames)
						{
							idName = M4Util.splitString(idNames, "-");
							if (idName != null)
							{
								String driverId = idName[0];
								// An entry without a dash splits into one part, so its name is
								// stored as null to keep both lists aligned.
								String driverName = (idName.length > 1) ? idName[1] : null;
								if (driverId != null)
								{
									if (DriverIds == null)
									{
										DriverIds = new ArrayList<String>();
										DriverNames = new ArrayList<String>();
									}
									DriverIds.add(driverId);
									DriverNames.add(driverName);
								}
							}
						}
					}
				}
				else
				{
					// Fallback ids without names; only DriverIds is created here.
					ids = RouteExtraData.getData("LW_DRIVERID");
					if (ids != null)
					{
						String[] arrIds = M4Util.splitString(ids, "^");
						if (arrIds != null)
							for (String driverId : arrIds)
								if (driverId != null)
								{
									if (DriverIds == null)
										DriverIds = new ArrayList<String>();
									DriverIds.add(driverId);
								}
					}
				}

			}
		}
	}

	/*
	 * A branch is a pickup that is not a purchase, or a delivery that is a
	 * purchase.
	 */
	public synchronized boolean isBranch(M4Stop stop)
	{
		boolean status = false;
		if (stop != null)
		{
			// Order type is matched by substring, so any type containing P counts as a purchase.
			boolean purchase = stop.getOrderType().contains(ORDERTYPE_PURCHASE);

			if ((stop.isPickup() && !purchase)
					|| (stop.isDelivery() && purchase))
				status = true;
			else
				status = false;
		}
		return status;
	}

	public synchronized void setDriverId(M4Stop stop, String driverId)
	{
		if (stop != null)
		{
			stop.putExtraData("LW_DRIVERID", driverId);
			// Looks up the name for the id so both extra data keys on the stop are written
			// together; an unknown id passes a null name.
			setDriverName(stop, getNameById(driverId));
		}
	}

	public synchronized void setDriverId(M4Stop stop, String driverId, String mileage)
	{
		// Mileage goes to the profile before the stop is tagged.
		setMileage(mileage);
		setDriverId(stop, driverId);
	}

	public synchronized boolean hasDriverId(M4Stop stop)
	{
		// An empty string counts the same as no driver.
		String driverId = getDriverId(stop);
		return ((driverId != null) && (driverId.length() > 0));
	}

	/*
	 * get the driver id from the hook
	 */
	public synchronized String getDriverId(M4Stop stop)
	{
		String driverId = null;
		// Reads from the hook, not the given stop, so a driver set on a hook is seen by later
		// stops that resolve to that hook.
		M4Stop hook = getHook(stop);
		if (hook != null)
			driverId = hook.getExtraData("LW_DRIVERID", false);
		return driverId;
	}

	private synchronized String setDriverName(M4Stop stop, String driverName)
	{
		if (stop != null)
		{
			stop.putExtraData("LW_DRIVERNAME", driverName);
		}
		return driverName;
	}

	/* get the driver name from the hook */
	public synchronized String getDriverName(M4Stop stop)
	{
		String driverName = null;
		M4Stop hook = getHook(stop);
		if (hook != null)
			driverName = hook.getExtraData("LW_DRIVERNAME", false);
		return driverName;
	}

	public synchronized void autoCompleteBranchPickups()
	{
		VStop curStop = VStop.curStop;
		if (curStop != null)
		{
			// Nothing is done unless the current stop carries a trailer value.
			String trailer = curStop.stop.getStringData(34);
			if (trailer != null)
			{
				VStop vstop;
				boolean done = false;
				// Starts just after the current stop and checks entries up to, but not including,
				// the last one in the list.
				int idx = VStop.vstops.indexOf(curStop) + 1;
				int numVStops = VStop.vstops.size();
				while (!done && (idx < (numVStops-1)))
				{
					vstop = VStop.vstops.get(idx);
					// The first null or non-branch entry ends the walk and becomes the active
					// stop; branch entries already completed are passed over without stopping.
					if ((vstop == null) || !isBranch(vstop.stop))
					{
						done = true;
						VStop.activeStop = vstop;
					}
					else
					{
						if (!vstop.hasCompleted())
						{
							M4Stop stop;
							Date now = new Date();
							int numTickets = vstop.stop.numTickets;
							// Ticket 0 is the stop itself and ticket ii above 0 is stops.get(ii -
							// 1), so a stop with 3 tickets covers itself and its first two
							// sub-stops.
							for (int ii = 0; ii < numTickets; ii++)
							{
								if (ii == 0)
									stop = vstop.stop;
								else
									stop = vstop.stop.stops.get(ii - 1);

								// Each ticket gets status OK and an arrival sent before its
								// departure, all stamped with the same now.
								stop.setStatus(M4RetCode.RCT_ICODE_OK);
								stop.setTime(38, now);
								MobilSend.Arrive(stop);

								// Hours and minutes as four digits, e.g. 9:05 gives "0905".
								String sHHMM = String.format("%02d%02d", now.getHours(), now.getMinutes());
								stop.setTime(2, sHHMM, false);
								stop.setTime(39, now);
								MobilSend.Depart(stop);
							}
							vstop.autoCompleteActions(now);
						}
					}
					idx++;
				}
			}
		}
	}

	public synchronized void autoCompleteBranchDeliveries()
	{
		VStop curStop = VStop.curStop;
		if (curStop != null)
		{
			String trailer = curStop.stop.getStringData(34);
			if (trailer != null)
			{
				VStop vstop;
				boolean done = false;
				// Walks backward from the entry before the current stop and never visits index 0.
				int idx = VStop.vstops.indexOf(curStop) - 1;
				while (!done && (idx > 0))
				{
					vstop = VStop.vstops.get(idx);
					if ((vstop == null) || !isBranch(vstop.stop))
					{
						done = true;
					}
					else
					{
						// Unlike the pickup walk, a branch that is already completed also ends the
						// walk, and the active stop is left unchanged.
						if (!vstop.hasCompleted())
						{
							M4Stop stop;
							Date now = new Date();
							int numTickets = vstop.stop.numTickets;
							for (int ii = 0; ii < numTickets; ii++)
							{
								if (ii == 0)
									stop = vstop.stop;
								else
									stop = vstop.stop.stops.get(ii - 1);

								stop.setStatus(M4RetCode.RCT_ICODE_OK);
								stop.setTime(38, now);
								MobilSend.Arrive(stop);

								String sHHMM = String.format("%02d%02d", now.getHours(), now.getMinutes());
								stop.setTime(2, sHHMM, false);
								stop.setTime(39, now);
								MobilSend.Depart(stop);
							}
							vstop.autoCompleteActions(now);
						}
						else
							done = true;
					}
					idx--;
				}
			}
		}
	}

	public synchronized VStop getPreStop()
	{
		VStop preStop = null;
		// Returns the hook that opens a run not yet closed by a drop with a DVIR, else the first
		// display stop. E.g. hook A, drop B with DVIR, hook C, drop D without gives C; hook A
		// followed only by drops without DVIR gives A.
		List<VStop> vstops = VStop.getDisplayStops();
		if (vstops != null)
		{
			VStop vstop;
			VStop pre = null;
			String dvir;
			M4Stop stop;

			int idx = 0; // Default to first stop
			int num = vstops.size();
			for (int ii = 0; ii < num; ii++)
			{
				vstop = vstops.get(ii);
				stop = vstop.stop;
				// Later hooks are ignored while an open hook is held; only a drop with a stored
				// DVIR releases it.
				if (stop.isHook() && (pre == null))
					pre = vstop;
				else if ((pre != null) && vstop.stop.isDrop())
				{
					dvir = getDVIR(stop);
					if (dvir != null)
						pre = null;
				}
			}

			// idx stays 0, so without an open hook the first display stop is returned, or null for
			// an empty list.
			if (pre != null)
				preStop = pre;
			else if (idx < num)
				preStop = vstops.get(idx);
		}
		return preStop;
	}

	public synchronized VStop getPostStop()
	{
		VStop post = null;
		List<VStop> vstops = VStop.getDisplayStops();
		if (vstops != null)
		{
			int num = vstops.size();
			// Scans from the end, so the result is the last drop in display order, or null when
			// there is none.
			for (int ii = (num - 1); ii >= 0; ii--)
			{
				VStop vstop = vstops.get(ii);
				if ((vstop != null) && vstop.stop.isDrop())
				{
					post = vstop;
					break;
				}
			}
		}
		return post;
	}

	public synchronized void setDVIR(M4Stop stop, String data)
	{
		if (stop != null)
		{
			// Pipe separators are stored and sent as carets and getDVIR turns them back, so "a|b"
			// is kept as "a^b". data must not be null since replaceAll is called on it.
			String value = data.replaceAll("\\|", "^");
			stop.putExtraData("ED_LW_DVIR", value);
			MobilSend.StopEDS2(stop, "ED_LW_DVIR", value);
		}
	}

	public synchronized String getDVIR(M4Stop stop)
	{
		String data = null;
		if (stop != null)
		{
			String value = stop.getExtraData("ED_LW_DVIR", false);
			// An empty stored value reads as null, the same as no value.
			if ((value != null) && (value.length() > 0))
				data = value.replaceAll("\\^", "|");
		}
		return data;
	}

	public synchronized void setMileage(String miles)
	{
		// Stored under the profile key BM, the value isValidMileage compares against.
		M4Profile.setData("BM", miles, true);
	}

	public synchronized String getMileage()
	{
		return M4Profile.getData("BM");
	}

	/*
	 * Given a stop on the board (not necessarily a drop or pickup), find the
	 * correct hook.
	 */
	private synchronized M4Stop getHook(M4Stop stop)
	{
		// Defaults to the stop itself, which is also the result for a stop with istoptype 0, a
		// stop with no trailer, or no matching earlier hook.
		M4Stop hook = stop;
		if ((stop != null) && (stop.istoptype != 0))
		{
			String trailer = stop.getStringData(34);
			if (trailer != null)
			{
				String hTrailer;
				M4Stop m4Stop;
				int curIdx = VStop.getVStopIndex(stop);
				// Searches backward from the stop's position in VStop.vstops for the nearest
				// istoptype 0 stop with an equal trailer.
				for (int ii = (curIdx - 1); ii >= 0; ii--)
				{
					m4Stop = VStop.vstops.get(ii).stop;
					hTrailer = m4Stop.getStringData(34);
					if ((m4Stop.istoptype == 0) && trailer.equals(hTrailer))
					{
						hook = m4Stop;
						break;
					}
				}

			}
		}
		return hook;
	}

	private synchronized int getIntValue(String value)
	{
		int ivalue = 0;
		if (value != null)
			try
			{
				// Blank text gives 0 and any parse failure is swallowed as 0. Text is trimmed only
				// for the blank test, so " 12" fails to parse and gives 0.
				if (value.trim().length() > 0)
					ivalue = Integer.valueOf(value);
			}
			catch (Exception ex) {}
		return ivalue;
	}

	public synchronized static void dbgLWStops(Context ctx)
	{
		// Lists every ticket of every stop, sub-stops marked S, with A or D flags once arrival or
		// departure times are set, and shows a dialog only when there is text.
		if (VStop.vstops != null)
		{
			StringBuffer sb = new StringBuffer();
			for (VStop vstop : VStop.vstops)
			{
				int numTickets = vstop.stop.numTickets;
				for (int ii = 0; ii < numTickets; ii++)
				{
					M4Stop lstop = vstop.stop;
					String substop = " ";

					if (ii > 0)
					{
						lstop = vstop.stop.stops.get(ii - 1);
						substop = "S";
					}

					String trailer = lstop.getStringData(34);
					if (trailer == null)
						trailer = "";

					String flagArrive = ((lstop.tArrive > 0) ? "A" : "*");
					String flagDepart = ((lstop.tDepart > 0) ? "D" : "*");
					String dropno = lstop.getStringData(3);
					String sETA = lstop.getStringData(2);
					String sArrive = lstop.getStringData(38);
					String sDepart = lstop.getStringData(39);
					String type = lstop.getStringData(23);
					// Only the first character of the type is shown.
					type = (type.length() > 0) ? type.substring(0, 1) : type;

					sb.append(String.format("%s %s %s %s %s %s %s\n\t%s %s %s\n", substop, dropno, type, lstop.serialno,
							trailer, flagArrive, flagDepart, sETA, sArrive, sDepart));
				}
			}
			if (sb.length() > 0)
				new AlertDialog.Builder(ctx).setTitle("Route").setMessage(sb.toString()).show();
		}
	}
}
