/*
 * Lists the SKU items of the current stop (VStop.curStop), one row per item, showing the ticket
 * and item fields plus extra data values such as vendor, style, group, issues and actions. Each
 * row has an image button that is visible only when the item has SKU images; tapping it sets
 * VItem.curItem and opens SKUImages. The activity registers itself as VStop.curActivity on create
 * and on restart, and always returns RESULT_OK when it finishes.
 */
package com.zallevio.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Item;
import com.zallevio.ui.R;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class SKUAlert extends ListActivity {
	public RowAdapter adp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlist);
		VStop.curActivity = this;
		TextView title = (TextView) findViewById(R.id.TextView01);
		title.setText(R.string.sku_title);

		ArrayList<M4Item> items = VStop.curStop.stop.getSKUItems();

		adp = new RowAdapter(items);
		setListAdapter(adp);
		// Puts the list at its first row on open.
		getListView().setSelectionFromTop(0, 0);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Claims VStop.curActivity again after returning from SKUImages, which may have replaced
		// it.
		VStop.curActivity = this;
	}

	@Override
	public void finish() {
		// The result is always OK with an empty Intent, whatever the user did.
		setResult(RESULT_OK, new Intent());
		super.finish();
	}

	/**
	 * Guarded again by hasSKUImages, even though the button is hidden for items without images.
	 */
	private synchronized void showImage(int pos) {
		M4Item item = getModel(pos);
		if (item.hasSKUImages()) {
			VItem.curItem = item;
			startActivity(new Intent(this, SKUImages.class));
		}
	}

	private synchronized M4Item getModel(int pos) {
		return (adp.getItem(pos));
	}

	public class RowAdapter extends ArrayAdapter<M4Item> {
		public RowAdapter(ArrayList<M4Item> items) {
			super(SKUAlert.this, R.layout.sku_row, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.sku_row, parent, false);
				holder = new ItemRowHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemRowHolder) convertView.getTag();
			}

			// The position is written on every bind, because recycled rows keep the click listener
			// from their first bind; the listener reads this tag at click time to find the current
			// item.
			holder.mImage.setTag(position);

			M4Item item = getModel(position);
			// The row title joins the stop's ticket and string field 2, for example ticket 12 and
			// field "A7" give "12 - A7".
			holder.mItemNo.setText(item.stop.ticket + " - " + item.getStringData(2));
			holder.mDescription.setText(item.getStringData(4));

			String itemCode = item.getStringData(3);
			holder.mCode.setText(itemCode);
			holder.mVendor.setText(item.itemExtraData.getData("SKUVendor"));
			holder.mStyle.setText(item.itemExtraData.getData("SKUStyleName"));
			holder.mGroup.setText(item.itemExtraData.getData("SKUGroup"));
			holder.mIssues.setText(item.itemExtraData.getData("SKUIssues"));
			holder.mActions.setText(item.itemExtraData.getData("SKUActions"));

			holder.mImage.setVisibility(item.hasSKUImages() ? View.VISIBLE : View.GONE);

			return (convertView);
		}
	}

	/**
	 * Caches the row's views, and attaches one click listener to the image button when the row is
	 * first inflated.
	 */
	public final class ItemRowHolder {
		public TextView mItemNo;
		public TextView mDescription;
		public TextView mCode;
		public TextView mVendor;
		public TextView mStyle;
		public TextView mGroup;
		public TextView mIssues;
		public TextView mActions;
		public Button mImage;

		public ItemRowHolder(View base) {
			mItemNo = (TextView) base.findViewById(R.id.item_no);
			mDescription = (TextView) base.findViewById(R.id.item_desc_value);
			mCode = (TextView) base.findViewById(R.id.item_code_value);
			mVendor = (TextView) base.findViewById(R.id.sku_vendor_value);
			mStyle = (TextView) base.findViewById(R.id.sku_style_value);
			mGroup = (TextView) base.findViewById(R.id.sku_group_value);
			mIssues = (TextView) base.findViewById(R.id.sku_issues_value);
			mActions = (TextView) base.findViewById(R.id.sku_actions_value);
			mImage = (Button) base.findViewById(R.id.sku_images);
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds an Integer set in getView, so the unboxing cast matches what
					// was stored.
					int position = (Integer) v.getTag();
					showImage(position);
				}
			});
		}
	}
}
