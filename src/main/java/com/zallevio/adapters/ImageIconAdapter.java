/*
 * Feeds a list of icon models to a grid or list through ArrayAdapter, using icon_cell as the
 * default row layout.
 */
package com.zallevio.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;

import java.util.List;

public class ImageIconAdapter extends ArrayAdapter<ImageIconModel>
{
	public ImageIconAdapter(Context ctx, List<ImageIconModel> models)
	{
		super(ctx, R.layout.icon_cell, models);
	} //ctor
	
}
