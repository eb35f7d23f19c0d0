/*
 * Shows one multi-ticket stop as an expandable list with one group per ticket, and a row of action
 * icons above it. Group 0 is the main stop, and group n is element n-1 of its stops list. Every
 * binding re-reads the current stop through getCurrentStop, which uses VStop.curStop and falls
 * back to VStop.activeStop. The fields hold state that callbacks share: the last bound child row's
 * views, the chosen group and the address being edited. popFixAddr must run before saveAddr or
 * resetAddr, because those two read editStop and the address fields it fills in.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fields below are shared between list binding, icon clicks and dialogs. Several of them are
 * overwritten on each row bind, so they describe the most recently drawn row rather than a fixed
 * ticket.
 */
public class MultiTickets extends ExpandableListActivity
{
	/**
	 * Reassigned by displayView and by every getGroupView call, so after drawing it holds
	 * whichever group's stop was drawn last.
	 */
	M4Stop stop;
	ExpandableListView lst;
	GridView grid;
	/**
	 * Reassigned on each getChildView bind, so it points at the quantity view of the most recently
	 * bound detail row.
	 */
	TextView qty;
	Button dialogOk;
	private String ticketLabel;
	/**
	 * mAddr and mCustName are set by getChildView, and saveAddr and resetAddr write into them. The
	 * edit fields are set by popFixAddr.
	 */
	TextView mAddr, mCustName, mEdit1, mEdit2;
	/**
	 * Set only by popFixAddr through getEditStop. saveAddr and resetAddr use it, so they are
	 * reached only from that dialog.
	 */
	M4Stop editStop;
	/**
	 * addr1 and addr2 hold the address lines as they were when read. nAddr1 and nAddr2 hold the
	 * typed text, and null means that field was not touched.
	 */
	String addr1, addr2, nAddr1, nAddr2;
	/**
	 * Zero selects the main stop, and n selects element n-1 of stop.stops. It is set by a child
	 * click and by the edit button's tag.
	 */
	int curGroupPosition;
	/**
	 * The spinner index in the ticket picker. It is kept in a field, so reopening the picker
	 * restores the last choice.
	 */
	int stopSelection;
	String[] stopIds;
	/**
	 * Overwritten on each child bind. The click listener captures its own final copy, so a later
	 * bind does not change which notes a row opens.
	 */
	String secureNotes;
	
