package com.zallevio.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists ImageIconModel rows. icon_cell is used only where getView is not overridden.
 */
public class ImageIconAdapter extends ArrayAdapter<ImageIconModel>
{
	ImageIconAdapter(Context ctx, ArrayList<ImageIconModel> models)
	{
		super(ctx, R.layout.icon_cell, models);
	} //ctor
	
}
