/*
 * Runs a chain of dialogs that set a new status on the current stop's selected tickets, or reset
 * them. The constructor reads the selected ticket of `VStop.curStop`, loads the return-code
 * manager for its order type, and opens either the customer-cancel warning or the status picker. A
 * customer-cancel code with no authorized name on record sends the user through the warning and
 * the authorization-name prompt before the mandatory status note. Confirming the note or a reset
 * calls `doSetStatus`, then `exit`, which posts the reset flag and the chosen code to the caller's
 * handler. `selection`, `statusNote`, `authorizationName`, `option` and `isReset` carry state
 * between the dialogs.
 */
package com.zallevio.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevio.activities.SelectListTickets;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.List;
import java.util.Vector;

public class JRNSetStatus {

	private Button btnOK;
	/**
	 * Index into the status texts of `curStopActivity`. It is turned back into a code with
	 * `getICode(0, ...)`, and `doReset` sets it to -1.
	 */
	private int selection;
	private EditText mEdit1;
	private Handler callback;
	private Context ctx;
	private Button btnStatusNote, btnAuthNameOK;
	/**
	 * Holds `OPT_Default` or `OPT_CustCancel`. It picks the warning message and decides what
	 * follows a confirmed authorization name.
	 */
	private int option;
	private String statusNote;
	private M4Stop stop;
	private JRNRetCodeManager jrnRetCode;
	private String curStopActivity;
	/**
	 * Set only by `doReset`. It makes `doSetStatus` clear items instead of stamping them, and
	 * makes `exit` report arg1 = 1.
	 */
	private boolean isReset;
	private String authorizationName;
	
	private static final int OPT_Default = 0;
	private static final int OPT_CustCancel = 1;
	
	/**
	 * When `VStop.curStop` is null, no dialog opens and the handler never receives a message. The
	 * dialogs are shown straight from the constructor, so `ctx` must be able to host them.
	 */
	public JRNSetStatus(Context ctx, Handler hopt, int opt){
		this.ctx = ctx;
		callback = hopt;
		option = opt;
		VStop vstop = VStop.curStop;
		if(vstop != null){
			stop = SelectListTickets.getSelectedTicket(vstop);
			curStopActivity = stop.getOrderType();
			jrnRetCode = JRNRetCodeManager.get(curStopActivity);
			if(option == OPT_CustCancel)
			{
				popCustCancel();
			}
			else
			{
				doStatus();
			}
		}
	}
	
	private synchronized void doStatus(){
		// Preselects the row whose code matches the stop's current status, so the picker opens on
		// the existing state.
		selection = jrnRetCode.getICodeSelectIdx(0, curStopActivity, stop.getStatus());
		popSelectStatus();
	}
	
