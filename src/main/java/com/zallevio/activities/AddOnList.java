/*
 * Lists the current stop and those of its sub-stops that have add-ons, with one row per stop that
 * shows a ticket, a total and a radio group of add-on plans. A choice in a row is written into
 * that stop's extra data under "WNMSell", as the plan text with " $" turned into "=", or as an
 * empty string for the trailing "no plan" button. A one-button navigation grid below the list is
 * enabled once any listed stop holds a non-empty WNMSell value. Tapping the button finishes the
 * activity with RESULT_OK. Each row's radio group carries its list position as a tag, and that tag
 * is how its listener finds the stop to update.
 */
package com.zallevio.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class AddOnList extends ListActivity {

	/**
	 * Stays null until onCreate sets it; hasAddOns checks for that and getModel relies on it.
	 */
	public RowAdapter adp;
	public GridView grid;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.addonlist);

		// determines the context of this activity
		VStop.curActivity = this;

	    // find entry & init list gui component...
	    M4Stop entry = VStop.curStop.stop; 
	    ArrayList<M4Stop> items = new ArrayList<M4Stop>();

	    // The main stop comes first in the list, and only if it has add-ons.
	    if(entry.hasAddOns(false))
	    	items.add(entry);
	    if(entry.numTickets>1)
	    {
	    	// Checks the first numTickets-1 sub-stops, so a stop with 3 tickets looks at elements
	    	// 0 and 1 of stops.
	    	for(int i=0; i<entry.numTickets-1; i++)
	    	{
	    		M4Stop sub = entry.stops.elementAt(i);
	    		if(sub.hasAddOns(false))
	    			items.add(sub);
	    	}
	    }
	    adp = new RowAdapter(items);
	    setListAdapter(adp);
		getListView().setSelectionFromTop(0, 0);
		
		// Init LOGO object and dialog observer
		HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
		
		// ================================================================================
		// Navigation Panel : Composed of multiple views as imageicon type
		// ================================================================================
		grid = (GridView) findViewById(R.id.GridView01);

		// Declare parameter for corresponding Views
		int[]	ids		= new int[] { 21  };
		// These arrays run in parallel, and index i of each one describes one navigation button;
		// id 21 is the value the click handler tests before finishing.
		String [] txts	= new String[] { getString(R.string.addon_cmd) };
		int[]	icons	= new int[] { R.drawable.m4additem };
		boolean[] enabled = new boolean[] { true};
		Class[] classes	= new Class[] {  null };
			
		// Collect IconModel on VIEW collections
		ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
		for (int i=0; i< ids.length ; i++){
			models.add( new ImageIconModel(ids[i], txts[i], icons[i], classes[i], enabled[i]));
		}
		
		// Init GridView for Navigation pad
		grid.setNumColumns(models.size() );
		grid.setAdapter(new ImageIconAdapter(this, models) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row;
				// try to reuse the view.. since it scroll and reuse
				if ( convertView == null) {
					row = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					final ImageIconHolder holder = new ImageIconHolder(row);
					row.setTag(holder);
					// The listener is attached only when the view is created, so it reads the
					// position from this tag rather than capturing it.
					holder.mIcon.setTag(Integer.valueOf(position));

					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    int pos = ((Integer)v.getTag()).intValue();
						    ImageIconModel item = getItem(pos);
						    if( item.id==21) {
						    	finish();
						    }
						}
					});
				} else { 
					row = convertView;
					((ImageIconHolder)row.getTag()).mIcon.setTag(Integer.valueOf(position));
				}
				
				ImageIconModel model = getItem(position);
				ImageIconHolder holder = (ImageIconHolder) row.getTag();
			    
				// enabled only once a plan has been picked
				boolean enabled = hasAddOns(); 
				holder.mTxt.setText( model.txt );
				holder.mTxt.setEnabled( enabled );
				holder.mIcon.setBackgroundResource(model.icon);
				holder.mIcon.setEnabled( enabled );	
				return row;
			}
		});
	}
	
    @Override
	public void finish() {
		// Every path that reaches finish() returns RESULT_OK with an empty intent.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		super.finish();
	}
    
    // ========================================================================
    // M O D 
    // ========================================================================
    private boolean hasAddOns() {
    	boolean retCode = false;
        if(adp!=null) {
            int total = adp.getCount();
            // Stops at the first stop with a non-empty WNMSell value; stops without extra data are
            // skipped.
            for(int i=0; !retCode && i<total; i++) {
            	M4Stop entry = getModel(i);
            	if( entry.stopExtraData!=null ) {
            		String addons = entry.stopExtraData.getData("WNMSell");
            		retCode = (addons!=null && addons.length()>0);
            	}
            }
        }
    	return retCode;
    }

	private M4Stop getModel(int position) {
		return(adp.getItem(position));
	} 
	
	private void buildPlan(RadioGroup plan, M4Stop entry) {
		// The group is emptied and refilled on every bind, since rows are recycled across stops.
		plan.removeAllViews();
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> plans = entry.getAddOnPlans();
			if(plans!=null) 
			{
				// The stored value has the form name=rest, and only the text before the first '='
				// is kept; "Gold=9.99" gives "Gold", while a value with no '=' or starting with
				// '=' gives null, which leaves "no plan" checked.
				String pick = entry.stopExtraData.getData("WNMSell");
				if(pick!=null) {
					int pos = pick.indexOf("=");
					pick = (pos>0) ? pick.substring(0, pos) : null;
				}
				
				int select = -1;
				int count = plans.size();
				for(int i=0; i<count; i++) {
					String txt = plans.get(i);
					RadioButton rdb = new RadioButton(this);
					rdb.setText(txt);
					plan.addView(rdb);
					if(pick!=null && txt.indexOf(pick)>=0)
						select = rdb.getId();
				}

				// The trailing "no plan" button; the listener recognises it by being the last
				// child and stores an empty string for it.
				RadioButton rdb = new RadioButton(this);
				rdb.setText(getString(R.string.addon_noplan));
				plan.addView(rdb);
				if(select==-1)
					select = rdb.getId();
				// Checking fires the group's listener, which writes the matching plan back into
				// WNMSell.
				plan.check(select);
			}
		}
	}
	
	// ========================================================================
	// V - H O L D E R 
	// ========================================================================
	public final class ItemRowHolder {
		public TextView mTicket = null;
		public TextView mPlanTotal = null;
		public RadioGroup mPlan = null;
		
		public ItemRowHolder(View row) {
			mTicket = (TextView) row.findViewById(R.id.item_no);
			mPlanTotal = (TextView) row.findViewById(R.id.item_code);
			mPlan = (RadioGroup) row.findViewById(R.id.addon_plan);
			mPlan.setOnCheckedChangeListener(
					new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
						    RadioButton pick = null;
							String plan = null;
						    int cnt = group.getChildCount();
						    int idx = -1;
						    
						    // search the selected plan...
						    for(int i=0; idx<0 && i<cnt; i++) {
						    	pick = (RadioButton)group.getChildAt(i);
						    	if(pick!=null && pick.getId()==checkedId) {
								    // For example, "Gold $9.99" is stored as "Gold=9.99", which
								    // buildPlan later cuts at '=' back to "Gold".
								    plan = (i==(cnt-1)) ? "" :
								    					  pick.getText().toString().replace(" $", "=");
								    idx = i;
						    	}
						    }
						    
						    // saves the selected plan into the stop's extra data...
						    int pos = ((Integer)mPlan.getTag()).intValue();
						    M4Stop entry = getModel(pos); 
						    M4StopData data = entry.stopExtraData;
						    if(data!=null)
						    	data.putData("WNMSell",  plan);
						    
						    // refresh the grid to update the button's enabled state...
						    grid.invalidateViews();
						}
					}
			);
		}
	}
	
	

	// ========================================================================
	// V - A D A P T E R
	// ========================================================================
    public class RowAdapter extends ArrayAdapter<M4Stop> {
        public RowAdapter(ArrayList<M4Stop> items) {
        	super(AddOnList.this, R.layout.addon_row, items);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row;
        	ItemRowHolder holder;
        	
        	if (convertView == null)
        	{
        		row = getLayoutInflater().inflate(R.layout.addon_row, parent, false);
        		holder = new ItemRowHolder(row);
        		row.setTag( holder );
        	} else
        	{
        		row = convertView;
        		holder = (ItemRowHolder) row.getTag();
        	}
        	// This must come before buildPlan, because plan.check inside it fires the listener
        	// that reads this tag.
        	holder.mPlan.setTag(Integer.valueOf(position));
            
		    M4Stop entry = getModel(position);
		    // A stop without extra data shows empty ticket and total fields.
		    holder.mTicket.setText( entry.stopExtraData!=null ? entry.stopExtraData.getData("WNMTicket") : "");
		    holder.mPlanTotal.setText( entry.stopExtraData!=null ? entry.stopExtraData.getData("WNMTotal") : "");
		    buildPlan(holder.mPlan, entry);
		    return(row);
		}

    }
}
