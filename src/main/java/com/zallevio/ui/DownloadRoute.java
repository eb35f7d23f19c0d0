/*
 * Lets the user pick a route from M4Stop.RouteNames in a dialog, then downloads it through
 * MobilSend on a background thread. The constructor takes one of three paths. If the profile marks
 * a download in progress, it opens selection only after five minutes and otherwise shows an
 * in-progress notice. If route names are missing or an M4Flag check is true, it first fetches the
 * list on a thread. Otherwise it goes straight to selection. Each thread sets a done flag and
 * posts to a Handler, which dismisses busyBar and shows the result or MobilSend.ErrMsg. The
 * context must be an Activity, because doSelectRoute casts it.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.Date;

public class DownloadRoute {
	/**
	 * Written by the list thread and read in handlerRouteList; the message is sent from a finally
	 * block after the write, so the handler sees the outcome.
	 */
	private boolean doneRouteList = false;
	private boolean doneDownload = false;
	final Context ctx;
	private String lRouteChoices[];
	private ProgressDialog busyBar;
	private int selection;
	private ListView lst;
	private Button btnDownLoad;
	private String routeName;
	/**
	 * 1000 * 60 * 5 = 300000 ms. A recorded download younger than this shows the in-progress
	 * notice instead of route selection.
	 */
	private final static int Download_Interval = 1000 * 60 * 5; //no downloads within interval

	/**
	 * A no-argument Handler binds to the looper of the thread constructing this object, so this
	 * object must be built on the UI thread for the dialogs to be shown there.
	 */
	private Handler handlerRouteList = new Handler() {
		public void handleMessage(Message msg) {
			if (busyBar!=null) {
				busyBar.dismiss();
				busyBar=null;
			}
			if (doneRouteList) {
				doSelectRoute();
			} else {
				// On a failed list fetch, showDownload(false) is called on the current
				// MainActivity before the error is shown; the null check covers there being no
				// current activity.
				MainActivity main = (MainActivity) VStop.curActivity;
				if (main!=null){
					main.showDownload(false);
				}

				popError(MobilSend.ErrMsg);
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (busyBar!=null) {
				busyBar.dismiss();
				busyBar=null;
			}
			if (doneDownload) {
				// Records the downloaded route as current before telling the user; the OK button
				// then calls showDownload(true) on the current MainActivity.
				VStop.curRouteName = new VRouteName(routeName);
				new AlertDialog.Builder(ctx)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.download_submit)
				.setNeutralButton(R.string.download_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						MainActivity main = (MainActivity) VStop.curActivity;
						main.showDownload(true);
					}
				}).show();
			} else {
				popError(MobilSend.ErrMsg);
			}
		}
	};

	public DownloadRoute(Context context) {
		ctx=context;

		if (M4Profile.inDownload()) {
			// When toUnixTime returns null, this path opens no dialog at all.
			Date dlTime = M4Util.toUnixTime(M4Profile.getData("DTM"));
			if (dlTime!=null) {
				Date curTime = new Date();
				// Example: a DTM 360000 ms old exceeds 300000, so selection opens; one 180000 ms
				// old shows the in-progress notice.
				if ((curTime.getTime()-dlTime.getTime()) > Download_Interval) {
					doSelectRoute();
				} else {
					popDownloadInProgress();
				}
			}
		} else if (M4Stop.RouteNames==null || M4Flag.isAmazonLH()) {
			busyBar=new ProgressDialog(ctx);
			busyBar.setMessage(ctx.getString(R.string.download_request));
			busyBar.setIndeterminate(true);
			busyBar.setCancelable(true);
			busyBar.show();
			Thread bgProcess=new Thread(new Runnable() {
				public void run() {
					try {
						// Throwable is caught so that any failure becomes doneRouteList false with
						// its text in ErrMsg, and the finally block always posts, which dismisses
						// busyBar.
						doneRouteList = MobilSend.RouteList();
					} catch (Throwable t) {
						doneRouteList = false;
						MobilSend.ErrMsg = t.toString();
					} finally {
						handlerRouteList.sendMessage(handlerRouteList.obtainMessage());
					}
				}
			});
			bgProcess.start();
		} else {
			doSelectRoute();
		}
	}

	private void doSelectRoute() {
		// With no names there is nothing to list, so no dialog is shown; this also covers a fetch
		// that succeeded but left RouteNames null.
		if (M4Stop.RouteNames==null) {
			return;
		}

		lRouteChoices = new String[M4Stop.RouteNames.length];
		boolean bRouteChoices [] = new boolean[lRouteChoices.length];
		VRouteName vRouteName;
		for(int ii=0 ; ii < lRouteChoices.length; ii++) {
			vRouteName = new VRouteName(M4Stop.RouteNames[ii]);
			// The route named by CRT in the profile becomes the preselected index; if none
			// matches, selection keeps its earlier value, 0 for a new instance.
			String curRoute = M4Profile.getData("CRT");
			if (curRoute!=null && curRoute.equals(M4Stop.RouteNames[ii])) {
				selection = ii;
			}
			lRouteChoices[ii] = vRouteName.routeDisplayName;
			bRouteChoices[ii] = false;
		}
		LayoutInflater factory = ((Activity)ctx).getLayoutInflater();
		View  dialogView = factory.inflate(R.layout.selectroutes, null);

		AlertDialog aDialog = new AlertDialog.Builder(ctx)
		.setTitle(R.string.download_title)
		.setView(dialogView)
		.setSingleChoiceItems(lRouteChoices, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {

				selection = i;
			}
		})
		.setPositiveButton(ctx.getString(R.string.download_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {

				// Display names can differ from RouteNames, so the index maps back to the raw name
				// that is passed to MobilSend.DownloadRoute.
				routeName = M4Stop.RouteNames[selection];
				doDownload();
			}
		})
		.show();

		lst = aDialog.getListView();
		// The builder's list adapter is swapped for one with the multiple-choice row layout over
		// the same labels, and the row for selection is checked instead of row 0.
		lst.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_multiple_choice,lRouteChoices));
		lst.setItemChecked(selection, true);
		btnDownLoad = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnDownLoad.setEnabled(true);
	}

	private void doDownload() {
		busyBar=new ProgressDialog(ctx);
		busyBar.setMessage(ctx.getString(R.string.download_request));
		busyBar.setIndeterminate(true);
		busyBar.setCancelable(true);
		busyBar.show();
		Thread bgProcess=new Thread(new Runnable() {
			public void run() {
				try {
					doneDownload = MobilSend.DownloadRoute(routeName);
					// These run whatever DownloadRoute returns; the catch also runs them if it throws.
					M4ItemID.Clear();
					VHookDrop.Unset();
				} catch (Throwable t) {
					doneDownload = false;
					MobilSend.ErrMsg = t.toString();
					M4ItemID.Clear();
					VHookDrop.Unset();
				} finally {
					// Posts even after an exception, so handler always dismisses busyBar and
					// reports according to doneDownload.
					handler.sendMessage(handler.obtainMessage());
				}
			}
		});
		bgProcess.start();
	}

	/**
	 * Shows whatever MobilSend.ErrMsg holds at that moment; for a thrown error that is the
	 * Throwable's toString().
	 */
	private void popError(String msg) {
		new AlertDialog.Builder(ctx)
		.setTitle(R.string.download_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msg)
		.setNeutralButton(R.string.download_btn_ok, null)
		.show();
	}

	private void popDownloadInProgress() {
		String showText = "";
		// Names the route in the notice when one is recorded as current; otherwise a generic
		// in-progress text is used.
		if (VStop.curRouteName !=null) {
			showText = ctx.getString(R.string.main_download_route) + " " + VStop.curRouteName.routeName + "...";
		} else {
			showText = ctx.getString(R.string.main_download_inprogress);
		}
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(showText)
		.setNeutralButton(R.string.download_btn_ok, null)
		.show();
	}

	@SuppressWarnings("unused")
	private void popNoRoute() {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.main_err_downloadnoroute)
		.setNeutralButton(R.string.download_btn_ok, null)
		.show();
	}

	@SuppressWarnings("unused")
	private void popDownloadTooSoon(Date dlTime) {
		String msg = ctx.getString(R.string.download_msg_toosoon) + " " + M4Util.toTime(dlTime.getTime());
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.download_title_toosoon)
		.setMessage(msg.toString())
		.setNeutralButton(R.string.main_dlg_ok, null)
		.show();
	}
}
