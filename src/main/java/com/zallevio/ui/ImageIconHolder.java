/*
 * Keeps a row's ImageButton and TextView, looked up once by id, so recycled rows in the icon grids
 * skip repeated findViewById calls.
 */
package com.zallevio.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

final class ImageIconHolder
{
	TextView mTxt;
	ImageButton mIcon;
	
	ImageIconHolder(View base)
	{
		mIcon = (ImageButton) base.findViewById(R.id.ImageButton01);
		mTxt = (TextView) base.findViewById(R.id.TextView01);
	} //ctor

} //ImageIconHolder
