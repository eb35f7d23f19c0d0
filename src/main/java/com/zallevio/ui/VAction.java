/*
 * Models one driver action row on a stop screen. The row's integer id picks its label from
 * ACT_NAMES, and its done state picks its status icon. enabled() decides whether the row can be
 * tapped, using the current stop in VStop.curStop together with M4Flag settings. For some action
 * ids that same call also recomputes the row's required flag and, on one path, its state. Static
 * fields such as CurActId, ActionCompletion and curBeginTime are shared by every instance, not
 * kept per row.
 */
package com.zallevio.ui;

import android.content.Context;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.Date;

public class VAction {
    /**
     * Indexed by the ACT_* ids below, so entry order must match them exactly: for example
     * ACT_START 0 gives act_start and ACT_SKUALERT 44 gives sku_title. A new action needs both a
     * new constant and an entry at that same position.
     */
    public static final int ACT_NAMES[] = {
            R.string.act_start, R.string.act_endmileage, R.string.act_arrive, R.string.act_depart, R.string.act_beginbreak, R.string.act_endbreak,
            R.string.act_beginunloading, R.string.act_endunloading, R.string.act_beginloading, R.string.act_endloading, R.string.act_hooktrailer, R.string.act_droptrailer,
            R.string.act_addtrailer, R.string.act_switchtrailer, R.string.act_setstatus, R.string.act_COD, R.string.act_signature, R.string.act_picture,
            R.string.act_video, R.string.act_scanbarcode, R.string.act_moditem, R.string.act_additem, R.string.act_process, R.string.act_items,
            R.string.act_setasnext, R.string.act_forms, R.string.act_addstop, R.string.act_break, R.string.act_messages, R.string.act_map,
            R.string.act_chooseroute, R.string.act_route, R.string.act_logout, R.string.act_current, R.string.act_finish, R.string.act_selfdispatch,
            R.string.act_trailers, R.string.act_swaptrailer, R.string.act_scanitem, R.string.act_doortag, R.string.act_keyin, R.string.act_enterinfo,
            R.string.act_unplannedpickup, R.string.act_addons, R.string.sku_title, R.string.act_scanon, R.string.act_scanstop, R.string.act_rescanitem,
            R.string.act_event, R.string.act_scanroute, R.string.act_beginhook, R.string.act_endhook, R.string.act_begindrop, R.string.act_enddrop,
            R.string.act_print, R.string.act_nfc, R.string.act_reset, R.string.act_pickup, R.string.act_unarrive, R.string.act_redo,
            R.string.act_email, R.string.act_deliver, R.string.act_statusnote};
    /**
     * Holds 63 entries, one more than the highest id ACT_STATUSNOTE (62), so any id from 0 to
     * NumAction - 1 is a valid ACT_NAMES index.
     */
    public final static int NumAction = ACT_NAMES.length;

