/*
 * A screen for adding, switching or swapping a trailer. The command (12 add, 13 switch, 37 swap)
 * is read from the intent into the shared static Constants.TrailerCmd. initView sets up the labels
 * and fields, and initFieldValue picks the VHookDrop to act on and fills in the current trailer
 * id. On OK, validateFieldValue collects every error before either popInputError lists them or
 * doTrailerAction calls the matching VHookDrop method. After the action the activity finishes, and
 * finish always sends the user to the main activity first.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.ui.VHookDrop;
import com.zallevio.utils.Constants;
import com.zallevio.utils.UIUtility;
import com.zallevio.view.VStop;

import java.util.Vector;

public class SwitchTrailer extends Activity {
	public TextView lCurId;
	public TextView mCurId;
	public TextView mNewId;
	public TextView mNewLength;
	public TextView mOrigin;
	public TextView mDestination;

	public String sCurId;
	public String sNewId;
	public String sNewLength;
	public String sOrigin;
	public String sDestination;

	//vector to hold error data
	public Vector<String> errFieldLabels = new Vector<String>();

	public VHookDrop hd = null;

	// Trailer commands: 12 = add, 13 = switch, 37 = swap
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchtrailer);

		VStop.curActivity = this;

		//extract trailer action; adding becomes switching when a trailer can be switched
		Constants.TrailerCmd = getIntent().getIntExtra("trailerCmd", 12);
		if (Constants.TrailerCmd == 12) {
			if (VHookDrop.okSwitchTrailer()) {
				Constants.TrailerCmd = 13;
			}
		}

		initView(Constants.TrailerCmd);
	}

	private synchronized void initView(int trailerCmd) {
		lCurId = (TextView)findViewById(R.id.trailer_curid);
		mCurId = (TextView)findViewById(R.id.trailer_curid_value);
		mNewId = (TextView)findViewById(R.id.trailer_newid_value);
		mNewLength = (TextView)findViewById(R.id.trailer_newlen_value);
		mOrigin = (TextView)findViewById(R.id.trailer_origin_value);
		mDestination = (TextView)findViewById(R.id.trailer_destination_value);

		TextView lOrigin = (TextView)findViewById(R.id.trailer_orign);
		TextView lDestination = (TextView)findViewById(R.id.trailer_destination);

		Button btnOK = (Button)findViewById(R.id.Button01);
		TextView textTrailerAction = (TextView)findViewById(R.id.TextView02);
		
		// When the origin and destination fields are hidden, getFieldValue keeps the empty strings
		// set by clearFieldValue for them.
		if (M4Flag.hideSwitchTrailerFields()) {
			lOrigin.setVisibility(View.GONE);
			mOrigin.setVisibility(View.GONE);
			lDestination.setVisibility(View.GONE);
			mDestination.setVisibility(View.GONE);
		}
		else {
			lOrigin.setVisibility(View.VISIBLE);
			mOrigin.setVisibility(View.VISIBLE);
			lDestination.setVisibility(View.VISIBLE);
			mDestination.setVisibility(View.VISIBLE);
		}

		if (trailerCmd == 12) {
			textTrailerAction.setText(getString(R.string.act_addtrailer));
		}
		else if (trailerCmd == 13) {
			textTrailerAction.setText(getString(R.string.act_switchtrailer));
		}
		else if (trailerCmd == 37) {
			textTrailerAction.setText(getString(R.string.act_swaptrailer));
		}

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validateFieldValue()) {
					doTrailerAction();
				}
				else {
					popInputError();
				}
			}
		});

		ImageView im = (ImageView)findViewById(R.id.help);
		HelpDialog.showLogo(SwitchTrailer.this, im);

		initFieldValue(Constants.TrailerCmd);
	}

	private synchronized void clearFieldValue() {
		sCurId = "";
		sNewId = "";
		sNewLength = "";
		sOrigin = "";
		sDestination = "";

		mNewId.setText(sNewId);
		mNewLength.setText(sNewLength);
		if (!(M4Flag.hideSwitchTrailerFields())) {
			mOrigin.setText(sOrigin);
			mDestination.setText(sDestination);
		}
	}

	private synchronized void initFieldValue(int trailerCmd) {
		clearFieldValue();

		// Adding uses a new VHookDrop and hides the current-id row. Switching uses
		// VHookDrop.curHookDrop. Swapping looks up the trailer taken from the current stop's data,
		// also matching on the ticket when the isOakHarbor flag is set.
		if (Constants.TrailerCmd == 12) {
			//adding trailer
			hd = new VHookDrop();
			lCurId.setVisibility(View.INVISIBLE);
			mCurId.setVisibility(View.GONE);

		}
		else if (Constants.TrailerCmd == 13) {
			//switching trailer
			hd = VHookDrop.curHookDrop;
			if (hd != null) {
				sCurId = hd.trailer;
				mCurId.setText(sCurId);
			}
		}
		else if (Constants.TrailerCmd == 37) {
			//swaptrailer
			String trailer = VStop.curStop.stop.getStringData(34); 
			if (M4Flag.isOakHarbor())
				hd = VHookDrop.get(trailer,VStop.curStop.stop.ticket);
			else
				hd = VHookDrop.get(trailer);
			sCurId = trailer;
			mCurId.setText(sCurId);
		}
	}

	//to validate mandatory fields
	private synchronized boolean validateFieldValue() {
		// The new id is required and must differ from the current id. For example, current "T100"
		// and new "T100" give the trailer_exist error. The length is required as well; origin and
		// destination are not checked.
		errFieldLabels.clear();
		sNewId = mNewId.getText().toString();
		if ((sNewId != null && sNewId.length() != 0)) {
			if ((sCurId != null && sCurId.equals(sNewId))) {
				errFieldLabels.add(String.format(getString(R.string.trailer_exist), sCurId));
			}
		}
		else {
			errFieldLabels.add(getString(R.string.trailer_newid));
		}

		sNewLength = mNewLength.getText().toString();
		if (!(sNewLength != null && sNewLength.length() != 0)) {
			errFieldLabels.add(getString(R.string.trailer_newlen));
		}

		if (errFieldLabels.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	private synchronized void doTrailerAction() {
		String value[] = getFieldValue();
		// This branch is checked first, so under either line-haul flag a swap goes to
		// swapTempTrailer instead of swapTrailer. Switch and both swap paths set
		// RouteList.toSortRouteList; adding does not.
		if ((M4Flag.isOakHarborLineHaul() || M4Flag.isLineHaulSwapTrailer()) && Constants.TrailerCmd == 37) {
			hd.swapTempTrailer(value, true);
			RouteList.toSortRouteList = true;
		}
		else if (Constants.TrailerCmd == 12) {
			hd.addTrailer(value);
		}
		else if (Constants.TrailerCmd == 13) {
			if (hd != null)
				hd.switchTrailer(value);
			RouteList.toSortRouteList = true;
		} 
		else if (Constants.TrailerCmd == 37) {
			hd.swapTrailer(value);
			RouteList.toSortRouteList = true;
		}

		finish();
	}

	@Override
	public void finish() {
		// Applies to every finish, including the one after a trailer action.
		UIUtility.goToMainActivity(SwitchTrailer.this);
		super.finish();
	}

	private synchronized String[] getFieldValue() {
		sNewLength = mNewLength.getText().toString();
		sNewId = mNewId.getText().toString();
		if (!(M4Flag.hideSwitchTrailerFields())) {
			sDestination = mDestination.getText().toString();
			sOrigin = mOrigin.getText().toString();
		}

		// Positions are fixed: new id, length, origin, destination.
		String[] retVal = new String[4];
		retVal[0] = sNewId;
		retVal[1] = sNewLength;
		retVal[2] = sOrigin;
		retVal[3] = sDestination;

		return retVal;
	}

	private synchronized void popInputError() {
		int num = errFieldLabels.size();
		StringBuffer msg = new StringBuffer();
		// Errors are shown one per line in a single dialog; if there are none, nothing appears.
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				msg.append(errFieldLabels.elementAt(i) + "\n");
			}

			//show error
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.trailer_err_title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
							msg.toString()).setNeutralButton(R.string.trailercmd_btn_ok,
									null).show();
		}
	}
}
