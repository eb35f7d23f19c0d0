/*
 * Shows a dialog for editing the values of a run of consecutive pickup stops, and builds the
 * comma-separated trailer text shown for a pickup or delivery stop. show() gathers the pickups
 * starting at VStop.curStop into lstPickups, with their field 34 values in the parallel
 * lstTrailers, then builds the dialog and fills it. Text watchers re-run isValid() to enable the
 * Done button. Done opens a confirmation; Yes runs updateTrailers(), which writes the changes and
 * sends modify messages, and then done() notifies the callback. A single shared instance keeps
 * these lists and views between calls.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zallevio.comm.MobilSend;
import com.zallevio.managers.AmazonDefsManager;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;

public class AmazonTrailers {
    /**
     * Any field whose text contains this marker fails isValid(), so "TMP123" blocks Done.
     */
    private final static String TMPTrailer = "TMP";
    /**
     * Upper bound of the loop in updateTrailers() that turns field entries beyond the existing
     * pickups into added trailers.
     */
    private final static int  MAX_TRAILERS = 2;

    /**
     * Action codes passed to MobilSend.ModifyTrailer: add for extra trailers, delete when a field
     * is emptied, change for a new non-empty value.
     */
    private final static String Trailer_Add = "A";
    private final static String Trailer_Delete = "D";
    private final static String Trailer_Change = "C";

    /**
     * Length passed with every setTrailer call, for both the pickup and its matching stop.
     */
    private final static String Default_Trailer_Length = "53";

    // control
    public Handler callback;
    /**
     * Field that scanned() writes into; only the three scan buttons set it.
     */
    private AutoCompleteTextView curEdit;

    /**
     * Shared instance returned by get(); each show() overwrites its context, callback, lists and
     * views.
     */
    private static AmazonTrailers _AmazonTrailers;

    private AlertDialog aDialog;
    private Context ctx;

    /**
     * Parallel to lstPickups: index i holds the field 34 value pickup i had when the lists were
     * built, which updateTrailers() compares against.
     */
    private List<String> lstTrailers;
    /**
     * Null when no pickup was found; otherwise holds at least one stop.
     */
    private List<VStop> lstPickups;

    /**
     * Run of deliveries ending with the stop passed to initDeliverys(), in list order.
     */
    private List<VStop> lstDeliverys;

    // view
    private AutoCompleteTextView mEdit1;
    private AutoCompleteTextView mEdit2;
    private AutoCompleteTextView mEdit3;

    private ImageButton btn11;
    private ImageButton btn12;
    private ImageButton btn13;

    private ImageButton btn21;
    private ImageButton btn22;
    private ImageButton btn23;

    private ImageButton btn32;
    private ImageButton btn33;

    private Button btn;

    /**
     * Lazily creates the single instance; synchronized on the class so two threads cannot each
     * create one.
     */
    public static synchronized AmazonTrailers get(){
        if (_AmazonTrailers == null)
            _AmazonTrailers = new AmazonTrailers();

        return _AmazonTrailers;
    }

    /**
     * Order matters: the pickup lists must exist before initViewData() copies them into the
     * fields, and initView() must create btn before setText triggers the watchers that use it.
     */
    public synchronized void show(Context ctx, Handler callback){
        this.ctx = ctx;
        this.callback = callback;

        AmazonDefsManager.get().getPickups(VStop.curStop);

        initPickups(VStop.curStop);

        initView();

        initViewData();
    }

    /**
     * Builds the display text without touching the dialog, but initPickups() here replaces
     * lstPickups and lstTrailers, which the dialog also reads.
     */
    public synchronized String getDisplayTrailers(VStop vStop) {
        int i;
        int no;
        String trailer = vStop.stop.getStringData(34);

        // For a pickup, initPickups(vStop) starts at vStop itself, so index 0 is this stop and the
        // loop below starts at 1.
        if (vStop.stop.isPickup()) {
            initPickups(vStop);

            String st;

            // append the trailers of the following pickups
            no = 1;
            if (lstPickups.size() > no) {
                for (i = no; i < lstPickups.size(); i++) {
                    st = lstPickups.get(i).stop.getStringData(34);
                    if ((st != null) && (st.trim().length() > 0)) {
                        trailer = joinTrailers(trailer, st);
                    }
                }
            }

            // Pickup extras come from this stop's own AddTrailerName entry; an extra already in
            // the list is skipped.
            String extraTrailers = getAddTrailer(vStop.stop);
            if (extraTrailers != null) {
                String lst[] = extraTrailers.split(",");
                if (lst != null) {
                    for (no = 0; no < lst.length; no++) {
                        // This is a whole-entry match, so an extra that equals an existing
                        // entry is not added again.
                        if (!("," + trailer + ",").contains("," + lst[no] + ","))
                            trailer = joinTrailers(trailer, lst[no]);
                    }
                }
            }

        } else if (vStop.stop.isDelivery()) {
            // delivery: prepend the trailers of the preceding deliveries
            initDeliverys(vStop);
            if (lstDeliverys != null) {
                // The last entry is vStop itself, so only the preceding deliveries are prepended.
                // Because each is placed in front, the nearest ends up first: for [d0, d1, v] with
                // values A, B, T the result is "B,A,T".
                no = lstDeliverys.size() - 1;
                for (i = 0; i < no; i++) {
                    String curTrailer = lstDeliverys.get(i).stop.getStringData(34);
                    if (curTrailer != null && curTrailer.trim().length() > 0) {
                        trailer = joinTrailers(curTrailer, trailer);
                    }
                }
            }

            // For a delivery, extras are read from the matching stop, not from the delivery, and
            // are prepended.
            String extraTrailers = getAddTrailer(vStop.getMatchStop(vStop.stop));
            if (extraTrailers != null){
                String lst[] = extraTrailers.split(",");
                if (lst != null) {
                    for (no = 0; no < lst.length; no++) {
                        if (!("," + trailer + ",").contains("," + lst[no] + ","))
                            trailer = joinTrailers(lst[no], trailer);
                    }
                }
            }
        }

        return trailer;
    }

    /**
     * Upper-cases the text and puts it into the field chosen by the last scan button, then
     * re-checks Done; curEdit is null until one of those buttons has been pressed.
     */
    public synchronized void scanned(String text){
        if (text != null)
            text = text.toUpperCase();

        curEdit.setText(text);

        btn.setEnabled(isValid());
    }

    /**
     * The result returns to the Activity behind ctx with request code 57, not to this class; ctx
     * must be an Activity or the cast fails.
     */
    private synchronized void doScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        try {
            ((Activity) ctx).startActivityForResult(intent, 57);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes applies and reports the changes; No re-shows aDialog, because pressing its positive
     * button dismissed it.
     */
    private synchronized void toConfirm(){
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.amz_trailer_confirm)
                .setMessage(R.string.amz_trailer_confirmmsg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.btn_yes), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateTrailers();

                        done();
                    }
                })
                .setNegativeButton(ctx.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aDialog.show();
                    }
                }).show();
    }

    /**
     * Sends an empty message to the callback handler, which only signals that the confirmed update
     * finished.
     */
    private synchronized void done(){
        if (callback != null) {
            Message m = callback.obtainMessage();
            callback.sendMessage(m);
        }
    }

    /**
     * Pickup i takes field 1 or 2; a changed value is set on the stop and its matching stop. A
     * non-empty value sends a change for both; an empty one sends a delete for the pickup only and
     * removes it through AmazonDefsManager.
     */
    private synchronized void updateTrailers(){
        if ((lstPickups == null) || (lstTrailers == null))
            return;

        int len = lstPickups.size();
        for (int i = 0; i < len; i++){
            VStop vStop = lstPickups.get(i);
            // A null original counts as "", so an empty field does not count as a change for a
            // pickup that had no value.
            String oldTrailer = lstTrailers.get(i) != null ? lstTrailers.get(i) : "";
            // The first pickup reads field 1 and the second field 2; any later pickup keeps its trailer.
            String newTrailer = i == 0 ? mEdit1.getText().toString() : i == 1 ? mEdit2.getText().toString() : oldTrailer;
            if (!oldTrailer.equals(newTrailer)) {
                vStop.stop.setTrailer(newTrailer, Default_Trailer_Length);

                M4Stop fStop = vStop.getMatchStop(vStop.stop);
                fStop.setTrailer(newTrailer, Default_Trailer_Length);

                if ((newTrailer != null) && (newTrailer.length() > 0)) {
                    MobilSend.ModifyTrailer(vStop.stop, Trailer_Change, newTrailer);
                    MobilSend.ModifyTrailer(fStop, Trailer_Change, newTrailer);
                }
                else {
                    MobilSend.ModifyTrailer(vStop.stop, Trailer_Delete, "");
                    AmazonDefsManager.get().removePickup(vStop);
                }
            }
        }

        // trailers entered beyond the existing pickups are added to the first pickup
        String extraAlt = null;
        // lstPickups is non-null only with at least one entry, so len is at least 1: with one
        // pickup this reads field 2 once, and with two or more the loop does not run.
        for (int i = len; i < MAX_TRAILERS; i++ ){
            String newTrailer = i == 1 ? mEdit2.getText().toString() : mEdit3.getText().toString();
            if (newTrailer != null && newTrailer.trim().length() > 0){
                if (extraAlt == null)
                    extraAlt = newTrailer;
                else
                    extraAlt += ","+newTrailer;

                // Each extra trailer is sent as an add against the first pickup only.
                MobilSend.ModifyTrailer(lstPickups.get(0).stop, Trailer_Add, newTrailer);
            }
        }


        // Extras entered now are appended to the stored list. With no extra entered, the stored
        // list is kept.
        if (extraAlt != null) {
            // Example: stored "X1" and new extra "X2" give "X1,X2"; stored empty gives just "X2".
            String extraOld = getAddTrailer(lstPickups.get(0).stop);
            setAddTrailer(lstPickups.get(0), (extraOld == null || extraOld.length() == 0) ? extraAlt : extraOld + "," + extraAlt);
        }
    }

    /**
     * Field 1 must be non-blank and free of the marker; fields 2 and 3 may be blank but, if
     * filled, must also be free of it.
     */
    private synchronized boolean isValid() {
        String trailer1 = mEdit1.getText().toString();
        String trailer2 = mEdit2.getText().toString();
        String trailer3 = mEdit3.getText().toString();

        boolean a = trailer1 != null && trailer1.trim().length() > 0 && !trailer1.contains(TMPTrailer);
        boolean b = trailer2.trim().length() == 0 || !trailer2.contains(TMPTrailer);
        boolean c = trailer3.trim().length() == 0 || !trailer3.contains(TMPTrailer);

        return a && b && c;
    }

    /**
     * The dialog is shown before getButton, because AlertDialog creates its buttons only when
     * shown. Field 3 and its buttons are hidden, though bind() still wires them.
     */
    private synchronized void initView() {
        LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
        View view = inflater.inflate(R.layout.keyactions_row, null);

        mEdit1 = (AutoCompleteTextView) view.findViewById(R.id.EditText01);
        mEdit2 = (AutoCompleteTextView) view.findViewById(R.id.EditText02);
        mEdit3 = (AutoCompleteTextView) view.findViewById(R.id.EditText03);

        btn11 = (ImageButton) view.findViewById(R.id.imageButton1);
        btn12 = (ImageButton) view.findViewById(R.id.imageButton2);
        btn13 = (ImageButton) view.findViewById(R.id.imageButton3);

        btn21 = (ImageButton) view.findViewById(R.id.imageButton21);
        btn22 = (ImageButton) view.findViewById(R.id.imageButton22);
        btn23 = (ImageButton) view.findViewById(R.id.imageButton23);

        btn32 = (ImageButton) view.findViewById(R.id.imageButton32);
        btn33 = (ImageButton) view.findViewById(R.id.imageButton33);

        aDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.amz_trailer_change)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.btn_done), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toConfirm();
                    }
                })
                .show();

        // BUTTON1 is the platform's older constant for the positive button, here Done.
        btn = aDialog.getButton(AlertDialog.BUTTON1);
        btn.setEnabled(isValid());

        mEdit3.setVisibility(View.GONE);
        btn32.setVisibility(View.GONE);
        btn33.setVisibility(View.GONE);
        bind();
    }

    /**
     * Each field's watcher re-checks isValid() after every edit. Per row, the buttons restore the
     * original value, clear the field, or choose the field and start a scan.
     */
    private synchronized void bind(){
        mEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btn.setEnabled(isValid());
            }
        });

        mEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btn.setEnabled(isValid());
            }
        });

        mEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btn.setEnabled(isValid());
            }
        });

        btn11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the value the first pickup had when the lists were built.
                mEdit1.setText(lstTrailers != null ? lstTrailers.get(0) : null);
            }
        });
        btn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdit1.setText(null);
            }
        });
        btn13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curEdit = mEdit1;
                doScan();
            }
        });

        btn21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lstTrailers.get(1) needs a second pickup; initViewData() hides this button when
                // there is only one.
                mEdit2.setText(lstTrailers != null ? lstTrailers.get(1) : null);
            }
        });
        btn22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdit2.setText(null);
            }
        });
        btn23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curEdit = mEdit2;
                doScan();
            }
        });

        btn32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdit3.setText(null);
            }
        });
        btn33.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curEdit = mEdit3;
                doScan();
            }
        });
    }

    /**
     * Scans forward from vStop, skipping non-pickups until the first pickup, then collects
     * consecutive pickups and stops at the next non-pickup. Example: stops [D, P1, P2, D] with
     * vStop at index 0 give [P1, P2]. A null vStop starts at index 0; a vStop not in the list
     * gives index -1, so both lists stay null.
     */
    private synchronized void initPickups(VStop vStop){
        lstPickups = null;
        lstTrailers = null;
        boolean bfound = false;
        int len = VStop.vstops.size();

        // current
        int idx = 0;
        if (vStop != null)
            idx = VStop.vstops.indexOf(vStop);

        VStop curStop;
        while (!bfound  && idx >= 0 && idx < len) {
            curStop = VStop.vstops.get(idx++);
            if (curStop.stop.isPickup()) {
                String trailer = curStop.stop.getStringData(34);
                if (lstPickups == null)
                    lstPickups = new ArrayList<VStop>();

                if (lstTrailers == null)
                    lstTrailers = new ArrayList<String>();

                lstPickups.add(curStop);
                lstTrailers.add(trailer);
            }
            else if (lstPickups != null)
                bfound = true;
        }
    }

    /**
     * Walks backward from vStop, inserting each delivery at the front, and stops at the first
     * non-delivery or the start of the list; vStop itself is always included.
     */
    private synchronized void initDeliverys(VStop vStop){
        lstDeliverys = new ArrayList<VStop>();
        lstDeliverys.add(vStop);

        int index = VStop.vstops.indexOf(vStop);

        boolean bfound = false;
        VStop curStop;
        while (index > 0 && !bfound) {
            curStop = VStop.vstops.get(--index);
            if (curStop.stop.isDelivery())
                lstDeliverys.add(0, curStop);
            else
                bfound = true;
        }
    }

    /**
     * Only one or two pickups fill the fields; any other count leaves them empty. With one, the
     * restore button for field 2 is hidden, because there is no second original value.
     */
    private synchronized void initViewData() {
        int len = lstTrailers != null ? lstTrailers.size() : 0;
        switch (len){
            case 1:
                mEdit1.setText(lstTrailers.get(0));
                btn21.setVisibility(View.GONE);
                break;

            case 2:
                mEdit1.setText(lstTrailers.get(0));
                mEdit2.setText(lstTrailers.get(1));
                break;
        }
    }

    /**
     * Returns the stop's AddTrailerName entry, or null when the stop is null.
     */
    private synchronized String getAddTrailer(M4Stop match){
        String ret = null;
        if (match != null)
            ret = match.getExtraData("AddTrailerName", false);

        return ret;
    }

    private synchronized void setAddTrailer(VStop p, String trailer){
        if (p != null)
            p.stop.putExtraData("AddTrailerName", trailer);
    }

    /**
     * Joins with a comma, dropping an empty or null side: (null, "B") gives "B", ("A", "") gives
     * "A", ("A", "B") gives "A,B".
     */
    private static String joinTrailers(String first, String second) {
        if (first == null || first.length() == 0)
            return second;
        if (second == null || second.length() == 0)
            return first;
        return first + "," + second;
    }
}
