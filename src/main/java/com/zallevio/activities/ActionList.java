package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.comm.VNFCTag;
import com.zallevio.dialogs.CODDialog;
import com.zallevio.dialogs.EnterInfoDialog;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.JSLDefsPopup;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SetStatusDialog;
import com.zallevio.managers.AmazonDefsManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.JRNRetCodeManager;
import com.zallevio.managers.JRNSetStatus;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.services.CustomerWaitService;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.ui.TakeDoorTag;
import com.zallevio.ui.VHookDrop;
import com.zallevio.util.M4Util;
import com.zallevio.utils.ArriveRule;
import com.zallevio.utils.Offline;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.SetStatusFlash;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VRouteTrack;
import com.zallevio.view.VStop;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its helper methods are declared synchronized, so handler messages, dialog clicks and the thread
 * started in ackDepart that call them take turns on the activity's lock.
 */
public class ActionList extends ListActivity {

	/**
	 * Pairs an NFC scan type with the action row it completes; instances sit in scanActions in the
	 * order initAdp queued them, and doAutoScan always serves the head of that list.
	 */
	class ScanAction {
		public int type;
		public VActionManager action;

		public ScanAction(int type, VActionManager action) {
			this.type = type;
			this.action = action;
		}
	}

	/**
	 * Scan types for queued NFC actions: filterScan picks the code-parsing rule by type,
	 * doAutoScan picks the matching step, and removeScanAction finds queue entries by it.
	 */
	private static final int SCANTYPE_CUSTOMER = 0;
	private static final int SCANTYPE_STOP = 1;
	private static final int SCANTYPE_ITEM = 2;

	/**
	 * Set from VStop.curStop in onCreate; the code uses this field and the static interchangeably,
	 * which works while both refer to the same stop.
	 */
	private VStop curStop;
	/**
	 * The action being executed; doneAction, sign and the result handlers all act on it, so a path
	 * that leads to doneAction must set it first, as the long-press handler and the NFC paths do.
	 */
	private VActionManager curAction;
	/**
	 * Step counters for doDepart and doArrive: each call runs the step equal to the counter and
	 * then increments it, so a chain starts at 0 (the field default, and doneAction resets it for
	 * actions 2 and 3) and moves forward one step per call.
	 */
	private int nextDepartAction;
	private int nextArriveAction;
	/**
	 * Adapter over the action rows; notifyDataSetChanged on it is how state changes made to
	 * VActionManager objects reach the screen.
	 */
	private ArrayAdapter<VActionManager> adp;
	/**
	 * Holds the sign-method dialog from doSignMethod so an accepted NFC stop-ID tag, or
	 * handlerSwapTrailer, can dismiss it.
	 */
	private AlertDialog dialog;

	private TextView mStopName;
	private TextView mLastAct;
	private TextView mNextAct;

	/**
	 * Raw texts of the transit pickup and drop-off fields; the OK handler in doTransit turns a
	 * null into "0" before storing them.
	 */
	private String dropCount;
	private String pickCount;
	/**
	 * Trailer chosen in the change-trailer dialog, either typed in or taken from the stop's data
	 * field 34 when the second option is checked.
	 */
	private String newTrailer;

	/**
	 * Set by arrive() when the stop already carries an arrival time (tArrive > 0); postArrive and
	 * postBeginLoad then change the status with setLocalStatus(..., true) instead of setStatus.
	 */
	private boolean reArrive;
	/**
	 * Set after one odometer rejection in checkKeyin so the next OK skips the mileage check;
	 * cleared again once both checks pass.
	 */
	private boolean validMileage;
	/**
	 * Driver-ID and odometer texts kept by the popKeyin watchers so a reopened prompt shows what
	 * was typed; popKeyinTrailer and the trailer prefill in doAction reuse edit1Value.
	 */
	private String edit1Value;
	private String edit2Value;

	/**
	 * handlerSwapTrailer clears bgSwapTrailer when its message arrives.
	 */
	private Thread bgSwapTrailer;
	private ProgressDialog busySwapTrailer;

	/**
	 * The stop worked on while this screen is open; finish() sets it to null, so getCurProcessStop
	 * returns null once the screen is closing.
	 */
	private M4Stop curProcessStop;
	public synchronized M4Stop getCurProcessStop() {
		return curProcessStop;
	}

	/**
	 * Labels used in spoken scan errors; onCreate fills them from string resources and replaces
	 * the two scancode labels with VLabel overrides when those exist.
	 */
	private String label_stopscanid;
	private String label_stopscancode;
	private String label_itemscancode;
	/**
	 * Index picked in the sign-method dialog; what each index means depends on hasNFC, as laid out
	 * in doSignMethod.
	 */
	private int signMethod;
	/**
	 * Positive button of whichever dialog last set it: doSignMethod and doTransit both assign it,
	 * and their listeners enable or disable it.
	 */
	private Button dialogOk;

	/**
	 * Stop ID last scanned or typed; the stop-ID dialog's watcher, checkScannedStopID and the NFC
	 * paths all write it.
	 */
	private String _stopScanId;

	/**
	 * actStatus is the row with id 14, found in initAdp and completed by removeScanAction when the
	 * scan queue empties; actScanCustomer is the id-16 row queued for NFC and cleared once
	 * doScanCustomer accepts a tag.
	 */
	private VActionManager actStatus;
	private VActionManager actScanCustomer;

	/**
	 * NFC matching data: stops holds the current stop and its extra tickets for stop scans, items
	 * holds items with a scancode for item scans, and scanActions is the queue of pending scan
	 * actions, null when nothing is queued.
	 */
	private List<M4Stop> stops = null;
	private List<M4Item> items = null;
	private List<ScanAction> scanActions = null;
	/**
	 * True when VNFCTag reports NFC; removeScanAction sets it false once every queued scan is
	 * done, which also stops onPause, onResume and onNewIntent from touching nfc.
	 */
	private boolean hasNFC;
	private VNFCTag nfc;
	
