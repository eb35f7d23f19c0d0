/*
 * Builds a checklist of codes to confirm, either stop scan codes (scanType 1) or unscanned items
 * of delivery stops (scanType 2), taken from VStop.vstops, and ticks entries off as codes arrive
 * from a barcode scan, typed entry or NFC tag. onCreate runs init, which loads labels and saved
 * SCANON data and builds the list, then adds a row of action buttons. Scanner results arrive in
 * onActivityResult and tags in onNewIntent. isValidScan or isValidKeyin first stores the code to
 * match in _scancode, then scanned marks the matching entry. The overridden finish always saves
 * progress and keeps the screen open with a warning while entries remain unchecked, unless
 * cancelScanOn was set by that warning.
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
import com.zallevio.comm.VNFCTag;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.VScanObjectManager;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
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
import java.util.List;

public class ScanOn extends ListActivity
{
	/**
	 * Adapter currently on screen, replaced by initObjects and refreshList; getUnscanned, getModel
	 * and scanAll read it, so they see the displayed (possibly filtered) list rather than
	 * scanObjects.
	 */
	public RowAdapter adp;

	public CheckBox mShowCheckBox;

	private VNFCTag nfc;

	/**
	 * When true, getUnscanned reports 0 regardless of the list.
	 */
	public boolean doneScanOn;

	/**
	 * Set only by the not-scanned dialog so that the next finish call closes the screen instead of
	 * showing that dialog again.
	 */
	public boolean cancelScanOn;

	private boolean hasNFC;

	public ArrayList<VScanObjectManager> scanObjects = new ArrayList<VScanObjectManager>();

	private int scanType;

	public String label_scanobject;

	public String label_scancode;

	/**
	 * Code that the last successful validation produced; scanned matches list entries against it
	 * and popNotFound shows it.
	 */
	public String _scancode;

	public M4ExtraData scanonExtraData;

	/**
	 * Id of the last action (19 scan, 40 key in, 55 NFC); error dialogs relaunch the scanner only
	 * for 19.
	 */
	public int curAction;

	/**
	 * OK button of the key-in dialog, enabled by its text watcher only while the typed text
	 * matches a listed code.
	 */
	public Button dialogOk;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanon);

		VStop.curActivity = this;

		// init must run before the grid is built, because initNFC sets hasNFC, which decides
		// whether the NFC button is added.
		init();

		// 40 = key in, 19 = scan barcode
		int[] buttonId = {40, 19};
		String[] captions = new String[] { getString(R.string.act_keyin), getString(R.string.act_scanbarcode)};
		int[] imgIds = new int[] { R.drawable.m4keyin, R.drawable.m4barcode2 };
		// Key in is always enabled; scanning is enabled when a scanner app is installed or either
		// in-app scanner flag is on.
		boolean[] flagAry = { true, VApplication.isScannerInsalled(this) ||M4Flag.useScandit()||M4Flag.useMLKitForScanning()};

		ArrayList<ImageIconModel> al = new ArrayList<ImageIconModel>();
		for (int i = 0; i < buttonId.length; ++i)
			al.add(new ImageIconModel(buttonId[i], captions[i], imgIds[i], null, flagAry[i]));

		// 55 = NFC
		if (hasNFC)
			al.add(new ImageIconModel(55, getString(R.string.act_nfc), R.drawable.img_nfc, null, true));

		GridView gv = (GridView) findViewById(R.id.GridView01);
		// One column per button keeps all two or three buttons on a single row.
		gv.setNumColumns(al.size());
		gv.setAdapter(new ImageIconAdapter(this, al)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ImageIconHolder holder = null;
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);

					// The click listener is attached only when a cell is first inflated, so the
					// position tag is refreshed on reuse so that a click reads the right model.
					holder.mIcon.setTag(Integer.valueOf(position));
					holder.mIcon.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Integer i = (Integer) v.getTag();
							ImageIconModel mim = getItem(i);
                            // Recorded before dispatch so that later not-found and invalid dialogs
                            // know whether to reopen the scanner.
                            curAction = mim.id;
							switch (mim.id)
							{
								case 19:
									toScan();
									break;
								case 40:
									popKeyin();
									break;
								case 55:
									// The NFC button only shows a hint; the tag itself arrives
									// through onNewIntent.
									Toast.makeText(ScanOn.this, R.string.scanon_nfc_scan_container, Toast.LENGTH_LONG).show();
									break;
							}
						}
					});
				}
				else
				{
					holder = (ImageIconHolder) convertView.getTag();
					holder.mIcon.setTag(Integer.valueOf(position));
				}

				ImageIconModel mim = getItem(position);
				holder.mTxt.setText(mim.txt);
				holder.mTxt.setEnabled(mim.enabled);
				holder.mIcon.setEnabled(mim.enabled);
				holder.mIcon.setBackgroundResource(mim.icon);

				return convertView;
			}
		});

		HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));

		mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				refreshList();
			}
		});
		// Checked lists every entry; unchecked hides entries already checked (see refreshList).
		mShowCheckBox.setChecked(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		nfc.disable();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		nfc.enable();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// NFC tag intents reach the running screen here and are handled by getTag.
		getTag(intent);
	}

	private synchronized void init()
	{
		TextView tv = (TextView) findViewById(R.id.TextView01);
		String deftext = getString(R.string.act_scanon);
		// A VLabel value replaces the default string whenever it is non-null; the same pattern is
		// used for every label below.
		String label = VLabel.getLabel("main", "scanon");
		if (label == null)
			label = deftext;
		tv.setText(label);

		scanType = M4Flag.getScanObjectType();
		// Read before VScanObjectManager.Init, which receives it.
		scanonExtraData = getScanonExtraData();
		if (scanType == 1)
		{
			label_scanobject = getString(R.string.stop_scancode);
			label = VLabel.getLabel("stop", "scan");
			if (label != null)
				label_scanobject = label;

			label_scancode = getString(R.string.stop_scancode);
			label = VLabel.getLabel("stop", "scancode");
			if (label != null)
				label_scancode = label;
		}
		else
			if (scanType == 2)
			{
				label_scanobject = getString(R.string.item_viewitem);
				label = VLabel.getLabel("item", "item");
				if (label != null)
					label_scanobject = label;

				label_scancode = getString(R.string.item_scancode);
				label = VLabel.getLabel("item", "scancode");
				if (label != null)
					label_scancode = label;
			}

		// Must precede initObjects, which calls VScanObjectManager.Add while building the list.
		VScanObjectManager.Init(scanonExtraData);

		initObjects();
		initNFC();
	}

	private synchronized void initNFC()
	{
		nfc = new VNFCTag(this);
		hasNFC = nfc.hasNFC(this);
	}

	public synchronized void initObjects()
	{
		// With no stops, scanObjects stays empty, no adapter is set and the screen stays open.
		if (VStop.vstops != null)
		{
			scanObjects = new ArrayList<VScanObjectManager>();
			int sz = VStop.vstops.size();
			for (int i = 0; i < sz; ++i)
			{
				M4Stop vs = VStop.vstops.elementAt(i).stop;

				// j = 0 uses the stop itself and j ≥ 1 uses vs.stops[j - 1]; for example,
				// numTickets 3 visits vs, stops[0] and stops[1].
				int numTickets = vs.numTickets;
				for (int j = 0; j < numTickets; ++j)
				{
					M4Stop curS = vs;
					if (j > 0)
						curS = vs.stops.elementAt(j - 1);

					if (scanType == 1)
					{
						if (curS.getScanCode() != null)
						{
							VScanObjectManager obj = new VScanObjectManager(curS);
							// Entries are compared with VScanObjectManager.equals. A first
							// occurrence is added and a second removes it and passes its code to
							// VScanObjectManager.Add. A third is added again, so three equal stops
							// leave one entry.
							int pos = scanObjects.indexOf(obj);
							if (pos < 0)
								scanObjects.add(obj);
							else
							{
								scanObjects.remove(pos);
								VScanObjectManager.Add(obj.scancode);
							}
						}
					}
					else
						if (scanType == 2)
						{
							if (curS.isDelivery())
							{
								List<M4Item> unscan = curS.getUnscannedItems();
								if (unscan != null)
								{
									for (M4Item item : unscan)
									{
										VScanObjectManager obj = new VScanObjectManager(item);
										// Equal items are listed once.
										if (scanObjects.indexOf(obj) < 0)
											scanObjects.add(obj);
									}
								}
							}
						}
				}
			}

			// Fill in data display
			if (scanObjects.size() > 0)
			{
				adp = new RowAdapter(scanObjects);
				setListAdapter(adp);
				getListView().setSelectionFromTop(0, 0);
				getListView().setScrollingCacheEnabled(false);
			}
			else
				finish();
		}
	}

	/**
	 * Progress is saved on every call, even when the not-scanned dialog keeps the screen open. For
	 * example, with two unchecked entries and cancelScanOn false, popNotScanned(2) is shown; its
	 * OK sets cancelScanOn and calls finish again, which saves again and closes. DONE status is
	 * written only when nothing is unchecked.
	 */
	@Override
	public void finish()
	{
		// Save, then quit unless items are still unscanned
		int unscan = getUnscanned();
		VScanObjectManager.Save(scanonExtraData);
		if (unscan > 0)
		{
			if (cancelScanOn)
				super.finish();
			else
				popNotScanned(unscan);
		}
		else
		{
			setScanonCompleted();
			super.finish();
		}
	}

	private synchronized void refreshList()
	{
		ArrayList<VScanObjectManager> refreshObject = new ArrayList<VScanObjectManager>();
		for (int index = 0; index < scanObjects.size(); index++)
		{
			// When the box is checked every entry is kept; when unchecked only entries not yet
			// checked are kept.
			if (mShowCheckBox.isChecked())
				refreshObject.add(scanObjects.get(index));
			else
				if (!mShowCheckBox.isChecked() && !scanObjects.get(index).checked())
					refreshObject.add(scanObjects.get(index));
		}

		// A new adapter, rather than a notify, makes adp hold exactly the filtered rows.
		adp = new RowAdapter(refreshObject);
		setListAdapter(adp);
	}

	// /////////////////////////////SCAN AND SAVE DATA/////////////////////////////////
	private synchronized void toScan()
	{
		Intent scan = null;

		// An in-app Scandit or ML Kit activity is preferred, in that order, otherwise the external
		// SCAN intent; request code 19 is the one onActivityResult accepts.
		if(M4Flag.useScandit())
			scan = new Intent(this,ScanditScanner.class);
		else
			if(M4Flag.useMLKitForScanning())
				scan = new Intent(this,MLKitScanActivity.class);
			else
				scan = new Intent("com.google.zxing.client.android.SCAN");

		startActivityForResult(scan, 19);
	}

	private synchronized M4ExtraData getScanonExtraData()
	{
		M4ExtraData extraData = null;
		// When the stored SCANONROUTE differs from the profile value under "CRT", saved codes and
		// status are dropped so progress does not carry over; when SCANONROUTE is absent, nothing
		// is reset or written.
		extraData = M4ExtraData.getExtraData("SCANON");
		if (extraData!=null)
		{
			//Check SCANONROUTE of route
			String routeKey = M4Profile.getData("CRT");
			String scanonRouteData = extraData.getData("SCANONROUTE");
			if (scanonRouteData!=null && !scanonRouteData.equals(routeKey))
			{
				//not the same route: reset saved scan-on data
				extraData.putData("SCANONROUTE", routeKey);
				extraData.delete("SCANONCODES");
				extraData.delete("SCANONSTATUS");
			}
		}
		return extraData;
	}

	private synchronized void setScanonCompleted()
	{
		// With no SCANON record loaded, a new record is created with the status.
		if (scanonExtraData!=null)
			scanonExtraData.putData("SCANONSTATUS", "DONE");
		else
			M4ExtraData.add("SCANON","SCANONSTATUS","DONE");
	}

	@Override
	public void onActivityResult(int req, int res, Intent intent)
	{
		// Cancelled scans and other request codes are ignored.
		if (res == RESULT_OK && req == 19 && intent != null)
		{
			// handle scan result
			String icode = intent.getStringExtra("SCAN_RESULT");
			if (icode != null)
			{
				// A code accepted by ScanAll.IsValid checks every listed entry and does not reopen
				// the scanner.
				if (ScanAll.IsValid(icode))
					scanAll();
				else
					if (isValidScan(icode))
					{
						// A match reopens the scanner while entries remain, otherwise it shows the
						// all-scanned dialog; a miss has already shown the not-found dialog inside
						// scanned.
						if (scanned("S"))
							if (getUnscanned() > 0)
								toScan();
							else
								popAllScanned();
					}
					else
						popInvalid(icode);
			}
		}
	}

	// //////////////////SCANNED AND GET UNSCANNED NUMBER//////////////////////////////////
	public synchronized boolean scanned(String smethod)
	{
		// Linear search that stops at the first entry whose code equals _scancode; smethod ("S"
		// scanned, "K" keyed) is passed to checked. An entry already checked only triggers a
		// spoken notice but still counts as found.
		int sz = scanObjects.size();
		int posFound = -1;
		for (int i = 0; posFound < 0 && i < sz; ++i)
		{
			VScanObjectManager vm = scanObjects.get(i);
			if (vm.scancode.equals(_scancode))
			{
				posFound = i;
				if (vm.checked())
					echoScannedAlready();
				else
					vm.checked(smethod);
			}
		}
		if (posFound >= 0)
		{
			// When checked entries are hidden, the list is rebuilt so the new one disappears;
			// otherwise a redraw is enough.
			if (!mShowCheckBox.isChecked())
				refreshList();
			else
				adp.notifyDataSetChanged();
			return true;
		}
		else
			popNotFound();
		return false;
	}


	private synchronized int getUnscanned()
	{
		if (!doneScanOn)
		{
			// Counts over the displayed rows; for example, 5 rows with 2 checked give 3.
			int itemCount = (adp != null) ? adp.getCount() : 0;
			int unscaned = itemCount;
			for (int i = 0; i < itemCount; ++i)
			{
				VScanObjectManager vm = getModel(i);
				if (vm.checked())
					--unscaned;
			}
			return unscaned;
		}
		else
			return 0;
	}

	// ///////////////////////ALERT DIALOG//////////////////////////////////////////////////
	private synchronized void popAllScanned()
	{
		String title = String.format(getString(R.string.scanon_all), label_scanobject);
		// Both OK and cancel call finish, which then sees zero unchecked and marks the status
		// done.
		VSpeech.ringspeak(this, title);

		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				ScanOn.this.finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				ScanOn.this.finish();
			}
		}).show();
	}

	private synchronized void popNotFound()
	{
		String title = String.format(getString(R.string.scanon_notfound), label_scanobject);
		String msg = "\t" + _scancode;

		VSpeech.ringspeak(this, title);

		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Reopens the scanner only when the last action was a camera scan; after key-in or
				// NFC the dialog just closes.
				if (curAction==19)
					toScan();
			}
		}).show();
	}

	private synchronized void popNotScanned(int unscan)
	{
		String title = getString(R.string.scanon_notscanned);
		title = String.format(title, label_scanobject);

		String msg = getString(R.string.scanon_notscanned_msg);
		// Only this summary is spoken; the per-entry list is appended afterwards for display only.
		msg = String.format(msg, Integer.valueOf(unscan), label_scanobject.toLowerCase());
		StringBuffer sb = new StringBuffer(msg);

		VSpeech.ringspeak(this, sb.toString());

		// Lists description and code of each unchecked row of the displayed list.
		int itemCount = adp.getCount();
		for (int i = 0; i < itemCount; i++)
		{
			VScanObjectManager obj = getModel(i);
			if (!obj.checked())
				sb.append("\n" + obj.desc + "\n    " + obj.scancode);
		}

		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(sb.toString()).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Lets the following finish call close despite unchecked entries.
				cancelScanOn = true;
				ScanOn.this.finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				cancelScanOn = true;
				ScanOn.this.finish();
			}
		}).show();
	}

	private synchronized void popKeyin()
	{
		LayoutInflater factory = getLayoutInflater();
		final View f2txtentry = factory.inflate(R.layout.keyin_2edit, null);

		TextView ke1 = (TextView) f2txtentry.findViewById(R.id.ledit1);
		ke1.setText(label_scancode);

		final TextView e1 = (TextView) f2txtentry.findViewById(R.id.edit1);
		// Numeric keyboard only under the isCardinalHealth flag, where keyed codes are compared
		// with the first part of stored codes.
		if (M4Flag.isCardinalHealth()==true)
			e1.setInputType(InputType.TYPE_CLASS_NUMBER);
		e1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				String code = s.toString();
				// isValidKeyin also sets _scancode, which the OK handler's scanned("K") then
				// matches.
				boolean enval = isValidKeyin(code);
				dialogOk.setEnabled(enval);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		TextView ke2 = (TextView) f2txtentry.findViewById(R.id.ledit2);
		TextView e2 = (TextView) f2txtentry.findViewById(R.id.edit2);
		// This dialog uses only the first field.
		ke2.setVisibility(View.GONE);
		e2.setVisibility(View.GONE);

		AlertDialog ad = new AlertDialog.Builder(this).setTitle(getString(R.string.scanon_keyin)).setView(f2txtentry).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Scanned, check
				scanned("K");
				// When nothing remains, the all-scanned dialog follows; otherwise the dialog
				// simply closes.
				int unscan = getUnscanned();
				if (unscan == 0)
					popAllScanned();
			}
		}).show();

		// getButton returns the button only after show(); it starts disabled because the field is
		// empty.
		dialogOk = ad.getButton(AlertDialog.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);
	}

	private synchronized void getTag(Intent intent)
	{
		// Marks the NFC path so error dialogs do not open the camera scanner.
		curAction = 55;
		String tagid = nfc.getTag(intent);
		if (tagid != null)
		{
			if (isValidScan(tagid))
			{
				// On the last match the screen closes directly, without the all-scanned dialog.
				if (scanned("S") && (getUnscanned() == 0))
					finish();
			}
			else
				popInvalid(tagid);
		}
	}

	// //////////////////////VALIDATION CHECK KEYIN ALL TAG SCAN/////////////////////////////////
	private synchronized void scanAll()
	{
		// Only rows of the current adapter are checked, which with hidden checked rows still
		// covers every unchecked entry.
		int itemCount = (adp != null) ? adp.getCount() : 0;
		for (int i = 0; i < itemCount; ++i)
		{
			VScanObjectManager vm = getModel(i);
			vm.checked("S");
		}
		if (adp != null)
			adp.notifyDataSetChanged();
	}

	private synchronized boolean isValidScan(String scan)
	{
		if (scan != null && scan.trim().length() > 0)
		{
			// Set to the raw code first; under the rule below it is replaced, or validation fails.
			_scancode = scan;
			// Under the isCardinalHealth flag with stop codes, the code must start with 'C' and
			// M4Util.splitString on "|" must yield exactly three parts a, b, c; _scancode then
			// becomes "b-c".
			if (scanType == 1 && M4Flag.isCardinalHealth()==true)
			{
				int firstChar = scan.charAt(0);
				if (firstChar=='C')
				{
					String[] data = M4Util.splitString(scan,  "|");
					if (data==null || data.length!=3)
						return false;
					_scancode = data[1]+"-"+data[2];
				}
				else
					return false;
			}
			return true;
		}
		else
			return false;
	}

	private synchronized boolean isValidKeyin(String keyin)
	{
		if (keyin != null && keyin.trim().length() > 0)
		{
			// Under the same flag, typed text is compared with the first part of each stored code
			// split on "-", so "123" selects "123-45"; otherwise only an exact match counts. The
			// first match wins and its full stored code goes to _scancode.
			boolean isCh = this.scanType == 1 && M4Flag.isCardinalHealth()==true;
			int sz = scanObjects.size();
			for (int i = 0; i < sz; ++i)
			{
				String scancode = scanObjects.get(i).scancode;
				if (isCh)
				{
					String[] data = M4Util.splitString(scancode, "-");
					if (data!=null && data.length==2)
					{
						if (keyin.equals(data[0]))
						{
							_scancode = scancode;
							return true;
						}
					}
				}
				else
					if (scancode.equals(keyin))
					{
						_scancode = scancode;
						return true;
					}
			}
		}
		return false;
	}

	public synchronized void echoScannedAlready()
	{
		// A spoken notice and a toast, not a dialog, so the scan loop continues.
		String msg = String.format(getString(R.string.scan_scanned_already), label_scanobject);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private synchronized void popInvalid(String code)
	{
		String title = String.format(getString(R.string.scanon_incorrect), label_scancode);
		VSpeech.ringspeak(this, title);

		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(code).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (curAction==19)
					toScan();
			}
		}).show();
	}

	// //////////////////LOAD CUSTOM ROW/////////////////////////////////
	private synchronized VScanObjectManager getModel(int position)
	{
		// Positions index the adapter's rows, not scanObjects.
		return (adp.getItem(position));
	}

	// //////////////ADAPTER CLASS/////////////////////////////////////
	public class RowAdapter extends ArrayAdapter<VScanObjectManager>
	{

		public RowAdapter(ArrayList<VScanObjectManager> entries)
		{
			super(ScanOn.this, R.layout.scanon_row, entries);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ItemRowHolder holder = null;
			if (view == null)
			{
				LayoutInflater inflater = getLayoutInflater();

				view = inflater.inflate(R.layout.scanon_row, parent, false);
				holder = new ItemRowHolder(view);
				view.setTag(holder);
			}
			else
			{
				holder = (ItemRowHolder) view.getTag();
			}

			// Read by the checkbox click handler to find the row's model.
			holder.mcheckbox.setTag(Integer.valueOf(position));

			VScanObjectManager obj = getModel(position);
			holder.mItemNo.setText(obj.id);
			holder.mDescription.setText(obj.desc);
			holder.mCode.setText(obj.scancode);

			// The box mirrors the model's checked state on every bind.
			holder.mcheckbox.setChecked(obj.checked());

			return view;
		}
	}

	// ////////////////LOAD LAYOUT////////////////////////////////////////////////////
	public final class ItemRowHolder
	{
		public TextView mItemNo;

		public TextView mDescription;

		public TextView mCode;

		public CheckBox mcheckbox;

		public ItemRowHolder(View view)
		{
			mItemNo = (TextView) view.findViewById(R.id.item_no);
			mDescription = (TextView) view.findViewById(R.id.item_desc);

			TextView tmp = (TextView) view.findViewById(R.id.item_code);
			// The code label is fixed when the holder is created, falling back to the generic item
			// code text when no label is loaded.
			if (label_scancode != null)
				tmp.setText(label_scancode + ":");
			else
				tmp.setText(getString(R.string.item_code) + ":");

			mCode = (TextView) view.findViewById(R.id.item_code_value);
			mcheckbox = (CheckBox) view.findViewById(R.id.checkBox1);
			mcheckbox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The check state only follows the model; a click cannot change it
					CheckBox cb = (CheckBox) v;
					Integer i = (Integer) v.getTag();
					VScanObjectManager obj = getModel(i);
					cb.setChecked(obj.checked());
				}
			});
		}
	}

}
