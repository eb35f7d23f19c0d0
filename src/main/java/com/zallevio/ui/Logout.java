/*
 * Collects an ending mileage, sends the logout on a background thread while a progress dialog
 * shows, and reports the option to the caller's handler in arg1. The mileage prompt is skipped
 * when the login mileage label is empty; otherwise the Mileage dialog replies through
 * mileageCallback and only arg1 1 continues. Both handlers are field initializers that run before
 * the constructor body, so they exist when passed on and are bound to the thread that built this
 * object.
 */
package com.zallevio.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;

public class Logout
{
	private ProgressDialog busyBarLogout;
	private Thread bgProcessLogout;
	private Handler logoutCallback;
	private int option;
	private String mileage;

	public Logout(Context context, Handler handler)
	{
		logoutCallback = handler;

		boolean showMileage;
		String labelMileage = VLabel.getLabel("login", "mileage");
		// A missing label counts as shown; only an empty label hides the prompt.
		if ((labelMileage == null) || (labelMileage.length() > 0))
			showMileage = true;
		else
			showMileage = false;

		if (showMileage)
			new Mileage(context, mileageCallback);
		else
		{
			option = 1;
			mileage = "0";
			// Uses the stored mileage only for LW routes.
			if (M4Flag.isLW())
				mileage = LWDefs.get().getMileage();
			doLogout();
		}
	}

	private void doLogout()
	{
		busyBarLogout = new ProgressDialog(VStop.curActivity);
		busyBarLogout.setMessage(VStop.curActivity.getString(R.string.logout_inprogress));
		busyBarLogout.setIndeterminate(true);
		busyBarLogout.setCancelable(true);
		busyBarLogout.show();

		bgProcessLogout = new Thread(new Runnable()
		{
			public void run()
			{
				// A failure in the send is caught and ignored, and the finally block still reports
				// back so the progress dialog is dismissed.
				try
				{
					MobilSend.Logout(mileage);
				}
				catch (Throwable t)
				{
					t.getMessage();
				}
				finally
				{
					// Let him know we're done - so he can dismiss the dialog
					Message msg = handlerLogout.obtainMessage();
					msg.arg1 = option;
					handlerLogout.sendMessage(msg);
				}
			}
		});

		bgProcessLogout.start();

	}

	private Handler mileageCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			option = msg.arg1;
			mileage = (String) msg.obj;

			// Any other arg1 ends here without contacting the caller.
			if (msg.arg1 == 1)
				doLogout();
		}
	};

	private Handler handlerLogout = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			busyBarLogout.dismiss();
			busyBarLogout = null;
			bgProcessLogout = null;
			doneLogout(msg.arg1);
		}
	};

	private void doneLogout(int option)
	{
		Message msg = logoutCallback.obtainMessage();
		msg.arg1 = option;
		logoutCallback.sendMessage(msg);
	}
}
