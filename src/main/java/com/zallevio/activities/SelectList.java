/*
 * Shows a dialog listing SelectObject rows, each with a checkbox, plus a select-all checkbox and
 * an OK button, and reports the checked row indexes to a Handler. One shared instance from get()
 * holds the views of the dialog most recently shown. show() builds and shows the dialog, then
 * attaches the RowAdapter, takes the OK button and syncs the views. Row clicks update the model
 * and call redisplayViews, while the select-all box sets every row. OK sends a Message with the
 * indexes under Selection, and dismissing clears the held references.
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

import com.zallevio.ui.R;

import java.util.ArrayList;

/**
 * Shows a dialog with a checkable list and a select-all checkbox.
 * Each row contains 2 fields, main and sub text.
 */
public class SelectList{  
	   /**
	    * Bundle key under which the OK handler sends the ArrayList<Integer> of checked row
	    * indexes.
	    */
	   public static final String Selection = "selection"; 
	   private static SelectList selectList; 
	   private Context ctx;  
	   private RowAdapter adp;
	   private ListView lst;
	   private Button   btn;
	   private CheckBox checkbox;
	   public Handler callback;
	   public boolean[] bChoices;
	   public String [] choices;
	   
	   /**
	    * Lazily creates the single shared instance; synchronized so concurrent first calls get the
	    * same object.
	    */
	   public static synchronized SelectList get(){  
		   if (selectList == null)  selectList = new SelectList();  
		   return selectList;  
	   }

	   /**
	    * Cached in each row's tag so a recycled row reuses its child views instead of looking them
	    * up again.
	    */
	   public final class rowHolder {
	    public TextView mTxt1;
	    public TextView mTxt2;
	    public CheckBox mCheck;
	    public rowHolder(View row) {
	    	mTxt1 = (TextView) row.findViewById(R.id.textView1);
	    	mTxt2 = (TextView) row.findViewById(R.id.textView2);
	    	mCheck = (CheckBox) row.findViewById(R.id.CheckBox01);
	    }
	 }

	public class SelectObject {
		//each object contains main and secondary text, shown in the same row
		public String main;
		public String sub;
		public boolean checked;
		public SelectObject(String m, String s, boolean ck) {
			main = m;
			sub = s;
			checked = ck;
		}
	};

	public class RowAdapter extends ArrayAdapter<SelectObject> {
		public RowAdapter(Context ctx, ArrayList<SelectObject> all) {
			super(ctx, R.layout.selectobject_row, all);
		}

		@Override
		public synchronized View getView(int position, View row, ViewGroup parent) {
			View ret = row;
			rowHolder hold = null;
			if (ret == null) {
				// Inflation casts the parent's context to Activity, so the list must live in an
				// Activity context.
				Activity act = (Activity) parent.getContext();
				LayoutInflater inflater = act.getLayoutInflater();
				ret = inflater.inflate(R.layout.selectobject_row, parent, false);
				hold = new rowHolder(ret);
				ret.setTag(hold);
				hold.mCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the checkbox tag at click time. A click listener
						// fires only on user clicks, so setChecked while binding never writes back
						// into the model.
						int pos = (Integer) v.getTag();
						SelectObject model = getModel(pos);
						model.checked = ((CheckBox) v).isChecked();
						redisplayViews();
					}

				});
			} else {
				hold = (rowHolder) ret.getTag();
			}
			SelectObject data = getModel(position);
			// Re-tagged on every bind because a recycled row may now show a different position;
			// without this a click would toggle the wrong model.
			hold.mCheck.setTag(position);
			hold.mCheck.setChecked(data.checked);
			hold.mTxt1.setText(data.main);
			hold.mTxt2.setText(data.sub);
			return (ret);
		}
	}

	    	  
	   public synchronized void show(Context ctx, String title, ArrayList<SelectObject> all, Handler cb){
		   	this.ctx = ctx;  
		   	callback = cb;
		   	LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
		   	View view = inflater.inflate(R.layout.selectobject, null);
			lst = (ListView) view.findViewById(android.R.id.list);
			checkbox = (CheckBox) view.findViewById(R.id.ckb_selectall);
	    	AlertDialog dlg = new AlertDialog.Builder(ctx) 
		   		.setTitle(title)  
		   		.setView(view)
		   		.setPositiveButton(this.ctx.getString(R.string.btn_ok),new DialogInterface.OnClickListener() {  
           				public void onClick(DialogInterface dialog, int whichButton) { 
           					Message msg = callback.obtainMessage();
  							// Stays null when no row is checked, so the message then goes out
  							// without a data Bundle.
  							ArrayList<Integer> selections = null;
           					if (adp!=null) {
	  							for (int i=0, cnt=adp.getCount(); i<cnt; i++) {
	  								SelectObject o = getModel(i);
	  								if (o.checked) {
		  								if (selections == null) selections = new ArrayList<Integer>();
	  									selections.add(i);
	  								}
	  							}
           					}
           				 	// Receivers must treat a missing Selection key as no selection.
           				 	if (selections != null) {
  								Bundle b = new Bundle();
  								b.putIntegerArrayList(Selection, selections);
  								msg.setData(b);
  							}
           					callback.sendMessage(msg);  
           				} 
           			}) 
           	 
           		.show(); 
	    	// Built after show(), because AlertDialog creates its buttons only when shown and
	    	// getButton would otherwise return null.
	    	adp = new SelectList.RowAdapter(this.ctx,all);
	    	lst.setAdapter(adp);
	    	btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
	    	// Initial sync; it needs adp, lst, btn and checkbox all set, so it must stay after
	    	// these assignments.
	    	redisplayViews();
	    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    		public void onDismiss(DialogInterface dialog) {
	    			// Drop the Activity-bound references held by the shared instance, unless a newer show() replaced them.
	    			if (btn == ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)) {
	    				SelectList.this.ctx = null;
	    				callback = null;
	    				adp = null;
	    				lst = null;
	    				btn = null;
	    				checkbox = null;
	    			}
	    		}
	    	});
	   }  
	   /**
	    * Syncs the select-all checkbox and the OK button with the row states
	    */
	   private synchronized void redisplayViews() {
		   boolean anySelected = false;
		   int selectedCount = 0;
		   int rowCount = adp.getCount();
		   for (int i=0; i<rowCount; i++) {
			   SelectObject p = getModel(i);
			   if (p.checked) {
				   anySelected = true;
				   selectedCount++;
			   }
		   }
		   // Detached so the programmatic setChecked does not fire checkboxChanged. Otherwise,
		   // with 2 of 3 rows checked, setChecked(false) would uncheck all three.
		   checkbox.setOnCheckedChangeListener(null);
		   // With zero rows, 0 == 0, so the select-all box shows checked.
		   checkbox.setChecked(selectedCount == rowCount);
		   checkbox.setOnCheckedChangeListener(checkboxChanged);
		   btn.setEnabled(anySelected);
	   }
	   
	   private synchronized SelectObject getModel(int position) {
			// Reads through the ListView's adapter, so it works only while lst is set, that is
			// between show() and dismiss.
			return (((RowAdapter) lst.getAdapter()).getItem(position));
		}
	   
	   /**
	    * Sets every row to the new state and redraws the visible rows. OK is enabled exactly when
	    * the box was checked, because then all rows are selected.
	    */
	   public CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int i=0; i<lst.getCount(); i++) {
					getModel(i).checked = isChecked;
				}
				lst.invalidateViews();
				btn.setEnabled(isChecked);
			}
		};
}
