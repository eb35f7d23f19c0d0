/*
 * Shows one item of the current stop and lets the user change it: its status through a spinner,
 * the delivered quantity, the scancode (by scanning, keying in or editing), the truck compartment,
 * photos, messages and forms. onCreate reads the item from VItem.curItem and fills each row from
 * VLabel label overrides and VItem.toShowField switches. isOkToModify runs first and sets
 * isValidStop, isOKSetStatus, isOKScan and toShowScan, which initStatus, initQtyDel and the icon
 * grid then read, so that order must hold. Scan and key-in results go through scanned or
 * popConfirm, which update the item and redraw the grid. finish closes only once isOkToFinish
 * accepts the quantity and photo rules, and then pushes item state back to the stop.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.db.FormManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VItemPhotoManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Registers itself as VStop.curActivity while open. Most public fields are shared between the
 * listeners built in onCreate and the dialog helpers below.
 */
public class ItemDetail extends Activity {

	/**
	 * Request code for the truck-compartment scan. It differs from the action ids 17 and 19, which
	 * are also used as request codes in onActivityResult.
	 */
	private static final int ACT_SCANTRUCKCOMP = 1000;
	
	/**
	 * Positive button of the key-in dialog. The key-in TextWatcher enables it only when the typed
	 * text may be saved.
	 */
	public Button dialogOk;
	/**
	 * Kept so the hardware-scanner path in the key-in watcher can dismiss the dialog by itself.
	 */
	private AlertDialog keyinDialog;
	
	private M4Item item;
	
	/**
	 * True while a scan may still be applied. Set by isOkToModify and the status listeners,
	 * cleared by scanned. onCreate reads it once to decide whether the scancode field gets its
	 * tap-to-edit listener.
	 */
	public boolean isOKScan = false;
	/**
	 * Decides whether initStatus offers the full return-code list and whether the spinner is
	 * enabled.
	 */
	public boolean isOKSetStatus = false;
	/**
	 * Set by isOkToModify when the item's stop is one of the active stop's tickets, or in some
	 * modes a departed matching stop. finish pushes state back only when it is true.
	 */
	public boolean isValidStop = false;
	public boolean okModify = false;
	/**
	 * When true, finish may recompute the stop status from the item. It is set by scanned and by
	 * spinner selections.
	 */
	public boolean updateStopStatus = false;
	/**
	 * Initial enabled state handed to the key-in and scan icon models.
	 */
	public boolean toShowScan;
	/**
	 * True under action 47. It switches every scanned check and count to the rescanned flag and
	 * count.
	 */
	public boolean isRestartScan;
	
	/**
	 * Set when the label mask is 'N'. It makes the key-in field accept numbers only.
	 */
	public boolean keyinNumeric;
	
	/**
	 * The item's scancode, trimmed, or null when blank. Scanned and keyed values are compared
	 * against it.
	 */
	public String itemScancode;
	public String orderType;
	/**
	 * Value waiting to be saved. It is filled from a scanner result, the key-in field or the first
	 * edit field, and popConfirm writes it to the item.
	 */
	public String scancode1;
	/**
	 * Second entry from editScancode. OK stays disabled until it equals scancode1.
	 */
	public String scancode2;
	
	/**
	 * Text of the delivered-quantity field. isOkToFinish parses it only when saveQtyDel is set.
	 */
	private String sQtyDel;
	
	public TextView lScanCode;
	public EditText mQtyDel;
	
	/**
	 * Set by the quantity TextWatcher. While it is false, isOkToFinish ignores the field.
	 */
	public boolean saveQtyDel;
	
	public TextView mScanCode;
	public TextView mTruckComp;
	/**
	 * Icon grid. It is invalidated after every change that can enable or disable an icon.
	 */
	public GridView grid;

	/**
	 * Tracks the item's photos. It decides whether the picture icon is enabled and supplies the
	 * photo count that isOkToFinish checks.
	 */
	private VItemPhotoManager vItemPhoto;
	/**
	 * Kept so initQtyDel can detach it before setting text. Otherwise that programmatic setText
	 * would mark the quantity as edited.
	 */
	private TextWatcher textWatchCallback;
	
	// KEY-IN
	private EditText mEdit1;
	public Button mEditScanCodeOK;
	/**
	 * Read again each time popKeyin opens. It gates the newline-terminated input path.
	 */
	private boolean hasScanner;
	
	// SPINNER
	public Spinner spinner;
	/**
	 * Return-code indexes as strings, matched position by position with the spinner labels. A
	 * spinner position maps back to a status through this list.
	 */
	private List<String> statusICodes;
	
	/**
	 * The activity that was VStop.curActivity before this one. isOkToModify checks whether it is a
	 * ScanItemList.
	 */
	public Activity prevActivity;
	
	private boolean isDeliveryStop;
	
	/**
	 * Display labels, taken from VLabel overrides or layout and resource defaults, and reused in
	 * dialog titles, messages and toasts.
	 */
	public String label_status;
	public String label_item;
	public String label_itemscancode;
	public String label_qtydel;
	
	/**
	 * Labels of the truck-compartment and delivered-quantity rows. They are kept so their
	 * visibility and text can be changed after onCreate.
	 */
	public TextView lTruckComp;
	public TextView lQtyDel;
	
	/**
	 * Counts spinner selection events. Zero means the next event comes from initialization or a
	 * reset, so it is applied without asking.
	 */
	private int spinnerSelectCount = 0;


