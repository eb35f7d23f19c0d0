/*
 * Runs a status dialog chain for the current stop's selected tickets, started from the constructor
 * when VStop.curStop and its stop exist. The first checked choice comes from the status of the
 * ticket returned by SelectListTickets; OK opens a required note dialog and then applies the
 * chosen code to every selected ticket, while Reset asks for confirmation and clears item data
 * instead. Each finishing path sends one message to the caller's handler, arg1 1 after a reset and
 * 0 otherwise; Cancel and No send nothing.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;

import java.util.List;

public class JRNSetStatus
{
	private Context ctx;
	private Handler callback;
	private Button btnOK;
	private Button btnStatusNote;
	private JRNRetCode jrnRetCode;
	private String curStopActivity;
	/**
	 * Position in the status list, passed back to JRNRetCode to get the code.
	 */
	private int selection;
	private M4Stop stop;
	/**
	 * Set only by doReset and read by doSetStatus and exit.
	 */
	private boolean isReset;
	private String statusNote;

	public JRNSetStatus(Context context, Handler handler)
	{
		ctx = context;
		callback = handler;

		if (VStop.curStop != null)
			if (VStop.curStop.stop != null)
				doStatus();
	}

	private void doStatus()
	{
		stop = SelectListTickets.getSelectedTicket(VStop.curStop);
		curStopActivity = stop.getOrderType();
		jrnRetCode = new JRNRetCode(curStopActivity);
		// Maps the ticket's current status to a list position for the first checked item.
		selection = jrnRetCode.getICodeSelectIdx(0, curStopActivity, stop.getStatus());

		popSelectStatus();
	}

	private void popSelectStatus()
	{
		btnOK = new AlertDialog.Builder(ctx).setTitle(R.string.status_title)
				.setSingleChoiceItems(jrnRetCode.getStopStatusTexts(curStopActivity), selection,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								selection = which;
								btnOK.setEnabled(true);
							}
						}).setNeutralButton(R.string.act_reset, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						popConfirm();
					}
				}).setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						popStatusNote();
					}
				}).setNegativeButton(R.string.status_btn_cancel, null).show().getButton(DialogInterface.BUTTON_POSITIVE);

		// OK starts disabled when the initial position is 0 or less; picking any item enables it.
		btnOK.setEnabled(selection > 0);
	}

	private void popStatusNote()
	{
		Activity act = (Activity) ctx;
		View v = act.getLayoutInflater().inflate(R.layout.statusnote, null);

		TextView mEdit1 = (TextView) v.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// The note is trimmed and OK stays enabled only while it is non-empty, so a blank note
			// is never applied.
			public void afterTextChanged(Editable s)
			{
				statusNote = s.toString();
				if (statusNote != null)
					statusNote = statusNote.trim();

				btnStatusNote.setEnabled((statusNote != null) && (statusNote.length()>0));
			}
		});

		btnStatusNote = new AlertDialog.Builder(ctx).setView(v).setTitle(R.string.jrn_statusnote_title)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						doSetStatus();
						exit();
					}
				}).setCancelable(false).show().getButton(DialogInterface.BUTTON_POSITIVE);

		// Disabled until text is typed; the dialog is not cancelable, so OK is its only way out.
		btnStatusNote.setEnabled(false);
	}

	private void popConfirm()
	{
		new AlertDialog.Builder(ctx).setTitle(R.string.jrn_reset_title).setMessage(R.string.jrn_reset_msg)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						doReset();
						exit();
					}
				}).setNegativeButton(R.string.btn_no, null).show();
	}

	private void doSetStatus()
	{
		// After a reset selection is -1, and that value is what gets mapped to a code here.
		int iCode = jrnRetCode.getICode(0, curStopActivity, selection);
		M4Stop lstop;
		List<M4Item> items;
		List<M4Stop> selectedTickets;
		int num;

		// Applies to all tickets selected in the list, not only the one read in doStatus.
		selectedTickets = SelectListTickets.get(VStop.curStop).getSelectedTickets();
		num = selectedTickets.size();

		for (int ii = 0; ii < num; ii++)
		{
			lstop = selectedTickets.get(ii);
			if (lstop != null)
			{
				// Signer and local status are replaced on every ticket; items are then either
				// cleared on reset or given the code and note.
				lstop.clearSigner();
				lstop.setLocalStatus(iCode, false);

				if (isReset)
				{
					items = lstop.getAllItems();
					if (items != null)
						for (M4Item litem : items)
							litem.clearAll();
				}
				else
				{
					JRNRetCode.SetItemsStatus(lstop, iCode);
					if (statusNote != null)
						JRNRetCode.SetItemsStatusNote(lstop, statusNote);
				}
			}
		}
	}

	private void doSetStatusNote()
	{
		JRNRetCode.SetItemsStatusNote(stop, statusNote);
	}

	private void doReset()
	{
		// isReset must be set before doSetStatus, which branches on it to clear items.
		isReset = true;
		selection = -1;
		doSetStatus();
	}

	private void exit()
	{
		Message msg = callback.obtainMessage();
		// The caller tells a reset from a status change by arg1.
		msg.arg1 = isReset ? 1 : 0;
		callback.sendMessage(msg);
	}
}
