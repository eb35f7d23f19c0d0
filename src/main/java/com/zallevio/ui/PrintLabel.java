/*
 * Finds a paired Bluetooth printer and stores its address so that isOKToPrint can report whether
 * printing is possible.
 */
package com.zallevio.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

import com.zallevio.interfaces.ItfPrintLabel;

public class PrintLabel implements ItfPrintLabel 
{
	/**
	 * Compared with getDeviceClass, which returns the full device class including the major bits;
	 * the major class is checked separately first.
	 */
	private static final int Bluetooth_Printer = 0x0680;
	protected String printerAddr;
	
	@Override
	public boolean isOKToPrint() 
	{
		// Null on devices without Bluetooth, in which case only an address left from an earlier
		// call can make the result true.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			if (mBluetoothAdapter.isEnabled())
			{
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				if (pairedDevices.size() > 0) 
				{
				    for (BluetoothDevice device : pairedDevices) 
				    {
				    	String addr = device.getAddress();
				    	String name = device.getName();
				    	
				    	BluetoothClass bClass = device.getBluetoothClass();
				    	int deviceClass = bClass.getDeviceClass();
				    	int MajorClass = bClass.getMajorDeviceClass();
				    	
				    	if (MajorClass == BluetoothClass.Device.Major.IMAGING)
				    	{
				    		if (deviceClass == Bluetooth_Printer)
				    		{
				    			// The first paired imaging device with the printer class wins.
				    			// This method sets printerAddr but never clears it.
				    			printerAddr = device.getAddress();
				    			break;
				    		}
				    	}
				    	
				    }
				}
			}
		}
		return (printerAddr != null);
	}

	@Override
	public void print() 
	{
		
	}

}
