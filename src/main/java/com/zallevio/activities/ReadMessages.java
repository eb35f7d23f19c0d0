/*
 * Lists the application's messages as an expandable list with one group per message, showing
 * sender, date and title in the header and the body in a single child row. displayMessage builds
 * placeholder maps only to give the adapter the right group and child counts; the overridden views
 * read the actual data from the shared VMessage.VMessages vector by group position. Expanding a
 * group opens that message. The activity records the previously current activity from
 * VStop.curActivity in parent, and on some devices finish uses it to relaunch that activity
 * explicitly.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.zallevio.dialogs.HelpDialog;
import com.zallevio.ui.R;
import com.zallevio.utils.VMessage;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadMessages extends ExpandableListActivity {
	public Activity parent;
	public TextView mTitle;

	private static final int[] mailIcons = { R.drawable.img_mailclose,
			R.drawable.img_mailopen };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readmessages);

		// Keeps the previous current activity before replacing it, so finish can choose which
		// activity to bring back.
		parent = VStop.curActivity;
		VStop.curActivity = this;

		initView();

		ImageView help = (ImageView) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		HelpDialog.showLogo(this, help);
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.TextView01);
		displayMessage();
		ExpandableListView exView = getExpandableListView();
		// Group positions match indexes in VMessage.VMessages because displayMessage builds groups
		// in that order.
		exView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				VMessage msg = VMessage.VMessages.elementAt(groupPosition);
				msg.open();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();

		/* On API 30+ Samsung and Panasonic devices, relaunch the parent activity explicitly */
		if ((Build.VERSION.SDK_INT < 30)
				|| (!Build.MANUFACTURER.equalsIgnoreCase("samsung") && !Build.MODEL.contains("SM") &&
				!Build.MANUFACTURER.equalsIgnoreCase("panasonic") && !Build.MODEL.contains("FZ"))
		) {
			return;
		}

		try {
			Intent intent = null;

			// Each line replaces the intent only when parent is of that class, so if parent
			// matches more than one check, the last match wins. CLEAR_TOP reuses the existing
			// instance in the task.
			intent = (parent instanceof MainActivity) ? new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;
			intent = (parent instanceof RouteList) ? new Intent(this, RouteList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;
			intent = (parent instanceof StopDetail) ? new Intent(this, StopDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;
			intent = (parent instanceof MultiTicketsActivity) ? new Intent(this, MultiTicketsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;
			intent = (parent instanceof ItemDetail) ? new Intent(this, ItemDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;
			intent = (parent instanceof ItemEdit) ? new Intent(this, ItemEdit.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) : intent;

			startActivity(intent);

		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the messages, then builds one empty group map per message and exactly one empty
	 * child per group. The maps carry no data; they only set how many rows the adapter shows.
	 */
	public void displayMessage() {
		VMessage.Init();

		List<Map<String, String>> VMsgList = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> VMsgRowList = new ArrayList<List<Map<String, String>>>();

		// A null vector is treated as zero messages, which shows the empty-list title.
		int count = VMessage.VMessages != null ? VMessage.VMessages.size() : 0;

		for (int loop = 0; loop < count; loop++) {
			VMessage msg = VMessage.VMessages.elementAt(loop);

			Map<String, String> curVMsg = new HashMap<String, String>();
			VMsgList.add(curVMsg);

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			// This loop runs once, so every message has a single child row for its body.
			for (int j = 0; j < 1; j++) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
			}

			VMsgRowList.add(children);

		}

		if (count == 0) {
			mTitle.setText(getString(R.string.msg_empty));
		} else {
			mTitle.setText(getString(R.string.msg_title));
		}

		// The empty key and id arrays mean SimpleExpandableListAdapter binds nothing itself; the
		// two overrides fill every view.
		SimpleExpandableListAdapter expListAdapter = new SimpleExpandableListAdapter(
				this, VMsgList, R.layout.message_header, new String[] {}, // Data
																			// Item
																			// Name
																			// for
																			// group
				new int[] {}, VMsgRowList,

				R.layout.message_row, new String[] {}, // Data
														// Item
														// Name
														// for
														// sub-group
				new int[] {}) {
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {

				MsgRowHolder holder;

				// Header views are recycled, and the holder stored in the tag avoids repeating the
				// findViewById lookups.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.message_header, null, false);
					holder = new MsgRowHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (MsgRowHolder) convertView.getTag();
				}
				VMessage msg = VMessage.VMessages.elementAt(groupPosition);

				// String fields 3 and 4 of the message data fill the from view and the title view.
				holder.mFrom.setText(msg.message.getStringData(3));
				holder.mDate.setText(msg.getDateTime());
				holder.mTitle.setText(msg.message.getStringData(4));

				// Read state indexes mailIcons: a read message gets index 1 (img_mailopen) and a
				// normal date, and an unread one gets index 0 (img_mailclose) and a bold date.
				// Both branches set the typeface, so a recycled view never keeps the wrong style.
				int mailOpen = msg.hasRead ? 1 : 0;
				
				if(mailOpen == 1)
				{
					holder.mIcon.setBackgroundResource(mailIcons[mailOpen]);
					holder.mDate.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
				else
				{
					holder.mIcon.setBackgroundResource(mailIcons[mailOpen]);
					holder.mDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				}

				return convertView;
			}

			@Override
			public View getChildView(int groupPosition, final int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(R.layout.message_row, parent,
							false);
				}
				VMessage msg = VMessage.VMessages.elementAt(groupPosition);

				TextView mTextView = (TextView) convertView
						.findViewById(R.id.TextView01);
				// The single child row shows string field 5 of the message data.
				mTextView.setText(msg.message.getStringData(5));

				return convertView;
			}

		};

		setListAdapter(expListAdapter);
	}

	/**
	 * Caches the four views of a message header so recycled headers can be refilled without new
	 * lookups.
	 */
	public final class MsgRowHolder {
		public TextView mFrom;
		public TextView mDate;
		public TextView mIcon;
		public TextView mTitle;

		public MsgRowHolder(View base) {
			mFrom = (TextView) base.findViewById(R.id.TextView07);
			mDate = (TextView) base.findViewById(R.id.TextView11);
			mTitle = (TextView) base.findViewById(R.id.TextView08);
			mIcon = (TextView) base.findViewById(R.id.mail_status);
		}
	}

}
