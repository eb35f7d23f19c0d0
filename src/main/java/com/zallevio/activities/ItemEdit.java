/*
 * Runs the screen for adding an item to a stop or changing an existing one, choosing the path from
 * VItem.ItemCmd (21 adds, 20 modifies) and sharing the current item, stop and template through
 * VItem and VStop static fields. onCreate builds the fields through initView, which sets labels,
 * input filters and spinner listeners, then loads values, then locks fields the stop does not
 * allow editing; it then fills an icon grid whose taps start the picture, barcode, forms and
 * messages screens or begin saving. Saving runs validate, then confirmAction, then doItemAction,
 * which builds the field array in getFieldValue, adds or replaces the item, sends it through
 * MobilSend and finishes. Results from the picture, barcode and form screens come back in
 * onActivityResult, keyed by the same request codes the grid uses.
 */
package com.zallevio.activities;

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

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VUserDictionary;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemDescription;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Widgets, their labels and the values read from them live in fields shared by the setup methods,
 * the listeners and the save path, so the order in which those methods run decides what each field
 * holds.
 */
public class ItemEdit extends Activity{

	/**
	 * Return codes of validateFieldValue; validate acts only on INPUT_OK and INPUT_ERR_NULL, since
	 * the other two have already shown their own dialog.
	 */
	public static final int INPUT_OK = 0;
	public static final int INPUT_ERR_NULL = 1;
	public static final int INPUT_ERR_MINLENGTH = 2;
	public static final int INPUT_ERR_INVALIDZIP = 3;

	/**
	 * These double as positions in the zip-type spinner: position 0 takes a numeric zip of at most
	 * 5 digits, any other position a text zip of up to 7 characters.
	 */
	private static final int ZipType_US = 0;
	private static final int ZipType_Canada = 1;


	public TextView mCode, mPieces, mQty, mWeight, mVolume, mUnit, mSpecsvc;
	public TextView mInstr;
	public TextView mZip;
	public TextView mState;
	public Spinner mZipType;
	public Spinner mUnitType;
	public CheckBox mHazmat;
	public Spinner mStatus;
	
	public TextView lCode, lDesc, lPieces, lQty, lWeight, lVolume, lUnit, lUnitType, lSpecsvc;
	public TextView lInstr;
	public TextView lHazmat;
	
	/**
	 * Set from the item or template when the screen opens; hasModified compares widget text with
	 * them, and validateFieldValue and getFieldValue overwrite several of them with normalized
	 * widget text.
	 */
	public String sItem, sCode, sPieces, sQty, sDesc, sInstr, sWeight, sVolume, sUnit, sUnitType, sSpecsvc;
	public String sZip;
	/**
	 * Kept in step with the zip-type spinner; its listener clears the zip only when a new position
	 * differs from this value, so loading code sets it before calling setSelection.
	 */
	public int iZipType = ZipType_US;
	public String sSuffix;
	/**
	 * Three-digit line number, computed by getLineno for a new item or read from the item being
	 * modified; it appears in the title and in the saved field array.
	 */
	public String lineno;
	public boolean isHazmat = false;
	
	/**
	 * Field rules read from VLabel for the item screen; min is a minimum text length checked in
	 * validateFieldValue, and vCode.max also caps the code input length.
	 */
	public VLabel vCode, vPieces, vWeight, vCube, vUnits;
	
	
	public TextView lZip, lStatus;
	public TextView lCity, lState;
	public String sCity, sState;
	public AutoCompleteTextView mDesc, mCity;
	public boolean toShowCityState;
	public boolean isPictureOk = false;
	/**
	 * Set in confirmAction when a new item must pass through the form editor first;
	 * onActivityResult then finishes the save when the form screen returns.
	 */
	public boolean toEditForm;
	public boolean hasForm;
	public boolean hasItemLevelForm;
	
	public M4Form form;
	
	/**
	 * Becomes true once the form editor returns, so confirmAction does not send an isRosenau add
	 * through the form editor a second time.
	 */
	public boolean hasEditedForm;
	
	/**
	 * True only when validation method 5 is configured; it makes pieces, weight and units
	 * required.
	 */
	public boolean isFieldRequired;
	public String lUnitTypes[];
	public int iUnitType=0;
	/**
	 * Before any status pick this is a spinner position; the status listener replaces it with the
	 * return code at that position.
	 */
	public int iStatus=0;
	
	/**
	 * curItem is the item shown, or null when none is set; template supplies default values for a
	 * new item.
	 */
	public M4Item curItem, template;
	
	/**
	 * itemModified marks a scan that changed the code, so hasModified reports an edit; itemScanned
	 * and itemHasPicture are applied to the item when it is saved.
	 */
	public boolean itemModified=false;
	public boolean itemScanned=false;
	public boolean itemHasPicture=false;
	
	public boolean isOkToModify;
	
	/**
	 * Labels of required fields left empty, rebuilt on each validation and joined into one message
	 * by popInputError.
	 */
	public Vector<String> errFieldLabels = new Vector<String> ();
	public M4ItemDescription itemdesc = new M4ItemDescription();
	
	/**
	 * Counts status spinner callbacks; the first one comes from the initial selection rather than
	 * the user, and the status listener treats count 0 differently.
	 */
	public int spinnerSelectCount = 0;
	
