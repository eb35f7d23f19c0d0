/*
 * Lists the scan objects of the current stop group, takes barcode scans or keyed codes, marks
 * pickups as scanned on and deliveries as scanned off, and can add an unknown code as a new
 * package on the group's goto stop. It then collects delivery and pickup signatures, arrives the
 * whole group on its first scan and departs it at the end. init builds the group's serial list,
 * curGStop and scanObjects, and the icon grid sends taps to toScan, popKeyin, sign or
 * processDepart. Scanner and signature results return through onActivityResult by request code,
 * and scans are matched in scanned(). _scancode carries the current code from input to scanned()
 * and toAdd(), and finish() does nothing until okToFinish is set.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.CssScanManager;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.managers.TBDefs;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.util.M4Util;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CssScanStopList extends ListActivity {
    /**
     * Icon bar of actions; invalidateViews on it re-runs the adapter's getView, which recomputes
     * which icons are enabled from the current stop and signature state.
     */
    private GridView grid;
    /**
     * Serial numbers of every non-null stop in the current group, filled by init; getStop only
     * resolves ids found here, so it stays null when there is no current stop.
     */
    private List<String> lstCurStopIds=null;
    /**
     * Backing list of every scan object shown for the group; it is created lazily and set back to
     * null when its last element is removed, so readers test for null rather than emptiness.
     */
    private List<CssScanObjectManager> scanObjects=null;
    /**
     * Serial numbers of stops that have had at least one scan registered; the first registration
     * of a not-yet-arrived stop arrives the whole group.
     */
    private List<String> lstScannedStopIds=null;
    /**
     * Stop that receives added packages, chosen in init; it is static so the static reqNewOrders
     * can dispatch against it.
     */
    private static M4Stop curGStop = null;
    /**
     * Code currently being processed, set from the scanner result or the key-in field before
     * scanned() or toAdd() reads it.
     */
    private String _scancode;
    /**
     * Gate for finish(); each path that means to close the screen sets it to true just before
     * calling finish().
     */
    private boolean okToFinish;
    /**
     * Adapter over the currently filtered rows; null when no row is shown, and getModel positions
     * refer to this list, not to scanObjects.
     */
    private RowAdapter adp;
    /**
     * Set by popKeyin; when true, a newline in the key-in field is treated as the end of a
     * hardware scan.
     */
    private boolean hasScanner;
    private EditText mEdit1;
    private CheckBox mShowCheckBox;
    /**
     * Display name for an item, taken from a VLabel override or else the string resource.
     */
    private String label_item;
    private String label_itemscancode;
    /**
     * Set while a "sign for all deliveries" prompt is pending, so the scan and key-in paths do not
     * reopen input over the dialog; cleared by either dialog button.
     */
    private boolean askedForDelSign = false;
    /**
     * Pickup counterpart of askedForDelSign, managed the same way by popSignForPickups.
     */
    private boolean askedForPuSign = false;
    /**
     * Positive button of the key-in dialog; the text watcher enables it only while the field holds
     * a non-blank code.
     */
    private Button dialogOk;
    /**
     * Static tap counter for the debug image; nothing in this class resets it, so after the third
     * tap every further tap shows the debug data.
     */
    private static int dbgCount;
    /**
     * New packages collected by the latest hasAllScanned call; reqNewOrders sends one
     * self-dispatch per code in it and then clears it.
     */
    private static List<CssScanObjectManager> lstNewScanned;

    /**
     * Resolves labels with VLabel overrides taking precedence over string resources, builds the
     * model, warns if no scanner is available, then sets up the icon grid, the show-all checkbox
     * and the debug tap handler.
     */
    @Override
    public synchronized void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.scanon);
        TextView txt = (TextView) findViewById(R.id.TextView01);
        String lbl = VLabel.getLabel("item", "item");
        if (lbl != null)
            label_item = lbl;
        else
            label_item = getString(R.string.item_viewitem);
        label_itemscancode = getString(R.string.item_scancode);
        lbl = VLabel.getLabel("item", "scancode");
        if (lbl != null)
            label_itemscancode = lbl;
        // The title starts as "Items", is replaced by the resource string and finally by a VLabel
        // override when one exists.
        String title = "Items";
        lbl = getString(R.string.item_title);
        if (lbl != null)
            title = lbl;
        lbl = VLabel.getLabel("stop", "items");
        if (lbl != null)
            title = lbl;
        txt.setText(title);
        // Registers this screen as the current activity for VStop; onRestart does the same again
        // when the screen comes back.
        VStop.curActivity = this;

        // Must run before anything reads lstCurStopIds, curGStop or scanObjects, which are all
        // built here.
        init();
        //check scanner needed!
        boolean hasscanner = VApplication.isScannerInsalled(this);
        // The dialog only warns and does not block; scanning still tries the external intent and
        // shows a toast if it cannot start.
        if (!hasscanner && !M4Flag.useScandit() && !M4Flag.useMLKitForScanning()) {
            new AlertDialog.Builder(this)
                    .setTitle("No Scanner")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Please install Barcode Scanner + Simple app")
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, null)
                    .show();
        }
        // Action ids for the icon bar; ids, texts and icons are parallel arrays read by the same
        // index, so all three must stay the same length and order, and the ids are the cases
        // switched on in the click handler.
        int[] ids = {40, //Data Entry
                19, //Scan item
                66,
                65,
                22
        };

        String[] texts = {getString(R.string.act_keyin),
                getString(R.string.act_scanbarcode),
                getString(R.string.act_dsignature), //Obtain Signature
                getString(R.string.act_psignature),
                getString(R.string.btn_depart)
        };
        int[] icons = {R.drawable.m4keyin,
                R.drawable.m4barcode,
                R.drawable.m4moditem,
                R.drawable.m4moditem,
                R.drawable.m4process
        };
        List<ImageIconModel> models = new ArrayList<ImageIconModel>();
        for (int i = 0; i < ids.length; ++i)
            models.add(new ImageIconModel(ids[i], texts[i], icons[i], null));
        grid = (GridView) findViewById(R.id.GridView01);
        // One column per icon keeps the whole action bar on a single row.
        grid.setNumColumns(models.size());
        ImageIconAdapter iconAdapter = new ImageIconAdapter(this, models) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageIconHolder holder;
                // A new cell gets its holder and a click listener once; recycled cells only get
                // their position tag refreshed, so the listener always reads the position
                // currently bound.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                    holder = new ImageIconHolder(convertView);
                    convertView.setTag(holder);
                    holder.mIcon.setTag(Integer.valueOf(position));
                    holder.mIcon.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int pos = (Integer) v.getTag();
                            ImageIconModel model = getItem(pos);
                            // Ids 66 and 65 open the delivery (type 1) and pickup (type 2)
                            // signature flows; the same numbers are the request codes their
                            // results return with.
                            switch (model.id) {
                                case 19://ScanItem
                                    toScan();
                                    break;
                                case 22://Depart
                                    processDepart();
                                    break;
                                case 40://DataEntry
                                    popKeyin();
                                    break;
                                case 66:
                                    sign(1);
                                    break;
                                case 65:
                                    sign(2);
                                    break;
                            }
                        }
                    });
                } else {
                    holder = (ImageIconHolder) convertView.getTag();
                    holder.mIcon.setTag(Integer.valueOf(position));
                }
                ImageIconModel model = getItem(position);
                // Base rule: an icon is usable only when a current stop exists, it is not
                // completed, and either no stop is active, this stop is the active one, or it has
                // arrived or temp-arrived.
                boolean enabled = false;
                if (VStop.getCurStop() != null &&
                        !VStop.getCurStop().hasCompleted() &&
                        (VStop.getActiveStop() == null || VStop.getCurStop().equals(VStop.getActiveStop()) || VStop.getCurM4Stop().hasTempArrived() || VStop.getCurM4Stop().hasArrived()))
                    enabled = true;
                // Each icon narrows the base rule: Depart needs an arrival, and a signature icon
                // needs at least one scanned object of its type and no saved signature time; for
                // example two scanned deliveries with no delivery signature time enable delivery
                // signing, and after signing the saved time disables it.
                switch (model.id) {
                    case 22:
                        enabled = (enabled && (VStop.getCurStop().hasArrived() || VStop.getCurM4Stop().hasTempArrived()));
                        break;
                    case 66:
                        String delSigEndTime = TBDefs.get().getDelSigTime(VStop.getCurM4Stop().serialno);
                        enabled = (enabled && TBDefs.get().getScannedCount(1) > 0 && delSigEndTime == null);
                        break;
                    case 65:
                        String puSigEndTime = TBDefs.get().getPuSigTime(VStop.getCurM4Stop().serialno);
                        enabled = (enabled && TBDefs.get().getScannedCount(2) > 0 && puSigEndTime == null);
                        break;
                }
                holder.mTxt.setText(model.txt);
                holder.mIcon.setBackgroundResource(model.icon);
                holder.mTxt.setEnabled(enabled);
                holder.mIcon.setEnabled(enabled);
                return convertView;
            }

        };
        grid.setAdapter(iconAdapter);
        // Shows the help logo in the header image.
        HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
        mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        // Any change of the show-all checkbox rebuilds the list with or without already scanned
        // rows.
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshList();
            }
        });
        // If the layout leaves the checkbox unchecked, this change fires the listener and
        // refreshList starts the screen with all rows shown.
        mShowCheckBox.setChecked(true);
        // Tapping the debug image three times shows the scan data
        ImageView dbgImg = (ImageView) findViewById(R.id.img_dbg);
        if (dbgImg != null) {
            dbgImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ++dbgCount;
                    if (dbgCount >= 3) {
                        dbgData();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the visible rows when returning from another screen, such as item detail, and
     * re-registers this activity with VStop.
     */
    @Override
    public synchronized void onRestart() {
        super.onRestart();
        refreshList();
        VStop.curActivity = this;
    }

    /**
     * Dispatches results by request code: 16 is the general signature, 19 the scanner, 66 the
     * delivery signature and 65 the pickup signature; non-OK results and null intents are ignored.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 16:
                // A general signature saves the file when a path came back, records the signer,
                // completes action 16 and then departs the group and closes through doneSign.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String signer = intent.getStringExtra("signer");
                        String fn = intent.getStringExtra("filepath");
                        if (fn != null)
                            VMediaManger.saveSignature(fn, signer);
                        VStop.getCurM4Stop().setSigner(signer, fn);
                        VStop.getCurStop().completeAction(16);
                        doneSign();
                        okToFinish = true;
                        VActionManager.CurActId = 3;
                        finish();
                    }
                }
                break;
            case 19:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String s = intent.getStringExtra("SCAN_RESULT");
                        if (s != null) {
                            // The scan-all code is checked before ordinary codes, so it is never
                            // treated as an item code.
                            if (ScanAll.IsValid(s)) {
                                scanAll();
                            } else if (isValid(s)) {
                                // Codes are trimmed and upper-cased so they match the stored codes
                                // in scanned().
                                _scancode = s.trim().toUpperCase();
                                // An unmatched code that exists elsewhere just reopens the
                                // scanner, while an unknown code is offered as a new package; a
                                // matched code reopens the scanner unless scanned() has just
                                // raised a sign-for-all prompt.
                                if (!scanned("S"))
                                    if (CssScanObjectManager.Exist(_scancode))
                                        toScan();
                                    else
                                        popNewScan(true);
                                else {
                                    if (askedForDelSign == false && askedForPuSign == false) {
                                        toScan();
                                    }
                                }
                            } else {
                                // Blank scans are announced and the scanner is reopened at once.
                                echoInvalidScancode();
                                toScan();
                            }
                        }
                    }
                }
                break;
            case 66: {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String signer = intent.getStringExtra("signer");
                        String fn = intent.getStringExtra("filepath");
                        if (fn != null)
                            VMediaManger.saveSignature(fn, signer);
                        // Records the delivery signer, then saves a record of every group serial
                        // plus the time; for stops A1 and A2 at time t the saved text is
                        // "A1,A2,-t^".
                        TBDefs.get().setSigner(1, signer, fn);
                        Date date = new Date();
                        String t = TBDefs.getTime(date);
                        String delSig = "";
                        for (M4Stop st : VStop.getCurStop().listStops()) {
                            delSig += st.serialno + ",";
                        }
                        TBDefs.SaveDelSig(delSig + "-" + t + "^");
                        VStop.getCurStop().completeAction(66);
                        // When the group has no pickups scanned or waiting, signing deliveries
                        // finishes the signature work and the current action becomes 3.
                        if (getUnscannedCount(2) <= 0 && getScannedCount(2) <= 0)
                            VActionManager.CurActId = 3;
                        // Redraws the icons so the delivery signature icon disables now that a
                        // signature time exists.
                        if (grid != null)
                            grid.invalidateViews();
                    }
                }
            }
            break;
            case 65: {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String signer = intent.getStringExtra("signer");
                        String fn = intent.getStringExtra("filepath");
                        if (fn != null)
                            VMediaManger.saveSignature(fn, signer);
                        // Pickup counterpart of the delivery case: records signer type 2 and saves
                        // the serial list with the time through SavePuSig.
                        TBDefs.get().setSigner(2, signer, fn);
                        Date date = new Date();
                        String t = TBDefs.getTime(date);
                        String puSig = "";
                        for (M4Stop st : VStop.getCurStop().listStops()) {
                            puSig += st.serialno + ",";
                        }
                        TBDefs.SavePuSig(puSig + "-" + t + "^");
                        VStop.getCurStop().completeAction(65);
                        // Mirrors the delivery rule: with no deliveries scanned or waiting, the
                        // current action becomes 3.
                        if (getUnscannedCount(1) <= 0 && getScannedCount(1) <= 0)
                            VActionManager.CurActId = 3;
                        if (grid != null)
                            grid.invalidateViews();
                    }
                }
            }
            break;
        }

    }

    /**
     * The base class calls finish(), which stays blocked unless okToFinish is already set, so the
     * checks below decide whether the screen really closes; scan objects are saved first either
     * way.
     */
    @Override
    public synchronized void onBackPressed() {
        super.onBackPressed();
        CssScanObjectManager.TBUpdate(scanObjects);
        okToFinish = false;
        // On a live stop with nothing scanned and no added codes, the driver is asked to undo the
        // arrival; with unscanned items left, they are asked to keep scanning; otherwise the
        // screen closes.
        if (isLive()) {
            if (getScannedCount(2) <= 0 && getScannedCount(1) <= 0 && curGStop.getAddedScanCodes() == null)
                popUnarriveAll();
            else if (!hasAllScanned())
                popNotScanned();
            else {
                okToFinish = true;
                finish();
            }
        } else {
            okToFinish = true;
            finish();
        }
    }

    /**
     * Every close of this screen goes through here, so dialogs that are still pending can keep it
     * open until a path sets okToFinish.
     */
    @Override
    public synchronized void finish() {
        if (okToFinish)
            super.finish();
    }

    /**
     * Rebuilds the group model from VStop: collects the serials, picks the goto stop, loads the
     * scan objects and installs an unfiltered, sorted adapter; nothing is loaded when there is no
     * current stop.
     */
    public synchronized void init() {
        curGStop = null;
        VStop curStop = VStop.getCurStop();
        if (curStop != null) {
            List<M4Stop> lstStop = curStop.listStops();
            if (lstStop != null) {
                lstCurStopIds = new ArrayList<String>();
                for (M4Stop stop : lstStop) {
                    if (stop != null) {
                        // The loop overwrites curGStop, so when several goto stops exist the last
                        // one in the list is used.
                        if (stop.isGoto())
                            curGStop = stop;
                        lstCurStopIds.add(stop.serialno);
                    }
                }
            }
            // Without a goto stop in the list, initGStop searches the group for a stop that
            // carries added codes.
            if (curGStop == null)
                initGStop();
            initObjects();
            // No adapter is set when the group has no scan objects; refreshList applies the
            // checkbox filter later.
            if (scanObjects != null && scanObjects.size() > 0) {
                Collections.sort(scanObjects);
                adp = new RowAdapter(scanObjects);
                setListAdapter(adp);
                ListView view = getListView();
                view.setSelectionFromTop(0, 0);
                view.setScrollingCacheEnabled(false);
            }
        }
    }

    /**
     * A stop is live between its arrival (real or temporary) and its departure; only then can rows
     * be unscanned or the arrival undone on back.
     */
    private synchronized boolean isLive() {
        M4Stop curStop = VStop.getCurM4Stop();
        return (curStop != null && (curStop.hasArrived() || curStop.hasTempArrived()) && !curStop.hasDeparted());
    }

    /**
     * Picks the first group stop holding the "AddedStopScanCode" key and falls back to the current
     * stop, so curGStop is non-null whenever a current M4 stop exists.
     */
    private synchronized void initGStop() {
        if (lstCurStopIds == null)
            return;
        for (String id : lstCurStopIds) {
            M4Stop stop = CssScanManager.get().getStop(id);
            if (stop != null && stop.hasKey("AddedStopScanCode")) {
                curGStop = stop;
                break;
            }
        }
        if (curGStop == null) {
            curGStop = VStop.getCurM4Stop();
        }
    }

    /**
     * Builds one scan object per group stop with a single scan code, reusing the stored object
     * when search finds one, then appends stored objects for the goto stop's added codes.
     */
    private synchronized void initObjects() {
        scanObjects = null;
        if (lstCurStopIds == null)
            return;
        for (String id : lstCurStopIds) {
            M4Stop stop = CssScanManager.get().getStop(id);
            String scancode = stop.getScanCode();
            // Stops without a code, or with several comma-separated codes, get no row.
            if (scancode == null || scancode.contains(","))
                continue;
            CssScanObjectManager obj =
                    CssScanObjectManager.search(stop.serialno, scancode);
            if (obj == null)
                obj = new CssScanObjectManager(stop.istoptype, stop.serialno, scancode);
            // For departed stops the state is rebuilt from the stop result and saved: an OK status
            // marks pickups on, deliveries off and goto stops as new packages, and any other
            // status marks the object as not scanned.
            if (stop.hasDeparted()) {
                if (stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                    if (stop.isPickup())
                        obj.scanOn();
                    else if (stop.isDelivery())
                        obj.scanOff();
                    else if (stop.isGoto()) {
                        obj.setNewPackage();
                    }
                } else
                    obj.setNoScan();
                CssScanObjectManager.Update(obj);
            }
            addScanObjects(obj);
        }
        if (curGStop != null) {
            List<String> scancodes = curGStop.getAddedScanCodes();
            if (scancodes != null) {
                // Added codes without a stored object are skipped, so only packages that were
                // saved through Update reappear.
                for (String s : scancodes) {
                    CssScanObjectManager obj = CssScanObjectManager.search(curGStop.serialno, s);
                    if (obj != null)
                        addScanObjects(obj);
                }
            }
        }
    }

    /**
     * Records a stop serial at most once, creating the list on first use.
     */
    private synchronized void addScanStops(M4Stop stop) {
        if (lstScannedStopIds == null)
            lstScannedStopIds = new ArrayList<String>();
        if (lstScannedStopIds.indexOf(stop.serialno) < 0)
            lstScannedStopIds.add(stop.serialno);
    }

    /**
     * Registers the object's stop as scanned once; the first registration of a stop that has
     * neither arrived nor temp-arrived arrives the whole group through arriveAll.
     */
    private synchronized void addScannedStopId(CssScanObjectManager obj) {
        M4Stop stop = getStop(obj);
        if (stop == null)
            return;
        if (lstScannedStopIds == null)
            lstScannedStopIds = new ArrayList<String>();
        if (lstScannedStopIds.contains(stop.serialno))
            return;
        lstScannedStopIds.add(stop.serialno);
        if (!stop.hasArrived() && stop.hasTempArrived() == false) {
            arriveAll();
        }
    }

    /**
     * The stop is always reset to unscanned, but its serial is only dropped when it was recorded
     * and is not a goto stop; an emptied list goes back to null to match lazy creation.
     */
    private synchronized void removeScannedStopId(CssScanObjectManager obj) {
        M4Stop stop = getStop(obj);
        if (stop == null)
            return;
        setStopUnScanned(stop);
        if (lstScannedStopIds == null)
            return;
        if (!lstScannedStopIds.contains(stop.serialno) || stop.isGoto())
            return;
        lstScannedStopIds.remove(stop.serialno);
        if (lstScannedStopIds.size() == 0)
            lstScannedStopIds = null;
    }

    /**
     * Adds one object unless an equal one is already present; null objects are ignored.
     */
    private synchronized void addScanObjects(CssScanObjectManager obj) {
        if (obj == null)
            return;
        if (scanObjects == null)
            scanObjects = new ArrayList<CssScanObjectManager>();
        if (scanObjects.indexOf(obj) < 0)
            scanObjects.add(obj);
    }

    /**
     * Appends a whole list without checking for duplicates.
     */
    private synchronized void addScanObjects(List<CssScanObjectManager> lst) {
        if (lst == null)
            return;
        if (scanObjects == null)
            scanObjects = new ArrayList<CssScanObjectManager>();
        scanObjects.addAll(lst);
    }

    /**
     * Removes the first equal object and resets the list to null when it becomes empty.
     */
    private synchronized void removeScanObjects(CssScanObjectManager obj) {
        if (obj == null)
            return;
        if (scanObjects != null) {
            int i = scanObjects.indexOf(obj);
            if (i >= 0) {
                scanObjects.remove(i);
                if (scanObjects.size() == 0)
                    scanObjects = null;
            }
        }
    }

    // Shows all objects, or only the unscanned ones when the checkbox is cleared
    private synchronized void refreshList() {
        // A new adapter is built on each call; when the filtered list is empty, the adapter stays
        // null and the list is cleared.
        adp = null;
        if (scanObjects != null && mShowCheckBox != null) {
            List<CssScanObjectManager> lst = new ArrayList<CssScanObjectManager>();
            for (CssScanObjectManager obj : scanObjects) {
                if (mShowCheckBox.isChecked()) {
                    lst.add(obj);
                } else if (obj.isScanOff() == false && obj.isScanOn() == false && obj.isNewPackage() == false && obj.isNewPackageRequested() == false) {
                    lst.add(obj);
                }
            }
            Collections.sort(lst);
            if (lst.size() > 0) {
                adp = new RowAdapter(lst);
            }
        }
        setListAdapter(adp);
    }

    //Click to scan

    private synchronized void toScan() {
        Intent intent = null;
        if (M4Flag.useScandit())
            intent = new Intent(CssScanStopList.this, ScanditScanner.class);
        else if (M4Flag.useMLKitForScanning())
            intent = new Intent(CssScanStopList.this, MLKitScanActivity.class);
        else
            intent = new Intent("com.google.zxing.client.android.SCAN");
        try {
            startActivityForResult(intent, 19);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the delivery or pickup summary from TBDefs before signing when it is longer than 10
     * characters; OK opens the signature screen with request code 66 or 65, and Cancel leaves
     * nothing started.
     */
    private void popSummaryScreen(final int stopType) {
        synchronized (this) {
            String summaryTxt = TBDefs.get().getDelTypeSummary(stopType);
            int summaryTitle = 0;
            if (summaryTxt != null && summaryTxt.length() > 10) {
                if (stopType == 1)
                    summaryTitle = R.string.p_del_summary_title;
                else if (stopType == 2)
                    summaryTitle = R.string.p_pu_summary_title;

                if (summaryTxt.length() > 4)
                    new AlertDialog.Builder(this)
                            .setTitle(summaryTitle)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(summaryTxt)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (stopType == 1)
                                        startActivityForResult(new Intent(CssScanStopList.this, Signature.class), 66);
                                    else if (stopType == 2)
                                        startActivityForResult(new Intent(CssScanStopList.this, Signature.class), 65);
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
            } else {
                // A short or missing summary goes straight to the signature screen.
                if (stopType == 1)
                    startActivityForResult(new Intent(CssScanStopList.this, Signature.class), 66);
                else if (stopType == 2)
                    startActivityForResult(new Intent(CssScanStopList.this, Signature.class), 65);
            }
        }
    }

    /**
     * Speaks and shows the "signature needed" warning for deliveries (1) or pickups (2); the
     * dialog only has an OK button.
     */
    private synchronized void popSignNeeded(final int stopType) {
        String msg = null;
        String title = null;
        if (stopType == 1) {
            msg = getString(R.string.p_del_sign_needed_voice);
            title = getString(R.string.p_del_sign_needed_title);
        } else if (stopType == 2) {
            msg = getString(R.string.p_pu_sign_needed_voice);
            title = getString(R.string.p_pu_sign_needed_title);
        }
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    /**
     * A signature counts as done when nothing of that type is scanned or a signature time exists;
     * for example three scanned deliveries without a time block departure and prompt for the
     * delivery signature first.
     */
    private synchronized void processDepart() {
        int scannedDelCount = TBDefs.get().getScannedCount(1);
        int scannedPuCount = TBDefs.get().getScannedCount(2);
        String delSigEndTime = TBDefs.get().getDelSigTime(VStop.getCurM4Stop().serialno);
        String puSigEndTime = TBDefs.get().getPuSigTime(VStop.getCurM4Stop().serialno);
        boolean delSigDone = false;
        boolean puSigDone = false;
        if (scannedDelCount <= 0 || (scannedDelCount > 0 && delSigEndTime != null)) {
            delSigDone = true;
        }
        if (scannedPuCount <= 0 || (scannedPuCount > 0 && puSigEndTime != null)) {
            puSigDone = true;
        }
        // The delivery prompt takes precedence, so at most one signature prompt appears per tap.
        if (delSigDone == false)
            popSignNeeded(1);
        else if (puSigDone == false)
            popSignNeeded(2);

        if (delSigDone == false || puSigDone == false)
            return;

        // hasAllScanned also stores the unscanned count in TBDefs and collects new packages, which
        // the departure confirmation and doneSign then read.
        if (!hasAllScanned())
            popUnScannedForDepart(TBDefs.get().getNumUnScanned());
        else {
            VStop.getCurStop().completeAction(3);
            doneSign();
        }
    }

    /**
     * General signature for the goto stop, or the current stop when there is none; the result
     * returns with request code 16.
     */
    private synchronized void toSign() {
        M4Stop stop = VStop.getCurM4Stop();
        if (curGStop != null)
            stop = curGStop;
        Signature.setSignatureStop(stop);
        startActivityForResult(new Intent(CssScanStopList.this, Signature.class), 16);
    }

    /**
     * Asks for confirmation when items of that type remain unscanned; otherwise it goes straight
     * to the summary and signature.
     */
    public synchronized void sign(final int stopType) {
        int unscannedCnt = getUnscannedCount(stopType);
        if (unscannedCnt > 0)
            popUnScanned(unscannedCnt, stopType);
        else
            toSign(stopType);
    }

    /**
     * Formats the unscanned count into the confirmation; Yes goes on to signing anyway and No
     * leaves the state unchanged.
     */
    private synchronized void popUnScanned(int unscanned, final int stopType) {
        String msg = getString(R.string.p_confirmsign_voice);
        String m = String.format(this.getString(R.string.p_confirmsign_msg), String.valueOf(unscanned));
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmsign_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(m)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toSign(stopType);
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .show();

    }

    /**
     * Confirmation before departing with unscanned items; Yes completes action 3 and departs
     * through doneSign.
     */
    private synchronized void popUnScannedForDepart(int unscanned) {
        String msg = getString(R.string.p_confirmdepart_voice);
        String m = String.format(this.getString(R.string.p_confirmdepart_msg), String.valueOf(unscanned));
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmdepart_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(m)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        VStop.getCurStop().completeAction(3);
                        doneSign();
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .show();

    }

    /**
     * Binds the signature to the goto stop, or to the current stop, before showing the summary for
     * this type.
     */
    private synchronized void toSign(int stopType) {
        M4Stop stop = VStop.getCurM4Stop();
        if (curGStop != null)
            stop = curGStop;
        Signature.setSignatureStop(stop);
        popSummaryScreen(stopType);
    }

    /**
     * Saves the scan status in TB mode, sends self-dispatch requests for the new packages
     * collected by the latest hasAllScanned, departs the group and closes the screen.
     */
    private synchronized void doneSign() {
        if (M4Flag.isTB())
            TBDefs.get().updScanStatus(VStop.getCurStop());
        if (lstNewScanned != null)
            reqNewOrders();
        departAll();
        okToFinish = true;
        finish();
    }

    //Scan press

    public synchronized boolean scanned(String type) {
        if (scanObjects == null)
            return false;
        for (CssScanObjectManager obj : scanObjects) {
            String tScancode = obj.getScancode();
            if (_scancode == null || tScancode == null || !tScancode.equals(_scancode))
                continue;
            // Registering the stop can arrive the whole group. When this scan marks the object,
            // that runs after marking, so the scanned counts arriveAll reads include this scan.
            M4Stop stop = getStop(obj);
            // True when this scan will change the object's state: an unscanned pickup or an
            // unscanned delivery that is not a new package; for such scans, registration waits
            // until after the object is marked.
            boolean marks = !obj.isNewPackage() && stop != null
                    && (stop.isPickup() ? !obj.isScanOn() : (stop.isDelivery() && !obj.isScanOff()));
            if (!marks)
                addScannedStopId(obj);
            // A new package has no further state, so a repeat scan is only announced.
            if (obj.isNewPackage()) {
                echoScannedAlready();
                return true;
            }
            if (stop != null) {
                if (!marks && !stop.hasArrived() && stop.hasTempArrived() == false)
                    arriveAll();
                if (stop.isPickup()) {
                    if (obj.isScanOn()) {
                        echoScannedAlready();
                        return true;
                    }
                    // The object is marked before the stop is registered, so arriveAll counts this
                    // pickup and sets the pickup signature action as required; the helper call
                    // also sends the "ON" status and TBUpdate saves the list.
                    obj.scanOn();
                    addScannedStopId(obj);
                    if (!stop.hasArrived() && stop.hasTempArrived() == false)
                        arriveAll();
                    setStopScanned(stop, type);
                    scanOn(obj);
                    CssScanObjectManager.TBUpdate(scanObjects);
                    if (grid != null)
                        grid.invalidateViews();
                    echoScanned();
                    // When this completes all pickups, the flag stops the caller from reopening
                    // input while the sign prompt is showing.
                    if (hasAllScannedByStopType(2)) {
                        askedForPuSign = true;
                        popSignForPickups();
                    }
                } else if (stop.isDelivery()) {
                    if (obj.isScanOff()) {
                        echoScannedAlready();
                        return true;
                    }
                    obj.scanOff();
                    addScannedStopId(obj);
                    if (!stop.hasArrived() && stop.hasTempArrived() == false)
                        arriveAll();
                    setStopScanned(stop, type);
                    scanOff(obj);
                    CssScanObjectManager.TBUpdate(scanObjects);
                    if (grid != null)
                        grid.invalidateViews();
                    echoScanned();
                    // When this completes all deliveries, the same guard applies for the delivery
                    // signature prompt.
                    if (hasAllScannedByStopType(1)) {
                        askedForDelSign = true;
                        popSignForDeliveries();
                    }
                }
            }
            return true;
        }
        return false;
    }

    // The scan-all code scans on every listed object.
    private synchronized void scanAll() {
        // Only the rows in the current adapter are marked, so with the checkbox cleared only the
        // unscanned rows shown are affected; nothing happens without an adapter.
        if (adp != null) {
            for (int i = 0; i < adp.getCount(); i++)
                scanOn(adp.getItem(i));
            adp.notifyDataSetChanged();
        }
    }

    /**
     * Marks the object locally and then sends the "ON" status for its stop id and code.
     */
    private synchronized void scanOn(CssScanObjectManager obj) {
        if (obj == null)
            return;
        obj.scanOn();
        MobilSend.ScanStatus(obj.getStopId(), null, obj.getScancode(), "ON");
    }

    /**
     * Marks the object locally and then sends the "OFF" status.
     */
    private synchronized void scanOff(CssScanObjectManager obj) {
        if (obj == null)
            return;
        obj.scanOff();
        MobilSend.ScanStatus(obj.getStopId(), null, obj.getScancode(), "OFF");
    }

    /**
     * Adds _scancode as a new package on the goto stop and does nothing without one; the object is
     * saved, the stop registered (possibly arriving the group), the code stored upper-cased and an
     * "ADD" status sent.
     */
    private synchronized void toAdd() {
        M4Stop stop = curGStop;
        if (stop == null)
            return;
        CssScanObjectManager obj = new CssScanObjectManager(stop.istoptype, stop.serialno, _scancode);
        obj.setNewPackage();
        addScanObjects(obj);
        CssScanObjectManager.Update(obj);
        if (grid != null)
            grid.invalidateViews();
        addScannedStopId(obj);
        if (_scancode != null) {
            curGStop.setAddedScanCode(_scancode.toUpperCase());
            MobilSend.ScanStatus(stop.serialno, null, _scancode.toUpperCase(), "ADD");
        }
        // Sorting and refreshing show the new row in order, and the row survives the checkbox
        // filter only when show-all is checked.
        Collections.sort(scanObjects);
        refreshList();
    }

    /**
     * Static so it can run without a screen instance; each collected code is sent once and the
     * list is then cleared, so a repeat call sends nothing.
     */
    public synchronized static void reqNewOrders() {
        if (lstNewScanned == null || curGStop == null)
            return;
        for (CssScanObjectManager o : lstNewScanned) {
            if (o == null)
                continue;
            String scancode = o.getScancode();
            if (scancode != null)
                MobilSend.SelfDispatch(curGStop, scancode);
        }
        lstNewScanned = null;
    }

    /**
     * Clears the object's scan; a new package is also removed from the goto stop's added codes and
     * from the list and reported as "DEL", and any other object is reported as "NOT".
     */
    private synchronized void unScan(CssScanObjectManager obj) {
        if (obj == null)
            return;
        obj.unScan();
        String s = "NOT";
        if (obj.isNewPackage()) {
            curGStop.removeAddedScanCode(obj.getScancode());
            if (getScannedCount(2) <= 0 && getScannedCount(1) <= 0 && curGStop.getAddedScanCodes() == null)
                popUnarriveAll();
            removeScanObjects(obj);
            s = "DEL";
        }
        CssScanObjectManager.TBUpdate(scanObjects);
        if (grid != null)
            grid.invalidateViews();
        MobilSend.ScanStatus(obj.getStopId(), null, obj.getScancode(), s);
        // When nothing remains scanned or added, the driver is offered to undo the arrival.
        if (getScannedCount(2) <= 0 && getScannedCount(1) <= 0 && curGStop.getAddedScanCodes() == null)
            popUnarriveAll();
        refreshList();
    }

    /**
     * Yes undoes the arrival of every stop in the group; No keeps the arrival.
     */
    private synchronized void popUnarriveAll() {
        String msg = getString(R.string.p_unarrive_msg);
        VSpeech.ringspeak(CssScanStopList.this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_unarrive_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        unArriveAll();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Removes the object locally and from storage; for a non-goto stop it also undoes an arrival
     * on the server and removes the stop there.
     */
    private synchronized void toRemove(CssScanObjectManager obj) {
        if (obj == null)
            return;
        M4Stop stop = obj.getStop();
        removeScanObjects(obj);
        removeScannedStopId(obj);
        CssScanObjectManager.Remove(obj);
        if (stop != null && !stop.isGoto()) {
            if (stop.hasArrived() || stop.hasTempArrived())
                MobilSend.UnArrive(stop);
            MobilSend.removeStop(stop);
        }
    }

    /**
     * Resets every group stop with an order to its pre-arrival state: local status -2, cleared
     * arrival and temp-arrival times, signer, items and scans, action 46 reset, and the server
     * notified.
     */
    private synchronized void unArriveAll() {
        List<M4Stop> lstStop = VStop.getCurStop().listStops();
        if (lstStop != null)
            for (M4Stop stop : lstStop) {
                if (stop != null && !stop.hasNoOrder()) {
                    stop.setLocalStatus(-2, true);
                    stop.tArrive = 0;
                    stop.setTime(38, "");
                    stop.putExtraData("TempArrivalTime", "");
                    stop.clearSigner();
                    stop.undoItems();
                    stop.unScan();
                    VStop.curStop.getAction(46).state = 0;
                    VStop.curStop.getAction(46).txt = "";
                    MobilSend.unArriveStop(stop.serialno);
                }
            }
        if (grid != null)
            grid.invalidateViews();
    }

    /**
     * Marks the stop with the scan type and an OK status.
     */
    private synchronized void setStopScanned(M4Stop stop, String type) {
        stop.scanned(type);
        stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
    }
    /**
     * Clears the stop's scans and sets its status to -1.
     */
    private synchronized void setStopUnScanned(M4Stop stop) {
        stop.unScan();
        stop.setStatus(-1, false);
    }

    /**
     * Stamps every group stop with one shared arrival time (time code 38), sets status -1, sends
     * Arrive, and makes the group active; the required signature actions follow the scanned
     * counts, so one scanned delivery and no pickups requires only action 66, and nothing scanned
     * requires action 16.
     */
    private synchronized void arriveAll() {
        if (lstCurStopIds == null)
            return;
        Date date = new Date();
        for (String stopId : lstCurStopIds) {
            M4Stop stop = VStop.getStopBySerialno(stopId);
            if (stop != null) {
                stop.setTime(38, date, false);
                stop.setStatus(-1, false);
                MobilSend.Arrive(stop);
            }
        }
        VStop.activeStop = VStop.getCurStop();
        VStop.getCurStop().completeAction(46);
        if (getScannedCount(1) > 0)
            VStop.getCurStop().setActionRequired(66, true);
        if (getScannedCount(2) > 0)
            VStop.getCurStop().setActionRequired(65, true);
        if (getScannedCount(1) <= 0 && getScannedCount(2) <= 0)
            VStop.getCurStop().setActionRequired(16, true);
        VStop.ActiveStop(VStop.getCurStop());
    }

    /**
     * Re-sends Arrive with the stored temp-arrival time for arrived stops, using the same stop
     * filter as departAll, then sends any pending new-order requests.
     */
    private synchronized void sendAllPendingPackets() {
        for (String stopId : lstCurStopIds) {
            M4Stop stop = VStop.getStopBySerialno(stopId);
            if (stop != null) {
                CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, stop.getScanCode());
                // A stop is skipped when its object is missing or not scanned on, unless its type
                // is 1 or 10.
                if ((obj == null || !obj.isScanOn()) &&
                        stop.istoptype != 1 &&
                        stop.istoptype != 10)
                    continue;
                if (stop.hasArrived() || stop.hasTempArrived()) {
                    String t = stop.getExtraData("TempArrivalTime", false);
                    stop.setTime(38, t, false);
                    MobilSend.Arrive(stop);
                }
            }
        }
        if (lstNewScanned != null)
            reqNewOrders();
    }

    /**
     * Departs the same stops arriveAll sent, minus those filtered below, with one shared departure
     * time (time code 39), then clears the active stop.
     */
    private synchronized void departAll() {
        if (lstCurStopIds == null)
            return;
        Date date = new Date();
        for (String stopId : lstCurStopIds) {
            M4Stop stop = VStop.getStopBySerialno(stopId);
            if (stop != null) {
                CssScanObjectManager obj = CssScanObjectManager.search(stop.serialno, stop.getScanCode());
                if ((obj == null || !obj.isScanOn()) &&
                        stop.istoptype != 1 &&
                        stop.istoptype != 10)
                    continue;
                stop.setTime(39, date, false);
                // A goto stop departs as OK when it holds added codes and as RCT_ICODE_NP
                // otherwise.
                if (stop.isGoto())
                    stop.setStatus(stop.getAddedScanCodes() != null ? M4RetCode.RCT_ICODE_OK : M4RetCode.RCT_ICODE_NP, false);
                MobilSend.Depart(stop);
            }
        }
        VStop.ClearActiveStop();
    }

    //Check all Scan pressed on list
    private synchronized boolean hasAllScanned() {
        // Also resets and refills the static lstNewScanned, and stores the unscanned count in
        // TBDefs; objects whose isPackage() is true count as unscanned, and objects outside the
        // group are ignored.
        List<CssScanObjectManager> lstUnScanned = null;
        lstNewScanned = null;
        if (scanObjects != null)
            for (CssScanObjectManager obj : scanObjects) {
                M4Stop stop = getStop(obj);
                if (stop == null || stop.serialno == null)
                    continue;
                if (obj.isPackage()) {
                    if (lstUnScanned == null)
                        lstUnScanned = new ArrayList<CssScanObjectManager>();
                    lstUnScanned.add(obj);
                } else if (obj.isNewPackage()) {
                    if (lstNewScanned == null)
                        lstNewScanned = new ArrayList<CssScanObjectManager>();
                    lstNewScanned.add(obj);
                }
            }
        int num = (lstUnScanned != null ? lstUnScanned.size() : 0);
        TBDefs.get().setNumUnScanned(num);
        return (lstUnScanned == null);
    }

    /**
     * Counts unscanned objects whose stop type equals type (1 deliveries, 2 pickups).
     */
    private synchronized int getUnscannedCount(int type) {
        int cnt = 0;
        if (scanObjects != null)
            for (CssScanObjectManager obj : scanObjects) {
                M4Stop stop = getStop(obj);
                if (stop == null || stop.serialno == null)
                    continue;
                if (stop.istoptype == type && obj.isPackage() == true)
                    cnt += 1;
            }
        return cnt;
    }

    /**
     * Counts objects of that stop type scanned on or off; added packages also count as pickups, so
     * one scanned pickup plus one added package gives 2 for type 2.
     */
    private synchronized int getScannedCount(int type) {
        int cnt = 0;
        if (scanObjects != null)
            for (CssScanObjectManager obj : scanObjects) {
                M4Stop stop = getStop(obj);
                if (stop != null && stop.serialno != null && stop.istoptype == type && (obj.isScanOn() || obj.isScanOff()))
                    cnt += 1;
                // Added packages count as pickups
                if (type == 2 && obj.isNewPackage())
                    cnt += 1;
            }
        return cnt;
    }

    /**
     * True when no unscanned object of that type remains, including when the group has none of
     * that type at all.
     */
    private synchronized boolean hasAllScannedByStopType(int type) {
        List<CssScanObjectManager> lstUnScanned = null;
        if (scanObjects != null)
            for (CssScanObjectManager obj : scanObjects) {
                M4Stop stop = getStop(obj);
                if (stop == null || stop.serialno == null)
                    continue;
                if (stop.istoptype != type)
                    continue;
                if (obj.isPackage()) {
                    if (lstUnScanned == null)
                        lstUnScanned = new ArrayList<CssScanObjectManager>();
                    lstUnScanned.add(obj);
                }
            }
        return (lstUnScanned == null);
    }

    /**
     * Only non-blank text is a usable code.
     */
    private synchronized boolean isValid(String scan) {
        return (scan != null && scan.trim().length() > 0);
    }

    /**
     * Shows a one-field key-in dialog; a hardware scanner ending in a newline is processed
     * immediately, while typed codes wait for OK, which stays disabled until the text is
     * non-blank.
     */
    private synchronized void popKeyin() {
        hasScanner = UIUtility.hasScanner();
        View frm = this.getLayoutInflater().inflate(R.layout.keyin_2edit, null);
        ((TextView) frm.findViewById(R.id.ledit1)).setText(label_itemscancode);
        mEdit1 = ((EditText) frm.findViewById(R.id.edit1));
        mEdit1.addTextChangedListener(new TextWatcher() {

            @Override
            public synchronized void afterTextChanged(Editable s) {
                _scancode = s.toString();
                boolean valid = isValid(_scancode);
                // A hardware scanner ends its input with a newline
                if (hasScanner && _scancode != null && _scancode.contains("\n")) {
                    // A scanner read is processed right away: a matched code, or a known one,
                    // opens the camera scanner, an unknown code is offered as new, and the field
                    // is cleared for the next read.
                    _scancode = _scancode.replace("\n", "").trim().toUpperCase();
                    if (valid) {
                        if (scanned("S")) {
                            if (askedForDelSign == false && askedForPuSign == false)
                                toScan();
                        } else if (CssScanObjectManager.Exist(_scancode))
                            toScan();
                        else
                            popNewScan(false);
                        // Clearing the field fires this watcher again with empty text, which takes
                        // the other branch and disables OK.
                        mEdit1.setText("");
                    }
                } else {
                    dialogOk.setEnabled(valid);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        TextView labEdit2 = (TextView) frm.findViewById(R.id.ledit2);
        TextView edit2 = (TextView) frm.findViewById(R.id.edit2);
        labEdit2.setVisibility(View.GONE);
        edit2.setVisibility(View.GONE);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.scanon_keyin))
                .setView(frm)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Keyed codes are normalized like scanner codes; after a match the dialog
                        // reopens for the next code unless a sign-for-all prompt for a fully
                        // scanned type is pending.
                        _scancode = _scancode.trim().toUpperCase();
                        if (!scanned("K"))
                            popNewScan(false);
                        else {
                            if (!((hasAllScannedByStopType(1) && askedForDelSign) || (hasAllScannedByStopType(2) && askedForPuSign)))
                                popKeyin();
                        }
                    }
                })
                .show();
        // The button only exists once the dialog is shown, so it is looked up after show().
        dialogOk = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogOk.setEnabled(false);
    }

    /**
     * Yes reopens the scanner to finish scanning; No leaves the screen with items still unscanned.
     */
    private synchronized void popNotScanned() {
        String msg = getString(R.string.p_unscan_msg);
        VSpeech.ringspeak(CssScanStopList.this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_unscan_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toScan();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        okToFinish = true;
                        finish();
                    }
                })
                .show();
    }

    /**
     * Confirms unscanning one object, naming the item label and its code; this dialog can be
     * dismissed without an answer.
     */
    private synchronized void popUnscan(final CssScanObjectManager obj) {
        String msg = String.format(this.getString(R.string.p_confirmunscan_voice), label_item);
        String m = String.format(this.getString(R.string.p_confirmunscan_msg), label_item.toLowerCase(), obj.getScancode());
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmunscan_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(m)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        unScan(obj);
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .show();
    }

    /**
     * Asks whether to add the unknown code as a new package; either answer resumes the same input
     * mode, the scanner when toScan is true and key-in otherwise.
     */
    private synchronized void popNewScan(final boolean toScan) {
        String msg = getString(R.string.p_neworder_voice);
        VSpeech.ringspeak(this, msg);
        String m = String.format(getString(R.string.p_neworder_msg), _scancode);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_neworder_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(m)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toAdd();
                        if (toScan)
                            toScan();
                        else
                            popKeyin();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (toScan)
                            toScan();
                        else
                            popKeyin();
                    }
                })
                .show();
    }

    /**
     * Yes opens the general signature; No closes the screen.
     */
    private synchronized void popSign() {
        String msg = getString(R.string.p_confirmsign_voice);
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmsign_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toSign();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        okToFinish = true;
                        finish();
                    }
                })
                .show();
    }

    /**
     * Either answer clears askedForDelSign, so later scans reopen input again; Yes continues to
     * the delivery summary and signature.
     */
    private synchronized void popSignForDeliveries() {
        String msg = getString(R.string.p_confirmsign_del_voice);
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmsign_del_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askedForDelSign = false;
                        toSign(1);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askedForDelSign = false;
                    }
                })
                .show();
    }

    /**
     * Pickup counterpart: either answer clears askedForPuSign, and Yes continues to the pickup
     * summary and signature.
     */
    private synchronized void popSignForPickups() {
        String msg = getString(R.string.p_confirmsign_pu_voice);
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p_confirmsign_pu_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askedForPuSign = false;
                        toSign(2);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askedForPuSign = false;
                    }
                })
                .show();
    }

    //Echo
    private synchronized void echoScanned() {
        // Confirms a successful scan by voice and toast.
        String msg = String.format(getString(R.string.scan_scanned), label_item);
        VSpeech.speak(this, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private synchronized void echoScannedAlready() {
        String msg = String.format(getString(R.string.scan_scanned_already), label_item);
        VSpeech.speak(this, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unused")
    private synchronized void echoWrongItem() {
        String msg = getString(R.string.p_wrongitem_title);
        VSpeech.speak(this, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The invalid-code notice uses ringspeak and names the scancode label.
     */
    private synchronized void echoInvalidScancode() {
        String msg = String.format(getString(R.string.scanon_incorrect), label_itemscancode);
        VSpeech.ringspeak(CssScanStopList.this, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only while a goto stop exists to hold added packages.
     */
    private synchronized boolean isOKToAddOrder() {
        if (curGStop == null)
            return false;
        return true;
    }

    /**
     * Position refers to the adapter's filtered list; with no adapter the result is null.
     */
    private synchronized CssScanObjectManager getModel(int pos) {
        return (adp != null ? adp.getItem(pos) : null);
    }

    /**
     * An object's stop id may list several comma-separated serials; the first one in the current
     * group wins, so "S9,S2" with the group [S2, S3] resolves to S2, and no match gives null.
     */
    private synchronized M4Stop getStop(CssScanObjectManager obj) {
        M4Stop stop = null;
        String stopId = obj.getStopId();
        String[] ls = M4Util.splitString(stopId, ",");
        if (ls != null) {
            for (String id : ls) {// get the first stop of the current stop list
                if (lstCurStopIds == null || !lstCurStopIds.contains(id))
                    continue;
                stop = CssScanManager.get().getStop(id);
                return stop;
            }
        }
        return stop;
    }

    /**
     * Lists the stored objects whose stop id exactly matches a group serial, so objects with
     * comma-joined ids are left out; null when none match.
     */
    private synchronized String dbgScanOff() {
        StringBuffer sb = new StringBuffer();
        List<CssScanObjectManager> lst = CssScanObjectManager.Get();
        if (lst != null)
            for (CssScanObjectManager obj : lst) {
                String stopId = obj.getStopId();
                if (stopId == null || !lstCurStopIds.contains(stopId))
                    continue;
                sb.append(obj.toString() + "\n");
            }
        return (sb.length() > 0 ? sb.toString() : null);
    }

    /**
     * Shows the debug listing, or "Empty" when nothing matches.
     */
    private synchronized void dbgData() {
        String txt = dbgScanOff();
        if (txt == null)
            txt = "Empty";
        new AlertDialog.Builder(this)
                .setTitle("Scan Orders")
                .setMessage(txt)
                .show();

    }

    /**
     * One item opens its detail screen directly; any other count, including zero, opens the item
     * edit list; rows whose stop is outside the group or has no items do nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CssScanObjectManager obj = getModel(position);
        M4Stop stop = getStop(obj);
        if (stop == null)
            return;
        List<M4Item> items = stop.getItems();
        if (items == null)
            return;
        VItem.ItemCmd = 0;
        if (items.size() == 1) {
            VItem.curItem = items.get(0);
            Intent i = new Intent(this, ItemDetail.class);
            startActivity(i);
            return;
        }
        Intent i = new Intent(this, ItemEditList.class);
        startActivity(i);
    }

    /**
     * Caches the row's views so recycled rows skip the lookups.
     */
    public final class ItemRowHolder {
        public TextView mCustomer;
        public TextView mType;
        public TextView mDesc;
        public TextView mCode;
        public CheckBox mcheckbox;

        public ItemRowHolder(View row) {
            this.mCustomer = (TextView) row.findViewById(R.id.item_no);
            this.mType = (TextView) row.findViewById(R.id.item_type);
            this.mDesc = (TextView) row.findViewById(R.id.item_desc);
            this.mCode = (TextView) row.findViewById(R.id.item_code_value);
            this.mcheckbox = (CheckBox) row.findViewById(R.id.checkBox1);
        }

    }

    /**
     * Binds scan objects to scancode rows, and its checkbox is the only way to unscan a row.
     */
    public class RowAdapter extends ArrayAdapter<CssScanObjectManager> {
        public RowAdapter(List<CssScanObjectManager> objlist) {
            super(CssScanStopList.this, R.layout.scancode_row, objlist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ItemRowHolder hold;
            if (row == null) {
                LayoutInflater inflater = CssScanStopList.this.getLayoutInflater();
                row = inflater.inflate(R.layout.scancode_row, parent, false);
                hold = new ItemRowHolder(row);
                row.setTag(hold);
                hold.mcheckbox.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        // The toggle has already happened when onClick runs, so each branch sets
                        // the state back explicitly: scanned or new rows stay checked and ask for
                        // unscanning, unscanned rows stay unchecked, and off a live stop the
                        // toggle is reverted.
                        boolean checked = check.isChecked();
                        // Only a live stop allows unscanning
                        if (isLive()) {
                            int position = Integer.parseInt(String.valueOf(v.getTag()));
                            CssScanObjectManager obj = getModel(position);
                            if (obj != null) {
                                if (obj.hasScanned() || obj.isNewPackage()) {
                                    check.setChecked(true);
                                    popUnscan(obj);
                                } else {
                                    check.setChecked(false);
                                }
                            } else {
                                check.setChecked(!checked);
                            }
                        } else
                            check.setChecked(!checked);
                    }
                });
            } else {
                hold = (ItemRowHolder) row.getTag();
            }
            hold.mcheckbox.setTag(position);

            CssScanObjectManager obj = getModel(position);
            M4Stop stop = getStop(obj);
            String mcust = null;
            String mdesc = null;
            String mtype = null;
            if (stop != null) {
                mcust = stop.getCustomerName();
                // The label defaults to "Pick Up"; deliveries show "Delivery" and new packages on
                // non-delivery stops show "New".
                mdesc = "Pick Up";
                if (stop.isDelivery())
                    mdesc = "Delivery";
                else if (obj.isNewPackage())
                    mdesc = "New";
                mtype = stop.getOrderType();
            }
            // The box shows checked for any scanned-on, scanned-off or new object, matching the
            // states that refreshList hides when show-all is cleared.
            boolean checked = (obj.isScanOff() || obj.isScanOn() || obj.isNewPackage());
            hold.mcheckbox.setChecked(checked);

            hold.mCustomer.setText(mcust);
            hold.mDesc.setText(mdesc);
            hold.mType.setText(mtype);
            hold.mCode.setText(obj.getScancode());
            hold.mCustomer.setVisibility(View.VISIBLE);
            hold.mDesc.setVisibility(View.VISIBLE);
            hold.mType.setVisibility(View.VISIBLE);
            return row;
        }
    }
}
