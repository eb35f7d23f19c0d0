/*
 * Lists the SKU image files of the item that SKUAlert placed in VItem.curItem, showing each file
 * as a bitmap row. onCreate collects the file names into the adapter, and getView loads the bitmap
 * through VMedia.getSKUImage each time a row is bound.
 */
package com.zallevio.ui;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.model.M4Item;

import java.util.ArrayList;

public class SKUImages extends ListActivity {

	RowAdapter adp;
	M4Item curItem;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlist);
		VStop.curActivity = this;

		// The reference is taken once, so a later reassignment of VItem.curItem does not change
		// this list.
		curItem = VItem.curItem;

		((TextView) findViewById(R.id.TextView01))
				.setText(R.string.skuimage_title);

		ArrayList<String> models = new ArrayList<String>();
		ArrayList<String> imgFiles = curItem.getSKUImageFileNames();
		if (imgFiles != null) {

			int num = imgFiles.size();
			// Starts at index 1, so the first file name is never listed, and null names are
			// dropped.
			for (int ii = 1; ii < num; ii++) {

				String imgFile = imgFiles.get(ii);
				if (imgFile != null)
					models.add(imgFile);
			}
		}
		adp = new RowAdapter(models);
		setListAdapter(adp);

		getListView().setSelectionFromTop(0, 0);
	}

	private String getModel(int position) {
		return adp.getItem(position);
	}

	private void showImage(ImageView img, String imgFile) {

		Bitmap bmp = VMedia.getSKUImage(imgFile);
		img.setImageBitmap(bmp);
	}

	final class ItemRowHolder {

		ImageView mImage;

		ItemRowHolder(View base) {
			mImage = (ImageView) base.findViewById(R.id.sku_image);
		}
	}

	class RowAdapter extends ArrayAdapter<String> {
		RowAdapter(ArrayList<String> models) {
			super(SKUImages.this, R.layout.skuimage_row, models);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ItemRowHolder tag;

			if (convertView == null) {
				rowView = getLayoutInflater().inflate(R.layout.skuimage_row,
						parent, false);
				tag = new ItemRowHolder(rowView);
				rowView.setTag(tag);
			} else
				tag = (ItemRowHolder) rowView.getTag();

			// The bitmap is fetched again on every bind, including when a recycled row scrolls
			// back into view.
			showImage(tag.mImage, getModel(position));
			return rowView;
		}
	}
}
