/*
 * Holds process-wide start-up, shutdown and status state in static members, and every static
 * method synchronizes on the class. beginApp reads host settings and picks a device identifier
 * from a chain of fallbacks. It publishes that identifier and resource strings to MobilSend and
 * VActionManager, takes a wake lock and starts a one-minute timer. Each tick either shows a
 * one-time fatal dialog about the send thread, or refreshes thread and server status and reports
 * the outbox to SplashActivity. Abort marks the profile so later starts fail. endApp tears
 * everything down and kills the process once toEndApplication is set.
 */
package com.zallevio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.nornelia.android.pktoutbox.lib.CssPktOutbox;
import com.nornelia.android.pktoutbox.lib.CssSendPktThread;
import com.zallevio.activities.MainActivity;
import com.zallevio.activities.SplashActivity;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.DbManager;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.utils.VMessage;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VApplication {
    public static final boolean CHEETAHDEMO = false;
    public static final boolean AWGDBG =  false;
    /**
     * Set when the class loads, not when beginApp runs.
     */
    public static Date BeginAppDate = new Date();

    /**
     * Filled from string resources in beginApp and passed to MobilSend.ServerState on status
     * ticks; both stay null until beginApp runs.
     */
    public static String LocalHost;
    public static String LocalPort;
    public static Geocoder geocode;

    /**
     * The timer and its task are created by StartInfoManager, and a non-null mgrInfo keeps a
     * second timer from being made.
     */
    private static Timer mgrInfo;
    private static ManageInfoTask mgrInfoTask;
    /**
     * Set when the thread-error dialog is first shown and never cleared here, so at most one such
     * dialog appears per process.
     */
    private static boolean ThreadError = false;
    private static boolean ServerError = false;
    private static boolean networkConnected = false;
    private static boolean isCheetahOfflineInstalled = false;
    private static boolean isOffline = false;

    /**
     * Acquired in beginApp and released only in endApp, just before the process is killed.
     */
    private static PowerManager.WakeLock appWakeLock;

    /**
     * Both handlers use the no-argument constructor when the class loads, so they post to the
     * Looper of the thread that first loads VApplication. The timer thread uses them to move
     * dialog and activity work off itself.
     */
    private static Handler Handler_PacketQueued = new Handler();
    private static Handler mgrInfoHandler = new Handler();

    /**
     * endApp does nothing unless this is true; Abort and the thread-error dialog set it.
     */
    public static boolean toEndApplication;

    /**
     * getPackageInfo throws NameNotFoundException when the fixed package is absent, which leaves
     * the result false.
     */
    public static synchronized boolean isDataWedgeInstalled(Context context) {
        String strHeaderVersionName;
        boolean versionFound = false;

        try {
            strHeaderVersionName = context.getPackageManager().getPackageInfo("com.symbol.datawedge", 0).versionName;
            versionFound = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionFound;
    }

    /**
     * Tries three package names in turn and stops at the first one found; each miss is caught and
     * moves to the next, and three misses give false. The last name is the one
     * isDataWedgeInstalled checks.
     */
    public static synchronized boolean isScannerInsalled(Context context) {
        String strHeaderVersionName;
        boolean found = false;

        try {
            strHeaderVersionName = context.getPackageManager().getPackageInfo("com.google.zxing.client.android", 0).versionName;
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                strHeaderVersionName = context.getPackageManager().getPackageInfo("com.srowen.bs.android.simple", 0).versionName;
                found = true;
            } catch (PackageManager.NameNotFoundException e2) {
                try {
                    strHeaderVersionName = context.getPackageManager().getPackageInfo("com.symbol.datawedge", 0).versionName;
                    found = true;
                } catch (PackageManager.NameNotFoundException e3) {
                }
            }
        }

        return found;
    }

    /**
     * Same lookup for a single package; both a null result and a NameNotFoundException give false.
     */
    public static synchronized boolean isCopilotInstalled(Context context) {
        boolean cpVersion = false;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.alk.copilot", 0);
            if (pi != null) {
                cpVersion = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            cpVersion = false;
        }

        return cpVersion;
    }

    @SuppressLint("InvalidWakeLockTag")
    public static synchronized boolean beginApp(Context context) {

        // Cleared when the profile holds ABORT or any step below throws, so a failure midway
        // leaves the earlier steps done but still reports false.
        boolean activityOK = true;
        try {
            LocalHost = context.getString(R.string.register_host);
            LocalPort = context.getString(R.string.register_port);

            M4Profile.Init(context);
            // Abort stores ABORT under this key, so after it every later start returns false and
            // skips all the set-up below.
            if (!M4Profile.getData("NS").equals("ABORT")) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // The same networkInfo is checked again below to decide whether Wi-Fi may supply
                // the identifier.
                networkConnected = networkInfo != null && networkInfo.isConnected();

                TelephonyManager locTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = null;
                // The line number is read only when at least one of the three permissions is
                // granted; an exception from getLine1Number leaves it null, and the fallbacks take
                // over.
                if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        phoneNumber = locTm.getLine1Number();
                    } catch (Exception ex) {
                        phoneNumber = null;
                    }
                }

                // The identifier is chosen in this order: line number, Wi-Fi MAC (only while
                // connected), serial property, Build.SERIAL, then device ID or ANDROID_ID. Each
                // later step runs only when the current value is missing or too short.
                // Without a phone number, use the Wi-Fi MAC address as the device identifier
                if (networkInfo != null && networkInfo.isConnected()
                        && (phoneNumber == null || phoneNumber.length() == 0)) {
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (manager != null) {

                        WifiInfo info = manager.getConnectionInfo();
                        if (info != null) {
                            try {
                                String address = info.getMacAddress();
                                if (address != null) {
                                    // Colons are stripped and only the last 16 characters kept;
                                    // for example AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, 12
                                    // characters, kept whole.
                                    address = address.replaceAll(":", "");
                                }
                                if (address != null) {
                                    phoneNumber = address;

                                    int nlen = phoneNumber.length();
                                    if (nlen > 16) {
                                        phoneNumber = phoneNumber.substring(nlen - 16);
                                    }
                                }
                            } catch (Exception mex) {
                            }
                        }
                    }
                }

                PackageManager manager = (PackageManager) context.getPackageManager();
                PackageInfo offlinePack = null;

                // If the lookup throws, isCheetahOfflineInstalled keeps its earlier value; it
                // feeds isOffline at the end.
                try {
                    offlinePack = manager.getPackageInfo("com.cheetahoffline.ui", 0);
                    if (offlinePack != null)
                        isCheetahOfflineInstalled = true;
                    else
                        isCheetahOfflineInstalled = false;
                } catch (Exception ex) {
                }

                // Fall back to the hardware serial number when the identifier is unusable
                if (phoneNumber == null
                        || phoneNumber.length() < 10
                        || phoneNumber.contains("000000000")) {
                    // A value shorter than 10 characters or containing nine zeros in a row is
                    // unusable; for example 5551234 has 7 characters, so the serial property is
                    // read by reflection. Its default, unknown, also has 7 characters, so a
                    // missing property falls through to Build.SERIAL, trimmed to its last 16
                    // characters.
                    try {
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class, String.class);
                        phoneNumber = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
                        if (phoneNumber == null
                                || phoneNumber.length() < 10
                                || phoneNumber.contains("000000000")) {
                            phoneNumber = Build.SERIAL;
                            int nlen = phoneNumber.length();
                            if (nlen > 16) {
                                phoneNumber = phoneNumber.substring(nlen - 16);
                            }
                        }
                    } catch (Exception ex) {
                        // When reflection fails, Build.SERIAL is taken as is, without the
                        // 16-character trim.
                        phoneNumber = Build.SERIAL;
                    }
                }

                // Runs only for a non-null value still shorter than 10 characters. The device ID
                // is tried first, and ANDROID_ID when the device ID is null or throws. Whatever is
                // found replaces the identifier after trimming to its last 16 characters, even if
                // it is also short.
                if (phoneNumber != null && phoneNumber.length() < 10) {
                    String str;
                    try {
                        str = locTm.getDeviceId();
                    } catch (Exception ex) {
                        str = null;
                    }
                    try {
                        if (str == null) {
                            str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        if (str != null) {
                            int nlen = str.length();
                            if (nlen > 16) {
                                str = str.substring(nlen - 16);
                            }
                            phoneNumber = str;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                MobilSend.CSS_PhoneNumber = phoneNumber;
                M4Profile.setData("CHEETAHID", phoneNumber, true);

                // Looked up again on its own: CSS_DEVICEID gets the device ID or ANDROID_ID
                // untrimmed, whatever the identifier above became.
                String str;
                try {
                    str = locTm.getDeviceId();
                } catch (Exception ex) {
                    str = null;
                }
                try {
                    if (str == null) {
                        str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }

                    MobilSend.CSS_DEVICEID = str;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                MobilSend.CSS_Version = context.getString(R.string.home_cssversion);
                MobilSend.CSS_BuildVersion = context.getString(R.string.home_version);
                VActionManager.ActionCompletion = context.getString(R.string.act_completed);
                VActionManager.ActionStart = context.getString(R.string.act_started);

                VActionManager.Odometer = context.getString(R.string.lw_odometer);

                VMediaManger.AppMediaDir = context.getExternalFilesDir(null);
                VMediaManger.deleteMediaFiles();

                // The wake lock is held from here until endApp releases it.
                PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerMgr != null) {
                    appWakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ZalleVio");
                    if (appWakeLock != null) {
                        appWakeLock.acquire();
                    }
                }

                // Created once per process and reused on later starts, with its locale fixed to
                // US.
                if (geocode == null) {
                    geocode = new Geocoder(context, Locale.US);
                }

                // Set up before StartInfoManager, whose first tick runs at once and may reach
                // SplashActivity.
                VGeoFence.BeginGeoFence(context);
                SplashActivity.Init(context);

                StartInfoManager();

                // Assigned last, so it stays false when an earlier step throws or the start is
                // aborted. It is true only when the companion package was found and the M4Flag
                // check passes.
                isOffline = isCheetahOfflineInstalled && M4Flag.isCardinalHealth();
            } else {
                activityOK = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            activityOK = false;
        }
        return activityOK;
    }

    /**
     * Saves ABORT so future beginApp calls fail, and sets toEndApplication so the next endApp call
     * shuts down.
     */
    public static synchronized void Abort() {
        M4Profile.setData("NS", "ABORT", true);
        toEndApplication = true;
    }

    /**
     * Stops sending first, then clears view and message state, the database, splash state, the
     * timer and geofencing. The wake lock is released just before the process is killed, so
     * nothing after killProcess runs.
     */
    public static synchronized void endApp() {
        if (toEndApplication) {
            MobilSend.Finish();
            VStop.Unset();
            VItem.Unset();
            VMessage.Unset();
            DbManager.close();
            SplashActivity.Clear();
            StopInfoManager();
            VGeoFence.EndGeoFence();

            if (appWakeLock != null) {
                appWakeLock.release();
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static synchronized void setServerError() {
        ServerError = true;
    }

    public static synchronized boolean isServerError() {
        return ServerError;
    }

    public static synchronized void clearServerError() {
        ServerError = false;
    }

    public static synchronized boolean isOffline(){
        return isOffline;
    }

    private static synchronized void StartInfoManager() {
        try {
            // The first run is scheduled for now and repeats every 60000 ms, one minute.
            if (mgrInfo == null) {
                mgrInfo = new Timer();
                mgrInfoTask = new ManageInfoTask();
                mgrInfo.schedule(mgrInfoTask, new Date(), 60000);
            }
        } catch (Exception ex) {
        }
    }

    private static synchronized void StopInfoManager() {
        try {
            // Cancels the task and then the timer; exceptions are swallowed so the rest of endApp
            // still runs.
            if (mgrInfo != null) {
                if (mgrInfoTask != null) {
                    mgrInfoTask.cancel();
                }
                mgrInfo.cancel();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs once a minute on the Timer's background thread; count numbers the ticks so some work
     * runs only on every fifth.
     */
    public static class ManageInfoTask extends TimerTask {
        private int count = 0;

        public ManageInfoTask() {
        }

        @Override
        public void run() {
            // Exceptions are swallowed because one escaping a TimerTask would end the Timer thread
            // and stop all later ticks.
            try {
                boolean checkThread = true;
                // checkThread stays true when the send thread is not alive. When it is alive,
                // checkThread is true only if CSS_SendThread is null or reports an outbox
                // exception.
                if (MobilSend.ThreadAlive()) {
                    CssSendPktThread sentThread = MobilSend.CSS_SendThread;
                    checkThread = sentThread != null && sentThread.OutboxThreadHasException();
                }

                if (checkThread) {
                    // Posted with a 10 ms delay to mgrInfoHandler, so the dialog is built on that
                    // handler's thread, not the timer thread.
                    mgrInfoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // With no current activity, ThreadError stays false and the check
                                // repeats on the next tick.
                                if (!ThreadError && VStop.curActivity != null) {
                                    ThreadError = true;
                                    new AlertDialog.Builder(VStop.curActivity)
                                            .setTitle(VStop.curActivity.getString(R.string.login_err_thread_title))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setCancelable(false)
                                            .setMessage(VStop.curActivity.getString(R.string.login_err_thread_msg))
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    try {
                                                        // toEndApplication is set before logout so that
                                                        // endApp can shut down. MainActivity exits itself,
                                                        // and any other activity restarts MainActivity with
                                                        // CLEAR_TOP and finishes. With no activity, endApp
                                                        // is called directly.
                                                        toEndApplication = true;
                                                        MobilSend.Logout(M4Profile.getData("BM"));

                                                        Activity actClose = VStop.curActivity;
                                                        if (actClose != null && actClose instanceof MainActivity) {
                                                            ((MainActivity) actClose).forceExit();
                                                        } else if (actClose != null) {
                                                            actClose.startActivity(new Intent(actClose, MainActivity.class)
                                                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                            actClose.finish();
                                                        } else {
                                                            endApp();
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception ex2) {
                            }
                        }
                    }, 10);
                }
                else {
                   MobilSend.CheckThreadStatus();
                   // count starts at 0, so ThreadStatus runs on the first tick, then on ticks 5,
                   // 10 and so on, about every five minutes.
                   if ((count % 5) == 0)
                      MobilSend.ThreadStatus();
                   MobilSend.ServerState(LocalHost, LocalPort);

                   // Posted like the dialog, so SplashActivity.HandlePacketQueued runs on the
                   // handler's thread, possibly with a null activity.
                   Handler_PacketQueued.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               Activity actQueued = VStop.curActivity;
                               boolean isLongDelay = false;
                               int pktCount = 0;
                               CssSendPktThread thSent = MobilSend.CSS_SendThread;
                               if (thSent != null) {
                                   isLongDelay = thSent.isSentPktLongDelay();
                               }
                               CssPktOutbox curOutbox = MobilSend.CSS_Outbox;
                               if (curOutbox != null) {
                                   pktCount = curOutbox.GetPacketCount();
                               }
                               // Reports when the outbox is empty, or holds three or more packets
                               // while sending is long delayed; two packets, or five without a
                               // long delay, report nothing.
                               if (pktCount == 0 || (pktCount >= 3 && isLongDelay)) {
                                   SplashActivity.HandlePacketQueued(actQueued, pktCount);
                               }
                           } catch (Exception ex2) {
                           }
                       }
                   }, 10);
                }

                // Incremented on both branches, so the modulo test above counts every tick,
                // including thread-error ticks.
                ++count;
            } catch (Exception ex) {
            }
        }
    }
}
