/*
 * Shows an inspection form for the route's pre or post stop, where the driver ticks defects,
 * enters comments and certifies, and then the result is stored and sent as a pipe-delimited
 * string. onCreate first fixes the attribute key base and then, through initData, picks the stop
 * and decides whether the form is still editable. It then builds one checkbox per defect label and
 * fills the header through initInfo. If the stop has no saved record yet, initData opens a
 * driver-id-and-odometer dialog or an odometer-only dialog, and each dialog's OK saves to LWDefs
 * and refreshes the header. The form, the defect labels and the parsed values are cached in static
 * fields across instances, and the static helpers tell other screens whether the form exists and
 * whether a stop or the route still needs it.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Field;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormsLW_DVIR extends Activity {
	
	/**
	 * Form id passed to FormManager and M4Form when loading the form.
	 */
	public static final int FORMID = 100;
	/**
	 * Value stored for each ticked defect; initNumDefects counts stored values equal to it.
	 */
	private static final String B_YES = "Y";
	/**
	 * Key of the first saved attribute, tractor; the next six keys hold driver id, driver name,
	 * date, comments, mileage and stage. It is replaced by the id of the first form field whose
	 * type is not 'C', e.g. with field id "60" the attributes use keys 60 to 66.
	 */
	private static int IDX_ATTR_BEGIN = 60;
   
	/**
	 * dvirStop is the one of these that the form reports on: post once the post stop has arrived,
	 * otherwise pre.
	 */
	private VStop preStop, postStop;
	private VStop dvirStop;
	
	/**
	 * Seeded from saved values by initNumDefects and adjusted by each checkbox listener; a
	 * positive count makes Accept show a note before sending.
	 */
	private int numDefects;
	
	private TextView mDriver, mDriverName, mDate, mMileage;
	private TextView lTitle;
	private ViewGroup mCheckBoxes;
	private LayoutInflater inflater;
	private CheckBox ckbCertify;
	private Button btnAccept;
	
    private Dialog keyinDialog, mileageDialog;
    
    /**
     * Checkboxes in display order; position i is saved under key i+1 by getFormData.
     */
    private List<CheckBox> lstCheckBoxes;
    /**
     * Fallback labels from the lw_dvir_values resource, used only when the form yields no leading
     * 'C' fields.
     */
    private static String[] defects;
    /**
     * Labels of the form's leading 'C' fields; non-null also makes initAttrBegin and initForm skip
     * rescanning the form.
     */
    private static List<String> lstDefects;
	
	private static M4Form form;
	/**
	 * From the "back" intent extra, true when absent; when false on an editable form, Back and the
	 * entry dialogs cannot dismiss the screen.
	 */
	private boolean isOKBack;
	/**
	 * True while the stop's record can still be written; false shows saved values read-only with
	 * Accept hidden.
	 */
	private boolean toModify;
	
	/**
	 * Saved record as key to value, shared across instances; doSend refills it so a later
	 * read-only opening presets without reparsing.
	 */
	private static Map<Integer, String> fieldValues;
	private String tractor;
	private String driverId;
	private String driverName;
	private String sDateTime;
	private String comments;
	private String mileage;
	
	/**
	 * Text typed into the two dialog fields, kept so a re-shown or rebuilt dialog restores it.
	 */
	private String edit1Value, edit2Value;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.forms_lwdvir);
		
		Intent intent = getIntent();
		if (intent != null) {
			isOKBack = intent.getBooleanExtra("back", true);
		}
		
		// IDX_ATTR_BEGIN is read from the form before initData, so initData and checkDVIR use the
		// form's key. The dialogs initData may open call initInfo from
		// their buttons, which only works after the views below are found.
		initAttrBegin();
		initData();
		
		ImageView imgLogo = (ImageView) findViewById(R.id.imageView1);
		String path = VMediaManger.getLogo();
		if (path != null) {
			imgLogo.setImageDrawable(Drawable.createFromPath(path));
		}
		mDriver = (TextView) findViewById(R.id.driverid);
		mDriverName = (TextView) findViewById(R.id.drivername);
		mDate = (TextView) findViewById(R.id.date);
		mMileage = (TextView) findViewById(R.id.miles);
		lTitle = (TextView) findViewById(R.id.textView1);
		
		mCheckBoxes = (ViewGroup) findViewById(R.id.defects);
		inflater = getLayoutInflater();
		
		// Needs mCheckBoxes and inflater set, since buildCheckBox uses both, and initData done, so
		// checkbox states follow fieldValues and toModify.
		initForm();
		
		TextView txtComment = (TextView) findViewById(R.id.comments);
		if (comments == null) {
			comments = "";
		}
		InputFilter filter[] = new InputFilter[] { UIUtility.EditAlphaNumeric };
		txtComment.setText(comments);
		txtComment.setFilters(filter);
		// Keeps comments current on each edit so getFormData sends the latest text.
		txtComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				comments = s.toString();
			}
		});
		txtComment.setFocusable(toModify);
		
		ckbCertify = (CheckBox) findViewById(R.id.certify);
		initInfo();
		ckbCertify.setClickable(toModify);
		// Set before the listener is attached, so this initial state never touches btnAccept,
		// which is still null here; read-only forms appear already certified.
		ckbCertify.setChecked(!toModify);
		ckbCertify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnAccept.setEnabled(isOKToSubmit());				
			}
		});
		
		btnAccept = (Button) findViewById(R.id.button1);
		if (!toModify) {
			btnAccept.setVisibility(View.GONE);
		} else {
			btnAccept.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With defects the note is spoken and shown and sending waits for its OK; with
					// none the form is sent at once.
					if (numDefects > 0) {
						VSpeech.ringspeak(FormsLW_DVIR.this, getString(R.string.lw_dvir_note));
						new AlertDialog.Builder(FormsLW_DVIR.this)
					    .setTitle(R.string.lw_pop_title)
					    .setMessage(R.string.lw_dvir_note)
					    .setCancelable(false)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) { 
					        	doSend();
					        }
					    }).show();
					} else {
						doSend();
					}
				}
			});
			
			// Stays disabled until certify is ticked; every checkbox change re-evaluates it
			// through isOKToSubmit.
			btnAccept.setEnabled(false);
		}
	}
	
	/**
	 * The next opening rescans the form for labels and reparses records; the form itself stays
	 * cached.
	 */
	public static synchronized void Clear() {
		lstDefects = null;
		defects = null;
		fieldValues = null;
	}
	
	/**
	 * Loads the form once and is true only when both it and VStop.vstops exist.
	 */
	public static synchronized boolean existDVIR() {
		if (form == null) {
			FormManager fm = new FormManager();
			form = fm.getForm(FORMID);
		}

		return (form != null && VStop.vstops != null);
	}
	
	public static synchronized boolean enabled() {
		// all requirements to open DVIR
		return existDVIR() && VStop.vstops != null;
	}
	
	/**
	 * The route can start when no form exists, otherwise only when the pre or the post stop
	 * already has a stored record.
	 */
	public static synchronized boolean canStartRoute() {
		boolean canStart = !existDVIR();
		
		if (!canStart) {
			VStop pre = LWDefs.get().getPreStop();
			VStop post = LWDefs.get().getPostStop();
			
			String xml_pre = null, xml_post = null;
			
			if (pre != null)
				xml_pre = LWDefs.get().getDVIR(pre.stop);
			if (post != null)
				xml_post = LWDefs.get().getDVIR(post.stop);
			
			canStart = (xml_pre != null || xml_post != null);
		}
		
		return canStart;
	}
	
	/**
	 * Type 10 matches only the pre stop, which needs the form before it has arrived and, after
	 * arriving, while it has no record; type 11 matches the post stop at any time; other types
	 * give false.
	 */
	public static synchronized boolean requireDVIR(VStop stop, int type) {
		boolean enabled = existDVIR();
		
		if (enabled) {
			
			if (type == 10) {
			
				VStop pre = LWDefs.get().getPreStop();
				String xml_pre = LWDefs.get().getDVIR(pre.stop);
				
				enabled = (stop == pre);
				if (enabled) {
					enabled = (!pre.hasArrived() || xml_pre == null);
				}
			} else if (type == 11) {
				
				VStop post = LWDefs.get().getPostStop();
				
				enabled = (stop == post);
			} else {
				enabled = false;
			}
			
		} 
		
		return enabled;
	}
	
	/**
	 * Inflates a row without attaching it; the caller adds it to mCheckBoxes.
	 */
	private synchronized View buildCheckBox(final int index, String label) {
		ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.form_lwdvir_row, mCheckBoxes, false);
		CheckBox ckb = (CheckBox) parent.findViewById(R.id.checkBox1);
		ckb.setText(label);
		ckb.setClickable(toModify);
		// State is set before the listener exists, so presets leave numDefects alone;
		// initNumDefects has already counted them.
		ckb.setChecked(isChecked(index + 1));
		ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					numDefects++;
				} else {
					numDefects--;
				}
				
				btnAccept.setEnabled(isOKToSubmit());
			}
		});
		
		if (lstCheckBoxes == null) {
			lstCheckBoxes = new ArrayList<CheckBox>();
		}
		lstCheckBoxes.add(ckb);
		return parent;
	}
	
	/**
	 * Picks dvirStop and toModify, may open an entry dialog, then loads the header from the saved
	 * record or fresh from LWDefs. postStop must be non-null, and preStop too unless the post stop
	 * has arrived.
	 */
	private synchronized void initData() {
		preStop = LWDefs.get().getPreStop();
		postStop = LWDefs.get().getPostStop();
		
		String post_xml = LWDefs.get().getDVIR(postStop.stop);
		
		toModify = true;
		dvirStop = preStop;
		// Post arrived with a record: post, read-only. Post arrived without one: post, editable.
		// Only pre arrived: pre, editable only without a pre record. Neither arrived: pre,
		// editable.
		if (postStop.hasArrived()) {
			dvirStop = postStop;
			if (post_xml != null) {
				toModify = false;
			}
		} else if (preStop.hasArrived()) {
			toModify = (LWDefs.get().getDVIR(preStop.stop) == null);
		}
		
		// if it is to modify, get driver ID if it does not exist
		// or re-use driver ID from first stop
		String dvir_xml = LWDefs.get().getDVIR(dvirStop.stop);
		// Hook stops ask for driver id and odometer unless LWDefs already has the id; other stops
		// ask for odometer only and reuse the pre stop's driver id.
		if (toModify && dvir_xml == null) {
			if (dvirStop.stop.isHook()) {
				if (!LWDefs.get().hasDriverId(dvirStop.stop)) {
					popKeyin(R.string.lw_key_title, R.string.lw_key_msg, R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
				}
			} else {
				if (preStop != null) {
					driverId = LWDefs.get().getDriverId(preStop.stop);
				}
				popMileage();
			}
		}
		
		// if modifying, do not preset data
		// otherwise, read xml dvir to preset data
		if (toModify) {
			// Cleared so no earlier record presets checkboxes on an editable form.
			fieldValues = null;
		} else {
			// A cached fieldValues is reused as is; otherwise the record is parsed only when its
			// tractor matches this vehicle.
			if (fieldValues == null && dvir_xml != null) {
				dvir_xml = checkDVIR(dvir_xml);
				if (dvir_xml != null)
					initDVIR(dvir_xml);
			}
		}
		
		// Reached only on the read-only path, since editable forms clear fieldValues; keys follow
		// getFormData's order from IDX_ATTR_BEGIN, and a missing key yields null.
		if (fieldValues != null) {
			int index = IDX_ATTR_BEGIN;
			tractor = fieldValues.get(index++);
			driverId = fieldValues.get(index++);
			driverName = fieldValues.get(index++);
			sDateTime = fieldValues.get(index++);
			comments = fieldValues.get(index++);
			mileage = fieldValues.get(index++);
			
			initNumDefects();
		}
		
		// Editable forms take the current time, the VID profile value and LWDefs' driver and
		// mileage instead.
		if (toModify) {
			sDateTime = M4Util.toDateTime(new Date().getTime());
			
			tractor = M4Profile.getData("VID");
			driverId = "";
			driverName = "";
			
			M4Stop stop = dvirStop != null ? dvirStop.stop : null;
			if (stop != null) {
				driverId = LWDefs.get().getDriverId(stop);
				if (driverId == null)
					driverId = "";
				
				driverName = LWDefs.get().getDriverName(stop);
				if (driverName != null) {
					driverName = driverName.replace(",", "");
				} else {
					driverName = "";
				}
			}
			
			mileage = LWDefs.get().getMileage();
		}
	}
	
	/**
	 * Stops at the first non-'C' field; the default stays when the form is missing or every field
	 * is 'C', and a non-numeric field id throws NumberFormatException.
	 */
	private static synchronized void initAttrBegin() {
		if (lstDefects == null) {
			if (form == null)
				form = M4Form.get(FORMID);
			if (form != null) {
				form.getFields();
				if (form.fields != null) {
					for (M4Field field : form.fields) {
						if (field.type != 'C') {
							IDX_ATTR_BEGIN = Integer.parseInt(field.id);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Collects labels of 'C' fields up to the first other field, which also sets IDX_ATTR_BEGIN,
	 * then builds checkboxes from them.
	 */
	private synchronized void initForm() {
		if (lstDefects == null) {
			if (form == null)
				form = M4Form.get(FORMID);
		
			if (form != null) {
				form.getFields();
				
				if (form.fields != null) {
					int num = form.fields.size();
					for (int i=0; i<num; i++) {
						M4Field field = form.fields.get(i);
						if (field.type == 'C') {
							if (lstDefects == null) {
								lstDefects = new ArrayList<String>();
							}
							lstDefects.add(field.label);
						} else {
							IDX_ATTR_BEGIN = Integer.parseInt(field.id);
							break;
						}
					}
				}
			}
		}
			
		if (lstDefects != null) {
			initCheckBoxes();
		} else {
			// No 'C' fields were found, so the resource labels are used.
			initDefects();
		}
	}
	
	/**
	 * Returns null when the pair keyed IDX_ATTR_BEGIN holds a tractor other than this profile's
	 * VID, so another vehicle's record is not preset; a record without that key passes unchanged.
	 * Example: "9|2=Y|60=T7" passes with VID T7 and gives null with VID T8.
	 */
	private synchronized String checkDVIR(String dvir_xml) {
		String vid = M4Profile.getData("VID");
		
		String fields[] = M4Util.splitString(dvir_xml, "|");
		if (fields != null) {
			int num = fields.length;
			for (int i=num-1; i>=0; i--) {
				String info[] = M4Util.splitString(fields[i], "=");
				if (info != null && info.length == 2) {
					if (info[0].equals(String.valueOf(IDX_ATTR_BEGIN))) {
						if (!info[1].equals(vid)) {
							dvir_xml = null;
							break;
						}
					}
				}
			}
		}
		
		return dvir_xml;
	}
	
	private synchronized void initCheckBoxes() {
		if (lstDefects != null) {
			int num = lstDefects.size();
			String defect;
			View ll;
			for (int i=0; i<num; i++) {
				defect = lstDefects.get(i);
				ll = buildCheckBox(i, defect);
	    		mCheckBoxes.addView(ll);
			}
		}
	}
	
	/**
	 * Must run after the views are found. The title uses the post variant for a drop stop, and
	 * mileage shows as "N miles" only when non-empty.
	 */
	private synchronized void initInfo() {
		String label = String.format(getString(R.string.lw_dvir_title), tractor);	

		if (dvirStop.stop.isDrop()) {
			label = String.format(getString(R.string.lw_dvir_title_post), tractor);
		}

		lTitle.setText(label);
		mDriver.setText(driverId);
		mDriverName.setText(driverName);
		mDate.setText(sDateTime);
		
		String odometer = "";
		if (mileage != null && mileage.length() > 0)
			odometer = mileage + " miles";
		mMileage.setText(odometer);
		
		String certify = String.format(getString(R.string.lw_dvir_certify), driverName);
		ckbCertify.setText(certify);
	}
	
	private synchronized void initDefects() {
		if (defects == null)
			defects = this.getResources().getStringArray(
					R.array.lw_dvir_values);

		if (defects != null) {
			int num = defects.length;
			for (int i = 0; i < num; i++) {
				View ll = buildCheckBox(i, defects[i]);
				mCheckBoxes.addView(ll);
			}
		}
	}

	/**
	 * Presence of the key, not its value, marks a box ticked.
	 */
	private synchronized boolean isChecked(int index) {
		boolean ck = false;
		if (fieldValues != null) {
			ck = fieldValues.containsKey(index);
		}

		return ck;
	}

	/**
	 * Back is blocked only while editable and the "back" extra is false.
	 */
	private synchronized boolean isOKToCancel() { return !toModify || isOKBack; }
	@Override
	public void onBackPressed() {
		if (isOKToCancel())
			super.onBackPressed();
	}
	
	private synchronized boolean isOKToSubmit() { return ckbCertify.isChecked(); }
	
	/**
	 * Example: boxes 2 and 5 ticked, base 60, gives "9|2=Y|5=Y|60=...|66=Pre"; 9 is 2 defects plus
	 * 7 attributes. The count is inserted with no separator, so it fills the first field, which
	 * initDVIR skips.
	 */
	private synchronized String getFormData() {
		StringBuffer sb = new StringBuffer();
		
		int attrs = 0;
		if (lstCheckBoxes != null) {
			int num = lstCheckBoxes.size();
			for (int i=0; i<num; i++) {
				CheckBox checkBox = lstCheckBoxes.get(i);
				if (checkBox.isChecked()) {
					attrs++;
					sb.append("|" + (i+1) + "=" + B_YES);
				}
			}
		}
		
		// Hook stops are tagged "Pre", every other stop "Post".
		String stage = "Pre";
		M4Stop stop = dvirStop.stop;
		if (!stop.isHook()) {
			stage = "Post";
		}
		
		// String concatenation writes a null entry as the text "null".
		String values[] = { tractor, driverId, driverName, sDateTime, comments, mileage, stage };
		int num = values.length;
		for (int i=0; i<num; i++) {
			sb.append("|" + (IDX_ATTR_BEGIN + i) + "=" + values[i]);
		}

		attrs += num;
		sb.insert(0, attrs);
		
		return sb.toString();
	}
	
	/**
	 * Skips the first field, the count; pairs that do not split into exactly two parts are
	 * ignored, a non-numeric key throws, and fieldValues stays null when no pair is valid.
	 */
	private synchronized void initDVIR(String dvir_xml) {
		fieldValues = null;
		if (dvir_xml != null) {
			String fields[] = M4Util.splitString(dvir_xml, "|");
			if (fields != null) {
				int index = 0;
				int num = fields.length;
				for (int i=1; i<num; i++) {
					String info[] = M4Util.splitString(fields[i], "=");
					if (info != null && info.length == 2) {
						if (fieldValues == null)
							fieldValues = new HashMap<Integer, String>();
						
						index = Integer.parseInt(info[0]);
						fieldValues.put(index, info[1]);
					}
				}
			}
		}
	}
	
	/**
	 * Every stored value equal to "Y" counts, attribute values included.
	 */
	private synchronized void initNumDefects() {
		numDefects = 0;
		
		if (fieldValues != null) {
			Collection<String> values = fieldValues.values();
			for (String value : values) {
				if (value != null && value.equals(B_YES))
					numDefects++;
			}
		}
	}
	
	private synchronized void doSend() {

		// A missing driver is taken from the pre stop before the record is built.
		if (driverId == null || driverId.length() == 0) {
			VStop stop = LWDefs.get().getPreStop();
			if (stop != null && stop.stop != null) {
				driverId = LWDefs.get().getDriverId(stop.stop);
				driverName = LWDefs.get().getDriverName(stop.stop);
			}
		}

		// generate form data string
		String formData = getFormData();
		// Stored before sending so canStartRoute, requireDVIR and later openings see this stop's
		// record.
		LWDefs.get().setDVIR(dvirStop.stop, formData);
		
		// reinitialize field values from dvir form data
		initDVIR(formData);
		
		MobilSend.LWFormDVIR(dvirStop.stop, formData);
		finish();
	}

	/**
	 * The second field is always a numeric odometer. The spoken prompt plays only on the first
	 * showing, and cancelling, which is possible only when isOKBack, closes the activity.
	 * keyinDialog is kept so the error and confirm dialogs can re-show it after OK dismisses it.
	 */
	private synchronized void popKeyin(int titleId, int msgId, int labelId, int inputType) {
		if (edit1Value == null)
			VSpeech.ringspeak(FormsLW_DVIR.this, getString(msgId));
		
		LayoutInflater inflater = getLayoutInflater();
		View vKeyin = inflater.inflate(R.layout.keyin_2edit, null);
		
		TextView lEdit = (TextView)vKeyin.findViewById(R.id.ledit1);
		lEdit.setText(labelId);
		
		TextView edit = (TextView)vKeyin.findViewById(R.id.edit1);
		edit.setInputType(inputType);
		if (edit1Value != null)
			edit.setText(edit1Value);
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				edit1Value = s.toString();
			}
		});
		
		lEdit = (TextView)vKeyin.findViewById(R.id.ledit2);
		edit = (TextView)vKeyin.findViewById(R.id.edit2);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (edit2Value != null)
				edit.setText(edit2Value);
			lEdit.setText(R.string.lw_odometer);
			edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {	
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					edit2Value = s.toString();
				}
			});
        
        keyinDialog = new AlertDialog.Builder(this)
    	    .setTitle(titleId)
    	    .setView(vKeyin)
    	    .setCancelable(isOKBack)
    	    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
    	    {
    	        public void onClick(DialogInterface dialog, int which) { 
    	        	checkKeyin();
    	        }
    	    })
    	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).show();
	}
	
	/**
	 * A driver id error takes priority over a mileage error. Valid input goes to confirmation when
	 * names are available, otherwise it is saved against the pre stop and the header is refreshed.
	 */
	private synchronized void checkKeyin() {
		if (edit1Value != null)
			edit1Value = edit1Value.replaceAll("\n", "");
		boolean isValidDriverId = (edit1Value != null && edit1Value.length() > 0 && LWDefs.get().isValidDriverId(edit1Value));
		boolean isValidMileage = LWDefs.get().isValidMileage(edit2Value);
		
		if (!isValidDriverId || !isValidMileage) {
			String title = null, message = null, desc = null;
			if (!isValidDriverId) {
				title = getString(R.string.lw_err_invalid_driverid);
				message = title;
				desc = edit1Value;
			} else {
				message = getString(R.string.lw_invalid_odometer);
				title = message;
			}
			
			popErrorKeyin(title, message, desc);
		} else {
			// Assigned before confirmation so the name lookup uses the new id; Yes reassigns the
			// same values.
			driverId = edit1Value;
			mileage = edit2Value;
            
			// The confirmation dialog is shown only when driver names are available. Otherwise
			// the values are saved directly.
			if (LWDefs.get().hasDriverName()) {
				driverName = LWDefs.get().getNameById(driverId);
				popConfirmKeyin();
			} else if (preStop != null) {
				LWDefs.get().setMileage(mileage);
				LWDefs.get().setDriverId(preStop.stop, driverId, mileage);
				sDateTime = M4Util.toDateTime(new Date().getTime());
				initInfo();
			}
		}
	}
	
	/**
	 * OK re-shows keyinDialog; its view is reused, so typed values remain.
	 */
	private synchronized void popErrorKeyin(final String title, final String msg, final String extra) {
		VSpeech.ringspeak(this, msg);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(extra)
			.setCancelable(false)
			.setPositiveButton(R.string.status_btn_ok, 
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			keyinDialog.show();
			    		}
			    }).show();
	}
	
	/**
	 * Shows the looked-up name; Yes saves id and mileage against the pre stop and refreshes the
	 * header, and No reopens the entry dialog.
	 */
	private synchronized void popConfirmKeyin() {
		VSpeech.ringspeak(this, getString(R.string.lw_confirm_title));
		new AlertDialog.Builder(this)
			.setTitle(R.string.lw_confirm_title)
			.setMessage(driverName)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (preStop != null) {
						driverId = edit1Value;
						mileage = edit2Value;
						
						LWDefs.get().setMileage(mileage);
						LWDefs.get().setDriverId(preStop.stop, driverId, mileage);
						
						Date date = new Date();
					    sDateTime = M4Util.toDateTime(date.getTime());
					    
						initInfo();
					}
				}
			})
			.setNegativeButton(R.string.btn_no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					keyinDialog.show();
				}
			})
			.show();
	}
	
	/**
	 * Reuses the two-field layout with the first pair hidden; invalid mileage leads to an error
	 * dialog that reopens this one.
	 */
	private synchronized void popMileage() {
		if (edit2Value == null)
			VSpeech.ringspeak(this, getString(R.string.lw_odometer_msg));
		
		LayoutInflater inflater = getLayoutInflater();
		View vKeyin = inflater.inflate(R.layout.keyin_2edit, null);
		
		TextView lEdit = (TextView)vKeyin.findViewById(R.id.ledit1);
		TextView edit = (TextView)vKeyin.findViewById(R.id.edit1);
		
		lEdit.setVisibility(View.GONE);
		edit.setVisibility(View.GONE);
		
		lEdit = (TextView)vKeyin.findViewById(R.id.ledit2);
		edit = (TextView)vKeyin.findViewById(R.id.edit2);
			if (edit2Value != null)
				edit.setText(edit2Value);
			lEdit.setText(R.string.lw_odometer);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {	
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					edit2Value = s.toString();
				}
			});
        
        mileageDialog = new AlertDialog.Builder(this)
    	    .setTitle(R.string.lw_key_mileage)
    	    .setView(vKeyin)
    	    .setCancelable(isOKBack)
    	    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
    	    {
    	        public void onClick(DialogInterface dialog, int which) { 
    	        	if (!LWDefs.get().isValidMileage(edit2Value)) {
    					popErrorMileage(R.string.lw_invalid_odometer);
    				} else {
    					mileage = edit2Value;
    					LWDefs.get().setMileage(mileage);
    					// Saved against postStop whichever stop dvirStop is.
    					LWDefs.get().setDriverId(postStop.stop, driverId, mileage);
    					
    					Date date = new Date();
    				    sDateTime = M4Util.toDateTime(date.getTime());
    				    
    					initInfo();
    				}
    	        }
    	    })
    	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling closes the activity only when the typed mileage is invalid.
					if (!LWDefs.get().isValidMileage(edit2Value)) {
						finish();
					}
				}
			}).show();
	}
	
	private synchronized void popErrorMileage(final int msgResId) {
		VSpeech.ringspeak(this, getString(msgResId));
		new AlertDialog.Builder(this)
			.setTitle(msgResId)
			.setCancelable(false)
			.setPositiveButton(R.string.status_btn_ok, 
					new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			// OK already dismissed mileageDialog, so it is shown again for another
			    			// try.
			    			mileageDialog.show();
			    		}
			    }).show();
	}
}
