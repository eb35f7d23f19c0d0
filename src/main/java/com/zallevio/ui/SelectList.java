/*
 * Shows a shared multi-select dialog over SelectObject rows with a select-all checkbox. On OK it
 * sends the indices of checked rows to the caller's Handler. One lazily created instance is
 * reused, so each show() overwrites the list, adapter, button and callback fields, and the dismiss
 * listener clears them afterwards. Row checkboxes and the select-all box both edit the models'
 * checked flags. redisplayViews keeps the select-all box and the OK button in step with those
 * flags.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectList {
		public final static String Selection = "selection";
		/**
		 * Select-all listener: it sets every row's flag to the new state, redraws the rows, and
		 * enables OK only when everything is now checked.
		 */
		CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int ii = 0; ii < lst.getCount(); ii++) {
					SelectObject model = getModel(ii);
					model.checked = isChecked;
				}
				lst.invalidateViews();
				btn.setEnabled(isChecked);
			}
		};
		private ListView lst;
		private CheckBox checkbox;
		private Button btn;
		private RowAdapter adp;
		private Context ctx;
		private Handler callback;
		private static SelectList selectList = null;

		public static SelectList get() {
			if (selectList == null) {
				selectList = new SelectList();
			}
			return selectList;
		}

		String[] choices;
		boolean[] bChoices;
		
		/**
		 * The context must be an Activity, since the layout inflater is taken by casting it.
		 */
		public void show(final Context context, String title, ArrayList<SelectObject> models, 
				Handler icallback) {
			ctx = context;
			callback = icallback;
			
			View v = ((Activity) ctx).getLayoutInflater().inflate(
					R.layout.selectobject, null);
			lst = (ListView) v.findViewById(android.R.id.list);
			checkbox = (CheckBox) v.findViewById(R.id.ckb_selectall);

			AlertDialog aDialog = new AlertDialog.Builder(context)
					.setTitle(title)
					.setView(v)
					.setPositiveButton(ctx.getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Message msg = callback.obtainMessage();
									ArrayList<Integer> lstSelected = null;
									
									// Indices follow the order of the models list. For example,
									// rows 0 and 2 checked send [0, 2] under the Selection key.
									if (adp != null) {
										int num = adp.getCount();
										for (int ii = 0; ii < num; ii++) {
											SelectObject model = getModel(ii);
											if (model.checked) {
												if (lstSelected == null) {
													lstSelected = new ArrayList<Integer>();
												}
												lstSelected.add(ii);
											}
										}
									}
									if (lstSelected != null) {
										Bundle data = new Bundle();
										data.putIntegerArrayList(Selection, lstSelected);
										msg.setData(data);
									} // nothing selected: message is sent without data
									callback.sendMessage(msg);
								}
							}).show();
			// The adapter and button are set up after show(), because the positive button exists
			// only once the dialog is shown; redisplayViews needs both.
			adp = new RowAdapter(ctx, models);
			lst.setAdapter(adp);
			btn = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			redisplayViews();
			aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Drop the Activity-bound references held by the shared instance, unless a
					// newer show() replaced them.
					if (btn == ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)) {
						ctx = null;
						callback = null;
						adp = null;
						lst = null;
						btn = null;
						checkbox = null;
					}
				}
			});
		}

		private void redisplayViews() {
			boolean hasChecked = false;
			int numChecked = 0;
			int num = adp.getCount();
			for (int ii = 0; ii < num; ii++) {
				SelectObject model = getModel(ii);
				if (model.checked) {
					hasChecked = true;
					numChecked++;
				}
			}
			// The listener is detached while syncing, so setChecked does not fire checkboxChanged
			// and overwrite every row's flag.
			checkbox.setOnCheckedChangeListener(null);
			// An empty list counts as all checked, since 0 equals 0.
			checkbox.setChecked(numChecked == num);
			checkbox.setOnCheckedChangeListener(checkboxChanged);
			btn.setEnabled(hasChecked);
		}

		/**
		 * Reads through the list view's current adapter, so it works only while lst is set,
		 * between show() and dismissal.
		 */
		private SelectObject getModel(int position) {
			return (((RowAdapter) lst.getAdapter()).getItem(position));
		}

		class SelectObject {
			public SelectObject(String main, String sub, boolean selected) {
				this.main = main;
				this.sub = sub;
				this.checked = selected;
			}

			public boolean checked;
			public String main;
			public String sub;
		}

		class RowAdapter extends ArrayAdapter<SelectObject> {
			RowAdapter(Context ctx, ArrayList<SelectObject> models) {
				super(ctx, R.layout.selectobject_row, models);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				rowHolder tag;

				if (convertView == null) {
					rowView = ((Activity) parent.getContext())
							.getLayoutInflater().inflate(
									R.layout.selectobject_row, parent, false);
					tag = new rowHolder(rowView);
					rowView.setTag(tag);
					// The click listener is added once per new row view. It finds its model
					// through the position tag, which getView resets on every reuse.
					tag.mCheck.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							SelectObject model = getModel(pos);
							CheckBox check = (CheckBox) v;
							model.checked = check.isChecked();
							redisplayViews();
						}
					});
				} else {
					tag = (rowHolder) rowView.getTag();
				}
				SelectObject model = getModel(position);
				// Stores the current position on the checkbox for the click listener above.
				tag.mCheck.setTag(position);
				tag.mTxt1.setText(model.main);
				tag.mTxt2.setText(model.sub);
				tag.mCheck.setChecked(model.checked);
				return (rowView);
			}
		}

		/**
		 * Caches a row's child views so reused rows skip the lookups.
		 */
		final class rowHolder {
			rowHolder(View base) {
				mTxt1 = (TextView) base.findViewById(R.id.textView1);
				mTxt2 = (TextView) base.findViewById(R.id.textView2);
				mCheck = (CheckBox) base.findViewById(R.id.CheckBox01);
			}

			TextView mTxt1, mTxt2;
			CheckBox mCheck;
		}
}
