/*
 * Shows a single-choice dialog of stop return codes and, on OK, applies the chosen code to the
 * current stop and reports it through the caller's Handler. Picking a code can open a follow-up
 * dialog before OK is used: ticket selection for a multi-ticket CR/RD exception, or a reschedule
 * date/time dialog followed by a signer dialog for RS on a flash pickup. Those dialogs write into
 * shared fields (idxTickets, dateAndTime, signer, iCode), which setStatus() and done() read only
 * when OK is pressed. The positive button is kept in btnOK and is disabled for choices that cannot
 * be committed.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetStatusFlash {
	private Context ctx;
	private Handler callback;
	private Button btnOK;
	private Button btnSet;
	private boolean isMultiTickets;
	/**
	 * Return code for the current choice; set to -1 when the reschedule dialog is cancelled.
	 */
	private int iCode;
	private int curStopStatus;
	/**
	 * Index into the full return-code list, not the displayed one.
	 */
	private int selection;
	private M4Stop curStop;
	private String signer;
	private Calendar dateAndTime;
	private List<String> lstRetCodes;
	private List<String> lstDisplayRetCodes;
	private String displayRetCodes[];
	private TimePicker mTime;
	/**
	 * RS_TODAY or RS_NEXTDAY; starts at RS_TODAY.
	 */
	private int daySelection;
	private Calendar nextDay;
	private boolean wasAM;

	/**
	 * Minutes after midnight: 420 (07:00) and 1200 (20:00), the bounds used by
	 * validateReschedule().
	 */
	private static final int MinHHMM = 7 * 60;
	private static final int MaxHHMM = 20 * 60;
	private static final int RS_TODAY = 0;
	private static final int RS_NEXTDAY = 1;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d");
	
	/**
	 * One entry per element of stops, where index 0 is curStop; setStatus() treats a value of 1 as
	 * selected.
	 */
	int idxTickets[] = null;
	ArrayList<M4Stop> stops = null;
	
	/**
	 * Receives the "selected" int array from the ticket-selection dialog; a message without data
	 * leaves idxTickets as it was.
	 */
	private Handler selectTicketCallback = new Handler() {
	    public void handleMessage(Message msg) {
	    	Bundle data = msg.getData();
	    	if (data != null) {
	    		idxTickets = data.getIntArray("selected");
	    	}
	    };
	};
	
	/**
	 * init() must run before initRetCodes(), and both must run before the builder, because the
	 * initial check index and the filtered array come from them.
	 */
	public SetStatusFlash(Context context, final String[] choices, final M4Stop stopObj, Handler expCallback) {
		ctx = context;
		curStop = stopObj;
		callback = expCallback;
		init();
		initRetCodes(choices);
		btnOK = new AlertDialog.Builder(context)
		.setTitle(R.string.status_title)
		.setSingleChoiceItems(displayRetCodes, getDisplaySelection(selection), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		boolean enableOK = true;
	    		// Map the position in the filtered list back to the full list, since getICode() is
	    		// given the full-list index.
	    		selection = getSelection(which); 
	    		iCode = Integer.valueOf(M4RetCode.getICode(0, curStop, selection));
	    		if (iCode == M4RetCode.RCT_ICODE_IE) {
	    			enableOK = false;
	      		}
	    		if (isMultiTickets && isIndividualException(iCode)) {
	    			// If the stop already holds a status above OK other than IE, individual
	    			// exceptions cannot be chosen; otherwise earlier ticket choices are dropped
	    			// and the user picks again.
	    			if (curStopStatus > M4RetCode.RCT_ICODE_OK && curStopStatus != M4RetCode.RCT_ICODE_IE) {
	    				enableOK = false;
	    			} else {
	    				idxTickets = null;
		    			new SelectTicketsFlash(ctx, stops, selectTicketCallback);
	    			}
	    		} else if (iCode == M4RetCode.RCT_ICODE_RS && curStop.isPickup()){
	    			// Only flash stops that are not route work get the reschedule dialog; other
	    			// pickups cannot commit RS.
	    			if (curStop.isFlashStop() && !curStop.isRouteWork()) {
	      			doRescheduleShipment();
	    			} else {
		    			enableOK = false;
	    			}
	    		}
	    		btnOK.setEnabled(enableOK);
	        }
	    })
	    .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	setStatus();
	        }
	    })
	    .setNegativeButton(R.string.status_btn_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    })
	    .show()
	    .getButton(AlertDialog.BUTTON_POSITIVE);
	}

	private boolean isIndividualException(int icode) {
		return (icode == M4RetCode.RCT_ICODE_CR || icode == M4RetCode.RCT_ICODE_RD);
	}

	private void init() {
		if (curStop != null) {
			// Index 0 is the stop itself, followed by the first numTickets - 1 entries of its
			// sub-stop list.
			isMultiTickets = (curStop.stops != null);
			stops = new ArrayList<M4Stop>();
			stops.add(curStop);
			if (curStop.stops != null) {
				for (int ii = 0; ii < (curStop.numTickets - 1); ii++) {
					M4Stop lstop = curStop.stops.get(ii);
					stops.add(lstop);
				}
			}
			// The existing status and initial selection come from VStop.curStop rather than from
			// stopObj; a negative selection falls back to the first code.
			curStopStatus = FlashDefs.getCurStopStatus(VStop.curStop);
			selection = M4RetCode.getSelection(0, VStop.curStop.stop, curStopStatus);
			if (selection < 0) selection = 0;
			iCode = curStopStatus;
		}
	}
	
	/**
	 * Builds the full list and a filtered display list in the same order, so every displayed
	 * string also appears in the full list.
	 */
	private void initRetCodes(final String[] retCodes) {
		lstRetCodes = new ArrayList<String>();
		lstDisplayRetCodes = new ArrayList<String>();
		for (String retCode : retCodes) {
			lstRetCodes.add(retCode);
			// Use the list of codes except ITEM EX and DO NOT USE (and Reschedule for last-mile stops)
			if (!retCode.contains("ITEM EX") &&
				!retCode.contains("DO NOT USE") &&
				   !(curStop.isLastMile() && retCode.contains("Reschedule"))) {
				lstDisplayRetCodes.add(retCode);
			}
		}
		displayRetCodes = lstDisplayRetCodes.toArray(new String[lstDisplayRetCodes.size()]);
	}
	
	/**
	 * Looks up by string, so with duplicate codes the first match wins; with full [A, "ITEM EX",
	 * B] and display [A, B], display 1 gives B and then full index 2.
	 */
	private int getSelection(int selection) {
		int oSelection = selection;
		if (lstDisplayRetCodes != null && lstRetCodes != null) {
			String retcode = lstDisplayRetCodes.get(selection);
			if (retcode != null) 
				oSelection = lstRetCodes.indexOf(retcode);
		}
		return oSelection;
	}
	
	/**
	 * Returns -1 when the code is filtered out of the display list, so the dialog starts with
	 * nothing checked.
	 */
	private int getDisplaySelection(int selection) {
		if (selection < 0 || selection >= lstRetCodes.size()) return selection;
		return lstDisplayRetCodes.indexOf(lstRetCodes.get(selection));
	}
	
    /**
     * Next day is tomorrow at 07:00, moved to Monday when tomorrow is Saturday (+2) or Sunday
     * (+1); dateAndTime starts at the current time.
     */
    private void initNextDay() {
		nextDay = Calendar.getInstance();
		dateAndTime = Calendar.getInstance();
		nextDay.add(Calendar.DATE, 1);  
		nextDay.set(Calendar.HOUR_OF_DAY, 7);
		nextDay.set(Calendar.MINUTE, 0);
		int dayWK = nextDay.get(Calendar.DAY_OF_WEEK);
		if (dayWK == Calendar.SATURDAY) {
			nextDay.add(Calendar.DATE, 2);
		} else if (dayWK == Calendar.SUNDAY) {
			nextDay.add(Calendar.DATE, 1);
		}
    }
	
    private void setStatus() {
    	if (isIndividualException(iCode)) {
	    	if (isMultiTickets) {
	    		// Applies only when the stop is OK or IE and tickets were chosen; otherwise no
	    		// status is set, but done() still reports iCode.
	    		if ((curStopStatus == M4RetCode.RCT_ICODE_OK || curStopStatus == M4RetCode.RCT_ICODE_IE) && idxTickets != null) {
	    			int num = idxTickets.length;
	    			for (int ii = 0; ii < num; ii++) {
	    				if (idxTickets[ii] == 1 && ii < stops.size()) {
	    					M4Stop lstop = stops.get(ii);
	    					lstop.setStatus(iCode, false);
	    				}
	    			}
	    		}
	    		
	    	} else {
	    		curStop.setStatus(iCode);
	    	}
    	} else {
    		curStop.setStatus(iCode);
    	}
    	done();
    }
    
    /**
     * For RS the reschedule time and signer are stored only if the user supplied them; any other
     * code clears both.
     */
    private void done() {
    	Message msg = callback.obtainMessage();
    	msg.arg1 = iCode;
    	if (iCode == M4RetCode.RCT_ICODE_RS) {
    		if (dateAndTime != null) {
        		String reschedule = M4Util.Dttm(dateAndTime.getTimeInMillis());
       			curStop.putExtraData("Reschedule", reschedule);
    		}
       		if (signer != null) {
       			curStop.setSigner(signer, null);
       		}
    	} else {
       		curStop.clearExtraData("Reschedule");
       		curStop.clearSigner();
    	}
    	callback.sendMessage(msg);
    }
    
    private void doRescheduleShipment() {
    	initNextDay();
    	View v = ((Activity)ctx).getLayoutInflater().inflate(R.layout.datetime, null);
    	RadioGroup mDate = (RadioGroup) v.findViewById(R.id.radioGroup1);
    	RadioButton button = (RadioButton) mDate.findViewById(R.id.radio0);
    	RadioButton rd1    = (RadioButton) mDate.findViewById(R.id.radio1);
    	rd1.setText(sdf.format(nextDay.getTimeInMillis()));
    	mDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				daySelection = (checkedId == R.id.radio0) ? RS_TODAY : RS_NEXTDAY;
				validateReschedule();
			}
    	});
    	
    	mTime = (TimePicker) v.findViewById(R.id.timePicker1);
    	// The last touchable child of the TimePicker is treated as its AM/PM toggle.
    	ArrayList<View> views = mTime.getTouchables();
    	View viewAmPm = null;
    	if (views != null) {
    	    int cnt = views.size();
    	    viewAmPm = views.get(cnt - 1);
    	    viewAmPm.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					boolean up = (action == MotionEvent.ACTION_UP);
					// The touch listener runs before the view handles the event and returns false,
					// so the label read here is the one shown before the toggle: 09:30 labelled
					// "AM" becomes 21:30.
					if (up) {
						if (v instanceof Button) {
							Button btn = (Button)v;
							if (btn != null) {
								String txt = btn.getText().toString();
								wasAM = (txt != null && txt.equals("AM"));	
							}
						}
						int hh = dateAndTime.get(Calendar.HOUR_OF_DAY);
						if (wasAM) {
							hh += 12;
						} else {
							hh -= 12;
						}
						dateAndTime.set(Calendar.HOUR_OF_DAY, hh);
						validateReschedule();
					}
					return false;
				}
	    	});
    	}
    	mTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		        dateAndTime.set(Calendar.MINUTE, minute);
		        validateReschedule();
			}
    	});
        
    	// Keeps the Set button so validateReschedule() can enable or disable it.
    	btnSet = new AlertDialog.Builder(ctx)
		.setTitle(R.string.status_rs_pickup)
		.setView(v)
	    .setPositiveButton(R.string.btn_set, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// For the next day, only the date is copied from nextDay; the hour and minute
	        	// picked are kept.
	        	if (daySelection == RS_NEXTDAY) {
					dateAndTime.set(Calendar.YEAR, nextDay.get(Calendar.YEAR));
					dateAndTime.set(Calendar.MONTH, nextDay.get(Calendar.MONTH));
					dateAndTime.set(Calendar.DAY_OF_MONTH, nextDay.get(Calendar.DAY_OF_MONTH));
	        	} 
	        	popSigner();
	        }
	    })
	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling leaves RS uncommitted, and OK stays disabled until another code is
				// chosen.
				iCode = -1;
				btnOK.setEnabled(false);
			}
	    	
	    })
	    .show()
	    .getButton(AlertDialog.BUTTON_POSITIVE);
    }
    
    /**
     * The lower bound is the current time for today and 07:00 for the next day; at 15:10 today,
     * 14:00 (840) fails, 20:00 (1200) passes and 20:01 (1201) fails.
     */
    private void validateReschedule() {
    	int minHHMM = MinHHMM;
    	if (daySelection == RS_TODAY) {
			Calendar now = Calendar.getInstance();
			minHHMM = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
    	}
		int mm = dateAndTime.get(Calendar.MINUTE);
		int hh = dateAndTime.get(Calendar.HOUR_OF_DAY);
		int hhmm = (hh * 60) + mm;
    	boolean valid = (hhmm >= minHHMM) && (hhmm <= MaxHHMM);
    	btnSet.setEnabled(valid);
    }
    
    /**
     * The signer text is copied into signer on every edit; the dialog cannot be cancelled, and its
     * OK button does nothing more because done() reads signer later.
     */
    private void popSigner() {
    	View vkeyin = ((Activity)ctx).getLayoutInflater().inflate(R.layout.keyin_edit, null);
    	
    	TextView mLabel = (TextView) vkeyin.findViewById(R.id.ledit1);
		mLabel.setVisibility(View.GONE);
    	
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				signer = s.toString();
			}
		});

		new AlertDialog.Builder(ctx)
		.setTitle(R.string.fxo_reschedule_signer)
		.setCancelable(false)
		.setView(vkeyin)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
    }
}
