/*
 * Shows a non-cancelable dialog that summarizes the current stop for the signer. The constructor
 * builds one row for the stop in VStop.curStop, one for each of its numTickets - 1 substops, and a
 * final row summarizing the stop's form. It then binds the rows to a RowAdapter on the inflated
 * list. getItemInfo and getFormInfo each return the three strings a row shows: header, order type
 * and details. getView reads rows back through getModel, which goes through the adapter set on
 * lst, so the adapter must be attached before the list draws.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.model.M4Field;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Vector;

public class SignerConfirmServices {
	public final Context ctx;

	public static final int rowModel_type_item = 0;
	public static final int rowModel_type_form = 1;

	/**
	 * One list row: type selects item or form layout, and text holds exactly three strings
	 * (header, order, details), which getView indexes as 0 to 2.
	 */
	public final class rowModel {
		public int type;
		public String text[];

		public rowModel (int _type, String _text[]) {
			type = _type;
			text = _text;
		}
	}

	/**
	 * Caches the three TextViews of an inflated row so recycled rows skip findViewById.
	 */
	public final class rowHolder {
		public TextView mHeader;
		public TextView mOrder;
		public TextView mText;

		public rowHolder(View row) {
			mHeader = (TextView)row.findViewById(R.id.header);
			mOrder = (TextView)row.findViewById(R.id.order);
			mText = (TextView)row.findViewById(R.id.details);
		}
	}

	public class RowAdapter extends ArrayAdapter<rowModel> {
		public RowAdapter(Context context, ArrayList<rowModel> rowdata) {
			super(context, R.layout.rosenau_row, rowdata);
		}

		/**
		 * Inflates a row only when there is no view to recycle and stores its holder as the tag; a
		 * recycled row reuses the holder from that tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			rowHolder holder;
			rowModel row_data;

			if (convertView == null) {
				// The parent's context must be an Activity, because its layout inflater is taken
				// from it.
				Activity ctx = (Activity)parent.getContext();
				row = ctx.getLayoutInflater().inflate(R.layout.rosenau_row, parent, false);
				holder = new rowHolder(row);

				row.setTag(holder);

			} else {
				row = convertView;
				holder = (rowHolder)row.getTag();
			}

			row_data = getModel(position);

			holder.mText.setTag(Integer.valueOf(position));
			holder.mHeader.setText(row_data.text[0]);
			holder.mOrder.setText(row_data.text[1]);
			holder.mText.setText(row_data.text[2]);
			
			// Only item rows show the order type; the form row hides it with GONE, so it takes no
			// space.
			if (row_data.type == rowModel_type_item) {
				holder.mOrder.setVisibility(View.VISIBLE);
			} else {
				holder.mOrder.setVisibility(View.GONE);
			}

			return (row);
		}
	}

	private ListView lst;
	private RowAdapter adp;

	public SignerConfirmServices(Context context) {
		ctx = context;

		LayoutInflater myInflater;
		View theView;
		
		// The cast requires that the Context passed in be an Activity.
		myInflater = ((Activity)ctx).getLayoutInflater();
		theView = myInflater.inflate(R.layout.rosenaulist, null);
		
		lst = (ListView)theView.findViewById(android.R.id.list);
		
		
		//preprocess page data: one row per ticket of the stop and its substops, then the form row
		ArrayList<rowModel> rowdata = new ArrayList<rowModel>();
		rowModel ap = new rowModel(rowModel_type_item, getItemInfo(VStop.curStop.stop));
		rowdata.add(ap);
		
		// The first ticket is the stop itself and the remaining ones are in stops. For example,
		// numTickets 3 adds stops.get(0) and stops.get(1), which gives three item rows plus the
		// form row.
		if (VStop.curStop.stop.numTickets > 1) {
			for (int i = 0; i < VStop.curStop.stop.numTickets - 1; i++) {
				ap = new rowModel(rowModel_type_item, getItemInfo(VStop.curStop.stop.stops.get(i)));
				rowdata.add(ap);
			}
		}
		ap = new rowModel(rowModel_type_form, getFormInfo());
		rowdata.add(ap);

		adp = new RowAdapter(ctx, rowdata);

		lst.setAdapter(adp);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rosenau_confirm);
		builder.setView(theView);

		String textOK = ctx.getString(R.string.select_btn_ok);

		// A null listener still closes the dialog on OK. Because setCancelable(false) ignores back
		// presses, OK is the only way out.
		builder.setPositiveButton(textOK, null);

		builder.setCancelable(false);
		builder.show();
	}
	
	private synchronized String[] getItemInfo(M4Stop stop) {
		// When the stop has no items, or its first item is null, the row shows three empty
		// strings.
		String s[] = new String[] {"", "", ""};
		Vector<M4Item> vItem = stop.getItems();
		if (vItem != null && (stop.getItems().size() > 0)) {
			M4Item item = stop.getItems().get(0);
		
			if (item != null) {
				s = new String[3];
				s[0] = stop.ticket+"\n"+item.getStringData(4);
				s[1] = stop.getOrderType();
		
				String strStatus = ctx.getString(R.string.item_status_none); /* none */
				int status = item.getStatus();
				// A negative status keeps the "none" text; any other status is looked up in
				// M4RetCode.RetCodeText.
				if (status >= 0)
					strStatus = M4RetCode.RetCodeText.get(status);
				
				// item values 8 and 9: pieces and weight
				s[2] = String.format("Pieces: %3d     Weight: %d lbs.\nStatus: %s", 
						item.getIntValue(8),
						item.getIntValue(9),
						strStatus);
			}
		}
		return (s);
	}

	private synchronized String[] getFormInfo() {
		// With no form, the row is blank. With a form, the header defaults to "*** N/A ***" until
		// a "Yes" label is found.
		String s[] = new String[] {"", "", ""};
		M4Form form = VStop.curStop.stop.form;
		if (form != null) {
			s = new String[3];
			s[0] = "*** N/A ***";
			s[1] = "";
			if (form.fields != null) {
				int numField = VStop.curStop.stop.form.fields.size();
				M4Field field;
				StringBuffer sb = new StringBuffer("");
				String strFlag = "";
				int i;

				for (i = 0; i < numField; i ++) {
					field = VStop.curStop.stop.form.fields.get(i);
					if (field != null) {
						// skip view types 0, 1, 2 and 7
						if ((field.viewType == 0
								|| field.viewType == 1
								|| field.viewType == 2) 
								|| field.viewType == 7)
							continue;
						// A 'T' field sets the details line, and the last one in field order wins.
						// Each 'Y' field whose value is exactly "Yes" adds its label followed by
						// ", ".
						switch (field.type) {
						case 'T':
							strFlag = "Driver: " + field.value;
							break;
						case 'Y':
							if (field.value != null && field.value.equals("Yes")) {
								sb.append(field.label).append(", "); //Merge Yes and label
							}
							break;
						default:
							break;
						}
					}
				} /* End of for () */
				// This needs at least one label plus its separator. For example, "Liftgate,
				// Inside, " becomes "Liftgate, Inside". A lone empty label leaves just ", "
				// (length 2), so the header stays N/A.
				if (sb.length() > 2) {
					// Remove the trailing ", "
					s[0] = sb.substring(0, sb.indexOf(", ", sb.length() - 2));
				}
				s[2] = strFlag;
			}
		}
		return (s);
	}

	private synchronized rowModel getModel(int position) {
    	return(((RowAdapter)lst.getAdapter()).getItem(position));
    }

}
