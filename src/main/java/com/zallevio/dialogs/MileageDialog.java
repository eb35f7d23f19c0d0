/*
 * Collects odometer readings through two dialog flows that share the reading stored under profile
 * key "BM" and the static preMileage. Building an instance with a context and handler shows an
 * entry dialog. It accepts a reading not below the stored one, or a lower reading typed twice in a
 * row, and reports it as a string in msg.obj with arg1 1, or arg1 0 on Cancel. Calling pop on an
 * instance instead shows a non-cancelable prompt that accepts only a reading above the stored one,
 * then saves it and reports it in arg1. Either flow shows an error alert and asks again when input
 * fails.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

public class MileageDialog {
	private Context ctx;
	private Handler callback;

	/**
	 * In the constructor flow, -1 means no lower reading is waiting for a repeat, and any other
	 * value is the lower reading waiting to be retyped. pop() and setMileage set it to the stored
	 * reading, and isValid compares against that.
	 */
	public static int preMileage = -1;
	private String mileage;

	/**
	 * Besides persisting under "BM", this moves preMileage to the new reading, so a later isValid
	 * check compares against it.
	 */
	public synchronized static void setMileage(int amount) {
		M4Profile.setData("BM", String.valueOf(amount), true);
		preMileage = amount;
	}

	/**
	 * Returns 0 when "BM" is missing or not an integer, because the parse failure is swallowed.
	 */
	public synchronized static int getMileage() {
		int mileage = 0;
		try {
			mileage = Integer.parseInt(M4Profile.getData("BM"));
		} catch (Exception e) {
		}
		return mileage;
	}

	private EditText eText;
	/**
	 * Static so the error alerts can reopen the dialog with the same cancel setting; the
	 * two-argument constructor resets it to false.
	 */
	public static boolean disableCancelButton;

	/**
	 * Used for the pop flow, which sets ctx and callback itself.
	 */
	public MileageDialog() {
	}

	public MileageDialog(Context ctx, Handler callback) {
		disableCancelButton = false;
		this.callback = callback;
		this.ctx = ctx;
		createPanel();
	}

	/**
	 * @param disableCancelButton When true the dialog is shown without a cancel button.
	 */
	public MileageDialog(Context ctx, Handler callback, Boolean disableCancelButton) {
		MileageDialog.disableCancelButton = disableCancelButton;
		this.callback = callback;
		this.ctx = ctx;
		createPanel();
	}

	private synchronized void createPanel() {
		LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
		View layout = inflater.inflate(R.layout.mileage, null);
		eText = (EditText) layout.findViewById(R.id.mileage_edit1);
		// Caps the field at six characters only while this flag is set.
		if (M4Flag.isFlash()) {
	        InputFilter[] fArray = new InputFilter[] { new InputFilter.LengthFilter(6) };
	        eText.setFilters(fArray);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle(R.string.mileage_title)
				.setView(layout)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						boolean isGood = false;
						mileage = eText.getText().toString();

						if (mileage != null && mileage.length() > 0) {
							int newMileage = 0;
							int oldMileage = 0;
							// Unparseable text becomes -1, which is below any non-negative stored
							// reading and so goes through the repeat check.
							try {
								newMileage = Integer.parseInt(mileage);
							} catch (Exception ignored) {
								newMileage = -1;
							}
							// If "BM" is missing or unparseable, oldMileage stays 0, so any
							// non-negative entry passes.
							try {
								oldMileage = Integer.parseInt(M4Profile.getData("BM"));
							} catch (Exception ignored) {}
							// With 1200 stored, entering 1250 is accepted at once. Entering 1150
							// stores 1150 in preMileage and shows an error. Entering 1150 again is
							// then accepted, while 1100 would restart the check.
							if (newMileage >= oldMileage) {
								isGood = true;
								preMileage = -1;
							} else if (preMileage < 0 || preMileage != newMileage) {
								preMileage = newMileage;
								new AlertDialog.Builder(ctx)
										.setTitle(R.string.logout_error_title)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setMessage(R.string.mileage_err_title)
										.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												// Opens a fresh dialog rather than reshowing this
												// one, so the typed text is not carried over.
												if (disableCancelButton) {
													new MileageDialog(ctx, callback, true);
												} else {
													new MileageDialog(ctx, callback);
												}
											}
										})
										.show();
							} else if (newMileage == preMileage) {
								isGood = true;
								MileageDialog.this.mileage = String.valueOf(preMileage);
								preMileage = -1;
							}
						} else if (M4Flag.requireLoginLogoutOdometer()) {
							new AlertDialog.Builder(ctx)
									.setTitle(R.string.mileage_err_title)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(R.string.mileage_err_required)
									.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											if (disableCancelButton) {
												new MileageDialog(ctx, callback, true);
											} else {
												new MileageDialog(ctx, callback);
											}
										}
									})
									.show();
						} else {
							// Empty input is accepted when not required, and msg.obj is then the
							// empty string.
							isGood = true;
						}
						if (isGood) {
							Message msg = callback.obtainMessage();
							msg.arg1 = 1;
							// In the repeat case this string is rebuilt from preMileage, which is
							// already cleared for the next entry.
							msg.obj = MileageDialog.this.mileage;
							callback.sendMessage(msg);
						}
					}
				});
		// Without the button, the dialog can be closed without reporting only by leaving it
		// through other means.
		if (!disableCancelButton) {
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					Message msg = callback.obtainMessage();
					msg.arg1 = 0;
					callback.sendMessage(msg);
				}
			});
		}
		builder.show();
	}

            private Dialog popMileage;
            private String editMileage;
	    public synchronized void pop(Context context, Handler callback) {
        	ctx = context;
        	this.callback = callback;
        	editMileage = null;
        	// Loads the stored reading into the shared preMileage, which isValid uses as the lower
        	// bound.
        	preMileage = MileageDialog.getMileage();
        	VSpeech.ringspeak(ctx, ctx.getString(R.string.lw_odometer_msg));
        	popMileage();
            } 
        	    
	    /**
	     * With 1200 stored, 1200 is rejected and 1201 is accepted; 0, and anything that failed to
	     * parse, is always rejected.
	     */
	    private synchronized boolean isValid(int miles) {
	    	return (miles > 0 && miles > preMileage);
	    }
	    
	    /**
	     * Persists the reading, attaches it to the current stop as "Odometer" extra data, sends it
	     * with MobilSend.StopEDS2, and finally passes it to the handler in arg1.
	     */
	    private synchronized void save(int miles){
	    	MileageDialog.setMileage(miles);
	    	VStop.curStop.stop.putExtraData("Odometer", String.valueOf(miles));
	    	MobilSend.StopEDS2(VStop.curStop.stop, "Odometer", String.valueOf(miles));
				Message msg = callback.obtainMessage();
				msg.arg1 = miles;
				callback.sendMessage(msg);
	    }
	/**
	 * Speaks and shows the error, and its OK reshows the same prompt instance, so the typed text
	 * and editMileage are kept.
	 */
	private synchronized void popErrorMileage(int txtId) {
		VSpeech.ringspeak(ctx, ((Activity) ctx).getString(txtId));
		new AlertDialog.Builder(ctx)
		      .setTitle(txtId)
		      .setCancelable(false)
		      .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
				popMileage.show();
			     }
	            })
	              .show();
	}

	private synchronized void popMileage() {
		// create panel       	    
	    	LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
		View layout = inflater.inflate(R.layout.keyin_2edit, null);
		// configuration
		TextView txt = (TextView) layout.findViewById(R.id.ledit1);
		TextView eText = (TextView) layout.findViewById(R.id.edit1);
		txt.setVisibility(View.GONE);
		eText.setVisibility(View.GONE);
		txt = (TextView) layout.findViewById(R.id.ledit2);
		eText = (TextView) layout.findViewById(R.id.edit2);
		if (editMileage != null) eText.setText(editMileage);
		txt.setVisibility(View.GONE);
		eText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The OK handler reads editMileage rather than the view, so this listener keeps the two in
		// sync on every edit.
		eText.addTextChangedListener(new TextWatcher() {
			    @Override
			    public void afterTextChanged(Editable arg0) {
			    	editMileage = arg0.toString();
			    }
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		    
		popMileage = new AlertDialog.Builder(ctx)
        	.setTitle(R.string.lw_odometer)
        	.setMessage(R.string.lw_odometer_msg)
        	.setView(layout)
        	.setCancelable(false)
        	.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
           	public void onClick(DialogInterface dialog, int whichButton) {
           		// empty or non-numeric input is treated as invalid
           		int miles = 0;
           		try {
           			// A null editMileage, when nothing was typed, or a value beyond int range also
           			// fails to parse and leaves miles at 0.
           			miles = Integer.parseInt(editMileage);
           		} catch (NumberFormatException ignored) {}
        		if (!isValid(miles)) {
        			MileageDialog.this.popErrorMileage(R.string.lw_invalid_odometer);
        		} else {
        			MileageDialog.this.save(miles);
        		}
        	    }
      	   })
      	.show();   
	}

}
