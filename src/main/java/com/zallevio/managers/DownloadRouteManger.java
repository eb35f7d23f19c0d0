/*
 * Drives route downloads from the UI: it fetches the list of route names when none is cached, lets
 * the user pick one in a dialog or, in automatic mode, takes the only route, and then runs the
 * download on a worker thread. Each worker thread writes its result into a shared flag such as
 * doneRouteList or doneDownload and posts to a Handler. That Handler's callback dismisses the
 * shared busyBar and shows the next dialog or error. ctx, routeName, selection and busyBar live on
 * the single shared instance, so each entry point replaces them for the flow it starts.
 */
package com.zallevio.managers;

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

import com.zallevio.activities.MainActivity;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.VRouteName;
import com.zallevio.ui.R;
import com.zallevio.ui.VHookDrop;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.util.Date;

public class DownloadRouteManger {

	private boolean doneRouteList = false;
	private boolean doneDownload = false;
	private ProgressDialog busyBar;
	/**
	 * Set by the wait loops once at least 60 seconds have passed since tFrom, and set back to
	 * false while less time has passed.
	 */
	private boolean ready = false;
	private long tFrom;
	private static DownloadRouteManger _downloadRoute;
	private String[] lRouteChoices;
	private Button btnDownLoad;
	private int selection;
	private ListView lst;
	private Context ctx;
	private String routeName;
	private static boolean autoDownload;
	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000); a download marked in progress whose
	 * DTM stamp is older than this counts as stale.
	 */
	private static final int Download_Interval = 5 * 60 * 1000;

	/**
	 * True from the moment an automatic download job starts until doneAutoDownloadRoute clears it.
	 */
	public synchronized static boolean isAutoDownload() {
		return autoDownload;
	}

	/**
	 * Lazily creates the one shared instance; its Handlers bind to the looper of the thread that
	 * makes this first call.
	 */
	public static DownloadRouteManger get() {
		if (_downloadRoute == null) {
			_downloadRoute = new DownloadRouteManger();
		}
		return _downloadRoute;
	}

	public synchronized void downloadRoute(Context ctx) {
		this.ctx = ctx;
		// A download already marked in progress is only restarted when its DTM stamp is more than
		// Download_Interval old. A stamp 6 minutes back gives 360000 > 300000 and reopens route
		// selection, while one 2 minutes back shows the in-progress notice. An unparsable stamp
		// does nothing.
		if (M4Profile.inDownload()) {
			String dtm = M4Profile.getData("DTM");
			Date d = M4Util.toUnixTime(dtm);
			if (d != null) {
				Date n = new Date();
				if (n.getTime() - d.getTime() > Download_Interval) {
					doSelectRoute();
				} else {
					popDownloadInProgress();
				}
			}

		} else {
			// The route list is fetched again when none is cached, or always under the isAmazonLH
			// flag; the result is handled in handlerRouteList.
			if (M4Stop.RouteNames == null || M4Flag.isAmazonLH()) {
				busyBar = new ProgressDialog(this.ctx);
				busyBar.setMessage(ctx
						.getString(R.string.download_request));
				busyBar.setIndeterminate(true);
				busyBar.setCancelable(true);
				busyBar.show();
				Thread executeJob = new Thread(new Runnable() {
					public void run() {

						try {
							// Whatever MobilSend.RouteList throws, the message below is still
							// posted, so the busy bar gets dismissed.
							doneRouteList = MobilSend.RouteList();
						} catch (Throwable e) {
						}
						handlerRouteList.sendMessage(handlerRouteList
								.obtainMessage());
					}
				});

				executeJob.start();
			} else {
				doSelectRoute();
			}
		}
	}

	/**
	 * Automatic path: with no cached routes it fetches them and lets autoRouteListCB decide. With
	 * exactly one route it downloads that route at once. With several routes it shows the
	 * selection dialog only under the Omni or CVSRetail flags, and otherwise does nothing.
	 */
	public synchronized void doAutoDownloadRoute(Context ctx) {
		this.ctx = ctx;

		if (M4Stop.RouteNames == null) {
			busyBar = new ProgressDialog(this.ctx);
			busyBar.setMessage(ctx
					.getString(R.string.download_request));
			busyBar.setIndeterminate(true);
			busyBar.setCancelable(true);
			busyBar.show();
			Thread executeJob = new Thread(new Runnable() {
				public void run() {

					try {
						doneRouteList = MobilSend.RouteList();
					} catch (Throwable e) {
					}
					autoRouteListCB.sendMessage(autoRouteListCB
							.obtainMessage());
				}
			});

			executeJob.start();
		} else if (M4Stop.RouteNames != null && M4Stop.RouteNames.length == 1) {
			autoDownload();
		} else if (M4Stop.RouteNames != null && (M4Flag.isOmni() || M4Flag.isCVSRetail())) {
			doSelectRoute();
		}

	}
	/**
	 * On success autoDownloadCB leaves the busy bar up, so this call is what closes it and ends
	 * automatic mode.
	 */
	public synchronized void doneAutoDownloadRoute() {
		autoDownload = false;
		if (busyBar != null) {
			busyBar.dismiss();
			busyBar = null;
		}
	}
	private synchronized void doSelectRoute() {
		if (M4Stop.RouteNames != null) {
			// Display names and the preselected index are rebuilt on every call; selection falls
			// back to 0 when CRT matches no route.
			lRouteChoices = new String[M4Stop.RouteNames.length];
			selection = 0;
			boolean[] checkedItems = new boolean[lRouteChoices.length];
			for (int i = 0; i < lRouteChoices.length; i++) {
				VRouteName vr = new VRouteName(M4Stop.RouteNames[i]);
				// check current route and if has current route download button
				// will be highlighted
				String crt = M4Profile.getData("CRT");
				if (crt != null) {
					// With RouteNames {A, B, C} and CRT equal to B, selection becomes 1; if a name
					// repeats, the last match wins because the loop does not stop early.
					if (crt.equals(M4Stop.RouteNames[i])) {
						selection = i;
					}
				}
				lRouteChoices[i] = vr.getRouteDisplayName();
				checkedItems[i] = false;
			}

			// ctx must be an Activity here or the cast fails.
			LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
			final View layout = inflater.inflate(R.layout.selectroutes, null);
			AlertDialog downloadDlg = new AlertDialog.Builder(ctx)
					.setTitle(R.string.download_title)
					.setView(layout)
					.setSingleChoiceItems(
							lRouteChoices,
							0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// selection indexes both lRouteChoices and M4Stop.RouteNames,
									// which share order, so the positive button maps the tapped
									// display name back to the raw route name.
									selection = which;
								}
							}).setPositiveButton(ctx.getString(R.string.download_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									routeName = M4Stop.RouteNames[selection];
									doDownload();
								}
							}).show();
			lst = downloadDlg.getListView();
			// The dialog's list gets a multiple-choice layout adapter, and the current route is
			// checked explicitly, replacing the initial check on item 0 passed to
			// setSingleChoiceItems.
			lst.setAdapter(new ArrayAdapter<String>(ctx,
					android.R.layout.simple_list_item_multiple_choice,
					lRouteChoices));
			lst.setItemChecked(selection, true);
			btnDownLoad = downloadDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			btnDownLoad.setEnabled(true);
		}
	}
	private synchronized void doDownload() {
		busyBar = new ProgressDialog(this.ctx);
		busyBar.setMessage(ctx
				.getString(R.string.download_request));
		busyBar.setIndeterminate(true);
		busyBar.setCancelable(true);
		busyBar.show();
		Thread executeJob = new Thread(new Runnable() {
			public void run() {
				try {
					doneDownload = false;
					// When UDPURL contains http and none of the listed flags is set, the job
					// blocks in one-second steps until 60 seconds have passed since tFrom and stop
					// return codes are loaded; in other cases it downloads at once.
					if (M4Profile.getData("UDPURL").contains("http") && !M4Flag.isFlash() &&
							!M4Flag.isTB()&& !M4Flag.isRosenau() && !M4Flag.isMacy()) {
						while (!ready || M4RetCode.StopRetCodes == null) {
							Date n = new Date();
							if (n.getTime() - tFrom >= 60000) {
								ready = true;
							} else {
								ready = false;
							}
							Thread.sleep(1000);
						}
					}

					// Item IDs and the hook-drop state are reset only after DownloadRoute returns,
					// whatever it returned.
					doneDownload = MobilSend.DownloadRoute(routeName);
					M4ItemID.Clear();
					VHookDrop.Unset();
				} catch (Throwable e) {

				}
				// Posted even when the job threw, so handler always runs on its own thread to
				// dismiss the busy bar.
				handler.sendMessage(handler.obtainMessage());
			}

		});
		executeJob.start();
	}

	private synchronized void popError(String msg) {
		new AlertDialog.Builder(this.ctx)
				.setTitle(R.string.download_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)
				.setNeutralButton(R.string.download_btn_ok,
						null).show();
	}

	private synchronized void popDownloadInProgress() {
		// The title names the route being downloaded when one is known, or else shows a generic
		// in-progress text.
		String title = VStop.curRouteName != null ? ctx
				.getString(R.string.main_download_route)
				+ " "
				+ VStop.curRouteName.getRouteName()
				+ "..." : ctx
				.getString(R.string.main_download_inprogress);
		new AlertDialog.Builder(this.ctx)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
				.setNeutralButton(R.string.download_btn_ok,
						null).show();
	}

	private synchronized void popNoRoute() {
		new AlertDialog.Builder(this.ctx)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.main_err_downloadnoroute)
				.setNeutralButton(R.string.download_btn_ok,
						null).show();
	}

	private synchronized void popDownloadTooSoon(Date d) {
		StringBuilder sb = new StringBuilder();
		sb.append(ctx
				.getString(R.string.download_msg_toosoon))
				.append(" ");
		sb.append(M4Util.toTime(d.getTime()));
		new AlertDialog.Builder(this.ctx)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.download_title_toosoon)
				.setMessage(sb.toString()).setNeutralButton(R.string.main_dlg_ok, null)
				.show();
	}

	private Handler autoRouteListCB = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {

			// Only a single-route list goes on to autoDownload, which reuses the busy bar still
			// showing; any other count just closes it.
			if (M4Stop.RouteNames != null && M4Stop.RouteNames.length == 1) {
				autoDownload();
			} else {
				if (busyBar != null) {
					busyBar.dismiss();
					busyBar = null;
				}
			}

		}
	};
	private Handler handlerRouteList = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			if (busyBar != null) {
				busyBar.dismiss();
				busyBar = null;
			}

			// On failure the download view is hidden and MobilSend.ErrMsg is shown, but only when
			// the current activity is MainActivity.
			if (doneRouteList) {
				doSelectRoute();
			} else {
				Activity a = VStop.curActivity;
				if (a instanceof MainActivity) {
					MainActivity m = (MainActivity) a;
					if (m != null)
						m.showDownload(false);
					popError(MobilSend.ErrMsg);
				}
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			if (busyBar != null) {
				busyBar.dismiss();
				busyBar = null;
			}

			if (doneDownload) {
				VStop.curRouteName = new VRouteName(routeName);
				// With an http UDPURL the download view opens at once; otherwise the user first
				// confirms a submitted dialog.
				if (M4Profile.getData("UDPURL").contains("http")
				) {
					Activity a = VStop.curActivity;
					if (a instanceof MainActivity) {
						MainActivity m = (MainActivity) a;
						m.showDownload(true);
					}

				} else {
					new AlertDialog.Builder(ctx)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.download_submit)
							.setNeutralButton(R.string.download_btn_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Activity a = VStop.curActivity;
											if (a instanceof MainActivity) {
												MainActivity m = (MainActivity) a;
												m.showDownload(true);
											}
										}
									}).show();
				}
			} else {
				// Under the Omni or CVSRetail flags, a failed download also clears the current
				// route and refreshes the main view before the error appears.
				if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
					VStop.ClearRoute();
					if (VStop.curActivity instanceof MainActivity)
						((MainActivity)VStop.curActivity).refreshView();
				}
				popError(MobilSend.ErrMsg);
			}
		}
	};

	private Handler autoDownloadCB = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {

			// Success sets the current route to the first name but leaves busyBar showing until
			// doneAutoDownloadRoute is called.
			if (doneDownload) {
				VStop.curRouteName = new VRouteName(M4Stop.RouteNames[0]);
			} else {
				if (busyBar != null) {
					busyBar.dismiss();
					busyBar = null;
				}
				popError(MobilSend.ErrMsg);
			}
		}
	};

	private synchronized void autoDownload() {
		// A busy bar left by the route-list fetch in doAutoDownloadRoute is kept; a new one is
		// made non-cancelable.
		if (busyBar == null) {
			busyBar = new ProgressDialog(this.ctx);
			busyBar.setMessage(ctx
					.getString(R.string.main_download_inprogress));
			busyBar.setIndeterminate(true);
			busyBar.setCancelable(false);
			busyBar.show();
		}

		Thread executeJob = new Thread(new Runnable() {
			public void run() {
				try {
					autoDownload = true;
					doneDownload = false;
					routeName = M4Stop.RouteNames[0];
					// Unlike doDownload, this wait applies to every http UDPURL regardless of
					// customer flags.
					if (M4Profile.getData("UDPURL").contains("http")
					) {
						// wait until 60 seconds have passed since tFrom and stop return codes are loaded
						while (!ready || M4RetCode.StopRetCodes == null) {
							Date n = new Date();
							if (n.getTime() - tFrom >= 60000) {
								ready = true;
							} else {
								ready = false;
							}
							Thread.sleep(1000);
						}
					}
					doneDownload = MobilSend.DownloadRoute(routeName);
					M4ItemID.Clear();
					VHookDrop.Unset();
				} catch (Throwable e) {

				}
				autoDownloadCB.sendMessage(autoDownloadCB.obtainMessage());
			}

		});
		executeJob.start();
	}
}
