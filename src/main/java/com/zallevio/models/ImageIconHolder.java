package com.zallevio.models;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallevio.ui.R;

/**
 * The image and text holder for the views.
 */
public final class ImageIconHolder {

    public ImageButton mIcon;
    public TextView mTxt;

    /**
     * Use this constructor to when creating a image with text views.
     * @param view The associated view for the holder.
     */
    public ImageIconHolder(View view) {
        // The casts assume ImageButton01 is an ImageButton and TextView01 a TextView in the row
        // layout. If the view lacks them, the fields are null.
        this.mIcon = (ImageButton) view.findViewById(R.id.ImageButton01);
        this.mTxt = (TextView) view.findViewById(R.id.TextView01);
    }

}
