/*
 * Finds a paired Bluetooth printer and sends two lines of text to it on a background thread
 * through MobilePrinting. If no printer is found, it speaks the error and shows it in an alert.
 * print() resets the shared printerAddr and printerError fields, then isOKToPrint() fills them in,
 * and only after that do doPrint() and the error check read them, so that order of calls must be
 * kept. One instance is shared through get().
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zallevio.R;
import com.senecore.MobilePrinting.MobilePrinting;

import java.util.Set;

/*
 *  View class for printer management
 */

public class VPrinter {
	/**
	 * Packed device class value that getDeviceClass() must equal, on a device whose major class is
	 * IMAGING, for that device to count as the printer.
	 */
	private static final int Bluetooth_Printer = 0x680;
	private static final int MSG_NOBLUETOOTH = R.string.print_msg_nopair;
	private static final int MSG_NOPRINTER = R.string.print_msg_noprinter;
    /**
     * Created on the first call to get() and reused after that.
     */
    private static VPrinter printing;
	
	public static VPrinter get() {
		if (printing == null) {
			printing = new VPrinter();
		}
		return printing;
	}

	/* variables */
	private String printerAddr;
	/**
	 * String resource ID of the error from the last check, or -1 for none; resource IDs are
	 * positive, which is why print() tests for > 0.
	 */
	private int printerError;
	
	public void print(Context ctx, final String line1, final String line2) {
		// Reset on every call so that an address or error from an earlier print cannot leak into
		// this one.
		printerAddr = null;
		printerError = -1;
		if (isOKToPrint()) {
			doPrint(line1, line2);
		}
		// When the device has no Bluetooth adapter, isOKToPrint() leaves this at -1, so no alert
		// appears and nothing is printed.
		if ( printerError > 0 ) {
			// The same resource ID is spoken first, then used as both the dialog title and the
			// dialog message.
			VSpeech.ringspeak(ctx, ctx.getString(printerError));
    		new AlertDialog.Builder(ctx)
                .setTitle(printerError)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(printerError)
                .setPositiveButton(R.string.btn_ok, null) 
                .show();			
		}
	}

	/**
	 * Returns true only when the adapter exists, is enabled and a bonded device matches both class
	 * tests; if several devices match, the last one iterated wins.
	 */
	private boolean isOKToPrint() {
		boolean test = false;
	      BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	      if (mBluetoothAdapter != null) {
	        if (mBluetoothAdapter.isEnabled()) {
	          Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	          if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {              
	            	String addr = device.getAddress();
	            	device.getName();
	            	BluetoothClass btclass = device.getBluetoothClass();
		            int major = btclass.getMajorDeviceClass();
		            int packed = btclass.getDeviceClass();
	            	if (major == BluetoothClass.Device.Major.IMAGING) {
		            	if (packed == Bluetooth_Printer) {
		            		printerAddr = addr;		            		
		            	}
	                }
	            }
	          }

	          if (printerAddr == null) {
	        	  // cannot find the Bluetooth printer
	        	  printerError = MSG_NOPRINTER;
	          } else {      	
	        	  // printer found
        		  test = true;
	          }  
	        } else {
	        	// Bluetooth not enabled
	        	printerError = MSG_NOBLUETOOTH;
	        }
	      } 
	    return test;
	}
    
   private void doPrint(final String line1, final String line2) {
	   if (printerAddr != null) {
		   try {
			   // Copied to a final local so the worker thread captures this address, since the
			   // next print() call sets printerAddr back to null.
			   final String addr = printerAddr;
			   Thread printJob = new Thread() {
				 public void run() { 
					MobilePrinting mp = new MobilePrinting();
					mp.print(addr, line1, line2);
				 }
			   };
			   // The surrounding try only catches failures in creating or starting the thread; an
			   // exception thrown inside run() happens on the worker thread and is not caught
			   // here.
			   printJob.start();
		   }
		   catch (Exception e) {
			 e.printStackTrace();
		   }
	   }
   }
}