	/**
	 * Permission and form checks run before initView because initEdit and the grid's enabled flags
	 * read their results.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every setFilters call on a field replaces its whole filter list. The zip-type
		// selection therefore sets the SysAlphaNumeric filter on mSpecsvc again, together
		// with its length filter.
		setContentView (R.layout.itemedit);
		
		VStop.curActivity = this;
		
		curItem = VItem.curItem;

		// The result is cached in the field of the same name, which initEdit, onBackPressed and
		// the grid's enabled flags read; isOkToModifyStatus calls the method again instead.
		isOkToModify = isOkToModify();
		
		isFieldRequired = (M4Flag.getValidationMethod() == 5);
		hasForm = hasForm();
		
		hasItemLevelForm = hasItemLevelForm();
		
		template = VItem.templateItem;
		
		// When false, the city and state rows are hidden and their values are neither checked for
		// edits nor written to the item's destination.
		toShowCityState = VItem.toShowField(10);
		
		// Picture taking is disabled while adding a new item, except when isRosenau is set.
		isPictureOk = (VItem.ItemCmd != 21);
		if (M4Flag.isRosenau()) {
			isPictureOk=true;
		}
		
		initView(VItem.ItemCmd);
		

		ImageView help = (ImageView) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		HelpDialog.showLogo(this, help);
		
		// id, txt, icons, cmd and enabled are parallel arrays, read together by index i, so they must
		// keep the same length and order. The id values double as startActivityForResult request
		// codes, and onActivityResult matches them as 17, 19 and 25.
		int[] id;
		String[] txt;
		boolean[] enabled;
		Class<?> cmd[];
		int[] icons;

		// The isOakHarbor branch puts the forms entry first; the other branch lists the same five
		// entries with forms fourth.
		if(M4Flag.isOakHarbor()){
			id = new int[] {
					25,
					28,
					17,
					19,
					20 };			
			txt = new String[] {
					M4Flag.isOakHarbor() ? getString(R.string.act_forms) : getString(R.string.item_services),
							getString(R.string.act_messages),
							getString(R.string.act_picture),
							getString(R.string.act_scanbarcode),					
							getString(R.string.itemcmd_modify) };
			icons = new int[] {
					R.drawable.m4form,
					R.drawable.m4mail,
					R.drawable.m4camera,
					R.drawable.m4barcode,
					R.drawable.m4moditem };
			cmd = new Class<?>[] { Forms.class,
					SelectMessages.class,
					TakePicture.class,
					TakeBarcode.class,
					null };			
			// The forms entry needs a form and an editable stop, the messages entry is always
			// enabled, and scanning and saving need an editable stop.
			enabled = new boolean[] { (hasForm || hasItemLevelForm) && isOkToModify, 
					true,
					isPictureOk,
					isOkToModify,
					isOkToModify };
		}
		else{
			id = new int[] {
					28,
					17,
					19,
					25,
					20 };			
			txt = new String[] {
					getString(R.string.act_messages),
							getString(R.string.act_picture),
							getString(R.string.act_scanbarcode),
							M4Flag.isOakHarbor() ? getString(R.string.act_forms) : getString(R.string.item_services),							
							getString(R.string.itemcmd_modify) };
			icons = new int[] {
					R.drawable.m4mail,
					R.drawable.m4camera,
					R.drawable.m4barcode,
					R.drawable.m4form,
					R.drawable.m4moditem };
			cmd = new Class<?>[] { SelectMessages.class,
					TakePicture.class,
					TakeBarcode.class,
					Forms.class,
					null };
			enabled = new boolean[] { true, 
					isPictureOk,
					isOkToModify,
					(hasForm || hasItemLevelForm) && isOkToModify,
					isOkToModify };
		}

	    ArrayList<ImageIconModel> data = new ArrayList<ImageIconModel>();
	    for(int i = 0; i < txt.length; i++) {
	    	String tmpTxt = txt[i];
	    	// The last entry has id 20 in both orders, so when adding it is relabelled with the
	    	// add text but still runs validate through the id 20 case.
	    	if(i == txt.length-1 && VItem.ItemCmd == 21) {
	    		//last option will be 'Add Item'
	    		tmpTxt = getString(R.string.itemcmd_add);
	    	}
	    	 boolean toadd = true;
	    	 // the forms icon is left out when there is no form to edit
	    	 if (id[i] == 25) {
	    		 if (((!hasForm) && (!hasItemLevelForm))) {
	    			 toadd = false;
	    		 }
	    	 }
	    	 if (toadd) {
	    		 data.add(new ImageIconModel(id[i],tmpTxt,icons[i],cmd[i],enabled[i]));
	    	 }
	    }
	    GridView gridView = (GridView) findViewById(R.id.icon_activity);
	    // One row holds every entry: with no form the grid has four columns, otherwise five.
	    gridView.setNumColumns(data.size());
	    gridView.setAdapter(new ImageIconAdapter(this, data) {	    	
	    	@SuppressWarnings("rawtypes")
			@Override
	    	public View getView(int pos, View convertView, ViewGroup parent) {
		    	ImageIconHolder holder;    
				if(null == convertView) {
		    		convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
		    		holder = new ImageIconHolder(convertView);
		    		convertView.setTag(holder);
		    		// The click handler reads the position back from this tag to look up the
		    		// entry's model.
		    		holder.mIcon.setTag(Integer.valueOf(pos));
		    		holder.mIcon.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
					    	int pos = (Integer)v.getTag();
					    	ImageIconModel model = getItem(pos);
					    	// Save and forms entries are handled here and messages opens a dialog;
					    	// picture (17) and barcode (19) fall to the default, which starts
					    	// model.cmd with reftype 2 and the id as request code so
					    	// onActivityResult can tell the results apart.
					    	switch(model.id) {
					    	case 21:
							case 20:			
					    		validate();
					    		break;
								case 25:
									// Outside isOakHarbor the forms entry always opens the form
									// editor; under isOakHarbor it edits the item's own form when
									// there is one and otherwise offers item-level form selection.
									if ((M4Flag.isOakHarbor() && hasForm) || !M4Flag.isOakHarbor()) {
										toEditForm();
									}else if(M4Flag.isOakHarbor() && hasItemLevelForm){
										new SelectForm(v.getContext(), "I");
									}
									break;
					    	case 28:
					    		new SelectMessages(v.getContext());
					    		break;
					    	default:
						    	Intent intent= new Intent(v.getContext(), model.cmd);
						    	intent.putExtra("reftype", 2);
								startActivityForResult(intent, model.id);
					    	}
						}							
					});
		    	} else {
		    		holder = (ImageIconHolder) convertView.getTag();
		    	}
		    	ImageIconModel model = getItem(pos);
		    	holder.mTxt.setText(model.txt);
		    	holder.mIcon.setBackgroundResource(model.icon);
		    	holder.mTxt.setEnabled(model.enabled);
		    	holder.mIcon.setEnabled(model.enabled);
		    	return convertView;
		    }
	    });
	    
	}

	/**
	 * Reads the fields, creates or replaces the item, applies the scan, picture, form and
	 * destination flags, sends the change and closes the screen. It runs only after validation and
	 * confirmation, from confirmAction, popCanadaZip or a returning form edit.
	 */
	private synchronized void doItemAction() {
		itemModified = false;
		String[] sValues = getFieldValue();
		
		// Adding creates the item under the stop and makes it the current item, so the steps below
		// apply to the new item; the list is marked for re-sorting only then.
		if (VItem.ItemCmd == 21) {
			M4Item newitem = M4Item.AddItem(VItem.curItemStop, sValues);
			newitem.setStatus(M4RetCode.RCT_ICODE_OK);
			VItem.curItem = newitem;
			VItem.toSortList = true;
		}
		else if (VItem.ItemCmd == 20) {
			VItem.curItem.replace(sValues);
			VItem.toSortList = false;
		}
		
		// Both paths mark the item checked before the flags below are applied.
		VItem.curItem.checked();
		if (itemScanned) VItem.curItem.setScanned();
		if (itemHasPicture) VItem.curItem.setPhoto();
		
		// A form picked or edited in this screen replaces the item's form; with none, the item
		// keeps its own.
		if (form != null) VItem.curItem.form = form;
		
		if (toShowCityState) {
			VItem.curItem.setDestination(sCity,sState,sZip);
		}
		
		// Sending happens after every local change, so the message carries the final item state;
		// clearDone then runs on the item.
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
	 * Reads every widget into the s-fields and returns the 16-entry array that M4Item.AddItem and
	 * replace take; numeric fields pass through toFloatString, so blank or unparsable input
	 * becomes "0.0".
	 */
	private synchronized String[] getFieldValue() {
		sDesc = mDesc.getText().toString();
		sInstr = mInstr.getText().toString();
		sUnit = toFloatString(mUnit.getText().toString());
		sPieces = toFloatString(mPieces.getText().toString());
		sQty = toFloatString(mQty.getText().toString());
		sWeight = toFloatString(mWeight.getText().toString());		
		sCity = mCity.getText().toString();
		sState = mState.getText().toString();
		// The zip is upper-cased here, so letters typed in lower case are stored as capitals.
		sZip = mZip.getText().toString().toUpperCase();
		sVolume = toFloatString(mVolume.getText().toString());
		sSpecsvc = mSpecsvc.getText().toString();
		isHazmat = mHazmat.isChecked();
		String itemType = VItem.curItemStop.getStringData(23);
		String sStopZip = VStop.curRouteName.getRouteLoc();
		// Under isRosenau the description and city are added to the user dictionary and the
		// description is stored as typed; otherwise itemdesc builds it from the stop's route
		// location, zip, units, special services and hazmat flag.
		if (M4Flag.isRosenau()) {
			VUserDictionary.add(this, sDesc);
			VUserDictionary.add(this,sCity);
			itemdesc.set(sDesc);
		}
		else {
			itemdesc.set(sStopZip,sZip,sUnit,sSpecsvc,isHazmat);			
		}
		// Priority comes from the current item's status; with no current item it is "1".
		String priority;
		if (curItem != null) {
			priority = M4RetCode.getPriority(curItem.getStatus());
		}
		else {
			priority = "1";
		}
		// Position matters: entry 2 is the line number, 3 the code, 4 the description, 8 pieces, 9
		// weight, 10 volume, 11 units and 13 the unit type, matching the indexes initFieldValue
		// and getLineno read back.
		String [] values = new String[] { 
				"0", // cmd
				VItem.curItemStop.serialno, // parent serialno
				lineno, // line no
				sCode,  // code
				itemdesc.desc,  // description
				sInstr,
				sQty,
				"",
				sPieces,
				sWeight,
				sVolume,
				sUnit,
				itemType,
				sUnitType,
				"0.0",
				priority
		};
		return(values);
	}

	/**
	 * Finds the widgets, applies labels and input rules, wires the code, zip-type, unit-type and
	 * status listeners, then loads values and sets edit locks. initFieldLabel runs after the value
	 * widgets are found because it sets or hides them, and initFieldValue runs after it because
	 * the modify path reuses the description it loaded.
	 */
	private synchronized void initView(int cmd) {
		
		// initialize
		mCode = (TextView) findViewById (R.id.item_code_value);
		mDesc = (AutoCompleteTextView) findViewById (R.id.item_desc_value);
		mPieces = (TextView) findViewById (R.id.item_pieces_value);
		lQty = (TextView) findViewById (R.id.item_qty);
		mQty = (TextView) findViewById (R.id.item_qty_value);
		mWeight = (TextView) findViewById (R.id.item_weight_value);
		mVolume = (TextView) findViewById (R.id.item_volume_value);
		mUnit = (TextView) findViewById (R.id.item_unit_value);
		mUnitType = (Spinner) findViewById (R.id.item_unittype_value);
		mSpecsvc = (TextView) findViewById (R.id.item_specsvc_value);
		lInstr = (TextView) findViewById (R.id.item_instr);
		mInstr = (TextView) findViewById (R.id.item_instr_value);
		
		lHazmat = (TextView) findViewById (R.id.item_hazmat);
		mHazmat = (CheckBox) findViewById (R.id.item_hazmat_value);
		
		lCity = (TextView) findViewById (R.id.item_city);
		mCity = (AutoCompleteTextView) findViewById (R.id.item_city_value);
		lState = (TextView) findViewById (R.id.item_state);
		mState = (TextView) findViewById (R.id.item_state_value);

		mZip = (TextView) findViewById (R.id.item_zip_value);
		mZipType = (Spinner) findViewById (R.id.item_ziptype_value);
		
		mStatus = (Spinner) findViewById (R.id.Spinner01);
		TextView lExtra = (TextView) findViewById(R.id.item_extra);
		TextView mExtra = (TextView) findViewById(R.id.item_extra_value);

		initFieldLabel(cmd);		
		
		TextView title = (TextView)findViewById (R.id.item_title);

		if (M4Flag.isRosenau()) {
			VUserDictionary.enable(mDesc,null);
			VUserDictionary.enable(mCity,null);
		}
		
		vPieces = new VLabel("item","pieces");
		vWeight = new VLabel("item","weight");
		vCube = new VLabel("item","cube");
		vUnits = new VLabel("item","units");
		
		// The code is numeric unless its VLabel mask is 'R'; a positive max becomes a length
		// filter, and the same min and max later check scanned codes.
		mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		vCode = new VLabel("item","code");
		if (vCode.isDefined == true) {
			if(vCode.mask == 'R')
				mCode.setInputType(InputType.TYPE_CLASS_TEXT);
			if(vCode.max > 0) {
				InputFilter[] codeMax = { new InputFilter.LengthFilter(vCode.max) };
				mCode.setFilters(codeMax);
			}
		}
		// Keeps sCode equal to the code text and switches the pieces label to the bills text
		// whenever the code counts as a volume pickup; beforeTextChanged applies the same rule
		// using the code held before the change.
		mCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(M4Item.isVolumePickup(sCode) == true)
					lPieces.setText(getString(R.string.item_bills));
				else{
					String lbl = VLabel.getLabel("item","pieces");
					if (lbl != null)
						lPieces.setText(lbl);
					else
						lPieces.setText(getString(R.string.item_pieces));
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				sCode = s.toString();
				if(M4Item.isVolumePickup(sCode) == true)
					lPieces.setText(getString(R.string.item_bills));
				else{
					String lbl = VLabel.getLabel("item","pieces");
					if(lbl != null)
						lPieces.setText(lbl);
					else
						lPieces.setText(getString(R.string.item_pieces));
				}
			}
		});
		
