/*
 * Door-tag screen that shows three centre address and phone lines for the current stop, taken from
 * FlashDefsManager. Done opens TakePicture with reftype 1 under request code 17. An OK result with
 * data saves the media and marks the current stop as having a photo, then finishes. Back is
 * ignored, so taking the picture is the only way to leave the screen.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.activities.TakePicture;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.view.VStop;

public class TakeDoorTag extends Activity {

	TextView mAddr;
	TextView mTitle;
	TextView mNum;
	TextView mPhone;
	
	StringBuffer sb = new StringBuffer();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takedoortag);

		initView();

		TextView mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(R.string.flash_center);
		
	    Button bDone = (Button) findViewById(R.id.button1);
	    bDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(TakeDoorTag.this, TakePicture.class);
                // door tag media type
                intent.putExtra("reftype", 1);
                startActivityForResult(intent, 17);
			}
		});
		
		// The logo image is set only when a logo path exists.
		String logoPath = VMediaManger.getLogo();
		if (logoPath != null){
			ImageView logo = (ImageView)findViewById(R.id.imageView1);
			logo.setBackgroundDrawable(Drawable.createFromPath(logoPath));
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case 17:
	        	// A result without data keeps the screen open so the user can try again.
	        	if (data != null){
		    		String filePath = data.getStringExtra("filepath");
		    		String comments = data.getStringExtra("comments");
		    		VMediaManger.saveMedia(filePath, comments);
		    		if (VStop.curStop != null && VStop.curStop.stop != null){
		    			// Guarded because curStop or its stop may be null by the time the result
		    			// arrives.
		    			VStop.curStop.stop.setPhoto();
		    		}
			    	finish();
	        	}
	        	break;
	        default:
	            break;
	        }
	    }
	}

	@Override
	public void onBackPressed() {
		// Swallows Back so the screen can only close after a photo is saved.
		return;
	}
	private void initView(){
		// Needs VStop.curStop to be set, and needs the returned array to hold at least three
		// entries.
		String[] centerAddrPhone = FlashDefsManager.getDoorTagAddrPhone(VStop.curStop.stop);
		
		TextView mTxt = (TextView)findViewById(R.id.edit1);
		mTxt.setText(centerAddrPhone[0]);
		TextView mTxt1 = (TextView)findViewById(R.id.edit2);
		mTxt1.setText(centerAddrPhone[1]);
		TextView mTxt2 = (TextView)findViewById(R.id.edit3);
		mTxt2.setText(centerAddrPhone[2]);
	}

}
