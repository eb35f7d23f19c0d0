/*
 * Runs a dialog that lets the driver review, scan or retype the trailers of the pickup run at the
 * current stop, and reports each change through MobilSend. show gathers the run into two parallel
 * lists, builds the dialog and fills its fields. Text watchers re-check the input after each edit,
 * and a Done press asks for confirmation. A yes applies the edits through updateTrailers and
 * signals the caller's Handler. getDisplayTrailers separately builds a comma-joined trailer label
 * for a pickup or delivery from its neighbours and the extra trailer names stored on the pickup.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class AmazonTrailers {
	private static AmazonTrailers _AmazonTrailers = null;

	/**
	 * Action codes passed to MobilSend.ModifyTrailer for a changed, added or removed trailer.
	 */
	private static final String Trailer_Change = "C";
	private static final String Trailer_Add = "A";
	private static final String Trailer_Delete = "D";

	/**
	 * Length sent with every trailer set on a stop.
	 */
	private static final String Default_Trailer_Length = "53";
	/**
	 * Upper bound of the loop that reads added trailers in updateTrailers.
	 */
	private static final int MAX_TRAILERS = 2;

	/**
	 * Any entered trailer containing this text fails isValid.
	 */
	private static final String TMPTrailer = "TMP";
	
	private Context ctx;
	private Button btn;
	private ImageButton btn11;
	private ImageButton btn12;
	private ImageButton btn13;
	private ImageButton btn21;
	private ImageButton btn22;
	private ImageButton btn23;
	private ImageButton btn32;
	private ImageButton btn33;
	private AutoCompleteTextView mEdit1;
	private AutoCompleteTextView mEdit2;
	private AutoCompleteTextView mEdit3;
	/**
	 * Field that the next scanned() call writes into; only the three scan buttons set it.
	 */
	private AutoCompleteTextView curEdit;
	private AlertDialog aDialog;
	/**
	 * Gets an empty message once the confirmed changes are applied.
	 */
	Handler callback;

	/**
	 * Pickup run, with each pickup's trailer at the same index of lstTrailers as read when the
	 * dialog opened.
	 */
	private List<VStop> lstPickups;
	private List<VStop> lstDeliverys;
	private List<String> lstTrailers;
	
	public static synchronized AmazonTrailers get() {
		if (_AmazonTrailers == null)
			_AmazonTrailers = new AmazonTrailers();

		return _AmazonTrailers;
	}

	/**
	 * Order matters here. The shared pickup list is refreshed first so later removePickup calls
	 * act on it. initView must create the fields before initViewData fills them, and filling them
	 * fires the watchers that enable Done.
	 */
	public synchronized void show(Context context, Handler icallback) {

		ctx = context;
		this.callback = icallback;
		AmazonDefs.get().getPickups(VStop.curStop);
		initPickups(VStop.curStop);
		initView();
		initViewData();
	}

	/**
	 * A pickup with trailer T1, a following pickup with T2 and added trailers "T3" gives
	 * "T1,T2,T3". An added name already listed as a whole entry is skipped.
	 */
	public synchronized String getDisplayTrailers(VStop vstop) {
		String trailer = vstop.stop.getStringData(34);
		
		if (vstop.stop.isPickup()) {
		// The dialog's lists are kept aside so a redraw while it is open leaves them intact.
		List<VStop> savedPickups = lstPickups;
		List<String> savedTrailers = lstTrailers;
		// Starts at vstop itself, so index 0 is this pickup and the loop below adds only the ones
		// after it.
		initPickups(vstop);
		if (lstPickups.size() > 1) {
			for (int ii = 1; ii < lstPickups.size(); ++ii) {
				VStop lvstop = lstPickups.get(ii);
				String lTrailer = lvstop.stop
						.getStringData(34);
				if (lTrailer != null && lTrailer.trim().length() > 0) {
					trailer = joinTrailers(trailer, lTrailer);
				}
			}
		}

		lstPickups = savedPickups;
		lstTrailers = savedTrailers;

		String addTrailers = getAddTrailer(vstop.stop);
		if (addTrailers != null) {
			String[] arrAddTrailers = addTrailers.split(",");
			if (arrAddTrailers != null) {
				for (int ii = 0, num = arrAddTrailers.length; ii < num; ++ii) {
					String newTrailer = arrAddTrailers[ii];
					if (!("," + trailer + ",").contains("," + newTrailer + ","))
						trailer = joinTrailers(trailer, newTrailer);
				}
			}
		}
		} else if (vstop.stop.isDelivery()) {
			initDeliverys(vstop);
			if (lstDeliverys != null) {
				// The last entry is vstop itself, so it is skipped. Each earlier trailer goes in
				// front: D1 with T1, D2 with T2, then vstop with TV gives T2,T1,TV.
				for (int ii = 0, num = lstDeliverys.size() - 1; ii < num; ++ii) {
					VStop lvstop = lstDeliverys.get(ii);
					String lTrailer = lvstop.stop
							.getStringData(34);
					if (lTrailer != null && lTrailer.trim().length() > 0) {
						trailer = joinTrailers(lTrailer, trailer);
					}
				}
			}

			// Extra trailer names are stored on the matching pickup and are put in front of the
			// delivery's label.
			M4Stop pickup = vstop.getMatchStop(vstop.stop);
			String addTrailers = getAddTrailer(pickup);
			if (addTrailers != null) {
				String[] arrAddTrailers = addTrailers.split(",");
				if (arrAddTrailers != null) {
					for (int ii = 0, num = arrAddTrailers.length; ii < num; ++ii) {
						String newTrailer = arrAddTrailers[ii];
						if (!("," + trailer + ",").contains("," + newTrailer + ","))
							trailer = joinTrailers(newTrailer, trailer);
					}
				}
			}
		}

		return trailer;
	}

	/**
	 * Upper-cases the scan result, puts it in the field chosen by the last scan button and
	 * re-checks whether Done may be pressed.
	 */
	public synchronized void scanned(String scancode) {

		if (scancode != null)
			scancode = scancode.toUpperCase();

		curEdit.setText(scancode);
		btn.setEnabled(isValid());
	}

	/**
	 * ctx must be an Activity. The scan result comes back to it under request code 57, and a toast
	 * shows when no app handles the intent.
	 */
	private synchronized void doScan() {
		final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			((Activity) ctx).startActivityForResult(intent, 57);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Not cancelable. Yes applies the edits and notifies the caller; no reopens the edit dialog
	 * that the Done press closed.
	 */
	private synchronized void toConfirm() {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.amz_trailer_confirm)
				.setMessage(R.string.amz_trailer_confirmmsg)
				.setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								updateTrailers();
								done();
							}
						})
				.setNegativeButton(ctx.getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								aDialog.show();
							}
						}).show();
	}

	private synchronized void done() {
		if (this.callback != null) {
			callback.sendMessage(callback.obtainMessage());
		}
	}

	private synchronized void updateTrailers() {
		// Both lists are built together, so a null means no pickup run was found and nothing is
		// sent.
		if (lstPickups == null || lstTrailers == null)
			return;
		int numPickups = lstPickups.size();
		for (int ii = 0; ii < numPickups; ++ii) {
			VStop pickup = lstPickups.get(ii);
			String oldTrailer = lstTrailers.get(ii);
			if (oldTrailer == null)
				oldTrailer = "";
			String newTrailer = null;
			// Only the first two pickups have fields; any later pickup keeps its trailer.
			if (ii == 0)
				newTrailer = mEdit1.getText().toString();
			else if (ii == 1)
				newTrailer = mEdit2.getText().toString();
			else
				newTrailer = oldTrailer;
			// A changed trailer is written to the pickup and its matching delivery. A non-empty
			// one is sent as a change for both. An emptied one sends a delete for the pickup only
			// and drops it from the shared pickup list, so no arrive or depart is sent for it.
			if (!oldTrailer.equals(newTrailer)) {
				pickup.stop.setTrailer(newTrailer, Default_Trailer_Length);
				M4Stop delivery = pickup.getMatchStop(pickup.stop);
				delivery.setTrailer(newTrailer, Default_Trailer_Length);
				if (newTrailer != null && newTrailer.length() > 0) {
					MobilSend.ModifyTrailer(pickup.stop, Trailer_Change, newTrailer);
					MobilSend.ModifyTrailer(delivery, Trailer_Change, newTrailer);

				} else {
					MobilSend.ModifyTrailer(pickup.stop, Trailer_Delete, "");
					AmazonDefs.get().removePickup(pickup);
				}
			}
		}

		String addTrailerNames = null;
		// Fields past the pickup run count as added trailers. With one pickup and T9 in the second
		// field, an add of T9 is sent on the first pickup; with two pickups this loop does not
		// run.
		for (int ii = numPickups; ii < MAX_TRAILERS; ++ii) {
			String newTrailer = null;
			if (ii == 1)
				newTrailer = mEdit2.getText().toString();
			else
				newTrailer = mEdit3.getText().toString();

			if (newTrailer != null && newTrailer.trim().length() > 0) {
				if (addTrailerNames == null)
					addTrailerNames = newTrailer;
				else
					addTrailerNames += (',' + newTrailer);
				MobilSend.ModifyTrailer(lstPickups.get(0).stop, Trailer_Add, newTrailer);
			}
		}

		// Added trailers are appended to the stored ones; with no extra field filled they are kept.
		if (addTrailerNames != null) {
			// Stored names A,B plus a new T9 become A,B,T9; with nothing stored, just T9.
			String oldNames = getAddTrailer(lstPickups.get(0).stop);
			setAddTrailer(lstPickups.get(0), (oldNames == null || oldNames.length() == 0) ? addTrailerNames : oldNames + "," + addTrailerNames);
		}
	}

	/** The first trailer is required, and no entered trailer may be a TMP one. */
	private synchronized boolean isValid() {
		String trailer1 = mEdit1.getText().toString();
		String trailer2 = mEdit2.getText().toString();
		String trailer3 = mEdit3.getText().toString();
		// contains matches any part of the text, so XTMP1 is refused as well.
		boolean b1 = (trailer1 != null && trailer1.trim().length() > 0
				&& !trailer1.contains(TMPTrailer));
		boolean b2 = ((trailer2.trim().length() == 0 || !trailer2.contains(TMPTrailer)));
		boolean b3 = ((trailer3.trim().length() == 0 || !trailer3
				.contains(TMPTrailer)));

		return (b1 && b2 && b3);
	}

	/**
	 * Inflates the row layout and shows the dialog, and only then reads its Done button, since an
	 * AlertDialog has no buttons before it is shown. The third field and its buttons start hidden.
	 */
	private synchronized void initView() {
		View v = ((Activity) ctx).getLayoutInflater().inflate(
				R.layout.keyactions_row, null);

		mEdit1 = (AutoCompleteTextView) v.findViewById(R.id.EditText01);
		mEdit2 = (AutoCompleteTextView) v.findViewById(R.id.EditText02);
		mEdit3 = (AutoCompleteTextView) v.findViewById(R.id.EditText03);
		btn11 = (ImageButton) v.findViewById(R.id.imageButton1);
		btn12 = (ImageButton) v.findViewById(R.id.imageButton2);
		btn13 = (ImageButton) v.findViewById(R.id.imageButton3);
		btn21 = (ImageButton) v.findViewById(R.id.imageButton21);
		btn22 = (ImageButton) v.findViewById(R.id.imageButton22);
		btn23 = (ImageButton) v.findViewById(R.id.imageButton23);
		btn32 = (ImageButton) v.findViewById(R.id.imageButton32);
		btn33 = (ImageButton) v.findViewById(R.id.imageButton33);

		aDialog = new AlertDialog.Builder(ctx)
				.setTitle(R.string.amz_trailer_change)
				.setView(v)
				.setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.btn_done),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								toConfirm();
							}
						}).show();
		btn = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setEnabled(isValid());

		mEdit3.setVisibility(View.GONE);
		btn32.setVisibility(View.GONE);
		btn33.setVisibility(View.GONE);

		bind();
	}

	/**
	 * Each field's watcher re-checks Done after every edit. In each row the first button restores
	 * the original trailer, the second clears the field and the third makes it the scan target.
	 */
	private synchronized void bind() {
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				btn.setEnabled(isValid());
			}
		});
		mEdit2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				btn.setEnabled(isValid());
			}
		});
		mEdit3.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				btn.setEnabled(isValid());
			}
		});

		btn11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEdit1.setText(lstTrailers != null ? lstTrailers.get(0) : null);
			}
		});

		btn12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEdit1.setText(null);
			}
		});

		btn13.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curEdit = mEdit1;
				doScan();
			}
		});

		btn21.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads a second original trailer, which is why initViewData hides this button
				// when the run has only one pickup.
				mEdit2.setText(lstTrailers != null ? lstTrailers.get(1) : null);
			}
		});

		btn22.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEdit2.setText(null);
			}
		});

		btn23.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curEdit = mEdit2;
				doScan();
			}
		});

		btn32.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEdit3.setText(null);
			}
		});

		btn33.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curEdit = mEdit3;
				doScan();
			}
		});
	}

	/**
	 * Skips stops before the first pickup, starting from curStop or from the route start when
	 * curStop is null, then takes the unbroken pickup run: D, P1, P2, D gives P1, P2. If curStop
	 * is not in the route, indexOf gives -1 and both lists stay null.
	 */
	private synchronized void initPickups(VStop curStop) {
		lstPickups = null;
		lstTrailers = null;

		int num = VStop.vstops.size();
		int i = 0;
		if (curStop != null)
			i = VStop.vstops.indexOf(curStop);

		boolean done = false;
		while (!done && i >= 0 && i < num) {
			final VStop lvstop = VStop.vstops.get(i++);

			final M4Stop stop = lvstop.stop;
			if (stop.isPickup()) {
				String trailer = stop.getStringData(34);

				if (lstPickups == null)
					lstPickups = new ArrayList<VStop>();
				if (lstTrailers == null)
					lstTrailers = new ArrayList<String>();

				lstPickups.add(lvstop);
				lstTrailers.add(trailer);
			} else if (lstPickups != null) {
				done = true;
			}
		}
	}

	/**
	 * Builds the unbroken run of deliveries that ends with vstop, in route order. A vstop not in
	 * the route leaves just itself in the list.
	 */
	private synchronized void initDeliverys(VStop vstop) {
		lstDeliverys = new ArrayList<VStop>();
		lstDeliverys.add(vstop);

		int pos = VStop.vstops.indexOf(vstop);
		boolean done = false;
		while (pos > 0 && !done) {
			VStop lvstop = VStop.vstops.get(--pos);
			if (lvstop.stop.isDelivery()) {
				lstDeliverys.add(0, lvstop);
			} else {
				done = true;
			}
		}
	}

	/**
	 * Fields are filled only for one or two pickups; any other count leaves them empty.
	 */
	private synchronized void initViewData() {
		int num = 0;
		if (lstTrailers != null)
			num = lstTrailers.size();

		switch (num) {
		case 1:
			mEdit1.setText(lstTrailers.get(0));
			btn21.setVisibility(View.GONE);
			break;
		case 2:
			mEdit1.setText(lstTrailers.get(0));
			mEdit2.setText(lstTrailers.get(1));
			break;
		case 0:
		default:
			break;
		}
	}

	/**
	 * Reads the comma-separated extra trailer names kept under AddTrailerName; a null stop gives
	 * null.
	 */
	private synchronized String getAddTrailer(M4Stop stop) {
		String addTrailer = null;
		if (stop != null)
			addTrailer = stop.getExtraData("AddTrailerName", false);
		return addTrailer;
	}

	private synchronized void setAddTrailer(VStop vstop, String trailer) {
		if (vstop != null)
			vstop.stop.putExtraData("AddTrailerName", trailer);
	}

	/**
	 * An empty or null side is dropped: ("", T2) gives T2, and (T1, T2) gives T1,T2.
	 */
	private static String joinTrailers(String first, String second) {
		if (first == null || first.length() == 0)
			return second;
		if (second == null || second.length() == 0)
			return first;
		return first + "," + second;
	}
	
}
