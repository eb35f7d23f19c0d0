/*
 * Lists every item of the current stop (VStop.curStop) and lets the driver add items by scancode,
 * either typed into a key-in dialog or returned by a scanner activity started for result with
 * request code 19. Both paths end in doAddItem, which drops blank and duplicate codes. For JSL
 * omni scancodes at a pickup, doAddItem routes the item through ScanTool to one matched stop or to
 * a stop the user picks. Otherwise it fills the stop's lone scancode-less item or appends a new
 * one, reports the change via MobilSend and rebuilds the list with init. itemModified, set by that
 * second route, makes finish recompute the stop's status.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.JSSelectStopPopup;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.ScanTool;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan On
 *
 */
public class ScanAddItemList extends ListActivity {
	
	/**
	 * Edit field of the most recently opened key-in dialog.
	 */
	private EditText 		mEdit1;
	/**
	 * Positive button of the latest key-in dialog; it stays null until popKeyin first runs, which
	 * is why doAddItem checks it before disabling it.
	 */
	public Button			dialogOk;
	public RowAdapter		adp;
	public ArrayList<M4Item>		items;
	public GridView	grid;	
		
	public String		label_item;
	public String		label_itemscancode;
	
	/**
	 * Computed once in onCreate; it enables the two grid actions and gates the status update in
	 * finish.
	 */
	public boolean			isValidAction;
	/**
	 * Set only by the non-JSL add path in doAddItem.
	 */
	public boolean			itemModified;
	
	private	M4Stop			toStop;
	/**
	 * Holds either the text last typed in the key-in dialog or the omni scancode waiting for a
	 * stop choice; the OK button and JSSelectStopCallback both read it.
	 */
	public String			_scancode;
	private ScanTool 		tool;
    /**
     * When true, scanner input arrives as text ending in a newline in the key-in field, and
     * nextScan does not relaunch a scan activity.
     */
    private	boolean			hasScanner;
	
