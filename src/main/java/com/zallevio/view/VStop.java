/*
 * Wraps each M4Stop of the loaded route in a VStop that carries an ordered list of VActionManager
 * steps, and keeps the route itself as static shared state: the vstops vector, the active and
 * current stops, the start and finish indexes, and round-trip groups keyed by ticket. InitRoute or
 * InitAfterStopDelete build the vector from M4Stop.listStops(). initData then finds the special
 * stops, registers hooks and drops with VHookDrop, trims undroppable hooked stops, groups round
 * trips and picks the top stop. For each stop, initActions chooses actions by istoptype and the
 * M4Flag variant, marking each done from stored times. setPrevNext, isValidAction, hasStarted and
 * hasCompleted then read those action states to gate what may run next.
 */
package com.zallevio.view;

import android.app.Activity;
import android.content.Context;

import com.zallevio.activities.AddOnList;
import com.zallevio.activities.CssScanStopList;
import com.zallevio.activities.EnterEmail;
import com.zallevio.activities.Forms;
import com.zallevio.activities.FormsLW;
import com.zallevio.activities.RouteList;
import com.zallevio.activities.SKUAlert;
import com.zallevio.activities.ScanItemList;
import com.zallevio.activities.ScanItemListFlash;
import com.zallevio.activities.ScanStopList;
import com.zallevio.activities.SelectListTickets;
import com.zallevio.activities.Signature;
import com.zallevio.activities.SwitchTrailer;
import com.zallevio.activities.TakePicture;
import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.db.StopDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.dialogs.CODDialog;
import com.zallevio.dialogs.EnterInfoDialog;
import com.zallevio.dialogs.SetStatusDialog;
import com.zallevio.managers.AmazonDefsManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.managers.TBDefs;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.VRouteName;
import com.zallevio.ui.R;
import com.zallevio.ui.VGeoFence;
import com.zallevio.ui.VHookDrop;
import com.zallevio.utils.Offline;
import com.zallevio.utils.VMessage;
import com.zallevio.utils.VRetCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Orders stops through compareTo: departed stops come first by departure time, then stops that are
 * arrived but not departed by arrival time, then untouched stops by ETA and drop number. Static
 * methods lock on VStop.class and instance methods lock on the instance, so the two kinds do not
 * exclude each other.
 */
public class VStop implements Comparable<VStop> {

	/**
	 * Maps a ticket to every top-level stop carrying it, and only for tickets shared by more than
	 * two stops. initRoundTrip builds it only under isJSL() or isTSC(), and sets it to null when
	 * no ticket qualifies, so every reader checks for null first.
	 */
	private static Map<String, ArrayList<VStop>> RoundTripStops;
	/**
	 * Rebuilt from the stored times by initActions. Position 0 is special: hasStarted,
	 * hasCompleted and isValidAction each treat the first action differently from the rest.
	 */
	private Vector<VActionManager> actions;
	/**
	 * The constructor sets this when the stop has several tickets and is already arrived; replace
	 * recomputes it, and uncomplete clears it.
	 */
	public boolean doneSelectTickets;
	public M4Stop stop;
	/**
	 * The stop the route is working on now. It is chosen by topStop, setActive and the insert
	 * methods, and is shared by all screens through these statics.
	 */
	public static VStop activeStop;
	/**
	 * The stop the user has selected, which can differ from activeStop. initData fills it only
	 * when it is null, so a refresh keeps the selection.
	 */
	public static VStop curStop;
	/**
	 * The first required action still at state 0, as found by setPrevNext; null once every
	 * required action is done.
	 */
	public VActionManager nextAction;
	/**
	 * The last action at state 1 that setPrevNext passed; the next scan resumes from its position.
	 */
	public VActionManager prevAction;
	/**
	 * Index into vstops of the istoptype 6 stop, or -1 when none. The insert methods shift it by
	 * one because each of them adds a stop.
	 */
	public static int idxFinishStop = -1;
	/**
	 * Index into vstops of the istoptype 5 stop, or -1. Until that stop completes, setActive and
	 * isValidAction refuse other work.
	 */
	public static int idxStartStop = -1;

	/**
	 * Used as a lock object in doSplitTickets. Being a string constant, it is the interned
	 * literal, so any code that synchronizes on the same literal shares this lock.
	 */
	public static final String RouteList = "RouteList";
	public static VRouteName curRouteName;
	/**
	 * Set by isValidAction just before it returns false on several paths. It is not cleared on
	 * success, so read it only after a false result.
	 */
	public static String invalidActReason;
	/**
	 * Set by doSplitTickets to the stop that does not hold the selected ticket after a split.
	 */
	public static VStop vstopUnSelected;
	public static Vector<VStop> vstops;
	public static Activity curActivity;
	public static RouteList curRouteList;

	/**
	 * Indexed directly by istoptype in getProcessTitle; its eleven entries cover types 0 to 10,
	 * and any other type would fall outside the array.
	 */
	public static final int[] ACTION_TITLES = { R.string.acthook_title,
			R.string.act_title, R.string.act_title, R.string.actbreak_title,
			R.string.actdrop_title, R.string.actstart_title,
			R.string.actfinish_title, R.string.act_title, R.string.act_title,
			R.string.actmeet_title, R.string.actgoto_title };
	/**
	 * Eleven icons in the same order as ACTION_TITLES, one for each istoptype from 0 to 10.
	 */
	public static final int[] TYPEICONS = { R.drawable.img_hook,
			R.drawable.img_delivery, R.drawable.img_pickup,
			R.drawable.img_break, R.drawable.img_unhook, R.drawable.img_start,
			R.drawable.img_stop, R.drawable.img_exchange1,
			R.drawable.img_return, R.drawable.img_meet, R.drawable.img_goto };
	/**
	 * Same three drawables, in the same order, that getTimeColor returns for priorities 0, 1 and
	 * 2.
	 */
	public static final int[] TYPECOLORS = { R.drawable.green,
			R.drawable.yellow, R.drawable.red };
	/**
	 * Indexed by priority 0 to 3 in getPriorityIcon; entry 0 holds 0, meaning no icon.
	 */
	public static final int[] PRIORITYICONS = { 0, R.drawable.img_purplestar,
			R.drawable.img_redstar, R.drawable.img_purpletriangle };
	/**
	 * Indexed by order type in getOrderTypeIcon; entries 0, 1 and 4 hold 0, so those types show no
	 * icon.
	 */
	public static final int[] ORDERTYPEICONS = { 0, 0, R.drawable.img_macys,
			R.drawable.img_bloomingdale, 0 };

	/**
	 * Reloads the stops from storage after a deletion without calling Unset or initData.
	 * idxStartStop, idxFinishStop, VHookDrop and RoundTripStops keep their earlier values, and
	 * only activeStop and curStop are recomputed. If listStops returns null, nothing changes at
	 * all.
	 */
	public synchronized static void InitAfterStopDelete() {
		int numstops;
		Vector<M4Stop> vdata = M4Stop.listStops();
		if (vdata != null) {
			numstops = vdata.size();
			vstops = null;
			vstops = new Vector<VStop>();
			for (int i = 0; i < numstops; i++) {
				M4Stop stop = vdata.elementAt(i);
				// Runs saveSKUImages before wrapping each stop, so its images are saved as soon as
				// the stop loads.
				saveSKUImages(stop);
				VStop vstop = new VStop(stop);
				vstops.add(vstop);
			}

			if (vstops != null) {
				// getTopStop works on the freshly built vector; curStop is then forced to the same
				// stop, dropping any earlier selection.
				activeStop = getTopStop();
				curStop = activeStop;
			}
		}

	}

	/**
	 * curActivity must be set before this call: initRetCodeText receives it, and initSpecialStops
	 * calls curActivity.getString under the transit profile.
	 */
	public synchronized static void InitRoute() {
		VRetCode.initRetCodeText(curActivity);
		Init();
		M4ItemID.Init();
	}

	/**
	 * Unset runs first so the rebuild starts with no stops, no hook-drop pairs and start and
	 * finish indexes of -1. The route name comes from profile key "CRT", which ClearRoute blanks.
	 */
	private synchronized static void Init() {
		Unset();

		curRouteName = new VRouteName(M4Profile.getData("CRT"));

		int numstops;
		Vector<M4Stop> vdata = M4Stop.listStops();
		if (vdata != null) {
			numstops = vdata.size();
			vstops = new Vector<VStop>();
			for (int i = 0; i < numstops; i++) {
				M4Stop stop = vdata.elementAt(i);
				saveSKUImages(stop);
				VStop vstop = new VStop(stop);
				vstops.add(vstop);
			}

			// Runs only once the vector is fully built, because the special-stop and hook-drop
			// indexes it records are positions in vstops.
			initData();

			// Initialize route tracking
			VRouteTrack.InitRouteTrackPoints();
		}

	}

	/**
	 * Recomputes the derived state from the vector already in memory without reloading from
	 * storage. The indexes go back to -1 first because initSpecialStops only writes them when it
	 * finds a matching stop. curStop is kept because initData fills it only when it is null.
	 */
	public synchronized static void refresh() {
		activeStop = null;
		VHookDrop.Unset();
		idxStartStop = -1;
		idxFinishStop = -1;

		initData();
	}

	/**
	 * Empties the stored stops and stop data, items, messages and offline status, then the
	 * in-memory state. The route name and profile keys stay; ClearRoute also removes those.
	 */
	public synchronized static void Clear() {
		StopManager stopManager = new StopManager();
		stopManager.empty();
		StopDataManager stopDataManager = new StopDataManager();
		stopDataManager.empty();

		VItem.Clear();
		VMessage.Unset();
		Offline.setOfflineStatus(0);
		Unset();

		if (M4Flag.isLW())
			LWDefs.Clear();

		SelectListTickets.Clear();
	}

	/**
	 * Blanks the "DTM" and "CRT" profile entries and the stored extra data before Clear, so the
	 * next InitRoute finds no route name.
	 */
	public synchronized static void ClearRoute() {
		M4Stop.RouteNames = null;
		M4Profile.setData("DTM", "", true);
		M4Profile.setData("CRT", "", true);
		ExtraDataManager edm = new ExtraDataManager();
		edm.empty();
		Clear();
	}

	/**
	 * Resets only memory; nothing stored is touched, so Init can rebuild the same route
	 * afterwards.
	 */
	public synchronized static void Unset() {
		vstops = null;
		VHookDrop.Unset();
		curStop = null;
		activeStop = null;
		idxStartStop = -1;
		idxFinishStop = -1;

	}

	/**
	 * The order matters. initSpecialStops fills the VHookDrop lists and the start and finish
	 * indexes. initHookDrop reads those hook indexes. initRoundTrip and getTopStop then work on
	 * the trimmed vector.
	 */
	private synchronized static void initData() {
		if (vstops != null) {
			initSpecialStops();

			// after start and finish stops are identified
			initHookDrop();

			initRoundTrip();

			activeStop = getTopStop();
			if (curStop == null)
				curStop = activeStop;
		}
	}

