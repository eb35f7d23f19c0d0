/*
 * Shows a checklist of every line item across the inactive orders and lets the driver tick each
 * one. onCreate starts a background fetch using the begin and end dates from the launching intent.
 * When the fetch finishes, initItems flattens InactiveOrderList.orders into one list and restores
 * each item's ticks from the "ROUTE_" extra data. Each tick adds or removes a "serial-line," key
 * in the stored SNOLNOLOADOUTLIST string. The single Done command is enabled only once every item
 * is ticked; pressing it stores "routeId-Y" under RTIDCHKLISTDONE, which makes later rebuilds tick
 * every item, and then returns to the main activity.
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

public class LoadOutCheckList extends ListActivity {

	
	/**
	 * Adapter over items; it stays null until initItems finds at least one order, and getModel
	 * returns null while it is null.
	 */
	public RowAdapter adp;
	public ArrayList<ImageIconModel> cmdmodels;
	/**
	 * Static so the background task can hand the activity to ApiClient; onCreate sets it before
	 * the fetch starts.
	 */
	private static Context ctx;
	/**
	 * Remains null until initItems runs, and isDoneBtnEnabled treats null differently from an
	 * empty list.
	 */
	public ArrayList<InactiveOrderItem> items = null;
	public Button dialogOk;
	public GridView grid;
	public String beginDate;
	public String endDate;

	// Get the loadout list
	public synchronized void getLoadOutCheckList(String startDate, String endDate) {
		// The task runs asynchronously, so synchronized only guards starting it, not the fetch or
		// the list rebuild.
		new GetLoadOutCheckList().execute(startDate, endDate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.itemchecklist);

		TextView toptext = (TextView)findViewById(R.id.TextView01);
		toptext.setText(getString(R.string.act_loadoutchecklist));
		
		ctx = this;

		Intent intent = getIntent();
		if(intent!=null){
			beginDate = intent.getStringExtra("begindate"); 
			endDate = intent.getStringExtra("enddate"); 
		}
		
		// If either extra is missing, a date is null and doInBackground skips the request but
		// still reports "success", so initItems runs on whatever orders are already loaded.
		getLoadOutCheckList(beginDate, endDate);
		
		VStop.curActivity = this;
		VItem.curItem = null;
		VItem.itemno = 0;
		
		if(VStop.curStop == null){
			VStop.initCurStop();
		}
		
		// Command id 3 is the "Done" button
		final int[] cmds = { 3, };

		final String[] txt = { getString(R.string.btn_done), };

		final int[] icon = { R.drawable.m4process, };

		cmdmodels = new ArrayList<ImageIconModel>();

		// execute has already run onPreExecute, which set LOADOUTLISTAVAILABLE to "N", and items
		// is still null, so Done starts disabled until the fetch completes.
		final boolean[] blnenabled = { isDoneBtnEnabled(), };

		for (int i = 0; i < 1; i++) {
			cmdmodels.add(new ImageIconModel(cmds[i], txt[i], icon[i], null,
					blnenabled[i]));
		}

		grid = (GridView) findViewById(R.id.GridView01);
		grid.setNumColumns(cmdmodels.size());

		// The click listener is attached only when a cell is first inflated; the position tag is
		// refreshed on every bind so a reused cell reports its current position.
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels) {
			@Override
			public View getView(int _position, View convertView, ViewGroup parent) {
				View view = null;
				ImageIconHolder holder = null;

				if (null == convertView) {
					view = getLayoutInflater().inflate(R.layout.icon_cell,
							parent, false);

					holder = new ImageIconHolder(view);
					view.setTag(holder);
					holder.mIcon.setTag(Integer.valueOf(_position));
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							int viewPostion = ((Integer) v.getTag())
									.intValue();
							ImageIconModel imageIconModel = getItem(viewPostion);

							if (imageIconModel.id == 3) {
								// Marks the current route as done before leaving; onBackPressed
								// ends in finish, which opens the main activity.
								setRouteIdLoadOutDone("Y");
								onBackPressed();
							}
						}
					});

				} else {
					view = convertView;
					holder = ((ImageIconHolder) view.getTag());
					holder.mIcon.setTag(Integer.valueOf(_position));
				}
				ImageIconModel imageIconModel = getItem(_position);

				holder.mTxt.setText(imageIconModel.txt);
				if (imageIconModel.id == 3) {
					// Recomputed on every bind, so invalidateViews after a tick change is enough
					// to enable or disable Done.
					imageIconModel.enabled = isDoneBtnEnabled();
				}
				holder.mTxt.setEnabled(imageIconModel.enabled);
				holder.mIcon.setEnabled(imageIconModel.enabled);
				holder.mIcon.setBackgroundResource(imageIconModel.icon);

				return view;
			}
		});
		
		HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
		
	}

	/**
	 * Appends pVal unless the stored string already contains it; e.g. stored "A-1," plus "A-2,"
	 * becomes "A-1,A-2,". With no "ROUTE_" record at all, a new entry holding just pVal is added
	 * instead of replaced.
	 */
	public synchronized static void saveCheckedItem(String pVal) {
		M4ExtraData extraData = null;
		extraData = M4ExtraData.getExtraData("ROUTE_");
		String orgVal = null;
		if (extraData != null) {
			orgVal = extraData.getData("SNOLNOLOADOUTLIST");
			if (orgVal != null && !orgVal.contains(pVal)) {
				orgVal = orgVal.concat(pVal);
			} else if (orgVal == null) {
				orgVal = pVal;
			}
		}
		if (orgVal != null) {
			ExtraDataManager extraDataMngr = new ExtraDataManager();
			extraDataMngr.replace("ROUTE_", "SNOLNOLOADOUTLIST", orgVal);
		} else {
			M4ExtraData.add("ROUTE_", "SNOLNOLOADOUTLIST", pVal);
		}
	}

	/**
	 * Deletes every occurrence of pVal from the stored string, e.g. "A-1,A-2," minus "A-1," gives
	 * "A-2,". An empty result or a missing record falls through to add a null value.
	 */
	public synchronized static void removeCheckedItem(String pVal) {
		String orgVal = null;
		M4ExtraData extraData = null;
		extraData = M4ExtraData.getExtraData("ROUTE_");
		if (extraData != null) {
			orgVal = extraData.getData("SNOLNOLOADOUTLIST");
			if (orgVal != null && orgVal.contains(pVal)) {
				orgVal = orgVal.replace(pVal, "");
				if (orgVal.equals("")) {
					orgVal = null;
				}
			}
		}
		if (orgVal != null) {
			ExtraDataManager extraDataMngr = new ExtraDataManager();
			extraDataMngr.replace("ROUTE_", "SNOLNOLOADOUTLIST", orgVal);
		} else {
			M4ExtraData.add("ROUTE_", "SNOLNOLOADOUTLIST", null);
		}
	}

	/**
	 * Stores "routeId-val", e.g. route R7 with "Y" gives "R7-Y", replacing any earlier value for
	 * that key. It reads VStop.curRouteName, so a current route must be set.
	 */
	public synchronized static void setRouteIdLoadOutDone(final String val) {

		M4ExtraData extraData = null;

		extraData = M4ExtraData.getExtraData("ROUTE_");

		String orgVal = null;

		if (extraData != null) {

			orgVal = extraData.getData("RTIDCHKLISTDONE");

		}
		String routeId = VStop.curRouteName.getRouteId();
		if (orgVal != null) {

			ExtraDataManager extraDataMngr = new ExtraDataManager();
			extraDataMngr.replace("ROUTE_",
					"RTIDCHKLISTDONE",
					String.format("%s-%s", routeId, val));

		} else {

			M4ExtraData.add("ROUTE_", "RTIDCHKLISTDONE",
					String.format("%s-%s", routeId, val));

		}

	}
	
	/**
	 * Rebuilds items from scratch on each call, but it only ever sets checked flags to true; items
	 * not matched keep whatever flag their InactiveOrderItem already holds.
	 */
	public synchronized void initItems() {

		items = new ArrayList<InactiveOrderItem>();

		ArrayList<InactiveOrder> orders = InactiveOrderList.orders;

		if(orders != null && orders.size() > 0){
			for (InactiveOrder order : orders) {
				if (order != null && order.getItems() != null) {
					//get Item checked or not postion from db
					M4ExtraData extraData = M4ExtraData
							.getExtraData("ROUTE_");
					// getData may still return null, which is why both values are null-checked
					// below.
					String orgVal = "";
					String selectedRecords = "";
					String routeidd = VStop.curRouteName.getRouteId(); 
					String curRouteId = (routeidd != null) ? routeidd.trim() : "";
					if (extraData != null) {
						orgVal = extraData.getData("RTIDCHKLISTDONE");
						selectedRecords = extraData.getData("SNOLNOLOADOUTLIST");
					}
					
					//if route has been marked done
					if(orgVal != null && curRouteId.length() > 0 && orgVal.equals(routeidd + "-Y")) {
						
						for (int i = 0; i < order.getItems().size(); i++) {
							if (order.getItems().get(i) != null) {
								order.getItems().get(i).setChecked(true);
							}
						}
						
					}else{
						//For Maintaining Check State of Checkbox
						for (int i = 0; i < order.getItems().size(); i++) {
							
							String keyStr = String.format("%s-%d,", order.getSerialNo(), order.getItems().get(i).getLineNo());
							if (order.getItems().get(i) != null) {
								if (selectedRecords != null) {
									if (selectedRecords.contains(keyStr)) {
										order.getItems().get(i).setChecked(true);
									}
								}
							}

						}
						
					}

					// Orders are concatenated in list order, so adapter positions follow this
					// flattening.
					items.addAll(order.getItems());
				}
			}
			// A new adapter is set only when orders exist; otherwise the dialog is shown and any
			// earlier adapter stays in place.
			adp = new RowAdapter(items);
			setListAdapter(adp);
		}else{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("No data");
			builder.setMessage("No items on your load out check in list.");
			builder.setNeutralButton(R.string.main_dlg_ok, null);
			builder.show();
		}
		// Redraws the Done cell so its enabled state is recomputed from the new items.
		grid.invalidateViews();
		getListView().setScrollingCacheEnabled(false);
	}
	
	@Override
	public void onRestart() {
		VStop.curActivity = this;
		// Rebuilding on return reapplies stored ticks and the route-done marker.
		initItems();
		super.onRestart();
	}
	
	private synchronized void done() {
		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void finish() {
		
		// Every finish, including the one triggered by a back press, opens the main activity
		// first.
		UIUtility.goToMainActivity(this);
		super.finish();
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Caches one row's views; its checkbox listener is created once per inflated row and reads the
	 * row position from the tag that getView sets on each bind.
	 */
	public final class ItemRowHolder {

		public TextView mTicket;
		public TextView mCode;
		public TextView mDesc;
		public TextView mItemStatusColor;
		public TextView mCompanyName;
		public TextView mAddr1;
		public TextView mAddr2;
		public TextView mCityStateZip;
		public TextView mSchedDate;
		public TextView mBackground;
		public View mSepLineTop;
		public View mSepLineBottom;
		public CheckBox mcheckbox;

		public ItemRowHolder(View row) {
			
			mBackground = (TextView) row.findViewById(R.id.background);
			mTicket = (TextView) row.findViewById(R.id.item_ticket);
			mSchedDate = (TextView) row.findViewById(R.id.item_scheddate);
			mAddr1 = (TextView) row.findViewById(R.id.item_addr1);
			mAddr2 = (TextView) row.findViewById(R.id.item_addr2);
			mCityStateZip = (TextView) row.findViewById(R.id.item_citystatezip);
			mCompanyName = (TextView) row.findViewById(R.id.item_companyname);
			mSepLineTop = row.findViewById(R.id.seperatorlinetop);
			mSepLineBottom = row.findViewById(R.id.seperatorlinebottom);
			
			mCode = (TextView) row.findViewById(R.id.item_code_value);
			mDesc = (TextView) row.findViewById(R.id.item_desc_value);
			mItemStatusColor = (TextView) row.findViewById(R.id.item_status_color);
			mcheckbox = (CheckBox) row.findViewById(R.id.checkBox1);
			mcheckbox.setEnabled(true);
			mcheckbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CheckBox cb = (CheckBox) v;
					Integer viewPostion = (Integer) v.getTag();
					InactiveOrderItem item = getModel(viewPostion);

					if (item != null) {
						// The toggle follows the model's flag rather than the checkbox state, and
						// the checkbox is then synced back to the model.
						if (item.isChecked()) {
							item.setChecked(false);
							String pVal = String.format("%s-%d,", item
									.getOrder().getSerialNo(), item.getLineNo());
							removeCheckedItem(pVal);
						} else {
							item.setChecked(true);
							String pVal = String.format("%s-%d,", item
									.getOrder().getSerialNo(), item.getLineNo());
							saveCheckedItem(pVal);
						}
						cb.setChecked(item.isChecked());
					}

				}
			});
		}

	}

	/**
	 * Returns null when there is no adapter or the position is at or past the count; negative
	 * positions are not checked.
	 */
	private synchronized InactiveOrderItem getModel(int position) {

		if (adp != null) {
			if (position < adp.getCount()) {
				return adp.getItem(position);
			}
		}
		return null;
	}

	/**
	 * Green for a ticked item, blue otherwise.
	 */
	public static synchronized int getStatusColor(InactiveOrderItem item) {

		int colorCode = R.drawable.blue;

		if (item.isChecked()) {
			colorCode = R.drawable.green;
		}
		return colorCode;
	}
	

	public class RowAdapter extends ArrayAdapter<InactiveOrderItem> {

		public RowAdapter(ArrayList<InactiveOrderItem> list) {
			super(LoadOutCheckList.this, R.layout.itemchecklist_row, list);
		}

		@SuppressLint("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder = null;
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.itemchecklist_row,
						parent, false);

				holder = new ItemRowHolder(row);
				row.setTag(holder);

			} else {
				holder = (ItemRowHolder) row.getTag();
			}
			// Refreshed on every bind because the click listener on a recycled checkbox reads it.
			holder.mcheckbox.setTag(Integer.valueOf(position));
			InactiveOrderItem item = getModel(position);
			
			if (item != null) {

				int currentLine = item.getLineNo();
				
				holder.mCode.setText(item.getModel());
				holder.mDesc.setText(item.getDescription() + "\n");

				holder.mItemStatusColor
						.setBackgroundResource(getStatusColor(item));
				
				if(currentLine ==  item.getOrder().getItems().size()){
					holder.mSepLineTop.setVisibility(View.VISIBLE);
				}else{
					holder.mSepLineTop.setVisibility(View.GONE);
				}
				
				if(currentLine == 1) {
					
					int bgHeight = getResources().getDimensionPixelSize(R.dimen.background_macys_text_view_height);
		
					String strCityStatezip = null;

					String address = item.getOrder().getAddress();
					
					strCityStatezip = String.format("%s,%s %s", item
							.getOrder().getCity(), item.getOrder().getState(),
							item.getOrder().getZip());

					String strCompanyName = item.getOrder().getCustomerName();
					
					// A company name of one character or less counts as absent and adds no extra
					// background height.
					if(strCompanyName != null && strCompanyName.trim().length() > 1) {
						bgHeight += getResources().getDimensionPixelSize(R.dimen.background_macys_height_increment);
						holder.mCompanyName.setVisibility(View.VISIBLE);
						holder.mCompanyName.setText(strCompanyName);
					} else {
						holder.mCompanyName.setVisibility(View.GONE);
					}
					
					holder.mAddr1.setVisibility(View.VISIBLE);
					holder.mAddr2.setVisibility(View.GONE);
					holder.mBackground.getLayoutParams().height = bgHeight;
					holder.mCityStateZip.setVisibility(View.VISIBLE);
					holder.mTicket.setVisibility(View.VISIBLE);
					holder.mSchedDate.setVisibility(View.VISIBLE);
					holder.mBackground.setVisibility(View.VISIBLE);
					holder.mSepLineBottom.setVisibility(View.VISIBLE);
					
					holder.mTicket.setText(String.format("%d.    %s - %s", item.getOrder().getDropNo(), item.getOrder().getTicket(), item.getOrder().getStatusMessage()));
					holder.mSchedDate.setText(item.getOrder().getSchedDate());
					holder.mAddr1.setText(address);
					holder.mCityStateZip.setText(strCityStatezip);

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

			holder.mcheckbox.setChecked(item.isChecked());
			// Any checked-state change, including the one made by the click listener, refreshes
			// the list colours and the Done cell.
			holder.mcheckbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							adp.notifyDataSetChanged();

							if (grid != null) {
								grid.invalidateViews();
							}
						}
					});

			return row;
		}

	}
	
	/**
	 * onPreExecute clears LOADOUTLISTAVAILABLE and shows a progress dialog. The request runs off
	 * the UI thread, and onPostExecute either reports an error or rebuilds the list. The request's
	 * return value is not read here; initItems reads InactiveOrderList.orders.
	 */
	public class GetLoadOutCheckList extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		public GetLoadOutCheckList() {
			dialog = new ProgressDialog(LoadOutCheckList.this);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			M4Profile.setData("LOADOUTLISTAVAILABLE", "N", true);

			dialog.setMessage("Fetching data from server, please wait.");
			dialog.show();
		}

		@Override
		public String doInBackground(String... s) {
			try {
				if (s != null) {
					if (s[0] != null && s[1] != null) {
						// A null UDPURL throws here; the exception is caught and turned into the
						// error result.
						if(M4Profile.getData("UDPURL").contains("http")){
							ApiClient client = new ApiClient(M4Profile.getData("UDPURL"), ctx);
							client.getLoadOutCheckList(null, 
									M4Profile.getData("CLI"), 
									MobilSend.CSS_PhoneNumber, 
									M4Profile.getData("VID"), 
									s[0], 
									s[1]);
						}
					}
				}
			} catch (Exception e) {
				// This is the string "null", not a null reference; onPostExecute treats anything
				// but "success" as a failure.
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String output) {
			super.onPostExecute(output);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The list is marked available in any case, and rebuilt unless the fetch failed.
			M4Profile.setData("LOADOUTLISTAVAILABLE", "Y", true);
			if (!"success".equals(output)) {
				AlertDialog.Builder builder=new AlertDialog.Builder(LoadOutCheckList.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Error");
				builder.setMessage("Could not fetch the load out check list from server.");
				builder.setNeutralButton(R.string.main_dlg_ok, null);
				builder.show();
				return;
			}
			initItems();
		}

	}

	private boolean isLoadOutCheckListAvailable() {

		String available = M4Profile.getData("LOADOUTLISTAVAILABLE");

		// A substring test, so any stored value containing "Y" counts as available.
		return (available != null && available.contains("Y"));
	}

	/**
	 * Counts ticked items against the total, e.g. 4 of 5 ticked disables Done, and an empty list
	 * gives 0 of 0, which enables it. When items is null, the result depends only on the
	 * availability flag.
	 */
	public synchronized boolean isDoneBtnEnabled() {

		int i = 0;
		boolean enableBtn = true;
		if (items != null) {
			int total = items.size();
			for (InactiveOrderItem item : items) {
				if(item.isChecked()){
					i++;
				}
			}
			if (total != i) {
				enableBtn = false;
			}
		} else if (!isLoadOutCheckListAvailable()) {
			enableBtn = false;
		}
		return enableBtn;
	}
	
	/**
	 * Returns "" for null, otherwise the upper-cased string.
	 */
	private synchronized String toUpper(String str) {

		String upper = "";

		if (str != null) {
			upper = str.toUpperCase();
		}

		return upper;
	}
}
