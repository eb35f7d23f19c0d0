/*
 * Lets a user check expected packages on by barcode scan or typed code, listing one
 * CssScanObjectManager entry per scan code. onCreate builds the icon grid and calls init, which
 * restores the saved list or builds it from the stops' items. Each scan result or key-in entry
 * sets _scancode and runs scanned(), which marks a matching entry, creates one for a stop whose
 * destination code matches, or else offers popNewPackage. Back press saves the list and checks for
 * unscanned entries; finishing then sends the scanned codes, requests new packages and opens
 * RouteList. The shared state is the master list scanObjects, the current code _scancode, the
 * lists filled by hasUnscanned and the static canScanOn gate.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.CssScanManager;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.ScanTool;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// OmniRetail, CVSRetail 
@SuppressWarnings("unused")
public class CssScanOn extends ListActivity {

	// icon ids, also used as the scan request code
	private static final int ID_KEYIN = 40;
	/**
	 * Passed to startActivityForResult and checked again in onActivityResult; the grid click
	 * switch also dispatches on these ids.
	 */
	private static final int ID_SCAN = 19;

	/**
	 * Gate read by finish(). The base back handling reaches finish() before onBackPressed sets
	 * this flag, so that call does nothing unless the flag is already true.
	 */
	private boolean okToFinish;

	/**
	 * Field of the key-in dialog; it is cleared after a scanner-terminated entry so the next code
	 * starts empty.
	 */
	private TextView mEdit1;
	/**
	 * Checked shows every entry; unchecked makes refreshList keep only entries where isPackage or
	 * isNoPackage is true.
	 */
	private CheckBox mShowCheckBox;

	/**
	 * Positive button of the key-in dialog; it is enabled only while the typed code passes
	 * isValidScancode.
	 */
	private Button dialogOk;
	/**
	 * Code being processed, shared by scanned(), popNewPackage and logNewPackage. It must be set
	 * before scanned() runs, since scanned() calls equals on it.
	 */
	private String _scancode;
	/**
	 * Used by scanned() to add an item to the stop whose destination code matches a new scan.
	 */
	private ScanTool tool;
	/**
	 * Resource default that init overrides when VLabel returns a label; used in toasts, speech and
	 * dialog text.
	 */
	private String label_scanobject;
	private String label_scancode;
	/**
	 * Replaced on every refreshList, so scanAll and getModel see the currently filtered list, not
	 * the master list.
	 */
	private RowAdapter adp;

	/**
	 * When true, a newline in typed text is treated as the end of a scanner entry.
	 */
	private boolean hasScanner;
	/**
	 * Static, so it keeps its last value across instances. It is only updated when there are at
	 * least two stops. When false it disables both icons, reverts every row checkbox click, skips
	 * sendScancodes and stops finish() from flagging a route list sort.
	 */
	private static boolean canScanOn = true;

	/**
	 * Master list; null stands for empty, because removeScanObjects sets it to null when the last
	 * entry goes.
	 */
	private List<CssScanObjectManager> scanObjects;

	/**
	 * Filled by hasUnscanned with entries whose isPackage is true; null when there are none.
	 */
	private List<CssScanObjectManager> lstUnscanned;
	private List<CssScanObjectManager> lstNewScanned; // new packages that are not requestd yet

	/**
	 * Static count of taps on the debug image; from the third tap on, every tap shows the debug
	 * dialog.
	 */
	private static int dbgCount = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.scanon);

		VStop.curActivity = this;

		tool = new ScanTool(this);

		//
		init();

		// building icon grid view
		//
		int[] ids = { ID_KEYIN, ID_SCAN };
		// labels and resources are parallel to ids by index.
		String[] labels = { getString(R.string.act_keyin), getString(R.string.act_scanbarcode) };
		int[] resources = { R.drawable.m4keyin, R.drawable.m4barcode };

		// check first stop in or out
		List<VStop> stops = VStop.getVStops();
		// Only the stop at index 1 is read, so at least two stops are needed; otherwise canScanOn
		// keeps its previous value (true on first load).
		if (stops != null && stops.size() > 1) {
			VStop vstop = stops.get(1);
			M4Stop stopOne = vstop.get();

			if (stopOne != null) {
				canScanOn = !stopOne.hasArrived(); // true:can scan, false:can't scan
			}
		}

		// No class is attached to the icons; clicks are handled by the listener installed in
		// getView.
		Class cmd = null;
		ArrayList<ImageIconModel> lst = new ArrayList<ImageIconModel>();
		for (int i = 0; i < ids.length; i++) {
			// Key-in is always enabled; scanning needs an installed scanner app or one of the two
			// scanning flags. Both also need canScanOn: for example, with no scanner and both
			// flags off, only key-in is enabled, and with canScanOn false neither is.
			boolean enabled = (ids[i] == ID_KEYIN || VApplication.isScannerInsalled(this) || M4Flag.useScandit() || M4Flag.useMLKitForScanning());
			
			ImageIconModel model = new ImageIconModel(ids[i], labels[i], resources[i], cmd, enabled && canScanOn);
			lst.add(model);
		}
		GridView gv = (GridView) findViewById(R.id.GridView01);
		// One row, with one column per icon.
		gv.setNumColumns(lst.size());
		gv.setAdapter(new ImageIconAdapter(CssScanOn.this, lst) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder;
				if (convertView == null) {
					LayoutInflater vi = getLayoutInflater();
					convertView = vi.inflate(R.layout.icon_cell, parent, false);

					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);
					// The click listener reads this tag; it is reset on recycle below, so a reused
					// cell dispatches for its new position.
					holder.mIcon.setTag(position);

					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							int id = getItem(position).id;
							switch (id) {
							case ID_KEYIN:
								popKeyin();
								break;
							case ID_SCAN:
								toScan();
								break;
							}
						}
					});
				} else {// view was recycled, reuse it
					holder = (ImageIconHolder) convertView.getTag();
					holder.mIcon.setTag(position);
				}
				ImageIconModel model = getItem(position);
				holder.mTxt.setText(model.txt);
				// A disabled icon is not clickable, so its case in the switch is never reached.
				holder.mTxt.setEnabled(model.enabled);
				holder.mIcon.setEnabled(model.enabled);
				holder.mIcon.setBackgroundResource(model.icon);
				return convertView;
			}
		});
		//

		HelpDialog.showLogo(CssScanOn.this, (ImageView) findViewById(R.id.help));

		// view
		mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		// Each toggle rebuilds the adapter through refreshList with the new filter.
		mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshList();
			}
		});
		// A listener fires only on a state change, so if the layout already has the box checked,
		// the adapter from initObjects stays in place.
		mShowCheckBox.setChecked(true);

		// _dbg_
		ImageView img = (ImageView) findViewById(R.id.img_dbg);
		if (img != null) {
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dbgCount++;
					// The count is never reset, so after three taps each further tap opens the
					// dialog.
					if (dbgCount >= 3) {
						dbgData();
					}
				}
			});
		}
		// _dbg_
	}

	/**
	 * Read by the row checkbox handler to decide whether a click may change anything.
	 */
	public static synchronized boolean canScanOn() {
		return canScanOn;
	}

	/**
	 * Header and labels fall back to string resources when VLabel returns null. The list is then
	 * loaded, and the scanner check runs last so its alert appears over the built screen.
	 */
	private synchronized void init() {
		TextView header = (TextView) findViewById(R.id.TextView01);
		String title_main = getString(R.string.act_scanon);
		String label_main = VLabel.getLabel("main", "forms");
		header.setText(label_main == null ? title_main : label_main);

		//
		label_scanobject = getString(R.string.item_viewitem);
		String label = VLabel.getLabel("item", "item");
		if (label != null)
			label_scanobject = label;

		//
		label_scancode = getString(R.string.item_scancode);
		label = VLabel.getLabel("item", "scancode");
		if (label != null)
			label_scancode = label;

		initObjects();

		initScanner();
	}

	/**
	 * Uses the saved list from CssScanObjectManager.Get when there is one. Otherwise it builds one
	 * entry per item that has a scan code, skipping special stops, and saves that snapshot. Either
	 * way it sorts the list and binds it.
	 */
	private synchronized void initObjects() {
		scanObjects = CssScanObjectManager.Get();
		if (scanObjects == null) {
			// initialize scan id
			setStopNoOrder();

			List<VStop> stops = VStop.getVStops();
			if (stops != null) {
				for (VStop vstop : stops) {
					M4Stop stop = vstop.get();
					if (stop.isSpecialStop()) {
						continue;
					}
					//
					List<M4Item> items = stop.getAllItems();
					if (items != null) {
						for (M4Item item : items) {
							if (item != null) {
								String scancode = item.getScancode();
								if (scancode != null) { // shall have a code
									M4Stop _stop = item.stop;
									// Codes are stored upper-cased to match the upper-cased
									// scanner and typed input compared in scanned().
									CssScanObjectManager obj = new CssScanObjectManager(_stop.istoptype, _stop.serialno, item.lineno, scancode.toUpperCase());
									// addScanObjects ignores an entry already present by equals,
									// so duplicate items add nothing.
									addScanObjects(obj);
								}
							}
						}
					}
				}

				// saves initial state before unscaning anything
				if (scanObjects != null) {
					CssScanObjectManager.Save(scanObjects);
				}
			}
		}

		// With no entries at all, no list adapter is set until refreshList runs.
		if (scanObjects != null) {
			Collections.sort(scanObjects);
			adp = new RowAdapter(scanObjects);
			setListAdapter(adp);

			getListView().setSelectionFromTop(0, 0);
			getListView().setScrollingCacheEnabled(false);
		}
	}

	private synchronized void initScanner() {
		hasScanner = UIUtility.hasScanner();
		if (!(VApplication.isScannerInsalled(CssScanOn.this) || M4Flag.useScandit() || M4Flag.useMLKitForScanning())) {
			// The alert only informs: its one button has no handler and the screen stays usable
			// for key-in.
			new AlertDialog.Builder(this).setTitle("No Scanner").setIcon(android.R.drawable.ic_dialog_alert).setMessage("Please install Barcode Scanner + Simple app").setCancelable(false)
					.setPositiveButton(R.string.btn_yes, null).show();
		}
	}

	// EVENTS
	// ============ start of overrides ================================
	@Override
	public synchronized void onBackPressed() {
		super.onBackPressed();

		// Persists the current states before deciding whether the activity may close.
		CssScanObjectManager.Update(scanObjects);

		okToFinish = false;
		// hasUnscanned also refills lstNewScanned, which reqNewOrders needs, so it must run first.
		if (hasUnscanned()) {
			// The dialog's Yes button finishes; No leaves the activity open with okToFinish false.
			popNotScanned();
		} else {
			okToFinish = true;

			sendScancodes();

			// request new packages
			if (lstNewScanned != null) {
				reqNewOrders();
			}

			finish();
		}
	}

	@Override
	public synchronized void finish() {
		// While okToFinish is false the call is ignored entirely, so the activity stays open.
		if (okToFinish) {
			//
			if (canScanOn) {
				RouteList.toSortRouteList = true; // refresh routelist after scanon
			}

			//
			super.finish();
			// Finishing always hands control to the route list.
			startActivity(new Intent(this, RouteList.class));
		}
	}

	// ============ start of custom (1) ================================
	private synchronized void refreshList() {
		if (scanObjects != null) {
			// Sorts the master list in place; the filtered copy below keeps that order.
			Collections.sort(scanObjects);

			List<CssScanObjectManager> lst = new ArrayList<CssScanObjectManager>();
			for (CssScanObjectManager item : scanObjects) {
				if (item != null) {
					if (mShowCheckBox.isChecked()) {
						lst.add(item);
					} else {
						if (!mShowCheckBox.isChecked()) {
							if (item.isPackage() || item.isNoPackage()) {
								lst.add(item);
							}
						}
					}
				}
			}

			// A fresh adapter each time, so row tags are positions in this filtered list.
			adp = new RowAdapter(lst);
			setListAdapter(adp);
		} else {
			// An empty adapter clears the rows when the master list is null.
			adp = new RowAdapter(new ArrayList<CssScanObjectManager>());
			setListAdapter(adp);
		}
	}

	private synchronized void toScan() {
		// ZXing scan intent; its result returns through onActivityResult with request code
		// ID_SCAN.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult(intent, ID_SCAN);
		} catch (ActivityNotFoundException e) {
			// Thrown when no installed app handles the scan action.
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled scans and other request codes are ignored.
		if (resultCode == RESULT_OK && requestCode == ID_SCAN) {
			if (intent != null) {
				String s = intent.getStringExtra("SCAN_RESULT");
				if (s != null) {
					s = s.toUpperCase();

					// A ScanAll code marks every entry in the shown list instead of matching one
					// entry.
					if (ScanAll.IsValid(s)) {
						scanAll();
					} else {
						if (isValid(s)) {
							_scancode = s;

							// A matched or created entry reopens the scanner right away, so
							// scanning loops until the user backs out of the scanner.
							if (scanned("S")) {
								refreshList();

								toScan();
							} else {// new package
								popNewPackage();
							}
						} else {
							popInvalid(s);
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the first entry equal to _scancode. If that entry is already scanned on or is a new
	 * package, it reports already scanned; otherwise it clears the stop's no-order mark and scans
	 * it on. With no entry, it looks for a stop by destination code. Example: stored entry "AB1"
	 * not yet on returns true with echoScanned; the same code again returns true with
	 * echoScannedAlready; an unknown code with no stop match returns false silently.
	 */
	public synchronized boolean scanned(String type) {
		boolean scanned = false;

		int scanIndex = -1; // none scanned
		if (scanObjects != null) {
			final int size = scanObjects.size();
			for (int i = 0; i < size; i++) {
				CssScanObjectManager item = scanObjects.get(i);
				String s = item.getScancode();
				if (_scancode.equals(s)) {
					scanIndex = i;

					if (item.isScanOn() || item.isNewPackage()) {
						scanned = true;
						break;
					} else {
						// clears the no order amount for this stop: already recorded
						M4Stop stop = item.getStop();
						if (stop != null) {
							stop.clearNoOrder();
						}

						item.scanOn();
					}
					// Only the first equal entry is considered.
					break;
				}
			}
		}

		if (scanIndex < 0) { // new
			M4Stop stop = getMatchedStop(_scancode);

			if (stop != null) {
				// A null item means nothing is added and the method returns false.
				M4Item item = tool.doAddItem(stop, _scancode); // serialno
				if (item != null) {
					CssScanObjectManager entry = new CssScanObjectManager(_scancode);
					entry.setStop(stop.serialno);
					entry.setItem(item.lineno);

					entry.scanOn();

					addScanObjects(entry);
					CssScanObjectManager.Update(entry); // save to app cache

					stop.clearNoOrder();

					// Only the sign of scanIndex is used below, so any non-negative value marks a
					// success.
					scanIndex = scanObjects.size() - 1;
				}
			}
		}

		if (scanned) {
			echoScannedAlready();
		} else if (scanIndex >= 0) {
			echoScanned();
		}

		return scanIndex >= 0;
	}

	/**
	 * Single pass: an unscanned new package is removed from the master list and logged as DEL; any
	 * other entry is logged as NOT. The list is then redrawn.
	 */
	private synchronized void unScan(CssScanObjectManager unScanObj) {
		do {
			if (unScanObj != null) {
				unScanObj.unScan();

				String action = "NOT";
				if (unScanObj.isNewPackage()) {
					// Removing the last entry leaves scanObjects null.
					removeScanObjects(unScanObj);
					action = "DEL"; // log deleted new package
				}

				// logs unscanned
				MobilSend.ScanStatus(unScanObj.getStopId(), unScanObj.getItemId(), unScanObj.getScancode(), action);

				refreshList();
			}
		} while (false);
	}

	private synchronized void addScanObjects(CssScanObjectManager entry) {
		if (entry != null) {
			if (scanObjects == null) {
				scanObjects = new ArrayList<CssScanObjectManager>();
			}
			// indexOf uses equals, so an equal entry already present is never added twice.
			int index = scanObjects.indexOf(entry);
			if (index < 0) {

				scanObjects.add(entry);
			}
		}
	}

	private synchronized void removeScanObjects(CssScanObjectManager entry) {
		if (entry != null) {
			if (scanObjects != null) {
				int index = scanObjects.indexOf(entry);
				if (index >= 0) {
					scanObjects.remove(index);
					// An empty list is stored as null, matching the null checks used elsewhere.
					if (scanObjects.size() == 0) {

						scanObjects = null;
					}
				}
			}
		}
	}

	/**
	 * Only called after hasUnscanned returned true, so lstUnscanned is non-null. The message gives
	 * the count, then one code per line, then the leave confirmation. Yes marks those entries
	 * no-package, sends the codes, requests new packages and finishes.
	 */
	private synchronized void popNotScanned() {
		final int size = lstUnscanned.size();

		String title = String.format(getString(R.string.scanon_notscanned), label_scanobject);
		StringBuffer sb = new StringBuffer(String.format(getString(R.string.scanon_notscanned_msg), size, label_scanobject.toLowerCase()));

		final String confirmation = getString(R.string.p_readytoleave_msg);
		VSpeech.ringspeak(CssScanOn.this, confirmation);

		for (CssScanObjectManager lstItem : lstUnscanned) {
			sb.append("\n" + lstItem.getScancode());
		}

		new AlertDialog.Builder(CssScanOn.this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setMessage(sb.toString() + "\n" + confirmation).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public synchronized void onClick(DialogInterface dialog, int whichButton) {

				// set no package option for unscanned
				setNoPackages();

				// sends in scanned items to server for updating scan status
				sendScancodes();

				// request new packages
				reqNewOrders();

				okToFinish = true;
				finish();
			}
		}).setNegativeButton(R.string.btn_no, null).show();
	}

	/**
	 * Non-cancelable, so one button must be chosen; Yes stores the code as a new package (ADD), No
	 * only logs NOT. Both redraw and reopen the scanner, even when the code came from key-in.
	 */
	private synchronized void popNewPackage() {
		String caption = String.format(getString(R.string.p_newitem_title), label_scanobject);
		String msg = String.format(getString(R.string.p_newitem_msg), label_scanobject.toLowerCase(), _scancode);

		VSpeech.ringspeak(this, caption);

		new AlertDialog.Builder(this).setTitle(caption).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setMessage(msg).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logNewPackage(true);
				refreshList();
				toScan();
			}
		}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logNewPackage(false);
				refreshList();
				toScan();
			}
		}).show();
	}

	/**
	 * Dialog with one code field. Text ending in a newline with a scanner present is handled at
	 * once as a scan; otherwise the OK button follows the code's validity and OK runs
	 * scanned("K").
	 */
	private synchronized void popKeyin() {
		Context mContext = this;
		LayoutInflater li = getLayoutInflater();
		View mView = li.inflate(R.layout.keyin_2edit, null);

		TextView lfield = (TextView) mView.findViewById(R.id.ledit1);
		lfield.setText(label_scancode);

		mEdit1 = (TextView) mView.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				_scancode = s.toString().toUpperCase();

				String type = "K";
				if (_scancode != null && _scancode.contains("\n") && hasScanner) {
					_scancode = _scancode.replace("\n", "");
					type = "S";
				}

				boolean enabled = OmniDefsManager.get().isValidScancode(_scancode);
				// Reference comparison works because type is only ever assigned the literals "K"
				// or "S".
				if (type == "S") {
					boolean matched = scanned(type);
					String code = _scancode;
					// Clearing the field fires afterTextChanged again with empty text, which
					// overwrites _scancode; the code is saved and restored below for
					// popNewPackage.
					mEdit1.setText("");
					if (matched) {
						refreshList();
						toScan();
					} else {
						_scancode = code;
						popNewPackage();
					}
				} else {
					dialogOk.setEnabled(enabled);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		//
		TextView l2Field = (TextView) mView.findViewById(R.id.ledit2);
		TextView edit2 = (TextView) mView.findViewById(R.id.edit2);
		// The shared layout has a second field that this dialog hides.
		l2Field.setVisibility(View.GONE);
		edit2.setVisibility(View.GONE);

		//
		{
			// getButton is called on the shown dialog, since the button exists only after show().
			dialogOk = new AlertDialog.Builder(mContext).setTitle(getString(R.string.scanon_keyin)).setView(mView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (scanned("K")) {
						refreshList();
					} else {
						popNewPackage();
					}
				}
			}).show().getButton(AlertDialog.BUTTON_POSITIVE);

			// Stays disabled until the typed code passes isValidScancode.
			dialogOk.setEnabled(false);
		}
	}
	
	/**
	 * In Omni or CVSRetail mode the code must pass OmniDefsManager; in any other mode every code
	 * is accepted.
	 */
	private synchronized boolean isValid(String scancode) {
		boolean valid = false;
		if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
			OmniDefsManager mgr = OmniDefsManager.get();
			valid = mgr.isValidScancode(scancode);
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Walks the adapter, so only the rows currently shown are marked: with the filter box
	 * unchecked, hidden entries stay as they are.
	 */
	private synchronized void scanAll() {
		if (adp != null) {
			final int size = adp.getCount();
			for (int i = 0; i < size; i++) {
				CssScanObjectManager item = getModel(i);
				item.scanOn();
			}
			adp.notifyDataSetChanged();
		}
	}

	private synchronized CssScanObjectManager getModel(int position) {
		return adp.getItem(position);
	}

	public class RowAdapter extends ArrayAdapter<CssScanObjectManager> {

		public RowAdapter(List<CssScanObjectManager> lst) {
			super(CssScanOn.this, R.layout.scancode_row, lst);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = getLayoutInflater();
				convertView = vi.inflate(R.layout.scancode_row, parent, false);

				holder = new ItemRowHolder(convertView);
				convertView.setTag(holder);
				// The box toggles before this handler runs, and the handler mostly sets it back,
				// so a click changes nothing. The one exception is a new package not yet
				// requested: the box is kept checked and a confirmation is offered, and only
				// unScan and refresh update it.
				holder.mcheckbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						final boolean isChecked = cb.isChecked();

						if (CssScanOn.canScanOn()) {
							// The tag is reset on every bind below, so it always gives this row's
							// current position.
							int position = Integer.parseInt(String.valueOf(v.getTag()));

							CssScanObjectManager item = null;
							if (scanObjects != null) {
								// the tag is a position in this adapter's (possibly filtered) list
								item = getItem(position);
							}
							if (item != null) {
								if (! item.isNewPackage() || item.isNewPackageRequested()) {
									cb.setChecked(!isChecked);
								} else {
									cb.setChecked(true); // keep as original state
									popUnscan(item);
								}
							} else {
								cb.setChecked(!isChecked);
							}
						} else {
							cb.setChecked(!isChecked);
						}
					}
				});
			} else {// view was recycled, reuse it
				holder = (ItemRowHolder) convertView.getTag();
			}

			// Rows are recycled, so the position tag must be refreshed on each bind.
			holder.mcheckbox.setTag(position);

			CssScanObjectManager model = getModel(position);

			String ticket_val = "";
			String customer_val = "";
			String code_val = "";

			M4Stop stop = model.getStop();
			// An entry without a stop shows "New" as its ticket and a blank customer.
			ticket_val = (stop != null) ? stop.getTicket() : "New";
			customer_val = (stop != null) ? stop.getCustomerName() : "";

			holder.mTicket.setText(ticket_val);
			holder.mCustomer.setText(customer_val);

			code_val = model.getScancode();
			holder.mCode.setText(code_val);

			// Checked when the entry is scanned on, scanned off or a new package.
			holder.mcheckbox.setChecked(model.isScanOn() || model.isScanOff() || model.isNewPackage());

			holder.mType.setVisibility(View.GONE);

			return convertView;
		}
	}

	public final class ItemRowHolder {
		public TextView mTicket;
		public TextView mCustomer;
		public TextView mType;
		public CheckBox mcheckbox;
		public TextView mCode;

		public ItemRowHolder(View rowView) {
			mTicket = (TextView) rowView.findViewById(R.id.item_no);
			mCustomer = (TextView) rowView.findViewById(R.id.item_desc);
			mType = (TextView) rowView.findViewById(R.id.item_type);
			mcheckbox = (CheckBox) rowView.findViewById(R.id.checkBox1);
			mCode = (TextView) rowView.findViewById(R.id.item_code_value);
		}
	}

	/**
	 * Resets both lists, then puts entries whose isPackage is true into lstUnscanned, and new
	 * packages not yet requested into lstNewScanned. Either list stays null when nothing
	 * qualifies. Returns whether any entry is unscanned.
	 */
	private synchronized boolean hasUnscanned() {
		lstUnscanned = null;
		lstNewScanned = null;
		if (scanObjects != null) {
			for (CssScanObjectManager item : scanObjects) {
				if (item.isPackage()) {
					if (lstUnscanned == null) {
						lstUnscanned = new ArrayList<CssScanObjectManager>();
					}
					lstUnscanned.add(item);
				} else if (item.isNewPackage()) {
					if (! item.isNewPackageRequested()) {
						if (lstNewScanned == null) {
							lstNewScanned = new ArrayList<CssScanObjectManager>();
						}
						lstNewScanned.add(item);
					}
				}
			}
		}
		return lstUnscanned != null;
	}

	/**
	 * Returns the first stop, across all VStops, whose trimmed destination code occurs anywhere in
	 * scancode. Example: ID "AB12-+" becomes "AB12", which matches the scan "XAB12Y". It returns
	 * null for a null scancode or when nothing matches.
	 */
	public synchronized M4Stop getMatchedStop(String scancode) {
		M4Stop stopScanned = null;
		if (scancode != null) {
			List<VStop> vstops = VStop.getVStops();
			if (vstops != null) {
				for (VStop v : vstops) {
					List<M4Stop> stops = v.listStops();
					if (stops != null) {
						for (M4Stop stop : stops) {
							String scancodeID = stop.getDesitnationScanCodeID();
							// strip a trailing "-+" or "-" suffix before matching
							if (scancodeID != null && scancodeID.endsWith("-+")) {
								scancodeID = scancodeID.substring(0, scancodeID.length() - 2);
							} else if (scancodeID != null && scancodeID.endsWith("-")) {
								scancodeID = scancodeID.substring(0, scancodeID.length() - 1);
							}
							if (scancodeID != null && scancode.contains(scancodeID)) {
								stopScanned = stop;
								break;
							}
						}
						// Stops the outer loop once a stop has been found.
						if (stopScanned != null) {
							break;
						}
					}
				}
			}
		}
		return stopScanned;
	}

	/**
	 * Marks each unscanned entry as no-package and saves those entries.
	 */
	private synchronized void setNoPackages() {
		if (lstUnscanned != null) {
			for (CssScanObjectManager item : lstUnscanned) {
				if (item != null) {
					item.setNoPackage();
				}
			}
			CssScanObjectManager.Update(lstUnscanned);
		}
	}

	/**
	 * Marks every stop under each non-special VStop as no-order; scanned() later clears the mark
	 * for stops with a scanned package.
	 */
	private synchronized void setStopNoOrder() {
		List<VStop> stops = VStop.getVStops();
		if (stops != null) {
			for (VStop vstop : stops) {
				if (vstop != null && !vstop.get().isSpecialStop()) {
					List<M4Stop> _stops = vstop.get().getStops();
					if (_stops != null) {
						for (M4Stop _stop : _stops) {
							_stop.setNoOrder();
						}
					}
				}
			}
		}
	}

	/**
	 * The package is attributed to the first VStop's stop; with none, stopid is null and stoptype
	 * 0. Yes adds and saves an entry flagged as a new package; No stores nothing. Either way, a
	 * status with the current code is sent.
	 */
	private synchronized void logNewPackage(boolean newScancode) {
		M4Stop stop = VStop.getFirst() != null ? VStop.getFirst().get() : null;
		String stopid = stop != null ? stop.serialno : null;
		int stoptype = stop != null ? stop.istoptype : 0;

		String action = "ADD";
		if (newScancode) {
			CssScanObjectManager entry = new CssScanObjectManager(stoptype, stopid, _scancode);
			entry.setStop(stopid);
			entry.setNewPackage();

			addScanObjects(entry);
			CssScanObjectManager.Update(entry);
		} else {
			action = "NOT";
		}

		MobilSend.ScanStatus(stopid, null, _scancode, action);
	}

	/**
	 * Marks each pending new package requested, sends one SelfDispatch per code and saves them.
	 * The list is then cleared, so a second call sends nothing.
	 */
	private synchronized void reqNewOrders() {
		if (lstNewScanned != null) {
			for (CssScanObjectManager obj : lstNewScanned) {
				if (obj != null) {
					obj.setNewPackageRequested();

					String scancode = obj.getScancode();
					if (scancode != null) {
						MobilSend.SelfDispatch(null, scancode);
					}
				}
			}

			CssScanObjectManager.Update(lstNewScanned);

			lstNewScanned = null;
		}
	}

	/**
	 * Sends only when a first stop exists and canScanOn is true. Codes of entries that are scanned
	 * on or new packages are joined with "^", e.g. "A1" and "B2" become "A1^B2"; nothing is sent
	 * when no entry qualifies.
	 */
	private synchronized void sendScancodes() {
		VStop vstop_first = VStop.getFirst();
		if (vstop_first != null && canScanOn) {
			M4Stop stop = vstop_first.get();
			if (stop != null) {
				if (scanObjects != null) {
					StringBuffer scancodes = null;
					for (CssScanObjectManager item : scanObjects) {
						if (item.isScanOn() || item.isNewPackage()) {
							if (scancodes == null) {
								scancodes = new StringBuffer();
								scancodes.append(item.getScancode());
							} else {
								scancodes.append("^" + item.getScancode());
							}
						}
					}
					if (scancodes != null) {
						MobilSend.StopEDS2(stop, "ItemScancode", scancodes.toString());
					}
				}
			}
		}
	}

	// TOASTS
	// ============ start of toasts(1) ================================
	private synchronized void echoScanned() {
		// Spoken and shown as a toast, with the label filled into the resource text.
		final String msg = String.format(getString(R.string.scan_scanned), label_scanobject);
		VSpeech.speak(CssScanOn.this, msg);
		Toast.makeText(CssScanOn.this, msg, Toast.LENGTH_SHORT).show();
	}

	public synchronized void echoScannedAlready() {
		final String msg = String.format(getString(R.string.scan_scanned_already), label_scanobject);
		VSpeech.speak(CssScanOn.this, msg);
		Toast.makeText(CssScanOn.this, msg, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("unused")
	private synchronized void echoNewPackage() {
		final String msg = String.format(getString(R.string.p_newitem_title), label_scanobject);
		VSpeech.speak(CssScanOn.this, msg);
		Toast.makeText(CssScanOn.this, msg, Toast.LENGTH_SHORT).show();
	}

	// DIALOGS
	private synchronized void popInvalid(final String errScancode) {
		final String caption = String.format(getString(R.string.scanon_incorrect), label_scancode);
		final String msg = getString(R.string.p_calldispatcher_msg);
		VSpeech.speak(CssScanOn.this, msg);
		final String sep = "\n\n";
		String fullMsg = msg + sep + caption + "\n" + errScancode;

		new AlertDialog.Builder(CssScanOn.this).setTitle(R.string.p_confirm_title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setMessage(fullMsg).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Logged only when a first stop exists.
				if (VStop.getFirst() != null) {
					CssScanManager.ServerLog(VStop.getFirst().get(), "InvalidPackage", errScancode);
				}
				toScan();
			}
		}).show();
	}

	/**
	 * Cancelable; only Yes unscans the entry, and No or dismissal leaves it as it was.
	 */
	private synchronized void popUnscan(final CssScanObjectManager unScanObj) {
		String caption = String.format(getString(R.string.p_confirmunscan_voice), label_scanobject);
		String msg = String.format(getString(R.string.p_confirmunscan_msg), label_scanobject.toLowerCase(), unScanObj.getScancode());

		VSpeech.ringspeak(this, caption);

		new AlertDialog.Builder(this).setTitle(R.string.p_confirmunscan_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				unScan(unScanObj);
			}
		}).setNegativeButton(R.string.btn_no, null).show();
	}

	// _dbg_
	private synchronized String dbgScanObjects() {
		StringBuffer buff = new StringBuffer();
		if (scanObjects != null) {
			for (CssScanObjectManager x : scanObjects) {
				buff.append(x.toString() + "\n");
			}
		}
		// Returns null for an empty list, so dbgData shows "Empty".
		return (buff.length() > 0) ? buff.toString() : null;
	}

	private synchronized void dbgData() {
		String s = dbgScanObjects();
		if (s == null)
			s = "Empty";
		new AlertDialog.Builder(this).setTitle("ScanOn").setMessage(s).show();
	}
	// _dbg_

}
