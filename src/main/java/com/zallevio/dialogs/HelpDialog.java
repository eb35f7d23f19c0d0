/*
 * Static helpers for branding and help. showLogo picks a title icon and background from
 * VStop.isFXO and the M4Flag checks, and showHelp shows a plain message dialog. showRouteIcon
 * builds a legend dialog with two single-column grids: flag-specific icons followed by fourteen
 * stop-type and timing icons, then status icons. The grid adapters inflate cells through the
 * static ctx. showRouteIcon sets ctx on entry and clears it when its dialog is dismissed, unless a
 * later call has replaced it. Every method synchronizes on the class.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class HelpDialog {
	/**
	 * The first matching check wins, and only the first branch changes the title background, when
	 * the activity has a title_bg view; with no match, the icon is hidden but keeps its space
	 * (INVISIBLE, not GONE).
	 */
	synchronized public static void showLogo(Context context, ImageView ico){
		if(VStop.isFXO()){
			final View wRoot = ((Activity) context).findViewById(R.id.title_bg);
			if(wRoot != null) wRoot.setBackgroundResource(R.drawable.m4bg_title_grey);
			ico.setImageResource(R.drawable.img_fedexorange_med);
			ico.setVisibility(View.VISIBLE);
		}else if(M4Flag.isYRC()){
			ico.setImageResource(R.drawable.logo_yrc);
			ico.setVisibility(View.VISIBLE);
		}else{
			ico.setVisibility(View.INVISIBLE);
		}		
	}

	/**
	 * helpMessage is a string resource id resolved with getString, and the dialog has no buttons,
	 * so it can only be closed by cancelling it.
	 */
	synchronized public static void showHelp(Context context, int helpMessage) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.help_title)
       	.setIcon(android.R.drawable.ic_menu_help)
       	.setMessage(context.getString(helpMessage))
       	.show();
	}
	
	/**
	 * Holds the context from the latest showRouteIcon call while its legend is showing. The
	 * adapters below inflate cells through it.
	 */
	public static Context ctx;
	synchronized public static void showRouteIcon(Context ctx, int hasRescheduled){
		HelpDialog.ctx = ctx;
		// items and icons are parallel arrays, where entry i of each forms one legend row, so both
		// must keep the same order and length.
		String[] items= new String[14];
		items[0] = ctx.getString(R.string.help_ic_start);
		items[1] = ctx.getString(R.string.help_ic_finish);
		// Entries 2, 3 and 8 change their label by flag or profile but keep the same icon; for 2
		// and 3 the isTSC check is tested before isLW.
		items[2] = M4Flag.isTSC() ? ctx.getString(R.string.actcheckout_title) : M4Flag.isLW() ? ctx.getString(R.string.act_hook_lw): ctx.getString(R.string.help_ic_hook);
		items[3] = M4Flag.isTSC() ? ctx.getString(R.string.actcheckin_title) : M4Flag.isLW() ? ctx.getString(R.string.act_drop_lw): ctx.getString(R.string.help_ic_drop);
		items[4] = ctx.getString(R.string.help_ic_pickup);
		items[5] = ctx.getString(R.string.help_ic_delivery);
		items[6] = ctx.getString(R.string.help_ic_exchange);
		items[7] = ctx.getString(R.string.help_ic_return);
		items[8] = M4Profile.isTransit()? ctx.getString(R.string.actbus_title): ctx.getString(R.string.help_ic_break);
		items[9] = ctx.getString(R.string.help_ic_meet);
		items[10] = ctx.getString(R.string.help_ic_goto);
		items[11] = ctx.getString(R.string.help_typecolor_ok);
		items[12] = ctx.getString(R.string.help_typecolor_warn);
		items[13] = ctx.getString(R.string.help_typecolor_late);
		
		int[] icons = new int[14];		
		icons[0] = R.drawable.img_start2;
		icons[1] = R.drawable.img_stop2;
		icons[2] = R.drawable.img_hook2;
		icons[3] = R.drawable.img_unhook2;
		icons[4] = R.drawable.img_pickup2;
		icons[5] = R.drawable.img_delivery2;
		icons[6] = R.drawable.img_exchange2;
		icons[7] = R.drawable.img_return2;
		icons[8] = R.drawable.img_break2;
		icons[9] = R.drawable.img_meet2;
		icons[10] = R.drawable.img_goto2;
		icons[11] = R.drawable.green;
		icons[12] = R.drawable.yellow;
		icons[13] = R.drawable.red;
		
		LayoutInflater factory = ((Activity) HelpDialog.ctx).getLayoutInflater();
		View view = factory.inflate(R.layout.helpicon, null);
		GridView gridview = (GridView) view.findViewById(R.id.GridView01);
		ArrayList<ImageIconModel> ml = new ArrayList<ImageIconModel>();
		// p numbers rows in insertion order, so flag rows come first and the fourteen shared rows
		// follow; with two flag rows, the shared rows take positions 2 to 15.
		int p = 0;
		if(M4Flag.isFlash()){
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.route_oversized), R.drawable.img_fxo_oversized, null, true));
		}
		if(M4Flag.isMacy()){
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.help_priority_vic), R.drawable.img_redstar, null, true));
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.help_reservation), R.drawable.img_goldstar, null, true));
		}
        if(M4Flag.isJoerns()){
        	ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.jrn_esd), R.drawable.jrn_esd4, null, true));
        	ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.jrn_home), R.drawable.jrn_home, null, true));
        	ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.jrn_shipment), R.drawable.jrn_shipment, null, true));
        	ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.jrn_notes), R.drawable.jrn_notes, null, true));
        }
		if(M4Flag.isCardinalHealth())
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.stop_securenotes_title), R.drawable.jrn_notes, null, true));
		if(M4Flag.isAmazonLH()){
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.help_fullload), R.drawable.img_full, null, true));
			ml.add(new ImageIconModel(p++, HelpDialog.ctx.getString(R.string.help_emptyload), R.drawable.img_empty, null, true));
		}
		for(int i=0; i<items.length; i++)
			ml.add(new ImageIconModel(p++, items[i], icons[i], null, true));
		gridview.setNumColumns(1);
		ImageIconAdapter ia = new ImageIconAdapter(HelpDialog.ctx, ml) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder;
				// A recycled cell keeps its holder in the view tag, so only new cells are
				// inflated, and the icon's position tag is set just once, when the cell is
				// inflated.
				if(convertView == null){
					convertView = ((Activity) HelpDialog.ctx).getLayoutInflater().inflate(
							R.layout.helpicon_cell, parent, false);
					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);
					holder.mIcon.setTag(Integer.valueOf(position));
				}else{
					holder = (ImageIconHolder) convertView.getTag();
				}
				ImageIconModel m = getItem(position);
				holder.mTxt.setText(m.txt);
				holder.mIcon.setBackgroundResource(m.icon);
				return(convertView);
			}
		};
		gridview.setAdapter(ia);
		
		// The second grid pairs items[i] with icons[i] for i from 0 to 4, following the length of
		// the five status labels.
		items = new String[5];
		items[0] = HelpDialog.ctx.getString(R.string.help_status_wk);
		items[1] = HelpDialog.ctx.getString(R.string.help_status_ok);
		items[2] = HelpDialog.ctx.getString(R.string.help_status_rs);
		items[3] = HelpDialog.ctx.getString(R.string.help_status_ko);
		items[4] = HelpDialog.ctx.getString(R.string.help_status_at);
		icons = new int[9];		
		icons[0] = R.drawable.img_star;
		icons[1] = R.drawable.img_completedok;
		icons[2] = R.drawable.img_reschedule;
		icons[3] = R.drawable.img_alert;
		icons[4] = R.drawable.img_attachment;
		icons[5] = R.drawable.yellow;
		icons[6] = R.drawable.blue;
		icons[7] = R.drawable.green;
		icons[8] = R.drawable.red;
		
		ml = new ArrayList<ImageIconModel>();
		for(int i=0; i<items.length; i++)
			ml.add(new ImageIconModel(i, items[i], icons[i], null, true));
		gridview = (GridView) view.findViewById(R.id.GridView02);
		gridview.setNumColumns(1);
		ia = new ImageIconAdapter(HelpDialog.ctx, ml) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder;
				if(convertView == null){
					convertView = ((Activity) HelpDialog.ctx).getLayoutInflater().inflate(
							R.layout.helpicon_cell, parent, false);
					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);
					holder.mIcon.setTag(Integer.valueOf(position));
				}else{
					holder = (ImageIconHolder) convertView.getTag();
				}
				ImageIconModel m = getItem(position);
				holder.mTxt.setText(m.txt);
				holder.mIcon.setBackgroundResource(m.icon);
				return(convertView);
			}
		};
		gridview.setAdapter(ia);
		
		// Captured so the dismiss listener clears the shared ctx only if no newer showRouteIcon
		// call has replaced it; with two calls, dismissing the first dialog leaves the second
		// one's context in place.
		final Context shown = HelpDialog.ctx;
		new AlertDialog.Builder(HelpDialog.ctx)
		.setTitle(R.string.help_route)
       	.setIcon(android.R.drawable.ic_menu_help)
       	.setInverseBackgroundForced(true)
       	.setView(view)
       	.show()
       	.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (HelpDialog.ctx == shown)
					HelpDialog.ctx = null;
			}
		});
	}
}