    public final static int ACT_ENDMILEAGE = 1;
    public final static int ACT_ARRIVE = 2;
    public final static int ACT_DEPART = 3;
    public final static int ACT_BEGINBREAK = 4;
    public final static int ACT_ENDBREAK = 5;
    public final static int ACT_BEGINUNLOADING = 6;
    public final static int ACT_ENDUNLOADING = 7;
    public final static int ACT_BEGINLOADING = 8;
    public final static int ACT_ENDLOADING = 9;
    public final static int ACT_HOOKTRAILER = 10;
    public final static int ACT_DROPTRAILER = 11;
    public final static int ACT_ADDTRAILER = 12;
    public final static int ACT_SWITCHTRAILER = 13;
    public final static int ACT_SETSTATUS = 14;
    public final static int ACT_COD = 15;
    public final static int ACT_SIGNATURE = 16;
    public final static int ACT_PICTURE = 17;
    public final static int ACT_VIDEO = 18;
    public final static int ACT_SCANBARCODE = 19;
    public final static int ACT_MODIFYITEM = 20;
    public final static int ACT_ADDITEM = 21;
    public final static int ACT_PROCESS = 22;
    public final static int ACT_ITEMS = 23;
    public final static int ACT_SETASNEXT = 24;
    public final static int ACT_FORMS = 25;
    public final static int ACT_ADDSTOP = 26;
    public final static int ACT_BREAK = 27;
    public final static int ACT_MESSAGE = 28;
    public final static int ACT_DIRECTION = 29;
    public final static int ACT_CHOOSEROUTE = 30;
    public final static int ACT_ROUTE = 31;
    public final static int ACT_LOGOUT = 32;
    public final static int ACT_CURRENT = 33;
    public final static int ACT_FINISH = 34;
    public final static int ACT_SELFDISPATCH = 35;
    public final static int ACT_TRAILERS = 36;
    public final static int ACT_SWAPTRAILER = 37;
    public final static int ACT_SCANITEM = 38;
    public final static int ACT_DOORTAG = 39;
    public final static int ACT_KEYIN = 40;
    public final static int ACT_ENTERINFO = 41;
    public final static int ACT_UNPLANNEDPICKUP = 42;
    public final static int ACT_ADDONS = 43;
    public final static int ACT_SKUALERT = 44;
    public final static int ACT_SCANON = 45;
    public final static int ACT_SCANSTOP = 46;
    public final static int ACT_RESCAN = 47;
    public final static int ACT_EVENT = 48;
    public final static int ACT_SCANROUTE = 49;
    public final static int ACT_BEGINHOOK = 50;
    public final static int ACT_ENDHOOK = 51;
    public final static int ACT_BEGINDROP = 52;
    public final static int ACT_ENDDROP = 53;
    public final static int ACT_PRINT = 54;
    public final static int ACT_NFC = 55;
    public final static int ACT_RESET = 56;
    public final static int ACT_PICKUP = 57;
    public final static int ACT_UNARRIVE = 58;
    public final static int ACT_REDO = 59;
    public final static int ACT_EMAIL = 60;
    public final static int ACT_DELIVER = 61;
    public final static int ACT_STATUSNOTE = 62;

    public final static int ACT_START = 0;
    /**
     * Static, so it is a single value shared by all VAction instances rather than kept per row.
     */
    public static int CurActId = ACT_START;

    public final static int ACT_STATE_NOTDONE=0;
    public final static int ACT_STATE_DONE=1;


    public final static String Param_RefType = "reftype";
    public final static String Param_ScanContent = "contents";
    public final static String Param_ScanFormat = "format";
    public final static String Param_ScanCodes = "scancodes";
    public final static String Param_ScanBulk = "scanbulk";
    public final static String Param_Signer = "signer";
    public final static String Param_Comments = "comments";
    public final static String Param_FilePath = "filepath";

    /**
     * Prefix that setTime puts before the formatted time; it must be set before setTime runs, or
     * its null value is concatenated into the text.
     */
    public static String ActionCompletion;
    public static Date curBeginTime;

    public int id;
    /**
     * Label id, which can differ from id: getName and enabled() look at shownid for the arrive
     * row, so that row can act as the ACT_UNARRIVE or ACT_REDO entry.
     */
    public int shownid;
    public Class cmd;
    /**
     * ACT_STATE_NOTDONE or ACT_STATE_DONE; drives both getIcon and the enabled checks.
     */
    public int state;
    public String txt = "";
    /**
     * Recomputed by enabled() for the forms, signature and COD rows, so the value given to a
     * constructor can be replaced later.
     */
    public boolean required;

    public int retcode;

    /**
     * Every constructor sets shownid equal to id and starts in the not-done state; required is
     * true unless a constructor is passed a value for it.
     */
    public VAction(int iId)
    {
        id = iId;
        shownid=iId;
        cmd = null;
        state = 0;
        required=true;
    }

    public VAction(int iId, Class iCmd)
    {
        id = iId;
        shownid = iId;
        cmd = iCmd;
        state = 0;
        required=true;
    }

    public VAction(int iId, Class iCmd, boolean iRequired)
    {
        id = iId;
        shownid = iId;
        cmd = iCmd;
        required = iRequired;
        state = 0;
    }

