/*
 * Runs a yes/no job-site checklist for the current stop and sends the answers for every ticket on
 * that stop. Each radio group records "Y" or "N" into fieldValues, may raise a spoken alert and a
 * dialog, and re-checks whether the Done button can be enabled. fieldIds, fieldValues, requirePop
 * and popMsg all share the same index, and the last index (rg41) is the follow-up to field 4. Done
 * builds one pipe-delimited string, marks the form submitted on each ticket stop, sends it for
 * that stop and closes the screen.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity used to Create and handle LW forms
 *
 */
public class FormsLW extends Activity {
    private static final int FORMLWID = 207;
    private static final String[] LWFormData = {
            "DFM1|207|1|Job-Site Inspection|X|"
    };
    private static final String[] LWFieldData = {
            "DFM1|207|1|LW1|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|2|LW2|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|3|LW3|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|4|LW4|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|41|LW41|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|5|LW5|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|6|LW6|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|7|LW7|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|8|LW8|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|9|LW9|C|A|1|Y|0|Y|Y^N|",
            "DFM1|207|10|LW10|T|A|1|Y|0|||",
            "DFM1|207|11|LW11|T|A|1|Y|0|||"
    };

    /**
     * The order here fixes the index used by every parallel array; rg41 sits last at MAX-1, which
     * hasDone and getFormData read as the follow-up to index 3.
     */
    private static final int[] fieldIds = new int[]{
            R.id.rg1, R.id.rg2, R.id.rg3, R.id.rg4, R.id.rg5, R.id.rg6,
            R.id.rg7, R.id.rg8, R.id.rg9, R.id.rg41
    };

    //if alert when 'Y' selected or 'N' selected
    private static final String B_YES = "Y", B_NO = "N";
    //Throw alert if below is true
    private static final String[] requirePop = new String[]{
            null, B_YES, null, null, null, null, null, B_YES, null, B_NO
    };
    /**
     * String resource per index, 0 where no alert exists; getString only sees an entry when
     * requirePop at that index matched, and the non-zero entries (1, 7, 9) are exactly the
     * non-null requirePop entries.
     */
    private static final int[] popMsg = new int[]{
            0, R.string.lw_pop_f2y, 0, 0, 0, 0, 0,
            R.string.lw_pop_f8y, 0, R.string.lw_pop_f2y
    };

    /**
     * MAX is 10: nine numbered questions plus the follow-up.
     */
    private static final int MAX = fieldIds.length;
    /**
     * An entry stays null until its group is first checked, then holds B_YES or B_NO.
     */
    private String[] fieldValues = new String[MAX];
    private List<RadioGroup> rgs;
    private Button btnDone;

