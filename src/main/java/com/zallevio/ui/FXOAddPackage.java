/*
 * Lets the user add new packages to the current stop. Five count fields, one per package size, are
 * summed into a running total on top of the stop's existing item count. The Add button stays
 * enabled only while something is being added, the total is within the stop's maximum and enough
 * tracking IDs remain. Confirming creates one item per package with its own tracking ID, reports
 * each through MobilSend, then finishes and returns the added count as "AddCounts". When the stop
 * carries more than one ticket, a spinner dialog first lets the user choose which ticket receives
 * the packages.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.ItemIDManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class FXOAddPackage extends Activity {
	/**
	 * Indexed in step with mViews and the rows of FlashDefs.PackageInfos, so all three must keep
	 * the same package order.
	 */
	private static final int[] PackageTitles = {R.string.fxo_lenvelope,R.string.fxo_lsmall,R.string.fxo_lmedium,R.string.fxo_llarge,R.string.fxo_loversized};
	/**
	 * Static and built only once, on first use; these keys select the extra data sent with each
	 * ItemEDI8 call.
	 */
	private static List<String> dataKeys = null;
	private int MAX_PKGCOUNT;

	M4Stop curStop;
	private AutoCompleteTextView[] mViews;
	TextView mShipment;
	TextView mTotal;
	Button btnAdd;
	int[] counts;
	/**
	 * curCounts is the target stop's existing item count, addCounts the sum of the five fields,
	 * and total their sum as shown on screen.
	 */
	int curCounts, addCounts, total;
	String shipment;
	/**
	 * Tracking IDs available when the screen opened; it is not refreshed later, even after a
	 * ticket switch.
	 */
	int trkCounts;
    String[] shipments;
    /**
     * Index into both shipments and stops: 0 is the main stop, and i is entry i-1 of its stops
     * list.
     */
    int shipmentSelection;
    List<M4Stop> stops;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fxoaddpackage);
        VStop.curActivity = this;
        initValues();
        initView();
    	ImageView mHelp = (ImageView)findViewById(R.id.help);
    	HelpDialog.showLogo(this, mHelp);
        
        // dbg
        ImageView mDbg = (ImageView)findViewById(R.id.dbg);
        mDbg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
        });
        // end of dbg
    }
    
    @Override
    public void onBackPressed() {
    	// Zeroing here makes finish() report that nothing was added when the user backs out.
    	addCounts = 0;
    	super.onBackPressed();
    }
    
    @Override
    public void finish() {
    	// The result is always RESULT_OK, so a caller can tell a screen left with nothing added
    	// only by an AddCounts of 0.
    	Intent data = new Intent();
    	data.putExtra("AddCounts", addCounts);
    	setResult(RESULT_OK, data);
    	super.finish();
    }
    
    private synchronized void initValues()
    {
    	curStop = VStop.curStop.stop;
    	shipment = curStop.getShipment();
    	MAX_PKGCOUNT = FlashDefs.getMaxPkgCount(curStop);
    	curCounts = toIntValue(curStop.getItemCount());
    	mViews = new AutoCompleteTextView[FlashDefs.MAX_PKGTYPES];
    	counts = new int[FlashDefs.MAX_PKGTYPES];
        addCounts = 0;
        total = curCounts + addCounts;
    	trkCounts = M4ItemID.getItemIdCount();
    	
        shipmentSelection = 0;
    	// With numTickets of 3, shipments holds the main stop's shipment at 0 and those of
    	// stops.get(0) and stops.get(1) at 1 and 2; with one ticket shipments stays null and no
    	// picker appears.
    	int num = VStop.curStop.stop.numTickets;
        if (num > 1) {
        	shipments = new String[num];
	        for (int ii = 0; ii < num; ii++) {
	        	M4Stop stop = (ii == 0)? VStop.curStop.stop : VStop.curStop.stop.stops.get(ii - 1);
	        	if (stop != null) {
	        		shipments[ii] = stop.getShipment();
	        	}
	        }
	        stops = new ArrayList<M4Stop>();
	        stops.add(VStop.curStop.stop);
	        stops.addAll(VStop.curStop.stop.stops);
        }

        if (dataKeys == null) {
	        dataKeys = new ArrayList<String>();
	        dataKeys.add("ItemPkgTrackingNumber");
	        dataKeys.add("Brand");
        }
    }
    
    private synchronized void initView()
    {
		mShipment = (TextView)findViewById(R.id.txt01_value);
		mShipment.setText(shipment);
		mTotal = (TextView)findViewById(R.id.txt02_value);
		mTotal.setText(String.valueOf(total));
		mViews[0] = (AutoCompleteTextView)findViewById(R.id.txt04_value);
		mViews[1] = (AutoCompleteTextView)findViewById(R.id.txt05_value);
		mViews[2] = (AutoCompleteTextView)findViewById(R.id.txt06_value);
		mViews[3] = (AutoCompleteTextView)findViewById(R.id.txt07_value);
		mViews[4] = (AutoCompleteTextView)findViewById(R.id.txt08_value);
		// Any edit in any field re-sums all five, so the result never depends on which field
		// changed.
		for (AutoCompleteTextView mView : mViews) {
			mView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					updValue();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,	int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
			});
		}
		
		btnAdd = (Button)findViewById(R.id.button1);
		btnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupComfirmAdd();
			}
		});
		btnAdd.setEnabled(addCounts>0);
		
		// The ticket picker opens only after the views exist, because its OK handler writes to
		// mShipment and mTotal.
		if (shipments != null) {
			popSelectTicket();
		}
    }
    
    private synchronized void updValue()
    {
    	// Example: curCounts 4 and fields "2", "", "1", "abc", "0" give addCounts 3 and total 7;
    	// with a maximum of 6 the button is disabled and the max-count dialog appears. Empty or
    	// non-numeric text counts as 0.
    	addCounts = 0;
    	for (AutoCompleteTextView mView : mViews) {
    		addCounts += toIntValue(mView.getText().toString());
    	}
        total = curCounts + addCounts;
        mTotal.setText(String.valueOf(total));
        boolean valid = (addCounts>0) && (total<=MAX_PKGCOUNT) && (addCounts<=trkCounts);
        btnAdd.setEnabled(valid);
        
		// The max-count error takes priority; the tracking-ID error shows only while the total is
		// within the maximum. Either dialog reappears on every edit that leaves the state invalid.
		if (total>MAX_PKGCOUNT) popupMaxCountError();
		else if (addCounts>trkCounts) popupNotEnoughCountError();
    }


    private synchronized void doAdd() {
    	// New line numbers continue after the existing items and are zero-padded to three digits:
    	// with curCounts 4 the new items get 005, 006 and so on.
    	VItem.itemno = curCounts;
    	int lineno = curCounts;
    	for (int ii = 0; ii < FlashDefs.MAX_PKGTYPES; ii++) {
    		int cnt = toIntValue(mViews[ii].getText().toString());
    		if (cnt > 0) {
    			for (int jj = 0; jj < cnt; jj++) {
    				String slineno = String.format("%03d", ++lineno);
    				// Each package uses one tracking ID, and the scan code embeds that ID twice
    				// after a fixed prefix.
    				String pkgTrk = M4ItemID.getItemId();
    				String scancode = "FXA" + pkgTrk + pkgTrk;
    				String category = FlashDefs.PackageInfos[ii][0];
    				String dims = FlashDefs.PackageInfos[ii][1];
    				String weight = FlashDefs.PackageInfos[ii][2];
    				String[] data = getDefaultData(curStop.serialno, slineno, pkgTrk, dims, scancode, weight);
    				M4Item item = M4Item.AddItem(curStop, data);
    				// If AddItem returns null, that package's tracking ID is not linked to the
    				// stop and nothing is sent for it.
    				if (item != null) {
    					item.setStatus(-1);
    					M4ItemID.setItemId(pkgTrk, curStop.serialno, data[2]);
    					MobilSend.AddRegItem(item);
        				item.putItemExtraData("ItemPkgTrackingNumber", pkgTrk);
        				item.putItemExtraData("Brand", category);
        				item.putItemExtraData("ItemDimensions", dims);
        				MobilSend.ItemEDI8(item, dataKeys);
            			curStop.setRequirePrintLabels(true);
    				}
    			}
    		}
    	}
		// After the loop the stop's items are re-initialised. On a static run the resulting item
		// count becomes the edited quantity, copied to the matching stop when the stop type is 2.
		curStop.initItems();
		if (curStop.isStaticRun())
		{
			String value = curStop.getItemCount();
			curStop.setEditedQuantity(value);
			if (curStop.istoptype == 2){
				M4Stop dstop = VStop.curStop.getMatchStop(curStop);
				dstop.setEditedQuantity(value);
			}
		}
		MobilSend.RouteURD(VStop.getRouteId(), "FXO_PKGTRK", "");
    }
    
    /**
     * Builds the 16-field row passed to M4Item.AddItem, so position matters: the first field is
     * fixed at "0", quantity 1.0 appears twice, and the description slot receives the dimensions.
     */
    private synchronized String[] getDefaultData(String serialno, String ilineno, String code, String desc, String scancode, String weight) {
    	String instr = " ";
    	String qty = "1.0";
    	String pieces = "0.0";
    	String volume = "0.0";
    	String unit = "0.0";
    	String itemType = " ";
    	String unitType = " ";
    	String status = " ";
    	
    	String[] arrItemData = {
				"0",
				serialno,
				ilineno,
				code,
				desc,
				instr,
				qty,
				scancode,
				pieces,
				weight,
				volume,
				unit,
				itemType,
				unitType,
				qty,
				status
    	};
    	return arrItemData;
    }
    
	private void popSelectTicket() {
		LayoutInflater factory = getLayoutInflater();
		View vkeyin = factory.inflate(R.layout.fxoselecttickets, null);
		Spinner spinner = (Spinner)vkeyin.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, shipments);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	        @Override
	        public void onItemSelected(AdapterView<?> spinner, View view, int selected, long id) {
	        	shipmentSelection = selected;
	        }
	    });
		// The spinner only records the choice; it takes effect when OK is pressed, so dismissing
		// the dialog any other way keeps the main stop as the target.
		spinner.setSelection(shipmentSelection);
		new AlertDialog.Builder(this)
		.setTitle(R.string.multiticket_tickets)
	   	.setView(vkeyin)
	    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface idialog, int which) {
	        	// Switches the target stop and recomputes the total and maximum from that ticket.
	        	// trkCounts keeps the main stop's value.
	        	curStop = stops.get(shipmentSelection);
		        shipment = shipments[shipmentSelection];
				mShipment.setText(shipment);
		    	curCounts = toIntValue(curStop.getItemCount());
		    	MAX_PKGCOUNT = FlashDefs.getMaxPkgCount(curStop);
		        total = curCounts + addCounts;
		        mTotal.setText(String.valueOf(total));
			}
		})
	    .show();
	}
    
    private void popupComfirmAdd() {
    	// One line per package size with a positive count, made of the size's title and its count.
    	StringBuffer sb = new StringBuffer();
    	for (int ii = 0; ii < FlashDefs.MAX_PKGTYPES; ii++) {
    		AutoCompleteTextView mView = mViews[ii];
    		int cnt = toIntValue(mView.getText().toString());
    		if (cnt > 0) {
    			sb.append(getString(PackageTitles[ii]) + ": " + cnt + "\n");
    		}
		}
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.fxo_title_add)
    	.setIcon(android.R.drawable.ic_dialog_info)
	    .setMessage(sb.toString())
	    .setCancelable(false)
	    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// finish() then reports addCounts, which updValue last set to the confirmed sum.
            	doAdd();
            	finish();
            }
		})
        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The fields keep their text, so addCounts is recomputed from them.
            	updValue();
            }
		})
	    .show();
    }

	private void popupMaxCountError(){
		String msg = String.format(getString(R.string.fxo_msg_maxcounts), MAX_PKGCOUNT);
	   	new AlertDialog.Builder(this)
	   	.setTitle(R.string.fxo_title_maxcounts)
	   	.setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(msg)
	    .setPositiveButton(R.string.btn_ok, null)
	    .show();
	}
	
	private void popupNotEnoughCountError(){
		// Shows the live count from M4ItemID rather than the trkCounts snapshot.
		String msg = String.format(getString(R.string.fxo_msg_nopkg), M4ItemID.getItemIdCount());
	   	new AlertDialog.Builder(this)
	   	.setTitle(R.string.fxo_title_nopkg)
	   	.setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(msg)
	    .setPositiveButton(R.string.btn_ok, null)
	    .show();
	}
	
	/**
	 * Integer parse only, unlike EnterQuantity's float parse: "2.5", null or empty text yields 0.
	 */
	private synchronized int toIntValue(String value){
		int iValue = 0;
		if (value != null){
			try{	iValue = Integer.parseInt(value); }catch(Exception e){};
		}
		return iValue;
	}
	
	// dbg
	private synchronized void dbgItemID(){
		// Collects every stored tracking ID under a count header and shows them in a dialog.
		ItemIDManager mgr = new ItemIDManager();
		List<String> ids = mgr.lstIds();
		int count = 0;
		if (ids != null)
			count = ids.size();
		StringBuffer sb = new StringBuffer("PkgTrk#: " + count + "\n");
		if (ids != null){
			for (String id : ids){
				sb.append(id+"\n");
			}
		}
		if (sb.length() > 0)
			(new AlertDialog.Builder(this)).setTitle("PKGTRK ExtraData").setMessage(sb.toString()).show();
	}
	// end of dbg

}