    public VAction(int iId, boolean iRequired)
    {
        id = iId;
        shownid = iId;
        cmd = null;
        state = 0;
        required=iRequired;
    }

    /**
     * Done takes priority over required, so a required row that is finished shows the done icon.
     */
    public synchronized int getIcon()
    {
        int icon = R.drawable.m4state_none;
        if (state == ACT_STATE_DONE)
            icon = R.drawable.m4state_done;
        else if (required)
            icon = R.drawable.m4state_required;
        return icon;
    }

    public synchronized void setTxt(String iTxt)
    {
        txt = iTxt;
    }

    /**
     * The id parameter shadows the field. Only the scan-item row with M4Flag.isFlash() and the
     * end-loading or end-unloading rows replace txt. The end rows do so once the stop has an
     * end-loaded time, giving act_duration, the minutes from getLoadDuration (say 12), then
     * stop_min. Any other id returns the txt already stored.
     */
    public synchronized String getTxt(Context ctx, int id, VStop curStop)
    {
        if (M4Flag.isFlash() && id == ACT_SCANITEM){
            // An empty string clears any earlier text when the stop needs no print labels.
            txt = curStop.stop.requirePrintLabels() ? ctx.getString(R.string.fxo_print_alert):"";
        }
        if (curStop.stop.hasEndLoaded() && (id == ACT_ENDLOADING || id == ACT_ENDUNLOADING)) {
            txt = ctx.getString(R.string.act_duration) + " " + curStop.stop.getLoadDuration() + " "
                    + ctx.getString(R.string.stop_min);
        }
        return txt;
    }

    /**
     * The id parameter shadows the field. Each branch may set a special label, and a null name
     * falls back to ACT_NAMES[id]. The trailer rule runs after the fallback, so it overrides
     * whatever name was chosen for hook or drop.
     */
    public synchronized String getName(Context ctx, int id)
    {
        String name = null;
        if (id == ACT_ARRIVE)
        {
            // Uses shownid rather than id, so an arrive row can carry the unarrive or redo label.
            name = ctx.getString(ACT_NAMES[shownid]);
        }
        else if (id == ACT_SETSTATUS && VStop.isFXO()){
            name = ctx.getString(R.string.flash_setstatus);
        }
        else if (id == ACT_SCANITEM)
        {
            String newLabel = VLabel.getLabel("item", "item");
            if(newLabel != null){
                // Makes a plural by appending "s", so a label "box" reads as the scan string
                // followed by "boxs". If VLabel returns null, the default name is used.
                name = ctx.getString(R.string.act_scan) + " " + newLabel + "s";
                if(M4Flag.isFlash())
                    name = newLabel + "s";
            }
        }
        else if (id == ACT_FORMS)
        {
            if (M4Flag.isLW())
                name = ctx.getString(R.string.lw_act_forms);
            else
                name = ctx.getString(R.string.item_services);
        }
        else if (id == ACT_SIGNATURE)
        {
            if (!M4Flag.isJoerns() && VStop.curStop != null && VStop.curStop.stop != null &&
                    VRetCode.isStopOK(VStop.curStop.stop.getStatus())) {
                // When the stop's status passes VRetCode.isStopOK and M4Flag.isJoerns() is false,
                // the signature row shows the picture label.
                name = ctx.getString(ACT_NAMES[ACT_PICTURE]);
            }
        }
        else if (id == ACT_STATUSNOTE)
        {
            if (M4Flag.isJSL())
                name = ctx.getString(R.string.jsl_act_dropoff);
        }
        if (name == null)
            name = ctx.getString(ACT_NAMES[id]);

        if (id == ACT_HOOKTRAILER || id == ACT_DROPTRAILER) {
            if (M4Flag.isTSC()) {
                name = ctx.getString(R.string.act_confirm);
            } else if (M4Flag.isLW()) {
                if (id == ACT_HOOKTRAILER) {
                    name = ctx.getString(R.string.act_hook_lw);
                } else {
                    name = ctx.getString(R.string.act_drop_lw);
                }
            }
        }

        return name;
    }

