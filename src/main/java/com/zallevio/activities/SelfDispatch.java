/*
 * Collects tickets to self-dispatch, either typed in and added with the add button or the editor
 * action, or bulk-scanned through TakeBarcode. Each ticket is added as a checked row unless it is
 * empty or already listed. OK opens a confirmation listing the checked tickets. Sending dispatches
 * them through MobilSend, one by one for Omni or CVSRetail after completing the start if needed,
 * or as one list otherwise, then calls finish, which also goes to the main activity.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.CssScanManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.UIUtility;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class SelfDispatch extends ListActivity {

	private RowAdapter adp;
	private Button okBtn;
	private ImageButton addBtn;
	private ListView lst;
	private String keyinTicket;
	private AutoCompleteTextView eText;

	public void onCreate(Bundle savedInstanceState) {
		final Button button;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfdispatch);

		VStop.curActivity = this;

		button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SelfDispatch.this, TakeBarcode.class);
				intent.putExtra("scanbulk", true);
				// Request code 19 is matched in onActivityResult to read the scanned codes.
				startActivityForResult(intent, 19);
			}
		});

		this.addBtn = (ImageButton) findViewById(R.id.imageButton1);
		this.addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// keyinTicket holds the trimmed text kept by the text watcher, and isValid rejects
				// empty or duplicate tickets.
				if (adp != null && isValid(keyinTicket)) {
					rowModel rm = new rowModel(keyinTicket, true);

					adp.add(rm);
					// Clearing the field fires afterTextChanged, which sets keyinTicket to "" and
					// disables the add button.
					eText.setText(null);
				}
			}
		});

		final TextView tv = ((TextView) findViewById(R.id.textView1));

		if (M4Flag.isFlash()) {
			tv.setText(R.string.pud_selfdispatch_txt);

		}

		this.eText = (AutoCompleteTextView) findViewById(R.id.EditText01);
		this.eText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				if (editable != null) {
					keyinTicket = eText.getText().toString();

					if (keyinTicket != null) {
						// Trimming means input made only of spaces leaves the add button disabled.
						keyinTicket = keyinTicket.trim();
						addBtn.setEnabled(keyinTicket.length() > 0);
					} else {
						addBtn.setEnabled(false);
					}
				} else
					addBtn.setEnabled(false);
			}
		});
		this.eText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Adds the ticket the same way the add button does, and returns true to consume
				// the action.
				keyinTicket = eText.getText().toString().trim();

				if (adp != null && isValid(keyinTicket)) {
					rowModel rm = new rowModel(keyinTicket, true);

					adp.add(rm);
					eText.setText(null);
				}

				return (true);
			}
		});
		// With no suggestion adapter, the field offers no completions.
		this.eText.setAdapter(null);
		this.eText.setText(null);

		// setup listview
		this.lst = getListView();
		ArrayList<rowModel> list = new ArrayList<rowModel>();
		this.adp = new RowAdapter(this, list);
		this.lst.setAdapter(this.adp);

		this.okBtn = (Button) findViewById(R.id.button2);
		this.okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuffer msg = new StringBuffer();
				int titleid;

				if (M4Flag.isFlash()) {
					titleid = R.string.pud_selfdispatch_title_confirm;
					msg.append(getString(R.string.pud_selfdispatch_txt) + "\n");
				} else {
					titleid = R.string.selfdispatch_title_confirm;
					msg.append(getString(R.string.selfdispatch_confirm_msg) + "\n");
				}

				// The confirmation lists only checked rows, each tab-indented under the header
				// line.
				int count = adp.getCount();

				for (int i = 0; i < count; i++) {
					rowModel rm = getModel(i);

					if (rm.checked)
						msg.append("\t" + rm.ticket + "\n");
				}

				new AlertDialog.Builder(SelfDispatch.this).setTitle(titleid)
						.setMessage(msg.toString())
						.setPositiveButton(getString(R.string.selfdispatch_btn_send), new DialogInterface.OnClickListener() {
						
							@SuppressWarnings("synthetic-access") @Override public void onClick(DialogInterface dialog, int which) {
								// The checked list is rebuilt when Send is pressed, from the rows
								// as they are then.
								ArrayList<String> selfDispatchList = new ArrayList<String>();
								int count = adp.getCount();

								for (int i = 0; i < count; i++) {
									rowModel rm = getModel(i);
										
									if (rm.checked) {
										selfDispatchList.add(rm.ticket);
									}
								}

								// Omni and CVSRetail send one request per ticket, and only after
								// the start stop is completed. Other builds send the whole list in
								// one call.
								if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
									if (!VStop.hasStartStopCompleted()) {
										// keep the active stop across completeStart()
										VStop temp = VStop.activeStop;
										CssScanManager.get().completeStart();
										VStop.activeStop = temp;
										VStop.initCurStop();
									}
									// Initiate the self dispatch
										for (String ticket : selfDispatchList) {
											MobilSend.SelfDispatch(null, ticket);
										}
								}
								else {
										MobilSend.SelfDispatch(selfDispatchList);
									}
									finish();
								
							} }).show();
			}
		});
		// The list starts empty, so OK stays disabled until getView finds a checked row.
		this.okBtn.setEnabled(false);

		final ImageView imgHelp = (ImageView) findViewById(R.id.help);

		imgHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Not implemented
			}
		});
		HelpDialog.showLogo(this, imgHelp);

		// disable scanning when no scanner is available
		if (!VApplication.isScannerInsalled(this) && !M4Flag.useScandit() && !M4Flag.useMLKitForScanning())
			button.setEnabled(false);
	}

	/**
	 * Any call to finish, including the one after sending, first goes to the main activity.
	 */
	@Override
	public void finish() {
		UIUtility.goToMainActivity(this);
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 19 && data != null) {
			ArrayList<String> lscans = data.getStringArrayListExtra("scancodes");
			int nscans = ((lscans != null) ? lscans.size() : 0);

			// Each code is filtered and then validated against the adapter, which already holds
			// earlier codes from this batch, so a duplicate within one scan batch is also dropped.
			for (int i = 0; i < nscans; i++) {
				String ticket = lscans.get(i);

				ticket = filterScancode(ticket);
				
				if (ticket != null && isValid(ticket)) {
					rowModel rm = new rowModel(ticket, true);

					adp.add(rm);
				}
			}
		}
	}

	/**
	 * True only for a non-empty ticket with no exact, case-sensitive match among the listed rows;
	 * the scan stops at the first match.
	 */
	private synchronized boolean isValid(String ticket) {
		boolean retVal = false;

		if (ticket != null && ticket.length() > 0) {
			int count = adp.getCount();

			retVal = true;

			for (int i = 0; retVal && i < count; i++) {
				rowModel rm = adp.getItem(i);
				String rowTicket = rm.ticket;

				if (rowTicket != null && rowTicket.equals(ticket))
					retVal = false;
			}
		}

		return retVal;
	}

	private synchronized int getTicketCount() {
		int count = adp.getCount();
		int retVal = 0;

		for (int i = 0; i < count; i++) {
			if (adp.getItem(i).checked)
				retVal++;
		}

		return (retVal);
	}

	/**
	 * In Flash mode, when FlashDefsManager returns more than two fields, the second (defs[1])
	 * becomes the ticket. A three-field result yields defs[1]; anything shorter, or non-Flash
	 * mode, returns the scancode unchanged.
	 */
	private synchronized String filterScancode(String scancode) {

		if (scancode != null) {
			if (M4Flag.isFlash() ) {
				String[] defs = FlashDefsManager.getDefs(scancode);

				if (defs != null && defs.length > 2)
					return defs[1];
			}
		}

		return scancode;

	}

	private synchronized rowModel getModel(int position) {
		return (((RowAdapter) lst.getAdapter()).getItem(position));
	}

	final public class rowModel {
		public String ticket;
		public boolean checked;

		public rowModel(String _ticket, boolean _checked) {
			ticket = _ticket;
			checked = _checked;
		}
	}

	final public class rowHolder {
		public CheckBox mCheck;

		public rowHolder(View row) {
			mCheck = (CheckBox) row.findViewById(R.id.CheckBox01);
		}
	}

	public class RowAdapter extends ArrayAdapter<rowModel> {

		public RowAdapter(Context ctx, ArrayList<rowModel> list) {
			super(ctx, R.layout.selfdispatch_row, list);
		}

		/**
		 * Each bind re-tags the checkbox with its position for the shared click listener, and
		 * recounts the checked rows to set the OK button.
		 */
		@SuppressWarnings("synthetic-access") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			rowHolder holder = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.selfdispatch_row,
						parent, false);
				holder = new rowHolder(convertView);
				convertView.setTag(holder);

				holder.mCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access") public void onClick(View v) {
						final int id = (Integer) v.getTag();
						final rowModel rm = getModel(id);
						final CheckBox ckbox = (CheckBox) v;

						// The model follows the checkbox, then OK is enabled while at least one
						// row stays checked.
						rm.checked = ckbox.isChecked();
						okBtn.setEnabled((getTicketCount() > 0));
					}
				});
			} else {
				holder = (rowHolder) convertView.getTag();
			}

			final rowModel rm = getModel(position);

			holder.mCheck.setTag(Integer.valueOf(position));
			holder.mCheck.setText(rm.ticket);
			holder.mCheck.setChecked(rm.checked);

			okBtn.setEnabled((getTicketCount() > 0));

			return (convertView);
		}
	}
}
