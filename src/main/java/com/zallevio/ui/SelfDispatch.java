/*
 * Lets the user build a list of tickets, typed in or returned by a bulk barcode scan, and dispatch
 * the checked ones. Each new ticket is added checked, and empty or repeated tickets are rejected
 * by isValid. The list rows are rowModel objects held by RowAdapter, and ticking a checkbox writes
 * back into its model. The OK button is enabled only while at least one row is checked. It opens a
 * confirmation dialog whose send button passes the checked tickets to MobilSend.SelfDispatch and
 * closes the activity. In Flash mode (M4Flag.isFlash) the prompt texts change and scanned codes
 * are reduced through FlashDefs.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;

import java.util.ArrayList;

public class SelfDispatch extends ListActivity {

	private ListView lst;
	private RowAdapter adp;
	private Button okBtn;
	private AutoCompleteTextView eText;
	private ImageButton addBtn;
	/**
	 * Trimmed text of the ticket field, kept current by the text watcher and the editor action;
	 * the add button reads this value, not the field.
	 */
	private String keyinTicket;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfdispatch);
		// SendMessages tests the type of VStop.curActivity when it opens, so with this activity
		// registered it does not treat itself as at route level.
		VStop.curActivity = this;

		// Scan button
		Button scanBtn = (Button) findViewById(R.id.button1);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent(SelfDispatch.this, TakeBarcode.class);
				data.putExtra("scanbulk", true);
				// Request code 19 must match the case in onActivityResult, which reads the
				// returned "scancodes" list.
				startActivityForResult(data, 19);
			}
		});

		addBtn = (ImageButton) findViewById(R.id.imageButton1);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Besides the null check, isValid rejects an empty ticket or one already listed;
				// accepted tickets start checked.
				if (adp != null && isValid(keyinTicket)) {
					rowModel rdata = new rowModel(keyinTicket, true);
					adp.add(rdata);
					// Clearing the field fires afterTextChanged, which sets keyinTicket to "" and
					// disables the add button.
					eText.setText(null);
				}
			}
		});

		TextView lText = (TextView) findViewById(R.id.textView1);
		if (M4Flag.isFlash()) {
			lText.setText(R.string.pud_selfdispatch_txt);
		}

		// Ticket input
		eText = (AutoCompleteTextView) findViewById(R.id.EditText01);
		eText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s != null) {
					keyinTicket = eText.getText().toString();
					if (keyinTicket != null) {
						keyinTicket = keyinTicket.trim();
						addBtn.setEnabled(keyinTicket.length() > 0);
					} else
						addBtn.setEnabled(false);
				} else
					addBtn.setEnabled(false);
			}
		});
		eText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Re-reads and trims the field here rather than relying on the watcher, then adds
				// the ticket like the add button; returning true marks the editor action as
				// handled.
				keyinTicket = eText.getText().toString().trim();
				if (adp != null && isValid(keyinTicket)) {
					rowModel rdata = new rowModel(keyinTicket, true);
					adp.add(rdata);
					eText.setText(null);
				}
				return true;
			}
		});
		// Removes any completion adapter, so the field offers no suggestions.
		eText.setAdapter((ArrayAdapter<String>) null);
		eText.setText(null);

		// Tickets
		lst = getListView();
		ArrayList<rowModel> lData = new ArrayList<rowModel>();
		// lData backs the adapter; adp.add appends to it and refreshes the list.
		adp = new RowAdapter(SelfDispatch.this, lData);
		lst.setAdapter(adp);

		// Ok button
		okBtn = (Button) findViewById(R.id.button2);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The message is a header line followed by one tab-indented line per checked
				// ticket; with A checked and B unchecked it lists only A.
				final StringBuffer msg = new StringBuffer();
				int confirmTitle = R.string.selfdispatch_title_confirm;
				if (M4Flag.isFlash()) {
					confirmTitle = R.string.pud_selfdispatch_title_confirm;
					msg.append(getString(R.string.pud_selfdispatch_txt) + "\n");
				} else {
					msg.append(getString(R.string.selfdispatch_confirm_msg)
							+ "\n");
				}
				int num = adp.getCount();
				for (int ii = 0; ii < num; ii++) {
					rowModel model = getModel(ii);
					if (model.checked) {
						msg.append("\t" + model.ticket + "\n");
					}
				}
				new AlertDialog.Builder(SelfDispatch.this)
						.setTitle(confirmTitle)
						.setMessage(msg.toString())
						.setPositiveButton(
								getString(R.string.selfdispatch_btn_send),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The checked tickets are collected again at send time
										// instead of reusing the dialog text.
										ArrayList<String> lstTickets = new ArrayList<String>();
										int num = adp.getCount();
										for (int ii = 0; ii < num; ii++) {
											rowModel model = getModel(ii);
											if (model.checked)
												lstTickets.add(model.ticket);
										}
										MobilSend.SelfDispatch(lstTickets);
										finish();
									}
								}).show();
			}
		});
		// Stays disabled until getView or a checkbox click finds a checked row.
		okBtn.setEnabled(false);

		// Help button
		ImageView mHelp = (ImageView) findViewById(R.id.help);
		mHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View d) {
			}
		});
		HelpDialog.showLogo(this, mHelp);

		// Without an installed scanner the scan button cannot be used; typing tickets still works.
		if (!VApplication.isScannerInsalled(this))
			scanBtn.setEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Each returned code is filtered, then added checked only if non-null and isValid accepts
		// it; a missing or null list adds nothing.
		case 19:
			if (data != null) {
				ArrayList<String> lBarcodes = data
						.getStringArrayListExtra("scancodes");
				int num = 0;
				if (lBarcodes != null)
					num = lBarcodes.size();
				for (int ii = 0; ii < num; ii++) {
					String scancode = filterScancode(lBarcodes.get(ii));
					if (scancode != null && isValid(scancode)) {
						rowModel rdata = new rowModel(scancode, true);
						adp.add(rdata);
					}
				}
			}
			break;
		}
	}

	/**
	 * True only for a non-empty ticket that exactly equals no listed row's ticket; the loop stops
	 * at the first match. Adding "T1" twice keeps one row.
	 */
	private boolean isValid(String ticket) {
		boolean valid = false;
		if ((ticket != null) && (ticket.length() > 0)) {
			valid = true;
			int num = adp.getCount();
			for (int ii = 0; valid && ii < num; ii++) {
				rowModel row = (rowModel) adp.getItem(ii);
				if (row.ticket != null && row.ticket.equals(ticket))
					valid = false;
			}
		}
		return valid;
	}

	/**
	 * Counts checked rows; used to decide whether the OK button is enabled.
	 */
	private int getTicketCount() {
		int ticketCount = 0;
		int num = adp.getCount();
		for (int ii = 0; ii < num; ii++) {
			rowModel row = (rowModel) adp.getItem(ii);
			if (row.checked)
				ticketCount++;
		}
		return ticketCount;
	}

	/**
	 * In Flash mode, when FlashDefs.getDefs returns more than two parts, the second part (index 1)
	 * becomes the ticket; otherwise the code is returned unchanged, including null.
	 */
	private String filterScancode(String code) {
		String scancode = code;
		if (scancode != null) {
			if (M4Flag.isFlash()) {
				String[] trkNums = FlashDefs.getDefs(scancode);
				if (trkNums != null && trkNums.length > 2)
					scancode = trkNums[1];
			}
		}
		return scancode;
	}

	private rowModel getModel(int position) {
		// Reads through the list's adapter, which is adp.
		return (((RowAdapter) lst.getAdapter()).getItem(position));
	}

	class RowAdapter extends ArrayAdapter<rowModel> {
		RowAdapter(Context ctx, ArrayList<rowModel> models) {
			super(ctx, R.layout.selfdispatch_row, models);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			rowHolder holder = null;

			// A new row is inflated once with its holder and a single checkbox listener; recycled
			// rows reuse both. This is why the listener finds its row from the tag set on each
			// bind rather than from a captured position.
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.selfdispatch_row, parent,
						false);
				holder = new rowHolder(rowView);
				rowView.setTag(holder);
				holder.mCheck.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						rowModel model = getModel(pos);
						CheckBox check = (CheckBox) v;
						// Storing the state in the model keeps it across view recycling, and it is
						// what the OK dialog and the send step read.
						model.checked = check.isChecked();
						okBtn.setEnabled(getTicketCount() > 0);
					}
				});
			} else
				holder = (rowHolder) rowView.getTag();
			rowModel model = getModel(position);
			holder.mCheck.setTag(Integer.valueOf(position)); // Must use
																// Integer else
																// ClassCastException
			holder.mCheck.setText(model.ticket);
			holder.mCheck.setChecked(model.checked);
			// Every bind re-checks the enable state, so adding a checked row turns the OK button
			// on.
			okBtn.setEnabled(getTicketCount() > 0);
			return rowView;
		}
	}

	final class rowHolder {
		CheckBox mCheck;

		rowHolder(View base) {
			mCheck = (CheckBox) base.findViewById(R.id.CheckBox01);
		}
	}

	/**
	 * One list entry: the ticket text and whether it is ticked for dispatch.
	 */
	final class rowModel {
		public String ticket;
		public boolean checked;

		rowModel(String ticket, boolean bStatus) {
			this.ticket = ticket;
			this.checked = bStatus;
		}
	}
}
