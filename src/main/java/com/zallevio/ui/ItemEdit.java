/*
 * Lets the user add a new item to the current stop (command 21) or change the current item
 * (command 20), reading and writing the shared state held in VItem and VStop. onCreate takes the
 * current item, the template and the permission flags, then initView sets labels and visibility
 * (initFieldLabel), loads values (initFieldValue) and locks fields (initEdit), and finally the
 * icon grid of commands is built. The modify/add icon runs validate, which calls
 * validateFieldValue and then the duplicate and check-method tests, then confirmAction, which
 * either opens the form editor first or calls doItemAction. doItemAction builds the item array in
 * getFieldValue, adds or replaces the item, sends it through MobilSend and finishes. Picture,
 * barcode and form results come back through onActivityResult under the same numeric command ids.
 * On back, hasModified compares the widgets with the s* values captured at load to decide whether
 * to ask before leaving.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemDescription;
import com.zallevio.model.M4RetCode;

import java.util.ArrayList;
import java.util.Vector;

public class ItemEdit extends Activity
{
	/**
	 * Result codes of validateFieldValue. INPUT_ERR_MINLENGTH means a dialog has already been
	 * shown. INPUT_ERR_NULL means errFieldLabels holds the empty required fields.
	 */
	static final int INPUT_OK = 0;
	static final int INPUT_ERR_NULL = 1;
	static final int INPUT_ERR_MINLENGTH = 2;
	
	TextView lStatus, lCode, lDesc, lInstr, lCity, lHazmat, lState, lQty, lPieces, lWeight, lVolume, lUnit, lUnitType, lSpecsvc, lZip;
	AutoCompleteTextView mDesc, mCity;
	TextView mCode, mInstr, mQty, mPieces, mWeight, mVolume, mUnit, mSpecsvc, mZip, mState;
	Spinner mZipType, mStatus;
	Spinner mUnitType;
	CheckBox mHazmat;
	String lUnitTypes[];
	/**
	 * iZipType 0 selects a numeric zip of at most 5 digits. Any other position selects up to 7
	 * letters, digits or spaces.
	 */
	int iUnitType=0, iZipType=0, iStatus=0;
	VLabel vCode;
	/**
	 * The s* strings first hold the values loaded into the widgets, which hasModified compares
	 * against. getFieldValue, validateFieldValue and the code watcher overwrite several of them
	 * with the current widget text.
	 */
	String sItem, sCode, sDesc, sInstr, sPieces, sQty, sWeight, sVolume, sUnit, sUnitType, sCity, sState, sZip, sSpecsvc, sHazmat;
	/**
	 * curItem may be null when adding. template, when set, supplies the default values for a new
	 * item in clearFieldValue and initFieldLabel.
	 */
	M4Item curItem, template;
	M4Form form;
	M4ItemDescription itemdesc;
	/**
	 * A three-digit line number when adding, or the item's stored line number when modifying; set
	 * by getLineno.
	 */
	String lineno;
	
	String sSuffix;
	/**
	 * itemModified is only set by an accepted barcode scan. itemScanned makes doItemAction mark
	 * the saved item as scanned.
	 */
	boolean itemModified = false, itemScanned = false;
	boolean isOkToModify, isFieldRequired, toShowCityState, hasForm, hasEditedForm, toEditForm;
	
	/**
	 * Labels of the required fields found empty by validateFieldValue; popInputError joins them
	 * into its message.
	 */
	Vector<String> errFieldLabels;
	boolean isHazmat = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemedit);
		// Publishes this screen as the current activity through the shared VStop field.
		VStop.curActivity = this;
		
		errFieldLabels = new Vector<String>();
		itemdesc = new M4ItemDescription();
		
		curItem = VItem.curItem;
		// These flags, curItem, template and toShowCityState must be set before initView, because
		// initFieldLabel, clearFieldValue and initEdit read them. hasForm also reads curItem and
		// fills the form field.
		isOkToModify = isOkToModify();
		isFieldRequired = (M4Flag.getValidationMethod() == 5);
		hasForm = hasForm();
		template = VItem.templateItem;
		toShowCityState = VItem.toShowField(10);
		initView(VItem.ItemCmd);
		
		ImageView mHelp = (ImageView) this.findViewById(R.id.help);
		mHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
			}
		});
        HelpDialog.showLogo(this,mHelp); 			        
        

		// Parallel arrays indexed together. Each id is also the request code given to
		// startActivityForResult and handled in onActivityResult.
		final int cmdIds[] = {28, 17, 19, 25, 20};
        final String cmdNames[] = {getString(R.string.act_messages), getString(R.string.act_picture), getString(R.string.act_scanbarcode), getString(R.string.item_services), getString(R.string.itemcmd_modify)};
        final int cmdIcons[] = {R.drawable.m4mail, R.drawable.m4camera, R.drawable.m4barcode, R.drawable.m4form, R.drawable.m4moditem};
        boolean cmdEnabled[] = {true, true, true, true, true};
        
        // Taking a picture is disabled while adding, because there is no stored item yet to flag
        // with setPhoto.
        cmdEnabled[1] = (VItem.ItemCmd != 21) ? true : false;
        cmdEnabled[2] = isOkToModify;
        cmdEnabled[3] = hasForm && isOkToModify;
        cmdEnabled[4] = isOkToModify;
        // the last command (modify/add) has no activity class
        final Class cmds[] = {SelectMessages.class, TakePicture.class, TakeBarcode.class, Forms.class, null};
        final ArrayList<ImageIconModel>models = new ArrayList<ImageIconModel>();
        boolean toAdd;
        
        // The last entry is relabelled "add" for command 21, and the form entry (id 25) is left
        // out entirely when there is no form. The column count therefore follows the icons
        // actually shown, for example 4 without a form.
        for (int ii = 0; ii<cmdNames.length; ii++) {
        	toAdd = true;
        	String cmdName = cmdNames[ii];
            if (ii == (cmdNames.length - 1) && VItem.ItemCmd == 21) {
            	cmdName = getString(R.string.itemcmd_add);
            }
            if (cmdIds[ii] == 25) {
            	toAdd = hasForm;
            }
            if (toAdd) {
            	models.add(new ImageIconModel(cmdIds[ii], cmdName, cmdIcons[ii], cmds[ii], cmdEnabled[ii]));
            }

        }
        
        GridView grid = (GridView) findViewById(R.id.icon_activity);        
        grid.setNumColumns(models.size());
        grid.setAdapter(new ImageIconAdapter(this, models){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View rowView = convertView;
                ImageIconHolder tag;
                if (rowView == null) {
                	rowView = ItemEdit.this.getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                	tag = new ImageIconHolder(rowView);
                	rowView.setTag(tag);
                	// The adapter position is stored on the icon so the shared click listener can
                	// look up its model.
                	tag.mIcon.setTag(Integer.valueOf(position));
                	tag.mIcon.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							
							ImageIconModel model = getItem(pos);
							// Id 20 runs validation, 28 opens the message picker and 25 opens the
							// form editor. Every other id (17 picture, 19 barcode) starts its
							// activity with reftype 2, and its result returns under the same id.
							switch(model.id) {
								case 20: validate();
									break;
								case 21: validate();
									break;
								case 28: 
									new SelectMessages(v.getContext());
									break;
								case 25: 
									toEditForm();
									break;
								default: 
									Intent data=new Intent(v.getContext(), model.cmd);
									data.putExtra("reftype", 2);
									startActivityForResult(data, model.id);
									break;
							}
						}});
                } else {
                	tag = (ImageIconHolder) rowView.getTag();
                }
                
                ImageIconModel model = getItem(position);
                tag.mTxt.setText(model.txt);
                tag.mIcon.setBackgroundResource(model.icon);
                // Disabled icons get no clicks, so commands turned off in cmdEnabled cannot run.
                tag.mTxt.setEnabled(model.enabled);
                tag.mIcon.setEnabled(model.enabled);
                
                return rowView;
        	}});
        
      } //end onCreate
    
    
	private void doItemAction() 
	{	

		// getFieldValue must run first: it refreshes sCity, sState and sZip, which are read
		// further down.
		itemModified = false;
		String itemData[] = getFieldValue();
		if (VItem.ItemCmd == 21) {
			// A new item is created on the current stop with status OK and becomes the current
			// item, and the list is marked for re-sorting. A modify replaces the data of the
			// existing item in place.
			M4Item item = M4Item.AddItem(VItem.curItemStop, itemData);
			item.setStatus(M4RetCode.RCT_ICODE_OK);
			VItem.curItem = item;
			VItem.toSortList = true;
		}
		else if (VItem.ItemCmd == 20) {
			VItem.curItem.replace(itemData);	
			VItem.toSortList = false;
		}
		VItem.curItem.checked();
		if (itemScanned) {
			VItem.curItem.setScanned();
		}
		// Attaches the form found by hasForm or returned from the form editor, so it travels with
		// the item.
		if (form != null) {
			VItem.curItem.form = form;
		}
		if (toShowCityState) {
			VItem.curItem.setDestination(sCity, sState, sZip);
		}
		// The item is sent for the same command it was built for, and clearDone is called on it
		// after sending.
		if (VItem.ItemCmd == 21) {
			MobilSend.AddItem(VItem.curItem);	
			VItem.curItem.clearDone();
		}
		else if (VItem.ItemCmd == 20) {
			MobilSend.ModifyItem(VItem.curItem);
			VItem.curItem.clearDone();
		}

		finish();
		
	}	

	/**
	 * Reads every widget into the s* fields and returns the 16-entry item array used by add and
	 * replace. Numeric fields pass through toFloatString, so a blank or unreadable entry becomes
	 * "0.0".
	 */
	private String[] getFieldValue()
	{
		sDesc = mDesc.getText().toString();
		sInstr =  mInstr.getText().toString();
		sUnit = toFloatString(mUnit.getText().toString());			
		sPieces = toFloatString(mPieces.getText().toString());	
		sQty = toFloatString(mQty.getText().toString());	
		sWeight = toFloatString(mWeight.getText().toString());	
		sCity = mCity.getText().toString();				
		sState = mState.getText().toString();				
		sZip = mZip.getText().toString();				
		sVolume = toFloatString(mVolume.getText().toString());
		sSpecsvc = mSpecsvc.getText().toString();
		isHazmat = mHazmat.isChecked();
		
		String itemType = VItem.curItemStop.getStringData(23);
		String sLoc = VStop.curRouteName.routeLoc;
		// In Rosenau mode the typed description and city are kept in the user dictionary, and the
		// description is used as typed. Otherwise the stored description is composed from route
		// location, zip, units, special service and hazmat.
		if (M4Flag.isRosenau()) {
			VUserDictionary.add(this, sDesc);
			VUserDictionary.add(this, sCity);
			itemdesc.set(sDesc);
		}
		else {
			itemdesc.set(sLoc, sZip, sUnit, sSpecsvc, isHazmat);
		}
		
		// With no current item the priority defaults to "1"; otherwise it is derived from the
		// item's status.
		String svcStatus = "1";
		if (curItem != null) {
			svcStatus = M4RetCode.getPriority(curItem.getStatus());
		}
		String arrItemData[] = null;	
		// Positions match the getters used elsewhere: 2 line number, 3 code, 4 description, 5
		// instructions, 6 quantity, 8 pieces, 9 weight, 10 volume, 11 units, 13 unit type.
		arrItemData = new String[] { "0", VItem.curItemStop.serialno, lineno, sCode, itemdesc.desc, sInstr, sQty, "", sPieces, sWeight, sVolume, sUnit, itemType, sUnitType, "0.0", svcStatus};
		return arrItemData;
	}
	
	private void initView(int itemcmd)
	{		
		mCode = (TextView) findViewById(R.id.item_code_value);
		mDesc = (AutoCompleteTextView) findViewById(R.id.item_desc_value);
		mPieces = (TextView) findViewById(R.id.item_pieces_value);
		lQty = (TextView) findViewById(R.id.item_qty);
		mQty = (TextView) findViewById(R.id.item_qty_value);
		mWeight = (TextView) findViewById(R.id.item_weight_value);
		mVolume = (TextView) findViewById(R.id.item_volume_value);
		mUnit = (TextView) findViewById(R.id.item_unit_value);
		mUnitType = (Spinner) findViewById(R.id.item_unittype_value);
		mSpecsvc = (TextView) findViewById(R.id.item_specsvc_value);
		lInstr =(TextView) findViewById(R.id.item_instr);
		mInstr =(TextView) findViewById(R.id.item_instr_value);
		lHazmat =(TextView) findViewById(R.id.item_hazmat);
		mHazmat =(CheckBox) findViewById(R.id.item_hazmat_value);
		lCity = (TextView) findViewById(R.id.item_city);
		mCity = (AutoCompleteTextView) findViewById(R.id.item_city_value);
		lState = (TextView) findViewById(R.id.item_state);
		mState = (TextView) findViewById(R.id.item_state_value);
		mZip = (TextView) findViewById(R.id.item_zip_value);
		mZipType = (Spinner) findViewById(R.id.item_ziptype_value);
		mStatus = (Spinner) findViewById(R.id.Spinner01);
		
		// Labels and visibility are set before values are loaded. initFieldLabel also sets sDesc
		// for a modify, and initFieldValue then reads its length.
		initFieldLabel(itemcmd);
		TextView mTitle = (TextView) findViewById(R.id.item_title);
		if (M4Flag.isRosenau()) {
			VUserDictionary.enable(mDesc,null);
			VUserDictionary.enable(mCity,null);
		}
		
		// The code is numeric by default. A defined code label with mask 'R' allows text, and a
		// positive max caps its length.
		mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		vCode = new VLabel("item", "code");
		if (vCode.isDefined) {
			if (vCode.mask == 'R') {
				mCode.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			if (vCode.max > 0) {
				 InputFilter.LengthFilter lenFilter= new InputFilter.LengthFilter(vCode.max);
			     InputFilter[] filters = {lenFilter};
			     mCode.setFilters(filters);			
			}
		}
		
		// Relabels pieces as bills whenever the code is a volume pickup. The before-change
		// callback tests the previous sCode; afterTextChanged stores the new text in sCode, so
		// scans and loaded values update it too.
		mCode.addTextChangedListener(new TextWatcher() 
		{
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,int count) 
		    {
		        
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start,int count, int after) 
		    {
		        if (M4Item.isVolumePickup(sCode))
		        {
		            lPieces.setText(getString(R.string.item_bills));
		        }
		        else
		        {
		            String label = VLabel.getLabel("item", "pieces");
		            if(label!=null)
		                lPieces.setText(label);
		            else
		                lPieces.setText(getString(R.string.item_pieces));
		        }
		    }

		    @Override
		    public void afterTextChanged(Editable s) 
		    {
		        sCode = s.toString();
		        if (M4Item.isVolumePickup(sCode))
		        {
		            lPieces.setText(getString(R.string.item_bills));
		        }
		        else
		        {
		            String label = VLabel.getLabel("item", "pieces");
		            if(label!=null)
		                lPieces.setText(label);
		            else
		                lPieces.setText(getString(R.string.item_pieces));
		        }         
		    }

		});
		
		mSpecsvc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		InputFilter [] specfilters = {UIUtility.SysAlphaNumeric};
		mSpecsvc.setFilters(specfilters);	
		
		String lZipTypes[] = getResources().getStringArray(R.array.item_ziptypes);
		ArrayAdapter<String> zipadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lZipTypes);
		zipadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZipType.setAdapter(zipadapter);
		// Changing the zip type clears the zip, so a zip of one format is not left under the
		// other's filters. When the selection equals iZipType, as for the position set during
		// loading, the zip is kept.
		mZipType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> spinner, View arg1, int selected, long id) 
			{
				if (selected != iZipType){
					mZip.setText("");
				}
				iZipType = selected;

				if (iZipType == 0){
					mZip.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter.LengthFilter lenFilter = new InputFilter.LengthFilter(5);
					InputFilter [] inFilters = {lenFilter};
					mZip.setFilters(inFilters);
					
					// The special-service limit also depends on zip type: 10 characters for type
					// 0, 9 otherwise.
					lenFilter = new InputFilter.LengthFilter(10);
					InputFilter [] filters = {UIUtility.SysAlphaNumeric, lenFilter};
					mSpecsvc.setFilters(filters);
				}
				else{
					mZip.setInputType(InputType.TYPE_CLASS_TEXT);
					InputFilter.LengthFilter lenFilter = new InputFilter.LengthFilter(7);
					InputFilter [] inFilters = {lenFilter, UIUtility.LetterDigitSpace};
					mZip.setFilters(inFilters);
					lenFilter = new InputFilter.LengthFilter(9);
					InputFilter [] filters = {UIUtility.SysAlphaNumeric, lenFilter};
					mSpecsvc.setFilters(filters);
					
					// Filters only act on new edits, so text already longer than 9 is cut by hand.
					// For example "ABCDEFGHIJ" becomes "ABCDEFGHI".
					String svc = mSpecsvc.getText().toString();
					if (svc != null && svc.length() > 9) {
						mSpecsvc.setText(svc.substring(0, 9));
					}
				}				
			}
			public void onNothingSelected(AdapterView<?> arg0) 
			{				
			}
		});
		
		lUnitTypes = getResources().getStringArray(R.array.item_unittypes);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lUnitTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mUnitType.setAdapter(adapter);
		mUnitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> spinner, View arg1, int selected, long id) 
			{
				iUnitType = selected;
				// sUnitType stores the display text of the chosen entry, which getFieldValue puts
				// at position 13 of the item array.
				sUnitType = lUnitTypes[selected];
			}
			public void onNothingSelected(AdapterView<?> arg0) 
			{				
			}
		});
		
		// The display texts come from VRetCode.ItemRetCodeText, and the list position is found by
		// searching M4RetCode.ItemRetCodes for the item's status code, so the two lists are read
		// as running in step.
		ArrayAdapter<String> itemcodesAdapter = new ArrayAdapter<String>(this,
												android.R.layout.simple_spinner_item, VRetCode.ItemRetCodeText);
		itemcodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStatus.setAdapter(itemcodesAdapter);	
		if (curItem != null) {
			iStatus = M4RetCode.ItemRetCodes.indexOf(Integer.valueOf(curItem.getStatus()));
		}
		mStatus.setSelection(iStatus);
		
		// A status change applies to curItem at once, before any save. Here iStatus receives the
		// code value from ItemRetCodes, not the list position.
		if (isOkToModifyStatus()) {
			mStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> spinner, View arg1, int selected, long id) 
				{
					 iStatus = M4RetCode.ItemRetCodes.elementAt(selected).intValue();
					 if (curItem != null) {
						 curItem.setStatus(iStatus);
						 curItem.checked();
					 }
				}
				public void onNothingSelected(AdapterView<?> arg0) 
				{				
				}
			});
		}		
		else {
			mStatus.setEnabled(false);
		}
		
		// Must run before the title is built, since the title ends with the line number.
		getLineno();	
		getString(R.string.item_itemno);
		sItem = getString(R.string.item_viewitem);

		String newLabel = VLabel.getLabel("item", "item");
		if (newLabel != null)
			sItem = newLabel;
		
		if (itemcmd == 21)
			mTitle.setText(getString(R.string.itemcmd_add) + " " + VItem.curItemStop.ticket + "-" + lineno);
		else if (itemcmd == 20)
			mTitle.setText(getString(R.string.itemcmd_modify) + " " + VItem.curItemStop.ticket + "-" + lineno);
		// Values are loaded after labels and listeners exist. initEdit runs last so locking
		// applies to the filled widgets.
		initFieldValue(VItem.ItemCmd);
		initEdit();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled or failed results are ignored, including a form editor that was backed out of.
		if (resultCode != RESULT_OK) return;
		switch (requestCode)
		{
			case 17:
				if (data != null){
					String filePath = data.getStringExtra("filepath");
					String comments = data.getStringExtra("comments");
					// The picture is stored through VMedia, and the current item is flagged as
					// having a photo.
					VMedia.saveMedia(filePath, comments);
					VItem.curItem.setPhoto();
				}
				break;
			case 19:
				if (data != null)
				{
					String code = data.getStringExtra("contents");
					if (code != null){
						// A scanned code is used only if its length fits the code limits. setText
						// also fires the code watcher, and the item counts as modified and
						// scanned. A rejected code shows a dialog that offers to scan again.
						if (isValidScancode(code)){
							mCode.setText(code);
							itemModified = true;
							itemScanned = true;
							if (curItem != null) {
								curItem.setScanned();
							}
						}
						else {
							popErrorScancode(code);
						}
					}
				}
				break;
			case 25:
					// The edited form is read back from the shared SelectForm field. If
					// confirmAction sent the user to the form before saving, the save continues
					// here.
					form = SelectForm.curForm;
					hasEditedForm = true;
					if (toEditForm) {
						doItemAction();
					}
		}
	}
	
	@Override
	public void onBackPressed() {
		// When edits are allowed, the item is marked checked even if the user leaves without
		// saving.
		if (isOkToModify && curItem != null) {
			curItem.checked();
		}
		// Unsaved changes need a yes in the dialog before the screen closes; no keeps the screen
		// open.
		if (hasModified()) {		
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.itemcmd_exit))
				.setMessage(getString(R.string.itemcmd_confirm_exit))
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}						
				}).setNegativeButton(R.string.btn_no, null).show();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Sets each label from VLabel overrides or string resources, and hides field pairs that are
	 * off for this mode. Pieces and weight both follow field 3; quantity and instructions appear
	 * only in Rosenau mode.
	 */
	private void initFieldLabel(int cmd)
	{
		String label;
		lCode = (TextView) findViewById(R.id.item_code);
		
		label = VLabel.getLabel("item", "code");
		if (label != null)
			lCode.setText(label);
		lDesc = (TextView) findViewById(R.id.item_desc);
		// When modifying outside Rosenau mode, the description pair is hidden if the stored text
		// is empty or blank. When adding, it shows only with a template or in Rosenau mode.
		if (cmd == 20){
			sDesc = VItem.curItem.getStringData(5);
			if (!M4Flag.isRosenau() && (sDesc == null || sDesc.trim().length() <= 0)) {
				lDesc.setVisibility(View.GONE);
				mDesc.setVisibility(View.GONE);
			}
			else {
				label = getString(R.string.item_desc);
				String newLabel = VLabel.getLabel("item", "description");
				if (newLabel != null) {
					label = newLabel;
				}
				lDesc.setText(label);
				mDesc.setText(sDesc);
			}
			
		}
		else if (template != null){
			sDesc = template.getStringData(4);
			
			label = getString(R.string.item_desc);
			String newLabel = VLabel.getLabel("item", "description");
			if (newLabel != null) {
				label = newLabel;
			}
			lDesc.setText(label);
			mDesc.setText(sDesc);
		}
		else if (!M4Flag.isRosenau()) {
			lDesc.setVisibility(View.GONE);
			mDesc.setVisibility(View.GONE);
		}
		lInstr = (TextView) findViewById(R.id.item_instr);
		if (M4Flag.isRosenau()) {
			if (VItem.toShowField(7)) {
				if (template != null) {
					sInstr = template.getStringData(5);
				}
				label = getString(R.string.item_instr);
				String newLabel = VLabel.getLabel("item", "instructions");
				if (newLabel != null)
					label = newLabel;
				lInstr.setText(label);
				mInstr.setText(sInstr);
			}
			else{
				lInstr.setVisibility(View.GONE);
				mInstr.setVisibility(View.GONE);
			}
		}else{
			lInstr.setVisibility(View.GONE);
			mInstr.setVisibility(View.GONE);
		}

			
		
		lPieces = (TextView) findViewById(R.id.item_pieces);
		if (VItem.toShowField(3)) {
			
			label = getString(R.string.item_pieces);
			String newLabel = VLabel.getLabel("item", "pieces");
			if (newLabel != null)
				label = newLabel;
			lPieces.setText(label);
		}
		else
		{
			lPieces.setVisibility(View.GONE);
			mPieces.setVisibility(View.GONE);
		}
		
		lQty = (TextView) findViewById(R.id.item_qty);
		if (M4Flag.isRosenau() && VItem.toShowField(0)) {
			label = getString(R.string.item_qtyordered);
			String newLabel = VLabel.getLabel("item", "ordered");
			if (newLabel != null) {
				label = newLabel;
			}
			lQty.setText(label);
		}
		else {
			lQty.setVisibility(View.GONE);
			mQty.setVisibility(View.GONE);
		}
		
		// City and state show only when field 10 is enabled; the city, state and zip values are
		// saved on the item only in that case.
		if (!toShowCityState) {
			lCity.setVisibility(View.GONE);
			mCity.setVisibility(View.GONE);
			lState.setVisibility(View.GONE);
			mState.setVisibility(View.GONE);
		}


		lZip = (TextView) findViewById(R.id.item_zip);
		mZipType = (Spinner) findViewById(R.id.item_ziptype_value);
	
		lWeight = (TextView) findViewById(R.id.item_weight);
		if (VItem.toShowField(3)) {
			
			label = VLabel.getLabel("item", "weight");
			if (label != null)
				lWeight.setText(label);
		}
		else
		{
			lWeight.setVisibility(View.GONE);
			mWeight.setVisibility(View.GONE);
		}
		
		lStatus = (TextView) findViewById(R.id.item_status);
		// A new item has no status to show, so the status pair is hidden when adding.
		if (VItem.ItemCmd == 21) {
			lStatus.setVisibility(View.GONE);
			mStatus.setVisibility(View.GONE);
		}
		
		lVolume = (TextView) findViewById(R.id.item_volume);
		if (VItem.toShowField(5))
		{
			label = VLabel.getLabel("item", "cube");
			if (label != null)
				lVolume.setText(label);
		}
		else
		{
			lVolume.setVisibility(View.GONE);
			mVolume.setVisibility(View.GONE);
		}
		

		lUnit = (TextView) findViewById(R.id.item_unit);
		if (VItem.toShowField(6)) {
			label = VLabel.getLabel("item", "units");
			if (label != null)
				lUnit.setText(label);
		}
		else
		{
			lUnit.setVisibility(View.GONE);
			mUnit.setVisibility(View.GONE);
		}
				
		lUnitType = (TextView) findViewById(R.id.item_unittype);
		if (VItem.toShowField(8))
		{
			label = getString(R.string.item_unittype);
			String newLabel = VLabel.getLabel("item", "unittype");
			if (newLabel != null)
				label = newLabel;
			lUnitType.setText(label);
		}
		else
		{
			lUnitType.setVisibility(View.GONE);
			mUnitType.setVisibility(View.GONE);
		}

		lSpecsvc = (TextView) findViewById(R.id.item_specsvc);
		// Rosenau mode hides special service and hazmat. Otherwise the special-service label takes
		// the "instructions" override.
		if (M4Flag.isRosenau()) {
			lSpecsvc.setVisibility(View.GONE);
			mSpecsvc.setVisibility(View.GONE);
			lHazmat.setVisibility(View.GONE);
			mHazmat.setVisibility(View.GONE);
		}
		else {
			label = VLabel.getLabel("item", "instructions");
			if (label != null)
				lSpecsvc.setText(label);
		}

	}
	
	/**
	 * Resets every field for a new item, then fills defaults from the template. Destination values
	 * are copied only when the template has extra data. Rosenau mode starts with the alphanumeric
	 * zip type.
	 */
	private void clearFieldValue() {
		sCode = "";
		sDesc = "";
		sInstr = "";
		sPieces ="";
		sQty ="";
		sWeight ="";
		sVolume ="";
		sUnit ="";
		iUnitType = 0;
		sUnitType ="";
		sSpecsvc ="";
		sCity ="";
		sState ="";
		sZip ="";
		iZipType = 0;
		isHazmat = false;
		iStatus = 0;
		if (template != null) {
			sPieces = template.getValue(8);
			sQty = template.getValue(6);
			sDesc = template.getStringData(4);
			sInstr = template.getStringData(5).trim();
			sWeight = template.getValue(9);
			sVolume = template.getValue(10);
			sUnit = template.getValue(11);
			iUnitType = 0;
			if (template.itemExtraData != null) {
				String [] dest = template.getDestination();
				sCity = dest[0];
				sState = dest[1];
				sZip = dest[2];
			}		
		}
		
		if (M4Flag.isRosenau()) {
			iZipType = 1;
		}
		
		mCode.setText(sCode);
		mDesc.setText(sDesc);
		mInstr.setText(sInstr);
		mPieces.setText(sPieces);
		mQty.setText(sQty);
		mWeight.setText(sWeight);
		mVolume.setText(sVolume);
		mUnit.setText(sUnit);
		mUnitType.setSelection(iUnitType);
		mSpecsvc.setText(sSpecsvc);
		mCity.setText(sCity);
		mState.setText(sState);
		mZip.setText(sZip);
		mZipType.setSelection(iZipType);
		mHazmat.setChecked(isHazmat);
		mStatus.setSelection(iStatus);
	}
		
	/**
	 * Loads the current item for a modify. Adding goes through clearFieldValue instead.
	 */
	private void initFieldValue(int itemcmd)
	{
		
		if (VItem.ItemCmd == 21) {
			clearFieldValue();
		}
		else if (VItem.ItemCmd == 20) {
			if (sDesc.length() == 0) {
				sDesc = VItem.curItem.getStringData(4);
			}
			sCode = VItem.curItem.getStringData(3);
			sInstr = VItem.curItem.getStringData(5);
			sPieces = VItem.curItem.getValue(8);
			sQty = VItem.curItem.getValue(6);
			sWeight = VItem.curItem.getValue(9);
			sVolume = VItem.curItem.getValue(10);
			sUnit= VItem.curItem.getValue(11);
			sUnitType = VItem.curItem.getStringData(13);
			iUnitType = 0;
			// A stored unit type containing "L" selects the second spinner entry; anything else
			// selects the first.
			if (sUnitType!=null && (sUnitType.indexOf("L")) >= 0)
			{
				iUnitType  = 1;
			}
			
			// Rosenau items supply description and destination directly. Otherwise zip, special
			// service and hazmat are parsed out of the stored description.
			if (M4Flag.isRosenau()) {
				itemdesc.init(VItem.curItem);
				sDesc = itemdesc.displayDesc;
				String [] dest = VItem.curItem.getDestination();
				sCity = dest[0];
				sState = dest[1];
				sZip = dest[2];	
				sSpecsvc = "";
			}
			else {
				itemdesc.init(VItem.curItem.getStringData(4));
				sZip = itemdesc.zip;
				sSpecsvc = itemdesc.specsvc;
			}
			
			// A zip longer than 5 characters selects the alphanumeric type. For example "K1A 0B1"
			// (7) gives 1, and "12345" gives 0.
			iZipType = 0;
			if (sZip != null && sZip.length() > 5){
				iZipType  = 1;
			}		

			isHazmat = itemdesc.isHazmat;
						
			mCode.setText(sCode);
			mDesc.setText(sDesc);
			mInstr.setText(sInstr);
			mPieces.setText(sPieces);
			mQty.setText(sQty);
			mWeight.setText(sWeight);
			mVolume.setText(sVolume);
			mUnit.setText(sUnit);
			mUnitType.setSelection(iUnitType);
			mZipType.setSelection(iZipType);
			mCity.setText(sCity);
			mState.setText(sState);
			mZip.setText(sZip);
			mSpecsvc.setText(sSpecsvc);
			mHazmat.setChecked(isHazmat);
			
			iStatus = 0;
			if (curItem != null) {
				iStatus = M4RetCode.ItemRetCodes.indexOf(Integer.valueOf(curItem.getStatus()));
			}
		}
	}

	/**
	 * Adding numbers the new line as the item count plus one, zero-padded to three digits: 4
	 * existing items give "005", and a null list gives "001". Modifying keeps the stored number at
	 * index 2.
	 */
	private void getLineno() {
		if (VItem.ItemCmd == 21) {
			int numItems = 0;
			if (VItem.curItemStop.getItems() != null) {
				numItems = VItem.curItemStop.getItems().size();
			}
			numItems += 1;
			lineno = String.format("%03d", numItems);
		}
		else if (VItem.ItemCmd == 20) {
			lineno = VItem.curItem.getStringData(2);
		}
	}
	
	/**
	 * Checks run in order and stop at the first length error, which shows its own dialog. Empty
	 * required fields are only collected, so all of them can be reported in one message.
	 */
	private int validateFieldValue()
	{
		int retcd = INPUT_OK;
		errFieldLabels.clear();
		
		sCode = mCode.getText().toString();
		// The length test comes first, so with a positive minimum an empty code gives a length
		// error rather than a missing-field entry. For example, with min 3 the code "12" reports
		// "Minimum 3 characters".
		if (vCode != null && sCode.length() < vCode.min) {
			popMinLengthError(lCode.getText().toString(), vCode.min);
			retcd = INPUT_ERR_MINLENGTH;
		}
		else if (sCode == null || sCode.length() == 0){
			errFieldLabels.add(lCode.getText().toString());
		}
		
		
		if (retcd == INPUT_OK) {
			sPieces = toFloatString(mPieces.getText().toString());
			// Pieces are required for volume-pickup codes or under validation method 5. The raw
			// widget text is tested, not the converted "0.0".
			if ((M4Item.isVolumePickup(sCode) || isFieldRequired) && mPieces.getText().length() == 0) {
				errFieldLabels.add(lPieces.getText().toString());
			}
		}
			

		if (retcd == INPUT_OK) {
			sWeight = toFloatString(mWeight.getText().toString());
			if (isFieldRequired && mWeight.getText().length() == 0) {
				errFieldLabels.add(lWeight.getText().toString());
			}
		}
	
		if (retcd == INPUT_OK) {
			int min;
			sZip = mZip.getText().toString();
			int checkMethod = M4Flag.getValidationMethod();
			// The minimum is 5 characters for the numeric type and 6 otherwise, counted without
			// spaces. For example "K1A 0B" has 5 such characters and fails. An empty zip is
			// missing only under check methods 2, 3 or 5.
			if (iZipType == 0){
				min = 5;
			}
			else{
				min = 6; 
			}
			if (sZip != null && sZip.length() != 0 && sZip.replaceAll(" ", "").length() < min) {
				popMinLengthError(lZip.getText().toString(), min);
				retcd = INPUT_ERR_MINLENGTH;
			}
			else if ((checkMethod==2 || checkMethod==3 || checkMethod==5) && (sZip==null || sZip.length()==0)){
				errFieldLabels.add(lZip.getText().toString());
			}
		}
		
		if (retcd == INPUT_OK) {
			sUnit = toFloatString(mUnit.getText().toString());
			if (isFieldRequired && mUnit.getText().length() == 0) {
				errFieldLabels.add(lUnit.getText().toString());
			}
		}
		
		// General mandatory field check
		if (retcd == INPUT_OK && errFieldLabels.size() > 0)
		{
			retcd = INPUT_ERR_NULL;
		}
		
		return retcd;
	}
	
	private void validate()
	{		

		int retcd = validateFieldValue();
		String checkData[] = {sCode, sWeight, sZip};			// data passed to the check-method validation
		
		switch(retcd) {
			case INPUT_OK:
				// Volume pickups may repeat a code, but other codes must not already be on the
				// stop apart from curItem. Then code, weight and zip must pass the check method.
				if (!M4Item.isVolumePickup(sCode) && VStop.curStop.stop.existItem(curItem, sCode)) {
					popDupCodeError(lCode.getText().toString());
				}
				else if (M4Item.validateCheckMethod(checkData)) {
					confirmAction();
				}
				else {
					popValidateMethodError(lCode.getText().toString());
				}
				break;
			// INPUT_ERR_MINLENGTH needs no action here because its dialog is already up.
			case INPUT_ERR_NULL:
				popInputError();
				break;
		}
	}
	
	/**
	 * Uses request code 19, so a retried scan returns through the same path as the icon.
	 */
	private void toScan()
	{
		Intent data=new Intent(this, TakeBarcode.class);
		data.putExtra("reftype", 2);
		startActivityForResult(data, 19);
	}
	
	private void toEditForm()
	{
		// The form is handed over through the shared SelectForm field. With submit false the
		// editor returns its result instead of sending, and the result is read back under request
		// code 25.
		SelectForm.curForm = form;
		Intent intent = new Intent(this,Forms.class);
		intent.putExtra("submit",false);
		startActivityForResult(intent, 25);	
	}
	
	private void popMinLengthError(String fieldName, int min)
	{
		String msg = String.format("%s - Minimum %d characters", fieldName, min);
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_nodata)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msg)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private void popInputError()
	{
		// Only reached with at least one label. For example labels Code and Zip give the no-data
		// text, a newline, then "Code, Zip".
		int num = errFieldLabels.size();
		StringBuffer sb = new StringBuffer();
		if (num > 0) {
			sb.append(getString(R.string.itemcmd_error_nodata) + "\n");
			for(int ii=0; ii < num - 1; ii++){
				sb.append(errFieldLabels.elementAt(ii) + ", ");
			}
			sb.append(errFieldLabels.elementAt(num-1));
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_nodata)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(sb.toString())
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private void popValidateMethodError(String fieldName)
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_validation)
		.setMessage(fieldName)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private void popDupCodeError(String fieldName)
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_nodata)
		.setMessage(getString(R.string.itemcmd_error_dup) + " " + fieldName)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private void popErrorScancode(String scancode)
	{
		// The title formats the item_invalid resource with the code label, and the rejected code
		// is the message. OK reopens the scanner.
		String title = String.format(getString(R.string.item_invalid), lCode.getText());
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(scancode)
		.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				toScan();
			}						 
		})
		.show();	
	}

	
	private void confirmAction()
	{
		String txt = null;
		// Reset on every confirmation so that a form result reached later only saves when this
		// dialog asked for it.
		toEditForm = false;

		
		switch(VItem.ItemCmd)
		{
			case 20: txt = getString(R.string.itemcmd_confirm_modify) + " " + sItem.toLowerCase()+"?";
				break;
			case 21: txt = getString(R.string.itemcmd_confirm_add) + " " + sItem.toLowerCase()+"?";
				break;
		}	

		new AlertDialog.Builder(this)
		.setTitle(txt)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Adding in Rosenau mode with a form not yet edited sends the user to the
						// form first. onActivityResult then saves once the form returns OK.
						if (VItem.ItemCmd == 21 
								&& M4Flag.isRosenau() 
								&& hasForm 
								&& !hasEditedForm) {
							toEditForm = true;
						}
						if (toEditForm) {
							toEditForm();
						}
						else {
							doItemAction();
						}
					}						 
		})
		.setNegativeButton(R.string.btn_no, null)
		.show();
		
	}
	
	/**
	 * Items may be changed only at a stop of type 2 or 8 that is active and already arrived at.
	 */
	private boolean isOkToModify()
	{
		return ((VItem.curItemStop.istoptype == 2 
				|| VItem.curItemStop.istoptype == 8) 
				&& VStop.curStop.isActive() 
				&& VStop.curStop.hasArrived());
	}
	
	/**
	 * Status may be changed only when modifying an item, and only while the stop's status is at
	 * most RCT_ICODE_OK or equals RCT_ICODE_IE.
	 */
	private boolean isOkToModifyStatus()
	{
		boolean modifyStatus = false;
		if (isOkToModify() && VItem.ItemCmd == 20) {
			if (VStop.curStop.stop.getStatus() <= M4RetCode.RCT_ICODE_OK 
				|| VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
				modifyStatus = true;
			}			
		}
		return modifyStatus;
	}
	
	private boolean isValidScancode(String scancode)
	{
		// vCode is built in initView before any scan returns. A max of zero or less means no upper
		// bound. For example, with min 8 and max 10 a 9-character code passes and an 11-character
		// code fails.
		return (scancode != null && (scancode.length() >= vCode.min && (vCode.max <= 0 || scancode.length() <= vCode.max)));
	}
	
	private void initEdit()
	{
		// Quantity is always read-only. Without modify rights every field is locked; otherwise
		// only the code is locked when isOKToModifyProNum refuses.
		mQty.setFocusable(false);
		if (!isOkToModify) {
			mCode.setFocusable(false);
			mDesc.setFocusable(false);
			mPieces.setFocusable(false);
			mWeight.setFocusable(false);
			mVolume.setFocusable(false);
			mUnit.setFocusable(false);				
			mUnitType.setFocusable(false);
			mSpecsvc.setFocusable(false);
			mInstr.setFocusable(false);
			mCity.setFocusable(false);
			mState.setFocusable(false);
			mZip.setFocusable(false);
			mZipType.setEnabled(false);
			mHazmat.setEnabled(false);
			mStatus.setEnabled(false);
		}
		else if (!isOKToModifyProNum()){
			mCode.setFocusable(false);
		}
	}
	private boolean isOKToModifyProNum(){
		
		boolean okToModify = true;
		// The code is locked only for stop type 2 or 8, with both company flags set, and an order
		// type of "AF" or "TL".
		if ((VStop.curStop.stop.istoptype == 2
				|| VStop.curStop.stop.istoptype == 8)
				&& M4Flag.isOKModifyItem()
				&& M4Flag.isCustomCompany()){
			String stopOrderType = VStop.curStop.stop.getOrderType();
			if ("AF".equals(stopOrderType) || "TL".equals(stopOrderType)){
				okToModify = false;
			}
		}
		return okToModify;
	}
	/**
	 * Prefers the form already on the current item. Without one, Rosenau mode loads form 5. The
	 * result is left in the form field for doItemAction and the form editor.
	 */
	private boolean hasForm()
	{
		boolean hasForm = false;
		int formid = 0;
		if (curItem != null)
			form = curItem.form;
		
		if (form == null)
		{	
			if (M4Flag.isRosenau()) {
				formid = 5;
			}
			if (formid>0)
				form = M4Form.get(formid);
		}

		if (form != null) {
			hasForm = true;
		}
		
		return hasForm;
	}
	
	/**
	 * Stops at the first difference found. The code is compared with the item's stored code,
	 * numbers through isFloatEqual, the unit type with the stored "L" test, city and state only
	 * when shown, and hazmat with the parsed description.
	 */
	private boolean hasModified(){
		boolean modified = itemModified;
		String data = null;
		if (!modified) {
			if (curItem != null) {
				data = curItem.getStringData(3);
			}
			if (data != null && !data.trim().equals(sCode)) {
				modified = true;
			}
		}
		if (!modified) {
			data = mDesc.getText().toString();
			if (data != null && !data.trim().equals(sDesc.trim())) {
				modified = true;
			}			
		}
		if (!modified) {
			data = mPieces.getText().toString();
			if (data != null && !isFloatEqual(sPieces, data)) {
				modified = true;
			}				
		}
		
		if (!modified) {
			data = mWeight.getText().toString();
			if (data != null && !isFloatEqual(sWeight, data)) {
				modified = true;
			}			
		}
		if (!modified) {
			data = mVolume.getText().toString();
			if (data != null && !isFloatEqual(sVolume, data)) {
				modified = true;
			}			
		}
		if (!modified) {
			data = mUnit.getText().toString();
			if (data != null && !isFloatEqual(sUnit, data)) {
				modified = true;
			}			
		}
		
		if (!modified) {
			int ntype = mUnitType.getSelectedItemPosition();
			int otype = 0;
			if (curItem != null) {
				String unitType = curItem.getStringData(13);
				if (unitType != null && unitType.indexOf("L") >= 0)
				{
					otype = 1;
				}
			}
			if (otype != ntype) {
				modified = true;
			}
		}
		
		if (!modified && toShowCityState) {
			data = mCity.getText().toString();
			if (data != null && !data.trim().equals(sCity)) {
				modified = true;
			}
		}
		
		if (!modified && toShowCityState) {
			data = mState.getText().toString();
			if (data != null && !data.trim().equals(sState)) {
				modified = true;
			}
		}
		
		if (!modified) {
			data = mZip.getText().toString();
			if (data != null && !data.trim().equals(sZip)) {
				modified = true;
			}
		}
		
		if (!modified) {
			data = mSpecsvc.getText().toString();
			if (data != null && !data.trim().equals(sSpecsvc)) {
				modified = true;
			}	
		}
		
		if (!modified) {
			data= mInstr.getText().toString();
			if (data != null && !data.trim().equals(sInstr.trim())) {
				modified = true;
			}
		}
		
		if (!modified && mHazmat.isChecked() != itemdesc.isHazmat) {
				modified = true;
		}
		
		return modified;
	}
	
	/**
	 * Compares two numeric strings by their float text, so "5" and "5.0" are equal. An empty s1
	 * counts as "0.0". When s2 is empty, s1 is compared as written, so "0" then differs. Any parse
	 * error returns false, which hasModified reads as a change.
	 */
	private boolean isFloatEqual(String s1, String s2) {
		
		boolean status = false;
		try {
			if (s1.length() == 0) {
				s1 = "0.0";
			}
			String s;
			if (s2.length() == 0) {
				s = "0.0";
			}
			else {
				float f = Float.valueOf(s2);
				s = String.valueOf(f);
				s1 = String.valueOf(Float.valueOf(s1).floatValue());
			}
			status = s1.equals(s);	
		}
		catch(Exception ex) {
		}
		return status;
	}
	
	/**
	 * Normalises user input to float text: "12" becomes "12.0". Blank, null or unreadable input
	 * falls back to "0.0" because the parse exception is swallowed.
	 */
	private String toFloatString(String s) {
		
		String s1;
		float f = 0;

		try {
			f = Float.valueOf(s);
		}
		catch(Exception ex) {
		}
		s1 = String.valueOf(f);
		
		return s1;
	}	
}
