/*
 * Shows the app's home screen. On creation it asks VApplication whether the app may start, then
 * picks a layout based on whether the profile has a client type and a logo path. It wires each
 * image present in that layout to one listener that opens the Warning screen. The isUserExit flag
 * separates leaving through that listener from any other finish: only other finishes set
 * VApplication.toEndApplication, and onDestroy calls VApplication.endApp when the activity is
 * finishing.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallevio.model.M4Profile;

public class CheetahHome extends Activity {

	/**
	 * Stays true unless the image listener ran, so finish() can tell a move to Warning apart from
	 * the user leaving.
	 */
	private boolean isUserExit=true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!VApplication.beginApp(this)) {
			Toast.makeText(this, R.string.error_exitapp, Toast.LENGTH_LONG)
					.show();
			super.finish();
		}

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CheetahHome.this, Warning.class);
				startActivity(intent);
				// Cleared before finish() so the override below does not flag the application to
				// end.
				isUserExit=false;
				finish();
				
			}
		};

		if (!M4Profile.hasClientType()) {
			setContentView(R.layout.cheetah_home);
		} else {
			// A client type alone does not switch layouts; with no logo path the plain home layout
			// is used.
			String path = VMedia.getLogo();
			if (path != null) {
				setContentView(R.layout.cheetah_home_client);
				ImageView iv = (ImageView) findViewById(R.id.ImageView02);
				iv.setOnClickListener(listener);
				iv.setImageDrawable(Drawable.createFromPath(path));
			}else{
				setContentView(R.layout.cheetah_home);
			}
		}

		// Which of these ids exist depends on the layout chosen above; findViewById returns null
		// for absent ones, and those are skipped.
		ImageView iv1 = (ImageView) findViewById(R.id.ImageView01);
		ImageView iv3 = (ImageView) findViewById(R.id.ImageView03);

		if (iv1 != null) {
			iv1.setOnClickListener(listener);
		}
		if (iv3 != null) {
			iv3.setOnClickListener(listener);
		}
	}

	@Override 
	public void finish() {
		super.finish();
		if (isUserExit){
			VApplication.toEndApplication=true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing separates a real finish from destruction for other reasons, such as a
		// configuration change, so endApp runs only when the activity is going away for good.
		if (isFinishing()) {
			VApplication.endApp();
		}
	}

}