		mSpecsvc.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		InputFilter[] filterArray = new InputFilter[] {
			    UIUtility.SysAlphaNumeric
			};
		mSpecsvc.setFilters(filterArray);

		// zip type
		String[] types = getResources().getStringArray(R.array.item_ziptypes);
		
		ArrayAdapter<String> adp = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, types);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZipType.setAdapter(adp);
		mZipType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// A real change of zip type clears the zip because the two types take different
				// characters and lengths; when loading code sets iZipType first, the initial
				// callback keeps the loaded zip.
				if (pos != iZipType) {
					mZip.setText("");
				}
				iZipType = pos;
				if (pos == ZipType_US) {
					mZip.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter[] zipMax = { new InputFilter.LengthFilter(5) };
					mZip.setFilters(zipMax);
					// Special services may be 10 characters with the first zip type and 9 with the
					// other.
					InputFilter[] specsvcMax = { UIUtility.SysAlphaNumeric, new InputFilter.LengthFilter(10) };
					mSpecsvc.setFilters(specsvcMax);
				}
				else {
					mZip.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					InputFilter[] zipMax = { new InputFilter.LengthFilter(7) };
					mZip.setFilters(zipMax);
					InputFilter[] specsvcMax = { UIUtility.SysAlphaNumeric, new InputFilter.LengthFilter(9) };
					mSpecsvc.setFilters(specsvcMax);
					// A length filter only limits new input, so text already longer than 9
					// characters is cut to its first 9 here.
					String specsvc = mSpecsvc.getText().toString();
					if (specsvc != null) {
						if (specsvc.length() > 9) {
							mSpecsvc.setText(specsvc.substring(0,9));
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// unit type
		lUnitTypes = getResources()
				.getStringArray(R.array.item_unittypes);
		ArrayAdapter<String> adp1 = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, lUnitTypes);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mUnitType.setAdapter(adp1);
		mUnitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				iUnitType = pos;
				// The unit type sent with the item is the spinner's text at the picked position,
				// not its index.
				sUnitType = lUnitTypes[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The extra row shows the first ITEM_ entry of the item's extra data, labelled by VLabel
		// when a label is set and by the entry key otherwise; it is hidden when field 12 is off or
		// there is no such data.
		if (VItem.toShowField(12)) {
			String[] extra = getExtraInfo();
			if (extra != null) {
				String lbl = VLabel.getLabel("item","extra");
				if(lbl!=null)
					lExtra.setText(lbl);
				else
					lExtra.setText(extra[0]);	
				mExtra.setText(extra[1]);
			}
			else {
				lExtra.setVisibility(View.GONE);
				mExtra.setVisibility(View.GONE);
			}
		}
		else {
			lExtra.setVisibility(View.GONE);
			mExtra.setVisibility(View.GONE);
		}
		
		
		ArrayAdapter<String> adp2 = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,VRetCode.ItemRetCodeText);
		adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStatus.setAdapter(adp2);
		// The spinner lists VRetCode.ItemRetCodeText, so the item's status code is turned into a
		// position with ItemRetCodes.indexOf.
		if (curItem != null) iStatus = M4RetCode.ItemRetCodes.indexOf(Integer.valueOf(curItem.getStatus()));
		mStatus.setSelection(iStatus);
		// Only a modify screen whose item and stop allow a status change gets a listener;
		// otherwise the spinner is disabled.
		if (isOkToModifyStatus()) {
			mStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@SuppressWarnings("static-access")
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Turns the picked position back into a return code and writes it to the item
					// at once, before any save.
					iStatus = M4RetCode.ItemRetCodes.elementAt(pos).intValue();
					if (curItem != null) {
						curItem.setStatus(iStatus);
					}
					// the initial selection on a pickup stop does not mark the item as checked
					if (!(M4Flag.isOakHarbor() && spinnerSelectCount == 0 && (curItem.stop.istoptype == 8 || curItem.stop.istoptype == 2))) {
						if(curItem != null){
							curItem.checked();
						}
					}
					// After the first callback under isOakHarbor, picking a code that does not
					// complete the stop on a multi-ticket stop offers to apply it to every ticket,
					// but only when that code's data at index 2 begins with 'B'.
					if (M4Flag.isOakHarbor()
							&& !VRetCode.hasStopCompleted(iStatus)
							&& VStop.curStop.isMultiTickets()
							&& (spinnerSelectCount != 0) ) {
						M4RetCode ret = M4RetCode.RetCodes.get(iStatus);
						if (ret != null) {
							String topcode = ret.getStringData(2);
							if (topcode != null) {
								char topc = topcode.charAt(0);
								if (topc == 'B') {
									popSetStatusAllTickets(iStatus);
								}
							}
						}
					}
					// Under isOakHarbor, a user pick of RCT_ICODE_EX opens each item-level form
					// for this stop type whose data at index 1 is "303", passing the line number
					// and the stop's serial number.
					if(M4Flag.isOakHarbor()
							&&iStatus == M4RetCode.RCT_ICODE_EX
							&& spinnerSelectCount != 0){
						FormManager formManager = new FormManager();
						Vector<M4Form> forms = formManager.getFormsByStopType("I",VStop.curStop.stop.istoptype);
						if(forms != null){
							 for(M4Form f: forms){
								 if(f != null && f.getStringData(1).equals("303")){
									SelectForm.curForm = f;
					     			Intent intent= new Intent(ItemEdit.this, Forms.class);
					     			intent.putExtra("back", false);
   					    			intent.putExtra("lineno",M4Util.toIntValue(ItemEdit.this.lineno));
   					    			M4Stop stop = VItem.curItemStop;
   					    			if(stop != null)
   					    				intent.putExtra("curstopsno", stop.serialno);
					     			ItemEdit.this.startActivity(intent);
								 }
							 }
						 }
					}
					spinnerSelectCount++;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
		}
		else {
			mStatus.setEnabled(false);
		}
		
		// The line number must be known before the title is built below and before getFieldValue
		// puts it in the array.
		getLineno();

		sItem = getString(R.string.item_viewitem);
		String lbl = VLabel.getLabel("item","item");
		if (lbl != null) sItem = lbl;
		
		if (cmd == 21) {
			title.setText(getString(R.string.itemcmd_add) + " " +
					VItem.curItemStop.ticket + "-" + lineno);
		}
		else if (cmd == 20) {
			title.setText(getString(R.string.itemcmd_modify) + " " +
					VItem.curItemStop.ticket + "-" + lineno);
		}
		
		// Values load after the spinners have adapters and listeners so setSelection can pick
		// positions; initEdit then locks fields based on the cached isOkToModify.
		initFieldValue(VItem.ItemCmd);
		
		initEdit();
	}
	



	/**
	 * Only successful results are handled; a cancelled picture, scan or form leaves the item
	 * unchanged.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(resCode == RESULT_OK) {
			switch(reqCode) {
			// 17 is the picture screen: the path and comment are saved as media and the item is
			// flagged as having a photo, now and again when it is saved.
			case 17:
				if(data == null)
					break;
				String picTxt = data.getStringExtra("filepath");
				String picCmt = data.getStringExtra("comments");
				VMediaManger.saveMedia(picTxt, picCmt);
				if (VItem.curItem != null)
					VItem.curItem.setPhoto();
				itemHasPicture = true;
				break;
			case 19:
				if(data == null)
					break;
				String code = data.getStringExtra("contents");
				if (code != null) {
					// A scanned code is used only if its length fits the code's VLabel min and
					// max; otherwise an error dialog offers a new scan. A used scan counts as an
					// edit through itemModified.
					if (isValidScancode(code)) {
						mCode.setText(code);
						itemModified = true;
						itemScanned = true;
						if (curItem != null) curItem.setScanned();
					}
					else {
						popErrorScancode(code);
					}				
				}
				break;
				
	     	// 25 is the form editor, and the edited form is taken from SelectForm.curForm. When
	     	// confirmAction set toEditForm the save continues here, so on the add path the form
	     	// returns before the item is created.
	     	case 25:
	     		if (M4Flag.isOakHarbor() && !hasForm) break;
	     		form = SelectForm.curForm;
	     		hasEditedForm = true;
	     		if (toEditForm) {
	     			doItemAction();
	     		}
	     		
	     		// Under isOakHarbor with item-level forms, the selection dialog opens again after
	     		// each form edit.
	     		if(M4Flag.isOakHarbor() && hasItemLevelForm){
	     			new SelectForm(this, "I");
	     		}
	     		break;
			}
		}
	}

    /**
     * Back marks the item checked when the stop allows editing, except under isOakHarbor for stop
     * types 2 and 8, then asks before leaving if any field differs from its loaded value.
     */
    @Override
    public void onBackPressed() {
    	if (curItem != null) {
    		if (!(M4Flag.isOakHarbor() && (curItem.stop.istoptype == 2 || curItem.stop.istoptype == 8))) {
        		if (isOkToModify) {
        			curItem.checked();
        		}
    		}
    	}
    	if (hasModified()) {
			new AlertDialog.Builder(ItemEdit.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.itemcmd_exit))
			.setMessage(getString(R.string.itemcmd_confirm_exit))
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
	
                public void onClick(DialogInterface dialog, int which) {
                	ItemEdit.this.finish();
                }
				
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Applies one status code to the current stop and to every stop listStops returns for it, only
     * after the user says yes; no does nothing.
     */
    @SuppressWarnings("static-access")
	private synchronized void popSetStatusAllTickets(final int icode) {
		new AlertDialog.Builder (this)
		.setTitle (R.string.status_title)
		.setIcon (android.R.drawable.ic_dialog_alert)
		.setMessage (R.string.setstatus_alltickets)
		.setCancelable (true)
		.setPositiveButton (R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				VStop.curStop.stop.setStatus(icode);
				for (M4Stop stop : VStop.getCurStop().listStops()) {
					stop.setStatus(icode);
				}
			}
		})
		.setNegativeButton (R.string.btn_no, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}


	/**
	 * Sets each label from VLabel when one is defined, falling back to the string resource, and
	 * hides a label with its value widget when its field is switched off. For a modified item it
	 * also loads the description from item data 5, which initFieldValue then keeps.
	 */
	private synchronized void initFieldLabel(int cmd) {
		
		lCode = (TextView)findViewById(R.id.item_code);
		String code= VLabel.getLabel("item","code");
		if(code != null)
			lCode.setText(code);
		
		lDesc = (TextView)findViewById(R.id.item_desc);
		// Outside isRosenau, an item with a blank description hides the description row; a new
		// item shows it only when a template supplies one.
		if (cmd == 20) {
			sDesc = VItem.curItem.getStringData(5);
			if ((!M4Flag.isRosenau()) && (sDesc == null || sDesc.trim().length() <= 0)) {
				lDesc.setVisibility(View.GONE);
				mDesc.setVisibility(View.GONE);				
			}
			else {
				String desc = getString(R.string.item_desc);
				String lbl = VLabel.getLabel("item","description");
				if(lbl != null)
					desc = lbl;
				lDesc.setText(desc);
				mDesc.setText(sDesc);
			}
		}
		else{
			if(template != null){
				sDesc = template.getStringData(4);
				String desc = getString(R.string.item_desc);
				String lbl = VLabel.getLabel("item","description");
				if(lbl != null)
					desc = lbl;
				lDesc.setText(desc);
				mDesc.setText(sDesc);
			}
			else {
				if (!M4Flag.isRosenau()) {
					lDesc.setVisibility(View.GONE);
					mDesc.setVisibility(View.GONE);				
				}
			}
		}

		lInstr = (TextView)findViewById(R.id.item_instr);
		// Instructions show only under isRosenau with field 7 on, prefilled from the template when
		// there is one.
		if (M4Flag.isRosenau()) {
			if (VItem.toShowField(7)) {
				if(template != null){
					sInstr = template.getStringData(5);
				}
				String instr = getString(R.string.item_instr);
				String lbl = VLabel.getLabel("item","instructions");
				if(lbl != null)
					instr = lbl;
				lInstr.setText(instr);		
				mInstr.setText(sInstr);
			}
			else {
				lInstr.setVisibility(View.GONE);
				mInstr.setVisibility(View.GONE);
			}
		}
		else {
			lInstr.setVisibility(View.GONE);
			mInstr.setVisibility(View.GONE);
		}

		lPieces = (TextView)findViewById(R.id.item_pieces);
		// Pieces and weight are both controlled by field 3.
		if (VItem.toShowField(3)) {
			String pieces = getString(R.string.item_pieces);
			String lbl = VLabel.getLabel("item","pieces");
			if(lbl != null)
				pieces= lbl;
			lPieces.setText(pieces);
		}
		else {
			lPieces.setVisibility(View.GONE);
			mPieces.setVisibility(View.GONE);
		}

		lQty = (TextView)findViewById(R.id.item_qty);
		// The ordered-quantity row appears only under isRosenau with field 0 on; initEdit makes it
		// read-only in every case.
		if (M4Flag.isRosenau() && VItem.toShowField(0)) {
			String qty = getString(R.string.item_qtyordered);
			String lbl = VLabel.getLabel("item","ordered");
			if(lbl != null)
				qty = lbl;
			lQty.setText(qty);
		}
		else {
			lQty.setVisibility(View.GONE);
			mQty.setVisibility(View.GONE);
		}

		if (!toShowCityState) {
			lCity.setVisibility(View.GONE);
			mCity.setVisibility(View.GONE);
			lState.setVisibility(View.GONE);
			mState.setVisibility(View.GONE);
		}
		
		lZip = (TextView) findViewById (R.id.item_zip);
		mZipType = (Spinner) findViewById (R.id.item_ziptype_value);
		
		lWeight = (TextView)findViewById(R.id.item_weight);
		if (VItem.toShowField(3)) {
			String lbl = VLabel.getLabel("item","weight");
			if (lbl != null)
				lWeight.setText(lbl);
		}
		else {
			lWeight.setVisibility(View.GONE);
			mWeight.setVisibility(View.GONE);
		}
		
		lStatus = (TextView)findViewById(R.id.item_status);
		// A new item has no status to pick, so the status row is hidden when adding.
		if (VItem.ItemCmd == 21) {
			lStatus.setVisibility(View.GONE);
			mStatus.setVisibility(View.GONE);
		}
		
		lVolume = (TextView) findViewById(R.id.item_volume);
		if (VItem.toShowField(5)) {
			String lbl = VLabel.getLabel("item","cube");
			if (lbl != null)
				lVolume.setText(lbl);
		}
		else {
			lVolume.setVisibility(View.GONE);
			mVolume.setVisibility(View.GONE);
		}
		
		lUnit = (TextView) findViewById(R.id.item_unit);
		if (VItem.toShowField(6)) {
			String lbl = VLabel.getLabel("item","units");
			if (lbl != null)
				lUnit.setText(lbl);
		}
		else {
			lUnit.setVisibility(View.GONE);
			mUnit.setVisibility(View.GONE);
		}
		
		lUnitType = (TextView) findViewById(R.id.item_unittype);
		if (VItem.toShowField(8)) {
			String unittype = getString(R.string.item_unittype);
			String lbl = VLabel.getLabel("item","unittype");
			if(lbl != null)
				unittype = lbl;
			lUnitType.setText(unittype);
		}
		else {
			lUnitType.setVisibility(View.GONE);
			mUnitType.setVisibility(View.GONE);
		}
		
		lSpecsvc = (TextView) findViewById(R.id.item_specsvc);
		// Special services and hazmat rows are hidden under isRosenau or isOakHarbor; elsewhere
		// the special services label uses the VLabel instructions label when set.
		if (M4Flag.isRosenau() || M4Flag.isOakHarbor()) {
			lSpecsvc.setVisibility(View.GONE);
			mSpecsvc.setVisibility(View.GONE);
			lHazmat.setVisibility(View.GONE);
			mHazmat.setVisibility(View.GONE);
		}
		else {
			String lbl = VLabel.getLabel("item","instructions");
			if (lbl != null)
				lSpecsvc.setText(lbl);
		}
	}
	
	/**
	 * Prepares a new item: empties every value, copies defaults from the template when one is set,
	 * then writes the values to the widgets. iZipType is set before mZipType.setSelection so the
	 * zip-type listener does not clear the template's zip.
	 */
	private synchronized void clearFieldValue() {
		sCode = "";
		sDesc = "";
		sInstr = "";
		sPieces = "";
		sQty = "";
		sWeight = "";
		sVolume = "";
		sUnit = "";
		iUnitType = 0;
		sUnitType = "";
		sSpecsvc = "";		
		sCity = "";
		sState = "";
		sZip = "";
		iZipType = ZipType_US;
		isHazmat = false;
		iStatus = 0;

		if(template != null){
			sPieces = template.getValue(8);
			sQty = template.getValue(6);
			sDesc = template.getStringData(4);
			sInstr = template.getStringData(5).trim();
			sWeight = template.getValue(9);
			sVolume = template.getValue(10);
			sUnit = template.getValue(11);
			iUnitType = 0;
			// Destination values come from the template only when it carries extra data.
			if (template.itemExtraData != null) {
				String[] dest = template.getDestination();
				sCity = dest[0];
				sState = dest[1];
				sZip = dest[2];
			}
		}
		// Under isRosenau a new item starts on the second zip type.
		if (M4Flag.isRosenau()) {
			iZipType = ZipType_Canada;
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
	 * Loads a modified item's values into the s-fields and widgets, while adds go to
	 * clearFieldValue instead. The loaded s-fields are the baseline hasModified compares against.
	 */
	private synchronized void initFieldValue(int cmd) {
		if (VItem.ItemCmd == 21) {
			clearFieldValue();
		}
		else if (VItem.ItemCmd == 20) {
			if(sDesc.length() == 0)
				sDesc = VItem.curItem.getStringData(4);
			sCode = VItem.curItem.getStringData(3);
			
			sInstr = VItem.curItem.getStringData(5);
			
			sPieces = VItem.curItem.getValue(8);
			
			sQty = VItem.curItem.getValue(6);
			sWeight = VItem.curItem.getValue(9);
			sVolume = VItem.curItem.getValue(10);
			sUnit = VItem.curItem.getValue(11);
			
			sUnitType = VItem.curItem.getStringData(13);	
			iUnitType = 0;
			// Unit type position 1 is chosen when the stored type contains "L", else 0;
			// hasModified derives the expected position the same way.
			if (sUnitType != null) {
				if (sUnitType.indexOf("L")>=0) iUnitType = 1;
			}
			
			// Under isRosenau the display text and destination come from the item; otherwise zip,
			// special services and hazmat are parsed out of the stored description by itemdesc.
			if (M4Flag.isRosenau()) {
				itemdesc.init(VItem.curItem);
				sDesc = itemdesc.displayDesc;
				String[] dest = VItem.curItem.getDestination();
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
			// A zip longer than 5 characters picks the second zip type, so "12345" stays on the
			// first and "K1A 0B1" moves to the second.
			iZipType = ZipType_US;
			if ((sZip != null) && (sZip.length() > 5)) {
				iZipType = ZipType_Canada;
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
			if (curItem != null) iStatus = M4RetCode.ItemRetCodes.indexOf(Integer.valueOf(curItem.getStatus()));
		}
	}

	/**
	 * For a new item the line number is the stop's item count plus one, zero-padded to three
	 * digits: a stop with 4 items gives "005", and a null item list counts as 0, giving "001". For
	 * a modified item it is read from item data 2.
	 */
	private synchronized void getLineno() {
		if (VItem.ItemCmd == 21) {
			int items = 0;
			if (VItem.curItemStop.getItems() != null) items = VItem.curItemStop.getItems().size();
			items++;
			lineno = String.format("%03d", items);
		}
		else {
			if (VItem.ItemCmd == 20) {
				lineno = VItem.curItem.getStringData(2);
			}
		}
	}


	/**
	 * Checks the fields in order and stops at the first one that fails a length, zero or zip rule,
	 * which shows its own dialog; empty required fields are only collected and become
	 * INPUT_ERR_NULL at the end if nothing else failed. Along the way it stores the normalized
	 * code, pieces, weight, zip, volume and units in the s-fields.
	 */
	private synchronized int validateFieldValue() {
		int flag = INPUT_OK;
		errFieldLabels.clear();
		sCode = mCode.getText().toString();
		// A code shorter than the minimum fails at once; an empty code that meets the minimum (min
		// 0) is listed as missing instead.
		if (vCode != null && sCode.length() < vCode.min) {
			popMinLengthError(lCode.getText().toString(),vCode.min);
			flag = INPUT_ERR_MINLENGTH;
		}
		else if (sCode == null || sCode.length() == 0) {
			errFieldLabels.add(lCode.getText().toString());
		}
		if (flag == INPUT_OK) {
			sPieces = toFloatString(mPieces.getText().toString());
			// Pieces are required for a volume-pickup code or under validation method 5.
			if(M4Item.isVolumePickup(sCode) || isFieldRequired){
				if (mPieces.getText().length() == 0) {
					errFieldLabels.add(lPieces.getText().toString());
				}
			}
			if((M4Flag.isOakHarbor()) && vPieces != null){
				if(mPieces.getText().length() < vPieces.min){
					popMinLengthError(lPieces.getText().toString(),vPieces.min);
					flag = INPUT_ERR_MINLENGTH;
				}
			}
		}
		if (flag == INPUT_OK) {
			sWeight = toFloatString(mWeight.getText().toString());
			if (isFieldRequired) {
				if (mWeight.getText().length() == 0) {
					errFieldLabels.add(lWeight.getText().toString());
				}
			}
			if((M4Flag.isOakHarbor())){
				if(vWeight != null && mWeight.getText().length() < vWeight.min){
					popMinLengthError(lWeight.getText().toString(),vWeight.min);
					flag = INPUT_ERR_MINLENGTH;
				}
				else if (sWeight != null && sWeight.equals("0.0")) {
					// Blank or "0" weight becomes "0.0" through toFloatString, so under
					// isOakHarbor an empty weight that passed the length rule is still rejected as
					// zero.
					popZeroValueError(lWeight.getText().toString());
						flag = INPUT_ERR_MINLENGTH;
				}
			}
		}
		if (flag == INPUT_OK) {
			sZip = mZip.getText().toString();
			int method = M4Flag.getValidationMethod();
			int minLength = 5;
			if (iZipType == ZipType_US) minLength = 5;
			else minLength = 6;
			
			// Spaces are ignored when counting: with the second zip type, "K1A 0B" counts 5 and
			// fails the minimum of 6. An empty zip skips this rule and is handled by the branches
			// below.
			if (sZip != null &&  sZip.length() != 0 && sZip.replaceAll(" ", "").length() < minLength) {
				popMinLengthError(lZip.getText().toString(),minLength);
				flag = INPUT_ERR_MINLENGTH;
			}
			else if (M4Flag.isOakHarbor() && ( sZip == null || sZip.length() == 0)){
				popMinLengthError(lZip.getText().toString(),minLength);
				flag = INPUT_ERR_MINLENGTH;
			}
			// zip codes listed in the embargo resource are rejected
			else if (M4Flag.isOakHarbor() && M4Flag.checkIfValidZipCode()) {

				// The resource is matched as a comma-separated list, so each entry needs commas on
				// both sides for the contains test to find it.
				String invalidZips = getString(R.string.invalid_zip_codes);

				if (sZip != null) sZip = sZip.trim();
				if(invalidZips.contains(","+sZip+",")){
					popInvalidZipCodeError(lZip.getText().toString(),sZip);
					flag = INPUT_ERR_INVALIDZIP;
				}

			}
			else if (method == 2 || method == 3 || method == 5) {
				// Validation methods 2, 3 and 5 require a zip.
				if (sZip == null || sZip.length() == 0) {
					errFieldLabels.add(lZip.getText().toString());
				}
			}
		}
		if (flag == INPUT_OK) {
			sVolume = toFloatString(mVolume.getText().toString());
			if((M4Flag.isOakHarbor())){
				if(vCube != null && mVolume.getText().length() < vCube.min){
					popMinLengthError(lVolume.getText().toString(),vCube.min);
					flag = INPUT_ERR_MINLENGTH;
				}
			}
		}
		if (flag == INPUT_OK) {
			sUnit = toFloatString(mUnit.getText().toString());
			if (isFieldRequired) {
				if (mUnit.getText().length() == 0) {
					errFieldLabels.add(lUnit.getText().toString());
				}
			}
			if((M4Flag.isOakHarbor())){
				if(vUnits != null && mUnit.getText().length() < vUnits.min){
					popMinLengthError(lUnit.getText().toString(),vUnits.min);
					flag = INPUT_ERR_MINLENGTH;
				}
			}
		}

		if (flag == INPUT_OK && errFieldLabels.size() > 0) {
			flag = INPUT_ERR_NULL;
		}
		return (flag);
	}
	
	/**
	 * Runs validation and, on success, requires the code to be a volume pickup or new within the
	 * current stop, and to pass M4Item.validateCheckMethod on code, weight and zip, before asking
	 * for confirmation.
	 */
	private synchronized void validate() {
		int rtn = validateFieldValue();
		String[] values = new String[] {sCode,sWeight,sZip};
		switch (rtn) {
		case INPUT_OK:
			if (M4Item.isVolumePickup(sCode) || !VStop.curStop.stop.existItem(curItem,sCode)) {
			    if (M4Item.validateCheckMethod(values)) {
					confirmAction();
			    }
			    else {
					popValidateMethodError(lCode.getText().toString());
			    }
			}
			else {
				popDupCodeError(lCode.getText().toString());
			}
			break;
		// Length, zero and zip errors need no case here because validateFieldValue already showed
		// their dialogs.
		case INPUT_ERR_NULL:
			popInputError();
			break;
		}
	}

	
	/**
	 * Starts the barcode screen with request code 19, the code onActivityResult treats as a scan.
	 */
	private synchronized void toScan() {
		Intent intent = new Intent(ItemEdit.this, TakeBarcode.class);
		intent.putExtra("reftype", 2);
		startActivityForResult(intent, 19);
	}
	
	/**
	 * Hands the current form to the form screen through SelectForm.curForm and waits for its
	 * result under request code 25.
	 */
	private synchronized void toEditForm() {
	     SelectForm.curForm = form;
	     Intent intent= new Intent(ItemEdit.this, Forms.class);
	     intent.putExtra("submit", false);
	     startActivityForResult(intent, 25);
	}

	/**
	 * Shows, for example, "Weight - Minimum 3 characters", using the label as currently displayed.
	 */
	private synchronized void popMinLengthError(String label, int length) {
		String msg = String.format("%s - Minimum %d characters",label,length);
		new AlertDialog.Builder (this)
		.setTitle (R.string.itemcmd_error_title_nodata)
		.setIcon (android.R.drawable.ic_dialog_alert)
		.setMessage (msg)
        .setNeutralButton(R.string.btn_ok, null)
        .show();
	}

	/**
	 * Shows a fixed embargo warning containing the zip that matched the list.
	 */
	private synchronized void popInvalidZipCodeError(String label,String zip) {
		String msg = String.format("Warning - Embargo is in place for this zip code (%s). Example Freight currently not accepting " +
				"shipments delivering to this point.Return freight to shipper.",zip);
		new AlertDialog.Builder (this)
		.setTitle (R.string.itemcmd_error_title_nodata)
		.setIcon (android.R.drawable.ic_dialog_alert)
		.setMessage (msg)
        .setNeutralButton(R.string.btn_ok, null)
        .show();
	}
	private synchronized void popZeroValueError(String label) {
		String msg = String.format("%s - Value cannot be zero",label);
		new AlertDialog.Builder (this)
		.setTitle (R.string.itemcmd_error_title_nodata)
		.setIcon (android.R.drawable.ic_dialog_alert)
		.setMessage (msg)
        .setNeutralButton(R.string.btn_ok, null)
        .show();
	}
	
	/**
	 * Lists the missing labels after the no-data text, separated by commas: Code and Weight give
	 * "Code, Weight".
	 */
	private synchronized void popInputError() {
		int size = errFieldLabels.size();
		StringBuffer sb = new StringBuffer();
		if (size > 0) {
			sb.append(getString(R.string.itemcmd_error_nodata)+"\n");
			for (int i=0; i<size-1; i++) {
				sb.append(errFieldLabels.elementAt(i)+", ");
			}
			sb.append(errFieldLabels.elementAt(size-1));
		}
		new AlertDialog.Builder (ItemEdit.this)
		.setTitle (R.string.itemcmd_error_title_nodata)
		.setIcon (android.R.drawable.ic_dialog_alert)
		.setMessage (sb.toString())
        .setNeutralButton(R.string.btn_ok, null)
        .show();
	}
	
	private synchronized void popValidateMethodError(String code) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_validation)
		.setMessage(code)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private synchronized void popDupCodeError(String code) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.itemcmd_error_title_nodata)
		.setMessage(getString(R.string.itemcmd_error_dup) + " " + code)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}

	/**
	 * Titles the dialog with the code label and shows the rejected value; OK starts a new scan.
	 */
	private synchronized void popErrorScancode(final String code) {
		String title = String.format(getString(R.string.item_invalid), lCode.getText());
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(code)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	toScan();
            }
		})
		.show();
	}
	
	/**
	 * Shows the configured Canadian zip message and cannot be dismissed without OK, which
	 * completes the save.
	 */
	private synchronized void popCanadaZip() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.item_canadazip)
		.setMessage(VLabel.getCanadaZipMsg())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	doItemAction();
            }
		})
		.show();
	}

	/**
	 * Asks whether to add or modify the item, titled with the item label in lower case. On yes it
	 * may first open forms, then saves directly or through popCanadaZip; on no nothing changes.
	 */
	private synchronized void confirmAction() {
		toEditForm = false;
		String title = null;
		switch(VItem.ItemCmd ) {
		case 20:
			title = getString(R.string.itemcmd_confirm_modify) + " " +
				sItem.toLowerCase() + "?";
			break;
		case 21:
			title = getString(R.string.itemcmd_confirm_add) + " " +
			sItem.toLowerCase() + "?";
			break;
		}
	    new AlertDialog.Builder(this)
	       .setTitle(title)
	       .setIcon(android.R.drawable.ic_dialog_info)
	       .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	       			// On an isRosenau add with a form not yet edited, the save is deferred to the
	       			// form editor's result.
	       			if (VItem.ItemCmd == 21 && M4Flag.isRosenau()) {
	       				if (hasForm && !hasEditedForm) {
		     				toEditForm = true;
	       				}
	       			}
	       			// Under isOakHarbor with item-level forms, form 300 is opened with
	       			// startActivity, which returns no result, so the save below still proceeds.
	       			if(M4Flag.isOakHarbor() && hasItemLevelForm){
		        		M4Form f = M4Form.get(300);
		        		if(f != null){
		        			SelectForm.curForm = f;
		        			Intent intent= new Intent(ItemEdit.this, Forms.class);
		        			intent.putExtra("back", false);
		        			intent.putExtra("lineno",M4Util.toIntValue(ItemEdit.this.lineno));
		        			M4Stop stop = VItem.curItemStop;
		        			if(stop != null)
		        				intent.putExtra("curstopsno", stop.serialno);
		        			startActivity(intent);
		        		}
		     		}
	       			if (toEditForm) {
	       				toEditForm();
	       			}
	       			else {
	       				// The second zip type shows the Canadian zip notice before saving, but
	       				// only when a message is configured.
	       				if (iZipType == ZipType_Canada && VLabel.getCanadaZipMsg() != null) {
	       					popCanadaZip();
	       				}
	       				else {
	       					doItemAction();
	       				}
	       			}
	           }
	       })
	       .setNegativeButton(R.string.btn_no, null)
	       .show();
	}
	
	
	/**
	 * Uses the item's stop, then the current item's stop, then the current stop, and allows
	 * editing only for stop types 2 and 8 while the current stop is active and has arrived.
	 */
	private synchronized boolean isOkToModify() {
		M4Stop stop = VItem.curItemStop;
		if (stop == null) {
			stop = VItem.curItem.stop;
		}
		if(stop == null)
			stop = VStop.curStop.stop;
		
		boolean toValid = false;
		if (stop.istoptype == 2 || stop.istoptype == 8) {
			if (VStop.curStop.isActive() && VStop.curStop.hasArrived()) {
				toValid = true;
			}
		}
		return (toValid);
	}
	
	
	/**
	 * Status can change only when editing is allowed, the screen modifies an existing item, and
	 * the current stop's status is at most RCT_ICODE_OK or equals RCT_ICODE_IE.
	 */
	private synchronized boolean isOkToModifyStatus() {
		boolean toValid = false;
		if (isOkToModify() && VItem.ItemCmd == 20) {
			if (VStop.curStop.stop.getStatus() <= M4RetCode.RCT_ICODE_OK || VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
				toValid = true;
			}
		}
		return (toValid);
	}
	
	
	/**
	 * Accepts a code whose length is at least vCode.min and, when vCode.max is positive, at most
	 * vCode.max; a max of 0 or less means no upper limit.
	 */
	private synchronized boolean isValidScancode(String code) {
		boolean toValid = false;
		if (code != null) {
			if ((code.length() >= vCode.min && (vCode.max <= 0 || code.length() <= vCode.max))) {
				toValid = true;
			}
		}
		return (toValid);
	}
	
	
	/**
	 * Quantity is always read-only. When editing is not allowed every input is locked; otherwise
	 * only the code can be locked, by isOKToModifyProNum.
	 */
	private synchronized void initEdit() {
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
		else {
			if (!isOKToModifyProNum()) {
				mCode.setFocusable(false);
			}
		}
	}

	/**
	 * Blocks code changes only for stop types 2 and 8 when both isOKModifyItem and isCustomCompany
	 * are set and the order type is "AF" or "TL"; every other case allows them.
	 */
	private synchronized boolean isOKToModifyProNum() {
		boolean toModify = true;
		if (VStop.curStop.stop.istoptype == 2 || VStop.curStop.stop.istoptype == 8) {
			if (M4Flag.isOKModifyItem()) { 
				if (M4Flag.isCustomCompany()) {
					String ordertype = VStop.curStop.stop.getOrderType();
					if ("AF".equals(ordertype) || "TL".equals(ordertype)) {
						toModify = false;
					}
				}
			}
		}
		return toModify;
	}
	
    /**
     * Sets the form field as a side effect: the current item's form if it has one, otherwise form
     * 5 under isRosenau. Returns whether a form was found.
     */
    private synchronized boolean hasForm() {
        boolean hasform = false;
        if (curItem != null) {
        	form = curItem.form;
        }
        if (form == null) {
        	int formnbr = 0;
        	if (M4Flag.isRosenau()) formnbr = 5;
        	if (formnbr > 0) {
        		form = M4Form.get(formnbr);
        	}
        }
    	if (form != null) hasform = true;
    	return hasform;
    }

    /**
     * True only under isOakHarbor when at least one item-level form exists for the current stop's
     * type.
     */
    private synchronized boolean hasItemLevelForm(){
    	 boolean hasForm = false;
    	 if(M4Flag.isOakHarbor()){
    		FormManager formManager = new FormManager();
    		Vector<M4Form> forms = formManager.getFormsByStopType("I",VStop.curStop.stop.istoptype);
    		if(forms!= null && forms.size() >=1)
    			hasForm = true;
    	 }
    	return hasForm;
    }
    
    
    /**
     * Compares each widget with its loaded value and stops at the first difference. Numeric fields
     * compare as floats, so "5" and "5.0" match; text fields compare trimmed; the hazmat box
     * compares with the value itemdesc loaded.
     */
    private synchronized boolean hasModified() {
    	boolean flag = itemModified;
    	String value;
    	if (!flag) {
    		// The code compares the item's stored code with sCode, which the code field's text
    		// watcher keeps current.
    		value = curItem != null ? curItem.getStringData(3) : null;
    		if (value != null) {
    			if (!value.trim().equals(sCode)) flag = true;
    		}
    	}
    	
    	if (!flag) {
    		value = mDesc.getText().toString();
    		if (value != null && sDesc != null) {
    			if (!value.trim().equals(sDesc.trim())) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mPieces.getText().toString();
    		if (value != null) {
    			if (!isFloatEqual(sPieces,value)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mWeight.getText().toString();
    		if (value != null) {
    			if (!isFloatEqual(sWeight,value)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mVolume.getText().toString();
    		if (value != null) {
    			if (!isFloatEqual(sVolume,value)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mUnit.getText().toString();
    		if (value != null) {
    			if (!isFloatEqual(sUnit,value)) flag = true;
    		}
    	}
    	// The unit-type spinner counts as changed when its position differs from the one derived
    	// from the item's stored type.
    	if (!flag) {
    		int v = mUnitType.getSelectedItemPosition();
    		int type = 0;
    		value = curItem != null ? curItem.getStringData(13) : null;
    		if (value != null) {
    			if (value.indexOf("L")>=0) type = 1;
    		}
    		if (type != v) flag = true;
    	}
    	if (!flag && toShowCityState) {
    		value = mCity.getText().toString();
    		if (value != null) {
    			if (!value.trim().equals(sCity)) flag = true;
    		}
    	}
    	if (!flag && toShowCityState) {
    		value = mState.getText().toString();
    		if (value != null) {
    			if (!value.trim().equals(sState)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mZip.getText().toString();
    		if (value != null) {
    			if (!value.trim().equals(sZip)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mSpecsvc.getText().toString();
    		if (value != null) {
    			if (!value.trim().equals(sSpecsvc)) flag = true;
    		}
    	}
    	if (!flag) {
    		value = mInstr.getText().toString();
    		if (value != null) {
    			if (!value.trim().equals(sInstr.trim())) flag = true;
    		}
    	}
    	if (!flag) {
    		if (mHazmat.isChecked() != itemdesc.isHazmat) flag = true;
    	}
    	
    	return (flag);
    }

    /**
     * Empty strings count as "0.0"; otherwise both are parsed and printed back, so "2" and "2.00"
     * both become "2.0" and match. Text that does not parse makes them unequal.
     */
    private synchronized boolean isFloatEqual(String org, String cur) {
    	boolean isequal = false;
    	float value1, value2;
    	try {
    		if (org.length() == 0) org = "0.0";
    		if (cur.length() == 0) cur = "0.0";
	    	else {
	    		value2 = Float.valueOf(cur).floatValue();
	    		cur = String.valueOf(value2);
	    		value1 = Float.valueOf(org).floatValue();
	    		org = String.valueOf(value1);
	    	}
	    	if (org.equals(cur)) isequal = true;
    	} catch (Exception nme) {
    	}
    	return (isequal);
    }
    
    /**
     * Returns the key and value of the first entry of the item's ITEM_ key-value map, or null when
     * there is no item, extra data or map; an empty map gives an array of two nulls.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized String[] getExtraInfo() {
    	String[] info = null;
    	if (curItem != null) {
    		if (curItem.itemExtraData != null) {
    			Map kv = curItem.itemExtraData.getKeyValue("ITEM_");
    			if (kv != null) {
    				info = new String[2];
    				Iterator it = kv.entrySet().iterator();
    				if (it.hasNext()) {
    			        Map.Entry me = (Map.Entry)it.next();
    			        info[0] = (String)me.getKey();
    			        info[1] = (String)me.getValue();
    				}
    			}
    		}
    	}
    	return (info);
    }
    
    /**
     * Parses the text as a float and prints it back: "12" gives "12.0", while blank or unparsable
     * text gives "0.0".
     */
    private synchronized String toFloatString(String value) {
    	float fv = 0f;
    	try {
    		fv = Float.valueOf(value);
    	} catch (Exception e) {
    	}
    	return (String.valueOf(fv));
    }
}
