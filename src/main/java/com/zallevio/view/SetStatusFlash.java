/*
 * Shows a status dialog for one delivery stop and reports the chosen return code to the caller's
 * handler. initRetCodes builds the list of reasons and matching internal codes, and init must run
 * after it because init looks up the stop's current status in that list. Picking a row sets
 * selection and iCode and enables or disables OK. A reschedule pick on a flash pickup opens a
 * date/time dialog and then a signer prompt, filling dateAndTime, daySelection and signer. OK runs
 * setStatus, which marks the stop or the chosen tickets and calls done to send a Message whose
 * arg1 is iCode.
 */
package com.zallevio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zallevio.activities.SelectTicketsFlash;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetStatusFlash {

	private Context ctx = null;
	private int iCode;
	private int curStopStatus;


	// view components
	private List<String> lstDisplayReasons = null;
	/**
	 * Array form of lstDisplayReasons that the list shows. Its indexes match lstDisplayICodes, so
	 * a row position maps straight to its internal code.
	 */
	private String[] arrDisplayReasons = null;
	private M4Stop curStop = null;
	private Handler callback = null;

	/**
	 * Checked row of the status list. It stays -1 when the stop's current status is not among the
	 * listed codes.
	 */
	private int selection = 0;
	private List<Integer> lstDisplayICodes = null;
	private List<M4RetCode> stopRetCodes = null;

	private int daySelection;
	private boolean wasAM;
	private Calendar dateAndTime;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d");

	private Calendar nextDay;


	private String signer;
	private TimePicker mTime;
	private Button btnSet;
	private Button btnOK;

	private boolean isMultiTickets;
	/**
	 * One entry per element of stops, filled by SelectTicketsFlash. setStatus treats an entry of 1
	 * as a chosen ticket.
	 */
	public int[] idxTickets = null; // selection
	/**
	 * The current stop at index 0, then its extra tickets, in the order idxTickets uses.
	 */
	public ArrayList<M4Stop> stops = null;

	// receives the selected ticket indexes
	private Handler selectTicketCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				// Only the "selected" int array is read. A message with no data leaves the
				// previous choice in place.
				idxTickets = data.getIntArray("selected");
			}
		}
	};

	/**
	 * Both limits are minutes since midnight: 7*60 = 420 and 20*60 = 1200.
	 */
	private static final int MinHHMM = 420; // 7:00am
	private static final int MaxHHMM = 1200; // 8:00 pm
	private static final int RS_TODAY = 0;
	private static final int RS_NEXTDAY = 1;

	public SetStatusFlash(Context context, M4Stop stop, Handler hdlr) {
		ctx = context;
		curStop = stop;
		callback = hdlr;

		initRetCodes();
		init();

		final AlertDialog aDialog = new AlertDialog.Builder(context)
			.setTitle(R.string.status_title)
			.setSingleChoiceItems(arrDisplayReasons, selection,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selection = which;
					// The row position maps to a code through lstDisplayICodes. The IE code leaves
					// OK disabled.
					iCode = getSelectedICode(selection);
					boolean bEnable = iCode != M4RetCode.RCT_ICODE_IE;
					// A reschedule pick on a pickup that is not a flash stop, or that is route
					// work, disables OK, so no reschedule can be sent.
					if(iCode == M4RetCode.RCT_ICODE_RS && curStop.isPickup()){
						// reschedule only for flash pickups outside route work
						if(curStop.isFlashStop() && !curStop.isRouteWork()){
							doRescheduleShipment();
						} else {
							bEnable = false;
						}
					}
					// A multi-ticket stop takes an individual exception on the tickets chosen in
					// SelectTicketsFlash, unless it already has an exception (a status above OK other than IE).
					if (isMultiTickets && isIndividualException(iCode)) {
						if (curStopStatus > M4RetCode.RCT_ICODE_OK && curStopStatus != M4RetCode.RCT_ICODE_IE) {
							bEnable = false;
						} else {
							idxTickets = null;
							new SelectTicketsFlash(ctx, stops, selectTicketCallback);
						}
					}
					// btnOK is only assigned after show(), and this listener can only fire once
					// the dialog is visible, so it is set by then.
					btnOK.setEnabled(bEnable);
				}
			})
			.setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// User clicked OK
					setStatus();
				}
			})
			.setNegativeButton(R.string.status_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// User clicked Cancel
				}
			})
			.create(); // create alertDialog, so we can show & set listener later ...

		// The three conditions at the setOnShowListener calls can't hold together (relay type 2,
		// type 1 relay or RS ticket, non-relay and not a type 1 RS ticket). So at most one show
		// listener is installed, and a relay with any other type gets none.
		if (curStop != null && curStop.istoptype == 2 && curStop.isRelay()) {// disable all
			aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			    public void onShow(DialogInterface dialog) {
			       ListView lv = aDialog.getListView();

			        // The no-op click handler replaces the dialog's own, so for a type 2 relay
			        // stop the first selection can never change.
			        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            public void onItemClick(AdapterView<?> parent, View view,
			                    int position, long id) {
			                // no call
			            }
			        });

			        for(int idx=0; idx<arrDisplayReasons.length; idx++) {
		                CheckedTextView v = (CheckedTextView) lv.getChildAt(idx);
		                if (v != null) {
		                    v.setOnClickListener(null);
		                    v.setEnabled(false);
		                }
		            }

			    }
			});
		}
		if (curStop != null && curStop.istoptype == 1 && (curStop.isRelay() || curStop.ticket.startsWith("RS"))) {// enable all, except refused, not attempted and completed ok
			aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			    public void onShow(DialogInterface dialog) {
			       ListView lv = aDialog.getListView();
			        // The dialog's own handler is kept so that allowed rows still update selection
			        // and iCode through it.
			        final AdapterView.OnItemClickListener origClick = lv.getOnItemClickListener();

			        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            public void onItemClick(AdapterView<?> parent, View view,
			                    int position, long id) {
			            	ArrayList<Integer> disabled = new ArrayList<Integer>();
			            	for(int idx=0; idx<arrDisplayReasons.length; idx++ ) {
				            	// Not Attempt and Completed OK are always blocked here. Refused
				            	// and Refused-Damaged are blocked only when the stop has no
				            	// CustomerContactTime. contains("Refused") also matches
				            	// "Refused-Damaged".
				            	if ( (arrDisplayReasons[idx].contains("Not Attempt")) || (arrDisplayReasons[idx].contains("Completed OK")) // always disable "not attempt"
				            			// disable refused-damaged/refused if no alternate-contact-time
				            			|| (((curStop.getExtraData("CustomerContactTime",false)==null)) && (arrDisplayReasons[idx].contains("Refused-Damaged") || arrDisplayReasons[idx].contains("Refused") )) ) {
				            		disabled.add(idx);
				            	}
			            	}
			            	for(int idx : disabled ){
			            		// A blocked row returns before the original handler runs, so the
			            		// radio check, selection and iCode all stay as they were.
			            		if(position==idx) return; // don't allow
			            	}
			            	origClick.onItemClick(parent, view, position, id);
			            }
			        });

			        // set the disabled decoration
			        for(int idx=0; idx<arrDisplayReasons.length; idx++) {
		            	// The same test is used to grey out rows, so the look and the click
		            	// blocking agree. getChildAt only returns rows that are laid out, hence
		            	// the null check.
		            	if ( (arrDisplayReasons[idx].contains("Not Attempt")) || (arrDisplayReasons[idx].contains("Completed OK")) // always disable "not attempt"
		            			// disable refused-damaged/refused if no alternate-contact-time
		            			|| (((curStop.getExtraData("CustomerContactTime",false)==null)) && (arrDisplayReasons[idx].contains("Refused-Damaged") || arrDisplayReasons[idx].contains("Refused") || arrDisplayReasons[idx].contains("Completed OK")) ) ) {
		                    CheckedTextView v = (CheckedTextView) lv.getChildAt(idx);
		                    if (v != null) {
			                    v.setOnClickListener(null);
		                        v.setEnabled(false);
		                    }
		            	}
		            }

			    }
			});
		}
		// For these stops Completed OK is always blocked. Reschedule Pickup, Refused and
		// Refused-Damaged are blocked when CustomerContactTime is missing. The test groups as (no
		// contact time AND one of those three) OR Completed OK.
		if (curStop != null && !curStop.isRelay() && !(curStop.istoptype == 1 && curStop.ticket.startsWith("RS"))) {// disable refused/refused-damaged, if no alternate-contact-time
			// check if an alternate pickup time/contact(for rescheduled pickups) was obtained
			aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			    public void onShow(DialogInterface dialog) {
			       ListView lv = aDialog.getListView();
			        final AdapterView.OnItemClickListener origClick = lv.getOnItemClickListener();

			        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            public void onItemClick(AdapterView<?> parent, View view,
			                    int position, long id) {
			            	ArrayList<Integer> disabled = new ArrayList<Integer>();
			            	for(int idx=0; idx<arrDisplayReasons.length; idx++ ) {
				            	if ( ((curStop.getExtraData("CustomerContactTime",false)==null)// disable RS if there's no alternate-contact-time
				            			) && (arrDisplayReasons[idx].contains("Reschedule Pickup") || arrDisplayReasons[idx].contains("Refused-Damaged") || arrDisplayReasons[idx].contains("Refused") ) 
				            			|| (arrDisplayReasons[idx].contains("Completed OK")) // disable completed-ok for non-relay stops
				            			) {
				            		disabled.add(idx);
				            	}
			            	}
			            	for(int idx : disabled ){
			            		if(position==idx) return; // don't allow
			            	}
			            	origClick.onItemClick(parent, view, position, id);
			            }
			        });

			        // set the disabled decoration
			        for(int idx=0; idx<arrDisplayReasons.length; idx++) {
		            	if ( ((curStop.getExtraData("CustomerContactTime",false)==null)// disable refused and RS if there's no alternate-contact-time
		            			) && (arrDisplayReasons[idx].contains("Reschedule Pickup") || arrDisplayReasons[idx].contains("Refused-Damaged") || arrDisplayReasons[idx].contains("Refused")  ) 
		            					|| (arrDisplayReasons[idx].contains("Completed OK")) // disable completed-ok for non-relay stops
		            					) {
		                    CheckedTextView v = (CheckedTextView) lv.getChildAt(idx);
		                    if (v != null) {
			                    v.setOnClickListener(null);
		                        v.setEnabled(false);
		                    }
		            	}
		            }

			    }
			});
		}

		aDialog.show(); // show dialog

		// OK is fetched only after show(), because AlertDialog creates its buttons while it is
		// shown.
		btnOK = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Only the CR and RD codes can go on single tickets of a multi-ticket stop.
	 */
	private synchronized boolean isIndividualException(int icode) {
		return (icode == M4RetCode.RCT_ICODE_CR)
				|| (icode == M4RetCode.RCT_ICODE_RD);
	}

	private synchronized void init() {
		if (curStop != null) {
			// A stop counts as multi-ticket when it carries a child stop list, even an empty one.
			isMultiTickets = (curStop.stops != null);

			// init for multiple tickets
			stops = new ArrayList<M4Stop>();
			stops.add(curStop); // save current ticket
			if (curStop.stops != null) {
				// numTickets includes the current stop, so numTickets - 1 children are copied. For
				// example, numTickets 3 gives curStop, stops.get(0) and stops.get(1).
				for (int ix = 0; ix < curStop.numTickets - 1; ix++) {
					M4Stop stop = curStop.stops.get(ix);
					stops.add(stop);
				}
			}

			// The status is read from VStop.curStop, not from the curStop field passed to the
			// constructor.
			curStopStatus = FlashDefsManager.getCurStopStatus(VStop.curStop);
			selection = 0;
			if (lstDisplayICodes != null) {
				// indexOf returns -1 when the status is not listed, and setSingleChoiceItems then
				// shows no row checked.
				selection = lstDisplayICodes.indexOf(curStopStatus);
			}
			iCode = curStopStatus;
		}
	} // init

	private synchronized void initRetCodes() {
		// The full code table for the stop. Both branches below use it, and getRetCode searches
		// it.
		stopRetCodes = M4RetCode.getRetCodes(0, curStop);
		List<String> retcodes = curStop.getReturnCodes();
		// When the stop names its own return codes, only those are shown, in the stop's order.
		// Codes not found in the table are dropped.
		if (retcodes != null) {
			for (String code : retcodes) {
				M4RetCode rc = getRetCode(code);
				if (rc != null) {
					String reason = rc.getReason();
					int icode = rc.getICode();
					// The lists are created on the first added entry. If nothing is added they
					// stay null, and so does arrDisplayReasons.
					if (lstDisplayICodes == null) {
						lstDisplayReasons = new ArrayList<String>();
						lstDisplayICodes = new ArrayList<Integer>();
					}
					lstDisplayReasons.add(reason);
					lstDisplayICodes.add(icode);
				}
			}
		} else {
			if (stopRetCodes != null) {
				for (M4RetCode rc : stopRetCodes) {
					if (rc != null) {
						String reason = rc.getReason();
						if (reason != null && reason.contains("ITEM EX")
								|| (reason != null && reason.contains("DO NOT USE"))) // skip these
							continue;
						// hide "Not Attempted" for relay and RS last-mile stops
						if ((reason != null && reason.contains("Not Attempt")) && (curStop!=null) && (curStop.istoptype == 1) && (curStop.isRelay() || curStop.ticket.startsWith("RS")) ) {
							continue;
						}
						int icode = rc.getICode();

						if (lstDisplayICodes == null) {
							lstDisplayReasons = new ArrayList<String>();
							lstDisplayICodes = new ArrayList<Integer>();
						}
						lstDisplayReasons.add(reason);
						lstDisplayICodes.add(icode);
					}
				}
            }
		} // else
		if (lstDisplayReasons != null) {
			// The array is built only once, after both lists are complete, so row indexes and
			// codes stay aligned.
			arrDisplayReasons = lstDisplayReasons
					.toArray(new String[lstDisplayReasons.size()]);
		}
	}

	private synchronized M4RetCode getRetCode(String code) {
		M4RetCode ret = null;
		if (stopRetCodes != null) {
			for (M4RetCode rc : stopRetCodes) {
				// The first entry whose code matches wins. It returns null when there is no table
				// or no match.
				if (rc != null && rc.getCode().equals(code)) {
					ret = rc;
					break;
				}
			}
		}
		return ret;
	}

	private synchronized int getSelectedICode(int which) {
		int code = 0;
		if (lstDisplayICodes != null) {
			// Returns 0 when no codes were loaded.
			code = lstDisplayICodes.get(which);
		}
		return code;
	}

	private synchronized void initNextDay(){
		String nextBusinessDay = curStop.getExtraData("NextBusinessDay",false);
		// NextBusinessDay is split on "-" as month-day-year. Month is reduced by one because
		// Calendar months start at 0, so "1-..." sets January.
		if(nextBusinessDay!=null && nextBusinessDay.length()>=8 && nextBusinessDay.contains("-")){
			nextDay = Calendar.getInstance();
			dateAndTime = Calendar.getInstance();
			nextDay.set(Calendar.MONTH, Integer.valueOf(nextBusinessDay.split("-")[0]) - 1);
			nextDay.set(Calendar.DAY_OF_MONTH, Integer.valueOf(nextBusinessDay.split("-")[1]));
			nextDay.set(Calendar.YEAR, Integer.valueOf(nextBusinessDay.split("-")[2]));
			// The next day starts at 7:00, the same as MinHHMM. Seconds keep the current clock
			// value.
			nextDay.set(Calendar.HOUR_OF_DAY, 7);
			nextDay.set(Calendar.MINUTE, 0);

		} else {
			nextDay = Calendar.getInstance();
			dateAndTime = Calendar.getInstance();
			// Without the extra data, the next day is tomorrow moved past the weekend. Saturday
			// adds 2 days and Sunday adds 1, both landing on Monday.
			nextDay.add(Calendar.DAY_OF_MONTH, 1);
			nextDay.set(Calendar.HOUR_OF_DAY, 7);
			nextDay.set(Calendar.MINUTE, 0);
			int wday = nextDay.get(Calendar.DAY_OF_WEEK);
			if (wday == Calendar.SATURDAY) {
				nextDay.add(Calendar.DAY_OF_MONTH, 2);
			} 
			else if (wday == Calendar.SUNDAY) {
				nextDay.add(Calendar.DAY_OF_MONTH, 1);
			}

		}
	}

	private synchronized void setStatus() {
		if (isMultiTickets && isIndividualException(iCode)) {
			// only the chosen tickets (flagged 1) get the exception
			if ((curStopStatus <= M4RetCode.RCT_ICODE_OK || curStopStatus == M4RetCode.RCT_ICODE_IE) && idxTickets != null) {
				// Both bounds apply, so a selection array longer or shorter than stops is cut to
				// the common length. Index 0 is curStop.
				for (int ii = 0; ii < idxTickets.length && ii < stops.size(); ii++) {
					if (idxTickets[ii] == 1)
						stops.get(ii).setStatus(iCode, false);
				}
			}
		} else if (iCode != M4RetCode.RCT_ICODE_OK) {
				curStop.setStatus(iCode); // set locally
		}
		done();
	}

	private synchronized void done() {
		Message msg = callback.obtainMessage();
		msg.arg1 = iCode;
		// A reschedule is stored only when a date/time was set. Every other code clears any
		// reschedule already on the stop.
		if (iCode == M4RetCode.RCT_ICODE_RS) {
			String time = null;
			if (dateAndTime != null) {
				time = M4Util.Dttm(dateAndTime.getTimeInMillis());
			}

			if (time != null) {
				curStop.setReschedule(time, signer);
			}

		} else {
			curStop.clearReschedule();
		}

		// The handler gets iCode in arg1, which is -1 if the reschedule dialog was cancelled.
		callback.sendMessage(msg);
	}

	private synchronized void doRescheduleShipment() {
		initNextDay();
		// ctx must be an Activity, or this cast throws.
		LayoutInflater li = ((Activity) ctx).getLayoutInflater();
		View vt = li.inflate(R.layout.datetime, null);

		RadioGroup rgroup = (RadioGroup) vt.findViewById(R.id.radioGroup1);
		RadioButton btn0 = (RadioButton) rgroup.findViewById(R.id.radio0);
		RadioButton btn1 = (RadioButton) rgroup.findViewById(R.id.radio1);
		// The second radio button shows the next business day, for example "Monday, June 2".
		btn1.setText(sdf.format(nextDay.getTimeInMillis())); // set day name

		// The radio buttons are set before the change listener is attached, so daySelection is set
		// here directly.
		if(curStop.isLastMile()){ // disable option for "today"
			btn0.setChecked(false);
			btn0.setEnabled(false);
			btn1.setChecked(true);
			daySelection = RS_NEXTDAY;
		}

		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {// manage mutually-exclusive group checkbox
				// Any id other than radio0 counts as the next day.
				daySelection = checkedId==R.id.radio0? RS_TODAY:RS_NEXTDAY;
				validateReschedule();
			}
		});

		// Initialize the TimePicker
		mTime = (TimePicker) vt.findViewById(R.id.timePicker1);
		// The last touchable view of the TimePicker is taken to be its AM/PM toggle.
		ArrayList<View> lst = mTime.getTouchables();

	if(curStop.isLastMile()){ // fixed to the early time on the next day
		String earlyTime = M4Util.to24HrTime(curStop.getEarlyTime());
		if(earlyTime!=null && earlyTime.contains(":")){
			try{
				// Last-mile stops use the next day at the stop's early time with the picker
				// locked. A time that can't be parsed is ignored, and the picker stays editable.
				daySelection = RS_NEXTDAY; // default
				mTime.setCurrentHour(Integer.valueOf(earlyTime.split(":")[0]));
				mTime.setCurrentMinute(Integer.valueOf(earlyTime.split(":")[1]));
				mTime.setEnabled(false); // no change
				dateAndTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(earlyTime.split(":")[0]));
				dateAndTime.set(Calendar.MINUTE, Integer.valueOf(earlyTime.split(":")[1]));
			} catch(Exception e) {}
		}
	}

        if(lst!=null) {
			View btnAmPm = lst.get(lst.size() - 1);
			btnAmPm.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;
					boolean isUp = false;
					String s = null;
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP) {
						isUp = true;
					}
					if (isUp) {
						if (v instanceof Button) {
							Button b = (Button) v;
							if (b != null) {
								s = b.getText().toString();
							}
							if (s != null && s.equals("AM")) {
								wasAM = true;// set
							} else {
								wasAM = false; // unset
							}
						}
						// At release, text "AM" moves the stored hour 12 forward and anything else
						// moves it 12 back. For example, 9 becomes 21.
						int hour = dateAndTime.get(Calendar.HOUR_OF_DAY);
						if (wasAM) {
							hour = hour + 12;
						} else {
							hour = hour - 12;
						}
						dateAndTime.set(Calendar.HOUR_OF_DAY, hour);
						validateReschedule();
					}
					// Returns false so the TimePicker still handles the touch itself.
					return consumed;
				}
			});
		}

        mTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // dateAndTime holds only the chosen time of day until Set copies in the next day's
                // date.
                dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateAndTime.set(Calendar.MINUTE, minute);
                validateReschedule();

            }
        });

		AlertDialog.Builder adt = new AlertDialog.Builder(ctx)
			.setTitle(R.string.status_rs_pickup)
			.setView(vt)
			.setPositiveButton(R.string.btn_set,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// For today the date in dateAndTime is already today's, from
							// initNextDay. For the next day only year, month and day are copied,
							// and the picked time is kept.
							if (daySelection == RS_NEXTDAY) {
								dateAndTime.set(Calendar.YEAR,
										nextDay.get(Calendar.YEAR));
								dateAndTime.set(Calendar.MONTH,
										nextDay.get(Calendar.MONTH));
								dateAndTime.set(Calendar.DAY_OF_MONTH,
										nextDay.get(Calendar.DAY_OF_MONTH));

							}
							// popup signer input
							popSigner();
						}
					})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling sets iCode to -1 and disables OK, so this reschedule pick can't
					// be confirmed.
					iCode = -1;
					btnOK.setEnabled(false);// disable OK
				}
			});

		AlertDialog dKeyIn = adt.show();
		// btnSet exists only from here on. validateReschedule is not called before the first
		// change, so Set starts enabled.
		btnSet = dKeyIn.getButton(DialogInterface.BUTTON_POSITIVE);
	} // reschedule shpt

	private synchronized void validateReschedule() {
		int minMinutes = MinHHMM; // min hhmm
		int hi=0;
		int mi=0;
		int mTotal=0;

		// get min time depending on day selection
		if (daySelection == RS_TODAY) {// ensure it's not in the past
			Calendar now = Calendar.getInstance();
			hi = now.get(Calendar.HOUR_OF_DAY);
			mi = now.get(Calendar.MINUTE);
			mTotal = hi * 60 + mi;
			// For today the lower bound becomes the current time. For example, at 14:35 the
			// minimum is 875, so 14:30 (870) is rejected and 19:00 (1140) is allowed.
			minMinutes = mTotal + 0;
		}

		// get current datetime selection
		mi = dateAndTime.get(Calendar.MINUTE);
		hi = dateAndTime.get(Calendar.HOUR_OF_DAY);
		mTotal = hi * 60 + mi;
		// validate range ..min=7:00am (or now for today), max=08:00pm
		boolean bValid = (mTotal >= minMinutes && mTotal <= MaxHHMM);

		btnSet.setEnabled(bValid); // validate time
	}

	private synchronized void popSigner() {
		// popup key in
		LayoutInflater li = ((Activity) ctx).getLayoutInflater();
		View vt = li.inflate(R.layout.keyin_edit, null);
		// hide label
		TextView lbl = (TextView) vt.findViewById(R.id.ledit1);
		lbl.setVisibility(View.GONE);
		// editbox
		TextView txt2 = (TextView) vt.findViewById(R.id.edit1);
		txt2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// signer keeps the last edited text. done reads it only when the main OK is
				// pressed.
				signer = s.toString(); // get signer
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// create/show
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.fxo_reschedule_signer)
			.setCancelable(false)
			.setView(vt)
			.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// do nothing
						}
					}).show();
	}

}
