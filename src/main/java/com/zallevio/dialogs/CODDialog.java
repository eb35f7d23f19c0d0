/*
 * Asks for one of three payment choices plus an amount, and reports them to the caller's Handler
 * as arg1 = choice index and obj = the raw amount text. The amount watcher and the choice listener
 * share selection, fCodAmount and btnPos. Together they keep OK enabled only when choice 2 is
 * picked or the parsed amount is above zero. OK is fetched after show() and disabled, then the
 * field is prefilled from the current stop's COD value, which runs the watcher once.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.ui.R;
import com.zallevio.view.VStop;

public class CODDialog {
	private int selection;
	private String codAmount;
	private float fCodAmount;
	private Button btnPos;
	private Handler callback;
	public CODDialog(Context ctx, Handler callback){
		this.callback = callback;
		
		final String[] items=new String[3];
		items[0] = ctx.getString(R.string.cod_check);
		items[1] = ctx.getString(R.string.cod_cash);
		items[2] = ctx.getString(R.string.cod_nocod);

		LayoutInflater factory = ((Activity) ctx).getLayoutInflater();
		View view = factory.inflate(R.layout.cod, null);
		
		final TextView txt = (TextView) view.findViewById(R.id.cod_amount);
		txt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				codAmount = s.toString();
				fCodAmount = 0f;
				// An empty or non-numeric entry leaves fCodAmount at 0, so "" or "abc" counts as
				// no amount, while "12.50" gives 12.5.
				try{if(codAmount != null) fCodAmount = Float.parseFloat(codAmount); }catch(Exception e){}
				boolean enb = selection == 2 || fCodAmount > 0;
				btnPos.setEnabled(enb);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
        AlertDialog dialog = new AlertDialog.Builder(ctx)
         	.setTitle(R.string.cod_title)
         	.setView(view)
         	.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

         		public void onClick(DialogInterface dialog, int which) {
         			selection = which;
         			// Choices 0 and 1 need a positive amount already typed; for example, picking
         			// choice 1 with an empty field keeps OK disabled.
         			if(selection < 2 && fCodAmount <= 0)
         				btnPos.setEnabled(false);
         			else{
         				// Clearing the field fires the watcher, which keeps OK enabled for choice 2;
         				// OK is then enabled explicitly.
         				if(selection== 2) txt.setText("");
         				btnPos.setEnabled(true);
         			}
         		}
         	})
         	.setPositiveButton(R.string.cod_btn_ok, new DialogInterface.OnClickListener() {

         		public void onClick(DialogInterface dialog, int which) {
         			Message msg = CODDialog.this.callback.obtainMessage();
         			msg.arg1 = selection;
         			msg.obj = codAmount;
         			CODDialog.this.callback.sendMessage(msg);
         		}
         	})
         	.show();


        // btnPos must be assigned before the setText below, because that call fires the watcher,
        // which uses btnPos; selection starts at 0, matching the preselected first item.
        btnPos = dialog.getButton(Dialog.BUTTON_POSITIVE);
        btnPos.setEnabled(false);
        txt.setText(VStop.curStop.stop.getCOD());
			
		return;
	}
}
