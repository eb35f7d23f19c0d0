/*
 * Keeps the current route as a static, ordered list of VStop wrappers, each pairing an M4Stop with
 * the ordered VAction steps worked through at that stop, and decides which stop is active and
 * which actions may run. InitRoute loads the stored stops and wraps them; each constructor builds
 * the actions and finds the next pending step. initData then registers hook and drop stops,
 * removes departed hooks that have no drop, groups stops that share a ticket and picks the active
 * stop. Later calls change the shared list, the indices and activeStop in place. Static methods
 * lock the class and instance methods lock each VStop, so the two kinds do not exclude each other.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.content.Context;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.db.StopDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sorting with compareTo puts departed stops first, ordered by departure time. Stops that have
 * arrived but not departed come next, by arrival time, and the rest follow by ETA and then drop
 * number. equals matches on serial number and on the size of the grouped-ticket list.
 */
public class VStop implements Comparable<VStop>
{
    /**
     * The route's stops in working order. It is null before a route loads, after Unset, and after
     * remove(int) takes out the last element, so callers test for null rather than for an empty
     * list. idxStartStop and idxFinishStop are positions in this list.
     */
    public static Vector<VStop> vstops;

    /**
     * Set only by doSplitTickets, to whichever of the two resulting stops it does not make
     * curStop.
     */
    public static VStop vstopUnSelected;
    /**
     * The stop to be worked next. topStop fills it when it is null, setActive changes it, and
     * refresh, Unset and topStop clear it when it is stale.
     */
    public static VStop activeStop;

    /**
     * Position in vstops of the type 5 stop, recorded by initSpecialStops. It is -1 when there is
     * none, and isValidAction and setActive block work until that stop is complete.
     */
    public static int idxStartStop = -1;
    /**
     * Position in vstops of the type 6 stop, or -1 when there is none. insertAfter and
     * insertBefore add one to it whenever it is set. Once that stop completes, isValidAction and
     * toEnableProcess refuse further work.
     */
    public static int idxFinishStop = -1;

    /**
     * doSplitTickets synchronizes on this constant. Java interns string literals, so any other
     * code that locks the same literal shares that monitor.
     */
    public static final String RouteList = "RouteList";

    /**
     * getProcessTitle indexes this table directly by stop type, so istoptype must lie in 0..9
     * there. The order matches TYPEICONS.
     */
    public static final int[] ACTION_TITLES =
        {
            R.string.acthook_title,
            R.string.act_title,
            R.string.act_title,
            R.string.actbreak_title,
            R.string.actdrop_title,
            R.string.actstart_title,
            R.string.actfinish_title,
            R.string.act_title,         // passenger
            R.string.act_title,         // Return
            R.string.actmeet_title
        };

    /**
     * Maps a ticket to every VStop that carries it, in route order. It holds only tickets shared
     * by three or more stops. initRoundTrip builds it under the JSL or TSC flag and sets it to
     * null when no ticket qualifies, so readers test for null first.
     */
    private static Map<String, ArrayList<VStop>> RoundTripStops;

    /**
     * Holds one icon per stop type from 0 to 9, in the same order as ACTION_TITLES.
     */
    public static final int[] TYPEICONS =
            {
                    R.drawable.img_hook,        // checkout
                    R.drawable.img_delivery,
                    R.drawable.img_pickup,
                    R.drawable.img_break,
                    R.drawable.img_unhook,      // checkin
                    R.drawable.img_start,
                    R.drawable.img_stop,
					R.drawable.img_exchange1,  // passenger
					R.drawable.img_return,
					R.drawable.img_meet
            };

    /**
     * Holds three colours in the order getTimeColor returns them for statuses 0, 1 and 2.
     */
    public static final int[] TYPECOLORS =
            {
                     R.drawable.green,
                     R.drawable.yellow,
                     R.drawable.red,
            };

    /**
     * getPriorityIcon indexes this table by priority. Entry 0 is 0, meaning no icon, so the valid
     * priorities are 0 to 3.
     */
    public static final int[] PRIORITYICONS =
            {
                    0,
                    R.drawable.img_purplestar,
                    R.drawable.img_redstar,
                    R.drawable.img_purpletriangle
            };

    /**
     * getOrderTypeIcon indexes this table by order type. Entries that are 0 mean no icon, and the
     * valid order types are 0 to 4.
     */
    public static final int[] ORDERTYPEICONS =
            {
                    0,
                    0,
                    R.drawable.img_macys,
                    R.drawable.img_bloomingdale,
                    0,
            };

    /**
     * The top ticket of this stop. When several tickets are grouped, the others sit in stop.stops
     * and numTickets counts the top ticket plus those, as listStops and cancelStop assume.
     */
    public M4Stop stop;
    /**
     * Set to true when a multi-ticket stop already has an arrival time. replace recomputes it, and
     * uncomplete clears it.
     */
    public boolean doneSelectTickets;
    /**
     * Ordered steps built by initActions. It is null for stop types outside 0..9.
     */
    public Vector<VAction> actions;
    /**
     * The last action found done by setPrevNext. setPrevNext also uses it as the place to resume
     * scanning.
     */
    public VAction prevAction;
    /**
     * The first required action that is not yet done, or null when every required action is done.
     */
    public VAction nextAction;

    /**
     * Supplies localized strings to InitRoute and initSpecialStops, so it must be set before a
     * route is loaded.
     */
    public static Activity curActivity;
    /**
     * The stop currently being worked with elsewhere. It is distinct from activeStop: redo copies
     * it into activeStop, and doSplitTickets may replace it with the newly inserted stop.
     */
    public static VStop curStop;
    public static RouteList curRouteList;
    /**
     * Init rebuilds this from the profile value "CRT" every time a route loads.
     */
    public static VRouteName curRouteName;

    /**
     * Runs in this order: return-code texts are loaded from curActivity, then the stops are loaded
     * by Init, then M4ItemID is initialized.
     */
    public static synchronized void InitRoute()
    {
        VRetCode.initRetCodeText(curActivity);
        Init();
        M4ItemID.Init();
    }

    private synchronized static void Init()
    {
        // Clears the old list, the hook and drop pairs and the indices first, so nothing from a
        // previous route survives into the new one.
        Unset();
        curRouteName = new VRouteName(M4Profile.getData("CRT"));

        // When listStops gives null, vstops stays null from Unset and the derived data and route
        // track are not set up.
        Vector<M4Stop> lstStops = M4Stop.listStops();

        if (lstStops != null) {
            int numStops = lstStops.size();
            vstops = new Vector<VStop>();

            for (int ii = 0; ii < numStops; ii ++) {
                M4Stop stop = lstStops.elementAt(ii);
                // Fetches SKU images while each stop loads; saveSKUImages does nothing outside its
                // flag and stop-type conditions.
                saveSKUImages(stop);

                // The constructor builds the actions and the pending step before the stop joins
                // the list.
                VStop vstop = new VStop(stop);
                vstops.add(vstop);
            }

            // Runs after the whole list exists, because the hook and drop pairing, the start and
            // finish indices and the ticket groups all refer to positions in vstops.
            initData();

            // Route track points are initialized only when a stop list was found.
            VRouteTrack.InitRouteTrackPoints();
        }
    }

    /**
     * Recomputes the derived state over the current vstops without reloading from storage. It
     * clears the active stop, the hook and drop pairs and the start and finish indices, then lets
     * initData rebuild them. Call it after the list or the stop times change.
     */
    public static synchronized void refresh()
    {
        activeStop = null;
        VHookDrop.Unset();
        VStop.idxStartStop = -1;
        VStop.idxFinishStop = -1;

        initData();
    }

    /**
     * Wipes the stored stops and stop data, the items, the messages and the offline status, then
     * resets the in-memory route state, the LW definitions and the ticket selection. The profile
     * route keys and extra data are left alone; ClearRoute also clears those.
     */
    public static synchronized void Clear()
    {
        StopManager stopMgr = new StopManager();
        stopMgr.empty();

        StopDataManager stopDataMgr = new StopDataManager();
        stopDataMgr.empty();

        VItem.Clear();
        VMessage.Unset();

        Offline.setOfflineStatus(0);

        Unset();
        LWDefs.Clear();
        SelectListTickets.Clear();
    }

    public static synchronized void ClearRoute()
    {
        // Drops the cached route names before the profile keys are blanked.
        M4Stop.RouteNames = null;

        M4Profile.setData("DTM", "", true);
        // Init builds curRouteName from this key, so after a clear the next load starts from an
        // empty route name.
        M4Profile.setData("CRT", "", true);

        // Extra data is emptied before Clear, so ClearRoute leaves no stored route data of either
        // kind.
        ExtraDataManager extraMgr = new ExtraDataManager();
        extraMgr.empty();

        Clear();
    }

    /**
     * Resets only the in-memory list, the hook and drop pairs, curStop, activeStop and the start
     * and finish indices. Storage, curRouteName and RoundTripStops are left as they are.
     */
    public static synchronized void Unset()
    {
        vstops = null;

        VHookDrop.Unset();
        curStop = null;
        activeStop = null;

        idxStartStop = -1;
        idxFinishStop = -1;
    }

    /**
     * The order of these calls matters. initSpecialStops registers hooks and drops and records the
     * indices. initHookDrop may then remove stops and run that scan again. initRoundTrip groups
     * the final list. The active stop is chosen last, because it depends on the hook state set up
     * before it.
     */
    private synchronized static void initData()
    {
        if (vstops != null) {
            initSpecialStops();

            initHookDrop();

            initRoundTrip();

            activeStop = VStop.getTopStop();
        }
    }

    /**
     * One pass over vstops handles four stop types. Types 0 and 4 are registered with VHookDrop,
     * and hook or drop is also called for them when they have already departed, so a reloaded
     * route resumes its hook and drop state. The positions of types 5 and 6 are recorded, and when
     * several stops share a type the last one wins.
     */
    private synchronized static void initSpecialStops()
    {
        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; ii < num; ii++)
            {
                VStop lvstop = vstops.elementAt(ii);

                switch (lvstop.stop.istoptype)
                {
                    case 0:
                        // Under the transit profile the stop name is replaced with the localized
                        // check-out title. This reads curActivity, which must not be null.
                        if (M4Profile.isTransit()) {
                            lvstop.stop.setStopName(curActivity.getString(R.string.actcheckout_title));
                        }

                        // Registration comes first so the pair exists before hook is applied to a
                        // stop that has already departed.
                        VHookDrop.addHook(lvstop);

                        if (lvstop.stop.tDepart > 0) {
                            VHookDrop.hook(lvstop);
                        }

                        break;

                    case 4:
                        if (M4Profile.isTransit()) {
                            // Under the transit profile the stop name is replaced with the
                            // localized check-in title.
                            lvstop.stop.setStopName(curActivity.getString(R.string.actcheckin_title));
                        }

                        VHookDrop.addDrop(lvstop);

                        if (lvstop.stop.tDepart > 0) {
                            VHookDrop.drop(lvstop);
                        }

                        break;

                    case 5:
                        idxStartStop = ii;
                        break;

                    case 6:
                        idxFinishStop = ii;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looks for hook and drop pairs that have no drop stop (idxDrop < 0) and whose hook stop has
     * already departed, and removes those hook stops from vstops. It then rebuilds every pair and
     * the indices. For example, such hooks at positions 0 and 3 give toRemove [0, 3]. That is
     * sorted to [3, 0], so position 3 goes first and removing 0 cannot shift it.
     */
    private synchronized static void initHookDrop()
    {
        boolean reinit = false;

        if (VHookDrop.VHookDrops != null) {
            int num = VHookDrop.VHookDrops.size();
            ArrayList<Integer> toRemove = new ArrayList<Integer>();

            for (int ii = 0; ii < num; ii++)
            {
                VHookDrop hd = VHookDrop.VHookDrops.elementAt(ii);
                // idxHook is used as a position in vstops, so it must match the list that
                // initSpecialStops just scanned.
                VStop hStop = vstops.elementAt(hd.idxHook);

                if (hd.idxDrop < 0 && hStop.stop.tDepart > 0) {
                    reinit = true;

                    toRemove.add(hd.idxHook);
                }
            }

            // Removes the highest positions first so that earlier removals do not move the entries
            // still waiting to be removed.
            Collections.sort(toRemove, Collections.reverseOrder());

            for (Integer idxHook : toRemove) {
                // intValue() selects Vector.remove(int). Passing the Integer itself would call
                // remove(Object) and look for an Integer element.
                vstops.remove(idxHook.intValue());
            }
        }

        // Positions have shifted, so every pair is dropped and the scan runs again. That
        // re-registers the remaining hooks and drops and records the start and finish indices
        // anew.
        if (reinit) {
            VHookDrop.Unset();
            initSpecialStops();
        }
    }

    /**
     * Collects every stop whose top ticket equals the given ticket, in route order. It returns
     * null when two or fewer match, so only tickets spread over three or more stops count as round
     * trips. A ticket on one pickup and one delivery gives null, while one on four stops gives
     * those four. When vstops is null it returns an empty list, not null.
     */
    private static synchronized ArrayList<VStop> getStopsByTicket(String ticket)
    {
        ArrayList<VStop> sameTicketStops = new ArrayList<VStop>();

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; ii < num; ii ++)
            {
                VStop lstop = vstops.get(ii);

                // Uses equals on the stop's ticket, so each stop's ticket must be non-null here.
                if (lstop.stop.ticket.equals(ticket)) {
                    sameTicketStops.add(lstop);
                }
            }

            if (sameTicketStops.size() <= 2) {
                sameTicketStops = null;
            }
        }

        return sameTicketStops;
    }

