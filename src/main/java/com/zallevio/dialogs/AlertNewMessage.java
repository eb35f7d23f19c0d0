/*
 * Shows a non-cancelable info dialog for a newly received message. It fills three text views from
 * fields of the message's record and clears a fourth, starts a ringtone, and speaks the
 * announcement when RouteList.inDirection is set. Pressing OK stops the ring, opens the message
 * and sends an acknowledgement through MobilSend keyed by the record's field 1. If the current
 * activity is ReadMessages, it also refreshes that activity's display. All work happens in the
 * constructor, and the instance keeps only the context, the message and the ringtone for the
 * button handler.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallevio.activities.ReadMessages;
import com.zallevio.activities.RouteList;
import com.zallevio.comm.MobilSend;
import com.zallevio.ui.R;
import com.zallevio.utils.RingTone;
import com.zallevio.utils.VMessage;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

public class AlertNewMessage {

	private Context ctx;
	private VMessage _vmsg;
	private RingTone _ring;
	
	public AlertNewMessage(Context ctx, VMessage vmsg){
		this.ctx = ctx;
		this._vmsg = vmsg;

        LayoutInflater factory = ((Activity) ctx).getLayoutInflater();
        final View view = factory.inflate(R.layout.newmessage, null);
        TextView tv = (TextView) view.findViewById(R.id.TextView07);
        tv.setText(vmsg.message.getStringData(3));
        tv = (TextView) view.findViewById(R.id.TextView11);
        tv.setText("");
        tv = (TextView) view.findViewById(R.id.TextView08);
        tv.setText(vmsg.message.getStringData(4));
        tv = (TextView) view.findViewById(R.id.textView1);
        tv.setText(vmsg.message.getStringData(5));
        // Creating the RingTone and polling isPlaying share one try block, and any exception is
        // swallowed, so _ring may stay null; the OK handler checks for that.
        try{
        	_ring = new RingTone((Activity) this.ctx);
        	while(_ring.isPlaying());
        }catch(Exception e){
        }
        
        if(RouteList.inDirection)
        	VSpeech.speak(ctx, ctx.getString(R.string.msg_newmessage) + " " + vmsg.message.getStringData(5));

        new AlertDialog.Builder(ctx)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(false)
        .setTitle(R.string.msg_newmessage)
        .setView(view)
        .setPositiveButton(R.string.msg_btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(_ring != null) _ring.stop();
				if(_vmsg != null) _vmsg.open();
				MobilSend.ackNewMessage(_vmsg.message.getStringData(1));
				Activity ac = VStop.curActivity;
				if(ac instanceof ReadMessages)
					((ReadMessages) ac).displayMessage();
			}
		}).show();
	}
	
	
	
}
