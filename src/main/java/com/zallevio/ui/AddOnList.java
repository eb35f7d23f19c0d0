package com.zallevio.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevio.model.M4Stop;

import java.util.ArrayList;

/**
 * Lists the current stop and its sub-stops that have add-ons, so a plan can be picked for each.
 * Closing it returns RESULT_OK.
 */
public class AddOnList extends ListActivity 
{
	RowAdapter adp = null;
	GridView grid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addonlist);
       	VStop.curActivity = this;
       	M4Stop stop = VStop.curStop.stop;
       	ArrayList<M4Stop> models = new ArrayList<M4Stop>();
   		if (stop.hasAddOns(false)) {
   			models.add(stop);
   		}
       	// Only the first numTickets - 1 sub-stops are examined; numTickets 3 checks elementAt(0)
       	// and elementAt(1).
       	if (stop.numTickets > 1) {
           	for(int i=0; i<(stop.numTickets - 1); i++) {
           		if (stop.stops.elementAt(i).hasAddOns(false)) {
           			models.add(stop.stops.elementAt(i));
           		}
           	}
       	}
		adp = new RowAdapter(models); 
        setListAdapter(adp);
        getListView().setSelectionFromTop(0, 0);
        
 		ImageView mHelp = (ImageView)this.findViewById(R.id.help);
    	HelpDialog.showLogo(this, mHelp);
    	
    	// create addon commands panel...
    	grid = (GridView)this.findViewById(R.id.GridView01);

		// 21: add-on command, closes this list
		int[] cmdIds = { 21 };
		String[] cmdNames = { this.getString(R.string.addon_cmd) };
		int[] cmdIcons = { R.drawable.m4additem };
		boolean[] cmdEnabled = { true };
		// The class slot stays null because clicks are dispatched on the command id, not on a
		// class.
		Class<?>[] cmds = new Class<?>[1];
		final ArrayList<ImageIconModel> cmdmodels = new ArrayList<ImageIconModel>();
		for(int i=0; i<cmdNames.length; i++) {
			cmdmodels.add(new ImageIconModel(cmdIds[i], cmdNames[i], cmdIcons[i], cmds[i], cmdEnabled[i]));
		}
		
		grid.setNumColumns(cmdmodels.size());
		ImageIconAdapter adapter = new ImageIconAdapter(this, cmdmodels) {
	    	@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				ImageIconHolder holder=null;
				if(row==null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(row);
					row.setTag(holder);
					// The shared click listener reads the position from this tag. The tag is set
					// again at 327 whenever the cell is reused.
					holder.mIcon.setTag(Integer.valueOf(position));
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int pos = (Integer)view.getTag();
							ImageIconModel model = getItem(pos);
						    switch(model.id) {
						    	case 21: {
						    		AddOnList.this.finish();
						    	}
						    	break;
						   }
						}
			        });
				}
				else {
					holder = (ImageIconHolder)row.getTag();
					holder.mIcon.setTag(Integer.valueOf(position));
				}

				// *******************************
				// *** get model
				// *******************************
				ImageIconModel model = getItem(position);
				// The add-on command is enabled only when at least one listed stop has a non-empty
				// WNMSell value.
				boolean enabled = hasAddOns();

				// *******************************
				// *** update icon-text
				// *******************************
				holder.mTxt.setText(model.txt);
				holder.mTxt.setEnabled(enabled);

				holder.mIcon.setBackgroundResource(model.icon);
				holder.mIcon.setEnabled(enabled);
				return(row);
	        }
	    };
	    grid.setAdapter(adapter);
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        super.finish();
    }
    
    // *********************************************************************************
	// *** Check if current model has associated add ons
    // *********************************************************************************
    private boolean hasAddOns() {
    	boolean status = false;
    	if (adp != null) {
    	   	int num = adp.getCount();
			for(int i=0; !status && i<num; i++) {
				M4Stop stop = getModel(i);
				if (stop.stopExtraData != null) {
					String value = stop.stopExtraData.getData("WNMSell");
					if (value != null && value.length() > 0) {
						status = true;
					}
				}
			}
    	}
    	return(status);
    }
    
    private M4Stop getModel(int position) {
    	return(adp.getItem(position));
    }
    
    // *********************************************************************************
	// *** Build plans radio button list
    // *********************************************************************************
    private void buildPlan(RadioGroup mPlan, M4Stop stop) {
		int num = mPlan.getChildCount();
		// Buttons are added only while the group is empty, so repeated getView calls do not
		// duplicate them.
		if (num == 0) {
			ArrayList<String> plans = stop.getAddOnPlans();
			if (plans != null) {
				String selectedPlan = stop.stopExtraData.getData("WNMSell");
				String key = null;
				if (selectedPlan != null) {
					// WNMSell is stored as "name=price", and the text before the first "=" is the
					// key. A value such as "=5" (idx 0) yields no key.
					int idx = selectedPlan.indexOf("=");
					if (idx > 0) {
						key = selectedPlan.substring(0, idx);
					}
				}
				int checkedId = -1;
				num = plans.size();
				for(int i=0; i<num; i++) {
					String plan = plans.get(i);
			    	RadioButton rbtn = new RadioButton(this);
			    	rbtn.setText(plan);
			    	mPlan.addView(rbtn);
					if (key != null) {
						// Matching is by substring, and the last plan containing the key wins.
						if (plan.indexOf(key) >= 0) {
							checkedId = rbtn.getId();
						}
					}
				}
		    	RadioButton rbtn = new RadioButton(this);
		    	rbtn.setText(this.getString(R.string.addon_noplan));
				mPlan.addView(rbtn);													// add 'no plan' option
				// When no plan matches the stored value, the "no plan" option is checked.
				if (checkedId == -1) {
					checkedId = rbtn.getId();
				}
				mPlan.check(checkedId);													// check pre selected plan
			}
		}
    }
	
    final class ItemRowHolder  {
		TextView mTicket; 
		TextView mPlanTotal;
    	RadioGroup mPlan;
	    
		ItemRowHolder(View row) {
			this.mTicket = (TextView)row.findViewById(R.id.item_no);
			this.mPlanTotal = (TextView)row.findViewById(R.id.item_code);
			this.mPlan = (RadioGroup)row.findViewById(R.id.addon_plan);
			this.mPlan.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	int num = group.getChildCount();
	            	int selection = -1;
	            	String selectedPlan = null;
	            	for(int i=0; selection<0 && i<num; i++) {
	                    RadioButton rbtn = (RadioButton)group.getChildAt(i);
	                    if (rbtn != null && rbtn.getId() == checkedId) {
	                    	selection = i;
	            			// The last child is always the "no plan" button added after the plans,
	            			// so an empty WNMSell is stored.
	            			if (i == (num-1)) {												// check if 'no plan' is picked
			                    selectedPlan = "";
	            			}
	            			else {
			                    // Turns button text into the stored form, e.g. "Gold $10" becomes
			                    // "Gold=10".
			                    selectedPlan = rbtn.getText().toString().replace(" $", "=");
	            			}
	                    }
	            	}
   				    int pos = (Integer)mPlan.getTag();
	                // *** get stop from list position
		    	    M4Stop stop = getModel(pos);
	                // *** update extra-data
	                if (stop.stopExtraData != null) {
						stop.stopExtraData.putData("WNMSell", selectedPlan);
	                }
	                // Redraws the command grid so the add-on command's enabled state follows the
	                // new selection.
	                grid.invalidateViews();
		        }
		    });
	    }
	}
	
    class RowAdapter extends ArrayAdapter<M4Stop> {
		RowAdapter(ArrayList<M4Stop> models) {
			super(AddOnList.this, R.layout.addon_row, models);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View row = convertView;
		    ItemRowHolder holder = null;
		    if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.addon_row, parent, false);
				holder = new ItemRowHolder(row);
				row.setTag(holder);
		    }
		    else {
				holder = (ItemRowHolder)row.getTag();
				Integer prevPos = (Integer)holder.mPlan.getTag();
				if (prevPos != null && prevPos.intValue() != position) {
					holder.mPlan.removeAllViews();
				}
		    }
	        // Must be set before buildPlan, because mPlan.check fires the change listener, which
	        // reads this tag to find the stop.
	        holder.mPlan.setTag(Integer.valueOf(position));
		
	        // *** get one model
	        M4Stop model = getModel(position);
	    	String sTicket = (model.stopExtraData != null)?model.stopExtraData.getData("WNMTicket"):"";
	    	String sTotal = (model.stopExtraData != null)?model.stopExtraData.getData("WNMTotal"):"";
	        holder.mTicket.setText(sTicket);
	        holder.mPlanTotal.setText(sTotal);
		    buildPlan(holder.mPlan, model);
	        return(row);
		}
    }
}