	private synchronized void popSelectStatus(){
		btnOK = new AlertDialog.Builder(ctx).setTitle(R.string.status_title).
				setSingleChoiceItems(jrnRetCode.getStopStatusTexts(curStopActivity), selection, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Only a change of row enables OK. Tapping the row that is already
						// selected leaves the button as it was.
						if(selection != which){
							selection = which;
							btnOK.setEnabled(true);
						}
					}
		}).setNeutralButton(R.string.act_reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				popConfirmReset();
			}
		}).
				setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						int icode = jrnRetCode.getICode(0, curStopActivity, selection);
						// A customer-cancel code is diverted to the warning and name prompt unless
						// an authorized name already exists for this stop. In that case the note
						// dialog opens directly.
						if(JRNRetCodeManager.isICodeCustCancel(icode))
						{
							if(!JRNExtraDataManager.hasAuthorizedName(stop))
							{
								popCustCancel();
								return;
							}
						}
						popStatusNote();
					}
		}).setNegativeButton(R.string.status_btn_cancel, null).show().getButton(AlertDialog.BUTTON_POSITIVE);
		// Runs after `show()`, because the button exists only once the dialog is displayed. For
		// example, a preselected index of 0 leaves OK disabled until the user taps another row,
		// say 2, which sets `selection` to 2 and enables it.
		btnOK.setEnabled(selection > 0);
	}
	
	private synchronized void popStatusNote(){
		// `ctx` must be an `Activity` here, or this cast fails.
		LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
		View view = inflater.inflate(R.layout.statusnote, null);
		((TextView)view.findViewById(R.id.edit1)).addTextChangedListener(
				new TextWatcher(){
			public void afterTextChanged(Editable s) {
				statusNote = s.toString();
				if(statusNote != null)
				{
					statusNote = statusNote.trim();
				}
				// A note of only spaces trims to empty and keeps OK disabled. The note is
				// therefore required, since the dialog has no other button and cannot be
				// cancelled.
				btnStatusNote.setEnabled(statusNote != null && statusNote.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
		});
		btnStatusNote = new AlertDialog.Builder(ctx).setView(view).setTitle(R.string.jrn_statusnote_title).
				setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Statuses are written before `exit` posts to the handler, so the receiver
						// sees the updated tickets.
						doSetStatus();
						exit();
					}
		}).setCancelable(false).show().getButton(AlertDialog.BUTTON_POSITIVE);
		btnStatusNote.setEnabled(false);
	}
	
	private synchronized void popConfirmReset(){
		(new AlertDialog.Builder(ctx)).
				setTitle(R.string.jrn_reset_title).setMessage(R.string.jrn_reset_msg).
				setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						doReset();
						exit();
					}
		}).setNegativeButton(R.string.btn_no, null).show();
	}
	
	private synchronized void popCustCancel(){
		// `OPT_Default` is the path reached from the status picker; any other option shows the
		// second message.
		int nmsgid = option == OPT_Default ? R.string.jrn_custcancel_msg1 : R.string.jrn_custcancel_msg2;
		VSpeech.speak(ctx, ctx.getString(R.string.jrn_custcancel_title));
		(new AlertDialog.Builder(ctx)).
				setTitle(R.string.jrn_custcancel_title).setMessage(nmsgid).setCancelable(false).
				setIcon(android.R.drawable.ic_dialog_alert).
				setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						popAuthorizeName();
					}
		}).setNegativeButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				popConfirmReset();
			}
		}).show();
	}
	
	private synchronized void popAuthorizeName(){
		LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
		View view = inflater.inflate(R.layout.keyin_2edit, null);
		TextView ledit = (TextView) view.findViewById(R.id.ledit1);
		ledit.setVisibility(View.GONE);
		mEdit1 = (EditText) view.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				authorizationName = s.toString();
				// Stores the raw text; it is trimmed only when saved on OK.
				btnAuthNameOK.setEnabled(authorizationName != null && authorizationName.trim().length() > 0);
			}
		});
		ledit = (TextView) view.findViewById(R.id.ledit2);
		TextView e2 = (TextView) view.findViewById(R.id.edit2);
		ledit.setVisibility(View.GONE);
		e2.setVisibility(View.GONE);
		btnAuthNameOK = new AlertDialog.Builder(ctx).setTitle(R.string.jrn_cancel_authorize_title).
							setMessage(R.string.jrn_cancel_authorize_msg).
							setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).
							setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									JRNExtraDataManager.setAuthorizedName(authorizationName.trim());									
									// The default path continues to the status note. The
									// customer-cancel option instead refreshes the existing item
									// notes on the ticket and its sub-stops, and this branch does
									// not call `exit`.
									if (option == OPT_Default) {
										popStatusNote();
									} else {
										updateItemStatusNote();
									}
								}
							}).show().getButton(AlertDialog.BUTTON_POSITIVE);
		btnAuthNameOK.setEnabled(false);
	}
	
	/**
	 * Applies the code for `selection` to every ticket currently selected for the current stop,
	 * not only `stop`. Each ticket loses its signer and gets the local status. On reset its items
	 * are cleared; otherwise the items take the code and, if one was entered, the note.
	 */
	private synchronized void doSetStatus(){
		// set all items of a stop the SAME status...
		int icode = jrnRetCode.getICode(0, curStopActivity, selection);
		// Re-reads `VStop.curStop` at apply time, rather than using the stop captured in the
		// constructor.
		List<M4Stop> selectedTickets = SelectListTickets.get(VStop.curStop).getSelectedTickets();
		int s = selectedTickets.size();

		for(int i = 0; i < s; i ++){
			M4Stop mstop = selectedTickets.get(i);
			if(mstop != null){
				mstop.clearSigner();
				mstop.setLocalStatus(icode, false);
				if(isReset){
					List<M4Item> items = mstop.getAllItems();
					if(items != null)
					{
						for(M4Item item : items){
							item.clearAll();
						}
					}
				} else {
					JRNRetCodeManager.SetItemsStatus(mstop, icode);
					// `statusNote` stays null only when the note field was never edited.
					if(this.statusNote != null)
					{
						JRNRetCodeManager.SetItemsStatusNote(mstop, statusNote);
					}
				}
			}
		}
	}
	
	/**
	 * Marks the reset, drops the selection to -1 and forgets the authorized name before applying.
	 * `exit` then reports the code that `getICode` returns for index -1.
	 */
	private synchronized void doReset(){
		isReset = true;
		selection = -1;
		option = OPT_Default;
		JRNExtraDataManager.setAuthorizedName(null);
		doSetStatus();
	}
	
	/**
	 * arg1 is 1 after a reset, otherwise 0. arg2 is the code for the final `selection`.
	 */
	private synchronized void exit(){
		Message cback = callback.obtainMessage();
		cback.arg1 = isReset ? 1 : 0;
		cback.arg2 = jrnRetCode.getICode(0, curStopActivity, selection);
		callback.sendMessage(cback);
	}
	
	/**
	 * Updates item notes on `stop` and then on each sub-stop in `stop.stops`, if that list exists.
	 */
	private synchronized void updateItemStatusNote(){
		if(stop != null){
			JRNRetCodeManager.updateItemsStatusNote(stop);
			Vector<M4Stop> substops = stop.stops;
			if(substops != null){
				for(M4Stop substop : substops){
					JRNRetCodeManager.updateItemsStatusNote(substop);
				}
			}
		}
	}
	
}
