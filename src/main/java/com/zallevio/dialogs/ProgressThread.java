package com.zallevio.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alk.sdk.AlkMsg;

//***************************************
// ProgressThread - Thread Implementation
//***************************************
public class ProgressThread extends Thread
{
    private Context context;
    public Handler mHandler;

    public ProgressThread(Context ctx, Handler h)
    {
        mHandler = h;
    }

    public void run()
    {
    	// Timeout set to 60 seconds
	for (int count = 60; count >= 0; count--)
	{
	    try
	    {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = count;
		msg.arg2 = 0;
		// if connected send message
		boolean connected = AlkMsg.Msg_IsConnected() > 0;
		if (connected)
		{
		    // use an arg2 to flag a connection
		    msg.arg2 = 1;
		}
		// send message
		mHandler.sendMessage(msg);
		// checking if connected
		if (connected)
		{
		    // kill thread.
		    return;
		}
		try
		{
		    // wait here 1000 ms
		    Thread.sleep(1000);
		}
		catch (InterruptedException err)
		{
		    return;
		}
	    }
	    catch (Exception err)
	    {
		return;
	    }
        }
    }
}
