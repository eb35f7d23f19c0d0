/*
 * Shows the items of the current stop and of its extra tickets as a list, with a command grid for
 * printing labels, adding packages and scanning barcodes. onCreate derives permission flags from
 * the shared VStop.curStop, builds the list through initItems, builds the grid, and then applies
 * the checkbox filter. Scan results come back through onActivityResult, where a code is matched to
 * a list entry by validateItem and marked scanned. The remaining unscanned count enables the scan
 * command and triggers repeated scans. On finish, done writes item-derived stop status and action
 * states back to the shared stop and returns that state to the caller.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class ScanItemListFlash extends ListActivity implements
		ItfScanItem {

	/**
	 * Full list of entries for every ticket of the stop. The adapter may show a filtered copy, but
	 * print selections index into this list.
	 */
	ArrayList<ScanItemFlash>items=null;
	/**
	 * Current list adapter, replaced on every rebuild and every checkbox change. getModel and
	 * getUnscanned read from whichever adapter is current.
	 */
	RowAdapter adp;
	ScanTool tool;
	ArrayList<ImageIconModel> cmdmodels;
	GridView grid;
	CheckBox mCheckBox;

	Button dialogOk;
	/**
	 * Set when a scan result arrives and cleared in onRestart. While it is set, validateItem skips
	 * updScanCmds, because onRestart refreshes the commands anyway.
	 */
	boolean fromScanner;
	boolean askPrint;
	String curDate, curShipment;
	boolean isOKToModify;
	boolean isValidAction;
	boolean isOKAddPackage;
	boolean isServiceCenter;
	static final int layout_add = R.layout.scanitemadd_flash;
	static final int layout_keyin = R.layout.scanitemkeyin_flash;
	
	String keyinShipment, keyinPackage, keyinDate;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanitemlist_flash);
		// Registers this screen as the current activity and resets the remembered item, so the
		// list starts at the top.
		VStop.curActivity = this;
		VItem.curItem = null;
		VItem.itemno = 0;
		tool = new ScanTool(this, this);
		isServiceCenter = FlashDefs.isCenter(VStop.curStop.stop);
		curShipment = VStop.curStop.stop.ticket;	
		
		int curStopStatus = FlashDefs.getCurStopStatus(VStop.curStop);
		// True only when the stop has arrived and is not completed, and its status is zero or
		// below or equals RCT_ICODE_IE.
		isOKToModify = VStop.curStop.hasArrived() && !VStop.curStop.hasCompleted()
			&& (curStopStatus <= 0 || curStopStatus == M4RetCode.RCT_ICODE_IE);  
		
		
		// action 38 must be valid and there must be unscanned items
		isValidAction = isOKToModify && VStop.curStop.isValidAction(38)
				&& VStop.curStop.stop.getUnscannedItemCount() > 0;
		
		
		// must be ok to modify && allowed to add package for this operation
		isOKAddPackage = isOKToModify && FlashDefs.isOKAddPackage(VStop.curStop.stop);

		initItems();
		TextView mTitle = (TextView)findViewById(R.id.TextView01);
		String title;
		if (items.size() == 0) {
			title = getString(R.string.item_empty);
		} else {
			title = getString(R.string.scanitem_title);
	    	String newTitle = VLabel.getLabel("item", "item");
			// A configured label replaces the default title with an "s" appended, so the label
			// "Parcel" gives "Parcels".
			if (newTitle != null) title = newTitle + "s";
		} 
		mTitle.setText(title);
		
		// Parallel arrays describe each command. The ids also serve as the request codes 54, 21
		// and 19 that onActivityResult switches on.
		int[] cmdIds = {54, 21, 19 };
		String[] cmdNames = {getString(R.string.act_print), getString(R.string.fxo_additem), getString(R.string.act_scanbarcode) };
		int[] cmdIcons = {R.drawable.m4print, R.drawable.m4additem, R.drawable.m4barcode };

		cmdmodels = new ArrayList<ImageIconModel>();
		// Flags are read with the same index ii as the other arrays, so skipping a command does
		// not shift the flags of the commands after it.
		boolean[] enabled = {true, isOKAddPackage, isValidAction, isValidAction };
		for (int ii=0; ii < cmdNames.length; ii++) {
			// Dropping command 21 leaves two commands, so the grid below gets two columns instead
			// of three.
			if (cmdIds[ii] == 21 && !FlashDefs.isOKAddPackage(VStop.curStop.stop))
				continue;
			cmdmodels.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],cmdIcons[ii],null,enabled[ii]));
		}
		grid = (GridView)findViewById(R.id.GridView01);
		grid.setNumColumns(cmdmodels.size());
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			    ImageIconHolder tag;
			    View rowView = convertView;
			    if (convertView == null) {
			    	rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
			    	tag = new ImageIconHolder(rowView);
			    	rowView.setTag(tag);
			    	// Capture position and set to the ImageView
			    	tag.mIcon.setTag(position);
			    	// The listener is attached only when a cell is first inflated. Recycled cells
			    	// keep it, so the position stored in the icon tag is refreshed on every bind
			    	// to make a click resolve the model currently shown.
			    	tag.mIcon.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer)v.getTag();
							ImageIconModel model = getItem(pos);
							Intent intent;
							switch (model.id) {
								case 19: toScan(); break;
								case 54: doPrint(); break;
								case 21: 
									intent = new Intent(v.getContext(), FXOAddPackage.class);
									startActivityForResult(intent, 21);
									break;
							} 
						}
					});
			    } else {
			        tag = (ImageIconHolder)rowView.getTag();
			        tag.mIcon.setTag(position);
			    }
			    ImageIconModel model = getItem(position);
		        tag.mTxt.setText(model.txt);
		        tag.mTxt.setEnabled(model.enabled);
		        // A disabled icon delivers no clicks, so the model's enabled flag gates the
		        // command.
		        tag.mIcon.setEnabled(model.enabled);
		        tag.mIcon.setBackgroundResource(model.icon);
			    return rowView;
			}
		} );
		
		mCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            // Checked shows every entry. Unchecked keeps only entries whose isChecked is
		            // false, so checked entries drop out of the list.
		            ArrayList<ScanItemFlash> allmodels = new ArrayList<ScanItemFlash>();
		            for (int ii=0; ii<items.size(); ii++) {
		                if(isChecked){
		                	allmodels.add(items.get(ii));
		                }  else if(!isChecked && !items.get(ii).isChecked()){
		                	allmodels.add(items.get(ii));
		                }

		            }
		            // The filter works on a new adapter over a copied list. items itself is never
		            // shortened.
		            adp = new RowAdapter(allmodels);
		            setListAdapter(adp);
		        }
		    });
		
		// Changing the checkbox state fires the listener above, which rebuilds the adapter with
		// every entry.
		mCheckBox.setChecked(true);
		ImageView mHelp = (ImageView)findViewById(R.id.help);		
		HelpDialog.showLogo(this, mHelp);
	}

	private synchronized void initItems() {
		items = new ArrayList<ScanItemFlash>();
		M4Item item;				
		M4Stop lstop;
		M4Stop stop = VStop.curStop.stop;
		// Ticket 0 is the stop itself, and ticket ii above 0 is stops element ii-1. With
		// numTickets 3, the entries come from stop, stops[0] and stops[1].
		for (int ii=0; ii < stop.numTickets; ii++) {
			lstop = stop;
			if (ii>0) lstop = (M4Stop)stop.stops.elementAt(ii-1);
			if (lstop.getItems() == null) continue;
			for (int jj=0; jj<lstop.getItems().size(); jj++) {
				item = (M4Item)lstop.getItems().elementAt(jj);
				// For a static-run pickup, mark the first item as package not found
				if (isOKToModify && lstop.isPickup() && lstop.isStaticRun() && jj == 0
					&& item.getStatus() != M4RetCode.RCT_ICODE_PN) {
						item.setStatus(M4RetCode.RCT_ICODE_PN);
				}
				ScanItemFlash fitem = new ScanItemFlash(item);
				items.add(fitem);
			}
		}
		// Rebuilding replaces the adapter with a copied list that follows the checkbox filter.
		ArrayList<ScanItemFlash> shown = new ArrayList<ScanItemFlash>();
		for (ScanItemFlash sitem : items) {
			// During the first call from onCreate the checkbox is not yet looked up, so every
			// entry is shown.
			if (mCheckBox == null || mCheckBox.isChecked() || !sitem.isChecked())
				shown.add(sitem);
		}
		adp = new RowAdapter(shown);
		setListAdapter(adp);
		// VItem.itemno is set when a row is clicked and reset to 0 in onCreate, so the list
		// returns to the clicked row.
		getListView().setSelectionFromTop(VItem.itemno, 0);
	}
	
	/**
	 * Refreshes the screen after another activity returns. updScanCmds counts from the adapter as
	 * it stands before initItems rebuilds it.
	 */
	protected void onRestart() {
		VStop.curActivity = this;
		if (askPrint) askPrint();
		fromScanner = false;
		updScanCmds();
		initItems();
		super.onRestart();
	}
	
	
	public void initDisplay() {
		initItems();
	}

    /**
     * Launches an external activity for the SCAN action with request code 19. If no app handles
     * that action, a toast is shown instead.
     */
    private void toScan() {
    	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
    }
    
    
    
	/**
	 * Only RESULT_OK results are handled. Cancelled results leave the screen unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			askPrint = false;
			switch (requestCode) {
				case 19:
					fromScanner = true;
					if (data == null) break;
					String code = data.getStringExtra("SCAN_RESULT");
					if (code == null) break;
					// Removes newline characters that can trail the scanned text before the code
					// is matched.
					code = code.replaceAll("\n", "");
					// A code accepted by ScanAll marks every entry in items as scanned through
					// scanAll. It skips per-item matching.
					if (ScanAll.IsValid(code)) { 
						scanAll(); break;
					}
					ScanItemFlash sitem = tool.isValidScancode(code);
					if (sitem != null) {
						if (validateItem(sitem)) {
							// Relaunches the scanner while unscanned entries remain, so the user
							// can scan package after package without returning to the list.
							if (getUnscanned() > 0) toScan();
						} else {
							popErrorScan(code);
						}
					} else {
						popErrorScan(code);
					}
					break;
				case 21:
					if (data == null) break;
					// Request 21 adds packages. The list is rebuilt and a print prompt is shown
					// only when at least one package was added.
					int addCounts = data.getIntExtra("AddCounts", 0);
					if (addCounts > 0 ) {
						initItems();	
						askPrint();
					}
					break;
				case 54:					
					if (data == null) break;
					// The printer address arrives as the SCAN_RESULT of the scan that doPrint
					// starts with request 54. It is stored before the selection list opens.
					String printerAddr = data.getStringExtra("SCAN_RESULT");
					if (printerAddr == null) break;
					FXOPrintLabel.get().setPrinterAddr(printerAddr);
					popPrintSelection();
					break;
			}
		}
	}
	
	
	
    /**
     * Runs from finish. The stop is marked only when action 38 was valid on entry and nothing
     * remains unscanned.
     */
    private void done() {
    	Intent data = null;
    	int unScannedCount = getUnscanned();
    	if (isValidAction && unScannedCount == 0) {
    		setStatus();
    	}
    	if (isOKToModify) {
    		VStop.curStop.stop.fixStatusFromItemStatus();
    		// State 1 means no unscanned entries remain, otherwise 0. The same state is written to
    		// both action 38 and action 14.
    		int state = unScannedCount == 0 ? 1 : 0;
    		VStop.curStop.setActionState(38, state);
    		VStop.curStop.setActionState(14, state);
			VStop.curStop.setPrevNext();
    		data = new Intent();
    		data.putExtra("State", state);
    	}
		// The result intent stays null when the stop could not be modified, so the caller gets
		// RESULT_OK with no State extra.
		setResult(RESULT_OK,data);
    }
    
    /**
     * Derives each ticket's status from its item statuses once everything is scanned. It uses the
     * same ticket indexing as initItems.
     */
    private synchronized void setStatus() {
    	M4Stop lstop = VStop.curStop.stop;
		if (getUnscanned() == 0) {
			// mark each ticket incomplete if a package was not found, otherwise raise it to OK
			int num = VStop.curStop.stop.numTickets;
			for (int ii=0; ii < num; ii++) {
					boolean noPackage = false;
					if (ii>0) lstop = VStop.curStop.stop.stops.get(ii-1);
					if (lstop.getItems() != null) {
						int nitems = lstop.getItems().size();
						// The scan of a ticket's items stops at the first RCT_ICODE_PN item.
						for (int jj=0; !noPackage && jj < nitems; jj++) {
							M4Item litem = (M4Item)lstop.getItems().get(jj);
							if (litem.getStatus() == M4RetCode.RCT_ICODE_PN) {
								noPackage = true; 
							}
						}
					}
					
					if (noPackage) {
						lstop.setStatus(M4RetCode.RCT_ICODE_IE, false);	
					} else
					if (lstop.getStatus() < M4RetCode.RCT_ICODE_OK)
						lstop.setStatus(M4RetCode.RCT_ICODE_OK, false);							
			}						
		}  else {
			// If unscanned entries remain, only the main stop's status is reset to -1.
			lstop.setStatus(-1, false);
		}		
    }

	/**
	 * The scanned entry is looked up with indexOf, so matching follows ScanItemFlash's equality. A
	 * match is marked scanned and confirmed by a popup. A miss shows the invalid popup and returns
	 * false.
	 */
	public synchronized boolean validateItem(ScanItemFlash item) {
		boolean valid = false;
		int idx = items.indexOf(item);
		if (idx >= 0) {
			valid = true;
			ScanItemFlash litem = items.get(idx);
			litem.scanned();
			tool.popupScanned();
						
			// When the checkbox is unchecked, checked entries are filtered out, so the newly
			// scanned entry is removed from the visible list as well.
			if (!mCheckBox.isChecked() && adp != null){
				int pos = adp.getPosition(litem);
				if( pos >= 0){
					adp.remove(litem);
				}
			}
			adp.notifyDataSetChanged();
		} else {
			tool.popupInvalid();
		}
		if (valid && !fromScanner) {
			updScanCmds();
		}
		return valid;
	}

	/**
	 * done runs before super.finish so the result is set before the activity closes, on every
	 * finish path.
	 */
	@Override
	public void finish() {
		done();
		super.finish();
	}
	
	public void onBackPressed() {
    	super.onBackPressed();
	} 
	
    /**
     * Rows without an M4Item open nothing. The stored position is the row's position in the
     * possibly filtered adapter.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ScanItemFlash fitem = getModel(position);
        if (fitem.item != null) {
        	VItem.curItem = fitem.item;
        	VItem.itemno = position;
        	startActivity(new Intent(this, ItemDetailFlash.class));
        }
     }    
	
     /**
      * Sets the scan command's enabled flag from the modify flag and the unscanned count.
      * invalidateViews rebinds the cells so getView applies the new flag.
      */
     private synchronized void updScanCmds() {
    	boolean valid = isOKToModify && getUnscanned() > 0; 
 		for (ImageIconModel cmd : cmdmodels) {
 			if (cmd.id == 40 || cmd.id == 19) {
 				cmd.enabled = valid;
 			}
 		}
 		grid.invalidateViews();
     } 
     
     /**
      * With the checkbox checked, counts adapter rows that are neither checked nor RCT_ICODE_PN.
      * For example, 5 rows with 2 checked and 1 not found give 2.
      */
     private synchronized int getUnscanned() {
    	 int num = adp.getCount();
    	 int numUnchecked = num;
    	 if(mCheckBox.isChecked()){
    		 for (int ii=0; ii < num; ii++) {
    			 ScanItemFlash fitem = adp.getItem(ii);
    			 
    			 if(fitem.isChecked()){
    				 numUnchecked--;
    			 } else if(fitem.item != null && fitem.item.getStatus() == M4RetCode.RCT_ICODE_PN){
    				 numUnchecked--;
    			 }
    		 }
    		 return numUnchecked;
    	 } else {
    		 // When unchecked, the adapter holds only unchecked entries, so its row count is
    		 // returned directly.
    		 return num;
    	 }
     }

     /**
      * Marks every entry in the full list as scanned, whatever the checkbox filter shows.
      */
     private synchronized void scanAll() {
 		int num = items.size();
 		for (int ii=0; ii < num; ii++) {
 			ScanItemFlash sitem = items.get(ii);
 			sitem.scanned();
 		}
     }
     
     private void popErrorScan(String scancode) {
         new AlertDialog.Builder(this)
         	 .setTitle(R.string.scanitem_err)
         	 .setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage(scancode)
              .setPositiveButton(R.string.act_scanbarcode, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      // scan again
                	  toScan();
                  }
              }
              )
              .show();
     }
     
    /**
     * Returns null when there is no adapter yet or when the position is past the last row.
     */
    private synchronized ScanItemFlash getModel(int position) {
    	return adp != null && position < adp.getCount() ? adp.getItem(position) : null;
    }
    
    /**
     * Clears the pending-print flag and asks whether to print labels. OK runs doPrint, and Cancel
     * just dismisses the dialog.
     */
    private synchronized void askPrint() {
		askPrint = false;
        new AlertDialog.Builder(this)
        	 .setTitle(R.string.item_printlabel)
        	 .setIcon(android.R.drawable.ic_dialog_alert)
             .setMessage(R.string.item_printlabel_msg)
             .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 doPrint();
                 }
             }
             )
             .setNegativeButton(R.string.btn_cancel, null)
             .show();
    }
        
    /**
     * If the printer is not ready, offers to scan the printer's address with request 54.
     * onActivityResult then stores that address and opens the selection.
     */
    private synchronized void doPrint() {
    	if (items == null)
    		return;
    	
    	if (!FXOPrintLabel.get().isOKToPrint()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.item_printer_address)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.item_printer_address_msg)
			.setPositiveButton(R.string.act_scanbarcode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					try {
						startActivityForResult(intent, 54);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ScanItemListFlash.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.show();
    	} else {
    		popPrintSelection();
    	}
    }
    
    // =======================  label printing =======================
	private void popPrintSelection() {
    	// One entry per item in the full list, labelled "shipment - line number" and preselected,
    	// so the selection indexes match positions in items.
    	ArrayList<com.zallevio.ui.SelectList.SelectObject> lstObjs = new ArrayList<com.zallevio.ui.SelectList.SelectObject>();
		for (ScanItemFlash sitem : items) {
			lstObjs.add(SelectList.get().new SelectObject(
				sitem.shipment + " - " + sitem.item.lineno, sitem.packno, true));
		}
		if (lstObjs.size() > 0)
			SelectList.get().show(ScanItemListFlash.this, getString(R.string.item_printlabel), lstObjs, printSelectionCB);
    }
    
    // ============= print labels for the selected items ===============
	private Handler printSelectionCB = new Handler() {
		public void handleMessage(Message msg){
			Bundle data = msg.getData();
			if (data == null) return;
			ArrayList<Integer> lstSelected = data.getIntegerArrayList("selection");
			if (lstSelected == null) return;
			List<M4Item> m4items = new ArrayList<M4Item>();
			int idx;
			for(Integer integer: lstSelected){
				idx = (int)integer;
				m4items.add(items.get(idx).item);
			}		
			if (m4items.size() > 0) {
				// On success, the stop no longer requires label printing. On failure, an error
				// dialog is shown and the requirement is kept.
				boolean printed = FXOPrintLabel.get().printLabels(m4items);
				if (!printed) {
					new AlertDialog.Builder(ScanItemListFlash.this)
			        	 .setTitle(R.string.item_printlabel_err)
			        	 .setIcon(android.R.drawable.ic_dialog_alert)
			             .setMessage(R.string.item_printlabel_missing)
			             .setPositiveButton(R.string.btn_ok, null)
			             .show();
				} else {
					VStop.curStop.stop.setRequirePrintLabels(false);
				}
			}				 
		}
	};
    
    
	/**
	 * Binds list rows through an ItemRowHolder stored in each row's tag, so recycled rows skip
	 * repeated view lookups.
	 */
	class RowAdapter extends ArrayAdapter<ScanItemFlash>  {
		RowAdapter(ArrayList<ScanItemFlash> models) {
			super(ScanItemListFlash.this, R.layout.scanitemlist_row_flash , models);
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			ItemRowHolder tag;
			View rowView = convertView;
			if (convertView == null) {
 				rowView =  getLayoutInflater().inflate(R.layout.scanitemlist_row_flash , parent, false);
				tag = new ItemRowHolder(rowView);
				rowView.setTag(tag);
			} else {
				tag = (ItemRowHolder)rowView.getTag();
			}
			// Reads the model through getModel, which uses the current adapter field.
			ScanItemFlash model = getModel(position);
			M4Item item = model.item;
						
			if (item != null) {
				// Item string fields 2, 4 and 3 fill the number, description and code columns.
				tag.mItemNo.setText(model.shipment + " - " + item.getStringData(2));
				tag.mDescription.setText(item.getStringData(4));
				tag.mCode.setText(item.getStringData(3));
				tag.mWeight.setText(item.getActualWeight());
				tag.mStatus.setText(VRetCode.getStatusText(item.getStatus()));
				tag.mItemStatusColor.setBackgroundResource(VRetCode.getStatusColor(item.getStatus()));
				if (item.hasAttachment())
					tag.mAttachment.setVisibility(View.VISIBLE);
				else
					tag.mAttachment.setVisibility(View.INVISIBLE);					
			} else {
				// Entries without an M4Item show their own shipment, package, dimension and weight
				// fields, with the OK status colour.
				tag.mItemNo.setText(model.shipment);
				tag.mCode.setText(model.packno);
				tag.mDescription.setText(model.dimensions);
				tag.mStatus.setText(R.string.scanitem_addstatus);
				tag.mItemStatusColor.setBackgroundResource(VRetCode.getStatusColor(M4RetCode.RCT_ICODE_OK));
				tag.mWeight.setText(model.weight);
				tag.mAttachment.setVisibility(View.INVISIBLE);
			}
			tag.mcheckbox.setChecked(model.isChecked());
			return (rowView);
		}
	}
	
    final class ItemRowHolder {
    	TextView mItemNo, mDescription, mCode, mWeight, mStatus, mItemStatusColor;
    	ImageView mAttachment;
    	CheckBox mcheckbox;

        /**
         * Looks up the row views once per inflated row and sets the field labels, using configured
         * labels where present.
         */
        ItemRowHolder(View base) {
		   mItemNo = (TextView)base.findViewById(R.id.item_no);
		   mDescription = (TextView)base.findViewById(R.id.item_desc);
		   
		   TextView lCode = (TextView)base.findViewById(R.id.item_code);
	       String label = VLabel.getLabel("item", "code");
	       if (label != null) lCode.setText(label + ":");
	       else lCode.setText(getString(R.string.item_code) + ":");
		   mCode = (TextView)base.findViewById(R.id.item_code_value);

		   TextView lQtyOrdered = (TextView)base.findViewById(R.id.item_qtyordered);
		   lQtyOrdered.setText(getString(R.string.item_weight) + ":");
		   mWeight = (TextView)base.findViewById(R.id.item_qtyordered_value);

		   TextView lStatus = (TextView)base.findViewById(R.id.item_status);
		   label = VLabel.getLabel("item", "status");
		   // Without a configured label, the status caption keeps the layout's text.
		   if (label != null) lStatus.setText(label + ":");
		   mStatus = (TextView)base.findViewById(R.id.item_status_value);
		   mItemStatusColor = (TextView)base.findViewById(R.id.item_status_color);

		   mAttachment = (ImageView)base.findViewById(R.id.item_attachment);
		   mcheckbox = (CheckBox)base.findViewById(R.id.checkBox1);
		   // The row checkbox is disabled, so it only mirrors the entry's checked state and cannot
		   // be toggled by the user.
		   mcheckbox.setEnabled(false);
        }
    }
}
