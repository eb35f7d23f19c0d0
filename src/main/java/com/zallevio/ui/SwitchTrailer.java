/*
 * Activity for adding, switching or swapping a trailer. The mode comes from the "trailerCmd"
 * extra, defaulting to add, and becomes switch when VHookDrop.okSwitchTrailer allows it. The mode
 * is kept in the static VHookDrop.TrailerCmd, which both initFieldValue and doTrailerAction read.
 * Pressing the button validates the inputs and collects an error label per problem into
 * errFieldLabels. Those errors are shown in a dialog; otherwise the matching VHookDrop action runs
 * and the activity finishes.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class SwitchTrailer extends Activity{

	private static final int HOOKTYPE_ADDTRAILER = 12;
	private static final int HOOKTYPE_SWITCHTRAILER = 13;
	private static final int HOOKTYPE_SWAPTRAILER = 37;
	private static final int STOPDATA_TRAILERID = 34;

	TextView lCurId;
	TextView mCurId;
	TextView mNewId;
	TextView mNewLength;
	TextView mOrigin;
	TextView mDestination;
	String sCurId;
	String sNewId; 
	String sNewLength; 
	String sOrigin; 
	String sDestination;
	Vector<String> errFieldLabels = new Vector<String>();
	
	VHookDrop hd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchtrailer);
		
		VStop.curActivity = this;
		// An add request is upgraded to switch when switching is allowed, so both the title and
		// the actions follow the upgraded mode.
		VHookDrop.TrailerCmd = getIntent().getIntExtra("trailerCmd", HOOKTYPE_ADDTRAILER);
		if (VHookDrop.TrailerCmd == HOOKTYPE_ADDTRAILER){
			if(VHookDrop.okSwitchTrailer() == true){
				VHookDrop.TrailerCmd = HOOKTYPE_SWITCHTRAILER;
			}
		}
			
		initView(VHookDrop.TrailerCmd);
	}
	private void initView(int trailercmd){
		lCurId = (TextView)findViewById(R.id.trailer_curid);
		mCurId = (TextView)findViewById(R.id.trailer_curid_value);
		mNewId = (TextView)findViewById(R.id.trailer_newid_value);
		mNewLength = (TextView)findViewById(R.id.trailer_newlen_value);
		mOrigin = (TextView)findViewById(R.id.trailer_origin_value);
		mDestination = (TextView)findViewById(R.id.trailer_destination_value);
		TextView mTitle = (TextView)findViewById(R.id.TextView02);
		
		Button btnCmd = (Button)findViewById(R.id.Button01);

		// An unknown mode leaves the layout's own title in place.
		if (trailercmd == HOOKTYPE_ADDTRAILER){
			mTitle.setText(getString(R.string.act_addtrailer));
		}else if (trailercmd == HOOKTYPE_SWITCHTRAILER){
			mTitle.setText(getString(R.string.act_switchtrailer));
		}else if (trailercmd == HOOKTYPE_SWAPTRAILER){
			mTitle.setText(getString(R.string.act_swaptrailer));
		}
		
		btnCmd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validateFieldValue()){
					doTrailerAction();
				}else{
					popInputError();
				}
			}
		});
		ImageView mHelp = (ImageView)findViewById(R.id.help);
		HelpDialog.showLogo(this,mHelp);
		
		initFieldValue(VHookDrop.TrailerCmd);
	}
	
	private void clearFieldValue(){
		sCurId = "";
		sNewId = "";
		sNewLength = "";
		sOrigin = "";
		sDestination = "";

		mNewId.setText(sNewId);
		mNewLength.setText(sNewLength);
		mOrigin.setText(sOrigin);
		mDestination.setText(sDestination);

	}
	/**
	 * Add uses a fresh VHookDrop and hides the current-id row. Switch uses the current hook-drop,
	 * leaving the current id empty if there is none. Swap reads the trailer id from the stop's
	 * data and looks up its hook-drop.
	 */
	private void initFieldValue(int trailercmd){
		clearFieldValue();
		
		if (VHookDrop.TrailerCmd == HOOKTYPE_ADDTRAILER){
			hd = new VHookDrop();
			lCurId.setVisibility(View.INVISIBLE);
			mCurId.setVisibility(View.GONE);
		}else if (VHookDrop.TrailerCmd == HOOKTYPE_SWITCHTRAILER){
			hd = VHookDrop.curHookDrop;
			if (hd != null){
				sCurId = hd.trailer;
				mCurId.setText(sCurId);
			}
		}else if (VHookDrop.TrailerCmd == HOOKTYPE_SWAPTRAILER){
			String trailer = VStop.curStop.stop.getStringData(STOPDATA_TRAILERID);
			hd = VHookDrop.get(trailer);
			sCurId = trailer;
			mCurId.setText(sCurId);
		}
	}
	
	/**
	 * The new id and the length are required. The new id must also differ from the current one:
	 * for example, a current "T1" and a new "T1" add the trailer_exist message formatted with
	 * "T1". Origin and destination are not checked.
	 */
	private boolean validateFieldValue(){
		boolean ret=true;
	
		errFieldLabels.clear();
		sNewId = mNewId.getText().toString();
		if (sNewId == null ||sNewId.length()==0){
			errFieldLabels.add(getString(R.string.trailer_newid));
		}else{
			if (sCurId!=null && sCurId.equals(sNewId) == true){
				errFieldLabels.add(String.format(getString(R.string.trailer_exist),sCurId));
			}
		}
		
		sNewLength= mNewLength.getText().toString();
		if (sNewLength == null ||sNewLength.length()==0){
			errFieldLabels.add(getString(R.string.trailer_newlen));
		}
		
		if (errFieldLabels.size() != 0){
			ret = false;
		}
		
		return(ret);
	}
	
	/**
	 * Switch and swap set RouteList.toSortRouteList, which add does not. Only switch checks hd for
	 * null before using it.
	 */
	private void doTrailerAction() {
		// prepare the parm
		String[] trailerData = getFieldValue();
		if (VHookDrop.TrailerCmd == HOOKTYPE_ADDTRAILER){
			hd.addTrailer(trailerData);
		}else if (VHookDrop.TrailerCmd == HOOKTYPE_SWITCHTRAILER){
			if (hd != null){
				hd.switchTrailer(trailerData);
			}
			RouteList.toSortRouteList = true;
		}else if (VHookDrop.TrailerCmd == HOOKTYPE_SWAPTRAILER){
			hd.swapTrailer(trailerData);
			RouteList.toSortRouteList = true;
		}
		finish();
	}
	
	/**
	 * Builds the array in the order id, length, origin, destination, which is the order the
	 * VHookDrop actions receive.
	 */
	private String[] getFieldValue(){
		sNewLength = mNewLength.getText().toString();
		sNewId = mNewId.getText().toString();
		sDestination = mDestination.getText().toString();
		sOrigin = mOrigin.getText().toString();
		
		String[] arrItemData = {sNewId, sNewLength,sOrigin,sDestination};
		return arrItemData;
	}
	/**
	 * Puts one error label per line. With no errors it returns without showing a dialog.
	 */
	private void popInputError(){
		int num = errFieldLabels.size();
		StringBuffer sb = new StringBuffer();
		if (num > 0){
			for (int ii = 0; ii < num; ii++){
				sb.append(errFieldLabels.elementAt(ii) + "\n");
			}
		}else{
			return;
		}
		new AlertDialog.Builder(SwitchTrailer.this)
		.setTitle(R.string.trailer_err_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(sb.toString())
		.setNeutralButton(R.string.trailercmd_btn_ok, null)
		.show();
	}


}
