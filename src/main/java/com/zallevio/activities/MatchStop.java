/*
 * Shows the full detail of one stop, chosen from VStop.vstops by the stopno and ticket extras, in
 * the matchstop layout. onCreate finds the stop: the VStop's own stop if its ticket matches,
 * otherwise the first entry of its stops vector with that ticket, and only a found stop is drawn
 * by showStopDetail. showStopDetail fills each view from the stop, its extra data and VLabel
 * captions, hiding label and value pairs when a label is absent. Several fields are read from
 * VStop.curStop rather than the matched stop, so that static must be set before this activity
 * starts; otherwise the resulting exception finishes the activity.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.Vector;

/**
 * Holds the matched VStop and stop for the life of the activity; the priority listener later reads
 * vstop.stop, not stop.
 */
public class MatchStop extends Activity {

    public VStop vstop;
    public M4Stop stop;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.matchstop);

        // Registers this activity in VStop's static field before any lookup.
        VStop.curActivity = this;
        try {
            Intent intent = getIntent();
            // stopno defaults to 0, so a missing extra selects the first VStop.
            int stopno = intent.getIntExtra("stopno", 0);
            String ticket = intent.getStringExtra("ticket");
            vstop = (VStop.vstops.elementAt(stopno));
            // A null ticket extra never matches, while a null ticket on the stop throws and so
            // finishes the activity.
            if(vstop.stop.ticket.equals(ticket)) {
                stop = vstop.stop;
            } else { // go through the stops
                Vector<M4Stop> ss = vstop.stop.stops;
                if(ss != null) {
                    int n = ss.size();
                    // The loop ends at the first child stop whose ticket matches; if none does,
                    // stop stays null and nothing is drawn.
                    for(int i=0; stop == null && i<n; i++) {
                        M4Stop s = vstop.stop.stops.elementAt(i);
                        if(s.ticket.equals(ticket)) {
                            stop = s;
                        }
                    }
                }
            }
            if(stop != null) {
                showStopDetail();
            }
            final ImageView showhelp = findViewById(R.id.help);
            showhelp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });

            HelpDialog.showLogo(this, showhelp);

        } catch(Exception e) {
            finish();
        }
    }

    //********** prepare stop info to be displayed *********************//
    synchronized public void showStopDetail() {

        TextView joborderCaption = (TextView)findViewById(R.id.TextView01);
        TextView vicIcon = (TextView)findViewById(R.id.TextView07);
        TextView typeIcon = (TextView)findViewById(R.id.TextView08);
        TextView ticketId = (TextView)findViewById(R.id.TextView09);
        TextView shipDate = (TextView)findViewById(R.id.TextView06);
        TextView qty = (TextView)findViewById(R.id.TextView52);
        TextView pieces  = (TextView)findViewById(R.id.TextView53);

        TextView caption1 = (TextView)findViewById(R.id.TextView11);
        TextView fid = (TextView)findViewById(R.id.conumber);
        TextView priority = (TextView)findViewById(R.id.priority);

        TextView fname = (TextView)findViewById(R.id.TextView12);
        TextView addr = (TextView)findViewById(R.id.TextView13);
        TextView hPhone = (TextView)findViewById(R.id.TextView15);
        TextView oPhone = (TextView)findViewById(R.id.stop_officephone);

        TextView schTW = (TextView)findViewById(R.id.TextView18);
        TextView schArriv = (TextView)findViewById(R.id.TextView19);

        TextView actArriv = (TextView)findViewById(R.id.TextView42);
        TextView actDepart = (TextView)findViewById(R.id.TextView43);

        TextView extraServiceTime = (TextView)findViewById(R.id.pservice_value);
        TextView actServiceTime = (TextView)findViewById(R.id.TextView44);

        TextView signer = (TextView)findViewById(R.id.TextView28);
        TextView labelCaption = (TextView)findViewById(R.id.TextView26);
        TextView cod = (TextView)findViewById(R.id.TextView29);

        TextView stopstatIcon = (TextView)findViewById(R.id.TextView21);
        TextView stopstatText = (TextView)findViewById(R.id.TextView22);

        TextView fieldcode = (TextView)findViewById(R.id.TextView24);
        TextView instr = (TextView)findViewById(R.id.stop_instr_value);
        TextView xst1 = (TextView)findViewById(R.id.stop_xstreet_value);
        TextView reserv = (TextView)findViewById(R.id.reservation);

        TextView lweight = (TextView)findViewById(R.id.stop_weight);
        TextView vweight = (TextView)findViewById(R.id.stop_weight_value);

        TextView lsigsvc = (TextView)findViewById(R.id.stop_sigsvc);
        TextView vsigsvc = (TextView)findViewById(R.id.stop_sigsvc_value);

        TextView lchargeto = (TextView)findViewById(R.id.stop_chargeto);
        TextView vchargeto = (TextView)findViewById(R.id.stop_chargeto_value);

        TextView lcaller = (TextView)findViewById(R.id.stop_caller);
        TextView vcaller = (TextView)findViewById(R.id.stop_caller_value);

        // The ticket caption is replaced only when VLabel returns a label for stop/ticket.
        VLabel pLabel = new VLabel("stop", "ticket");
        if(pLabel.label != null) {
            TextView lb = (TextView)findViewById(R.id.TextView05);
            lb.setText(pLabel.label);
        }

        joborderCaption.setText(R.string.stop_match);

        // getTypeStatus and istoptype index the static colour and icon tables, so they must lie
        // within those arrays.
        vicIcon.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
        typeIcon.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
        // Tapping the type icon closes the screen.
        typeIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                finish();
            }
        });
        ticketId.setText(stop.ticket);
        shipDate.setText(stop.sDate);

        VLabel qLabel = new VLabel("stop", "quantity");
        // Quantity defaults to data field 30. With a defined, non-null quantity label, JSL mode
        // uses the piece count, and other modes use the extra-data entry keyed by the label text
        // when present; a defined but null label hides both views; an undefined label shows field
        // 30 under the layout caption.
        String qv = stop.getStringData(30);
        if(qLabel.isDefined) {
            TextView lb = (TextView)findViewById(R.id.TextView50);
            if(qLabel.label != null) {
                lb.setText(qLabel.label);
                if(M4Flag.isJSL()) {
                    qv = stop.getPieceCount();
                } else {
                    M4StopData xd = stop.stopExtraData;
                    if (xd != null && xd.getData(qLabel.label) != null) {
                        qv = xd.getData(qLabel.label);
                    }
                }
                qty.setText(qv);
            } else {
                lb.setVisibility(View.GONE);
                qty.setVisibility(View.GONE);
            }
        } else {
            qty.setText(stop.getStringData(30));
        }
        // The item count is set first and then replaced only by a non-blank extra-data entry keyed
        // by the itemcount label; a blank or missing entry keeps the count.
        pieces.setText(stop.getItemCount());
        VLabel piLabel = new VLabel("stop", "itemcount");
        if(piLabel.isDefined) {
            TextView lb = (TextView)findViewById(R.id.TextView51);
            if(piLabel.label != null) {
                lb.setText(piLabel.label);
                M4StopData xd = stop.stopExtraData;
                if (xd != null) {
                    String xv = xd.getData(piLabel.label);
                    if(xv != null && xv.trim().length() > 0) {
                        pieces.setText(xv);
                    }
                } else {
                    pieces.setText(stop.getItemCount());
                }
            } else {
                lb.setVisibility(View.GONE);
                pieces.setVisibility(View.GONE);
            }
        }

        // FXO orders show item count, weight and signature service
        if(stop.isFXOOrder()) {
            // For FXO orders this overwrites the quantity chosen above with the item count.
            qty.setText(stop.getItemCount());
            vweight.setText(stop.getWeight());
            vsigsvc.setText(FlashDefsManager.getSignatureService(this.stop));
        } else {
            // Otherwise the weight and service rows appear only when their label is non-empty,
            // showing field 31 and the order type.
            String label = VLabel.getLabel("stop", "weight");
            if(label != null && label.length() > 0) {
                String xv = stop.getStringData(31);
                lweight.setText(label);
                vweight.setText(xv);
            } else {
                lweight.setVisibility(View.GONE);
                vweight.setVisibility(View.GONE);
            }

            label = VLabel.getLabel("stop", "service");
            if(label != null && label.length() > 0) {
                String xv = stop.getOrderType();
                lsigsvc.setText(label);
                vsigsvc.setText(xv);
            } else {
                lsigsvc.setVisibility(View.GONE);
                vsigsvc.setVisibility(View.GONE);
            }
        }

        // orderType 1 picks one of two captions depending on whether field 8 is "0" and clears the
        // name; 2 and 3 show the store caption with a fixed name from resources; any other value
        // keeps field 8 as the name.
        String name = stop.getStringData(8);

        switch(stop.orderType) {
            case 1:
                if(name.equals("0")) {
                    caption1.setText(R.string.flash_customer);
                } else {
                    caption1.setText(R.string.flash_center);
                }
                name = "";
                break;
            case 2:
                caption1.setText(R.string.stop_store);
                name = getString(R.string.customer_macy);
                break;
            case 3:
                caption1.setText(R.string.stop_store);
                name = getString(R.string.customer_bloomingdale);
                break;
        }

        // JSL mode overrides that caption and blanks the id field.
        if(M4Flag.isJSL()) {
            caption1.setText(R.string.stop_customer1);
            fid.setText("");
        } else {
            fid.setText(name);
        }

        // Priority 0 hides the badge; any other value shows the icon vstop picks for it.
        priority.setVisibility(stop.priority == 0 ? View.GONE : View.VISIBLE);
        priority.setBackgroundResource(vstop.getPriorityIcon(stop.priority));
        priority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads vstop.stop, not the matched stop, so VICNotes appear only when the VStop's
                // own stop has priority 2 and the notes exist.
                if(vstop.stop.priority == 2) {
                    String vicNotes =
                            vstop.stop.getExtraData("VICNotes", false);
                    if (vicNotes != null) {
                        new AlertDialog.Builder(MatchStop.this)
                                .setTitle(R.string.help_priority_vic)
                                .setMessage(vicNotes)
                                .setIcon(R.drawable.img_redstar)
                                .setNeutralButton(R.string.btn_ok, null)
                                .show();
                    }
                }
            }
        });

        name = stop.getCustomerName();

        // For Flash, display address line 2 under the customer name
        if(M4Flag.isFlash()) {
            String c = stop.getAddressLine2();
            if(c != null) {
                name += "\n" + c;
            }
        }

        fname.setText(name);
        addr.setText(stop.getAddress());

        // Touching the address sets RouteList.inDirection and returns false, so the touch still
        // reaches the view's normal handling.
        addr.setOnTouchListener(new View.OnTouchListener() {
            public boolean	onTouch(View v, MotionEvent event){
                RouteList.inDirection = true;
                return false;
            }
        });

        hPhone.setText(stop.toPhone(stop.getStringData(14)));
        oPhone.setText(stop.toPhone(stop.getStringData(15)));

        // xtra field to display
        String xv = getExtraField("PriorityCode");
        if(xv != null && xv.length() > 0) {
            TextView ef = (TextView)findViewById(R.id.stop_lext1);
            TextView vef = (TextView)findViewById(R.id.stop_ext1);
            ef.setText("Priority Code");
            vef.setText(xv);
            ef.setVisibility(View.VISIBLE);
            vef.setVisibility(View.VISIBLE);
        }

        schTW.setText(stop.getTimeWindow());

        // INVISIBLE keeps the reservation badge's space, so the layout does not shift.
        reserv.setVisibility(stop.isReservation() ? View.VISIBLE : View.INVISIBLE);

        schArriv.setText(stop.sEta);

        // Times of 0 or less are treated as not recorded and show blank.
        if(stop.tArrive > 0)
            actArriv.setText(M4Util.toTime(stop.tArrive));
        else
            actArriv.setText("");
        // A negative arrival status leaves the background as it was.
        int status = stop.getArrTimeStatus();
        if(status >= 0) {
            actArriv.setBackgroundResource(vstop.getTimeColor(status));
        }

        if(stop.tDepart > 0)
            actDepart.setText(M4Util.toTime(stop.tDepart));
        else
            actDepart.setText("");

        // Service times are shown in minutes, e.g. 15 becomes "15 " followed by the stop_min
        // string.
        if(stop.tPsvc > 0)
            extraServiceTime.setText(stop.tPsvc + " " + getString(R.string.stop_min));
        else
            extraServiceTime.setText("");

        if(stop.tSvc > 0)
            actServiceTime.setText(stop.tSvc + " " + getString(R.string.stop_min));
        else
            actServiceTime.setText("");

        // Unlike arrival, a negative service status clears the background.
        status = stop.getSvcTimeStatus();
        if(status >= 0)
            actServiceTime.setBackgroundResource(vstop.getTimeColor(status));
        else
            actServiceTime.setBackgroundResource(0);

        signer.setText(stop.getSigner());
        // COD comes from the matched stop but is shown only when VStop.curStop's stop reports
        // isCompleted(21); a non-empty scan code below replaces it in the same view and changes
        // the caption.
        cod.setText(VStop.curStop.stop.isCompleted(21) ? "$"+stop.getCOD() : " ");

        String scancode = stop.getScanCode();
        if(scancode != null && scancode.length() > 0) {
            String caption = getString(R.string.stop_scancode);
            // A scancode label, even an empty one, overrides the default caption; only null keeps
            // it.
            String label = VLabel.getLabel("stop", "scancode");
            if(label != null) {
                caption = label;
            }
            labelCaption.setText(caption);
            cod.setText(scancode);
        }

        stopstatText.setText(vstop.getStatusText(this));
		stopstatIcon.setBackgroundResource(vstop.getStatusColor(false));

        // The charge-to and caller rows come from VStop.curStop and appear only in JSL mode.
        if(M4Flag.isJSL()) {
            vchargeto.setText(VStop.curStop.stop.getChargeToName());
            vcaller.setText(VStop.curStop.stop.getContactName());
        } else {
            lchargeto.setVisibility(View.GONE);
            vchargeto.setVisibility(View.GONE);
            lcaller.setVisibility(View.GONE);
            vcaller.setVisibility(View.GONE);
        }

        // The field code is read from VStop.curStop, while instructions and cross street come from
        // the matched stop and pass through M4Util.toFirstUpper.
        fieldcode.setText(VStop.curStop.stop.getStringData(25));
        instr.setText(M4Util.toFirstUpper(stop.getStringData(26)));
        xst1.setText(M4Util.toFirstUpper(stop.getStringData(24)));
    }

    /**
     * Returns the named entry from VStop.curStop's extra data, or null when that stop has no extra
     * data.
     */
    private synchronized String getExtraField(String name) {
        String result = null;
        M4StopData xd = VStop.curStop.stop.stopExtraData;
        if(xd != null)
            result = xd.getData(name);
        return result;
    }

}