    public synchronized void setTime(Date t)
    {

        // The time is formatted by M4Util.toTime from the date's epoch milliseconds; the result
        // overwrites any earlier txt.
        txt = ActionCompletion + " " + M4Util.toTime(t.getTime());
    }

    /**
     * Starts enabled and disables only on the cases below; with no current stop, or no stop behind
     * it, every row is enabled. The forms, signature and COD checks also rewrite required, and the
     * requireSignatureJRN path rewrites state, so calling this changes the row's own fields.
     */
    public synchronized boolean enabled()
    {
        boolean bStatus=true;

        if (VStop.curStop != null && VStop.curStop.stop != null) {
            // stop types 1, 2, 7 and 8 go through the status checks below
            if (VStop.curStop.stop.istoptype != 1 &&
                    VStop.curStop.stop.istoptype != 2 &&
                    VStop.curStop.stop.istoptype != 7 &&
                    VStop.curStop.stop.istoptype != 8) {
                // Once the stop has an arrival time, the swap-trailer row is locked whatever its
                // state.
                if(id == ACT_SWAPTRAILER && VStop.curStop.stop.tArrive > 0) {
                    bStatus = false;
                }
                else {
                    if (state == ACT_STATE_NOTDONE)
                        bStatus= true;
                    else {
                        bStatus=false;
                    }

                    // In sequence mode a row that is not done is enabled only at a drop stop or
                    // when the previous stop is finished.
                    if(bStatus && M4Flag.processInSequence()){
                        bStatus = VStop.curStop.stop.isDrop() || VStop.curStop.previousStopCompleted();
                    }
                }
            }
            // cancelled stop should not be able to click any action
            else if (VStop.curStop.isCancelled()){
                bStatus=false;
            }
            else if(!VStop.curStop.hasCompleted() && id == ACT_ARRIVE && state == ACT_STATE_DONE){
                bStatus = false;
                if(M4Flag.showUnarrive() &&
                        shownid == ACT_UNARRIVE){
                    bStatus = true;
                }
                else if(M4Flag.showRedo() && shownid == ACT_REDO){
                    bStatus = true;
                }
            }
            else if (VStop.curStop.hasCompleted()) {
                if (M4Flag.isFlash()){
                    if(id == ACT_ARRIVE){
                        // The arrive row stays enabled after completion only when it is shown
                        // under a different label; every other row is locked.
                        bStatus = shownid != ACT_ARRIVE;
                    }
                    else{
                        bStatus = false;
                    }
                }
                else if (M4Flag.showUnarrive()){
                    // Rows other than arrive keep the initial true here.
                    if(id == ACT_ARRIVE){
                        bStatus = shownid != ACT_ARRIVE;
                    }
                }
                else{
                    // Without either flag, a finished stop locks every row in sequence mode and
                    // leaves every row open otherwise.
                    if (M4Flag.processInSequence()) {
                        bStatus = false;
                    }
                    else{
                        bStatus = true;
                    }
                }
            }
            else {
                // Stop is in progress: the forms, signature and COD rows re-derive required from
                // the current stop status before the result is returned.
                if (id == ACT_FORMS){
                    this.required=requireForms();
                } else if (id == ACT_SIGNATURE){
                    this.required=requireSignature();
                }else if (id == ACT_COD){
                    this.required=requireCOD();
                } else if(id == ACT_SCANITEM && state == ACT_STATE_DONE) {
                    // uncheck COMPLETE status scanitems
                    if( VStop.curStop.stop.isStaticRun() &&
                        VStop.curStop.stop.getStatus() > M4RetCode.RCT_ICODE_OK &&
                        VStop.curStop.stop.getStatus() != M4RetCode.RCT_ICODE_IE) {
                        bStatus = false;
                    }
                } else if(id == ACT_PICKUP) {
                    // Pickup can be done once; after that it stays locked.
                    bStatus = state == ACT_STATE_NOTDONE;
                }
            }
        }
        return bStatus;
    }