    /**
     * Under the JSL or TSC flag, builds the map from ticket to stop group. The containsKey check
     * skips tickets already grouped. A ticket with two or fewer stops is never stored, so its
     * lookup runs again for each of its stops, with the same result. An empty map becomes null so
     * readers need only a null check.
     */
    private static synchronized void initRoundTrip()
    {
        if (M4Flag.isJSL() || M4Flag.isTSC()) {
            RoundTripStops = new HashMap<String, ArrayList<VStop>>();

            if (vstops != null) {
                int num = vstops.size();

                for (int ii = 0; ii < num; ii ++)
                {
                    VStop lstop = vstops.get(ii);

                    if (!RoundTripStops.containsKey(lstop.stop.ticket)) {
                        ArrayList<VStop> sameTicketStops = getStopsByTicket(lstop.stop.ticket);

                        if (sameTicketStops != null) {
                            RoundTripStops.put(lstop.stop.ticket, sameTicketStops);
                        }
                    }
                }
            }

            if (RoundTripStops.size() == 0) {
                RoundTripStops = null;
            }
        }
    }

    /**
     * Applies only under the Macy flag, to type 1 or 7 stops that have SKUs. For each item it
     * saves every named image file from the item's list. For example, a list [U, "a.jpg", null,
     * "b.jpg"] saves U + "a.jpg" and U + "b.jpg", each under its own file name.
     */
    private static synchronized void saveSKUImages(M4Stop stop)
    {
        if (M4Flag.isMacy() &&
                (stop.istoptype == 1 || stop.istoptype == 7) &&
                stop.hasSKU()) {
            ArrayList<M4Item> lstItems = stop.getSKUItems();

            if (lstItems != null) {
                int num = lstItems.size();

                for (int ii = 0; ii < num; ii ++)
                {
                    M4Item item = lstItems.get(ii);
                    ArrayList<String> skuImgFileNames = item.getSKUImageFileNames();

                    if (skuImgFileNames != null) {
                        int numfiles = skuImgFileNames.size();
                        // The first entry is the base URL, the rest are image file names
                        String url = skuImgFileNames.get(0);

                        // Starts at 1 to skip the base entry, so a list holding only the base
                        // saves nothing.
                        for (int jj = 1; jj < numfiles; jj ++) {
                           String imgFile = skuImgFileNames.get(jj);
                           if (imgFile != null) {
                               VMedia.saveSKUImage(url + imgFile, imgFile);
                           }
                        }
                    }
                }
            }
        }
    }

    public VStop(M4Stop stop)
    {
        // The field must be set before initActions runs, because doneScanStops, which initActions
        // may call, reads this.stop rather than the parameter.
        this.stop = stop;
        this.actions = initActions(stop);

        // Otherwise doneSelectTickets keeps its default of false.
        if (stop.numTickets > 1 && stop.tArrive > 0) {
            doneSelectTickets = true;
        }

        // Finds prevAction and nextAction in the new list. prevAction is still null, so the scan
        // starts at 0.
        setPrevNext();
    }

    /**
     * Swaps in a new M4Stop while keeping this same object in vstops, so positions and references
     * such as activeStop and curStop stay valid. The field is assigned before initActions for the
     * same reason as in the constructor. doneSelectTickets is recomputed both ways. The old
     * prevAction is not in the rebuilt list, so setPrevNext scans the new list from 0.
     */
    public synchronized void replace(M4Stop stop)
    {
        this.stop = stop;
        this.actions = initActions(stop);

        if (stop.numTickets > 1 && stop.tArrive > 0) {
            doneSelectTickets = true;
        }
        else {
            doneSelectTickets = false;
        }

        setPrevNext();
    }

    /**
     * Resets a stop, found through getVStopIndex by its top ticket or any grouped ticket, to not
     * started. The M4Stop is uncompleted, every action is set back to undone with empty text, and
     * id 2 becomes the next required step. Stored media is deleted for each ticket. CurActId is
     * cleared when this stop is curStop.
     */
    public synchronized static void uncomplete(M4Stop stop)
    {
        int idx = getVStopIndex(stop);
        int numActions = 0;

        if (idx >= 0 && vstops != null) {
            VStop vstop = vstops.get(idx);

            if (vstop != null) {
                vstop.stop.uncomplete();

                if (vstop.actions != null) {
                    numActions = vstop.actions.size();
                }

                for (int ii = 0; ii < numActions; ii ++)
                {
                    VAction act = vstop.actions.get(ii);
                    act.state = 0;
                    act.txt = "";
                }

                vstop.prevAction = null;
                // Assumes the stop has an action with id 2. initActions adds one for types 1, 7, 8
                // and 9, for type 2 outside PizzaHut, and for type 5 under StartFinishArrDept.
                vstop.nextAction = vstop.getAction(2);
                // Restores the plain display id and the required flag that initActions may have
                // swapped to 58 or 59 and optional.
                vstop.nextAction.shownid = 2;
                vstop.nextAction.required = true;
                vstop.doneSelectTickets = false;

                // Index 0 is the stop passed in, and index ii maps to stop.stops at ii - 1,
                // matching the numTickets layout.
                int numTickets = stop.numTickets;
                for (int ii = 0; ii < numTickets; ii ++) {
                    M4Stop stop1 = null;

                    if (ii == 0) {
                        stop1 = stop;
                    }
                    else if (stop.stops != null) {
                        stop1 = stop.stops.get(ii-1);
                    }

                    if (stop1 != null) {
                        VMedia.deleteStopMedia(stop1.serialno);
                    }
                }

                // equals compares serial numbers and group sizes, not identity.
                if (vstop.equals(curStop)) {
                    VAction.CurActId = -1;
                }
            }
        }
    }

    // Add new vstop
    public static synchronized void add(VStop vstop)
    {
        // Ignores null, creates the list on first use, and appends only when no equal stop (same
        // serial and group size) is already present. No index fields are adjusted.
        if (vstop != null) {
            if (vstops == null) {
                vstops = new Vector<VStop>();
            }

            int idx = vstops.indexOf(vstop);

            if (idx < 0) {
                vstops.add(vstop);
            }
        }
    }

    // Insert at specific position
    public static synchronized void insertAt(int pos, VStop vstop)
    {
        // On a null list the position is ignored. A stop equal to one already present is not
        // inserted again. A position equal to the size, or any out-of-range value, appends at the
        // end. idxStartStop and idxFinishStop are not shifted.
        if (vstop != null) {
            if (vstops == null) {
                vstops = new Vector<VStop>();
                vstops.add(vstop);
            }
            else {
                int idx = vstops.indexOf(vstop);

                if (idx < 0) {
                    if (pos >=0 && pos < vstops.size()) {
                        vstops.insertElementAt(vstop, pos);
                    }
                    else {
                        // Position out of range: append
                        vstops.add(vstop);
                    }
                }
            }
        }
    }

    // Remove vstop
    public synchronized static void remove(int position)
    {
        // Does nothing for out-of-range positions, including the -1 that indexOf gives for a
        // missing stop. Removing the last element sets vstops to null. The start and finish
        // indices are not shifted.
        if (vstops != null) {
            if (position >=0 && position < vstops.size()) {
                vstops.remove(position);

                if (vstops.size() == 0) {
                    vstops = null;
                }
            }
        }
    }

    public synchronized static void remove(VStop vstop)
    {
        if (vstops != null) {
            // indexOf compares with equals, so a missing stop yields -1, which remove(int)
            // ignores.
            int pos = vstops.indexOf(vstop);
            remove(pos);
        }
    }

    // Insert a new stop before or after current stop
    public static synchronized int insertAfter(VStop vstop, M4Stop newStop)
    {
        // Wraps newStop and places it directly after vstop, returning the new position. If vstop
        // is not found, indexOf gives -1 and the new stop goes to position 0. The method returns 0
        // when newStop or vstops is null. For example, vstop at 3 puts the new stop at 4, and an
        // idxFinishStop of 7 becomes 8.
        int idx = 0;

        if (newStop != null && vstops != null) {
            idx = vstops.indexOf(vstop);
            VStop newVStop = new VStop(newStop);
            idx = idx + 1;

            vstops.insertElementAt(newVStop, idx);

            if (idxFinishStop >= 0) {
                idxFinishStop = idxFinishStop + 1;
            }
        }

        return idx;
    }

    /**
     * The new stop takes vstop's position and vstop moves up one, so the returned index is where
     * the new stop now sits. It expects vstops to be non-null and vstop to be in it, because
     * indexOf's result goes straight to insertElementAt.
     */
    public static synchronized int insertBefore(VStop vstop, M4Stop newStop)
    {
        int idx = 0;

        if (newStop != null) {
            idx = vstops.indexOf(vstop);
            VStop newVStop = new VStop(newStop);
            vstops.insertElementAt(newVStop, idx);

            if (idxFinishStop >= 0) {
                idxFinishStop = idxFinishStop + 1;
            }
        }

        return idx;
    }

