/*
 * Builds and shows a dialog that lists the current stop's ticket and the tickets of its sub-stops,
 * each row with a checkbox, plus a select-all box. A row click or the select-all box writes the
 * choice into the current stop through updateSelectedTickets. The select-all box and the OK button
 * are then kept in step with the rows, through redisplayViews after a row click and directly
 * inside checkboxChanged. Pressing OK sends a message to the caller's Handler whose data holds an
 * int array under "selected", with 1 for each checked row and 0 for each unchecked one, in list
 * order.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Vector;

public class SelectTicketsFlash {

	final public Context ctx;
	private ListView lst;
	private CheckBox checkbox;
	private Button btn;
	public Handler callback;

	public String ticketLabel;
	public String[] lTicketChoices;
	/**
	 * Set only after the dialog is shown, so OK handling checks it for null and then sends a
	 * message with no data.
	 */
	private RowAdapter adp;

	public SelectTicketsFlash(Context context, ArrayList<M4Stop> selectTickets, Handler callback) {
		this.ctx = context;
		this.callback = callback;

		final VLabel vlabel = new VLabel("stop", "ticket");
		if (vlabel.label != null)
			this.ticketLabel = context.getString(R.string.select_title) + " "
					+ vlabel.label + "s";
		else
			this.ticketLabel = context.getString(R.string.select_title_ticket);

		final M4Stop stop = VStop.curStop.stop;

		// ticket choices
		lTicketChoices = new String[stop.numTickets];
		boolean[] bSelected = new boolean[stop.numTickets];

		lTicketChoices[0] = getDisplayTicket(stop);
		// Only row 0 starts from the stop's saved selection; every sub-stop row starts checked.
		bSelected[0] = VStop.curStop.stop.isTicketSelected(stop.ticket);

		for (int i = 0; i < stop.numTickets - 1; i++) {
			final M4Stop subStop = stop.stops.elementAt(i);
			lTicketChoices[i + 1] = getDisplayTicket(subStop);
			bSelected[i + 1] = true;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = ((Activity) ctx).getLayoutInflater();
		View v = factory.inflate(R.layout.selectticketsflash, null);
		lst = (ListView) v.findViewById(android.R.id.list);
		checkbox = (CheckBox) v.findViewById(R.id.ckb_selectall);

		AlertDialog dialog = builder.setTitle(this.ticketLabel)
				.setView(v)
				.setPositiveButton(this.ctx.getString(R.string.select_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {

								Message m = SelectTicketsFlash.this.callback.obtainMessage();
								int[] selected = null;

								if (adp != null) {
									int count = adp.getCount();
									selected = new int[count];

									for (int index = 0; index < count; index++) {
										final rowModel rm = getModel(index);
										selected[index] = (rm.checked) ? 1 : 0;
									}
								}

								// When closed, return the selected tickets
								if (selected != null) {
									Bundle b = new Bundle();

									b.putIntArray("selected", selected);
									m.setData(b);
								}
								SelectTicketsFlash.this.callback.sendMessage(m);
							}
						}).show();

		ArrayList<rowModel> list = new ArrayList<rowModel>();
		int nchoices = lTicketChoices.length;
		for (int i = 0; i < nchoices; i++) {
			list.add(new rowModel(lTicketChoices[i], bSelected[i]));
		}

		// The adapter exists only after show(), so redisplayViews, which reads adp and btn, must
		// run after both are set.
		adp = new RowAdapter(ctx, list);
		lst.setAdapter(adp);

		// AlertDialog only has its buttons after show(), which is why this lookup comes after the
		// builder chain.
		btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The box is synced with the row states while its listener is detached, so row 0 keeps
		// its saved state; the listener is attached afterwards.
		redisplayViews();
	}

	private synchronized String getDisplayTicket(M4Stop stop) {
		String ticket = null;

		if (stop != null) {
			if (stop.isFXOOrder()) {
				ticket = stop.ticket;

				String name = stop.getContactName();
				// fall back to the contact name field of the stop data
				if (name == null)
					name = stop.getStringData(9);

				String addr2 = stop.getAddressLine2();

				if (name != null)
					ticket += "\n    " + name;
				if (addr2 != null)
					ticket += "\n    " + addr2;
			} else {
				ticket = stop.ticket;
			}
		}

		return ticket;
	}

	/**
	 * Maps a row index back to a plain ticket, not the display text: index 0 is the current stop,
	 * and index k is stops.get(k-1). Returns null when there is no current stop or k-1 is out of
	 * range.
	 */
	private synchronized String getSelectedTicket(int index) {
		String ticket = null;
		final VStop vstop = VStop.curStop;

		if ((vstop != null) && (vstop.stop != null)) {
			if (index == 0) {
				ticket = vstop.stop.ticket;
			} else {
				final Vector<M4Stop> stops = vstop.stop.stops;

				if (stops != null && (index - 1) < stops.size()) {
					ticket = VStop.curStop.stop.stops.get(index - 1).ticket;
				}
			}
		}

		return ticket;
	}

	private synchronized rowModel getModel(int position) {
		return (((RowAdapter) lst.getAdapter()).getItem(position));
	}

	/**
	 * Select-all: sets every row's model and pushes each row's ticket state to the stop.
	 * invalidateViews redraws the rows so their checkboxes show the new models. OK is enabled
	 * exactly when the box was checked.
	 */
	public CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		synchronized public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			for (int i = 0; i < lst.getCount(); i++) {
				getModel(i).checked = isChecked;
				VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(i), isChecked);
			}

			lst.invalidateViews();

			btn.setEnabled(isChecked);
		}
	};

	/**
	 * With zero rows, 0 == 0 checks the select-all box while OK stays disabled. The listener is
	 * detached around setChecked because otherwise the programmatic change would fire
	 * checkboxChanged and overwrite every row.
	 */
	synchronized private void redisplayViews() {
		int ntickets = adp.getCount();
		int nselected = 0;
		boolean enableOKBtn = false;

		for (int i = 0; i < ntickets; i++) {
			if (getModel(i).checked) {
				nselected++;
				enableOKBtn = true;
			}
		}

		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked((nselected == ntickets));
		checkbox.setOnCheckedChangeListener(checkboxChanged);

		btn.setEnabled(enableOKBtn);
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
		public TextView mTxt;

		public rowHolder(View row) {
			mTxt = (TextView) row.findViewById(R.id.textView1);
			mCheck = (CheckBox) row.findViewById(R.id.CheckBox01);
		}
	}

	public class RowAdapter extends ArrayAdapter<rowModel> {

		public RowAdapter(Context context, ArrayList<rowModel> list) {
			super(context, R.layout.selectticketsflash_row, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			rowHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = ((Activity) parent.getContext())
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.selectticketsflash_row, parent,
						false);
				holder = new rowHolder(convertView);
				convertView.setTag(holder);

				// The listener is attached once per new row view and reads the row from the
				// checkbox tag, which is reset on every bind, so a recycled view acts on the row
				// it currently shows.
				holder.mCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int i = (Integer) v.getTag();

						rowModel rm = getModel(i);
						CheckBox ckbox = (CheckBox) v;

						// The stop is updated before the model, and redisplayViews then reads the
						// models.
						VStop.curStop.stop.updateSelectedTickets(
								getSelectedTicket(i), ckbox.isChecked());

						rm.checked = ckbox.isChecked();

						redisplayViews();
					}
				});
			} else {
				holder = (rowHolder) convertView.getTag();
			}

			rowModel rm = getModel(position);
			holder.mCheck.setTag(Integer.valueOf(position));
			holder.mTxt.setText(rm.ticket);
			holder.mCheck.setChecked(rm.checked);

			return (convertView);
		}
	}
}
