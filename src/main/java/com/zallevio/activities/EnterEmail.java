/*
 * Shows a dialog asking for an email address and passes the trimmed entry to the caller's Handler
 * once it passes a simple check. The constructor builds and shows the dialog straight away. The OK
 * listener reads the field and calls isValid, then either calls done or shows an error alert.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallevio.ui.R;

public class EnterEmail {
  public Activity ctx;
  private Handler callback;
  public TextView mEdit1;
  public String keyinData;

  public EnterEmail(Activity ctx, Handler handler) {
    super();
    this.ctx=ctx;
	this.callback=handler;
    LayoutInflater adbInflater = ctx.getLayoutInflater();
    AlertDialog.Builder builder;
    // layout.xml inflate
    View layoutKeyIn =
    adbInflater.inflate(R.layout.keyin_2edit,null);
    TextView lDisplay1, lDisplay2;
    // Label 1
    lDisplay1 = (TextView)layoutKeyIn.findViewById(R.id.ledit1);
    lDisplay1.setText(ctx.getString(R.string.stop_email));
// EditText Display1
    mEdit1 = 
    (TextView) layoutKeyIn.findViewById(R.id.edit1);
    mEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
// Label 2 and EditText Display2 are hidden
    lDisplay2 = (TextView)layoutKeyIn.findViewById(R.id.ledit2);
    TextView EditTextDisplay2 =
    (TextView)layoutKeyIn.findViewById(R.id.edit2);
    // The shared layout has two labelled fields, and only the first is used here.
    lDisplay2.setVisibility(View.GONE);
    EditTextDisplay2.setVisibility(View.GONE);
    builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.act_email)
    .setView(layoutKeyIn).setPositiveButton(R.string.btn_ok,
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
       keyinData = mEdit1.getText().toString();
       if (isValid(keyinData)) {
    	   done();
       } else {
	    	// A positive button dismisses its AlertDialog, so the entry dialog is already closed
	    	// and the user sees only this error.
	    	new AlertDialog.Builder(EnterEmail.this.ctx)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.error)
	    	.setMessage(R.string.stop_invalid_email_msg)
	    	.setPositiveButton(R.string.btn_ok, null)
	    	.show();
       }
      }
    }).show();
  }

  private synchronized boolean isValid(String data) {
      return (data!=null) && (data.trim().length()>5) && data.contains(".") && data.contains("@");
  }

  private  synchronized void done() {
	  Message m=callback.obtainMessage();
	  m.obj=keyinData.trim();
	  // dispatchMessage runs the handler's handling in the calling thread immediately instead of
	  // queueing the message.
	  callback.dispatchMessage(m);
  }
 
}