	private Handler enterQuantityCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == 1)
			{
				String qtyValue = (String)msg.obj;
				qty.setText(qtyValue);
				M4Stop stop;
				VStop cvstop = getCurrentStop();
				if (cvstop == null)
					stop = null;
				else if (curGroupPosition != 0)
				{
					stop = cvstop.stop.stops.elementAt(curGroupPosition - 1);
				}
				else
				{
					stop = cvstop.stop;
				}
				if (stop != null)
					stop.setEditedQuantity(qtyValue);
			}
		}
	};
	
	/**
	 * Setup runs inside one try block, so any exception while building the title, list or grid
	 * closes the activity with no message.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multitickets);
		// Registers this activity as the current one. onRestart sets it again after another screen
		// has been shown.
		VStop.curActivity = this;
		try
		{
			// Chooses the title from three options. A defined ticket label fills the format
			// string. Otherwise a deployment flag picks a fixed title. Otherwise the layout's own
			// text stays.
			VLabel vTicket = new VLabel("stop","ticket");
			if (vTicket != null && vTicket.label != null)
			{
				ticketLabel = vTicket.label;
				TextView lTitle = (TextView) findViewById(R.id.TextView01);
				lTitle.setText(String.format(getString(R.string.multiticket_title), ticketLabel));
				
			}
			else if (M4Flag.isCardinalHealth())
			{
				TextView lTitle = (TextView) findViewById(R.id.TextView01);
				lTitle.setText(R.string.multiticket_container);
			}
			lst = getExpandableListView();
		
			displayView();
			// Records the group whose child was tapped. Returning false lets the list's default
			// click handling continue.
			lst.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
			{ 
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{ 
					curGroupPosition = groupPosition;
					return false; 
				} 
			 });			
		
			// action ids: process, items, set as next, messages, forms, take picture
			int cmdIds[] = { 	22,
					23,
					24,
					28,
					25,
					17 };
			// The four arrays are parallel, so index ii in each describes the same action. Entry 1
			// (items) gets its label and target class replaced below.
			String cmdNames[] = { 	getString(R.string.act_process),  
					getString(R.string.act_items),
					getString(R.string.act_setasnext),
					getString(R.string.act_messages),
					getString(R.string.act_forms),
					getString(R.string.act_picture) };
			int cmdIcons[] =  {		R.drawable.m4process,
					R.drawable.m4viewitem,
					R.drawable.m4setnext,
					R.drawable.m4mail,
					R.drawable.m4form,
					R.drawable.m4camera };
			
			// The null targets belong to set-as-next and forms. The click switch handles ids 24
			// and 25 with dialogs and never starts model.cmd for them.
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class cmds[] = { 	ActionList.class,
							ItemEditList.class,
							null,
							SelectMessages.class,
							null,
							TakePicture.class	};
			// Under VStop.isFXO the items action opens ScanItemListFlash instead of ItemEditList.
			// A VLabel "stop"/"items" label replaces the items caption.
			Class itemList = cmds[1];
	  
			if (VStop.isFXO())
				itemList = ScanItemListFlash.class;
	  
			String itemsLabel= VLabel.getLabel("stop", "items");
			if (itemsLabel != null)
				cmdNames[1] = itemsLabel;
			cmds[1]=itemList;
			ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
			// Without a current stop, all six actions are added with the constructor's default
			// enabled state. With one, each id gets its own rule. Process is enabled by
			// toEnableProcess. Items may be swapped to ScanItemList. Set-as-next may be dropped,
			// so the grid can have five cells instead of six.
			for (int ii = 0; ii < cmdNames.length; ii++)
			{
				if (VStop.curStop != null)
				{
					if (cmdIds[ii] == 22)
					{
						models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii], VStop.curStop.toEnableProcess()));
					}
					else if (cmdIds[ii] == 23)
					{
						ArrayList<M4Item> lstItems = VStop.curStop.stop.getAllItems();
						int totalItems = 0;
						if (lstItems != null)
							totalItems = lstItems.size();
						boolean toEnable = true;
						// Items is enabled when the stop has any item or M4Flag.isOKAddItem allows
						// adding. For example, zero items with that flag off gives a disabled
						// icon, and three items gives an enabled one.
						toEnable = (totalItems > 0 || M4Flag.isOKAddItem()) ? true : false;
						if (!VStop.isFXO() && VStop.curStop.stop.requireScanItem())
						{
							models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], ScanItemList.class, toEnable));
						}
						else
						{
							models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii],toEnable));
						}
					}
					else if (cmdIds[ii] == 25 && SelectForm.getFormCount("S") == 0)
					{
						if (M4Flag.isJoerns())
							models.add(new ImageIconModel(cmdIds[ii], getString(R.string.jrn_activity), cmdIcons[ii], cmds[ii]));
						else
							models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii],false));
					}
					else if (cmdIds[ii] == 24)
					{
						// Set-as-next is added only when M4Flag.showSetAsNext holds, so its
						// absence shrinks the grid.
						if (M4Flag.showSetAsNext())
							models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii]));
					}
					else
						models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii]));
				}
				else
					models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii]));
			}
		
			grid = (GridView)findViewById(R.id.icon_activity);
			// The column count equals the number of models, which keeps every icon on one row.
			grid.setNumColumns(models.size());
			grid.setAdapter(new ImageIconAdapter(this, models)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					ImageIconHolder tag = null;
					View rowView = convertView;
					// Only a newly inflated cell gets a click listener. A recycled cell just
					// updates the icon's position tag, and the existing listener reads the
					// position from that tag on each click.
					if (convertView == null)
					{
						rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
						tag = new ImageIconHolder(rowView);
						rowView.setTag(tag);
						tag.mIcon.setTag(position);
						tag.mIcon.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								int pos = (Integer)v.getTag();
								ImageIconModel model = getItem(pos);
								// VAction.CurActId is recorded before dispatch. onRestart reads it
								// to decide whether to close this screen.
								VAction.CurActId = model.id;
								switch (model.id)
								{
									case 17: // take picture
									{
										Intent intent = new Intent(v.getContext(), model.cmd);
										intent.putExtra("reftype", 1);
										// Request code 17 matches the case in onActivityResult
										// that saves the picture. The "reftype" extra is 1.
										startActivityForResult(intent, model.id);
									}
									break;
									case 22: // process
										// Under VStop.isFXO, a stop that has not arrived gets a
										// confirmation dialog before processing. Otherwise
										// processing starts directly.
										if (VStop.isFXO() && !VStop.curStop.hasArrived())
											popConfirmProcess(model);
										else
										    startActivity(new Intent(v.getContext(), model.cmd));
										break;
									case 23: // items
										// Under VStop.isFXO this always opens ScanItemListFlash
										// with "scanoff" set to false, whatever model.cmd holds.
										if (VStop.isFXO())
										{
											Intent intent = new Intent(v.getContext(), ScanItemListFlash.class);
											intent.putExtra("scanoff", false);
											startActivity(intent);
										}
										else
										{
											startActivity(new Intent(v.getContext(), model.cmd));
										}
										break;
									case 24: // set as next
										popSetAsNext(model);
										break;
									case 25: // forms
										// Under one deployment flag, forms shows a sub-ticket
										// picker for the current stop. Otherwise it opens the "S"
										// form selector.
										if (M4Flag.isJoerns())
											SelectListTickets.get(VStop.curStop).popSelectSubTickets(v.getContext(), getString(R.string.jrn_activity_title), null);
										else
											new SelectForm(v.getContext(), "S");
										break;
									case 28: // messages
										@SuppressWarnings("unused")
										SelectMessages selectMsg = new SelectMessages(v.getContext());
										break;
									default:
										startActivity(new Intent(v.getContext(), model.cmd));
										break;
								}
							}
						});
					}
					else
					{
						tag = (ImageIconHolder)rowView.getTag();
						tag.mIcon.setTag(position);
					}
					ImageIconModel model = getItem(position);
		        
					tag.mTxt.setText(model.txt);
		        
					tag.mIcon.setBackgroundResource(model.icon);
					// The enabled state is recomputed here on every bind for ids 17 and 24, and
					// for 25 under a flag. grid.invalidateViews therefore refreshes them. Other
					// ids keep the state set when they were built.
					switch (model.id)
					{
					case 17: // take picture
						if (VStop.curStop != null)
							model.enabled = VStop.curStop.toEnableAction();
						break;
					case 24: // set as next
						if (VStop.curStop != null)
							model.enabled = VStop.curStop.toEnableSetNext();
						break;
					case 25: // forms
						if (M4Flag.isJoerns() && VStop.curStop != null)
							model.enabled = VStop.curStop.toEnableAction();
						break;
					default:
						break;
					}
					tag.mTxt.setEnabled(model.enabled);
					tag.mIcon.setEnabled(model.enabled);
					return rowView;
				}
			});
		
			// Tapping this icon opens the ticket picker dialog (popSelectTicket).
			// HelpDialog.showLogo is then applied to the same view.
			ImageView mHelp = (ImageView) findViewById(R.id.help);
			mHelp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{				
					popSelectTicket();
				}
			});
			HelpDialog.showLogo(this, mHelp);
		}
		catch (Exception e)
		{	
			finish();
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 17: // take picture
				// data is null when the started screen returns no result intent, so nothing is
				// saved in that case.
				if (data != null)
				{
					String filePath = data.getStringExtra("filepath");
					String comments = data.getStringExtra("comments");
					VMedia.saveMedia(filePath, comments);
					if (VStop.curStop != null)
						VStop.curStop.stop.setPhoto();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Clears the flag that an address touch sets before another app is opened.
		RouteList.inDirection = false;
		// For action ids 3 and 57, the id is reset to -1 and this screen closes. Any other id
		// redraws the list and grid so they show changes made on other screens.
		if (VAction.CurActId == 3
			|| VAction.CurActId == 57)
		{
			VAction.CurActId = -1;
			finish();
		}
		else
		{
			refreshList();
			if (grid != null)
				grid.invalidateViews();
		}
		VStop.curActivity = this;
	}
	
	/**
	 * Rebinding through notifyDataSetChanged reruns getGroupView and getChildView, which re-read
	 * the current stop. The cast holds because displayView installs a SimpleExpandableListAdapter.
	 */
	private void refreshList()
	{
        if (lst != null)
        {
			BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) lst.getExpandableListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	private void popConfirmProcess(final ImageIconModel imodel)
	{
        // Proceeding is on the negative button slot and cancel is on the positive slot. Only the
        // proceed choice starts the process screen.
        new AlertDialog.Builder(this)
        .setTitle(R.string.group_process_title)
        .setMessage(R.string.group_process_msg)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNegativeButton(R.string.group_btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(MultiTickets.this, imodel.cmd));
				}
			}
        )
        .setPositiveButton(R.string.group_btn_cancel, null)
        .show();
	}
	
    private void popSetAsNext(final ImageIconModel imodel)
    {
    	// The dialog has only an OK button. OK makes the current stop active, marks the icon
    	// disabled and redraws. On that redraw getView recomputes id 24's state from
    	// toEnableSetNext whenever a current stop exists.
    	new AlertDialog.Builder(this)
        .setTitle(R.string.stop_setasnext)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which)
        		{
					VStop.setActive(VStop.curStop);
					imodel.enabled = false;
					grid.invalidateViews();
        		}
        	}
        )
        .show();
    }
	
	/**
	 * Builds numTickets groups, each with one empty child map. The from and to arrays are empty
	 * because the overridden views fill every field themselves. For example, numTickets 3 gives
	 * groups 0, 1 and 2: the main stop, then stops elements 0 and 1. With no current stop, no
	 * adapter is set.
	 */
	public void displayView()
	{
		VStop cvstop = getCurrentStop();
		stop = (cvstop != null) ? cvstop.stop : null;
		if (stop != null)
		{
			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
			// Set up our adapter	
			for (int i = 0; i < stop.numTickets; i++)
			{
			    Map<String, String> curGroupMap = new HashMap<String, String>();
			    groupData.add(curGroupMap);
			    List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			    // The bound of 1 gives each group exactly one detail child.
			    for (int j = 0; j < 1; j++)
			    {
			        Map<String, String> curChildMap = new HashMap<String, String>();
			        children.add(curChildMap);
			    }
			    childData.add(children);
			}
			SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
			    this,
			    groupData,
			    R.layout.multitickets_row,
			    new String[] {},
			    new int[] {},
			    childData,
			    R.layout.stopdetail_row,
			    new String[] {},
			    new int[] {}
			)
			{
		        @Override
		        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		        {
		        	View headView = convertView;
		        	if (headView == null)
		        		headView = getLayoutInflater().inflate(R.layout.multitickets_row, null, false);
		        	VStop cvstop = getCurrentStop();
		        	// The current stop is re-read on each call, and the stop field is overwritten
		        	// here too.
		        	stop = (cvstop != null) ? cvstop.stop : null;
		        	if (stop != null)
		        	{
		        		// Only positions 1 to stops.size() map to a sub-stop. Position 0, or a
		        		// missing stops list, keeps the main stop.
		        		if (stop.stops != null && groupPosition > 0 && groupPosition <= stop.stops.size())
		        			stop = stop.stops.elementAt(groupPosition - 1);
		        		// The ticket number is shown by default. Under one flag, with no ticket
		        		// label, the scan code is shown under a container caption instead.
		        		String displayTicket = stop.ticket;
		        		if (ticketLabel != null)
		        		{
		        			TextView lTicket = (TextView) headView.findViewById(R.id.stop_ticket);
		        			lTicket.setText(ticketLabel + ":");
		        		}
		        		else if (M4Flag.isCardinalHealth())
		        		{
		        			TextView lTicket = (TextView) headView.findViewById(R.id.stop_ticket);
		        			lTicket.setText(getString(R.string.stop_container) + ":");
		        			displayTicket = stop.getScanCode();
		        		}
		        		TextView lContact = (TextView) headView.findViewById(R.id.contact);
			        	TextView mContact = (TextView) headView.findViewById(R.id.contact_value);
			        	TextView lAddr2 = (TextView) headView.findViewById(R.id.addr2);
			        	TextView mAddr2 = (TextView) headView.findViewById(R.id.addr2_value);
			        	if (VStop.isFXO())
			        	{
			        		int visible = View.VISIBLE;
			        		String contact = stop.getContactName();
			        		if (contact == null)
			        			contact = stop.getStringData(9); // contact
			        		mContact.setText(contact);
			        		lContact.setVisibility(visible);
			        		mContact.setVisibility(visible);
			        		visible = View.GONE;
			        		String addrLine2 = stop.getAddressLine2();
			        		if (addrLine2 != null)
			        		{
			        			mAddr2.setText(addrLine2);
			        			visible = View.VISIBLE;
			        		}
			        		lAddr2.setVisibility(visible);
			        		mAddr2.setVisibility(visible);
			        	}
			        	else
			        	{
			        		lContact.setVisibility(View.GONE);
			        		mContact.setVisibility(View.GONE);
			        		lAddr2.setVisibility(View.GONE);
			        		mAddr2.setVisibility(View.GONE);
			        	}
		        		TextView txt = (TextView) headView.findViewById(R.id.TextView10);
		        		txt.setText(displayTicket);
		        		TextView mWindow = (TextView) headView.findViewById(R.id.TextView11);
		        		mWindow.setText(stop.getTimeWindow());
		        		TextView txt1 = (TextView) headView.findViewById(R.id.TextView12);
			            // A VStop wrapper is built around this ticket's stop, so the status text
			            // and colour come from the ticket and not from the main stop.
			            VStop lvstop = new VStop(stop);
			            txt1.setText(lvstop.getStatusText(MultiTickets.this));
			            
			            View statusColor = (View) headView.findViewById(R.id.route_status_color);
			            statusColor.setBackgroundResource(lvstop.getStatusColor());
			            TextView mPriority = (TextView) headView.findViewById(R.id.priority);
				        // Priority 0 hides the badge. The icon comes from the current stop's
				        // getPriorityIcon, given this ticket's priority.
				        mPriority.setVisibility(stop.priority == 0 ? View.GONE : View.VISIBLE);
				        mPriority.setBackgroundResource(cvstop.getPriorityIcon(stop.priority));			            
		        	}
		        	return headView;
		        }
		        @Override
		        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		        {
		        	View rowView = convertView;
		        	if (convertView == null)
		        	{
		        		LayoutInflater inflater = getLayoutInflater();
		        		rowView = inflater.inflate(R.layout.stopdetail_row, parent, false);
		        	}
		        	TextView typeStatus 	= (TextView) rowView.findViewById(R.id.TextView07);
		        	TextView typeicon 		= (TextView) rowView.findViewById(R.id.TextView08);
		        	TextView proNumber 		= (TextView) rowView.findViewById(R.id.TextView09);
		        	TextView mOrderType		= (TextView) rowView.findViewById(R.id.TextView10);
		        	TextView mOrderReason	= (TextView) rowView.findViewById(R.id.orderreason_value);
		        	TextView date 			= (TextView) rowView.findViewById(R.id.TextView06);
		        	qty 					= (TextView) rowView.findViewById(R.id.TextView52);
		        	TextView mItemCount 	= (TextView) rowView.findViewById(R.id.TextView53);
		        	TextView lCoNumber 		= (TextView) rowView.findViewById(R.id.TextView11);
		        	TextView mCoNumber 		= (TextView) rowView.findViewById(R.id.conumber);
		        	mCustName 				= (TextView) rowView.findViewById(R.id.TextView12);
		        	mAddr 					= (TextView) rowView.findViewById(R.id.TextView13);
		        	TextView hphone			= (TextView) rowView.findViewById(R.id.TextView15);
		            TextView ophone			= (TextView) rowView.findViewById(R.id.stop_officephone);
		        	TextView window 		= (TextView) rowView.findViewById(R.id.TextView18);
		        	TextView eta 			= (TextView) rowView.findViewById(R.id.TextView19);
		            TextView atime 			= (TextView) rowView.findViewById(R.id.TextView42);
		            TextView dtime 			= (TextView) rowView.findViewById(R.id.TextView43);
		            TextView mPsvctime		= (TextView) rowView.findViewById(R.id.pservice_value);
		            TextView svctime 		= (TextView) rowView.findViewById(R.id.TextView44);
		        	TextView signer 		= (TextView) rowView.findViewById(R.id.TextView28);
		            TextView lcod 			= (TextView) rowView.findViewById(R.id.TextView26);
		            TextView cod 			= (TextView) rowView.findViewById(R.id.TextView29);
		        	TextView status 		= (TextView) rowView.findViewById(R.id.TextView22);
		        	TextView statusbg 		= (TextView) rowView.findViewById(R.id.TextView21);
		        	TextView comments 		= (TextView) rowView.findViewById(R.id.TextView24);
		        	TextView mInstr			= (TextView) rowView.findViewById(R.id.stop_instr_value);
		        	TextView mXstreet		= (TextView) rowView.findViewById(R.id.stop_xstreet_value);
		        	
		        	TextView mPriority1 	= (TextView) rowView.findViewById(R.id.priority1);
		        	TextView mPriority2 	= (TextView) rowView.findViewById(R.id.priority2);
		        	TextView mPriority3 	= (TextView) rowView.findViewById(R.id.priority3);
		        	TextView mPriority4 	= (TextView) rowView.findViewById(R.id.priority4);
		            TextView mPriority 		= (TextView) rowView.findViewById(R.id.priority);
		            TextView mReservation	= (TextView) rowView.findViewById(R.id.reservation);
		            
		        	TextView lWeight 		= (TextView) rowView.findViewById(R.id.stop_weight);
		        	TextView mWeight 		= (TextView) rowView.findViewById(R.id.stop_weight_value);
		        	TextView lSigsvc 		= (TextView) rowView.findViewById(R.id.stop_sigsvc);
		        	TextView mSigsvc 		= (TextView) rowView.findViewById(R.id.stop_sigsvc_value);
		        	TextView lChargeto		= (TextView) rowView.findViewById(R.id.stop_chargeto);
		        	TextView mChargeto		= (TextView) rowView.findViewById(R.id.stop_chargeto_value);
		        	TextView lCaller		= (TextView) rowView.findViewById(R.id.stop_caller);
		        	TextView mCaller		= (TextView) rowView.findViewById(R.id.stop_caller_value);
		            
		        	TextView mEdit			= (TextView) rowView.findViewById(R.id.tEdit);
		
		        	// This local shadows the stop field, so a child bind does not change what the
		        	// field holds.
		        	M4Stop stop;
		        	VStop cvstop = getCurrentStop();
		        	if (cvstop != null)
		        		stop = cvstop.stop;
		        	else
		        		stop = null;	
		        	if (stop != null)
		        	{
		        		// Groups after 0 use element groupPosition-1 of stop.stops. Otherwise the
		        		// main stop is used.
		        		if (groupPosition > 0 && groupPosition < stop.numTickets)
		        			stop = stop.stops.elementAt(groupPosition - 1);
		                    
		        		VLabel vTicket = new VLabel("stop", "ticket");
		        		if (vTicket != null && vTicket.label != null)
		        		{
		        			ticketLabel = vTicket.label;
		        			TextView lTicket = (TextView) rowView.findViewById(R.id.TextView05);
		        			lTicket.setText(ticketLabel);
		                    	
		        		}
		        		
		        		// getTypeStatus and istoptype index the VStop colour and icon tables, so
		        		// their values must lie within those arrays.
		        		typeStatus.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
		        		typeicon.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
		        		final M4Stop mstop = stop;
		                typeicon.setOnClickListener(new View.OnClickListener()
		                {
		                    public void onClick(View arg0)
		                    {
		                        StopDetail.showMatchStop(MultiTickets.this, mstop);
		                    }
		                });
		               	proNumber.setText(stop.ticket);
		                date.setText(stop.sDate);
		                    
		                // The quantity defaults to data field 30. With no label, that raw value
		                // shows. An empty label puts the empty string into the value. A non-empty
		                // label replaces the caption, and the value then comes from getPieceCount
		                // under M4Flag.isJSL, or from the extra data keyed by the label text. For
		                // example, label "Pallets" with extra data Pallets=4 shows 4.
		                String newLabel = VLabel.getLabel("stop", "quantity");
		                TextView lQty = (TextView) rowView.findViewById(R.id.TextView50);
		                String sQty = stop.getStringData(30); // quantity
		                if (newLabel != null)
		                {
		                	if (newLabel.length() > 0)
		                	{
		                		lQty.setText(newLabel);
		                		if (M4Flag.isJSL())
		                			sQty = stop.getPieceCount();
		                		else if (stop.stopExtraData != null)
		                		{
		                			String value = stop.stopExtraData.getData(newLabel);
		                			if (value != null)
		                				sQty = value;
		                		}
		                		qty.setText(sQty);
		                	}
		                	else
		                		qty.setText(newLabel);
		                }
		                else
		                	qty.setText(sQty);
		                    
		                mItemCount.setText(stop.getItemCount());
		                // A defined item-count label with text sets the caption and may take the
		                // value from extra data keyed by that text. A defined entry without text
		                // hides both views. An undefined entry keeps the defaults.
		                VLabel vItemCount = new VLabel("stop", "itemcount");
		                if (vItemCount != null && vItemCount.isDefined)
		                {
		                	TextView lItemCount = (TextView) rowView.findViewById(R.id.TextView51);
		                    if (vItemCount.label != null)
		                    {
		                    	lItemCount.setText(vItemCount.label);
		                    	if (stop.stopExtraData != null)
		                    	{
		                    		String value = stop.stopExtraData.getData(vItemCount.label);
		                    		if (value != null)
		                    			mItemCount.setText(value);
		                    	}
		                    }
		                    else
		                    {
		                    	lItemCount.setVisibility(View.GONE);
		                    	mItemCount.setVisibility(View.GONE);
		                    }
		                }
		                // Under VStop.isFXO the quantity view is overwritten with the item count,
		                // after the label logic above. Weight and signature service are shown as
		                // well. Otherwise weight (field 31) and service appear only when their
		                // labels are non-empty.
		                if (VStop.isFXO())
		                {
		                	qty.setText(stop.getItemCount());
		                	mWeight.setText(stop.getWeight());
		                	mSigsvc.setText(FlashDefs.getSignatureService(stop));
		                }
		                else
		                {
		                	String labelWeight = VLabel.getLabel("stop", "weight");
		                	if (labelWeight != null && labelWeight.length() > 0)
		                	{
		                		String stopweight = stop.getStringData(31); // stop weight
		                		lWeight.setText(labelWeight);
		                		mWeight.setText(stopweight);
		                	}
		                	else
		                	{
		                		lWeight.setVisibility(View.GONE);
		                		mWeight.setVisibility(View.GONE);
		                	}
		                	String labelService = VLabel.getLabel("stop", "service");
		                	if (labelService != null && labelService.length() > 0)
		                	{
		                		String stopService = stop.getOrderType();
		                		lSigsvc.setText(labelService);
		                		mSigsvc.setText(stopService);
		                	}
		                	else
		                	{
		                		lSigsvc.setVisibility(View.GONE);
		                		mSigsvc.setVisibility(View.GONE);
		                	}
		                }
		                    
		                    // Order types 1 to 3 replace the company-number caption. Type 1
		                    // chooses its caption by whether field 8 equals "0" and then blanks
		                    // the value. Types 2 and 3 show fixed string resources. Type 4 fills
		                    // the order-type view when M4Flag.showOrderType allows it.
		                    String CoNumber = stop.getStringData(8); // company number
		                    switch (stop.orderType)
		                    {
		                    case 1:
		                    	if (CoNumber.equals("0"))
		                    		lCoNumber.setText(R.string.flash_customer);
		                    	else
		                    		lCoNumber.setText(R.string.flash_center);			
		                    	CoNumber = "";			
		                    	break;
		                    case 2:
		                    	lCoNumber.setText(R.string.stop_store);
		                    	CoNumber = getString(R.string.customer_macy);
		                    	break;
		                    case 3:
		                    	lCoNumber.setText(R.string.stop_store);
		                    	CoNumber = getString(R.string.customer_bloomingdale);
		                    	break;
		                    case 4:
		                    	if (M4Flag.showOrderType(stop))
		                    		mOrderType.setText(stop.getOrderType());
		                    	break;
		                    default:
		                    	break;
		                    }
		                    // Under M4Flag.isJSL the caption is always replaced and the value
		                    // blanked, whatever the order-type switch chose.
		                    if (M4Flag.isJSL())
		                    {
		                    	lCoNumber.setText(R.string.stop_customer1);
		                    	mCoNumber.setText("");
		                    }
		                    else
		                    	mCoNumber.setText(CoNumber);
		                    
		                    // There are four indicator slots. Indicators exist only under one
		                    // flag, and each slot shows when its resource id is positive. For
		                    // example, a list of two ids shows slots 0 and 1 and hides slots 2 and
		                    // 3.
		                    TextView[] mIcons = new TextView[4];
		                    mIcons[0] = mPriority1;
		                    mIcons[1] = mPriority2;
		                    mIcons[2] = mPriority3;
		                    mIcons[3] = mPriority4;
		                          
		                    List<Integer> indicators = null;
		                    if (M4Flag.isJoerns())
		                    	indicators = JRNExtraData.showIndicators(stop);
		                    
		                    for( int ii = 0; ii < 4; ii++)
		                    {
		                    	TextView mIcon = mIcons[ii];
		                    	int icon = 0;
		                    	if (indicators != null && ii < indicators.size())
		                    		icon = indicators.get(ii);
		                    	mIcon.setVisibility(icon > 0 ? View.VISIBLE : View.GONE);
		                    	if (icon > 0)
		                    		mIcon.setBackgroundResource(icon);
		                    }
		        
		        			// Secure Notes
		                	secureNotes = stop.getSecureNotes();
					        // The badge shows when secure notes exist or the priority is non-zero.
					        // The notes icon takes precedence over the priority icon. With no
					        // notes and priority 0 it is gone.
					        mPriority.setVisibility(secureNotes != null ? View.VISIBLE : (stop.priority == 0 ? View.GONE : View.VISIBLE));
					        mPriority.setBackgroundResource(secureNotes != null ? 
					        		R.drawable.jrn_notes : cvstop.getPriorityIcon(stop.priority));
					        final M4Stop pStop = stop;
					        final String pNotes = secureNotes;
					        mPriority.setOnClickListener(new View.OnClickListener()
				        	{
		                        public void onClick(View arg0)
		                        {
		        					// Priority 2 takes precedence on click and shows the VICNotes
		        					// extra data, if present. Otherwise secure notes open when
		        					// set. This row's secure notes are taken at bind time.
		        					if (pStop.priority == 2)
		        					{
			                    		String notes = pStop.getExtraData("VICNotes", false);
			                    		if (notes != null)
			                    		{
			                    			new AlertDialog.Builder(MultiTickets.this)
							                .setTitle(R.string.help_priority_vic)
							                .setMessage(notes)
							                .setIcon(R.drawable.img_redstar)
							                .setNeutralButton(R.string.btn_ok, null)
							                .show();
			                    		}
		        					}
		        					else if (pNotes != null)
		        					{
		        						StopUtil sutil = new StopUtil();
		        						sutil.viewSecureNotes(MultiTickets.this, pNotes);
		        					}
		                        }
		                    });
		                    		       
		                	String sCusName = stop.getCustomerName();
		                    addr1 = stop.getAddressLine1();
		                    addr2 = stop.getAddressLine2();
		                    if (M4Flag.isFlash() && addr2 != null )
		                    {
		                    	sCusName = sCusName + "\n" + addr2;
		                    }
		                    else if (M4Flag.isLW())
		                    {
		                    	String contact = stop.getExtraData("CUSTCONTACT",false);
			        			if (contact != null && contact.length() > 0)
			        				sCusName = sCusName + "\n" + contact;
		                    }
		                    mCustName.setText(sCusName);
		                    // Two flags turn off auto-linking on the address. Elsewhere, touching
		                    // it sets RouteList.inDirection and returns false, so the link's own
		                    // handling still runs. onRestart clears the flag.
		                    if (M4Flag.isLW() || M4Flag.isAmazonLH())
		                    {
		                    	mAddr.setAutoLinkMask(0);
		                    }
		                    else
		                    {
		                    	mAddr.setOnTouchListener(new View.OnTouchListener()
		            			{
		            				public boolean onTouch(View v, MotionEvent event) 
		            				{
		            					RouteList.inDirection = true;
		            					return false;
		            				}
		            			});
		                    }
		                    mAddr.setText(stop.getAddress());
		                    
		        			// VStopLayout.toShowOption decides whether each phone number is left
		        			// as a link. The numbers come from data fields 14 and 15 through
		        			// toPhone.
		        			if(VStopLayout.toShowOption(0x1,'2'))
		        				hphone.setAutoLinkMask(0);
		        			hphone.setText(stop.toPhone(stop.getStringData(14))); // home phone
		        			if(VStopLayout.toShowOption(0x0,'2'))
		        				ophone.setAutoLinkMask(0);
		        			ophone.setText(stop.toPhone(stop.getStringData(15))); // office phone
		        			
		        			// Read from the main stop of the current stop, not from this ticket's
		        			// stop, and shown only when the key exists.
		        			String extraField = getExtraField("PriorityCode");
		        			if (extraField != null)
		        			{
		        				TextView lExtra1 = (TextView) rowView.findViewById(R.id.stop_lext1);
		        				TextView mExtra1 = (TextView) rowView.findViewById(R.id.stop_ext1);
		        				lExtra1.setText("Priority Code");
		        				mExtra1.setText(extraField);
		        				lExtra1.setVisibility(View.VISIBLE);
		        				mExtra1.setVisibility(View.VISIBLE);
		        			}		                	
		                    
							// The edit button carries its group position as a tag. On click that
							// position becomes curGroupPosition before popFixAddr resolves which
							// stop to edit.
							if (M4Flag.isFlash()) 
		                    {
		                    	mEdit.setVisibility(View.VISIBLE);
		                    	mEdit.setTag(groupPosition);
		                    	mEdit.setOnClickListener(new View.OnClickListener()
		                    	{
									@Override
									public void onClick(View v)
									{
										curGroupPosition = (Integer)v.getTag();
										popFixAddr();
									}
		                    	});
		                    }
		                    window.setText(stop.getTimeWindow());
							// INVISIBLE rather than GONE keeps the reservation mark's space in the
							// layout.
							mReservation.setVisibility(stop.isReservation() ? View.VISIBLE : View.INVISIBLE);
		                    eta.setText(stop.sEta);
		                    // Positive times are formatted by M4Util.toTime, and zero shows a
		                    // single space. Colour is applied only when the time status is at
		                    // least 0 and a current stop exists to map it.
		                    if (stop.tArrive > 0)
		                    	atime.setText(M4Util.toTime(stop.tArrive));
		                    else
		                    	atime.setText(" ");
		        			int timestatus = stop.getArrTimeStatus();
		        			if (timestatus >= 0 && VStop.curStop != null)
		        				atime.setBackgroundResource(VStop.curStop.getTimeColor(timestatus));
		                    if (stop.tDepart > 0)
		            			dtime.setText(M4Util.toTime(stop.tDepart));
		                    else
		                    	dtime.setText(" ");
		                    // Minutes are shown with the stop_min string. For example, a planned
		                    // service time of 15 shows "15 " followed by that string.
		                    if (stop.tPsvc > 0)
		                    	mPsvctime.setText(stop.tPsvc+ " " + getString(R.string.stop_min));
		                    else
		                    	mPsvctime.setText(" ");
		                    if (stop.tSvc > 0)
		                    	svctime.setText(stop.tSvc+ " " + getString(R.string.stop_min));
		                    else
		                    	svctime.setText(" ");
		                    timestatus = stop.getSvcTimeStatus();
		        			if (timestatus >= 0 && VStop.curStop != null)
		        				svctime.setBackgroundResource(VStop.curStop.getTimeColor(timestatus));
		                    signer.setText(stop.getSigner());
		                    // The COD value appears only when the current stop's completion flag
		                    // 21 is set. A non-empty scan code then replaces both the caption and
		                    // the value in those same two views.
		                    String codValue = " ";
		                    if (cvstop.stop.isCompleted(21)) // COD completed
		        			{
		                    	codValue = M4Util.getCurrencySysmbol() + stop.getCOD();
		        			}
		                    cod.setText(codValue);
		                    String scancode = stop.getScanCode();
		                    if (scancode != null && scancode.length() > 0)
		                    {
		                    	String txtlcod = getString(R.string.stop_scancode);
		        				String label = VLabel.getLabel("stop", "scancode");
		        				if (label != null)
		        					txtlcod = label;
		                    	lcod.setText(txtlcod);
		                    	cod.setText(scancode);
		                    }
		            
		                    VStop lvstop = new VStop(stop);
		                    status.setText(lvstop.getStatusText(MultiTickets.this));
		                    statusbg.setBackgroundResource(lvstop.getStatusColor(false));
		                    
		                    // Under M4Flag.isJSL the charge-to and caller names come from the main
		                    // stop. Elsewhere all four views are hidden.
		                    if (M4Flag.isJSL())
		                    {
		                    	mChargeto.setText(cvstop.stop.getChargeToName());
		                    	mCaller.setText(cvstop.stop.getContactName());
		                    }
		                    else
		                    {
		                    	lChargeto.setVisibility(View.GONE);
		                    	mChargeto.setVisibility(View.GONE);
		                    	lCaller.setVisibility(View.GONE);
		                    	mCaller.setVisibility(View.GONE);
		                    }
		                    
		                    TextView lComments = (TextView) rowView.findViewById(R.id.TextView23);
		                    // Comments, instructions and cross street (fields 25, 26 and 24) go
		                    // through displayAttr, which hides a blank value together with its
		                    // label.
		                    displayAttr(lComments, comments, stop.getStringData(25)); // comments
		                    if (M4Flag.isJoerns())
		                    {
		            			lComments.setText(R.string.jrn_stop_comments);
		                    }
		                    displayAttr((TextView) rowView.findViewById(R.id.stop_instr), mInstr, stop.getStringData(26)); // instructions
		                    displayAttr((TextView) rowView.findViewById(R.id.stop_xstreet), mXstreet, stop.getStringData(24)); // cross street

		                    // Under one flag, the order reason shows only when it is non-blank.
		                    // Extra stop info shows when present, and the company-number pair is
		                    // hidden.
		                    if (M4Flag.isJoerns()) 
		                    {
		                    	String orderReasonCode = stop.getExtraData("JRN_OrdReason", false);
		                    	if (orderReasonCode != null && orderReasonCode.trim().length() > 0 && mOrderReason != null)
		                    	{
		                    		mOrderReason.setText(orderReasonCode);
		                    		mOrderReason.setVisibility(View.VISIBLE);
		                    	}
		                    	
		                    	String extraInfo = JRNExtraData.getStopInfo(MultiTickets.this, stop);
		                    	if (extraInfo != null)
		                    	{
									TextView lExtra = (TextView) rowView.findViewById(R.id.stop_extra);
									TextView mExtra = (TextView) rowView.findViewById(R.id.stop_extra_value);
									lExtra.setVisibility(View.VISIBLE);
									mExtra.setVisibility(View.VISIBLE);
									mExtra.setText(extraInfo);
		                    	}
		                    	lCoNumber.setVisibility(View.GONE);
		                    	mCoNumber.setVisibility(View.GONE);
		                    }
		        	}
		        	return rowView;
		        }
			};
			// Bind to our new adapter.
			setListAdapter(mAdapter);
		}

	}
	
	/**
	 * A null or whitespace-only value hides both views. Any other value is shown with its first
	 * letter upper-cased through M4Util.toFirstUpper.
	 */
	private void displayAttr(TextView label, TextView field, String value)
	{
		if (value != null && value.trim().length() > 0)
		{
            field.setText(M4Util.toFirstUpper(value));
		}
		else
		{
			label.setVisibility(View.GONE);
			field.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Prefers VStop.curStop, then VStop.activeStop. It returns null when neither is set, and
	 * callers must handle that.
	 */
	private VStop getCurrentStop()
	{
		VStop vstop = null;
		if (VStop.curStop != null)
			vstop = VStop.curStop;
		else if (VStop.activeStop != null)
			vstop = VStop.activeStop;
		return vstop;
	}

	/**
	 * Maps curGroupPosition the same way the list does: 0 is the main stop, and n is stops element
	 * n-1. It needs a current stop to exist.
	 */
	private M4Stop getEditStop()
	{
		VStop vStop = getCurrentStop();
		return (curGroupPosition == 0) ? vStop.stop : vStop.stop.stops.get(curGroupPosition - 1);
	}
	
	/**
	 * Reads from the current main stop's extra data. It returns null when that stop has no extra
	 * data or the key is absent.
	 */
	private String getExtraField(String key)
	{
		String extrData = null;
		M4StopData stopExtra = getCurrentStop().stop.stopExtraData;
		if (stopExtra != null)
		{
			extrData = stopExtra.getData(key);
		}
		return extrData;
	}
	
	/**
	 * Lists ticket numbers with the main stop first, then each sub-stop. For example, numTickets 3
	 * gives three entries. With one ticket or fewer, only the main ticket appears. A null sub-stop
	 * leaves its entry null.
	 */
	private void popSelectTicket()
	{
		M4Stop mStop = VStop.curStop.stop;
		int num = VStop.curStop.stop.numTickets;
		if (num > 1)
		{
			stopIds = new String[num];
			for (int ii = 0; ii < num; ii++)
			{
				M4Stop stop = (ii == 0) ? mStop : mStop.stops.get(ii - 1);
				if (stop != null)
					stopIds[ii] = stop.ticket;
			}
		}
		else
			stopIds = new String[] { mStop.ticket };
        View vkeyin = getLayoutInflater().inflate(R.layout.scanitemkeyin_flash, null);
        Spinner spinner = (Spinner) vkeyin.findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stopIds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View arg1, int selected, long id)
			{
				stopSelection = selected;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
        });
        // Restores the last chosen index. The selection listener writes each new choice back to
        // stopSelection.
        spinner.setSelection(stopSelection);
        
        TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		// The shared layout's second input is hidden because the picker only needs the spinner.
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);
	    new AlertDialog.Builder(this)
		.setTitle(R.string.multiticket_tickets)
		.setView(vkeyin)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
		})
		.show();
	}
	
	private void dbgExtraData(int pos)
	{
		M4Stop stop;
		if (stopSelection == 0)
			stop = VStop.curStop.stop;
		else
			stop = VStop.curStop.stop.stops.get(pos - 1);
		if (stop != null)
		{
			StringBuffer sb = new StringBuffer(stop.serialno + " " + stop.getOrderType() + "\n");
			sb.append("Signer=" + stop.getSigner() + "\n");
			sb.append("Extra Data -----" + "\n");
			if (stop.stopExtraData != null)
			{
				Map<String, String> extraData = stop.stopExtraData.data;
				if (extraData != null)
				{
					for (Iterator<String> i = extraData.keySet().iterator(); i.hasNext();)
					{
						String name = i.next();
						String data = extraData.get(name);
						if (data == null)
							data = "";
						sb.append(String.format("%s=%s\n", name, data));
					}
				}
			}
			if (sb.length() > 0)
			{
				new AlertDialog.Builder(this)
				.setTitle("Stop Data")
				.setMessage(sb.toString())
				.show();
			}
		}
	}
	
	private void popFixAddr()
	{
		editStop =  getEditStop();
		addr1 = editStop.getAddressLine1();
		addr2 = editStop.getAddressLine2();
		nAddr1 = null;
		nAddr2 = null;
        View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
        TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(R.string.stop_addr1);
		mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		// The prefill runs before the watcher is attached, so it does not count as an edit.
		mEdit1.setText(addr1);
		mEdit1.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs after every change, so nAddr1 ends up holding the field's final text.
				nAddr1 = s.toString();
			}
		});
		
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		lEdit2.setText(R.string.stop_addr2);
		mEdit2.setText(addr2);
		mEdit2.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				nAddr2 = s.toString();
			}
		});
		
	    new AlertDialog.Builder(this)
		.setTitle(R.string.stop_fix_addr)
		.setView(vkeyin)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				saveAddr();
			}
		})
		.setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				resetAddr();
			}
		})
		.setNegativeButton(R.string.btn_cancel, null)
		.show();
	}
	
	
	/**
	 * Clears the edited address, then reads the lines back and redraws the list so each row shows
	 * its own ticket.
	 */
	private void resetAddr()
	{
		// After clearing, the lines are read back through the same getters the list uses.
		editStop.clearEditAddress();
		addr1 = editStop.getAddressLine1();
		addr2 = editStop.getAddressLine2();
		if (M4Flag.isFlash())
		{
			String s = (addr2 != null && addr2.trim().length() > 0) ? "\n" + addr2 : "";
			mCustName.setText(editStop.getCustomerName() + s);
		}
		mAddr.setText(editStop.getAddress());
		// Redrawing rebinds every row so each shows its own ticket's address again.
		refreshList();
	}
	
	private void saveAddr()
	{
		// Only a non-null value that differs from the snapshot is stored. For example, changing
		// "12 Main" to "12 Main St" writes EditedAddr1, and typing "12 Main" back writes nothing.
		if (nAddr1 != null && !nAddr1.equals(addr1))
		{
			addr1 = nAddr1;
			editStop.putExtraData("EditedAddr1", nAddr1);
		}
		if (nAddr2 != null && !nAddr2.equals(addr2))
		{
			addr2 = nAddr2;
			editStop.putExtraData("EditedAddr2", nAddr2);
		}
		// Under M4Flag.isFlash the name view is rebuilt the same way as in resetAddr. The address
		// view is then refreshed, and the list is redrawn.
		if (M4Flag.isFlash())
		{
			String s = (addr2 != null && addr2.trim().length() > 0) ? "\n" + addr2 : "";
			mCustName.setText(editStop.getCustomerName() + s);
		}
		mAddr.setText(editStop.getAddress());
		refreshList();
	}
}
