/*
 * Lists the current stop's SKU items, one row per item, showing its ticket, description, code and
 * SKU extra data. A row's image button is shown only when the item has SKU images. Tapping it
 * stores the item in VItem.curItem and opens SKUImages, which reads that field. VStop.curActivity
 * is pointed at this activity both on create and on restart.
 */
package com.zallevio.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Item;

import java.util.ArrayList;

public class SKUAlert extends ListActivity {

	RowAdapter adp;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlist);
		VStop.curActivity = this;

		((TextView) findViewById(R.id.TextView01)).setText(R.string.sku_title);

		ArrayList<M4Item> models = VStop.curStop.stop.getSKUItems();
		adp = new RowAdapter(models);
		setListAdapter(adp);

		getListView().setSelectionFromTop(0, 0);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		VStop.curActivity = this;
	}

	/**
	 * Always reports RESULT_OK (-1) with an empty Intent, however the screen is closed.
	 */
	@Override
	public void finish() {

		Intent data = new Intent();
		setResult(-1, data);
		super.finish();
	}

	/**
	 * An item without SKU images does nothing here; its button is hidden anyway.
	 */
	private void showImage(int position) {

		M4Item itm = getModel(position);
		if (itm.hasSKUImages()) {

			VItem.curItem = itm;
			startActivity(new Intent(this, SKUImages.class));
		}
	}

	private M4Item getModel(int position) {
		return adp.getItem(position);
	}

	final class ItemRowHolder {

		TextView mItemNo, mDescription, mCode, mVendor, mStyle;
		TextView mGroup, mIssues, mActions;
		Button mImage;

		ItemRowHolder(View base) {

			mItemNo = (TextView) base.findViewById(R.id.item_no);
			mDescription = (TextView) base.findViewById(R.id.item_desc_value);
			mCode = (TextView) base.findViewById(R.id.item_code_value);
			mVendor = (TextView) base.findViewById(R.id.sku_vendor_value);
			mStyle = (TextView) base.findViewById(R.id.sku_style_value);
			mGroup = (TextView) base.findViewById(R.id.sku_group_value);
			mIssues = (TextView) base.findViewById(R.id.sku_issues_value);
			mActions = (TextView) base.findViewById(R.id.sku_actions_value);
			mImage = (Button) base.findViewById(R.id.sku_images);
			// Each holder gets one listener, which reads the position from the button's tag;
			// getView refreshes that tag on each bind, so a recycled row opens the item it
			// currently shows.
			mImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					showImage(pos);
				}
			});
		}
	}

	class RowAdapter extends ArrayAdapter<M4Item> {
		RowAdapter(ArrayList<M4Item> models) {
			super(SKUAlert.this, R.layout.sku_row, models);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ItemRowHolder tag;

			if (convertView == null) {
				rowView = getLayoutInflater().inflate(R.layout.sku_row, parent,
						false);
				tag = new ItemRowHolder(rowView);
				rowView.setTag(tag);
			} else
				tag = (ItemRowHolder) rowView.getTag();

			// Must be set on every bind, not only on inflation, because a recycled row may now
			// show a different position.
			tag.mImage.setTag(position);
			M4Item model = getModel(position);

			tag.mItemNo.setText(new StringBuilder()
					.append(model.stop.ticket)
					.append(" - ")
					.append(model.getStringData(2))
					.toString());
			tag.mDescription
					.setText(model.getStringData(4));
			String pronum = model.getStringData(3);
			tag.mCode.setText(pronum);
			tag.mVendor.setText(model.itemExtraData
					.getData("SKUVendor"));
			tag.mStyle.setText(model.itemExtraData
					.getData("SKUStyleName"));
			tag.mGroup.setText(model.itemExtraData
					.getData("SKUGroup"));
			tag.mIssues.setText(model.itemExtraData
					.getData("SKUIssues"));
			tag.mActions.setText(model.itemExtraData
					.getData("SKUActions"));

			// 0 and 8 are View.VISIBLE and View.GONE, so the button takes no space when the item
			// has no images.
			int vis = 0;
			if (model.hasSKUImages() == false)
				vis = 8;

			tag.mImage.setVisibility(vis);
			return rowView;
		}
	}
}
