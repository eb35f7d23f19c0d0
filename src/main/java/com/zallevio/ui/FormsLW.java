/*
 * Runs a job-site inspection form for the current stop: the header shows the logo, the ticket
 * list, the driver and the current date, and ten yes/no radio groups record answers into
 * fieldValues by group position. Each answer change may raise a spoken and on-screen warning, then
 * re-checks whether Done can be enabled. Done builds one pipe-delimited record from the answers
 * plus driver id and name, marks the form submitted on the main stop and each linked stop, sends
 * the record for each, and closes. VStop.curStop must be set before launch, since several steps
 * read formStop.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormsLW extends Activity {

	/**
	 * Radio group ids in answer order; the last entry, rg41, is a follow-up to the fourth group
	 * and sits at the end so the loops over MAX-1 entries skip it.
	 */
	private static final int[] fieldIds = {
		R.id.rg1,
		R.id.rg2,
		R.id.rg3,
		R.id.rg4,
		R.id.rg5,
		R.id.rg6,
		R.id.rg7,
		R.id.rg8,
		R.id.rg9,
		R.id.rg41
	};
	private static final int MAX = fieldIds.length;

	private static final String B_YES = "Y", B_NO = "N";
	/**
	 * popMsg and requirePop are indexed like fieldIds: an answer equal to requirePop[i] shows
	 * popMsg[i], so a Yes on the second or eighth group, or a No on rg41, raises a warning, while
	 * an empty entry never matches Y or N.
	 */
	private static final int[] popMsg = {
		0, R.string.lw_pop_f2y, 0, 0, 0, 0, 0, R.string.lw_pop_f8y, 0, R.string.lw_pop_f2y
	};
	private static final String[] requirePop = {
		"", "Y", "", "", "", "", "", "Y", "", "N"
	};

	private M4Stop formStop;
	private M4Form form;


	/**
	 * Form id passed to M4Form.get; the loaded form is what each stop is marked as having
	 * submitted in doSend.
	 */
	private static final int FORMLWID = 207;

	private String driverId;
	private String driverName;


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
		"DFM1|207|11|LW11|T|A|1|Y|0|||",
		};

	private Button btnDone;
	private List<RadioGroup> rgs;
	/**
	 * Answers as Y or N by group position, null until that group is first checked.
	 */
	private String[] fieldValues = new String[MAX];


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forms_lw);

		if (VStop.curStop != null) {
			formStop = VStop.curStop.stop;
		}

		form = M4Form.get(FORMLWID);

		ImageView img = (ImageView)findViewById(R.id.imageView1);
		String logo = VMedia.getLogo();
		if (logo != null)
			img.setImageDrawable( Drawable.createFromPath(logo) );

		TextView t1 = (TextView) findViewById(R.id.textView1);
		t1.setText(R.string.lw_title);

		TextView mTicket = (TextView) findViewById(R.id.ticket);
		mTicket.setText( getTickets() );

		TextView mDriver = (TextView) findViewById(R.id.driverid);
		driverId = LWDefs.get().getDriverId(formStop);
		mDriver.setText( driverId );

		TextView mDriverName = (TextView) findViewById(R.id.drivername);
		driverName = LWDefs.get().getDriverName(formStop);
		mDriverName.setText( driverName );

		TextView mDate = (TextView) findViewById(R.id.date);
		Date dToday = new Date();
		String sDate = M4Util.toDateTime( dToday.getTime() );
		mDate.setText( sDate );

		rgs = new ArrayList<RadioGroup>();
		for (int ii=0; ii<MAX; ii++) {
			final int ix = ii;
			RadioGroup rg = (RadioGroup) findViewById(fieldIds[ix]);
			rgs.add(rg);
			// The answer index comes from the group's position in rgs; btnDone is assigned after
			// this loop, which works because the listener only runs on a later check by the user.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A cleared group reports -1, which is ignored and leaves the earlier answer
					// in place.
					if (checkedId >= 0) {
						int idx = rgs.indexOf(group);
						// first child of each group is the "yes" button
						fieldValues[idx] = (checkedId == group.getChildAt(0).getId())
							? B_YES : B_NO;
						// Example: checking Yes on rg8 stores Y at index 7, which equals
						// requirePop[7], so lw_pop_f8y is spoken and shown in a dialog that must
						// be closed with OK.
						if (fieldValues[idx].equals(requirePop[idx])) {
							VSpeech.ringspeak(FormsLW.this, getString(popMsg[idx]));
							new AlertDialog.Builder(FormsLW.this)
								.setTitle(R.string.lw_pop_title)
								.setMessage(popMsg[idx])
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setPositiveButton(R.string.btn_ok, null)
								.show();
						}
						btnDone.setEnabled(hasDone());
					}
				}
			});
		}

		btnDone = (Button) findViewById(R.id.button1);
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSend();
			}
		});
		// Starts disabled; only the listener above turns it on, once hasDone holds.
		btnDone.setEnabled(false);

	}

	/**
	 * Back is swallowed so the form can only be left through finish() in doSend.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
		return;
	}

	/**
	 * Requires an answer on each of the first nine groups and stops at the first missing one; rg41
	 * counts only when the fourth group is Yes. Example: answers on groups 1 to 9 with group 4 No
	 * return true even if rg41 is blank.
	 */
	private boolean hasDone() {
		boolean done = true;

		for (int ii=0; done && ii<MAX-1; ii++) {
			String value = fieldValues[ii];
			done = (value != null);
			if (done) {
				// a "yes" on field 4 also requires an answer on field 41
				if (ii == 3 && value.equals(B_YES)) {
					value = fieldValues[MAX-1];
					done = (value != null);
				}
			}
		}

		return (done);
	}

	/**
	 * Joins data item 7 of the main stop with that of the first numTickets-1 linked stops, e.g.
	 * three tickets give "A, B, C"; a numTickets of 0 or 1 yields just the main stop's value.
	 */
	private String getTickets() {
		StringBuffer tickets = new StringBuffer(formStop.getStringData(7));
		int numTickets = formStop.numTickets;
		for (int ii=0; ii<numTickets-1; ii++) {
				M4Stop stop = formStop.stops.get(ii);
				String ticket = stop.getStringData(7);
				tickets.append(", " + ticket);

		} // for

		return tickets.toString();
	}


	/**
	 * Relies on hasDone having passed, because field 4 is compared with equals. Example: with
	 * groups 1 to 9 all Y and rg41 N the result is
	 * "12|1=Y|2=Y|3=Y|4=Y|41=N|5=Y|6=Y|7=Y|8=Y|9=Y|10=" followed by the driver id, then "|11=" and
	 * the driver name.
	 */
	private String getFormData() {
		StringBuffer sb = new StringBuffer();

		int count = MAX-1;
		for (int ii=0; ii<MAX-1; ii++) {
			int fieldId = ii + 1;
			sb.append("|" + fieldId + "=" + fieldValues[ii]);
			// Field 41 is written right after field 4 and left empty when field 4 is not Yes;
			// count moves from 9 to 10 here and then to 12 for the two driver fields, so the
			// leading number equals the field count.
			if (ii == 3) {
				sb.append("|" + "41=");
				if (fieldValues[ii].equals(B_YES)) {
					sb.append( fieldValues[MAX-1] );
				}
				count = MAX;
			}
		} // for
		count += 2;
		sb.append("|" + "10=" + driverId + "|" + "11=" + driverName);

		String formData = "" + (count) + sb.toString();
		return formData;
	}


	private void doSend() {
		String formData = getFormData();

		int numTickets = formStop.numTickets;
		// Index 0 is the main stop and index i maps to stops.get(i-1), so the same record is sent
		// once for each ticket that getTickets listed.
		for (int ii=0; ii<numTickets; ii++) {
			M4Stop formStop;
			if (ii == 0) {
				formStop = this.formStop;
			} else {
				formStop = this.formStop.stops.get(ii-1);
			}
			formStop.formSubmitted(form);
			MobilSend.LWForm(formStop, formData);
		}
		finish();
	}



}