	/**
	 * Closes the dialog, forgets the swap thread and completes curAction when a trailer-swap
	 * message arrives.
	 */
	private Handler handlerSwapTrailer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.dismiss();
			bgSwapTrailer = null;
			doneAction();
		}
	};

	/**
	 * Applies the choice from SetStatusDialog: arg1 is an index into M4RetCode.StopRetCodes, and
	 * the chosen code drives the state of actions 46, 38 and 16 and which screen opens next.
	 */
	private Handler statusCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int selection = msg.arg1;
			// The old code is kept so the logic further down can tell whether the status moved
			// into or out of an OK code.
			int previCode = VStop.curStop.stop.getStatus();
			int iCode = M4RetCode.StopRetCodes.elementAt(selection);
			VStop.curStop.stop.setStatus(iCode);

			// A code above RCT_ICODE_OK makes action 46 optional; otherwise the action is done if
			// the stop was already scanned and made required if it was not.
			if (iCode > M4RetCode.RCT_ICODE_OK) {
				VStop.curStop.setActionRequired(46, false);
			} else {
				boolean scanned = VStop.curStop.stop.isScanned();
				if (scanned) {
					VStop.curStop.setActionState(46, 1); // completed
				} else {
					VStop.curStop.setActionState(46, 0);
					VStop.curStop.setActionRequired(46, !scanned);
				}
			}

			// For stops that need item scans, action 38 is done when the code is above OK, and for
			// OK or lower only when no item is left unscanned; for example OK with two unscanned
			// items gives state 0.
			if (M4Flag.requireScanItem(VStop.curStop.stop)) {
				int state = 1;
				if (iCode <= M4RetCode.RCT_ICODE_OK)
					state = (VStop.curStop.stop.getUnscannedItemCount() == 0) ? 1 : 0;
				VStop.curStop.setActionState(38, state);
			}

			// An RCT_ICODE_IE code opens an item screen, picked in order: the scan-add list when
			// allowed, the scan list when scanning is required (after resetting the scan state),
			// else the item edit list.
			if (iCode == M4RetCode.RCT_ICODE_IE) {
				if (M4Flag.canScanAdd(VStop.curStop.stop))
					startActivity(new Intent(ActionList.this,
							ScanAddItemList.class));
				else if (M4Flag.requireScanItem(VStop.curStop.stop)) {

					VStop.curStop.setScanItemState();
					startActivity(new Intent(ActionList.this,
							ScanItemList.class));
				} else {
					startActivity(new Intent(ActionList.this,
							ItemEditList.class));
				}
			}

			// Because the status action is completed here first, switching curAction to action 16
			// below makes the result of request 17 complete that action instead of the status one.
			doneAction();

			// When the code changes and either the old or the new code counts as OK, action 16 is
			// reset to not done; moving to an OK code also starts TakePicture with reftype 1 so
			// the action is redone right away.
			if (iCode != previCode) {
				if (VRetCode.isStopOK(previCode) || VRetCode.isStopOK(iCode)) {
					VActionManager signatureAction = VStop.curStop
							.getAction(16);
					if (signatureAction != null) {
						signatureAction.state = 0;
						if (VRetCode.isStopOK(iCode)) {
							curAction = signatureAction;
							Intent intent = new Intent(ActionList.this,
									TakePicture.class);
							intent.putExtra("reftype", 1);
							startActivityForResult(intent, 17);
						}
					}
				}
			}

			// An RD code also asks for a picture through request 17; curAction is not switched
			// here, so the result completes whatever curAction is at that time.
			if (iCode == M4RetCode.RCT_ICODE_RD) {
				Intent intent = new Intent(ActionList.this, TakePicture.class);
				intent.putExtra("reftype", 1);
				startActivityForResult(intent, 17);
			}
		}
	};

	/**
	 * Handles the code chosen in SetStatusFlash (arg1): it refreshes the package-scan action
	 * through FlashDefsManager, completes curAction, and then may open package scanning or
	 * door-tag capture.
	 */
	private Handler flashStatusCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int iCode = msg.arg1;
			FlashDefsManager.updateScanPackageActionState(VStop.curStop);

			doneAction();

			// Package scanning opens for OK or IE codes when the stop has items and action 38 is
			// not done; otherwise type-1 stops get the door-tag screen when
			// M4RetCode.requireDoorTag accepts the code.
			if ((iCode == M4RetCode.RCT_ICODE_OK || iCode == M4RetCode.RCT_ICODE_IE)
					&& VStop.curStop.stop.getItems() != null && !VStop.curStop.hasActionCompleted(38)) {
				startActivity(new Intent(ActionList.this, ScanItemListFlash.class));
			} else if (VStop.curStop.stop.istoptype == 1
					&& M4RetCode.requireDoorTag(iCode))
				startActivity(new Intent(ActionList.this, TakeDoorTag.class));
		}
	};

	/**
	 * Result of JRNSetStatus: arg1 == 1 takes the reset path, and any other value means the
	 * statuses must be checked across every ticket of the stop.
	 */
	private Handler JRNStatusCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isReset = (msg.arg1 == 1);

			// The reset puts both action 16 and curAction back to not done and redraws the rows.
			if (isReset) {
				VStop.curStop.getAction(16).state = 0;
				ActionList.this.curAction.state = 0;
				adp.notifyDataSetChanged();
			}
			else {
				M4Stop stop;
				boolean done = true;
				// Ticket 0 is the stop itself and ticket ii is stops.get(ii - 1); the loop stops
				// at the first missing ticket or negative status, so with numTickets 3 and
				// statuses 0, -1, 2 it ends after the second ticket with done false.
				for (int ii = 0, num = VStop.curStop.stop.numTickets; done && ii < num; ii++) {
					stop = (ii == 0 ? VStop.curStop.stop
							: VStop.curStop.stop.stops.get(ii - 1));
					done = stop != null && stop.getStatus() >= 0;
				}
				// curAction is completed only when every ticket has a status of 0 or more;
				// otherwise action 16 and curAction are reset the same way as on the reset path.
				if (done)
					doneAction();
				else {
					VStop.curStop.getAction(16).state = 0;
					ActionList.this.curAction.state = 0;
					adp.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * Continues after SelectListTickets: a positive arg1 runs signature capture for action 16 or
	 * the status dialog for action 14, and zero or less does nothing.
	 */
	private Handler JRNSelectTicketCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 > 0) {
				switch (curAction.id) {
					case 16:
						ActionList.this.sign();
						break;
					case 14:
						new JRNSetStatus(ActionList.this, JRNStatusCallback, 0);
						break;
				}

			}
		}
	};
	
	/**
	 * arg1 is the COD type and obj the amount text; both go onto the stop before curAction is
	 * completed.
	 */
	private Handler codCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int codType = msg.arg1;
			String codAmount = (String) msg.obj;
			VStop.curStop.stop.setCOD(codType, codAmount);
			ActionList.this.doneAction();
		}
	};

	/**
	 * The info and drop-off popups leave nothing to store here, so the message only completes
	 * curAction.
	 */
	private Handler enterInfoCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ActionList.this.doneAction();
		}
	};

	/**
	 * Each of these three callbacks completes curAction when its dialog reports back.
	 */
	private Handler mileageCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unused")
			String mileage = (String) msg.obj;
			ActionList.this.doneAction();
		}
	};

	private Handler hookTrailerCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unused")
			String trailer = (String) msg.obj;
			ActionList.this.doneAction();
		}
	};

	private Handler switchTrailerCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unused")
			String trailer = (String) msg.obj;
			ActionList.this.doneAction();
		}
	};
	
	/**
	 * Trailer-list callback: with isPUP set, pickups are arrived first; curAction is then
	 * completed and the pickup departures are done after it.
	 */
	private Handler AmazonTrailerCallback = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (AmazonDefsManager.isPUP)
				AmazonDefsManager.get().doArrivePickups();
			ActionList.this.doneAction();
			AmazonDefsManager.get().doDepartPickups();
		}
	};
	
	/**
	 * Builds the screen for VStop.curStop. initNFC must run before initAdp, because initAdp queues
	 * NFC scan actions only when hasNFC is already known.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionlist);

		// Registers this activity in VStop.curActivity; onRestart does the same when the screen
		// comes back.
		VStop.curActivity = this;

		initNFC();

		try {
			curStop = VStop.curStop;
			curProcessStop = curStop.stop;

			TextView title = (TextView) findViewById(R.id.TextView01);
			title.setText(curStop.getProcessTitle(this));
			// The title and help-logo listeners do nothing; setting them only makes the views
			// clickable.
			title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			initAdp();

			mStopName = (TextView) findViewById(R.id.TextView03);
			mLastAct = (TextView) findViewById(R.id.TextView04);
			mNextAct = (TextView) findViewById(R.id.TextView05);
			
			// Stop data field 9 is the display name; on transit profiles, stop types 0 and 4 show
			// the route_vehicle label with data field 34 instead.
			String stopName = curStop.stop.getStringData(9);
			if (M4Profile.isTransit() && (curStop.stop.istoptype == 0 || curStop.stop.istoptype == 4))
				stopName = getString(R.string.route_vehicle) + " " + curStop.stop.getStringData(34);
			mStopName.setText(stopName);
			
			displayInfo();
			
			ImageView mHelp = (ImageView) findViewById(R.id.help);
			mHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			HelpDialog.showLogo(this, mHelp);

			label_stopscanid = getString(R.string.stopscancode_scanid);
			label_stopscancode = getString(R.string.stop_scancode);
			// VLabel overrides replace the default stop and item scancode labels when they are
			// set; the stop-ID label has no override.
			String label = VLabel.getLabel("stop", "scancode");
			if (label != null)
				label_stopscancode = label;

			label_itemscancode = getString(R.string.item_scancode);
			label = VLabel.getLabel("item", "scancode");
			if (label != null)
				label_itemscancode = label;

		} catch (Exception e) {
			// Any failure during setup, such as VStop.curStop being null, closes the screen
			// instead of leaving a half-built list.
			finish();
		}
	}

	/**
	 * Builds the rows from the stop's actions and registers scan work: id 14 becomes actStatus, an
	 * unfinished id 16 is queued for NFC stop-ID scanning when M4Flag.requireScanStopID() holds,
	 * and id 46 is either marked done (stop already scanned) or queued for NFC stop scanning.
	 */
	private synchronized void initAdp() {

		ArrayList<VActionManager> models = new ArrayList<VActionManager>();
		VActionManager act;

		// The bound reads VStop.curStop while elements come from the curStop field; both are the
		// same stop after onCreate.
		for (int ii = 0; ii < VStop.curStop.getActions().size(); ii++) {
			act = curStop.getActions().elementAt(ii);
			switch (act.id) {
			case 14:
				actStatus = act;
				break;
			case 16:
				if (act.state != 1)
					if (hasNFC && M4Flag.requireScanStopID()) {
						actScanCustomer = act;
						addScanAction(SCANTYPE_CUSTOMER, act);
					}
				break;
			case 46:
				if (curStop.stop.isScanned())
					act.state = 1;
				else
					addScanAction(SCANTYPE_STOP, act);
				break;
			}
			// Every action gets a row whatever the switch did, so queued scan actions still appear
			// in the list.
			models.add(act);
		}
		adp = new RowAdapter(models);
		setListAdapter(adp);
	}

	/**
	 * NFC listening is switched off while paused and back on in onResume; both are skipped once
	 * hasNFC has gone false.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (hasNFC)
			nfc.disable();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (hasNFC)
			nfc.enable();
	}

	/**
	 * Clearing curProcessStop after finish makes getCurProcessStop return null for the closing
	 * screen.
	 */
	@Override
	public void finish() {
		super.finish();
		curProcessStop = null;
	}

	/**
	 * Tag intents delivered to the running activity go to getTag while NFC is in use.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (hasNFC)
			getTag(intent);
	}
	
	/**
	 * Handles results by request code: action ids for launches from doAction and sign, and 2, 3,
	 * 10, 11, 17, 46 and 57 for the form, photo and scanner launches in this class. Several cases
	 * do nothing when data is null, which leaves the action undone.
	 */
	@Override
	protected synchronized void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 19:
			if (data != null) {
				doneAction();
			}
			break;
		// Signature result: the file path is stored only when present, but the signer is copied to
		// the selected tickets and the action completed either way.
		case 16:
			if (data != null) {
				String signer = data.getStringExtra("signer");
				String signatureFilePath = data.getStringExtra("filepath");

				// save filepath to database
				if (signatureFilePath != null)
					VMediaManger.saveSignature(signatureFilePath, signer);

				doSetSigner(signer, signatureFilePath);

				doneAction();
			}
			break;
		// Photo result from TakePicture (reftype 1), started by action 16 or the status callback;
		// the media is saved and the stop flagged as having a photo before curAction completes.
		case 17:
			if (data != null) {
				String filePath = data.getStringExtra("filepath");
				String comments = data.getStringExtra("comments");

				// save filepath to database
				VMediaManger.saveMedia(filePath, comments);

				curStop.stop.setPhoto();
				doneAction();
			}
			break;
		// The item screen reports the new state of curAction in the State extra (0 if missing);
		// the list is redrawn even when no data came back.
		case 38:
			if (data != null) {
				curAction.state = data.getIntExtra("State", 0);
			}
			adp.notifyDataSetChanged();
			break;
		// Scanner result for the stop ID; a cancelled scan reopens the stop-ID entry dialog with
		// an empty field.
		case 46:
			if (data != null) {
				String rawScancode = data.getStringExtra("SCAN_RESULT");
				checkScannedStopID(rawScancode);
			} else
				doStopScanID("", null);
			break;
		// Trailer barcode from popKeyinTrailer: used only for pickup stops under the profile flag,
		// either handed to the trailer list (isPUP) or swapped in as the temporary trailer.
		case 57:
			if (data != null) {
				String scancode = data.getStringExtra("SCAN_RESULT");
				if (scancode != null) {
					if (M4Flag.isAmazonLH() && VStop.curStop.stop.isPickup()) {
						if (AmazonDefsManager.isPUP)
							AmazonTrailers.get().scanned(scancode);
						else
							doChangeTemp(scancode);
					}
				}
			}
			break;
		// Return from a form started with request 10; under the LW flag the hook is done and the
		// driver ID stored, and the screen closes for every profile.
		case 10:
			if (M4Flag.isLW()) {
				doHook();
				LWDefs.get().setDriverId(VStop.curStop.stop, edit1Value);
				LWDefs.get().autoCompleteBranchPickups();
			}
			finish();
			break;
		// Return from the DVIR form (request 11) closes the screen under the LW flag.
		case 11:
			if (M4Flag.isLW())
				finish();
			break;
		// Requests 2 and 3 are the arrive and depart macro forms; returning moves the matching
		// chain to its next step whatever the result.
		case 2:
			doArrive();
			break;
		case 3:
			doDepart();
			break;
		// The form picked inside the form screen is stored on the stop through SelectForm.curForm.
		case 25:
			curStop.stop.setForm(SelectForm.curForm);
			doneAction();
			break;

		// Any other request completes curAction when the launched screen returned data.
		default:
			if (data != null)
				doneAction();
			break;
		}
	}

	/**
	 * Recomputes the previous and next actions and redraws header and rows, without flagging the
	 * route list for sorting.
	 */
	public synchronized void redisplay() {
		curStop.setPrevNext();
		displayInfo();
		if (adp != null)
			adp.notifyDataSetChanged();
	}
	
	/**
	 * Fills the last and next action lines; with no action the bare act_last or act_next label is
	 * shown, and a previous action with id 2 is always named with the act_arrive string.
	 */
	private synchronized void displayInfo() {
		
		if (curStop.prevAction == null)
			mLastAct.setText(getString(R.string.act_last));
		else {
			String name = curStop.prevAction.getName(this, curStop.prevAction.id);
			if (curStop.prevAction.id == 2)
				name = getString(R.string.act_arrive);
			mLastAct.setText(getString(R.string.act_last) + " " + name);
		}
		
		if (curStop.nextAction == null)
			mNextAct.setText(getString(R.string.act_next));
		else
			mNextAct.setText(getString(R.string.act_next)
					+ " "
					+ curStop.nextAction.getName(this, curStop.nextAction.id));	
	}

	/**
	 * Marks curAction done (state 1) and applies what its id requires; several ids then reset the
	 * state, change the id, or finish the screen. The tail flags the route list for re-sorting and
	 * redraws even when finish() was called, since finish() does not stop this method from running
	 * to the end.
	 */
	private synchronized void doneAction() {

		curAction.state = 1;

		// One timestamp is shared by every time set in a case, so paired times such as 38 and 39
		// in cases 0 and 34 are equal.
		Date date = new Date();
		switch (curAction.id) {
		// Action 0 arrives and departs the stop in one press: status OK, time 38 and an Arrive
		// message, form 204 if defined, then time 39, a Depart message, offline status 2, route
		// tracking begins, and the screen closes.
		case 0:
			VStop.activeStop = null;

			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
			curStop.stop.setTime(38, date);
			MobilSend.Arrive(curStop.stop);

			// start form 204 if it exists
			SelectForm.curForm = M4Form.get(204);
			// Forms is started without waiting for a result, so the Depart message below is sent
			// before the form is filled in.
			if (SelectForm.curForm != null)
				startActivity(new Intent(this, Forms.class));

			curStop.stop.setTime(39, date);
			curAction.setTime(date);
			MobilSend.Depart(curStop.stop);

			Offline.setOfflineStatus(2);
			// begin route in tracking
			VRouteTrack.get().beginTrack();

			finish();

			break;
		// Action 2 restarts the arrival chain: the state goes back to 0 here and arrive() sets it
		// to 1 again, and the counter restarts at step 0.
		case 2:
			curAction.state = 0;
			nextArriveAction = 0;
			doArrive();
			break;
		// Action 3 restarts the departure chain at step 0; its state stays 1 from the top of the
		// method.
		case 3:
			nextDepartAction = 0;
			doDepart();
			break;
		// Actions 4 and 5 bracket a stop: 4 makes it the active stop with status -1 and sends
		// Arrive, pausing GPS for noGPS stops; 5 clears the active stop, sets status OK, sends
		// Depart and resumes GPS.
		case 4:
			VStop.activeStop = curStop;
			curStop.stop.setStatus(-1); // stop is not completed
			curStop.stop.setTime(38, date);
			curAction.setTime(date);
			if (curStop.stop.noGPS())
				MobilSend.stopGPS();
			MobilSend.Arrive(curStop.stop);
			break;
		case 5:
			VStop.activeStop = null;
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
			curStop.stop.setTime(39, date);
			curAction.setTime(date);
			MobilSend.Depart(curStop.stop);
			if (curStop.stop.noGPS())
				MobilSend.startGPS();
			finish();
			break;
		// When isLoadUnloadTwoActions() is false one row serves both steps: ids 6 and 7 (and 8 and
		// 9) swap on each press, and the begin case sets state 0 so the row can be pressed again
		// for the end step.
		case 6:
			VActionManager.curBeginTime = date;
			curStop.stop.setBeginLoadTime(date.getTime());
			if (!M4Flag.isLoadUnloadTwoActions()) {
				curAction.txt = "";
				curAction.id = 7;
				curAction.state = 0;
			}
			break;
		case 7:
			curStop.stop.setEndLoadTime(date.getTime());
			// The duration text is set only when a begin time was recorded through
			// VActionManager.curBeginTime; the value itself comes from the stop.
			if (VActionManager.curBeginTime != null) {
				double durationMin = curStop.stop.getLoadDuration();
				curAction.txt = getString(R.string.act_duration) + " "
						+ durationMin + " " + getString(R.string.stop_min);
			}
			if (!M4Flag.isLoadUnloadTwoActions())
				curAction.id = 6;
			VActionManager.curBeginTime = null;
			break;
		case 8:
			VActionManager.curBeginTime = date;
			curStop.stop.setBeginLoadTime(date.getTime());
			if (!M4Flag.isLoadUnloadTwoActions()) {
				curAction.txt = "";
				curAction.id = 9;
				curAction.state = 0;
			}
			// postBeginLoad may open the item edit list before the rest of doneAction runs.
			postBeginLoad();
			break;
		case 9:
			curStop.stop.setEndLoadTime(date.getTime());
			if (VActionManager.curBeginTime != null) {
				// Minutes since begin, padded by 5 seconds and rounded up: 1 min 55 s gives
				// (115000 + 5000) / 60000 = 2.0, while 1 min 56 s gives 2.0167, shown as 3.0.
				double durationMin = Math.ceil((date.getTime()
						- VActionManager.curBeginTime.getTime() + 5000) / 60000.0);
				curAction.txt = getString(R.string.act_duration) + " "
						+ durationMin + " " + getString(R.string.stop_min);
			}
			if (!M4Flag.isLoadUnloadTwoActions())
				curAction.id = 8;
			VActionManager.curBeginTime = null;
			break;
		// Action 34 mirrors action 0 with form 206, offline status 4 and the route track ended.
		case 34:
			VStop.activeStop = null;
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
			curStop.stop.setTime(38, date);
			MobilSend.Arrive(curStop.stop);

			// start form 206 if it exists
			SelectForm.curForm = M4Form.get(206);
			if (SelectForm.curForm != null)
				startActivity(new Intent(this, Forms.class));

			curStop.stop.setTime(39, date);
			curAction.setTime(date);
			MobilSend.Depart(curStop.stop);

			Offline.setOfflineStatus(4);
			// end route in tracking
			VRouteTrack.get().endTrack();

			finish();

			break;
		// Action 10 is set back to not done, and doHook marks it done when the hook happens: TSC
		// hooks and then opens the stop's first form (request 10), LW asks for a driver ID unless
		// one is stored, and other profiles hook and close at once.
		case 10:
			curAction.state = 0;
			if (M4Flag.isTSC()) {
				doHook();
				M4Form arrForm = curStop.stop.getForm(0);
				if (arrForm != null) {
					// start form
					SelectForm.curForm = arrForm;
					Intent intent = new Intent(this, Forms.class);
					intent.putExtra("back", false);
					startActivityForResult(intent, 10);
				} else
					finish();
			} else if (M4Flag.isLW()) {
				if (!LWDefs.get().hasDriverId(curStop.stop))
					popKeyin(R.string.lw_key_title, R.string.lw_key_msg, R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
				else {
					doHook();
					LWDefs.get().autoCompleteBranchPickups();
					finish();
				}
			} else
				finishHook();
			break;
		// Action 11 drops at the current stop: the next stop in vstops becomes active, or none
		// after the last stop. If the stop is missing from vstops, indexOf gives -1 and the first
		// stop becomes active.
		case 11: {
			VStop dropStop = curStop;
			int idx = VStop.vstops.indexOf(VStop.curStop);
			if (idx == VStop.vstops.size() - 1)
				VStop.activeStop = null;
			else
				VStop.activeStop = VStop.vstops.elementAt(idx + 1);

			if (M4Flag.isLW())
				LWDefs.get().autoCompleteBranchDeliveries();
			
			// The DVIR form, when required, is opened with request 11 so its result can close the
			// screen.
			VStop.curStop.completeDrop();
			MobilSend.Arrive(curStop.stop);
			MobilSend.Depart(curStop.stop);
			if (M4Flag.isLW() && FormsLW_DVIR.requireDVIR(dropStop, 11)) 
				startActivityForResult(new Intent(ActionList.this, FormsLW_DVIR.class), 11);
			else
				finish();
			break;
		}
		// The contact time that scanning (38) and the Flash statuses wait for, in milliseconds; the
		// customer's wait starts, which enables the wait-time action (68) once its trigger time is up.
		case 69:
			curStop.stop.putExtraData("CustomerContactTime", String.valueOf(date.getTime()));
			startService(new Intent(this, CustomerWaitService.class));
			break;
		// The wait timer runs until the packages are scanned (FlashDefsManager.stopWaitTimers).
		case 68:
			curStop.stop.putExtraData("WaitActionTime", String.valueOf(date.getTime()));
			startService(new Intent(this, TimerService.class));
			break;
		// Scan-related actions remove their NFC queue entry; removeScanAction may in turn complete
		// the status action through a nested doneAction with curAction switched to it.
		case 46:
			removeScanAction(SCANTYPE_STOP);
			break;
		case 16:
			removeScanAction(SCANTYPE_CUSTOMER);
			break;
		case 38:
			removeScanAction(SCANTYPE_ITEM);
			break;
		// Actions 50 and 52 make this the active stop and send Arrive; 52 also marks the status
		// -1.
		case 50:
			VStop.activeStop = curStop;
			curStop.stop.setTime(38, date);
			curAction.setTime(date);
			MobilSend.Arrive(curStop.stop);
			break;
		// Action 51 hooks: the following stop in vstops becomes active, and the hook is completed
		// and Depart sent before the screen closes.
		case 51: {
			int idx = VStop.vstops.indexOf(VStop.curStop);
			VStop.activeStop = VStop.vstops.elementAt(idx + 1);
			VStop.curStop.completeHook();
			MobilSend.Depart(curStop.stop);
			finish();
			break;
		}
		case 52:
			VStop.activeStop = curStop;
			curStop.stop.setStatus(-1);
			curStop.stop.setTime(38, date);
			curAction.setTime(date);
			MobilSend.Arrive(curStop.stop);
			break;
		// Action 53 drops like action 11 without the LW steps and without sending Arrive.
		case 53: {
			int idx = VStop.vstops.indexOf(VStop.curStop);
			if (idx == VStop.vstops.size() - 1)
				VStop.activeStop = null;
			else
				VStop.activeStop = VStop.vstops.elementAt(idx + 1);
			VStop.curStop.completeDrop();
			MobilSend.Depart(curStop.stop);
			finish();
			break;
		}
		// Action 57 completes every ticket of the stop at once; under the profile flag checked
		// first, each ticket of VStop.vstopUnSelected is reported as unassigned beforehand.
		case 57:
			VStop.activeStop = null;
			
			if (M4Flag.isPizzaHut() && VStop.vstopUnSelected != null) {
				M4Stop ustop = VStop.vstopUnSelected.stop;
				M4Stop lstop;
				for (int ii = 0, num = ustop.numTickets; ii < num; ii++) {
					lstop = (ii == 0 ? ustop : ustop.stops.get(ii - 1));
					MobilSend.UnassignedStop(lstop);
				}				
			}
			M4Stop stop;
			// Each ticket gets time 38 and Arrive, then status OK, time 39 and Depart, in that
			// order, before the next ticket.
			for (int ii = 0, num = curStop.stop.numTickets; ii < num; ii++) {
				stop = (ii == 0 ? curStop.stop : curStop.stop.stops.get(ii - 1));
				stop.setTime(38, date);
				MobilSend.Arrive(stop);

				stop.setStatus(M4RetCode.RCT_ICODE_OK);
				stop.setTime(39, date);
				MobilSend.Depart(stop);
			}
			curAction.setTime(date);
			finish();
			break;
		}

		// Every completion flags the route list to be sorted again and redraws this screen.
		RouteList.toSortRouteList = true;
		
		curStop.setPrevNext();
		displayInfo();
		adp.notifyDataSetChanged();
	}

	/**
	 * Reads the row model back from the list adapter at a list position.
	 */
	private synchronized VActionManager getModel(int position) {
		return (((RowAdapter) getListAdapter()).getItem(position));
	}

	/**
	 * Runs an action chosen on the list. Actions with a cmd class open a screen or dialog whose
	 * result, callback or later scan completes them; actions without one are finished here,
	 * directly or through doneAction.
	 */
	private synchronized void doAction(VActionManager act) {
		if (act.cmd != null) {
			switch (act.id) {
			// The status dialog depends on profile: SetStatusFlash when isFXO, JRNSetStatus (after
			// ticket selection for multi-ticket stops) under the profile flag of the second
			// branch, and SetStatusDialog otherwise.
			case 14:
				if (VStop.isFXO())
					new SetStatusFlash(this, VStop.curStop.stop, this.flashStatusCallback);
				else if (M4Flag.isJoerns()) {
					if (VStop.curStop.stop.numTickets > 1)
						SelectListTickets.get(VStop.curStop).popSelectSubTickets(this, getString(R.string.jrn_multitickets_title), JRNSelectTicketCallback);
					else 
						new JRNSetStatus(this, this.JRNStatusCallback, 0);
				}
				else
					new SetStatusDialog(this, VRetCode.StopRetCodeText, statusCallback);
				break;
			// For action 16 one profile insists on a filled form first. Otherwise, outside the
			// profile excluded in the next condition, an OK status leads to a photo (request 17),
			// and every other case goes through checkStopScanID before signing.
			case 16:
				if (M4Flag.isRosenau() && VStop.curStop.stop.form == null) {
					new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.svc_fillout)
						.setPositiveButton(getString(R.string.select_btn_ok), (DialogInterface.OnClickListener) null)
						.show();
				}
				else if (!M4Flag.isJoerns() && VRetCode.isStopOK(VStop.curStop.stop.getStatus())) {
					Intent intent = new Intent(this, TakePicture.class);
					intent.putExtra("reftype", 1);
					startActivityForResult(intent, 17);
				}
				else
					checkStopScanID();
				break;

			// Form action: two profiles have their own form screens; others use the stop's form or
			// form 5 from getForm, and an alert appears when neither exists.
			case 25: {
				if (M4Flag.isLW()) {
					startActivityForResult(new Intent(ActionList.this, FormsLW.class), act.id);
					break;
				}
				if (M4Flag.isKenco()) {
					startActivityForResult(new Intent(ActionList.this, FormsKenco.class), act.id);
					break;
				}
				SelectForm.curForm = getForm();
				if (SelectForm.curForm == null)
					new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.svc_notfound)
						.setNeutralButton(R.string.btn_ok, (DialogInterface.OnClickListener) null)
						.show();
				else {
					// The form is opened with submit and back set false and request code 25, whose
					// result stores the chosen form on the stop.
					Intent intent = new Intent(this, act.cmd);
					intent.putExtra("submit", false);							
					intent.putExtra("back", false);
					startActivityForResult(intent, act.id);
				}
				break;
			}

			// Passes trailerCmd 37 to the trailer screen and uses the action id as request code,
			// so the default result branch completes it.
			case 37: {
				Intent intent = new Intent(this, act.cmd);
				intent.putExtra("trailerCmd", 37);
				startActivityForResult(intent, act.id);
			}
				break;
			// The email action only stores the address and shows it on the row; it does not call
			// doneAction, so its state is unchanged. doEmailReceipt later offers a receipt to this
			// address.
			case 60:
				new EnterEmail(this, new Handler() {
					public void handleMessage(Message msg) {
						String email = String.valueOf(msg.obj);
						VStop.curStop.stop.setEmail(email);
						curAction.setTxt(email);
						adp.notifyDataSetChanged();
					}
				});
				break;
			// Picks the item screen: with under-scanning allowed, always the scan list; otherwise
			// one unscanned item opens its detail directly, several (or an empty list) open the
			// scan list, and with no unscanned list a stop with exactly one item opens that item.
			// isFXO swaps in the flash scan list; e.g. three items with one unscanned opens
			// ItemDetail for that item.
			case 38: {
				ArrayList<M4Item> items = VStop.curStop.stop.getAllItems();
				ArrayList<M4Item> unscannedItems = VStop.curStop.stop.getUnscannedItems();
				Class itemCmd = act.cmd;
				// VItem.ItemCmd records the starting action id (38 here, 47 for rescans) for the
				// item screens.
				VItem.ItemCmd = 38;

				boolean isFXO = VStop.isFXO();
				if (ScanItemList.canUnderScan()) {
					itemCmd = ScanItemList.class;
				} else {
					if (unscannedItems != null) {
						if (unscannedItems.size() == 1) {
							VItem.curItem = unscannedItems.get(0);
							itemCmd = (isFXO ? ScanItemListFlash.class : ItemDetail.class);
						} else
							itemCmd = (isFXO ? ScanItemListFlash.class : ScanItemList.class);
					} else if (items != null && items.size() == 1) {
						VItem.curItem = items.get(0);
						itemCmd = (isFXO ? ScanItemListFlash.class : ItemDetail.class);
					}
				}

				Intent intent = new Intent(this, itemCmd);
				startActivityForResult(intent, act.id);
				break;
			}

			case 15: {
				new CODDialog(this, codCallback);
			}
				break;

			case 41:
				new EnterInfoDialog(this, enterInfoCallback);
				break;

			// Opened with startActivity, so this launch gives no result to onActivityResult.
			case 46: {
				Intent intent = new Intent(this, act.cmd);
				startActivity(intent);
				break;
			}
			// Rescan uses the same selection as scanning but never the flash list, and is also
			// started without a result.
			case 47: {
				ArrayList<M4Item> items = VStop.curStop.stop.getAllItems();
				ArrayList<M4Item> unrescanneditems = VStop.curStop.stop
						.getUnRescannedItems();

				VItem.ItemCmd = 47;
				Class itemCmd = act.cmd;

				if (unrescanneditems != null) {
					if (unrescanneditems.size() == 1) {
						VItem.curItem = unrescanneditems.get(0);
						itemCmd = ItemDetail.class;
					} else
						itemCmd = ScanItemList.class;
				} else if (items != null && items.size() == 1) {
					VItem.curItem = items.get(0);
					itemCmd = ItemDetail.class;
				}

				Intent intent = new Intent(this, itemCmd);
				startActivity(intent);
				break;
			}
			// Other command actions use their id as request code, so the default result branch
			// completes them when data comes back.
			default:
				startActivityForResult(new Intent(this, act.cmd), act.id);
				break;

			}
		} else {
			// Actions without a command class complete here, with special handling for ids 2, 3
			// and 62.
			switch (act.id) {
			case 2:
				// Under the profile flag, pickups hook the trailer before arriving, and other
				// stops arrive their deliveries before completing.
				if (M4Flag.isAmazonLH()) {
					if (VStop.curStop.stop.isPickup())
						doHookArrive();
					else {
						AmazonDefsManager.get().doArriveDeliveries();
						doneAction();
					}
				}
				else
					doneAction();
				break;
			case 3:
				// Under the profile flag departing sets the status OK first; deliveries drop the
				// trailer, isPUP shows the trailer list, and otherwise the trailer ID is asked
				// for, prefilled with data field 34 unless it is a temporary trailer.
				if (M4Flag.isAmazonLH()) {
					VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
					if (VStop.curStop.stop.isDelivery())
						doDepartDrop();
					else if (AmazonDefsManager.isPUP)
						AmazonTrailers.get().show(this,
								AmazonTrailerCallback);
					else {
						if (VStop.curStop.stop.isTempTrailer())
							edit1Value = null;
						else
							edit1Value = VStop.curStop.stop.getStringData(34);
						popKeyinTrailer(R.string.act_swaptrailer,
								R.string.amz_trailer_msg,
								R.string.amz_trailer_id, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					}
				}
				else
					doneAction();
				break;
			// Action 62 does something only under the JSL flag; the popup's callback then
			// completes it.
			case 62:
				if (M4Flag.isJSL())
					JSLDefsPopup.get().popDropOff(this, VStop.curStop.stop,
							enterInfoCallback);
				break;
			default:
				doneAction();
				break;
			}
		}
	}

	/**
	 * Coming back from another screen re-registers this activity and redraws, so state changed
	 * while another screen was in front is shown.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		VStop.curActivity = this;

		curStop.setPrevNext();
		displayInfo();
		if (adp != null)
			adp.notifyDataSetChanged();
	}

	/**
	 * Like redisplay, but also flags the route list for sorting; adp must already exist.
	 */
	private synchronized void refresh() {
		RouteList.toSortRouteList = true;
		curStop.setPrevNext();
		displayInfo();
		adp.notifyDataSetChanged();
	}

	/**
	 * Validates a barcode as stop ID: a parsed, matching ID completes curAction; a mismatch or
	 * unparseable code is spoken and the entry dialog reopens with the code.
	 */
	private synchronized void checkScannedStopID(String rawScancode) {
		_stopScanId = filterScanID(rawScancode);
		if (_stopScanId != null) {
			if (VStop.curStop.stop.isValidStopID(_stopScanId))
				doneAction();
			else {
				String msg = label_stopscanid + " "
						+ getString(R.string.stopscancode_notmatch);
				VSpeech.ringspeak(this, msg);
				doStopScanID(_stopScanId, msg);
				}
		} else {
			// filterScanID yields an ID only under the profile it checks and for codes starting
			// with P, so other scans reach this branch.
			String msg = String.format(getString(R.string.scanon_incorrect), label_stopscanid);
			VSpeech.ringspeak(this, msg);
			doStopScanID(rawScancode, msg);
		}
	}

	/**
	 * Signing entry point: when the stop has an ID in data field 8 and needs a stop-ID scan, the
	 * driver chooses a method; otherwise multi-ticket stops under the flag checked here pick
	 * tickets first, and the rest go straight to signing.
	 */
	private synchronized void checkStopScanID() {
		_stopScanId = VStop.curStop.stop.getStringData(8);

		if (_stopScanId != null && VStop.curStop.stop.requireScanStopID())
			doSignMethod();
		else {
			if (M4Flag.isJoerns() && VStop.curStop.stop.numTickets > 1)
				SelectListTickets.get(VStop.curStop).popSelectSubTickets(this, getString(R.string.jrn_sign_title), JRNSelectTicketCallback);
			else
				sign();
		}
	}

	/**
	 * Returns the stop's own form, or form 5 when the stop has none and the profile or service
	 * flags ask for it; null when neither applies.
	 */
	private synchronized M4Form getForm() {
		M4Form form = VStop.curStop.stop.form;
		int formid = 0;

		if (form == null) {
			if (M4Flag.isRosenau() || M4Flag.showService(1)
					|| M4Flag.showService(2))
				formid = 5;
			if (formid > 0)
				form = M4Form.get(formid);
		}
		return (form);
	}

	/**
	 * Second arrival step. It may show priority notes, then takes one of four branches; each
	 * branch except the first calls doArrive to reach the arrive-macro step, at once or after the
	 * driver confirms an alert.
	 */
	private synchronized void postArrive() {
		// The spoken text replaces the first comma of the name with a space; it is used only in
		// the COD branch.
		String msg = getString(R.string.ack_arrive)
				+ VStop.curStop.stop.getStringData(9).replaceFirst(
						",", " ");

		// Priority-2 stops show their VICNotes extra data, when present, in a dialog that does not
		// hold up the rest of this method.
		if (VStop.curStop.stop.priority == 2) {
			String notes = VStop.curStop.stop.getExtraData("VICNotes", true);
			if (notes != null)
				new AlertDialog.Builder(this)
						.setTitle(R.string.help_priority_vic)
						.setMessage(notes)
						.setIcon(R.drawable.img_redstar)
						.setNeutralButton(R.string.btn_ok,
								(DialogInterface.OnClickListener) null).show();
		}

		// Stop types 2 and 8 that allow adding or changing items, but not load/unload actions, go
		// to item editing; a status below OK becomes IE and action 14 is marked done.
		if ((VStop.curStop.stop.istoptype == 2 || VStop.curStop.stop.istoptype == 8)
				&& (!M4Flag.isOKLoadUnload() && (M4Flag.isOKAddItem() || M4Flag
						.isOKModifyItem()))) {
			// On a re-arrival the status is changed locally (OK for one profile, IE otherwise); a
			// first arrival uses setStatus with IE.
			if (VStop.curStop.stop.getStatus() < M4RetCode.RCT_ICODE_OK) {
				if (reArrive) {
					if (M4Flag.isRosenau())
						VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK,
								true);
					else
						VStop.curStop.stop.setLocalStatus(M4RetCode.RCT_ICODE_IE,
								true);
				} else
					VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_IE);
				VStop.curStop.setActionState(14, 1);
			}
			// This branch does not call doArrive, so nextArriveAction stays at 2 and the arrive
			// macro runs only when doArrive is called again.
			startActivity(new Intent(this, ItemEditList.class));
		} else if (!VStop.isFXO() && M4Flag.requireScanItem(VStop.curStop.stop)) {
			// Item scanning at arrival: one unscanned item opens its detail, several open the scan
			// list, none marks the scan state; the chain then continues without waiting for those
			// screens.
			ArrayList<M4Item> lstUnscannedItems = VStop.curStop.stop
					.getUnscannedItems();
			int count = (lstUnscannedItems != null ? lstUnscannedItems.size()
					: 0);

			if (count == 1) {
				VItem.curItem = lstUnscannedItems.get(0);
				VItem.ItemCmd = 38;
				startActivity(new Intent(this, ItemDetail.class));
			} else if (count > 1)
				startActivity(new Intent(this, ScanItemList.class));
			else
				VStop.curStop.setScanItemState();
			doArrive();
		} else if (M4Flag.isRosenau()) {
			// Order type COD, in any letter case, is announced and shown in an alert, and the
			// chain waits for its OK.
			String cod = VStop.curStop.stop.getOrderType();
			if (cod != null && cod.equalsIgnoreCase("COD")) {
				VSpeech.ringspeak(this, msg);
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_warning_title)
						.setMessage(R.string.rosenau_msg)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNeutralButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (reArrive) {
											VStop.curStop.stop.setLocalStatus(
													M4RetCode.RCT_ICODE_OK, true);
											VStop.curStop
													.setActionState(14, 1);
										}
										doArrive();
									}
								}).show();
			} else if (reArrive) {
				VStop.curStop.stop.setLocalStatus(M4RetCode.RCT_ICODE_OK, true);
				VStop.curStop
						.setActionState(14, 1);
				doArrive();
			} else
				doArrive();
		} else
			doArrive();
	}

	/**
	 * After action 8 on stops that allow item changes, a status below OK becomes IE (locally on a
	 * re-arrival), action 14 is marked done, and the item edit list opens.
	 */
	private synchronized void postBeginLoad() {
		if (M4Flag.isOKAddItem() || M4Flag.isOKModifyItem()) {
			if (VStop.curStop.stop.getStatus() < M4RetCode.RCT_ICODE_OK) {
				if (reArrive)
					VStop.curStop.stop.setLocalStatus(M4RetCode.RCT_ICODE_IE,
							true);
				else
					VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_IE);
				VStop.curStop.setActionState(14, 1);
			}
			startActivity(new Intent(this, ItemEditList.class));
		}
	}

	/**
	 * Extracts the stop ID from a scanned code only under the profile flag checked here and only
	 * for codes starting with 'P', taking the second field split on '|'; e.g. pieces P, 4711, X
	 * give 4711. Every other code returns null.
	 */
	private synchronized String filterScanID(String code) {
		String scanId = null;

		if (M4Flag.isCardinalHealth() && code != null && code.trim().length() > 0) {
			if (code.charAt(0) == 'P') {
				String[] scancodes = M4Util.splitString(code, "|");
				if (scancodes != null && scancodes.length >= 2)
					scanId = scancodes[1];
			}
		}
		return (scanId);
	}

	/**
	 * Turns a raw tag into the code a scan type compares against. Without the profile flag the tag
	 * is used as is; with it, customer tags starting with 'P' give their second field and stop
	 * tags starting with 'C' with exactly three fields give "second-third", e.g. C, 12, 34 gives
	 * 12-34. Empty or null tags give null, as does the item type, which has no case here.
	 */
	private synchronized String filterScan(int type, String code) {
		String scanId = null;

		if (code != null && code.trim().length() > 0) {
			switch (type) {
			case SCANTYPE_CUSTOMER:
				scanId = code;
				if (M4Flag.isCardinalHealth()) {
					if (code.charAt(0) == 'P') {
						String[] scancodes = M4Util.splitString(code, "|");
						if (scancodes != null && scancodes.length >= 2)
							scanId = scancodes[1];
					}
				}
				break;
			case SCANTYPE_STOP:
				scanId = code;
				if (M4Flag.isCardinalHealth()) {
					if (code.charAt(0) == 'C') {
						String[] scancodes = M4Util.splitString(code, "|");
						if (scancodes != null && scancodes.length == 3)
							scanId = scancodes[1] + "-" + scancodes[2];
					}
				}
				break;
			}
		}
		return (scanId);
	}
	
	/**
	 * Asks how the customer will sign. Without NFC the choices are stop-ID entry (0) and signature
	 * (1); with NFC an NFC option is put first, shifting them to 1 and 2.
	 */
	private synchronized void doSignMethod() {
		String[] methods = { getString(R.string.act_sign_id),
				getString(R.string.act_sign_sign) };

		if (hasNFC)
			methods = new String[] {
					getString(R.string.stop_customer1) + " "
							+ getString(R.string.act_nfc),
					getString(R.string.act_sign_id),
					getString(R.string.act_sign_sign) };

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.act_signmethod)
				.setSingleChoiceItems(methods, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								signMethod = which;
								// OK is usable only off the NFC option, because that option
								// completes through a tag read, which dismisses this dialog from
								// doScanCustomer or doAutoScan.
								boolean enabled = !hasNFC
										|| (hasNFC && signMethod > 0);
								dialogOk.setEnabled(enabled);
								if (hasNFC && signMethod == 0)
									Toast.makeText(
											ActionList.this,
											R.string.scanon_nfc_scan_customer,
											Toast.LENGTH_LONG).show();
							}
						})
				.setPositiveButton(R.string.status_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// optionScan is the index of the stop-ID entry option, 1 with NFC
								// and 0 without; any other index goes to signing.
								int optionScan = 0;
								if (hasNFC)
									optionScan = 1;
								if (signMethod == optionScan)
									doStopScanID("", null); // scanId
								else
									sign();
							}
						}).show();

		// The positive button exists only after show(), so it is fetched here; with NFC it starts
		// disabled because item 0, the NFC option, is preselected.
		dialogOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogOk.setEnabled(!hasNFC);
	}

	/**
	 * Starts curAction's command screen with reftype 1 and the action id as request code, so case
	 * 16 of onActivityResult handles it when curAction is action 16.
	 */
	public synchronized void sign() {
		Intent intent = new Intent(ActionList.this, curAction.cmd);
		intent.putExtra("reftype", 1);
		startActivityForResult(intent, curAction.id);
	}

	/**
	 * Dialog for typing or scanning the stop ID. OK stays disabled until the text passes
	 * isValidStopID and then completes curAction; the scan button starts the barcode scanner with
	 * request 46, whose result goes to checkScannedStopID.
	 */
	private synchronized void doStopScanID(String scancode, String errMsg) {
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(label_stopscanid);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		// The single field is numeric; the second field of the shared layout is hidden when
		// present.
		mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		if (lEdit2 != null)
			lEdit2.setVisibility(View.GONE);
		if (mEdit2 != null)
			mEdit2.setVisibility(View.GONE);

		final Button stopcodeKeyin = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.act_scanstopid))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(vkeyin)
				.setMessage(errMsg == null ? null : errMsg)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doneAction();
							}
						})
				.setNeutralButton(R.string.act_scanbarcode,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The scan uses the ZXing scanner intent; when no app handles it,
								// only a toast is shown.
								Intent intent = new Intent(
										"com.google.zxing.client.android.SCAN");
								try {
									startActivityForResult(intent, 46);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(ActionList.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
								}
							}
						}).show()
				.getButton(DialogInterface.BUTTON_POSITIVE);

		// The watcher is added before the prefill so that setText below runs the validation and
		// enables OK for a valid scanned code.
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
				if (s != null) {
					_stopScanId = s.toString();
					stopcodeKeyin.setEnabled(VStop.curStop.stop
							.isValidStopID(_stopScanId));
				}
			}
		});

		// Disabled first; an empty or invalid prefill keeps it that way.
		stopcodeKeyin.setEnabled(false);
		mEdit1.setText(scancode);
	}

	/**
	 * Resets the scan queue and probes NFC; hasNFC then decides whether any scan action is queued.
	 */
	private synchronized void initNFC() {
		scanActions = null;
		nfc = new VNFCTag(this);
		hasNFC = nfc.hasNFC(this);
	}

	/**
	 * Queues a scan action, doing nothing without NFC. Stop scans also rebuild stops as the stop
	 * plus its extra tickets, e.g. numTickets 3 gives the stop, stops[0] and stops[1]; item scans
	 * collect the items that have a scancode.
	 */
	private synchronized void addScanAction(int type, VActionManager action) {
		if (!hasNFC)
			return;

		if (scanActions == null)
			scanActions = new ArrayList<ScanAction>();
		scanActions.add(new ScanAction(type, action));

		M4Stop stop;
		if (type == SCANTYPE_STOP) {
			stop = VStop.curStop.stop;
			stops = new ArrayList<M4Stop>();
			for (int ii = 0, num = stop.numTickets; ii < num; ii++) {
				if (ii > 0)
					stop = VStop.curStop.stop.stops.elementAt(ii - 1);
				stops.add(stop);
			}
		} else if (type == SCANTYPE_ITEM) {
			List<M4Item> allItems = VStop.curStop.stop.getAllItems();
			if (allItems != null) {
				for (M4Item item : allItems) {
					if (item.hasScancode()) {
						if (items == null)
							items = new ArrayList<M4Item>();
						items.add(item);
					}
				}
			}
		}
	}

	/**
	 * Drops the first queued entry of the given type once its work is complete: customer entries
	 * at once, stop entries when every ticket is scanned, item entries when no item is unscanned.
	 */
	private synchronized void removeScanAction(int type) {
		if (scanActions == null)
			return;
		for (ScanAction scanAction : scanActions) {
			if (scanAction.type == type) {
				switch (type) {
				case SCANTYPE_CUSTOMER:
					scanActions.remove(scanAction);
					break;
				case SCANTYPE_STOP:
					if (!hasUnscannedStops())
						scanActions.remove(scanAction);
					break;
				case SCANTYPE_ITEM:
					if (VStop.curStop.stop.getUnscannedItemCount() == 0)
						scanActions.remove(scanAction);
					break;
				}
				// The loop ends right after the first entry of the type, so a removal inside the
				// for-each is never followed by another iteration.
				break;
			}
		}

		// An empty queue means every scan is done: the stop status becomes OK, the status row is
		// completed through a nested doneAction, and NFC handling is switched off for this screen.
		if (scanActions.size() == 0) {
			// all scan actions done: complete the status action
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
			curAction = actStatus;
			doneAction();
			scanActions = null;
			hasNFC = false;
		}
	}

	/**
	 * Reads the tag and forwards it only while scan actions are pending and the current stop has
	 * arrived; the string literal serves as the lock for the inner block.
	 */
	private synchronized void getTag(Intent intent) {
		synchronized ("NFCTag") {
			String tag = nfc.getTag(intent);
			if (scanActions != null && tag != null
					&& VStop.curStop != null && VStop.curStop.hasArrived()) {
				doAutoScan(tag);
			}
		}
	}

	/**
	 * Accepts a tag as the customer's stop ID through filterScanID; a match completes
	 * actScanCustomer and closes the sign-method dialog, anything else is spoken as an error.
	 */
	private synchronized void doScanCustomer(String tag) {
		if (actScanCustomer != null) {
			_stopScanId = filterScanID(tag);
			if (_stopScanId != null) {
				if (VStop.curStop != null && VStop.curStop.stop != null
						&& VStop.curStop.stop.isValidStopID(_stopScanId)) {
					curAction = actScanCustomer;
					doneAction();
					if (dialog != null)
						dialog.dismiss();
					actScanCustomer = null;
				} else {
					String msg = label_stopscanid + " "
							+ getString(R.string.stopscancode_notmatch);
					VSpeech.ringspeak(this, msg);
				}
			} else {
				String msg = String.format(getString(R.string.scanon_incorrect), label_stopscanid);
				VSpeech.ringspeak(this, msg);
			}
		}
	}

	/**
	 * Serves the head of the scan queue only, so while a customer entry is at the head, every tag
	 * is checked as a stop ID until that scan is done.
	 */
	private synchronized void doAutoScan(String tag) {
		
		ScanAction curScanAction = (scanActions == null || scanActions.size() < 1 ? null : scanActions.get(0));
		if (curScanAction == null)
			return;
		
		int scanType = curScanAction.type;
		VActionManager scanAct = curScanAction.action;
		String code = filterScan(scanType, tag);
		if (code != null) {
			String msg;
			switch (scanType) {
			case SCANTYPE_CUSTOMER:
				_stopScanId = code;
				if (VStop.curStop != null && VStop.curStop.stop != null
						&& VStop.curStop.stop.isValidStopID(code)) {
					curAction = scanAct;
					doneAction();
					if (dialog != null)
						dialog.dismiss();
				} else {
					msg = label_stopscanid + " "
							+ getString(R.string.stopscancode_notmatch);
					VSpeech.ringspeak(this, msg);
				}
				break;
			// A matched ticket is marked scanned with "S"; the stop scan action completes only
			// when no ticket in stops is left unscanned, e.g. two of three tickets scanned keeps
			// it pending.
			case SCANTYPE_STOP:
				M4Stop matchStop = findStop(code);
				if (matchStop != null) {
					matchStop.scanned("S");
					if (!hasUnscannedStops()) {
						curAction = scanAct;
						doneAction();
					}
				} else {
					msg = label_stopscancode + " "
							+ getString(R.string.stopscancode_notmatch);
					VSpeech.ringspeak(this, msg);
				}
				break;
			// An item match marks that item; the action completes once the stop has no unscanned
			// items.
			case SCANTYPE_ITEM:
				M4Item matchItem = findItem(code);
				if (matchItem != null) {
					matchItem.setScanned();
					if (VStop.curStop.stop.getUnscannedItemCount() == 0) {
						curAction = scanAct;
						doneAction();
					}
				} else {
					msg = label_itemscancode + " "
							+ getString(R.string.stopscancode_notmatch);
					VSpeech.ringspeak(this, msg);
				}
				break;
			}
		} else {
			// Codes that cannot be parsed are announced with the label for the type that was
			// expected.
			String msg = null;
			switch (scanType) {
			case SCANTYPE_CUSTOMER:
				msg = String.format(getString(R.string.scanon_incorrect),
						getString(R.string.stopscancode_scanid));
				break;
			case SCANTYPE_STOP:
				msg = String.format(getString(R.string.scanon_incorrect),
						label_stopscancode);
				break;
			case SCANTYPE_ITEM:
				msg = String.format(getString(R.string.scanon_incorrect),
						label_itemscancode);
				break;
			}
			if (msg != null)
				VSpeech.ringspeak(this, msg);
		}
	}

	/**
	 * Linear search of the queued tickets for an exact scancode match; null when stops is unset or
	 * nothing matches.
	 */
	private synchronized M4Stop findStop(String scancode) {
		M4Stop matchStop = null;
		if (stops != null)
			for (M4Stop stop : stops) {
				String stopScancode = stop.getScanCode();
				if (stopScancode != null && stopScancode.equals(scancode)) {
					matchStop = stop;
					break;
				}
			}
		return (matchStop);
	}

	/**
	 * Linear search of the collected items for an exact scancode match; null when items is unset
	 * or nothing matches.
	 */
	private synchronized M4Item findItem(String scancode) {
		M4Item matchItem = null;
		if (items != null)
			for (M4Item item : items) {
				String itemScancode = item.getScancode();
				if (itemScancode != null && itemScancode.equals(scancode)) {
					matchItem = item;
					break;
				}
			}
		return (matchItem);
	}

	/**
	 * True when any queued ticket is still unscanned; an unset list counts as fully scanned.
	 */
	private synchronized boolean hasUnscannedStops() {
		boolean hasUnscanned = false;
		if (stops != null) 
			for (M4Stop stop : stops) {
				if (!stop.isScanned()) {
					hasUnscanned = true;
					break;
				}
			}
		return (hasUnscanned);
	}

	/**
	 * Step 0 of the arrival chain: marks the arrive action done, makes this the active stop, sets
	 * status and times, sends Arrive for the stop and each extra ticket, clears departure data,
	 * updates the arrive row for unarrive or redo, and moves on.
	 */
	private synchronized void arrive() {
		
		Date date = new Date();

		curAction.state = 1;

		VStop.activeStop = curStop;
		// A stop that already has an arrival time is being arrived again; later steps then change
		// the status locally.
		if (curStop.stop.tArrive > 0)
			reArrive = true;

		// Type-5 stops are complete on arrival; others are set locally to -1, not completed.
		if (curStop.stop.istoptype == 5)
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
		else
			curStop.stop.setLocalStatus(-1, true); // stop is not completed

		curStop.stop.setTime(38, date);
		curAction.setTime(date);

		// if there is a form for arrive, start form
		String arrMacro = curStop.stop.getArriveMacro();

		// The arrive macro form is opened without a result, so the chain continues at once; the
		// form started in doArriveMacro is the one that pauses it.
		if (arrMacro != null) {
			SelectForm.curForm = M4Form.get(arrMacro);
			startActivity(new Intent(this, Forms.class));
		}

		MobilSend.Arrive(curStop.stop);
		// Extra tickets are stops[0] to stops[numTickets - 2]; numTickets 3 sends Arrive for the
		// stop and two more.
		if (curStop.stop.numTickets > 1)
			for (int ii = 0; ii < curStop.stop.numTickets - 1; ii++) {
				M4Stop lstop = curStop.stop.stops.elementAt(ii);
				MobilSend.Arrive(lstop);
			}
		// Clearing time 39 and tSvc removes departure data left from an earlier visit.
		curStop.stop.setTime(39, "");
		curStop.stop.tSvc = 0;  // reset duration

		curStop.reArrive();

		updUnarriveRedoAction();
		
		doArrive();
	}
	
	/**
	 * Runs arrival step nextArriveAction and advances: 0 arrive, 1 postArrive, 2 arrive macro,
	 * then refresh for every later call. A step that opens a screen halts the chain until its
	 * result calls doArrive.
	 */
	private synchronized void doArrive() {
		
		int step = nextArriveAction++;
		switch (step) {
		case 0:
			arrive();
			break;
		case 1:
			postArrive();
			break;
		case 2:
			doArriveMacro();
			break;
		default:
			refresh();
			break;
		}
	}

	/**
	 * Departure steps: 0 email receipt prompt, 1 depart macro (request 3), 2 trailer change, 3
	 * transit counts, then finishDepart. Each step calls doDepart again directly or from its
	 * dialog's button.
	 */
	private synchronized void doDepart() {
		
		int step = nextDepartAction++;
		switch (step) {
		case 0:
			doEmailReceipt();
			break;
		case 1: // depart macro
			doDepartMacro();
			break;
		case 2: // set or change trailer
			doTruckLoad();
			break;
		case 3: // set pickup or dropoff count
			doTransit();
			break;
		default:
			finishDepart();
			break;
		}
	}
	
	/**
	 * Takes back an arrival: action 2 shows as a required, not-done arrive row again and the
	 * stop's arrival is undone.
	 */
	private synchronized void doUnarrive() {
		
		curAction = curStop.getAction(2);
		curAction.state = 0;
		curAction.shownid = 2;
		curAction.txt = "";
		curAction.required = true;

		VStop.curStop.unArrive();

		refresh();
	}
	
	/**
	 * Restores the arrival: action 2 shows as a done arrive row stamped now, and the stop's redo
	 * logic runs.
	 */
	private synchronized void doRedo() {
		VActionManager actArr = curStop.getAction(2);
		actArr.state = 1;
		actArr.shownid = 2;
		actArr.setTime(new Date());

		VStop.curStop.redo();

		refresh();
	}
	
	/**
	 * Switches what the arrive row (id 2) offers through shownid: 2 arrive, 58 unarrive, 59 redo.
	 * It runs with curAction being the arrive action (from arrive) or the depart action (from
	 * finishDepart).
	 */
	private synchronized void updUnarriveRedoAction() {
		if (M4Flag.isFlash()) {
			if (curAction.id == 2) {
				// Right after arrival, a stop not yet departed offers unarrive when allowed, else
				// redo when FlashDefsManager allows; a row already showing 58 or 59 goes back to
				// 2.
				if (curAction.shownid == 2) {
					if (M4Flag.showUnarrive() && curStop.stop.tDepart == 0) {
						curAction.shownid = 58;
						curAction.state = 0;
						curAction.required = false;
					} else if (FlashDefsManager.isOKRedo(curStop.stop)) {
						curAction.shownid = 59;
						curAction.state = 0;
						curAction.required = false;
					}
				} else {
					curAction.shownid = 2;
				}

			} else if (curAction.id == 3) {
				// After departure under the isFlash flag, the arrive row offers redo when allowed,
				// else shows as a done, required arrive.
				VActionManager actArr = curStop.getAction(2);
				if (FlashDefsManager.isOKRedo(curStop.stop)) {
					actArr.shownid = 59;
					actArr.state = 0;
					actArr.required = false;
				} else {
					actArr.shownid = 2;
					actArr.state = 1;
					actArr.required = true;
				}
			}
		} else if (M4Flag.showUnarrive()) {
			// Without isFlash but with unarrive enabled the same rules apply minus redo, and
			// departure simply shows the arrive row as done.
			if (curAction.id == 2) {
				if (curAction.shownid == 2) {
					if (M4Flag.showUnarrive() && curStop.stop.tDepart == 0) {
						curAction.shownid = 58;
						curAction.state = 0;
						curAction.required = false;
					}
				} else {
					curAction.shownid = 2;
				}
			} else if (curAction.id == 3) {
				VActionManager actArr = curStop.getAction(2);
				actArr.shownid = 2;
				actArr.state = 1;
			}
		}
	}
	
	/**
	 * Copies signer and signature file to the tickets chosen in SelectListTickets; with no
	 * selection nothing is copied.
	 */
	private synchronized void doSetSigner(String signer, String signatureFilePath) {
		List<M4Stop> selectedTickets = SelectListTickets.get(VStop.curStop).getSelectedTickets();
		if (selectedTickets != null)
			M4Stop.setSigners(selectedTickets, signer, signatureFilePath);
	}

	/**
	 * Departure step 0: if the stop has an email, asks whether to send a receipt; yes, no and
	 * cancel all record the answer (cancel counts as no) and go to the next step.
	 */
	private synchronized void doEmailReceipt() {
		String email = VStop.curStop.stop.getEmail();
		if (email != null) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.act_email)
					.setMessage(email)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									VStop.curStop.stop.needEmailReceipt(true);
									doDepart();
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									VStop.curStop.stop.needEmailReceipt(false);
									doDepart();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									VStop.curStop.stop.needEmailReceipt(false);
									doDepart();
								}
							}).show();
		} else
			doDepart();
	}
	
	/**
	 * Arrival step 2: under JSL or the arrive-macro flag, the stop's form 0 is opened with back
	 * disabled and request 2; without such a form the chain goes on at once.
	 */
	private synchronized void doArriveMacro() {

		boolean toNext = true;
		
		if (M4Flag.isJSL() || M4Flag.isOKArriveMacro()) {
			M4Form arrForm = VStop.curStop.stop.getForm(0);
			if (arrForm != null) {
				toNext = false;
				
				// start form
				SelectForm.curForm = arrForm;
				Intent intent = new Intent(this, Forms.class);
				intent.putExtra("back", false);
				startActivityForResult(intent, 2);
			}
		}
		if (toNext)
			doArrive();
	}
	
	/**
	 * Departure step 1 works the same way with the stop's form 1 and request 3.
	 */
	private synchronized void doDepartMacro() {

		boolean toNext = true;
		
		if (M4Flag.isJSL() || M4Flag.isOKDepartMacro()) {
			M4Form depForm = VStop.curStop.stop.getForm(1);
			if (depForm != null) {
				toNext = false;
				
				// start form
				SelectForm.curForm = depForm;
				Intent intent = new Intent(this, Forms.class);
				intent.putExtra("back", false);
				startActivityForResult(intent, 3);
			}
		}
		if (toNext)
			doDepart();
	}
	
	/**
	 * Departure step 2: on TL profiles with a hooked trailer, asks whether to keep it, enter a new
	 * one or take the stop's trailer (data field 34). The dialog cannot be cancelled, so the chain
	 * continues only through OK.
	 */
	private synchronized void doTruckLoad() {
		
		boolean toNext = true;
		
		if (M4Profile.isTL() && VHookDrop.curHookDrop != null) {

			toNext = false;
			newTrailer = null;
			
			// trailer that current driver is hooked
			final String hookedTrailer = VHookDrop.curHookDrop.trailer;

			// popup change trailer screen
			View vkeyin = getLayoutInflater().inflate(R.layout.changetrailer, null);
			TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
			lEdit1
					.setText(getString(R.string.trailer_hooked) + " " + hookedTrailer);
			final TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
			final TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
			
			TextView loptions = (TextView) vkeyin.findViewById(R.id.loption);
			final RadioGroup options = (RadioGroup) vkeyin.findViewById(R.id.radioGroup1);
			final RadioButton opt2 = (RadioButton) vkeyin.findViewById(R.id.radio2);

			// OK starts disabled; the radio listener and the text watcher decide when it becomes
			// usable.
			final Button btnTrailer = new AlertDialog.Builder(this)
					.setTitle(R.string.trailercmd_change)
					.setView(vkeyin)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// radio1 keeps the hooked trailer; any other choice switches
									// to newTrailer, which for radio2 is the stop's trailer and
									// for radio0 the typed text.
									int option = options.getCheckedRadioButtonId();

									if (option == R.id.radio1) {
										doDepart();
									} else {
										String msg;
										VHookDrop hd = VHookDrop.curHookDrop;
										if (option == R.id.radio2)
											newTrailer = VStop.curStop.stop.getStringData(34);

										msg = String.format(
												getString(R.string.trailer_reqswitch), hookedTrailer, newTrailer);

										// For a temporary trailer the drop and switch message come
										// before the next departure step; otherwise the departure
										// step runs first and the switch is recorded after it.
										if (hd.isTempTrailer()) {
											hd.completeDrop(newTrailer);
											MobilSend.AddSwitchTrailer(hd, "L");
											doDepart();
										} else {
											doDepart();
											hd.completeDrop(newTrailer);
											MobilSend
													.AddSwitchTrailer(hd, "L");
										}

										Toast.makeText(ActionList.this, msg, Toast.LENGTH_LONG).show();
									}
								}
							}).setCancelable(false).show()
					.getButton(DialogInterface.BUTTON_POSITIVE);

			btnTrailer.setEnabled(false);

			mEdit2.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// A typed trailer is valid when non-empty, different from the hooked one and
					// free of "TMP" or "tmp"; e.g. "TMP12" or the hooked ID keep OK disabled.
					newTrailer = s.toString();
					if (newTrailer != null
							&& newTrailer.length() > 0
							&& !newTrailer.equals(hookedTrailer)
							&& newTrailer.indexOf("TMP") < 0
							&& newTrailer.indexOf("tmp") < 0)
						btnTrailer.setEnabled(true);
					else
						btnTrailer.setEnabled(false);
				}
			});

			// With a temporary trailer, only entering a new trailer is possible: radio0 is preset
			// and the option list hidden.
			if (VHookDrop.curHookDrop.isTempTrailer()) {
				options.check(R.id.radio0);

				loptions.setVisibility(View.GONE);
				options.setVisibility(View.GONE);
			} else {
				options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.radio0) {
							lEdit2.setVisibility(View.VISIBLE);
							mEdit2.setVisibility(View.VISIBLE);
							btnTrailer.setEnabled(false);
						} else {
							// clearCheck reports -1 here, which keeps OK disabled until a choice
							// is made.
							btnTrailer.setEnabled(checkedId >= 0);
							lEdit2.setVisibility(View.GONE);
							mEdit2.setVisibility(View.GONE);
						}
					}

				});

				options.clearCheck();
				// Stop types 2 and 8 do not offer the stop's-trailer option.
				if (VStop.curStop.stop.istoptype == 2 || VStop.curStop.stop.istoptype == 8)
					opt2.setVisibility(View.GONE);
			}
		}
		
		if (toNext)
			doDepart();
	}
	
	/**
	 * Departure step 3: on transit profiles, asks for pickup and drop-off counts in a dialog that
	 * cannot be cancelled.
	 */
	private synchronized void doTransit() {
		
		boolean toNext = true;
		
		if (M4Profile.isTransit()) {
			
			toNext = false;
			
			// set pickup or dropoff count
			
			View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
			// Picks
			TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
			lEdit1.setText(R.string.tsc_pickup);
			EditText mEdit1 = (EditText) vkeyin.findViewById(R.id.edit1);
			mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEdit1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					pickCount = s.toString();
					// OK follows the field edited last: a valid pickup count enables it even if
					// the drop-off text is invalid, and the other way round.
					dialogOk.setEnabled(isValidCount(pickCount));
				}
			});
	
			//Drops
			TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
			TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
			lEdit2.setText(R.string.tsc_dropoff);
			mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEdit2.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					dropCount = s.toString();
					dialogOk.setEnabled(isValidCount(dropCount));
				}
			});
	
			dialogOk = new AlertDialog.Builder(this)
				.setTitle(VStop.curStop.stop.getStringData(9))
				.setView(vkeyin)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (pickCount == null)
								pickCount = "0";
							if (dropCount == null)
								dropCount = "0";
							// Stored as the signer text, e.g. 3 pickups and an untouched drop-off
							// field give "P:3,D:0".
							String count = "P:" + pickCount + ",D:" + dropCount;
							VStop.curStop.stop.setSigner(count, null);
							doDepart();
						}
					}).show().getButton(DialogInterface.BUTTON_POSITIVE);
			dialogOk.setEnabled(false);
		}
		
		if (toNext)
			doDepart();
	}
	
	/**
	 * Priority-2 stops open PlayVideo with a fixed file path, and other stops move to the next
	 * departure step.
	 */
	private synchronized void playVideo() {
		if (VStop.curStop.stop.priority == 2) {
			final File file = new File("//mnt/sdcard/download/",
					"VIDEO0036.3gp");
			final Uri myUri = Uri.fromFile(file);

			try {
				Intent intent = new Intent(this, PlayVideo.class);
				intent.putExtra("video", myUri);
				intent.putExtra("title", "Contoso Customer Services");
				intent.putExtra("icon", R.drawable.img_redstar);
				startActivity(intent);
			} catch (Exception ex) {
			}

		} else
			doDepart();
	}

	/**
	 * Speaks the departure notice on a separate thread; the finally block advances the departure
	 * chain even when speaking fails.
	 */
	private synchronized void ackDepart() {
		final Thread speech = new Thread(new Runnable() {
			public void run() {
				try {
					String msg = getString(R.string.ack_depart)
							+ VStop.curStop.stop.getStringData(9)
									.replaceFirst(",", " ");
					VSpeech.ringspeak(VStop.curRouteList, msg);

				} catch (Throwable t) {
				} finally {
					doDepart();
				}
			}
		});
		speech.start();
	}
	
	/**
	 * Last departure step: clears the active stop, stamps time 39 and the action time, completes
	 * type-9 stops, sends Depart for the stop and each extra ticket, updates the arrive row and
	 * closes the screen.
	 */
	private synchronized void finishDepart() {
		
		VStop.activeStop = null;
		Date date = new Date();
			
		curStop.stop.setTime(39, date);
		curAction.setTime(date);

		if (curStop.stop.istoptype == 9)
			VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);

		MobilSend.Depart(curStop.stop);
		if (curStop.stop.numTickets > 1)
			for (int ii = 0; ii < curStop.stop.numTickets - 1; ii++) {
				M4Stop lstop = curStop.stop.stops.elementAt(ii);
				MobilSend.Depart(lstop);
			}
		
		updUnarriveRedoAction();
		refresh();
		finish();
	}
	
	/**
	 * Swaps the stop's current trailer (data field 34) for the given one as a temporary trailer
	 * when a hook-drop record exists, and completes curAction either way.
	 */
	public synchronized void doChangeTemp(String newTrailer) {
		VHookDrop hd = VHookDrop.get(curStop.stop.getStringData(34));
		String[] trailerData = {newTrailer, "53", "", ""};
		if (hd != null)
			hd.swapTempTrailer(trailerData, false);
		doneAction();
	}
	
	/**
	 * Completes a hook: the next stop in vstops becomes active, and Arrive and Depart are both
	 * sent for this stop.
	 */
	private synchronized void doHook() {
		
		curAction.state = 1;
		
		int idx = VStop.vstops.indexOf(VStop.curStop);
		VStop.activeStop = VStop.vstops.elementAt(idx + 1);
		VStop.curStop.completeHook();
		MobilSend.Arrive(curStop.stop);
		MobilSend.Depart(curStop.stop);
	}
	
	private synchronized void finishHook() {
		doHook();
		finish();
	}
	
	/**
	 * Completes the drop stop recorded in the trailer's hook-drop entry (idxDrop) and sends Arrive
	 * and Depart for it; without an entry nothing happens.
	 */
	private synchronized void doDrop() {
		String trailer = curStop.stop.getStringData(34);
		VHookDrop hd = VHookDrop.get(trailer);
		if (hd != null) {
			VStop dropStop = VStop.vstops.get(hd.idxDrop);
			if (dropStop != null) {
				dropStop.completeDrop();
				MobilSend.Arrive(dropStop.stop);
				MobilSend.Depart(dropStop.stop);
			}
		}
	}
	
	/**
	 * Arrival at a pickup under the profile flag: unless isPUP, the trailer's hook stop (idxHook)
	 * is completed first; after curAction is done the pickups are arrived, again only unless
	 * isPUP.
	 */
	private synchronized void doHookArrive() {
		if (!AmazonDefsManager.isPUP) {
			VHookDrop hd = VHookDrop.get(VStop.curStop.stop.getStringData(34));
			if (hd != null) {
				VStop hookStop = VStop.vstops.get(hd.idxHook);
				if (hookStop != null) {
					hookStop.completeHook();
					MobilSend.Arrive(hookStop.stop);
					MobilSend.Depart(hookStop.stop);
				}
			}
		}
		doneAction();
		if (!AmazonDefsManager.isPUP)
			AmazonDefsManager.get().doArrivePickups();
	}
	
	/**
	 * Departure from a delivery: deliveries depart, curAction completes, then the drop stop is
	 * completed unless isPUP.
	 */
	private synchronized void doDepartDrop() {
		AmazonDefsManager.get().doDepartDeliveries();
		doneAction();
		if (!AmazonDefsManager.isPUP)
			doDrop();
	}
	
	/**
	 * Lists the items JRNRetCodeManager reports in three groups (need scan, need quantity, need
	 * status note), with labels from VLabel or string defaults. The tickets owning those items
	 * become the ticket selection, and OK opens the item edit list; no dialog appears when every
	 * list is null.
	 */
	private synchronized void popJRNItemErrors() {
		
		String lTicket = VLabel.getLabel("stop", "ticket");
		if (lTicket == null)
			lTicket = getString(R.string.stop_ticket);
		String lItem = VLabel.getLabel("item", "item");
		if (lItem == null)
			lItem = getString(R.string.item_viewitem);
		String lQty = VLabel.getLabel("item", "qtydel");
		if (lQty == null)
			lQty = getString(R.string.item_qty);
		String lStatusNote = VLabel.getLabel("item", "statusnote");
		if (lStatusNote == null)
			lStatusNote = getString(R.string.item_statusnote);
		
		String title = String.format(getString(R.string.scan_erritems_title), lItem);
		StringBuffer sb = null;
		List<M4Stop> errStops = null;
		
		List<M4Item> errItemsNeedScan = JRNRetCodeManager.getErrItemsNeedScan();
		if (errItemsNeedScan != null) {
			sb = new StringBuffer(getString(R.string.scan_scanrequired) + ":\n");
			for (M4Item errItem : errItemsNeedScan) {
				sb.append("\t" + String.format(getString(R.string.scan_erritems_itm), lTicket, errItem.stop.ticket, lItem, 
						errItem.getStringData(2)) + "\n");
				if (errStops == null)
					errStops = new ArrayList<M4Stop>();
				// indexOf keeps each ticket once even when several of its items are listed.
				if (errStops.indexOf(errItem.stop) < 0)
					errStops.add(errItem.stop);
			}
		}
		
		List<M4Item> errItemsNeedQty = JRNRetCodeManager.getErrItemsNeedQty();
		if (errItemsNeedQty != null) {
			if (sb == null)
				sb = new StringBuffer();
			sb.append(String.format(getString(R.string.scan_erritems_qty), lQty) + "\n");
			for (M4Item errItem : errItemsNeedQty) {
				sb.append("\t" + String.format(getString(R.string.scan_erritems_itm), lTicket, errItem.stop.ticket, lItem, 
						errItem.getStringData(2)) + "\n");
				if (errStops == null)
					errStops = new ArrayList<M4Stop>();
				if (errStops.indexOf(errItem.stop) < 0)
					errStops.add(errItem.stop);
			}
		}
		
		List<M4Item> errItemsNeedNote = JRNRetCodeManager.getErrItemsNeedNote();
		if (errItemsNeedNote != null) {
			if (sb == null)
				sb = new StringBuffer();
			sb.append(String.format(getString(R.string.scan_erritems_statusnote), lStatusNote) + "\n");
			for (M4Item errItem : errItemsNeedNote) {
				sb.append("\t" + String.format(getString(R.string.scan_erritems_itm), lTicket, errItem.stop.ticket, lItem, 
						errItem.getStringData(2)) + "\n");
				if (errStops == null)
					errStops = new ArrayList<M4Stop>();
				if (errStops.indexOf(errItem.stop) < 0)
					errStops.add(errItem.stop);
			}
		}

		if (sb != null) {
			if (errStops != null)
				SelectListTickets.get(VStop.curStop).setSelectedTickets(errStops);
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(sb.toString())
				.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ActionList.this, ItemEditList.class));
					}
				})
				.show();
		}
	}
	
	/**
	 * Lists the tickets that still need a signature; the dialog only informs and does not start
	 * signing.
	 */
	private synchronized void popJRNSignatureErrors() {
		
		String lTicket = VLabel.getLabel("stop", "ticket");
		if (lTicket == null)
			lTicket = getString(R.string.stop_ticket);
		
		StringBuffer sb = null;
		List<M4Stop> errStopsNeedSignature = JRNRetCodeManager.getErrStopsNeedSignature();
		if (errStopsNeedSignature != null) {
			sb = new StringBuffer(getString(R.string.jrn_err_signature_msg) + "\n");
			for (M4Stop lstop : errStopsNeedSignature)
				sb.append("\t" + lTicket + " " + lstop.ticket + "\n");
		}

		if (sb != null) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.jrn_err_signature_title)
				.setMessage(sb.toString())
				.setNeutralButton(R.string.btn_ok, null)
				.show();
		}
	}

	/**
	 * Shows the geofence rule's result, msg being a string resource from ArriveRule. Under the
	 * first profile the screen closes after OK; under the second the message is also spoken, yes
	 * arrives anyway and no does nothing.
	 */
	private synchronized void popArriveAlert(int msg) {

		if (M4Flag.isMacy())
			new AlertDialog.Builder(this)
					.setTitle(R.string.arrive_exception)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(msg)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		else if (M4Flag.isBarrickGold()) {
			VSpeech.ringspeak(this, getString(R.string.arrive_alert_far_msg));
			new AlertDialog.Builder(this)
					.setTitle(R.string.arrive_alert_far_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.arrive_alert_far_msg)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									doAction(curAction);
								}
							}
					)
					.setNegativeButton(R.string.btn_no, null)
					.show();
		}
	}
	
	/**
	 * True only for text that parses as an int of 0 or more; e.g. "5" passes, while "", "-3",
	 * "abc" and " 5" fail, the last because parseInt does not trim.
	 */
	private synchronized boolean isValidCount(String sCount) {
		boolean valid = false;
		int count;

		if (sCount != null && sCount.trim().length() > 0) {
			count = 0;
			try {
				count = Integer.parseInt(sCount);
			} catch (Exception ex) {
				count = -1;
			}
			if (count >= 0)
				valid = true;
		}

		return (valid);
	}
	
	/**
	 * Driver-ID and odometer prompt for the hook. The spoken prompt plays only while no ID is
	 * saved; later prompts show the saved values. The dialog cannot be cancelled and OK always
	 * goes to checkKeyin.
	 */
	private synchronized void popKeyin(int title, int msg, int edit1_label, int inputMask) {
		
		if (edit1Value == null)
			VSpeech.ringspeak(this, getString(msg));
		
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
		// Edit1
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(edit1_label);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(inputMask);
		if (edit1Value != null)
			mEdit1.setText(edit1Value);

		mEdit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				edit1Value = s.toString();
			}
		});

		// Edit2
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (edit2Value != null)
			mEdit2.setText(edit2Value);

		lEdit2.setText(R.string.lw_odometer);
		mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);

		mEdit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				edit2Value = s.toString();
			}
		});

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(vkeyin)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								checkKeyin();
							}
						}).show();
	}

	/**
	 * Trailer prompt for departures under the profile flag: OK swaps in the typed trailer for
	 * pickup stops when text was entered; the scan button starts the barcode scanner with request
	 * 57, whose result onActivityResult applies.
	 */
	private synchronized void popKeyinTrailer(int title, int msg, int edit1_label, int inputMask) {
		
		if (edit1Value == null)
			VSpeech.ringspeak(this, getString(msg));
		
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
		// Edit1
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(edit1_label);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(inputMask);
		if (edit1Value != null)
			mEdit1.setText(edit1Value);

		mEdit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				edit1Value = s.toString();
			}
		});

		// Edit2
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);

		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(vkeyin)
		.setCancelable(false)
		.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (edit1Value != null && M4Flag.isAmazonLH() && VStop.curStop.stop.isPickup())
							doChangeTemp(edit1Value);
					}
				})
		.setNegativeButton(R.string.act_scan,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								"com.google.zxing.client.android.SCAN");
						try {
							startActivityForResult(intent, 57);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ActionList.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
						}
					}
				})
		.show();
	}
	
	/**
	 * Validates the prompt. Newlines are removed from the driver ID, which must be non-empty and
	 * pass LWDefs; the odometer must pass LWDefs or have failed once before. An invalid driver ID
	 * is reported ahead of a bad odometer.
	 */
	private synchronized void checkKeyin() {

		if (edit1Value != null)
			edit1Value = edit1Value.replaceAll("\n", "");
		boolean isValid = edit1Value != null && edit1Value.length() > 0
				&& LWDefs.get().isValidDriverId(edit1Value);
		// validMileage lets the second OK through: a first bad odometer shows an error and sets
		// it, and the next check accepts whatever mileage is entered.
		boolean isValid2 = (validMileage || LWDefs.get().isValidMileage(edit2Value));

		if (isValid && isValid2) {
			validMileage = false;
			LWDefs.get().setMileage(edit2Value);
			if (LWDefs.get().hasDriverName())
				popConfirmKeyin();
			else
				processLWHook();
		} else {
			String title = null;
			String voiceMsg = null;
			String msg = null;
			StringBuffer sb = new StringBuffer();

			if (!isValid) {
				title = getString(R.string.lw_err_invalid_driverid);
				voiceMsg = getString(R.string.lw_err_invalid_driverid);
				msg = edit1Value; 
			}
			else if (!isValid2) {
				title = getString(R.string.lw_invalid_odometer);
				voiceMsg = getString(R.string.lw_invalid_odometer);
				msg = null;
				validMileage = true;
			}

			popErrorKeyin(title, voiceMsg, msg);
		}
	}
	
	/**
	 * Speaks and shows the error, then reopens the key-in prompt with the typed values kept.
	 */
	private synchronized void popErrorKeyin(String title, String voice, String values) {
		VSpeech.ringspeak(this, voice);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(values)
				.setCancelable(false)
				.setPositiveButton(R.string.status_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								popKeyin(R.string.lw_key_title, R.string.lw_key_msg, R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
							}
						})
				.show();
	}
	
	/**
	 * Asks the driver to confirm the name found for the entered ID; no returns to the prompt.
	 */
	private synchronized void popConfirmKeyin() {
		VSpeech.ringspeak(this, getString(R.string.lw_confirm_title));

		String driverName = LWDefs.get().getNameById(edit1Value);
		new AlertDialog.Builder(this)
				.setTitle(R.string.lw_confirm_title).setMessage(driverName)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						processLWHook();
					}
				}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						popKeyin(R.string.lw_key_title, R.string.lw_key_msg, R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
					}
				}).show();
	}

	/**
	 * Does the hook and stores driver ID and mileage; curHook keeps the hooked stop for the DVIR
	 * check, whose form returns with request 11 and closes the screen.
	 */
	private synchronized void processLWHook() {
		VStop curHook = VStop.curStop;
		doHook();
		LWDefs.get().autoCompleteBranchPickups();
		LWDefs.get().setDriverId(VStop.curStop.stop, edit1Value);
		LWDefs.get().setMileage(edit2Value);

		if (FormsLW_DVIR.requireDVIR(curHook, 10))
			startActivityForResult(
					new Intent(this, FormsLW_DVIR.class), 11);
		else
			finish();
	}

	/**
	 * Shows the stop's serial number, order type, signer and every extra-data pair in a dialog;
	 * missing values print as empty.
	 */
	@SuppressWarnings("unused")
	private synchronized void dbgExtraData() {
		M4Stop stop = VStop.curStop.stop;		
		if (stop == null)
			return;

		StringBuffer sb = new StringBuffer(stop.serialno + " " + stop.getOrderType() + "\n");
		String signer = stop.getSigner();
		sb.append("Signer=" + signer + "\n");
		
		sb.append("Extra Data -----\n");
		if (stop.stopExtraData != null) {
			Map<String, String> extraData = stop.stopExtraData.data;
			if (extraData != null) {
				Set<String> keys = extraData.keySet();
				String name;
				String data;
				for (Iterator<String> i = keys.iterator(); i.hasNext();) {
					name = i.next();
					data = extraData.get(name);
					if (data == null)
						data = "";
					sb.append(String.format("%s=%s\n", name, data));
				}
			}
		}

		if (sb.length() > 0) {
			new AlertDialog.Builder(this)
				.setTitle("Stop Data")
				.setMessage(sb.toString())
				.show();
		}
	}

	/**
	 * Binds each action to a row with a text and a button; only a long press on the button runs
	 * the action.
	 */
	class RowAdapter extends ArrayAdapter<VActionManager> {

		RowAdapter(ArrayList<VActionManager> models) {
			super(ActionList.this, R.layout.action_row, models);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			RowHolder tag;

			if (convertView == null) {
				rowView = getLayoutInflater().inflate(R.layout.action_row,
						parent, false);
				tag = new RowHolder(rowView);
				rowView.setTag(tag);
				// The row position is kept in the button's tag and rewritten for recycled rows, so
				// the listener made for the first position reads the current one.
				tag.mBtn.setTag(Integer.valueOf(position));
				tag.mBtn.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						int position = (Integer) v.getTag();
						final VActionManager act = getModel(position);
						// Invalid actions only get an alert; valid ones become curAction and are
						// recorded in VActionManager.CurActId before anything runs.
						if (curStop.isValidAction(act)) {
							curAction = act;
							VActionManager.CurActId = curAction.id;

							// Actions 52 and 11 warn first when there are unfinished stops, except
							// under two profile flags; the message depends on whether this is a
							// type-4 stop and on the transit profile.
							if (!M4Flag.isAmazonLH() && !M4Flag.isLW() && (act.id == 52 || act.id == 11) && curStop.hasUnfinishedStops()) {

								String s;
								if (curStop.stop.istoptype == 4)
									s = (M4Profile.isTransit() ? getString(R.string.stop_droptrailer_msg_tsc) : getString(R.string.stop_droptrailer_msg));
								else
									s = getString(R.string.stop_finish_msg);

								new AlertDialog.Builder(ActionList.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.stop_unfinished_title)
									.setMessage(s)
									.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											doAction(act);
										}
									})
									.setNegativeButton(R.string.btn_cancel, null)										
									.show();
							} else if (act.id == 2) {
								// The arrive row runs whatever shownid says: arrive (after an
								// optional geofence check under two profiles), unarrive or redo.
								switch (act.shownid) {
								case 2:
									int msg = 0;

									if (M4Flag.alertGeoFence() && (M4Flag.isMacy() || M4Flag.isBarrickGold()))
										msg = new ArriveRule().check(curStop);
									if (msg == 0)
										doAction(act);
									else
										popArriveAlert(msg);
									break;
								case 58:
									doUnarrive();
									break;
								case 59:
									doRedo();
									break;
								}
							}
							else if (act.id == 3) {
								// Under the flag checked here, departure is held back while items
								// or signatures are outstanding, after clearing the ticket
								// selection so the error dialogs can set it.
								if (M4Flag.isJoerns()) {
									SelectListTickets.get(curStop).setSelectedTickets(null);
									if (JRNRetCodeManager.hasItemNotDone(curStop))
										popJRNItemErrors();
									else if (JRNRetCodeManager.hasSignatureNotDone(curStop))
										popJRNSignatureErrors();
									else
										doAction(act);
								}
								else
									doAction(act);
							}
							else
								doAction(act);
						} else {
							new AlertDialog.Builder(ActionList.this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.stop_invalid_action)
									.setNeutralButton(R.string.btn_ok, null)
									.show();
						}
			            // Returning true consumes the long press.
			            return(true);
					}
				});
			} else {
				tag = (RowHolder) rowView.getTag();
				tag.mBtn.setTag(Integer.valueOf(position));
			}

			// Rows are refreshed from the model on every bind: text, name, enabled flag and icon.
			VActionManager act = getModel(position);
			tag.mText.setText(act.getTxt(ActionList.this, act.id, curStop));
			tag.mBtn.setText(act.getName(ActionList.this, act.id));
			tag.mBtn.setEnabled(act.enabled());
			tag.mBtn.setBackgroundResource(act.getIcon());

			return (rowView);
		}
	}

	/**
	 * Caches the row's text and button so rebinding skips the view lookups.
	 */
	final class RowHolder {
		TextView mText;
		Button mBtn;

		RowHolder(View base) {
			mText = (TextView) base.findViewById(R.id.TextView01);
			mBtn = (Button) base.findViewById(R.id.Button01);
		}
	}
	
}