	/**
	 * Builds the screen in a fixed order: item and permission flags first, then field rows, the
	 * spinner listener, initStatus, initQtyDel, extra info and finally the icon grid.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.itemdetail);

	    // Swaps the current activity so other code can reach this screen through
	    // VStop.curActivity, while the previous one is kept for isOkToModify.
	    prevActivity = VStop.curActivity;
	    VStop.curActivity = this;
	    
	    // Action 47 puts the screen into rescan mode for all scan checks below.
	    isRestartScan = VActionManager.CurActId == 47;
	    VLabel vLabel = new VLabel("item", "scancode");
	    if (vLabel.mask == 'N') keyinNumeric = true;
	    else keyinNumeric = false;

	    // The item must be set in VItem.curItem before this screen starts; everything below reads
	    // it.
	    item = VItem.curItem;
	    
	    vItemPhoto = new VItemPhotoManager(item);
	    
	    this.orderType = item.stop.getOrderType();
	    // isOkToModify must run here, before any view work, because it also sets isValidStop,
	    // isOKSetStatus, isOKScan and toShowScan, which later steps read.
	    this.okModify = isOkToModify();
	    
	    isDeliveryStop = item.stop.isDelivery();
	    
	    TextView item_title = (TextView)findViewById(R.id.item_title);
	    TextView item_code = (TextView)findViewById(R.id.item_code);
	    TextView tv_item_code_value = (TextView)findViewById(R.id.item_code_value);
	    
	    TextView item_custname = (TextView)findViewById(R.id.item_custname);
	    TextView tv_item_custname_value = (TextView)findViewById(R.id.item_custname_value);
	    
	    TextView item_desc = (TextView)findViewById(R.id.item_desc); 
	    TextView tv_item_desc_value = (TextView)findViewById(R.id.item_desc_value);
	    TextView item_pieces = (TextView)findViewById(R.id.item_pieces); 
	    TextView tv_item_pieces_value = (TextView)findViewById(R.id.item_pieces_value);
	    
	    lScanCode = (TextView)findViewById(R.id.item_scancode); 
	    mScanCode = (TextView)findViewById(R.id.item_scancode_value);
	    
	    lTruckComp = (TextView)findViewById(R.id.item_truckcomp);
	    mTruckComp = (TextView)findViewById(R.id.item_truckcomp_value);
	    
	    TextView item_ordered = (TextView)findViewById(R.id.item_qtyordered); 
	    TextView tv_item_ordered_value = (TextView)findViewById(R.id.item_qtyordered_value);
	    
	    lQtyDel = (TextView)findViewById(R.id.item_qty);
	    mQtyDel = (EditText)findViewById(R.id.item_qty_value);
	    
	    TextView item_instr = (TextView)findViewById(R.id.item_instr); 
	    TextView tv_item_instr_value = (TextView)findViewById(R.id.item_instr_value);
	    TextView item_weight = (TextView)findViewById(R.id.item_weight); 
	    TextView tv_item_weight_value = (TextView)findViewById(R.id.item_weight_value);
	    TextView item_cube = (TextView)findViewById(R.id.item_volume); 
	    TextView tv_item_cube_value = (TextView)findViewById(R.id.item_volume_value);
	    TextView item_units = (TextView)findViewById(R.id.item_unit); 
	    TextView tv_item_units_value = (TextView)findViewById(R.id.item_unit_value);
	    
	    TextView item_unittype = (TextView)findViewById(R.id.item_unittype); 
	    TextView tv_item_unittype_value = (TextView)findViewById(R.id.item_unittype_value);
	    
	    TextView tv_item_status = (TextView)findViewById(R.id.item_status);
	    TextView item_extra = (TextView)findViewById(R.id.item_extra); 
	    
	    TextView tv_item_extra_value = (TextView)findViewById(R.id.item_extra_value);
	    
	    // The refused-items button is hidden in the first flag mode tested and whenever the second
	    // is off. Otherwise it shows only for stop type 1, and it gets a listener and is enabled
	    // only once the item is scanned.
	    Button scanRefusedItems = (Button)findViewById(R.id.scanrefitems);
	    boolean isCVS = M4Flag.isCVSRetail();
	    if(isCVS) {
	    	scanRefusedItems.setVisibility(View.GONE);
	    } else if(!M4Flag.isOmni()) {
	    	// DO NOT show button for non-OMNI customers
	    	scanRefusedItems.setVisibility(View.GONE);
	    } else {
	    	if(VItem.curItem.stop.istoptype == 1) {
	    		if(VItem.curItem.isScanned()) {
	    			scanRefusedItems.setVisibility(View.VISIBLE);
	    			scanRefusedItems.setEnabled(true);
	    			scanRefusedItems.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Intent i = new Intent(ItemDetail.this, OmniScanRefusedItems.class);
				            startActivity(i);
						}        
			        });
	    		} else {
	    			scanRefusedItems.setVisibility(View.VISIBLE);
	    			scanRefusedItems.setEnabled(false);
	    		}
	    	} else {
	    		scanRefusedItems.setVisibility(View.GONE);
	    	}
	    }
	    
	    // Default title label, replaced by a VLabel override when one exists.
	    label_item = getString(R.string.item_viewitem);
	    
	    String item_str = VLabel.getLabel("item", "item");
		if (item_str != null) {
			label_item = item_str;
		}
		// The title is the item label plus the item's string data field 2, e.g. a label of "Item"
		// gives "Item - " followed by that field.
		item_title.setText(label_item + " - " + item.getStringData(2));
	    
	    String item_code_str = VLabel.getLabel("item", "code");
		if (item_code_str != null) {
			item_code.setText(item_code_str);
		}
		
		String itemno = null;
		itemno = item.getStringData(3);
		
	    // In this mode the code row shows "sku/vale" when both exist, otherwise whichever one
	    // exists. When both are null, the row keeps its layout text.
	    if (M4Flag.isCoppel()) {
			String vale = item.getVALE();
			String sku = item.getSKU();
			if (sku != null && vale != null) {
				tv_item_code_value.setText(String.format("%s/%s", sku, vale));
			} else {
				if (sku != null)
					tv_item_code_value.setText(sku);
				if (vale != null)
					tv_item_code_value.setText(vale);
			}
		} else {
			tv_item_code_value.setText(itemno);
		}
		
		if (isCVS) {
			item_custname.setVisibility(View.VISIBLE);
			tv_item_custname_value.setVisibility(View.VISIBLE);
			
			// For stop type 2 the customer name comes from the current stop's matching stop, not
			// from the item's own stop.
			if (item.stop.istoptype == 2) {
				M4Stop mstop = VStop.getCurStop().getMatchStop(item.stop);
				tv_item_custname_value.setText(mstop.getCustomerName());
			} else {
				tv_item_custname_value.setText(item.stop.getCustomerName());
			}
		} else {
			item_custname.setVisibility(View.GONE);
			tv_item_custname_value.setVisibility(View.GONE);
		}
		
		String desc_str = VLabel.getLabel("item", "description");
		if (desc_str != null) {
			item_desc.setText(desc_str);
		}
		
		if (VItem.toShowField(11)) {
			tv_item_desc_value.setText(item.getStringData(4));
		} else {
			item_desc.setVisibility(View.GONE);
			tv_item_desc_value.setVisibility(View.GONE);
		}
	    
		if (VItem.toShowField(3)) {
			
			String pieces_str = getString(R.string.item_pieces);
			String label = VLabel.getLabel("item", "pieces");
			
			if (label != null) {
				pieces_str = label;
			} else if (M4Item.isVolumePickup(itemno)) {
				pieces_str = getString(R.string.item_bills);
			} 
			
			item_pieces.setText(pieces_str);
			tv_item_pieces_value.setText(item.getValue(8));
		} else {
			item_pieces.setVisibility(View.GONE);
			tv_item_pieces_value.setVisibility(View.GONE);
		}
		
		// A blank scancode becomes null, so "   " counts as having no scancode in later
		// comparisons.
		itemScancode = item.getScancode();
		if (itemScancode != null) {
			itemScancode = itemScancode.trim();
			if (itemScancode.length() == 0)
				itemScancode = null;
		}
		
		// The scancode row is read-only. Tap-to-edit is added only when the item requires editing
		// and isOKScan was already set by isOkToModify.
		if (VItem.toShowField(2)) {
			label_itemscancode = VLabel.getLabel("item", "scancode");
			if (label_itemscancode != null) {
				lScanCode.setText(label_itemscancode);
			} else {
				label_itemscancode = getString(R.string.item_scancode);
			}
			mScanCode.setText(itemScancode);
			mScanCode.setFocusable(false);
			
			if (item.requireEditScancode()) {
				TextView item_scancode_flag = (TextView)findViewById(R.id.item_scancode_flag);
				item_scancode_flag.setVisibility(View.VISIBLE);
				
				if (isOKScan) {
					mScanCode.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							editScancode();
						}
					});
				}
			}
		} else {
			lScanCode.setVisibility(View.GONE);
			mScanCode.setVisibility(View.GONE);
		}
		
		if (VItem.toShowField(14)) {
			lTruckComp.setVisibility(View.VISIBLE);
			mTruckComp.setVisibility(View.VISIBLE);
			mTruckComp.setFocusable(false);
			
	    	// A null compartment leaves the layout text in place. Any later text change is written
	    	// back into the item by the watcher below.
	    	if (item.getTruckComp() != null) {
				mTruckComp.setText(item.getTruckComp());
			}
	    	
	    	// a tap scans the truck compartment unless typing was enabled by a long press
	    	mTruckComp.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// A plain tap launches a scanner. After a long press the field is focusable in
					// touch mode and the tap only focuses it; the flag is then cleared, so the
					// next tap scans again.
					if(!v.isFocusableInTouchMode()){
						Intent scanIntent;
						// One of two in-app scanner activities is chosen by flag. Otherwise the
						// external SCAN intent is used, and if no app handles it,
						// ActivityNotFoundException is caught and a toast shown.
						if(M4Flag.useScandit()) {
	                		scanIntent = new Intent(ItemDetail.this, ScanditScanner.class);
	                		scanIntent.putExtra("parent", 0);
	                	}
						else if(M4Flag.useMLKitForScanning()) {
							scanIntent = new Intent(ItemDetail.this, MLKitScanActivity.class);
						} else {
	                		scanIntent = new Intent("com.google.zxing.client.android.SCAN");
	                    }
						try {
							startActivityForResult(scanIntent, ACT_SCANTRUCKCOMP);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ItemDetail.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
						}
					}
			        v.setFocusableInTouchMode(false);
				}
	    		
	    	});
	    	// a long press lets the truck compartment be typed in
	    	mTruckComp.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v) {
					v.setFocusableInTouchMode(true);
					return false;
				}
	    		
	    	});
	    	
	    	// Every change, typed or set from a scan result, is copied straight into the item as
	    	// the truck compartment. Absent text is stored as null.
	    	mTruckComp.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable s) {
					String sTruckComp = null;
					if(s != null)
						sTruckComp = s.toString();
					item.setTruckComp(sTruckComp);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) { 	    }

				public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    		
	    	});
	    	
		} else {
			lTruckComp.setVisibility(View.GONE);
			mTruckComp.setVisibility(View.GONE);
		}
		
		// The delivered-quantity row needs both field 0 and field 1, and hiding the ordered row
		// hides it too. label_qtydel then stays null, so initQtyDel falls back to the resource
		// text.
		if (VItem.toShowField(0)) {
			String ordered_str = VLabel.getLabel("item", "ordered");
			if (ordered_str != null) {
				item_ordered.setText(ordered_str);
			}
			
			if (VItem.toShowField(1)) {
				label_qtydel = lQtyDel.getText().toString();
				String qtydel_str = VLabel.getLabel("item", "qtydel");
				if (qtydel_str != null) {
					label_qtydel = qtydel_str;
				}
			} else {
				lQtyDel.setVisibility(View.GONE);
				mQtyDel.setVisibility(View.GONE);
			}
			tv_item_ordered_value.setText(item.getStringData(6));			
		} else {
			item_ordered.setVisibility(View.GONE);
			tv_item_ordered_value.setVisibility(View.GONE);
			lQtyDel.setVisibility(View.GONE);
			mQtyDel.setVisibility(View.GONE);
		}
		
		if (VItem.toShowField(7)) {
			String item_instr_str = VLabel.getLabel("item", "instructions");
			if (item_instr_str != null) {
				item_instr.setText(item_instr_str);
			}
			// In the first flag mode the instructions come from stop data fields 25 and 26 joined
			// by a space; otherwise from item field 5.
			if (M4Flag.isCVSRetail()) {
				tv_item_instr_value.setText(item.stop.getStringData(25) + " " + item.stop.getStringData(26));
			} else {
				tv_item_instr_value.setText(item.getStringData(5));
			}
		} else {
			item_instr.setVisibility(View.GONE);
			tv_item_instr_value.setVisibility(View.GONE);
		}

		if (VItem.toShowField(4)) {
			String item_weight_str = VLabel.getLabel("item", "weight");
			if (item_weight_str != null) {
				item_weight.setText(item_weight_str);
			}
			tv_item_weight_value.setText(item.getValue(9));
		} else {
			item_weight.setVisibility(View.GONE);
			tv_item_weight_value.setVisibility(View.GONE);
		}
		
		if (VItem.toShowField(5)) {
			String item_cube_str = VLabel.getLabel("item", "cube");
			if (item_cube_str != null) {
				item_cube.setText(item_cube_str);
			}
			tv_item_cube_value.setText(item.getValue(10));
		} else {
			item_cube.setVisibility(View.GONE);
			tv_item_cube_value.setVisibility(View.GONE);
		}
		if (VItem.toShowField(6)) {
			String item_units_str = VLabel.getLabel("item", "units");
			if (item_units_str != null) {
				item_units.setText(item_units_str);
			}
			tv_item_units_value.setText(item.getValue(11));
			// Unit type is set here and again inside the next branch. It is hidden when field 8 is
			// off.
			tv_item_unittype_value.setText(item.getStringData(13));
			if (VItem.toShowField(8)) {
				String item_unittype_str = VLabel.getLabel("item", "unittype");
				if (item_unittype_str != null) {
					item_unittype.setText(item_unittype_str);
				}
				tv_item_unittype_value.setText(item.getStringData(13));
			} else {
				item_unittype.setVisibility(View.GONE);
				tv_item_unittype_value.setVisibility(View.GONE);
			}
		} else {
			item_units.setVisibility(View.GONE);
			tv_item_units_value.setVisibility(View.GONE);
			item_unittype.setVisibility(View.GONE);
			tv_item_unittype_value.setVisibility(View.GONE);
		}
		
		String status_str = VLabel.getLabel("item", "status");
		// label_status keeps the layout text unless VLabel supplies an override. It is reused in
		// the quantity warning in isOkToFinish.
		label_status = tv_item_status.getText().toString();
		if (status_str != null) {
			tv_item_status.setText(status_str);
			label_status = status_str;
		}

		// SPINNER
		spinner = (Spinner) findViewById(R.id.Spinner01);
		// Two selection paths: in the two flag modes tested first, changes after the first go
		// through a confirmation dialog; in all others every selection is applied at once.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int selectedItem, long id) {
				// Example: the user picks position 3 and a dialog appears. "No" calls
				// resetSpinnerSelection, which selects position 0 and zeroes the counter, so the
				// resulting event applies code 0 without a prompt.
				if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
					if (spinnerSelectCount == 0) {
						// the first selection comes from initialization,
						// so it is applied without asking the user.
						onSpinnerSelect(selectedItem);
					} else {
						int message = R.string.item_confirmexception;
						if (M4Flag.isCVSRetail())
							message = R.string.cvsra_item_confirmexception;
						new AlertDialog.Builder(ItemDetail.this)
								.setTitle(R.string.alert_warning_title)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(message)
								.setPositiveButton(R.string.btn_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												onSpinnerSelect(selectedItem);
											}
										})
								.setNegativeButton(R.string.btn_no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												resetSpinnerSelection();
											}
										}).show();
					}
	                spinnerSelectCount++;
				} else {
					// Each list entry is a return-code index stored as text, e.g. statusICodes
					// ["0","5"] and position 1 give status 5.
					int indexOfRetCode = Integer.valueOf(
							statusICodes.get(selectedItem)).intValue();
					item.setStatus(indexOfRetCode);
					vItemPhoto.update(item);

					okModify = isOkToModify();

					// The stop follows the item's status except in the three flag modes excluded
					// here.
					updateStopStatus = (!M4Flag.isOmni() && !M4Flag.isOakHarbor()
							&& !M4Flag.isCVSRetail());
					
					// The first event comes from initialization, so the item is marked checked
					// only on later selections.
					if(spinnerSelectCount > 0){
						item.checked();
					}
					
					// Scanning stays possible only while the status is OK and the item is not yet
					// scanned, or rescanned under action 47.
					boolean isScanned = isRestartScan ? item.isRescanned() : item.isScanned();
					isOKScan = (indexOfRetCode == M4RetCode.RCT_ICODE_OK) && !isScanned;
					if (grid != null)
						grid.invalidateViews();
					
					// For a multi-ticket stop in this mode, a user-chosen code that does not
					// complete the stop and whose action text starts with 'B' asks whether to
					// apply it to all tickets.
					if(M4Flag.isOakHarbor() && !VRetCode.hasStopCompleted(indexOfRetCode) && VStop.curStop.isMultiTickets() && spinnerSelectCount != 0) {
						M4RetCode retCode = M4RetCode.RetCodes.get(indexOfRetCode);
						
						if(retCode != null) {
							String mAction = retCode.getStringData(2);
							if(mAction != null) {
								if(mAction.charAt(0) == 'B') {
									//pop up a confirmation dialog
									popSetStatusAllTickets(indexOfRetCode);
								}
							}
						}
					}

					// In the same mode, choosing the exception code opens each item form with data
					// field 1 equal to "303" for the current stop type. It passes the item's line
					// number and, when set, the item stop's serial number.
					if (M4Flag.isOakHarbor() && indexOfRetCode == M4RetCode.RCT_ICODE_EX && spinnerSelectCount != 0) {
						FormManager fm = new FormManager();
						Vector<M4Form> vForms = fm.getFormsByStopType("I", VStop.curStop.stop.istoptype);
						
						if(vForms != null) {
							for(M4Form form : vForms) {
								if(form != null) {					
									if(form.getStringData(1).equals("303")) {		
										SelectForm.curForm = form;
										Intent i = new Intent(ItemDetail.this, Forms.class);
										i.putExtra("back", false);
										i.putExtra("lineno", M4Util.toIntValue(item.lineno));
										if(VItem.curItemStop != null) {
											i.putExtra("curstopsno", VItem.curItemStop.serialno);
										}
										startActivity(i);
									}
								}
							}
						}
					}
					spinnerSelectCount++;
				}
			}

			// Applies a selection in the confirming modes. Unlike the direct path, it always marks
			// the item checked and takes updateStopStatus only from the two flags that route here.
			private void onSpinnerSelect(int selectedItem) {
				int indexOfRetCode = Integer.valueOf(statusICodes.get(selectedItem)).intValue();
				item.setStatus(indexOfRetCode);
				vItemPhoto.update(item);

				okModify = isOkToModify();

				updateStopStatus = (!M4Flag.isOmni() && !M4Flag.isCVSRetail());
				item.checked();
				boolean isScanned = isRestartScan ? item.isRescanned() : item.isScanned();
				isOKScan = (indexOfRetCode == M4RetCode.RCT_ICODE_OK) && !isScanned;
				if (grid != null)
					grid.invalidateViews();
			}

			// Zeroing the counter makes the spinner event caused by setSelection(0) count as an
			// initial selection, so it is applied without a new prompt.
			private void resetSpinnerSelection() {
				spinner.setSelection(0);
				spinnerSelectCount = 0;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// The listener is attached first, so the selection that initStatus sets reaches it as the
		// first, unconfirmed event. initQtyDel relies on okModify and label_qtydel computed above.
		initStatus();
		initQtyDel();
		
		if (VItem.toShowField(12)) {
			// getExtraInfo returns label and value from the first "ITEM_" entry. An override label
			// replaces its key as the row title.
			String[] extrainfo = getExtraInfo();
			if (extrainfo != null) {
				String extra_str = VLabel.getLabel("item", "extra");
				if (extra_str != null) {
					item_extra.setText(extra_str);
				} else {
					item_extra.setText(extrainfo[0]);
				}
				tv_item_extra_value.setText(extrainfo[1]);
			} else {
				item_extra.setVisibility(View.GONE);
				tv_item_extra_value.setVisibility(View.GONE);
			}
		} else { 
			item_extra.setVisibility(View.GONE);
			tv_item_extra_value.setVisibility(View.GONE);
		}
		
		// action ids: 28 messages, 17 picture, 40 key-in, 19 scan barcode, 25 forms, 3 back
		int[] imgs = { 28, 17, 40, 19, 25, 3};
		// texts, icons and cmds are parallel to imgs, so index i describes one icon across all
		// four arrays.
		String[] texts = { getString(R.string.act_messages), getString(R.string.act_picture), getString(R.string.act_keyin), getString(R.string.act_scanbarcode), getString(R.string.act_forms), getString(R.string.act_back)};
		int[] icons = {R.drawable.m4mail2, R.drawable.m4camera, R.drawable.m4keyin, R.drawable.m4barcode2, R.drawable.m4form2, R.drawable.img_return2};
		// Key-in and back have no activity class; the grid's click switch handles them directly.
		Class<?>[] cmds = { SelectMessages.class, TakePicture.class, null, TakeBarcode.class, Forms.class, null};
				
		ArrayList<ImageIconModel> listIcons = new ArrayList<ImageIconModel>();
		// Icons are added in array order and filtered by mode. Key-in, scan, messages and picture
		// are left out in the first flag mode, and back appears only there. Forms appear only in
		// another mode, outside line-haul, and only when item forms exist.
		for (int i = 0; i < imgs.length; ++i) {
			
			ImageIconModel iconModel;
			
			if(imgs[i] == 40) {
				if(!M4Flag.isCVSRetail()) {					
					// Key-in and scan start with toShowScan as their enabled state. getView may
					// then disable them but never enables them.
					iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i], toShowScan);
					listIcons.add(iconModel);
				}
			} else if(imgs[i] == 19) { 
				if(!M4Flag.isCVSRetail()) {					
					iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i], toShowScan);
					listIcons.add(iconModel);
				}
			} else if(imgs[i] == 25) {
				if(M4Flag.isOakHarbor()) {
	    			if(!M4Flag.isOakHarborLineHaul() && SelectForm.getFormCount("I") > 0) {
	                	iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i], true);
	                	listIcons.add(iconModel);
	                }
	    		}
			} else if(imgs[i] == 28) {
				if(!M4Flag.isCVSRetail()) {					
					iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i]);
					listIcons.add(iconModel);
				}
			} else if(imgs[i] == 17) {
				if(!M4Flag.isCVSRetail()) {					
					iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i]);
					listIcons.add(iconModel);
				}
			} else if(imgs[i] == 3) {
				if (M4Flag.isCVSRetail()) {
					iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i]);
					listIcons.add(iconModel);
				}
			} else {
				iconModel = new ImageIconModel(imgs[i], texts[i], icons[i], cmds[i]);
				listIcons.add(iconModel);
			}
		}
		
		grid = (GridView)findViewById(R.id.icon_activity);
		
		// One column per icon, so all icons share a single row.
		grid.setNumColumns(listIcons.size());
		grid.setAdapter(new ImageIconAdapter(this, listIcons) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				ImageIconHolder holder;
				if (rowView == null) {
					LayoutInflater inflater = ItemDetail.this.getLayoutInflater();
					rowView = inflater.inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(rowView);
					rowView.setTag(holder);
					// The position tag is refreshed on recycled views as well, so the shared click
					// listener always reads the cell's current position.
					holder.mIcon.setTag(position);
					
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							ImageIconModel item = getItem(position);
							
							// Dispatches on the action id, not the position, so filtering icons
							// out of the list does not shift any action.
							switch(item.id) {
							case 28:
								new SelectMessages(v.getContext());
								break;
							case 17:
								doPhoto();
								break;
							case 40:
								popKeyin();
								break;
							case 25:
								new SelectForm(v.getContext(), "I");
								break;
							case 19:
								// In this mode an item with a scancode gets a prompt showing it.
								// "Yes" marks the item scanned with method S without launching the
								// scanner.
								if (M4Flag.isReico() && ItemDetail.this.item.hasScancode()) {
									new AlertDialog.Builder(ItemDetail.this)
									.setTitle(R.string.item_askautoscan)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(itemScancode)
									.setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											scanned("S");
										}
										
									}).show();
								} else {
									// The action id 19 is the request code, so the barcode result
									// comes back to the matching case in onActivityResult.
									Intent i = new Intent(v.getContext(), item.cmd);
						            i.putExtra("reftype", 2);
						            ItemDetail.this.startActivityForResult(i, item.id);
								}
								break;
							case 3:
								ItemDetail.this.finish();
								break;
							default:
								doPhoto();
								break;
							}
						}
					});
				} else {
					holder = (ImageIconHolder)rowView.getTag();
					holder.mIcon.setTag(position);
				}
				
				ImageIconModel item = getItem(position);
				holder.mTxt.setText(item.txt);
				holder.mIcon.setBackgroundResource(item.icon);
				
				switch(item.id) {
				case 17: 
					// Recomputed on every bind, so the picture icon follows vItemPhoto after
					// photos are added.
					item.enabled = vItemPhoto.canTakePhoto();
					break;
				case 40:
				case 19:
					// getView only ever disables these icons: once the item is scanned (rescanned
					// under action 47) or its status is above OK, key-in and scan stay off.
					if ((isRestartScan ? ItemDetail.this.item.isRescanned() : ItemDetail.this.item.isScanned()) || ItemDetail.this.item.getStatus() > M4RetCode.RCT_ICODE_OK) {
						item.enabled = false;
					}
					break;
				}
				
				holder.mTxt.setEnabled(item.enabled);
				holder.mIcon.setEnabled(item.enabled);
				
				return rowView;
			}
		});
		
		ImageView help = (ImageView)findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
	    HelpDialog.showLogo(this, help);
	    
		// Three or more taps on the optional debug image show the item's raw extra data. The
		// counter is static, so taps add up across instances of this screen.
		ImageView dbg = (ImageView)findViewById(R.id.item_dbg);
		if (dbg != null) {
	    	dbg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dbgCount++;
					if (dbgCount >= 3) dbgExtraData();
				}
			});
		}
	}

	static private int dbgCount = 0;
	
	/**
	 * Request codes are the action ids 19 and 17 from the grid, or ACT_SCANTRUCKCOMP. A null
	 * intent, such as a cancelled capture, leaves everything unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case 19:
			if (intent != null) {
				String scancode = intent.getStringExtra("contents");
				// If the scancode may be changed, the scanned value is offered for confirmation as
				// the new code. Otherwise it must equal itemScancode exactly, e.g. scanning "A12"
				// against "A12" marks the item scanned with method S.
				if(isOKToModifyScancode()) {
					scancode1 = scancode;
					popConfirm();
				} else {
					boolean okscan = false;
					if (scancode != null && scancode.equals(itemScancode)) okscan = true;	
					if (okscan) {
						scanned("S");
					} else {
						echoNotMatch();
					}
				}
			}
			break;
		case 17:
			if (intent != null) {
				// The media is saved before the photo manager is updated, so canTakePhoto and the
				// photo count see the new file when the grid redraws.
				VMediaManger.saveMedia(intent.getStringExtra("filepath"), intent.getStringExtra("comments"));
				vItemPhoto.update(item);

				grid.invalidateViews();
				item.setPhoto();
			}
			break;
		case ACT_SCANTRUCKCOMP:
			if(intent != null){
	    		String truckComp = intent.getStringExtra("SCAN_RESULT");
				
				// Removes a "TRKC:" prefix, so "TRKC:F2" becomes "F2".
				if(truckComp != null)
					truckComp = truckComp.replace("TRKC:", "");
				
				// The compartment expected for this stop. When it is null, any non-empty scan is
				// accepted as is.
				String oriTruckComp = VItem.curItem.stop.getOneOrderType();
				if(mTruckComp != null && truckComp != null && truckComp.length() > 0){
					
					// check for temperature reference
					if (oriTruckComp != null) {
					
						oriTruckComp = oriTruckComp.trim();
						
						// The scan is accepted when the trimmed expected value appears in its last
						// one or two characters. E.g. scan "TRK-F2" with expected "F2" matches on
						// "F2"; expected "2" matches on "2". Otherwise a mismatch dialog shows and
						// the field keeps its old text.
						String trkc2 = truckComp;
						if (truckComp.length() > 2)
							trkc2 = truckComp.substring(truckComp.length() - 2);
						
						String trkc1 = truckComp.substring(truckComp.length() - 1);
						
						if (trkc1.contains(oriTruckComp) || trkc2.contains(oriTruckComp)) {
							mTruckComp.setText(truckComp);
						} else {
							new AlertDialog.Builder(ItemDetail.this)
								.setTitle(R.string.temp_mismatch)
				 	    		.setIcon(android.R.drawable.ic_dialog_alert)
				 	    		.setMessage(getString(R.string.temp_mismatch_msg))
				 	    		.setCancelable(true)
				 	    		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				 	    			public void onClick(DialogInterface dialog, int whichButton) {
				 	    			}
				 	    		})
				 	    		.show();
						}
					} else {
						mTruckComp.setText(truckComp);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Stays open until isOkToFinish passes. After closing, the item is marked checked if the stop
	 * has started. A single-item stop takes its status from the item. Under item command 38, once
	 * all items are scanned, action state 14 is set to 1 and the scan-item state is updated.
	 */
	public void finish() {
	    if (isOkToFinish()) {
		    super.finish();
		    if (isValidStop && VStop.curStop.hasStarted()) item.checked();
		    if (isValidStop && updateStopStatus) {
		    	if (item.stop.getItems().size() == 1 && VStop.curStop.hasStarted()) {
		    		VStop.curStop.stop.fixStatusFromItemStatus();
		    	}
		    	if (VItem.ItemCmd == 38 && VStop.curStop.doneScanItems()) {
		    		VStop.curStop.setActionState(14, 1);
		    		VStop.curStop.setScanItemState();
		    	}
		    }
	    }
	}
	
