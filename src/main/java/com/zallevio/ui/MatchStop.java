/*
 * Shows the detail screen for one stop. The stop is picked by its index into VStop.vstops and
 * matched by ticket, either the indexed stop itself or one of its nested stops. onCreate resolves
 * the stop and then calls showStopDetail, which fills each field from that stop. A label and its
 * value are hidden together when no label is configured for them. Some values come from
 * VStop.curStop instead of the matched stop, and checks such as M4Flag.isJSL, isFXOOrder and
 * orderType pick which source or label a field uses. Any exception during setup closes the screen.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.util.M4Util;

public class MatchStop extends Activity {
	/**
	 * Holder found through the stopno extra; the priority icon, time colors and status text come
	 * from it even when a nested stop matched.
	 */
	VStop vstop;
	/**
	 * Stop actually shown; it stays null when neither the holder's stop nor any nested stop
	 * carries the requested ticket.
	 */
	M4Stop stop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.matchstop);
		
		// Stores this screen in a static field on VStop before the lookup, so the field is set
		// even when setup then fails.
		VStop.curActivity = this;
		
		try {		
			// get stop info
			Intent intent = getIntent();
			// A missing stopno extra falls back to index 0; an index outside vstops makes
			// elementAt throw, and the catch below turns that into finish().
			int vstopno = intent.getIntExtra("stopno", 0);
			String ticket = intent.getStringExtra("ticket");		
			
			vstop = VStop.vstops.elementAt(vstopno);
			// A null ticket extra never equals the holder's ticket, so the search moves on to the
			// nested stops, where lstop.ticket.equals(null) is also false.
			if (vstop.stop.ticket.equals(ticket)) {
				stop = vstop.stop;		
			}
			// then look for alternate ticket
			else if (vstop.stop.stops != null) {
				int num = vstop.stop.stops.size();				
				// The stop == null test in the loop condition ends the search at the first nested
				// stop whose ticket matches.
				for (int ii = 0; stop == null && ii < num; ii++) {				
					M4Stop lstop = vstop.stop.stops.elementAt(ii);
					if (lstop.ticket.equals(ticket)) {
						stop = lstop;
					}
				}			
			} 
			
			// With no match the layout keeps its default text, and only the help logo is set up.
			if (stop != null) {
				showStopDetail();
			}

			// show help info
			final ImageView mHelp = (ImageView) findViewById(R.id.help);
			mHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			
			HelpDialog.showLogo(this, mHelp);
			
		} catch (Exception e) {
			// Any exception from the lookup or from showStopDetail ends the activity rather than
			// leaving a partly filled screen.
			finish();
		}
	}

	/**
	 * Show Stop Detail Info.
	 */
	public void showStopDetail() {
		// for setting text value
		TextView stopTitle = (TextView) findViewById(R.id.TextView01);
		TextView typeStatus = (TextView) findViewById(R.id.TextView07);
		TextView typeicon = (TextView) findViewById(R.id.TextView08);
		TextView proNumber = (TextView) findViewById(R.id.TextView09);
		TextView date = (TextView) findViewById(R.id.TextView06);
		TextView qty = (TextView) findViewById(R.id.TextView52);
		TextView mItemCount = (TextView) findViewById(R.id.TextView53);
		TextView lCoNumber = (TextView) findViewById(R.id.TextView11);
		TextView mCoNumber = (TextView) findViewById(R.id.conumber);
		TextView mPriority = (TextView) findViewById(R.id.priority);
		TextView cusName = (TextView) findViewById(R.id.TextView12);
		TextView addr = (TextView) findViewById(R.id.TextView13);
		TextView hphone = (TextView) findViewById(R.id.TextView15);
		TextView ophone = (TextView) findViewById(R.id.stop_officephone);
		TextView window = (TextView) findViewById(R.id.TextView18);
		TextView eta = (TextView) findViewById(R.id.TextView19);
		TextView atime = (TextView) findViewById(R.id.TextView42);
		TextView dtime = (TextView) findViewById(R.id.TextView43);
		TextView mPsvctime = (TextView) findViewById(R.id.pservice_value);
		TextView svctime = (TextView) findViewById(R.id.TextView44);
		TextView signer = (TextView) findViewById(R.id.TextView28);
		TextView lcod = (TextView) findViewById(R.id.TextView26);
		TextView cod = (TextView) findViewById(R.id.TextView29);
		TextView statusbg = (TextView) findViewById(R.id.TextView21);
		TextView status = (TextView) findViewById(R.id.TextView22);
		TextView comments = (TextView) findViewById(R.id.TextView24);
		TextView mInstr = (TextView)findViewById(R.id.stop_instr_value);
		TextView mXstreet = (TextView)findViewById(R.id.stop_xstreet_value);
		TextView mReservation = (TextView)findViewById(R.id.reservation);
		TextView lWeight = (TextView) findViewById(R.id.stop_weight);		
		TextView mWeight = (TextView) findViewById(R.id.stop_weight_value);
		TextView lSigsvc = (TextView)findViewById(R.id.stop_sigsvc);
		TextView mSigsvc = (TextView)findViewById(R.id.stop_sigsvc_value);
		
		TextView lChargeto = (TextView)findViewById(R.id.stop_chargeto);
		TextView mChargeto = (TextView)findViewById(R.id.stop_chargeto_value);				
		TextView lCaller = (TextView)findViewById(R.id.stop_caller);
		TextView mCaller = (TextView)findViewById(R.id.stop_caller_value);				
		
		
		// check if has different ticket label
		VLabel vTicket = new VLabel("stop","ticket");
		if (vTicket != null && vTicket.label != null) {
			TextView lTicket =(TextView) findViewById(R.id.TextView05);
			lTicket.setText(vTicket.label);
		}
		
		stopTitle.setText(R.string.stop_match);
		// TYPECOLORS and TYPEICONS are indexed directly by getTypeStatus() and istoptype. An
		// out-of-range value throws here, and onCreate's catch then finishes the screen.
		typeStatus.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
		typeicon.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
		// Tapping the type icon closes the screen.
		typeicon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		proNumber.setText(stop.ticket);
		date.setText(stop.sDate);

		VLabel vQty = new VLabel("stop","quantity"); //odpackcount
		// Data field 30 is the default quantity, used when no label override applies.
		String sQty = stop.getStringData(30);
		// If the quantity label is defined but has no text, both views are hidden. With text, JSL
		// builds show the piece count, and other builds use a non-blank extra-data value keyed by
		// the label text, falling back to field 30.
		if (vQty != null && vQty.isDefined) {
			TextView lQty = (TextView)findViewById(R.id.TextView50);
			if (vQty.label != null) {
				lQty.setText(vQty.label);
				if (M4Flag.isJSL()) {
					sQty = stop.getPieceCount();
				}
				else if (stop.stopExtraData != null) {
					String value = stop.stopExtraData.getData(vQty.label);
					if (value != null && value.trim().length()>0) sQty = value;
				}
				qty.setText(sQty);
			}
			else {
				lQty.setVisibility(View.GONE);
				qty.setVisibility(View.GONE);
			}
		}	
		else qty.setText(stop.getStringData(30));

		// The item count is set here first so it shows even when no itemcount label is defined; a
		// blank or missing extra value below leaves this text in place.
		String itemCount = stop.getItemCount();
		mItemCount.setText(itemCount);		
		
		VLabel vItemCount = new VLabel("stop","itemcount");
		if (vItemCount != null && vItemCount.isDefined) {
			TextView lItemCount = (TextView)findViewById(R.id.TextView51);
			if (vItemCount.label != null) {
				lItemCount.setText(vItemCount.label);
				
				if (stop.stopExtraData != null) {
					String value = stop.stopExtraData.getData(vItemCount.label);
					if (value != null && value.trim().length()>0) mItemCount.setText(value);
				}
				else mItemCount.setText(stop.getItemCount());
			}
			else {
				lItemCount.setVisibility(View.GONE);
				mItemCount.setVisibility(View.GONE);
			}
		}
		// This runs after the quantity and item-count logic. FXO orders overwrite the quantity
		// with the item count and fill weight and signature service without checking their labels.
		if (stop.isFXOOrder()) {
			qty.setText(stop.getItemCount()); 
			mWeight.setText(stop.getWeight());
			mSigsvc.setText(FlashDefs.getSignatureService(stop));
		}
		else {
			// show or hide weight
			String labelWeight = VLabel.getLabel("stop","weight");
			// Weight (field 31) and service (getOrderType) each show only when VLabel returns a
			// non-empty label; otherwise the label and its value are both hidden.
			if (labelWeight != null && labelWeight.length() > 0) {
				String stopweight = stop.getStringData(31);
				
				lWeight.setText(labelWeight);
				mWeight.setText(stopweight);
			}
			else {
				lWeight.setVisibility(View.GONE);
				mWeight.setVisibility(View.GONE);
			}
					
			// show or hide service type
			String labelService = VLabel.getLabel("stop","service");
			if (labelService != null && labelService.length() > 0) {
				String stopService = stop.getOrderType();
				
				lSigsvc.setText(labelService);
				mSigsvc.setText(stopService);
			}
			else {
				lSigsvc.setVisibility(View.GONE);
				mSigsvc.setVisibility(View.GONE);
			}
		}
		
		// show or hide center/customer #
		String CoNumber = stop.getStringData(8);
		
		switch (stop.orderType) {
		case 1:
			if (CoNumber.equals("0"))
				lCoNumber.setText(R.string.flash_customer);
			else
				lCoNumber.setText(R.string.flash_center);
			CoNumber = "";
			break;
		case 2:
			lCoNumber.setText(R.string.stop_store);
			CoNumber = getString(R.string.customer_macy);
			break;
		case 3:
			lCoNumber.setText(R.string.stop_store);
			CoNumber = getString(R.string.customer_bloomingdale);
			break;
		default:
			break;
		}
		
		// JSL replaces whatever the switch chose with the customer1 label and an empty value.
		if (M4Flag.isJSL()) {
			lCoNumber.setText(R.string.stop_customer1);
			mCoNumber.setText("");
		}
		else
			mCoNumber.setText(CoNumber);
		
		// Priority 0 hides the badge; any other value shows it with the icon that the holder maps
		// that priority to.
		mPriority.setVisibility((stop.priority == 0) ? View.GONE
				: View.VISIBLE);
		mPriority.setBackgroundResource(vstop.getPriorityIcon(stop.priority));		
		mPriority.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Reads the shown stop, which may be a nested stop when a nested ticket matched.
				if (stop.priority == 2) {
					String notes = stop.getExtraData("VICNotes", false);
					if (notes != null) {
						new AlertDialog.Builder(MatchStop.this)
						.setTitle(R.string.help_priority_vic)
						.setMessage(notes)
						.setIcon(R.drawable.img_redstar)
						.setNeutralButton(R.string.btn_ok, null).show();
					}
				}
			}
		});		
	
		String customerName = stop.getCustomerName();		
		// Flash builds put a non-null second address line under the customer name, on its own
		// line.
		if (M4Flag.isFlash()) {
			String line2 = stop.getAddressLine2();
			if (line2 != null)
				customerName += "\n" + line2;
		}
		
		cusName.setText(customerName);
		
		String stopAddr = stop.getAddress();		
		addr.setText(stopAddr);		
		// Touching the address sets RouteList.inDirection, and returning false lets the view's
		// normal touch handling go on.
		addr.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				RouteList.inDirection = true;
				return false;
			}
		});	
		
		hphone.setText(stop.toPhone(stop.getStringData(14)));
		ophone.setText(stop.toPhone(stop.getStringData(15)));
		
		// The Priority Code row becomes visible only for a non-empty value from VStop.curStop's
		// extra data; otherwise it keeps its layout visibility.
		String extraField = getExtraField("PriorityCode");
		if (extraField != null && extraField.length() > 0) {
			TextView lExtra1 = (TextView)findViewById(R.id.stop_lext1);
			TextView mExtra1 = (TextView)findViewById(R.id.stop_ext1);
			lExtra1.setText("Priority Code");
			mExtra1.setText(extraField);
			lExtra1.setVisibility(View.VISIBLE);
			mExtra1.setVisibility(View.VISIBLE);
		}
		
		window.setText(stop.getTimeWindow());		
		// INVISIBLE rather than GONE keeps the reservation marker's space in the layout.
		mReservation.setVisibility(stop.isReservation() ? View.VISIBLE : View.INVISIBLE);
		eta.setText(stop.sEta);
		
		// Times of 0 or less count as unset and show blank.
		if (stop.tArrive > 0)
			atime.setText(M4Util.toTime(stop.tArrive));
		else
			atime.setText("");
		int timestatus = stop.getArrTimeStatus();
		// A negative arrival status leaves the background unchanged, while a negative service
		// status further down clears it with resource 0.
		if (timestatus>=0) atime.setBackgroundResource(vstop.getTimeColor(timestatus));
		
		if (stop.tDepart > 0)
			dtime.setText(M4Util.toTime(stop.tDepart));
		else
			dtime.setText("");		
		
		// Minutes show as the number followed by the stop_min string; for example tPsvc 15 gives
		// "15 " and then that string.
		if (stop.tPsvc > 0)
			mPsvctime.setText(stop.tPsvc+" "+getString(R.string.stop_min));
		else
			mPsvctime.setText("");		
		
		if (stop.tSvc > 0)
			svctime.setText(stop.tSvc+" "+getString(R.string.stop_min));
		else
			svctime.setText("");		
		timestatus = stop.getSvcTimeStatus();
		if (timestatus >= 0)
			svctime.setBackgroundResource(vstop.getTimeColor(timestatus));
		else
			svctime.setBackgroundResource(0);
		
		signer.setText(stop.getSigner());		
		
		// COD shows a single space unless VStop.curStop's stop reports isCompleted(21). The amount
		// itself comes from the shown stop, as "$" plus getCOD().
		String codValue = " ";
		if (VStop.curStop.stop.isCompleted(21)) codValue ="$"+stop.getCOD();
		cod.setText(codValue);		
		
		// show scan code if non-blank
		String scancode = stop.getScanCode();
		// A non-empty scan code takes over the same two views, replacing the COD label and value.
		// A VLabel scancode label wins over the default string.
		if (scancode != null && scancode.length() > 0) {
			String txtlcod = getString(R.string.stop_scancode);
			// get scan code label
			String label = VLabel.getLabel("stop","scancode");
			if (label != null) txtlcod = label;
			lcod.setText(txtlcod);
			cod.setText(scancode);
		}		
		
		status.setText(vstop.getStatusText(this));
		statusbg.setBackgroundResource(vstop.getStatusColor(false));
		
		// JSL-specific charge-to and caller data
		if (M4Flag.isJSL()) {
			mChargeto.setText( VStop.curStop.stop.getChargeToName() );
			mCaller.setText( VStop.curStop.stop.getContactName() );
		} else {
			lChargeto.setVisibility(View.GONE);
			mChargeto.setVisibility(View.GONE);
			lCaller.setVisibility(View.GONE);
			mCaller.setVisibility(View.GONE);
		}	
		
		// Comments come from VStop.curStop's field 25. Instructions (field 26) and cross street
		// (field 24) come from the shown stop and pass through M4Util.toFirstUpper.
		comments.setText( VStop.curStop.stop.getStringData(25) );
		mInstr.setText( M4Util.toFirstUpper(stop.getStringData(26)) );
		mXstreet.setText( M4Util.toFirstUpper(stop.getStringData(24)) );		
	}
	
    /**
     * Get extra field value.
     */
    private String getExtraField(String key) {
    	// Reads the key from VStop.curStop's extra data, not from the shown stop. It returns null
    	// when that stop has no extra data, and otherwise whatever getData returns.
    	String extrData = null;
		M4StopData stopExtra = VStop.curStop.stop.stopExtraData;
    	if (stopExtra != null) {
    		extrData = stopExtra.getData(key);
    	}
    	return extrData;
    }	
}
