/*
 * Records a video with the device camera into a file from VMediaManger and returns its path to the
 * caller. onCreate launches the capture, and onActivityResult always finishes, after onPhotoTaken
 * sets the OK result on success. The path and the taken flag are saved, so a recreated instance
 * restores both instead of launching the camera again.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import androidx.core.content.FileProvider;

import com.zallevio.managers.VMediaManger;

public class TakeVideo extends Activity {
	String filePath;
	String comments;
    protected static final String VIDEO_TAKEN = "video_taken";
    private boolean _taken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filepath");
            return;
        }
        // Any failure while preparing the file or URI ends the activity without a result, which
        // the caller sees as a cancel. This includes a null file from VMediaManger, which throws
        // on getAbsolutePath.
        try {
            Intent incomingIntent = getIntent();
        	int reftype = incomingIntent.getIntExtra("reftype", 0);
	        File file = VMediaManger.getMediaFile(reftype, 2);
	        filePath = file.getAbsolutePath();
	        Uri outputFileUri = FileProvider.getUriForFile(this, "com.zallevio.ui.fileprovider", file);
	        
	        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, 0);
        } catch (Exception e) {
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK sets a result; in every other case finish alone gives the caller a
        // cancel.
        switch (resultCode) {
            case RESULT_OK:
                onPhotoTaken(); 
                break;
        }

        finish();
    }
    protected void onPhotoTaken() {
        _taken = true;
        Intent data = new Intent();
    	data.putExtra("filepath", filePath);
    	data.putExtra("comments", comments);
    	setResult(RESULT_OK, data);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(VIDEO_TAKEN, _taken);
        outState.putString("filepath", filePath);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A recreated instance starts without the earlier result, so the OK result is set again
        // here.
        if(savedInstanceState.getBoolean(VIDEO_TAKEN)) {
        	onPhotoTaken();
        }
    }
}
