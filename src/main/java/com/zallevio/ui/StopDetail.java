/*
 * Shows one delivery stop's details on a screen and offers a row of action icons for that stop.
 * onCreate calls showStopDetail to fill the text views from VStop.curStop, then builds icon models
 * and binds them to a grid whose clicks start other activities or dialogs. onRestart either closes
 * the screen or redraws the details, and the grid is redrawn after each redraw. The address-edit
 * dialog records typed lines in fields shared with saveAddr. Those changes are stored on the stop
 * and, under the Flash flag, also sent through MobilSend.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StopDetail extends Activity {
	/**
	 * mEdit1 and mEdit2 are rebound to the edit boxes each time the address dialog opens; qty is
	 * kept as a field so the quantity handler can rewrite it later.
	 */
	TextView mCustName,  mAddr, mEdit1, mEdit2, qty;
	GridView  grid;	
	/**
	 * addr1 and addr2 hold the address lines currently shown, while nAddr1 and nAddr2 hold what
	 * the user typed in the dialog.
	 */
	String addr1, addr2, nAddr1, nAddr2;		// Edit Address
	/**
	 * Read from the stop in showStopDetail; the priority icon's click listener reads this field
	 * rather than a local copy.
	 */
	String secureNotes;

	
    /**
     * On a message whose arg1 is 1, writes the String in obj both to the quantity view and to the
     * current stop as its edited quantity; any other arg1 is ignored.
     */
    private Handler enterQuantityCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.arg1 == 1) {
				String qtyValue = (String) msg.obj;
				qty.setText(qtyValue);
				VStop.curStop.stop.setEditedQuantity(qtyValue);
        	}
        }
    };	

    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.stopdetail);
		// Registered before the views are filled so other code that reaches the current activity
		// through VStop finds this screen.
		VStop.curActivity = this;
		// Any exception while building the screen, such as a missing current stop, closes the
		// activity instead of leaving a half-filled view.
		try {
			showStopDetail();
	        //-----------button list at bottom ---------------------------			
			// process, items, set as next, message, forms, picture
			int[] cmdId = {22, 23, 24, 28, 25, 17};
			String[] cmdName = {getString(R.string.act_process), getString(R.string.act_items), 
					getString(R.string.act_setasnext), getString(R.string.act_message), getString(R.string.act_forms), 
					getString(R.string.act_picture)};
			int[] cmdIcon = {R.drawable.m4process, R.drawable.m4viewitem, R.drawable.m4setnext, 
					R.drawable.m4mail, R.drawable.m4form, R.drawable.m4camera};

			// A configured label, if present, replaces the default text of the Items icon.
			String label = VLabel.getLabel("stop", "items");
			if (label != null)
				cmdName[1] = label;
			
			// Set as next and Forms have no class because their clicks open dialogs instead of
			// activities.
			Class[] cmd = {ActionList.class, ItemEditList.class, null, SelectMessages.class, null, TakePicture.class};

			ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();

			// Each id may add at most one model, and the Set as next id adds none when its flag is
			// off, so the grid holds five or six icons.
			for (int ii=0; ii <cmdName.length; ii++) {
				if (VStop.curStop != null) {
					// Process is enabled only when the current stop allows processing.
					if (cmdId[ii] == 22) {		// Process
						models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii],  
								VStop.curStop.toEnableProcess()));
					} else 	if (cmdId[ii] == 23) {	// Items
						ArrayList<M4Item> lstItems = VStop.curStop.stop.getAllItems();
						int totalItems = 0;
						if (lstItems != null)
							totalItems = lstItems.size();

						boolean toEnable = false;					
						// Items is enabled when the stop has items, or when it has none but can be
						// processed and adding items is allowed. For example, zero items with
						// processing enabled and the add-item flag on gives an enabled icon.
						if (totalItems > 0 || (totalItems ==0 && VStop.curStop.toEnableProcess() && M4Flag.isOKAddItem())) {
							toEnable = true;
						} 
												
						// Picks the Items target: when FXO is set or scanning is not required,
						// ScanAddItemList is used if scan-add is allowed for this stop, otherwise
						// ItemEditList; when scanning is required, ScanItemList is used.
						if (VStop.isFXO() || !VStop.curStop.stop.requireScanItem()) {
							if (M4Flag.canScanAdd(VStop.curStop.stop))
								models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], ScanAddItemList.class, toEnable));
							else 
								models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii], toEnable));
						} else {
							models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], ScanItemList.class, toEnable));
						} 
					} else if (cmdId[ii] == 25 && SelectForm.getFormCount("S") == 0) {	// Forms
						models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii], false));
					} else if (cmdId[ii] == 24) {	// Set as next
						if (M4Flag.showSetAsNext())
							models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii]));
					} else {
						models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii]));
					}
				} else {
					// Without a current stop, every icon is added with the constructor that takes
					// no enabled flag.
					models.add(new ImageIconModel(cmdId[ii], cmdName[ii], cmdIcon[ii], cmd[ii]));
				}
			}
			grid = (GridView) findViewById(R.id.icon_activity);
			// One column per model keeps all icons in a single row.
			grid.setNumColumns(models.size());
			grid.setAdapter(new ImageIconAdapter(this, models) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View rowView = convertView;
					ImageIconHolder holder = null;

					// The click listener is attached only when a cell is first inflated; the
					// position stored in the icon's tag tells it which model to act on.
					if (convertView == null) {
						rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
						holder = new ImageIconHolder(rowView);
						rowView.setTag(holder);
						holder.mIcon.setTag(Integer.valueOf(position));
						holder.mIcon.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// Reads the position from the tag at click time, since a recycled
								// cell may now show a different model.
								int pos = (Integer)v.getTag();
								ImageIconModel model = getItem(pos);
								// Records which action was chosen so onRestart can decide whether
								// to close this screen.
								VAction.CurActId = model.id;
								switch (model.id) {
								case 17:	// Picture
								    // Started for a result with the id as request code, so
								    // onActivityResult receives the picture under the same number.
								    Intent intent = new Intent(v.getContext(), model.cmd);
								    intent.putExtra("reftype", 1);
								    startActivityForResult(intent, model.id);
								    break;
								case 25:	// Forms
									new SelectForm(v.getContext(), "S");
									break;
								case 24:	// Set as next
									popSetAsNext(model);
									break;

								case 23:	// Items
									// Under FXO the Items icon always opens ScanItemListFlash with
									// scanning off, whatever class was chosen for the model.
									if (VStop.isFXO()) {	
										intent = new Intent(v.getContext(), ScanItemListFlash.class);
										intent.putExtra("scanoff", false);
										startActivity(intent);
									} else {
										startActivity(new Intent(v.getContext(), model.cmd));
									}
									break;
									
								case 28:	// Message
									new SelectMessages(v.getContext());
									break;

								default:
									startActivity(new Intent(v.getContext(), model.cmd));
								}
							}
						});
					} else {
						holder = (ImageIconHolder)rowView.getTag();
						// A recycled cell gets the new position in its tag so its existing
						// listener resolves the right model.
						holder.mIcon.setTag(Integer.valueOf(position));
					}
					
					ImageIconModel model = getItem(position);
					holder.mTxt.setText(model.txt);
					holder.mIcon.setBackgroundResource(model.icon);
					switch (model.id) {
					case 24:	// Set as next
						// The enabled state for Set as next is taken from the stop on every bind,
						// so a grid redraw reflects the stop's current state rather than the
						// stored flag.
						model.enabled = VStop.curStop.toEnableSetNext();
						break;
						
					default:
					}
					holder.mTxt.setEnabled(model.enabled);
					holder.mIcon.setEnabled(model.enabled);

					return rowView;
				}
			});
			
			ImageView mHelp = (ImageView) findViewById(R.id.help);
			mHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			// HelpDialog.showLogo receives the help view; the click listener set just above does
			// nothing itself.
			HelpDialog.showLogo(this, mHelp);

			ImageView dbg = (ImageView) findViewById(R.id.stop_dbg);
			if (dbg != null) {
				dbg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The debug icon only reacts when the debug flag is on.
						if (M4Flag.enableDebug()) {
							dbgExtraData();
						}
					}
				});
			}

			
		} catch (Exception ex) {
			finish();
		}
    } 

	/**
	 * The OK button makes the current stop the active one, marks this icon disabled and redraws
	 * the grid; closing the dialog another way changes nothing.
	 */
	private void popSetAsNext(final ImageIconModel imodel) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.stop_setasnext) 
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						VStop.setActive(VStop.curStop);
						ImageIconModel model = imodel;
						model.enabled = false;
						grid.invalidateViews();
					}
				}).show();
	}

	/**
	 * Called from onCreate and again from onRestart, so every view is set on each call rather than
	 * assuming earlier values. It requires VStop.curStop to be set.
	 */
	public void showStopDetail() {
		  TextView current= (TextView) findViewById(R.id.TextView01);
		  TextView typeStatus = (TextView) findViewById(R.id.TextView07);
		  TextView typeicon = (TextView) findViewById(R.id.TextView08);  
		  TextView proNumber = (TextView) findViewById(R.id.TextView09);
		  TextView mOrderType = (TextView) findViewById(R.id.TextView10);
		  TextView mOrderReason = (TextView) findViewById(R.id.orderreason_value);
		  TextView date = (TextView) findViewById(R.id.TextView06);
		  qty = (TextView) findViewById(R.id.TextView52);
		  TextView mItemCount = (TextView) findViewById(R.id.TextView53);
		  TextView lCoNumber = (TextView) findViewById(R.id.TextView11);
		  TextView mCoNumber = (TextView) findViewById(R.id.conumber);
		  TextView mPriority1 = (TextView) findViewById(R.id.priority1);
		  TextView mPriority2 = (TextView) findViewById(R.id.priority2);
		  TextView mPriority3 = (TextView) findViewById(R.id.priority3);
		  TextView mPriority4 = (TextView) findViewById(R.id.priority4);
		  TextView mPriority = (TextView) findViewById(R.id.priority);
		  mCustName = (TextView) findViewById(R.id.TextView12);
		  mAddr = (TextView) findViewById(R.id.TextView13);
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
		  TextView mInstr = (TextView) findViewById(R.id.stop_instr_value);
		  TextView mXstreet = (TextView) findViewById(R.id.stop_xstreet_value);
		  TextView mReservation = (TextView) findViewById(R.id.reservation);
		  TextView lWeight = (TextView) findViewById(R.id.stop_weight);
		  TextView mWeight = (TextView) findViewById(R.id.stop_weight_value);
		  TextView lSigsvc = (TextView) findViewById(R.id.stop_sigsvc);
		  TextView mSigsvc = (TextView) findViewById(R.id.stop_sigsvc_value);
		  TextView lChargeto = (TextView) findViewById(R.id.stop_chargeto);
		  TextView mChargeto = (TextView) findViewById(R.id.stop_chargeto_value);
		  TextView lCaller = (TextView) findViewById(R.id.stop_caller);
		  TextView mCaller = (TextView) findViewById(R.id.stop_caller_value);
		  TextView mEdit = (TextView) findViewById(R.id.tEdit);
		  
		  M4Stop stop = VStop.curStop.stop;
			String label = VLabel.getLabel("stop", "ticket");
			if (label != null) {
				TextView lTicket = (TextView) findViewById(R.id.TextView05);
				lTicket.setText(label);
			}

		  List<VStop> displayStops = VStop.getDisplayStops();
		  // indexOf gives a zero-based position, so adding one numbers stops from 1. For example,
		  // the third of ten displayed stops reads stop 3 of 10; a stop missing from the list
		  // gives 0.
		  int stopno = displayStops.indexOf(VStop.curStop)+1;
		  int total = displayStops.size();
		  current.setText(getString(R.string.stop_stop) + " " + stopno + " " + getString(R.string.stop_of) + " " + total);
		  // getTypeStatus and istoptype are used as indexes into the color and icon tables, so
		  // they must lie within those arrays.
		  typeStatus.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
		  typeicon.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
		  typeicon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					showMatchStop(StopDetail.this, VStop.curStop.stop);
					}
				});
		  proNumber.setText(stop.ticket);
		  date.setText(stop.sDate);

			
		  label = VLabel.getLabel("stop", "quantity"); 
			TextView lQty = (TextView) findViewById(R.id.TextView50);
			String sQty = stop.getStringData(30);		// quantity
			// A null label keeps the default quantity data. An empty label writes that empty text
			// as the value. A non-empty label becomes the caption and the value comes from the
			// piece count under JSL, or from the extra data entry named by the label when one
			// exists.
			if (label != null) {	// label definition overright
				if (label.length() > 0) {
					lQty.setText(label);
					if (M4Flag.isJSL())
						sQty = stop.getPieceCount();
					else {
						if (stop.stopExtraData != null) {
							String value = stop.stopExtraData.getData(label);
							if (value != null)
								sQty = value;
						}
					}
					qty.setText(sQty);
				} else {
					qty.setText(label);
				}
			} else
				qty.setText(sQty);
				
			mItemCount.setText(stop.getItemCount());
			
			// item count label override
			VLabel vItemCount = new VLabel("stop", "itemcount");

			// When the item count label is defined, a non-null text renames the caption and may
			// take its value from the extra data entry of that name; a null text hides both
			// caption and value.
			if (vItemCount != null && vItemCount.isDefined) {
				TextView lItemCount = (TextView) findViewById(R.id.TextView51);
				if (vItemCount.label != null) {
					lItemCount.setText(vItemCount.label);
					if (stop.stopExtraData != null) {
						String value = stop.stopExtraData.getData(vItemCount.label);
						if (value != null)
							mItemCount.setText(value);
					}
				} else {
					lItemCount.setVisibility(View.GONE);
					mItemCount.setVisibility(View.GONE);
				}
			}
			
			// FXO replaces the quantity set above with the item count and always shows weight and
			// signature service.
			if (VStop.isFXO()) {
				qty.setText(stop.getItemCount());

				mWeight.setText(stop.getWeight());
				mSigsvc.setText(FlashDefs.getSignatureService(stop));
			} else {
				
				label = VLabel.getLabel("stop", "weight");
				// Outside FXO, weight and service are shown only when a non-empty label is
				// configured; otherwise both caption and value are hidden.
				if (label != null && label.length() > 0) { 
					String stopweight = stop.getStringData(31);		// weight
					
					lWeight.setText(label);
					mWeight.setText(stopweight);
				} else {
					lWeight.setVisibility(View.GONE);
					mWeight.setVisibility(View.GONE);
				}
			
				label = VLabel.getLabel("stop", "service");
				if (label != null && label.length() > 0) {
					String stopService = stop.getOrderType();
					
					lSigsvc.setText(label);
					mSigsvc.setText(stopService);
				} else {
					lSigsvc.setVisibility(View.GONE);
					mSigsvc.setVisibility(View.GONE);
				}
			}
			
			String CoNumber = stop.getStringData(8);		// company number
			/* for multiple order types */
			switch (stop.orderType) {
				case 0:
					break;
					
				case 1:		// centers
					if (CoNumber.equals("0")) {
						lCoNumber.setText(R.string.flash_customer);
					} else {
						lCoNumber.setText(R.string.flash_center);
					}
					CoNumber = "";	// Don't show center number
					break;

				case 2:
					lCoNumber.setText(R.string.stop_store); 
					CoNumber = getString(R.string.customer_macy);
					break;

				case 3:
					lCoNumber.setText(R.string.stop_store); 
					CoNumber = getString(R.string.customer_bloomingdale);
					break;

				case 4:
					if (M4Flag.showOrderType(stop))
						mOrderType.setText(stop.getOrderType());
					break;
			}			

			// JSL replaces the caption and blanks the value whatever the order type switch chose.
			if (M4Flag.isJSL()) {
				lCoNumber.setText(getString(R.string.stop_customer1)); 
				mCoNumber.setText("");
			} else
				mCoNumber.setText(CoNumber);

		  // Show the priority indicator icons
		  TextView []mIcons = new TextView [4];
		  mIcons[0] = mPriority1;
		  mIcons[1] = mPriority2;
		  mIcons[2] = mPriority3;
		  mIcons[3] = mPriority4;
		  
	      // Indicators come only from JRNExtraData under the Joerns flag; otherwise every slot is
	      // hidden.
	      List<Integer> indicators = null;
	      if (M4Flag.isJoerns())
	    	  indicators = JRNExtraData.showIndicators(stop);

		  for (int ii=0; ii < 4; ii ++) { 
			  TextView mIcon = mIcons[ii];
			  int icon = 0;
			  // Slots beyond the returned list, or holding a value of 0 or less, are hidden; only
			  // positive values are used as background resources.
			  if (indicators != null && ii < indicators.size()) {
				  icon = indicators.get(ii);
			  }
			  mIcon.setVisibility(icon>0?View.VISIBLE:View.GONE);
			  if (icon > 0)
				  mIcon.setBackgroundResource(icon);
		  }
		  
  		secureNotes = VStop.curStop.stop.getSecureNotes();
		// Secure notes force the priority view visible with the notes icon; otherwise it shows the
		// priority icon, or hides when priority is 0.
		mPriority.setVisibility(secureNotes != null?View.VISIBLE:stop.priority == 0 ? View.GONE : View.VISIBLE);
		mPriority.setBackgroundResource(secureNotes != null ? R.drawable.jrn_notes :
				VStop.curStop.getPriorityIcon(stop.priority));
		mPriority.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Priority 2 shows the VICNotes extra data in a dialog when present; other
				// priorities open the secure notes only when they are non-blank.
				if (VStop.curStop.stop.priority == 2) {		// VIC
					String notes = VStop.curStop.stop.getExtraData("VICNotes", false);
					if (notes != null) {
							new AlertDialog.Builder(StopDetail.this)
								.setTitle(R.string.help_priority_vic)
								.setMessage(notes)
								.setIcon(R.drawable.img_redstar)
								.setNeutralButton(R.string.btn_ok, null)
								.show();
					}
				} else {
					if (secureNotes != null && secureNotes.trim().length() > 0)
						(new StopUtil()).viewSecureNotes(StopDetail.this, secureNotes);
				}
			}
		});
		
			String sCusName = stop.getCustomerName();
			
			addr1 = stop.getAddressLine1();
			addr2 = stop.getAddressLine2();
			
			// Under Flash a non-null second address line is shown under the customer name; under
			// LW a non-empty contact is shown there instead.
			if (M4Flag.isFlash() && addr2 != null) {
				sCusName += "\n" + addr2;
			} else if (M4Flag.isLW()) {
				String contact = stop.getExtraData("CUSTCONTACT", false);
				if (contact != null && contact.length() > 0) {
					sCusName += "\n" + contact;
				}
			}
			
			mCustName.setText(sCusName);

		  // LW and AmazonLH turn off links in the address. Other modes let links stay and mark
		  // RouteList.inDirection on touch; returning false lets the view's own touch handling go
		  // on.
		  if (M4Flag.isLW() || M4Flag.isAmazonLH()) {
			  mAddr.setAutoLinkMask(0);
		  } else {
			  mAddr.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					RouteList.inDirection = true;
					return false;
				}
			  });
		  }
		  mAddr.setText(stop.getAddress());
		  
		  // Links are turned off on each phone view when the layout option at that index is '2'.
		  if (VStopLayout.toShowOption(1,'2'))	// Phone link
		  	hphone.setAutoLinkMask(0);
		  hphone.setText(stop.toPhone(stop.getStringData(14)));		// home phone
		  
		  if (VStopLayout.toShowOption(0,'2'))		// Office Phone string
			  ophone.setAutoLinkMask(0);
		  ophone.setText(stop.toPhone(stop.getStringData(15)));		// office phone
		  
	      // Shows the PriorityCode extra data under a fixed caption only when it is non-empty;
	      // otherwise the views keep their layout visibility.
	      String extraData = getExtraField("PriorityCode");
	      if (extraData != null && extraData.length() > 0) {
	    	  TextView lExtra1 = (TextView) findViewById(R.id.stop_lext1);
	    	  TextView mExtra1 = (TextView) findViewById(R.id.stop_ext1);
	    	  lExtra1.setText("Priority Code");
	    	  mExtra1.setText(extraData);
	    	  lExtra1.setVisibility(View.VISIBLE);
	    	  mExtra1.setVisibility(View.VISIBLE);
	      }

	      // The address edit link appears only under Flash and only while the stop is not
	      // completed.
	      if (M4Flag.isFlash()) {
	    	  if (!VStop.curStop.hasCompleted()) {
				  mEdit.setVisibility(View.VISIBLE);
				  
				  // Edit address
				  mEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popFixAddr();
					}
				  });
	    	  }
	      }

		  window.setText(stop.getTimeWindow());
		  mReservation.setVisibility(stop.isReservation()?View.VISIBLE:View.INVISIBLE);
		  eta.setText(stop.sEta);
		  
		  // Times of zero or less show a single space, so the view keeps its text height.
		  if (stop.tArrive > 0)
			  atime.setText(M4Util.toTime(stop.tArrive));
		  else
			  atime.setText(" ");
		  
		  // A negative status clears the color; any other value picks a color from the stop.
		  int timestatus = stop.getArrTimeStatus();
		  if (timestatus >= 0) 
			  atime.setBackgroundResource(VStop.curStop.getTimeColor(timestatus));
		  else
			  atime.setBackgroundResource(0);
		  
		  if (stop.tDepart > 0)
			  dtime.setText(M4Util.toTime(stop.tDepart));
		  else
			  dtime.setText(" ");
		  
		  if (stop.tPsvc > 0)
			  mPsvctime.setText(stop.tPsvc + " " + getString(R.string.stop_min));
		  else
			  mPsvctime.setText(" ");

		  if (stop.tSvc > 0)
			  svctime.setText(stop.tSvc + " " + getString(R.string.stop_min));
		  else
			  svctime.setText(" ");
			  
		  // Uses the same negative-means-no-color rule as the arrival time.
		  timestatus = stop.getSvcTimeStatus();
		  if (timestatus >= 0) 
			  svctime.setBackgroundResource(VStop.curStop.getTimeColor(timestatus));
		  else
			  svctime.setBackgroundResource(0);
		  
		  signer.setText(stop.getSigner());

		  String codValue = " ";
		  // The COD amount is shown only when the stop records completion of step 21, the code the
		  // original comment marks as COD collected; otherwise a space is shown.
		  if (VStop.curStop.stop.isCompleted(21)) {		// COD collected
			  codValue = M4Util.getCurrencySysmbol() + stop.getCOD();
		  }
		  cod.setText(codValue);
				  
		  String scancode = stop.getScanCode();
		  // A non-empty scan code takes over both the caption and the value of the COD field.
		  if (scancode != null && scancode.length() > 0) {
			  String txtlcod = getString(R.string.stop_scancode);
			  
			  label = VLabel.getLabel("stop", "scancode");
			  if (label != null)
				  txtlcod = label;
			   
			  lcod.setText(txtlcod);
			  cod.setText(scancode);
		  }
		  
		  
		  status.setText(VStop.curStop.getStatusText(this));
		  statusbg.setBackgroundResource(VStop.curStop.getStatusColor(false));

		  // Charge-to and caller are shown only under JSL and are hidden in every other mode.
		  if (M4Flag.isJSL()) {
			  mChargeto.setText(VStop.curStop.stop.getChargeToName());
			  mCaller.setText(VStop.curStop.stop.getContactName());
		  } else {
			  lChargeto.setVisibility(View.GONE);
			  mChargeto.setVisibility(View.GONE);
			  lCaller.setVisibility(View.GONE);
			  mCaller.setVisibility(View.GONE);
		  }
		  TextView lComments = (TextView) findViewById(R.id.TextView23);

		  displayAttr(lComments, comments, VStop.curStop.stop.getStringData(25));		// comments
		  if (M4Flag.isJoerns())
			  lComments.setText(R.string.jrn_stop_comments);
		  
		  String instructions = stop.getStringData(26);		// Instructions
		  // Under Flash a missing instruction becomes a single space before displayAttr checks it.
		  if (M4Flag.isFlash() && (instructions == null || instructions.length() == 0))
			  instructions = " ";
		  displayAttr((TextView) findViewById(R.id.stop_instr), mInstr, instructions);
		  displayAttr((TextView) findViewById(R.id.stop_xstreet), mXstreet, stop.getStringData(24));	// cross street
		  
		  if (M4Flag.isJoerns()) {
			  
			  String orderReasonCode = stop.getExtraData("JRN_OrdReason", false);
			  // The order reason view may be absent from the layout, so it is checked for null
			  // before use.
			  if (orderReasonCode != null && orderReasonCode.trim().length() > 0 && mOrderReason != null) {
			      mOrderReason.setText(orderReasonCode);
			      mOrderReason.setVisibility(View.VISIBLE);
			  }
			  			  
		      String extraInfo = JRNExtraData.getStopInfo(this, stop);
		      
		      if (extraInfo != null) {
		    	  TextView lExtra = (TextView) findViewById(R.id.stop_extra);
		    	  TextView mExtra = (TextView) findViewById(R.id.stop_extra_value);
		          lExtra.setVisibility(View.VISIBLE);
		          mExtra.setVisibility(View.VISIBLE);
		          mExtra.setText(extraInfo);
		      }
		      // Under Joerns the company number caption and value are always hidden, after the
		      // order type logic has run.
		      lCoNumber.setVisibility(View.GONE);
		      mCoNumber.setVisibility(View.GONE);
		  }
		  
		  // On the first call from onCreate the grid is not yet bound, so only later calls refresh
		  // the icon states.
		  if (grid != null)
		    grid.invalidateViews();
	}

	/**
	 * Blank or whitespace-only values hide both the caption and the field; others are shown with
	 * M4Util.toFirstUpper.
	 */
	private void displayAttr (TextView label,  TextView field, String value) {
		if (value != null && value.trim().length() > 0) {
			field.setText(M4Util.toFirstUpper(value));
		} else {
			label.setVisibility(View.GONE);
			field.setVisibility(View.GONE);
		}
	}
  
  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    	switch (requestCode) {
    	case 17:	// Picture
    		// Request code 17 matches the picture icon's id; with no returned data nothing is
    		// saved and the stop is not marked as having a photo.
    		if (data != null) {
	        	String filePath = data.getStringExtra("filepath");
	        	String comments = data.getStringExtra("comments");
	        	VMedia.saveMedia(filePath, comments);
	        	VStop.curStop.stop.setPhoto();
    		}
    		break;
    	}
    }
    
    
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// The address touch listener sets this flag before the user leaves, so it is cleared on
    	// return.
    	RouteList.inDirection = false;
    	// Returning after action 3 or 57 clears the active stop and the stored action id and
    	// closes this screen; any other action redraws the details.
    	if (VAction.CurActId == 3 || VAction.CurActId == 57) {
    		VStop.activeStop = null;
    		VAction.CurActId = -1;
    		finish();
    	} else {
    		showStopDetail();
    	}
    	VStop.curActivity = this;
    }

    /**
     *	Show the stop matching the given stop in the MatchStop activity
     * @param ctx
     * @param lstop
     */
	public static void showMatchStop(Context ctx, M4Stop lstop) {

		// When no matching stop exists, nothing is started. Otherwise MatchStop receives the
		// stop's index and ticket.
		M4Stop matchStop = VStop.curStop.getMatchStop(lstop);
		
		if (matchStop != null) {
			int stopno = VStop.getVStopIndex(matchStop);
			Intent intent = new Intent(ctx, MatchStop.class);
			intent.putExtra("stopno", stopno);
			intent.putExtra("ticket", matchStop.ticket);
			ctx.startActivity(intent);
		}
	}
	
	/**
	 * Returns null when the stop has no extra data or the key is absent.
	 */
	private String getExtraField(String key) {
		String extrData = null;
		
		M4StopData stopExtra = VStop.curStop.stop.stopExtraData;
		if (stopExtra != null) {
			extrData = stopExtra.getData(key); 
		}
		return extrData;
	}
	
	/**
	 * Show extra data for debug 
	 * Debug mode only
	 */
	private void dbgExtraData() {
		M4Stop stop = VStop.curStop.stop;

		if (stop != null) {
			// The text holds the serial number and order type, then the signer, then one
			// name=value line per extra data entry, with null values written as empty.
			StringBuffer sb = new StringBuffer(stop.serialno + " " + stop.getOrderType() + "\n");
			sb.append("Signer=" + stop.getSigner()+ "\n");
			sb.append("Extra Data -----\n");
			if (stop.stopExtraData != null) {
				Map<String, String> extraData = stop.stopExtraData.data;
				if (extraData != null) {
					for (String name : extraData.keySet()){
						String data = extraData.get(name);

						if (data == null)
							data = "";
						   sb.append(String.format("%s=%s\n", name, data));

						}
					} 
				}
			if (sb.length() > 0) {
				new AlertDialog.Builder(StopDetail.this)
					.setTitle("Stop Data")
					.setMessage(sb.toString())
					.show();
			}
		}
	}

	/**
	 * nAddr1 and nAddr2 are cleared on opening and change only when the user edits a field, so saveAddr
	 * skips null or unchanged lines.
	 */
	private void popFixAddr () {
		// The watchers are attached after each setText, so filling the boxes with the current
		// lines does not set nAddr1 or nAddr2.
		nAddr1 = nAddr2 = null;
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
		
		TextView l = (TextView) vkeyin.findViewById(R.id.ledit1);
		l.setText(R.string.stop_addr1);
		mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setText(addr1);
		mEdit1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				nAddr1 = s.toString();
			}
		});;		

		l = (TextView) vkeyin.findViewById(R.id.ledit2);
		mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		l.setText(R.string.stop_addr2);
		mEdit2.setText(addr2);
		mEdit2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				nAddr2 = s.toString();
			}
		});;		
		
		
		// OK saves edits, Reset drops stored edits, and Cancel just closes with no change.
		new AlertDialog.Builder(this)
			.setTitle(R.string.stop_fix_addr)
			.setView(vkeyin)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			          saveAddr();
			        }
			      })
			.setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			          resetAddr();
			        }
			      })
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
	}
	
	
	
	private void resetAddr() {
		// Clears the stored edits on the stop and rereads both lines from it, so addr1 and addr2
		// match what the stop now reports.
		VStop.curStop.stop.clearEditAddress();
	    addr1 = VStop.curStop.stop.getAddressLine1();
	    addr2 = VStop.curStop.stop.getAddressLine2();
		
		// Under Flash the second line is appended to the customer name only when it is non-blank,
		// matching how showStopDetail shows it.
		if (M4Flag.isFlash()) {
			String s = "";
			if (addr2 != null && addr2.trim().length() > 0) {
				s = "\n" + addr2; 
			}
			mCustName.setText(VStop.curStop.stop.getCustomerName()  + s);
		}
		mAddr.setText(VStop.curStop.stop.getAddress());

	}
	
	private void saveAddr() {
		if (nAddr1 != null && !nAddr1.equals(addr1)) {
			addr1 = nAddr1;
			VStop.curStop.stop.putExtraData("EditedAddr1", nAddr1);
		}
		if (nAddr2 != null && !nAddr2.equals(addr2)) {
			addr2 = nAddr2;
			VStop.curStop.stop.putExtraData("EditedAddr2", nAddr2);
		}

		// Under Flash both current lines are sent even if only one changed.
		if (M4Flag.isFlash()) {
			String s = "";
			if (addr2 != null && addr2.trim().length() > 0) {
				s = "\n" + addr2; 
			}
			mCustName.setText(VStop.curStop.stop.getCustomerName()  + s);

			submitAddr(addr1, addr2);
					
		} 
		mAddr.setText(VStop.curStop.stop.getAddress());
}

	/**
	 * Builds parallel key and value lists and skips null lines. For example, with addr2 null only
	 * Address1 is sent.
	 */
	private void submitAddr(String addr1, String addr2) {
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		
		if (addr1 != null) {
			keys.add("Address1"); values.add(addr1);
		}
		if (addr2 != null) {
			keys.add("Address2"); values.add(addr2);
		}
		MobilSend.EDS1(VStop.curStop.stop, keys, values);
	}
}
