/*
 * Lists the current stop's items that need scanning and lets the driver mark each one scanned,
 * either through a camera or scanner-app scan or through a key-in dialog. init builds the full
 * items list from VStop.curStop, and refreshList copies it into a RowAdapter filtered by the
 * show-all check box. Every scancode goes through scanned(), which uses searchItem, or
 * searchJSItem for JSL pickups, to find the rows and calls ScanItem.scanned to write flags and
 * status onto the M4Item. The echo and pop methods give spoken, toast and dialog feedback.
 * finish() is overridden so the stop is closed out only when no visible row is unscanned, or after
 * the under-scan dialog is answered.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.zallevio.managers.VActionManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.ScanAll;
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
 * Items scan-on/off validation screen. Items of the current stop are validated by scanning
 * their scan code or by keying it in manually.
 */
public class ScanItemList extends ListActivity {
	/**
	 * Return codes of scanned(); callers only compare against SCAN_FOUND_CONTINUE to decide
	 * whether to start another scan.
	 */
	private final static int		   SCAN_NOTFOUND = 0;
	private final static int		   SCAN_FOUND_CONTINUE	= 1;

	/**
	 * Full set of scan rows built by init(); adp may hold only a filtered subset of it, depending
	 * on mShowCheckBox.
	 */
	public ArrayList<ScanItem>		  items;
	public RowAdapter				adp;
	public GridView					grid;
	public CheckBox mShowCheckBox;

	public EditText					mEdit1;

	/**
	 * Set in onCreate when the item scancode label mask is 'N', which switches the key-in field to
	 * numeric input.
	 */
	public boolean					keyinNumeric = false;
	public Button					dialogOk;
	/**
	 * Refreshed from UIUtility.hasScanner() each time popKeyin opens; when true, nextScan does not
	 * relaunch a scan and the key-in field treats a newline as the end of a scan.
	 */
	public boolean					hasScanner;
	/**
	 * Last scancode accepted by validateCode or typed into the key-in field; popNotFound,
	 * popAddItemScancode and the stop-selection callbacks read it after the scan flow has
	 * returned.
	 */
	public String					_scancode;
	/**
	 * Computed once in onCreate; when false, both icons are disabled and finish() skips every
	 * completion check.
	 */
	public boolean					isValidAction;
	/**
	 * True for action id 47; ScanItem then reads and writes the rescanned flags instead of the
	 * scanned flags.
	 */
	public boolean					isRestartScan;
	public String					label_item;
	public String					label_itemscancode;

