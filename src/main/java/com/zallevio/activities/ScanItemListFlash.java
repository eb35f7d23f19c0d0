/*
 * Lists the packages of the current stop and its linked shipments, and lets the user scan them,
 * edit their dimensions and weight, add a package, mark unscanned ones as no-package and print
 * labels. onCreate derives the permission flags from VStop.curStop, builds the rows with initItems
 * and initShipments, and sets up the command grid. The scanner, add-package and printer-address
 * activities report back through onActivityResult, using the command ids as request codes. items
 * holds every row, while the list adapter may wrap a filtered copy chosen by the checkbox. Field
 * edits are written to each M4Item by handleTextChange, and finish saves edits, then sets the stop
 * status and the result intent.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.interfaces.ItfScanItem;
import com.zallevio.managers.FXOPrintLabelManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.FXOExtraDataModel;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Constants;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.ScanItemFlash;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.NewEditText;
import com.zallevio.view.ScanTool;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ScanItemListFlash extends ListActivity implements ItfScanItem
{
	public final static int layout_keyin = R.layout.scanitemkeyin_flash;
	public final static int layout_add = R.layout.scanitemadd_flash;

	/**
	 * isServiceCenter is set in onCreate. isOKToModify gates every editing path, and the other
	 * three permission flags below are derived from it.
	 */
	public boolean isServiceCenter;
	public boolean isValidAction;
	public boolean isOKToModify;
	public boolean isOKAddPackage;
	public boolean isOKNoPackage;
	/**
	 * When true, onRestart shows the print prompt. It is cleared by askPrint() itself and by any
	 * successful activity result.
	 */
	public boolean askPrint;
	/**
	 * Set while a scanner result is being handled, so that validateItem skips updScanCmds.
	 * onRestart resets it and refreshes the commands.
	 */
	public boolean fromScanner;
	/**
	 * Holds the stop taken from VStop.curStop in onCreate. finish sets it to null, so the getter
	 * returns null after the screen closes.
	 */
	private M4Stop curProcessStop;
	/**
	 * Index into stops: 0 is the main stop and i is curStop.stop.stops[i-1]. It is chosen in
	 * initShipments and changed by the add-package stop spinner.
	 */
	public int shipmentSelection;
	/**
	 * Row index into Constants.PackageInfos, chosen in the add-package dialog and read by
	 * doAddPackage.
	 */
	public int dimensionSelection;

	public synchronized M4Stop getCurProcessStop() {
		return this.curProcessStop;
	}

	private String                                timerTime;
	/**
	 * Registered in onResume and unregistered in onPause. It keeps the last "time" extra from the
	 * timer broadcast, which is later handed to FlashDefsManager.stopWaitTimers.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			timerTime = intent.getStringExtra("time");
		}
	};

	/**
	 * May wrap a filtered copy of items rather than items itself. Its row positions are what
	 * getModel, getUnscanned and the field tags use.
	 */
	public RowAdapter                             adp            = null;
	/**
	 * Keeps the scanned model between popAddPackage and the dialog's OK click, which reads it
	 * back.
	 */
	public ScanItemFlash											addedScanItem;

	public GridView											grid;
	public ArrayList<ImageIconModel>					cmdmodels;

	public String												curAddr1;
	public String												curAddr2;
	public String												curCityStateZip;
	public String												curContactName;
	public String												curCompanyName;
	public String												curDate;

	public String 												curTicket;
	public String												curShipment;
	public String												keyinPackage;
	public String												keyinShipment;
	public String												keyinDate;

	public ScanTool											tool;
	public ArrayList<M4Stop>								stops;
	public CheckBox											mCheckBox;

	public ArrayList<ScanItemFlash>						items = null;
	/**
	 * Static, so it is filled only on the first initShipments call in the process. doAddPackage
	 * passes it to MobilSend.ItemEDI8 and relies on initShipments having run first.
	 */
	private static List<String>							dataKeys;

	public Dialog addPkgDialog;

	public Button dialogOk;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers this activity as the current one in the shared VStop state, and clears the
		// selected item so that the list opens at row 0.
		this.setContentView(R.layout.scanitemlist_flash);

		VStop.curActivity = this;

		VItem.curItem     = null;
		VItem.itemno      = 0;

		this.tool = new ScanTool(this, this);

		if (VStop.curStop == null || VStop.curStop.stop == null)
			VStop.initCurStop();

		VStop    curStop           = VStop.curStop;
		isServiceCenter = FlashDefsManager.isCenter(curStop.stop);
		curProcessStop = curStop.stop;
		curShipment = curProcessStop.ticket;

    // The status check below accepts a value of 0 or less, or exactly RCT_ICODE_IE. Any other
    // status makes the stop read-only for this screen.
    int status = FlashDefsManager.getCurStopStatus(curStop);

    isOKToModify = curStop.hasArrived() && !curStop.hasCompleted() &&
			((status <= 0) || status == M4RetCode.RCT_ICODE_IE);

		// Scanning needs editing rights, action 38 valid on the stop, and either an unscanned item
		// or a pickup stop.
		isValidAction = isOKToModify && curStop.isValidAction(38)
    		&& (curStop.stop.getUnscannedItemCount() > 0 || curStop.stop.isPickup());

		isOKAddPackage = isOKToModify && FlashDefsManager.isOKAddPackage(curStop.stop);
		// No-package is offered only on non-relay pickup stops that still have unscanned items.
		isOKNoPackage = isOKToModify && curStop.stop.isPickup() && !curStop.stop.isRelay() && curStop.stop.getUnscannedItemCount() > 0;

		// initItems must run before initShipments and before the title check, because the title
		// depends on items.size().
		initItems();
		initShipments();

		String title = "";

    if (items.size() == 0) {
			title = getString(R.string.item_empty);
		} else {
			title = getString(R.string.scanitem_title);
			String s = VLabel.getLabel("item", "item");
			if (s != null)
				title = s + "s";
		}

		((TextView) findViewById(R.id.TextView01)).setText(title);

		// cmdIds, txts, icons and enabled are parallel arrays, so index i must refer to the same
		// command in each. The ids are also the click-switch values and the request codes for
		// adding a package and for the printer scan.
		final int[] cmdIds = new int[] {
				63,
				54,
				21,
				19
		};

		// txts and icons below are indexed in step with cmdIds.
		final String[] txts = new String[]{
				getString(R.string.act_nopackage),
				getString(R.string.act_print),
				getString(R.string.fxo_additem),
				getString(R.string.act_scanbarcode)
		};

		final int[] icons = new int[] {
				R.drawable.m4nopackage,
				R.drawable.m4print,
				R.drawable.m4additem,
				R.drawable.m4barcode2
		};

		cmdmodels = new ArrayList<ImageIconModel>();

		// Sized one larger than cmdIds. Only indexes 0 to 3 are read by the loop below.
		boolean[] enabled = new boolean[5];
		enabled[0]        = isOKNoPackage;
		enabled[1]        = true;
		enabled[2]        = isOKAddPackage;
		enabled[3]        = isValidAction;
		enabled[4]        = isValidAction;

		// The add-item command is left out entirely rather than disabled, so cmdmodels can hold
		// three or four entries. The grid's column count follows that size.
		for (int i = 0; i < cmdIds.length; i++) {
			// only include "Add Item" if it's valid
			if (cmdIds[i] != 21 || FlashDefsManager.isOKAddPackage(curStop.stop))
				cmdmodels.add(new ImageIconModel(cmdIds[i], txts[i], icons[i], null, enabled[i]));
		}

		grid = (GridView)findViewById(R.id.GridView01);
		grid.setNumColumns(cmdmodels.size());
		// Each cell's click handler is attached only when the cell is first inflated. It reads the
		// position from the icon's tag at click time, so a recycled cell still routes to the right
		// model.
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ImageIconHolder holder = null;

				if (convertView == null) {

					convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);
					holder.mIcon.setTag(position);

					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							int pos           = (Integer)v.getTag();
							ImageIconModel im = getItem(pos);

							// The scan command goes to toScan. The other ids match the switch
							// below, and 21 doubles as the request code that onActivityResult
							// checks.
							if (im.id == 19) {

								toScan();

							} else {

								switch(im.id) {
								case 21:

									Intent intent = new Intent(v.getContext(), FXOAddPackage.class);
									startActivityForResult(intent, 21);
									break;

								case 54:

									doPrint();
									break;

								case 63:

									askNoPackage();
									break;
								}
							}
						}
					});

				} else {
					holder = (ImageIconHolder)convertView.getTag();
					holder.mIcon.setTag(position);
				}

				ImageIconModel im = getItem(position);
				holder.mTxt.setText(im.txt);
				holder.mTxt.setEnabled(im.enabled);
				holder.mIcon.setEnabled(im.enabled);
				holder.mIcon.setBackgroundResource(im.icon);
				return convertView;
			}
		});

		this.mCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		// When checked, every row in items is listed. When unchecked, only rows whose model is not
		// checked are listed. For example, with 5 items of which 2 are checked, unchecking shows 3
		// rows. Each toggle builds a new RowAdapter over a fresh copy.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ArrayList<ScanItemFlash> its = new ArrayList<ScanItemFlash>();
					for(int i=0;i<items.size();i++) {
						if(isChecked) {
							its.add(items.get(i));
						}
						else if(!isChecked && !items.get(i).isChecked()) {
							its.add(items.get(i));
						}

					}
					adp = new RowAdapter(its);
					setListAdapter(adp);
			}
		});

		// initItems has already installed an adapter over all items. Setting the box to checked
		// keeps the listener's view consistent with that full list.
		mCheckBox.setChecked(true);

		ImageView h = (ImageView) findViewById(R.id.help);
		HelpDialog.showLogo(this, h);
	}

	/**
	 * Rebuilds items from every stop returned by orderStopsByNumOfItems and installs an adapter
	 * over a copy of them. Because of this, the checkbox filter is reset to showing all rows
	 * whenever it runs.
	 */
	public synchronized void initItems()
	{
		this.items = new ArrayList<ScanItemFlash>();

		if (VStop.curStop == null || VStop.curStop.stop == null)
			VStop.initCurStop();

		VStop curStop = VStop.curStop;
		Vector<M4Stop> stops=FlashDefsManager.orderStopsByNumOfItems(curStop.stop);
		for(int i=0;i<stops.size();i++) {
			M4Stop stop = stops.get(i);
			if (stop.getItems() != null) {
				// stop.initItems() is called before the items are read so that the loop sees the
				// stop's current item vector.
				stop.initItems();
				for (int j = 0; j < stop.getItems().size(); j++) {
					M4Item item = stop.getItems().elementAt(j);
					// first package of a static pickup run gets a PN status when editing
					if (isOKToModify && stop.isPickup() && stop.isStaticRun() && j==0)
					{
						if (item.getStatus() != M4RetCode.RCT_ICODE_PN)
							item.setStatus(M4RetCode.RCT_ICODE_PN);
					}
					// The wrapper is rebuilt after the status change below, so the new
					// ScanItemFlash reflects the raised status.
					ScanItemFlash ins = new ScanItemFlash(item);

					//if 'checked' and 'scanned' make sure 'OK'
					if (ins.isChecked() && item.isScanned() && item.getStatus() < M4RetCode.RCT_ICODE_OK) {
						item.setStatus(M4RetCode.RCT_ICODE_OK);
						ins = new ScanItemFlash(item);
					}

					items.add(ins);
				}
			}
		}
		// The adapter gets a copy, so removing rows from the adapter in validateItem never shrinks
		// items.
		adp = new RowAdapter(new ArrayList<ScanItemFlash>(items));
		setListAdapter(adp);
		updNewEditTextFields();

		// Restores the scroll position to the row last opened in the detail screen. VItem.itemno
		// is set by onListItemClick and by the row touch listener.
		getListView().setSelectionFromTop(VItem.itemno, 0);
		getListView().setScrollingCacheEnabled(false);

	}

	/**
	 * Works out which shipment is current and fills stops with the main stop followed by its
	 * linked stops. That order matches the indexes used for shipmentSelection.
	 */
	public synchronized void initShipments()
	{
		this.curTicket     = getIntent().getStringExtra("currentticket");
		this.shipmentSelection = 0;


		if(VStop.curStop == null || VStop.curStop.stop == null)
			VStop.initCurStop();

		VStop curStop = VStop.curStop;
		M4Stop stop  = curStop.stop;
		// Ticket index 0 is the main stop and index i is curStop.stop.stops[i-1]. For example,
		// with numTickets 3, the loop compares the main ticket, then stops[0], then stops[1].
		int ntickets  = stop.numTickets;
		if (ntickets > 1) {

			for (int i = 0; i < ntickets; i++) {

				if (i == 0) {

					stop = curStop.stop;

				} else {

					stop = curStop.stop.stops.get(i-1);
				}

				// When the intent carries no ticket, the main stop's ticket becomes current, so
				// shipmentSelection stays 0.
				if (curTicket == null && i == 0) {

					curTicket = curStop.stop.ticket;
				}

				// Tickets are compared after trimming. When more than one stop matches, the last
				// match wins.
				if( stop != null && curTicket != null && stop.ticket.trim().equals(curTicket.trim()) ) {
					this.shipmentSelection = i;

				}
			}

			// Indexes of this list line up with shipmentSelection: the main stop comes first, then
			// curStop.stop.stops in order.
			this.stops = new ArrayList<M4Stop>();
			stops.add(curStop.stop);
			stops.addAll(curStop.stop.stops);

		} else {

			if (curTicket == null)
				curTicket = stop.ticket;

			this.stops = new ArrayList<M4Stop>();
			stops.add(curStop.stop);
		}


		if (dataKeys == null) {

			dataKeys = new ArrayList<String>();
			dataKeys.add("ItemPkgTrackingNumber");
			dataKeys.add("Brand");
		}
	}

	@Override
	public void onRestart()
	{
		VStop.curActivity = this;

		// The flag is checked before the list is rebuilt, so the prompt shows over the restored
		// screen.
		if (askPrint)
			askPrint();

		// Reset before updScanCmds, so later validations in this session refresh the command grid
		// again.
		this.fromScanner = false;

		updScanCmds();
		updNewEditTextFields();

		// Reloads rows on return from the detail screen or another activity. Changes made there to
		// items or status then show up, and the checkbox filter returns to the full list.
		initItems();
		initShipments();

		super.onRestart();
	}

	public synchronized void initDisplay()
	{
		initItems();
	}

	/**
	 * Picks the scanner by flag order: Scandit first, then ML Kit, then the external ZXing scan
	 * intent. Any of them returns through onActivityResult with request code 19.
	 */
	private synchronized void toScan() {

		Intent intent;

		if (M4Flag.useScandit()) {
			intent = new Intent(this, ScanditScanner.class);
			intent.putExtra("parent", 1);
		} else if (M4Flag.useMLKitForScanning()) {
			intent = new Intent(ScanItemListFlash.this, MLKitScanActivity.class);
		} else {
			intent = new Intent("com.google.zxing.client.android.SCAN");
		}

		// The external scan intent throws when no app handles it. That case only shows a toast, so
		// nothing is started.
		try {
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Cancelled or failed results are ignored entirely. askPrint is cleared only on a
		// successful result.
		if (resultCode == RESULT_OK)
		{
			askPrint = false;
			switch(requestCode)
			{
			case 19:
				fromScanner = true;
				if (intent != null)
				{
					String cur = intent.getStringExtra("SCAN_RESULT");
					if (cur != null)
					{
						// Line breaks are stripped from the scan result before it is tested as a
						// scan-all code or matched against the ticket.
						cur = cur.replaceAll("\n", "");
						if (ScanAll.IsValid(cur))
						{
							// A scan-all code marks every item in items as scanned. It does not
							// refresh the adapter or the command grid here.
							scanAll();
						}
						else
						{
							// tool.isValidScancode returns null when the code is not accepted.
							// That null case falls through to the error dialog.
							ScanItemFlash model = tool.isValidScancode(cur, curTicket);
							if (model != null)
							{
								if (VStop.curStop == null || VStop.curStop.stop == null)
									VStop.initCurStop();

								VStop curStop = VStop.curStop;

								// release the wait timers
								if (validateItem(model))
								{
									// A successful match stops the wait timers, using the time
									// last received by broadcastReceiver.
									FlashDefsManager.stopWaitTimers(this, timerTime, false);

									// bring the scanner back while unscanned items remain
									if(getUnscanned() > 0)
										toScan();
								}
								else
								{
									// an unknown 15 character code on a shipment stop
									// can be added as a new package
									if (curTicket != null &&
											curTicket.trim().length() > 1 &&
											cur.length() == 15 && curStop.stop.istoptype == 2 && !curStop.stop.isHazmat())
									{
										// This path needs a current ticket longer than one
										// character, a code of exactly 15 characters, stop type 2
										// and a non-hazmat stop. Failing any one of these shows
										// the error dialog instead.
										popAddPackage(model);
									}
									else
										popErrorScan(cur);
								}
							}
							else
							{
								popErrorScan(cur);
							}
						}
					}
				}
				break;
			case 54:

				// A printer-address scan stores the scanned text as the label printer address,
				// then moves straight on to choosing labels.
				if (intent != null) {

					String address = intent.getStringExtra("SCAN_RESULT");
					if (address != null) {

						FXOPrintLabelManager.get().setPrinterAddr(address);
						popPrintSelection();
					}
				}
				break;

			case 21:

				// this intent returns the number of packages
				// that were added. This allows me to prompt
				// for printing

				if (intent != null) {

					// AddCounts defaults to 0, so a result without the extra neither reloads the
					// list nor prompts for printing.
					int num = intent.getIntExtra("AddCounts", 0);
					if (num > 0) {

						initItems();
						askPrint = true;
						askPrint();
					}
				}
				break;
			}
		}
	}

	/**
	 * Run from finish after saveAllEdits. It sets the stop status and the result intent that the
	 * caller receives.
	 */
	private synchronized void done()
	{
		Intent resultIntent = null;

		// The count comes from the adapter, so with the checkbox unchecked it covers only the rows
		// still listed.
		int unscanned = getUnscanned();

		// If no unscanned left change status to 'DONE'/'complete'.
		if (isValidAction && unscanned == 0)
			setStatus();

		// When the stop cannot be modified, the result is RESULT_OK with a null intent, and no
		// action states change.
		if (isOKToModify)
		{
			if (VStop.curStop == null || VStop.curStop.stop == null)
				VStop.initCurStop();

			VStop curStop = VStop.curStop;
			curStop.stop.fixStatusFromItemStatus();

			// State is 1 only when nothing is left unscanned. For example, 2 remaining gives state
			// 0, and that value goes to actions 38, 14 and 63 and to the "State" extra.
			int state = (unscanned == 0) ? 1 : 0;

			curStop.setActionState(38, state);
			curStop.setActionState(14, state);
			curStop.setActionState(63, state);

			// setPrevNext is called after the action states are updated.
			curStop.setPrevNext();

			resultIntent = new Intent();
			resultIntent.putExtra("State", state);
		}

		setResult(RESULT_OK, resultIntent);
	}

	/**
	 * Change the status of this Processing stop.
	 */
	private synchronized void setStatus()
	{
		if (VStop.curStop == null || VStop.curStop.stop == null)
			VStop.initCurStop();

		VStop curStop = VStop.curStop;
		M4Stop stop  = curStop.stop;

		// No unscanned, change status to done.
		if (getUnscanned() == 0)
		{
			// Visits the main stop, then each linked stop, in the same index order as
			// initShipments.
			int ntickets  = curStop.stop.numTickets;
			for (int i = 0; i < ntickets; i++)
			{
				if (i > 0)
					stop = curStop.stop.stops.get(i-1);

				// Any item in a stop with a PN status puts that stop in RCT_ICODE_IE. Otherwise a
				// status below OK is raised to OK, and a status already at or above OK is left as
				// it is.
				boolean changeToPickUp = false;
				if ( stop.getItems() != null ) {
					int nItems = stop.getItems().size();
					for (int j = 0; (! changeToPickUp) && j < nItems; j++) {

						M4Item item = stop.getItems().get(j);
						if (item.getStatus() == M4RetCode.RCT_ICODE_PN) {
							changeToPickUp = true;
						}
					}
				}

				if (changeToPickUp) {
					stop.setStatus(M4RetCode.RCT_ICODE_IE, false);
				}
				else if (stop.getStatus() < M4RetCode.RCT_ICODE_OK)
					stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
			}
		}
		else // unscanned != 0
			stop.setStatus(-1, false);
	}

	/**
	 * Validate this item against the stop(s) and update the list accordingly.
	 */
	@Override
	public synchronized boolean validateItem(ScanItemFlash model)
	{
		boolean res = false;

		// Lookup uses ScanItemFlash.equals, because the model from isValidScancode is a separate
		// instance. The instance already in items is the one marked scanned.
		int index = items.indexOf(model);
		if (index >= 0)
		{
			res = true;
			model = items.get(index);
			model.scanned();

			tool.popupScanned();

			// With the box unchecked, only unchecked rows are listed, so a newly scanned row is
			// dropped. adp.remove edits the list the adapter wraps: the filtered copy from the
			// checkbox listener, or the copy of items that initItems made.
			if(!mCheckBox.isChecked() && adp != null)
			{
				if(adp.getPosition(model) >= 0)
					adp.remove(model);
			}

			adp.notifyDataSetChanged();
		}

		// Scanner-driven validations skip the grid refresh. onRestart performs it when the scanner
		// activity returns.
		if (res && !this.fromScanner)
			updScanCmds();

		return res;
	}

	/**
	 * Searches the running services for one whose class name equals serviceClass's name.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	} // end of isMyServiceRunning()

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so the receiver is only active while this
		// screen is in the foreground.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver(broadcastReceiver, new IntentFilter(TimerService.str_receiver));
	}

	@Override
	public void finish()
	{
		// Clears the stop first, then saves the field edits before done() computes status.
		// Dimension text still sitting in the row views therefore reaches the items.
		this.curProcessStop = null;

		saveAllEdits();
		done();

		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		// Edits are saved before the prompt, so they are kept whichever answer is given.
		saveAllEdits();

		if (isOKNoPackage)
		{
			// buildNoPkgDialog returns null when nothing is unscanned. In that case back works
			// normally without asking.
			AlertDialog.Builder dlg = buildNoPkgDialog();
			if (dlg != null)
			{
				dlg.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Yes stops the wait timers, marks the unscanned items PN, and then
						// performs the normal back action. No goes back without changing any item.
						FlashDefsManager.stopWaitTimers(ScanItemListFlash.this, timerTime, false);
						doNoPackage();
						ScanItemListFlash.super.onBackPressed();
					}
						});
				dlg.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						ScanItemListFlash.super.onBackPressed();
					}
						});
				dlg.show();
			}
			else
				super.onBackPressed();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onListItemClick(ListView list, View v, int pos, long id)
	{
		// The position is an adapter position, so it indexes the possibly filtered list. The
		// detail screen reads the item through VItem.curItem.
		M4Item item = getModel(pos).item;
		if (item != null) {
			VItem.curItem = item;
			VItem.itemno  = pos;

			Intent intent = new Intent(this, ItemDetailFlash.class);
			startActivity(intent);
		}
	}

	/**
	 * Refreshes command enablement in place, so the grid is invalidated to redraw it. Ids 40 and
	 * 19 follow canScan, and 63 follows canNoPackage.
	 */
	private synchronized void updScanCmds()
	{
		if (VStop.curStop == null || VStop.curStop.stop == null)
			VStop.initCurStop();

		VStop curStop = VStop.curStop;
		// Scanning stays available on pickup stops even when nothing is unscanned. No-package
		// needs at least one unscanned row.
		boolean canScan = isOKToModify && (getUnscanned() > 0 || curStop.stop.isPickup());
		boolean canNoPackage = isOKNoPackage && getUnscanned() > 0;

		for (ImageIconModel im : cmdmodels)
		{
			if (im.id == 40 || im.id == 19)
				im.enabled = canScan;

			if (im.id == 63)
				im.enabled = canNoPackage;
		}

		grid.invalidateViews();
	}


	/**
	 * Disable the dimension fields when the stop can't be modified.
	 */
	private synchronized void updNewEditTextFields()
	{

		if (!isOKToModify)
		{
			// Visible rows are reached through getChildAt(i - first). Any other position asks the
			// adapter to build a view for it.
			int first = getListView().getFirstVisiblePosition();
			int last  = first + getListView().getChildCount() - 1;

			int cnt   = getListView().getCount();

			for (int i = 0; i < cnt; i++)
			{
				View v = null;
				if (i >= first && i <= last)
				{
					v = getListView().getChildAt(i - first);
				}
				else
				{
					v = getListView().getAdapter().getView(i, getListView().getChildAt(i), getListView());
				}

				if (v == null)
					continue;

				NewEditText et        = (NewEditText)v.findViewById(R.id.item_length_value);
				et.setEnabled(false);
				et.setFocusable(false);

				et                    = (NewEditText)v.findViewById(R.id.item_width_value);
				et.setEnabled(false);
				et.setFocusable(false);

				et                    = (NewEditText)v.findViewById(R.id.item_height_value);
				et.setEnabled(false);
				et.setFocusable(false);

				et                    = (NewEditText)v.findViewById(R.id.item_weight_value);
				et.setEnabled(false);
				et.setFocusable(false);
			}
		}
	}

	/**
	 * Find out how many items are unscanned.
	 */
	private synchronized int getUnscanned()
	{
		// Starts from the adapter's row count and subtracts each checked or PN row. For example, 5
		// rows with 2 checked and 1 PN gives 2.
		int res = adp.getCount();

		int cnt = adp != null ? adp.getCount() : 0;

		for (int i = 0; i < cnt; i++) {
			ScanItemFlash model = adp.getItem(i);
			if (model.isChecked() || (model.item != null && model.item.getStatus() == M4RetCode.RCT_ICODE_PN))
				res--;
		}

		return res;
	}

	/**
	 * Mark all items as scanned.
	 */
	private synchronized void scanAll()
	{
		// Marks every row in items, not only the listed ones. Statuses are left as they are.
		int nItems = items.size();

		for (int i = 0; i < nItems; i++) {

			ScanItemFlash model = items.get(i);
			model.scanned();
		}
	}

	/**
	 * Writes back the four measurement fields of every list position. Rows on screen use their
	 * live views, and other rows get a view built by the adapter.
	 */
	private synchronized void saveAllEdits()
	{
		int first = getListView().getFirstVisiblePosition();
		int last  = first + getListView().getChildCount() - 1;
		int cnt   = getListView().getCount();

		for (int i = 0; i < cnt; i++)
		{
			View v = null;
			if (i >= first && i <= last)
			{
				v = getListView().getChildAt(i - first);
			}
			else
			{
				v = getListView().getAdapter().getView(i, null, getListView());
			}

			if (v == null)
				continue;

			// The letters select the field in handleTextChange: L length, W width, H height, T
			// weight.
			NewEditText et        = (NewEditText)v.findViewById(R.id.item_length_value);
			handleTextChange(et, 'L');

			et                    = (NewEditText)v.findViewById(R.id.item_width_value);
			handleTextChange(et, 'W');

			et                    = (NewEditText)v.findViewById(R.id.item_height_value);
			handleTextChange(et, 'H');

			et                    = (NewEditText)v.findViewById(R.id.item_weight_value);
			handleTextChange(et, 'T');
		}
	}

	private synchronized void popOversizeError(char menu)
	{
		int idx = 0;

		// Length, width and height all show the dimensions message, while weight shows its own
		// message.
		switch (menu) {

			case  'W': idx = R.string.scanitem_reenter_dims;   break;
			case  'L':
			case  'H': idx = R.string.scanitem_reenter_dims;   break;
			case  'T': idx = R.string.scanitem_reenter_weight; break;
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.scanitem_dim_err)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(idx)
			.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
          }
      }).show();
	}

	/**
	 * Shows the rejected code. The dialog's button starts another scan.
	 */
	private synchronized void popErrorScan(String code) {

		new AlertDialog.Builder(this)
		.setTitle(R.string.scanitem_err)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(code)
		.setPositiveButton(R.string.act_scanbarcode,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				toScan();
			}
      }).show();
	}

	/**
	 * Returns 0 for null or unparsable input. handleTextChange treats that 0 as "no value
	 * entered".
	 */
	private synchronized float toFloat(String s)
	{
		float f = 0.0f;
		if (s != null)
		{
			try
			{
				f = Float.valueOf(s);
			}
			catch (Exception e) {}
		}

		return f;
	}

	/**
	 * Returns null when there is no adapter or the position is at or past the adapter's count.
	 */
	private synchronized ScanItemFlash getModel(int pos) {

		ScanItemFlash model = null;

		if (adp != null && pos < adp.getCount()) {

			model = adp.getItem(pos);
		}

		return model;
	}

	public static void hideSoftKeyboard(Activity activity)
	{
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();

		// Hides the keyboard using the window token of the view that currently has focus.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Validates one measurement field against its item and either stores the value, restores the
	 * old value, or reports an oversize value. The field's tag holds the row position set in
	 * RowAdapter.getView.
	 */
	private synchronized void handleTextChange(NewEditText newet, char menu)
	{
		String cur = newet.getText().toString().trim();
		// Empty text becomes "0". The zero check below then puts the old value back, so clearing a
		// field never erases the stored value.
		cur = (cur != null && cur.length() > 0) ? cur : "0";

		// Fields never bound by RowAdapter.getView have no tag and are left alone.
		if (newet.getTag() == null)
			return;

		ScanItemFlash model = getModel(((Integer) newet.getTag()).intValue());

		M4Item item = model.item;
		String oldValue = "";

		switch (menu) {

			case  'L': oldValue = item.getActualLength(); break;
			case  'W': oldValue = item.getActualWidth();  break;
			case  'H': oldValue = item.getActualHeight(); break;
			case  'T': oldValue = item.getActualWeight(); break;
		}

		// Weight is parsed as a float and the other fields as integers. A zero value restores the
		// item's current value and returns without saving.
		if ((menu == 'T' && toFloat(cur) == 0) || (menu != 'T' && Integer.valueOf(cur) == 0))
		{
			newet.setText(oldValue);
			return;
		}

		// Limits are 150 for weight and 65 for each dimension. For example, typing 70 into a
		// length of 20 restores "20" and shows the dimensions message, while a value equal to the
		// stored one is left silently.
		if ((menu == 'T' && toFloat(cur) > 150) || (menu != 'T' && Integer.valueOf(cur) > 65))
		{
			if (oldValue != null && toFloat(oldValue) != toFloat(cur))
			{
				newet.setText(oldValue);
				popOversizeError(menu);
			}
		}
		else if (!cur.equals(oldValue))
		{
			switch (menu) {

				case  'L': item.setActualLength(cur); break;
				case  'W': item.setActualWidth(cur);  break;
				case  'H': item.setActualHeight(cur); break;
				case  'T': item.setActualWeight(cur); break;
			}
		}
	}

	/**
	 * Build the dialog for the no pkg activity, or null if nothing is unscanned.
	 */

	private synchronized AlertDialog.Builder buildNoPkgDialog()
	{
		AlertDialog.Builder builder = null;
		int     unscanned = getUnscanned();

		// The scanned count shown is items.size() minus the unscanned count. For example, 6 items
		// with 2 unscanned shows 4 and 2.
		if (unscanned > 0)
		{
			builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must pick one of the buttons that the caller adds.
			builder.setCancelable(false);
			builder.setTitle(R.string.item_nopkg);
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			View v        = getLayoutInflater().inflate(R.layout.nopackage, null);

			TextView tv1  = (TextView) v.findViewById(R.id.scannedpkgcount);
			TextView tv2  = (TextView) v.findViewById(R.id.unscannedpkgcount);
			TextView conf = (TextView) v.findViewById(R.id.nopkgconfirm);

			tv1.setText(getString(R.string.scan_scanned,     String.format("%d", items.size() - unscanned)));
			tv2.setText(getString(R.string.scan_unscanned,   String.format("%d", unscanned)));
			conf.setText(R.string.item_nopkgask);

			builder.setView(v);
		}

		return builder;
	}

	private synchronized void askNoPackage()
	{
		AlertDialog.Builder dlg = buildNoPkgDialog();
		if (dlg != null) {

			// Only Yes acts: it stops the wait timers and marks the unscanned items PN. No just
			// closes the dialog.
			dlg.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					FlashDefsManager.stopWaitTimers(ScanItemListFlash.this, timerTime, false);
					doNoPackage();
				}
			});

			dlg.setNegativeButton(R.string.btn_no, null);

			dlg.show();
		}
	}

	/**
	 * Mark all unscanned as 'NO PACKAGE'.
	 */
	private synchronized void doNoPackage()
	{
		for (int i = 0; i < items.size(); i++) {

			ScanItemFlash si = items.get(i);
			M4Item item = si.item;
			// Only unscanned items get the PN status. initDisplay then rebuilds the rows so their
			// status colours change.
			if (! item.isScanned() )
			{
				item.setStatus(M4RetCode.RCT_ICODE_PN);
			}

			initDisplay();
		}
	}

	private synchronized void popAddPackage(ScanItemFlash model) {
		// The model is stored in a field because the OK button's listener runs later and reads
		// addedScanItem.
		this.addedScanItem=model;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View v = getLayoutInflater().inflate(R.layout.fxoaddpreprintedpackage, null);

		TextView title      = (TextView) v.findViewById(R.id.addpppkg_title);
		TextView pkgnotitle = (TextView) v.findViewById(R.id.addpppkg_pkgnotitle);
		TextView pkgno      = (TextView) v.findViewById(R.id.addpppkg_pkgno);

		title.setText(R.string.item_addpkg);
		pkgnotitle.setText(R.string.item_addpkgnumtitle);
		pkgno.setText(model.scancode);

		Spinner    spinner     = (Spinner) v.findViewById(R.id.spinner0);
		// This local adp is a spinner adapter over stops. It hides the list adapter field of the
		// same name only inside this method.
		SpinnerAdapter adp     = new SpinnerAdapter(stops);
		spinner.setAdapter(adp);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {

				// The chosen position indexes stops, which doAddPackage uses to pick the target
				// stop.
				shipmentSelection = pos;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// preselect the current shipment
		spinner.setSelection(shipmentSelection);

		// Create an ArrayAdapter using the string array and a default spinner layout
		String[] strs=new String[FlashDefsManager.MAX_PKGTYPES];
		for(int i=0;i<FlashDefsManager.MAX_PKGTYPES;i++) {
			String val="lbs";
			// Column 2 of a package info row is shown with "lb" when it equals 1 and "lbs"
			// otherwise. For example, a row {"Box","12","1"} is shown as "Box (12 1 lb.)".
			if(Integer.valueOf(Constants.PackageInfos[i][2]).intValue()==1)
				val="lb";
			strs[i]=String.format("%s (%s %s %s.)", Constants.PackageInfos[i][0], Constants.PackageInfos[i][1], Constants.PackageInfos[i][2], val);
		}
		ArrayAdapter<String> pkgSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strs);
		// Specify the layout to use when the list of choices appears
		pkgSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		Spinner    pkgSpinner     = (Spinner) v.findViewById(R.id.spinner1);
		pkgSpinner.setAdapter(pkgSpinnerAdapter);
		pkgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {

				dimensionSelection = pos;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// preselect the second package type
		this.dimensionSelection = 1;
		pkgSpinner.setSelection(1);

		// OK adds the package to the stop chosen in the first spinner, with the type chosen in the
		// second, then closes the dialog.
		Button ok      = (Button) v.findViewById(R.id.button1);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				doAddPackage(ScanItemListFlash.this.addedScanItem);
				addPkgDialog.dismiss();
			}
		});

		builder.setView(v);
		addPkgDialog = builder.create();
		addPkgDialog.show();
	}

	/**
	 * Adds a scanned package to the selected stop: the row is marked scanned, a new M4Item is
	 * created and sent, and the stop is flagged for label printing.
	 */
	private synchronized void doAddPackage(ScanItemFlash model) {

		// The model is appended before validateItem so that the indexOf lookup finds it and it is
		// marked scanned.
		items.add(model);
		validateItem(model);

		// get the selected stop, adding the package to
    M4Stop stop = stops.get(shipmentSelection);

    // set the item no.
    VItem.itemno = stop.getItems().size();

    // get the package id
    String pkgId = String.format("%03d", VItem.itemno + 1);

    // The new item number is one past the stop's current count, padded to three digits. For
    // example, a stop with 4 items gives pkgId "005".
    String packno  = model.packno;
    String scancode = model.scancode;

    // Column 0 of the chosen package info row becomes the Brand extra, column 1 the dimensions,
    // and column 2 the weight field.
    String dimension = Constants.PackageInfos[dimensionSelection][0];
    String itemlen = Constants.PackageInfos[dimensionSelection][1];
    String itemweight = Constants.PackageInfos[dimensionSelection][2];

    // fields[2] holds pkgId, which is the value registered by M4ItemID.setItemId below.
    String[] fields = getDefaultData(stop.serialno, pkgId, packno, itemlen, scancode, itemweight);
		// The new item is added already OK and scanned, so it does not count as unscanned.
		M4Item item = M4Item.AddItem(stop, fields);
		item.setStatus(M4RetCode.RCT_ICODE_OK);
		item.setScanned();

		FlashDefsManager.stopWaitTimers(this, timerTime, false);

    // The item is registered and its extra data stored before ItemEDI8 sends the keys listed in
    // dataKeys.
    M4ItemID.setItemId(packno, stop.serialno, fields[2]);

    MobilSend.AddRegItem(item);
    item.putItemExtraData("ItemPkgTrackingNumber", packno);
		item.putItemExtraData("Brand", dimension);
		item.putItemExtraData("ItemDimensions", itemlen);
    MobilSend.ItemEDI8(item, dataKeys);

    // labels have to be printed for the added package
    stop.setRequirePrintLabels(true);

		// Refreshes the stop's item vector, so getItemCount below includes the new package.
		stop.initItems();
		if(stop.isStaticRun()){

			String itemCntStr = stop.getItemCount();
			stop.setEditedQuantity(itemCntStr);
			// For stop type 2, the matching stop from VStop.curStop is given the same edited
			// quantity.
			if(stop.istoptype == 2){
				if (VStop.curStop == null || VStop.curStop.stop == null)
					VStop.initCurStop();

				M4Stop stop1= VStop.curStop.getMatchStop(stop);
				stop1.setEditedQuantity(itemCntStr);
			}
		}

    // Rebuilds the rows, so the new package appears with the rest.
    initDisplay();

		MobilSend.RouteURD(VStop.getRouteId(), "FXO_PKGTRK" ,"");

  }

	/**
	 * Builds the 16 field values for a new item. Index 1 is the stop serial, 2 the item id, 3 the
	 * package number, 4 the length, 7 the scan code and 9 the weight; the rest are fixed defaults.
	 */
	private synchronized String[] getDefaultData(String serial, String itemId, String packno, String length, String scanCode, String weight) {
    String trans = "0";
    String stopsn = serial;
    String client = " ";
    String length0 = length;
    String itemno2 = "1.0";
    String idim2r = "0.0";
    String idim3r = weight;
    String idim4r = "0.0";
    String ident = "0.0";

    String it_temp = " ";
    String it_status = " ";
    String itemseq = "1.0";
    String etd  = " ";

    return new String[] { trans, stopsn, itemId, packno, length0, client, itemno2, scanCode, idim2r, idim3r, idim4r, ident, it_temp, it_status, itemseq, etd };
  }

	private synchronized void askPrint()
	{
		// Clears the flag first, so the prompt is shown once per request.
		askPrint = false;
		new AlertDialog.Builder(this)
		.setTitle(R.string.item_printlabel)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.item_printlabel_msg)
		.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				doPrint();
			}
      })
      .setNegativeButton(R.string.btn_cancel, null)
      .show();
	}

	private synchronized void doPrint() {

		if (items == null)
			return;

		// With no printer address, the user is asked to scan one. The result comes back with
		// request code 54 and then opens the label selection.
		if (!FXOPrintLabelManager.get().isOKToPrint()) {

			new AlertDialog.Builder(this)
			.setTitle(R.string.item_printer_address)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.item_printer_address_msg)
			.setPositiveButton(R.string.act_scanbarcode,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					Intent intent;

					// Uses the same scanner order as toScan, but only for the printer address.
					if (M4Flag.useScandit())
						intent = new Intent(ScanItemListFlash.this, ScanditScanner.class);
					else if (M4Flag.useMLKitForScanning())
						intent = new Intent(ScanItemListFlash.this, MLKitScanActivity.class);
					else
						intent = new Intent("com.google.zxing.client.android.SCAN");
					try {
						startActivityForResult(intent, 54);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ScanItemListFlash.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
					}
				}
            }).show();

		} else {

			popPrintSelection();
		}
	}

	private synchronized String toUpper(String s) {

		return s != null ? s.toUpperCase() : "";
	}

	/**
	 * Receives the user's choice from SelectList. The "selection" indexes point into items,
	 * because popPrintSelection builds its list from items in the same order.
	 */
	private Handler printSelectionCB = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			if (data != null) {

        ArrayList<Integer> selection = data.getIntegerArrayList("selection");
        if(selection!=null) {

        	List<M4Item> its = new ArrayList<M4Item>();
        	for (int idx : selection) {
        		its.add(items.get(idx).item);
        	}

        	if (its.size() > 0) {

        		// On failure an error dialog is shown. On success the current stop's
        		// print-required flag is cleared.
        		if (!FXOPrintLabelManager.get().printLabels(its))
        		{
        			new AlertDialog.Builder(ScanItemListFlash.this)
                .setTitle(R.string.item_printlabel_err)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.item_printlabel_missing)
                .setPositiveButton(R.string.btn_ok,null)
                .show();
        		}
        		else
        		{
        			if (VStop.curStop == null || VStop.curStop.stop == null)
        				VStop.initCurStop();
        			VStop.curStop.stop.setRequirePrintLabels(false);
        		}
        	}
        } // end of valid selection
      }
		}
	};

	/**
	 * Offers one entry per row in items, labelled "shipment - line number" and carrying the
	 * package number. Nothing is shown when items is empty.
	 */
	private synchronized void popPrintSelection()
	{
		ArrayList<SelectList.SelectObject> lst = new ArrayList<SelectList.SelectObject>();

		for (ScanItemFlash model : items) {
			lst.add(SelectList.get().new SelectObject(model.shipment + " - " + model.item.lineno, model.packno, true));
		}

		if (lst.size() > 0) {

			SelectList.get().show(this, getString(R.string.item_printlabel), lst, printSelectionCB);
		}
	}

	/**
	 * Hides the keyboard and consumes the Done action. Any other editor action is passed on.
	 */
	public class DoneOnEditorActionListener implements TextView.OnEditorActionListener
	{
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				InputMethodManager imm = (InputMethodManager) view.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				return true;
			}

			return false;
		}
	}


	/**
	 * Routes touches on list rows. Edit fields get focus, while touches elsewhere on a row return
	 * focus to the list and open that row's detail screen.
	 */
	public class ListRowTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event) {

			ListView lst = getListView();

			boolean editText = (v instanceof NewEditText);

			if (editText) {

				// Letting descendants take focus is what allows the edit field inside the row to
				// receive the keyboard.
				lst.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

				v.requestFocus();

			} else {

				// The detail screen is opened only while the list lacks focus. Once the list
				// requests focus, later events of the same gesture skip this branch.
				if (!lst.isFocused()) {

					lst.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
					lst.requestFocus();

					// make sure the keyboard is hidden
					hideSoftKeyboard(ScanItemListFlash.this);
					try {

						// The position is looked up from the touched row view, so it matches the
						// adapter that currently backs the list.
						int pos       = getListView().getPositionForView(v);
						M4Item item = getModel(pos).item;
						if (item != null) {
							VItem.curItem = item;
							VItem.itemno = pos;
							Intent intent = new Intent(ScanItemListFlash.this, ItemDetailFlash.class);
							startActivity(intent);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Returning false leaves the event to the normal view handling.
			return false;
		}
	}

	/**
	 * Caches the text views of one shipment row in the add-package stop spinner.
	 */
	public final class RowHolder
	{
		public TextView mTicket;
		public TextView mAddress1;
		public TextView mAddress2;
		public TextView mCityStateZip;

		public RowHolder(View v)
		{
			mTicket       = (TextView)v.findViewById(R.id.addpppkg_ticket);
			mAddress1     = (TextView)v.findViewById(R.id.addpppkg_addr1);
			mAddress2     = (TextView)v.findViewById(R.id.addpppkg_addr2);
			mCityStateZip = (TextView)v.findViewById(R.id.addpppkg_citystatezip);
		}
	}

	/**
	 * Shows the stops list for the add-package stop spinner. Each row shows the ticket, address
	 * lines and city, state and zip.
	 */
	public class SpinnerAdapter extends BaseAdapter {

		public ArrayList<M4Stop> stops;

		public SpinnerAdapter(ArrayList<M4Stop> stops) {
			this.stops = stops;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RowHolder holder   = null;

			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.fxoshipmentspinner_row, parent, false);
				holder      = new RowHolder(convertView);
				convertView.setTag(holder);

			} else {

				holder      = (RowHolder)convertView.getTag();
			}

			M4Stop stop       = stops.get(position);

			holder.mTicket.setText(stop.getTicket());
			holder.mAddress1.setText(stop.getAddressLine1());
			// The second address line is shown only when its trimmed text is longer than one
			// character.
			if (stop.getAddressLine2() != null && stop.getAddressLine2().trim().length() > 1) {

				holder.mAddress2.setVisibility(View.VISIBLE);
				holder.mAddress2.setText(stop.getAddressLine2());
			} else {

				holder.mAddress2.setVisibility(View.GONE);
			}

			// City, state and zip come from the stop's string data at 11, 12 and 13.
			holder.mCityStateZip.setText(String.format("%s, %s %s", stop.getStringData(11), stop.getStringData(12), stop.getStringData(13)));

			return convertView;
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Caches the views of one item row and wires its four measurement fields to handleTextChange.
	 */
	public final class ItemRowHolder
	{
		public TextView mBackground;
		public TextView mTicket;
		public TextView mAddr1;
		public TextView mAddr2;
		public TextView mCityStateZip;
		public TextView mCompanyName;
		public TextView mContactName;
		public TextView mSortZone;
		public View mBackgroundColor;

		public TextView               lLength;
		public NewEditText            mLength;
		public TextView               lWidth;
		public NewEditText            mWidth;
		public TextView               lHeight;
		public NewEditText            mHeight;
		public TextView               lWeight;
		public NewEditText            mWeight;
		public View 				mSepLineTop;
		public View 				mSepLineBottom;
		public TextView               mCode;
		public TextView               mItemStatusColor;
		public TextView mPkgCount;
		public CheckBox mcheckbox;

		public ItemRowHolder(View v)
		{
			mBackground = (TextView)v.findViewById(R.id.background);
			mTicket = (TextView)v.findViewById(R.id.item_ticket);
			mAddr1 = (TextView)v.findViewById(R.id.item_addr1);
			mAddr2 = (TextView)v.findViewById(R.id.item_addr2);
			mCityStateZip = (TextView)v.findViewById(R.id.item_citystatezip);
			mCompanyName  = (TextView)v.findViewById(R.id.item_companyname);
			mContactName = (TextView)v.findViewById(R.id.item_contactname);
			mSortZone = (TextView)v.findViewById(R.id.item_sortzone);
			mBackgroundColor = (View)v.findViewById(R.id.background_color);

			lLength         = (TextView)v.findViewById(R.id.item_length);
			mLength         = (NewEditText)v.findViewById(R.id.item_length_value);
			mLength.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			// A touch makes the field focusable only when the stop can be modified. Returning
			// false lets the touch carry on to the field.
			mLength.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

							if(isOKToModify) {
			    		  v.setFocusable(true);
			    		  v.setFocusableInTouchMode(true);
			    	  }
			    		  return false;
		         }
		      });

			// Leaving the field commits its text through handleTextChange, using the row position
			// stored in the field's tag.
			mLength.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasfocus) {

					if (!hasfocus) {

						handleTextChange(mLength, 'L');
					}
				}
			});

			mLength.setOnEditorActionListener(new DoneOnEditorActionListener());

			lWidth          = (TextView)v.findViewById(R.id.item_width);
			mWidth          = (NewEditText)v.findViewById(R.id.item_width_value);
			mWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
			mWidth.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

			    	  if(isOKToModify) {
			    		  v.setFocusable(true);
			    		  v.setFocusableInTouchMode(true);
			    	  }
			    		  return false;
		         }
		      });

			mWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasfocus) {

					if (!hasfocus) {

						handleTextChange(mWidth, 'W');
					}
				}
			});

			mWidth.setOnEditorActionListener(new DoneOnEditorActionListener());

			lHeight         = (TextView)v.findViewById(R.id.item_height);
			mHeight         = (NewEditText)v.findViewById(R.id.item_height_value);
			mHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
			mHeight.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

			    	  if(isOKToModify) {
			    		  v.setFocusable(true);
			    		  v.setFocusableInTouchMode(true);
			    	  }
			    		  return false;
		         }
		      });

			mHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasfocus) {

					if (!hasfocus) {

						handleTextChange(mHeight, 'H');
					}
				}
			});

			mHeight.setOnEditorActionListener(new DoneOnEditorActionListener());

			lWeight         = (TextView)v.findViewById(R.id.item_weight);
			mWeight         = (NewEditText)v.findViewById(R.id.item_weight_value);
			mWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
			mWeight.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

			    	  if(isOKToModify) {
			    		  v.setFocusable(true);
			    		  v.setFocusableInTouchMode(true);
			    	  }
			    		  return false;
		         }
		      });

			mWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasfocus) {

					if (!hasfocus) {

						handleTextChange(mWeight, 'T');
					}
				}
			});

			mWeight.setOnEditorActionListener(new DoneOnEditorActionListener());


			mSepLineTop        = (View)v.findViewById(R.id.seperatorlinetop);
			mSepLineBottom     = (View)v.findViewById(R.id.seperatorlinebottom);
			mCode           = (TextView)v.findViewById(R.id.item_code_value);
			mItemStatusColor        = (TextView)v.findViewById(R.id.item_status_color);
			mPkgCount = (TextView)v.findViewById(R.id.item_pkgcount);
			mcheckbox = (CheckBox)v.findViewById(R.id.checkBox1);
			// The row checkbox only displays the model's checked state and cannot be changed from
			// the row.
			mcheckbox.setEnabled(false);
		}
	}

	/**
	 * Binds ScanItemFlash rows for the main list. Rows that carry a stop's first item also show
	 * that stop's address header.
	 */
	public class RowAdapter extends ArrayAdapter<ScanItemFlash>
	{
		public RowAdapter(ArrayList<ScanItemFlash> list)
		{
			super(ScanItemListFlash.this, R.layout.scanitemlist_row_flash, list);
		}


		@Override
		@SuppressLint("ResourceType")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View         v      = convertView;
			ItemRowHolder holder = null;

			if (v == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				v      = inflater.inflate(R.layout.scanitemlist_row_flash, parent, false);

				holder = new ItemRowHolder(v);
				v.setTag(holder);

			}
			else
			{
				holder = (ItemRowHolder)v.getTag();
			}

			// The touch listener is replaced on every bind, whether the view is new or recycled.
			v.setOnTouchListener(new ListRowTouchListener());
			// The model is fetched through getModel, which reads the adapter held in the adp
			// field.
			ScanItemFlash model = getModel(position);

			M4Item item     = model.item;

			if (VStop.curStop == null || VStop.curStop.stop == null)
				VStop.initCurStop();

			VStop curStop = VStop.curStop;

			if (item != null)
			{
				// String data 2 is the item's number within its stop, starting at 1. It picks the
				// header row, and the top separator for the last item.
				int itemidx = Integer.valueOf(item.getStringData(2));
				holder.mCode.setText(item.getStringData(3));
				holder.mLength.setText(item.getActualLength());
				// The position stored in each field's tag is what handleTextChange later uses to
				// find the item.
				holder.mLength.setTag(position);
				holder.mWidth.setText(item.getActualWidth());
				holder.mWidth.setTag(position);
				holder.mHeight.setText(item.getActualHeight());
				holder.mHeight.setTag(position);
				holder.mWeight.setText(item.getActualWeight());
				holder.mWeight.setTag(position);
				holder.mItemStatusColor.setBackgroundResource(VRetCode.getStatusColor(item.getStatus()));

				{
					// The top separator is shown only on the stop's last item, when its number
					// equals the size of the stop's item vector.
					if (itemidx == item.stop.getItems().size())
						holder.mSepLineTop.setVisibility(View.VISIBLE);
					else
						holder.mSepLineTop.setVisibility(View.GONE);

					// the first item of a stop carries the address header
					if (itemidx == 1)
					{
						M4Stop stp       = item.stop;
						if (stp == null)
							stp = VStop.curStop.stop;


						// The header height starts from a base size. One increment is added for
						// the contact line, and one more each for a company name and a second
						// address line. For example, with both present the height is the base plus
						// three increments.
						int num = getResources().getDimensionPixelSize(R.dimen.background_text_view_height);
						// Concatenation never yields null, so a missing TOSTOP value becomes
						// "null\n\n". At six characters it fails the length check, leaving every
						// header field empty.
						String addr  = stp.getExtraData("TOSTOP", false) + "\n\n";
						String cstz = "";
						String ctct = "";
						String cpname = "";
						String addr1 = "";
						String addr2 = "";
						if (addr != null && addr.length() > 10) {
							FXOExtraDataModel emodel = new FXOExtraDataModel(addr);
							ctct = emodel.data[4].trim();
							cpname        = M4Util.changeStringCase(emodel.data[3]).trim();

							addr1         = emodel.data[5];
							addr2         = emodel.data[6];
							// Builds "city, STATE zip" from the TOSTOP fields 7 to 9, with the
							// state upper-cased through toUpper.
							cstz = emodel.data[7] +", "+ toUpper(emodel.data[8]) + " " + stp.toZip(emodel.data[9]);
						}
						if( cpname != null && cpname.trim().length() > 1 )
							{

							holder.mCompanyName.setVisibility(View.VISIBLE);
							holder.mCompanyName.setText(cpname);
							num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);

						}else{
							holder.mCompanyName.setVisibility(View.GONE);
						}

						num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);

						holder.mContactName.setVisibility(View.VISIBLE);
						if(ctct==null)
							holder.mContactName.setText("");
						else
							holder.mContactName.setText(ctct);

						String deliveryZone = stp.getDeliveryZone();
						if(deliveryZone != null)
						{
							holder.mSortZone.setVisibility(View.VISIBLE);
							// The background colour view is shown whether or not there is a
							// delivery zone. Only the zone text is hidden when there is none.
							holder.mBackgroundColor.setVisibility(View.VISIBLE);
							holder.mSortZone.setText(deliveryZone);
						}
						else
						{
							holder.mSortZone.setVisibility(View.GONE);
							holder.mBackgroundColor.setVisibility(View.VISIBLE);
						}


						holder.mAddr1.setVisibility(View.VISIBLE);

						if (addr2 != null && addr2.trim().length() > 1 )
							{
							num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);
							holder.mAddr2.setVisibility(View.VISIBLE);
							holder.mAddr2.setText(addr2);
						} else {

							holder.mAddr2.setVisibility(View.GONE);
						}

						holder.mBackground.getLayoutParams().height = num;

						holder.mCityStateZip.setVisibility(View.VISIBLE);

						holder.mTicket.setVisibility(View.VISIBLE);

						holder.mPkgCount.setVisibility(View.VISIBLE);

						holder.mBackground.setVisibility(View.VISIBLE);

						holder.mSepLineBottom.setVisibility(View.VISIBLE);
						holder.mTicket.setText(model.shipment);
						holder.mPkgCount.setText(String.format("Pkgs: %d of %d", model.scannedpkgcount, model.totpkgcount));
						holder.mAddr1.setText(addr1);
						holder.mCityStateZip.setText(cstz);
					}
					else
					{

						// Recycled views may still carry a header, so every header view is hidden
						// for rows that are not first in their stop.
						holder.mAddr1.setVisibility(View.GONE);
						holder.mAddr2.setVisibility(View.GONE);
						holder.mCityStateZip.setVisibility(View.GONE);
						holder.mTicket.setVisibility(View.GONE);
						holder.mCompanyName.setVisibility(View.GONE);
						holder.mContactName.setVisibility(View.GONE);
						holder.mSortZone.setVisibility(View.GONE);
						holder.mBackgroundColor.setVisibility(View.GONE);
						holder.mPkgCount.setVisibility(View.GONE);

						holder.mBackground.setVisibility(View.GONE);
						holder.mSepLineBottom.setVisibility(View.GONE);

					}
				}
			}
			else
			{
				// A model without an item shows the header of the current stop. Its code, weight
				// and dimensions come from the model, and its status colour is always OK.
				M4Stop stp       = curStop.stop;
				int num = getResources().getDimensionPixelSize(R.dimen.background_text_view_height);
				String addr  = stp.getExtraData("TOSTOP", false) + "\n\n";
				String cstz = "";
				String ctct = "";
				String cpname = "";
				String addr2 = "";
				if (addr != null && addr.length() > 10) {
					FXOExtraDataModel emodel = new FXOExtraDataModel(addr);
					ctct = emodel.data[4].trim();
					cpname        = M4Util.changeStringCase(emodel.data[3]).trim();

					addr2         = emodel.data[6];
					cstz = emodel.data[7] +", "+ toUpper(emodel.data[8]) + " " + stp.toZip(emodel.data[9]);
				}

				if( cpname != null && cpname.trim().length() > 1 )
					{

					holder.mCompanyName.setVisibility(View.VISIBLE);
					holder.mCompanyName.setText(cpname);
					num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);

				}else{
					holder.mCompanyName.setVisibility(View.GONE);
				}

				num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);

				holder.mContactName.setVisibility(View.VISIBLE);
				if(ctct==null)
					holder.mContactName.setText("");
				else
					holder.mContactName.setText(ctct);

				String deliveryZone = stp.getDeliveryZone();

				if(deliveryZone != null)
				{
					holder.mSortZone.setVisibility(View.VISIBLE);
					holder.mBackgroundColor.setVisibility(View.VISIBLE);
					holder.mSortZone.setText(deliveryZone);
				}
				else
				{
					holder.mSortZone.setVisibility(View.GONE);
					holder.mBackgroundColor.setVisibility(View.VISIBLE);
				}
				holder.mAddr1.setVisibility(View.VISIBLE);

				if (addr2 != null && addr2.trim().length() > 1 )
					{
					num+=getResources().getDimensionPixelSize(R.dimen.background_height_increment);
					holder.mAddr2.setVisibility(View.VISIBLE);
					holder.mAddr2.setText(addr2);
				} else {

					holder.mAddr2.setVisibility(View.GONE);
				}
				holder.mCityStateZip.setVisibility(View.VISIBLE);
				holder.mBackground.getLayoutParams().height = num;
				holder.mTicket.setVisibility(View.VISIBLE);
				holder.mPkgCount.setVisibility(View.VISIBLE);

				holder.mBackground.setVisibility(View.VISIBLE);
				holder.mSepLineBottom.setVisibility(View.VISIBLE);

				// Here city, state and zip come from the stop's string data 7 to 9, not from the
				// TOSTOP fields.
				String city = (stp.getStringData(7));
				String st = stp.getStringData(8);
				String z =  stp.getStringData(9);
				String csz = String.format("%s, %s %s", city, st, z);

				holder.mAddr1.setText(stp.getAddressLine1());
				holder.mCityStateZip.setText(csz);
				holder.mTicket.setText(model.shipment);
				holder.mPkgCount.setText(String.format("Pkgs: %d of %d", model.scannedpkgcount, model.totpkgcount));

				holder.mCode.setText(model.packno);
				holder.mItemStatusColor.setBackgroundResource(VRetCode.getStatusColor(M4RetCode.RCT_ICODE_OK));

				holder.mWeight.setText(model.weight);
				holder.mLength.setText(model.length);
				holder.mWidth.setText(model.width);
				holder.mHeight.setText(model.height);
			}


			// Each bind syncs the row checkbox to the model, because recycled views keep their old
			// checked state.
			boolean flag = model.isChecked();
			holder.mcheckbox.setChecked(flag);

			return v;
		}
	} //end of RowAdapter
}