	/**
	 * Makes one pass over vstops. If several stops share type 5 or type 6, the last one wins. Each
	 * type 0 stop is added as a hook and each type 4 stop as a drop, and a stop with a departure
	 * time is also marked hooked or dropped at once.
	 */
	private synchronized static void initSpecialStops() {
		int i, numstops, istoptype;
		VStop vstop;

		if (vstops != null) {
			numstops = vstops.size();
			for (i = 0; i < numstops; i++) {
				vstop = vstops.elementAt(i);
				istoptype = vstop.stop.istoptype;
				switch (istoptype) {
				case 5:
					idxStartStop = i;
					break;
				case 6:
					idxFinishStop = i;
					break;
				case 0:
					if (M4Profile.isTransit())
						vstop.stop
								.setStopName(curActivity
										.getString(R.string.actcheckout_title));

					// addHook has to come before hook so that VHookDrop already holds an entry for
					// this stop when it is marked hooked.
					VHookDrop.addHook(vstop);
					if (vstop.stop.tDepart > 0) {
						VHookDrop.hook(vstop);
					}
					break;
				case 4:
					if (M4Profile.isTransit())
						vstop.stop
								.setStopName(curActivity
										.getString(R.string.actcheckin_title));

					VHookDrop.addDrop(vstop);
					if (vstop.stop.tDepart > 0) {
						VHookDrop.drop(vstop);
					}
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Each VHookDrop entry holds idxHook and idxDrop as positions in vstops. Removing departed
	 * hooks with no drop makes those positions stale, so VHookDrop is reset and initSpecialStops
	 * rebuilds them and the start and finish indexes. Only one pass is made.
	 */
	private synchronized static void initHookDrop() {
		int i, numstops;
		VStop vstopHook;
		boolean trimVstops = false;
		Vector<VStop> trimmed = new Vector<VStop>();
		VHookDrop vhd;
		if (VHookDrop.VHookDrops != null) {
			numstops = VHookDrop.VHookDrops.size();
			for (i = 0; i < numstops; i++) {
				vhd = VHookDrop.VHookDrops.elementAt(i);
				vstopHook = vstops.elementAt(vhd.idxHook);
				// hooked trailers with no drop stop are taken off the route
				if (vhd.idxDrop < 0 && vstopHook.stop.tDepart > 0) {
					// Collected first and removed after the loop, because removing inside the loop
					// would shift the positions that idxHook refers to.
					trimmed.add(vstopHook);
					trimVstops = true;
				}
			}
		}
		if (trimVstops) {
			vstops.removeAll(trimmed);
			VHookDrop.Unset();
			initSpecialStops();
		}
	}

	/**
	 * Matches only each wrapper's main ticket; sub-stops are not searched. It returns null when
	 * two or fewer stops match, so an ordinary single pickup and delivery never forms a group.
	 * When vstops is null it returns the empty list, not null.
	 */
	private synchronized static ArrayList<VStop> getStopsByTicket(String ticket) {
		int i, numvstops;
		VStop vstop;
		ArrayList<VStop> roundTripStops = new ArrayList<VStop>();

		if (vstops != null) {
			numvstops = vstops.size();
			for (i = 0; i < numvstops; i++) {
				vstop = vstops.get(i);
				if (vstop.stop.ticket.equals(ticket))
					roundTripStops.add(vstop);
			}
			if (roundTripStops.size() <= 2)
				roundTripStops = null;
		}
		return roundTripStops;
	}

	/**
	 * Returns true when the ticket has no round-trip group. Otherwise only the first two stops of
	 * the group are compared, by trimmed serialno. Example: a group with serials A, B, C and D
	 * gives true for the barcode "B " and false for "C".
	 */
	public synchronized static boolean isOriginalPD(String ticket, String barcode) {
		ArrayList<VStop> roundTripStops = getStopsByTicket(ticket);
		if (roundTripStops != null) {
			// only the first pickup and delivery count as the original p&d
			for (int i = 0; i < 2; i++) {
				VStop vstop = roundTripStops.get(i);
				String oldBarcode = vstop.stop.serialno;
				if (oldBarcode.trim().equals(barcode.trim())) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Does nothing outside isJSL() and isTSC(), so RoundTripStops keeps whatever value it had
	 * before. The containsKey test makes each ticket's group get built once, even though every
	 * stop of the group passes through the loop.
	 */
	private synchronized static void initRoundTrip() {
		int i, numvstops;
		VStop vstop;
		ArrayList<VStop> roundTripStops;

		if (M4Flag.isJSL() || M4Flag.isTSC()) {
			RoundTripStops = new HashMap<String, ArrayList<VStop>>();
			if (vstops != null) {
				numvstops = vstops.size();

				for (i = 0; i < numvstops; i++) {
					vstop = vstops.get(i);
					if (!RoundTripStops.containsKey(vstop.stop.ticket)) {
						roundTripStops = getStopsByTicket(vstop.stop.ticket);
						if (roundTripStops != null)
							RoundTripStops.put(vstop.stop.ticket,
									roundTripStops);
					}
				}
			}
			if (RoundTripStops.size() == 0)
				RoundTripStops = null;
		}
	}

	/**
	 * Acts only under one M4Flag variant and only for type 1 or type 7 stops that report SKUs.
	 * Each item supplies a list whose first entry is a prefix; every later non-null entry is saved
	 * as prefix plus name. Example: ["dir/", "a.jpg"] saves "dir/a.jpg" under the name "a.jpg". A
	 * list holding only the prefix saves nothing.
	 */
	private synchronized static void saveSKUImages(M4Stop stop) {
		if (M4Flag.isMacy()) {
			if (stop.istoptype == 1 || stop.istoptype == 7) {
				if (stop.hasSKU()) {

					ArrayList<M4Item> skuItems = stop.getSKUItems();
					if (skuItems != null) {
						int nI = skuItems.size();
						for (int n = 0; n < nI; n++) {

							ArrayList<String> imageNames = skuItems.get(n)
									.getSKUImageFileNames();

							if (imageNames != null) {
								int nJ = imageNames.size();

								// first entry is the path prefix for the image names
								String prefix = imageNames.get(0);

								for (int m = 1; m < nJ; m++) {
									String imageName = imageNames.get(m);

									if (imageName != null) {
										String filename = prefix
												+ imageName;
										VMediaManger.saveSKUImage(filename,
												imageName);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the actions from the stop's stored times, then runs setPrevNext with prevAction still
	 * null, so the scan starts at the first action.
	 */
	public VStop(M4Stop stop) {
		this.stop = stop;
		this.actions = initActions(stop);
		if (stop.numTickets > 1 && stop.tArrive > 0)
			doneSelectTickets = true;

		setPrevNext();
	}

	synchronized public M4Stop get() {
		return stop;
	}

	/**
	 * Unlike the constructor, also sets doneSelectTickets back to false when the new stop no
	 * longer qualifies. prevAction is kept, so setPrevNext resumes from its position in the
	 * rebuilt list.
	 */
	synchronized public void replace(M4Stop stop) {
		this.stop = stop;
		this.actions = initActions(stop);

		doneSelectTickets = stop.numTickets > 1 && stop.tArrive > 0;

		setPrevNext();
	}

	/**
	 * Rebuilds the actions but leaves prevAction and nextAction alone; updateActions() also
	 * recomputes them.
	 */
	synchronized public void updAction() {
		this.actions = initActions(stop);
	}

	/**
	 * Finds the wrapper by object identity, including sub-stops. Under isTB() and isFlash() the
	 * passed M4Stop is reset, which may be a sub-stop; otherwise the wrapper's main stop is reset.
	 * isTB() also drops both recorded signature times and skips the action reset below.
	 */
	public synchronized static void uncomplete(M4Stop m4stop) {

		int vstopIdx = getVStopIndex(m4stop);
		if (vstopIdx >= 0 && vstops != null) {
			VStop vstop = vstops.get(vstopIdx);

			if (vstop != null) {
				if (M4Flag.isTB() || M4Flag.isFlash()) {
					m4stop.uncomplete();
					if (M4Flag.isTB()) {
						TBDefs.get().removePuSigTime(m4stop.serialno);
						TBDefs.get().removeDelSigTime(m4stop.serialno);
					}
				} else
					vstop.stop.uncomplete();

				if (!M4Flag.isTB()) {
					int numActions = 0;
					int numTickets;

					if (vstop.actions != null) {
						numActions = vstop.actions.size();
					}
					// Sets every action back to open with blank text, including the arrive action,
					// which initActions may have turned into an optional step shown with another
					// id.
					for (int i = 0; i < numActions; i++) {
						VActionManager action = vstop.actions.get(i);
						action.state = 0;
						action.txt = "";
					}
					vstop.prevAction = null;
					// Assumes an action with id 2 exists. Giving it shownid 2 and required true
					// turns it back into a normal required arrival step.
					vstop.nextAction = vstop.getAction(2);
					vstop.nextAction.shownid = 2;
					vstop.nextAction.required = true;
					vstop.doneSelectTickets = false;

					numTickets = m4stop.numTickets;

					// Deletes media for every ticket: index 0 is the main stop, and index n is
					// sub-stop n-1.
					for (int n = 0; n < numTickets; n++) {
						M4Stop ticketStop = null;
						if (n == 0) {
							ticketStop = m4stop;
						} else {
							if (m4stop.stops != null) {
								ticketStop = m4stop.stops.get(n - 1);
							} else {
								ticketStop = null;
							}
						}
						if (ticketStop != null) {
							VMediaManger.deleteStopMedia(ticketStop.serialno);
						}
					}

					// Clears VActionManager.CurActId so the stop on screen no longer points at an
					// action that was just reset.
					if (vstop.equals(curStop)) {
						VActionManager.CurActId = -1;
					}
				}
			}
		}
	}

	/**
	 * Ignores null and any stop already present by equals, meaning the same serialno and sub-stop
	 * count. It creates the vector on first use.
	 */
	public synchronized static void add(VStop vstop) {
		if (vstop != null) {
			if (vstops == null) {
				vstops = new Vector<VStop>();
			}
			if (vstops.indexOf(vstop) < 0) {
				vstops.add(vstop);
			}
		}
	}

	/**
	 * An index outside 0 to size-1 appends at the end. Duplicates are ignored. Unlike insertAfter,
	 * idxFinishStop is not shifted.
	 */
	public synchronized static void insertAt(int i, VStop vstop) {
		if (vstop != null) {
			if (vstops == null) {
				vstops = new Vector<VStop>();
				vstops.add(vstop);
			} else if (vstops.indexOf(vstop) < 0) {
				if (i >= 0 && i < vstops.size())
					vstops.insertElementAt(vstop, i);
				else
					vstops.add(vstop);
			}
		}
	}

	/**
	 * Sets vstops to null when the last stop goes, so emptiness shows as null everywhere. An
	 * invalid index does nothing. The start and finish indexes are not adjusted.
	 */
	public synchronized static void remove(int i) {
		if (vstops != null && i >= 0 && i < vstops.size()) {
			vstops.remove(i);
			if (vstops.size() == 0)
				vstops = null;
		}
	}

	/**
	 * indexOf gives -1 for a stop not in the list, which remove(int) treats as a no-op.
	 */
	public synchronized static void remove(VStop vstop) {
		int i;

		if (vstops != null) {
			i = vstops.indexOf(vstop);
			remove(i);
		}
	}

	/**
	 * A stop not in the list gives indexOf -1, so the new stop goes to position 0. idxFinishStop
	 * moves up by one whatever the position. Example: with the finish stop at 5, inserting after
	 * index 2 places the new stop at 3 and moves the finish index to 6. It returns 0 when stop or
	 * vstops is null.
	 */
	public synchronized static int insertAfter(VStop vstop, M4Stop stop) {
		int vstopIdx = 0;

		if (stop != null) {
			if (vstops != null) {
				vstopIdx = vstops.indexOf(vstop) + 1;
				VStop nvstop = new VStop(stop);
				vstops.insertElementAt(nvstop, vstopIdx);
				if (idxFinishStop >= 0) {
					idxFinishStop++;
				}
			}
		}
		return vstopIdx;
	}

	/**
	 * Finds activeStop by equals, or failing that by matching its serialno against every ticket of
	 * each wrapper; the last match wins. The stored wrapper is replaced by the passed instance and
	 * the new stop follows it. Example: [S0, S1, S2] with a match at 1 becomes [S0, active, new,
	 * S2] and returns 2.
	 */
	public synchronized static int insertAfter2(VStop activeStop, M4Stop stop) {
		int newIdx = 0;
		if (stop != null) {
			if (vstops != null) {
				int vstopIdx = vstops.indexOf(activeStop);
				if (vstopIdx < 0) {

					for (int i = 0; i < vstops.size(); i++) {
						VStop vstop = vstops.get(i);
						List<M4Stop> listedStops = vstop.listStops();
						for (M4Stop listedStop : listedStops) {
							if (listedStop.serialno
									.equals(activeStop.stop.serialno)) {
								vstopIdx = i;
							}
						}
					}
				}
				// Removes the stored wrapper and puts the passed instance in its place, so later
				// identity and equals checks against VStop.activeStop find this exact object.
				vstops.remove(vstopIdx);
				VStop nvstop = new VStop(stop);
				vstops.insertElementAt(activeStop, vstopIdx);
				newIdx = vstopIdx + 1;
				vstops.insertElementAt(nvstop, newIdx);
				VStop.activeStop = activeStop;
				if (idxFinishStop >= 0) {
					idxFinishStop++;
				}
			}
		}
		return newIdx;
	}

	/**
	 * The new stop takes vstop's position and pushes vstop back by one; the returned index is the
	 * new stop's. vstops must be non-null and contain vstop.
	 */
	public synchronized static int insertBefore(VStop vstop, M4Stop stop) {
		int vstopIdx = 0;

		if (stop != null) {
			vstopIdx = vstops.indexOf(vstop);
			VStop nvstop = new VStop(stop);
			vstops.insertElementAt(nvstop, vstopIdx);
			if (idxFinishStop >= 0) {
				idxFinishStop++;
			}
		}
		return vstopIdx;
	}

	/**
	 * debugString is built inside try blocks that swallow errors, so logging can never stop the
	 * split. The method finds vstop's position (by equals, then by ticket serialno), stamps time
	 * slot 38 with the given time, removes the old wrapper and inserts the new stop followed by
	 * vstop. Example: [A, B, C] where vstop equals B becomes [A, new, vstop, C] and returns 1.
	 */
	public synchronized static int insertBefore2(VStop vstop, M4Stop stop, long time) {
		int deleteStopIndex = 0;
		VStop deletedStop = null;
		String debugString = "";
		try {
			if (vstop != null && vstop.stop != null) {
				debugString = "insertBefore2: vstop = " + vstop.stop.serialno;
			}
			if (stop != null) {
				debugString += " newStop = " + stop.serialno;
			}
		} catch (Exception e) {

		}

		if (stop != null) {
			deleteStopIndex = vstops.indexOf(vstop);
			if (deleteStopIndex >= 0)
				deletedStop = vstops.get(deleteStopIndex);
			VStop nvstop = new VStop(stop);
			if (deleteStopIndex < 0) {
				for (VStop vs : vstops) {
					List<M4Stop> listedStops = vs.listStops();
					for (M4Stop listedStop : listedStops) {
						if (vstop.stop.serialno.equals(listedStop.serialno)) {
							deleteStopIndex = vstops.indexOf(vs);
							deletedStop = vs;
						}
					}
				}
			}
			try {
				if (deletedStop != null && deletedStop.stop != null) {
					debugString += " removeStop = " + deletedStop.stop.serialno;
				}
				if (nvstop.stop != null) {
					debugString += " newVStop = " + nvstop.stop.serialno;
				}
			} catch (Exception e) {

			}

			// Searches the list before the new wrapper is inserted, so this stamps an M4Stop
			// already held in vstops with the same serialno, in addition to the new wrapper's own
			// stop below.
			M4Stop stop1 = getStopBySerialno(nvstop.stop.serialno);
			if (stop1 != null)
				stop1.setTime(38, new Date(time));

			if (nvstop.stop != null)
				nvstop.stop.setTime(38, new Date(time));

			if (deletedStop != null) {
				vstops.remove(deletedStop);
			}

			vstops.insertElementAt(nvstop, deleteStopIndex);
			vstops.insertElementAt(vstop, deleteStopIndex + 1);

			VStop.activeStop = nvstop;

			if (idxFinishStop >= 0) {
				idxFinishStop++;
			}
		}
		// The debug string is sent whenever the flag is on, including when stop was null and
		// nothing was inserted.
		if (M4Flag.sendAckForDeleteSts()) {
			MobilSend.sendDebugSplitStopsFlash(debugString);
		}
		return deleteStopIndex;
	}

	synchronized static public VStop getCurStop() {
		return curStop;
	}

	synchronized static public void setCurStop(VStop stop) {
		curStop = stop;
	}

	synchronized static public M4Stop getCurM4Stop() {
		return curStop != null ? curStop.stop : null;
	}

	/**
	 * Checks each main stop and then its sub-stops, stopping at the first serialno match. Returns
	 * null when nothing matches or vstops is null.
	 */
	synchronized static public M4Stop getStopBySerialno(String serialno) {
		M4Stop m4stop = null;

		if (vstops != null) {

			int numvstops = vstops.size();
			for (int i = 0; m4stop == null && i < numvstops; i++) {

				VStop vstop = vstops.elementAt(i);

				if (vstop.stop.serialno.equals(serialno)) {
					m4stop = vstop.stop;
				} else if (vstop.stop.stops != null) {
					int numsubstops = vstop.stop.getStopCount();
					for (int j = 0; m4stop == null && j < numsubstops; j++) {
						M4Stop stop = vstop.stop.stops.elementAt(j);
						if (stop.serialno.equals(serialno))
							m4stop = stop;
					}
				}
			}
		}
		return m4stop;
	}

	/**
	 * Both istoptype and ticket must match on the same M4Stop; a wrapper whose main stop fails is
	 * still searched through its sub-stops.
	 */
	synchronized static public M4Stop getStopByTicket(int istoptype, String ticket) {
		M4Stop m4stop = null;

		if (vstops != null) {
			int numvstops = vstops.size();
			for (int i = 0; m4stop == null && i < numvstops; i++) {
				VStop vstop = vstops.elementAt(i);
				if (vstop.stop.istoptype == istoptype
						&& vstop.stop.ticket.equals(ticket)) {
					m4stop = vstop.stop;
				} else if (vstop.stop.stops != null) {
					int numsubstops = vstop.stop.getStopCount();
					for (int j = 0; m4stop == null && j < numsubstops; j++) {
						M4Stop stop = vstop.stop.stops.elementAt(j);
						if (stop.istoptype == istoptype
								&& stop.ticket.equals(ticket))
							m4stop = stop;
					}
				}
			}
		}
		return m4stop;
	}

	synchronized static public int getNumVStop() {
		return vstops != null ? vstops.size() : 0;
	}

	synchronized static public VStop getVStop(int i) {
		VStop vstop = null;

		if (vstops != null && i >= 0 && i < vstops.size())
			vstop = vstops.get(i);
		return vstop;
	}

	/**
	 * Compares by object identity, not by serialno. A hit on a sub-stop returns the index of its
	 * wrapper. Returns -1 when nothing is found.
	 */
	synchronized static public int getVStopIndex(M4Stop m4stop) {
		int numvstops, numsubstops;
		VStop vstop;
		int vstopIdx = -1;

		if (vstops != null) {
			numvstops = vstops.size();
			for (int i = 0; vstopIdx < 0 && i < numvstops; i++) {
				vstop = vstops.elementAt(i);
				if (vstop.stop == m4stop)
					vstopIdx = i;
				else if (vstop.stop.stops != null) {
					numsubstops = vstop.stop.stops.size();
					for (int j = 0; vstopIdx < 0 && j < numsubstops; j++) {
						M4Stop stop = vstop.stop.stops.elementAt(j);
						if (stop == m4stop)
							vstopIdx = i;
					}
				}
			}
		}
		return vstopIdx;
	}

	synchronized static public VStop getVStop(M4Stop m4stop) {
		VStop vstop = null;

		int vstopIdx = getVStopIndex(m4stop);
		if (vstopIdx >= 0)
			vstop = vstops.get(vstopIdx);

		return vstop;
	}

	/**
	 * Returns the shared vector itself, so a caller that changes the list changes the route state.
	 */
	synchronized public static List<VStop> getVStops() {
		return vstops;
	}

	/**
	 * When curStop is not in the list the index becomes -2, and when it is first it becomes -1;
	 * both give null.
	 */
	synchronized static public VStop getPreVStop() {
		M4Stop m4stop = getCurM4Stop();
		int vstopIdx = getVStopIndex(m4stop);
		vstopIdx--;
		VStop vstop = vstops != null && vstopIdx >= 0 ? vstops.get(vstopIdx)
				: null;
		return vstop;
	}

	/**
	 * When curStop is not found the index becomes -1 + 1 = 0, so the first stop is returned.
	 */
	synchronized static public VStop getNextVStop() {
		M4Stop m4stop = getCurM4Stop();
		int vstopIdx = getVStopIndex(m4stop);
		vstopIdx++;
		VStop vstop = vstops != null && vstopIdx >= 0
				&& vstopIdx < vstops.size() ? vstops.get(vstopIdx) : null;
		return vstop;
	}

	/**
	 * Matches by identity or serialno. If a main stop with sub-stops is cancelled, its first
	 * sub-stop is promoted inside the same wrapper. If a stop without sub-stops is cancelled, its
	 * wrapper is removed. If a sub-stop is cancelled, it is removed from its parent.
	 * m4stop.delete() runs in every case, even when nothing matched.
	 */
	synchronized static public void cancelStop(M4Stop m4stop) {
		if (vstops != null) {
			int i, j, numvstops, numsubstops;
			VStop vstop;
			M4Stop stop;

			int vstopIdx = -1;
			numvstops = vstops.size();
			for (i = 0; i < numvstops; i++) {
				vstop = vstops.elementAt(i);
				if (vstop.stop == m4stop || vstop.stop.serialno.equals(m4stop.serialno)) {
					if (vstop.stop.stops != null) {
						// promote the first sub-stop to be the main stop
						M4Stop newStop = vstop.stop.stops.get(0);
						vstop.stop.removeStop(newStop);
						// Only when sub-stops remain after removeStop does the promoted stop take
						// them over, with numTickets set to that count plus one for itself.
						if (vstop.stop.stops != null) {
							newStop.stops = vstop.stop.stops;
							newStop.numTickets = newStop.stops.size() + 1;
						}
						vstop.stop = newStop;
					} else
						vstopIdx = i;
					break;
				} else if (vstop.stop.stops != null) {
					numsubstops = vstop.stop.stops.size();
					for (j = 0; j < numsubstops; j++) {
						stop = vstop.stop.stops.elementAt(j);
						if (stop == m4stop || stop.serialno.equals(m4stop.serialno)) {
							vstop.stop.removeStop(stop);
							break;
						}
					}
				}
			}
			m4stop.delete();
			if (vstopIdx >= 0)
				remove(vstopIdx);
		}
	}

	/**
	 * Switches only while the current active stop has not started and the target is not cancelled,
	 * and never before the start stop completes. If activeStop is null, topStop picks one first.
	 * Every successful switch sends MobilSend.NextStop, and the geofence is refreshed whether or
	 * not anything changed.
	 */
	synchronized static public void setActive(VStop vstop) {

		if (activeStop == null)
			topStop();
		if (activeStop != null && !activeStop.hasStarted() && !vstop.isCancelled()) {
			if (idxStartStop >= 0 && !vstops.elementAt(idxStartStop).hasCompleted()) {
				return;
			}
			switch (vstop.stop.istoptype) {
			// A hook stop cannot become active while the current hook-drop is in state 1; a drop
			// stop, below, is blocked while it is in state 0.
			case 0:
				if (!vstop.hasCompleted()) {
					if (VHookDrop.VHookDrops != null && VHookDrop.curHookDrop != null
							&& VHookDrop.curHookDrop.state == 1)
						return;
					activeStop = vstop;
					MobilSend.NextStop(vstop.stop);
				}
				break;
			case 4:
				if (!vstop.hasCompleted()) {
					if (VHookDrop.VHookDrops != null && VHookDrop.curHookDrop != null
							&& VHookDrop.curHookDrop.state == 0)
						return;

					activeStop = vstop;
					MobilSend.NextStop(vstop.stop);
				}
				break;
			// The finish stop becomes active only when every other stop in vstops has completed.
			case 6:
				if (!vstop.hasCompleted()) {
					int numstops = vstops.size();
					for (int i = 0; i < numstops; i++) {
						VStop stop = vstops.elementAt(i);
						if (vstop != stop && !stop.hasCompleted()) {
							return;
						}
					}
					activeStop = vstop;
					MobilSend.NextStop(vstop.stop);
				}
				break;

			case 3:
			case 9:
				if (!vstop.hasCompleted()) {
					activeStop = vstop;
					MobilSend.NextStop(vstop.stop);
				}
				break;

			// All other types, including 1 and 2, switch as soon as hasHooked allows it, with no
			// check that the target is not yet completed.
			default:
				if (vstop.hasHooked()) {
					activeStop = vstop;
					MobilSend.NextStop(vstop.stop);
				}
				break;
			}
		}
		VGeoFence.SetGeoStop();
	}

	/**
	 * Compares this.stop with every ticket of activeStop, so the wrapper of any ticket in the
	 * active group counts as active. A completed active stop makes every stop inactive. An
	 * exception leaves the result as it stood when it was thrown.
	 */
	synchronized public boolean isActive() {
		int i;
		boolean active = false;
		M4Stop stop;

		try {
			for (i = 0; activeStop != null && !active && i < activeStop.stop.numTickets; i++) {
				if (i == 0)
					stop = activeStop.stop;
				else
					stop = activeStop.stop.stops.elementAt(i - 1);
				active = (this.stop.equals(stop));
			}
			if (active && activeStop != null && activeStop.hasCompleted()) {
				active = false;
			}
		} catch (Exception e) {
		}
		return active;
	}

	/**
	 * Runs topStop for its side effect on activeStop, then returns that field.
	 */
	public synchronized static VStop getTopStop() {
		topStop();
		return activeStop;
	}

	public synchronized static void initCurStop() {
		topStop();
		curStop = activeStop;
	}

	public synchronized static VStop getActiveStop() {
		return activeStop;
	}
	public synchronized static void ActiveStop(VStop vstop) {
		VStop.activeStop = vstop;
	}
	public synchronized static void ClearActiveStop() {
		activeStop = null;
	}
	
	/**
	 * Works only on the displayed stops, and returns an index into that list rather than into
	 * vstops. A kept activeStop that is no longer displayed is cleared, and the search is repeated
	 * once. Otherwise the first suitable unfinished stop is taken. Example: displayed [start done,
	 * P1 done, D1 open] selects D1 and returns 2. If nothing qualifies, 0 is returned and
	 * activeStop stays null.
	 */
	synchronized static public int topStop() {
		int r = 0;
		List<VStop> vstopsToDisplay = getDisplayStops();
		int numstops;
		if (activeStop != null && vstopsToDisplay != null) {
			r = vstopsToDisplay.indexOf(activeStop);
			if (r < 0) {
				activeStop = null;
				return topStop();
			}
		} else {
			numstops = vstopsToDisplay == null ? 0 : vstopsToDisplay.size();
			for (int i = 0; i < numstops; i++) {
				VStop vstop = vstopsToDisplay.get(i);
				switch (vstop.stop.istoptype) {
				// Work stops of types 1, 2, 7, 8 and 10 also have to be not cancelled, not a
				// branch under isLW(), and hooked whenever hook-drop pairs exist.
				case 1:
				case 2:
				case 8:
				case 7:
				case 10:
					if (!vstop.hasCompleted()) {
						boolean ok = true;
						if (vstop.isCancelled())
							ok = false;
						else if (M4Flag.isLW() && LWDefs.get().isBranch(vstop.stop))
							ok = false;
						else if (VHookDrop.VHookDrops != null)
							ok = vstop.hasHooked();
						if (ok) {
							activeStop = vstop;
							r = i;
							// Setting i to numstops ends the outer loop; a break here would only
							// leave the switch.
							i = numstops;
						}
					}
					break;
				default:
					if (vstop.hasCompleted()) {
						continue;
					} else {
						activeStop = vstop;
						r = i;
						i = numstops;
					}
				}
			}
		}
		VGeoFence.SetGeoStop();
		return r;
	}

	synchronized public Vector<VActionManager> getActions() {
		return actions;
	}

	/**
	 * Replaces the list without recomputing prevAction and nextAction; updateActions(Vector) does
	 * exactly the same.
	 */
	synchronized public void setActions(Vector<VActionManager> actions) {
		this.actions = actions;
	}

	synchronized public void updateActions(Vector<VActionManager> actions) {
		this.actions = actions;
	}

	/**
	 * Rounds the current time down to a whole minute. Example: 12:34:56.789 becomes 12:34:00.000.
	 */
	private synchronized static Date getDateNoSecond() {

		long tcur;
		tcur = new Date().getTime();
		tcur = (tcur / (60 * 1000)) * (60 * 1000);
		return new Date(tcur);
	}

	// Parses "yyyyMMdd HHmm" (or "yyyyMMdd Hmm") into a time value
	public synchronized static long getActionTime(String strdatetime) {
		// Anything other than exactly two space-separated parts gives 0. The parts are read with
		// the deprecated Date setters in the local time zone, and digits that are not numeric make
		// Integer.valueOf throw.
		long times = 0;
		if (strdatetime != null && !strdatetime.equals("")
				&& strdatetime.split(" ").length == 2) {

			String strtime = strdatetime.split(" ")[1];
			Date date = getDateNoSecond();
			String strday = strdatetime.split(" ")[0];

			date.setYear(Integer.valueOf((strday.substring(0, 4))) - 1900);
			// The day goes to 1 before the month is set so that a current day beyond the target
			// month's length cannot roll over. Example: on the 31st, setting February directly
			// would land in March.
			date.setDate(1);
			date.setMonth((Integer.valueOf(strday.substring(4, 6))) - 1);
			date.setDate(Integer.valueOf(strday.substring(6, 8)));

			// A four-digit time such as "0930" and a three-digit one such as "930" both give 9:30.
			// Any other length gives 0, even though the date fields were already set.
			if (strtime != null && strtime.length() == 4) {
				int hour = Integer.parseInt(strtime.substring(0, 2));
				int minute = Integer.parseInt(strtime.substring(2, 4));
				date.setHours(hour);
				date.setMinutes(minute);
				times = date.getTime();
			} else if (strtime != null && strtime.length() == 3) {

				int hour = Integer.parseInt(strtime.substring(0, 1));
				int minute = Integer.parseInt(strtime.substring(1, 3));
				date.setHours(hour);
				date.setMinutes(minute);
				times = date.getTime();
			} else {
				times = 0;
			}
		}

		return times;
	}

	/**
	 * Always returns three actions, in this order: 66 and 65, each opening Signature, then 3. The
	 * first two count as done when TBDefs holds a time for this serialno, parsed with
	 * getActionTime. The last counts as done when atime is positive. initActions appends this list
	 * for isTB() stops.
	 */
	synchronized public ArrayList<VActionManager> updateTBActions(long atime,
			M4Stop stop) {

		ArrayList<VActionManager> tbActions = null;
		Date date;

		VActionManager delivery = new VActionManager(66, Signature.class, false);
		String tempDelTime = TBDefs.get().getDelSigTime(stop.serialno);
		if (tempDelTime != null) {
			date = new Date();
			date.setTime(getActionTime(tempDelTime));
			delivery.setTime(date);
			delivery.state = 1;
		}
		tbActions = new ArrayList<VActionManager>();
		tbActions.add(delivery);

		VActionManager pu = new VActionManager(65, Signature.class, false);

		String tempPuTime = TBDefs.get().getPuSigTime(stop.serialno);

		if (tempPuTime != null) {
			date = new Date();
			date.setTime(getActionTime(tempPuTime));
			pu.setTime(date);
			pu.state = 1;
		}

		tbActions.add(pu);

		VActionManager depart = new VActionManager(3);

		if (atime > 0) {
			date = new Date();
			date.setTime(atime);
			depart.setTime(date);
			depart.state = 1;
		}
		tbActions.add(depart);

		return tbActions;
	}

	/**
	 * Marks only the first action with the id, stamping the current time. An absent id does
	 * nothing, and prevAction and nextAction are not updated.
	 */
	synchronized public void completeAction(int id) {
		int numactions, i;
		Date date;
		VActionManager action;

		if (actions != null) {
			numactions = actions.size();
			for (i = 0; i < numactions; i++) {
				action = actions.elementAt(i);
				if (action.id == id) {
					date = new Date();
					action.setTime(date);
					action.state = 1;
					break;
				}
			}
		}
	}

	/**
	 * Every action becomes done, but only ids 0, 2, 3, 6, 7, 8, 9 and 34 get the passed date; the
	 * others keep their text.
	 */
	synchronized public void autoCompleteActions(Date date) {
		int i, numactions;
		VActionManager action;

		numactions = actions != null ? actions.size() : 0;
		for (i = 0; i < numactions; i++) {
			action = actions.elementAt(i);
			action.state = 1;
			switch (action.id) {
			case 0:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 34:
				action.setTime(date);
				break;
			default:
				break;
			}
		}

	}


	synchronized public boolean isInWork() {
		boolean ok = !hasCompleted();
		if (ok) {
			ok = hasArrived();
		}
		return ok;
	}

	/**
	 * A departure time completes the stop outright. Otherwise any open required action blocks, and
	 * so does a non-required action at index 0. initActions makes the arrive action optional when
	 * it shows an undo id, so such a stop stays incomplete until departure. An empty action list
	 * counts as complete.
	 */
	synchronized public boolean hasCompleted() {
		int i, numactions;
		VActionManager action;

		if (stop.tDepart != 0)
			return true;

		numactions = actions != null ? actions.size() : 0;
		for (i = 0; i < numactions; i++) {
			action = actions.elementAt(i);
			if (action.required ? action.state == 0 : i == 0)
				return false;
		}
		return true;
	}

	public synchronized static boolean hasCurRouteName() {
		if (curRouteName == null)
			return false;
		return curRouteName.getRouteName() != null
				&& curRouteName.getRouteName().length() > 0;
	}

	public synchronized static boolean hasRouteStarted() {
		if (vstops != null && vstops.size() > 0)
			return vstops.get(0).hasStarted();
		else
			return false;
	}

	/**
	 * For work types 1, 2, 7, 8 and 10, a completed stop counts as not started. Because index 0
	 * returns false when tArrive is not positive and counts as started otherwise, a non-empty list
	 * gives "started exactly when arrived"; an empty list gives false.
	 */
	synchronized public boolean hasStarted() {
		if (stop.istoptype == 1
				|| stop.istoptype == 2
				|| stop.istoptype == 10
                || stop.istoptype == 7
                || stop.istoptype == 8) {
			if (hasCompleted())
				return false;
		}
		boolean started = false;
		VActionManager action;
		boolean completed;

		int numactions = actions != null ? actions.size() : 0;
		for (int i = 0; !started && i < numactions; i++) {
			action = actions.elementAt(i);
			completed = false;
			if (i == 0) {
				if (stop.tArrive <= 0)
					return false;
				completed = true;
			} else if (action.required)
				completed = action.state == 1;
			if (completed)
				started = true;
		}

		return started;
	}

	public synchronized boolean hasArrived() {
		return stop.tArrive > 0;
	}

	/**
	 * The stop before this one has to be complete, except for drops under isLW(), which use
	 * canDropLW; a drop in the first position is refused there. Otherwise the first stop always
	 * passes.
	 */
	synchronized public boolean previousStopCompleted() {
		boolean completed = true;
		int idx = vstops.indexOf(this);
		if (idx > 0) {
			if (M4Flag.isLW() && stop.isDrop())
				completed = canDropLW();
			else {
				VStop vstop = vstops.elementAt(idx - 1);
				if (vstop != null)
					completed = vstop.hasCompleted();
			}
		} else if (M4Flag.isLW() && stop.isDrop()) {
			completed = false;
		}
		return completed;
	}

	/**
	 * Refuses the drop while any hook, delivery or pickup stop with the same string under key 34
	 * (read as trailerNo) is still incomplete anywhere in the route. Example: an open pickup for
	 * the same trailer further down the list still blocks the drop.
	 */
	private synchronized boolean canDropLW() {
		String trailerNo = stop.getStringData(34);
		M4Stop stop2;
		boolean completed = true;

		Vector<VStop> v = vstops;
		for (VStop vstop : v) {
			stop2 = vstop.stop;
			String trailerNo2 = stop2.getStringData(34);
			if (trailerNo.equals(trailerNo2)
					&& (stop2.isHook() || stop2.isDelivery() || stop2.isPickup())
					&& !vstop.hasCompleted()) {
				completed = false;
				break;
			}
		}
		return completed;
	}

	/**
	 * Only type 4 and type 6 stops look backwards for earlier stops in status -2, the status
	 * getStatusText shows as none. For type 6 any such stop counts. For type 4 only those with the
	 * same key-34 string count.
	 */
	public synchronized boolean hasUnfinishedStops() {
		boolean unfinished = false;
		if (stop.istoptype == 4
				|| stop.istoptype == 6) {
			int idx = vstops.indexOf(this) - 1;
			while (!unfinished && idx >= 0) {
				VStop vstop2 = vstops.elementAt(idx);
				M4Stop stop2 = vstop2.stop;
				if (stop2.getStatus() == -2) {
					if (stop.istoptype != 4
							|| stop
									.getStringData(34)
									.equals(
											stop2
													.getStringData(34)))
						unfinished = true;
				}
				idx--;
			}
		}
		return unfinished;
	}

	/**
	 * Rebuilds the actions and recomputes the next step; prevAction carries over, so the scan
	 * resumes from its position in the new list.
	 */
	synchronized public void updateActions() {
		actions = null;
		actions = initActions(stop);
		setPrevNext();
	}

	synchronized public void setPrevNext() {
		int numactions;
		int i, istart;
		VActionManager action;

		// The scan resumes from prevAction rather than from the start of the list; from the start
		// when prevAction's id is not in a rebuilt list.
		istart = prevAction == null ? 0 : Math.max(0, actions.indexOf(prevAction));

		// actions must be non-null here. initActions returns null only for an istoptype outside 0
		// to 10.
		numactions = actions.size();

		nextAction = null;
		// Stops at the first required open action. Every done action passed on the way becomes
		// prevAction. Example: [2 done, 38 required and open, 14, 3] gives prevAction 2 and
		// nextAction 38.
		for (i = istart; nextAction == null && i < numactions; i++) {
			action = actions.elementAt(i);
			if (action.state == 1)
				prevAction = action;
			if (action.required
					&& action.state == 0)
				nextAction = action;
		}
	}

	/**
	 * Checks run in a fixed order: the start-stop shortcut, the start and finish gates, then rules
	 * by stop type. Several false results leave a message in invalidActReason. Any exception
	 * returns whatever valid held at that moment.
	 */
	synchronized public boolean isValidAction(VActionManager action) {
		boolean valid = false;

		try {
			// A start stop can always open its action 0 or 2, and its action 3 once arrived. This
			// comes before the start-stop gate, which would otherwise block the start stop itself.
			if (stop.istoptype == 5 && action.state == 0) {
				if (action.id == 0 || action.id == 2)
					return true;
				else if (action.id == 3 && stop.tArrive > 0) {
					return true;
				}
			}

			if (idxStartStop >= 0 && !vstops.elementAt(idxStartStop).hasCompleted()) {
				invalidActReason = "Please complete Start stop.";
				return false;
			}
			if (idxFinishStop >= 0 && vstops.elementAt(idxFinishStop).hasCompleted()) {
				invalidActReason = "Finish stop already completed.";
				return false;
			}
			switch (stop.istoptype) {
			case 0:
				// A hook action is allowed while the active stop has not started and no hook-drop
				// is current; one flag skips the hook-drop test. With HookDropArrDept, action 51
				// needs 50 done, and once 50 is done, 51 is allowed even when the earlier checks
				// failed.
				valid = activeStop != null && !activeStop.hasStarted()
						&& (VHookDrop.curHookDrop == null || M4Flag.isOakHarbor());
				if (M4Flag.HookDropArrDept() && action.id == 51) {
					VActionManager action2 = getAction(50);
					if (valid && action2.state == 0) {
						invalidActReason = "Please complete the Begin Hook action first.";
						valid = false;
					}
					if (!valid) {
						if (action2.state == 1)
							valid = true;
					}
				}
				return valid;
			case 4:
				// The drop has to match the trailer of the current hook-drop by its key-34 string;
				// one flag uses VHookDrop.isHookComplete instead. Actions 53 and 52 follow the
				// same pairing as 51 and 50.
				if (M4Flag.isOakHarbor()) {
					valid = activeStop != null
							&& !activeStop.hasStarted()
							&& VHookDrop.isHookComplete(stop);
				} else {
					valid = activeStop != null
							&& !activeStop.hasStarted()
							&& VHookDrop.curHookDrop != null
							&& VHookDrop.curHookDrop.trailer
									.equals(stop
											.getStringData(34));

				}
				if (M4Flag.HookDropArrDept() && action.id == 53) {
					VActionManager action2 = getAction(52);
					if (valid && action2.state == 0) {
						invalidActReason = "Please complete the Begin Drop action first.";
						valid = false;
					}
					if (!valid) {
						if (action2.state == 1)
							valid = true;
					}
				}
				// In sequence mode, topStop refreshes activeStop first, so the comparison uses the
				// current top stop rather than a stale one.
				if (valid && M4Flag.processInSequence()) {
					topStop();
					valid = equals(activeStop);
					if (!valid)
						invalidActReason = "Please complete the stop currently being processed.";
				}
				return valid;
			case 6:
				// Outside isTB(), isOmni() and one more flag, the finish action is always allowed.
				// Under those flags it needs this stop to be active and the stop just before
				// idxFinishStop to be complete. An exception, for example with idxFinishStop at 0,
				// allows it.
				if ((activeStop != null && !activeStop.hasStarted()) || !activeStop.hasCompleted()) {
					try {
						if (!M4Flag.isTB() && !M4Flag.isOmni() && !M4Flag.isCVSRetail())
							return true;
						if (equals(activeStop)
								&& vstops.elementAt(idxFinishStop - 1).hasCompleted())
							valid = true;
					} catch (Exception e) {
						return true;
					}
					invalidActReason = "Please complete all stops on the route first.";
				}
				return valid;
			default:
				// When hook-drop pairs exist, work stops wait for a hook. With no active stop,
				// only the first action is allowed.
				if (VHookDrop.VHookDrops != null && !hasHooked()) {
					invalidActReason = "Not Hooked yet.";
					return false;
				}
				if (activeStop == null)
					return actions.elementAt(0).equals(action);

				if (!equals(activeStop)) {
					// another stop is active; only its first action may start this one
					if (!activeStop.hasStarted()) {
						// Besides the first action, id 59 and any action of a single-ticket type
						// 10 stop may start this stop. Under isTSC(), action 3 is allowed whatever
						// the other checks say.
						if (actions.elementAt(0).equals(action) || action.id == 59)
							valid = true;
						else if (stop.istoptype == 10 && !stop.isMultiple())
							valid = true;
					}
					if (M4Flag.isTSC() && action.id == 3)
						return true;
					return valid;
				}

				// This is the active stop but it has not started, so only its first action is
				// allowed, plus action 46 on a single-ticket type 10 stop under isTB().
				if (!activeStop.hasStarted()) {
					if (actions.elementAt(0).equals(action))
						return true;
					if (M4Flag.isTB() && stop.istoptype == 10
							&& !stop.isMultiple() && action.id == 46)
						return true;
					return false;
				}

				if (actions.elementAt(actions.size() - 1).equals(action)) {
					// last action requires all previous required actions
					valid = true;
					// Index 0 is skipped. Action 16 may still pass while 17 is open. Example: [2,
					// 38 required and open, 14, 16, 3] blocks action 3.
					for (int i = actions.size() - 2; valid && i > 0; i--) {
						VActionManager action2 = actions.elementAt(i);
						if (action2.required && action2.state == 0) {
							invalidActReason = "Please complete the previous required action.";
							valid = false;
						}
						if (action2.required && action2.state == 0
								&& action2.id == 17 && action.id == 16)
							valid = true;
					}
					if (!M4Flag.isFlash())
						return valid;

					// These values are read from curStop, not from this stop, except WaitStart and
					// WaitEnd. A recorded wait action without a WaitTime blocks the last action.
					String waitActionTime = VStop.curStop.stop.getExtraData("WaitActionTime", false);
					String waitTime = VStop.curStop.stop.getExtraData("WaitTime", false);
					String waitStart = stop.getExtraData("WaitStart", false);
					String waitEnd = stop.getExtraData("WaitEnd", false);
					if (waitActionTime != null && waitTime == null)
						valid = false;
					if (waitStart != null && waitEnd != null
							&& waitActionTime != null && waitTime == null) {
						try {
							// The difference is formatted as hours and minutes. Example: start 600
							// and end 675 give 75, which becomes "01:15"; it is written to every
							// ticket of curStop, and the action is allowed.
							int minutes = Integer.valueOf(waitEnd) - Integer.valueOf(waitStart);
							String strWait = String.format("%02d:%02d", minutes / 60, minutes % 60);
							VStop.curStop.stop.putExtraData("WaitTime", strWait);
							int numTickets = VStop.curStop.stop.numTickets;
							for (int i = 0; i < numTickets; i++) {
								M4Stop stop2 = i == 0 ? VStop.curStop.stop
										: VStop.curStop.stop.stops.get(i - 1);
								stop2.putExtraData("WaitTime", strWait);
							}
							return true;
						} catch (Exception e) {
						}
					}
					return valid;
				}

				// Middle actions are allowed by default. Under one flag, 14 or 16 wait for action
				// 15. Action 47 waits for 38.
				valid = true;
				if (M4Flag.isOakHarbor()) {
					VActionManager action2 = getAction(15);
					if (action2 != null && action2.state == 0
							&& (action.id == 14 || action.id == 16)) {
						invalidActReason = "Please enter COD first.";
						valid = false;
					}
				}

				if (action.id == 47) {
					VActionManager action2 = getAction(38);
					if (action2 != null && action2.state == 0)
						valid = false;
				} else if (!M4Flag.isCardinalHealth()
						&& !M4Flag.processInSequence()) {
					if (M4Flag.isTB() && stop.istoptype == 10) {
						valid = action.id != 14;
					}
				} else {
					// In sequence mode every earlier action must be optional or done. Example: [2
					// done, 38 required and open, 14] makes 14 invalid.
					int actIdx = this.actions.indexOf(action);
					if (actIdx > 0) {
						int actionBefore = actIdx;
						while (valid && actionBefore > 0) {
							VActionManager actionToCheck = this.actions
									.get(actionBefore - 1);
							if ((actionToCheck != null && !actionToCheck.required)
									|| actionToCheck.state == 1) {
								valid = true;
							} else
								valid = false;
							actionBefore--;
						}
					}
				}
				// Under isTB(), signature actions 65 and 66 need TBDefs.hasScanned for curStop.
				if (M4Flag.isTB()) {
					switch (action.id) {
					case 65:
					case 66:
						VStop curStop = VStop.getCurStop();
						if (curStop != null)
							valid = TBDefs.get().hasScanned(curStop);
						break;
					default:
						break;
					}

				}

				// Actions 68 and 38 wait for a saved CustomerContactTime on curStop whenever its
				// action 69 is required.
				if (M4Flag.isFlash()) {
					switch (action.id) {
					case 68:
					case 38:
						if (VStop.curStop.getAction(69).required) {
							if (VStop.curStop.stop.getExtraData(
									"CustomerContactTime", false) == null) {
								return false;
							}
						}
						break;
					default:
						break;

					}
				}
				return valid;
			}
		} catch (Exception e) {
		}

		return valid;
	}

	/**
	 * Undoes the arrival for every ticket: the isFlash() wait data, the arrival time, slot 38,
	 * status -2, signer, items, scans and media, and sends MobilSend.UnArrive for each. reArrive
	 * then clears the actions; prevAction is set to null afterwards, overriding the value reArrive
	 * gave it.
	 */
	synchronized public void unArrive() {

		M4Stop stop2;
		int numTickets = stop.numTickets;
		for (int i = 0; i < numTickets; i++) {
			if (i == 0)
				stop2 = stop;
			else
				stop2 = stop.stops.get(i - 1);
			if (M4Flag.isFlash()) {
				stop2.putExtraData("WaitActionTime", null);
				stop2.putExtraData("WaitTime", null);
				stop2.putExtraData("TempWT", null);
				stop2.putExtraData("CustomerContactTime", null);
				stop2.putExtraData("PerStopWtTime", null);
				stop2.putExtraData("DisableWtTimeButton", null);
				stop2.putExtraData("WaitStart", null);
				stop2.putExtraData("WaitEnd", null);
			}
			stop2.tArrive = 0;
			stop2.setTime(38, "");
			stop2.setLocalStatus(-2, true);
			stop2.clearSigner();
			stop2.undoItems();
			stop2.unScan();

			VMediaManger.deleteStopMedia(stop2.serialno);

			MobilSend.UnArrive(stop2);
		}

		reArrive();
		prevAction = null;
		nextAction = getAction(2);
	}

	/**
	 * Sets activeStop to curStop, not to this wrapper. Each ticket gets a fresh arrival at the
	 * current time and its departure cleared, and doneRedo is called after MobilSend.Redo, so a
	 * rebuilt action list no longer offers the redo step for it. nextAction is left unchanged.
	 */
	synchronized public void redo() {

		M4Stop stop2;
		Date date = new Date();
		long tcur = date.getTime();

		activeStop = curStop;
		int numTickets = stop.numTickets;
		for (int i = 0; i < numTickets; i++) {
			if (i == 0)
				stop2 = stop;
			else
				stop2 = stop.stops.get(i - 1);
			if (M4Flag.isFlash()) {
				stop2.putExtraData("WaitActionTime", null);
				stop2.putExtraData("WaitTime", null);
				stop2.putExtraData("TempWT", null);
				stop2.putExtraData("CustomerContactTime", null);
				stop2.putExtraData("PerStopWtTime", null);
				stop2.putExtraData("DisableWtTimeButton", null);
				stop2.putExtraData("WaitStart", null);
				stop2.putExtraData("WaitEnd", null);
			}
			stop2.tSvc = 0;
			stop2.tArrive = tcur;
			stop2.tDepart = 0;
			stop2.setTime(38, date);
			stop2.setTime(39, "");
			stop2.setLocalStatus(-1, true);
			stop2.clearSigner();
			stop2.undoItems();
			stop2.unScan();

			VMediaManger.deleteStopMedia(stop2.serialno);
			MobilSend.Redo(stop2);
			stop2.doneRedo();
		}
		reArrive();
		prevAction = getAction(2);
	}

	/**
	 * The action with id 2 keeps its state and time and becomes prevAction; every other action
	 * returns to open with blank text. nextAction is not touched.
	 */
	synchronized public void reArrive() {
		int numactions;
		int i;
		VActionManager action;

		numactions = actions != null ? actions.size() : 0;
		for (i = 0; i < numactions; i++) {
			action = actions.elementAt(i);
			if (action.id == 2) {
				prevAction = action;
			} else {
				action.txt = "";
				action.state = 0;
			}
		}
	}

	/**
	 * Scans from the end, so the last action with id 3 is returned, or null. actions must be
	 * non-null.
	 */
	public synchronized VActionManager getDepartAction() {
		VActionManager action = null;
		for (int i = actions.size() - 1; i >= 0; i--) {
			action = actions.elementAt(i);
			if (action.id == 3)
				break;
			action = null;
		}
		return action;
	}

	/**
	 * Only when hook-drop pairs exist and the profile is not TL. The pair is looked up by the
	 * key-34 string (plus the ticket under one flag), and state 2 counts as cancelled.
	 */
	synchronized public boolean isCancelled() {
		boolean cancelled = false;
		if (VHookDrop.VHookDrops != null && !M4Profile.isTL()) {
			VHookDrop vhd;
			if (M4Flag.isOakHarbor())
				vhd = VHookDrop.get(stop
						.getStringData(34), stop.ticket);
			else
				vhd = VHookDrop.get(stop.getStringData(34));
			if (vhd != null) {
				cancelled = vhd.state == 2;
			}
		}
		return cancelled;
	}

	/**
	 * Only for type 0 stops. The arrival time in slot 38 is kept if already set. Slot 2 gets the
	 * time as HHmm, for example 9:05 as "0905". Only required actions and the current CurActId
	 * action are marked done, and only those with blank text get the date. VHookDrop.hook runs
	 * last.
	 */
	synchronized public void completeHook() {
		if (stop.istoptype == 0) {
			Date date = new Date();
			stop.setStatus(M4RetCode.RCT_ICODE_OK);
			if (stop.getTime(38) == 0)
				stop.setTime(38, date);
			stop.setTime(39, date);
			String hhmm = String.format("%02d%02d", date.getHours(), date
					.getMinutes());
			stop.setTime(2, hhmm, false);
			int numactions = actions != null ? actions.size() : 0;
			for (int i = 0; i < numactions; i++) {
				VActionManager action = actions.elementAt(i);
				if (action.required || action.id == VActionManager.CurActId) {
					action.state = 1;
					if (action.txt.length() == 0)
						action.setTime(date);
				}
			}
			VHookDrop.hook(this);
		}
	}

	/**
	 * Unlike completeHook, every action is marked done, required or not.
	 */
	synchronized public void completeDrop() {
		if (stop.istoptype == 4) {
			Date date = new Date();
			stop.setStatus(M4RetCode.RCT_ICODE_OK);
			if (stop.getTime(38) == 0)
				stop.setTime(38, date);
			stop.setTime(39, date);
			String hhmm = String.format("%02d%02d", date.getHours(), date
					.getMinutes());
			stop.setTime(2, hhmm, false);
			int numactions = actions != null ? actions.size() : 0;
			for (int i = 0; i < numactions; i++) {
				VActionManager action = actions.elementAt(i);
				action.state = 1;
				if (action.txt.length() == 0)
					action.setTime(date);
			}
			VHookDrop.drop(this);
		}
	}

	synchronized public boolean isValidAction(int id) {
		VActionManager action;
		boolean valid = false;

		action = getAction(id);
		valid = action != null ? isValidAction(action) : false;
		return valid;
	}

	synchronized public boolean isMultiTickets() {
		return stop != null && stop.numTickets > 1;
	}

	/**
	 * vstops must be non-null; a stop not in the list gives -1, which is not first.
	 */
	synchronized public boolean isFirst() {
		int idx;
		boolean first = false;

		idx = vstops.indexOf(this);
		first = idx == 0;

		return first;
	}

	synchronized public boolean isLast() {
		int numstops;
		boolean last = false;

		if (vstops != null) {
			numstops = vstops.size();
			int idx = vstops.indexOf(this);
			if (numstops > 0)
				last = idx == numstops - 1;
		}
		return last;
	}

	/**
	 * get(0) relies on vstops being null rather than empty when there are no stops, as remove(int)
	 * keeps it.
	 */
	synchronized public static VStop getFirst() {
		VStop vstop = null;

		if (vstops != null) {
			vstop = vstops.get(0);
		}
		return vstop;
	}

	synchronized public static VStop getLast() {
		VStop vstop = null;

		if (vstops != null) {
			int numstops = vstops.size();
			if (numstops > 0)
				vstop = vstops.get(numstops - 1);
		}
		return vstop;
	}

	/**
	 * The main stop comes first, then sub-stops 0 to numTickets-2.
	 */
	synchronized public List<M4Stop> listStops() {
		List<M4Stop> list = new ArrayList<M4Stop>();

		int numTickets = stop.numTickets;
		for (int i = 0; i < numTickets; i++) {
			if (i == 0)
				list.add(this.stop);
			else
				list.add(this.stop.stops.get(i - 1));
		}
		return list;
	}

	/**
	 * Returns null rather than an empty list when no stop is shown, and topStop handles that.
	 */
	public synchronized static List<VStop> getDisplayStops() {
		List<VStop> list = null;
		if (vstops != null) {
			for (VStop vstop : vstops) {
				if (vstop.toShow()) {
					if (list == null) {
						list = new ArrayList<VStop>();
					}
					list.add(vstop);
				}
			}
		}
		return list;
	}

	/**
	 * The isAmazonLH and isLW checks come after the isOmni one, so when both apply, the later
	 * result replaces the earlier one.
	 */
	private synchronized boolean toShow() {
		boolean show = true;
		if (M4Flag.isOmni() || M4Flag.isCVSRetail()) show = OmniDefsManager.toShow(this);
		if (M4Flag.isAmazonLH())
			show = AmazonDefsManager.toShow(this);
		else if (M4Flag.isLW())
			show = !LWDefs.get().isBranch(stop);
		return show;
	}

	synchronized public boolean hasActionCompleted(int id) {
		VActionManager action = getAction(id);
		return action != null ? action.state == 1
				: false;
	}

	/**
	 * Returns the first action with the id, or null.
	 */
	synchronized public VActionManager getAction(int id) {
		int numactions;
		int i;
		VActionManager action;
		VActionManager act = null;

		if (actions != null) {
			numactions = actions.size();
			for (i = 0; i < numactions && act == null; i++) {
				action = actions.elementAt(i);
				if (action.id == id)
					act = action;
			}
		}
		return act;
	}

	synchronized public void setActionState(int id, int state) {
		VActionManager action = getAction(id);
		if (action != null)
			action.state = state;
	}

	synchronized public void setActionRequired(int id, boolean required) {
		VActionManager action = getAction(id);
		if (action != null)
			action.required = required;
	}

	/**
	 * False when there is no start stop.
	 */
	public synchronized static boolean hasStartStopCompleted() {
		return idxStartStop >= 0
				&& vstops.elementAt(idxStartStop).hasCompleted();
	}

	private synchronized boolean hasFinishStopCompleted() {
		return idxFinishStop >= 0
				&& vstops.elementAt(idxFinishStop).hasCompleted();
	}

	/**
	 * With no hook-drop pairs every stop counts as hooked. Otherwise there must be no current pair
	 * or one in state 1, and one flag also requires a current pair.
	 */
	private synchronized boolean hasHooked() {
		boolean hooked = true;

		if (VHookDrop.VHookDrops != null) {
			hooked = VHookDrop.curHookDrop == null
					|| VHookDrop.curHookDrop.state == 1;
			if (M4Flag.isOakHarbor()) {
				if (VHookDrop.curHookDrop == null)
					hooked = false;
			}
		}
		return hooked;
	}

	/**
	 * Every stop earlier in this ticket's round-trip group must be complete. Example: in the group
	 * [P, D, P2, D2], D2 needs P, D and P2 done.
	 */
	private synchronized boolean hasRoundTripStopCompleted() {
		boolean paired = true;

		if (RoundTripStops != null && RoundTripStops.containsKey(stop.ticket)) {
			ArrayList<VStop> roundTripStops = RoundTripStops
					.get(stop.ticket);
			int i = roundTripStops.indexOf(this);
			if (i > 0) {
				int j;
				for (j = 0; paired && j < i; j++) {
					VStop vstop2 = roundTripStops.get(j);
					paired = vstop2.hasCompleted();
				}
			}
		}
		return paired;
	}

	/**
	 * Always true unless isPairStop() is set. A round-trip ticket defers to
	 * hasRoundTripStopCompleted. A type 1 stop needs every type 2 or type 8 stop sharing any of
	 * its tickets to be complete. Other types pass.
	 */
	private synchronized boolean hasPairedStopCompleted() {
		boolean paired = true;

		if (!M4Flag.isPairStop())
			return paired;

		if (RoundTripStops != null && RoundTripStops.containsKey(stop.ticket)) {
			paired = hasRoundTripStopCompleted();
		} else if (stop.istoptype == 1) {
			int nStops = stop.numTickets;
			ArrayList<String> tickets = new ArrayList<String>(nStops);
			tickets.add(stop.ticket);
			if (stop.stops != null) {
				for (int n = 0, nI = stop.stops.size(); n < nI; n++) {
					M4Stop stop2 = stop.stops.elementAt(n);
					tickets.add(stop2.ticket);
				}
			}

			int nJ = vstops != null ? vstops.size() : 0;
			for (int m = 0; paired && m < nJ; m++) {

				VStop vstop2 = vstops.elementAt(m);
				if (vstop2.stop.istoptype == 2
						|| vstop2.stop.istoptype == 8) {
					ArrayList<String> tickets2 = new ArrayList<String>(
							vstop2.stop.numTickets);
					tickets2.add(vstop2.stop.ticket);
					if (vstop2.stop.stops != null) {
						for (int n = 0, nI = vstop2.stop.stops.size(); n < nI; n++) {
							M4Stop stop2 = vstop2.stop.stops.elementAt(n);
							tickets2.add(stop2.ticket);
						}
					}
					for (int k = 0; paired && k < nStops; k++) {
						if (tickets2.indexOf(tickets.get(k)) >= 0)
							if (!vstop2.hasCompleted())
								paired = false;
					}
				}
			}
		}
		return paired;
	}

	/**
	 * Type 2 and type 8 stops look for type 1, and type 1 looks for type 2 and then type 8. In a
	 * round-trip group positions pair as 0 with 1 and 2 with 3. A temporary VStop is built so
	 * indexOf can match by serialno. Example: index 2 gives 3. An even last index gives null.
	 */
	synchronized public M4Stop getMatchStop(M4Stop stop) {
		M4Stop stop2 = null;
		if (stop.ticket != null) {
			int type = 0;
			switch (stop.istoptype) {
			case 2:
			case 8:
				type = 1;
				break;
			case 1:
				type = 2;
				break;
			default:
				break;
			}

			if (type > 0) {
				if (RoundTripStops != null
						&& RoundTripStops.containsKey(stop.ticket)) {

					ArrayList<VStop> roundTripStops = RoundTripStops
							.get(stop.ticket);
					if (roundTripStops != null) {
						int i = roundTripStops.indexOf(new VStop(stop));
						if (i >= 0) {
							if (i % 2 == 0)
								i++;
							else
								i--;
							if (i < roundTripStops.size())
								stop2 = roundTripStops.get(i).stop;
						}
					}
				} else {
					stop2 = getStopByTicket(type, stop.ticket);
					if (stop2 == null && type == 2) {
						stop2 = getStopByTicket(8, stop.ticket);
					}
				}
			}
		}
		return stop2;
	}

	/**
	 * Enabled only after the start stop and before the finish stop completes, or when hooked.
	 * Sequence mode allows only completed stops or the active one. Otherwise the paired-stop rule
	 * decides unless the active stop has started or isTB() is set. Any exception gives false.
	 */
	synchronized public boolean toEnableProcess() {
		boolean enable = false;

		try {
			if ((hasStartStopCompleted() && !hasFinishStopCompleted())
					|| hasHooked()) {
				if (M4Flag.processInSequence()) {
					if (hasCompleted())
						enable = true;
					else if (equals(activeStop))
						enable = true;
				} else {
					if (activeStop == null)
						enable = hasPairedStopCompleted();
					else {
						if (equals(activeStop)) {
							if (hasStarted())
								enable = true;
							else
								enable = hasPairedStopCompleted();
						} else if (activeStop.hasStarted()
								|| M4Flag.isTB()) {
							enable = true;
						} else 
							enable = hasPairedStopCompleted();
					}
				}
			}
		} catch (Exception e) {
		}

		return enable;
	}

	synchronized public boolean toEnableAction() {
		boolean enable = false;
		try {
			enable = toEnableProcess() && hasStarted();
		} catch (Exception e) {
		}
		return enable;
	}

	/**
	 * Enabled only when processing is enabled, this stop has not started and is not completed,
	 * curStop is not the same object as activeStop, and the active stop has not started.
	 */
	synchronized public boolean toEnableSetNext() {
		boolean enable = false;
		try {
			enable = toEnableProcess();
			if (enable) {
				enable = !(hasStarted() || curStop == activeStop || hasCompleted());
				if (enable) {
					enable = !(activeStop != null && activeStop.hasStarted());
				}
			}
		} catch (Exception e) {
		}
		return enable;
	}

	synchronized public boolean doneScanStops() {
		int i;
		boolean scanned = true;
		M4Stop stop;

		// Stops at the first unscanned ticket.
		for (i = 0; scanned && i < this.stop.numTickets; i++) {
			stop = this.stop;
			if (i > 0)
				stop = this.stop.stops.elementAt(i - 1);
			scanned = stop.isScanned();
		}
		return scanned;
	}

	/**
	 * Done when no item is left unscanned and no more item scancodes can be added.
	 */
	synchronized public boolean doneScanItems() {
		boolean ok;
		int cnt = stop.getUnscannedItemCount();
		ok = cnt == 0;
		if (ok)
			ok = !(stop.canAddItemScancode());
		return ok;
	}

	/**
	 * Keeps action 38 in step with doneScanItems whenever item scanning is required.
	 */
	synchronized public void setScanItemState() {
		if (M4Flag.requireScanItem(stop) || stop.requireScanItem()) {
			VActionManager action = getAction(38);
			if (action != null) {
				action.state = doneScanItems() ? 1 : 0;
			}
		}
	}

	/**
	 * The later rules replace the title: isTB() multi-ticket, then the hook and drop titles under
	 * isTSC() or isLW(). A non-special FXO order always ends with the stop_process1 string plus
	 * its ticket.
	 */
	synchronized public String getProcessTitle(Context context) {
		String title = context.getString(ACTION_TITLES[stop.istoptype]);

		if (M4Flag.isTB() && stop.isMultiple()) {
			title = context.getString(R.string.act_title);
		}

		if ((stop.istoptype == 0)
				|| (stop.istoptype == 4)){
			if(M4Flag.isTSC())
                title = stop.istoptype == 0 ? context.getString(R.string.actcheckout_title) :
                context.getString(R.string.actcheckin_title);
			else if (M4Flag.isLW())
				title = stop.istoptype == 0 ? context.getString(R.string.act_hook_lw) :  context.getString(R.string.act_drop_lw) ;
		}

		if (stop.isFXOOrder() && !stop.isSpecialStop())
			title = context.getString(R.string.stop_process1) + " " + stop.ticket;
		return title;
	}

	/**
	 * Departed type 1 stops, inserted at the front, so the last one in the route comes first.
	 * Returns null when there are none.
	 */
	synchronized public static ArrayList<VStop> getUnplannedPickups() {
		ArrayList<VStop> pickups = null;
		if (vstops != null) {
			for (int i = 0, nI = vstops.size(); i < nI; i++) {
				VStop vstop = vstops.elementAt(i);
				if (vstop.stop.istoptype == 1
						&& vstop.stop.tDepart > 0) {
					if (pickups == null)
						pickups = new ArrayList<VStop>();
					pickups.add(0, vstop);
				}
			}
		}
		return pickups;
	}

	synchronized public static boolean hasUnplannedPickups() {
		return getUnplannedPickups() != null;
	}

	synchronized public static boolean hasUnscannedStops() {
		boolean scanned = true;
		if (vstops != null) {
			for (int i = 0, nI = vstops.size(); scanned && i < nI; i++) {
				VStop vstop = vstops.elementAt(i);
				for (int j = 0, nJ = vstop.stop.numTickets; scanned && j < nJ; j++) {
					M4Stop stop = vstop.stop;
					if (j > 0)
						stop = vstop.stop.stops.elementAt(j - 1);
					scanned = stop.isScanned();
				}
			}
		}
		return !scanned;
	}

	/**
	 * Only each wrapper's main stop needs a departure time; sub-stops are not checked. With no
	 * vstops the route counts as completed.
	 */
	synchronized public static boolean isRouteCompleted() {
		boolean completed = true;
		if (vstops != null) {
			for (int i = 0, nI = vstops.size(); completed && i < nI; i++) {
				VStop vstop = vstops.elementAt(i);
				if (vstop.stop.tDepart == 0) {
					completed = false;
				}
			}
		}
		return completed;
	}

	/**
	 * isFlash() always answers true; otherwise curStop must be an FXO order.
	 */
	synchronized public static boolean isFXO() {
		if(M4Flag.isFlash()){
        	return true;
        }
		return curStop != null && curStop.stop != null
				&& curStop.stop.isFXOOrder();
	}

	synchronized public static String getRouteId() {
		String routeId = null;
		M4ExtraData extraData = M4ExtraData
				.getExtraData("ROUTE_");
		if (extraData != null)
			routeId = extraData.getData("ROUTEID");
		return routeId;
	}

	synchronized public static void setRouteId(String routeId) {
		M4ExtraData.add("ROUTE_",
				"ROUTEID", routeId);
	}

	// Time status icons for green, yellow, and red
	synchronized public int getTimeColor(int priority) {
		int icon = 0;

		switch (priority) {
		case 0:
			icon = R.drawable.green;
			break;
		case 1:
			icon = R.drawable.yellow;
			break;
		case 2:
			icon = R.drawable.red;
			break;
		default:
			break;
		}
		return icon;
	}

	/**
	 * Statuses -2 and -1 use the app's own strings; all others come from VRetCode.
	 */
	synchronized public String getStatusText(Context context) {
		String status;
		switch (stop.getStatus())
		{
		case -2:
			status = context.getString(R.string.stop_status_none);
			break;
		case -1:
			status = context.getString(R.string.stop_status_inwork);
			break;
		default:
			status = VRetCode.getStatusText(stop.getStatus());
		}
		return status;
	}

	public synchronized int getStatusColor(boolean all) {
		int statusColor = R.drawable.white;
		int status;

		if (!isActive()) {
			status = stop.getStatus();
			switch (status) {
			case -2:
			case -1:
				break;
			default:
				status = stop.getStatus();
				if (all && stop.stops != null
						&& status <= M4RetCode.RCT_ICODE_OK) {
					// Index 0 is the main stop, and the rest are sub-stops. Tickets without an
					// order are skipped. The loop stops at the first status that is not completed;
					// when none is found, the last status checked is kept.
					for (int i = 0, nI = stop.stops.size(); i < nI + 1; i++) {
						M4Stop stop2;
						if (i == 0)
							stop2 = stop;
						else
							stop2 = stop.stops.get(i - 1);
						if (stop2.hasNoOrder())
							continue;
						status = stop2.getStatus();

						if (!VRetCode.hasStopCompleted(status))
							break;
					}
				}
				if (VRetCode.hasStopCompleted(status))
					statusColor = R.drawable.white;
			}
		}
		return statusColor;
	}

	public synchronized int getStatusColor() {
		int statusColor = R.drawable.white;
		int status;

		status = stop.getStatus();
		switch (status) {
		case -2:
		case -1:
			break;
		default:
			if (VRetCode.hasStopCompleted(stop.getStatus()))
				statusColor = R.drawable.white;
			break;
		}
		return statusColor;
	}

	synchronized public int getStatusIcon() {
		int icon;
		int status;
		M4Stop stop2;

		// The active stop shows a star. Otherwise the aggregated status is chosen the same way as
		// in getStatusColor.
		if (isActive())
			icon = R.drawable.img_star;
		else {
			status = stop.getStatus();
			if (stop.stops != null) {
				for (int i = 0, nI = stop.stops.size(); i < nI + 1; i++) {
					if (i == 0)
						stop2 = stop;
					else
						stop2 = stop.stops.get(i - 1);
					if (stop2.hasNoOrder())
						continue;
					status = stop2.getStatus();
					if (!VRetCode.hasStopCompleted(status))
						break;
				}
			}
			switch (status) {
			case -2:
				icon = R.drawable.white;
				break;
			case -1:
				icon = R.drawable.img_star;
				break;
			default:
				if (VRetCode.hasStopCompleted(status))
					icon = R.drawable.img_completedok;
				else if (status == M4RetCode.RCT_ICODE_RS
						|| status == M4RetCode.RCT_ICODE_R3)
					icon = R.drawable.img_reschedule;
				else if (status == M4RetCode.RCT_ICODE_CN)
					icon = R.drawable.img_reject;
				else
					icon = R.drawable.img_alert;
			}
		}
		return icon;
	}

	/**
	 * A non-zero idx is used as given; otherwise the first non-zero sub-stop priority is used. The
	 * result must fall in 0 to 3.
	 */
	synchronized public int getPriorityIcon(int idx) {

		int pri = idx;
		int numStops;
		if (stop.stops != null) {
			numStops = stop.stops.size();
			for (int i = 0; pri == 0 && i < numStops; i++) {
				M4Stop s = stop.stops.elementAt(i);
				pri = s.priority;
			}
		}
		return PRIORITYICONS[pri];
	}

	/**
	 * As with priority, the first non-zero sub-stop order type replaces a zero idx, and the result
	 * must fall in 0 to 4.
	 */
	synchronized public int getOrderTypeIcon(int idx) {
		int typ = idx;
		int numStops;
		if (stop.stops != null) {
			numStops = stop.stops.size();
			for (int i = 0; typ == 0 && i < numStops; i++) {
				M4Stop s = stop.stops.elementAt(i);
				typ = s.orderType;
			}
		}
		return ORDERTYPEICONS[typ];
	}

	synchronized public int doSplitTickets() {
		int idx;

		// Holds the RouteList lock as well as the instance lock while the vector changes. If this
		// stop's own ticket stays selected, the split-off stop goes after it and becomes
		// vstopUnSelected. Otherwise the old curStop is remembered, and the split-off stop goes
		// before this one and becomes curStop. Returns -1 when no split happened.
		synchronized (RouteList) {
			idx = -1;
			M4Stop stop2 = stop.splitTickets();
			if (stop2 != null) {
				if (stop.isTicketSelected(stop.ticket)) {
					idx = insertAfter(this, stop2);
					vstopUnSelected = vstops.get(idx);
				} else {
					vstopUnSelected = curStop;
					idx = insertBefore(this, stop2);
					curStop = vstops.elementAt(idx);
				}
			}
		}
		return idx;
	}

	/**
	 * Equal when serialno matches and both stops have the same number of sub-stops, or neither has
	 * any. The argument is cast to VStop, so only VStop instances or null may be passed.
	 */
	@Override
	synchronized public boolean equals(Object object) {
		boolean eq = false;

		VStop vstop = (VStop) object;

		eq = vstop != null ? stop.serialno.equals(vstop.stop.serialno) : false;
		if (eq && stop.stops != null) {
			eq = vstop.stop.stops != null
					&& stop.stops.size() == vstop.stop.stops.size();
		}
		if (eq && vstop.stop.stops != null) {
			eq = stop.stops != null
					&& vstop.stop.stops.size() == stop.stops.size();
		}
		return eq;
	}

	/**
	 * Example: a departed stop sorts before an arrived one, and an arrived one before an untouched
	 * one. Two untouched stops with equal ETA are ordered by drop number.
	 */
	@Override
	synchronized public int compareTo(VStop vstop) {
		long aval, bval;
		bval = vstop.stop.tDepart;
		if (bval > 0) {
			aval = stop.tDepart;
			if (aval <= 0)
				return 1;
		} else if (vstop.stop.tArrive > 0) {
			if (stop.tDepart > 0)
				return -1;
			aval = stop.tArrive;
			bval = vstop.stop.tArrive;
			if (aval <= 0)
				return 1;
		} else {
			if (stop.tDepart > 0 || stop.tArrive > 0)
				return -1;
			aval = stop.tEta;
			bval = vstop.stop.tEta;
			if (aval < bval)
				return -1;
			else if (aval > bval)
				return 1;

			int pri1 = stop.getDropno();
			int pri2 = vstop.stop.getDropno();

			if (pri1 < pri2)
				return -1;
			else if (pri1 > pri2)
				return 1;
			return 0;
		}

		if (aval < bval)
			return -1;
		else if (aval > bval)
			return 1;
		return 0;
	}

	/**
	 * Builds the actions for a stop from the stored times in slots 38 and 39 and the M4Flag
	 * variant. Returns null for any istoptype outside 0 to 10.
	 */
	private synchronized Vector<VActionManager> initActions(M4Stop stop) {
		Vector<VActionManager> actions = new Vector<VActionManager>();
		switch (stop.istoptype) {
		case 0: {
			long aval = stop.getTime(39);
			boolean required = stop.isTempTrailer();

			// A temporary trailer outside one flag and the TL profile gets a single required
			// action 37. Otherwise action 10, or 50 under HookDropArrDept, is read from slot 38,
			// with 51 read from slot 39.
			if (!M4Flag.isAmazonLH() && required && !M4Profile.isTL()) {
				VActionManager action = new VActionManager(37,
						SwitchTrailer.class, required);
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					action.setTime(date);
					action.state = 1;
				}
				actions.add(action);
			} else {
				VActionManager action = new VActionManager(10);
				if (M4Flag.HookDropArrDept()) {
					action = new VActionManager(50);
					aval = stop.getTime(38);
				}
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					action.setTime(date);
					action.state = 1;
					int odometer = stop.getOdometer();
					if (odometer > 0)
						action.showOdometer(odometer);
				}
				actions.add(action);

				if (M4Flag.HookDropArrDept()) {
					action = new VActionManager(51);
					long atime = stop.getTime(39);
					if (atime > 0) {
						Date date = new Date();
						date.setTime(atime);
						action.setTime(date);
						action.state = 1;
					}
					actions.add(action);
				}
			}
			return actions;
		}

		case 1: {
			VActionManager payment = null;
			long aval = stop.getTime(38);
			long atime = stop.getTime(39);
			if (M4Flag.isTB()) {
				VActionManager scanStop = new VActionManager(46,
						CssScanStopList.class, true);
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					scanStop.setTime(date);
					scanStop.state = 1;
				}
				actions.add(scanStop);
				ArrayList<VActionManager> tbActions = updateTBActions(atime,
						stop);
				if (tbActions != null)
					actions.addAll(tbActions);
				return actions;
			}

			// After arrival the arrive action is normally done. Once departed with redo shown and
			// not yet used, it becomes an optional open step shown as 59. While not departed with
			// unarrive shown, it is shown as 58.
			VActionManager arrive = new VActionManager(2);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				arrive.setTime(date);
				arrive.state = 1;
				if (atime > 0) {
					if (M4Flag.showRedo() && !stop.hasDoneRedo()) {
						arrive.shownid = 59;
						arrive.state = 0;
						arrive.required = false;
					}
				} else if (M4Flag.showUnarrive() && !stop.hasDoneRedo()) {
					arrive.shownid = 58;
					arrive.state = 0;
					arrive.required = false;
				}
			}
			actions.add(arrive);

			if (M4Flag.isOakHarbor() && stop.isCompleted(21)
					&& !M4Flag.isRosenau()) {
				payment = new VActionManager(15, CODDialog.class);
				actions.add(payment);
			}

			if (M4Flag.isLW() && !LWDefs.get().isBranch(stop)) {
				VActionManager formAction = new VActionManager(25,
						FormsLW.class, true);
				if (atime > 0) {
					Date date = new Date();
					date.setTime(atime);
					formAction.setTime(date);
					formAction.state = 1;
				} else
					formAction.state = stop.hasFormSubmitted() ? 1 : 0;
				actions.add(formAction);
			}

			if (M4Flag.isMacy() && stop.hasSKU() && M4Flag.SKUAlert()) {
				VActionManager skuAlert = new VActionManager(44, SKUAlert.class);
				if (stop.tDepart > 0)
					skuAlert.state = 1;
				actions.add(skuAlert);
			}
			if (M4Flag.isOKLoadUnload()) {
				boolean twoActions = M4Flag.isLoadUnloadTwoActions();
				VActionManager load = new VActionManager(6);
				VActionManager unload = null;
				if (twoActions)
					unload = new VActionManager(7);
				if (atime > 0) {
					if (twoActions) {
						load.state = 1;
						unload.state = 1;
					} else {
						load.id = 7;
						load.state = 1;
					}
				} else {
					if (twoActions) {
						load.state = stop.hasBeginLoaded() ? 1 : 0;
						unload.state = stop.hasEndLoaded() ? 1 : 0;
					} else {
						load.id = 9;
						load.state = stop.hasEndLoaded() ? 1 : 0;
					}
				}
				actions.add(load);
				if (unload != null)
					actions.add(unload);
			}

			// Only one scan branch applies, tried in order: the FXO order block, scan-stop (46),
			// the isJSL() item scan, then a generic item scan (38).
			if (stop.isFXOOrder()) {

				VActionManager contactCustomer = new VActionManager(69);
				String savedContactTime = stop.getExtraData(
						"CustomerContactTime", false);
				if (atime > 0 || savedContactTime != null) {
					contactCustomer.state = 1;
				} else {
					contactCustomer.state = 0;
				}

				if (savedContactTime != null) {
					try {
						Date date = new Date();
						Long tVal = Long.valueOf(savedContactTime);
						date.setTime(tVal);
						contactCustomer.setTime(date);
					} catch (Exception e) {
					}
				}

				actions.add(contactCustomer);

				VActionManager waitTime = new VActionManager(68);
				String savedWaitTime = stop.getExtraData("WaitActionTime",
						false);
				waitTime.required = false;
				if (atime > 0 || savedWaitTime != null) {
					waitTime.state = 1;
				} else {
					waitTime.state = 0;

				}

				if (savedWaitTime != null) {
					try {
						Date date = new Date();
						Long tVal = Long.valueOf(savedWaitTime);
						date.setTime(tVal);
						waitTime.setTime(date);
					} catch (Exception e) {
					}
				}
				actions.add(waitTime);
				
				VActionManager scanItems = new VActionManager(38,
						ScanItemListFlash.class);
				boolean done;
				
				// Before departure, an arrived static run counts as done once its quantity is
				// edited; otherwise once no item is left unscanned.
				if (atime > 0) {
					done = true;
				} else {
				
					if (aval > 0) {
						if(stop.isStaticRun()){
							done = stop.hasEditedQuantity();
						} else {
							done = stop.getUnscannedItemCount() == 0;
						}
					} else {
						done = false;
					}
				}
				scanItems.state = done ? 1 : 0;
				actions.add(scanItems);
			} else if (M4Flag.requireScanStop(4)) {
				VActionManager scanStop = new VActionManager(46,
						ScanStopList.class);
				if (atime > 0 || doneScanStops())
					scanStop.state = 1;
				actions.add(scanStop);
			} else if (M4Flag.isJSL()) {
				if (stop.requireScanItem()) {
					VActionManager scanItems = new VActionManager(38,
							ScanItemList.class, stop.requireScanItem());
					if (atime > 0 || (aval > 0 && stop.getUnscannedItemCount() == 0))
						scanItems.state = 1;
					actions.add(scanItems);
				}

			} else if (M4Flag.requireScanItem(stop)
					|| stop.requireScanItem() || stop.canAddItemScancode()) {
				boolean required = M4Flag.requireScanItem(stop)
						|| stop.requireScanItem();
				VActionManager scanItems = new VActionManager(38,
						ScanItemList.class, required);
				if (atime > 0 || (aval > 0 && stop.getUnscannedItemCount() == 0))
					scanItems.state = 1;
				actions.add(scanItems);
			}

			VActionManager status = new VActionManager(14, SetStatusDialog.class);
			if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
				status.state = 1;
			}

			if (!M4Flag.isAmazonLH()) {
				actions.add(status);
			}

			if (M4Flag.isMacy() && M4Flag.StopAddOns() && stop.hasAddOns(true)) {
				VActionManager addOns = new VActionManager(43, AddOnList.class);
				if (stop.hasAddOnsCompleted())
					addOns.state = 1;
				actions.add(addOns);
			}
			if (M4Flag.requireRescanItem(stop)) {
				VActionManager scanItems = new VActionManager(47,
						ScanItemList.class, false);
				if (atime > 0)
					scanItems.state = 1;
				actions.add(scanItems);
			}

			if (M4Flag.showService(stop.istoptype)) {
				boolean required = M4Flag.requireService(stop.istoptype);
				VActionManager forms = new VActionManager(25, Forms.class,
						required);
				if (atime > 0)
					forms.state = 1;
				actions.add(forms);
			}
			if (M4Flag.showPhoto(stop.istoptype)) {
				boolean required = M4Flag.requirePhoto(stop.istoptype, null);
				if (M4Flag.isFlash()) {
					String typ = stop.getExtraData("FLASHSigService", false);
					if (typ == null)
						typ = "";
					required = (typ.equalsIgnoreCase("SR")
							|| typ.equalsIgnoreCase("NSR"))
							&& stop.getStatus() == M4RetCode.RCT_ICODE_OK;
				}

				VActionManager takePicture = new VActionManager(17,
						TakePicture.class, required);
				if (VMediaManger.doesStopHaveMedia(stop))
					takePicture.state = 1;
				actions.add(takePicture);
			}
			if (M4Flag.showSignature(stop.istoptype)) {
				if (M4Flag.isRosenau()) {
					VActionManager forms = new VActionManager(25, Forms.class);
					if (atime > 0)
						forms.state = 1;
					actions.add(forms);
				}
				boolean required = false;
				if (M4Flag.isFlash()) {
					required = FlashDefsManager.signatureRequired(stop);
				} else
					required = M4Flag.requireSignature(stop.istoptype, null);
				VActionManager signature = new VActionManager(16,
						Signature.class, required);
				if (stop.isCompleted(40) || atime > 0)
					signature.state = 1;
				if (M4Flag.isCardinalHealth()) {
					// Under one flag, the signature goes in at index 1, directly after the arrive
					// action.
					actions.add(1, signature);
				} else
					actions.add(signature);
			}
			if (!M4Flag.isOakHarbor() && stop.isCompleted(21)
					&& !M4Flag.isRosenau()) {
				payment = new VActionManager(15, CODDialog.class);
				actions.add(payment);
			}

			if (M4Flag.showEmail()) {
				VActionManager email = new VActionManager(60,
						EnterEmail.class, false);
				actions.add(email);
			}

			if (M4Flag.showStatusNote(0)) {
				actions.add(new VActionManager(62, null, false));
			}
			VActionManager depart = new VActionManager(3);

			// A departure also marks the status and payment actions done.
			if (atime > 0) {
				Date date = new Date();
				date.setTime(atime);
				depart.setTime(date);
				depart.state = 1;
				status.state = 1;
				if (payment != null)
					payment.state = 1;
			}
			actions.add(depart);
			return actions;
		}

		case 2: {
			long aval = stop.getTime(38);
			long atime = stop.getTime(39);
			if (M4Flag.isTB()) {
				VActionManager scanStop = new VActionManager(46,
						CssScanStopList.class, true);
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					scanStop.setTime(date);
					scanStop.state = 1;
				}
				actions.add(scanStop);
				ArrayList<VActionManager> tbActions = updateTBActions(atime,
						stop);
				if (tbActions != null)
					actions.addAll(tbActions);
				return actions;
			}

			// Under one flag, a delivery gets only action 57, read from slot 38.
			if (M4Flag.isPizzaHut()) {
				VActionManager action = new VActionManager(57);
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					action.setTime(date);
					action.state = 1;
				}
				actions.add(action);
			} else {
				VActionManager arrive = new VActionManager(2);
				if (aval > 0) {
					Date date = new Date();
					date.setTime(aval);
					arrive.setTime(date);
					arrive.state = 1;
					if (M4Flag.showUnarrive() && atime == 0) {
						arrive.shownid = 58;
						arrive.state = 0;
						arrive.required = false;
					}
				}
				actions.add(arrive);

				if (M4Flag.isOKLoadUnload()) {
					boolean twoActions = M4Flag.isLoadUnloadTwoActions();
					VActionManager load = new VActionManager(8);
					VActionManager unload = null;
					if (twoActions)
						unload = new VActionManager(9);
					if (atime > 0) {
						if (twoActions) {
							load.state = 1;
							unload.state = 1;
						} else {
							load.id = 9;
							load.state = 1;
						}
					} else {
						if (twoActions) {
							load.state = stop.hasBeginLoaded() ? 1 : 0;
							unload.state = stop.hasEndLoaded() ? 1 : 0;
						} else {
							load.id = 9;
							load.state = stop.hasEndLoaded() ? 1 : 0;
						}
					}
					actions.add(load);
					if (unload != null)
						actions.add(unload);
				}

				if (M4Flag.isDrayage()) {
					actions.add(new VActionManager(41, EnterInfoDialog.class, false));
				}

				VActionManager scanAction = null;
				// Unlike pickups, the contact and wait actions here count as done once the stop is
				// arrived.
				if (stop.isFXOOrder()) {
					VActionManager contactCustomer = new VActionManager(69);
					String savedContactTime = stop.getExtraData(
							"CustomerContactTime", false);
					if (aval > 0 || savedContactTime != null) {
						contactCustomer.state = 1;
					} else {
						contactCustomer.state = 0;
					}

					if (savedContactTime != null) {
						try {
							Date date = new Date();
							Long tVal = Long.valueOf(savedContactTime);
							date.setTime(tVal);
							contactCustomer.setTime(date);
						} catch (Exception e) {
						}
					}
					actions.add(contactCustomer);

					VActionManager waitTime = new VActionManager(68);
					String savedWaitTime = stop.getExtraData("WaitActionTime",
							false);
					waitTime.required = false;
					if (aval > 0 || savedWaitTime != null) {
						waitTime.state = 1;
					} else {
						waitTime.state = 0;
					}

					if (savedWaitTime != null) {
						try {
							Date date = new Date();
							date.setTime(Long.valueOf(savedWaitTime));
							waitTime.setTime(date);
						} catch (Exception e) {
						}
					}
					actions.add(waitTime);

					scanAction = new VActionManager(38, ScanItemListFlash.class);
					boolean done;
					if (atime > 0) {
						done = true;
					} else if (aval > 0) {
						if (stop.isStaticRun()) {
							done = stop.hasEditedQuantity();
						} else {
							done = stop.getUnscannedItemCount() == 0;
						}
					} else {
						done = false;
					}
					scanAction.state = done ? 1 : 0;
					actions.add(scanAction);
				} else if (M4Flag.requireScanStop(8)) {
					scanAction = new VActionManager(46, ScanStopList.class);
					if (atime > 0 || doneScanStops())
						scanAction.state = 1;
					actions.add(scanAction);
				} else if (M4Flag.isJSL()) {
					if (stop.requireScanItem()) {
						scanAction = new VActionManager(38,
								ScanItemList.class, stop.requireScanItem());
						if (atime > 0 || (aval > 0 && stop.getUnscannedItemCount() == 0))
							scanAction.state = 1;
						actions.add(scanAction);
					}
				} else if (stop.requireScanItem() || stop.canAddItemScancode()) {
					scanAction = new VActionManager(38,
							ScanItemList.class, stop.requireScanItem());
					if (atime > 0 || (aval > 0 && stop.getUnscannedItemCount() == 0))
						scanAction.state = 1;
					actions.add(scanAction);
				}

				VActionManager status = new VActionManager(14, SetStatusDialog.class);
				if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
					status.state = 1;
				}
				// status stays open until the scan action is done
				if (scanAction != null && scanAction.state == 0) {
					status.state = 0;
				}
				if (!M4Flag.isAmazonLH()) {
					actions.add(status);
				}

				if (M4Flag.showService(stop.istoptype)) {
					boolean required = M4Flag.requireService(stop.istoptype);
					VActionManager forms = new VActionManager(25, Forms.class,
							required);
					if (atime > 0)
						forms.state = 1;
					actions.add(forms);
				}
				if (M4Flag.showPhoto(stop.istoptype)) {
					boolean required = M4Flag.requirePhoto(stop.istoptype, null);
					VActionManager takePicture = new VActionManager(17,
							TakePicture.class, required);
					if (VMediaManger.doesStopHaveMedia(stop))
						takePicture.state = 1;
					actions.add(takePicture);
				}
				if (M4Flag.showSignature(stop.istoptype)) {
					boolean required = M4Flag.requireSignature(stop.istoptype,
							null);
					VActionManager signature = new VActionManager(16,
							Signature.class, required);
					if (stop.isCompleted(40) || atime > 0)
						signature.state = 1;
					actions.add(signature);
				}
				if (M4Flag.showEmail()) {
					actions.add(new VActionManager(60, EnterEmail.class, false));
				}

				VActionManager depart = new VActionManager(3);
				if (atime > 0) {
					Date date = new Date();
					date.setTime(atime);
					depart.setTime(date);
					depart.state = 1;
				}
				actions.add(depart);
			}
			return actions;
		}

		// Two steps: action 4 read from slot 38, then action 5 read from slot 39.
		case 3: {
			VActionManager action = new VActionManager(4);
			long aval = stop.getTime(38);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				action.setTime(date);
				action.state = 1;
			}
			actions.add(action);

			action = new VActionManager(5);
			long atime = stop.getTime(39);
			if (atime > 0) {
				Date date = new Date();
				date.setTime(atime);
				action.setTime(date);
				action.state = 1;
			}
			actions.add(action);
			return actions;
		}

		// Action 11 is read from slot 39; under HookDropArrDept it is replaced by 52 from slot 38
		// followed by 53 from slot 39.
		case 4: {
			VActionManager action = new VActionManager(11);
			long aval = stop.getTime(39);
			if (M4Flag.HookDropArrDept()) {
				action = new VActionManager(52);
				aval = stop.getTime(38);
			}
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				action.setTime(date);
				action.state = 1;
				int odometer = stop.getOdometer();
				if (odometer > 0)
					action.showOdometer(odometer);
			}
			actions.add(action);
			if (M4Flag.HookDropArrDept()) {
				action = new VActionManager(53);
				long atime = stop.getTime(39);
				if (atime > 0) {
					Date date = new Date();
					date.setTime(atime);
					action.setTime(date);
					action.state = 1;
				}
				actions.add(action);
			}
			return actions;
		}

		// StartFinishArrDept gives action 2 from slot 38 plus 3 from slot 39. Otherwise a single
		// action 0 is read from slot 39.
		case 5: {
			VActionManager action;
			long aval;

			if (M4Flag.StartFinishArrDept()) {
				action = new VActionManager(2);
				aval = stop.getTime(38);
			} else {
				action = new VActionManager(0);
				aval = stop.getTime(39);
			}
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				action.setTime(date);
				action.state = 1;
			}
			actions.add(action);

			if (M4Flag.StartFinishArrDept()) {
				VActionManager depart = new VActionManager(3);
				long atime = stop.getTime(39);
				if (atime > 0) {
					Date date = new Date();
					date.setTime(atime);
					depart.setTime(date);
					depart.state = 1;
				}
				actions.add(depart);
			}
			return actions;
		}

		// A single action 34, done once slot 39 is set.
		case 6: {
			VActionManager action = new VActionManager(34);
			long aval = stop.getTime(39);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				action.setTime(date);
				action.state = 1;
			}
			actions.add(action);
			return actions;
		}

		// Follows the pickup layout without the scan and load steps. The signature here is done
		// only by isCompleted(40), not by departure.
		case 7: {
			VActionManager payment = null;
			VActionManager arrive = new VActionManager(2);
			long aval = stop.getTime(38);
			long atime = stop.getTime(39);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				arrive.setTime(date);
				arrive.state = 1;
				if (atime > 0) {
					if (M4Flag.showRedo() && !stop.hasDoneRedo()) {
						arrive.shownid = 59;
						arrive.state = 0;
						arrive.required = false;
					}
				} else if (M4Flag.showUnarrive() && !stop.hasDoneRedo()) {
					arrive.shownid = 58;
					arrive.state = 0;
					arrive.required = false;
				}
			}
			actions.add(arrive);

			if (M4Flag.isOakHarbor() && stop.isCompleted(21)
					&& !M4Flag.isRosenau()) {
				payment = new VActionManager(15, CODDialog.class);
				actions.add(payment);
			}

			if (M4Flag.isMacy() && stop.hasSKU() && M4Flag.SKUAlert()) {
				VActionManager skuAlert = new VActionManager(44, SKUAlert.class);
				if (stop.tDepart > 0)
					skuAlert.state = 1;
				actions.add(skuAlert);
			}

			VActionManager status = new VActionManager(14, SetStatusDialog.class);
			if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
				status.state = 1;
			}
			actions.add(status);

			if (M4Flag.isMacy() && M4Flag.StopAddOns() && stop.hasAddOns(true)) {
				VActionManager addOns = new VActionManager(43, AddOnList.class);
				if (stop.hasAddOnsCompleted())
					addOns.state = 1;
				actions.add(addOns);
			}

			atime = stop.getTime(39);
			if (M4Flag.showService(stop.istoptype)) {
				boolean required = M4Flag.requireService(stop.istoptype);
				VActionManager forms = new VActionManager(25, Forms.class,
						required);
				if (atime > 0)
					forms.state = 1;
				actions.add(forms);
			}
			if (M4Flag.showPhoto(stop.istoptype)) {
				boolean required = M4Flag.requirePhoto(stop.istoptype, null);
				VActionManager takePicture = new VActionManager(17,
						TakePicture.class, required);
				if (VMediaManger.doesStopHaveMedia(stop))
					takePicture.state = 1;
				actions.add(takePicture);
			}
			if (M4Flag.showSignature(stop.istoptype)) {
				boolean required = M4Flag.requireSignature(stop.istoptype,
						null);
				VActionManager signature = new VActionManager(16,
						Signature.class, required);
				if (stop.isCompleted(40))
					signature.state = 1;
				actions.add(signature);
			}
			if (!M4Flag.isOakHarbor() && stop.isCompleted(21)
					&& !M4Flag.isRosenau()) {
				payment = new VActionManager(15, CODDialog.class);
				actions.add(payment);
			}
			if (M4Flag.showEmail()) {
				actions.add(new VActionManager(60, EnterEmail.class, false));
			}

			VActionManager depart = new VActionManager(3);
			if (atime > 0) {
				Date date = new Date();
				date.setTime(atime);
				depart.setTime(date);
				depart.state = 1;
				status.state = 1;
				if (payment != null)
					payment.state = 1;
			}
			actions.add(depart);
			return actions;
		}

		// With OKLoadUnload, a single action 8 is added, and nothing marks it done here.
		case 8: {
			VActionManager arrive = new VActionManager(2);
			long aval = stop.getTime(38);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				arrive.setTime(date);
				arrive.state = 1;
				if (M4Flag.showUnarrive() && stop.getTime(39) == 0) {
					arrive.shownid = 58;
					arrive.state = 0;
					arrive.required = false;
				}
			}
			actions.add(arrive);

			if (M4Flag.isOKLoadUnload()) {
				actions.add(new VActionManager(8));
			}
			if(M4Flag.isDrayage()) {
				actions.add(new VActionManager(41, EnterInfoDialog.class, false));
			}
            VActionManager status = new VActionManager(14, SetStatusDialog.class);
            if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
                status.state = 1;
            }
            actions.add(status);

			long atime = stop.getTime(39);
			if (M4Flag.showService(stop.istoptype)) {
				boolean required = M4Flag.requireService(stop.istoptype);
				VActionManager forms = new VActionManager(25, Forms.class,
						required);
				if (atime > 0)
					forms.state = 1;
				actions.add(forms);
			}
			if (M4Flag.showPhoto(stop.istoptype)) {
				boolean required = M4Flag.requirePhoto(stop.istoptype, null);
				VActionManager takePicture = new VActionManager(17,
						TakePicture.class, required);
				if (VMediaManger.doesStopHaveMedia(stop))
					takePicture.state = 1;
				actions.add(takePicture);
			}
			if (M4Flag.showSignature(stop.istoptype)) {
				boolean required = M4Flag.requireSignature(stop.istoptype,
						null);
				VActionManager signature = new VActionManager(16,
						Signature.class, required);
				if (stop.isCompleted(40))
					signature.state = 1;
				actions.add(signature);
			}
			if (M4Flag.showEmail()) {
				actions.add(new VActionManager(60, EnterEmail.class, false));
			}

			VActionManager depart = new VActionManager(3);
			if (atime > 0) {
				Date date = new Date();
				date.setTime(atime);
				depart.setTime(date);
				depart.state = 1;
				status.state = 1;
			}
			actions.add(depart);

			return actions;
		}

		// Arrive, an optional scan-stop (46), then depart.
		case 9: {
			VActionManager arrive = new VActionManager(2);
			long aval = stop.getTime(38);
			if (aval > 0) {
				Date date = new Date();
				date.setTime(aval);
				arrive.setTime(date);
				arrive.state = 1;
			}
			actions.add(arrive);

			if (M4Flag.requireScanStop(4)) {
				VActionManager scanStop = new VActionManager(46,
						ScanStopList.class);
				if (stop.getTime(39) > 0 || doneScanStops())
					scanStop.state = 1;
				actions.add(scanStop);
			}

			VActionManager depart = new VActionManager(3);
			long atime = stop.getTime(39);
			if (atime > 0) {
				Date date = new Date();
				date.setTime(atime);
				depart.setTime(date);
				depart.state = 1;
			}
			actions.add(depart);
			return actions;
		}

		case 10: {

			long aval = stop.getTime(38);
			long atime = stop.getTime(39);

			// full action list unless a multi-ticket stop mixes in other stop types
			boolean allRun = true;
			if (stop.isMultiple()) {
				for (int i = 0; i < stop.numTickets; i++) {
					M4Stop stop2 = i == 0 ? stop : stop.stops.get(i - 1);
					if (stop2.istoptype != 10) {
						allRun = false;
						break;
					}
				}
			}
			// A single-ticket stop, or one whose tickets are all type 10, gets the full layout. A
			// mix of types gets only a scan-stop and a signature.
			if (!stop.isMultiple() || allRun) {

				if (!M4Flag.isTB()) {

					VActionManager arrive = new VActionManager(2);
					if (aval > 0) {
						Date date = new Date();
						date.setTime(aval);
						arrive.setTime(date);
						arrive.state = 1;
						if (atime > 0) {
							if (M4Flag.showRedo() && !stop.hasDoneRedo()) {
								arrive.shownid = 59;
								arrive.state = 0;
								arrive.required = false;
							}
						} else if (M4Flag.showUnarrive() && !stop.hasDoneRedo()) {
							arrive.shownid = 58;
							arrive.state = 0;
							arrive.required = false;
						}
					}
					actions.add(arrive);

					VActionManager status = new VActionManager(14,
							SetStatusDialog.class);
					if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
						status.state = 1;
					}

					actions.add(status);

					if (M4Flag.showService(1)) {
						boolean required = M4Flag
								.requireService(stop.istoptype);
						VActionManager forms = new VActionManager(25,
								Forms.class, required);
						if (atime > 0)
							forms.state = 1;
						actions.add(forms);
					}

					if (M4Flag.showPhoto(1)) {
						boolean required = M4Flag.requirePhoto(
								stop.istoptype, null);
						if (M4Flag.isFlash()) {
							String typ = stop.getExtraData("FLASHSigService",
									false);
							if (typ == null)
								typ = "";
							if (typ.equalsIgnoreCase("SR")
									|| typ.equalsIgnoreCase("NSR")) {
								required = true;
							} else
								required = false;
						}
						VActionManager takePicture = new VActionManager(17,
								TakePicture.class, required);
						if (VMediaManger.doesStopHaveMedia(stop))
							takePicture.state = 1;
						actions.add(takePicture);
					}

					if (M4Flag.showSignature(1)) {
						boolean required = M4Flag.requireSignature(1, null);
						VActionManager signature = new VActionManager(16,
								Signature.class, required);
						if (stop.isCompleted(40) || atime > 0)
							signature.state = 1;
						actions.add(signature);
					}

					VActionManager depart = new VActionManager(3);
					if (atime > 0) {
						Date date = new Date();
						date.setTime(atime);
						depart.setTime(date);
						depart.state = 1;
						status.state = 1;
					}
					actions.add(depart);

				} else {

					// Status 14 is optional and counts as done only for status NP, stamped with
					// atime, even when atime is 0. The scan and signature count as done only when
					// the status is not NP.
					VActionManager status = new VActionManager(14, null, false);
					boolean noPickup = stop.getStatus() == M4RetCode.RCT_ICODE_NP;
					if (noPickup) {
						Date date = new Date();
						date.setTime(atime);
						status.setTime(date);
						status.state = 1;
					}
					actions.add(status);

					VActionManager scanStop = null;
					if (M4Flag.requireScanStop(12)) {
						scanStop = new VActionManager(46,
								CssScanStopList.class, false);
						if (aval > 0 && !noPickup) {

							Date date = new Date();
							date.setTime(aval);
							scanStop.setTime(date);
							scanStop.state = 1;
						}
						actions.add(scanStop);
					}

					if (M4Flag.showSignature(stop.istoptype)) {

						boolean required;

						// The signature becomes required only once the scan-stop action is done.
						required = scanStop != null
								&& scanStop.state == 1;

						if (M4Flag.isTB()) {
							ArrayList<VActionManager> tbActions = updateTBActions(
									atime, stop);
							if (tbActions != null)
								actions.addAll(tbActions);
						} else {
							VActionManager signature = new VActionManager(16,
									Signature.class, required);
							if (atime > 0 && !noPickup) {
								Date date = new Date();
								date.setTime(atime);
								signature.setTime(date);
								signature.state = 1;
							}
							actions.add(signature);
						}

					}
				}

			} else {
				if (M4Flag.requireScanStop(12)) {
					VActionManager scanStop = new VActionManager(46,
							CssScanStopList.class);
					if (aval > 0) {
						Date date = new Date();
						date.setTime(aval);
						scanStop.setTime(date);
						scanStop.state = 1;
					}
					actions.add(scanStop);
				}
				if (M4Flag.showSignature(stop.istoptype)) {
					if (M4Flag.isTB()) {
						ArrayList<VActionManager> tbActions = updateTBActions(
								atime, stop);
						if (tbActions != null)
							actions.addAll(tbActions);
					} else {
						VActionManager signature = new VActionManager(16,
								Signature.class);
						if (stop.isCompleted(40) || atime > 0) {
							Date date = new Date();
							date.setTime(atime);
							signature.setTime(date);
							signature.state = 1;
						}
						actions.add(signature);
					}
				}
			}
			return actions;
		}
		default:
			break;
		}
		return null;
	}

	@Override
	public String toString() {
		// Example output: "3: S1 A* #T=2 ETA=0930", where A and D mark arrival and departure.
		// vstops must be non-null.
		int vstopIdx = vstops.indexOf(this);
		String arr = stop.tArrive > 0 ? "A" : "*";
		String dep = stop.tDepart > 0 ? "D" : "*";

		return vstopIdx + ": " + stop.serialno + " " + arr + dep + " #T="
				+ stop.numTickets + " ETA=" + stop.sEta;
	}

}
