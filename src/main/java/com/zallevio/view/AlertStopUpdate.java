/*
 * Shows a non-cancelable dialog listing the stops touched by a server update and handles the
 * driver's acknowledgement. The constructor picks a title from updateoption, waits for the ring
 * tone, may speak the title and calls build. build's worker thread filters the stops into a
 * RowAdapter and then posts to handler, which shows the dialog on the thread that created it and
 * falls back to VStop.curActivity. The OK button stops the ring and acknowledges the stops. It may
 * close the activity working on an affected stop through checkToCancelAction, and on some devices
 * it relaunches the current activity.
 */
package com.zallevio.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.activities.ActionList;
import com.zallevio.activities.CssScanStopList;
import com.zallevio.activities.ItemDetail;
import com.zallevio.activities.ItemDetailFlash;
import com.zallevio.activities.ItemEdit;
import com.zallevio.activities.ItemEditList;
import com.zallevio.activities.MainActivity;
import com.zallevio.activities.MultiTicketsActivity;
import com.zallevio.activities.OmniScanList;
import com.zallevio.activities.OmniScanOff;
import com.zallevio.activities.OmniScanRefusedItems;
import com.zallevio.activities.RouteList;
import com.zallevio.activities.ScanAddItemList;
import com.zallevio.activities.ScanItemList;
import com.zallevio.activities.ScanItemListFlash;
import com.zallevio.activities.StopDetail;
import com.zallevio.comm.MobilSend;
import com.zallevio.managers.VActionManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.RingTone;
import com.zallevio.utils.VSpeech;

import java.util.ArrayList;
import java.util.Vector;

public class AlertStopUpdate {
	//-------------------------------------------------------------------
	public static boolean inPopup = false;
	public final Context ctx;
	private Vector<M4Stop> lstStops = null;
	/**
	 * Selects title and behaviour: 0 new stop, 1 ETA update, 3 cancel, 4 uncomplete, 5 sequence
	 * change; any other value leaves title at 0.
	 */
	private int updateoption = -1;
	/**
	 * Set to false for options 3 and 4, which hides the ETA line in each row.
	 */
	private boolean showETA = true;
	private View v;
	private int title;
	private RingTone ring;
	private Thread bgProcess;
	private ListView lst;

	//-------------------------------------------------------------------
	public AlertStopUpdate(Context ctx, int updateoption,
		Vector<M4Stop> lstStops) {
		this.ctx = ctx;
		this.updateoption = updateoption;
		this.lstStops = lstStops;
		// Static flag shared by all instances; it is cleared when OK is pressed or when both
		// display attempts fail.
		inPopup = true;
		v = ((Activity) ctx).getLayoutInflater().inflate(R.layout.updatestop,
			null);
		lst = (ListView) v.findViewById(android.R.id.list);
		// With a null list, no title, worker thread or dialog is set up.
		if (lstStops != null) {
			title = 0;
			switch (updateoption) {
			case 0:
				title = R.string.stop_newstop_title;
				break;
			case 1:
				title = R.string.stop_update_eta_title;
				break;
			case 3:
				title = R.string.stop_cancel_title;
				showETA = false;
				break;

			case 4:
				title = R.string.stop_uncomplete_title;
				showETA = false;
				break;
			case 5:
				title = R.string.stop_seqchange_title;
				break;
			}

			try {
				// Wait until the ring tone has finished
				ring = new RingTone((Activity) ctx);
				while (ring.isPlaying()) {
				}
			} catch (Exception e) {}
			// The title is spoken only while RouteList.inDirection is true.
			if (RouteList.inDirection)
				VSpeech.speak(ctx, ctx.getString(title));
			build();
		}
	}