	/**
	 * Stops offered in JSSelectStopPopup; JSSelectStopCallback indexes it with msg.arg1, so it
	 * must still be the list that was shown when the callback fires.
	 */
	private List<M4Stop> matchedPickups;
	private ScanTool		tool;
	/**
	 * Kept so the key-in TextWatcher can dismiss the dialog when a hardware-scanner newline ends
	 * the scanning.
	 */
	private AlertDialog		keyinDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanon);

		isRestartScan = VActionManager.CurActId == 47;

		TextView tv = (TextView) findViewById(R.id.TextView01);
		String header = getString(R.string.act_items);

		// When VLabel supplies an "item" label, the header becomes its plural by appending "s", so
		// the label "Parcel" gives "Parcels"; the action-specific headers below override this.
		String sitem = VLabel.getLabel("item", "item");
		if (sitem != null) {
			label_item = sitem;
			header = label_item + "s";
		}
		else
			label_item = getString(R.string.item_viewitem);

		if (isRestartScan) header = getString(R.string.act_rescanitem);
		else if (VActionManager.CurActId == 38) 
			header = getString(R.string.act_scanitem);
		tv.setText(header);

		// scanning is only allowed at an arrived, not completed stop that still needs it
		isValidAction = VStop.curStop != null 
				&& !VStop.curStop.hasCompleted() 
				&& VStop.curStop.hasArrived()
				&&	(VStop.curStop.stop.getStatus() <= 0
					|| VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE
					|| VStop.curStop.stop.requireScanItem());

		label_itemscancode = getString(R.string.item_scancode);
		String slabel = VLabel.getLabel("item", "scancode");
		if (slabel != null) label_itemscancode = slabel;

		// A mask of 'N' on the item scancode label forces numeric key-in.
		VLabel label = new VLabel("item", "scancode");	
		keyinNumeric = label.mask == 'N';

		// Registered before ScanTool is built and before any scan is started, so other code
		// reading VStop.curActivity sees this screen.
		VStop.curActivity = this;
		tool = new ScanTool(this);

		// prepare and set adapter
		init();

		// Parallel arrays, where index i of cmdIds, labels and resid describes one grid icon; the
		// icon click listener maps 40 to popKeyin and 19 to toScan.
		int cmdIds[] = { 40, 19 };
		String[] labels = { getString(R.string.act_keyin), getString(R.string.act_scanbarcode) };
		int resid[] = { R.drawable.m4keyin, R.drawable.m4barcode };

		ArrayList<ImageIconModel> model = new ArrayList<ImageIconModel>();
		for (int i = 0; i < cmdIds.length; i++) {
			// Initial enabled flag for the model; getView recomputes the shown state with the
			// rescan and okToContinue rules. Short-circuiting keeps VStop.curStop from being read
			// when isValidAction is false.
			boolean enabled = isValidAction
					&& !VStop.curStop.doneScanItems()
						// required to allow access to scanner
						&& (cmdIds[i] == 40
								|| VApplication.isScannerInsalled(this)
								|| M4Flag.useScandit()
								|| M4Flag.useMLKitForScanning());

			ImageIconModel icon = new ImageIconModel(cmdIds[i], labels[i], resid[i], null, enabled);
			model.add(icon);
		}

		grid = (GridView) findViewById(R.id.GridView01);
		grid.setNumColumns(model.size());
		grid.setAdapter(new ImageIconAdapter(this, model) {
			@Override
			public View getView(final int position, View row, ViewGroup parent) {
				ImageIconHolder holder = null;
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(row);
					row.setTag(holder);
					// Position is stored on the icon and refreshed on reused rows so the click
					// listener resolves the right model entry.
					holder.mIcon.setTag(position);
					
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							int id = getItem(pos).id;
							switch (id) {
								case 40:
									popKeyin();
								break;
								case 19:
									toScan();
								break;
							}
						}
					});

				}
				else {
					holder = (ImageIconHolder) row.getTag();
					holder.mIcon.setTag(position);
				}

				ImageIconModel iconModel = getItem(position);
				// A normal scan is enabled while items remain, a rescan while unrescanned items
				// remain, or either one while okToContinue holds. The scanner icon also needs a
				// scan source. For example, a rescan with no unrescanned items stays enabled when
				// the stop can add item scancodes.
				boolean enabled = isValidAction 
						&& ((!isRestartScan && !VStop.curStop.doneScanItems())
								|| (isRestartScan && VStop.curStop.stop.getUnRescannedItemCount() > 0)
									|| okToContinue())
										&& (iconModel.id == 40
											|| VApplication.isScannerInsalled(ScanItemList.this)
											|| M4Flag.useScandit()
											|| M4Flag.useMLKitForScanning());

				holder.mTxt.setText(iconModel.txt);
				holder.mTxt.setEnabled(enabled);
				holder.mIcon.setEnabled(enabled);
				holder.mIcon.setBackgroundResource(iconModel.icon);

				return row;
			}
		});
		HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));

		mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);

		mShowCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean newState) {
				refreshList();
			}
		});

		// Checked means every row is shown; a JSL stop with a valid action starts by showing only
		// the unscanned rows, and the listener above rebuilds the list on each change.
		boolean showCheckBoxState = true;
		if (M4Flag.isJSL() && isValidAction) showCheckBoxState = false;
		mShowCheckBox.setChecked(showCheckBoxState);
	}
	
	@Override
	public void onRestart() {
		// Rebuilds the list and redraws the icons when returning from another screen, then clears
		// the VItem selection that onListItemClick set.
		super.onRestart();

		refreshList();
		if (grid != null) grid.invalidateViews();

		VStop.curActivity = this;
		VItem.curItem = null;
		VItem.itemno = 0;
		VItem.ItemCmd = 0;
	}
	
	// append activity action to prevent bypass scan-on
	@Override
	public void finish() {
		// Closing is allowed unless the action is valid, rows remain and under-scan is possible;
		// in that case the dialog decides.
		boolean toFinish = true;
		if (isValidAction) {
			// Counts only rows in the current adapter, so the check box filter affects this value.
			int remaining = getUnscanned();
			if (remaining == 0) {
				// With nothing remaining, the stop status is fixed from item statuses and both
				// action states are set before the activity closes.
				VStop.curStop.stop.fixStatusFromItemStatus();
				VStop.curStop.setActionState(38, 1);
				VStop.curStop.setActionState(14, 1);
				VStop.curStop.setPrevNext();
			} else if (canUnderScan()) {
				toFinish = false;
				popItemUnscanned(remaining);
			}
		}

		if (toFinish) {
			super.finish();
		}

	}

	/**
	 * Rebuilds items from the current stop: first the items that require a scan, then one row for
	 * each added scancode, and installs an unfiltered adapter.
	 */
	public synchronized void init() {

		// Leaves items and the adapter unchanged when no stops are loaded.
		if (VStop.vstops == null) return;

		// load stop items
		items = new ArrayList<ScanItem>();

		ArrayList<M4Item> alist = VStop.curStop.stop.getItemsRequiredScan();

		
		if (alist != null) {
			int sitems = alist.size();
			for (int idx=0; idx < sitems; idx++) {
				M4Item item = alist.get(idx);
				// A "HasScanned" extra containing "1" pre-marks the row, and scanned("S") also
				// writes the flags, OK status and method onto the item.
				String s = item.getItemExtraData("HasScanned");
				ScanItem scanItem = new ScanItem(item);
				if (s != null && s.contains("1"))
					scanItem.scanned("S");
				items.add(scanItem);
			}
		}

		// add back added item scancodes
		String[] list = VStop.curStop.stop.getAddedItemScancodes();

		int llen = list != null ? list.length : 0;
		if (llen > 0) {
			// Added scancodes are numbered after the stop's items; with 5 items and 2 added codes,
			// the rows get line numbers 6 and 7.
			int lineno = VStop.curStop.stop.getItems().size() + 1;
			for (int idx = 0; idx < llen; idx++) {
				ScanItem item = new ScanItem(list[idx], lineno);
				items.add(item);
				lineno++;
			}
		}

		// With no rows, no adapter is installed, so adp keeps its previous value, which is null on
		// first creation.
		if (items.size() > 0) {
			adp = new RowAdapter(items);
			setListAdapter(adp);

			// reset the list position in case it previously ended below the list
			getListView().setSelectionFromTop(0, 0);
			// Scrolling cache is turned off for the list view.
			getListView().setScrollingCacheEnabled(false);
		}
	}

	/**
	 * Builds a fresh adapter: when checked it holds all rows, otherwise only unscanned ones.
	 * Added-scancode rows count as scanned, so they drop out when unchecked. An empty result sets
	 * a null adapter, so getModel returns null and getUnscanned returns zero.
	 */
	synchronized private void refreshList() {
		if (items == null || mShowCheckBox == null) return;
		
		ArrayList<ScanItem> list = new ArrayList<ScanItem>();
		
		for (int i = 0; i < items.size(); i++) {
			if (mShowCheckBox.isChecked()) {
				list.add(items.get(i));
			}
			else if (!mShowCheckBox.isChecked()) {
				 if (!items.get(i).isScanned()) list.add(items.get(i));
			}
		}
		
		adp = null;
		if (list.size() > 0) adp = new RowAdapter(list);
		setListAdapter(adp);
	}
	
	/**
	 * Scandit takes priority, then ML Kit, then the external ZXing scan intent. Request code 19
	 * must match the check in onActivityResult, and nothing starts when no scan source exists.
	 */
	synchronized private void toScan() {

		if (M4Flag.useScandit() || M4Flag.useMLKitForScanning() || VApplication.isScannerInsalled(this)) {

			Intent intent;
			if (M4Flag.useScandit()) {
				intent = new Intent(this, ScanditScanner.class);
			}
			else if (M4Flag.useMLKitForScanning())
				intent = new Intent(this, MLKitScanActivity.class);
			else
				intent = new Intent("com.google.zxing.client.android.SCAN");

			startActivityForResult(intent, 19);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Ignores cancelled scans and results for other requests.
		if (resultCode != RESULT_OK || requestCode != 19) {
			return;
		}

		if (intent == null) return;
		
		String scanResult = intent.getStringExtra("SCAN_RESULT");

		if (scanResult == null) return;
		
		boolean bscan = false;
		// A ScanAll code marks every visible row instead of matching one item, and it does not
		// start another scan.
		if (ScanAll.IsValid(scanResult)) {
			scanAll();
		}
		else if (validateCode(scanResult)) {
			bscan = scanned(scanResult, "S") == SCAN_FOUND_CONTINUE;
		} else {
			// A blank result gets an audible error and the scanner is relaunched.
			errorInvalid();
			toScan();
		}
		// keep scanning while the scancode was found and scanning can continue
		if (bscan) {
			if (okToContinue())
				toScan();
			else {
				finish();
			}
		}
	}


	/**
	 * Fires after the request-send-order popup closes and resumes the scan loop.
	 */
	private Handler JSReqSendOrderCallback = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {

			nextScan();
		}
	};

	/**
	 * msg.arg1 of -1 opens the request-send-order popup, an index of 0 or more adds the scancode
	 * to that stop with the note "Driver" and reloads the rows, and any other value just continues
	 * scanning.
	 */
	private Handler JSSelectStopCallback = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {

			if (msg.arg1 == -1)
				tool.popReqSendOrder(_scancode, JSReqSendOrderCallback);
			else if (matchedPickups != null && msg.arg1 >= 0) {
				M4Stop stop = matchedPickups.get(msg.arg1);
				tool.setItemStatusNote("Driver");
				tool.doAddItem(stop, _scancode);
				MobilSend.Debug(stop, "JSSelectToAdd " + _scancode);
				echoScanAdded();
				init();
				nextScan();
			} else
				nextScan();
		}
	};

	/**
	 * Finds the scanned code, gives feedback and returns SCAN_FOUND_CONTINUE when a row matched or
	 * a stop was added automatically. It returns SCAN_NOTFOUND when a popup now waits for the
	 * user; for JSL stop selection, the popup's callback calls nextScan.
	 */
	public synchronized int scanned(final String scancode, final String smethod) {

		// Cleared so only the JSL add paths below leave a status note set.
		tool.setItemStatusNote(null);
		
		int[] out = searchItem(scancode, smethod);
		boolean bfound = out[0] == 1;
		final int index = out[1];
		
		if (!bfound) {
			// only JSL omni scancodes at pickup stops get a second lookup
			if (!M4Flag.isJSL() || scancode == null || !tool.isJSOmniScancode(scancode)
					|| (VStop.curStop == null) || VStop.curStop.stop == null  || !VStop.curStop.stop.isPickup()) {
				// When the stop accepts extra scancodes, the user may add this one as a new row;
				// otherwise a plain not-found alert is shown.
				if (VStop.curStop != null && VStop.curStop.stop != null && VStop.curStop.stop.canAddItemScancode())
					popAddItemScancode();
				else
					popNotFound();
				return SCAN_NOTFOUND;
			}

			// check JSL

			out = searchJSItem(tool.getJSFilteredScancode(scancode), smethod);
			bfound = out[0] == 1;
			final int itemindex = out[1];
			if (bfound) {
				if (itemindex >= 0) {
					if (items.get(itemindex).isScanned()) {
						if (!mShowCheckBox.isChecked())
							refreshList();
						else
							adp.notifyDataSetChanged();
						echoScanned();
					} else
						echoFound();
				} else
					echoScannedAlready();

				return SCAN_FOUND_CONTINUE;
			}

			// check for available stops to add
			matchedPickups = tool.getJSMatchedStops(VStop.curStop.stop, scancode);
			if (matchedPickups != null) {
				if (matchedPickups.size() == 1) {
					tool.setItemStatusNote("Mobile");
					tool.doAddItem(matchedPickups.get(0), scancode);
					echoScanAdded();
					init();

					return SCAN_FOUND_CONTINUE;
				}

				List<M4Stop> pickups = tool.getDeliveryStops(matchedPickups);

				if (pickups != null) {
					matchedPickups = pickups;
					new JSSelectStopPopup(this, pickups, JSSelectStopCallback);
				}

				return SCAN_NOTFOUND;
			}

			// no matched stops, offer all stops
			matchedPickups = VStop.curStop.listStops();
			List<M4Stop> pickups = tool.getDeliveryStops(matchedPickups);

			if (pickups != null) {
				matchedPickups = pickups;
				new JSSelectStopPopup(this, pickups, JSSelectStopCallback);
			}

			return SCAN_NOTFOUND;
		}

		// An index of 0 or more means an unscanned matching row was just marked. The isScanned
		// check confirms the flag took before the list is refreshed, feedback is given and the
		// "ON" status is sent.
		if (index >= 0) {
			ScanItem scanItem = items.get(index);
			if (scanItem.isScanned()) {
				if (!mShowCheckBox.isChecked())
					refreshList();
				else
					adp.notifyDataSetChanged();
				echoScanned();

				M4Item item = scanItem.item;
				MobilSend.ScanStatus(item.serialno, item.lineno, scanItem.scancode, "ON");
			} else
				echoFound();
		} else
			echoScannedAlready();

		return SCAN_FOUND_CONTINUE;
	}

	/**
	 * Case-insensitive match that stops at the first unscanned match, and it calls
	 * scanned(smethod) on every matching row reached, including ones already scanned. For rows
	 * A(scanned), B, A(unscanned) and code "a", row 0 is re-marked with index still -1, then row 2
	 * sets index 2 and the loop ends, returning {1, 2}.
	 */
	synchronized private int[] searchItem(String scancode, String smethod) {
		// find the item to scan-on by scancode
		
		int[] out = new int[2];
		int n = 0;
		int index = -1;
		int sitems = items.size();
		
		for (int i = 0; index < 0 && i < sitems; i++) {

			ScanItem scanItem = items.get(i);
			if (scanItem.scancode.equalsIgnoreCase(scancode)) {
				n = 1;
				if (!scanItem.isScanned() && index < 0)
					index = i;
				scanItem.scanned(smethod);
			}
		}
		
		out[0] = n;
		out[1] = index;
		return out;
	}

	/**
	 * Same search as searchItem, but each row's scancode is first filtered by ScanTool; rows whose
	 * filtered tag is null never match.
	 */
	synchronized private int[] searchJSItem(String jsiscancode, String smethod) {

		int[] out = new int[2];
		int n = 0;
		int index = -1;
		int sitems = items.size();

		for (int i = 0; index < 0 && i < sitems; i++) {
			ScanItem scanItem = items.get(i);
			String tag = tool.getJSFilteredScancode(scanItem.scancode);

			if (tag != null && tag.equalsIgnoreCase(jsiscancode)) {
				n = 1;
				if (!scanItem.isScanned() && index < 0)
					index = i;
				scanItem.scanned(smethod);
			}
		}
		
		out[0] = n;
		out[1] = index;
		return out;
	}

	/**
	 * Starts the next camera scan only when no hardware scanner was detected, and closes the
	 * screen once okToContinue fails.
	 */
	synchronized private void nextScan() {
		if (okToContinue()) {
			if (!hasScanner)
				toScan();
		} else
			finish();
	}

	/**
	 * Rejects null or whitespace-only codes and stores the accepted code untrimmed in _scancode.
	 */
	synchronized private boolean validateCode(String s) {
		if (s != null && s.trim().length() > 0) {
			_scancode = s;
			return true;
		}
		return false;
	}

	/**
	 * Marks only the rows in the current adapter; added rows have no item, so no status is sent
	 * for them.
	 */
	synchronized private void scanAll() {
		if (adp == null) return;

		int cnt = adp.getCount();
		for (int i = 0; i < cnt; i++) {
			ScanItemList.ScanItem scanItem = getModel(i);
			scanItem.scanned("S");

			M4Item item = scanItem.item;
			if (item != null)
				MobilSend.ScanStatus(item.serialno, item.lineno, scanItem.scancode, "ON");
		}

		adp.notifyDataSetChanged();
	}

	/**
	 * Subtracts scanned rows from the adapter count; for example, 4 visible rows with 1 scanned
	 * gives 3.
	 */
	synchronized private int getUnscanned() {
		int cnt = adp != null ? adp.getCount() : 0;
		int remaining = cnt;
		for (int i = 0; i < cnt; i++) {
			ScanItemList.ScanItem scanItem = getModel(i);
			if (scanItem.isScanned())
				remaining--;
		}

		return remaining;
	}

	/**
	 * Scanning continues while rows remain, while the stop accepts added scancodes, or at a JSL
	 * pickup, so in the last two cases it can continue with zero rows remaining.
	 */
	synchronized private boolean okToContinue() {
		// return true to continue scan
		int remaining = getUnscanned();

		return remaining != 0 || VStop.curStop.stop.canAddItemScancode() || (M4Flag.isJSL() && VStop.curStop.stop.isPickup());
	}

	/**
	 * Sets the rescanned count of every stop item to zero and redraws the icons so their enabled
	 * state is recomputed.
	 */
	synchronized private void resetScanned() {
		ArrayList<M4Item> list = VStop.curStop.stop.getAllItems();
		if (list != null) {
			int count = list.size();
			for (int i = 0; i < count; i++) {
				M4Item item = list.get(i);
				item.setRescannedCount(0);
			}

			if (grid != null)
				grid.invalidateViews();
		}
	}

	synchronized private void popNotFound() {

		// The title names the scancode label and the body shows the rejected code.
		String msg = String.format(getString(R.string.scan_notfound), label_itemscancode);
		String smsg = _scancode;
		// ring and speak the message
		VSpeech.ringspeak(this, msg);
		new AlertDialog.Builder(this).setTitle(msg).setIcon(android.R.drawable.ic_dialog_alert).setMessage(smsg)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Yes only closes the dialog and keeps the screen open; No marks the unscanned rows
	 * under-scanned and calls finish() again.
	 */
	synchronized private void popItemUnscanned(int cnt) {

		String fulltext = String.format(getString(R.string.scan_underscan_msg), cnt, label_item);

		// ring and speak the message
		VSpeech.ringspeak(this, fulltext);
		new AlertDialog.Builder(this)
				.setTitle(R.string.scan_underscan)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(fulltext)
				.setPositiveButton(R.string.btn_yes, null)
				.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setItemUnderScanned();
								finish();
							}
						}).show();
	}

	/**
	 * Walks the full items list, not the filtered adapter, and sets the under-scan status on each
	 * unscanned item-backed row.
	 */
	synchronized private void setItemUnderScanned() {
		for (ScanItem scanItem : items) {
			if (!scanItem.isScanned()) {
				scanItem.underScan();
			}
		}
	}

	synchronized private void popAddItemScancode() {
		// scancode not found, allow add new item and scan-on

		String msg = String.format(getString(R.string.scan_notfound), label_itemscancode);
		String smsg = _scancode + "\n\n" + getString(R.string.scanitem_addmsg);

		VSpeech.ringspeak(this, msg + " " + getString(R.string.scanitem_addmsg));
		new AlertDialog.Builder(this)
				.setTitle(msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(smsg)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The returned value plus one, offset by the item count, gives the new
						// row's line number; a return of 0 with 5 items numbers the row 6.
						int lineno = VStop.curStop.stop.addItemScanCode(_scancode);
						lineno++;

						int itemLineno = VStop.curStop.stop.getItems().size() + lineno;
						ScanItem scanItem = new ScanItem(_scancode, itemLineno);

						items.add(scanItem);

						refreshList();
					}
				}).setNegativeButton(R.string.btn_no, null).show();
	}

	synchronized private void popKeyin() {

		// Re-read on every open because the TextWatcher's newline handling depends on it.
		hasScanner = UIUtility.hasScanner();
		View keyinlayout = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView lt = (TextView) keyinlayout.findViewById(R.id.ledit1);
		lt.setText(label_itemscancode);

		mEdit1 = (EditText) keyinlayout.findViewById(R.id.edit1);
		if (keyinNumeric)
			mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public synchronized void afterTextChanged(Editable s) {
				// Each edit revalidates the text, so the OK button is enabled only for non-blank
				// input.
				_scancode = s.toString();
				boolean benable = validateCode(_scancode);
				
				// A hardware scanner ends its code with a newline, which is stripped and scanned
				// with method "S", not "K". Clearing the field fires this watcher again with empty
				// text, which disables OK for the next code.
				if (_scancode != null && _scancode.contains("\n") && hasScanner) {
					_scancode = _scancode.replace("\n", "");
					if (validateCode(_scancode)) {
						scanned(_scancode, "S");
						
						mEdit1.setText("");
						if (!okToContinue()) {
							if (keyinDialog != null) keyinDialog.dismiss();
							finish();
							return;
						}
					}
				} else
					dialogOk.setEnabled(benable);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});

		TextView tv = (TextView) keyinlayout.findViewById(R.id.ledit2);
		TextView et = (TextView) keyinlayout.findViewById(R.id.edit2);
		tv.setVisibility(View.GONE);
		et.setVisibility(View.GONE);

		AlertDialog dialog = new AlertDialog.Builder(this)
									.setTitle(getString(R.string.scanon_keyin))
									.setView(keyinlayout)
									.setPositiveButton(R.string.btn_ok, 
											new DialogInterface.OnClickListener() {
												// Manual entry is recorded with the scan method "K".
												public void onClick(DialogInterface dialog, int whichButton) {
													scanned(_scancode, "K");
													if (!okToContinue()) finish();
												}
											})
									.show();
		keyinDialog = dialog;
		// The positive button exists only after show(), so it is fetched and disabled here until
		// the watcher sees valid text.
		dialogOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);
	}

	/**
	 * Each echo method speaks its message and shows it as a short toast; errorInvalid only rings
	 * and speaks.
	 */
	synchronized public void echoScanned() {
		String msg = String.format(getString(R.string.scan_scanned), label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	synchronized public void echoScanAdded() {
		String msg = String.format(getString(R.string.scan_scanadded), label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	synchronized public void echoFound() {
		String msg = String.format(getString(R.string.scan_found), label_itemscancode);

		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	synchronized public void echoScannedAlready() {
		String msg = String.format(getString(R.string.scan_scanned_already), label_item);

		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	synchronized public void errorInvalid() {
		String msg = String.format(getString(R.string.scanon_incorrect), label_itemscancode);

		VSpeech.ringspeak(this, msg);
	}

	/**
	 * Position indexes the current adapter, which may be the filtered list, not items.
	 */
	private synchronized ScanItemList.ScanItem getModel(int position) {
		
		return(adp != null ? adp.getItem(position) : null);
	}

	/**
	 * Under-scan is offered only when the under-scan status code is positive.
	 */
	public static boolean canUnderScan() {
		return M4RetCode.RCT_ICODE_US > 0;
	}

	/**
	 * Row model that wraps either a stop item, or an added scancode with no item and its own line
	 * number; item-backed rows leave lineno at 0.
	 */
	public class ScanItem {

		public M4Item	  item;
		public String	  scancode;
		public int		  lineno;

		public ScanItem(M4Item item) {
			this.scancode = item.getScancode();
			this.item = item;
		}

		public ScanItem(String scancode, int lineno) {
			this.scancode = scancode;
			this.item = null;
			this.lineno = lineno;
		}

		/**
		 * Rows without an item are ignored. For an item, the rescanned or scanned flag is set by
		 * mode, the status becomes OK, and the method is stored only when the flag requires it.
		 */
		synchronized public void scanned(String smethod) {
			if (item != null) {
				if (isRestartScan) item.setRescanned();
				else item.setScanned();
				
				item.setStatus(M4RetCode.RCT_ICODE_OK);

				if (M4Flag.requireScanMethod()) item.setScanMethod(smethod);
			}
		}

		synchronized public void underScan() {
			if (item != null) item.setStatus(M4RetCode.RCT_ICODE_US);
		}

		/**
		 * Rows without an item always count as scanned.
		 */
		synchronized public boolean isScanned() {
			return item != null
					? isRestartScan ?
							item.isRescanned() : item.isScanned()
					: true;
		}
	}

	public final class ItemRowHolder {

		public TextView	mItemNo;
		public TextView	mDescription;
		public TextView	lCode;
		public TextView	mCode;
		public TextView	lStatus;
		public TextView	mStatus;
		public TextView mStatusColor;
		public CheckBox mcheckbox;

		public ItemRowHolder(View row) {
			mItemNo = (TextView) row.findViewById(R.id.item_no);
			mDescription = (TextView) row.findViewById(R.id.item_desc);
			lCode = (TextView) row.findViewById(R.id.item_code);
			
			// item scancode label
			if (label_itemscancode != null) lCode.setText(label_itemscancode + ":");
			else lCode.setText(getString(R.string.item_scancode) + ":");
			
			
			mCode = (TextView) row.findViewById(R.id.item_code_value);
			lStatus = (TextView) row.findViewById(R.id.item_status);
			lStatus.setVisibility(View.GONE);
			mStatus = (TextView) row.findViewById(R.id.item_status_value);
			mStatusColor = (TextView) row.findViewById(R.id.item_status_color);
			mcheckbox = (CheckBox) row.findViewById(R.id.checkBox1);
			
			// the check box only mirrors the scanned state and cannot be toggled by hand
			mcheckbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Puts the box back to the model's scanned state after a tap.
					CheckBox cb = (CheckBox) v;
					int position = (Integer) v.getTag();
					
					cb.setChecked(getModel(position).isScanned());
				}
			});
		}

	}

	// Object used with Row Adapter
	public class RowAdapter extends ArrayAdapter<ScanItem> {
		public RowAdapter(ArrayList<ScanItem> list) {
			super(ScanItemList.this, R.layout.scanitemlist_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			ItemRowHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.scanitemlist_row, parent, false);
				holder = new ItemRowHolder(row);

				row.setTag(holder);
			} else {
				holder = (ItemRowHolder) row.getTag();
			}
			
			// The position is set on every bind so the check box listener reads the right row from
			// a reused view.
			holder.mcheckbox.setTag(position);
			
			// Reads through the activity's adp field, which init and refreshList point at the
			// adapter they install.
			ScanItemList.ScanItem scanItem = getModel(position);
			M4Item item = scanItem.item;

			holder.lCode.setVisibility(View.GONE);
			holder.mCode.setVisibility(View.VISIBLE);

			if (item != null) {
				// Item rows are labelled as ticket, a dash and the line number.
				String s = item.stop.ticket + "-" + item.lineno;

				holder.mItemNo.setText(s);
				holder.mDescription.setText(item.getStringData(4));

				if (!item.hasScancode())
					holder.mCode.setText("*** no scancode ***");
				else
					holder.mCode.setText(scanItem.scancode);

				// item scan count
				if (M4Flag.requireScanItem(item.stop)) {
					int scnr = 0;
					scnr = item.getScannedCount();
					
					if (isRestartScan)
						scnr = item.getRescannedCount();
					holder.lCode.setText(scnr + "/1");
					holder.lCode.setVisibility(View.VISIBLE);
				}

				int stat =  item.getStatus();
				String stats = VRetCode.getStatusText(stat);
				// A "None" status text is shown as blank.
				if (stats != null && stats.equalsIgnoreCase("None"))
					stats = "";
				holder.mStatus.setText(stats);
				
				holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(stat));
				
				boolean checked = false;
				// Items without a scancode are never shown checked.
				if (item.hasScancode())
					checked = isRestartScan
							? item.isRescanned()
							: item.isScanned();

				holder.mcheckbox.setChecked(checked);

			} else {
				int iln = scanItem.lineno;
				String s = String.format("%s-%03d", VStop.curStop.stop.ticket, iln);
				holder.mItemNo.setText(s);
				holder.mDescription.setText("");
				holder.mCode.setText(scanItem.scancode);
				// Added scancodes are shown with the OS status text and colour.
				s = VRetCode.getStatusText(M4RetCode.RCT_ICODE_OS);
				holder.mStatus.setText(s);
				holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(M4RetCode.RCT_ICODE_OS));
				
				// added scancodes are always shown checked
				holder.mcheckbox.setChecked(true);
			}

			return (row);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only item-backed rows open ItemDetail, with the command set by scan mode; onRestart
		// clears these VItem fields again.
		ScanItem scanItem = getModel(position);
		M4Item item = scanItem.item;
		if (item != null) {
			VItem.curItem = item;
			VItem.itemno = position;
			
			VItem.ItemCmd = isRestartScan ? 47 : 38;
			Intent intent = new Intent(ScanItemList.this, ItemDetail.class);
			startActivity(intent);
		}

	}
}
