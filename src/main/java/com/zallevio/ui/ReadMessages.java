/*
 * Shows the messages held in VMessage.VMessages as an expandable list with one group row per
 * message and one child row per message. displayMessage reloads the messages and builds
 * placeholder maps for SimpleExpandableListAdapter. The overridden getGroupView and getChildView
 * read each message by its group position. Expanding a group calls open on that message. Group
 * positions and vector indexes line up because both come from the same ordered pass over
 * VMessages.
 */
package com.zallevio.ui;

import android.app.ExpandableListActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadMessages extends ExpandableListActivity
{
    /**
     * Index 0 is the unread icon and index 1 the read icon, selected by the status value in
     * getGroupView.
     */
    private static final int[] mailIcons = new int[] { R.drawable.img_mailclose, R.drawable.img_mailopen };

    TextView        mTitle;
    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        this.setContentView(R.layout.readmessages);
        // Registers this screen as the current activity in the shared VStop state.
        VStop.curActivity = this;

        initView();


        ImageView mHelp = (ImageView)findViewById(R.id.help);
        mHelp.setOnClickListener(new ImageView.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
			}
		});
        HelpDialog.showLogo(ReadMessages.this, mHelp);
        
    }
    
    
    private void initView()
    {
    	// Load the resources...
        mTitle = (TextView)findViewById(R.id.TextView01);
    	
    	// Display the messages...
    	displayMessage();
    	
    	// Add listener to expandableListView
        ExpandableListView lst = getExpandableListView();
        lst.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() 
        {
 		      public void onGroupExpand(int groupPosition) 
 		      {
 		    	  // groupPosition is the message's index in VMessages because the groups were
 		    	  // added in the same order.
 		    	  VMessage vmsg = VMessage.VMessages.elementAt(groupPosition);
 		    	  vmsg.open();
 		      }
		});
    }

    public void displayMessage()
    {
    	// Reloads the message vector before the group and child lists are built, so the counts
    	// match the data read in the row views.
    	VMessage.Init();

        int ii= 0, jj= 0;
        int     numMsgs = 0;
        
    	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
    	VMessage message;
    	
    	if (VMessage.VMessages != null)
    		numMsgs = VMessage.VMessages.size();
    		
        for ( ii = 0; ii < numMsgs; ii++) 
        {
        	message = VMessage.VMessages.elementAt(ii);

        	Map<String, String> curGroupMap = new HashMap<String, String>();
            groupData.add(curGroupMap);

            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            
            // Each message gets exactly one child row, which shows the message body in
            // getChildView.
            for (jj = 0; jj < 1; jj++) 
            {
                Map<String, String> curChildMap = new HashMap<String, String>();
                children.add(curChildMap);
            }
            childData.add(children);
        }
        
        // The title tells the user whether the list is empty.
        if (numMsgs == 0)
        {
            mTitle.setText(getString(R.string.msg_empty));
        	
        }
        else
        {
            mTitle.setText(getString(R.string.msg_title));
        }
        
        // Set up our adapter
        setListAdapter(new SimpleExpandableListAdapter(this, groupData,
                R.layout.message_header,
                new String[0],
                new int[0],
                childData,
                R.layout.message_row,
                new String[0],
                new int[0]
                ) 
        {
        	
    		// The adapter maps no keys to views because its from and to arrays are empty, so all
    		// row content is set here directly from the message.
    		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    		{
				View view = convertView;
				MsgRowHolder holder;
				int status = 0;

				// A recycled row keeps its holder in the view tag, so findViewById runs only when
				// a row is first inflated.
				if (view == null) 
				{
					view = getLayoutInflater().inflate(R.layout.message_header, null, false);
					holder = new MsgRowHolder(view);
					view.setTag(holder);
				} 
				else 
				{
					holder = (MsgRowHolder) view.getTag();
				}

		    	// String fields 3 and 4 of the message go to the mFrom and mTitle views, and the
		    	// date comes from getDateTime.
		    	VMessage message = VMessage.VMessages.elementAt(groupPosition);
				holder.mFrom.setText(message.message.getStringData(3));
				holder.mDate.setText(message.getDateTime());
				holder.mTitle.setText(message.message.getStringData(4));
				
				// A read message uses icon index 1 and a normal-weight date; an unread one uses
				// index 0 and a bold date.
				if (message.hasRead == true)
					status = 1;

				if (message.hasRead == true)
				{
					holder.mIcon.setBackgroundResource(mailIcons[status]);
					holder.mDate.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
				else
				{
					holder.mIcon.setBackgroundResource(mailIcons[status]);
					holder.mDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		    	  
				}

				return (view);
			}

        	
        	
        	
        	@Override
        	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
        	{
        		View row = convertView;
				if (convertView == null) 
				{
					row = getLayoutInflater().inflate(R.layout.message_row, parent, false);
				}
		    	// String field 5 of the message fills the single child row.
		    	VMessage message = VMessage.VMessages.elementAt(groupPosition);

		    	TextView mTxt = (TextView) row.findViewById(R.id.TextView01);
		    	mTxt.setText(message.message.getStringData(5));
				return (row);
			}
        });
    }

    // view holder pattern
    final class MsgRowHolder
    {
        TextView mFrom;
        TextView mDate;
        TextView mTitle;
        TextView mIcon;
    	
        /**
         * mIcon is a TextView whose background resource is set to show the read state.
         */
        MsgRowHolder(View blinkView)
    	{
        	mFrom = (TextView) blinkView.findViewById(R.id.TextView07);
    		mDate = (TextView) blinkView.findViewById(R.id.TextView11);
    		mTitle = (TextView) blinkView.findViewById(R.id.TextView08);
    		mIcon = (TextView) blinkView.findViewById(R.id.mail_status);
        }
    }
    
}
