/*
 * Captures a photo with the device camera into a file chosen by VMediaManger, may compress it,
 * then asks for a comment in a dialog and returns the file path and comment to the caller.
 * onCreate launches the camera, and onActivityResult passes a successful capture to onPhotoTaken.
 * Both of onPhotoTaken's dialog buttons end in donePicture, which sets the result and finishes.
 * The output path and the taken flag are saved across recreation, so a restored instance shows the
 * comment dialog again instead of launching the camera a second time.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePicture extends Activity {
	
	/**
	 * Target file for the camera, rebuilt from _filePath after recreation. When VMediaManger gives
	 * no file it is null, compression is skipped and a null path is returned to the caller.
	 */
	File outFile;
    String _filePath;
    EditText mTxt;
    int _reftype;
    /**
     * Text sent back in the comments extra; it stays empty when the dialog is cancelled.
     */
    String comments=""; 
    /**
     * Index into choices last reported by the spinner; it defaults to 0, the first choice.
     */
    int selection;
    String[] choices = null;
    /**
     * Set by onPhotoTaken. A restored instance uses it to show the dialog again, and onPhotoTaken
     * checks it so a file is compressed at most once.
     */
    boolean taken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent incomingIntent = getIntent();
    	_reftype = incomingIntent.getIntExtra("reftype", 0);
    	
    	if (savedInstanceState != null) {
    		// The camera was already launched before recreation; keep its output file.
    		_filePath = savedInstanceState.getString("filepath");
    		if (_filePath != null)
    			outFile = new File(_filePath);
    		// After the camera returned, the comment dialog is shown again.
    		taken = savedInstanceState.getBoolean("taken");
    		if (taken)
    			onPhotoTaken();
    		// Returning here keeps a recreated activity from starting another capture.
    		return;
    	}
    	
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        
        outFile = VMediaManger.getMediaFile(_reftype, 1);
        if (outFile != null)
        	_filePath = outFile.getAbsolutePath();
        
        // EXTRA_OUTPUT makes the camera write the full image to this file, through the app's
        // FileProvider, instead of returning only a thumbnail.
        Uri photo_uri = outFile == null ? null : FileProvider.getUriForFile(this, "com.zallevio.ui.fileprovider", outFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_uri);
        // The camera app needs write permission on the content URI to store the image there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        // Request code 0 is never checked; only the result code decides what follows.
        startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filepath", _filePath);
        outState.putBoolean("taken", taken);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than cancel or OK is ignored, and the activity stays open.
        switch (resultCode) {
            // Finishing without setResult also hands the caller a cancel.
            case RESULT_CANCELED:
            	finish();
                break;
            case RESULT_OK:
                onPhotoTaken(); 
                break;
        }
    }
    protected void onPhotoTaken() {
    	// Compression runs only on the first call, and only when M4Flag.isFlash() is false and
    	// M4Flag.compressPhoto() is true.
    	if (outFile != null && !taken) {
	    	if (!M4Flag.isFlash() && M4Flag.compressPhoto()) {	    	
		    	VMediaManger.compressPhoto(outFile);
	    	}
    	}
    	taken = true;
    	
    	// choices is filled only when the current stop has istoptype 1 and isFXOOrder() is true.
    	// Otherwise it stays null, and the spinner and its label are hidden.
    	if (VStop.curStop != null) {
    		if (VStop.curStop.stop.istoptype == 1 && 
    				VStop.curStop.stop.isFXOOrder()) {
    			choices = getResources().getStringArray(R.array.flash_comments);
    		}
    	}
    	    	
    	//Comments layout
    	LayoutInflater factory = getLayoutInflater();
        final View v = factory.inflate(R.layout.comments, null);
        Spinner spinner = (Spinner)v.findViewById(R.id.spinner1);
		if (choices != null && choices.length > 0) {
			ArrayAdapter<String> choiceAdp = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, choices);
			choiceAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(choiceAdp);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selection = position;
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		} else {
			TextView lchoice = (TextView)v.findViewById(R.id.textview1);
			lchoice.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
		mTxt = (EditText)v.findViewById(R.id.comments_edit);

    	// The dialog cannot be dismissed with back or an outside tap, so the activity ends only
    	// through one of its two buttons.
    	new AlertDialog.Builder(this)
	        .setTitle(R.string.comments_title)
	        .setView(v)
	        .setCancelable(false)
	        .setPositiveButton(R.string.btn_done, 
	        		new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// With a choice "A" and typed "note" the result is "A^note"; without choices
	            	// it is "^note".
	            	if (choices != null)
	            		comments = choices[selection];
	            	comments += "^" + mTxt.getText().toString();
	            	donePicture();
	            }
	        })
	        .setNegativeButton(R.string.btn_cancel, 
	        		new DialogInterface.OnClickListener() {
	            // Cancel still returns RESULT_OK with the file path, only with an empty comment.
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	//No comments
	            	donePicture();
	            }
	        })
	        .show();        
    }
    private void savePhoto() {
		// Need the id of the latest image
		ContentResolver cr = getContentResolver();
		String imageFileName;
		Cursor cursor = null;
		try {
			cursor = cr
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							null, null, null, null);
			if (cursor != null) {
				cursor.moveToLast();
				final int imageId = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				imageFileName = cursor.getString(imageId);
				if (imageFileName != null) {
					Uri uriPhoto = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							imageFileName);
					BitmapFactory.Options option = new BitmapFactory.Options();
				    option.inSampleSize = 4;
					InputStream is = cr.openInputStream(uriPhoto);
					if (is != null) {
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
						File outFile = VMediaManger.getMediaFile(_reftype, 1);
						if (outFile != null) {
							_filePath = outFile.getAbsolutePath();
							OutputStream os = new FileOutputStream(outFile);
							if (os != null) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
								cr.delete(uriPhoto,  null,  null);
								is.close();
								os.close();
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    /**
     * The caller always gets RESULT_OK here, together with the path and whatever comment text was
     * built.
     */
    private void donePicture() {
    	Intent data = new Intent();
    	data.putExtra("filepath", _filePath);
    	data.putExtra("comments", comments);
    	setResult(RESULT_OK, data);
    	finish();
    }
}