	/**
	 * Candidate stops for an omni scancode; the index returned by JSSelectStopPopup is looked up
	 * in this list.
	 */
	private List<M4Stop>	matchedPickups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.scanon);		
		TextView	tl	= (TextView)findViewById(R.id.TextView01);
		tl.setText(R.string.item_title);

		itemModified	= false;
		
		// Actions are allowed only when the stop has been arrived at, is not completed, and has a
		// status of zero or below or exactly RCT_ICODE_IE.
		isValidAction	= (!VStop.curStop.hasCompleted() &&
							VStop.curStop.hasArrived() &&
							(VStop.curStop.stop.getStatus() <= 0 || VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE)
						);

		label_itemscancode	= getString(R.string.item_scancode);
		// A non-null label from VLabel overrides the default string resource; the same rule
		// applies to the item label below.
		String	v	= VLabel.getLabel("item", "scancode");
		if (v != null)
			label_itemscancode	= v;
		label_item		= getString(R.string.item_viewitem);
		v	= VLabel.getLabel("item", "item");
		if (v != null)
			label_item	= v;

 		VStop.curActivity = this;
		tool = new ScanTool(this);
		hasScanner	= UIUtility.hasScanner();
		
		String	resTxt[] 		= {getString(R.string.act_keyin), getString(R.string.act_scanadd)};
		int	resIcon[]			= {R.drawable.m4keyin, R.drawable.m4barcode};
		// action ids: 40 = key in, 19 = scan add
		int	actid[] 			= {40, 19};

		boolean canUseScanner;
		ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
		for (int i=0; i < 2; i++)
		{
			 // Key in (40) needs only a valid action; scan add (19) also needs an installed
			 // scanner app, Scandit or ML Kit scanning.
			 canUseScanner = isValidAction && ((actid[i] == 40) || (VApplication.isScannerInsalled(this) || M4Flag.useScandit() || M4Flag.useMLKitForScanning()));
			 models.add(new ImageIconModel(actid[i], resTxt[i], resIcon[i], null, canUseScanner));
		}
		grid	= (GridView) findViewById(R.id.GridView01);
		grid.setNumColumns(models.size());		

		ImageIconAdapter makerMenuAdapter = new ImageIconAdapter(this, models) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder=null;

				// first time to create view
				if (convertView == null) {
					LayoutInflater inflater=getLayoutInflater();
					convertView= inflater.inflate(R.layout.icon_cell,parent,false);
					holder	= new ImageIconHolder(convertView);
					convertView.setTag(holder);

					//setup onClick Listener
					holder.mIcon.setTag(Integer.valueOf(position));
					holder.mIcon.setOnClickListener(
							new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									int p = (Integer) v.getTag();
									ImageIconModel mdl = getItem(p);
									switch (mdl.id)
									{
										case 40:
											popKeyin();
										break;
										
										case 19:
											toScan();
										break;
									}
								} 				            
				            });
				} else {
					holder=(ImageIconHolder)convertView.getTag();
					holder.mIcon.setTag(Integer.valueOf(position));
				}

				//set up data for view display
				ImageIconModel mdl = getItem(position);
				// Enablement is recomputed on every bind from isValidAction, an installed scanner
				// app and the Scandit flag.
				boolean canUseIt = isValidAction && ((mdl.id == 40) || (VApplication.isScannerInsalled(ScanAddItemList.this) || M4Flag.useScandit()));
				holder.mTxt.setText(mdl.txt);
				holder.mTxt.setEnabled(canUseIt);
				holder.mIcon.setEnabled(canUseIt);
				holder.mIcon.setBackgroundResource(mdl.icon);
				return convertView;
			}
		};
		
		grid.setAdapter(makerMenuAdapter);
				
        HelpDialog.showLogo(this, (ImageView)findViewById(R.id.help));
        
        CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
        checkBox1.setVisibility(View.GONE);
			
		init();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (adp != null)
		{
			adp.notifyDataSetChanged();
			// Refreshes rows so changes made in ItemDetail show, then scrolls back to the row
			// saved in VItem.itemno by onListItemClick.
			getListView().setSelectionFromTop(VItem.itemno, 0);
		}
 		VStop.curActivity = this;		
	}
	
	@Override
	public void finish() {		
		// Only when actions were allowed and an item changed: the stop status is rebuilt from its
		// items before the action state and prev/next links are updated.
		if (isValidAction && itemModified)
		{
			VStop.curStop.stop.fixStatusFromItemStatus();			
			VStop.curStop.setActionState(14, 1);			
			VStop.curStop.setPrevNext();	
		}
		
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	   // Only successful results for request code 19, the code toScan uses, are handled; the
	   // scanned text is read from the SCAN_RESULT extra.
	   if (resultCode == RESULT_OK && requestCode == 19) {
		   if (intent!=null) {
			   String contents = intent.getStringExtra("SCAN_RESULT");
			   if (contents!=null) {
				   doAddItem(contents);
			   }
			}
	   }
	}
	
	/**
	 * Rebuilds the adapter from the stop's full item list on each call and scrolls to the last
	 * row, so a newly added item comes into view. If the stop or its item list is missing, the
	 * previous adapter and items stay in place. exist() checks against the items loaded here.
	 */
	private synchronized void init()
	{	
		if (VStop.curStop != null && VStop.curStop.stop != null)
		{
			items	= VStop.curStop.stop.getAllItems();
			if (items != null)
			{
				adp = new RowAdapter(items);
				setListAdapter(adp);
		        getListView().setSelectionFromTop(items.size()-1, 0);
		        getListView().setScrollingCacheEnabled(false);
			}
		}		
	}
	
	private synchronized void toScan()
    {
		boolean useScandit = M4Flag.useScandit();
		// Scandit takes precedence; with neither Scandit nor an installed scanner app, nothing is
		// started.
		if (VApplication.isScannerInsalled(this) || useScandit)
		{
			Intent intent;
			if (useScandit)
			{
				intent = new Intent(this, ScanditScanner.class);
			}
			else
			{
				intent = new Intent("com.google.zxing.client.android.SCAN");
			}
			startActivityForResult(intent, 19);
		}
	}
	
	private synchronized void popKeyin()
	{
		 View keyin = this.getLayoutInflater().inflate(R.layout.keyin_2edit, null);
					
		 TextView label_scancode	= (TextView)keyin.findViewById(R.id.ledit1);
		 label_scancode.setText(label_itemscancode);

		 mEdit1 	= (EditText)keyin.findViewById(R.id.edit1);
		 // The OK button is enabled only for non-blank text. With a hardware scanner, a newline
		 // marks a finished scan: "ABC1\n" calls doAddItem("ABC1") and clears the field, and the
		 // clear fires this watcher again with empty text, which disables OK.
		 mEdit1.addTextChangedListener(new TextWatcher() {
		        public synchronized void afterTextChanged(Editable s) {
		        	_scancode	= s.toString();
		        	boolean isOK	= (_scancode != null && _scancode.trim().length() > 0);
		        	dialogOk.setEnabled(isOK);
		        	if (isOK && hasScanner)
		        	{
		        		if (_scancode.contains("\n"))
		        		{
		        			_scancode = _scancode.replace("\n", "");
		        			doAddItem(_scancode);
		        			mEdit1.setText("");		
		        		}
		        	}
		        }   
		    	public void	onTextChanged(CharSequence s, int start, int before, int count){}
		 		public void	beforeTextChanged(CharSequence s, int start, int count, int after){}
		 		    	
		 });   	
		 
		 TextView label2	= (TextView)keyin.findViewById(R.id.ledit2);
		 TextView mEdit2	= (TextView)keyin.findViewById(R.id.edit2);
		 label2.setVisibility(View.GONE);
		 mEdit2.setVisibility(View.GONE);
		 
		 AlertDialog keyindialog =  new AlertDialog.Builder(this)
		   .setTitle(getString(R.string.scanon_keyin))
		   .setView(keyin).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {								
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					// Adds whatever _scancode holds at that moment; doAddItem rejects blank or
					// duplicate codes.
					doAddItem(_scancode);									
				}
			}).show();
		 
		// The button exists only after show(), so it is fetched here and starts disabled until
		// text is typed.
		dialogOk 	= keyindialog.getButton(AlertDialog.BUTTON_POSITIVE);					
		dialogOk.setEnabled(false);
	}
	
	private synchronized void nextScan()
	{
		// With a hardware scanner the next code comes through the key-in field, so a scan activity
		// is relaunched only when there is no scanner.
		if (!hasScanner)
			toScan();
	}
	
	private	synchronized void doAddItem(String scancode)
	{
		// exist() also announces a duplicate; any rejected code disables the dialog's OK button if
		// a dialog has been opened.
		if (scancode == null || scancode.trim().length() == 0 || exist(scancode))
		{
			if (dialogOk != null)
				dialogOk.setEnabled(false);
			return;
		}
		
		// The note is reset before every add; the JSL paths set it to "Mobile" or "Driver" before
		// calling tool.doAddItem.
		tool.setItemStatusNote(null);
		
		// JSL omni scancode at a pickup stop: exactly one matched stop gets the item directly.
		// Otherwise the matches, or every stop from listStops when there are none, are narrowed to
		// delivery stops and offered in JSSelectStopPopup, whose choice reaches
		// JSSelectStopCallback. Each branch returns without setting itemModified.
		if (M4Flag.isJSL() && tool.isJSOmniScancode(scancode) && VStop.curStop!=null && VStop.curStop.stop!=null && VStop.curStop.stop.isPickup())
		{
			_scancode	= scancode;
			matchedPickups	= tool.getJSMatchedStops(VStop.curStop.stop, scancode);
			if (matchedPickups != null)
			{
				if (matchedPickups.size() == 1)
				{
					tool.setItemStatusNote("Mobile");
					tool.doAddItem(matchedPickups.get(0), scancode);
					echoScanAdded();
					
					init();
					return;
				}
				
				// An empty or multi-entry match list also ends up here.
				List<M4Stop> filtered	= tool.getDeliveryStops(matchedPickups); 
				if(filtered != null)
				{
					matchedPickups	= filtered;
					new JSSelectStopPopup(this, filtered, JSSelectStopCallback);
				}
				return;
			}
			else
			{
				matchedPickups	= VStop.curStop.listStops();
				List<M4Stop> filtered	= tool.getDeliveryStops(matchedPickups); 
				if(filtered != null)
				{
					matchedPickups	= filtered;
					new JSSelectStopPopup(this, filtered, JSSelectStopCallback);
				}
				return;
			}			
		}
		
		// Regular path: the item is added only to the current stop, and only when the stop or the
		// M4Flag rule allows scan-add; otherwise nothing happens.
		toStop	= VStop.curStop.stop;
		M4Item			newItem	= null;
		
		if (toStop.canAddItemScancode() || M4Flag.canScanAdd(toStop))
		{
			List<M4Item>	curItems	= toStop.getItems();
			
			// A stop whose single item has no scancode has that item overwritten in place with
			// line number 1 and reported as a modification. Otherwise a new item is appended with
			// line number count+1, so a stop with 3 items gets lineno "004".
			if (curItems != null && curItems.size() == 1)
			{
				M4Item			curItem = curItems.get(0);
				if (!curItem.hasScancode())
				{
					M4Item.ReplaceItem(0, curItem, getDefaultItemData(scancode, 1));
					curItem.setStatus(0);
					MobilSend.ModifyRegItem(curItem);
					itemModified = true;
					newItem	= curItem;				
				}
			}
			if (newItem == null)
			{
				newItem	= M4Item.AddItem(toStop, getDefaultItemData(scancode, (curItems != null ? curItems.size() : 0)+1));
				newItem.setStatus(0);
				MobilSend.AddRegItem(newItem);
				itemModified = true;
				Toast.makeText(this, R.string.itemadd_done, Toast.LENGTH_SHORT).show();
			}
			
			// The list is rebuilt first; the new item is then marked as scanned with method "S",
			// checked, and stored as VItem.curItem.
			init();
			newItem.setScanMethod("S");
			newItem.setScanned();
			VItem.curItem	= newItem;
			newItem.checked();
		}
	}
		
	/**
	 * Builds the 16-field item record in the fixed order passed to M4Item.ReplaceItem and AddItem.
	 * It reads toStop, so toStop must be set first. lineno is zero-padded to three digits. itemnum
	 * joins stop field 7 and lineno, so "T100" and n=2 give "T100-002".
	 */
	private synchronized String[] getDefaultItemData(String scancode, int n)
	{
		String typecode = "0";
			String lineno	= String.format("%03d",n);
        	String itemnum	= toStop.getStringData(7)+"-"+lineno;
        	String desc1	= " ";
        	String desc2	= " ";
        	String loadqty	= "1.0";
         String serialno	= toStop.serialno;
         String barcode	= scancode;
         String volume	= "1.0";
         String weight	= "0.0";
         String depwgt	= "0.0";
         String depase	= "0.0";
         String pickuploc	= " ";
         String deliveryloc	= " ";
         String weight2	= "1.0";
         String flags	= "0";
         
        return ( new String[]{typecode, serialno, lineno, itemnum, desc1, desc2, loadqty, barcode, volume, weight, depwgt, depase, pickuploc, deliveryloc, weight2, flags} );
   }

	/**
	 * Compares against the items loaded by the last init, ignoring case, so "abc1" matches "ABC1".
	 * It announces the duplicate before returning true and returns false when no items are loaded.
	 */
	private synchronized boolean exist(String scancode)
	{
		boolean dup	= false;
		if(items != null)
		{
			String itemScancode;		
			for (M4Item it : items)
			{
				itemScancode	= it.getScancode();
				if (itemScancode != null && itemScancode.equalsIgnoreCase(scancode))
				{
					dup	= true;
					echoScannedAlready();
					break;
				}
			}			
		}
		return dup;
	}
	
	public synchronized void echoScanAdded()
	{
		// The item label fills the placeholder in the string resource; the message is both spoken
		// and shown as a toast.
		String echo	= String.format(getString(R.string.scan_scanadded), label_item);
		VSpeech.speak(this, echo);
		Toast.makeText(this, echo, Toast.LENGTH_SHORT).show();		
	}
	
	private synchronized void echoScannedAlready()
	{
		String echo	= String.format(getString(R.string.scan_scanned_already), label_item);
		VSpeech.speak(this, echo);
		Toast.makeText(this, echo, Toast.LENGTH_SHORT).show();		
	}
	
    public class RowAdapter extends ArrayAdapter<M4Item> {
		public RowAdapter(ArrayList<M4Item> data) {
			super(ScanAddItemList.this, R.layout.scanitemlist_row, data);
		}
		
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
       	  ItemRowHolder	holder=null;
       	  
       	  if (convertView == null) {
        		LayoutInflater inflater=getLayoutInflater();
        		convertView=inflater.inflate(R.layout.scanitemlist_row, parent, false);
        		holder	= new ItemRowHolder(convertView);
        		convertView.setTag(holder);
       	  }
       	  else {
       		  holder=(ItemRowHolder)convertView.getTag();
       	  }
       	  // Reset on every bind so the check box listener reads the row's current position.
       	  holder.mcheckbox.setTag(Integer.valueOf(position));
       	  
       	  M4Item it = getModel(position);
       	
       	  if (it != null)
       	  {
       		  // Rows are numbered as the stop's ticket, a dash and the item's line number.
       		  holder.mItemNo.setText(it.stop.ticket+"-"+it.lineno);
	       	  String s	= ((it.hasScancode()) ? it.getScancode() : getString(R.string.scanitem_none));
	       	  holder.mCode.setText(s);
	       	  
	       	  holder.lCode.setText(label_itemscancode);
	       	  holder.lCode.setVisibility(View.VISIBLE);
	       	  holder.mCode.setVisibility(View.VISIBLE);
	       	  
	       	  int status	= it.getStatus();
	    	  holder.mStatus.setText(VRetCode.getStatusText(status));
	    	  holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(status));
	       	  
	    	  holder.mcheckbox.setChecked( it.hasScancode());
       	  }
       	  
       	  return(convertView);
        } 
    }
	
    public final class ItemRowHolder {
    	public TextView		mItemNo;
    	public TextView		mDescription;
    	public TextView		mCode;
    	public TextView		mStatus;
    	public TextView		mStatusColor;
    	public TextView		lCode;
    	public TextView		lStatus;
    	public CheckBox		mcheckbox;
    			
    	public ItemRowHolder(View row) {
    		mItemNo		= (TextView)row.findViewById(R.id.item_no);
    		 mDescription= (TextView)row.findViewById(R.id.item_desc);
    		 // Descriptions are never shown in this list.
    		 mDescription.setVisibility(View.GONE);		
    		 lCode		= (TextView)row.findViewById(R.id.item_code);
		if (label_itemscancode != null)
			lCode.setText(label_itemscancode+":"); 
		else
    			 lCode.setText(getString(R.string.item_scancode)+":");
    		mCode		= (TextView)row.findViewById(R.id.item_code_value);     	
    		 lStatus	= (TextView)row.findViewById(R.id.item_status);     		 
    		 mStatus	= (TextView)row.findViewById(R.id.item_status_value);     		
    		 mStatusColor	= (TextView)row.findViewById(R.id.item_status_color);   
    		 mcheckbox = (CheckBox)row.findViewById(R.id.checkBox1);
    		 // the check box only mirrors whether the item has a scancode
    		 mcheckbox.setOnClickListener( new View.OnClickListener() {
   			  @Override
   			  public void onClick(View v) {
   				CheckBox cb = (CheckBox) v;
   				Integer m = (Integer) v.getTag();
   				// A click only restores the box to whether the item has a scancode; the user
   				// cannot toggle it.
   				cb.setChecked(getModel(m).hasScancode());
   			  }
   		    });
    	}    	
	}
    
    /**
     * Returns null until init has built an adapter.
     */
    private synchronized M4Item getModel(int position) {
        if (adp != null)
        	return(adp.getItem(position));
        else
        	return null;
    }
    
    @Override
	public synchronized void onListItemClick(ListView l, View v, int position, long id){  
		VItem.curItem	= getModel(position);
		VItem.itemno	= position;
		Intent intent = new Intent(this, ItemDetail.class);
		startActivity(intent);
	}

	/**
	 * After the send-order request popup closes, scanning continues with nextScan.
	 */
	private Handler JSReqSendOrderCallback = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {	
        	nextScan();     
        }
    };
    
	/**
	 * msg.arg1 is the popup choice. -1 asks for a send order for _scancode. A valid index adds the
	 * item to that entry of matchedPickups with note "Driver", logs it, announces it, rebuilds the
	 * list and continues scanning. Any other value only continues scanning.
	 */
	private Handler JSSelectStopCallback = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {	
        	int sel = msg.arg1;
        	if(sel==-1)
    		{
        		tool.popReqSendOrder(_scancode, JSReqSendOrderCallback);
    		}
        	else if(matchedPickups != null && sel >= 0)
        	{
        		M4Stop stop = matchedPickups.get(sel);
        		tool.setItemStatusNote("Driver");
        		tool.doAddItem(stop, _scancode);
        		MobilSend.Debug(stop, "JSSelectToAdd "+_scancode);
    			
    			echoScanAdded();
    			init();
    			nextScan();
        	}
        	else
			{
    			nextScan(); 
			}
        }
    };
}
