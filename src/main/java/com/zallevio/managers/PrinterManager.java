/*
 * A singleton that prints through the first suitable paired Bluetooth device it finds. `print`
 * clears the previous address and error, and `isOKToPrint` scans the bonded devices for an
 * imaging-class device whose full class equals `Bluetooth_Printer`. On a match, `doPrint` hands
 * the address, footer and signature to `MobilePrinting` on a new thread. A positive `printerError`
 * is instead spoken and shown in an alert.
 */
package com.zallevio.managers;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;
import com.senecore.MobilePrinting.MobilePrinting;

import java.util.Set;

public class PrinterManager {

	/**
	 * Compared with the full value from `getDeviceClass()`, not with the major class alone.
	 */
	private static final int Bluetooth_Printer = 0x0680; // 1664
	private static final int MSG_NOBLUETOOTH = R.string.print_msg_nopair;
	private static final int MSG_NOPRINTER = R.string.print_msg_noprinter;
	
	private static PrinterManager printing;
	private String printerAddr;
	private int printerError;
	
	public static synchronized PrinterManager get(){
		if(printing == null){
			printing = new PrinterManager();
		}
		return printing;
	}
	
	public synchronized void print(Context ctx, final String footer, final String signature){
		// -1 means no error. Only a positive string resource id, set in `isOKToPrint`, triggers
		// the spoken alert.
		printerError = -1;
		printerAddr = null;
		
		if(isOKToPrint()){
			doPrint(footer, signature);
		}
		if(printerError > 0){
			VSpeech.ringspeak(ctx, ctx.getString(printerError));
			new AlertDialog.Builder(ctx).setTitle(printerError).
						setIcon(android.R.drawable.ic_dialog_alert).
						setMessage(printerError).
						setPositiveButton(R.string.btn_ok, null).show();
		}
	}
	
	private synchronized boolean isOKToPrint(){
		int majorClass;
		String btaddr;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, `printerError` stays -1, so nothing prints and no alert appears.
		if(btAdapter != null){
			if(btAdapter.isEnabled()){
				Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
				if(devices.size() > 0){
					// Every bonded device is checked, and the last match overwrites `printerAddr`.
					for(BluetoothDevice btDevice : devices){
						btaddr = btDevice.getAddress();
						BluetoothClass devType = btDevice.getBluetoothClass();
						majorClass = devType.getMajorDeviceClass();
						int subtype = devType.getDeviceClass();
						if(majorClass == BluetoothClass.Device.Major.IMAGING){
							if(subtype == Bluetooth_Printer){
								// found it!
								printerAddr = btaddr;
							}
						}
					}
				}
				// Bluetooth is on, but no bonded device matched.
				if(printerAddr == null){
					printerError = MSG_NOPRINTER;
				}
			} else {
				printerError = MSG_NOBLUETOOTH;
			}
		}
		return printerAddr != null;
	}
	
	private synchronized void doPrint(final String footer, final String signature) {
		if(printerAddr != null){
			// The address is copied to a final local so the thread keeps it even if a later
			// `print` clears the field.
			final String addr = printerAddr;
			try {
				new Thread(){
					@Override
					public void run(){
						MobilePrinting mp = new MobilePrinting();
						mp.print(addr, footer, signature);
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
