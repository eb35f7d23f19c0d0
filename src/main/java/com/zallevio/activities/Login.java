/*
 * Drives the sign-in screen. onCreate builds the form from the layout flags, VLogin labels, saved
 * profile values and loginFlags bits. The submit button checks the device identity, then the reset
 * key, then every visible field before it calls the server. Each slow task (login, data wipe, VIN
 * mileage lookup, offline sync) runs on its own thread behind a spinner and reports to a matching
 * Handler on the UI thread, which reads the fields that thread wrote. After login the handler goes
 * on to the main screen, through route tracking when required, or falls back to an offline session
 * or a sync of pending offline data. Every exit passes through the overridden finish(), where
 * isUserExit decides whether leaving also ends the application and its offline session.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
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

import com.nornelia.android.pktoutbox.lib.CssPktOutbox;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.DbManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.interfaces.VLogin;
import com.zallevio.managers.LogoutManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Offline;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VMessage;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VLabel;
import com.zallevio.view.VRouteTrack;
import com.zallevio.view.VStop;
import com.cvsstore.vendorutils.lib.store.StoreUtil;

import java.lang.reflect.Method;
import java.util.Vector;

public class Login extends Activity {
    /**
     * Typing this value into the key field and submitting asks to wipe local data instead of
     * logging in. The device-identity check on submit runs before this test, so a changed identity
     * leads to the same reset prompt first.
     */
    private static final String RESET_KEY = "9999";

    // Need handler for callbacks to the UI thread
    private Handler handler = new Handler() {
        // Runs on the UI thread once the login thread ends, whether it succeeded or threw. It
        // dismisses the spinner, then takes one of three paths: logged in, the server returned
        // error text, or login failed with no text at all.
        @Override
        public void handleMessage(Message msg) {
            if (busyBar != null) {
                busyBar.dismiss();
                busyBar = null;
            }

            // Clearing the reference records that no login thread is running any more.
            bgProcess = null;

            if (doneLogin) {
                ScanAll.Init();
                // doneRoute false after a good login means RouteList failed. With no error text
                // the driver is logged out and the app exits; with a warning text the driver may
                // still continue.
                if (doneRoute == false) {
                    if (MobilSend.ErrMsg == null) {
                        new AlertDialog.Builder(Login.this).setTitle(R.string.login_error_title).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.login_err_drt_msg).setCancelable(false)
                            .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int i) {
                                    // The server logout runs before toExit, whose finish() ends
                                    // the application because isUserExit is set to true.
                                    MobilSend.Logout("BM");
                                    toExit();
                                }
                            })
                            .show();
                    } else {
                        new AlertDialog.Builder(Login.this).setTitle(R.string.login_warning_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(MobilSend.ErrMsg)
                            .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int i) {
                                    toNext();
                                }
                            })
                            .show();
                    }
                } else {
                    // Route tracking, when the flag requires it, may first download or load track
                    // data; otherwise the main screen opens at once.
                    if (M4Flag.requireRouteTrack()) {
                        doRouteTrack();
                    } else {
                        toNext();
                    }
                }
            } else if (MobilSend.ErrMsg != null) {
                // Server messages mention "Driver ID". When the profile relabels the field, for
                // example to "Store #", a text such as "Invalid Driver ID" becomes "Invalid Store
                // #" so it matches what the screen shows.
                String msg_text = MobilSend.ErrMsg;
                if (msg_text != null && (!labelDriverId.equals("Driver ID") && msg_text.contains("Driver"))) {
                    msg_text = msg_text.replaceAll("Driver ID", labelDriverId);
                }
                popError(msg_text);
            } else {
                // Login returned false with no error text. What happens next depends on whether
                // the application flagged a server error.
                String dtstr = M4Util.Dtstr;
                String savedDate = M4Profile.getData("DT");
                String vid = M4Profile.getData("VID");

                //If there is server error and driver id is already in prescan process, start offline...
                if (VApplication.isServerError()) {
                    // Offline resume is allowed only when a route is in memory, Offline.hasRoute()
                    // is false, the same driver logs in again on the same date string and the
                    // route is not completed. Any other case with a route in memory drops that
                    // route.
                    boolean startOffline = false;
                    if (VStop.vstops != null && Offline.hasRoute()==false) {
                        if (vid != null && vid.equals(sDriverId)==true && dtstr.equals(savedDate)==true && VStop.isRouteCompleted()==false) {
                            startOffline = true;
                        } else {
                            VStop.ClearRoute();
                        }
                    }
                    // Resuming skips the offline setup below: the receive loop starts and the main
                    // screen opens with the existing route.
                    if (startOffline == true) {
                        // Start receive loop
                        MobilSend.startReceive();
                        toNext();
                    } else if (VApplication.isOffline()) {
                        //on server error and not in prescan process, let user choose start offline or not...
                        popOffline();
                    } else {
                        popError(getString(R.string.login_err_server));
                    }
                } else {
                    // Reached when login failed without a server error. The driver's details are
                    // stored and an offline session begins here.
                    boolean doProcess = true;

                    // doProcess turns false only when the same driver on the same date already has
                    // an offline session started and not finished. In that case the session
                    // continues instead of syncing first.
                    if (vid != null && vid.equals(sDriverId)==true && dtstr.equals(savedDate)==true) {
                        if (Offline.hasStarted()==true && Offline.hasFinished()==false) {
                            doProcess = false;
                        }
                    }

                    // Start offline process
                    M4Profile.setData("VID", sDriverId, true);
                    // The driver ID, PIN and today's date string are saved before the offline
                    // session starts, so the next login can compare against them.
                    M4Profile.setData("PIN", sPin, true);
                    M4Profile.setData("DT", M4Util.Dtstr, true);

                    // The session lives in MainActivity's static field, which finish() reads to
                    // end it when the user exits.
                    MainActivity.offlineProcess = new Offline();
                    MainActivity.offlineProcess.beginOffline(Login.this);
                    MobilSend.startGPS();

                    // alertSync leads to toSync, which uploads pending offline data and then
                    // closes the app. startOfflineProcess instead continues into the main screen.
                    if (doProcess==true) {
                        alertSync();
                    } else {
                        startOfflineProcess();
                    }
                }
            }
        }
    };

    /**
     * Runs after the data wipe and ends the application, or shows the error when the wipe failed.
     * isUserExit is still true here, so finish() also ends any offline session.
     */
    private Handler handlerReset = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
     * Receives in arg1 the mileage that reqMileage looked up for vinCode. A value of 0 means no
     * mileage was found and a negative value means the VIN was not found; each is announced by
     * speech.
     */
    private Handler handlerMileage = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            if (busyBarMileage != null) {

                // dismiss may throw when the window is already gone, so any failure is swallowed
                // and the reference is still cleared in finally.
                try {
                    if (isFinishing()==false) {
                        busyBarMileage.dismiss();
                    }
                } catch(IllegalArgumentException iae) {
                } catch(Exception e) {
                } finally {
                    busyBarMileage = null;
                }

            }

            bgProcessMileage = null;

            int vin_mile = msg.arg1;
            if (vin_mile <= 0) {
                if (vin_mile == 0) {
                    alertNoMileage();
                } else {
                    alertVINNotFound();
                }
                // On a failed lookup the field falls back to the stored BM only if the VIN equals
                // the stored TR. For example, with TR X and BM 52000, scanning X shows 52000,
                // while any other VIN leaves the field empty.
                String vin = vinCode;
                if (vin != null && vin.equals(M4Profile.getData("TR"))) {
                    sMileage = M4Profile.getData("BM");
                } else {
                    sMileage = null;
                }
            } else {
                // A positive value, for example 48213, becomes the start mileage. setText also
                // updates sMileage through the field's text watcher.
                sMileage = String.valueOf(vin_mile);
            }
            mStartMileage.setText(sMileage);
        }
    };

    /**
     * Called when toSync's thread ends. doneSync picks the success dialog, which exits the app, or
     * an error dialog that leaves the login screen open.
     */
    private Handler handlerOfflineSync = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (busyBarOfflineSync != null) {
                busyBarOfflineSync.dismiss();
                busyBarOfflineSync = null;
            }

            bgProcessOfflineSync = null;

            if (doneSync == true) {
                alertSyncDone();
            } else {
                popOfflineSyncError();
            }
        }
    };

    // Handler for route track
    private Handler handlerRouteTrack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This handler is passed to VRouteTrack's load and download; an arg1 of 1 is treated
            // as completed. Tracking starts before the main screen opens, and any other value
            // keeps the user here with an error dialog.
            if (msg.arg1 == 1) { //load completed
                VRouteTrack.get().startRouteTrack();
                gotoMainActivity();
            } else { //load failed
                new AlertDialog.Builder(Login.this).setTitle(R.string.login_system_err).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.login_track_errmsg).setNeutralButton(R.string.btn_ok, null).show();
            }
        }
    };

    // Need handler for callbacks to the UI thread
    private Handler gpsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Opens the GPS screen whenever MobilSend posts to this handler; onCreate registers it
            // only when the GPS flag requires it.
            synchronized("gpsHandler") {
                startActivity(new Intent(getApplicationContext(), GPSCenter.class));
            }
        }
    };


    /**
     * Refreshed from the active network's connected state on each getPhoneNumber call.
     */
    private static boolean networkConnected = false;


    /**
     * Builds a device identifier by trying several sources until one looks usable. Submit compares
     * the result with the stored CHEETAHID and offers a data reset when they differ.
     */
    private String getPhoneNumber() {
        String phoneNumber = null;

        synchronized(this) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            networkConnected = networkInfo != null && networkInfo.isConnected();

            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telManager.getLine1Number();

            // The Wi-Fi MAC is tried only with a connected network and no line number. For
            // example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, 12 characters, which is kept whole;
            // anything longer than 16 keeps only its last 16.
            if (networkInfo != null && networkInfo.isConnected()==true && (phoneNumber==null || phoneNumber.length()==0)) {
                final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null) {
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if(wifiInfo != null) {
                        try {
                            phoneNumber = wifiInfo.getMacAddress();
                            if (phoneNumber!=null) {
                                phoneNumber = phoneNumber.replaceAll(":", "");
                            }
                            if (phoneNumber.length()>16) {
                                phoneNumber = phoneNumber.substring(phoneNumber.length()-16);
                            }
                        } catch (Exception ex) {
                            // do nothing...
                        }
                    }
                }
            }

            // A value counts as unusable when it is null, shorter than 10 characters, or contains
            // nine zeros in a row. The ril.serialnumber property is then read through reflection,
            // because SystemProperties is not public API. Build.SERIAL is the next fallback, and
            // is also used when reflection throws.
            if (phoneNumber == null || phoneNumber.length() < 10 || phoneNumber.contains("000000000")) {
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    phoneNumber = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
                    if (phoneNumber == null || phoneNumber.length() < 10 || phoneNumber.contains("000000000")) {
                        phoneNumber = Build.SERIAL;
                        if (phoneNumber.length()>16) {
                            phoneNumber = phoneNumber.substring(phoneNumber.length()-16);
                        }
                    }
                } catch (Exception ex) {
                    phoneNumber = Build.SERIAL;
                }
            }

            // A result still under 10 characters is replaced by the telephony device ID, or by the
            // ANDROID_ID setting when that is null, cut to its last 16 characters. A null result
            // skips this step.
            if (phoneNumber != null && phoneNumber.length() < 10) {
                String newPhoneNumber = null;
                try {
                    newPhoneNumber = telManager.getDeviceId();
                } catch (Exception ex) {
                    // do nothing...
                }
                if (newPhoneNumber==null) {
                    newPhoneNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (newPhoneNumber!=null) {
                    if (newPhoneNumber.length()<=16) {
                        phoneNumber = newPhoneNumber;
                    } else {
                        phoneNumber = newPhoneNumber.substring(newPhoneNumber.length()-16);
                    }
                }
            }
        }

        return phoneNumber;
    }


    /**
     * Read by finish(): true means leaving this screen ends the application and any offline
     * session. Only gotoMainActivity sets it false, just before it finishes.
     */
    private boolean isUserExit = true;
    /**
     * Outcomes of the worker threads. They are written on those threads and read by the matching
     * handler after its message arrives.
     */
    private boolean doneLogin = false;
    private boolean doneRoute = false;
    private boolean doneSync = false;

    /**
     * Each background task has its own thread and spinner pair, and the matching handler dismisses
     * the spinner and clears the thread reference.
     */
    private Thread bgProcess;
    private Thread bgProcessReset;
    private Thread bgProcessMileage;
    private Thread bgProcessOfflineSync;

    private ProgressDialog busyBar;
    private ProgressDialog busyBarReset;
    private ProgressDialog busyBarMileage;
    private ProgressDialog busyBarOfflineSync;

    /**
     * Mileage-check state kept across submits. Once a lower reading is rejected, lastMile holds
     * that reading and mileageOveride stops reloading the stored value, so entering the same
     * number again passes.
     */
    public int lastMile = 0;
    public boolean mileageOveride = false;
    public boolean longPressed = false;

    /**
     * Set after the first invalid-VIN rejection, so the next submit accepts the same VIN.
     */
    public boolean VINOveride = false;

    /**
     * True when the launching intent carries an SSOAuthenticate extra. The driver field then takes
     * SSOUsername, and submit checks the typed ID against it.
     */
    public boolean fxoLogin = false;

    public String SSOUsername;
    public String SSOAdmin;
    public String SSOAuthenticate;

    public TextView lEmpID;
    public TextView lConfirmEmpID;
    public TextView lTractor;
    public TextView lStartMileage;

    public TextView mKey;
    public TextView mPin;
    public TextView mWorkHour;
    public TextView mStartMileage;
    public AutoCompleteTextView mEmpID;
    public AutoCompleteTextView mConfirmEmpID;
    public AutoCompleteTextView mTractor;
    public AutoCompleteTextView mDriverId;

    /**
     * False when the profile gives an empty PIN label. Submit then uses the driver ID as the PIN.
     */
    public boolean showPIN;

    public VLabel vTractor;
    /**
     * The driver field's label as shown, used in error lists and to rewrite server messages.
     */
    private String labelDriverId;

    /**
     * Values captured on submit or by text watchers, then handed to MobilSend.Login on the login
     * thread.
     */
    private String sKey;
    private String sEmpID;
    private String sDriverId;
    private String sPin;
    private String sConfirmEmpID;
    private String sTractor;
    private String sWorkHour;
    /**
     * Tractor text or scanned VIN. reqMileage looks up this value, and handlerMileage compares it
     * with the stored tractor.
     */
    public String vinCode;

    public boolean showMileage;
    private String sMileage, labelMileage;

    /**
     * Picks the layout by flag, then sets up each field from VLogin labels, saved profile data and
     * loginFlags bits before wiring the submit button.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (M4Flag.isFlash()) {
            setContentView(R.layout.login_fxo);
        } else if (M4Flag.isTSC()) {
            setContentView(R.layout.login_tsc);
        } else if (M4Flag.isCVSRetail()) {
            setContentView(R.layout.login_cvsretail);
        } else {
            setContentView(R.layout.login);
        }

        // VStop.curActivity points at this screen, and labels are reloaded before the VLogin and
        // VLabel lookups below.
        VStop.curActivity = this;
        VLabel.init();

        //Fxo initialize
        String ssoURL = M4Profile.getData("SSOURL");
        // MobilSend is initialised in every mode except Flash without an SSO URL longer than five
        // characters. Because && binds tighter than ||, Flash with a 20-character URL initialises,
        // while Flash with no URL does not.
        if ((M4Flag.isFlash() == false) || (ssoURL != null) && (ssoURL.length() > 5)) {

            MobilSend.Init(this);
            if (M4Flag.requireGPS()) {
                MobilSend.setGPSHandler(gpsHandler);
            }
        }

        showPIN = true;


        Intent intent = getIntent();
        if (intent != null) {
            // The SSO extras are optional; any SSOAuthenticate value, even an empty one, switches
            // on SSO login.
            try {
                SSOUsername = intent.getStringExtra("SSOUsername");
                SSOAdmin = intent.getStringExtra("SSOAdmin");
                SSOAuthenticate = intent.getStringExtra("SSOAuthenticate");
                if (SSOAuthenticate != null) fxoLogin = true;
            } catch (Exception ex) {
                // Do nothing
            }
        }

        //Pin label setting
        TextView lPin = (TextView) findViewById(R.id.TextView07);
        mPin = (TextView) findViewById(R.id.AutoCompleteTextView02);
        VLabel vPin = VLogin.getLabel("pin");
        if (vPin != null) {
            // Mask 'R' switches the PIN to plain text input. An empty label hides the PIN row and
            // turns showPIN off.
            if (vPin.mask == 'R') {
                mPin.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if (vPin.label!=null && vPin.label.length()>0) {
                lPin.setText(vPin.label);
            } else {
                lPin.setVisibility(View.GONE);
                mPin.setVisibility(View.GONE);
                showPIN = false;
            }
        }
        if (showPIN) {
            // clearLogin(2) makes the PIN start empty; otherwise the saved PIN is filled in.
            if (M4Flag.clearLogin(2)==true) {
                sPin = "";
                mPin.setText(sPin);
            } else {
                sPin = M4Profile.getData("PIN");
                mPin.setText(sPin);
            }
            if (M4Profile.isTransit()==true || M4Flag.isAmazonLH()==true) {
                mPin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (M4Flag.isLW()) {
                mPin.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }
        }

        //Driver Id label setting
        mDriverId = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
        labelDriverId = getString(R.string.login_driverid);
        VLabel vDriverId = VLogin.getLabel("driverid");
        // Profile settings for the driver field apply only outside SSO login; under SSO the
        // default label stays.
        if (vDriverId != null && fxoLogin == false) {
            if (vDriverId.mask == 'N') {
                mDriverId.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
                mDriverId.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            if (vDriverId.label!=null) {
                labelDriverId = vDriverId.label;
                ((TextView) findViewById(R.id.TextView05)).setText(labelDriverId);
            }
        }

        // Get stored driver data
        sDriverId = M4Profile.getData("VID");

        String storeId = StoreUtil.getStoreNumber();
        if (storeId != null) {
            storeId = storeId.trim();
        }

        // Order of precedence for the driver field: a non-blank store number under the
        // retail-layout flag, then empty or the saved ID for normal login, then the SSO username.
        if (M4Flag.isCVSRetail() && storeId != null && !storeId.equals("")) {
            mDriverId.setText(storeId);
        } else if (fxoLogin == false) {
            if (M4Flag.isFlash() || M4Flag.clearLogin(1)==true) {
                mDriverId.setText("");
            } else {
                mDriverId.setText(sDriverId);
            }
        } else if (fxoLogin) {
            mDriverId.setText(SSOUsername);
        }
        CheckBox cPin = (CheckBox) findViewById(R.id.CheckBox01);
        // Bit 0x01 of loginFlags shows a checkbox that switches the PIN between visible and hidden
        // numeric input. Without that bit the box is INVISIBLE, so it still takes up layout space.
        if ((M4Profile.loginFlags & 0x01) == 0x01) {
            cPin.setChecked(true);
            cPin.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (((CheckBox) view).isChecked()) {
                        mPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        mPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    }
                }
            });
        } else {
            cPin.setVisibility(View.INVISIBLE);
        }
        //Key description
        mKey = (TextView) findViewById(R.id.AutoCompleteTextView05);
        sKey = M4Profile.getData("CLI");
        mKey.setText(sKey);

        //Start mileage label setting
        lStartMileage = (TextView) findViewById(R.id.TextView14);
        mStartMileage = (TextView) findViewById(R.id.AutoCompleteTextView03);
        // Flash mode caps mileage entry at six characters.
        if (M4Flag.isFlash()) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(6); //for only 6 digit
            mStartMileage.setFilters(FilterArray);
        }
        // The watcher keeps sMileage in step with every change, including setText calls from
        // handlers and from submit.
        mStartMileage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                sMileage = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        labelMileage = VLabel.getLabel("login", "mileage");
        // Mileage shows when no label is defined or the label is non-empty; an empty label hides
        // it. With bit 0x02 set, the saved BM is filled in unless clearLogin(4) asks for a blank
        // field.
        showMileage = labelMileage == null || (labelMileage != null && labelMileage.length() > 0);
        if (showMileage && (M4Profile.loginFlags & 0x02) == 0x02) {
            String mile = M4Profile.getData("BM");
            if (M4Flag.clearLogin(4)==true) {
                mile = "";
            }
            mStartMileage.setText(mile);
        } else if ((M4Profile.loginFlags & 0x08) == 0x08) {
            // Bit 0x08 reuses the same label and field for work hours, with "8" as the default
            // when none is saved. mWorkHour stays null otherwise, which submit checks.
            TextView lWorkHour = (TextView) findViewById(R.id.TextView14);
            lWorkHour.setText(R.string.login_workhour);
            mWorkHour = (TextView) findViewById(R.id.AutoCompleteTextView03);
            sWorkHour = M4Profile.getData("WH");
            if (sWorkHour == null || sWorkHour.trim().length() == 0) {
                sWorkHour = "8";
            }
            mWorkHour.setText(sWorkHour);
        } else {
            // With neither bit set and mileage shown, both views are hidden.
            lStartMileage.setVisibility(View.GONE);
            mStartMileage.setVisibility(View.GONE);
        }

        //Tractor label setting
        lTractor = (TextView) findViewById(R.id.TextView15);
        mTractor = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView04);
        // Every edit copies the text to sTractor and vinCode. In Flash mode, once the length
        // reaches UIUtility.VINLENGTH and checkVIN passes, the mileage lookup starts on its own.
        mTractor.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                sTractor = s.toString();
                vinCode = sTractor;
                if (M4Flag.isFlash() && sTractor != null && sTractor.length() == UIUtility.VINLENGTH) {
                    if (checkVIN(sTractor)) {
                        reqMileage();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // In Flash mode a tap on the tractor field launches a scanner with request code 19. A long
        // press sets focusable-in-touch mode, so the click that follows skips the scan; every
        // click then resets the flag.
        if (M4Flag.isFlash()) {
            mTractor.setFocusable(false);
            mTractor.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (!v.isFocusableInTouchMode()) {
                        Intent intent;
                        if (M4Flag.useScandit()) {
                            intent = new Intent(Login.this, ScanditScanner.class);
                            intent.putExtra("parent", 0);
                        } else if (M4Flag.useMLKitForScanning()) {
                            intent = new Intent(Login.this, MLKitScanActivity.class);
                        } else {
                            intent = new Intent("com.google.zxing.client.android.SCAN");
                        }
                        try {
                            startActivityForResult(intent, 19);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Login.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
                        }
                    }
                    v.setFocusableInTouchMode(false);
                }
            });
            mTractor.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.setFocusableInTouchMode(true);
                    return false;
                }
            });
        }
        // clearLogin(8) makes the tractor start empty instead of showing the saved TR.
        String tractor = M4Profile.getData("TR");
        if (M4Flag.clearLogin(8)==true) {
            tractor = "";
        }
        mTractor.setText(tractor);
        vTractor = VLogin.getLabel("tractor");
        // Bit 0x04 decides visibility only when no tractor label is configured. A configured label
        // overrides the bit, and an empty label hides the field.
        boolean showTractor = (M4Profile.loginFlags & 0x04) == 0x04;
        if (vTractor != null) {
            showTractor = vTractor.label!=null && vTractor.label.length()>0;
        }
        if (showTractor) {
            if (vTractor != null && vTractor.label.length() > 0) {
                lTractor.setText(vTractor.label);
            }
            if (vTractor != null && vTractor.mask == 'N') {
                mTractor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                mTractor.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // A positive vTractor.max caps the tractor length; for example, max 17 rejects an 18th
            // character.
            if (vTractor != null && vTractor.max > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(vTractor.max);
                mTractor.setFilters(FilterArray);
            }
        } else {
            lTractor.setVisibility(View.GONE);
            mTractor.setVisibility(View.GONE);
        }

        //EmployeeId label setting
        if (M4Flag.isCVSRetail()) {
            // Two employee ID fields are tracked by watchers and filled from StoreUtil's user ID
            // when it is not blank. Submit requires the two values to match.
            lEmpID = (TextView) findViewById(R.id.TextView09);
            mEmpID = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView06);
            mEmpID.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    sEmpID = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            lConfirmEmpID = (TextView) findViewById(R.id.TextView10);
            mConfirmEmpID = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView07);
            mConfirmEmpID.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    sConfirmEmpID = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            String uId = StoreUtil.getUserId();
            if (uId != null && !uId.trim().equals("")) {
                mEmpID.setText(uId);
                mConfirmEmpID.setText(uId);
            }
        }

        // Help icon
        ImageView ibHelp = (ImageView) findViewById(R.id.help);

        ibHelp.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });

        HelpDialog.showLogo(this, ibHelp);

        ((ImageView) findViewById(R.id.cheetah_icon)).setOnClickListener(new OnClickListener() {
            // Tapping the app icon shows the app name and the version strings in a dialog.
            public void onClick(View view) {
                String name = getString(org.apache.R.string.app_name);
                String version = getString(R.string.home_version_title) + " " + getString(R.string.home_version);

                new AlertDialog.Builder(Login.this).
                        setTitle(name).
                        setIcon(android.R.drawable.ic_menu_info_details).
                        setMessage(version).
                        show();
            }
        });

        // Submit button setting
        Button btnSubmit = (Button) findViewById(R.id.Button01);
        // Submit checks three things in order: the device identity against CHEETAHID (skipped
        // under the LW flag), the reset key, and then the field validation that either starts the
        // login thread or shows one group of errors.
        btnSubmit.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Input chk
                String key = mKey.getText().toString();
                // getPhoneNumber runs again on each submit. On a mismatch the dialog offers only
                // OK, which wipes the data.
                if (!getPhoneNumber().equals(M4Profile.getData("CHEETAHID")) && !M4Flag.isLW()) {
                    new AlertDialog.Builder(Login.this).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.reset_confirm).
                            setMessage(R.string.reset_phnum_change).
                            setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int i) {
                                    doReset();
                                }
                            }).
                            show();
                } else if (key.equals(RESET_KEY)) {
                    new AlertDialog.Builder(Login.this).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.reset_confirm).
                            setMessage(R.string.reset_msg).
                            setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int i) {
                                    doReset();
                                }
                            }).
                            show();
                } else {
                    // Driver id entered by the user
                    sDriverId = mDriverId.getText().toString();

                    // Security pin number
                    if (showPIN) {
                        // Under the retail-layout flag a fixed PIN replaces whatever was typed.
                        // Without a PIN field the driver ID also serves as the PIN.
                        sPin = mPin.getText().toString();
                        if (M4Flag.isCVSRetail()) {
                            sPin = "1234";
                        }
                    } else {
                        sPin = sDriverId;
                        if (M4Flag.isCVSRetail()) {
                            sPin = "1234";
                        }
                    }

                    // Errors are collected in three groups: missing fields, invalid values and SSO
                    // driver mismatch. Only the first non-empty group is shown.
                    Vector errToken = new Vector();
                    Vector validErrToken = new Vector();
                    Vector invalidDriverIdMsg = new Vector();

                    if (sDriverId.length() <= 0) {
                        errToken.add(labelDriverId);
                    }
                    // A non-admin SSO user must enter an ID that contains their SSO username,
                    // unless the ID starts with 999 or 998.
                    if (fxoLogin && SSOAdmin.equals("false") && !sDriverId.contains(SSOUsername)) {
                        if (!sDriverId.startsWith("999") && !sDriverId.startsWith("998")) {
                            invalidDriverIdMsg.add(labelDriverId);
                        }
                    }
                    if (showPIN && (sPin == null || sPin.length() <= 0)) {
                        validErrToken.add(getString(R.string.login_pin));
                    }

                    if (mTractor != null) {
                        sTractor = mTractor.getText().toString();
                        // Checks run only when the tractor label is required. Empty is reported as
                        // missing, and shorter than vTractor.min is reported as invalid with the
                        // minimum in the message.
                        if (vTractor != null && vTractor.required && sTractor != null) {
                            if (sTractor.length() == 0) {
                                errToken.add(lTractor.getText().toString());
                            } else if (sTractor.length() < vTractor.min) {
                                validErrToken.add(lTractor.getText() + " " + getString(R.string.login_size_msg1) + " " + vTractor.min + getString(R.string.login_size_msg2));
                            } else {
                                // In Flash mode an invalid VIN is rejected once and VINOveride is
                                // set, so submitting the same VIN again passes.
                                if (M4Flag.isFlash() && !VINOveride && !checkVIN(sTractor)) {
                                    String error = getString(R.string.login_invalid_vin);
                                    validErrToken.add(error);
                                    VINOveride = true;
                                } else {
                                    // Outside Flash mode, a tractor equal to the saved TR gets the
                                    // saved BM back in the field. When FLG bit 9 is set and the
                                    // tractor is different, a field still holding the saved BM is
                                    // cleared, so that stale value is not sent with the new
                                    // tractor.
                                    if (M4Flag.isFlash() == false && sTractor.equals(M4Profile.getData("TR"))) {
                                        mStartMileage.setText(M4Profile.getData("BM"));
                                    } else if (mStartMileage != null && M4Profile.isSet("FLG", 9) == true) {
                                        sMileage = mStartMileage.getText().toString();
                                        if (sMileage != null && sMileage.equals(M4Profile.getData("BM")) && M4Flag.isFlash() == false) {
                                            mStartMileage.setText("");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (M4Flag.isCVSRetail()) {
                        if (mEmpID != null && mConfirmEmpID != null) {
                            String msg = null;
                            // Both IDs are trimmed and compared ignoring case, so " ab12 " and
                            // "AB12" match.
                            if (sEmpID == null || sConfirmEmpID == null || sEmpID.trim().equals("") || sConfirmEmpID.trim().equals("")) {
                                msg = "Please fill both Employee ID and Confirm Employee ID fields.";
                            } else {
                                if (!sEmpID.trim().equalsIgnoreCase(sConfirmEmpID.trim())) {
                                    msg = "Employee ID does not match.";
                                }
                            }

                            if (msg != null) {
                                validErrToken.add(msg);
                            }
                        }
                    }

                    if (showMileage) {
                        // With FLG bit 9 set, an empty mileage is reported as missing. A reading
                        // is compared with the saved BM only when the tractor equals the saved TR,
                        // so a new tractor accepts any reading.
                        if (mStartMileage != null && M4Profile.isSet("FLG", 9) == true) {
                            sMileage = mStartMileage.getText().toString();
                            if (sMileage != null && sMileage.length() > 0) {
                                String tractor = M4Profile.getData("TR");
                                if (tractor != null && tractor.length() > 0 && sTractor.equals(tractor)) {
                                    try {
                                        // A BM value that fails to parse leaves lastMile
                                        // unchanged, and an entry that fails to parse counts as 0.
                                        if (!mileageOveride) {
                                            String data = M4Profile.getData("BM");
                                            lastMile = Integer.parseInt(data);
                                        }
                                    } catch (Exception e) {
                                    }

                                    int curMile = 0;
                                    try {
                                        curMile = Integer.parseInt(sMileage);
                                    } catch (Exception e) {
                                    }
                                    // Example with saved BM 1000: entering 900 is rejected,
                                    // setting lastMile to 900 and clearing the field. Entering 900
                                    // again passes, while 950 is rejected and becomes the new
                                    // lastMile.
                                    if (curMile < lastMile) {
                                        validErrToken.add(lStartMileage.getText().toString());
                                        lastMile = curMile;
                                        mileageOveride = true;
                                        mStartMileage.setText(null);
                                    } else if (mileageOveride && curMile != lastMile) {
                                        validErrToken.add(lStartMileage.getText().toString());
                                        lastMile = curMile;
                                        mStartMileage.setText(null);
                                    }
                                }
                            } else {
                                errToken.add(lStartMileage.getText().toString());
                            }
                        }
                    }

                    // Proceed only when there are no input errors
                    if (errToken.size() == 0 && validErrToken.size() == 0 && invalidDriverIdMsg.size() == 0) {
                        // Work hours are read only when onCreate set up the work-hour field.
                        if (mWorkHour != null) {
                            sWorkHour = mWorkHour.getText().toString();
                        }

                        // The spinner can be cancelled, but the thread keeps running and the
                        // handler still fires when it ends.
                        busyBar = new ProgressDialog(Login.this);
                        busyBar.setMessage(getString(R.string.login_login));
                        busyBar.setIndeterminate(true);
                        busyBar.setCancelable(true);
                        busyBar.show();

                        // Login and RouteList block on this thread, and the route is initialised
                        // in every case. finally guarantees that handler runs even when a call
                        // throws; doneLogin then keeps its earlier value.
                        bgProcess = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    doneLogin = MobilSend.Login(sDriverId, sPin, sMileage, sTractor, sWorkHour, "", "", sEmpID);
                                    VMediaManger.getLogo();
                                    if (doneLogin) {
                                        doneRoute = MobilSend.RouteList();
                                    }
                                    VStop.InitRoute();
                                } catch (Throwable ex) {
                                } finally {
                                    handler.sendMessage(handler.obtainMessage());
                                }
                            }
                        });
                        bgProcess.start();
                    } else {
                        // Builds a message from the required text plus comma-separated tokens. For
                        // example, a missing driver ID and tractor give "Driver ID, Tractor" after
                        // that text.
                        final int len1 = errToken.size();
                        StringBuffer msg = new StringBuffer();
                        if (len1 > 0) {
                            msg.append(getString(R.string.login_error_required) + " ");
                            for (int i = 0; i < len1 - 1; i++) {
                                String token = (String) errToken.elementAt(i);
                                msg.append(token + ", ");
                            }
                            String token = (String) errToken.elementAt(len1 - 1);

                            msg.append(token);
                            popError(msg.toString());
                            return;
                        }

                        final int len2 = validErrToken.size();
                        if (len2 > 0) {
                            msg.append(getString(R.string.login_error_invalid) + " ");
                            for (int i = 0; i < len2 - 1; i++) {
                                String token = (String) validErrToken.elementAt(i);
                                msg.append(token + ", ");
                            }
                            String token = (String) validErrToken.elementAt(len2 - 1);

                            msg.append(token);
                            popError(msg.toString());
                            return;
                        }

                        final int len3 = invalidDriverIdMsg.size();
                        if (len3 > 0) {
                            msg.append(getString(R.string.login_error_invalid) + " ");
                            for (int i = 0; i < len3 - 1; i++) {
                                String token = (String) invalidDriverIdMsg.elementAt(i);
                                msg.append(token + ", ");
                            }
                            String token = (String) invalidDriverIdMsg.elementAt(len3 - 1);

                            msg.append(token);
                            // The SSO mismatch group also tells the user to contact dispatch.
                            msg.append(", Contact Dispatch.");
                            popError(msg.toString());
                            return;
                        }
                    }
                }
            }
        });
        VRouteTrack.FinishRouteTrack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 19) { // Scanner Scan
                if (intent != null) { // we need to check this else when going to Barcode Scanner and coming back to the app we get
                    // NullPointerException
                    vinCode = intent.getStringExtra("SCAN_RESULT");
                    // In Flash mode a leading "I" is dropped from the scan, so "IABC123" becomes
                    // "ABC123".
                    if (M4Flag.isFlash() && vinCode.startsWith("I")) {
                        vinCode = vinCode.substring(1);
                    }

                    if (mTractor != null) {
                        mTractor.setText(vinCode);
                    }
                }
            }
        }
    }

    /**
     * Checks the VIN with UIUtility and speaks a warning when it fails, so a scan without a screen
     * glance is still reported.
     */
    private synchronized boolean checkVIN(String vin) {
        boolean validVIN = UIUtility.isValidVIN(vin);

        if (!validVIN) {
            VSpeech.speak(Login.this, getString(R.string.login_invalid_vin));
        }
        return validVIN;
    }

    private synchronized void alertNoMileage() {
        VSpeech.speak(Login.this, getString(R.string.login_nomileage));
    }

    private synchronized void alertVINNotFound() {
        VSpeech.speak(Login.this, getString(R.string.login_vin_notfound));
    }

    /**
     * Shows a spinner and looks up mileage for vinCode on a worker thread. A throw leaves the
     * value at 0, which handlerMileage reports as no mileage.
     */
    private synchronized void reqMileage() {
        busyBarMileage = new ProgressDialog(Login.this);
        busyBarMileage.setMessage(getString(R.string.vin_inprogress));
        busyBarMileage.setIndeterminate(true);
        busyBarMileage.setCancelable(true);
        busyBarMileage.show();

        bgProcessMileage = new Thread(new Runnable() {
            public void run() {
                int vin_mile = 0;
                try {
                    vin_mile = MobilSend.reqMileage(vinCode);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    Message retMsg = handlerMileage.obtainMessage();
                    retMsg.arg1 = vin_mile;
                    handlerMileage.sendMessage(retMsg);
                }
            }
        });

        bgProcessMileage.start();
    }

    private String resetError;
    /**
     * Wipes the database, the stored logo and messages on a worker thread. The thrown message, or
     * toString when the message is null, is kept in resetError for handlerReset.
     */
    private void doReset() {
        resetError = null;
        busyBarReset = new ProgressDialog(Login.this);
        busyBarReset.setMessage(getString(R.string.reset_inprogress));
        busyBarReset.setIndeterminate(true);
        busyBarReset.setCancelable(true);
        busyBarReset.show();

        bgProcessReset = new Thread(new Runnable() {
            public void run() {
                try {
                    DbManager.EmptyAll();
                    VMediaManger.deleteLogo();
                    VMessage.Clear();
                } catch (Throwable ex) {
                    resetError = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                } finally {
                    handlerReset.sendMessage(handlerReset.obtainMessage());
                }
            }
        });

        bgProcessReset.start();
    }

    /**
     * Opens the main screen, then clears LogoutManager's end-mileage flag.
     */
    private void toNext() {
        gotoMainActivity();

        LogoutManager.setGotEndMileage(false);
    }

    /**
     * The dialog cannot be cancelled and has only OK, so the user must go through the sync.
     */
    private void alertSync() {
        new AlertDialog.Builder(Login.this).setTitle(R.string.login_sync_confirm).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.login_sync_msg).setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int i) {
                        toSync();
                    }
                }).show();
    }

    /**
     * OK exits the whole application, because isUserExit is set before finish().
     */
    private void alertSyncDone() {
        new AlertDialog.Builder(Login.this).setTitle(R.string.login_sync_ok).setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.login_sync_done).setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int i) {
                        isUserExit = true;
                        finish();
                    }
                }).show();
    }

    /**
     * Starts a fresh offline session and uploads its data with MobilSend's connection settings and
     * the profile's MURL, all on a worker thread.
     */
    private void toSync() {
        busyBarOfflineSync = new ProgressDialog(Login.this);
        busyBarOfflineSync.setMessage(getString(R.string.login_sync));
        busyBarOfflineSync.setIndeterminate(true);
        busyBarOfflineSync.setCancelable(true);
        busyBarOfflineSync.show();

        bgProcessOfflineSync = new Thread(new Runnable() {
            public void run() {
                try {
                    Offline offlineProcess = new Offline();
                    offlineProcess.beginOffline(Login.this);

                    IOfflineSend offlineSend = null;
                    // getOfflineSend is called in a loop until it returns a sender.
                    while (offlineSend == null) {
                        offlineSend = offlineProcess.getOfflineSend();
                    }

                    long sCode = offlineSend.Sync(MobilSend.CSS_Key, MobilSend.CSS_Host, MobilSend.CSS_Port, MobilSend.CSS_IP, M4Profile.getData("MURL"));
                    // Only a return code of 0 ends the session and clears offline data and the
                    // route. Any other code, or an exception, leaves doneSync unchanged for the
                    // handler.
                    if (sCode == 0) {
                        offlineProcess.endOffline(Login.this);
                        Offline.clearOffline();
                        VStop.ClearRoute();
                        doneSync = true;
                    }
                } catch (Exception e) {
                } finally {
                    handlerOfflineSync.sendMessage(handlerOfflineSync.obtainMessage());
                }
            }
        });

        bgProcessOfflineSync.start();
    }


    /**
     * Three cases: track data already downloaded and loaded goes straight on; downloaded but not
     * loaded loads it; not downloaded asks the user to start the download. Both of the last two
     * report to handlerRouteTrack.
     */
    private void doRouteTrack() {
        if (VRouteTrack.get().hasDownloaded(this)) {
            if (VRouteTrack.get().hasLoaded()) {
                gotoMainActivity();
            } else {
                VRouteTrack.get().load(this, handlerRouteTrack);
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.login_track).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.login_track_msg).setNeutralButton(R.string.btn_start, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int i) {
                    VRouteTrack.get().download(Login.this, handlerRouteTrack);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * isUserExit must be false before finish(), or the overridden finish would end the application
     * right after starting the main screen.
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        isUserExit = false;
        finish();
    }

    /**
     * The previous VID and DT are read before being overwritten, so the route is cleared only for
     * a different driver or a different date.
     */
    private void startOfflineProcess() {
        String dt = M4Util.Dtstr;
        String savedDate = M4Profile.getData("DT");
        String vid = M4Profile.getData("VID");

        M4Profile.setData("VID", sDriverId, true);
        M4Profile.setData("PIN", sPin, true);
        M4Profile.setData("DT", M4Util.Dtstr, true);

        if (vid == null || vid.equals(sDriverId)==false || dt.equals(savedDate)==false) {
            VStop.ClearRoute();
        }

        MainActivity.offlineProcess = new Offline();
        MainActivity.offlineProcess.beginOffline(Login.this);
        MobilSend.startGPS();
        toNext();
    }

    /**
     * Offline work is offered only when VRetCode.StopRetCodeText is loaded; otherwise the user
     * just sees the offline error.
     */
    private void popOffline() {
        boolean hasOfflineSendDll = VRetCode.StopRetCodeText != null;
        if (hasOfflineSendDll) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.login_error_title).
                    setIcon(android.R.drawable.ic_dialog_alert).
                    setMessage(R.string.login_err_server_offline).
                    setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            startOfflineProcess();
                        }
                    }).
                    show();
        } else {
            popOfflineError();
        }
    }

    private void popOfflineError() {
        new AlertDialog.Builder(Login.this).setTitle(R.string.login_error_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.login_err_offline).setNeutralButton(R.string.btn_ok, null).show();
    }

    private void popOfflineSyncError() {
        new AlertDialog.Builder(Login.this).setTitle(R.string.login_error_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.login_err_offlinesync).setNeutralButton(R.string.btn_ok, null).show();
    }

    private void popError(String msg) {
        new AlertDialog.Builder(this).
                setTitle(R.string.login_error_title).
                setIcon(android.R.drawable.ic_dialog_alert).
                setMessage(msg).
                setNeutralButton(R.string.btn_ok, null).
                show();
    }

    private void toExit() {
        isUserExit = true;
        finish();
    }

    /**
     * Back never leaves at once. The dialog adds the number of queued packets, for example 3,
     * before the exit question, and Wait simply closes it.
     */
    @Override
    public void onBackPressed() {
        String msg = getString(R.string.exit_msg);
        CssPktOutbox outBox = MobilSend.CSS_Outbox;
        if (outBox != null) {
            int packetCount = outBox.GetPacketCount();
            if (packetCount > 0) {
                msg = getString(R.string.exit_packet1) + " " + packetCount + " " + getString(R.string.exit_packet2) + "\n\n" + getString(R.string.exit_msg);
            }
        }
        new AlertDialog.Builder(Login.this).setIcon(android.R.drawable.ic_dialog_alert).
                setTitle(R.string.exit_confirm).
                setMessage(msg).
                setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int i) {
                        toExit();
                    }
                }).
                setNegativeButton(R.string.btn_wait, null).
                show();
    }

    /**
     * super.finish runs first. With isUserExit set, the application is marked to end and any
     * offline session held by MainActivity is closed.
     */
    @Override
    public void finish() {
        super.finish();
        if (isUserExit) {
            VApplication.toEndApplication = true;
            if (MainActivity.offlineProcess != null) {
                MainActivity.offlineProcess.endOffline(this);
            }
        }
    }

    /**
     * Dismisses a login spinner still on screen so its window does not outlive the activity. It
     * ends the application when the activity is finishing rather than being recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (busyBar != null) {
            busyBar.dismiss();
            busyBar = null;
        }

        if (isFinishing()==true) {
            VApplication.endApp();
        }
    }
}
