package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;

/**
 * Shows a new incoming message and acknowledges it when OK is pressed. Field 1 of the message is
 * sent as the acknowledgement key.
 */
public class AlertNewMessage {
	private Context ctx = null;
	private RingTone _ring = null;
	private VMessage _vmsg;

    public AlertNewMessage(Context context, VMessage vmsg) {
    	ctx = context;
    	_vmsg = vmsg;
    	 
    	View headView =  ((Activity)ctx).getLayoutInflater().inflate(R.layout.newmessage, null);
    	
    	TextView mFrom = (TextView)headView.findViewById(R.id.TextView07);
    	TextView mDate = (TextView)headView.findViewById(R.id.TextView11);
    	TextView mTitle = (TextView)headView.findViewById(R.id.TextView08);
    	TextView mMsg = (TextView)headView.findViewById(R.id.textView1);
    	
    	// message fields: 3 = from, 4 = title, 5 = text
    	mFrom.setText(vmsg.message.getStringData(3));
    	mDate.setText("");
    	mTitle.setText(vmsg.message.getStringData(4));
    	mMsg.setText(vmsg.message.getStringData(5));
    	
    	_ring = new RingTone((Activity) ctx);  
        // Blocks the calling thread until the ringtone reports it has stopped, so speech and the
        // dialog come after it.
        while(_ring.isPlaying()) { /* wait until ring ends */ }

        if (RouteList.inDirection) { 
            String msg = ctx.getString(R.string.msg_newmessage) + " " + vmsg.message.getStringData(5);
            VSpeech.speak(ctx, msg);
        }
    	
        new AlertDialog.Builder(ctx)
           	.setIcon(android.R.drawable.ic_dialog_info)
        	.setCancelable(false)
        	.setTitle(R.string.msg_newmessage)
        	.setView(headView)
        	.setPositiveButton(R.string.msg_btn_ok, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			if (_ring != null) _ring.stop();
        			if (_vmsg != null) {
        				_vmsg.open();
        			}
                	MobilSend.ackNewMessage(_vmsg.message.getStringData(1));
                	// If the message list is in front, it is refreshed to include the opened
                	// message.
                	if (VStop.curActivity instanceof ReadMessages) {
                		ReadMessages readMsg = (ReadMessages)VStop.curActivity;
                		readMsg.displayMessage();
                	}
        		}
        	}).show();	
    }
}