    /**
     * Starts from M4Flag.requireSignature for the stop type and reason text, then lets the later
     * branches replace that answer.
     */
    private synchronized boolean requireSignature()
    {
        boolean bStatus = false;
        if (VStop.curStop != null) {
            int iCode = VStop.curStop.stop.getStatus();
            // Negative status codes are clamped to 0 so they can index RetCodeText.
            if (iCode < 0) iCode = 0;
            String reason = null;
            // A code past the end of RetCodeText leaves reason null instead of throwing.
            if (M4RetCode.RetCodeText != null && iCode < M4RetCode.RetCodeText.size()) {
                String lreason = M4RetCode.RetCodeText.elementAt(iCode);
                if (lreason != null) reason = lreason.toUpperCase();
            }
            bStatus = M4Flag.requireSignature(VStop.curStop.stop.istoptype, reason);
            boolean isFXO = VStop.isFXO();
            // The FlashDefs answer replaces the flag-based one outright; the remaining branches
            // apply only when VStop.isFXO() is false.
            if(isFXO)
                bStatus = FlashDefs.signatureRequired(VStop.curStop.stop);    // signature required from retcode file
            else if(bStatus && isFXO && iCode == M4RetCode.RCT_ICODE_BA)
                bStatus = false;
            else if(M4Flag.isRosenau())
                bStatus = requireForms();

            else if(M4Flag.isJoerns())
                bStatus = requireSignatureJRN();
        }
        return bStatus;
    }

    /**
     * Reads status and signed state from the ticket chosen in SelectListTickets rather than from
     * the stop itself. A null reason means the signature is not required.
     */
    private synchronized boolean requireSignatureJRN() {

        boolean required = false;
        M4Stop lstop = SelectListTickets.getSelectedTicket(VStop.curStop);
        int iCode = lstop.getStatus();
        if (iCode < 0) iCode = 0;
        String reason = null;
        if (M4RetCode.RetCodeText != null && iCode < M4RetCode.RetCodeText.size()) {
            String lreason = M4RetCode.RetCodeText.elementAt(iCode);
            if (lreason != null) reason = lreason.toUpperCase();
        }
        if (reason != null) {
            required = M4Flag.requireSignature(lstop.istoptype, reason);
        }

        // Side effect: the row is marked done exactly when the selected ticket already has a
        // signature.
        this.state = lstop.hasSigned() ? ACT_STATE_DONE : ACT_STATE_NOTDONE;

        return required;
    }

    /**
     * Forms are required when the stop type needs a service and the status is at or below
     * RCT_ICODE_OK, or equals RCT_ICODE_PD or RCT_ICODE_IE.
     */
    private synchronized boolean requireForms()
    {
        boolean bStatus = false;
        if (VStop.curStop != null && VStop.curStop.stop != null)
        {
            int iCode = VStop.curStop.stop.getStatus();
            if(M4Flag.requireService(VStop.curStop.stop.istoptype) &&
                    (iCode <= M4RetCode.RCT_ICODE_OK || iCode == M4RetCode.RCT_ICODE_PD ||
                            iCode == M4RetCode.RCT_ICODE_IE)){
                bStatus = true;
            }
            else {
                bStatus = false;
            }
        }
        // When M4Flag.isLW() is true, forms are always required regardless of the status check.
        return bStatus || M4Flag.isLW();
    }

    /**
     * COD is required only when isCompleted(21) holds for the stop and its status is at or below
     * RCT_ICODE_OK.
     */
    private synchronized boolean requireCOD()
    {
        boolean bStatus = false;

        if (VStop.curStop != null) {
            int iCode = VStop.curStop.stop.getStatus();
            if (VStop.curStop.stop.isCompleted(21)) {
                if (iCode <= M4RetCode.RCT_ICODE_OK)
                    bStatus = true;
            }
        }

        return bStatus;
    }

    // This is required in equals and contains;
    @Override
    public synchronized boolean equals(Object o)
    {
        // Only id is compared, so a list's contains or indexOf matches a row even when its
        // shownid, state or text differ.
        VAction iact = (VAction) o;
        boolean isEqual=false;
        if (iact != null && this.id == iact.id)
            isEqual =true;
        return isEqual;
    }


};
