/*
 * An Android activity that shows one delivery-stop item, VItem.curItem. It lets the driver scan
 * the item, edit the delivered quantity, pick a status, write a note, take pictures and print.
 * onCreate fills each row from VLabel overrides and the item's extra data. It then computes the
 * flags okModify, isOKScan, isOKEditQty and isOKSetStatus, which decide which controls can be
 * used; update() and reset() recompute them, and updateRetCode() rebuilds the status spinner from
 * them. Scan results come back through onActivityResult and are either checked by isValidScan or
 * fed into the two-scan service exchange. finish() is held back by isOkToFinish until the required
 * scans, tank codes and status note are present.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.managers.JRNRetCodeManager;
import com.zallevio.managers.PrinterManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VUserDictionary;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Constants;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemDetailJRN extends Activity {
	/**
	 * Static, so the tap count is kept across instances of this activity and is never reset; after
	 * the third tap, each further tap opens the extra-data dialog.
	 */
	private static int dbgCount = 0;
	
	/**
	 * The item object captured from VItem.curItem in onCreate; every status, quantity and scancode
	 * change in this screen is written to it.
	 */
	private M4Item item;
	/**
	 * Wraps the item's extra data (serial number, tank codes, service exchange values, validation
	 * values) and holds scannedScancode from the last parsed scan.
	 */
	public JRNExtraDataManager jrnExtraData;
	/**
	 * Status-code rules for the stop's order type, as returned by getOrderType(), for example the
	 * "DLV", "PKP" or "SVC" strings compared throughout this class.
	 */
	public JRNRetCodeManager jrnRetCode;
	
	/**
	 * Icon bar of actions; invalidateViews() on it re-runs getView, which re-reads the enable
	 * flags.
	 */
	public GridView grid;
	/**
	 * True only when the item is modifiable, needs a scancode and its status allows scanning; it
	 * gates the scan icon and the tap-to-scan listener.
	 */
	public boolean isOKScan = false;
	/**
	 * When true, the spinner offers a list of statuses and is enabled; when false, it shows only
	 * the current status and is disabled. isOkToModify sets it as a side effect, and the scan,
	 * quantity and reset paths change it afterwards.
	 */
	public boolean isOKSetStatus = false;
	/**
	 * True only for modifiable items that need no scancode and whose status allows quantity edits;
	 * initQtyDel attaches its watcher only when this and okModify both hold.
	 */
	public boolean isOKEditQty = false;
	/**
	 * Set by isOkToModify when the item's stop is one of the active stop's tickets; finish()
	 * recalculates the stop status only when it is true.
	 */
	public boolean isValidStop = false;
	
	//JRN
	public boolean okModify = false;
	/**
	 * Set by any status change in this screen; finish() uses it to decide whether to call
	 * JRNRetCodeManager.SetStopStatus.
	 */
	public boolean updateStopStatus = false;
	/**
	 * Guards the spinner listener on "SVC" stops: after the first exchange-code selection has been
	 * applied, further exchange selections return early without touching the item, until a
	 * non-exchange code clears the flag.
	 */
	public boolean updatedRetCodeAfterOkExchange = false;
	/**
	 * Status codes as strings, parallel to the spinner entries; the listener maps a spinner
	 * position to a code by parsing the entry at that index.
	 */
	public List<String> statusICodes = null;
	
	//SVC Exchange status
	//   Scan PickedUpItem  - svcExcScanCount=0
	//   Scan InstalledItem - svcExcScanCount=1
	private int svcExcScanCount = 0;
	
	//Text Label
    public  TextView lScanCode, lQtyDel, lStatusNote,lO2Pickup,lO2Dropoff,lSvcPickup;
    /**
     * Editable fields for delivered quantity, status note, oxygen tank pickup and dropoff codes,
     * and the service-exchange picked-up code.
     */
    public  EditText mQtyDel, mStatusNote,mO2Pickup,mO2Dropoff,mSvcPickup;
    public  ImageButton btnO2Pickup,btnO2Dropoff;
    public  TextView  mScanCode;
    
    public  Spinner spinner;
    
    //Dialog
    public  Button	dialogOk;
    
    /**
     * Order type of the item's stop; every "DLV", "PKP" and "SVC" branch in this class compares
     * against it.
     */
    public  String  curStopActivity;
    public  String  label_item,label_itemscancode,label_status,label_qtydel,label_statusNote;
    
    /**
     * itemScancode is the serial number from extra data, with whitespace-only values turned into
     * null; scancode holds the last value given to saveScancode.
     */
    public 	String  itemScancode,scancode,statusNote;
    /**
     * Mismatch text built by popScanError before its question is added; scannedErrorSave copies it
     * into the status note.
     */
    private String  errScanMsg;
    
    /**
     * Set as a side effect of isOkToPrint, so the print paths depend on that method having run
     * first; the grid's getView and popPrint both call it.
     */
    public  String  printCode;	//for Print data
    
    //For Qty Delivered
    private String sQtyDel;
    /**
     * True when the typed quantity is non-empty after trimming; the watcher decides between a
     * parsed quantity and a reset status from it.
     */
    public  boolean saveQtyDel;
    /**
     * The quantity watcher is kept so initQtyDel can detach it before changing the field;
     * otherwise setText would fire it and extra watchers would stack up.
     */
    private TextWatcher textWatchCallback;
    
    /**
     * Request codes for the two tank scans, distinct from 19 and 17 so onActivityResult can route
     * each result.
     */
    private static final int SCAN_O2TankPickup = 20;
    private static final int SCAN_O2TankDropOff = 21;
    
    /**
     * Builds the whole screen from the current item; the flag computations must run before any
     * view setup that reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.itemdetail);
        // Registers this instance as the stop's current activity, through the static field on
        // VStop.
        VStop.curActivity = this;
       
        item = VItem.curItem;
        curStopActivity = item.stop.getOrderType();
       
        statusNote = item.getStatusNote();
        
        jrnExtraData = new JRNExtraDataManager(item);
        jrnRetCode   = JRNRetCodeManager.get(curStopActivity);
        // okModify must be computed before isOKScan and isOKEditQty, because both read it; the
        // call also sets isValidStop and isOKSetStatus, which updateRetCode uses further down.
        okModify = isOkToModify();
        
        isOKScan = isOKToScan();
        isOKEditQty = isOKToEditQty();
        updatedRetCodeAfterOkExchange = false;
        
        // Hidden debug entry: the image may be missing from the layout, so it is null-checked, and
        // the third tap onward shows dbgExtraData.
        ImageView dbgBtn = (ImageView)findViewById(R.id.item_dbg);
        if(dbgBtn != null) {
        	dbgBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dbgCount++;
    				if(dbgCount>=3 ) 
    					dbgExtraData();    				
    			}
    		});
        }

		TextView  lableItemTitle  = (TextView)findViewById(R.id.item_title);
		
		TextView lOwner = (TextView)findViewById(R.id.jrn_owner);
		
		TextView lCode = (TextView)findViewById(R.id.item_code);
        TextView mCode = (TextView)findViewById(R.id.item_code_value);
       
        
        TextView lDesc = (TextView)findViewById(R.id.item_desc);
        TextView mDesc = (TextView)findViewById(R.id.item_desc_value);
        
        TextView lPieces = (TextView)findViewById(R.id.item_pieces);
        TextView mPieces = (TextView)findViewById(R.id.item_pieces_value);
        
        lScanCode = (TextView)findViewById(R.id.item_scancode);
        mScanCode = (TextView)findViewById(R.id.item_scancode_value);
        
        TextView lQtyOrdered = (TextView)findViewById(R.id.item_qtyordered);
        TextView mQtyOrdered = (TextView)findViewById(R.id.item_qtyordered_value);
        
        lQtyDel = (TextView)findViewById(R.id.item_qty);
        mQtyDel = (EditText)findViewById(R.id.item_qty_value);
        
        TextView lInstructions = (TextView)findViewById(R.id.item_instr);
        TextView mInstructions = (TextView)findViewById(R.id.item_instr_value);
        
        TextView lWeight = (TextView)findViewById(R.id.item_weight);
        TextView mWeight = (TextView)findViewById(R.id.item_weight_value);
        
        TextView lVolume = (TextView)findViewById(R.id.item_volume);
        TextView mVolume = (TextView)findViewById(R.id.item_volume_value);
        
        TextView lUnits = (TextView)findViewById(R.id.item_unit);
        TextView mUnits = (TextView)findViewById(R.id.item_unit_value);
        
        TextView lUnitType = (TextView)findViewById(R.id.item_unittype);
        TextView mUnitType = (TextView)findViewById(R.id.item_unittype_value);
        
        TextView lStatus = (TextView)findViewById(R.id.item_status);
        
        TextView lExtra = (TextView)findViewById(R.id.item_extra);
        TextView mExtra = (TextView)findViewById(R.id.item_extra_value);
       
        lStatusNote = (TextView)findViewById(R.id.item_statusnote);
        mStatusNote = (EditText)findViewById(R.id.item_statusnote_value);
        
        lSvcPickup = (TextView)findViewById(R.id.jrn_svcpickup);
        mSvcPickup = (EditText)findViewById(R.id.jrn_svcpickup_value);
        
        lO2Pickup = (TextView)findViewById(R.id.jrn_o2pickup);
        btnO2Pickup = (ImageButton)findViewById(R.id.jrn_o2pickup_scan);
        mO2Pickup = (EditText)findViewById(R.id.jrn_o2pickup_value);

        lO2Dropoff = (TextView)findViewById(R.id.jrn_o2dropoff);
        btnO2Dropoff = (ImageButton)findViewById(R.id.jrn_o2dropoff_scan);
        mO2Dropoff = (EditText)findViewById(R.id.jrn_o2dropoff_value);
        
        Button scanRefusedItems = (Button)findViewById(R.id.scanrefitems);
        // The refused-items button is shown only when one of the two M4Flag checks holds and the
        // stop's istoptype equals 1; otherwise it is hidden.
        if((M4Flag.isOmni()  || M4Flag.isCVSRetail()) && VItem.curItem.stop.istoptype == 1){
        	scanRefusedItems.setVisibility(View.VISIBLE);
        	scanRefusedItems.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v) 
        		{
        			Intent i = new Intent(ItemDetailJRN.this, OmniScanRefusedItems.class);
        			startActivity(i);
        		}
        	});
        }else{
        	scanRefusedItems.setVisibility(View.GONE);
        }
        
        //=================================== Assign value ========================================
        
        //Ticket Detail  Title:
        label_item = getString(R.string.item_viewitem);
        // Label pattern used throughout: start from a resource string and replace it with the
        // VLabel override when one exists, so a null override keeps the default text.
        String labelviewitem = VLabel.getLabel("item", "item");
        if (labelviewitem != null)
        	label_item = labelviewitem;

        // Ca. Ticket Detail Title
		lableItemTitle.setText(label_item + " - " + item.getStringData(2));

		// Ca. Material Code
        String labelcode = VLabel.getLabel("item", "code");
        if (labelcode != null){
        	lCode.setText(labelcode);
        }
        // The material code is shown in the code row and also decides, through isVolumePickup,
        // which default label the pieces row gets.
        String materialCode = jrnExtraData.getMaterialCode();
        mCode.setText(materialCode);
        
        // Ca. Description
        String labeldesc = VLabel.getLabel("item", "description");
        if (labeldesc != null)
        	lDesc.setText(labeldesc);
		if (VItem.toShowField(11))
			mDesc.setText(item.getStringData(4));
		else
			mDesc.setVisibility(View.GONE);
		
		// Ca. Pieces
		if (VItem.toShowField(3)) {    
			// Label precedence for this row: a VLabel override first, then the bills label for
			// volume-pickup material, then the default pieces text. The value shown is the
			// valuation type from extra data.
			String labelpieces = getString(R.string.item_pieces);  
        	String pieces = VLabel.getLabel("item", "pieces");
	        if (pieces != null){
	        	labelpieces = pieces;
	        }
	        else if (M4Item.isVolumePickup(materialCode)){
	        	labelpieces = getString(R.string.item_bills);
	        }
	        
	        lPieces.setText(labelpieces);
	        mPieces.setText(jrnExtraData.getValuationType());
        }
		else{
			lPieces.setVisibility(View.GONE);
			mPieces.setVisibility(View.GONE);
		}
		
		// Ca. Scan Code
		itemScancode = jrnExtraData.getSerialno();
		// The assignment inside the condition trims in place: " AB1 " becomes "AB1", and "   "
		// becomes null, so later null checks also cover blank serial numbers.
		if(itemScancode != null && (itemScancode = itemScancode.trim()).length()==0)
			itemScancode = null;
		
		// label_itemscancode gets the override or the resource text; it is later used as the
		// error-map key for scancode problems and in dialog messages.
		if (VItem.toShowField(2)){    
			String s = VLabel.getLabel("item", "scancode");
			label_itemscancode = s;
	        if (s != null)
	        	lScanCode.setText(s);
	        else
	        	label_itemscancode = getString(R.string.item_scancode);
			mScanCode.setText(itemScancode);
			// Not focusable, so the code cannot be typed; it changes only through scans or resets.
			mScanCode.setFocusable(false);
			
			//Show Flaged, if allow to Scan
			if(item.requireEditScancode()){
				// The flag marks items that need a scancode, whether or not scanning is allowed
				// right now.
				TextView flag = (TextView)findViewById(R.id.item_scancode_flag);
        		flag.setVisibility(View.VISIBLE);
        		
        		// The tap-to-scan listener is attached only here, so it exists only when scanning
        		// was allowed at creation; it starts a scan with request code 19.
        		if(isOKScan){
					mScanCode.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			doScan(19);
		        		}	
					});
				}
        	}
		}
        else{
            lScanCode.setVisibility(View.GONE);
            mScanCode.setVisibility(View.GONE);
        }
	    
        // Ca. Qty Ordered
        if (VItem.toShowField(0))
        {
        	String s = VLabel.getLabel("item", "ordered");
        	if (s != null)
        		lQtyOrdered.setText(s);             	
			if (VItem.toShowField(1))
			{
				// The delivered-quantity label takes the override or the layout text, followed by
				// a space and the unit of measure, for example "Qty Del" and "EA" give "Qty Del
				// EA"; initQtyDel reapplies this text.
				label_qtydel = lQtyDel.getText().toString();
				s = VLabel.getLabel("item", "qtydel");
	        	if (s != null)
	        		label_qtydel = s;
	            
	            label_qtydel += ' ' + jrnExtraData.getUnitOfMeasure();	            		
				lQtyDel.setText(label_qtydel);
			}
			else
			{
				lQtyDel.setVisibility(View.GONE);
				mQtyDel.setVisibility(View.GONE);
			}
			mQtyOrdered.setText(item.getStringData(6));
        }
        else
        {
			lQtyOrdered.setVisibility(View.GONE);
			mQtyOrdered.setVisibility(View.GONE);
			lQtyDel.setVisibility(View.GONE);
			mQtyDel.setVisibility(View.GONE);
        }
        
        // Ca. Instructions
        String s;
           
    	String instr = item.getStringData(5);
        // Instructions are shown only when the field is enabled and the text is non-blank; null or
        // whitespace-only text hides both views.
        if (VItem.toShowField(7) && instr != null && instr.trim().length() > 0)
        {
            s = VLabel.getLabel("item", "instructions");
            if (s != null)
            	lInstructions.setText(s);
            mInstructions.setText(instr);
        }
        else
        {
            lInstructions.setVisibility(View.GONE);
            mInstructions.setVisibility(View.GONE);
        }
        
        // Ca. Weight
		if (VItem.toShowField(4))
		{
			s = VLabel.getLabel("item", "weight");
			if (s != null)
				lWeight.setText(s);
			
			// The weight row shows the owner equipment name for customer-owned items and is empty
			// for others.
			String str = null;
			if(jrnExtraData.isCustomer()){
				str = jrnExtraData.getOwnerEqName();
			}
			mWeight.setText(str);
			// For a customer item with a non-blank owner name, a banner reads "<item label>
			// <weight label>: <name>".
			if(jrnExtraData.isCustomer() && str!=null && str.trim().length() > 0){
				lOwner.setVisibility(View.VISIBLE);
				lOwner.setText(label_item + " " + lWeight.getText() +": "+str);
			}
		}
		else
		{
			lWeight.setVisibility(View.GONE);
			mWeight.setVisibility(View.GONE);
		}
		
		// Ca. Volume
		if (VItem.toShowField(5))
		{
			s = VLabel.getLabel("item", "cube");
			if (s != null)
				lVolume.setText(s);
			
			mVolume.setText(item.getValue(10));
		}
		else
		{
			lVolume.setVisibility(View.GONE);
			mVolume.setVisibility(View.GONE);
		}
		
		// Ca. Units
		if (VItem.toShowField(6))
		{
			s = VLabel.getLabel("item", "units");
			if (s != null)
				lUnits.setText(s);
			mUnits.setText(item.getValue(11));
			mUnitType.setText(item.getStringData(13));
			
			// Ca. Unit Type
			if (VItem.toShowField(8))
			{
				s = VLabel.getLabel("item", "unittype");
				if (s != null)
					lUnitType.setText(s);
				mUnitType.setText(item.getStringData(13));
			}
			else
			{
				lUnitType.setVisibility(View.GONE);
				mUnitType.setVisibility(View.GONE);
			}
		}
		else
		{
			lUnits.setVisibility(View.GONE);
			mUnits.setVisibility(View.GONE);
			
			lUnitType.setVisibility(View.GONE);
			mUnitType.setVisibility(View.GONE);
		}
		
		// Ca. Status
		s = VLabel.getLabel("item", "status");
		// label_status starts as the layout text and is replaced when VLabel has an override.
		label_status = lStatus.getText().toString();
		if (s != null) {
			lStatus.setText(s);
			label_status = s;	
		}
		
  	    // Selecting a spinner entry sets the item's status to the matching code in statusICodes
  	    // and then runs update().
  	    spinner = (Spinner) findViewById(R.id.Spinner01);
  	    spinner.setOnItemSelectedListener(
  	     	new AdapterView.OnItemSelectedListener() {
  	     		@Override
  	     		public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
  	     			int selStCode = Integer.valueOf(statusICodes.get(pos)).intValue();	
  	     		    // First exchange-code selection on an "SVC" stop: apply it, update the views,
  	     		    // mark it as handled, then rebuild the spinner so the list matches the new
  	     		    // status.
  	     		    if(curStopActivity.equals("SVC") && jrnRetCode.isSvcExchange(selStCode) && !updatedRetCodeAfterOkExchange){
  	     		   		updateStopStatus = true;
    	    			item.setStatus(selStCode);
    	    			update();
    	    			updatedRetCodeAfterOkExchange = true;
    	    			updateRetCode();
    	     			return;
    	     		}
    	     		
    	     		// An exchange code that has already been applied is ignored, so the item and
    	     		// the spinner are left as they are.
    	     		if(curStopActivity.equals("SVC") && jrnRetCode.isSvcExchange(selStCode)){
    	     			return;
    	     		}    	     		
    	     		
    	    		// Any other code is applied without rebuilding the spinner, and the exchange
    	    		// guard is cleared so a later exchange selection is applied again.
    	    		updateStopStatus = true;
    	    		item.setStatus(selStCode);
    	    		update();   
    	    		updatedRetCodeAfterOkExchange = false;
  	         	}
			    @Override
			    public void onNothingSelected(AdapterView<?> parent){
			    }    			    
  	        });
  	        // First fill of the spinner, after its listener is in place.
  	        updateRetCode();

    	    //SVC Exchange
    	    boolean svcExchange = reqSvcExchange();
		    // In exchange mode this relabels the scancode row and may immediately prompt for the
		    // picked-up scan.
		    initSvcExchange(svcExchange);
		    //END of SVC Exchange
		    
		    //JRN O2 Tank
		    boolean showO2Tanks = jrnExtraData.showO2Tanks();
		    // Shows the pickup and/or dropoff tank rows when the extra data asks for them.
		    initO2Tank(showO2Tanks);
		    	    
    	    //Item Status Note
			lStatusNote.setVisibility(View.VISIBLE);
			// The status note row is always visible; only its focusability depends on okModify.
			mStatusNote.setVisibility(View.VISIBLE);
			//Ca. Status Note
			s = VLabel.getLabel("item", "statusnote");
			if (s != null)
			    lStatusNote.setText(s);
			// The watcher stores blank or whitespace-only text as null, so isOkToFinish's null
			// check also rejects a note made only of spaces.
			mStatusNote.addTextChangedListener(new TextWatcher(){
			   	@Override
				public void afterTextChanged(Editable s) {
					statusNote = null;
					if(s != null){
						statusNote = s.toString();
					}
					if(statusNote != null && (statusNote.trim().length() == 0)){
						statusNote = null;
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
			  	@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
				}
			})

			;
			// Set after the watcher is attached, so the watcher runs and normalizes statusNote
			// from the text.
			if(statusNote != null)
				mStatusNote.setText(statusNote);
			// The note can be typed into only while the item is modifiable.
			mStatusNote.setFocusable(okModify);
			
			// Sets up the delivered-quantity row, which depends on okModify and isOKEditQty
			// computed above.
			initQtyDel();
    	    
			// Ca. Extra Info
			lExtra.setVisibility(View.GONE);
			// The extra-info row is always hidden on this screen.
			mExtra.setVisibility(View.GONE);
            
            // Ca. Alternate Products 
            String[] altProds = jrnExtraData.getAltProds();
            // Alternate products appear in a display-only spinner with no selection listener;
            // without any, the spinner stays hidden.
            if(altProds != null){
             	Spinner spinnerAltProd = (Spinner) findViewById(R.id.Spinner02);
        	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, altProds);    
        		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        		spinnerAltProd.setAdapter(adapter);
        		spinnerAltProd.setVisibility(View.VISIBLE);
            }
            
            //As Icons: 
            //   MESSAGE, PICTURE, SCAN, RESET
            int[] 		cmd_id 	  = {
            		28, 
            		17, 
            		19, 
            		56 	
            };
           
            // The id, text, icon and class arrays are parallel and indexed together by i, so an
            // entry added to one must be added to all four at the same position.
            String[] 	cmd_items = {
            		getString(R.string.act_messages), 
            		getString(R.string.act_picture), 
            		getString(R.string.act_scanbarcode),
            		getString(R.string.act_reset)
            };

            int[] 		cmd_icon  = {
            		R.drawable.m4mail, 
            		R.drawable.m4camera, 
            		R.drawable.m4barcode,
            		R.drawable.m4reset		
            };
            
            // The reset entry has no activity class; its click is handled by case 56 in the
            // adapter and calls reset().
            Class[] cmd_class = { 
             	SelectMessages.class, 
             	TakePicture.class, 
             	TakeBarcode.class, 
             	null
            };

            // Only the scan entry (id 19) gets an explicit enabled flag, isOKScan; the others use
            // the shorter constructor.
            List<ImageIconModel> items = new ArrayList<ImageIconModel>();

            for(int i=0; i<cmd_items.length; i++){
            	if(cmd_id[i] == 19){
                	items.add(new ImageIconModel(cmd_id[i], cmd_items[i], cmd_icon[i], cmd_class[i], isOKScan)); 
            	}
            	else{
            		items.add(new ImageIconModel(cmd_id[i], cmd_items[i], cmd_icon[i], cmd_class[i])); 
            	}
            }
            
            //Add PRINT Icon
            if(VStop.curStop.stop.isPickup()){
             	// The print icon is added only for pickup stops, and only then does it exist in
             	// the grid.
             	items.add(new ImageIconModel(54, getString(R.string.act_print), R.drawable.m4print, PrinterManager.class, isOkToPrint())); 
            }
                          
    		grid = (GridView) findViewById(R.id.icon_activity);   		
    		// One column per icon, so all icons sit in a single row.
    		grid.setNumColumns(items.size());  
    		// getView both binds each cell and sets its enabled state from the current flags, so
    		// invalidateViews() after a state change refreshes which actions can be used.
    		grid.setAdapter(new ImageIconAdapter(this, items) 
    		{  			
    			@Override
    			public View getView(int position, View convertView, ViewGroup parent) {
    				ImageIconHolder holder = null;
    				
    		        // A new cell is inflated and gets its click listener once; a recycled cell
    		        // keeps that listener.
    		        if (convertView == null) {
    		            convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
    		            holder = new ImageIconHolder(convertView);        
    		            convertView.setTag(holder);
    		            
    		            // The position tag is refreshed for recycled cells too, so a click always
    		            // maps to the entry the cell currently shows.
    		            holder.mIcon.setTag(Integer.valueOf(position));
    		            holder.mIcon.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) 
    						{
    							// get the tag so we know the item
    							int click = ((Integer) v.getTag()).intValue();

    							// get this item
    							ImageIconModel action = getItem(click);

    							// start activity
    							switch(action.id){
    								// Printing happens only when printCode is set, which
    								// isOkToPrint did during getView.
    								case 54:
    									if(printCode!=null) {                                                                           
    				                        PrinterManager pMan = PrinterManager.get();
    				                        pMan.print(ItemDetailJRN.this, printCode, item.getStringData(4));
    			                        }
    									break;
    								// Starts TakeBarcode with request code 19, so the result goes
    								// through the scan branch of onActivityResult.
    								case 19:
    									Intent iScan = new Intent(v.getContext(), action.cmd);
    									iScan.putExtra("reftype", 2);
    									ItemDetailJRN.this.startActivityForResult(iScan, action.id);
    									break;
    								case 56:
    									reset();
    									break;
    								// The messages action builds a SelectMessages object with the
    								// view's context instead of starting an activity.
    								case 28: 
 									 new SelectMessages(v.getContext());
    									break;
    								// The remaining action (the picture, id 17) starts its
    								// activity for a result, and onActivityResult saves the
    								// returned file.
    								default: 
    									Intent i = new Intent(v.getContext(), action.cmd);
    									i.putExtra("reftype", 2);
    									ItemDetailJRN.this.startActivityForResult(i, action.id);
    									break;
    							}
    						}
    		            });
    		        }else{
    		            holder = (ImageIconHolder) convertView.getTag();
    		            holder.mIcon.setTag(Integer.valueOf(position));
    		        }

    		        ImageIconModel action = getItem(position);
    		        holder.mTxt.setText(action.txt);
    		        holder.mIcon.setBackgroundResource(action.icon);
    		        
    		        // Print is re-checked on each bind; calling isOkToPrint here also refreshes
    		        // printCode for the click handler.
    		        if(action.id == 54){
    		        	boolean isEnable = isOkToPrint();
    		        	holder.mTxt.setEnabled(isEnable);
    		        	holder.mIcon.setEnabled(isEnable);
    		        	
    		        }else if(action.id == 19){
    		    		holder.mTxt.setEnabled(isOKScan);
    		    		holder.mIcon.setEnabled(isOKScan);
    		    	}else if(action.id == 56){
    		    		holder.mTxt.setEnabled(okModify);
    		    		holder.mIcon.setEnabled(okModify);
    		    	}else{
    		    		holder.mTxt.setEnabled(action.enabled);
    		    		holder.mIcon.setEnabled(action.enabled);
    		    	}
    		        return convertView;
    			}
    		});  		
          
        // The help image has an empty click listener; HelpDialog.showLogo is given the image view.
        ImageView logo = (ImageView)findViewById(R.id.help);
        logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
       
        HelpDialog.showLogo(this, logo);        
    }
    
    /**
     * Routes the results of the picture, tank and item scans by request code; a null intent
     * (nothing returned) is ignored in each case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      switch(requestCode){
      	// Saves the picture's file path and comments through VMediaManger and marks the item as
      	// having a photo.
      	case 17:
      		if(data != null){
	      	  	String file = data.getStringExtra("filepath");
	      	  	String desc = data.getStringExtra("comments");
	      		VMediaManger.saveMedia(file, desc);
	      		item.setPhoto();
      		}
      		break;

      	// Tank scans are normalized by getScanText; an accepted code of at least six trimmed
      	// characters is announced and stored in the matching field, otherwise an error dialog
      	// offers a rescan.
      	case SCAN_O2TankPickup:
      	case SCAN_O2TankDropOff:{
	      	if(data != null)
	      	{
	      		String format = data.getStringExtra("format");
	      		String code = data.getStringExtra("contents");
	      		code = getScanText(code, format);
	      		if(isValidO2Tank(code)){
	      			echoO2TankScanned(requestCode);
	      			saveO2Tank(requestCode, code);
	      		}
	      		else{
	      			popErrorO2Tank(requestCode, code);
	      		}	      		
	      	}
      		break;
      	}
      	// Item scans: when the item's status is a service exchange, the scan feeds the two-scan
      	// exchange cycle and skips validation entirely.
      	case 19: 
      		if(data != null)
      		{
      			String format = data.getStringExtra("format");
      			String code = data.getStringExtra("contents");
      			
      			code = getScanText(code, format);
      			
	      		if(code != null && jrnRetCode.isSvcExchange(item.getStatus())){
	      			// parses the scan and sets scannedScancode
	      			jrnExtraData.getScannedValues(code);
	      			doSvcExchange(jrnExtraData.scannedScancode);
	      			break;
	      		}
      			
      			if(code != null)
      			{
      				// A null error map means the scan passed; it is still rejected as a duplicate
      				// when another item of the stop already holds the same scanned code.
      				Map<String, String> errors  = isValidScan(code);
      				if(errors == null) 
      				{
      					if(existScancode())
      						popDupScan();
      					else
      						popScanned();
      				}
      				else
      				{
      					popScanError(errors);
      				}
      			}
      			else
      			{
      				// Reached when getScanText returned null, for example a CODE_128 text that
      				// lacks the expected shape.
      				echoInvalidScancode();
      			}
      		}
      		break;
      }
    }
        
    /**
     * Every close, including Back, goes through isOkToFinish; when it returns false the activity
     * stays open and a dialog explains what is missing.
     */
    @Override
    public void finish() {    	  
  	  if(isOkToFinish()){
  		  super.finish();
  		// The stop status is recalculated only after the close goes ahead, and only if this item
  		// belongs to the active stop and its status changed here.
  		if(isValidStop && updateStopStatus)
	    	  JRNRetCodeManager.SetStopStatus(VStop.curStop);
  	  }
    }
    
    //Check item 
   private synchronized boolean isOkToFinish() {
   	// All checks run only when the item is modifiable; otherwise it returns true without touching
   	// the item. When modifiable, the status note is written to the item and added to the user
   	// dictionary even if a check fails.
   	boolean isOK = true;
   	if(okModify) {
    	 
   		//SVC exchange
    	if(reqSvcExchange()){
	    	// A nonzero count means only the picked-up half of the exchange was scanned, so the
	    	// install scan is requested again.
	    	if(svcExcScanCount!=0){
	    		isOK = false;
	    		popSvcExchangeScan(null);
	    	}
	    	else{
		    	String svcInstalled = jrnExtraData.getSvcInstalled(); 
		    	String svcPickedUp = jrnExtraData.getSvcPickedUp();
		    	// Both exchange values are required; when either is missing the exchange rows are
		    	// rebuilt, which prompts for the picked-up scan if that one is absent.
		    	if(svcInstalled==null || svcInstalled.length()==0 || svcPickedUp==null || svcPickedUp.length()==0){
		    		isOK = false;
		    		initSvcExchange(true);
		    	}
		    	else{
		    		item.setScanCode(svcInstalled);
		    	}
	    	}
    	}
    	//end of SVC exchange
    	
    	
    	//Check Required field
    	if(isOK && (requireO2Tank(item.getStatus()))){
    		// Stops other than "DLV" need a pickup tank and stops other than "PKP" need a dropoff
    		// tank, so "SVC" needs both. For example, on "SVC" with an empty pickup and a null
    		// dropoff, both error flags are set and one dialog lists both fields.
    		boolean pickupErr = false;
    		boolean dropoffErr = false;
    		if(!curStopActivity.equals("DLV")){
    			String pickup = jrnExtraData.getO2Pickup();
	    		pickupErr = (pickup==null || pickup.length()==0);
	    		isOK = !pickupErr;
	    		if(isOK && pickup.length()<6){
	    			isOK = false;
	    			popErrorO2Tank(SCAN_O2TankPickup, pickup);
	    		}
    		}
    		if(!curStopActivity.equals("PKP")){
    			String dropoff = jrnExtraData.getO2Dropoff();
	    		dropoffErr = (dropoff==null || dropoff.length()==0);
	    		if(isOK){
		    		isOK = !dropoffErr;
		    		if(isOK && dropoff.length()<6){
		    			isOK = false;
		    			popErrorO2Tank(SCAN_O2TankDropOff, dropoff);
		    		}
	    		}
    		}
    		if(pickupErr || dropoffErr)
    			popO2TankRequired(pickupErr, dropoffErr);
    	}
    	
    	// A missing required note shows an alert whose message is the note label's current text.
    	if(isOK && jrnRetCode.requireStatusNote(item)){
    		if(statusNote == null) {
    			 AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
    			    svb.setIcon(android.R.drawable.ic_dialog_alert);	
    			    svb.setTitle(R.string.item_required);
    			    svb.setMessage(lStatusNote.getText());
    	            svb.setCancelable(true);        		
    			    svb.setPositiveButton(R.string.btn_ok, null);
    			    svb.show();
    			    
    			    isOK = false;
    		}    		
    	}
    	
    	//Ok, Save Note
    	item.setStatusNote(statusNote);
    	
    	//Update Status Note 
    	if(statusNote != null) 
	    	VUserDictionary.add(ItemDetailJRN.this, statusNote);
   	}
    	
   	return isOK; 
   }
   
   
    /**
     * Detaching the old watcher first means the setText below cannot change the item's status, and
     * at most one watcher stays attached.
     */
    private synchronized void initQtyDel(){
		if(textWatchCallback != null){
			mQtyDel.removeTextChangedListener(textWatchCallback);
			textWatchCallback = null;
		}
			
    	// Items that need no scancode and still have a not-done status start with an empty field
    	// instead of their stored quantity.
    	sQtyDel = String.valueOf(item.getQtyDel());
        if(jrnRetCode.isNotDone(item.getStatus()) && !item.requireEditScancode()){
        	sQtyDel = "";
        }
        if(label_qtydel != null)
          	lQtyDel.setText(label_qtydel);
        else
        	lQtyDel.setText(R.string.item_qty);
		
    	// Ca. Qty Del Value
		mQtyDel.setText(sQtyDel);
        
		// The watcher is attached only when the item is modifiable and its quantity is editable;
		// otherwise the field cannot take focus.
		if(okModify && isOKEditQty){
			if(textWatchCallback==null) {
				textWatchCallback = new TextWatcher()
				{
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit rewrites the item. Non-empty text is parsed with getFloat; empty
					// text sets status -1 and quantity 0.
					sQtyDel = s.toString().trim();
					
			   		saveQtyDel = (sQtyDel.length() > 0);
			   		
			   		// With an ordered quantity of "10", typing "10" gives STATUS_OK, "7" gives
			   		// STATUS_OKCHANGE, and "abc" parses to 0 and keeps status -1 while storing
			   		// quantity 0.
			   		int status = -1;
			   		float qty = 0;
			   		if(saveQtyDel){
			   			qty = getFloat(sQtyDel);
			   			if(qty>0)
			   				status = (qty==getFloat(item.getStringData(6)))? jrnRetCode.STATUS_OK : jrnRetCode.STATUS_OKCHANGE;			   			
			   			
			   			item.setStatus(status);
			   			item.setQtyDel(qty);
			   			item.checked();
					}
			   		else{
				   		item.setStatus(-1);
				   		item.setQtyDel(0);
				   		item.checked();
			   		}
			   		// Any quantity edit makes the status selectable and rebuilds the spinner for
			   		// the new status.
			   		isOKSetStatus = true;
			   		updateRetCode();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
			  	@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {  		
				}
				};
			}
			mQtyDel.addTextChangedListener(textWatchCallback);
	        
	        mQtyDel.selectAll();
	        mQtyDel.setFocusable(true);
		}
		else{
			mQtyDel.setFocusable(false);
		}       
	}
    
    /**
     * Offers to print only when isOkToPrint holds, which also refreshes printCode; Yes prints that
     * code with the item text also shown in the description row.
     */
    private synchronized void popPrint()
    {
        if(isOkToPrint())
        {
        	VSpeech.speak(this, getString(R.string.item_askprint));
			AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
			svb.setTitle(R.string.item_print);
			svb.setIcon(android.R.drawable.ic_dialog_info);			
			svb.setMessage(R.string.item_askprint);

			svb.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					PrinterManager pMan = PrinterManager.get();
			        pMan.print(ItemDetailJRN.this, printCode, item.getStringData(4));
				}					
			});
			svb.setNegativeButton(R.string.btn_no, null);
			svb.show();
        }
    }
    
    //JRN Extra Data Settings ==============================================================================
	private synchronized String getScanText(String scanText, String barcodeType){
		// Only CODE_128 texts are reshaped; other formats, and a null text or format, pass through
		// unchanged. A CODE_128 text must be longer than 23 characters, start with "01" and
		// contain "21V" at index 16 or later; otherwise it gives null.
		if(scanText != null && barcodeType != null && barcodeType.equals("CODE_128")){
			if(scanText.length()>23 && scanText.startsWith("01")){
				int pos = scanText.indexOf("21V");
				// indexOf finds the first "21V", so an earlier match before index 16 rejects the
				// text even when a later one exists. With "21V" at index 18, the result is
				// substring(20) and starts with the "V".
				if(pos >= 16){
					scanText = scanText.substring(pos+2);
					return scanText;
				}
			}
			return null;
		}
		return scanText;
	}
	
	/**
	 * Returns null when the scan is accepted, otherwise a map from field label to
	 * "expected|scanned|", the form popScanError splits on "|". Parsing also sets
	 * jrnExtraData.scannedScancode.
	 */
	private synchronized Map<String, String> isValidScan(String code){
		Map<String, String> errors = null;
		
		String[] exValues = jrnExtraData.getScannedValues(code);
		String scancode = item.getScancode();
		// An unparsable scan fails outright on "DLV", under a null value that popScanError shows
		// as an invalid-tag dialog; on other stops it fails only when the item already has a
		// different scancode.
		if(exValues == null){
			if(curStopActivity.equals("DLV")){
				errors = new HashMap<String, String>();
				errors.put(label_itemscancode, null);		
			}
			else if(scancode!=null && !scancode.equals(jrnExtraData.scannedScancode)){
				errors = new HashMap<String, String>();
				errors.put(label_itemscancode, scancode+"|"+code+"|");		
			}
			return errors;
		}
		
		//Non-DLV: only the scancode is compared
		if(!curStopActivity.equals("DLV")){
			if(scancode!=null && !scancode.equals(jrnExtraData.scannedScancode)){
				errors = new HashMap<String, String>();
				errors.put(label_itemscancode, scancode+"|"+jrnExtraData.scannedScancode+"|");		
			}
			return errors;
		}		
		 
		String[] itemValues = jrnExtraData.getValidateValues();
		if(itemValues != null){
			// On "DLV", each validation index compares the item's value with the scanned one.
			// Attribute 5 is skipped when the valuation type is valid, 8 adds its own error, 17 is
			// compared only for items with "CUSTOMER" valuation and a value present, and 18 is
			// never compared.
			for(int i=0; i<Constants.MAX_ValidateIDs; i++){
				//Common Scancode checking individually
				if(Constants.ValidateAttrs[i] == 5){
					if(jrnExtraData.isValidValiationType(exValues[i]))
						continue;					
				}
				else if(Constants.ValidateAttrs[i] == 8){
					// Attribute 8 errors only when a value was scanned, it is not "PREA" and the
					// sold-to name check fails; its key makes popScanError show the tank dialog.
					if(exValues[i]!=null && !exValues[i].equals("PREA") && !jrnExtraData.isValidSoldToName()){
						if(errors == null) errors = new HashMap<String, String>();
						errors.put(Constants.ItemAttrs[8], "PREA|"+exValues[i]+"|");
					}
					continue;
				}
				else if(Constants.ValidateAttrs[i] == 17){
					if(itemValues[i]==null || itemValues[i].length()==0 || "CUSTOMER".equals(jrnExtraData.getValuationType())==false) continue;
				}
					
				if(Constants.ValidateAttrs[i] != 18){ 
					if(itemValues[i]==null || exValues[i]==null || !itemValues[i].equals(exValues[i])){
						String col   = Constants.ItemAttrs[Constants.ValidateAttrs[i]];
						String value = itemValues[i]!=null ? itemValues[i] : "";
						String scanvalue = exValues[i]!=null ? exValues[i] : "";
						
						// An attribute 17 mismatch is reported under the next attribute's column
						// with that attribute's item and scanned values.
						if(Constants.ValidateAttrs[i] == 17){
							col   = Constants.ItemAttrs[Constants.ValidateAttrs[i+1]]; //Owner Name Used
							value = itemValues[i+1];
							scanvalue = exValues[i+1]!=null ? exValues[i+1] : "";
						}
						
						if(errors == null) errors = new HashMap<String, String>();
						errors.put(col, value+"|"+scanvalue+"|");
					}
				}
			}
		}
		return errors;
	}
	
	/**
	 * True only on stops other than "DLV" for an item with no stored scancode; popScanned then
	 * saves the scan with STATUS_OKCHANGE instead of STATUS_OK.
	 */
	private synchronized boolean isValidScanChng(){
		String scancode = item.getScancode();
		if(!curStopActivity.equals("DLV") && scancode==null)
			return true;
		else
			return false;
	}

	/**
	 * Checks the scanned code against every other item of the current stop, skipping this item by
	 * equals and stopping at the first match; a null scanned code never counts as a duplicate.
	 */
	private synchronized boolean existScancode(){
		boolean exist = false;
		if(jrnExtraData.scannedScancode != null){
			List<M4Item> items = VStop.curStop.stop.getAllItems();
			if(items != null) {
				String scancode;
				for(int i=0, n=items.size(); exist==false && i<n; i++){
					M4Item obj = items.get(i);
					if(!item.equals(obj)){
						scancode = obj.getScancode();
						if(scancode!=null && jrnExtraData.scannedScancode.equals(scancode))
							exist = true;
					}
				}
			}
		}
		return exist;
	}
	
	/**
	 * Keeps the field, the item and the display in step with one scancode.
	 */
	private synchronized void saveScancode(String scancode){
		this.scancode = scancode;
		item.setScanCode(this.scancode);
		mScanCode.setText(this.scancode);
	}

	/**
	 * Accepts the scan as a full match; on "DLV" the status is then locked, so the rebuilt spinner
	 * shows only STATUS_OK.
	 */
	private synchronized void scannedOK() {
		saveScancode(jrnExtraData.scannedScancode);
		item.setStatus(jrnRetCode.STATUS_OK);
		item.checked();
		updateStopStatus = true;
		if(curStopActivity.equals("DLV")) {
			isOKSetStatus = false;
		}
		
		updateRetCode();
	}
	
	/**
	 * Completes an exchange by making the installed code the item's scancode; unlike scannedOK it
	 * leaves the status and the spinner as they are.
	 */
	private synchronized void svcExchangeScannedOK() {
		String scancode = jrnExtraData.getSvcInstalled();
		item.setScanCode(scancode);
		item.checked();
		updateStopStatus = true;
		if(curStopActivity.equals("DLV")) {
			isOKSetStatus = false;
		}
	}

	/**
	 * Saves a scan the driver accepted despite mismatches; newlines become ", " and a trailing
	 * comma is dropped, so "A\nB\n" becomes "A, B", which is written to the note field and to the
	 * item.
	 */
	private synchronized void scannedErrorSave() {
		saveScancode(jrnExtraData.scannedScancode);
		if(errScanMsg!=null){
			errScanMsg = errScanMsg.replaceAll("\n", ", ").trim();
			if(errScanMsg.charAt(errScanMsg.length()-1)==',')
				errScanMsg = errScanMsg.substring(0, errScanMsg.length()-1);
			mStatusNote.setText(errScanMsg);
			item.setStatusNote(errScanMsg);
		}
		item.setStatus(jrnRetCode.STATUS_OKCHANGE);
		item.checked();
		updateStopStatus = true;
		if(curStopActivity.equals("DLV")) {
			isOKSetStatus = false;
		}
		
		updateRetCode();
	}
	
	/**
	 * Rejects the scan: status -1, scan mark cleared, scancode restored by clearScancode and
	 * status made selectable again.
	 */
	private synchronized void scannedErrorNoSave() {
		item.setStatus(-1);
		item.unScanned();
		clearScancode();
		updateStopStatus = true;	
		isOKSetStatus = true;
		
		updateRetCode();
	}

	/**
	 * The action value becomes the request code, so it decides which onActivityResult branch
	 * handles the result.
	 */
	private synchronized void doScan(int action){
		Intent i = new Intent(this, TakeBarcode.class);
		i.putExtra("reftype", 2);
		startActivityForResult(i, action);
	}
	
	/**
	 * Recomputes the flags after a status change. A modifiable item without an editable quantity
	 * has its quantity row rebuilt, and on "DLV" its quantity forced to 1.
	 */
	private synchronized void update()
	{
		okModify = isOkToModify();
		
		isOKScan = isOKToScan();
		isOKEditQty = isOKToEditQty();
		
		if(okModify && !isOKEditQty){
			if(curStopActivity.equals("DLV")){
				item.setQtyDel(1);
			}
			initQtyDel();	
		}
	    mStatusNote.setFocusable(okModify);
		    
	    //SVC Exchange, set up again only when its fields are not already shown
	    boolean svcExchange = reqSvcExchange();
	    // The exchange rows are rebuilt unless the exchange is required and already shown, so a
	    // half-finished exchange keeps its scan count and no second prompt appears.
	    if (!svcExchange || mSvcPickup.getVisibility() != View.VISIBLE)
	    	initSvcExchange(svcExchange);
	    
	    grid.invalidateViews();		
	}
	
	//Get JRN Status Code
	private synchronized void updateRetCode()
	{
		//Get All Item Status Text List
		Map<String, List<String>> statusList = null;
		// Builds the spinner from one of three sources: a filtered list on stops other than "DLV",
		// the full list on "DLV", or only the current status when status cannot be set.
		List<String> statusText  = null;
		statusICodes = null;
		
		int selPos = 0;
		if(isOKSetStatus){
			if(!curStopActivity.equals("DLV"))	
			{
		        // isValidScan is true when the current status is not OK for the stop's order type;
		        // on "PKP" it is turned off again for scanned items that need a scancode, and for
		        // checked items that need none and are done.
		        boolean isValidScan = !jrnRetCode.isItemStatusOKByActivity(curStopActivity, item.getStatus());							
		        if(isValidScan && curStopActivity.equals("PKP")){		        		
		 	        if(item.hasScanned() && item.requireEditScancode()){
				        isValidScan = false;
		        	}
			        else if(item.hasChecked() && !item.requireEditScancode() && !jrnRetCode.isNotDone(item.getStatus())){
	        			isValidScan = false;
			        }
		        }
		        statusList = jrnRetCode.getSpecialStatusList(curStopActivity, item.getStatus(), isValidScan);
				if(statusList != null){
					statusICodes  = statusList.get("STSICODE");
					statusText    = statusList.get("STSTXT");
				}
			}
			else
			{			
				// The manager's lists are copied, so the set calls below change only this screen's
				// copy.
				statusText  = new ArrayList<String>(jrnRetCode.getItemStatusText(curStopActivity));		
				statusICodes = new ArrayList<String>(jrnRetCode.getItemStatusICode(curStopActivity));
			}
		}else{
			statusText  = new ArrayList<String>();
			statusText.add(VRetCode.getStatusText(item.getStatus()));
			
			statusICodes  = new ArrayList<String>(); 
			statusICodes.add(String.valueOf(item.getStatus()));
		}
		
		selPos = statusICodes.indexOf(String.valueOf(item.getStatus()));
		// When the current status is not in the list, entry 0 is overwritten with it, so the
		// spinner always shows the current status; for example, with codes A and B and status C,
		// entry 0 becomes C and is selected.
		if(selPos < 0){
			statusText.set(0, VRetCode.getStatusText(item.getStatus()));
			statusICodes.set(0, String.valueOf(item.getStatus()));
			selPos = 0;
		}
		
		String[] listText = null;
		if(statusText != null){
			listText = new String[statusText.size()];
			int idx = 0;
			for (String str : statusText) {
				listText[idx] = str;
				idx++;
			}
		}
		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listText);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);		
    	spinner.setSelection(selPos);
    	// The spinner is disabled, not hidden, when status cannot be set.
    	spinner.setEnabled(isOKSetStatus);
	}	

	/**
	 * Returns true only when an active stop exists, the item's stop is one of its tickets, the
	 * stop is arrived but not completed, and the stop is not cancelled by the customer.
	 * isOKSetStatus is assigned only in that case; otherwise it keeps its earlier value.
	 */
	private synchronized boolean isOkToModify()
	{
		isValidStop = false;
		
		if(VStop.activeStop != null){
			boolean isOk = false;
			M4Stop curItemStop= VItem.curItem.stop;
			M4Stop activeStop = VStop.activeStop.stop;
			boolean reSvcAndIE = false;
			
			// Ticket 0 is the active stop itself and ticket i is stops[i-1], for numTickets
			// tickets; any ticket whose status is RCT_ICODE_IE allows setting status even when the
			// item's stop already has one.
			for (int i=0; i<activeStop.numTickets; i++) {
				M4Stop stop = (i>0) ? activeStop.stops.elementAt(i-1) : activeStop;
				if(curItemStop.equals(stop)) isValidStop = true;
				if(stop.getStatus() == M4RetCode.RCT_ICODE_IE) reSvcAndIE = true;
			}
			
			if(isValidStop && VStop.activeStop.hasArrived() && !VStop.activeStop.hasCompleted())
			{
				isOk = !JRNRetCodeManager.isCustCancel(VStop.activeStop.stop);
	        	isOKSetStatus = isOk && (curItemStop.getStatus() < 0 || reSvcAndIE)
	        			&& (jrnRetCode.isOKSetStatus(item.getStatus()) || (!item.requireEditScancode() && jrnRetCode.isOKEditQty(item.getStatus())));
	        	// On "DLV", a scanned item saved with STATUS_OKCHANGE keeps its status fixed.
	        	if(isOKSetStatus && item.hasScanned() && item.getStatus()==jrnRetCode.STATUS_OKCHANGE && curStopActivity.equals("DLV")){
	        		isOKSetStatus = false;
	        	}
			}
			return isOk;
		}
    	return false;
	}
	
	private synchronized boolean isOKToScan()
	{
		// Needs the current okModify; scan and quantity editing exclude each other through
		// requireEditScancode.
		return okModify && item.requireEditScancode() && jrnRetCode.isOKScan(item.getStatus());
	}

	private synchronized boolean isOKToEditQty()
	{
		return okModify && !item.requireEditScancode() && jrnRetCode.isOKEditQty(item.getStatus());
	}
	
	/**
	 * Also stores the item's scancode in printCode; printing is allowed only on pickup stops with
	 * a non-blank scancode.
	 */
	private synchronized boolean isOkToPrint()
	{
		boolean okPrint = false;
		if(okModify){
			if(VStop.curStop.stop.isPickup()){
				printCode = item.getScancode();
				okPrint = (printCode != null && printCode.trim().length()>0);
			}
		}
		return okPrint;
	}
	
	/**
	 * Announces the scan, saves it as OK or OKCHANGE, refreshes the grid (the print icon may now
	 * be enabled) and then offers to print.
	 */
	private synchronized void popScanned(){		
        echoScanned();
      	
        boolean isScanNS = isValidScanChng();
      	if(isScanNS)
      		scannedErrorSave();
      	else
      		scannedOK();
      	
        grid.invalidateViews();
        
        popPrint();
	}
	
	//SVC Exchange
	private synchronized boolean reqSvcExchange(){
        // Exchange mode requires both an exchange status and an item that needs a scancode.
        return (jrnRetCode.isSvcExchange(item.getStatus()) && item.requireEditScancode());
	}

	/**
	 * Always resets the exchange count. In exchange mode the scancode row shows the installed code
	 * and the pickup row the picked-up code, and the picked-up scan is requested first when none
	 * is recorded.
	 */
	private synchronized void initSvcExchange(boolean reqSvcExchange){
        svcExcScanCount = 0;
        if(reqSvcExchange){
        	lScanCode.setText(R.string.jrn_svcinstalled);
        	String svcInstalled = jrnExtraData.getSvcInstalled(); 
        	String svcPickedUp = jrnExtraData.getSvcPickedUp();
        	mScanCode.setText(svcInstalled);
        	mSvcPickup.setText(svcPickedUp);
        	lSvcPickup.setVisibility(View.VISIBLE);
        	mSvcPickup.setVisibility(View.VISIBLE);
        	if(svcPickedUp == null){
        		popSvcExchangeScan(getString(R.string.jrn_svcexc_scan_svcpickup));
        	}
        }
        else{
        	// Outside exchange mode the serial label returns; for an exchange status, the item's
        	// scancode is replaced by the serial number.
        	String svcInstalled = item.getScancode();
        	if(jrnRetCode.isSvcExchange(item.getStatus())){
        		svcInstalled = jrnExtraData.getSerialno();
        		item.setScanCode(svcInstalled);
        	}
        	
        	lScanCode.setText(R.string.jrn_serialno);
        	mScanCode.setText(svcInstalled);
        	lSvcPickup.setVisibility(View.GONE);
        	mSvcPickup.setVisibility(View.GONE);
        }
	}

	/**
	 * Count 0 stores the picked-up code and count 1 the installed code, then the count flips;
	 * scanning "P1" then "I1" leaves picked-up "P1", installed "I1" and the item's scancode "I1".
	 */
	private synchronized void doSvcExchange(String scancode){
		echoSvcExchangeScan();
		if(svcExcScanCount == 1){
			jrnExtraData.setSvcInstalled(scancode);
			mScanCode.setText(scancode);
		}
		else{			
			jrnExtraData.setSvcPickedUp(scancode);
			mSvcPickup.setText(scancode);
		}
		svcExcScanCount = (1-svcExcScanCount);
      	if(svcExcScanCount == 0){	
      		echoScanned();
      		svcExchangeScannedOK();
      		grid.invalidateViews();
      		
      		popPrint();
      	}
      	else{
			popSvcExchangeScan(null);		
      	}	      	
	}

	//O2 Tanks
	private synchronized void initO2Tank(boolean showO2Tanks){
        // Pickup rows appear for stops other than "DLV" and dropoff rows for stops other than
        // "PKP"; the scan buttons and edit watchers are attached only when the item is modifiable.
        if(showO2Tanks){
        	String pickup = jrnExtraData.getO2Pickup(); 
        	String dropoff = jrnExtraData.getO2Dropoff();
        	if(!curStopActivity.equals("DLV")){
	        	mO2Pickup.setText(pickup);
	        	mO2Pickup.setFocusable(okModify);
	        	lO2Pickup.setVisibility(View.VISIBLE);
	        	btnO2Pickup.setVisibility(View.VISIBLE);
	        	mO2Pickup.setVisibility(View.VISIBLE);	      
        	}
        	if(!curStopActivity.equals("PKP")){
	        	mO2Dropoff.setText(dropoff);
	        	mO2Dropoff.setFocusable(okModify);
	        	lO2Dropoff.setVisibility(View.VISIBLE);
	        	btnO2Dropoff.setVisibility(View.VISIBLE);
	        	mO2Dropoff.setVisibility(View.VISIBLE);
        	}
        	
        	if(okModify){
	        	btnO2Pickup.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			doScan(SCAN_O2TankPickup);
	        		}	
				});
	        	
	        	btnO2Dropoff.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			doScan(SCAN_O2TankDropOff);
	        		}	
				});
	        	
	        	mO2Pickup.addTextChangedListener(new TextWatcher(){
				   	@Override
					public void afterTextChanged(Editable s) {
						// Typed values are stored trimmed and only when they have at least six
						// characters, so shorter text keeps the earlier stored code; scanned
						// values set by saveO2Tank also pass through here.
						String value = s.toString();
						if(isValidO2Tank(value)){
							jrnExtraData.setO2Pickup(value.trim());
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
				  	@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
				  		
				  	}
				});
			
	        	mO2Dropoff.addTextChangedListener(new TextWatcher(){
				   	@Override
					public void afterTextChanged(Editable s) {
						String value = s.toString();
						if(isValidO2Tank(value)){
							jrnExtraData.setO2Dropoff(value.trim());
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
				  	@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
				  		
				  	}
				});
        	}
        }
        else{
        	lO2Pickup.setVisibility(View.GONE);
        	mO2Pickup.setVisibility(View.GONE);
        	lO2Dropoff.setVisibility(View.GONE);
        	mO2Dropoff.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Three dialogs: the invalid-tag case for a scancode key with a null value, the tank dialog
	 * for attribute 8, and otherwise a Yes/No list of field mismatches.
	 */
	private synchronized void popScanError(Map<String, String> errors){
    	echoValidationFailed();
		
		if(errors.containsKey(label_itemscancode) && errors.get(label_itemscancode)==null){
			AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
			svb.setTitle(R.string.scan_validationfail);
		    svb.setIcon(android.R.drawable.ic_dialog_alert);		    	
		    svb.setMessage(String.format(getString(R.string.jrn_invalidtag), label_itemscancode));
		    svb.setPositiveButton(R.string.btn_ok, null);
		    svb.show();
	    }
		else if (errors.containsKey(Constants.ItemAttrs[8])){  //Invalid O2 tank
			AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
			svb.setTitle(String.format(getString(R.string.jrn_invalid_o2tank_title), Constants.ItemAttrs[8]));
		    svb.setIcon(android.R.drawable.ic_dialog_alert);		    	
		    svb.setMessage(R.string.jrn_invalid_opstatus);
		    svb.setPositiveButton(R.string.btn_ok, null);
		    svb.show();		
		}
		else{		    		
			String[] errArray;
			
			StringBuffer sb = new StringBuffer();
			for (String key : errors.keySet()) {
				// Each value "expected|scanned|" splits into index 0 expected and index 1 scanned,
				// passed in that order after the field name.
				errArray = M4Util.splitString(errors.get(key), "|");
				sb.append(String.format(getString(R.string.jrn_validationerror), key, errArray[1], errArray[0]));
			}
			// The message is saved before the question is appended, so only the mismatch lines
			// reach the status note.
			errScanMsg = sb.toString();
			
		    sb.append("\n"+String.format(getString(R.string.jrn_askusescancode), label_itemscancode, jrnExtraData.scannedScancode));
	    		
			AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
			svb.setIcon(android.R.drawable.ic_dialog_alert);	
			svb.setTitle(R.string.scan_validationfail);
		    svb.setMessage(sb.toString());
		    // The dialog cannot be dismissed: Yes saves the scan with STATUS_OKCHANGE unless it
		    // duplicates another item, and No reverts the scan.
		    svb.setCancelable(false);
		    svb.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {@Override
		    public void onClick(DialogInterface dialog, int which) {
		    		if(existScancode())
		    			popDupScan();
		    		else
		    			scannedErrorSave();			
		    	}
		    });		    		
		    svb.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {@Override
		    public void onClick(DialogInterface dialog, int which) {
		    		scannedErrorNoSave();
		    	}
		    });		    	    
		    svb.show();
		}			   	
	}
    
    /**
     * Only informs; nothing is saved and the item's scancode stays as it was.
     */
    private synchronized void popDupScan(){
    	echoDupScan();
		
		String title = String.format(getString(R.string.scan_dupscan), label_itemscancode);
		String msg = getString(R.string.jrn_dupscan_msg);
		msg = String.format(msg, label_itemscancode, jrnExtraData.scannedScancode, label_item, label_itemscancode);
			    	
	    AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
	    svb.setTitle(title);
	    svb.setIcon(android.R.drawable.ic_dialog_alert);
	    svb.setMessage(msg);
	    svb.setPositiveButton(R.string.btn_ok, null);
	    svb.show();
    }
    
	/**
	 * Without a message it asks for the installed scan; OK starts a scan with request code 19,
	 * which goes back into doSvcExchange.
	 */
	private synchronized void popSvcExchangeScan(String msg)
	{
		String title = getString(R.string.scan_scanrequired);
		if(msg==null){
			msg = getString(R.string.jrn_svcexc_scan_svcinstall);
		}
		
		VSpeech.speak(this, msg);
		
	    AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
	    svb.setTitle(title);
	    svb.setIcon(android.R.drawable.ic_dialog_alert);
	    svb.setMessage(msg);
	    svb.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			doScan(19);
		}
			});
	    svb.show();
	}

	/**
	 * Each echo method speaks the same text it shows as a short toast.
	 */
	private synchronized void echoScanned(){
		String msg = String.format(getString(R.string.scan_scanned), label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private synchronized void echoDupScan(){
		String msg = String.format(getString(R.string.scan_dupscan), label_itemscancode);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private synchronized void echoInvalidScancode(){
		String msg = getString(R.string.scanitem_err);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private synchronized void echoValidationFailed(){
		String msg = getString(R.string.scan_validationfail);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private synchronized void echoSvcExchangeScan(){
		// The message is chosen from the count before doSvcExchange flips it.
		String msg = getString(svcExcScanCount==0? R.string.jrn_svcexc_installscan : R.string.jrn_svcexc_scan_svcpickup);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
    
	/**
	 * Unparsable or null input gives 0, since the exception is swallowed; "3.5" gives 3.5 and ""
	 * gives 0.
	 */
	private synchronized float getFloat(String val) {
	    float result = 0;
	    try {
	        result = Float.valueOf(val);
	    }
	    catch (final Exception e) {
	    }
	    return result;
	}
	
	/**
	 * On stops other than "DLV" the serial number is restored; on "DLV" the current itemScancode
	 * is used, which reset sets to null beforehand.
	 */
	private synchronized void clearScancode(){
		if(!curStopActivity.equals("DLV"))
			itemScancode = jrnExtraData.getSerialno();
		
		item.setScanCode(itemScancode);
		mScanCode.setText(itemScancode);
	}

	private synchronized void clearStatusNote(){
			statusNote = null;
			mStatusNote.setText(null);
	}
	
	/**
	 * Clears exchange values before the item's data, then recomputes the flags from the cleared
	 * status and forces status to be selectable; updateRetCode runs before initQtyDel so the
	 * quantity row sees the reset status.
	 */
	private synchronized void reset()
    { 
		itemScancode = null;
		
		if(jrnRetCode.isSvcExchange(item.getStatus())){
			jrnExtraData.clearSvcInstalled();
			jrnExtraData.clearSvcPickedUp();
		}
		
		item.clearAll();
		clearScancode();
		clearStatusNote();
		
		item.unScanned();
		
		okModify  = isOkToModify();
		isOKScan = isOKToScan();
		isOKEditQty = isOKToEditQty();
		
		updateStopStatus = true;	
		isOKSetStatus = true;
		
		updateRetCode();
		initQtyDel();
		if(isOKEditQty)
			mQtyDel.setFocusable(isOKEditQty);
		
	    initSvcExchange(false);

		if(jrnExtraData.showO2Tanks()){
			jrnExtraData.clearO2Tanks();
			
			mO2Pickup.setText(null);
	        mO2Dropoff.setText(null);
		}
        	    
		grid.invalidateViews();
    }
	
	/**
	 * Tanks are required only when their rows are shown and the status is STATUS_OK or
	 * STATUS_OKCHANGE, or on "SVC" also for an exchange status.
	 */
	public synchronized boolean requireO2Tank(int status){
        boolean showO2Tanks = jrnExtraData.showO2Tanks();
        if(showO2Tanks){
        	showO2Tanks = (status == jrnRetCode.STATUS_OK || status == jrnRetCode.STATUS_OKCHANGE);
        	if(curStopActivity.equals("SVC")){
        		showO2Tanks = (showO2Tanks || jrnRetCode.isSvcExchange(status));
        	}
        }	
        return showO2Tanks;
	}
	
	/**
	 * Length is counted after trimming: " 12345 " has five characters and is rejected.
	 */
	private synchronized boolean isValidO2Tank(String tank){
		return tank!=null && tank.trim().length()>=6;
	}
	
    private synchronized void echoO2TankScanned(int codeTank){
    	String tankLabel = (codeTank == SCAN_O2TankPickup)? getString(R.string.jrn_o2pickedup) : getString(R.string.jrn_o2dropoff);
    	String msg = String.format(getString(R.string.scan_scanned), tankLabel);
    	VSpeech.speak(this, msg);
	}
    
    private synchronized void saveO2Tank(int codeTank, String tank){
		if(codeTank == SCAN_O2TankPickup){
			jrnExtraData.setO2Pickup(tank);
			mO2Pickup.setText(tank);
		}
		else{
			jrnExtraData.setO2Dropoff(tank);
			mO2Dropoff.setText(tank);
		}
	}
	
	/**
	 * Yes starts a rescan for the same tank, using the tank's request code.
	 */
	private synchronized void popErrorO2Tank(int codeTank, String tank){
    	String tankLabel = (codeTank == SCAN_O2TankPickup)? getString(R.string.jrn_o2pickedup) : getString(R.string.jrn_o2dropoff);
    	String title = String.format(getString(R.string.jrn_invalid_o2tank_title), tankLabel);
    	VSpeech.speak(this, title);
    	String msg = String.format(getString(R.string.jrn_invalid_o2tank_msg), tank);
		final int tankType = codeTank;
    	AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
	    svb.setTitle(title);
	    svb.setIcon(android.R.drawable.ic_dialog_alert);
	    svb.setMessage(msg);
	    svb.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
		    	doScan(tankType);
			}
		});
	    svb.show();
	}
	
	/**
	 * Lists only the missing tank fields under a common prompt, speaks it and shows it in one
	 * dialog.
	 */
	private synchronized void popO2TankRequired(boolean pickup, boolean dropoff)
	{
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append(getString(R.string.jrn_enter_o2tank));
		if(pickup){
			sbMsg.append("\n"+getString(R.string.jrn_o2pickedup));
		}
		if(dropoff){
			sbMsg.append("\n"+getString(R.string.jrn_o2dropoff));
		}		
		
		VSpeech.speak(this, sbMsg.toString());
		
	    AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
	    svb.setTitle(R.string.jrn_required_o2tank);
	    svb.setIcon(android.R.drawable.ic_dialog_alert);
	    svb.setMessage(sbMsg);
	    svb.setPositiveButton(R.string.btn_ok, null);
	    svb.show();
	}
	
	/**
	 * Lists the quantity, status, scancode and every extra-data key and value in one dialog;
	 * nothing is shown when the item or its extra data map is null.
	 */
	private synchronized void dbgExtraData(){
		if(item == null || item.itemExtraData==null) return;
		
		String scancode = item.getScancode();
		if(scancode==null) scancode = "";
		
		StringBuffer sbMsg = new StringBuffer();
		Map<String, String> map = item.itemExtraData.data;
		if(map != null){
			String value;
			sbMsg.append("ITM_QTYDEL="+item.getStringData(14)+"\n");
			sbMsg.append("ITM_Status="+item.getStatus()+"\n");
			sbMsg.append("ITM_SCANCODE="+scancode+"\n");
			for (String key : map.keySet()) {
				value = map.get(key);
				if(value==null) value="";
				sbMsg.append(String.format("%s=%s\n", key, value));
			}
			
			if(sbMsg.length()>0){
			    AlertDialog.Builder svb = new AlertDialog.Builder(ItemDetailJRN.this);
			    svb.setTitle("Item Extra Data");
			    svb.setMessage(sbMsg.toString());
			    svb.show();
			}
		}
	}
	
}