    private M4Form form;
    private M4Stop formStop;
    private String driverName, driverId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forms_lw);
        VStop sCur = VStop.curStop;
        // formStop stays null when there is no current stop; getTickets, the driver lookups and
        // doSend all read it.
        if (sCur != null) formStop = sCur.stop;
        form = M4Form.get(FORMLWID);

        /* Images */
        ImageView imgLogo = (ImageView) findViewById(R.id.imageView1);
        String s = VMediaManger.getLogo();
        // The logo is drawn only when the media manager gives a file path.
        if (s != null) imgLogo.setImageDrawable(Drawable.createFromPath(s));

        TextView tv = (TextView) findViewById(R.id.textView1);
        tv.setText(R.string.lw_title);
        tv = (TextView) findViewById(R.id.ticket);
        tv.setText(getTickets());
        tv = (TextView) findViewById(R.id.driverid);
        // driverId and driverName are kept for getFormData, which appends them as fields 10 and
        // 11.
        tv.setText(driverId = LWDefs.get().getDriverId(formStop));
        tv = (TextView) findViewById(R.id.drivername);
        tv.setText(driverName = LWDefs.get().getDriverName(formStop));
        tv = (TextView) findViewById(R.id.date);
        tv.setText(M4Util.toDateTime(new Date().getTime()));

        rgs = new ArrayList<>();
        for (int i = 0; i < MAX; i++) {
            RadioGroup rg = (RadioGroup) findViewById(fieldIds[i]);
            rgs.add(rg);
            //If check changed, validate and see if ready to enable done button
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A negative id means the group's check was cleared, so the stored answer and
                    // the button state are left as they were.
                    if (checkedId >= 0) {
                        int pos = rgs.indexOf(group);
                        // The first child counts as yes; a check on any other child is stored as
                        // no.
                        fieldValues[pos] = checkedId == group.getChildAt(0).getId() ? B_YES : B_NO;

                        //now check if popup Alert
                        if (fieldValues[pos].equals(requirePop[pos])) {
                            VSpeech.ringspeak(FormsLW.this, getString(popMsg[pos]));
                            new AlertDialog.Builder(FormsLW.this)
                                    .setTitle(R.string.lw_pop_title)
                                    .setMessage(popMsg[pos])
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.btn_ok, null)
                                    .show();
                        }
                        // btnDone is assigned further down in onCreate, so this relies on checks
                        // arriving only after onCreate has finished.
                        btnDone.setEnabled(hasDone()); //if done all stuff
                    }
                }
            });
        }

        btnDone = (Button) findViewById(R.id.button1);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doSend();
            }
        });
        // Done stays disabled until hasDone passes, so getFormData can assume fields 1–9 are
        // non-null.
        btnDone.setEnabled(false);
    }

    //Restrict back button
    @Override
    public void onBackPressed() {
    }

    //Validate if we have anwsered all questions and set done button to enabled
    private synchronized boolean hasDone() {
        boolean b = true;
        // Checks indices 0–8 and stops at the first null; index 3 answered yes also needs the
        // follow-up. Example: all nine answered, field 4 = N and the follow-up unset gives true.
        for (int i = 0; b && i < MAX - 1; i++) {
            String s = fieldValues[i];
            b = s != null;
            if (b && i == 3 && s.equals(B_YES)) //if field 4 is 'Y' then validate field 4.1 too
                b = fieldValues[MAX - 1] != null;
        }
        return b;
    }

    //return all tickets string
    private synchronized String getTickets() {
        // Starts with data item 7 of the main stop and appends item 7 of the first numTickets-1
        // linked stops. Example: numTickets 3 gives "main, s0, s1"; with 0 or 1 only the main
        // ticket is shown.
        StringBuffer str = new StringBuffer(formStop.getStringData(7));
        for (int i = 0, sz = formStop.numTickets; i < sz - 1; i++) {
            M4Stop stop = formStop.stops.get(i);
            String ticket = stop.getStringData(7);
            str.append(", " + ticket);
        }
        return str.toString();
    }

    //Make form string from UI, prefixed with the field count
    private synchronized String getFormData() {
        StringBuffer buff = new StringBuffer();
        // count starts at 9 and becomes MAX at index 3. The final 2 adds fields 10 and 11, giving
        // 12.
        int count = MAX - 1;
        for (int i = 0; i < MAX - 1; i++) {
            buff.append("|" + (i + 1) + "=" + fieldValues[i]);
            // Field 41 is always written after field 4, left empty unless field 4 is yes. Example:
            // "12|1=Y|2=N|3=Y|4=N|41=|5=…|9=Y|10=id|11=name".
            if (i == 3) {
                buff.append("|41=");
                if (fieldValues[i].equals(B_YES)) {
                    buff.append(fieldValues[MAX - 1]);
                }
                count = MAX;
            }
        }
        count += 2;
        return count + buff.append("|10=" + driverId + "|11=" + driverName).toString();
    }

    //Loop through the stops of all tickets, mark the form submitted on each and send the form string
    private synchronized void doSend() {
        // Built once, so every ticket stop receives the identical string.
        String formStr = getFormData();

        for (int i = 0, sz = formStop.numTickets; i < sz; ++i) {
            // Index 0 is the main stop and i maps to linked stop i-1, so the stops covered match
            // the tickets shown by getTickets.
            M4Stop stop = (i == 0) ? formStop : formStop.stops.get(i - 1);
            stop.formSubmitted(form);
            MobilSend.LWForm(stop, formStr);
        }
        // Closing here is the only way out, since back presses are ignored.
        finish();
    }
}
