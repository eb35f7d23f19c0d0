/*
 * Registration screen that sends the entered key to a server on a background thread and opens
 * Login on success. onCreate first loads the local registration XML through RegisterXML. When that
 * file exists, only keys found in it are accepted, and the found record is sent in place of the
 * host and port. The worker thread stores its result in doneRegistration and signals handler,
 * which dismisses the busy dialog and either continues or shows an error. finish and onDestroy use
 * isUserExit to tell a user exit from the move to Login.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;

public class Register extends Activity
{
	TextView mKeyValue;
	TextView mCompany;
	TextView mUser;
	Button btnAction;
	
	String sCheetahID;
	String sKey;
	String sCompany;
	String sUser;
	
	boolean doneRegistration;
	private ProgressDialog busyBar;
	
	private boolean isUserExit = true;
	/**
	 * True whenever the XML file exists, even if it failed to parse; in that case keys not loaded
	 * into the list are rejected.
	 */
	private boolean hasRegisterXML = false;

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Must run before any click, since getLocalRegisterInfo relies on hasRegisterXML.
        checkRegisterXML();

        mKeyValue = (AutoCompleteTextView)findViewById(R.id.AutoCompleteTextView01);

        TextView mIdValue = (TextView)findViewById(R.id.AutoCompleteTextView02);
        sCheetahID = MobilSend.CSS_PhoneNumber;
        mIdValue.setText(sCheetahID);
        mIdValue.setEnabled(false);
        
        btnAction = (Button)findViewById(R.id.Button01);

        initDemoFields();
        btnAction.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				sKey = mKeyValue.getText().toString();
				final String localRegisterInfo = getLocalRegisterInfo(sKey);
				
				if (sKey.length() > 0)
				{
					// Proceeds when there is no XML file, or when the key has a record in it;
					// otherwise the key is reported as invalid.
					if ((! hasRegisterXML) || localRegisterInfo != null)
					{
						//busy bar
						busyBar = new ProgressDialog(Register.this);
						busyBar.setMessage(getString(R.string.register_register));
						busyBar.setIndeterminate(true);
						busyBar.setCancelable(true);
		
						busyBar.show();
		
						// The network call runs off the UI thread; its result goes to
						// doneRegistration, and the handler reads it back on the UI thread.
						Thread bgProcess = new Thread( new Runnable()
						{
							public void run()
				    		{
						    	String host = getString(R.string.register_host);
						    	String sport = getString(R.string.register_port);
						    	try
						    	{
									int port = Integer.parseInt(sport);
									if (localRegisterInfo != null)
									{
										// With a local record, the formatted record string takes
										// the host argument, with port 0 and null user and
										// company.
										doneRegistration = MobilSend.Register(sKey, sCheetahID, localRegisterInfo,0 , null, null);
										
									}
									else
									{
										doneRegistration = MobilSend.Register(sKey, sCheetahID, host, port, sUser, sCompany);
									}
				    		    } 
						    	catch (Exception ex)
								{
									ex.getMessage();
									
								}
							    finally
							    {
							    	// Runs even after an exception, so the busy dialog is always
							    	// dismissed; doneRegistration then keeps its previous value.
							    	handler.sendMessage(handler.obtainMessage());
							    }
							}	
						});
						bgProcess.start();						
					}
					else 
					{
						popError(getString(R.string.register_error_invalid) + " " + sKey);
					}
				}
				else
				{	// No key entered
					popError(getString(R.string.register_error_required) + " " + getString(R.string.login_key));
				}
			}
		});
        
        ImageView mHelp = (ImageView)findViewById(R.id.help);
        mHelp.setOnClickListener(new ImageView.OnClickListener() 
        {
			public void onClick(View v) 
			{
				HelpDialog.showHelp(Register.this, R.string.help_register);
			}
		});
    }
    
    private void checkRegisterXML()
    {
		int retcd = RegisterXML.InitRegisterXML(VMedia.AppMediaDir);
		if (retcd == RegisterXML.RC_NotExist)
		{
			hasRegisterXML = false;
		}
		else
		{
			hasRegisterXML = true;
			if (retcd != RegisterXML.RC_OK)
			{
				// Stays -1 for an unmatched code, so only the generic message is shown.
				int errMsg = -1;
				switch(retcd)
				{
					case RegisterXML.RC_XMLParserError:
						errMsg = R.string.regerr_parser;
						break;
					case RegisterXML.RC_MissRequiredValue:
						errMsg = R.string.regerr_missvalue;
						break;
					case RegisterXML.RC_InvalidValue:
						errMsg = R.string.regerr_invalidvalue;
						break;
					
				}
				String msg = getString(R.string.regerr_message);
				if (errMsg > 0)
				{
					msg = getString(errMsg) + "\n" + msg;
				}
				popError(msg);
			}
		}
    }

    private String getLocalRegisterInfo(String key)
    {
    	String regValues = null;
    	if (hasRegisterXML)
    	{
    		regValues = RegisterXML.getRegisterInfo(key);
    	}
    	return (regValues);
    }
    
    private void initDemoFields()
    {
    }
    
    private void validateKeyin()
    {
    	boolean isOK = false;
    	
    	{
    		if (sUser != null && sUser.length() > 0)
    		{
    			if (sCompany != null && sCompany.length() > 0)
    			{
    				isOK = true;
    			}
    		}
    	}
    	btnAction.setEnabled(isOK);
    }
    
    private void initDemo()
    {
    	VLabel.init();

    	int appCode = 0;
    	// Maps the key to a demo code: "CSYT1" gives 1, "FDEMO" gives 2, and anything else gives
    	// 0.
    	if (sKey.equals("CSYT1"))
    		appCode = 1;
    	else if (sKey.equals("FDEMO"))
    		appCode = 2;
    		
    	DbTestData.initDemo(appCode);
        VStop.InitRoute();
    }

    private Handler handler = new Handler()
    {
    	public void handleMessage(Message msg) 
    	{
    		if (busyBar != null)
    		{
    			busyBar.dismiss();
    			busyBar = null;
    		}

    		// On success, MobilSend is initialized and the GPS handler is set only when the GPS
    		// flag requires it.
    		if (doneRegistration)
    		{
    			// Initial MobilSend Module
    			MobilSend.Init(Register.this);

    			// Check if GPS is required
    			if (M4Flag.requireGPS())
    				MobilSend.setGPSHandler(gpsHandler);
    			
    			startActivity(new Intent(Register.this, Login.class));
    			// Cleared before finish so that moving to Login does not set the
    			// end-of-application flag.
    			isUserExit = false;
    			Register.this.finish();
    		}
    		else
    		{
    			// A null ErrMsg is reported as a server error, otherwise the key is reported as
    			// invalid.
    			if (MobilSend.ErrMsg == null)
    				popError(getString(R.string.register_error_server));
    			else
    				popError(getString(R.string.register_error_invalid));
    		}
    	}
    };

    // Opens the GPS screen
    private Handler gpsHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		synchronized("gpsHandler")
    		{
        		startActivity(new Intent(getApplicationContext(), GPSCenter.class));
    		}
    	}
    };

    private void popError(String msg)
    {
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.register_error_title)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setMessage(msg)
    	.setNeutralButton(R.string.register_btn_ok, null)
    	.show();
    }
    
	public void finish()
	{
		super.finish();
		// Only an exit by the user marks the application to end.
		if (isUserExit)
			VApplication.toEndApplication = true;
	}
    
    protected void onDestroy()
	{
		super.onDestroy();
		// Ends the application only when this activity is finishing, not when it is destroyed for
		// a configuration change.
		if (isFinishing())
			VApplication.endApp();
	}	    

}
