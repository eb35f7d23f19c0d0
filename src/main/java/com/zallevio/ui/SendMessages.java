/*
 * Sends a free-form or canned message, either for the current stop's tickets or for a single
 * serial "0" when opened at route level or with no current stop. Canned messages come from VCanMsg
 * and fill a spinner. msgIdx records the spinner choice, which is later mapped back into lCanMsg,
 * shifted by one when slot 0 is the key-in entry. In Flash mode only canned messages are offered,
 * and the typed text is sent along with the message number. When the stop has child stops, a
 * multi-choice dialog picks which tickets receive the message. The send button then sends one
 * message per selected serial and closes the screen.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4CanMsg;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class SendMessages extends Activity {

	TextView lMin;
	TextView lMsg;
	TextView mMin;
	TextView mMsg;
	String[] canMsgChoices;
	int msgIdx;
	int msgRcp;
	/**
	 * True when opened from MainActivity or RouteList; route-level screens hide canned messages
	 * numbered 90 and above.
	 */
	boolean atRouteLevel;
	/**
	 * serialnos, tickets and selected are parallel arrays; selected[i] decides whether
	 * serialnos[i] gets the message.
	 */
	String[] serialnos;
	String[] tickets;
	boolean selected[];
	boolean useCannedMsgOnly;
	List<M4CanMsg> lCanMsg;

	/**
	 * Free text from mMsg, kept current by afterTextChanged; newlines become spaces before
	 * sending.
	 */
	String sMsg = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessages);

		// Must be evaluated before the next line replaces curActivity with this activity.
		atRouteLevel = (VStop.curActivity instanceof MainActivity || VStop.curActivity instanceof RouteList);
		VStop.curActivity = this;

		useCannedMsgOnly = M4Flag.isFlash();

		lMin = (TextView) findViewById(R.id.TextView05);
		lMsg = (TextView) findViewById(R.id.TextView06);
		mMin = (TextView) findViewById(R.id.EditText01);
		mMsg = (TextView) findViewById(R.id.AutoCompleteTextView01);

		mMsg.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Any edit of the message field clears mMin.
				mMin.setText("");
			}

			public void afterTextChanged(Editable s) {
				sMsg = s.toString();
			}
		});
		String[] recipients = { getString(R.string.msgrcp_dispatcher),
				getString(R.string.msgrcp_csr) };

		Spinner rcpSpinner = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<String> rcpAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, recipients);
		rcpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rcpSpinner.setAdapter(rcpAdapter);
		// The recipient spinner is shown but cannot be changed, so its first entry stays
		// displayed.
		rcpSpinner.setEnabled(false);
		List<String> lstCanMsgText = getDisplayMessage();
		int numCanMsg = 0;
		if (lstCanMsgText != null)
			numCanMsg = lstCanMsgText.size();
		// Slot 0 holds the key-in choice unless only canned messages are allowed
		int idx = 1;
		if (useCannedMsgOnly)
			idx = 0;
		// With three canned messages and key-in allowed there are four choices: key-in, then the
		// three texts; in Flash mode there are three.
		canMsgChoices = new String[numCanMsg + idx];
		if (idx > 0)
			canMsgChoices[0] = getString(R.string.canmsg_keyin);
		for (int ii = 0; ii < numCanMsg; ii++)
			canMsgChoices[ii + idx] = lstCanMsgText.get(ii);
		Spinner canSpinner = (Spinner) findViewById(R.id.Spinner02);
		ArrayAdapter<String> canAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, canMsgChoices);
		canAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		canSpinner.setAdapter(canAdapter);
		canSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> spinner,
							View arg1, int selected, long id) {
						msgIdx = selected;
						// The key-in slot, or any choice in Flash mode, shows the free-text field;
						// other canned choices show mMin instead.
						if (selected == 0 || useCannedMsgOnly) {
							lMin.setVisibility(View.GONE);
							mMin.setVisibility(View.GONE);
							lMsg.setVisibility(View.VISIBLE);
							mMsg.setVisibility(View.VISIBLE);
						} else {
							lMsg.setVisibility(View.GONE);
							mMsg.setVisibility(View.GONE);
							lMin.setVisibility(View.VISIBLE);
							mMin.setVisibility(View.VISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		Button btnAction = (Button) findViewById(R.id.Button01);
		btnAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sMsg = sMsg.replaceAll("\n", " ");
				sendMessages();
				finish();
			}
		});

		ImageView mHelp = (ImageView) findViewById(R.id.help);
		mHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View d) {
			}
		});
		HelpDialog.showLogo(this, mHelp);

		// Default target: one serial "0", selected, used at route level or when there is no
		// current stop.
		serialnos = new String[1];
		selected = new boolean[1];
		serialnos[0] = "0";
		selected[0] = true;
		if (!atRouteLevel && VStop.curStop != null && VStop.curStop.stop != null) {
			serialnos[0] = VStop.curStop.stop.serialno;
			// With child stops there are numTickets entries: index 0 is the stop itself and index
			// ii > 0 is stops.get(ii - 1). For example, numTickets 3 gives the stop, stops[0] and
			// stops[1].
			if (VStop.curStop.stop.stops != null) {
				int num = VStop.curStop.stop.numTickets;
				serialnos = new String[num];
				tickets = new String[num];
				selected = new boolean[num];
				for (int ii = 0; ii < num; ii++) {
					M4Stop stop = VStop.curStop.stop;
					if (ii > 0)
						stop = VStop.curStop.stop.stops.get(ii - 1);
					serialnos[ii] = stop.serialno;
					tickets[ii] = stop.ticket;
					selected[ii] = true;
				}
				// All tickets start selected; the dialog lets the user untick some.
				selectTickets();
			}
		}
	}

	private void selectTickets() {
		String ticketLabel;
		// With a label from VLabel the title is select_title, the label and "s"; otherwise a fixed
		// title is used.
		VLabel vlabel = new VLabel("stop", "ticket");
		if (vlabel != null && vlabel.label != null)
			ticketLabel = getString(R.string.select_title) + " "
					+ vlabel.label + "s";
		else
			ticketLabel = getString(R.string.select_title_ticket);

		// The dialog cannot be cancelled. OK needs no listener because each tick already writes
		// into selected.
		new AlertDialog.Builder(this).setTitle(ticketLabel).setCancelable(false)
				.setMultiChoiceItems(tickets, selected, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						selected[which] = isChecked;
					}
				}).setPositiveButton(R.string.status_btn_ok, null).show();
	}

	/**
	 * Field 1 of each canned message is parsed as its number and field 2 is the shown text; at
	 * route level numbers 90 and up are skipped. Returns null when there is no list, leaving only
	 * the key-in choice.
	 */
	private List<String> getDisplayMessage() {
		String msgTxt;
		List<String> displayMsg = null;
		lCanMsg = VCanMsg.listCanMessages();
		if (lCanMsg != null) {
			displayMsg = new ArrayList<String>();
			for (M4CanMsg canMsg : lCanMsg) {
				int msgNo = Integer.valueOf(canMsg.getStringData(1)).intValue();
				msgTxt = canMsg.getStringData(2);
				if ( (msgNo>=90) && atRouteLevel ) continue;
				displayMsg.add(msgTxt);
			}
		}
		return displayMsg;
	}

	private void sendMessages() {
		try
		{
			// Sends one message per selected serial.
			int num = serialnos.length;
			for (int ii = 0; ii < num; ii++)
			{
				if (selected[ii])
				{
					if (useCannedMsgOnly)
					{
						// In Flash mode there is no key-in slot, so msgIdx indexes lCanMsg
						// directly and the typed text goes with the number.
						int msgNo = Integer.valueOf(lCanMsg.get(msgIdx).getStringData(1)).intValue();
						MobilSend.CanMsg(serialnos[ii], msgNo, sMsg);
					}
					else
					{
						String msg;
						if (msgIdx == 0)
							msg = sMsg;
						else
							msg = mMin.getText().toString();
						if (msgIdx == 0) // Keyed in, send free form
							MobilSend.FreeFormMsg(serialnos[ii], msg);
						else
						{
							// Minus one removes the key-in slot offset; the text from mMin goes
							// with the number.
							int msgNo = Integer.valueOf(lCanMsg.get(msgIdx - 1).getStringData(1)).intValue();
							MobilSend.CanMsg(serialnos[ii], msgNo, msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure stops the remaining sends and is only printed; the click handler still
			// closes the activity.
			e.printStackTrace();
		}
	}
}
