/*
 * Builds lookup tables of item and stop reason codes for each activity (DLV, SVC, PKP) from
 * M4RetCode, then uses them to check and set item and stop statuses. InitActivityRetCodes fills
 * two static maps and the table of OK and exchange codes, and each lookup method triggers it first
 * when the maps are still null. hasItemNotDone and hasSignatureNotDone clear and refill static
 * error lists, and the getErr getters read those lists afterwards, so a check call must come
 * first. SetItemsStatus, SetItemsStatusNote and SetStopStatus write statuses and notes back onto
 * items and tickets. The cached instance returned by get holds one activity's OK and exchange
 * codes and answers which edits an item status allows.
 */
package com.zallevio.managers;

import com.zallevio.activities.SelectListTickets;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.utils.Constants;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRNRetCodeManager {
    /**
     * Single cached instance, rebuilt whenever get is asked for a different activity.
     */
    private static JRNRetCodeManager _jrnRetCode = null;
    /**
     * Activity of the cached instance; being static, it is what every instance method reads, so
     * instance checks follow the activity most recently passed to get.
     */
    private static String activity = null;
    /**
     * One row per activity, indexed by the Constants OKEXG values; column 0 holds the OK code and
     * column 1 the exchange code, taken from tags containing OK or EXG. A row whose tag never
     * appears keeps 0.
     */
    private static int[][] OKEXGICODES = {{0,0},{0,0},{0,0}};
    /**
     * Each activity name maps to code strings, and the same name plus "reason" maps to
     * descriptions at matching positions; both lists start with NONE_ICODE and "None", so a picker
     * index equals a list index.
     */
    private static Map<String, List<String>> JRNItemRetCodes = null;
    /**
     * Same key scheme as the item map but without the leading None entry, so index 0 is the first
     * real stop code.
     */
    private static Map<String, List<String>> JRNStopRetCodes = null;

    /**
     * Codes whose tags contain ALLCAN and SVCEXC; each stays 0 until InitActivityRetCodes meets
     * such a tag.
     */
    private static int ICODE_ALL_CAN;
    private static int ICODE_SVC_EXC;

    /**
     * Per-instance OK and exchange codes for the activity, filled from the table in the
     * constructor.
     */
    public int STATUS_OK = Constants.NONE_ICODE;
    public int STATUS_OKCHANGE = Constants.NONE_ICODE;

    /**
     * Results of the last hasItemNotDone or hasSignatureNotDone call; null rather than empty when
     * nothing was found.
     */
    private static List<M4Item> errItemsNeedScan = null;
    private static List<M4Item> errItemsNeedQty = null;
    private static List<M4Item> errItemsNeedNote = null;
    private static List<M4Stop> errStopsNeedSignature = null;

    private JRNRetCodeManager(String Activity)
    {
        // Tables are loaded first because the OK row is only filled during loading; any activity
        // other than SVC or PKP uses the DLV row.
        int code = Constants.OKEXG_DLV;
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        if( Activity.equals("SVC") )
            code = Constants.OKEXG_SVC;
        else if( Activity.equals("PKP") )
            code = Constants.OKEXG_PKP;
        activity = Activity;
        STATUS_OK = OKEXGICODES[code][0];
        STATUS_OKCHANGE = OKEXGICODES[code][1];
    }
    public static JRNRetCodeManager get(String Activity)
    {
        // The instance is reused only for the same activity, so asking for DLV, then SVC, then DLV
        // builds three instances in turn.
        if( _jrnRetCode == null || !(activity.equals(Activity)) )
            _jrnRetCode = new JRNRetCodeManager(Activity);
        return _jrnRetCode;
    }

    // "ALL" expands to every activity
    private static List<String> createListActivity(String activityName)
    {
        List<String> activities = new ArrayList<String>();
        if( activityName.equals("ALL") )
        {
            activities.add("DLV");
            activities.add("SVC");
            activities.add("PKP");
        }
        else
            activities.add(activityName);
        return activities;
    }

    /**
     * Fills each map only while it is null, so later calls do nothing; synchronized keeps two
     * threads from filling them together.
     */
    public static synchronized void InitActivityRetCodes()
    {
        if( JRNItemRetCodes == null )
        {
            JRNItemRetCodes = new HashMap<String,List<String>>();
            for (int nICode: M4RetCode.ItemRetCodes)
            {
                List<String> activities = null;
                M4RetCode code = M4RetCode.RetCodes.get(nICode);
                // Field 3 of a return code is its activity tag and field 4 its description. The
                // first matching branch wins: a tag containing DLV is never treated as SVC, and
                // within a branch OK is tested before EXG.
                String ICodeActivity = code.getStringData(3);
                String Description = code.getStringData(4);
                if( ICodeActivity.contains("DLV") )
                {
                    // OK and EXG codes go into the table instead of the lists, so they never
                    // appear among selectable item reasons; if two codes share such a tag, the
                    // later one wins.
                    if( ICodeActivity.contains("OK") )
                        OKEXGICODES[Constants.OKEXG_DLV][0] = nICode;
                    else if( ICodeActivity.contains("EXG") )
                        OKEXGICODES[Constants.OKEXG_DLV][1] = nICode;
                    else
                        activities = createListActivity("DLV");
                }
                else if( ICodeActivity.contains("SVC") )
                {
                    if( ICodeActivity.contains("OK") )
                        OKEXGICODES[Constants.OKEXG_SVC][0] = nICode;
                    else if( ICodeActivity.contains("EXG") )
                        OKEXGICODES[Constants.OKEXG_SVC][1] = nICode;
                    else
                    {
                        // The SVCEXC code is remembered and still listed as an ordinary SVC
                        // reason.
                        if( ICodeActivity.contains("SVCEXC") )
                            ICODE_SVC_EXC = nICode;
                        activities = createListActivity("SVC");
                    }
                }
                else if( ICodeActivity.contains("PKP") )
                {
                    if( ICodeActivity.contains("OK") )
                        OKEXGICODES[Constants.OKEXG_PKP][0] = nICode;
                    else if( ICodeActivity.contains("EXG") )
                        OKEXGICODES[Constants.OKEXG_PKP][1] = nICode;
                    else
                        activities = createListActivity("PKP");
                }
                else if( ICodeActivity.contains("ALL") )
                {
                    // The ALLCAN code is remembered and, like every ALL code, copied into all
                    // three activity lists.
                    if( ICodeActivity.contains("ALLCAN") )
                        ICODE_ALL_CAN = nICode;
                    activities = createListActivity("ALL");
                }

                // A tag matching none of the four branches leaves activities null, so the code is
                // skipped.
                if( activities != null )
                {
                    for( String activityName: activities )
                    {
                        List<String> ICodelist = JRNItemRetCodes.get(activityName);
                        if( ICodelist == null )
                        {
                            ICodelist = new ArrayList<String>();
                            // insert -1 as index 0
                            ICodelist.add(String.valueOf(Constants.NONE_ICODE));
                        }
                        // For example, a first DLV code 12 described as Refused turns the DLV
                        // entry into [NONE_ICODE, "12"] and DLVreason into ["None", "Refused"];
                        // codes and descriptions are appended in step, which keeps their positions
                        // aligned.
                        ICodelist.add(String.valueOf(nICode));
                        JRNItemRetCodes.put(activityName, ICodelist);

                        // Only the loop variable changes here, reusing the activity name to reach
                        // the parallel description key.
                        activityName += "reason";
                        List<String> Descriptionlist = JRNItemRetCodes.get(activityName);
                        if( Descriptionlist == null )
                        {
                            Descriptionlist = new ArrayList<String>();
                            // insert None as index 0
                            Descriptionlist.add("None");
                        }
                        Descriptionlist.add(Description);
                        JRNItemRetCodes.put(activityName,Descriptionlist);
                    }
                }
            }
        }

        if( JRNStopRetCodes == null )
        {
            JRNStopRetCodes = new HashMap<String,List<String>>();
            for (int nICode: M4RetCode.StopRetCodes)
            {
                List<String> activities = null;
                M4RetCode code = M4RetCode.RetCodes.get(nICode);
                String ICodeActivity = code.getStringData(3);
                String Description = code.getStringData(4);
                // An empty tag skips the code. Unlike the item pass, EXG tags are kept as stop
                // reasons, and any non-empty tag naming no activity, ALL included, is copied to
                // all three lists.
                if( ICodeActivity.length() > 0 )
                {
                    // the 'OK' codes are skipped
                    if( ICodeActivity.contains("DLV") )
                    {
                        if( !ICodeActivity.contains("OK") )
                            activities = createListActivity("DLV");
                    }
                    else if( ICodeActivity.contains("SVC") )
                    {
                        if( !ICodeActivity.contains("OK") )
                            activities = createListActivity("SVC");
                    }
                    else if( ICodeActivity.contains("PKP") )
                    {
                        if( !ICodeActivity.contains("OK") )
                            activities = createListActivity("PKP");
                    }
                    else
                        activities = createListActivity("ALL");
                }

                if( activities != null )
                {
                    for( String activityName: activities )
                    {
                        // No None entry is inserted, so stop list positions start at the first
                        // real code.
                        List<String> ICodelist = JRNStopRetCodes.get(activityName);
                        if( ICodelist == null )
                            ICodelist = new ArrayList<String>();
                        ICodelist.add(String.valueOf(nICode));
                        JRNStopRetCodes.put(activityName, ICodelist);

                        activityName += "reason";
                        List<String> Descriptionlist = JRNStopRetCodes.get(activityName);
                        if( Descriptionlist == null )
                            Descriptionlist = new ArrayList<String>();
                        Descriptionlist.add(Description);
                        JRNStopRetCodes.put(activityName,Descriptionlist);
                    }
                }
            }
        }
    }

    /**
     * Any order type other than SVC or PKP, unknown ones included, resolves to the DLV row.
     */
    public static synchronized int getOKRetCode(M4Stop stop)
    {
        int code = Constants.OKEXG_DLV;
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        String activity = stop.getOrderType();
        if(activity.equals("SVC"))
            code = Constants.OKEXG_SVC;
        else if(activity.equals("PKP"))
            code = Constants.OKEXG_PKP;
        else
            code = Constants.OKEXG_DLV;
        return OKEXGICODES[code][0];
    }
    /**
     * Same lookup as getOKRetCode, but reads column 1, the exchange code.
     */
    public static synchronized int getEXGRetCode(M4Stop stop)
    {
        int code = Constants.OKEXG_DLV;
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        String activity = stop.getOrderType();
        if(activity.equals("SVC"))
            code = Constants.OKEXG_SVC;
        else if(activity.equals("PKP"))
            code = Constants.OKEXG_PKP;
        else
            code = Constants.OKEXG_DLV;
        return OKEXGICODES[code][1];
    }

    /**
     * Clears and refills the scan, quantity and note lists; a stop with no items returns false and
     * leaves all three null.
     */
    public static synchronized boolean hasItemNotDone(VStop stop)
    {
        boolean Pending = false;
        errItemsNeedScan = null;
        errItemsNeedQty = null;
        errItemsNeedNote = null;

        String Activity = stop.stop.getOrderType();
        int EXGICODE = getEXGRetCode(stop.stop);
        List<M4Item> items = stop.stop.getAllItems();
        if( items != null )
        {
            for(M4Item item: items)
            {
                // A negative status means the item is not done; it goes to the scan list when the
                // item needs a scancode, otherwise to the quantity list.
                if( item.getStatus() < 0 )
                {
                    Pending = true;
                    if( item.requireEditScancode() )
                    {
                        if( errItemsNeedScan == null )
                            errItemsNeedScan = new ArrayList<M4Item>();
                        errItemsNeedScan.add(item);
                    }
                    else
                    {
                        if( errItemsNeedQty == null )
                            errItemsNeedQty = new ArrayList<M4Item>();
                        errItemsNeedQty.add(item);
                    }
                }
                else if( M4Flag.requireStatusNote(1) )
                {
                    // When notes are required, a done item still counts as pending if its status
                    // is the exchange code or an item reason code and its note is null; an empty
                    // but non-null note passes.
                    if( (item.getStatus() > 0) &&
                        (item.getStatus() == EXGICODE ||
                            isItemICode(Activity,item.getStatus())) &&
                        item.getStatusNote() ==  null )
                    {
                        Pending = true;
                        if( errItemsNeedNote == null )
                            errItemsNeedNote = new ArrayList<M4Item>();
                        errItemsNeedNote.add(item);
                    }
                }
            }
        }
        return Pending;
    }
    /**
     * Fills the list read by getErrStopsNeedSignature; a null stop returns false and leaves the
     * list null.
     */
    public static synchronized boolean hasSignatureNotDone(VStop stop)
    {

        errStopsNeedSignature = null;

        boolean Pending = false;
        if( stop != null )
        {
            M4Stop tmpStop = stop.stop;
            // Ticket 0 is the stop's own order and ticket i above 0 is entry i-1 of its stops
            // list, so numTickets 3 visits the order and stops 0 and 1.
            for (int i = 0, n = tmpStop.numTickets; i < n; i++)
            {
                if( i > 0 )
                    tmpStop = stop.stop.stops.get(i - 1);
                if( !tmpStop.hasSigned() )
                {
                    // Only unsigned tickets whose stop type and status text call for a signature
                    // are collected.
                    if (M4Flag.requireSignature(tmpStop.istoptype, VRetCode.getStatusText(tmpStop.getStatus())))
                    {
                        Pending = true;
                        if (errStopsNeedSignature == null) {
                            errStopsNeedSignature = new ArrayList<M4Stop>();
                        }
                        errStopsNeedSignature.add(tmpStop);
                    }
                }
            }
        }
        return Pending;
    }
    public static synchronized List<M4Item> getErrItemsNeedScan()
    {
        return errItemsNeedScan;
    }
    public static synchronized List<M4Item> getErrItemsNeedQty()
    {
        return errItemsNeedQty;
    }
    public static synchronized List<M4Item> getErrItemsNeedNote()
    {
        return errItemsNeedNote;
    }
    public static synchronized List<M4Stop> getErrStopsNeedSignature()
    {
        return errStopsNeedSignature;
    }
    public static synchronized void SetItemsStatus(M4Stop stop, int status)
    {
        if( stop != null )
        {
            List<M4Item> items = stop.getItems();
            if( items != null )
            {
                // RCT_ICODE_IE is not copied onto items: items needing a scancode that have one
                // become OK, items holding a code listed for stops but not for items are cleared
                // to NONE_ICODE, and all others are left alone.
                if( status == M4RetCode.RCT_ICODE_IE )
                {
                    int OK = JRNRetCodeManager.getOKRetCode(stop);
                    String activity = stop.getOrderType();
                    // scanned items become OK, stop-only reason codes are reset
                    for(M4Item item: items)
                    {
                        if( item.requireEditScancode() &&
                            item.hasScancode() )
                            item.setStatus(OK);
                        else if( isStopOnlyICode(activity,item.getStatus()) )
                            item.setStatus(Constants.NONE_ICODE);
                    }
                }
                else
                {
                    // Any other status is copied only onto pending items, those with a negative
                    // status, so items that already have a status keep it.
                    for(M4Item item: items)
                    {
                        if( item.getStatus() < 0 )
                            item.setStatus(status);
                    }
                }
            }
        }
        return;
    }
    // doesn't overwrite an existing status note
    public static synchronized void SetItemsStatusNote(M4Stop stop, String note)
    {
        if( stop != null )
        {
            // When an authorized name is present it is prefixed with a plus, so for name AB and
            // note damaged each blank item note becomes AB+damaged.
            String name = JRNExtraDataManager.getAuthorizedName(stop);
            if( name == null )
                name = "";
            else
                name += "+";

            List<M4Item> items = stop.getItems();
            if( items != null )
            {
                for(M4Item item: items)
                {
                    String txt = item.getStatusNote();
                    // Null or whitespace-only notes count as blank; other notes are kept.
                    if( txt == null || (txt.trim().length() == 0) )
                        item.setStatusNote(name+note);
                }
            }
        }
        return;
    }
    /**
     * Prepends the authorized name and a plus to every non-blank note; each call prepends again,
     * so note x becomes AB+x after one call and AB+AB+x after two. Without a name the notes stay
     * unchanged.
     */
    public static synchronized void updateItemsStatusNote(M4Stop stop)
    {
        if( stop != null )
        {
            String name = JRNExtraDataManager.getAuthorizedName(stop);
            if( name == null )
                name = "";
            else
                name += "+";

            List<M4Item> items = stop.getItems();
            if( items != null )
            {
                for(M4Item item: items)
                {
                    String txt = item.getStatusNote();
                    if( txt != null && (txt.trim().length() > 0) )
                        item.setStatusNote(name+txt);
                }
            }
        }
        return;
    }
    /**
     * Derives each selected ticket's local status from its items through checks in this order: all
     * OK, none positive, any mixed status, then a single shared code.
     */
    public static synchronized void SetStopStatus(VStop vstop)
    {
        if( vstop != null && vstop.stop != null )
        {
            // Tickets come from the selection list for the stop, so unselected tickets keep their
            // status.
            List<M4Stop> tickets = SelectListTickets.get(vstop).getSelectedTickets();
            for(M4Stop stop: tickets)
            {
                int OK = JRNRetCodeManager.getOKRetCode(stop);
                int EXG = JRNRetCodeManager.getEXGRetCode(stop);
                List<M4Item> items = stop.getItems();
                if( items != null )
                {
                    int count = items.size();
                    boolean AllDone = true;
                    // An empty item list leaves AllDone true, so a ticket without items is set to
                    // OK.
                    for(int i=0;AllDone && i<count;i++)
                    {
                        if( items.get(i).getStatus() != OK )
                            AllDone = false;
                    }
                    if( AllDone )
                        stop.setLocalStatus(OK,false);
                    else
                    {
                        // When no item has a positive status, every item is pending or 0, and the
                        // ticket gets NONE_ICODE.
                        boolean AllICodes = true;
                        for(int i=0;AllICodes && i<count;i++)
                        {
                            if( items.get(i).getStatus() > 0 )
                                AllICodes = false;
                        }
                        if( AllICodes )
                            stop.setLocalStatus(Constants.NONE_ICODE,false);
                        else
                        {
                            boolean hasOtherStatus = false;
                            int bothStatus = 0;
                            // Codes valid for both stops and items are recorded; a negative or
                            // zero status, OK, the exchange code or an item reason marks the mix
                            // as other. Codes listed only for stops count as neither and do not
                            // end the loop.
                            for(int i=0;!hasOtherStatus && i<count;i++)
                            {
                                M4Item item = items.get(i);
                                if( isBothICode(stop.getOrderType(),item.getStatus()) )
                                    bothStatus = item.getStatus();
                                else if( item.getStatus() < 0 ||
                                    item.getStatus() == OK ||
                                    item.getStatus() == EXG ||
                                    isItemICode(stop.getOrderType(),item.getStatus()) )
                                    hasOtherStatus = true;
                            }

                            // A mixed ticket gets RCT_ICODE_IE.
                            if( hasOtherStatus )
                                stop.setLocalStatus(M4RetCode.RCT_ICODE_IE,false);
                            else
                            {
                                // Items [B, B], with B a both-type code, give B; [B, S], with S a
                                // stop-only code, give RCT_ICODE_IE. When no both-type code was
                                // seen, bothStatus stays 0 and the ticket's status is left
                                // unchanged.
                                if( bothStatus > 0 )
                                {
                                    boolean Match = true;
                                    for(int i=0;Match && i<count;i++)
                                    {
                                        if( items.get(i).getStatus() != bothStatus )
                                            Match = false;
                                    }
                                    if( Match )
                                        stop.setLocalStatus(bothStatus,false);
                                    else
                                        stop.setLocalStatus(M4RetCode.RCT_ICODE_IE,false);
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }
    public synchronized boolean isNotDone(int status)
    {
        return status < 0;
    }
    /**
     * True for a code in the activity's stop list but not in its item list; unlike the other
     * checks, it gives no special result for statuses of 0 or below.
     */
    private static synchronized boolean isStopOnlyICode(String activity,int status)
    {
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        List<String> stopReasons = JRNStopRetCodes.get(activity);
        List<String> itemReasons = JRNItemRetCodes.get(activity);
        String code = String.valueOf(status);
        return (stopReasons.contains(code) && !itemReasons.contains(code));
    }
    /**
     * Returns true for any status of 0 or below without a lookup, so callers wanting a real reason
     * test for a positive status first.
     */
    private static synchronized boolean isItemICode(String activity,int status)
    {
        boolean ItemOnly = true;
        if( status > 0 )
        {
            if( JRNItemRetCodes == null )
                InitActivityRetCodes();
            ItemOnly = JRNItemRetCodes.get(activity).contains(String.valueOf(status));
        }
        return ItemOnly;
    }
    /**
     * True for 0 or below; otherwise true only for codes listed for items and not for stops.
     */
    private static synchronized boolean isItemOnlyICode(String activity,int status)
    {
        boolean ItemOnly = true;
        if( status > 0 )
        {
            if( JRNItemRetCodes == null )
                InitActivityRetCodes();
            List<String> stopReasons = JRNStopRetCodes.get(activity);
            List<String> itemReasons = JRNItemRetCodes.get(activity);
            String code = String.valueOf(status);
            ItemOnly = !(stopReasons.contains(code)) && itemReasons.contains(code);
        }
        return ItemOnly;
    }
    /**
     * False for 0 or below; otherwise true only when the code is in both the stop list and the
     * item list of the activity.
     */
    private static synchronized boolean isBothICode(String activity,int status)
    {
        boolean BothType = false;
        if( status > 0 )
        {
            if( JRNItemRetCodes == null )
                InitActivityRetCodes();
            List<String> stopReasons = JRNStopRetCodes.get(activity);
            List<String> itemReasons = JRNItemRetCodes.get(activity);
            String code = String.valueOf(status);
            BothType = stopReasons.contains(code) && itemReasons.contains(code);
        }
        return BothType;
    }

    /**
     * Mirrors the note check in hasItemNotDone, but uses the instance's activity and
     * STATUS_OKCHANGE.
     */
    public synchronized boolean requireStatusNote( M4Item item )
    {
        return M4Flag.requireStatusNote(1) &&
                (item.getStatus() > 0) &&
                (item.getStatus() == STATUS_OKCHANGE ||
                        isItemICode(activity,item.getStatus()));
    }
    /**
     * Status may be set while the item is pending, exchanged or holding an item reason; STATUS_OK
     * itself is not in this set.
     */
    public synchronized boolean isOKSetStatus(int status)
    {
        return status < 0 || status == STATUS_OKCHANGE ||
                isItemICode(activity,status);
    }

    /**
     * Scanning is allowed for a status of 0 or below, the exchange code and the SVC exchange code.
     */
    public synchronized boolean isOKScan(int status)
    {
        return status <= 0 ||
                status == STATUS_OKCHANGE ||
                status == ICODE_SVC_EXC;
    }
    /**
     * Quantity edits are allowed when the item is pending or in either OK state, but not under a
     * reason code.
     */
    public synchronized boolean isOKEditQty(int status)
    {
        return status < 0 || status == STATUS_OK ||
                status == STATUS_OKCHANGE;
    }
    /**
     * For SVC only the SVC exchange code counts as OK; any other activity name, an empty one
     * included, is checked against STATUS_OK and STATUS_OKCHANGE.
     */
    public synchronized boolean isItemStatusOKByActivity(String activity,int status)
    {
        if( activity.equals("SVC") )
            return isSvcExchange(status);
        return status == STATUS_OK || status == STATUS_OKCHANGE;
    }
    /**
     * Returns the list stored in the map, None entry first; changes to it change the shared table,
     * and getSpecialStatusList copies it before appending.
     */
    public synchronized List<String> getItemStatusICode(String activity)
    {
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        return JRNItemRetCodes.get(activity);
    }
    /**
     * Descriptions aligned by position with getItemStatusICode, with None first.
     */
    public synchronized List<String> getItemStatusText(String activity)
    {
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        return JRNItemRetCodes.get(activity+"reason");
    }
    /**
     * Builds a filtered picker list under the keys STSICODE and STSTXT, each starting with
     * NONE_ICODE and None. The empty activity passed to isItemStatusOKByActivity always takes its
     * OK branch, so a current OK or exchange status is appended as a choice.
     */
    public synchronized Map<String,List<String>> getSpecialStatusList(String activity,int status,boolean DMG_ERN)
    {
        List<String> ICodes = new ArrayList<String>(getItemStatusICode(activity));
        boolean hasOK = isItemStatusOKByActivity("",status);
        if( hasOK )
            ICodes.add(String.valueOf(status));

        List<String> NewCodes = null;
        List<String> NewDescriptions = null;
        for(String code: ICodes)
        {
            boolean Add = true;
            if( Integer.valueOf(code) != Constants.NONE_ICODE )
            {
                M4RetCode retcode = M4RetCode.RetCodes.get(Integer.valueOf(code));
                String ICodeType = retcode.getStringData(3);
                String Description = retcode.getStringData(4);
                // DMG_ERN selects which group is hidden, and a hidden code is kept only when it is
                // the current status. With code 5 tagged DMG and code 7 untagged and DMG_ERN true,
                // status 5 keeps both codes and status 7 keeps only 7.
                boolean isDMG = ICodeType.contains("DMG") || ICodeType.contains("SOI") || ICodeType.contains("INF");
                // codes matching the filter are only kept when they are the current status
                if( DMG_ERN ? isDMG : !isDMG )
                    Add = Integer.valueOf(code) == status;

                if( Add )
                {
                    if( NewCodes == null )
                    {
                        NewCodes = new ArrayList<String>();
                        NewCodes.add(String.valueOf(Constants.NONE_ICODE));
                    }
                    if( NewDescriptions == null )
                    {
                        NewDescriptions = new ArrayList<String>();
                        NewDescriptions.add("None");
                    }
                    NewCodes.add(code);
                    NewDescriptions.add(Description);
                }
            }
        }
        // Returns null, not an empty map, when no code survives.
        if( NewCodes != null )
        {
            Map<String,List<String>> retmap = new HashMap<String,List<String>>();
            retmap.put("STSICODE",NewCodes);
            retmap.put("STSTXT",NewDescriptions);
            return retmap;
        }
        return null;
    }
    /**
     * Copies the stop descriptions into an array whose positions match the stop code list used by
     * getICode; the result is null for an activity without stop codes.
     */
    public synchronized String[] getStopStatusTexts(String activity)
    {
        String[] ICodes = null;
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();

        List<String> ICodeTexts = JRNStopRetCodes.get(activity+"reason");
        if( ICodeTexts != null )
        {
            int count = ICodeTexts.size();
            ICodes = new String[count];
            for(int i=0;i<count;i++)
                ICodes[i] = ICodeTexts.get(i);
        }
        return ICodes;
    }
    /**
     * Only type 0, stop codes, is resolved; a negative selectidx gives NONE_ICODE, and every other
     * type always returns NONE_ICODE.
     */
    public synchronized int getICode(int type,String activity,int selectidx)
    {
        if( type == 0 )
        {
            if( JRNStopRetCodes == null )
                InitActivityRetCodes();
            // when selectidx = -1, means None
            return selectidx >= 0 ? Integer.valueOf(JRNStopRetCodes.get(activity).get(selectidx)) : Constants.NONE_ICODE;
        }

        return Constants.NONE_ICODE;
    }
    /**
     * Inverse of getICode: for type 0 it gives the position in the stop list, or NONE_ICODE for a
     * negative status; for other types it gives the position in the item list, with a negative
     * status mapped to slot 0, the None entry. A code absent from the list yields -1 from indexOf.
     */
    public synchronized int getICodeSelectIdx(int type,String activity,int status)
    {
        int ICodeIdx = Constants.NONE_ICODE;
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        if( type == 0 )
        {
            List<String> ICodes = JRNStopRetCodes.get(activity);
            // when status -1, means None
            ICodeIdx = status >= 0 ? ICodes.indexOf(String.valueOf(status)) : Constants.NONE_ICODE;
        }
        else
        {
            List<String> ICodes = JRNItemRetCodes.get(activity);
            ICodeIdx = status < 0 ? 0 : ICodes.indexOf(String.valueOf(status));
        }
        return ICodeIdx;
    }
    public synchronized boolean isSvcExchange(int status)
    {
        return status == ICODE_SVC_EXC;
    }

    /**
     * Compares against the ALLCAN code found while loading.
     */
    public static synchronized boolean isICodeCustCancel(int status)
    {
        return status == ICODE_ALL_CAN;
    }
    /**
     * True only when every item carries the cancel code; an empty list counts as all cancelled,
     * while a null list or null stop gives false.
     */
    private static synchronized boolean hasAllItemsCancelled(VStop vstop)
    {
        if( vstop != null )
        {
            List<M4Item> itemlist = vstop.stop.getAllItems();
            if( itemlist != null )
            {
                for(M4Item item: itemlist)
                {
                    if( !isICodeCustCancel(item.getStatus()) )
                        return false;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Requires both an authorized name on the order and the cancel code as the order's own status.
     */
    public static synchronized boolean isCustCancel(M4Stop order)
    {
        return JRNExtraDataManager.hasAuthorizedName(order) &&
                isICodeCustCancel(order.getStatus());
    }
    /**
     * True only for the current in-work pickup or delivery stop whose items are all cancelled,
     * when the M4Flag check passes and the order or any of its sub-stops lacks an authorized name;
     * the loop stops at the first missing name.
     */
    public static synchronized boolean needJRNEnforceCustCancel()
    {
        boolean NeedName = false;
        if( M4Flag.isJoerns() &&
                VStop.curStop != null &&
                VStop.curStop.isInWork() &&
                VStop.curStop.stop != null &&
                (VStop.curStop.stop.isPickup() || VStop.curStop.stop.isDelivery()) &&
                hasAllItemsCancelled(VStop.curStop)
        )
        {
            M4Stop order = VStop.curStop.stop;
            if( order != null )
            {
                NeedName = !JRNExtraDataManager.hasAuthorizedName(order);
                if( !NeedName && order.stops != null )
                {
                    int count = order.stops.size();
                    for(int i=0;!NeedName && i<count;i++)
                        NeedName = !JRNExtraDataManager.hasAuthorizedName(order.stops.get(i));
                }
            }
        }
        return NeedName;
    }

    /**
     * Pairs each item code with its description by position for DLV, SVC and PKP, None entry
     * included, which relies on both lists having been appended in step.
     */
    public static synchronized void dbgItemRetCode()
    {
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        StringBuffer buffer = new StringBuffer();
        List<String> ICodes = JRNItemRetCodes.get("DLV");
        List<String> ICodeTexts = JRNItemRetCodes.get("DLVreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
        ICodes = JRNItemRetCodes.get("SVC");
        ICodeTexts = JRNItemRetCodes.get("SVCreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
        ICodes = JRNItemRetCodes.get("PKP");
        ICodeTexts = JRNItemRetCodes.get("PKPreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
    }
    /**
     * Same walk over the stop tables, which have no None entry.
     */
    public static synchronized void  dbgStopRetCode()
    {
        if( JRNItemRetCodes == null )
            InitActivityRetCodes();
        StringBuffer buffer = new StringBuffer();
        List<String> ICodes = JRNStopRetCodes.get("DLV");
        List<String> ICodeTexts = JRNStopRetCodes.get("DLVreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
        ICodes = JRNStopRetCodes.get("SVC");
        ICodeTexts = JRNStopRetCodes.get("SVCreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
        ICodes = JRNStopRetCodes.get("PKP");
        ICodeTexts = JRNStopRetCodes.get("PKPreason");
        for(int i=0;i<ICodes.size();i++)
        {
            buffer.append("\n"+ICodes.get(i)+" "+ICodeTexts.get(i));
        }
    }
}
