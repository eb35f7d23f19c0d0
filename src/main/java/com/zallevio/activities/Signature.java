/*
 * Collects a signer name and, when the stop requires or allows it, a finger-drawn signature, then
 * returns both to the caller as "signer" and "filepath" extras with RESULT_OK. onCreate picks the
 * stop, sizes the offscreen bitmap from screen layout and density, and fills the signer spinner
 * from getSigners. It also adds the kinship and ID inputs under one flag and wires long-press
 * handlers on the clear and accept buttons. The inner SignatureView draws strokes into that bitmap
 * and sets hasSigned, which the accept handler reads before calling save to write a PNG. Captures
 * smaller than MIN_CAPTURE_LENGTH bytes are deleted, and errMsg gathers diagnostic text that is
 * sent through MobilSend.Debug when acceptance fails.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VUserDictionary;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.ui.R;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.io.File;
import java.io.FileOutputStream;

public class Signature extends Activity {
	private SignatureView signatureView;
	private boolean needToSign;
	private boolean optionToSign;
	private File signatureFile;
	/**
	 * Stop whose signature file is requested in save and whose istoptype decides optionToSign.
	 */
	private M4Stop signatureStop;
	/**
	 * Static, so a value set through setSignatureStop outlives any one instance; nothing in this
	 * class clears it.
	 */
	private static M4Stop targetSignatureStop;
	
	/**
	 * Size of the offscreen bitmap; it must be set in onCreate before SignatureView is built,
	 * because both its constructor and clear read it.
	 */
	private int img_width, img_height;
	private int MIN_SIGNER_NAME = M4Flag.getMinSignName();
	/**
	 * Minimum PNG size in bytes for a capture to count. onCreate raises it to 2000 on large
	 * screens, and on normal screens with density 2.0 or more.
	 */
	private long MIN_CAPTURE_LENGTH = 1000;
	
	/**
	 * Set by SignatureView.touch_up and reset by clear; the accept handler calls save only while
	 * it is true.
	 */
	private boolean hasSigned;
	/**
	 * Kept in step by the text watcher and the spinner listener; on accept it is trimmed and every
	 * '|' becomes a space.
	 */
	public String signerName;
	public AutoCompleteTextView mSigner;
	/**
	 * Starting spinner position, written by getSigners as either 0 or M4Flag.signerSelection().
	 */
	public int signerSelection;
	public String[] kinshipList;
	/**
	 * Index into kinshipList, updated by its spinner and read on accept.
	 */
	public int kinshipSelection;
	public String[] idNumTypeList;
	public int idNumberSelection;
	public String idNumber;
	/**
	 * Failure notes accumulate here across attempts until save replaces the buffer with an empty
	 * one.
	 */
	public StringBuffer errMsg = new StringBuffer();
	public int reftype;
  /**
   * False when there is no current stop; both getSigners and needSignatureCapture read it.
   */
  private boolean isStatusException;

	/**
	 * Synchronized on the class; call it before the activity starts to sign a stop other than the
	 * selected ticket.
	 */
	public synchronized static void setSignatureStop(M4Stop stop) {
		targetSignatureStop=stop;
	}
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		// Falls back to the selected ticket of VStop.curStop when no stop was set through
		// setSignatureStop.
		signatureStop = targetSignatureStop==null?SelectListTickets.getSelectedTicket(VStop.curStop):targetSignatureStop;
		
		VStop.curActivity = this;
		
		//Setup image size
		Configuration conf = getResources().getConfiguration();
		float density = getResources().getDisplayMetrics().density;
		TextView sigServiceView = (TextView)findViewById(R.id.TextView01);

		// Under isFXO, a SigService value in the stop's extra data is shown after the label text,
		// separated by " - ".
		if (VStop.isFXO()) {
			M4StopData extra = VStop.curStop.stop.stopExtraData;
			if (null != extra) {
				String sigService = extra.getData("SigService");
				if (null != sigService) {
					sigServiceView.setText(getString(R.string.flash_sigservice)+" - "+sigService);
				}
			}
		}
		
		// The size checks mask screenLayout, so an xlarge screen (value 4) matches none of them
		// and falls to the last branch. A large screen at density 1.0 gives a 1000x300 bitmap, and
		// at 2.0 gives 2000x600. Between 1.8 and 2.0 the size is a fixed 1500x600. Between 1.5 and
		// 1.8 the second width assignment wins, giving 750x300.
		if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			MIN_CAPTURE_LENGTH = 2000; //pic size (bytes)
			if (density < 1.5 || density >=2.0) {
				img_width = (int)(1000*density);
				img_height = (int)(300*density);
			} else if (density >=1.8) {
				img_width = 1500;
				img_height = 600;
			} else if (density >=1.5) {
				img_width = 1000;
				img_width = 750;
				img_height = 300;
			}			
		} else if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// A normal screen at density 1.5 gives 1125x450; at 2.0 it gives 1500x600 and the
			// 2000-byte minimum.
			img_width = (int)(750*density);
			img_height = (int)(300*density);
			if (density >= 2.0)
				MIN_CAPTURE_LENGTH = 2000; //pic size (bytes)
		} else if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// Small screens get a fixed 495x248; any other size, such as xlarge, gets 1200 by 300
			// scaled by density.
			img_width = 495;
			img_height= 248;
		} else {
			img_width = (int)(1200*density);
			img_height = (int)(300*density);
		}
		reftype = this.getIntent().getIntExtra("reftype", 0);
		// This must be set before getSigners and needSignatureCapture run below, since both read
		// it.
		isStatusException = VStop.curStop!=null && VStop.curStop.stop!=null ? M4RetCode.isException(VStop.curStop.stop.getStatus()) : false;
		
		String[] signers = getSigners();
		mSigner = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
		// Every callback copies the full text, so signerName always matches the field while the
		// field is in use.
		mSigner.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) { signerName = s.toString(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { signerName = s.toString(); }
			public void afterTextChanged(Editable s) { signerName = s.toString(); }
		});
		mSigner.setAdapter(null);
		
		if (M4Flag.isRosenau())
		  VUserDictionary.enable(mSigner, null);
		
		// Returning false leaves the editor action to the default handling.
		mSigner.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		Spinner sign_spinner = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<String> signer_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, signers);
		signer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sign_spinner.setAdapter(signer_adapter);
		// Position 0 is the key-in entry from getSigners: it shows the text field and takes its
		// text. Any other position takes the listed name and hides the field.
		sign_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					mSigner.setVisibility(View.VISIBLE);
					signerName = mSigner.getText().toString();
				} else {
					mSigner.setVisibility(View.GONE);
					signerName = parent.getAdapter().getItem(position).toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	}
		});
		sign_spinner.setSelection(signerSelection);
		
		Spinner kinship_spinner = (Spinner) findViewById(R.id.Spinner02);
		Spinner idNumberType_spinner = (Spinner) findViewById(R.id.Spinner03);
		EditText idNumber_input = (EditText) findViewById(R.id.EditTextView01);
		TextView kinship_label = (TextView) findViewById(R.id.TextView04);
		TextView idNumber_label = (TextView) findViewById(R.id.TextView05);
		// Under this flag the kinship and ID-type spinners store only their positions, which are
		// turned into list entries on accept.
		if (M4Flag.isCoppel()) {
			kinshipList = getKinshipList();
			idNumTypeList = getIdNumberTypeList();
			
			//Kinship list selection
			ArrayAdapter<String> kinship_adapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, kinshipList);
			kinship_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			kinship_spinner.setAdapter(kinship_adapter);
			kinship_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					kinshipSelection = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			kinship_spinner.setSelection(kinshipSelection);
			
			//ID number type selection
			ArrayAdapter<String> idnt_adapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, idNumTypeList);
			idnt_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			idNumberType_spinner.setAdapter(idnt_adapter);
			idNumberType_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					idNumberSelection = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			idNumberType_spinner.setSelection(idNumberSelection);
			
			//ID number text entry
			idNumber_input.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { idNumber = s.toString(); }
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { idNumber = s.toString(); }
				@Override
				public void afterTextChanged(Editable s) { idNumber = s.toString(); }
			});
			idNumber_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return false;
				}
			});
			
			kinship_label.setVisibility(View.VISIBLE);
			kinship_spinner.setVisibility(View.VISIBLE);
			idNumber_label.setVisibility(View.VISIBLE);
			idNumberType_spinner.setVisibility(View.VISIBLE);
			idNumber_input.setVisibility(View.VISIBLE);
		} else {
			// Without the flag the extra inputs are hidden and both signer controls get a fixed
			// height from a dimension resource.
			sign_spinner.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.signature_signer_height);
			mSigner.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.signature_signer_height);
			kinship_label.setVisibility(View.GONE);
			kinship_spinner.setVisibility(View.GONE);
			idNumber_label.setVisibility(View.GONE);
			idNumberType_spinner.setVisibility(View.GONE);
			idNumber_input.setVisibility(View.GONE);
		}
		
		Button clear = (Button)findViewById(R.id.signature_btn_clear);
		// Clearing needs a long press. When the button is enabled, signatureView exists, because
		// both depend on needToSign or optionToSign.
		clear.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				signatureView.clear();
				return true;
			}
		});
		
		needToSign = needSignatureCapture();
		optionToSign = M4Flag.showSignature(signatureStop.istoptype);

		// Under isFXO, clearing is enabled only for a required signature; otherwise an optional
		// one also enables it.
		if ( VStop.isFXO()) {
			clear.setEnabled(needToSign);
		} else {
			clear.setEnabled(needToSign||optionToSign);
		}
		Button accept = (Button)findViewById(R.id.signature_btn_accept);
		accept.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (signerName != null) {
					signerName = signerName.trim();
					signerName = signerName.replaceAll("\\|", " ");
				}
				
				// The name must reach MIN_SIGNER_NAME after cleanup, and the drawing must be
				// either not required, optional, or done. With a minimum of 3, "Al|" becomes "Al "
				// and passes.
				Boolean check = (!needToSign || optionToSign || hasSigned) && !(signerName==null || signerName.length() < MIN_SIGNER_NAME);
				
				if (check) {
					boolean saved = true;
					long captLength = 0;
					String sigFilePath = null;
					
					// Without a drawing, captLength stays 0 and sigFilePath stays null, so the
					// size check below decides what happens.
					if(hasSigned) {
						captLength = signatureView.save();
						sigFilePath = (signatureFile != null)? signatureFile.getAbsolutePath() : null;
					}
					// capture too small: drop the file
					check = (needToSign||optionToSign) && captLength < MIN_CAPTURE_LENGTH; 
					// With an optional signature and no drawing, 0 < 1000 drops the path, but the
					// result is still returned. Only needToSign shows an error and blocks
					// finishing.
					if (check) {
						sigFilePath = null;
						errMsg.append(" num="+captLength);
						if(signatureFile != null) {
							VMediaManger.deleteFile(signatureFile);
						}
						signatureFile = null;
						if (needToSign) {
							// At this point errMsg holds only what save wrote plus " num=<bytes>",
							// because save started a fresh buffer.
							MobilSend.Debug(VStop.curStop.stop, errMsg.toString());
							new AlertDialog.Builder(Signature.this)
							.setTitle(R.string.signature_error_title) 		  
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.signature_error_signature)
							.setNeutralButton(R.string.signature_btn_ok, null)
							.show();
							saved = false; 
						}
					}
					if (saved){
						Intent result = new Intent();
					  // This runs before the name is put into the result; the name passed on is
					  // the cleaned signerName.
					  updateSignerName();
						result.putExtra("signer", signerName);
						result.putExtra("filepath", sigFilePath);
						setResult(RESULT_OK, result);
						if (M4Flag.isCoppel()){
							// The extra data is written to VStop.getCurM4Stop(), not to
							// signatureStop, and uses the stored spinner indexes.
							M4Stop stop = VStop.getCurM4Stop();
							stop.setSignatureExtraData(
								kinshipList[kinshipSelection], 
								idNumTypeList[idNumberSelection], 
								idNumber
							);
						}
						finish();
					}
				} else {
					StringBuffer msg = new StringBuffer();
					// The message is chosen in order: missing name, short name, then a missing
					// required drawing. The matching tag is appended to errMsg.
					if (signerName == null) {
						errMsg.append(" noname");
						msg.append(getString(R.string.signature_error_none));
					} else if (signerName == null || signerName.length() < MIN_SIGNER_NAME){
						msg.append(String.format(getString(R.string.signature_error_name), MIN_SIGNER_NAME));
						errMsg.append(" name<"+MIN_SIGNER_NAME);
					} else if (needToSign && !hasSigned) {
						msg.append(getString(R.string.signature_error_signature));
						errMsg.append(" nosign");
					}

					if (msg.length()>0) {
						MobilSend.Debug(VStop.curStop.stop, errMsg.toString());
				  	new AlertDialog.Builder(Signature.this)
				  			.setTitle(R.string.signature_error_title) 		  
			      	.setIcon(android.R.drawable.ic_dialog_alert)
			      	.setMessage(msg.toString())
			      	.setNeutralButton(R.string.signature_btn_ok, null)
			      	.show();
					}					
				}
				return true;
			}
		});
		
		ImageView logo = (ImageView) findViewById(R.id.help);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		HelpDialog.showLogo(this, logo);
		
		// The logo comes from the path in VMediaManger.getLogo; under one flag, stops with
		// orderType 3 get a fixed drawable instead.
		ImageView mainlogo = (ImageView) findViewById(R.id.logo);
		if(mainlogo != null){
			String path = VMediaManger.getLogo();
			if(path != null){
				if (M4Flag.isMacy() && VStop.curStop.stop.orderType == 3){
					mainlogo.setImageResource(R.drawable.img_bloomingdales);
				}else{
					mainlogo.setImageDrawable(Drawable.createFromPath(path));
				}
			}
		}
		
		ViewGroup placeHolder = (ViewGroup)findViewById(R.id.signature_view);
		// If neither flag holds, no drawing view exists, hasSigned can never become true, and
		// accept never calls save.
		if (this.needToSign || this.optionToSign) {
			signatureView = new SignatureView(this);			
			signatureView.setMinimumHeight(this.img_height);
			placeHolder.addView(signatureView);
		}


		String note = VLabel.getLabel("sign", "note");
		if(note != null) {
			// Pressing OK only closes the note, while cancelling it finishes the activity without
			// setting a result.
			new AlertDialog.Builder(this)
			.setTitle(R.string.signature_note_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(note)
			.setPositiveButton(R.string.btn_ok, null)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					Signature.this.finish();
				}
			})
			.show();
		}
		
		// Requires a form on the current stop and one of the two flag conditions.
		if (VStop.curStop.stop.form != null && 
			  (M4Flag.isRosenau() || (M4Flag.signerConfirmService() && M4Flag.showService(VStop.getCurM4Stop().istoptype)))) {
			new SignerConfirmServices(this);
		}
	}

	/**
	 * Starts from M4Flag.signerSign. Under isFXO, stop type 1 with status RCT_ICODE_CR or
	 * RCT_ICODE_RD needs no signature. Under the other flag, types 1, 7 and 8 need none when the
	 * status is an exception. These checks read VStop.curStop, not signatureStop.
	 */
	private synchronized boolean needSignatureCapture() {
		boolean stopNeed = M4Flag.signerSign(signatureStop);
		if (stopNeed) {
			if (VStop.isFXO()) {
				if (VStop.curStop.stop.istoptype == 1 
						&&	(VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_CR 
						||	 VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_RD))
					stopNeed = false;
			}else if (M4Flag.isMacy()) {
				int istoptype = VStop.curStop.stop.istoptype;
				if( ( istoptype == 1 || istoptype == 8 || istoptype == 7 ) && isStatusException) {
					stopNeed = false;
				}
			}
		}
		return stopNeed;
	}

	private synchronized String [] getKinshipList(){
		String kinshipListStr = 
			M4Profile.getData("KINSHIPLIST");	
		// Profile values shorter than 5 characters fall back to the string resource. A value
		// without a comma yields a single entry.
		if (null == kinshipListStr || kinshipListStr.length() < 5) {
			kinshipListStr = getString(R.string.signature_kinship_list);
		}
		// Entries are not trimmed, so "a, b" yields "a" and " b".
		return kinshipListStr.split(",");
	}

	/**
	 * Same rule as getKinshipList, read from the IDNUMBERLIST profile entry with the ID-type
	 * resource as fallback.
	 */
	private synchronized String [] getIdNumberTypeList(){
		String idNumberTypeListStr =
			M4Profile.getData("IDNUMBERLIST");
		if (null == idNumberTypeListStr ||idNumberTypeListStr.length() < 5 ) {
			idNumberTypeListStr = getString(R.string.signature_idnumber_list);
		}
		return idNumberTypeListStr.split(",");
	}
	
	/**
	 * Position 0 is always a key-in entry. In the exception case for types 1, 7 and 8, it is the
	 * only entry and the selection stays 0. Otherwise, with two stop signers, isFXO or the other
	 * flag gives three entries. The remaining path gives four, with stop string data 9 in position
	 * 1.
	 */
	private synchronized String[] getSigners() {
		signerSelection = 0;
		if (M4Flag.isMacy()) {
			int istoptype = VStop.curStop.stop.istoptype;
			if( ( istoptype == 1 || istoptype == 8 || istoptype == 7 ) && isStatusException) {
				return new String[] { getString(R.string.signature_keyin_info) };
			}
		}
		signerSelection = M4Flag.signerSelection();
		String[] signers = VStop.curStop.stop.signers;
		int len = (signers != null)? signers.length : 0;
		if (VStop.isFXO() || M4Flag.isRosenau()) {
			signers = new String[len+1];
			signers[0] = getString(R.string.signature_keyin_name);
			for (int i=0; i<len;i++) {
				signers[i+1] = VStop.curStop.stop.signers[i];
			}
		} else {
			signers = new String[len+2];
			signers[0] = getString(R.string.signature_keyin_name);
			signers[1] = VStop.curStop.stop.getStringData(9);
			for (int i=0; i<len;i++) {
				signers[i+2] = VStop.curStop.stop.signers[i];
			}							
		}
		return signers;
	}
	
  /**
   * Adds the name to the user dictionary only when it came from the text field. The untrimmed
   * field text is compared with the cleaned name, so "Ann " typed does not match "Ann".
   */
  private synchronized void updateSignerName() {
    if (M4Flag.isRosenau()) {
      String username = mSigner.getText().toString();
      if (username != null && username.equals(signerName))
        VUserDictionary.add(this,signerName);
    }	  
  }
	
	/**
	 * Finished strokes live in mBitmap through mCanvas; the stroke in progress stays in mPath
	 * until the finger lifts.
	 */
	public class SignatureView extends ImageView  {

		private int preMotion;
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mPaint;

		public SignatureView(Context context) {
			super(context);
			
			// The bitmap has a fixed size, independent of the view's laid-out size, and touch
			// coordinates map onto it one to one.
			mBitmap = Bitmap.createBitmap(img_width, img_height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mPaint = new Paint(Paint.DITHER_FLAG);
			mPaint = new Paint();
	                mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(2);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// The background is painted only on screen, never into mBitmap, so the saved PNG holds
			// just the strokes.
			canvas.drawColor(0xFFDFDFE9);
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private float mX, mY;
		/**
		 * A move under 4 pixels on both axes is ignored; from (10,10), a move to (12,13) adds
		 * nothing.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The curve ends at the midpoint between the last and new point, with the last
				// point as control, which smooths the line.
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		/**
		 * Drawing the path into mCanvas keeps the stroke after mPath is reset; this is also the
		 * only place hasSigned becomes true.
		 */
		private void touch_up() {
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
			hasSigned = true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					// a tap without movement draws a dot
					if (preMotion == 0) {
						mPaint.setStrokeWidth(3);
						mCanvas.drawPoint(x, y, mPaint);
						mPaint.setStrokeWidth(2);
					}
					touch_up();
					invalidate();
					break;
			}
			preMotion = event.getAction();
			return true;
		}
		
		public void clear() {
			// A blank bitmap replaces the old one and the canvas is rebound to it; mPath is left
			// as it is.
			mBitmap = Bitmap.createBitmap(img_width, img_height, Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mBitmap);
			hasSigned = false;
			invalidate();
		}
		
		/**
		 * Sets signatureFile, which the accept handler then reads, and returns the written file's
		 * length in bytes. It returns 0 when no file is given or when writing fails; in that case
		 * the exception message goes into the fresh errMsg. PNG ignores the quality value of 100.
		 */
		public long save() {
			long captLength = 0;			
		  errMsg = new StringBuffer();
		  try {
		    signatureFile = VMediaManger.getSignatureFile(signatureStop);
    		if (signatureFile != null) {
  		    FileOutputStream out = new FileOutputStream(signatureFile);
  		    try {
  	        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
  	        captLength = signatureFile.length();
  		    } finally {
  	        out.close();
  		    }
    		}
      } catch (Exception e) {
        errMsg.append(e.getMessage());
      }			
			return captLength;
		}
		
	}

}
