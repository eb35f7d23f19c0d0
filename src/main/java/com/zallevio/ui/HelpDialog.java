/*
 * Static UI helpers: showLogo picks a customer logo and title background from feature flags,
 * showHelp shows a one-message help alert, and showRouteIcon builds a legend dialog. The legend
 * inflates helpicon with two single-column grids, one listing flag-dependent customer icons
 * followed by thirteen common route functions, the other nine status icons. Both grids fill
 * helpicon_cell rows through ImageIconAdapter subclasses that cache each row's views in
 * ImageIconHolder. While a legend is open the static ctx refers to the context it was shown in,
 * and the dialog's dismiss listener clears it.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import java.util.ArrayList;

public class HelpDialog {

	/**
	 * Holds the context passed to showRouteIcon while its legend is showing.
	 */
	static Context ctx;

	/**
	 * The FXO check wins over YRC; with neither flag the image is made INVISIBLE, which still
	 * keeps its space in the layout. In the FXO case ctx must be an Activity.
	 */
	public static void showLogo(Context ctx, ImageView imgView) {

		if (VStop.isFXO()) {
			View title = ((Activity)ctx).findViewById(R.id.title_bg);
			// The title_bg view may be missing from the current layout, so its background is
			// changed only when it is found.
			if (title != null) {
				title.setBackgroundResource(R.drawable.m4bg_title_grey);
			}

			imgView.setImageResource(R.drawable.img_fedexorange_med);
			imgView.setVisibility(View.VISIBLE);
		} else if (M4Flag.isYRC()) {
			imgView.setImageResource(R.drawable.logo_yrc);
			imgView.setVisibility(View.VISIBLE);
		} else {
			imgView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * No buttons are added, so the alert is closed by cancelling it, e.g. with Back.
	 */
	public static void showHelp(Context ctx, int msgId) {
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.help_title)
			.setIcon(android.R.drawable.ic_menu_help)
			.setMessage(ctx.getString(msgId))
			.show();
	}


	/**
	 * ctx must be an Activity, since its layout inflater builds the dialog view and every row.
	 */
	public static void showRouteIcon(Context ctx, int msgId) {
		HelpDialog.ctx = ctx;
		// Labels for the third and fourth entries depend on flags, with TSC checked before LW; the
		// ninth depends on the transit profile.
		String[] functionIds = {
				ctx.getString(R.string.help_ic_start),
				ctx.getString(R.string.help_ic_finish),
				M4Flag.isTSC()	? ctx.getString(R.string.actcheckout_title)
				: M4Flag.isLW() ? ctx.getString(R.string.act_hook_lw)
				: ctx.getString(R.string.help_ic_hook),
				M4Flag.isTSC()	? ctx.getString(R.string.actcheckin_title)
				: M4Flag.isLW() ? ctx.getString(R.string.act_drop_lw)
				: ctx.getString(R.string.help_ic_drop),
					ctx.getString(R.string.help_ic_pickup),
					ctx.getString(R.string.help_ic_delivery),
					ctx.getString(R.string.help_ic_exchange),
					ctx.getString(R.string.help_ic_return),
					M4Profile.isTransit()
						? ctx.getString(R.string.actbus_title)
						: ctx.getString(R.string.help_ic_break),
					ctx.getString(R.string.help_ic_meet),
					ctx.getString(R.string.help_typecolor_ok),
					ctx.getString(R.string.help_typecolor_warn),
					ctx.getString(R.string.help_typecolor_late),
				};
		// Parallel to functionIds: entry i of each forms one row, so both need the same length
		// (thirteen) and order, and the loop below indexes iconIds by the length of functionIds.
		int [] iconIds = {
				R.drawable.img_start,
				R.drawable.img_stop,
				R.drawable.img_hook,
				R.drawable.img_unhook,
					R.drawable.img_pickup,
					R.drawable.img_delivery,
					R.drawable.img_exchange1,
					R.drawable.img_return,
					R.drawable.img_break,
					R.drawable.img_meet,
					R.drawable.green,
					R.drawable.yellow,
					R.drawable.red
				};
		
		View v = ((Activity)ctx).getLayoutInflater().inflate(R.layout.helpicon, null);
        GridView grid1 = (GridView)v.findViewById(R.id.GridView01);

		// customer-specific icons come first, followed by the common ones
		int ix = 0;
		ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
		if (M4Flag.isFlash()) {
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_flash),
					R.drawable.img_purplestar, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_fxo_rw),
					R.drawable.img_purpletriangle, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.route_oversized),
					R.drawable.img_fxo_oversized, null, true) );
		}
		if (M4Flag.isMacy()) {
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_priority_vic),
					R.drawable.img_redstar, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_reservation),
					R.drawable.img_goldstar, null, true) );
		}
		if (M4Flag.isJoerns()) {
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.jrn_esd),
					R.drawable.jrn_esd4, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.jrn_home),
					R.drawable.jrn_home, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.jrn_shipment),
					R.drawable.jrn_shipment, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.jrn_notes),
					R.drawable.jrn_notes, null, true) );
		}

	    if (M4Flag.isCardinalHealth()) {
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.stop_securenotes_title),
					R.drawable.jrn_notes, null, true) );
	    }
	    if (M4Flag.isAmazonLH()) {
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_fullload),
					R.drawable.img_full, null, true) );
			models.add( new ImageIconModel(ix++, ctx.getString(R.string.help_emptyload),
					R.drawable.img_empty, null, true) );
	    }
		for (int ii=0; ii<functionIds.length; ii++) {
			models.add( new ImageIconModel(ix++, functionIds[ii],
					iconIds[ii], null, true) );
		}

		// One column makes the grid read as a list of icon and label pairs.
		grid1.setNumColumns(1);
		grid1.setAdapter(new ImageIconAdapter(ctx, models) {

			// Inflates a row and its holder only when no recycled view is given; a reused row gets
			// its holder back from the tag and is refilled with this position's label and icon.
			public View getView(int position, View convertView, ViewGroup parent) {
	            View rowView = convertView;
	            ImageIconHolder holder;

	            if (convertView == null) {
	            	rowView = ((Activity)ctx).getLayoutInflater()
	            		.inflate(R.layout.helpicon_cell, parent, false);

	                holder = new ImageIconHolder(rowView);

	                rowView.setTag(holder); // table components to the ListItem_1 (parent)
	                holder.mIcon.setTag(new Integer(position)); // associate position to the button

	            } else {
	                holder = (ImageIconHolder) rowView.getTag();
	            }
	            ImageIconModel model = getItem(position);
	            holder.mTxt.setText(model.txt);
	            holder.mIcon.setBackgroundResource(model.icon);

	            return rowView;
	        } // getView

		}); // setAdapter


		// Nine labels paired by index with statusIcons below; the two arrays must keep the same
		// length.
		String[] statusIds = {
			ctx.getString(R.string.help_status_wk),
			ctx.getString(R.string.help_status_ok),
				ctx.getString(R.string.help_status_rs),
				ctx.getString(R.string.help_status_ko),
				ctx.getString(R.string.help_status_at),
				ctx.getString(R.string.help_statuscolor_wk),
				ctx.getString(R.string.help_statuscolor_none),
				ctx.getString(R.string.help_statuscolor_ok),
				ctx.getString(R.string.help_statuscolor_ko)
			};

		int [] statusIcons = {
			R.drawable.img_star,
			R.drawable.img_completedok,
				R.drawable.img_reschedule,
				R.drawable.img_alert,
				R.drawable.img_attachment,
				R.drawable.yellow,
				R.drawable.blue,
				R.drawable.green,
				R.drawable.red
			};

		// Ids here restart at 0, separate from the first grid's ids.
		ArrayList<ImageIconModel> models2 = new ArrayList<ImageIconModel>();
		for (int ii=0; ii<statusIds.length; ii++) {
			models2.add( new ImageIconModel(ii, statusIds[ii],
					statusIcons[ii], null, true) );
		}

        GridView grid2 = (GridView)v.findViewById(R.id.GridView02);
        grid2.setNumColumns(1);
        grid2.setAdapter(new ImageIconAdapter(ctx, models2) {

			public View getView(int position, View convertView, ViewGroup parent) {
	            View rowView = convertView;
	            ImageIconHolder holder;

	            if (convertView == null) {
	            	Activity act = (Activity)ctx;
	            	LayoutInflater inflater = act.getLayoutInflater();
	            	rowView = inflater.inflate(R.layout.helpicon_cell, parent, false);

	                holder = new ImageIconHolder(rowView);

	                rowView.setTag(holder);
	                // table components to the ListItem_1 (parent).
	                holder.mIcon.setTag(new Integer(position)); // associate position to the button

	            } else {
	                holder = (ImageIconHolder) rowView.getTag();
	            }
	            ImageIconModel model = getItem(position);
	            holder.mTxt.setText(model.txt);
	            holder.mIcon.setBackgroundResource(model.icon);

	            return rowView;
	        }
			
		}); // setAdapter
		
		// shown keeps this call's context so dismissal clears the static ctx only if no later call
		// has replaced it; e.g. with legends opened from A and then B, dismissing A's leaves ctx
		// at B.
		final Context shown = ctx;
		AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setTitle(R.string.help_route)
			.setIcon(android.R.drawable.ic_menu_help)
			.setInverseBackgroundForced(true)
			.setView(v)
			.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (HelpDialog.ctx == shown) {
					HelpDialog.ctx = null;
				}
			}
		});
	}
}
