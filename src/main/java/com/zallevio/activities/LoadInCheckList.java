/*
 * Fetches a load-in checklist from the server for a date range, lists the items of every inactive
 * order for the current route, and lets the user tick each item off. onCreate starts
 * GetLoadInCheckList, which sets the LOADINLISTAVAILABLE profile flag to N, calls ApiClient in the
 * background, sets the flag back to Y and then has initItems build the list from
 * InactiveOrderList.orders. The single Done button is enabled only when every listed item is
 * checked. Pressing it stores "routeId-Y" under ROUTE_/RTIDLOADINDONE, so a later build checks all
 * items of that route, and finish always returns to the main activity.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.ApiClient;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.models.InactiveOrder;
import com.zallevio.models.InactiveOrderItem;
import com.zallevio.models.InactiveOrderList;
import com.zallevio.ui.R;
import com.zallevio.utils.UIUtility;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class LoadInCheckList extends ListActivity {
	
	/**
	 * Static so the background task can pass it to ApiClient; set to this activity in onCreate.
	 */
	private static Context ctx;

	public RowAdapter adp;
	
	public GridView grid;
	
	public ArrayList<ImageIconModel> cmdmodels;
	
	public Button dialogOk;
	
	public String beginDate;
	
	public String endDate;
	
	/**
	 * Starts the fetch; on success the task ends by calling initItems on the UI thread.
	 */
	synchronized public void getCancelReschedStops(String startDate, String endDate)
	{
        new GetLoadInCheckList().execute(startDate, endDate);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.itemchecklist);
		TextView header = (TextView)findViewById(R.id.TextView01);
		header.setText(this.getString(R.string.act_cancelreschedlist));
		
		ctx = this;
		Intent i = getIntent();
		if(i != null) {
			// If either extra is missing, doInBackground skips the server call but still reports
			// success, so initItems runs with whatever orders already exist.
			beginDate = i.getStringExtra("begindate");
			endDate = i.getStringExtra("enddate");
		}
		
		// The task's onPreExecute runs synchronously here, so the flag is already N when the Done
		// button's enabled state is first computed below. onPostExecute runs only after onCreate
		// returns, so grid is set by then.
		getCancelReschedStops(beginDate, endDate);
		
		VStop.curActivity = this;
		VItem.curItem = null;
		VItem.itemno = 0;
		if(VStop.curStop == null)
			VStop.initCurStop();
		
		// Parallel arrays with one entry each; id 3 is the value the click handler and getView
		// match to recognise Done.
		int[] cmdtext = new int[]{ R.string.btn_done };
		int[] cmdids = new int[]{ 3 };
		int[] cmdicons = new int[]{ R.drawable.m4process };
		
		cmdmodels = new ArrayList<ImageIconModel>();
		// items is still null here, so this reads the LOADINLISTAVAILABLE flag, which the task has
		// just set to N; Done starts disabled.
		boolean[] cmdenabled = new boolean[]{ isDoneBtnEnabled() };
		for(int i1 = 0; i1 < cmdtext.length; i1++) {
			cmdmodels.add(new ImageIconModel(cmdids[i1] , getString(cmdtext[i1]), cmdicons[i1], null, cmdenabled[i1]));
        }
		
        grid = (GridView) findViewById(R.id.GridView01);
        // One column per command, so the single button fills the row.
        grid.setNumColumns(cmdmodels.size());
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ImageIconHolder holder = null;
                if (row == null) {
                	row = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                	holder = new ImageIconHolder(row); 
                    row.setTag(holder); 
                    // The position tag is set on creation and refreshed on reuse, so the click
                    // handler always looks up the model for the cell's current position.
                    holder.mIcon.setTag(position);
                    
                    holder.mIcon.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							int pos = (Integer)v.getTag(); 
							ImageIconModel mod = getItem(pos);
							if (mod.id == 3) {
								// The route is recorded as done before leaving; onBackPressed ends
								// in finish, which opens the main activity.
								setRouteIdLoadInDone("Y");
								onBackPressed();	
							} 
						}
                    });
                } else {
                	holder = (ImageIconHolder)row.getTag();
                	holder.mIcon.setTag(position);
                }

                ImageIconModel mc = getItem(position);
                holder.mTxt.setText(mc.txt);
                
                if(mc.id==3)
                {
                	// Recomputed on every bind, so invalidating the grid after a check change is
                	// enough to enable or disable Done.
                	mc.enabled = isDoneBtnEnabled();
                }
                
                holder.mTxt.setEnabled(mc.enabled);
                holder.mIcon.setEnabled(mc.enabled);
                holder.mIcon.setBackgroundResource(mc.icon);

                return row;
            }
        });
        HelpDialog.showLogo(this, (ImageView)findViewById(R.id.help));
	}
	
   /**
    * Stores "routeId-stat", e.g. route R12 with "Y" gives "R12-Y". An existing RTIDLOADINDONE
    * value is replaced through ExtraDataManager; otherwise a new entry is added.
    * VStop.curRouteName must be set.
    */
   public synchronized static void setRouteIdLoadInDone(String stat) {
		M4ExtraData edata = M4ExtraData.getExtraData("ROUTE_");
		String value = edata != null ? edata.getData("RTIDLOADINDONE") : null;
		String routeId = VStop.curRouteName.getRouteId();
		
		if(value != null) {
		    new ExtraDataManager().replace("ROUTE_", "RTIDLOADINDONE", String.format("%s-%s", routeId, stat));
		} else 
			M4ExtraData.add("ROUTE_", "RTIDLOADINDONE", String.format("%s-%s", routeId, stat));
		    
	}
	
	public ArrayList<InactiveOrderItem> items = null;
	
	/**
	 * Rebuilds items from scratch on each call, concatenating the item lists of all non-null
	 * orders in order. The adapter wraps this same list, so checking a row changes the objects
	 * isDoneBtnEnabled inspects.
	 */
	synchronized public void initItems() {
		items = new ArrayList<InactiveOrderItem>();
		ArrayList<InactiveOrder> orders = InactiveOrderList.orders;
		if(orders != null && orders.size() > 0) {

			for (int i = 0; i < orders.size(); i++) {
				
				InactiveOrder order = orders.get(i);
				if (order != null && order.getItems() != null) {
					
					M4ExtraData edata = M4ExtraData.getExtraData("ROUTE_");
					
					String routeId = VStop.curRouteName.getRouteId() != null ? VStop.curRouteName.getRouteId().trim() : "";
					// With no ROUTE_ data the value is "", which can never match the route marker.
					String value = edata != null ? edata.getData("RTIDLOADINDONE") : "";
					
					// A route already marked as done gets all its items checked
					if(value != null && routeId.length() > 0 && value.equals(VStop.curRouteName.getRouteId() + "-Y")) {
						for (int ii = 0; ii < order.getItems().size(); ii++) {
							if (order.getItems().get(ii) != null) {
								InactiveOrderItem orderItem = order.getItems().get(ii);
								orderItem.setChecked(true);
							}
						}
					}
					items.addAll(order.getItems());
				}
	
			}

			adp = new RowAdapter(items);
			setListAdapter(adp);
		}
		else {
			 // items stays an empty list here, and isDoneBtnEnabled finds no unchecked item in it,
			 // so Done becomes enabled.
			 new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle("No data")
    			.setMessage("No items on your load in check in list.")
    			
    			.setNeutralButton(R.string.main_dlg_ok,  null)
                .show();
		}
		
		// Redraws the command grid so Done reflects the new item list.
		grid.invalidateViews();
		getListView().setScrollingCacheEnabled(false);
	}

    public class GetLoadInCheckList extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(LoadInCheckList.this);

        @Override
        public void onPreExecute() { 
                    super.onPreExecute();
                    
                    // While the fetch runs, a null item list reports Done as disabled.
                    M4Profile.setData("LOADINLISTAVAILABLE", "N", true);
                    
                    this.dialog.setMessage("Fetching data from server, please wait.");
                    this.dialog.show();
        }

        @Override
        public String doInBackground(String...args) {

                    String result = "success";
                    try{
                    	// Without both dates or an http URL nothing is fetched and the result
                    	// stays "success"; any exception from the call turns it into "null".
                    	if(args != null && args[0] != null && args[1] != null && M4Profile.getData("UDPURL").contains("http")) {
                        new ApiClient(M4Profile.getData("UDPURL"), ctx)
                        .getLoadInCheckList(null, M4Profile.getData("CLI"), MobilSend.CSS_PhoneNumber, M4Profile.getData("VID"), args[0], args[1]);
                    	}
                    }catch(Exception ex){ result = "null"; }

                    return result;
        }

        @Override
        public void onPostExecute(String result) {
                    super.onPostExecute(result);
                    
                    if (this.dialog.isShowing()){
                    			this.dialog.dismiss();
                    }

                    // Reset to Y even after a failure, so Done follows the flag again while items
                    // is null.
                    M4Profile.setData("LOADINLISTAVAILABLE", "Y", true);
                    
                    // On failure initItems is skipped, leaving items and the list as they were
                    // (null and empty on the first load).
                    if (!"success".equals(result)) {
                    	new AlertDialog.Builder(LoadInCheckList.this)
                    		.setIcon(android.R.drawable.ic_dialog_alert)
                    		.setTitle("Error")
                    		.setMessage("Could not fetch the load in check list from server.")
                    		.setNeutralButton(R.string.main_dlg_ok, null)
                    		.show();
                    	return;
                    }
                    
                    initItems();
        }
    }
	
	
	@Override
	public void onRestart() { 
		VStop.curActivity = this;
		
		// Rebuilds the list on return to this screen, which also reapplies the route-done marker.
		initItems();
		
		super.onRestart();
	}
	
	@SuppressWarnings("unused")
	private synchronized void done() {
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void finish() {
		// Every exit path, including Done and back, goes through here to the main activity.
		UIUtility.goToMainActivity(this);
		super.finish();
	}
	
	@Override
    public void onBackPressed() {
	    super.onBackPressed();
	}
	
	private synchronized InactiveOrderItem getModel(int position) {
		// Returns null before the adapter exists or for a position past its count.
		return adp != null && position < adp.getCount() ? adp.getItem(position) : null;
	}
	
	/**
	 * Caches one row's views so recycled rows skip repeated lookups.
	 */
	public final class ItemRowHolder {
    	
    	public TextView mBackground;
    	public TextView mTicket;
    	public TextView mSchedDate;
    	public TextView mAddr1;
    	public TextView mAddr2;
    	public TextView mCityStateZip;
    	public TextView mCompanyName;
    	public View mSepLineTop;
    	public View mSepLineBottom;
        
        public TextView mCode; 
        public TextView mDesc; 
        
        public TextView mItemStatusColor;
        public CheckBox mcheckbox;
        
        public ItemRowHolder (View view) {
        	
        	mBackground = (TextView)view.findViewById(R.id.background);
        	mTicket = (TextView)view.findViewById(R.id.item_ticket);
        	mSchedDate = (TextView)view.findViewById(R.id.item_scheddate);
        	mAddr1 = (TextView)view.findViewById(R.id.item_addr1);
        	mAddr2 = (TextView)view.findViewById(R.id.item_addr2);
        	mCityStateZip = (TextView)view.findViewById(R.id.item_citystatezip);
        	mCompanyName = (TextView)view.findViewById(R.id.item_companyname);
        	mSepLineTop = view.findViewById(R.id.seperatorlinetop);
        	mSepLineBottom = view.findViewById(R.id.seperatorlinebottom);
        	
        	mCode = (TextView)view.findViewById(R.id.item_code_value);
        	mDesc = (TextView)view.findViewById(R.id.item_desc_value);
        	mItemStatusColor = (TextView)view.findViewById(R.id.item_status_color);
        	
        	mcheckbox = (CheckBox) view.findViewById(R.id.checkBox1);
        	
            // Toggle the item's checked state on each tap
        	mcheckbox.setEnabled(true);
        	(mcheckbox).setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View v)
                    {
                    	     CheckBox curcb = (CheckBox) v;  
                             // The position tag is refreshed on every bind in RowAdapter.getView.
                             int position = (Integer) v.getTag();
                             
                             InactiveOrderItem curItem = getModel(position);
                             if(curItem!=null)
                             {
                            	 // The model holds the checked state; the box is then set to match
                            	 // it, and the change listener set in getView refreshes the list
                            	 // and the Done button.
                            	 if(curItem.isChecked())
                            		 curItem.setChecked(false);
                            	 else
                            		 curItem.setChecked(true);
		
  		
                            	 curcb.setChecked(curItem.isChecked());
                             }
                    }
            });
        }
    }

	public class RowAdapter extends ArrayAdapter<InactiveOrderItem> {

		public RowAdapter(ArrayList<InactiveOrderItem> items) {
			super(LoadInCheckList.this, R.layout.itemchecklist_row, items);
		}

		@Override @SuppressLint("ResourceType") 
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder = null;
			View row = convertView;
			
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.itemchecklist_row, parent, false);
				holder = new ItemRowHolder(row);
				row.setTag(holder);
			} 
			else holder = (ItemRowHolder) row.getTag();
			
			// Tag updated on each bind because a recycled row may now show a different position.
			holder.mcheckbox.setTag(position);
	
			InactiveOrderItem item = getModel(position);
			
			if (item != null) {
				
				int lineNo = item.getLineNo();

				holder.mCode.setText(item.getModel());
				holder.mDesc.setText(item.getDescription() + "\n");
				holder.mItemStatusColor.setBackgroundResource(getStatusColor(item));
				
				if(lineNo == item.getOrder().getItems().size()) {
					holder.mSepLineTop.setVisibility(View.VISIBLE);
				} else {
					holder.mSepLineTop.setVisibility(View.GONE);
				}
				
				// The first line of an order carries the order header
				if(lineNo == 1) {
					// First lines show the order header; the header background grows by one
					// increment when a company name is shown.
					int height = getResources().getDimensionPixelSize(R.dimen.background_macys_text_view_height);
					String addr1 = item.getOrder().getAddress();
					
					// Builds e.g. "Austin,TX 78701" from city, state and zip.
					String cityStateZip = String.format("%s,%s %s", item.getOrder().getCity(), item.getOrder().getState(), item.getOrder().getZip());
					String companyName = item.getOrder().getCustomerName();
							
					// Names of one character or less after trimming are treated as absent.
					if(companyName != null && companyName.trim().length() > 1) {
						height += getResources().getDimensionPixelSize(R.dimen.background_macys_height_increment);
						holder.mCompanyName.setVisibility(View.VISIBLE);
						holder.mCompanyName.setText(companyName);
					} else {
						holder.mCompanyName.setVisibility(View.GONE);
					}
					
					holder.mAddr1.setVisibility(View.VISIBLE);
					holder.mAddr2.setVisibility(View.GONE);
					
					// Header height is set per bind because recycled rows may have had a different
					// height.
					holder.mBackground.getLayoutParams().height = height;
					holder.mCityStateZip.setVisibility(View.VISIBLE);
					
					holder.mTicket.setVisibility(View.VISIBLE);
					holder.mSchedDate.setVisibility(View.VISIBLE);
					holder.mBackground.setVisibility(View.VISIBLE);
					
					holder.mSepLineBottom.setVisibility(View.VISIBLE);
					// E.g. drop 4, ticket T100, status Open gives "4.    T100 - Open".
					holder.mTicket.setText(String.format("%d.    %s - %s", item.getOrder().getDropNo(), item.getOrder().getTicket(), item.getOrder().getStatusMessage()));
					holder.mSchedDate.setText(item.getOrder().getSchedDate());
					holder.mAddr1.setText(addr1);
					holder.mCityStateZip.setText(cityStateZip);
					
				} else {
					holder.mAddr1.setVisibility(View.GONE);
					holder.mAddr2.setVisibility(View.GONE);
					holder.mCityStateZip.setVisibility(View.GONE);
					
					holder.mTicket.setVisibility(View.GONE);
					holder.mSchedDate.setVisibility(View.GONE);
					holder.mCompanyName.setVisibility(View.GONE);
					
					holder.mBackground.setVisibility(View.GONE);
					holder.mSepLineBottom.setVisibility(View.GONE);
				}
			}
			
			// Set while the previous bind's listener is still attached; the listener is replaced
			// right after.
			holder.mcheckbox.setChecked(item.isChecked());
			// Refresh the list and the done button on every check change
			holder.mcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
					// Rebinding updates each row's status colour, and invalidating the grid
					// recomputes whether Done is enabled.
					adp.notifyDataSetChanged();
					if(grid != null) grid.invalidateViews();
				}
			});
	
			return row;
		}

	}
	
	/**
	 * Green for checked items, blue for unchecked.
	 */
	synchronized public static int getStatusColor(InactiveOrderItem item) {
		return item.isChecked() ? R.drawable.green : R.drawable.blue;
	}
	
	/**
	 * True only when the stored flag contains "Y", so a missing flag counts as unavailable.
	 */
	private boolean isLoadInCheckListAvailable() {
		String val = M4Profile.getData("LOADINLISTAVAILABLE");
		return val != null && val.contains("Y");
	}
	
	/**
	 * With a list, Done is enabled only if no item is unchecked (an empty list counts as all
	 * checked). Before any list exists, the availability flag decides.
	 */
	synchronized public boolean isDoneBtnEnabled() {
		 boolean enabled = true;
		 
		 if(items != null) {
		 
			 for (InactiveOrderItem item : items) {
				if (!item.isChecked()) {
					enabled = false;
					break;
				}
			 }
		} else enabled = isLoadInCheckListAvailable();
		return enabled;
	 }
	
	private synchronized String toUpper(String str) {
		// Null input gives an empty string rather than null.
		return str != null ? str.toUpperCase() : "";
	}
}
