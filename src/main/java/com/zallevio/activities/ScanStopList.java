/*
 * Lets the user confirm each ticket of the current stop by scanning a barcode, typing a code or
 * reading an NFC tag. init builds the list from the current stop and its sub-stops and hands it to
 * RowAdapter, while onCreate adds a grid of input actions and a filter checkbox. Each input path
 * first turns the raw code into _scancode through isValidScancode or isValidKeyinCode and sets
 * scanMethod, then calls scanned(), which marks the matching stop and clears scanMethod. When no
 * unscanned rows remain, finish records the scan action as complete on VStop.curStop.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.comm.VNFCTag;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.util.M4Util;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class ScanStopList extends ListActivity {

	/**
	 * Label for the scan code used in dialog titles and toasts; the resource default is replaced
	 * when a ("stop","scancode") label exists.
	 */
	public String label_stopscancode;
	public String label_scanobject;
	
	/**
	 * Computed once in onCreate; finish records completion only when this is true.
	 */
	public boolean isValidAction;
	public ArrayList<M4Stop> stops;
	/**
	 * Normalized code that scanned() compares with each stop's scan code; written by
	 * isValidScancode or isValidKeyinCode just before scanned() runs.
	 */
	public String _scancode;
	public RowAdapter adp;
	/**
	 * "S" for barcode or NFC and "K" for key-in; it is sent with the stop and reset to null at the
	 * end of scanned().
	 */
	public String scanMethod;
	public VNFCTag nfc;
	public boolean hasNFC;
	public CheckBox mShowCheckBox;	
	/**
	 * Last input path used (40, 19 or 55); the error dialogs reopen the scanner only when it is
	 * 19.
	 */
	public int curAction;
	/**
	 * OK button of the key-in dialog; the text watcher enables it only while the entry matches a
	 * stop.
	 */
	public Button dialogOk;
	public boolean cancelScanStop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanon);
		
		((TextView)findViewById(R.id.TextView01)).setText(R.string.act_scanstop);
		
		// Open only if a current stop exists, allows action 46, is not completed, and its status
		// is not positive or equals RCT_ICODE_IE.
		isValidAction= VStop.curStop!=null && VStop.curStop.isValidAction(46)
				&& !VStop.curStop.hasCompleted()
				&& (VStop.curStop.stop.getStatus()<=0 || VStop.curStop.stop.getStatus()==M4RetCode.RCT_ICODE_IE);			
		label_scanobject = getString(R.string.stop_scancode);
		String s = VLabel.getLabel("stop", "scan");
		if (s!=null)
			label_scanobject = s;	
		label_stopscancode = getString(R.string.stop_scancode);
		s = VLabel.getLabel("stop", "scancode");
		if (s!=null)
			label_stopscancode = s;	
		
		// Set before init, since init and finish work on VStop.curStop.
		VStop.curActivity = this;
		init();
		initNFC();
		
		// 40 = key in, 19 = scan barcode
		int actions[]={40, 19};
		String txts[]={getString(R.string.act_keyin),getString(R.string.act_scanbarcode)};
		int icons[]={R.drawable.m4keyin,R.drawable.m4barcode};
		
		ArrayList<ImageIconModel> list=new ArrayList<ImageIconModel>();
		// Key-in (40) is always enabled; barcode (19) is enabled only with an installed scanner
		// app or Scandit or ML Kit, so the grid has two cells, or three with NFC.
		for (int i=0;i<2;i++) {
			boolean isValid=actions[i]==40||VApplication.isScannerInsalled(this)||M4Flag.useScandit() || M4Flag.useMLKitForScanning();
			list.add(new ImageIconModel(actions[i], txts[i], icons[i], null, isValid));
		}
		if (hasNFC)
			list.add(new ImageIconModel(55, getString(R.string.act_nfc), R.drawable.img_nfc, null, true));
		
		GridView mGv=(GridView)findViewById(R.id.GridView01);
		// One column per cell keeps all icons in a single row.
		mGv.setNumColumns(list.size());
		ImageIconAdapter imgadp=new ImageIconAdapter(this,list) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder=null;
				if (convertView==null){
					convertView=getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					holder=new ImageIconHolder(convertView);
					convertView.setTag(holder);	
					
					// The position sits on the icon's tag so the shared listener can find the
					// model; it is reset when a view is reused.
					holder.mIcon.setTag(position);					
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int pos=(Integer)v.getTag();							
							ImageIconModel model=getItem(pos);
							curAction=model.id;
							switch (model.id) {
							case 40:
								popKeyin();
								break;
							case 19:
								toScan();
								break;
							case 55:
								// The NFC cell only shows a hint; tags arrive through onNewIntent.
								Toast.makeText(ScanStopList.this, R.string.scanon_nfc_scan_container, Toast.LENGTH_LONG).show();
								break;
							}							
						}
					});
				} else {
					holder=(ImageIconHolder)convertView.getTag();	
					holder.mIcon.setTag(position);
				}
				ImageIconModel model=getItem(position);
				holder.mTxt.setText(model.txt);
				holder.mTxt.setEnabled(model.enabled);
				holder.mIcon.setEnabled(model.enabled);
				holder.mIcon.setBackgroundResource(model.icon);				
				return convertView;
			}
			
		};
		mGv.setAdapter(imgadp);
		
		HelpDialog.showLogo(this, (ImageView)findViewById(R.id.help));	
		
		mShowCheckBox=(CheckBox)findViewById(R.id.checkBox1);
		mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshList();
			}
		});
		// The listener rebuilds the list only if the state actually changes; otherwise the adapter
		// set by init stays.
		mShowCheckBox.setChecked(true);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// NFC reading is switched off while paused and back on in onResume.
		nfc.disable();	
	}

	@Override
	public void onResume() {
		super.onResume();
		nfc.enable();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getTag(intent);
	}

	public void finish() {
		// With rows still unscanned, leaving the screen changes nothing; otherwise actions 46 and
		// 14 are set to 1 and the status becomes OK before moving to the previous or next stop.
		if (isValidAction && getUnscanned()==0){
			VStop.curStop.setActionState(46, 1);	
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
			
			VStop.curStop.setActionState(14, 1);							
			VStop.curStop.setPrevNext();
		}
		super.finish();	
	}
	
	public synchronized void init() {
		if (VStop.vstops!=null) {
			stops=new ArrayList<M4Stop>();
			M4Stop ms=VStop.curStop.stop;
			// Index 0 is the current stop and index i is sub-stop i-1; for example, numTickets 3
			// gives the stop, stops[0] and stops[1]. With numTickets 0 no adapter is set and adp
			// stays null.
			int i=0, cnt=ms.numTickets;
			for (i=0;i<cnt;i++) {
				if (i>0)
					ms=VStop.curStop.stop.stops.elementAt(i-1);
				stops.add(ms);
			}
			
			if (stops.size()>0) {
				adp=new RowAdapter(stops);
				setListAdapter(adp);		
				getListView().setSelectionFromTop(0, 0); 
				getListView().setScrollingCacheEnabled(false);
			}
		}
	}
	
	private synchronized void initNFC(){
		nfc=new VNFCTag(this);
		hasNFC=nfc.hasNFC(this);
	}
	
	private synchronized void refreshList(){
		
		ArrayList<M4Stop> list=new ArrayList<M4Stop>();
		for (int i = 0; i < stops.size(); i++) {
			// Checked shows every stop; unchecked keeps only unscanned ones, and the new adapter
			// also changes what getUnscanned and getModel see.
			if(mShowCheckBox.isChecked()){
				list.add(stops.get(i));
			}
			else{
				if(!mShowCheckBox.isChecked() && !stops.get(i).isScanned()) {
					list.add(stops.get(i));
				}
			}
		}
		adp=new RowAdapter(list);
	  	setListAdapter(adp);			
	}
	
	private synchronized void toScan() {
		Intent intent=null;
		// Scandit is tried first, then ML Kit, then an external ZXing intent; request code 19 ties
		// the result to onActivityResult.
		if (M4Flag.useScandit())
			intent=new Intent(this, ScanditScanner.class);
		else if (M4Flag.useMLKitForScanning())
			intent=new Intent(this, MLKitScanActivity.class);
		else
			intent=new Intent("com.google.zxing.client.android.SCAN");
		
		startActivityForResult(intent,19);
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK && requestCode==19) {			
			if (data!=null) {
				String code=data.getStringExtra("SCAN_RESULT");				
				if (code!=null){
					// A ScanAll code marks every row in the adapter and closes the screen at once.
					if (ScanAll.IsValid(code)){	
						scanAll();
						finish();
					}
					else if (isValidScancode(code)){
						scanMethod="S";							
						// After a match the scanner reopens while rows remain; on no match
						// popNotFound reopens it through its OK button.
						if (scanned()){
							if (getUnscanned()>0) {								
								toScan();
							}
							else {
								finish();
							}
						}	
					}
					else
						popInvalid(code);					
				}
			}
		}
	}

	public synchronized boolean scanned() {
		
		boolean found = false;
		int idx=-1;
		int i=0, size=stops.size();
		// Stops at the first stop whose scan code equals _scancode, so if two stops share a code,
		// one scan marks only the first.
		while (idx<0 && i<size) {
			M4Stop ms = stops.get(i);
			if (ms.getScanCode() != null && ms.getScanCode().equals(_scancode)) {
				ms.scanned(scanMethod);
				MobilSend.StopEDS2(ms, "ScanMethod", scanMethod);
				idx=i;
			}
			i++;
		}
		if(idx>=0) {		  			  			
			
			// In the filtered view the list is rebuilt to drop the scanned row; otherwise only the
			// checkboxes are redrawn.
			if (!mShowCheckBox.isChecked())
				refreshList();
			else
				adp.notifyDataSetChanged();
			
	  		// The toast is skipped for the last row because the callers then finish.
	  		if (getUnscanned()>0){
	  			echoFound();
			}
	  		found=true;
		}
		else {
			popNotFound();
		}
		
		// Cleared so each path must set its method again before the next call.
		scanMethod=null;
		return found;
	}
	
	private synchronized int getUnscanned() {
		// Counts adapter rows rather than all stops: with the filter on, scanned rows are already
		// removed, so the result equals the row count; with no adapter it is 0.
		int all = adp != null ? adp.getCount() : 0;
		int unscan = all;
		
		for (int i = 0; i < all; i++) {
			if (getModel(i).isScanned()) {
				unscan--;
			}
		}
		
		return unscan;
	}	

	private synchronized void popNotFound() {						
		String title=label_stopscancode+" "+getString(R.string.stopscancode_notmatch);
		String msg=_scancode;
		VSpeech.ringspeak(this, title);
		AlertDialog.Builder ad=new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)		
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {										
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the scanner only when the failed code came from a barcode scan.
						if (curAction==19)
							toScan();	
					}
					
				});			
		ad.show();			
	}
	
	private synchronized void popKeyin(){
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.keyin_2edit, null);
		TextView tv=(TextView)dialogView.findViewById(R.id.ledit1);
		TextView et=(TextView)dialogView.findViewById(R.id.edit1);
			tv.setText(label_stopscancode);
			// Numeric input; every change is checked against the stops, so OK is enabled only on a
			// match.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.addTextChangedListener(new TextWatcher() {								
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
				}
				
				public void afterTextChanged(Editable et) {
					String codeVal = et.toString();
					boolean valid = isValidKeyinCode(codeVal);
					dialogOk.setEnabled(valid);
				}
			});
		tv=(TextView)dialogView.findViewById(R.id.ledit2);
		et=(TextView)dialogView.findViewById(R.id.edit2);	
			tv.setVisibility(View.GONE);
			et.setVisibility(View.GONE);
		
		AlertDialog.Builder ad=new AlertDialog.Builder(this)
				.setTitle(getString(R.string.scanon_keyin))
				.setView(dialogView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {										
					public void onClick(DialogInterface dialog, int which) {						
						// Marks the match as keyed in and reopens the dialog while rows remain,
						// otherwise closes.
						scanMethod="K";									
						scanned();
						if (getUnscanned()>0){
							popKeyin();
						}
						else
							finish();
					}
				});	
		AlertDialog dialog = ad.show();
		// getButton is called after show() because before that the button does not exist; it
		// starts disabled until valid text is entered.
		dialogOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);				
	}
	
	private synchronized void getTag(Intent intent){
		// Setting 55 keeps the error dialogs from opening the scanner; unlike the barcode path,
		// nothing reopens and the screen closes only when the last row is scanned.
		curAction=55;
		String code = nfc.getTag(intent);
		if(code!=null){
			if (isValidScancode(code)){
				scanMethod="S";
				if(scanned() && getUnscanned() == 0){
					finish();
				}
			}
			else
				popInvalid(code);
		}
	}

	private synchronized void scanAll() {
		if (adp!=null) {
			int cnt=adp.getCount();
			for (int i=0;i<cnt;i++) {
				M4Stop ms=getModel(i);
				// Every row is recorded with method "A".
				ms.scanned("A");
				MobilSend.StopEDS2(ms, "ScanMethod", "A");
			}
			adp.notifyDataSetChanged();
		}
	}
	
	// Accepts codes of the form "C|a|b" and stores them as "a-b"
	private synchronized boolean isValidScancode(String code) {
		boolean valid=true;		
		// Applies only when the isCardinalHealth flag is set and the code starts with 'C'; exactly
		// three parts are needed, e.g. "C|123|4" gives "123-4". Any other form returns false and
		// leaves _scancode unchanged.
		if (code!=null && code.trim().length()>0 && M4Flag.isCardinalHealth() && code.charAt(0)=='C'){
			String[] parts=M4Util.splitString(code, "|");
			if (parts!=null && parts.length==3) {
				_scancode=parts[1]+"-"+parts[2];
				return valid;
			}
		}
		valid=false;
		return valid;
	}
	
	private synchronized boolean isValidKeyinCode(String code){
		boolean valid=false;	
		// The typed code must equal the part before "-" of a stop's scan code, e.g. "123" matches
		// "123-4"; every stop is checked, so with several matches _scancode ends as the last one.
		if (code!=null && code.trim().length()>0 && M4Flag.isCardinalHealth()){
			int i=0, cnt=stops.size();
			while (i<cnt) {
				String scancode=stops.get(i).getScanCode();
				String[] parts=M4Util.splitString(scancode, "-");
				if(parts!=null && parts.length==2 && parts[0].equals(code)){
					_scancode=scancode;
					valid=true;
				}
				i++;
			}
		}
		return valid;
	}
	
	private synchronized void echoFound() {
		String msg=getString(R.string.scanon_found);
		// The scan-code label fills the placeholder of the found message.
		msg = String.format(msg,this.label_stopscancode);
		Toast.makeText(ScanStopList.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private synchronized void popInvalid(String msg) {			
		String title= getString(R.string.scanon_incorrect);
		title=String.format(title, label_stopscancode);
		VSpeech.ringspeak(this, title);
		AlertDialog.Builder ad=new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)		
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {										
					public void onClick(DialogInterface dialog, int which) {
						if (curAction==19)
							toScan();	
					}
				});			
		ad.show();			
	}

	private synchronized M4Stop getModel(int position) {
		// Positions refer to the current adapter, which may be the filtered list.
		return adp.getItem(position);
	}

	/**
	 * Each row shows the ticket, string data 9 and a checkbox bound to the scanned state.
	 */
	public class RowAdapter extends ArrayAdapter<M4Stop> {	
		
		public RowAdapter(ArrayList<M4Stop> items){
			super(ScanStopList.this, R.layout.scanstop_row,items);
		}
		
		public View getView(int position, View convertView,	ViewGroup parent) {		
			ItemRowHolder holder;
			
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.scanstop_row, parent, false);
				holder=new ItemRowHolder(convertView);
				convertView.setTag(holder);
			} 
			else{
				holder=(ItemRowHolder)convertView.getTag();
			}

			// Records the position for the checkbox's click handler.
			holder.mcheckbox.setTag(position);
			M4Stop stop=getModel(position);		
			holder.mItemNo.setText(stop.ticket);
			holder.mDescription.setText(stop.getStringData(9));
			holder.mcheckbox.setChecked(stop.isScanned());  
						
			return convertView;
		}
	}
	
	public final class ItemRowHolder {
		public TextView mItemNo;
		public TextView mDescription;
		public CheckBox mcheckbox;

		public ItemRowHolder(View rowView){
			mItemNo=(TextView)rowView.findViewById(R.id.item_no);
			mDescription=(TextView)rowView.findViewById(R.id.item_desc);
			mcheckbox=(CheckBox)rowView.findViewById(R.id.checkBox1);
			mcheckbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// the checkbox only mirrors the scanned state and cannot be toggled by hand
					CheckBox temChk = (CheckBox) v;
					// Reads the position set in getView and restores the model's state, undoing
					// the user's click.
					int tag = (Integer) v.getTag();
					temChk.setChecked(getModel(tag).isScanned());
				}
			});
		}
	}

}
