/*
 * Gathers static UI helpers: a check for a paired Bluetooth peripheral, EditText input filters
 * that reject a single typed character outside an allowed set, a VIN check-digit validator, and
 * task-inspection helpers that bring the app forward or return to MainActivity. The VIN helpers
 * form a chain: isValidVIN() trims and upper-cases the text, getVINCheckDigit() weights each
 * character's value from getVINValue(), and the result is compared with the ninth character. The
 * activity helpers read the running tasks and VStop.curActivity to decide what to launch.
 */
package com.zallevio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;

import com.zallevio.activities.ActionList;
import com.zallevio.activities.ItemDetail;
import com.zallevio.activities.ItemEdit;
import com.zallevio.activities.MainActivity;
import com.zallevio.activities.RouteList;
import com.zallevio.activities.StopDetail;
import com.zallevio.view.VStop;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UIUtility {
	
	public synchronized static boolean hasScanner(){
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()){
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			if(pairedDevices.size()>0){
				Iterator<BluetoothDevice> iter = pairedDevices.iterator();
				while (iter.hasNext()){
					BluetoothDevice device = iter.next();
					// The first bonded device whose major class is PERIPHERAL counts as a scanner;
					// nothing else about the device is checked.
					if (device.getBluetoothClass().getMajorDeviceClass()==BluetoothClass.Device.Major.PERIPHERAL){
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	public final static InputFilter LetterDigitSpace = new InputFilter()
	{
	    // Returning null keeps the input and "" drops it. Only a one-character source starting at
	    // index 0 is inspected, so longer sources such as pastes pass through unchanged.
	    public synchronized CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        String ret = null;

	        if (start == 0 && end == 1) {
	            char ch = source.charAt(start);
	            if (!Character.isLetterOrDigit(ch) && !Character.isSpace(ch))
	                ret = "";
	        }
	        return ret;
	    }
	};
	
	public final static InputFilter NoCaret = new InputFilter() {
		public synchronized CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        String ret = null;

	        if (source != null && source.length() > 0) {
	            // Only the first character of the source is tested, so a caret later in a
	            // multi-character insertion is kept.
	            if (start == 0 && source.charAt(start) == '^') {
	            	ret = "";
	            }
	        }
	        return ret;
	    }
	};
	
	/**
	 * SysAlphaNumeric allows letters, digits and these symbols; EditAlphaNumeric additionally
	 * allows the editSymbol set.
	 */
	private final static String systemSymbol = ",. -_?";
	private final static String editSymbol = "~!@#$%&*()+[]{}'<>:/";
	public final static InputFilter SysAlphaNumeric = new InputFilter() {
		public synchronized CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        String ret = null;

	        if (start == 0 && end == 1) {
	            char ch = source.charAt(start);
	            String str = String.valueOf(ch);
	            if (!Character.isLetterOrDigit(ch) && systemSymbol.indexOf(str) < 0)
	                ret = "";
	        }
	        return ret;
	    }
	};
	
	public final static InputFilter EditAlphaNumeric = new InputFilter() {
		public synchronized CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        String ret = null;

	        if (start == 0 && end == 1) {
	            char ch = source.charAt(start);
	            String str = String.valueOf(ch);
	            if (!Character.isLetterOrDigit(ch) && systemSymbol.indexOf(str) < 0 && editSymbol.indexOf(str) < 0)
	                ret = "";
	        }
	        return ret;
	    }
	};
	
	public final static InputFilter Numeric1To9 = new InputFilter() {
		public synchronized CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        String ret = null;

	        if (start == 0 && end == 1) {
	            char ch = source.charAt(start);
	            // Zero is rejected as well as non-digits, so a single typed character must be 1 to
	            // 9.
	            if (!Character.isDigit(ch) || ch == '0')
	                ret = "";
	        }
	        return ret;
	    }
	};
	
	
	public static int VINLENGTH = 17;
	/**
	 * A character's value is its index modulo 10. For example, 'A' at index 11 gives 1 and 'S' at
	 * index 32 gives 2; the '.' fillers shift later letters onto their values.
	 */
	private static String VINVIN = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
	private static String VINMAP = "0123456789X";
	/**
	 * Each weight character is looked up in VINMAP, so digits weigh their own value and 'X' weighs
	 * 10.
	 */
	private static String VINWEIGHT = "8765432X098765432";
	/**
	 * Length is checked on the trimmed text, and the check digit is computed on the same trimmed
	 * text. The check digit sits at index 8, whose weight is 0, so it does not count toward its
	 * own sum.
	 */
	public synchronized static boolean isValidVIN(String vin){
		boolean ret = false;
		if ((vin!=null)&&(vin.trim().length()==VINLENGTH)){
			String newVin = vin.trim().toUpperCase();
			char chkdig = getVINCheckDigit(newVin);
			// '\0' marks a character outside the table, so such a VIN is rejected without
			// comparing digits.
			if(chkdig!='\0' && chkdig==newVin.charAt(8)){
				ret = true;
			}
		}
		return ret;
	}
	
	private synchronized static int getVINValue(char c){
		// Characters missing from VINVIN, such as 'I', 'O' or 'Q', give indexOf -1, and -1 % 10
		// stays -1, which getVINCheckDigit() treats as invalid.
		return VINVIN.indexOf(c)%10;
	}
	

	private synchronized static char getVINCheckDigit(String vin){
		int sum = 0;
		for (int i=0; i<VINLENGTH; i++){
			int value = getVINValue(vin.charAt(i));
			if (value < 0)
				return '\0';
			char wc = VINWEIGHT.charAt(i);
			int weight = VINMAP.indexOf(wc);
			value *= weight;
			sum += value;
		}
		// The sum modulo 11 indexes VINMAP, so a remainder of 10 yields 'X'; for example, a sum of
		// 351 gives 351 % 11 = 10 and check digit 'X'.
		return VINMAP.charAt(sum%11);
	}
	
	public static void bringAppToForeground(Context context){
		// Check if application is in background.
		if(isAppIsInBackground(context.getApplicationContext())){
			// Bring application to the foreground.
			PackageManager pm = context.getPackageManager();
			Intent i = pm.getLaunchIntentForPackage("com.zallevio.ui");
			if(i!=null){
				i.setPackage(null);
				// NEW_TASK is required when the context is not an Activity; SINGLE_TOP reuses the
				// launch activity if it is already at the top.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
		}
		
	}
	public static boolean isAppIsInBackground(Context context) {
	    boolean isInBackground = true;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // From Lollipop on, the app counts as foreground when any process with foreground
	    // importance lists this package. Earlier releases check the top activity of the most
	    // recent task instead.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
	        for(RunningAppProcessInfo processInfo : runningProcesses){
	            if(processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
	                for(String activeProcess : processInfo.pkgList){
	                    if(activeProcess.equals(context.getPackageName())){
	                        isInBackground = false;
	                    }
	                }
	            }
	        }
	    } else {
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        ComponentName componentInfo = taskInfo.get(0).topActivity;
	        if(componentInfo.getPackageName().equals(context.getPackageName())){
	            isInBackground = false;
	        }
	    }

	    return isInBackground;
	}
	public static void goToMainActivity(Context context){
		String className = "";
		boolean showMainActivity = true;
		try{
			ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);
			String shortClsName = ((Activity)context).getClass().getSimpleName();
			boolean isNavigateMode = false;
			// When called from a class whose name contains "Forms", MainActivity is withheld if
			// the current VStop activity is one of the navigation screens listed here.
			if(shortClsName.contains("Forms")){
				if(VStop.curActivity != null){
					isNavigateMode = VStop.curActivity instanceof ActionList || VStop.curActivity instanceof RouteList 
							|| VStop.curActivity instanceof StopDetail || VStop.curActivity instanceof ItemDetail 
							|| VStop.curActivity instanceof ItemEdit;
				}
				showMainActivity = !isNavigateMode;
			}
			for (ActivityManager.RunningTaskInfo task: taskList) {
				// className ends as the base activity of the last listed task whose top activity
				// name contains the caller's class name. If nothing matches or an exception
				// occurs, it stays empty and nothing is launched.
				if (task.topActivity.getShortClassName().contains(shortClsName)){
					className = task.baseActivity.getShortClassName();
				}
			}
		}catch(Exception e){
		}
		try {
			// The relaunch happens only on API level R or later, on devices whose manufacturer or
			// model matches these strings. CLEAR_TOP returns to an existing MainActivity by
			// removing the activities above it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R &&
					(android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") || android.os.Build.MODEL.contains("SM") ||
							android.os.Build.MANUFACTURER.equalsIgnoreCase("panasonic") || android.os.Build.MODEL.contains("FZ"))) {
				if(className.contains("MainActivity") && showMainActivity){
					Intent intent = new Intent(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			}
		}catch (Exception e){
		}
	}
}