	//-------------------------------------------------------------------
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// This Handler is a field initializer, so it exists before the constructor body calls
		// build. Its no-argument constructor binds it to the creating thread's looper, so
		// instances must be built on a thread that has one, such as the UI thread.
		public synchronized void handleMessage(Message msg) {
			// The worker posts as its last step, so it has finished by the time this runs and its
			// reference can be dropped.
			bgProcess = null;
			try {
				displayPopup(ctx);
			} catch (Exception e) {
				try {
					// displayPopup rethrows its failure, which lets this second attempt use the
					// activity held in VStop.curActivity.
					displayPopup(VStop.curActivity);
				} catch (Exception e2) {
					// When both attempts fail, no dialog will ever show, so the flag and ring are
					// reset here instead of in the OK handler.
					inPopup = false;
					if (ring != null)
						ring.stop();
				}
			}
		}
	};

	//-------------------------------------------------------------------
	private synchronized M4Stop getModel(int row) {
		// Reads the row from the adapter that build sets, so it only works after setAdapter has
		// run.
		return ((RowAdapter) lst.getAdapter()).getItem(row);
	}

	//-------------------------------------------------------------------
	private synchronized boolean checkToCancelAction() {
		boolean cancelAction = false;
		try {
			// Check if there is an open action inside
			if (lstStops != null) {
				// Only an ActionList is handled here: if its current stop is in the update list
				// (indexOf, so matched by equals), CurActId becomes 3 and the activity finishes.
				if (VStop.curActivity instanceof ActionList) {
					M4Stop actStop = ((ActionList) VStop.curActivity)
						.getCurProcessStop();
					if (actStop != null) {
						int pos = lstStops.indexOf(actStop);
						if (pos >= 0) {
							VActionManager.CurActId = 3;
							VStop.curActivity.finish();
							cancelAction = true;
						}
					}
				}
			}

			// SeqChange stop deleted
			if (lstStops != null
				&& updateoption == 5) {

				// The deleted serial numbers are stored profile text, and each check below is a
				// substring test of the stop's serialno against it.
				String deletedlist = M4Profile.getData("DELETEDSNOSLIST");
				if (VStop.curActivity instanceof StopDetail) {
					M4Stop stop = ((StopDetail) VStop.curActivity)
						.getCurProcessStop();
					if (stop != null
						&& deletedlist != null
						&& deletedlist.contains(stop.serialno)) {

						// Finishing this screen and then starting RouteList with CLEAR_TOP returns
						// to the route list instead of staying on a stop that was deleted.
						VStop.curActivity.finish();
						cancelAction = true;
						Intent intent = new Intent(
							ctx.getApplicationContext(),
							RouteList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ctx.startActivity(intent);
					}
				}
				if (VStop.curActivity instanceof ScanItemListFlash) {
					M4Stop stop = ((ScanItemListFlash) VStop.curActivity)
						.getCurProcessStop();
					if (stop != null
						&& deletedlist != null
						&& deletedlist.contains(stop.serialno)) {

						VStop.curActivity.finish();
						cancelAction = true;
						Intent intent = new Intent(
							ctx.getApplicationContext(),
							RouteList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ctx.startActivity(intent);
					}
				}
				if (VStop.curActivity instanceof ItemDetailFlash) {
					M4Stop stop = ((ItemDetailFlash) VStop.curActivity)
						.getCurProcessStop();
					if (stop != null
						&& deletedlist != null
						&& deletedlist.contains(stop.serialno)) {

						VStop.curActivity.finish();
						cancelAction = true;
						Intent intent = new Intent(
							ctx.getApplicationContext(),
							RouteList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ctx.startActivity(intent);
					}
				}
			}
			// The deleted-serials entry is cleared on every run that reaches this line, matched or
			// not, so each sequence change is acted on once.
			M4Profile.setData("DELETEDSNOSLIST", null, true);
		} catch (Exception e) {}
		return cancelAction;
	}

	//-------------------------------------------------------------------
	private synchronized void build() {
		// Filtering runs off the calling thread; the dialog is shown only from handler, after this
		// worker finishes.
		bgProcess = new Thread(new Runnable() {
			public void run() {
				try {
					ArrayList<M4Stop> list = new ArrayList<M4Stop>();
					int size = lstStops.size();
					for (int i = 0; i < size; i++) {
						M4Stop stop = lstStops.elementAt(i);
						// Skip hook and drop stops for Amazon LH
						boolean ok = !(M4Flag.isAmazonLH()
							&& (stop.isHook() || stop.isDrop()));
						// When the M4Flag check is on, hook and drop stops are left out of the
						// display but stay in lstStops, so they are still acknowledged and
						// checked.
						if (ok)
							list.add(stop);
					}
					// When no rows are left, no adapter is set and the dialog shows an empty list.
					if (list.size() > 0) {
						RowAdapter adapter = new RowAdapter(list);
						lst.setAdapter(adapter);
					}
				} catch (Throwable fault) {} finally {
					// Posting from finally means the dialog appears even if filtering threw.
					handler.sendMessage(handler.obtainMessage());
				}
			}
		});
		bgProcess.start();
	}

	//-------------------------------------------------------------------
	private synchronized void displayPopup(final Context ctx) {
		try {
			// setCancelable(false) leaves OK as the only way out, so inPopup and the ring are
			// reset only in its handler.
			new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setView(v)
				.setCancelable(false)
				.setNeutralButton(ctx.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean cancelAction = false;
							inPopup = false;

							try {
								if (ring != null)
									ring.stop();

								// Acknowledge the stops to the server
								if (updateoption != 1
									&& lstStops != null)
								{
									// ETA updates (option 1) are not acknowledged; every other
									// option sends the full lstStops, including any stops filtered
									// out of the display.
									MobilSend.ackNewStop(lstStops);
								}

								// Deleted in middle
								if (updateoption == 3
									&& VStop.curActivity instanceof ActionList) {
									cancelAction = checkToCancelAction();
								}
								// Sequence changed
								if (updateoption == 5) {
									if (VStop.curActivity instanceof StopDetail
										|| VStop.curActivity instanceof ScanItemListFlash
										|| VStop.curActivity instanceof ItemDetailFlash)
									{
										cancelAction = checkToCancelAction();
									}
								}
							} catch (Exception e) {}

							// Bring the current activity back to front
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// The relaunch applies only on API 30 (R) and later, and only when
								// the manufacturer or model string passes one of these four tests.
								boolean bFix = (
									Build.MANUFACTURER.equalsIgnoreCase("samsung")
										|| Build.MODEL.contains("SM")
										|| Build.MANUFACTURER.equalsIgnoreCase("panasonic")
										|| Build.MODEL.contains("FZ"));
								// Skipped when checkToCancelAction already closed the screen, so a
								// finished activity is not brought back.
								if (bFix && !cancelAction) {
									try {
										Intent intent = null;
										// Each test overwrites intent, so if the current activity
										// matches several of these classes through inheritance,
										// the last match wins.
										if (VStop.curActivity instanceof ItemDetail)
											intent = new Intent(ctx, ItemDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ItemEdit)
											intent = new Intent(ctx, ItemEdit.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof MainActivity)
											intent = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof RouteList)
											intent = new Intent(ctx, RouteList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof StopDetail)
											intent = new Intent(ctx, StopDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof MultiTicketsActivity)
											intent = new Intent(ctx, MultiTicketsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ActionList)
											intent = new Intent(ctx, ActionList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ItemEditList)
											intent = new Intent(ctx, ItemEditList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ScanAddItemList)
											intent = new Intent(ctx, ScanAddItemList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof CssScanStopList)
											intent = new Intent(ctx, CssScanStopList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ScanItemList)
											intent = new Intent(ctx, ScanItemList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof OmniScanList)
											intent = new Intent(ctx, OmniScanList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof OmniScanOff)
											intent = new Intent(ctx, OmniScanOff.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof OmniScanRefusedItems)
											intent = new Intent(ctx, OmniScanRefusedItems.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ScanItemListFlash)
											intent = new Intent(ctx, ScanItemListFlash.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										if (VStop.curActivity instanceof ItemDetailFlash)
											intent = new Intent(ctx, ItemDetailFlash.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										// CLEAR_TOP brings an existing instance of that class to
										// the top and removes the activities above it.
										if (intent != null)
											ctx.startActivity(intent);
									} catch (Exception ex) {}
								}
							}
						}
					}).show();
		} catch (Exception e) {
			// Rethrowing hands the failure to handler, which retries with another context.
			throw e;
		}

	}

	//-------------------------------------------------------------------
	public final class RowHolder {
		// if ListAdapter does not use custom view holder, this is the place
		// where findviewByIds and cache are created
		public TextView mName;
		public TextView mAddr;
		public TextView mTicket;
		public TextView mStatus;

		/**
		 * Looks up the four row TextViews once per inflated row; getView stores the holder in the
		 * row tag and reuses it.
		 */
		public RowHolder(View row) {
			mName = (TextView) row.findViewById(R.id.TextView06);
			mAddr = (TextView) row.findViewById(R.id.TextView07);
			mTicket = (TextView) row.findViewById(R.id.TextView08);
			mStatus = (TextView) row.findViewById(R.id.TextView10);
		}
	}

	public class RowAdapter extends ArrayAdapter<M4Stop> {

		public RowAdapter(ArrayList<M4Stop> list) {
			super(ctx, R.layout.updatestop_row, list);
		}

		// -------------------------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;

			RowHolder holder;
			// A recycled convertView already carries its RowHolder in its tag, so only new rows
			// are inflated.
			if (convertView == null) {
				row = ((Activity) ctx).getLayoutInflater().inflate(
					R.layout.updatestop_row, parent, false);
				holder = new RowHolder(row);

				row.setTag(holder);
			} else {
				row = convertView;
				holder = (RowHolder) row.getTag();
			}

			// fill appropriate ui elements with data
			M4Stop stop = getModel(position);
			// Slot 9 of the stop data is shown on the name line.
			holder.mName.setText(stop.getStringData(9));
			holder.mAddr.setText(stop.getAddress());
			holder.mTicket.setText(ctx.getString(R.string.route_ticket) + " "
				+ stop.ticket);

			// Options 3 and 4 hide the ETA line with INVISIBLE, which keeps its space so every row
			// has the same height.
			if (showETA) {
				holder.mStatus.setText(ctx.getString(R.string.route_eta) + " "
					+ stop.sEta);
				holder.mStatus.setVisibility(View.VISIBLE);
			} else
				holder.mStatus.setVisibility(View.INVISIBLE);
			return (row);
		}
	}
}
