/*
 * Runs the driver login screen. onCreate builds the form from saved profile values (M4Profile),
 * per-field label settings (VLogin/VLabel) and bits of M4Profile.loginFlags. The login button
 * validates the form, copies the values into the s-prefixed fields and starts a worker thread that
 * logs in and loads the route. That thread reports through a Handler on the UI thread, which picks
 * the next step: the main screen, a route-track download, offline mode with an optional sync, or
 * an error dialog. Reset, scanned-VIN mileage lookup and offline sync follow the same pattern of
 * busy dialog, thread and handler, sharing state through the activity's fields.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.DbManager;
import com.zallevio.db.FieldManager;
import com.zallevio.db.FormManager;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.util.M4Util;

import java.util.Vector;

public class Login extends Activity {
	/**
	 * Each busy dialog pairs with the thread declared below it. The handler for that job dismisses
	 * the dialog and nulls both references once the thread has posted its message.
	 */
	private ProgressDialog busyBar;
	private ProgressDialog busyBarOfflineSync;
	private ProgressDialog busyBarReset;
	private ProgressDialog busyBarMileage;
	private Thread bgProcess;
	private Thread bgProcessOfflineSync;
	private Thread bgProcessReset;
	private Thread bgProcessMileage;
	AutoCompleteTextView mDriverId;
	TextView mPin;
	
	
	TextView mKey;
	AutoCompleteTextView mTractor;
	TextView mStartMileage;
	TextView mWorkHour;
	TextView lStartMileage;
	TextView lTractor;
	/**
	 * Values read from the form. The login worker thread reads them, so the button handler must
	 * set them before bgProcess starts.
	 */
	private String sDriverId;
	private String sPin;
	private String sKey;
	private String sTractor;
	private String sMileage;
	private String sWorkHour;
	private String labelDriverId;
	private String labelMileage;
	/**
	 * When the key field holds exactly this text, the login button asks to reset stored data
	 * instead of logging in.
	 */
	private static final String RESET_KEY = "9999";
	/**
	 * Read by finish(). True means closing this screen ends the application and its offline
	 * process. gotoMainActivity clears it so that handing over to MainActivity does not.
	 */
	private boolean isUserExit = true;
	/**
	 * These three flags are written on worker threads and read by the matching handler after the
	 * thread posts its message.
	 */
	private boolean doneLogin = false;
	private boolean doneRoute = false;
	private boolean doneSync = false;
	/**
	 * lastMile and mileageOveride let a lower mileage through on a repeated press. Suppose saved
	 * BM is 1000 and the driver enters 900. The first press fails, stores lastMile=900 and sets
	 * the override. A second press with 900 then passes.
	 */
	int lastMile = 0;
	boolean mileageOveride = false;
	boolean showPIN;
	boolean showMileage;
	VLabel vTractor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must provide every view id looked up below; otherwise findViewById returns
		// null and later calls on those views fail.
		if (M4Flag.isFlash()) {
			setContentView(R.layout.login_fxo);
		} else {
			setContentView(R.layout.login);
		}
		
		VStop.curActivity = this;
		
		// VLabel.init runs before any of the label lookups below.
		VLabel.init();
		showPIN = true;
		
		TextView lPin = (TextView) findViewById(R.id.TextView07);
		mPin = (TextView) findViewById(R.id.AutoCompleteTextView02);
		
		// Without a "pin" label setting the defaults stay. Mask 'R' gives plain text input. An
		// empty label hides the PIN row and clears showPIN, which later makes the driver id stand
		// in as the PIN.
		VLabel vlabelPin = VLogin.getLabel("pin");
		if (vlabelPin != null){
			if (vlabelPin.mask == 'R') mPin.setInputType(InputType.TYPE_CLASS_TEXT);
			if (vlabelPin.label == null || vlabelPin.label.length() <= 0){
				lPin.setVisibility(View.GONE);
				mPin.setVisibility(View.GONE);
				showPIN = false;
			}else{
				lPin.setText(vlabelPin.label);
			}
		}
		

		
		
		if(showPIN)
		{
			// clearLogin(2) starts the PIN blank instead of restoring the saved one. The other
			// fields use 1 (driver id), 4 (mileage) and 8 (tractor).
			if(M4Flag.clearLogin(2)){
				sPin = "";
				mPin.setText(sPin);
			}else{
				sPin = M4Profile.getData("PIN");
				mPin.setText(sPin);
			}
			
			if(M4Profile.isTransit() || M4Flag.isAmazonLH()) mPin.setInputType(129);
			else if(M4Flag.isLW()) mPin.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}
			

		
		mDriverId = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
		
		labelDriverId = getString(R.string.login_driverid);
		// Mask 'N' makes the driver id numeric. A non-null label replaces the default text on
		// screen, in required-field errors and in the server error rewrite in handler.
		VLabel vlDriverId = VLogin.getLabel("driverid");
		if(vlDriverId != null)
		{
			if(vlDriverId.mask == 'N')
			{
				mDriverId.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			if(vlDriverId.label != null)
			{
				labelDriverId = vlDriverId.label;
				TextView lDriverId = (TextView) findViewById(R.id.TextView05);
				lDriverId.setText(labelDriverId);
			}
		}
		
		sDriverId = M4Profile.getData("VID");
		// The field starts blank in Flash mode or under clearLogin(1). sDriverId is still loaded
		// here, but the button handler overwrites it from the field.
		if (M4Flag.isFlash()) mDriverId.setText("");
		else if(M4Flag.clearLogin(1)) mDriverId.setText("");
		else mDriverId.setText(sDriverId);
		
		
		CheckBox check = (CheckBox) findViewById(R.id.CheckBox01);
		// Bit 1 shows the checkbox; its clicks switch the PIN between visible and masked numeric
		// input. Without bit 1 the box is INVISIBLE, so it keeps its layout space, unlike the GONE
		// rows.
		if((M4Profile.loginFlags & 1) == 1)
		{
			check.setChecked(true);
			check.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					CheckBox ckb = (CheckBox) v;
					if(ckb.isChecked())
					{
						mPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					else
					{
						mPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					}
				}
			});
		}
		else
		{
			check.setVisibility(View.INVISIBLE);
		}
		
		mKey = (TextView) findViewById(R.id.AutoCompleteTextView05);
		// Prefilled from the saved CLI value. In this class it is only compared with RESET_KEY.
		sKey = M4Profile.getData("CLI");
		mKey.setText(sKey);
		
		lStartMileage = (TextView) findViewById(R.id.TextView14);
		mStartMileage = (TextView) findViewById(R.id.AutoCompleteTextView03);
		// Keeps sMileage equal to the field's text, including text set by code, such as the
		// mileage lookup result or restored BM.
		mStartMileage.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int from, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				sMileage = s.toString();					
			}
		});
		

		labelMileage = VLabel.getLabel("login", "mileage");
		
		// Null (no setting) or a non-empty label shows the mileage field; a configured empty label
		// hides it.
		showMileage = labelMileage == null || (labelMileage != null && labelMileage.length() > 0);
		
		// Bit 2 with a visible label selects mileage mode. Otherwise bit 8 reuses the same row for
		// work hours. With neither, the row is hidden.
		if(showMileage && ((M4Profile.loginFlags & 2) ==  2))
		{
			String startMile = M4Profile.getData("BM");
			if(M4Flag.clearLogin(4))
				startMile = "";

			mStartMileage.setText(startMile);
		}
		else if((M4Profile.loginFlags & 8) ==  8)
		{
			TextView tv = (TextView) findViewById(R.id.TextView14);
			tv.setText(R.string.login_workhour);
			
			// Same view as mStartMileage, so typing work hours also triggers the mileage watcher.
			// mWorkHour is non-null only in this branch, which is how the button handler knows to
			// read work hours.
			mWorkHour = (TextView) findViewById(R.id.AutoCompleteTextView03);
			sWorkHour = M4Profile.getData("WH");
			// A missing or blank saved value defaults to "8".
			if(sWorkHour == null || sWorkHour.trim().length() == 0) sWorkHour = "8";
			mWorkHour.setText(sWorkHour);
		}else
		{
			lStartMileage.setVisibility(View.GONE);
			mStartMileage.setVisibility(View.GONE);
		}
		
 		lTractor = (TextView) findViewById(R.id.TextView15);
		mTractor = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView04);
		// Each edit updates sTractor and vinCode. In Flash mode, whenever the text is exactly
		// UIUtility.VINLENGTH long and checkVIN accepts it, reqMileage starts a server lookup. A
		// scan result set into the field therefore triggers the lookup too.
		mTractor.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int from, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				sTractor = s.toString();
				vinCode = sTractor;
				if (M4Flag.isFlash()) {
					if (sTractor != null && sTractor.length() == UIUtility.VINLENGTH) {
						if (checkVIN(sTractor)) {
							reqMileage();
						}
					}
				}
			}
		});
		
		// In Flash mode the field cannot take focus, so a tap starts the scanner intent. A long
		// press returns false after setting focusableInTouchMode, so the click that follows skips
		// the scanner and clears the flag again.
		if (M4Flag.isFlash()) {
			mTractor.setFocusable(false);
			
			mTractor.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!v.isFocusableInTouchMode()) {
						Intent intent = new Intent(SCAN_ACTION);
						try {
							startActivityForResult(intent, 19);
						} catch (ActivityNotFoundException e) {
							// Without a scanner app the toast is the only response; otherwise the
							// result comes back in onActivityResult under request code 19.
							Toast.makeText(Login.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
						}
					}
					v.setFocusableInTouchMode(false);
				}
			});
			
			mTractor.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					v.setFocusableInTouchMode(true);
					return false;
				}
			});
		}
		
		String tractor = M4Profile.getData("TR");
		if(M4Flag.clearLogin(8))tractor = "";
		
		mTractor.setText(tractor);
		
		vTractor = VLogin.getLabel("tractor");
		
		// Bit 4 decides visibility only when no tractor label setting exists. A setting overrides
		// it: a non-empty label shows the field, a null or empty one hides it.
		boolean showTractor = ((M4Profile.loginFlags & 4) == 4);
		if (vTractor != null){
			showTractor = (vTractor.label != null && vTractor.label.length() > 0);
		}
		
		if(showTractor)
		{
			// vTractor.label is non-null whenever vTractor is non-null in this branch, because
			// showTractor required it.
			if(vTractor != null && vTractor.label.length() > 0)  lTractor.setText(vTractor.label);
			
			if(vTractor != null && vTractor.mask == 'N')
				mTractor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			else
				mTractor.setInputType(InputType.TYPE_CLASS_TEXT);
			
			// A positive max caps typed length. The minimum is enforced only when the button is
			// pressed.
			if (vTractor != null && vTractor.max > 0) {
				LengthFilter lenFilter = new LengthFilter(vTractor.max);
				InputFilter[] filters = new InputFilter[] { lenFilter };
				mTractor.setFilters(filters);
			}
		}else
		{
			lTractor.setVisibility(View.GONE);
			mTractor.setVisibility(View.GONE);
		}
		
		//Cheetah logo
		ImageView mHelp = (ImageView) findViewById(R.id.help);
		mHelp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		// HelpDialog.showLogo prepares the logo view; the click listener set above does nothing.
		HelpDialog.showLogo(this, mHelp);
		
		//About
		ImageView mInfo = (ImageView) findViewById(R.id.cheetah_icon);
		mInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String title = getString(R.string.app_name);
				String version = getString(R.string.home_version_title) + " " + getString(R.string.home_version);
				
				new AlertDialog.Builder(Login.this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setMessage(version)
				.show();
			}
		});
		Button btnAction = (Button) findViewById(R.id.Button01);
		btnAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The reset path skips all login validation and acts only after the confirm
				// dialog's OK.
				if(mKey.getText().toString().equals(RESET_KEY))
				{
					new AlertDialog.Builder(Login.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.reset_confirm)
					.setMessage(R.string.reset_msg)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doReset();
						}
					})
					.show();
				}
				else
				{
					// Snapshot of the form into the fields the worker thread will read.
					sDriverId = mDriverId.getText().toString();
					if(showPIN)
					{
						sPin = mPin.getText().toString();
					}else
					{
						// With the PIN hidden, the driver id is sent in its place.
						sPin = sDriverId;
					}
					// Empty required fields go to errRequired and bad values to errInvalid. When
					// both have entries, only the required list is shown.
					Vector<String> errRequired = new Vector<String>();
					Vector<String> errInvalid = new Vector<String>();
					if(sDriverId.length() <= 0)
					{
						errRequired.add(labelDriverId);
					}
					// An empty PIN is reported as invalid, not as required.
					if(showPIN && (sPin == null || sPin.length() <= 0))
					{
						errInvalid.add(getString(R.string.login_pin));
					}
					
					// Tractor checks run only when a tractor setting exists and marks it required;
					// the else-if chain acts on the first case that matches.
					if (mTractor != null) {
						sTractor = mTractor.getText().toString();
						if (vTractor != null && vTractor.required && sTractor != null) {
							if (sTractor.length() == 0) {
								errRequired.add(lTractor.getText().toString());
							} else if (sTractor.length() < vTractor.min)  {
								String tractorInvalidMsg = lTractor.getText() + " "
										+ getString(R.string.login_size_msg1)
										+ " "
										+ vTractor.min
										+ getString(R.string.login_size_msg2);
								errInvalid.add(tractorInvalidMsg);
							} else if (M4Flag.isFlash() && !VINOveride && !checkVIN(sTractor)) {
								String tractorInvalidMsg = getString(R.string.login_invalid_vin);
								errInvalid.add(tractorInvalidMsg);
								VINOveride = true;
							} 
							else if (!M4Flag.isFlash() && sTractor.equals(M4Profile.getData("TR")))
								mStartMileage.setText(M4Profile.getData("BM"));
							else if (mStartMileage != null && M4Profile.isSet("FLG", 9)) 
							{
								sMileage = mStartMileage.getText().toString();
								if(sMileage != null && sMileage.equals(M4Profile.getData("BM")) && !M4Flag.isFlash())
									mStartMileage.setText("");	
							}
						}
					}
					
					// Mileage is compared with saved BM only when the tractor matches the saved
					// TR. Different tractors accept any non-empty value.
					if (showMileage && mStartMileage != null && M4Profile.isSet("FLG", 9)) {
						sMileage = mStartMileage.getText().toString();
						if (sMileage != null && sMileage.length() > 0) {
							String lastTractor = M4Profile.getData("TR");
							if (lastTractor != null && lastTractor.length() > 0
									&& sTractor.equals(lastTractor)) {
								int curMile = 0;
								try
								{
									if(!mileageOveride)
									{
										String sBeginMile = M4Profile.getData("BM");
										// An unparsable BM is ignored, leaving lastMile at its
										// previous value (0 at start). Once the override is on,
										// lastMile is no longer reloaded.
										lastMile = Integer.parseInt(sBeginMile);						
									}
								}catch(Exception ex){}
								
								try {
									// Non-numeric input leaves curMile at 0, which fails against
									// any positive lastMile.
									curMile = Integer.parseInt(sMileage);
								} catch (Exception ex) {
								}
								// Trace with lastMile=1000 and input 950: error, lastMile=950,
								// override on. Entering 970 next fails as not equal to 950 and
								// sets lastMile=970. Entering 970 again passes.
								if (curMile < lastMile) {
									errInvalid.add(lStartMileage.getText().toString());
									lastMile = curMile;
									mileageOveride = true;
									mStartMileage.setText(null);
								}
								else if(mileageOveride)
								{
									if(curMile != lastMile)
									{
										errInvalid.add(lStartMileage.getText().toString());
										lastMile = curMile;
										mStartMileage.setText(null);
									}
								}
							}
						} else {
							errRequired.add(lStartMileage.getText().toString());
						}
					}else if(M4Flag.isLW())
					{
						sMileage = M4Profile.getData("BM");
						String preDriverId = M4Profile.getData("VID");
						if(preDriverId == null || !preDriverId.equals(sDriverId)) sMileage = "";
					}
					
					// Message format: the required or invalid prefix, then labels joined by ", ",
					// e.g. "<prefix> Driver ID, Tractor".
					if(errRequired.size() != 0 || errInvalid.size() != 0)
					{
						int num = errRequired.size();
						StringBuffer sb = new StringBuffer();
						if(num > 0)
						{
							sb.append(getString(R.string.login_error_required) + " ");
							for (int ii = 0; ii < num - 1; ++ii)
							{
								sb.append((String) errRequired.elementAt(ii) + ", ");
							}
							sb.append(errRequired.elementAt(num - 1));
							popError(sb.toString());
							return;
						}
						num = errInvalid.size();
						if(num > 0)
						{
							sb.append(getString(R.string.login_error_invalid) + " ");
							for (int ii = 0; ii < num - 1; ++ii)
							{
								sb.append((String) errInvalid.elementAt(ii) + ", ");
							}
							sb.append(errInvalid.elementAt(num - 1));
							popError(sb.toString());
							return;
						}
					}
					
					// Only work-hour mode set mWorkHour; otherwise sWorkHour keeps the value
					// loaded in onCreate, or null.
					if(mWorkHour != null) sWorkHour = mWorkHour.getText().toString();
					
					// Cancelling only hides the dialog. The thread keeps running and the handler
					// still fires.
					busyBar = new ProgressDialog(Login.this);
					busyBar.setMessage(getString(R.string.login_login));
					busyBar.setIndeterminate(true);
					busyBar.setCancelable(true);
					busyBar.show();
					bgProcess = new Thread(new Runnable() {
						public void run() {
							try
							{
								// Login first; the route list is requested only after a successful
								// login. Any Throwable is swallowed, and finally always posts to
								// handler, which then acts on whatever doneLogin and doneRoute
								// hold.
								doneLogin = MobilSend.Login(sDriverId, sPin, sMileage, sTractor, sWorkHour, "", "");
								
								VMedia.getLogo();
								
								if (doneLogin) {
									M4Profile.getData("CRT");
									doneRoute = MobilSend.RouteList();
								}
								
								VStop.InitRoute();
							}
							catch(Throwable ex) {
								String msg = ex.getMessage();
							}
							finally
							{
								handler.sendMessage(handler.obtainMessage());
							}
						}
					});
					bgProcess.start();
					}
				}
			
		});
		
		VRouteTrack.FinishRouteTrack();
	}
	
	
	/**
	 * Set by the tractor watcher and by scan results; read by the mileage lookup thread and
	 * handlerMileage.
	 */
	String vinCode; 
	
	
	boolean VINOveride = false;
	boolean longPressed = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A successful scan under request code 19 writes SCAN_RESULT into the tractor field. The
		// field's watcher may then start a mileage lookup.
		if (resultCode == RESULT_OK) {
			switch ( requestCode ) {
				case 19:
					if (intent != null) {
						vinCode = intent.getStringExtra("SCAN_RESULT");
						if( mTractor != null ){
							mTractor.setText( vinCode );
						}
					}
					break;
			}
		}
	}

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	
	
	
	/**
	 * Validates the VIN with UIUtility and, when it fails, speaks the invalid-VIN message as well
	 * as returning false.
	 */
	private synchronized boolean checkVIN(String vinCode) {
		boolean valid = UIUtility.isValidVIN(vinCode);
		if (!valid) {
			String msg = getString(R.string.login_invalid_vin);
			VSpeech.speak(this, msg);
		}
		return valid;
	}
    
	private synchronized void alertNoMileage() {
		String msg = getString(R.string.login_nomileage);
		VSpeech.speak(this, msg);
	}
	
    private synchronized void alertVINNotFound() {
		String msg = getString(R.string.login_vin_notfound);
		VSpeech.speak(this, msg);
	}
    
    /**
     * Each call creates a new dialog and captures it as bar. When lookups overlap, the reply to an
     * older one only dismisses its own dialog, because handlerMileage ignores replies whose bar is
     * no longer busyBarMileage.
     */
    private synchronized void reqMileage() {
    	busyBarMileage = new ProgressDialog(Login.this);
    	final ProgressDialog bar = busyBarMileage;
		busyBarMileage.setMessage(getString(R.string.vin_inprogress));
		busyBarMileage.setIndeterminate(true);
		busyBarMileage.setCancelable(true);
		busyBarMileage.show();
		
		bgProcessMileage = new Thread(new Runnable() {
			public void run(){
				int mileage = 0;
				try
				{
					// A thrown error leaves mileage at 0, handled the same as a "no mileage"
					// reply.
					mileage = MobilSend.reqMileage(vinCode);
				}
				catch(Throwable ex) {
					ex.printStackTrace();
				}
				finally
				{
					Message msg = handlerMileage.obtainMessage();
					msg.arg1 = mileage;
					msg.obj = bar;
					handlerMileage.sendMessage(msg);
				}
			}
		});
		bgProcessMileage.start();
    }
    private Handler handlerMileage = new Handler(){
    	@Override public synchronized void handleMessage(Message msg){
    		ProgressDialog bar = (ProgressDialog) msg.obj;
    		bar.dismiss();
    		if (bar != busyBarMileage) return;
			busyBarMileage = null;
			bgProcessMileage = null;
			int mileage = msg.arg1;
			// A positive reply is the mileage; 0 speaks the no-mileage alert; a negative value
			// speaks VIN-not-found. On failure, a VIN equal to the saved TR falls back to saved
			// BM; otherwise mileage is cleared.
			if(mileage <= 0) {
				if(mileage == 0){
					alertNoMileage();
				} else {
					alertVINNotFound();
				}
				
				if (vinCode != null && vinCode.equals(M4Profile.getData("TR"))) {
					sMileage = M4Profile.getData("BM");
				}else {
					sMileage = null;
				}
			}else {
				sMileage = String.valueOf(mileage);
			}
			mStartMileage.setText(sMileage);
    	}
    };
	private String resetError;
	/**
	 * The worker empties the database, deletes the logo and clears messages. A failure's message
	 * is kept in resetError for handlerReset to show.
	 */
	private void doReset()
	{
		resetError = null;
		busyBarReset = new ProgressDialog(Login.this);
		busyBarReset.setMessage(getString(R.string.reset_inprogress));
		busyBarReset.setIndeterminate(true);
		busyBarReset.setCancelable(true);
		busyBarReset.show();
		
		bgProcessReset = new Thread(new Runnable() {
			public void run(){
				try
				{
					DbManager.EmptyAll();
					VMedia.deleteLogo();
					
					VMessage.Clear();
				}
				catch(Throwable ex)
				{
					String msg = ex.getMessage();
					// Uses toString when the exception has no message, so resetError is non-null
					// after any failure.
					resetError = (msg != null) ? msg : ex.toString();
				}
				finally
				{
					handlerReset.sendMessage(handlerReset.obtainMessage());
				}
			}
		});
		bgProcessReset.start();
	}
	private void toNext()
	{
		gotoMainActivity();
	}
	/**
	 * Not cancelable: OK is the only way out, and it starts the sync.
	 */
	private void alertSync()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.login_sync_confirm)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.login_sync_msg)
		.setCancelable(false)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				toSync();
			}
		})
		.show();
	}
	/**
	 * After a successful sync, OK closes with isUserExit true, so finish() ends the application.
	 */
	private void alertSyncDone()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.login_sync_ok)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.login_sync_done)
		.setCancelable(false)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Login.this.isUserExit = true;
				Login.this.finish();
			}
		})
		.show();
	}
	private void toSync()
	{
		busyBarOfflineSync = new ProgressDialog(this);
		busyBarOfflineSync.setMessage(getString(R.string.login_sync));
		busyBarOfflineSync.setIndeterminate(true);
		busyBarOfflineSync.setCancelable(true);
		busyBarOfflineSync.show();
		
		// The loop polls getOfflineSend until it returns non-null, then calls Sync once and
		// breaks. A 0L result counts as success: offline mode ends, offline data and the route are
		// cleared, and doneSync is set.
		bgProcessOfflineSync = new Thread(new Runnable() {
			public void run() {
				try {
				    IOfflineSend offlineSend = null;
					
					Offline offline = new Offline();
					offline.beginOffline(Login.this);
					
					//Offline sending
					while(true)
					{
						if(offlineSend != null)
						{
							if (offlineSend != null)
							{
								if(offlineSend.Sync(MobilSend.CSS_Key, MobilSend.CSS_Host, MobilSend.CSS_Port, MobilSend.CSS_IP, M4Profile.getData("MURL")) == 0L)
								{
									offline.endOffline(Login.this);
									Offline.clearOffline();
									VStop.ClearRoute();
									doneSync = true;
								}
							}
							
							break;
						}
						offlineSend = offline.getOfflineSend();
					}
					
				} catch(Exception ex) {
					
				} finally {
					// Always posted, so the busy dialog closes on success, failure or exception
					// alike.
					handlerOfflineSync.sendMessage(handlerOfflineSync.obtainMessage());
				}
			}
		});
		bgProcessOfflineSync.start();
	}
	
	/**
	 * Branches on the worker's outcome. A successful login with a route goes on, through route
	 * tracking if required. Login with no route is fatal unless the server gave ErrMsg. A failed
	 * login with no ErrMsg leads to online reuse of the existing route, offline mode or a server
	 * error. Otherwise the server message is shown.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(busyBar != null)
			{
				busyBar.dismiss();
				busyBar = null;
			}
			bgProcess = null;
			
			if(doneLogin)
			{
				ScanAll.Init();
				if(!doneRoute)
				{
					// Without a server message the missing route is fatal: OK logs out and exits.
					// With one it is only a warning and OK continues.
					if(MobilSend.ErrMsg == null)
					{
						new AlertDialog.Builder(Login.this)
							.setTitle(R.string.login_error_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.login_err_drt_msg)
							.setCancelable(false)
							.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MobilSend.Logout("BM");
									toExit();
								}
							})
							.show();
					}
					else
					{
						new AlertDialog.Builder(Login.this)
							.setTitle(R.string.login_warning_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(MobilSend.ErrMsg)
							.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									toNext();
								}
							})
							.show();
					}
				}else
				{
					if(M4Flag.requireRouteTrack()) {
						doRouteTrack();
					}
					else toNext();
				}
			}
			else
			{
				if(MobilSend.ErrMsg == null)
				{
					String curDtstr = M4Util.Dtstr;
					String saveDtstr = M4Profile.getData("DT");
					String prevDriverId = M4Profile.getData("VID");
					
					if (VApplication.isServerError()) {
						boolean toRunAsOnline = false;
						// The existing route is kept online only for the same driver, an unchanged
						// Dtstr and an uncompleted route, with no offline route. Any other case
						// clears it.
						if (VStop.vstops != null && !Offline.hasRoute()) {
							if (prevDriverId == null || !prevDriverId.equals(sDriverId) || !curDtstr.equals(saveDtstr)
								|| VStop.isRouteCompleted()) {
								VStop.ClearRoute();
							} else {
								toRunAsOnline = true;
							}
						}
						
						if (toRunAsOnline) {
							MobilSend.startReceive();
							toNext();
						} else if (VApplication.isOffline()) {
							popOffline();
						} else {
							popError(getString(R.string.login_err_server));
						}
						
					} else {
						boolean needSync = true;
						// Sync is skipped only for the same driver with an unchanged Dtstr while
						// an offline session is started but not finished; that session is resumed
						// directly.
						if(prevDriverId != null && prevDriverId.equals(sDriverId) && curDtstr.equals(saveDtstr))
						{
							if(Offline.hasStarted() && !Offline.hasFinished())
							{
								needSync = false;
							}
						}

						// The credentials and Dtstr are saved before offline mode starts, so the
						// next login compares against this driver.
						M4Profile.setData("VID", sDriverId, true);
						M4Profile.setData("PIN", sPin, true);
						M4Profile.setData("DT", M4Util.Dtstr, true);
						
						MainActivity.offlineProcess = new Offline();
						MainActivity.offlineProcess.beginOffline(Login.this);
						MobilSend.startGPS();
						
						if(needSync)
						{
							alertSync();
						}else
						{
							startOfflineProcess();
						}
					}
				}
				else
				{
					String errMsg = MobilSend.ErrMsg;
					// Rewrites "Driver ID" in the server text when a custom label is set; e.g.
					// with label "Badge", "Invalid Driver ID" becomes "Invalid Badge".
					if (errMsg != null 
							&& !labelDriverId.equals("Driver ID")
							&& errMsg.contains("Driver")) {
						errMsg = errMsg.replaceAll("Driver ID", labelDriverId);
					}
					popError(errMsg);
				}
			}
		}
	};
	
	private Handler handlerOfflineSync = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(busyBarOfflineSync != null)
			{
				busyBarOfflineSync.dismiss();
				busyBarOfflineSync = null;
			}
			bgProcessOfflineSync = null;
			
			if(doneSync) alertSyncDone();
			else popOfflineSyncError();
		}
	};
	/**
	 * On failure the message is shown and the screen stays. On success toEndApplication is set,
	 * and finish() closes the app since isUserExit is still true.
	 */
	private Handler handlerReset = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			busyBarReset.dismiss();
			busyBarReset = null;
			bgProcessReset = null;
			
			if (resetError != null) {
				popError(resetError);
				return;
			}
			
			VApplication.toEndApplication = true;
			finish();
		}
	};
	
	
	/**
	 * arg1 == 1 means the route track download or load succeeded; any other value shows an error
	 * and stays on this screen.
	 */
	private Handler handlerRouteTrack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				VRouteTrack.get().startRouteTrack();
				gotoMainActivity();
			}
			else {
				new AlertDialog.Builder(Login.this)
				.setTitle(R.string.login_system_err)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.login_track_errmsg)
				.setNeutralButton(R.string.btn_ok, null)
				.show();
			}
		}
	};
	
	
	/**
	 * Already downloaded and loaded goes straight on. Downloaded but not loaded loads it. Not
	 * downloaded asks the driver, then downloads. Both async calls report through
	 * handlerRouteTrack.
	 */
	private void doRouteTrack() {
		if (VRouteTrack.get().hasDownloaded(this)) {
			if (VRouteTrack.get().hasLoaded()) gotoMainActivity();
			else VRouteTrack.get().load(this, handlerRouteTrack);
		}
		else {
			new AlertDialog.Builder(Login.this)
			.setTitle(R.string.login_track)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.login_track_msg)
			.setNeutralButton(R.string.btn_start, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					VRouteTrack.get().download(Login.this, handlerRouteTrack);
				}
			})
			.setCancelable(false) 
			.show();
		}
	}
	
	
	/**
	 * Launch main activity and close the login screen.
	 */
	private void gotoMainActivity()
	{
		Intent newActivity = new Intent(this, MainActivity.class);
		startActivity(newActivity);
		
		boolean testXmlForm = false;
		if (testXmlForm) {
			FormManager mgr = new FormManager();
			FieldManager fieldMgr = new FieldManager();
			if (mgr != null && fieldMgr != null) {
				String[] formData1 = {
					"DFM1|103|1|Break|X|",
					"DFM1|52|1|Delivery Survey|B|",
					"DFM1|53|1|Vehicle Check|R|",
					"DFM1|55|1|Test IFM2|R|",
					"DFM1|54|1|Product Survey|S|",
					"DFM1|56|1|Additional Services and Information|R|",
					"DFM2|71|1|xmlform|B|",
					"DFM2|72|1|xmlsurvey|B|",
					"DFM2|74|1|Stop Form|R|",
				};
				
				String[] fieldData1 = {
					"DFM1|103|1|Break Type|C|AN|16|Y|0|Yes|Lunch^Personal^Idle|",
					"DFM1|103|2|Duration|C|AN|16|Y|0|Yes|30 Mins^1-Hour^2-Hour^3-Hour^4-Hour|",
					"DFM1|103|3|From|B|N|12|Y|0|||",
					"DFM1|52|1|Customer Name|T|A|16|Y|0|||",
					"DFM1|52|2|PHONE|T|F|10|Y|0|||",
					"DFM1|52|3|e-MAIL|T|M|20|Y|0|||",
					"DFM1|52|4|Comments|T|F|10|Y|0|||",
					"DFM1|52|5|Overall Rating|C|A|3|Y|0|10|1^2^3^4^5^6^7^8^9^10|",
					"DFM1|52|6|DATE|B|Y|16|Y|0|||",
					"DFM1|53|1|VEHICLE|T|A|16|Y|0|||",
					"DFM1|53|2|LICENSE|T|R|16|Y|0|||",
					"DFM1|53|3|Mileage|T|N|5|Y|0|||", 
					"DFM1|53|4|Tank Usage|C|A|3|Y|0|10|Full^3-Quarter^half^QUARTER^EMPTY|",
					"DFM1|54|1|Product|T|A|16|Y|0|||",
					"DFM1|54|2|MODEL|T|R|16|Y|0|||",
					"DFM1|54|3|QUANTITY|T|N|4|Y|0|||",
					"DFM1|54|4|ITEMS IN UNIT OR OCC?|C|A|3|Y|0|UNIT|UNIT^OCC|",
					"DFM1|54|5|VISUAL INSPECTION?|C|A|3|Y|0|NONE|YES^NO^NONE^MINOR|",
					"DFM1|55|1|Name1|T|R|20|Y|0|||",
					"DFM1|55|2|Name2|T|R|20|Y|0|||",
					"DFM1|55|3|Name3|T|R|20|Y|0|||",
					"DFM1|55|4|Name4|T|R|20|Y|0|||",
					"DFM1|55|5|Name5|T|R|20|Y|0|||",
					"DFM1|55|6|Name6|T|R|20|Y|0|||",
					"DFM1|55|7|Name7|T|R|20|Y|0|||",
					"DFM1|55|8|Name8|T|R|20|Y|0|||",
					"DFM1|55|9|Name9|T|R|20|Y|0|||",
					"DFM1|55|10|Name10|T|R|20|Y|0|||",
					"DFM2|74|1|TODAY|D|A|6|Y|0|||",
					"DFM2|74|2|MEETING|M|A|3|Y|0|||",
					"DFM2|74|3|SCHEDULE|B|Y|16|Y|0|||",
					"DFM2|74|4|DISCUSS the potential layout/setup of item(s) being delivered|Y|A||Y|0|0|0|",
					"DFM2|74|5|PASSWORD:|T|P|6|Y|0|||",
					"DFM2|74|6|IS carpet clean and free of stain?|C|A|3|Y|0|YES|YES^NO|",
					"DFM2|74|7|COST:|T|N|0|Y|0|||",
					"DFM2|74|8|WHICH month did you purchase this sofabed?|C|A|3|Y|0|FEBUARY|January^FEBUARY^March^April^May^June^7^8^9^10|",
					"DFM2|74|9|PHONE:|T|F|0|Y|0|||",
					"DFM2|74|10|e-MAIL:|T|M|0|Y|0|||",
					"DFM2|74|11|HAVE YOU CHECKED THE PACKAGE?|Y|A|0|N|0|0||",
					"DFM2|56|1|Tarping|Y|A||N|0|0|0|",
					"DFM2|56|2|Power-Tailgate|Y|A||N|0|0|0|",
					"DFM2|56|3|Residential|Y|A||N|0|0|0|",
					"DFM2|56|4|Mall|Y|A||N|0|0|0|",
					"DFM2|56|5|Farm/Rural|Y|A||N|0|0|0|",
					"DFM2|56|6|Re-Consign|Y|A||N|0|0|0|",
					"DFM2|56|7|Dangerous Goods|Y|A||N|0|0|0|",
					"DFM1|56|8|Misc Information:|T|R|30|Y|0|||"
				};
				
				mgr.empty();
				fieldMgr.empty();
				mgr.populate(formData1);
				fieldMgr.populate(fieldData1);
			}
		}
		
		// Must be cleared before finish(), which reads it to decide whether to end the
		// application.
		this.isUserExit = false;
		finish();
	}
	
	/**
	 * The previous VID and DT are read before being overwritten, because the route is cleared when
	 * either the driver or the Dtstr changed.
	 */
	private void startOfflineProcess()
	{
	
		String curDtstr = M4Util.Dtstr;
		String saveDtstr = M4Profile.getData("DT");
		String prevDriverId = M4Profile.getData("VID");
		
		M4Profile.setData("VID", sDriverId, true);
		M4Profile.setData("PIN", sPin, true);
		M4Profile.setData("DT", M4Util.Dtstr, true);
		
		if (!prevDriverId.equals(sDriverId) || !curDtstr.equals(saveDtstr)) {
			VStop.ClearRoute();
		}
		MainActivity.offlineProcess = new Offline();
		MainActivity.offlineProcess.beginOffline(Login.this);
		MobilSend.startGPS();
		toNext();
		
	}
	/**
	 * Offline start is offered only once VRetCode.StopRetCodeText is loaded; otherwise an offline
	 * error is shown.
	 */
	private void popOffline()
	{
		boolean isOKtoStartOffline = false;
		
		if(VRetCode.StopRetCodeText != null) 
			isOKtoStartOffline = true;
		
		if(isOKtoStartOffline)
		{
			new AlertDialog.Builder(Login.this)
			.setTitle(R.string.login_error_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.login_err_server_offline)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startOfflineProcess();
				}
			})
			.show();
		}
		else
		{
			popOfflineError();
		}	
	}
	
	private void popOfflineError()
	{
		new AlertDialog.Builder(Login.this)
		.setTitle(R.string.login_error_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.login_err_offline)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	private void popOfflineSyncError()
	{
		new AlertDialog.Builder(Login.this)
		.setTitle(R.string.login_error_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.login_err_offlinesync)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}

	private void popError(String msg)
	{
		new AlertDialog.Builder(Login.this)
		.setTitle(R.string.login_error_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msg)
		.setNeutralButton(R.string.btn_ok, null)
		.show();
	}
	
	private void toExit()
	{
		isUserExit = true;
		finish();
		
	}

    /**
     * When the outbox holds packets, the exit prompt states how many are pending. Exit closes with
     * isUserExit true; Wait just dismisses.
     */
    public void onBackPressed() {
		String msg = getString(R.string.exit_msg);
		
		if(MobilSend.CSS_Outbox != null)
		{
			int packets = MobilSend.CSS_Outbox.GetPacketCount();
			if(packets > 0)
			{
				msg = getString(R.string.exit_packet1) + " " + packets + " " + getString(R.string.exit_packet2) + "\n\n" + getString(R.string.exit_msg);
			}
		}
		
		new AlertDialog.Builder(Login.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.exit_confirm)
		.setMessage(msg)
		.setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				toExit();
			}
		})
		.setNegativeButton(R.string.btn_wait, null)
		.show();
	}
    
    /**
     * Runs the base finish first. Only an exit the user chose marks the app to end and stops the
     * offline process.
     */
    @Override
	public void finish()
	{
		super.finish();

		if(isUserExit)
		{
			VApplication.toEndApplication = true;
			if (MainActivity.offlineProcess != null) {
				MainActivity.offlineProcess.endOffline(this);
			}
		}
	}
    
    /**
     * isFinishing() is false for a configuration-change destroy, so endApp runs only when this
     * screen is really closing.
     */
    @Override
    protected void onDestroy()
    {
		super.onDestroy();
		if(isFinishing())
		{
			VApplication.endApp();
		}
    }
}
