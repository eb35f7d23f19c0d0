/*
 * Runs device registration: the user enters a license key, which may be checked against a local
 * registration XML and is then sent through ApiClient on a background AsyncTask. The static tasks
 * reach the live activity only through the static ctx, regHandler and regLookupHandler fields,
 * which onCreate sets before any task can start. Results return as Handler messages. handler moves
 * to the web login or the plain login on success and shows an error otherwise, and
 * canRegisterHandler takes a key found by store-number lookup and triggers registration
 * automatically. Leaving without success marks the application to end.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.comm.ApiClient;
import com.zallevio.comm.MobilSend;
import com.zallevio.comm.RegisterXML;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.DbTestData;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;
import com.cvsstore.vendorutils.lib.store.StoreUtil;

public class Register extends Activity {
	public boolean doneRegistration;
	public Button btnAction;
	public TextView mCompany, mUser, mKeyValue;
	public String sKey, sCheetahID;
	public String sCompany, sUser;
	private ProgressDialog busyBar;
	private boolean isUserExit = true;
	private boolean hasRegisterXML = false;

	/**
	 * Posted by MobilSend once registration succeeds and the GPS flag requires it; it opens the
	 * GPS screen.
	 */
	private Handler gpsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized ("gpsHandler") {
				startActivity(new Intent(getApplicationContext(), GPSCenter.class));
			}
		}

	};

	/**
	 * Receives the store-number lookup result in msg.obj. A key longer than one character after
	 * trimming is filled in and registered as if the user pressed the button.
	 */
	private Handler canRegisterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			{
				String licneseKey = (String) msg.obj;
				if (licneseKey != null && licneseKey.trim().length() > 1) {
					mKeyValue.setText(licneseKey);
					btnAction.performClick();
				}
			}
		}
	};
	
	/**
	 * Receives the registration result, where arg1 == 1 means success. It always dismisses the
	 * busy dialog first, whichever way the result goes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (busyBar != null) {
				busyBar.dismiss();
				busyBar = null;
			}
			doneRegistration = msg.arg1 == 1 ? true : false;
			if (doneRegistration) {
				MobilSend.Init(Register.this);
				if (M4Flag.requireGPS()) {
					MobilSend.setGPSHandler(gpsHandler);
				}

				// Add the SSO URL
				String url = M4Profile.getData("SSOURL");
				// A missing SSO URL, or one shorter than 5 characters, is replaced with a default
				// only when the Flash flag is set. The URL is then used only if it is longer than
				// 5, so a stored value of exactly 5 characters is neither replaced nor used, and
				// the flow goes to Login.
				if (M4Flag.isFlash() && (url == null || url.length() < 5)) {
					M4Profile.setData("SSOURL",
						"https://auth.example/login?response_type=token&client_id=YOUR_CLIENT_ID&redirect_uri=https%3A%2F%2Fapi.example%3A18080%2FCognitoMobile",
						true);
				}
				url = M4Profile.getData("SSOURL");
				if (url != null && url.length() > 5) {
					startActivity(new Intent(Register.this, WebViewActivity.class));
				} else {
					startActivity(new Intent(Register.this, Login.class));
				}

				// Clearing this flag stops finish from marking the application to end on the way
				// to the login screen.
				isUserExit = false;
				finish();
			} else {
				// No ErrMsg from MobilSend is reported as a server error, and any ErrMsg is
				// reported as an invalid key.
				if (MobilSend.ErrMsg == null) {
					popError(getString(R.string.register_error_server));
				} else {
					popError(getString(R.string.register_error_invalid));
				}
			}
		}
	};

    private static Handler regHandler;   

    private static Handler regLookupHandler;   

    private static Context ctx;

    /**
     * Sends the key and ID in the background; the user and company arguments are passed to the
     * task, but its call uses only the first two parameters.
     */
    public synchronized static void registerNew(String key, String cheetahID, String user, String company) {
        new RegisterNew().execute(key, cheetahID, user, company);
    }

    public synchronized static void registrationKeyLookup(String storeNo) {
        new RegistrationKeyLookup().execute(storeNo);
    }

    public static class RegisterNew extends AsyncTask<String, Void, String>{

        private RegisterNew() {
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... params) {
            // Returns "success" whether or not the request was made, and "null" only if it throws;
            // the result is not read, because the outcome arrives through regHandler.
            try{
            	if((params != null) && (params[0] != null) && (params[1] != null))
                   new ApiClient(ctx).register(null, params[0], params[1], "", "", regHandler);    
            	return "success";
            }
            catch(Exception e)
            {
               return "null";
            }

        }

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

        }

    }

    public static class RegistrationKeyLookup extends AsyncTask<String, Void, String>{

        private RegistrationKeyLookup() {
        }

        @Override

        public void onPreExecute() {

            super.onPreExecute();

        }

        @Override

        public String doInBackground(String... params) {
            try{
            	// The lookup result is delivered to regLookupHandler, that is, canRegisterHandler.
            	if((params != null) && (params[0] != null))
            		new ApiClient(ctx).regKeyLookup(null, params[0], regLookupHandler);  
            	return "success";
            }
            catch(Exception e)
            {
            	return "null";
            }        
        }

        @Override

        public void onPostExecute(String result) {

            super.onPostExecute(result);

        }

    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.register);
		// These statics must be set before any task runs, because the tasks have no reference to
		// the activity except through them.
		ctx = this;
		regHandler = handler;
		regLookupHandler = canRegisterHandler;

        // Check if an external registration XML file exists
        checkRegisterXML();

		// Get all the Fields
		mKeyValue = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
		TextView mCheetahID = (TextView) findViewById(R.id.AutoCompleteTextView02);

		sCheetahID = MobilSend.CSS_PhoneNumber;
		mCheetahID.setText(sCheetahID);
		// The ID comes from MobilSend.CSS_PhoneNumber and cannot be edited.
		mCheetahID.setEnabled(false); // disable the phone number edit.
		btnAction = (Button) findViewById(R.id.Button01);

		initDemoFields();

		btnAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sKey = mKeyValue.getText().toString();
				sKey = sKey.trim();

                // Get info from XML if it exists, else null
                String info = getLocalRegisterInfo(sKey);

				// Order of checks: an empty key gives a "required" error; if a local XML exists
				// but has no entry for the key, an "invalid" error names the key; otherwise a
				// cancelable busy dialog appears and registration starts.
				if (sKey.length() > 0) {

                    if(hasRegisterXML && (info == null))
                    {
                        // XML file exists, but License isn't allowed
                        String err = getString(R.string.register_error_invalid) + " " + sKey;
                        popError(err);
                    }
                    else
                    {
                        busyBar = new ProgressDialog(Register.this);
                        busyBar.setMessage(getString(R.string.register_register));
                        busyBar.setIndeterminate(true);
                        busyBar.setCancelable(true);
                        busyBar.show();
                        registerNew(sKey, sCheetahID, sUser, sCompany);
                    }
				}
                else
                {
                    popError(getString(R.string.register_error_required) + " " + getString(R.string.login_key));
                }
			}
		});

		ImageView help = (ImageView) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpDialog.showHelp(Register.this, R.string.help_register);
			}
		});
		// If the store number is available, a key lookup runs automatically; a null or blank store
		// number skips it, and any failure is only logged.
		try {
			String storeNumber = StoreUtil.getStoreNumber();
			if(storeNumber != null)
				storeNumber = storeNumber.trim();
			if (!(storeNumber == null || storeNumber.equals(""))) {
				registrationKeyLookup(storeNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Result codes from InitRegisterXML: 1 means no XML, and anything else means an XML is
     * present. 0 raises no error, 2, 3 and 4 add a specific message above the generic one, and
     * other codes show only the generic message. For example, 3 shows regerr_missvalue, a newline,
     * then regerr_message.
     */
    private void checkRegisterXML()
    {
        int ret = RegisterXML.InitRegisterXML(VMediaManger.AppMediaDir);

        if(ret == 1)
        {
            hasRegisterXML = false;
        }
        else
        {
            hasRegisterXML = true;

            // Switch on Error Codes
			if(ret != 0)
            {
                int id = -1;
                switch(ret)
                {
                    case 4:
                        id = R.string.regerr_invalidvalue;
                        break;
                    case 3:
                        id = R.string.regerr_missvalue;
                        break;
                    case 2:
                        id = R.string.regerr_parser;
                        break;
                    default:
                        id = -1;  // If this case, it's handled as unknown error
                        break;
                }

                String err = getString(R.string.regerr_message);
                // Resource ids are positive, so the -1 default skips the specific line.
                if(id > 0)
                {
                    err = getString(id)+"\n"+err;
                }

                popError(err);
            }

        }

    }

    // Returns Info from the RegisterXML (if it exists) for a given keyID
    private String getLocalRegisterInfo(String keyID)
    {
        if(hasRegisterXML)
        {
            return RegisterXML.getRegisterInfo(keyID);
        }
        return null;
    }

    /**
     * Enables the button only when both user and company are non-empty.
     */
    private void validateKeyin() {
        boolean valid = sUser != null && sUser.length() > 0 && sCompany != null && sCompany.length() > 0;
        btnAction.setEnabled(valid);
    }

    private void initDemo() {
        VLabel.init();
        // Maps the key to a demo data set: "CSYT1" → 1, "FDEMO" → 2, any other key → 0.
        int demoID = sKey.equals("CSYT1") ? 1 : sKey.equals("FDEMO") ? 2 : 0;
        DbTestData.initDemo(demoID);
        VStop.InitRoute();
    }

    private void initDemoFields() {
    }

    private void popError(String msg) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.register_error_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(msg)
            .setNeutralButton(R.string.register_btn_ok, null)
            .show();
    }

    @Override
    public void finish() {
        super.finish();
        // isUserExit stays true unless registration succeeded, so backing out or closing here
        // marks the application to end.
        if (isUserExit) {
            VApplication.toEndApplication = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the application only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) {
            VApplication.endApp();
        }
    }
}
