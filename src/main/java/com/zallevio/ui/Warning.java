/*
 * Shows a warning screen whose action button is enabled only while a checkbox is ticked. Pressing
 * it loads the profile and reads the CLI value: empty opens Register; non-empty sets up MobilSend,
 * optionally registers gpsHandler, then opens Login. isUserExit tells a button exit apart from any
 * other finish, and finish and onDestroy use it and isFinishing to signal VApplication that the
 * app should end.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zallevio.activities.GPSCenter;
import com.zallevio.activities.Login;
import com.zallevio.activities.Register;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

public class Warning extends Activity
{
	Button btnAction;
	private boolean isUserExit = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning);
		CheckBox check = (CheckBox)findViewById(R.id.CheckBox01);
		check.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		        CheckBox ckb = (CheckBox)v;
		        // btnAction is set later in onCreate, before any click can arrive.
		        btnAction.setEnabled(ckb.isChecked());
			}			
		});
		btnAction = (Button)findViewById(R.id.Button01);
		btnAction.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				M4Profile.Init(Warning.this);
				String key = M4Profile.getData("CLI");
				// A null key leaves the screen open and does nothing.
				if (key != null)
				{
					if (key.length() == 0)
						startActivity(new Intent(v.getContext(), Register.class));
					else
					{
		    			MobilSend.Init(Warning.this);
		    			if (M4Flag.requireGPS())
							MobilSend.setGPSHandler(gpsHandler);
		    			M4Profile.initData();
						startActivity(new Intent(v.getContext(), Login.class));
					}
					// Cleared before finish so the button path does not set toEndApplication.
					isUserExit = false;
					Warning.this.finish();
				}
			}			
		});
        btnAction.setEnabled(false);
	}
	
	/**
	 * Any message starts GPSCenter; the message contents are ignored.
	 */
	private Handler gpsHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
            synchronized ("gpsHandler")
            {
            	startActivity(new Intent(getApplicationContext(), GPSCenter.class));
        	}
        }
    };

	@Override
	public void finish()
	{
		super.finish();
		if (isUserExit)
			VApplication.toEndApplication = true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// isUserExit does not gate this, so endApp runs after the button path too.
		if (isFinishing())
			VApplication.endApp();
	}
}