    /**
     * Returns the first M4Stop, top or grouped, whose serial number matches, searching in route
     * order. Grouped tickets of a stop are checked only when its top ticket does not match. The
     * result may be a grouped ticket rather than a top stop, and it is null when nothing matches.
     */
    public static synchronized M4Stop getStopBySerialno(String iserialno)
    {
        M4Stop ostop = null;

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; ostop == null && ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop.serialno.equals(iserialno)) {
                    ostop = vstop.stop;
                }
                else if (vstop.stop.stops != null) {
                    int numstops = vstop.stop.getStopCount();

                    // getStopCount() bounds this loop while elementAt reads stop.stops, so the two
                    // must agree.
                    for (int jj = 0; ostop == null && jj < numstops; jj ++) {
                        M4Stop lstop = vstop.stop.stops.elementAt(jj);

                        if (lstop.serialno.equals(iserialno)) {
                            ostop = lstop;
                        }
                    }
                }
            }
        }

        return ostop;
    }

    /**
     * Works like getStopBySerialno but needs both the stop type and the ticket to match.
     * getMatchStop uses it to find the partner of a stop.
     */
    public static synchronized M4Stop getStopByTicket(int iStoptype, String iTicket)
    {
        M4Stop ostop = null;

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; ostop == null && ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop.istoptype == iStoptype &&
                        vstop.stop.ticket.equals(iTicket)) {
                    ostop = vstop.stop;
                }
                else if (vstop.stop.stops != null) {
                    int numstops = vstop.stop.getStopCount();

                    for (int jj = 0; ostop == null && jj < numstops; jj ++) {
                        M4Stop lstop = vstop.stop.stops.elementAt(jj);

                        if (lstop.istoptype == iStoptype &&
                                lstop.ticket.equals(iTicket)) {
                            ostop = lstop;
                        }
                    }
                }
            }
        }

        return ostop;
    }

    /**
     * Matches by identity, not by equals. The result is the position of the VStop whose top ticket
     * or any grouped ticket is this exact object, so a grouped ticket maps to its parent's
     * position. It is -1 when nothing matches.
     */
    public static synchronized int getVStopIndex(M4Stop stop)
    {
        int idx = -1;

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; idx < 0 && ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop == stop) {
                    idx = ii;
                }
                else if (vstop.stop.stops != null) {
                    int numstops = vstop.stop.stops.size();

                    for (int jj = 0; idx < 0 && jj < numstops; jj ++)
                    {
                        M4Stop lstop = vstop.stop.stops.elementAt(jj);

                        if (lstop == stop) {
                            idx = ii;
                        }
                    }
                }
            }
        }

        return idx;
    }

    /**
     * Returns null when the stop is in no VStop.
     */
    public static synchronized VStop getVStop(M4Stop stop)
    {
        int idx = getVStopIndex(stop);
        VStop vstop = (idx >= 0) ? vstops.get(idx) : null;

        return vstop;
    }

    /**
     * Handles three cases. A top stop with grouped tickets hands its place to its first grouped
     * ticket: for top T with [A, B, C], A is removed from the group, then becomes the top with
     * stops [B, C] and numTickets 3. The VStop stays in the list. A top stop without a group has
     * its VStop removed from the list. A grouped ticket is taken out of its parent. stop.delete()
     * runs in every case while vstops exists, even when no match is found.
     */
    public synchronized static void cancelStop(M4Stop stop)
    {
        if (vstops != null) {
            int num = vstops.size();
            int idx = -1;

            for (int ii = 0; idx < 0 && ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop == stop) {
                    if (vstop.stop.stops != null) {
                        // Promote the first grouped ticket to be the top stop
                        M4Stop top = vstop.stop.stops.get(0);
                        // The promoted ticket is removed before it becomes the top, so it does not
                        // end up inside its own group.
                        vstop.stop.removeStop(top);

                        if (vstop.stop.stops != null) {
                           top.stops = vstop.stop.stops;
                           top.numTickets = top.stops.size() + 1;
                           vstop.stop = top;
                        }
                        else {
                            vstop.stop = top;
                        }
                    }
                    else {
                        idx = ii;
                    }

                    break;
                }
                else if (vstop.stop.stops != null) {
                    int numstops = vstop.stop.stops.size();

                    for (int jj = 0; idx < 0 && jj < numstops; jj ++)
                    {
                        M4Stop lstop = vstop.stop.stops.elementAt(jj);

                        if (lstop == stop) {
                            vstop.stop.removeStop(stop);
                            // This break leaves only the inner loop. idx stays -1, so the outer
                            // scan continues and no VStop is removed from the list.
                            break;
                        }
                    }
                }
            }

            stop.delete();

            if (idx >= 0) {
                remove(idx);
            }
        }
    }

    /**
     * Moves activeStop to vstop only while the current active stop has not started and vstop is
     * not cancelled, and never before the start stop is complete. Each type then has its own extra
     * condition. MobilSend.NextStop is called with the newly chosen stop. The final SetGeoStop is
     * skipped whenever one of the early returns fires.
     */
    public synchronized static void setActive(VStop vstop)
    {
        if (activeStop == null) {
            // Computes an active stop first, so the started check below compares against a real
            // current choice.
            topStop();
        }

        if (activeStop != null && !activeStop.hasStarted() && !vstop.isCancelled()) {
            if (idxStartStop >= 0) {
                if (!vstops.elementAt(idxStartStop).hasCompleted()) {
                    return;
                }
            }

            switch (vstop.stop.istoptype)
            {
                // The finish stop can become active only when every other stop in vstops is
                // complete. For example, one incomplete delivery ahead of it makes the method
                // return without a change.
                case 6:
                    if (!vstop.hasCompleted()) {
                        int numStops = vstops.size();

                        for (int ii = 0; ii < numStops; ii ++) {
                            VStop lvstop = vstops.elementAt(ii);

                            if (vstop == lvstop || lvstop.hasCompleted()) {
                                continue;
                            }
                            else {
                                return;
                            }
                        }

                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;

                // A hook stop is refused while the current hook and drop pair is in state 1, the
                // state hasHooked treats as hooked.
                case 0:
                    if (!vstop.hasCompleted()) {
                        if (VHookDrop.VHookDrops != null &&
                                VHookDrop.curHookDrop != null &&
                                VHookDrop.curHookDrop.state == 1) {
                            return;
                        }

                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;

                // A drop stop is refused while the current pair is still in state 0.
                case 4:
                    if (!vstop.hasCompleted()) {
                        if (VHookDrop.VHookDrops != null &&
                                VHookDrop.curHookDrop != null &&
                                VHookDrop.curHookDrop.state == 0) {
                            return;
                        }

                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;

                // Type 3 and type 9 stops become active whenever they are not complete.
                case 3:
                    if (!vstop.hasCompleted()) {
                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;

                case 9:
                    if (!vstop.hasCompleted()) {
                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;

                default:
                    // Other types check only hasHooked, not completion.
                    boolean valid = vstop.hasHooked();

                    if (valid) {
                        activeStop = vstop;
                        MobilSend.NextStop(vstop.stop);
                    }
                    break;
            }
        }

        VGeoFence.SetGeoStop();
    }

    /**
     * Returns true when this stop's top ticket equals the active stop's top ticket or one of its
     * grouped tickets, as long as the active stop is not complete. Any exception, such as a group
     * shorter than numTickets, leaves the result false.
     */
    public synchronized boolean isActive()
    {
        boolean bStatus = false;
        M4Stop lstop;

        try{

            for (int ii = 0; activeStop != null && !bStatus && ii < activeStop.stop.numTickets; ii++) {

                if (ii == 0) {
                    lstop = activeStop.stop;
                } else {
                    lstop = activeStop.stop.stops.elementAt(ii-1);
                }

                if (stop.equals(lstop)) {
                    bStatus = true;
                }
            }

            if (bStatus && activeStop != null && activeStop.hasCompleted()) {
                bStatus = false;
            }
        }
        catch (Exception e) {
        }

        return(bStatus);
    }

    /**
     * topStop is called for its side effect of filling activeStop.
     */
    public synchronized static VStop getTopStop()
    {
        topStop();

        return activeStop;
    }

    /**
     * When activeStop is null, scans the displayed stops in order and takes the first one that is
     * not complete. For types 1, 2, 7 and 8 it also skips cancelled stops and LW branch stops, and
     * requires hasHooked while hook and drop pairs exist. The returned position counts within
     * getDisplayStops, not vstops. It is 0 when nothing qualifies, which cannot be told apart from
     * the first stop.
     */
    public synchronized static int topStop()
    {
        int topStop = 0;

        List<VStop> lvstops = VStop.getDisplayStops();

        // With no displayed stops the scan runs zero times and activeStop keeps whatever it held.
        if (activeStop == null || lvstops == null) {
            int num = 0;

            if (lvstops != null) {
                num = lvstops.size();
            }

            for (int ii = 0; ii < num; ii ++) {
                VStop vstop = lvstops.get(ii);

                if (vstop.stop.istoptype == 1 ||
                        vstop.stop.istoptype == 2 ||
                        vstop.stop.istoptype == 7 ||
                        vstop.stop.istoptype == 8) {

                    if (!vstop.hasCompleted()) {
                        boolean validStop = true;

                        if (vstop.isCancelled()) {
                            validStop = false;
                        }
                        else if (M4Flag.isLW() && LWDefs.get().isBranch(vstop.stop)) {
                            validStop = false;
                        }
                        else if (VHookDrop.VHookDrops != null) {
                            validStop = vstop.hasHooked();
                        }

                        if (validStop) {
                           topStop = ii;
                           activeStop = vstop;
                           break;
                        }
                    }
                }
                else if (!vstop.hasCompleted()) {
                    topStop = ii;
                    activeStop = vstop;
                    break;
                }
            }
        }
        else {
            // When activeStop has dropped out of the displayed list, it is cleared and the method
            // runs once more. The second call takes the scanning branch, so the recursion stops
            // there.
            topStop = lvstops.indexOf(activeStop);

            if (topStop < 0) {
                activeStop = null;
                topStop = topStop();
                return topStop;
            }
        }

        VGeoFence.SetGeoStop();

        return topStop;
    }

    /**
     * Marks every action done. Ids 2, 3, 6, 7, 8 and 9 also receive time t. Stop times, prevAction
     * and nextAction are not touched.
     */
    public synchronized void autoCompleteActions(Date t)
    {
        int nums = 0;

        if (actions != null) {
            nums = actions.size();
        }

        for (int ii = 0; ii < nums; ii ++) {
            VAction action = actions.elementAt(ii);
            action.state = 1;

            switch (action.id) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    action.setTime(t);
                    break;
                default:
                   break;
            }
        }
    }

    /**
     * A departed stop (tDepart not 0) is always complete. Otherwise the stop is complete when
     * every required action has a nonzero state, and a null or empty action list also counts as
     * complete. For example, a done arrive action with a required status action still at 0 gives
     * false.
     */
    public synchronized boolean hasCompleted()
    {
        boolean bStatus = true;

        if (stop.tDepart == 0) {
            int nums = 0;

            if (actions != null) {
                nums = actions.size();
            }

            for (int ii = 0; bStatus && ii < nums; ii ++) {
                VAction action = actions.elementAt(ii);

                if (action.required) {
                    if (action.state == 0) {
                        bStatus = false;
                    }
                }
            }
        }
        return (bStatus);
    }

    /**
     * Judged from the first stop in vstops only; a null or empty list gives false.
     */
    public static synchronized boolean hasRouteStarted()
    {
        boolean routeStarted = false;

        if (vstops != null && vstops.size() > 0) {
            VStop startStop = vstops.get(0);
            routeStarted = startStop.hasStarted();
        }

        return routeStarted;
    }

    /**
     * A type 1, 2, 7 or 8 stop that is already complete counts as not started, so a finished stop
     * does not hold up the next one. Otherwise the stop has started when it has arrived and has an
     * id-2 action, or when any required action is done.
     */
    public synchronized boolean hasStarted()
    {
        boolean bStatus = false;
        int numActions = 0;

        if ((stop.istoptype == 1 ||
                stop.istoptype == 2 ||
                stop.istoptype == 7 ||
                stop.istoptype == 8) && hasCompleted()) {
            return bStatus;
        }

        if (actions != null) {
            numActions = actions.size();
        }

        for (int ii = 0; !bStatus && ii < numActions; ii ++) {
            VAction action = actions.elementAt(ii);

            if (action.id == 2 && stop.tArrive > 0) {
                bStatus = true;
            }
            else if (action.required) {
                if (action.state == 1) {
                   bStatus = true;
                }
            }
        }

        return (bStatus);
    }

    public synchronized boolean hasArrived()
    {
        boolean bStatus = false;

        if (stop.tArrive > 0) {
            bStatus = true;
        }

        return (bStatus);
    }

    /**
     * Returns true when this stop may proceed. An LW drop defers to canDropLW. Any other stop
     * needs the stop just before it in vstops to be complete. The first stop, or one missing from
     * the list (indexOf -1), passes unless it is an LW drop.
     */
    public synchronized boolean previousStopCompleted()
    {
        boolean bStatus = true;

        int idx = vstops.indexOf(this);

        if (idx > 0) {
            if (M4Flag.isLW() && stop.isDrop()) {
                bStatus = canDropLW();
            } else {

                VStop vstop = vstops.elementAt(idx - 1);

                if (vstop != null) {
                    bStatus = vstop.hasCompleted();
                }
            }
        } else {
            if (M4Flag.isLW() && stop.isDrop()) {
                bStatus = false;
            }
        }

        return(bStatus);
    }

    /**
     * Returns true when every hook, delivery or pickup stop that carries the same trailer (string
     * field 34) is complete. This stop's own trailer must be non-null, because equals is called on
     * it.
     */
    private synchronized boolean canDropLW()
    {
        boolean allDone = true;
        String trailer = stop.getStringData(34);

        for (VStop vstop : vstops) {
            M4Stop lstop = vstop.stop;
            String ltrailer = lstop.getStringData(34);

            if (trailer.equals(ltrailer)) {
                if (lstop.isHook() || lstop.isDelivery() ||
                        lstop.isPickup()) {

                    if (!vstop.hasCompleted()) {
                        allDone = false;
                        break;
                    }
                }
            }
        }

        return allDone;
    }

    /**
     * Applies only to type 4 and type 6 stops. It scans backwards from this stop for an earlier
     * stop whose status is -2, the value getStatusText shows as the "none" status. For a drop,
     * only earlier stops on the same trailer (field 34) count; for the finish stop, any one does.
     * Other types give false.
     */
    public synchronized boolean hasUnfinishedStops()
    {
        boolean bStatus = false;

        if (stop.istoptype == 4
                || stop.istoptype == 6) {
            int idx = vstops.indexOf(this);

            for (int ii = idx - 1; !bStatus && ii >= 0; ii--) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop.getStatus() == -2) {
                    if (stop.istoptype == 4) {
                        String trailer = stop.getStringData(34);
                        if (trailer.equals(vstop.stop.getStringData(34))) {
                            bStatus = true;
                        }
                    }
                    else {
                        bStatus = true;
                    }
                }
            }
        }

        return (bStatus);
    }

    /**
     * Rebuilds the actions from the stop's current data and flags. The old prevAction is not an
     * element of the new list, so setPrevNext scans it from 0.
     */
    public synchronized void updateActions()
    {
        actions = null;
        actions = initActions(stop);
        setPrevNext();
    }

    /**
     * Finds the next required step and the last done step before it. For example, [arrive done,
     * scan required and undone, status, depart] gives prevAction arrive and nextAction scan. When
     * every required action is done, nextAction ends null and prevAction is the last done action.
     */
    public synchronized void setPrevNext()
    {
        // Scanning resumes from the last done action rather than from 0. When prevAction is not
        // an element of the current actions list, scanning starts from 0.
        int iPrev = (prevAction == null) ? 0 : Math.max(0, actions.indexOf(prevAction));
        // Cleared first so that a list with no pending required step leaves it null.
        nextAction = null;

        for (int ii = iPrev; nextAction == null && ii < actions.size(); ii ++) {
            VAction act = actions.elementAt(ii);

            if (act.state == 1) {
               prevAction = act;
            }

            if (act.required) {
                if (act.state == 0) {
                    nextAction = act;
                }
            }
        }
    }

    /**
     * Decides whether act may run now. An undone start-stop action with id 0 or 2 always may, and
     * id 3 may once the stop has arrived. Otherwise nothing may run before the start stop
     * completes or after the finish stop completes. Past that point each stop type applies its own
     * rule, and any exception yields false.
     */
    public synchronized boolean isValidAction(VAction act)
    {
        boolean bStatus = false;

        try{

            if (stop.istoptype == 5 && act.state == 0) {
                if (act.id == 0 || act.id == 2) {
                    return true;
                }
                else if (act.id == 3 && stop.tArrive > 0) {
                    return true;
                }
            }

            if (idxStartStop >= 0 && !vstops.elementAt(idxStartStop).hasCompleted()) {
                bStatus = false;
            }
            else if (idxFinishStop >= 0 && vstops.elementAt(idxFinishStop).hasCompleted()) {
                bStatus = false;
            }
            else {
                switch (stop.istoptype) {
                    // A hook may run while the active stop has not started and no hook and drop
                    // pair is in progress. Under HookDropArrDept, action 51 follows action 50. If
                    // 50 is undone, 51 is refused even when the first test passed. If 50 is done,
                    // 51 is allowed even when the first test failed.
                    case 0:
                        if (activeStop != null && !activeStop.hasStarted()  &&
                                VHookDrop.curHookDrop == null) {
                            bStatus = true;
                        }

                        if (M4Flag.HookDropArrDept() && act.id == 51) {
                            VAction actBeginHook = this.getAction(50);
                            if (bStatus && actBeginHook.state == 0) {
                                bStatus = false;
                            }

                            if (!bStatus && actBeginHook.state == 1) {
                                bStatus = true;
                            }
                        }
                        break;

                    // A drop may run while the active stop has not started and the current pair's
                    // trailer equals this stop's field 34. Action 53 depends on 52 the same way 51
                    // depends on 50. Under processInSequence, a drop that is otherwise valid must
                    // also be the active stop after topStop recomputes it.
                    case 4:
                        if (activeStop != null && !activeStop.hasStarted() &&
                                VHookDrop.curHookDrop != null &&
                                VHookDrop.curHookDrop.trailer.equals(stop.getStringData(34))) {
                            bStatus = true;
                        }

                        if (M4Flag.HookDropArrDept() && act.id == 53) {
                            VAction actBeginDrop = this.getAction(52);
                            if (bStatus && actBeginDrop.state == 0) {
                                bStatus = false;
                            }

                            if (!bStatus && actBeginDrop.state == 1) {
                                bStatus = true;
                            }
                        }

                        boolean isValid = bStatus;

                        if (isValid && M4Flag.processInSequence()) {
                            topStop();
                            bStatus = this.equals(activeStop);
                        }

                        break;

                    // The finish stop may run whenever the active stop has not started, once the
                    // start and finish checks above have passed.
                    case 6:
                        if (activeStop != null && !activeStop.hasStarted()) {
                            bStatus = true;
                        }
                        break;

                    default:
                        // While hook and drop pairs exist, nothing runs on a stop until hasHooked
                        // allows it.
                        if (VHookDrop.VHookDrops != null) {
                            boolean hooked = this.hasHooked();

                            if (!hooked) {
                                bStatus = false;
                                break;
                            }
                        }

                        // With no active stop, only the first action of this stop is allowed.
                        if (activeStop == null) {
                            VAction fisrtAct = actions.elementAt(0);

                            if (fisrtAct.equals(act)) {
                                bStatus = true;
                            }
                            break;
                        }

                        // On the active stop, an unstarted stop allows only its first action. A
                        // started stop allows its last action only when every required action from
                        // position 1 to size-2 is done; position 0 is not checked.
                        if (this.equals(activeStop) ) {
                            if (!activeStop.hasStarted()) {
                                VAction fisrtAct = actions.elementAt(0);

                                if (fisrtAct.equals(act)) {
                                    bStatus = true;
                                }
                                break;
                            }
                            else {
                                VAction lastAct = actions.elementAt(actions.size() - 1);

                                if (lastAct.equals(act)) {
                                    bStatus = true;

                                    for (int ii = actions.size() -2; bStatus && ii > 0; ii --) {
                                        VAction lact = actions.elementAt(ii);

                                        if (lact.required) {
                                            if (lact.state == 0) {
                                                bStatus = false;
                                            }
                                        }
                                    }

                                    break;
                                }

                                bStatus = true;

                                // Action 47 waits for action 38 to be done, when this stop has
                                // one.
                                if (act.id == 47) {
                                    VAction scanAct = this.getAction(38);

                                    if (scanAct != null) {
                                        if (scanAct.state == 0) {
                                            bStatus = false;
                                        }
                                    }
                                }
                                else if (M4Flag.isCardinalHealth() || M4Flag.processInSequence()) {
                                    int curIdx = actions.indexOf(act);

                                    if (curIdx > 0) {
                                        for (int ii = curIdx; bStatus && ii > 0; ii --) {
                                            VAction preAct = actions.get(ii -1);
                                            if ((preAct != null && !preAct.required) || preAct.state == 1) {
                                                bStatus = true;
                                            }
                                            else {
                                                bStatus = false;
                                            }
                                        }
                                    }
                                }
                                else {
                                    bStatus = true;
                                }
                                
                                break;
                            }
                        }

                        // Reached for a stop that is not the active one. While the active stop has
                        // not started, its first action or action 59 may run.
                        if(!activeStop.hasStarted()) {
                            VAction fisrtAct = actions.elementAt(0);

                            if (fisrtAct.equals(act) || act.id == 59) {
                                bStatus = true;
                            }
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
        }

        return (bStatus);
    }

    /**
     * Undoes an arrival for every ticket of the stop. Each loses its arrival time, slot 38,
     * signer, items, scans and media, takes local status -2 and is reported through
     * MobilSend.UnArrive. The actions are then reset and the id-2 action becomes the next step
     * again.
     */
    public synchronized void unArrive()
    {
        int numTickets = this.stop.numTickets;

        for (int ii = 0; ii < numTickets; ii ++) {
            M4Stop stop = null;

            if (ii == 0) {
                stop = this.stop;
            }
            else {
                stop = this.stop.stops.get(ii-1);
            }

            // Time slot 38 is cleared together with tArrive, the same slot initActions reads for
            // the arrive action.
            stop.tArrive = 0;
            stop.setTime(38, "");
            stop.setLocalStatus(-2, true);
            stop.clearSigner();
            stop.undoItems();
            stop.unScan();
            VMedia.deleteStopMedia(stop.serialno);
            MobilSend.UnArrive(stop);
        }

        reArrive();

        // reArrive set prevAction to the id-2 action, but here it is cleared because that arrival
        // has been undone.
        prevAction = null;
        nextAction = getAction(2);
    }

    /**
     * Restarts a stop as freshly arrived. activeStop is set to curStop, not necessarily to this
     * stop. Every ticket takes the same current time as its arrival and loses its departure,
     * service time, signer, items, scans and media, with local status -1, the value shown as in
     * work. Each is reported through MobilSend.Redo and then marked with doneRedo.
     */
    public synchronized void redo()
    {
        // A single Date is used so that every ticket records the same arrival instant.
        Date date = new Date();
        long ltime = date.getTime();
        activeStop = curStop;
        int numTickets = this.stop.numTickets;

        for (int ii = 0; ii < numTickets; ii ++) {
            M4Stop stop = null;

            if (ii == 0) {
                stop = this.stop;
            }
            else {
                stop = this.stop.stops.get(ii-1);
            }

            stop.tSvc = 0;
            stop.tArrive = ltime;
            stop.tDepart = 0;
            stop.setTime(38, date);
            stop.setTime(39, "");
            stop.setLocalStatus(-1, true);
            stop.clearSigner();
            stop.undoItems();
            stop.unScan();
            VMedia.deleteStopMedia(stop.serialno);
            MobilSend.Redo(stop);
            stop.doneRedo();
        }

        reArrive();
        // Set after reArrive so the arrive action counts as the last done step; nextAction is left
        // as it was.
        prevAction = getAction(2);
    }

    /**
     * Keeps the id-2 action untouched and records it as prevAction. Every other action is reset to
     * undone with empty text. nextAction is not recomputed.
     */
    public synchronized void reArrive()
    {
        int num = 0;

        if (actions != null) {
            num = actions.size();
        }

        for (int ii = 0; ii < num; ii ++)
        {
            VAction act = actions.elementAt(ii);

            if (act.id == 2) {
                prevAction = act;
            }
            else {
               act.txt = "";
               act.state = 0;
            }
        }
    }

    /**
     * Searches from the end because initActions appends the id-3 action last whenever it builds
     * one. Returns null when the stop has no id-3 action.
     */
    public synchronized VAction getDepartAction()
    {
        VAction act = null;

        for (int ii = actions.size() - 1; ii >=0; ii --)
        {
            VAction lact = actions.elementAt(ii);

            if (lact.id == 3) {
                act = lact;
                break;
            }
        }

       return act;
    }

    /**
     * Applies only while hook and drop pairs exist and the profile is not TL. A stop counts as
     * cancelled when the pair for its trailer (field 34) is in state 2.
     */
    public synchronized boolean isCancelled()
    {
        boolean bStatus = false;

        if (VHookDrop.VHookDrops != null && !M4Profile.isTL()) {
            VHookDrop hd = VHookDrop.get(stop.getStringData(34));

            if (hd != null && hd.state == 2) {
                bStatus = true;
            }
        }

        return (bStatus);
    }

    /**
     * Completes a type 0 stop in one step. The status is set to OK, slot 38 gets the current time
     * only if it is still empty, slot 39 gets the current time, and time field 2 gets the HHMM
     * text. Every required action, and the action whose id equals CurActId, is marked done and
     * timestamped when it has no text yet. The pair is then updated through VHookDrop.hook.
     */
    public synchronized void completeHook()
    {
        if (stop.istoptype == 0) {
            Date date = new Date();
            stop.setStatus(M4RetCode.RCT_ICODE_OK);

            if (stop.getTime(38) == 0) {
                stop.setTime(38, date);
            }

            stop.setTime(39, date);

            // Uses local hours and minutes padded to two digits, so 9:05 becomes "0905".
            String sHHMM = String.format("%02d%02d", date.getHours(), date.getMinutes());
            stop.setTime(2, sHHMM, false);

            if (actions != null) {
                int num = actions.size();

                for (int ii = 0; ii < num; ii++) {
                    VAction act = actions.elementAt(ii);

                    if (act.required || act.id == VAction.CurActId) {
                        act.state = 1;

                        if (act.txt.length() == 0) {
                            act.setTime(date);
                        }
                    }
                }
            }

            VHookDrop.hook(this);
        }
    }

    /**
     * Works like completeHook for type 4 stops, except that every action is marked done, not only
     * the required ones. The pair is then updated through VHookDrop.drop.
     */
    public synchronized void completeDrop()
    {
        if (stop.istoptype == 4) {
            Date date = new Date();
            stop.setStatus(M4RetCode.RCT_ICODE_OK);

            if (stop.getTime(38) == 0) {
                stop.setTime(38, date);
            }

            stop.setTime(39, date);

            String sHHMM = String.format("%02d%02d", date.getHours(), date.getMinutes());
            stop.setTime(2, sHHMM, false);

            if (actions != null) {
                int num = actions.size();

                for (int ii = 0; ii < num; ii++) {
                    VAction act = actions.elementAt(ii);
                    act.state = 1;

                    if (act.txt.length() == 0) {
                        act.setTime(date);
                    }
                }
            }

            VHookDrop.drop(this);
        }
    }

    /**
     * Returns false when the stop has no action with this id.
     */
    public synchronized boolean isValidAction(int act_id)
    {
        boolean isValid = false;

        VAction act = getAction(act_id);

        if (act != null) {
            isValid = isValidAction(act);
        }

        return isValid;
    }

    public synchronized boolean isMultiTickets()
    {
        return (stop != null && stop.numTickets > 1);
    }

    /**
     * A stop missing from the list gives -1, so the result is false.
     */
    public synchronized boolean isFirst()
    {
        int pos = vstops.indexOf(this);

        return (pos == 0);
    }

    /**
     * Returns false when vstops is null or the stop is not in it.
     */
    public synchronized boolean isLast()
    {
        boolean isLast = false;

        if (vstops != null) {
            int num = vstops.size();
            int pos = vstops.indexOf(this);

            if (num > 0 && pos == num -1) {
                isLast = true;
            }
            else {
                isLast = false;
            }
        }

        return isLast;
    }

    /**
     * Relies on vstops being non-empty whenever it is non-null, which remove(int) maintains by
     * nulling an empty list.
     */
    public static synchronized VStop getFirst()
    {
        VStop first = null;

        if (vstops != null) {
            first = vstops.get(0);
        }

        return first;
    }

    public static synchronized VStop getLast()
    {
        VStop last = null;

        if (vstops != null) {
            int num = vstops.size();

            if (num > 0) {
                last = vstops.get(num - 1);
            }
        }

        return last;
    }

    /**
     * Returns null for a single-ticket stop. Otherwise it returns the top ticket followed by the
     * grouped ones in order: numTickets 3 gives [stop, stops[0], stops[1]].
     */
    public synchronized List<M4Stop> listStops()
    {
        List<M4Stop> lstStops = null;

        if (isMultiTickets()) {
            lstStops = new ArrayList<M4Stop>();

            int num = stop.numTickets;

            for (int ii = 0; ii < num; ii ++) {
                if (ii == 0) {
                    lstStops.add(stop);
                }
                else {
                    lstStops.add(stop.stops.get(ii-1));
                }
            }
        }

        return lstStops;
    }

    /**
     * Keeps the stops whose toShow is true, in route order. It returns null rather than an empty
     * list when none are shown, which topStop treats as having no stops.
     */
    public static synchronized List<VStop> getDisplayStops()
    {
        List<VStop> displayStops = null;

        if (vstops != null) {
            for (VStop vstop : vstops) {
                if (vstop.toShow()) {
                    if (displayStops == null) {
                        displayStops = new ArrayList<VStop>();
                    }

                    displayStops.add(vstop);
                }
            }
        }

        return displayStops;
    }

    /**
     * Under AmazonLH the decision is delegated to AmazonDefs. Under LW, branch stops are hidden.
     * Under any other flag every stop is shown.
     */
    private synchronized boolean toShow()
    {
        boolean toShow = true;

        if (M4Flag.isAmazonLH()) {
            toShow = AmazonDefs.toShow(this);
        }
        else if (M4Flag.isLW()) {
            if (LWDefs.get().isBranch(stop)) {
                toShow = false;
            }
            else {
                toShow = true;
            }
        }

        return toShow;
    }

    /**
     * Returns false when the stop has no action with this id.
     */
    public synchronized boolean hasActionCompleted(int act_id)
    {
        boolean done = false;

        VAction act = getAction(act_id);
        if (act != null) {
            if (act.state == 1) {
                done = true;
            }
            else {
                done = false;
            }
        }

        return done;
    }

    /**
     * Returns the first action whose id matches. initActions may change an action's id after
     * creation, such as 6 becoming 7 or 9, so the lookup sees the final id.
     */
    public synchronized VAction getAction(int act_id)
    {
        VAction oAct = null;

        if (actions != null) {
            int num = actions.size();

            for (int ii = 0; oAct == null && ii < num; ii ++)
            {
                VAction act = actions.elementAt(ii);

                if (act.id == act_id) {
                    oAct = act;
                }
            }
        }

        return oAct;
    }

    /**
     * Does nothing when the id is missing. nextAction is not recomputed, so call setPrevNext
     * afterwards if the pending step matters.
     */
    public synchronized void setActionState(int act_id,  int flagDone)
    {
        VAction act = getAction(act_id);

        if (act != null) {
            act.state = flagDone;
        }
    }

    /**
     * Changing required alters what hasCompleted and setPrevNext return; neither is rerun here.
     */
    public synchronized void setActionRequired(int act_id,  boolean isRequired)
    {
        VAction act = getAction(act_id);

        if (act != null) {
            act.required = isRequired;
        }
    }

    /**
     * Returns true when the route has no start stop.
     */
    private synchronized boolean hasStartStopCompleted()
    {
        boolean status = true;

        if (idxStartStop >= 0 && !vstops.elementAt(idxStartStop).hasCompleted()) {
            status = false;
        }

        return status;
    }

    /**
     * Returns false when the route has no finish stop.
     */
    private synchronized boolean hasFinishStopCompleted()
    {
        boolean status = false;

        if (idxFinishStop >= 0 && vstops.elementAt(idxFinishStop).hasCompleted()) {
            status = true;
        }

        return status;
    }

    /**
     * Returns true when no hook and drop pairs exist. Otherwise it is true only when there is no
     * current pair or the current pair is in state 1.
     */
    private synchronized boolean hasHooked()
    {
        boolean status = true;

        if (VHookDrop.VHookDrops != null) {
            status = false;

            if (VHookDrop.curHookDrop == null || VHookDrop.curHookDrop.state == 1) {
                status = true;
            }
        }

        return status;
    }

    /**
     * Returns true unless this stop belongs to a round-trip group and some stop ahead of it in
     * that group is incomplete. For example, in a group [P1, D1, P2, D2], D1 needs P1 complete,
     * and D2 needs P1, D1 and P2 complete.
     */
    private synchronized boolean hasRoundTripStopCompleted()
    {
        boolean status = true;

        if (RoundTripStops != null && RoundTripStops.containsKey(stop.ticket)) {
            ArrayList<VStop> sameTicketStops = RoundTripStops.get(stop.ticket);
            int idx = sameTicketStops.indexOf(this);

            if (idx > 0 ) {
                for (int ii = 0; status && ii < idx; ii++) {
                    VStop lstop = sameTicketStops.get(ii);

                    if (!lstop.hasCompleted()) {
                        status = false;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Applies only under isPairStop. A stop in a round-trip group uses hasRoundTripStopCompleted.
     * For a type 1 stop, every ticket it carries is collected, and each type 2 or 8 stop in vstops
     * that carries any of those tickets must be complete. For example, a stop with tickets [A, B]
     * waits for an incomplete type 2 stop carrying B. Every other case gives true.
     */
    private synchronized boolean hasPairedStopCompleted()
    {
        boolean status = true;

        if (M4Flag.isPairStop()) {
            if (RoundTripStops != null && RoundTripStops.containsKey(stop.ticket)) {
                status = this.hasRoundTripStopCompleted();
            }
            else if (status && stop.istoptype == 1) {

                int numToTickets = stop.numTickets;
                ArrayList<String> toTickets = new ArrayList<String>(numToTickets);
                toTickets.add(stop.ticket);

                if (stop.stops != null) {
                    int num = stop.stops.size();

                    for (int ii = 0; ii < num; ii ++)
                    {
                        toTickets.add(stop.stops.elementAt(ii).ticket);
                    }
                }

                int numVStops = 0;

                if (vstops != null) {
                    numVStops = vstops.size();
                }

                for (int ii = 0; status && ii < numVStops; ii ++) {
                    VStop fromStop = vstops.elementAt(ii);

                    if (fromStop.stop.istoptype == 2 || fromStop.stop.istoptype == 8)
                    {
                        ArrayList<String> fromTickets = new ArrayList<String>(fromStop.stop.numTickets);
                        fromTickets.add(fromStop.stop.ticket);

                        int num = 0;
                        if (fromStop.stop.stops != null) {
                            num = fromStop.stop.stops.size();
                        }

                        for (int jj = 0; jj < num; jj++) {
                            fromTickets.add(fromStop.stop.stops.elementAt(jj).ticket);
                        }

                        for (int kk = 0; status && kk < numToTickets; kk++) {
                            if ((fromTickets.indexOf(toTickets.get(kk)) >= 0) && (!fromStop.hasCompleted())) {
                                status = false;
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Finds the partner stop. Types 2 and 8 look for a type 1 stop. Type 1 looks for type 2 and
     * falls back to type 8. Within a round-trip group, stops pair by position, 0 with 1, 2 with 3
     * and so on: position 2 gives 3, position 3 gives 2, and a last even position with nothing
     * after it gives null. Outside groups the first match in route order is returned. A null
     * ticket or another type gives null.
     */
    public synchronized M4Stop getMatchStop(M4Stop lstop)
    {
        M4Stop matchStop = null;
        int stoptype = 0;

        if (lstop.ticket != null) {
            if (lstop.istoptype == 2 ||
                    lstop.istoptype == 8) {
                stoptype = 1;
            }
            else if (lstop.istoptype == 1) {
                stoptype = 2;
            }

            if (stoptype > 0) {
                if (RoundTripStops != null && RoundTripStops.containsKey(lstop.ticket)) {
                    ArrayList<VStop> sameTicketStops = RoundTripStops.get(lstop.ticket);

                    if (sameTicketStops != null) {
                        // A temporary wrapper is built only so that indexOf, which uses equals,
                        // can match lstop by serial number and group size.
                        VStop vstop = new VStop(lstop);
                        int idx = sameTicketStops.indexOf(vstop);

                        if (idx >= 0) {

                            // Same-ticket stops are paired in order: 0-1, 2-3, ...
                            if (idx % 2 == 0) {
                                idx ++;
                            }
                            else {
                                idx --;
                            }

                            if (idx < sameTicketStops.size()) {
                                matchStop = sameTicketStops.get(idx).stop;
                            }
                        }
                    }
                }
                else {
                   matchStop = getStopByTicket(stoptype, lstop.ticket);
                    
                    if (matchStop == null && stoptype == 2) {
                        matchStop = getStopByTicket(8, lstop.ticket);
                    }
                }
            }
        }

        return matchStop;
    }

    /**
     * This check decides whether work on the stop can be opened. The start stop must be complete,
     * the finish stop must not be, and hasHooked must allow it. Under processInSequence only a
     * complete stop or the active stop passes. Otherwise the paired stops must be complete unless
     * the active stop has started, or this stop is the active stop and has started. Any exception
     * gives false.
     */
    public synchronized boolean toEnableProcess()
    {
        boolean status = false;

        try {
            if (this.hasStartStopCompleted() && !hasFinishStopCompleted() && this.hasHooked()) {

                if (M4Flag.processInSequence()) {
                    if (this.hasCompleted() || this.equals(activeStop)) {
                        status = true;
                    }
                }
                else {
                    if (activeStop == null) {
                        status = hasPairedStopCompleted();
                    }
                    else if (this.equals(activeStop)) {
                        if (this.hasStarted()) {
                            status = true;
                        }
                        else {
                           status = hasPairedStopCompleted();
                        }
                    }
                    else if (!activeStop.hasStarted()) {
                        status = hasPairedStopCompleted();
                    }
                    else {
                        status = true;
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return status;
    }

    /**
     * Actions are enabled only once processing is allowed and the stop has started.
     */
    public synchronized boolean toEnableAction()
    {
        boolean status = false;

        try {
            if (this.toEnableProcess() && this.hasStarted()) {
                status = true;
            }
        }
        catch (Exception e) {
        }

        return status;
    }

    /**
     * Returns true when processing is allowed, the stop has not started, and curStop is not the
     * same object as activeStop.
     */
    public synchronized boolean toEnableSetNext()
    {
        boolean status = false;

        try {
            if (this.toEnableProcess()) {
                status = true;

                if (this.hasStarted() || curStop == activeStop) {
                    status = false;
                }
            }
        }
        catch (Exception e) {
        }

        return status;
    }

    /**
     * Returns true when every ticket of the stop reports isScanned, stopping at the first that
     * does not. initActions calls this during construction, which is why this.stop is set first.
     */
    public synchronized boolean doneScanStops()
    {
        boolean done = true;

        for (int ii = 0; done && ii < stop.numTickets; ii++)
        {
            M4Stop lstop = stop;

            if (ii > 0) {
                lstop = stop.stops.elementAt(ii - 1);
            }

            done = lstop.isScanned();
        }

        return done;
    }

    /**
     * Returns true when no items are left unscanned and no more scancodes can be added.
     */
    public synchronized boolean doneScanItems()
    {
        return (stop.getUnscannedItemCount() == 0 && !stop.canAddItemScancode());
    }

    /**
     * Updates only the state of action 38, and only when scanning is required by the flag or by
     * the stop. nextAction is not recomputed.
     */
    public synchronized void setScanItemState()
    {
        if (M4Flag.requireScanItem(stop) || stop.requireScanItem()) {
            VAction act = this.getAction(38);

            if (act != null) {
                act.state = doneScanItems() ? 1 : 0;
            }
        }
    }

    /**
     * Starts from the title for the stop type. Hook and drop stops take the check-out and check-in
     * titles under TSC, or their own titles under LW. An FXO stop that is not a special stop is
     * titled with the process text followed by its ticket.
     */
    public synchronized String getProcessTitle(Context ctx)
    {
        String processTitle = ctx.getString(VStop.ACTION_TITLES[stop.istoptype]);

        if (stop.istoptype == 0 || stop.istoptype == 4) {
            if (M4Flag.isTSC()) {
                if (stop.istoptype == 0) {
                    processTitle = ctx.getString(R.string.actcheckout_title);
                }
                else {
                    processTitle = ctx.getString(R.string.actcheckin_title);
                }
            }
            else if (M4Flag.isLW()) {
                if (stop.istoptype == 0) {
                    processTitle = ctx.getString(R.string.act_hook_lw);
                }
                else {
                    processTitle = ctx.getString(R.string.act_drop_lw);
                }
            }
        }

        if (stop.isFXOOrder() && !stop.isSpecialStop()) {
            processTitle = ctx.getString(R.string.stop_process1) + " " + stop.ticket;
        }

        return processTitle;
    }

    /**
     * Collects departed type 1 stops in reverse route order, since each one is inserted at the
     * front. Returns null rather than an empty list when there are none.
     */
    public static synchronized ArrayList<VStop> getUnplannedPickups()
    {
        ArrayList<VStop> lPickups = null;

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop.istoptype == 1 && vstop.stop.tDepart > 0) {
                    if (lPickups == null) {
                        lPickups = new ArrayList<VStop>();
                    }

                    lPickups.add(0, vstop);
                }
            }
        }

        return lPickups;
    }

    /**
     * Builds the list only to test it for null.
     */
    public static synchronized boolean hasUnplannedPickups()
    {
        boolean hasPickups = false;

        ArrayList<VStop> lPickups  = getUnplannedPickups();

        if (lPickups != null) {
            hasPickups = true;
        }

        return hasPickups;
    }

    /**
     * Returns true when any ticket of any stop is unscanned, stopping at the first one found. A
     * null or empty route gives false.
     */
    public static synchronized boolean hasUnscannedStops()
    {
        boolean hasScanned = true;

        if (vstops != null) {
            int num = vstops.size();

            for (int ii = 0; hasScanned && ii < num; ii ++) {
                VStop vstop = vstops.elementAt(ii);

                int numTickets = vstop.stop.numTickets;

                for (int jj = 0; hasScanned && jj < numTickets; jj ++) {
                    M4Stop mstop = vstop.stop;

                    if (jj > 0) {
                        mstop = vstop.stop.stops.elementAt(jj - 1);
                    }

                    hasScanned = mstop.isScanned();
                }
            }
        }

        return !hasScanned;
    }

    /**
     * Returns true when every stop has a departure time. A null route also counts as completed.
     */
    public static synchronized boolean isRouteCompleted() {

        boolean routeCompleted = true;

        if (vstops != null) {
            final int num = vstops.size();

            for (int ii = 0; routeCompleted && ii < num; ii++) {

                VStop vstop = vstops.elementAt(ii);

                if (vstop.stop.tDepart == 0) {
                    routeCompleted = false;
                }
            }
        }

        return routeCompleted;
    }

    /**
     * Returns true under the Flash flag, or when the current stop is an FXO order.
     */
    public static synchronized boolean isFXO()
    {
        return M4Flag.isFlash() || (VStop.curStop != null && VStop.curStop.stop != null && VStop.curStop.stop.isFXOOrder());
    }

    /**
     * Reads the value ROUTEID from the extra-data group "ROUTE_"; returns null when that group is
     * absent.
     */
    public static synchronized String getRouteId()
    {
        String routeId = null;

        M4ExtraData rtExtraData = M4ExtraData.getExtraData("ROUTE_");

        if (rtExtraData != null) {
            routeId = rtExtraData.getData("ROUTEID");
        }

        return routeId;
    }

    public static synchronized void setRouteId(String routeId)
    {
       // Writes to the same group and key that getRouteId reads.
       M4ExtraData.add("ROUTE_", "ROUTEID", routeId);
    }

    /**
     * Maps 0 to green, 1 to yellow and 2 to red, the TYPECOLORS order. Any other status gives 0,
     * meaning no drawable.
     */
    public synchronized int getTimeColor(int status)
    {
        int color = 0;

        switch (status)
        {
            case 0:
                color = R.drawable.green;
                break;

            case 1:
                color = R.drawable.yellow;
                break;

            case 2:
                color = R.drawable.red;
                break;

            default:
                break;
        }

        return color;
    }

    /**
     * Uses local strings for -2 and -1; other statuses take their text from VRetCode.
     */
    public synchronized String getStatusText(Context ctx)
    {
        String sText;

        switch (stop.getStatus())
        {
            case -2:
                sText = ctx.getString(R.string.stop_status_none);
                break;

            case -1:
                sText = ctx.getString(R.string.stop_status_inwork);
                break;

            default:
                sText = VRetCode.getStatusText(stop.getStatus());
                break;
        }

        return sText;
    }

    /**
     * An active stop is always yellow. Otherwise -2 is blue and -1 is yellow. For any other
     * status, when allStops is set, the last grouped ticket whose status is not OK replaces the
     * top ticket's status. For example, children [OK, X, OK] make X decide. The result is green if
     * VRetCode counts that status as completed, else red.
     */
    public synchronized int getStatusColor(boolean allStops)
    {
        int color = 0;

        if (isActive()) {
            color = R.drawable.yellow;
        }
        else {
            switch (stop.getStatus()) {
                case -2:
                    color = R.drawable.blue;
                    break;

                case -1:
                    color = R.drawable.yellow;
                    break;

                default:
                    int allStatus = stop.getStatus();

                    if (stop.stops != null && allStops) {
                        int num = stop.stops.size();

                        for (int ii = 0; ii < num; ii++) {
                            M4Stop lstop = stop.stops.elementAt(ii);
                            if (lstop.getStatus() != M4RetCode.RCT_ICODE_OK) {
                                allStatus = lstop.getStatus();
                            }
                        }
                    }

                    if (VRetCode.hasStopCompleted(allStatus)) {
                        color = R.drawable.green;
                    }
                    else {
                        color = R.drawable.red;
                    }
                    break;
            }
        }

        return color;
    }

    /**
     * Same mapping as getStatusColor(boolean) but uses the top ticket only and skips the
     * active-stop check.
     */
    public synchronized int getStatusColor()
    {
        int color = 0;

        switch (stop.getStatus()) {
            case -2:
                color = R.drawable.blue;
                break;

            case -1:
                color = R.drawable.yellow;
                break;

            default:
                if (VRetCode.hasStopCompleted(stop.getStatus())) {
                    color = R.drawable.green;
                }
                else {
                    color = R.drawable.red;
                }
                break;
        }

        return color;
    }

    /**
     * An active stop shows the star icon. Otherwise the status used is the top ticket's, replaced
     * by the last grouped ticket that VRetCode does not count as completed. That status then picks
     * blue, completed, reschedule (RS or R3), reject (CN) or alert.
     */
    public synchronized int getStatusIcon()
    {
        int icon = 0;

        if (isActive()) {
            icon = R.drawable.img_star;
        }
        else {
            int allStatus = stop.getStatus();

            if (stop.stops != null) {
                int num = stop.stops.size();

                for (int ii = 0; ii < num; ii ++) {
                    M4Stop lstop = stop.stops.elementAt(ii);
                    if (!VRetCode.hasStopCompleted(lstop.getStatus()))
                    {
                        allStatus = lstop.getStatus();
                    }
                }
            }

            if (allStatus == -2) {
                icon = R.drawable.blue;
            }
            else if (VRetCode.hasStopCompleted(allStatus)) {
                icon = R.drawable.img_completedok;
            }
            else if (allStatus == M4RetCode.RCT_ICODE_RS) {
                icon = R.drawable.img_reschedule;
            }
            else if (allStatus == M4RetCode.RCT_ICODE_R3) {
                icon = R.drawable.img_reschedule;
            }
            else if (allStatus == M4RetCode.RCT_ICODE_CN) {
                icon = R.drawable.img_reject;
            }
            else {
                icon = R.drawable.img_alert;
            }
        }

        return icon;
    }

    /**
     * A nonzero priority passed in is used as given. Otherwise the first nonzero priority among
     * the grouped tickets is taken. The result indexes PRIORITYICONS, so it must lie in 0..3.
     */
    public synchronized int getPriorityIcon(int priority)
    {
        if (stop.stops != null) {
            int num = stop.stops.size();

            for (int ii = 0; priority == 0 && ii < num; ii ++) {
                priority = stop.stops.elementAt(ii).priority;
            }
        }

        return PRIORITYICONS[priority];
    }

    /**
     * Works like getPriorityIcon for order types, indexing ORDERTYPEICONS, so the value must lie
     * in 0..4.
     */
    public synchronized int getOrderTypeIcon(int orderType)
    {
        if (stop.stops != null) {
            int num = stop.stops.size();

            for (int ii = 0; orderType == 0 && ii < num; ii ++) {
                orderType = stop.stops.elementAt(ii).orderType;
            }
        }

        return ORDERTYPEICONS[orderType];
    }

    /**
     * Under the RouteList lock, asks the M4Stop to split its tickets. When the top ticket is
     * selected, the new stop goes after this one and becomes vstopUnSelected, with curStop
     * unchanged. Otherwise the old curStop becomes vstopUnSelected, and the new stop goes before
     * this one and becomes curStop. Returns the new stop's position, or -1 when splitTickets
     * returns null.
     */
    public synchronized int doSplitTickets()
    {
        int idx = -1;

        synchronized (RouteList) {
            M4Stop newM4Stop = stop.splitTickets();

            if (newM4Stop != null) {
                if (stop.isTicketSelected(stop.ticket)) {
                    idx = insertAfter(this, newM4Stop);
                    // insertAfter returns the position it inserted at, so this reads the new
                    // wrapper.
                    vstopUnSelected = vstops.get(idx);
                }
                else {
                    vstopUnSelected = VStop.curStop;
                    idx = insertBefore(this, newM4Stop);
                    curStop = vstops.elementAt(idx);
                }
            }
        }

        return idx;
    }

    // Compares serial numbers and the number of grouped tickets
    public synchronized boolean equals(Object o)
    {
        // Serial numbers must match. If either side has a grouped list, both need one of the same
        // size. For example, the same serial with two grouped tickets on one side and none on the
        // other is not equal. The argument is cast to VStop without a type check.
        boolean bStatus = false;
        VStop vstop = (VStop) o;

        if (vstop != null) {
            bStatus = stop.serialno.equals(vstop.stop.serialno);
        }

        if (bStatus && stop.stops != null) {
            if (vstop.stop.stops != null && stop.stops.size() == vstop.stop.stops.size()) {
                bStatus = true;
            }
            else {
               bStatus = false;
            }
        }

        if (bStatus && vstop.stop.stops != null) {
            if (stop.stops != null && vstop.stop.stops.size() == stop.stops.size()) {
                bStatus = true;
            }
            else {
                bStatus = false;
            }
        }

        return bStatus;
    }

    /**
     * Three ranks are compared in turn: departed, then arrived but not departed, then neither.
     * Departed stops order by tDepart, arrived ones by tArrive, and the rest by tEta and then drop
     * number. For example, A departed at 100, B arrived at 50 and C pending with ETA 10 sort as A,
     * B, C. Equal keys give 0.
     */
    public synchronized int compareTo(VStop another) {

        int result = 0;

        if (another.stop.tDepart > 0) {
            if (stop.tDepart > 0) {
                if (stop.tDepart < another.stop.tDepart) {
                    result = -1;
                }
                else if (stop.tDepart > another.stop.tDepart) {
                    result = 1;
                }
            }
            else {
                result = 1;
            }
        }
        else if (another.stop.tArrive > 0) {
            if (stop.tDepart > 0){
               result = -1;
            }
            else if (stop.tArrive > 0) {
                if (stop.tArrive < another.stop.tArrive) {
                    result = -1;
                }
                else if (stop.tArrive > another.stop.tArrive) {
                    result = 1;
                }
            }
            else {
                result = 1;
            }
        }
        else {
            if (stop.tDepart > 0) {
                result = -1;
            }
            else if (stop.tArrive > 0) {
                result = -1;
            }
            else {
                if (stop.tEta < another.stop.tEta) {
                    result = -1;
                }
                else if (stop.tEta > another.stop.tEta) {
                    result = 1;
                }
                else {
                    int dropNo = stop.getDropno();
                    int anotherDropNo = another.stop.getDropno();

                    if (dropNo < anotherDropNo) {
                        result = -1;
                    }
                    else if (dropNo > anotherDropNo) {
                        result = 1;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the ordered steps for a stop from its type, the flags and its recorded times. Slot 38
     * holds the arrival time and slot 39 the departure time, the slots redo writes. A step whose
     * time is present gets that time and state 1. Flags are read on each call, so updateActions
     * reflects flag changes.
     */
    private synchronized Vector<VAction> initActions(M4Stop stop)
    {
        Vector<VAction> actions = new Vector<VAction>();

        switch (stop.istoptype) {
            // Builds a hook action: a single action 10 stamped from slot 39, or under
            // HookDropArrDept a pair 50 and 51 stamped from slots 38 and 39.
            case 0:
            {
                long ltime = stop.getTime(39);
                boolean isTempTrailer = stop.isTempTrailer();

                // Taken for AmazonLH, for a trailer that is not temporary, or under the TL
                // profile. Otherwise the trailer is temporary and the swap action 37 is added
                // instead.
                if (M4Flag.isAmazonLH() || !isTempTrailer || M4Profile.isTL()) {
                    VAction actHook = new VAction(10);

                    if (M4Flag.HookDropArrDept()) {
                        actHook = new VAction(50);
                        ltime = stop.getTime(38);
                    }

                    if (ltime > 0) {
                        Date date = new Date();
                        date.setTime(ltime);
                        actHook.setTime(date);
                        actHook.state = 1;
                    }

                    actions.add(actHook);

                    if (M4Flag.HookDropArrDept()) {
                        actHook = new VAction(51);
                        ltime = stop.getTime(39);

                        if (ltime > 0) {
                            Date date = new Date();
                            date.setTime(ltime);
                            actHook.setTime(date);
                            actHook.state = 1;
                        }

                        actions.add(actHook);
                    }
                }
                else if (isTempTrailer || VHookDrop.okSwapTrailer()) {
                    VAction actSwap = new VAction(37, SwitchTrailer.class, isTempTrailer);
                    if (ltime > 0) {
                        Date date = new Date();
                        date.setTime(ltime);
                        actSwap.setTime(date);
                        actSwap.state = 1;
                    }

                    actions.add(actSwap);
                }
            }
            break;

            // Builds type 1 actions in this order: arrive, LW form, SKU alert, load or unload, one
            // scan action, status, add-ons, rescan, service form, signature, COD, email, note,
            // depart. Each optional step depends on its own flag. Once the stop has departed, the
            // depart, status and COD steps are marked done whatever their own checks found.
            case 1:
            {
                VAction actArrive = new VAction(2);
                long atime = stop.getTime(38);
                long dtime = stop.getTime(39);

                if (atime > 0) {
                    Date date = new Date();
                    date.setTime(atime);
                    actArrive.setTime(date);
                    actArrive.state = 1;

                    // After departure, showRedo displays the arrive step as 59, undone and
                    // optional. Before departure, showUnarrive displays it as 58. Neither applies
                    // once a redo has been done.
                    if (dtime > 0) {
                        if (M4Flag.showRedo() && !stop.hasDoneRedo()) {
                            actArrive.shownid = 59;
                            actArrive.state = 0;
                            actArrive.required = false;
                        }
                    } else {
                        if (M4Flag.showUnarrive() && !stop.hasDoneRedo()) {
                            actArrive.shownid = 58;
                            actArrive.state = 0;
                            actArrive.required = false;
                        }
                    }
                }

                actions.add(actArrive);

                if (M4Flag.isLW() && !LWDefs.get().isBranch(stop)) {
                    VAction act = new VAction(25, FormsLW.class, true);
                    dtime = stop.getTime(39);

                    if (dtime > 0) {
                        Date date = new Date();
                        date.setTime(dtime);
                        act.setTime(date);
                        act.state = 1;
                    } else {
                        // Before departure the LW form counts as done once the form has been
                        // submitted.
                        act.state = stop.hasFormSubmitted() ? 1 : 0;
                    }

                    actions.add(act);
                }

                if (M4Flag.isMacy() && stop.hasSKU() && M4Flag.SKUAlert()) {
                    VAction sku = new VAction(44, SKUAlert.class);

                    if (stop.tDepart > 0) {
                        sku.state = 1;
                    }

                    actions.add(sku);
                }

                if (M4Flag.isOKLoadUnload()) {
                    VAction bunload = new VAction(6);

                    VAction eunload = null;
                    boolean twoActions = M4Flag.isLoadUnloadTwoActions();

                    if (twoActions) {
                        eunload = new VAction(7);
                    }

                    // In single-action mode one action stands for the load step. It takes id 7 and
                    // state done after departure, or id 9 with its state from hasEndLoaded before
                    // departure.
                    if (dtime > 0) {
                        if (twoActions) {
                            bunload.state = 1;
                            eunload.state = 1;
                        } else {
                            bunload.id = 7;
                            bunload.state = 1;
                        }
                    } else {
                        if (twoActions) {
                            bunload.state = stop.hasBeginLoaded() ? 1 : 0;
                            eunload.state = stop.hasEndLoaded() ? 1 : 0;
                        } else {
                            bunload.id = 9;
                            bunload.state = stop.hasEndLoaded() ? 1 : 0;
                        }
                    }

                    actions.add(bunload);

                    if (eunload != null) {
                        actions.add(eunload);
                    }
                }

                // Only the first matching branch adds a scan step. An FXO scan is done after
                // departure, or after arrival once a static run has an edited quantity or no items
                // remain unscanned.
                if (stop.isFXOOrder()) {
                    VAction actScan = new VAction(38, ScanItemListFlash.class);
                    boolean done = false;

                    if (dtime > 0) {
                        done = true;
                    } else if (atime > 0) {
                        if (stop.isStaticRun()) {
                            done = stop.hasEditedQuantity();
                        } else if (stop.getUnscannedItemCount() == 0) {
                            done = true;
                        }
                    }

                    actScan.state = done ? 1 : 0;

                    actions.add(actScan);
                } else if (M4Flag.requireScanStop(4)) {
                    VAction actScan = new VAction(46, ScanStopList.class);

                    if (dtime > 0 || this.doneScanStops()) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                } else if (M4Flag.isJSL()) {
                    if (stop.requireScanItem()) {
                        VAction actScan = new VAction(38, ScanItemList.class, stop.requireScanItem());

                        if (dtime > 0 || (stop.getTime(38) > 0 && stop.getUnscannedItemCount() == 0)) {
                            actScan.state = 1;
                        }

                        actions.add(actScan);
                    }
                } else if (M4Flag.requireScanItem(stop) || stop.requireScanItem() || stop.canAddItemScancode()) {
                    VAction actScan = new VAction(38, ScanItemList.class, M4Flag.requireScanItem(stop) || stop.requireScanItem());

                    if (dtime > 0 || (stop.getTime(38) > 0 && stop.getUnscannedItemCount() == 0)) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                }

                VAction actStatus = new VAction(14, SetStatus.class);

                // The status step counts as done when field 41 is completed and the status is not
                // CN.
                if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
                    actStatus.state = 1;
                }

                // Under AmazonLH the status action is built but never added to the list.
                if (!M4Flag.isAmazonLH()) {
                    actions.add(actStatus);
                }

                if (M4Flag.isMacy() && M4Flag.StopAddOns() && stop.hasAddOns(true)) {
                    VAction actAddOn = new VAction(43, AddOnList.class);

                    if (stop.hasAddOnsCompleted()) {
                        actAddOn.state = 1;
                    }

                    actions.add(actAddOn);
                }

                if (M4Flag.requireRescanItem(stop)) {
                    VAction actScan = new VAction(47, ScanItemList.class, false);
                    if (dtime > 0) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                }

                if (M4Flag.showService(stop.istoptype)) {
                    VAction actSvcForm = new VAction(25, Forms.class, M4Flag.requireService(stop.istoptype));

                    if (dtime > 0) {
                        actSvcForm.state = 1;
                    }

                    actions.add(actSvcForm);
                }

                if (M4Flag.showSignature(stop.istoptype)) {
                    // Rosenau adds a forms step just before the signature.
                    if(M4Flag.isRosenau()) {
                        VAction actForms = new VAction(25, Forms.class);
                        if (dtime > 0) {
                            actForms.state = 1;
                        }

                        actions.add(actForms);
                    }

                    VAction actSigature = new VAction(16, Signature.class, M4Flag.requireSignature(stop.istoptype, null));

                    if (stop.isCompleted(40) || dtime > 0) {
                        actSigature.state = 1;
                    }

                    if (M4Flag.isCardinalHealth()) {
                        // Under CardinalHealth the signature goes to position 1, right after
                        // arrive. The sequence rule in isValidAction then makes every later step
                        // wait for it.
                        actions.add(1, actSigature);
                    }
                    else {
                        actions.add(actSigature);
                    }
                }

                VAction actCOD = null;

                // Added when field 21 is completed, except under Rosenau. It has no state of its
                // own until departure marks it done.
                if (stop.isCompleted(21) && !M4Flag.isRosenau()) {
                    actCOD = new VAction(15, COD.class);
                    actions.add(actCOD);
                }

                if (M4Flag.showEmail()) {
                    VAction actEmail = new VAction(60, EnterEmail.class, false);
                    actions.add(actEmail);
                }

                if (M4Flag.showStatusNote(0)) {
                    // Added with no target class.
                    VAction actNote = new VAction(62, null, false);
                    actions.add(actNote);
                }

                VAction actDept = new VAction(3);

                if (dtime > 0) {
                    Date date = new Date();
                    date.setTime(dtime);
                    actDept.setTime(date);
                    actDept.state = 1;

                    actStatus.state = 1;

                    if (actCOD != null) {
                        actCOD.state = 1;
                    }
                }

                actions.add(actDept);
            }
            break;

            // Builds type 2 actions: arrive, load, drayage info, one scan action, status, service
            // form, signature, email, depart. Unlike type 1, departure does not force the status
            // step to done here.
            case 2:
            {
                long ltime = stop.getTime(38);
                long dtime = stop.getTime(39);

                // Under PizzaHut the list holds only action 57, stamped from slot 38, and the
                // break leaves the switch at once.
                if (M4Flag.isPizzaHut()) {
                    VAction act = new VAction(57);

                    if (ltime > 0) {
                        Date date = new Date();
                        date.setTime(ltime);
                        act.setTime(date);
                        act.state = 1;
                    }

                    actions.add(act);
                    break;
                }

                VAction actArrive = new VAction(2);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    actArrive.setTime(date);
                    actArrive.state = 1;

                    if (M4Flag.showUnarrive() && dtime == 0) {
                        actArrive.shownid = 58;
                        actArrive.state = 0;
                        actArrive.required = false;
                    }
                }

                actions.add(actArrive);

                if (M4Flag.isOKLoadUnload()) {
                    VAction bload = new VAction(8);

                    VAction eload = null;
                    boolean twoActions = M4Flag.isLoadUnloadTwoActions();

                    if (twoActions) {
                        eload = new VAction(9);
                    }

                    // In single-action mode, load always takes id 9, done after departure or
                    // following hasEndLoaded before it.
                    if (dtime > 0) {
                        if (twoActions) {
                            bload.state = 1;
                            eload.state = 1;
                        } else {
                            bload.id = 9;
                            bload.state = 1;
                        }
                    } else {
                        if (twoActions) {
                            bload.state = stop.hasBeginLoaded() ? 1 : 0;
                            eload.state = stop.hasEndLoaded() ? 1 : 0;
                        } else {
                            bload.id = 9;
                            bload.state = stop.hasEndLoaded() ? 1 : 0;
                        }
                    }

                    actions.add(bload);

                    if (eload != null) {
                        actions.add(eload);
                    }
                }

                if (M4Flag.isDrayage()) {
                    actions.add(new VAction(41, EnterInfo.class, false));
                }

                VAction actScan = null;

                if (stop.isFXOOrder()) {
                    actScan = new VAction(38, ScanItemListFlash.class);
                    long latime = stop.getTime(38);
                    // From here ltime holds the departure time, not the arrival time read at the
                    // top.
                    ltime = stop.getTime(39);
                    boolean done = false;

                    if (ltime > 0) {
                        done = true;
                    } else if (latime > 0) {
                        if (stop.isStaticRun()) {
                            done = stop.hasEditedQuantity();
                        } else if (stop.getUnscannedItemCount() == 0) {
                            done = true;
                        }
                    }

                    actScan.state = done ? 1 : 0;

                    actions.add(actScan);
                } else if (M4Flag.requireScanStop(8)) {
                    actScan = new VAction(46, ScanStopList.class);

                    if (stop.getTime(39) > 0 || this.doneScanStops()) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                } else if (M4Flag.isJSL()) {
                    if (stop.requireScanItem()) {
                        actScan = new VAction(38, ScanItemList.class, stop.requireScanItem());
                        long latime = stop.getTime(38);

                        if (stop.getTime(39) > 0 || (latime > 0 && stop.getUnscannedItemCount() == 0)) {
                            actScan.state = 1;
                        }

                        actions.add(actScan);
                    }
                } else if (stop.requireScanItem() || stop.canAddItemScancode()) {
                    actScan = new VAction(38, ScanItemList.class, stop.requireScanItem());
                    long latime = stop.getTime(38);

                    if (stop.getTime(39) > 0 || (latime > 0 && stop.getUnscannedItemCount() == 0)) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                }

                VAction actStatus = new VAction(14, SetStatus.class);

                if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
                    actStatus.state = 1;
                }

                // Status stays open until the scan is done
                if (actScan != null && actScan.state == 0) {
                    actStatus.state = 0;
                }

                if (!M4Flag.isAmazonLH()) {
                    actions.add(actStatus);
                }

                if (M4Flag.showService(stop.istoptype)) {
                    VAction actSvcForm = new VAction(25, Forms.class, M4Flag.requireService(stop.istoptype));

                    if (dtime > 0) {
                        actSvcForm.state = 1;
                    }

                    actions.add(actSvcForm);
                }

                if (M4Flag.showSignature(stop.istoptype)) {
                    VAction actSigature = new VAction(16, Signature.class, M4Flag.requireSignature(stop.istoptype, null));

                    // On type-2 stops, as on type 1, the signature counts as done once it is
                    // completed or the stop has departed. Types 7 and 8 use different conditions.
                    if (stop.isCompleted(40) || dtime > 0) {
                        actSigature.state = 1;
                    }

                    actions.add(actSigature);
                }

                if (M4Flag.showEmail()) {
                    VAction actEmail = new VAction(60, EnterEmail.class, false);
                    actions.add(actEmail);
                }

                VAction actDept = new VAction(3);

                if (dtime > 0) {
                    Date date = new Date();
                    date.setTime(dtime);
                    actDept.setTime(date);
                    actDept.state = 1;
                }

                actions.add(actDept);
            }
            break;

            // Builds two steps: 4 stamped from slot 38 and 5 stamped from slot 39.
            case 3:
            {
                VAction act = new VAction(4);
                long ltime = stop.getTime(38);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;
                }

                actions.add(act);

                VAction act1 = new VAction(5);
                ltime = stop.getTime(39);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act1.setTime(date);
                    act1.state = 1;
                }

                actions.add(act1);
            }
            break;

            // Mirrors the hook stop: a single action 11 stamped from slot 39, or under
            // HookDropArrDept a pair 52 and 53 from slots 38 and 39.
            case 4:
            {
                VAction act = new VAction(11);
                long ltime = stop.getTime(39);

                if (M4Flag.HookDropArrDept()) {
                    act = new VAction(52);
                    ltime = stop.getTime(38);
                }

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;
                }

                actions.add(act);

                if (M4Flag.HookDropArrDept()) {
                    act = new VAction(53);
                    ltime = stop.getTime(39);

                    if (ltime > 0) {
                        Date date = new Date();
                        date.setTime(ltime);
                        act.setTime(date);
                        act.state = 1;
                    }

                    actions.add(act);
                }
            }
            break;

            // Under StartFinishArrDept, builds arrive 2 and depart 3. Otherwise a single action 0
            // is stamped from slot 39. isValidAction gives these ids a special rule for type 5.
            case 5:
            {
                VAction act;
                long ltime;

                if (M4Flag.StartFinishArrDept()) {
                    act = new VAction(2);
                    ltime = stop.getTime(38);
                } else {
                    act = new VAction(0);
                    ltime = stop.getTime(39);
                }

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;
                }

                actions.add(act);

                if (M4Flag.StartFinishArrDept()) {
                    act = new VAction(3);
                    ltime = stop.getTime(39);

                    if (ltime > 0) {
                        Date date = new Date();
                        date.setTime(ltime);
                        act.setTime(date);
                        act.state = 1;
                    }

                    actions.add(act);
                }
            }
            break;

            // Builds a single step 34, stamped from slot 39.
            case 6:
            {
                VAction act = new VAction(34);
                long ltime = stop.getTime(39);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;
                }

                actions.add(act);
            }
            break;

            // Follows type 1 without the LW form, load, scan, rescan and note steps. The signature
            // counts as done only through field 40, not through departure. Departure still forces
            // the status and COD steps to done.
            case 7:
            {
                VAction actArrive = new VAction(2);
                long ltime = stop.getTime(38);
                long dtime = stop.getTime(39);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    actArrive.setTime(date);
                    actArrive.state = 1;

                    if (dtime > 0) {
                        if (M4Flag.showRedo() && !stop.hasDoneRedo()) {
                            actArrive.shownid = 59;
                            actArrive.state = 0;
                            actArrive.required = false;
                        }
                    } else {
                        if (M4Flag.showUnarrive() && !stop.hasDoneRedo()) {
                            actArrive.shownid = 58;
                            actArrive.state = 0;
                            actArrive.required = false;
                        }
                    }
                }

                actions.add(actArrive);

                if (M4Flag.isMacy() && stop.hasSKU() && M4Flag.SKUAlert()) {
                    VAction sku = new VAction(44, SKUAlert.class);

                    if (stop.tDepart > 0) {
                        sku.state = 1;
                    }

                    actions.add(sku);
                }

                VAction actStatus = new VAction(14, SetStatus.class);

                if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
                    actStatus.state = 1;
                }

                actions.add(actStatus);

                if (M4Flag.isMacy() && M4Flag.StopAddOns() && stop.hasAddOns(true)) {
                    VAction actAddOn = new VAction(43, AddOnList.class);

                    if (stop.hasAddOnsCompleted()) {
                        actAddOn.state = 1;
                    }

                    actions.add(actAddOn);
                }

                // From here ltime is the departure time for the remaining steps.
                ltime = stop.getTime(39);

                if (M4Flag.showService(stop.istoptype)) {
                    VAction actSvcForm = new VAction(25, Forms.class, M4Flag.requireService(stop.istoptype));
                    if (ltime > 0) {
                        actSvcForm.state = 1;
                    }

                    actions.add(actSvcForm);
                }

                if (M4Flag.showSignature(stop.istoptype)) {
                    VAction actSigature = new VAction(16, Signature.class, M4Flag.requireSignature(stop.istoptype, null));
                    if (stop.isCompleted(40)) {
                        actSigature.state = 1;
                    }

                    actions.add(actSigature);
                }

                VAction actCOD = null;

                if (stop.isCompleted(21) && !M4Flag.isRosenau()) {
                    actCOD = new VAction(15, COD.class);

                    actions.add(actCOD);
                }

                if (M4Flag.showEmail()) {
                    VAction actEmail = new VAction(60, EnterEmail.class, false);
                    actions.add(actEmail);
                }

                VAction actDept = new VAction(3);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    actDept.setTime(date);
                    actDept.state = 1;

                    actStatus.state = 1;

                    if (actCOD != null) {
                        actCOD.state = 1;
                    }
                }

                actions.add(actDept);
            }
            break;

            // Builds arrive (with the 58 display before departure), an unstamped load step 8,
            // drayage info, status, service form, signature, email and depart. Departure forces
            // the status step to done.
            case 8:
            {
                VAction act = new VAction(2);
                long ltime = stop.getTime(38);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;

                    if (M4Flag.showUnarrive() && stop.getTime(39) == 0) {
                        act.shownid = 58;
                        act.state = 0;
                        act.required = false;
                    }
                }

                actions.add(act);

                if (M4Flag.isOKLoadUnload()) {
                    actions.add(new VAction(8));
                }

                if (M4Flag.isDrayage()) {
                    actions.add(new VAction(41, EnterInfo.class, false));
                }

                VAction actStatus = new VAction(14, SetStatus.class);

                if (stop.getStatus() != M4RetCode.RCT_ICODE_CN && stop.isCompleted(41)) {
                    actStatus.state = 1;
                }

                actions.add(actStatus);

                ltime = stop.getTime(39);

                if (M4Flag.showService(stop.istoptype)) {
                    VAction actSvcForm = new VAction(25, Forms.class, M4Flag.requireService(stop.istoptype));
                    if (ltime > 0) {
                        actSvcForm.state = 1;
                    }

                    actions.add(actSvcForm);
                }

                if (M4Flag.showSignature(stop.istoptype)) {
                    VAction actSigature = new VAction(16, Signature.class, M4Flag.requireSignature(stop.istoptype, null));
                    if (stop.isCompleted(40)) {
                        actSigature.state = 1;
                    }

                    actions.add(actSigature);
                }

                if (M4Flag.showEmail()) {
                    VAction actEmail = new VAction(60, EnterEmail.class, false);
                    actions.add(actEmail);
                }

                VAction act1 = new VAction(3);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act1.setTime(date);
                    act1.state = 1;

                    actStatus.state = 1;
                }

                actions.add(act1);
            }
            break;

            // Builds arrive, a stop-scan step when required, and depart. The scan is done after
            // departure or once every ticket is scanned.
            case 9:
            {
                VAction act = new VAction(2);
                long ltime = stop.getTime(38);

                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act.setTime(date);
                    act.state = 1;
                }

                actions.add(act);

                if (M4Flag.requireScanStop(4)) {
                    VAction actScan = new VAction(46, ScanStopList.class);

                    if ((stop.getTime(39) > 0) || this.doneScanStops()) {
                        actScan.state = 1;
                    }

                    actions.add(actScan);
                }

                VAction act1 = new VAction(3);

                ltime = stop.getTime(39);
                if (ltime > 0) {
                    Date date = new Date();
                    date.setTime(ltime);
                    act1.setTime(date);
                    act1.state = 1;
                }

                actions.add(act1);
            }
            break;

            default:
                // Any other stop type gets no actions at all.
                actions = null;
                break;
        }

        return actions;
    }

    /**
     * Formats the list position, the serial number, A or * for arrived, D or * for departed, the
     * ticket count and the ETA text, such as "3: S1 A* #T=2 ETA=…". The position is -1 when the
     * stop is not in vstops.
     */
    public String toString()
    {
        int idx = vstops.indexOf(this);
        String flagA = (stop.tArrive > 0) ? "A" : "*";
        String flagD = (stop.tDepart > 0) ? "D" : "*";

        return ("" + idx + ": " + stop.serialno + " " + flagA + flagD + " #T=" + stop.numTickets + " ETA=" + stop.sEta);
    }

}
