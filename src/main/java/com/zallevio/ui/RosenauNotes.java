/*
 * Builds and shows a modal confirmation dialog that lists the current stop (VStop.curStop) and its
 * linked tickets, followed by a summary row for the stop's form. The constructor collects one
 * three-string text array per row from getItemInfo and getFormInfo, wraps each array in a
 * rowModel, and hands the list to RowAdapter. RowAdapter binds each array into the header, order
 * and details views of a recycled row. The context must be an Activity, and VStop.curStop must
 * already be set before construction.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.model.M4Field;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class RosenauNotes {

	/**
	 * Row kinds: item rows show the order line, and form rows hide it.
	 */
	static final int rowModel_type_item = 0;
	static final int rowModel_type_form = 1;

	final Context ctx;
	private ListView lst;
	private RowAdapter adp;

	public RosenauNotes(Context context) {

		ctx = context;

		View v = ((Activity) ctx).getLayoutInflater().inflate(
				R.layout.rosenaulist, null);
		lst = (ListView) v.findViewById(android.R.id.list);

		ArrayList<rowModel> models = new ArrayList<rowModel>();
		models.add(new rowModel(rowModel_type_item,
				getItemInfo(VStop.curStop.stop)));

		// With numTickets of 3, the loop adds stops.get(0) and stops.get(1), giving three item
		// rows in all, counting the main stop.
		if (VStop.curStop.stop.numTickets > 1) {

			for (int ii = 0; ii < VStop.curStop.stop.numTickets - 1; ii++)
				models.add(new rowModel(rowModel_type_item,
						getItemInfo(VStop.curStop.stop.stops.get(ii))));
		}
		models.add(new rowModel(rowModel_type_form, getFormInfo()));

		adp = new RowAdapter(ctx, models);
		lst.setAdapter(adp);

		// The OK button has no listener, so it only closes the dialog, and setCancelable(false)
		// stops the back key from dismissing it.
		new AlertDialog.Builder(context)
				.setTitle(R.string.rosenau_confirm)
				.setView(v)
				.setPositiveButton(ctx.getString(R.string.select_btn_ok), null)
				.setCancelable(false).show();
	}

	/**
	 * Returns null when the stop has no item list or an empty one; otherwise returns the header,
	 * the order type and a pieces/weight/status line, all taken from the first item only.
	 */
	private String[] getItemInfo(M4Stop stop) {

		String[] data = null;

		if (stop.getItems() != null) {

			M4Item item = null;
			if (stop.getItems().size() > 0)
				item = stop.getItems().get(0);

			if (item != null) {

				data = new String[3];
				data[0] = new StringBuilder().append(stop.ticket).append("\n")
						.append(item.getStringData(4))
						.toString();
				data[1] = stop.getOrderType();

				String itemStatus = ctx.getString(R.string.item_status_none);
				// A negative status keeps the "none" text instead of looking up a return-code
				// text.
				if (item.getStatus() >= 0)
					itemStatus = M4RetCode.RetCodeText.get(item.getStatus());

				data[2] = String
						.format("Pieces: %3d     Weight: %d lbs.\nStatus: %s",
								item.getIntValue(8),
								item.getIntValue(9),
								itemStatus);
			}
		}
		return data;
	}

	/**
	 * Returns null when the stop has no form. The labels of 'Y' fields whose value is "Yes" are
	 * joined into the header, and the last 'T' field seen becomes the driver line.
	 */
	private String[] getFormInfo() {

		String[] data = null;

		if (VStop.curStop.stop.form != null) {

			data = new String[3];
			data[0] = "*** N/A ***";
			data[1] = "";

			if (VStop.curStop.stop.form.fields != null) {

				String edit = "";
				StringBuffer sb = new StringBuffer("");
				int numFields = VStop.curStop.stop.form.fields.size();
				for (int ii = 0; ii < numFields; ii++) {

					M4Field field = VStop.curStop.stop.form.fields
							.get(ii);
					// Fields whose viewType is 0, 1, 2 or 7 are skipped.
					if (field != null && field.viewType != 0
							&& field.viewType != 1
							&& field.viewType != 2
							&& field.viewType != 7) {

						if (field.type == 'T')
							edit = "Driver: " + field.value;
						else if (field.type == 'Y'
								&& field.value != null
								&& field.value.equals("Yes"))
							sb.append(new StringBuilder().append(field.label)
									.append(", ").toString());
					}
				}

				// Trims the trailing separator: labels "A" and "B" give "A, B, " of length 6,
				// indexOf finds ", " at 4, and the header becomes "A, B". With no matching labels
				// the header stays "*** N/A ***".
				if (sb.length() > 2) {

					int idx = sb.indexOf(", ", sb.length() - 2);
					data[0] = sb.substring(0, idx);
				}

				data[2] = edit;
			}
		}
		return data;
	}

	/**
	 * Reads through the ListView's adapter, so it only works once setAdapter has run.
	 */
	private rowModel getModel(int position) {
		return ((RowAdapter) lst.getAdapter()).getItem(position);
	}

	class RowAdapter extends ArrayAdapter<rowModel> {
		RowAdapter(Context ctx, ArrayList<rowModel> models) {
			super(ctx, R.layout.rosenau_row, models);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			rowHolder tag;

			if (convertView == null) {
				rowView = ((Activity) parent.getContext()).getLayoutInflater()
						.inflate(R.layout.rosenau_row, parent, false);
				tag = new rowHolder(rowView);
				rowView.setTag(tag);
			} else
				tag = (rowHolder) rowView.getTag();

			rowModel model = getModel(position);

			tag.mText.setTag(position);
			// A null text array from getItemInfo or getFormInfo is replaced with three nulls so
			// the row still binds.
			String[] text = model.text != null ? model.text : new String[3];
			tag.mHeader.setText(text[0]);
			tag.mOrder.setText(text[1]);
			tag.mText.setText(text[2]);
			// The form row has no order text.
			tag.mOrder
					.setVisibility(model.type == rowModel_type_item ? View.VISIBLE : View.GONE);
			return rowView;
		}
	}

	/**
	 * Holds the cached child views of one row; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	final class rowHolder {

		TextView mHeader, mOrder, mText;

		rowHolder(View base) {
			mHeader = (TextView) base.findViewById(R.id.header);
			mOrder = (TextView) base.findViewById(R.id.order);
			mText = (TextView) base.findViewById(R.id.details);
		}
	}

	final class rowModel {

		public int type;
		public String[] text;

		rowModel(int type, String[] text) {

			this.type = type;
			this.text = text;
		}
	}
}
