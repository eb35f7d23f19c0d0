/*
 * Runs a scan-off screen that lists the items returned by OmniDefsManager.getScanOffObjs and lets
 * the user mark them by a scanner activity result, a scanner broadcast, or a key-in dialog. Every
 * accepted code lands in _scancode and goes through scanned(), which finds the item in
 * lstUnscanned through ScanItem.equals, sets that item's stop entry in the shared lstStatus map to
 * true, stores the map back and sends a scan-off record. The depart button and the back key both
 * test allDone() over lstStatus. Completion either runs toComplete() directly or first collects a
 * signature, then arrives if needed, reports unscanned items, departs and closes. finish() is
 * gated by okToFinish, so the screen closes only after one of those paths sets it.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.managers.CssScanManager;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OmniScanOff extends ListActivity {
    /**
     * Extra keys read from the scanner broadcast; only the data string is used to drive a scan,
     * the source and label type are read but not acted on.
     */
    public static final String DATA_STRING_TAG = "com.symbol.datawedge.data_string";
    public static final String SOURCE_TAG = "com.symbol.datawedge.source";
    public static final String LABEL_TYPE_TAG = "com.symbol.datawedge.label_type";
    /**
     * Action the receiver is registered for in onResume; broadcasts with any other action are
     * ignored in onReceive.
     */
    public static final String BARCODE_READ_HANDLER_TAG = "com.cvsstore.picknpackmobile.action";
    /**
     * Word used for the scanned object in spoken and toast messages; a VLabel override wins over
     * the string resource.
     */
    private String label_scanobject;
    /**
     * Set in initScanner from UIUtility.hasScanner; the key-in watcher only treats
     * newline-terminated input as a finished scan when this is true.
     */
    private boolean hasScanner;
    /**
     * Keyed by stop serial number (ScanItem.stopId is the item's serialno), so one successful scan
     * marks every item of that stop as scanned; every row, allDone() and the completion steps read
     * it, and lookups unbox the value, so each stop id in lstUnscanned needs an entry.
     */
    private Map<String, Boolean> lstStatus;
    /**
     * Holds every loaded scan-off item, scanned or not, sorted by scancode; stays null when
     * nothing was loaded and is set to null again by processUnscannedItems, after which scans and
     * list refreshes do nothing.
     */
    private List<ScanItem> lstUnscanned;
    /**
     * Distinct stops of the loaded items; the signature result copies the signature image once for
     * each of these stops that has been scanned off.
     */
    private List<M4Stop> scanOffStops;
    /**
     * Adapter currently on screen; refreshList replaces it with a filtered one, so positions
     * passed to getModel index the visible rows, not lstUnscanned.
     */
    private RowAdapter adp;
    /**
     * Last code received from any input; scanned() reads it instead of taking it as an argument,
     * and the unknown-item prompt reads it when confirmed.
     */
    private String _scancode;
    private EditText mEdit1;
    /**
     * Positive button of the key-in dialog, fetched after show(); the text watcher enables it only
     * while the typed code is valid.
     */
    private Button dialogOk;
    private String label_scancode;
    /**
     * Starts false, so every finish() call, including the one made by the default back handling,
     * is ignored until a completion or a "No" answer sets it.
     */
    private boolean okToFinish;
    private CheckBox mShowCheckBox;
    /**
     * Static, so taps add up across instances of this screen; from the third tap on, every tap
     * opens the debug dialog.
     */
    private static int dbgCount = 0;

    /**
     * Static flag set when a scanned code matches no item, so the rescan loop in onActivityResult
     * stops while the unknown-item prompt is open; a later known code clears it.
     */
    private static boolean stopScanning = false;

    /**
     * Registered in onResume and unregistered in onPause, so hardware scans reach this screen only
     * while it is in the foreground.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (action.equals(BARCODE_READ_HANDLER_TAG)) {
                try {
                    String source = intent.getStringExtra(SOURCE_TAG);
                    String barcodeData = intent.getStringExtra(DATA_STRING_TAG);
                    String barcodeType = intent.getStringExtra(LABEL_TYPE_TAG);
                    VStop.activeStop = VStop.getCurStop();
                    processScannedBarCode(barcodeData);
                } catch (Exception ex) {
                    echoInvalidScancode();
                }
            }
        }
    };

    /**
     * Normalizes the broadcast code with removeExtraChars; a null result is dropped without any
     * message, otherwise the code is handed to scanned() through _scancode.
     */
    private void processScannedBarCode(String barcodeData) {
        OmniDefsManager defsManager = OmniDefsManager.get();
        barcodeData = defsManager.removeExtraChars(barcodeData, null);
        if (barcodeData != null) {
            this._scancode = barcodeData;
            scanned(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanon);

        //set labels
        String label = VLabel.getLabel("item", "item");
        if (label != null)
            label_scanobject = label;
        else
            label_scanobject = getString(R.string.item_viewitem);

        label_scancode = getString(R.string.item_scancode);
        label = VLabel.getLabel("item", "scancode");
		if(label!=null)
			label_scancode = label;

        VStop.curActivity = this;


        // init() must run before the grid and checkbox are built because it loads lstUnscanned and
        // lstStatus that the list listeners and allDone() read.
        init();

        // Matches the three entries of acts, acts_names and acts_icons, which are kept
        // index-aligned.
        int iCols = 3;
        // 40 = key in, 19 = scan barcode, 22 = depart
        int[] acts = {40, 19, 22};
        String[] acts_names = {
                getString(R.string.act_keyin),
                getString(R.string.act_scanbarcode),
                getString(R.string.btn_depart),};
        int[] acts_icons = {
                R.drawable.m4keyin,
                R.drawable.m4barcode,
                R.drawable.m4process,
        };

        //initialize button
        ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
        for (int i = 0; i < iCols; i++) {
            boolean enabled = true;
            // Key-in is always usable; scan and depart are only enabled when a scanner app is
            // installed or the in-app scanner flag is on.
            if (acts[i] == 40) {
                enabled = true;
            } else {
                enabled = (VApplication.isScannerInsalled(this) || M4Flag.useScandit());
            }

            // The scan button is left out only when the retail flag is on and the broadcast
            // scanner is installed, since scans then arrive through myBroadcastReceiver; the grid
            // then has 2 columns instead of 3, because the column count follows models.size().
            if (!M4Flag.isCVSRetail() || (!VApplication.isDataWedgeInstalled(this) || acts[i] != 19)) {
                models.add(new ImageIconModel(acts[i], acts_names[i], acts_icons[i], null, enabled));
            }
        }

        GridView gridView = (GridView) findViewById(R.id.GridView01);
        gridView.setNumColumns(models.size());
        gridView.setAdapter(new ImageIconAdapter(this, models) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageIconHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                    holder = new ImageIconHolder(convertView);
                    convertView.setTag(holder);
                    // The click handler reads the position from the icon's tag, and the
                    // recycled-view branch below rewrites that tag, so a reused cell dispatches
                    // the action of the model it now shows.
                    holder.mIcon.setTag(position);
                    holder.mIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (Integer) v.getTag();
                            ImageIconModel me = getItem(position);

                            switch (me.id) {
                                case 19:
                                    toScan();
                                    break;

                                case 40:
                                    popKeyin();
                                    break;

                                // Depart only proceeds when every stop is scanned off; in retail
                                // mode it completes at once, otherwise the Signature screen is
                                // opened with request code 22 and completion happens in
                                // onActivityResult.
                                case 22:
                                    if (allDone()) {
                                        M4Stop pForStop = VStop.getCurM4Stop();
                                        if (M4Flag.isCVSRetail())
                                            toComplete();
                                        else {
                                            Signature.setSignatureStop(pForStop);
                                            startActivityForResult(new Intent(OmniScanOff.this, Signature.class), 22);
                                        }
                                    } else
                                        popNotScanned();
                                    break;

                            }
                        }
                    });
                } else {
                    holder = (ImageIconHolder) convertView.getTag();
                    holder.mIcon.setTag(position);
                }

                ImageIconModel model = getItem(position);
                holder.mTxt.setText(model.txt);
                holder.mTxt.setEnabled(model.enabled);
                holder.mIcon.setEnabled(model.enabled);

                holder.mIcon.setBackgroundResource(model.icon);
                return convertView;
            }
        });

        //show logo
        HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));

        //set show all checkbox
        mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshList();
            }
        });
        // Starts in show-all mode; when this changes the checkbox state the listener rebuilds the
        // list through refreshList.
        mShowCheckBox.setChecked(true);

        ImageView img_dbg = (ImageView) findViewById(R.id.img_dbg);
        if (img_dbg != null) {
            img_dbg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dbgCount++;
                    // The counter is never reset, so every tap after the third also opens the
                    // debug dialog.
                    if (dbgCount >= 3)
                        dbgData();
                }
            });
        }
    }

    /**
     * Title uses the third "-"-separated part of the first route name, e.g. "N-7-East" gives
     * "East"; the name therefore needs at least three parts. The labels are resolved again here
     * before items and scanner are set up.
     */
    private synchronized void init() {
        String route = "";
        TextView txtTitle = (TextView) findViewById(R.id.TextView01);
        if (M4Stop.RouteNames[0] != null)
            route = M4Stop.RouteNames[0].split("-")[2];

        String strTitle = String.format(getString(R.string.omni_title_finish), route);
        txtTitle.setText(strTitle);

        //set labels
        label_scanobject = getString(R.string.item_viewitem);
        String label = VLabel.getLabel("item", "item");
        if (label != null)
            label_scanobject = label;

        label_scancode = getString(R.string.item_scancode);
        label = VLabel.getLabel("item", "scancode");
        if (label != null)
            label_scancode = label;

        initObjects();
        initScanner();
    }

    /**
     * Builds one ScanItem per scan-off item and collects their distinct stops; if the list is null
     * or empty, lstUnscanned stays null and no adapter is set, while lstStatus is still loaded.
     */
    private synchronized void initObjects() {
        this.lstUnscanned = null;

        List<M4Item> list = OmniDefsManager.get().getScanOffObjs();

        this.lstStatus = OmniDefsManager.get().getScanOffStatus();

        if (list != null) {
            for (M4Item o : list) {
                ScanItem item = new ScanItem(o);
                if (this.lstUnscanned == null)
                    this.lstUnscanned = new ArrayList<OmniScanOff.ScanItem>();
                this.lstUnscanned.add(item);

                if (this.scanOffStops == null) {
                    this.scanOffStops = new ArrayList<M4Stop>();
                }
                // Stop uniqueness depends on M4Stop.equals, so the same stop is counted once
                // however many items it has.
                if (!this.scanOffStops.contains(o.stop))
                    this.scanOffStops.add(o.stop);
            }

            if (this.lstUnscanned != null) {
                // Sorting uses ScanItem.compareTo, i.e. plain string order of the normalized
                // scancodes.
                Collections.sort(this.lstUnscanned);

                this.adp = new RowAdapter(this.lstUnscanned);
                setListAdapter(adp);

                getListView().setSelectionFromTop(0, 0);
                getListView().setScrollingCacheEnabled(false);
            }
        }
    }

    /**
     * Only warns when neither a scanner app nor the in-app scanner is available; the screen stays
     * usable for key-in.
     */
    private synchronized void initScanner() {
        this.hasScanner = UIUtility.hasScanner();

        if (!VApplication.isScannerInsalled(this) && !M4Flag.useScandit()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setTitle("No Scanner").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Please install Barcode Scanner + Simple app").setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, null);
            alertDialog.show();
        }
    }

    @Override
    public synchronized void onBackPressed() {
        super.onBackPressed();

        M4Stop pStop = VStop.getCurM4Stop();
        if (!allDone()) {
            this.okToFinish = false;
            popConfrim();
        } else if ((!pStop.hasSigned() && !M4Flag.isCVSRetail()) || (M4Flag.isCVSRetail() && !pStop.hasDeparted())) {
            popDepart();
        }
    }

    @Override
    public void finish() {
        if (this.okToFinish)
            super.finish();
    }

    /**
     * Stamps the current stop with time code 38 and sends the arrival; callers only do this when
     * the stop has not arrived yet.
     */
    private synchronized void arrive() {
        M4Stop pStop = VStop.getCurM4Stop();
        pStop.setTime(38, new Date());
        MobilSend.Arrive(pStop);
    }

    /**
     * Adds each stop listed by the current stop that is not yet in VStop.vstops, re-sorting and
     * re-initialising the route after each addition, then flags RouteList to sort again.
     */
    private synchronized void refreshRouteList() {
        List<M4Stop> listStop = VStop.getCurStop().listStops();

        if (listStop != null) {
            for (M4Stop stop : listStop) {
                if (stop != null && VStop.vstops != null && !VStop.vstops.contains(new VStop(stop))) {
                    VStop.vstops.add(new VStop(stop));
                    Collections.sort(VStop.vstops);
                    VStop.InitRoute();
                }
            }

        }

        RouteList.toSortRouteList = true;
    }

    /**
     * Uses one Date for the auto-completed actions and the departure stamp (code 39) so they
     * match; the stop is captured before ActiveStop(null) clears the active stop, and form 206 is
     * opened afterwards only if it exists.
     */
    private synchronized void depart() {
        M4Stop pStop = VStop.getCurM4Stop();
        Date date = new Date();

        VStop.getCurStop().autoCompleteActions(date);

        pStop.setTime(39, date);
        pStop.setStatus(M4RetCode.RCT_ICODE_OK, false);

        MobilSend.Depart(pStop);

        VStop.ActiveStop(null);

        refreshRouteList();
        SelectForm.curForm = M4Form.get(206);
        if (SelectForm.curForm != null)
            startActivity(new Intent(this, Forms.class));
    }

    //true when every stop has been scanned off
    private synchronized boolean allDone() {
        boolean res = true;

        if (this.lstStatus != null) {

            for (Boolean b : this.lstStatus.values()) {
                if (!b.booleanValue()) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Sends a "NOT" scan-off record for each item whose stop was never scanned, then drops the
     * list so later scans and refreshes have nothing to act on.
     */
    private synchronized void processUnscannedItems() {
        if (this.lstUnscanned != null) {
            for (ScanItem o : lstUnscanned) {
                boolean scanned = this.lstStatus.get(o.getStopId()).booleanValue();
                if (!scanned) {
                    scanOff(o.item, "NOT");
                }
            }
            this.lstUnscanned = null;
        }
    }

    /**
     * "Yes" reports the unscanned items and continues to completion or signature; "No" allows
     * finish and leaves the screen without departing.
     */
    private synchronized void popConfrim() {
        String msg = String.format(getString(R.string.scanoff_msg_done), label_scanobject.toLowerCase());
        VSpeech.ringspeak(this, msg);

        String route = "";

        if (M4Stop.RouteNames[0] != null)
            route = M4Stop.RouteNames[0].split("-")[2];

        String strTitle = String.format(getString(R.string.omni_title_finish), route);
        new AlertDialog.Builder(this).setTitle(strTitle).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setMessage(msg)
                .setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logUnscanned();
                        M4Stop pForStop = VStop.getCurM4Stop();
                        if (M4Flag.isCVSRetail())
                            toComplete();
                        else {
                            Signature.setSignatureStop(pForStop);
                            startActivityForResult(new Intent(OmniScanOff.this, Signature.class), 22);
                        }
                    }
                }).setNegativeButton(R.string.btn_no, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                okToFinish = true;
                finish();
            }
        }).show();
    }

    /**
     * Example: with stop S1 scanned and S2 not, show-all lists items of both, while the unchecked
     * box lists only S2's items; a new adapter is set each time, which also resets getModel's
     * positions.
     */
    private synchronized void refreshList() {
        if (this.lstUnscanned != null) {
            ArrayList<ScanItem> listOfVisibleScanItemObjs = new ArrayList<ScanItem>();
            for (int i = 0, length = lstUnscanned.size(); i < length; i++) {
                ScanItem scanitem = lstUnscanned.get(i);
                boolean scanned = this.lstStatus.get(scanitem.getStopId()).booleanValue();
                if (mShowCheckBox.isChecked() == true) {
                    listOfVisibleScanItemObjs.add(scanitem);
                } else if (mShowCheckBox.isChecked() == false && scanned == false) {
                    listOfVisibleScanItemObjs.add(scanitem);
                }
            }
            adp = new RowAdapter(listOfVisibleScanItemObjs);
            setListAdapter(adp);
        }
    }

    /**
     * Every scanner variant is started with request code 19, so its result is handled by the same
     * branch of onActivityResult.
     */
    private synchronized void toScan() {
        Intent intent = null;
        if (M4Flag.isCVSRetail() && VApplication.isDataWedgeInstalled(this))
            intent = new Intent(this, DataWedgeScanner.class);
        else if (M4Flag.useScandit()){
            intent = new Intent(this, ScanditScanner.class);
        }
        else
            intent = new Intent("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, 19);
    }

    /**
     * okToFinish is set first so the final finish() takes effect; unscanned items are reported
     * before arrival and departure so their records go out while the stop is still active.
     */
    private synchronized void toComplete() {
        this.okToFinish = true;
        this.processUnscannedItems();

        if (!VStop.getCurStop().hasArrived())
            arrive();

        this.depart();
        this.finish();
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The signature result saves the image, records the signer on the stop, copies the
                // image for each scanned-off stop and then completes; without a result intent
                // nothing is completed.
                case 22:
                    if (intent != null) {
                        String signer = intent.getStringExtra("signer");
                        String filepath = intent.getStringExtra("filepath");
                        if (filepath != null)
                            VMediaManger.saveSignature(filepath, signer);

                        M4Stop pStop = VStop.getCurM4Stop();
                        pStop.setSigner(signer, filepath);

                        //send a copy of the signature for every scanned-off stop
                        if (filepath != null) {
                            // Example: "/s/sig_9.png" gives prefix "/s/sig" and, for serial "123",
                            // copy path "/s/sig_2_1_123_001.png"; the prefix is cut at the first
                            // "_" anywhere in the path.
                            String filepathPrefix = filepath.split("_")[0];
                            String signatureName = filepathPrefix + "_2_1_SERIALNO_001.png";
                            for (M4Stop mstop : scanOffStops) {
                                // A stop with no status entry or a false one gets no copy.
                                if (!Boolean.TRUE.equals(lstStatus.get(mstop.serialno)))
                                    continue;
                                String photopath = signatureName.replace("SERIALNO_001.png", String.format("%s_001.png", mstop.serialno));
                                FileInputStream fis = null;
                                FileOutputStream fos = null;
                                // Stays false if opening, reading or writing fails, and a failed
                                // close also clears it, so only fully copied files are sent as
                                // photos.
                                boolean copied = false;
                                try {
                                    fis = new FileInputStream(new File(filepath));
                                    fos = new FileOutputStream(new File(photopath));
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = fis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                    copied = true;
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        if (fis != null)
                                            fis.close();
                                        if (fos != null)
                                            fos.close();
                                    } catch (Exception e) {
                                        copied = false;
                                    }
                                }
                                if (copied)
                                    MobilSend.Photo(mstop, photopath, String.format("RXRETURN^%s", signer));
                            }
                        }
                        toComplete();
                    }
                    break;

                // A recognized code triggers another scan while stops remain, so the scanner is
                // reopened repeatedly until all are done; a code that normalizes to null ends the
                // loop.
                case 19:
                    if (intent != null) {
                        String scancode = intent.getStringExtra("SCAN_RESULT");
                        OmniDefsManager defsManager = OmniDefsManager.get();
                        scancode = defsManager.removeExtraChars(scancode, null);
                        if (scancode != null) {
                            this._scancode = scancode;
                            scanned(null);
                            if (!allDone()) {
                                if (!stopScanning)
                                    toScan(); // Scan again until all are done, unless an unknown item prompt is pending
                            }
                        }
                    }
                    break;
            }
        } else {
            // A cancelled or failed scanner or signature result only redraws the list with the
            // current state.
            refreshList();//Display current data with out scan item
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // The default category is added so broadcasts sent with that category still match the
        // filter.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addCategory(Intent.CATEGORY_DEFAULT);
        myFilter.addAction(BARCODE_READ_HANDLER_TAG);
        registerReceiver(myBroadcastReceiver, myFilter);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * "Yes" goes back to scanning, except in retail mode with the broadcast scanner, where
     * scanning is done by the hardware trigger; "No" reports the unscanned items and goes to
     * completion or signature.
     */
    private synchronized void popNotScanned() {
        String msg = getString(R.string.p_unscanitem_msg);
        VSpeech.ringspeak(this, msg);
        new AlertDialog.Builder(this).setTitle(R.string.p_unscanitem_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!M4Flag.isCVSRetail() || !VApplication.isDataWedgeInstalled(OmniScanOff.this))
                            toScan();
                    }
                }).setNegativeButton(R.string.btn_no, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                logUnscanned();
                M4Stop pForStop = VStop.getCurM4Stop();
                if (M4Flag.isCVSRetail())
                    toComplete();
                else {
                    Signature.setSignatureStop(pForStop);
                    startActivityForResult(new Intent(OmniScanOff.this, Signature.class), 22);
                }
            }
        }).show();
    }

    /**
     * Looks _scancode up with a probe ScanItem, so the match follows ScanItem.equals and the first
     * matching item in list order wins; the list is redrawn afterwards whatever the outcome, and
     * nothing happens when no items are loaded.
     */
    private synchronized void scanned(String scanonoff) {
        if (this.lstUnscanned != null) {
            ScanItem scanObj = new ScanItem(this._scancode);

            int index = this.lstUnscanned.indexOf(scanObj);//get index of object
            if (index >= 0) {
                this.stopScanning = false;
                ScanItem scanitemAtIndex = this.lstUnscanned.get(index);
                String stopid = scanitemAtIndex.getStopId();
                // An already-scanned stop only gets the "already scanned" message; no second
                // record is sent.
                boolean isScanned = this.lstStatus.get(stopid).booleanValue();

                if (isScanned)
                    echoScannedAlready();
                else {
                    echoScanned();

                    //scanned
                    this.lstStatus.put(scanitemAtIndex.getStopId(), Boolean.TRUE);

                    if (!VStop.getCurStop().hasArrived())
                        arrive();

                    // The updated map is stored before the scan-off record is built, after the
                    // arrival is sent if the stop had not arrived.
                    OmniDefsManager.get().setScanOffStatus(this.lstStatus);
                    scanOff(this.lstUnscanned.get(index).item, "");
                }
            } else {
                // An unknown code pauses the rescan loop until the user answers the prompt or a
                // known code is scanned.
                this.stopScanning = true;
                popUnknownItem();
            }

            refreshList();
        }
    }

    /**
     * Confirm records the code on the current stop and adds it as an extra item; cancel leaves
     * stopScanning set, so the rescan loop stays stopped.
     */
    private synchronized void popUnknownItem() {
        VSpeech.speak(this, getString(R.string.p_unknown_scan_item_msg));

        new AlertDialog.Builder(this).setTitle(R.string.p_unknown_scan_item_title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                .setMessage(R.string.p_unknown_scan_item_msg)
                .setPositiveButton(R.string.btn_confirm, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        VStop.getCurM4Stop().setAddedScanCode(_scancode);
                        addItem(_scancode);
                        refreshList();
                    }
                }).setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //donothing
            }
        }).show();
    }

    private synchronized void popDepart() {
        VSpeech.speak(this, getString(R.string.p_depart_msg));

        new AlertDialog.Builder(this).setTitle(R.string.p_depart_title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                .setMessage(R.string.p_depart_msg).setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * The new item's line number comes from getScanOffItemId, formatted to three digits (7 gives
     * "007"), and its key is the stop's ticket; the item is appended unsorted to lstUnscanned and
     * its stop is marked scanned before the record is sent and the stop's items are
     * re-initialised.
     */
    private synchronized void addItem(String code) {
        M4Stop pStop = VStop.getCurM4Stop();
        VItem.itemno = pStop.getItems() == null ? 0 : pStop.getItems().size();

        if (pStop.getItems() != null)
            Collections.sort(pStop.getItems());

        OmniDefsManager o = OmniDefsManager.get();

        int i = o.getScanOffItemId();
        String itemlineno = String.format("%03d", i);

        String[] fields = getDefaultData(pStop.serialno, itemlineno, pStop.ticket, "Unknown Scan Off Item", code, "");

        M4Item item = M4Item.AddItem(pStop, fields);
        item.setStatus(M4RetCode.RCT_ICODE_OK);
        item.setScanned();

        ScanItem scanitem = new ScanItem(item);
        this.lstUnscanned.add(scanitem);

        lstStatus.put(pStop.serialno, Boolean.TRUE);
        M4ItemID.setItemId("", pStop.serialno, fields[2]);

        MobilSend.ScanOffItem(pStop, item, i);

        pStop.initItems();
    }

    /**
     * Builds the 16-position field array for an added item: accept flag, serial, line number, key,
     * name, code, quantities, scan-off marker, weights and sizes.
     */
    private synchronized String[] getDefaultData(String serialno, String itemno, String itemkey, String itemname, String scancode, String scanoff) {
        String[] fields = {
                "0",
                serialno,
                itemno,
                itemkey,
                itemname,    //Item Name
                scancode,        //Item Code
                "1.0",        //Item Qty
                scancode,
                "1.0",    //Item Qty Verfied
                scanoff,
                "0.0", //Quantity wt
                "0.0",    //Verified Wt
                " ",    //Item Width
                " ",    //Item Length
                "1.0",
                " ",//pick attribute
        };
        return fields;
    }

    /**
     * Same lookup as scanned(); an unmatched code, or no loaded items, counts as not scanned.
     */
    private synchronized boolean isScanned(String scancode) {
        boolean scanned = false;
        if (this.lstUnscanned != null) {
            ScanItem scanObj = new ScanItem(scancode);

            int index = this.lstUnscanned.indexOf(scanObj);//get index of object
            if (index >= 0) {
                ScanItem scanitemAtIndex = this.lstUnscanned.get(index);
                scanned = this.lstStatus.get(scanitemAtIndex.getStopId());
            }
        }

        return scanned;
    }

    /**
     * Adds a copy of the item to the current stop under the next scan-off line number; with a
     * "NOT" marker the copy is set to PN and the stop's local status to IE, while an empty marker
     * leaves both unchanged.
     */
    private synchronized void scanOff(M4Item o, String scanonoff) {
        int itemlineno = OmniDefsManager.get().getScanOffItemId();
        String[] fields = getDefaultItemData(o, o.getScancode(), itemlineno);

        M4Item item = M4Item.AddItem(VStop.getCurM4Stop(), fields);
        if(item != null && scanonoff.contains("NOT")) {
            item.setStatus(M4RetCode.RCT_ICODE_PN);
            VStop.getCurM4Stop().setLocalStatus(M4RetCode.RCT_ICODE_IE, false);
        }

        // The record is built from the original item together with the new line number.
        MobilSend.ScanOffItem(VStop.getCurM4Stop(), o, itemlineno);
    }

    /**
     * Example: stop field 7 "R12" and line number 5 give line "005" and key "R12-005"; integer
     * quantities are formatted with one decimal, so 3 becomes "3.0".
     */
    private synchronized String[] getDefaultItemData(M4Item o, String scancode, int itemlineno) {
        String itemno = String.format("%03d", itemlineno);

        String itemkey = VStop.getCurM4Stop().getStringData(7) + "-" + itemno;
        String itemname = o.getStringData(4);
        String itemcode = o.getStringData(5);
        String itemqty = String.format("%.1f", (float) o.getIntValue(6));
        String itemqtyicolor = String.format("%.1f", (float) o.getIntValue(8));//pick qty
        String itemwgt = String.format("%.1f", (float) o.getIntValue(9));
        String itemwgticolor = String.format("%.1f", (float) o.getIntValue(10));
        String itemwidth = String.format("%.1f", (float) o.getIntValue(11));
        String itemlength = o.getStringData(12);
        String itemunittype = o.getStringData(13);
        String accept = "0";

        String[] fields = {
                accept,        //accept flag
                VStop.getCurM4Stop().serialno,
                itemno,        //Item Line Number
                itemkey,    //Item Key
                itemname,    //Item Name
                itemcode,    //Item Code
                itemqty,    //Item Qt
                scancode,  //ITEM SCAN CODE
                itemqtyicolor,    //Item Qty Verified
                itemwgt,    //Item Weight
                itemwgticolor,        //Item Verified
                itemwidth,    //Item Width
                itemlength,    //Item length
                itemunittype,
                itemqty,//pick qty
                "0"
        };

        return fields;
    }

    /**
     * Sends a "NOT" status per unscanned item with the current stop's serial and the item's own
     * stop id; unlike processUnscannedItems it neither adds items nor clears the list.
     */
    private synchronized void logUnscanned() {
        if (this.lstUnscanned != null) {
            for (ScanItem o : lstUnscanned) {
                boolean scanned = this.lstStatus.get(o.getStopId()).booleanValue();
                if (!scanned) {
                    MobilSend.ScanStatus(VStop.getCurM4Stop().serialno, o.getStopId(), o.scancode, "NOT");
                }
            }
        }
    }

    private synchronized void popKeyin() {

        View v = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

        TextView label = (TextView) v.findViewById(R.id.ledit1);
        label.setText(label_scancode);

        mEdit1 = (EditText) v.findViewById(R.id.edit1);
        mEdit1.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                _scancode = s.toString();

                // string contains 2 or more substrings, then get the last substring
                if (!M4Flag.isCVSRetail() && _scancode.split("CX").length > 2) {
                    _scancode = _scancode.substring((_scancode.lastIndexOf("CX")), _scancode.length());
                    mEdit1.setText(_scancode);
                    mEdit1.setSelection(mEdit1.getText().length());
                }

                OmniDefsManager omniManager = OmniDefsManager.get();
                boolean validScan = omniManager.isValidScancode(_scancode);


                // A trailing newline means a scanner typed the code and ended it; the newline is
                // removed and a valid code is processed right away and the field cleared, without
                // pressing OK.
                if (_scancode != null && _scancode.contains("\n") && hasScanner) {
                    _scancode = _scancode.replace("\n", "");
                    OmniDefsManager defsManager = OmniDefsManager.get();
                    if (defsManager.isValidScancode(_scancode) == true) {
                        scanned("S");
                        mEdit1.setText("");
                    }
                } else {
                    // Without that scanner ending, the OK button follows the validity check on the
                    // current text.
                    dialogOk.setEnabled(validScan);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        TextView label2 = (TextView) v.findViewById(R.id.ledit2);
        TextView edit2 = (TextView) v.findViewById(R.id.edit2);
        label2.setVisibility(View.GONE);
        edit2.setVisibility(View.GONE);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.scanon_keyin)).setView(v)
                .setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        scanned("K");
                    }
                }).show();
        // The positive button exists only after show(), so it is disabled here; typing a valid
        // code enables it through the watcher.
        dialogOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogOk.setEnabled(false);
    }

    private synchronized void popInvalid(final String scancode) {
        String title = String.format(getString(R.string.scanon_incorrect), label_scancode);
        String msgcall = getString(R.string.p_calldispatcher_msg);
        VSpeech.speak(this, msgcall);
        msgcall += "\n\n" + title + "\n" + scancode;
        new AlertDialog.Builder(this).setTitle(R.string.p_confirm_title).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setMessage(msgcall)
                .setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        VStop stop = VStop.getFirst();
                        CssScanManager.ServerLog(stop.get(), "InvalidPackage", scancode);
                        toScan();
                    }
                }).show();
    }

    /**
     * Speaks and shows the scan confirmation with the object label.
     */
    public synchronized void echoScanned() {
        String msg = String.format(getString(R.string.scan_scanned), label_scanobject);
        VSpeech.speak(this, msg);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public synchronized void echoScannedAlready() {
        String msg = String.format(getString(R.string.scan_scanned_already), label_scanobject);
        VSpeech.speak(this, msg);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public synchronized void echoWrongItem() {
        String msg = getString(R.string.p_wrongitem_title);
        VSpeech.speak(this, msg);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses ringspeak rather than speak for the invalid-code message, which the broadcast receiver
     * shows on any processing failure.
     */
    public synchronized void echoInvalidScancode() {
        String msg = String.format(getString(R.string.scanon_incorrect), label_scancode);
        VSpeech.ringspeak(this, msg);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /*===================================================
     *
     *    D E B U G
     *
     ====================================================*/
    private synchronized String dbgScanObjects() {
        // One "stopId scancode" line per loaded item; an empty result returns null so the dialog
        // shows "Empty".
        StringBuffer data = new StringBuffer();
        if (this.lstUnscanned != null) {
            for (ScanItem o : lstUnscanned) {
                data.append(o.toString() + "\n");
            }
        }
        return (data.length() > 0) ? data.toString() : null;
    }

    /**
     * Shows the loaded items in a dialog titled like the screen, with the same route-name parsing
     * as init().
     */
    private synchronized void dbgData() {
        String data = dbgScanObjects();
        String route = "";

        if (M4Stop.RouteNames[0] != null)
            route = M4Stop.RouteNames[0].split("-")[2];

        if (data == null)
            data = "Empty";

        String strTitle = String.format(getString(R.string.omni_title_finish), route);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle).setMessage(data).show();
    }

    /**
     * Each row shows code, tote, customer name and status, with the checkbox showing whether the
     * item's stop is scanned; the status color view is always hidden.
     */
    public class RowAdapter extends ArrayAdapter<ScanItem> {
        public RowAdapter(List<ScanItem> listScanItems) {
            super(OmniScanOff.this, R.layout.scanitemlistomni_row, listScanItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemRowHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.scanitemlistomni_row, parent, false);
                holder = new ItemRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemRowHolder) convertView.getTag();
            }

            // Stores the row position on the checkbox so its click handler can find the item after
            // views are recycled.
            holder.mcheckbox.setTag(position);

            ScanItem scanItem = getModel(position);

            boolean scanned = OmniScanOff.this.lstStatus.get(scanItem.getStopId()).booleanValue();
            holder.mCode.setText(scanItem.scancode);
            holder.mcheckbox.setChecked(scanned);
            holder.mStatusColor.setVisibility(View.INVISIBLE);
            holder.mToteID.setText(scanItem.getToteID());
            holder.mDeliveryCustName.setText(scanItem.getCustName());
            holder.mStatus.setText(scanItem.getStatus());
            return convertView;
        }
    }

    /**
     * Reads from the adapter currently shown, so positions refer to the filtered rows.
     */
    private synchronized ScanItem getModel(int position) {
        return (adp.getItem(position));
    }

    /**
     * The checkbox click resets the box to the recorded scan state, so a tap cannot mark an item
     * scanned by hand.
     */
    public final class ItemRowHolder {
        public TextView mCode;
        public TextView mStatus;
        public TextView mStatusColor;
        public TextView mToteID;
        public TextView mDeliveryCustName;
        public CheckBox mcheckbox;

        public ItemRowHolder(View row) {
            mCode = (TextView) row.findViewById(R.id.item_code_value);
            mStatus = (TextView) row.findViewById(R.id.item_status_value);
            mStatusColor = (TextView) row.findViewById(R.id.item_status_color);
            mToteID = (TextView) row.findViewById(R.id.item_tote_id);
            mDeliveryCustName = (TextView) row.findViewById(R.id.item_delcustname);
            mcheckbox = (CheckBox) row.findViewById(R.id.checkBox1);
            mcheckbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int position = (Integer) v.getTag();
                    ScanItem obj = getModel(position);
                    boolean scanned = OmniScanOff.this.isScanned(obj.scancode);
                    cb.setChecked(scanned);
                }
            });
        }
    }


    /**
     * Serves both as a list row built from an item and as a lookup probe built from a code only;
     * the probe has no item and no stop id.
     */
    public class ScanItem implements Comparable<ScanItem> {
        public M4Item item;
        public String scancode;
        public String stopId;
        public String toteID;
        public String status;
        public String delCustName;

        /**
         * Normalizes the code the same way as the item constructor so the probe compares equal to
         * stored codes.
         */
        public ScanItem(String scancode) {
            OmniDefsManager defsManager = OmniDefsManager.get();
            scancode = defsManager.removeExtraChars(scancode, null);
            this.scancode = scancode;
            this.item = null;
        }

        /**
         * Tote, customer name and status are filled only in retail mode; otherwise they are empty
         * strings.
         */
        public ScanItem(M4Item item) {
            OmniDefsManager defsManager = OmniDefsManager.get();
            this.scancode = defsManager.removeExtraChars(item.getScancode(), null);
            this.item = item;
            this.stopId = item.serialno;
            if (M4Flag.isCVSRetail())
                this.toteID = item.stop.ticket;
            else
                this.toteID = "";

            if (M4Flag.isCVSRetail())
                this.delCustName = item.stop.getCustomerName();
            else
                this.delCustName = "";

            if (M4Flag.isCVSRetail())
                this.status = VRetCode.getStatusText(this.item.getStatus());
            else
                this.status = "";
        }

        public String getStopId() {
            return (this.stopId);
        }

        public String getToteID() {
            return (this.toteID);
        }

        public String getStatus() {
            return (this.status);
        }

        public String getCustName() {
            return (this.delCustName);
        }

        public String getItemId() {
            return this.item.lineno;
        }

        @Override
        public int compareTo(ScanItem another) {
            return scancode.compareTo(another.scancode);
        }

        @Override
        public boolean equals(Object o) {
            ScanItem compared = (ScanItem) o;
            boolean sameUPC = false;
            boolean sameItemPart = false;

            try {
                //scancodes differ
                if (!this.scancode.equals(compared.scancode)) {
                    //both match if the parts after "+I" are equal
                    if (this.scancode != null && compared.scancode != null && this.scancode.contains("+I") && compared.scancode.contains("+I")) {
                        String[] p_scancode_arr = this.scancode.split("\\+I");
                        String[] c_scancode_arr = compared.scancode.split("\\+I");
                        String p_scanUPC = p_scancode_arr[1];
                        String c_scanUPC = c_scancode_arr[1];

                        sameItemPart = p_scanUPC.equals(c_scanUPC);
                    }
                }
            } catch (Exception ex) {

            }

            try {
                sameUPC = this.scancode.equals(compared.scancode);
            } catch (Exception ex) {

            }
            return sameUPC || sameItemPart;
        }

        @Override
        public String toString() {
            // Shows "*" for the stop id of a probe and for a missing code.
            String sId = (item != null) ? stopId : "*";
            String sCode = (scancode != null) ? scancode : "*";
            return sId + " " + sCode;
        }

    }
}