	/**
	 * "Yes" sets the code on the current stop and on every stop returned by listStops. "No" or
	 * cancel changes nothing.
	 */
	private synchronized void popSetStatusAllTickets(final int iCode){
		new AlertDialog.Builder(this)
		.setTitle(R.string.status_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.setstatus_alltickets)
		.setCancelable(true)
    	.setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			VStop.curStop.stop.setStatus(iCode);
    			List<M4Stop> mstops = VStop.getCurStop().listStops();
    			for(M4Stop stop : mstops){
    				stop.setStatus(iCode);
    			}
    		}
    	})
    	.setNegativeButton(R.string.btn_no, new android.content.DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	})
    	.show();
	}
	
	/**
	 * Two checks, in this order. A changed quantity is refused while the status is OK: ordered
	 * "10" and typed "8" with OK show a warning and return false; with another status the 8 is
	 * saved. A photo-requiring exception with no photos offers to take one and blocks closing.
	 */
	private synchronized boolean isOkToFinish() {
		boolean isOK = true;
	    if (saveQtyDel) {
	    	// getFloat turns null or unparsable text into 0, so an emptied field compares as 0
	    	// against the ordered quantity.
	    	float qtyDel = getFloat(sQtyDel); 
	    	if (qtyDel != getFloat(item.getStringData(6))) {
	    		if (item.getStatus() == M4RetCode.RCT_ICODE_OK) {
	    			String title = String.format(getString(R.string.item_invaliditemtitle), 
	    					label_item, label_status);
	    			String msg = String.format(getString(R.string.item_invaliditemmsg), 
	    					label_qtydel, label_status);
	    			new AlertDialog.Builder(ItemDetail.this)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setTitle(title)
	    			.setMessage(msg)
	    			.setCancelable(true)
	    			.setPositiveButton(R.string.btn_ok, null)
	    			.show();
	    			return false;
	    		} else {
	    			item.setQtyDel(qtyDel);
	    		}
	    	}
	    }
	    if (M4RetCode.isPhotoItemException(item.getStatus()) && vItemPhoto.getPhotoCount() == 0) {
	    	isOK = false;
	    	new AlertDialog.Builder(ItemDetail.this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.error)
	    	.setMessage(R.string.act_photo_required_msg)
	    	.setCancelable(true)
	    	.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			doPhoto();
	    		}
	    	})
	    	.setNegativeButton(R.string.btn_cancel, null)
	    	.show();
	    }
	    
	    return isOK;
	}
	
	/**
	 * Shows the delivered quantity. When the item cannot be modified it shows instead the
	 * rescanned count under command 47 or the scanned count under 38. The watcher is detached
	 * around setText so this programmatic text does not set saveQtyDel.
	 */
	private synchronized void initQtyDel() {
		if (textWatchCallback != null)
			mQtyDel.removeTextChangedListener(textWatchCallback);
		
		sQtyDel = String.valueOf(item.getQtyDel());
		if (!okModify) {
			switch(VItem.ItemCmd) {
			case 47:
				sQtyDel = String.valueOf(item.getRescannedCount());
				break;
			case 38:
				sQtyDel = String.valueOf(item.getScannedCount());
				break;
			}
		}
		
		if (label_qtydel != null) {
			lQtyDel.setText(label_qtydel);
		} else {
			lQtyDel.setText(R.string.item_qty);
		}
		mQtyDel.setText(sQtyDel);
		if (okModify) {
			
			if (textWatchCallback == null) {
				textWatchCallback = new TextWatcher(){
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						saveQtyDel = true;
					}
					public void afterTextChanged(Editable s) {
						sQtyDel = s.toString();
						saveQtyDel = true;
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				};
			}
			mQtyDel.addTextChangedListener(textWatchCallback);
			// Selecting the whole text makes the first keystroke replace the shown quantity.
			mQtyDel.selectAll();
			
			mQtyDel.setFocusableInTouchMode(true);
			mQtyDel.setFocusable(true);
		} else {
			mQtyDel.setFocusable(false);
		}
	}
	
	/**
	 * Returns whether the quantity may be edited and, along the way, sets the permission flags
	 * read by the spinner and scan icons. Without an active stop it returns false and leaves those
	 * flags as they were, apart from isValidStop.
	 */
	private synchronized boolean isOkToModify() {
		
		boolean isStopException = false;
		boolean isOK = false;
		
		M4Stop itemstop = VItem.curItem.stop;
		isValidStop = false;
		M4Stop stop = null;
		M4Stop oStop = null;
		
		if (VStop.activeStop != null) {
			oStop = VStop.activeStop.stop;
		} else {
			return false;
		}
		
		// Ticket 0 is the active stop itself and ticket i > 0 is stops[i-1]. For 3 tickets this
		// checks the stop, stops[0] and stops[1], recording any match and any ticket in
		// stop-exception status.
		for (int i = 0; i < oStop.numTickets; ++i) {
			if (i > 0) {
				stop = oStop.stops.elementAt(i-1);
			} else {
				stop = oStop;
			}
			if (itemstop.equals(stop)) {				
				isValidStop = true;
			}
			
			// In these modes, a type 1 item stop whose matching stop is type 2 and has departed
			// also counts as valid.
			if(M4Flag.isOmni() || M4Flag.isCVSRetail()) {
				M4Stop mstop = VStop.getCurStop().getMatchStop(itemstop);
				if(itemstop.istoptype == 1 && mstop.istoptype == 2) {
					if(mstop.hasDeparted()) {
						isValidStop = true;
					}
				}
			}
			
			if (stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
				isStopException = true;
			}
		}
		
		if (isValidStop) {
			// User-added items are never modifiable here.
			if (VItem.curItem.isUserItem()) {
				return false;
			}
			// Scan permissions are computed only after arrival and only when the scancode row is
			// shown.
			if (VStop.curStop.hasArrived() && VItem.toShowField(2)) {
				toShowScan = isOKToScan();
				isOKScan = isOKToModifyScancode();
			}
			
			if (isStopException) {
				isOKSetStatus = true;
				isOK = true;
			}
			
			// With rescan required, scanning and status changes are allowed only while tArrive is
			// set and tDepart is still 0. Status changes also need the stop status at most OK or
			// equal to the stop exception.
			if (M4Flag.requireRescan(VStop.curStop.stop)) {
				
				boolean isScanned = isRestartScan ? item.isRescanned() : item.isScanned();
				isOKScan = (VStop.curStop.stop.tArrive > 0) && (VStop.curStop.stop.tDepart == 0) && !isScanned;
				isOKSetStatus = (VStop.curStop.stop.tArrive > 0) && (VStop.curStop.stop.tDepart == 0) && 
								((VStop.curStop.stop.getStatus() <= M4RetCode.RCT_ICODE_OK) || 
								(VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE));
				isOK = isOKSetStatus && item.getStatus() > 0;
			}
			
			// In this mode the status is locked and nothing is modifiable.
			if (M4Flag.isBarrickGold()) {
				isOKSetStatus = false;
				return false;
			} else if (M4Flag.isJSL()) {
				// In this mode, during a visit, scanning is allowed until the item is scanned. The
				// status is settable when the stop status is at most OK or the stop exception. The
				// quantity stays read-only.
				if (VStop.curStop.stop.tArrive > 0 && VStop.curStop.stop.tDepart == 0) {
					isOKScan =  !item.isScanned();
					toShowScan = isOKScan;
					isOKSetStatus = (VStop.curStop.stop.getStatus() <= M4RetCode.RCT_ICODE_OK) || 
									(VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE);
					
					return false;
				}
			}

			if ((M4Flag.isOmni() || M4Flag.isCVSRetail())) {
				if (isValidStop) {
					isOKSetStatus = true;
				} else {
					if (itemstop.hasDeparted()) {
						isOKSetStatus = false;
					} else {
						isOKSetStatus = true;
					}
				}
			} else {
				// Opening from ScanItemList after arrival enables status changes. In the other
				// case all scan and status flags are cleared.
				if (!M4Flag.isTB()) {
					if (prevActivity instanceof ScanItemList && VStop.curStop.hasArrived()) {
						isOKSetStatus = true;
					}
					// This is the only exit that can return true. Every other exit returns false,
					// while the flags set on the way still apply.
					return isOK;
				} else {
					toShowScan = false;
					isValidStop = false;
					
					isOKSetStatus = false;
					isOKScan = false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the position, in the item return-code list for the current stop, of the first code
	 * equal to reti, skipping the position RCT_ICODE_IE. E.g. codes ["OK","EX"] and reti "EX" give
	 * 1. -100 means no match.
	 */
	private synchronized Integer getRetICode(String reti)
	{
		List<M4RetCode> vItemCodes = M4RetCode.getRetCodes(
				0, VStop.curStop.stop);
		if (vItemCodes != null) {
			for(int i = 0; i < vItemCodes.size(); ++i){
				M4RetCode itmcode = vItemCodes.get(i);
				if(itmcode != null){
					if(itmcode.getCode().equals(reti) && i != M4RetCode.RCT_ICODE_IE)
						return Integer.valueOf(i);
				}
			}
		}
	
		return Integer.valueOf(-100);
	}
	
	/**
	 * Maps the item stop's return codes to list positions, dropping those without a match. It
	 * returns null when none match, when the stop has no codes, or when any exception is thrown on
	 * the way.
	 */
	private synchronized Vector<Integer> getItemStatusList(){
		Vector<Integer> retiCodes = null;
		try
		{
			List<String> ret =  item.stop.getReturnCodes();
			if(ret != null)
				for(int i = 0; i < ret.size(); i++){
					String num = ret.get(i);
					Integer intStatus = getRetICode(num);
					if(intStatus.intValue() > -100){
						if(retiCodes == null)
							retiCodes = new Vector<Integer>();
						retiCodes.add(intStatus);
					}
				}

		}
		catch(Exception e)
		{
		}
		return retiCodes;
	}
	// SPINNER =====
	private synchronized void initStatus() {
		
		// Builds the spinner. With status permission, it lists every item return code, or in one
		// mode only the stop's own codes. Without it, it lists just the current status.
		List<String> sItemStatus = null;
		statusICodes = null;
		
		if(isOKSetStatus && M4RetCode.ItemRetCodes != null && !M4RetCode.ItemRetCodes.isEmpty()){
			if (M4RetCode.ItemRetCodes != null) {
				sItemStatus = new ArrayList<String>();
				statusICodes = new ArrayList<String>();
				
				int max = M4RetCode.ItemRetCodes.size();
				Vector<Integer> vItemStatus = null;
	
				if (M4Flag.isCoppel()) {
					vItemStatus = getItemStatusList();
					if (vItemStatus != null) {
						max = vItemStatus.size();
					}
				}
				
				for(int i = 0; i < max; ++i) {
					int code = 0;
					if (M4Flag.isCoppel() && vItemStatus != null) {
						code = vItemStatus.get(i);
					} else {
						code = M4RetCode.ItemRetCodes.get(i);
					}
					
					// On delivery stops PN is left out. In the two flag modes tested, SR is also
					// left out on delivery stops.
					if (!isDeliveryStop || code != M4RetCode.RCT_ICODE_PN) {
						if ((!M4Flag.isOmni() && !M4Flag.isCVSRetail()) || !isDeliveryStop || code != M4RetCode.RCT_ICODE_SR) { 
							statusICodes.add(String.valueOf(code));
							sItemStatus.add(VRetCode.getStatusText(code));
						}
					}
				}
			}
		}else{
			sItemStatus = new ArrayList<String>();
			sItemStatus.add(VRetCode.getStatusText(item.getStatus()));
			statusICodes = new ArrayList<String>();
			statusICodes.add(String.valueOf(item.getStatus()));
		}
		
		// If the current status is missing from the list, it replaces the first entry so the
		// spinner can still show it. E.g. list [0,2,5] and status 7 become [7,2,5] with index 0.
		int iIndex = statusICodes.indexOf(String.valueOf(item.getStatus()));
		if(iIndex < 0){
			sItemStatus.set(0, VRetCode.getStatusText(item.getStatus()));
			statusICodes.set(0, String.valueOf(item.getStatus()));
			iIndex = 0;
		}
			
		
		String[] status = null;
		if(sItemStatus != null){
			status = new String[sItemStatus.size()];
			int i = 0;
			for(String s : sItemStatus){
				status[i] = s;
				i++;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, status);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// The selection is only set when status changes are allowed; otherwise the spinner shows
		// its single entry and is disabled.
		if(isOKSetStatus){
			spinner.setSelection(iIndex);
		}
		spinner.setEnabled(isOKSetStatus);
		
	}
	
    /**
     * Two masked fields must hold the same value, not "999", before OK is enabled. OK then passes
     * scancode1 to popConfirm.
     */
    private synchronized void editScancode() {
    	LayoutInflater factory = getLayoutInflater();
		final View layout = factory.inflate(R.layout.keyin_2edit, null);
		TextView ledit = (TextView)layout.findViewById(R.id.ledit1);
		ledit.setText(String.format(getString(R.string.scan_enter), lScanCode.getText()));
		TextView edit1 = (TextView)layout.findViewById(R.id.edit1);
		edit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		edit1.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if (s != null) scancode1 = s.toString();
				mEditScanCodeOK.setEnabled(validateKeyin(scancode1, scancode2));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		TextView edit2 = (TextView)layout.findViewById(R.id.edit2);
		
		TextView editre = (TextView)layout.findViewById(R.id.ledit2);
		editre.setText(String.format(getString(R.string.scan_reenter), lScanCode.getText()));
		edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit2.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if (s != null) scancode2 = s.toString();
				mEditScanCodeOK.setEnabled(validateKeyin(scancode1, scancode2));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				popConfirm();
			}
		};
		
		AlertDialog alertDlg = new AlertDialog.Builder(this)
				.setView(layout)
				.setPositiveButton(R.string.btn_ok, okListener)
				.show();
		// The button is fetched only after show(), because AlertDialog creates its buttons then.
		// The watchers fire only on later typing, so they find it set.
		mEditScanCodeOK = alertDlg.getButton(DialogInterface.BUTTON_POSITIVE);
		mEditScanCodeOK.setEnabled(false);
    }
    
    @SuppressLint("StringFormatMatches")
	private synchronized void popConfirm() {
    	
    	// The message is normally "label=value". When a different existing scancode other than
    	// "999" would be replaced, scan_confirm shows both the new and old values instead.
    	String itemContents = lScanCode.getText() + "=" + scancode1;
    	String popMsg = itemContents;
    	String oldscancode = null;
    	oldscancode = item.getScancode();
    	if (oldscancode != null && oldscancode.trim().length() > 0 && 
    			!oldscancode.equals(scancode1) && !oldscancode.equals("999"))
    		popMsg = getString(R.string.scan_confirm, lScanCode.getText(), scancode1, lScanCode.getText(), oldscancode);
    	
        new AlertDialog.Builder(this)
        	.setTitle(R.string.scan_confirm_title)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setMessage(popMsg)
	    	.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener(){
	    		// On OK the new code goes into the item, the cached itemScancode and the row. The
	    		// grid is then redrawn so the icons reflect the change.
	    		public void onClick(DialogInterface dialog, int which) {
	    			item.setScanCode(scancode1);
	    			itemScancode = scancode1;
					mScanCode.setText(scancode1);
					grid.invalidateViews();
	    		}
	    	})
	    	.show();
    }
    
    /**
     * True only when both are non-null, neither is "999" and they are equal, e.g. "123"/"123"
     * gives true and "123"/"124" gives false.
     */
    private synchronized boolean validateKeyin(String v1, String v2) {
    	boolean ok = false;
    	if (v1 != null && !v1.equals("999")) {
	    	if (v2 != null && !v2.equals("999"))
	    		if (v1.equals(v2))
	    			ok = true;
    	}
    	return ok;
    }
    
    /**
     * Opens a single-field key-in dialog with the second field hidden. If the item has a scancode,
     * OK is enabled only while the text matches it; otherwise any text enables it.
     */
    private synchronized void popKeyin() {
    	
    	hasScanner = UIUtility.hasScanner();
    	
		LayoutInflater factory = getLayoutInflater();
		final View layout = factory.inflate(R.layout.keyin_2edit, null);
		TextView ledit = (TextView)layout.findViewById(R.id.ledit1);
		ledit.setText(label_itemscancode);
		mEdit1 = (EditText)layout.findViewById(R.id.edit1);
		if (keyinNumeric) mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit1.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				scancode1 = s.toString();
				
				boolean ok = true;
				
		    	if (item.hasScancode()) {
		    		if (scancode1 == null || !scancode1.equals(itemScancode)) ok = false;
		    	}
		    	
		    	// a hardware scanner ends its input with a newline
		    	if(scancode1.contains("\n") && hasScanner){
		    		scancode1 = scancode1.replace("\n", "");
		    		boolean canSave = false;
		    		if (item.hasScancode()) {
			    		if (scancode1 != null && scancode1.equals(itemScancode))
			    			canSave = true;
			    	}
		    		else{
		    			canSave = true;
		    		}
		    		if(canSave){
			    		scanned("S");
			    		mEdit1.setText("");
			    		keyinDialog.dismiss();
			    		finish();
		    		}
		    	}
		    	else{
		    		dialogOk.setEnabled(ok);
		    	}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 	    }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
		});
		
		TextView editre = (TextView)layout.findViewById(R.id.ledit2);
		TextView edit2 = (TextView)layout.findViewById(R.id.edit2);
		editre.setVisibility(View.GONE);
		edit2.setVisibility(View.GONE);

		// OK either offers the typed value as a new scancode or, when the code may not be changed,
		// marks the item scanned with method K.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
        		if (isOKToModifyScancode()) {
        			popConfirm();
        		} else {
        			scanned("K");
        		}
			}
		};
		
		keyinDialog = new AlertDialog.Builder(this)
								.setTitle(getString(R.string.scanon_keyin))
								.setView(layout)
								.setPositiveButton(R.string.btn_ok, okListener)
								.show();
		
		dialogOk = keyinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);
    }

    /**
     * Sets the status to OK, records the method when required, and marks the item scanned or
     * rescanned, showing the new count in the quantity field. The spinner is then rebuilt so it
     * shows the OK status.
     */
    private synchronized void scanned(String method) {

    	item.setStatus(M4RetCode.RCT_ICODE_OK);
    	if (M4Flag.requireScanMethod()) item.setScanMethod(method); 
    	updateStopStatus = true;
    	
    	if (isRestartScan) {
    		item.setRescanned();
    		mQtyDel.setText(String.valueOf(item.getRescannedCount()));
    	} else {
    		item.setScanned();
    		mQtyDel.setText(String.valueOf(item.getScannedCount()));
    	}
    	
    	echoScanned();
    	toShowScan = false;
    	isOKScan = false;
    	initStatus();
   	
    	if (grid != null) grid.invalidateViews();
    }

    /**
     * Request code 19, so the result goes through the same branch as the grid's scan icon.
     */
    private synchronized void doScan() {
		Intent i = new Intent(this, TakeBarcode.class);
        i.putExtra("reftype", 2);
        startActivityForResult(i, 19);
    }
    
    /**
     * The scancode may change when the item requires editing or has no scancode yet.
     */
    private synchronized boolean isOKToModifyScancode() {
    	return item.requireEditScancode() || !item.hasScancode();
    }
    
    /**
     * Scanning is shown only when the item's stop does not allow scan-add.
     */
    private synchronized boolean isOKToScan() {
    	return !M4Flag.canScanAdd(item.stop);
    }

    /**
     * Both announcements speak the text and also show it as a short toast.
     */
    public synchronized void echoScanned() {
    	String text = String.format(getString(R.string.scan_scanned), label_item);
    	VSpeech.speak(this, text);
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    public synchronized void echoNotMatch() {
    	String text = String.format(getString(R.string.scan_notmatch), label_itemscancode);
    	VSpeech.speak(this, text);
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Request code 17 routes the result to the media-saving branch of onActivityResult.
     */
    private synchronized void doPhoto() {
    	Intent i = new Intent(this, TakePicture.class);
		i.putExtra("reftype", 2);
        startActivityForResult(i, 17);
    }
    
    /**
     * Returns {key, value} of the first entry in the item's "ITEM_" map, in that map's iteration
     * order. It returns null without extra data or a map. An empty map gives an array of two
     * nulls.
     */
    private synchronized String[] getExtraInfo() {
    	String[] extrainfo = null;
    	if (item.itemExtraData != null) {
    		Map<String, String>kv = item.itemExtraData.getKeyValue("ITEM_");
    		if (kv != null) {
    			extrainfo = new String[2];
    			for (Map.Entry<String, String> en : kv.entrySet()) {
    				extrainfo[0] = en.getKey();
    				extrainfo[1] = en.getValue();
    				break;
    			}
    		}
    	}
    	return extrainfo;
    }
    
    /**
     * Parses text as a float, e.g. "8.5" gives 8.5. Null or unparsable text gives 0.
     */
    private synchronized float getFloat(String val) {
    	float f = 0;
    	if (val != null) {
			try {
				f = Float.valueOf(val).floatValue();	
			} catch (Exception e) { }
    	}
		return f;  	
    }
    
    /**
     * Lists the serial number, line number and every extra-data pair as key=value, with null
     * values shown as empty. The buffer always holds the header, so the dialog always appears.
     */
    private synchronized void dbgExtraData() {
    	if (item != null) {
    		StringBuffer sb = new StringBuffer(item.serialno + " " + item.lineno + "\n");
    		sb.append("Extra Data -----\n");
    		
	    	if (item.itemExtraData != null) {
	    		Map<String, String>kv = item.itemExtraData.data;
	    		if (kv != null) {
	    			Iterator<String> keys = kv.keySet().iterator();
	    			while (keys.hasNext()) {
	    				String key = keys.next();
		    			String val = kv.get(key);
		    			if (val == null) val = "";
				    	sb.append(String.format("%s=%s\n", key, val));
	    			}
	    		}
	    	}
    		if (sb.length() > 0) {
    			new AlertDialog.Builder(this)
    			.setTitle("Item Data")
    			.setMessage(sb.toString())
    			.show();
    		}
    	}
    }
	
}
