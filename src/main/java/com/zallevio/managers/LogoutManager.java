/*
 * Logs the driver out after settling the end mileage. The constructor either skips the prompt and
 * logs out at once, or opens `MileageDialog`, whose reply through `mileageCallback` starts the
 * logout only when arg1 is 1. `doLogout` shows a progress dialog and calls `MobilSend.Logout` on a
 * worker thread. The worker's `finally` posts to `handlerLogout`, which dismisses the dialog and
 * forwards `option` to the caller's handler.
 */
package com.zallevio.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.MileageDialog;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

public class LogoutManager {

	private int option;
	private Handler logoutCallback;
	/**
	 * Created without a looper, so this handler runs on the thread that built the manager. That is
	 * where the progress dialog is dismissed.
	 */
	private Handler handlerLogout = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			busyBarLogout.dismiss();
			busyBarLogout = null;
			bgProcessLogout = null;
			doneLogout(msg.arg1);
		}
	};
	private Handler mileageCallback =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// `option` is stored for any reply, but only 1 proceeds. Any other value ends the flow
			// with no logout and no callback.
			option = msg.arg1;
			mileage =(String)msg.obj;
			 if(msg.arg1 == 1)
			 {    
				 doLogout();
			 }
		}
	};
	private String mileage;
	private Thread bgProcessLogout;
	/**
	 * Static, so it is shared by every instance. Once true, later logouts skip the mileage prompt.
	 */
	private static boolean gotEndMileage = false;
	private ProgressDialog busyBarLogout;
	
	public LogoutManager(Context ctx, Handler hCallback){
		logoutCallback = hCallback;
		String endmil = VLabel.getLabel("login", "mileage");
		// The prompt is skipped when the mileage label exists but is empty, or when end mileage
		// was already recorded. A null label still shows the dialog unless the flag is set.
		if((endmil != null && endmil.length() <= 0) || gotEndMileage){
			option = 1;
			mileage = "0";
			if(gotEndMileage)
			{
				// The value grows in priority: "0" is the default, then the `"BM"` profile value,
				// then the `LWDefs` value when the LW flag is set.
				mileage = M4Profile.getData("BM");
			}
			if(M4Flag.isLW())
			{
				mileage = LWDefs.get().getMileage();
			}
			doLogout();
		} else
		// complete the mileage, then send the logout information
		new MileageDialog(ctx, mileageCallback);
	}
	
	private void doLogout(){
		// Uses `VStop.curActivity` rather than the constructor's context.
		busyBarLogout = new ProgressDialog(VStop.curActivity);
		busyBarLogout.setMessage(VStop.curActivity.getString(R.string.logout_inprogress));
		busyBarLogout.setIndeterminate(true);
		busyBarLogout.setCancelable(true);
		busyBarLogout.show();
		
		bgProcessLogout = new Thread(new Runnable() {
			public void run() {
				try{
					MobilSend.Logout(mileage);
				}
				catch(Throwable e){
				}
				finally{
					// Posting from `finally` guarantees the dialog is dismissed and the caller is
					// told, even when the send throws.
					Message msg = handlerLogout.obtainMessage();
					msg.arg1 = option;
					handlerLogout.sendMessage(msg);
				}
			}
		});
		bgProcessLogout.start();
	}
	
	private void doneLogout(int option){
		Message msg = logoutCallback.obtainMessage();
		msg.arg1 = option;
		logoutCallback.sendMessage(msg);
	}

	public static boolean isGotEndMileage(){
		return gotEndMileage;
	}

	public static void setGotEndMileage(boolean endMileage){
		gotEndMileage = endMileage;
	}

	
}
