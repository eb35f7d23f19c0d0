/*
 * Collects a signer's name and, when needed or optional, a finger-drawn signature for the current
 * stop, then hands both back to the caller as the activity result. onCreate sizes the drawing
 * bitmap from screen size and density, fills the signer spinner from getSigners, uses
 * needSignatureCapture to decide whether drawing is required, and wires long-click handlers on the
 * clear and accept buttons. The inner SignatureView draws strokes into an offscreen bitmap, sets
 * the outer hasSigned flag, and its save writes that bitmap as a PNG into signatureFile. The
 * activity and the view share img_width, img_height, hasSigned, signatureFile and errMsg.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Signature extends Activity {
	/**
	 * Created only when signing is needed or optional; it stays null otherwise, which is why the
	 * clear button is disabled in those cases.
	 */
	private SignatureView gv;
	
	/**
	 * Bitmap size in pixels, set in onCreate before SignatureView is built and reused by clear.
	 */
	private int img_width;
	private int img_height;
	
	/**
	 * Set by save; deleted and reset to null when the saved PNG is too small.
	 */
	private File signatureFile;
	/**
	 * Set by SignatureView.touch_up at the end of each stroke or tap and reset by clear; accept
	 * saves the drawing only when it is true.
	 */
	private boolean hasSigned;
	
	private int MIN_SIGNER_NAME = M4Flag.getMinSignName();
	/**
	 * Minimum PNG size in bytes accepted as a real signature; raised to 2000 on large screens and
	 * on normal screens with density of 2 or more.
	 */
	private long MIN_CAPTURE_LENGTH = 1000;
	
	
	private M4Stop signatureStop;
	private boolean needToSign; // signature is needed or not
	private boolean optionToSign; //optional
	/**
	 * Gathers diagnostic tokens sent through MobilSend.Debug; validation failures keep appending
	 * to it until save replaces it with a new buffer.
	 */
	StringBuffer errMsg = new StringBuffer();

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);
        
        // signatureStop must be set here, before needSignatureCapture, the optionToSign lookup and
        // save read it.
        signatureStop = SelectListTickets.getSelectedTicket(VStop.curStop);
        VStop.curActivity = this;
        
    	Resources res = this.getResources();
    	Configuration config = res.getConfiguration();
    	DisplayMetrics metric = getResources().getDisplayMetrics();
    	float density = metric.density;
    	
    	TextView lTitle = (TextView) findViewById(R.id.TextView01);
    	if (VStop.isFXO() && VStop.curStop.stop.stopExtraData != null) {
    		String sigSvc = VStop.curStop.stop.stopExtraData.getData("SigService");
    		if (sigSvc != null)
    			lTitle.setText(getString(R.string.flash_sigservice) + " - " + sigSvc);    		
    	}
    	
       	// The masked comparisons pick the large, normal or small branch; any other size class gets
       	// a fixed 750x360 bitmap.
       	if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
       		//large
       		MIN_CAPTURE_LENGTH = 2000;
    		// On large screens, density 1.0 gives 750x300 pixels and 2.0 gives 1500x600, while
    		// densities from 1.5 up to below 2 keep a fixed 750x300.
    		if (density < 1.5 || density >= 2) {
    			img_width = (int)(750 * density);
    			img_height = (int) (300 * density);    			
    		} else if (density >= 1.5f) {
    			img_width = 750;
    			img_height = 300;    			
    		}
       	} else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
       		//normal
       		img_width = (int) (500 * density);
			img_height = (int) (150 * density);
			if (density >= 2) {
				//very high resolution
				MIN_CAPTURE_LENGTH = 2000;
			}
       	} else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
       		//small
       		img_width = 495;
			img_height = 248;			
       	} else {
     		//other sizes
       		img_width = 750;
			img_height = 360;
       	}
    	
		Intent data = getIntent();
		reftype = data.getIntExtra("reftype", 0);
		// isStatusException must be computed before getSigners and needSignatureCapture, which
		// both read it.
		isStatusException = (VStop.curStop != null && VStop.curStop.stop != null)? 
				M4RetCode.isException(VStop.curStop.stop.getStatus()): false;
		
		// getSigners also sets signerSelection, which spinner.setSelection uses below.
		String[] signers = getSigners();
		
    	mSigner = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView01);
    	// Every edit callback copies the text, so signerName follows what is typed while the
    	// key-in entry is selected.
    	mSigner.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				signerName = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				signerName = s.toString();
			}

			public void afterTextChanged(Editable s) {
				signerName = s.toString();
			}
    		
    	});
    	
    	mSigner.setAdapter(null);
    	if (M4Flag.isRosenau()) {
    		VUserDictionary.enable(mSigner, null);
    	}
    	
    	// Returning false leaves the editor action to the default handling.
    	mSigner.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			   return false;
    		   }
    		});  
    	
    	Spinner spinner = (Spinner) findViewById(R.id.Spinner01);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item, signers);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	
    	spinner.setAdapter(adapter);
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	     public void onItemSelected(AdapterView<?> spinner, android.view.View arg1, int selected, long id) {
    	    	 // Position 0 is always the key-in entry built by getSigners, so it shows the text
    	    	 // field and takes its text; any other position hides the field and uses the
    	    	 // listed name.
    	    	 if (selected == 0) {
    	    		 mSigner.setVisibility(View.VISIBLE);
    	    		 signerName = mSigner.getText().toString();
    	    	 } else {
    	    		 mSigner.setVisibility(View.GONE);
    	    		 signerName = spinner.getAdapter().getItem(selected).toString();
    	    	 }
    	     }
    	     public void onNothingSelected(AdapterView<?> arg0) {
    	     }
    	});    	   	
    	spinner.setSelection (signerSelection);
    	
    	Button btn_clear = (Button) findViewById(R.id.signature_btn_clear);
    	// Clear and accept respond only to long clicks; a plain tap does nothing.
    	btn_clear.setOnLongClickListener(new View.OnLongClickListener() {
    		public boolean onLongClick(View v) {
    			gv.clear();
    			
    			return true;
    		}
    	});
    	
    	needToSign = needSignatureCapture();
    	optionToSign = M4Flag.showSignature (signatureStop.istoptype);
    	// On FXO, clearing is enabled only when a signature is required; elsewhere it is also
    	// enabled when signing is optional.
    	if (VStop.isFXO()) {
    		btn_clear.setEnabled(needToSign);
    	} else {
    		btn_clear.setEnabled(needToSign || optionToSign);
    	}
    	
    	Button btn_accept = (Button) findViewById(R.id.signature_btn_accept);
    	btn_accept.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Trimming comes before the length check, so " Al " counts as 2 characters.
				if (signerName != null) {
					signerName = signerName.trim();
				}
				
				// The first gate blocks a missing required signature (unless signing is also
				// optional) or a name shorter than MIN_SIGNER_NAME; the branches below report the
				// null name first, then the short name, then the missing signature, and the
				// handler stays on screen.
				if ((needToSign && !optionToSign && !hasSigned) ||
						signerName == null ||
						signerName.length() < MIN_SIGNER_NAME) {
					StringBuffer sb = new StringBuffer();
					
					if (signerName == null) {
						errMsg.append (" noname");
						sb.append(getString(R.string.signature_error_none));
					} else if (signerName != null &&
							(signerName == null || signerName.length() < MIN_SIGNER_NAME)) {
						// The message is formatted with the minimum, so with MIN_SIGNER_NAME of 3
						// the name "Al" gets an error naming 3 characters.
						sb.append(String.format(getString(R.string.signature_error_name),
										MIN_SIGNER_NAME));						
						errMsg.append (" name<" + MIN_SIGNER_NAME);
					} else if (needToSign && !hasSigned) {
						sb.append(getString(R.string.signature_error_signature));
						errMsg.append (" nosign");						
					}
					if (sb.length() > 0) {
						MobilSend.Debug(VStop.curStop.stop, errMsg.toString());
						new AlertDialog.Builder(Signature.this)
						.setTitle(R.string.signature_error_title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(sb.toString())
						.setNeutralButton(R.string.signature_btn_ok, null)
						.show();						
					}
					return true;
				}
				
				long numByte = 0;
				String signatureFileName = null;
	    		boolean isOKToExit = false;
	    		
	    		// Without a drawing numByte stays 0, so the size check below fails whenever
	    		// capture is needed or optional.
	    		if (hasSigned) {
	    			numByte = gv.save();
	    			if (signatureFile != null) {
	    				signatureFileName = signatureFile.getAbsolutePath();
	    			}
	    		}
		    	// With MIN_CAPTURE_LENGTH of 1000 and an 800-byte PNG, the file is deleted and the
		    	// path cleared; a required signature shows an error and stays, while an optional
		    	// one exits with only the name.
		    	if ((needToSign || optionToSign) && 
			    			numByte < MIN_CAPTURE_LENGTH) {
		    		errMsg.append (" num=" + numByte);
		    		if (signatureFile != null) {
		    			VMedia.deleteFile(signatureFile);
		    		}
		    		signatureFile = null;
		    		signatureFileName = null;
		    		
		    		if (needToSign) {
	    				MobilSend.Debug(VStop.curStop.stop, errMsg.toString());
	    				new AlertDialog.Builder(Signature.this)
		    			.setTitle(R.string.signature_error_title)
		    			.setIcon(android.R.drawable.ic_dialog_alert)
		    			.setMessage(R.string.signature_error_signature)
		    			.setNeutralButton(R.string.signature_btn_ok, null)
		    			.show();			    	    			
		    		} else {
		    			isOKToExit = true;
		    		}
		    	} else {
		    		isOKToExit = true;
		    	}
		    	if (isOKToExit) {
	    			// The result carries the signer name and the file path, which is null when
	    			// nothing was kept.
	    			Intent data = new Intent();
	    			updateSignerName();
	    			data.putExtra("signer", signerName);
	    			data.putExtra("filepath", signatureFileName); 
	    			setResult(RESULT_OK, data);	
	    			finish();		    			
		    	}					
				return true;
			}
		});       
    	
    	ImageView mHelp = (ImageView)findViewById(R.id.help);
        mHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});
        HelpDialog.showLogo(this, mHelp);
    	
    	ImageView mlogo = (ImageView)findViewById(R.id.logo);
    	if (mlogo != null) {
    		String logoPath = VMedia.getLogo();
    		if (logoPath != null) {
    			// The bundled image replaces the logo file only for Macy stops with orderType 3,
    			// and only when a logo path exists.
    			if (M4Flag.isMacy() && VStop.curStop.stop.orderType == 3) {
    				mlogo.setImageResource(R.drawable.img_bloomingdales);
    			} else {
    				mlogo.setImageDrawable(Drawable.createFromPath(logoPath));
    			}
    		}
    	}
    		        	
    	ViewGroup v = (ViewGroup) findViewById(R.id.signature_view);
    	//capture signature only if it's needed or optional
    	if (needToSign || optionToSign) {
	    	gv = new SignatureView(this);
	    	gv.setMinimumHeight(img_height);
	    	v.addView(gv);
    	}
    	
    	// Cancelling this note finishes the activity without setting a result, so the caller gets
    	// RESULT_CANCELED; only the OK button keeps the screen open.
    	String note = VLabel.getLabel("sign", "note");
		if (note != null) {
			new AlertDialog.Builder(Signature.this)
			.setTitle(R.string.signature_note_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(note)
			.setPositiveButton(R.string.btn_ok, null)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					finish();
				}
    		})			
			.show();
		}
		
		if (M4Flag.isRosenau() && VStop.curStop.stop.form != null) {
			new RosenauNotes(this);
		}
    }
    
    /**
     * Starts from M4Flag.signerSign and can only turn it off: FXO stops of type 1 with status CR
     * or RD, or Macy stops of type 1, 7 or 8 in an exception status.
     */
    private boolean needSignatureCapture () {
    	boolean needToSign = M4Flag.signerSign(signatureStop);
    	
    	if (needToSign) {
	    	if (VStop.isFXO()) {
	    		if (VStop.curStop.stop.istoptype == 1 &&
	    				(VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_CR ||
	    				VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_RD)) {
	    			needToSign = false;
	    		}
	    	} else if (M4Flag.isMacy()) {
	    		if ((VStop.curStop.stop.istoptype == 1 || VStop.curStop.stop.istoptype == 8
	    			|| VStop.curStop.stop.istoptype == 7)
	    			&& isStatusException) {
	    			needToSign = false;
	    		}
	    	}
    	}
    	return needToSign;
    }
    /**
     * Entry 0 is always a key-in prompt. The Macy exception case has only that entry with
     * selection 0; FXO and Rosenau add the stop's signers after it, and others put
     * getStringData(9) at position 1 first, so two stop signers give four entries with the signers
     * at 2 and 3.
     */
    private String [] getSigners () {
    	String [] signers;
    	signerSelection = 0;
		if (M4Flag.isMacy() && (VStop.curStop.stop.istoptype == 1 || VStop.curStop.stop.istoptype == 8
				|| VStop.curStop.stop.istoptype == 7)
				&& isStatusException) {
			signers = new String[1];
			signers[0] = getString(R.string.signature_keyin_info);
		}  else {
			signerSelection = M4Flag.signerSelection();
			int numSigners = 0;
			if (VStop.curStop.stop.signers != null) {
				numSigners = VStop.curStop.stop.signers.length;
			}
			if (VStop.isFXO() || M4Flag.isRosenau()) {			
				signers = new String[numSigners+1];
				signers[0] = getString(R.string.signature_keyin_name);
				for (int ii=0; ii<numSigners; ii++) {
					signers[ii+1] = VStop.curStop.stop.signers[ii];
				}
			} else {
				signers = new String[numSigners+2];
				signers[0] = getString(R.string.signature_keyin_name);
				signers[1] = VStop.curStop.stop.getStringData(9);
				for (int ii=0; ii<numSigners; ii++) {
					signers[ii+2] = VStop.curStop.stop.signers[ii];
				}
			}
		}	
		
		return signers;
    }
    
    /**
     * The name is added only for Rosenau and only when it equals the typed text, so a different
     * name picked from the spinner is not stored.
     */
    private void updateSignerName () { //add entry to dictionary
    	if (M4Flag.isRosenau()) {
    		String keyinName = mSigner.getText().toString();
    		if (keyinName != null && keyinName.equals(signerName)) {
    			VUserDictionary.add(this, signerName);
    		}
    	}
    }
    public class SignatureView extends ImageView { 
        
        /**
         * Movement in pixels along either axis needed before a move extends the path.
         */
        private static final float TOUCH_TOLERANCE = 4;
        
        /**
         * Holds committed strokes; the stroke in progress lives in mPath until touch_up draws it
         * here.
         */
        private Bitmap mBitmap;
        
        private Canvas mCanvas; 
        
        private Path mPath; 
        
        private Paint mPaint; 
        
        private float mX;
        private float mY; 
        
        public SignatureView(Context c) {
            super(c); 
            
            // The bitmap is img_width by img_height whatever size the view is laid out at, and
            // save writes it at that size.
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
        protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
            super.onSizeChanged(w, h, oldw, oldh); 
        } 
        
        @Override 
        protected void onDraw(Canvas canvas) {
            
        	// The gray fill is painted only on screen; the bitmap starts transparent, so the saved
        	// PNG holds just the strokes.
        	canvas.drawColor(0xffe3e3e3);
        	canvas.drawBitmap(mBitmap, 0, 0, mPaint); 
        	canvas.drawPath(mPath, mPaint); 
        }         
        
        private void touch_start(float x, float y) {
            mPath.reset(); 
            mPath.moveTo(x, y); 
            mX = x; 
            mY = y; 
        }         
        
        /**
         * Each accepted point ends a quadratic curve at the midpoint, with the previous point as
         * control. From (10,10), a move to (16,10) curves to (13,10); a 3-pixel move is ignored
         * and mX stays put, so small moves add up.
         */
        private void touch_move(float x, float y) { 
            float dx = Math.abs(x - mX); 
            float dy = Math.abs(y - mY); 
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) { 
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2); 
                mX = x; 
                mY = y; 
            } 
        } 
        
        private void touch_up() { 
            // Closes the stroke at the last accepted point, commits it to the bitmap and resets
            // the path so it is not drawn twice by onDraw.
            mPath.lineTo(mX, mY); 

            mCanvas.drawPath(mPath, mPaint); 
            mPath.reset(); 
            hasSigned = true;
        } 
        private int preMotion;
        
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
                	//a tap without movement draws a dot
                	if (preMotion == MotionEvent.ACTION_DOWN) {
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
        
        /**
         * A fresh transparent bitmap is created and the canvas retargeted so later strokes land on
         * it; hasSigned goes false so accept treats the view as unsigned.
         */
        public void clear() {
            mBitmap = Bitmap.createBitmap(img_width, img_height, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
            hasSigned = false;
            invalidate();
        }
        
        /**
         * Writes the bitmap as PNG (lossless, so the quality argument has no effect) to the file
         * from VMedia.getSignatureFile and returns its length. The result is 0 when no file is
         * given or anything throws, with the exception message left in the new errMsg; the stream
         * is closed in finally even if compress fails.
         */
        public long save() {
        	long numByte = 0;
        	
        	errMsg = new StringBuffer();

        	try {
        		signatureFile = VMedia.getSignatureFile(signatureStop);
        		
        		if (signatureFile != null) {
	        		OutputStream os = new FileOutputStream(signatureFile);
	        		try {
	        		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
	        		numByte = signatureFile.length();
	        		} finally {
	                os.close();
	        		}
        		}
        	} catch (Exception e) { 
        		errMsg.append(e.getMessage());
        	} 
        	
        	return numByte;
        }
    } 
    
    /**
     * Initial spinner position, set by getSigners before the spinner is filled.
     */
    int signerSelection;
	/**
	 * Null until the text watcher or spinner listener first runs; accept trims it in place.
	 */
	String signerName;
	AutoCompleteTextView mSigner;
	int reftype;
	private boolean isStatusException;	
}
