/*
 * Runs a vehicle inspection screen that lists defect checkboxes, shows driver, date and mileage,
 * and collects comments and a certification tick. It sends the result as a pipe-delimited record.
 * onCreate sets the order: initData picks the pre or post stop, decides whether the screen is
 * editable, may open driver ID or odometer dialogs and loads stored answers. initForm then builds
 * checkboxes from the form's 'C' fields or a resource array, and initInfo fills the header. Accept
 * runs doSend, which serializes with getFormData, stores the record on the stop through LWDefs,
 * reparses it into the static fieldValues and transmits it. Static helpers tell other screens
 * whether the form exists and whether a route may start or a stop needs an inspection.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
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

import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.model.M4Field;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormsLW_DVIR extends Activity {
	/**
	 * Form id looked up by existDVIR and initForm; it matches the second column of the rows below.
	 */
	public static final int FORMID = 100;
	private final static String B_YES = "Y";
	/**
	 * These statics outlive each activity instance: defects, form and lstDefects are loaded once
	 * per process and reused, while fieldValues is reset on every initData.
	 */
	private static String[] defects = null;
	private static M4Form form = null;
	private static List<String> lstDefects = null;
	/**
	 * Parsed answers keyed by field id: ticked checkbox ids map to "Y", attribute ids from
	 * IDX_ATTR_BEGIN map to their text. Null when nothing was stored or parsed.
	 */
	private static Map<Integer, String> fieldValues = null;

	/**
	 * First field id of the attribute block (tractor, driver ID, name, date/time, comments,
	 * mileage, Pre/Post). initForm replaces it with the id of the first non-checkbox form field.
	 * initData runs before initForm in onCreate, so it reads whatever value is set at that moment.
	 */
	private static int IDX_ATTR_BEGIN = 60;
	private static final String[] LWDVIRForm = {
			"DFM1|100|1|Vehicle Inspection|R|",
	};

	/**
	 * Same pipe-separated layout as the form row: form id 100, field id, label, then type.
	 * Checkbox rows of type 'C' come first with ids 1 to 21, and text rows of type 'T' start at
	 * 60, the default of IDX_ATTR_BEGIN.
	 */
	private static final String[] LWDVIRFieldData = {
			"DFM1|100|1|Air Tanks/Fluid Leaks|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|2|Brakes|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|3|Coupling Devices|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|4|Emergency Equipment|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|5|Fire Extinguisher|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|6|Horn|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|7|Load Straps|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|8|Mirrors/Rear Vision|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|9|Parking Brakes|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|10|Safety Equipment|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|11|Spill Kits|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|12|Steering|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|13|Tires|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|14|Welds|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|15|Wheels and Rims|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|16|Windshield|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|17|Windshield Wipers|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|18|Brake Lights|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|19|Head Lights|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|20|Turn Signals|C|A|1|Y|0|Y|Y^N|",
			"DFM1|100|21|Marker Lights|C|A|1|Y|0|Y|Y^N|",
			
			"DFM1|100|60|Tractor|T|A|1|Y|0|Y||",
			"DFM1|100|61|DriverId|T|A|1|Y|0|Y||",
			"DFM1|100|62|DriverName|T|A|1|Y|0|Y||",
			"DFM1|100|63|DateTime|T|A|1|Y|0|Y||",
			"DFM1|100|64|Comments|T|A|1|Y|0|Y||",
			"DFM1|100|65|Mileage|T|A|1|Y|0|Y||",
			"DFM1|100|66|Pre or Post|T|A|1|Y|0|Y||",
	};

	private TextView lTitle;
	/**
	 * Filled in display order by buildCheckBox; getFormData turns list index i into field id i +
	 * 1.
	 */
	private List<CheckBox> lstCheckBoxes;
	private TextView mDriver;
	private TextView mDriverName;
	private TextView mDate;
	private TextView mMileage;
	private ViewGroup mCheckBoxes;
	private CheckBox ckbCertify;
	private LayoutInflater inflater;
	/**
	 * Header values shown by initInfo and written by getFormData as the attribute block.
	 */
	private String tractor, driverId, driverName, sDateTime, comments, mileage;
	private Button btnAccept;
	/**
	 * dvirStop is whichever of preStop or postStop this screen inspects, chosen in initData.
	 */
	private VStop preStop, postStop, dvirStop;
	/**
	 * False makes the screen read-only: checkboxes and certify are not clickable, comments are not
	 * focusable and Accept is hidden.
	 */
	private boolean toModify;
	/**
	 * Count of ticked defects. initNumDefects sets it from stored data, then the checkbox
	 * listeners track it; a positive count makes Accept show a warning before sending.
	 */
	private int numDefects;

	/**
	 * Text typed in the key-in dialogs, kept across reopenings so a retry is prefilled and the
	 * spoken prompt is not repeated.
	 */
	private String edit1Value, edit2Value;
	/**
	 * Set true once the driver dismisses any key-in or mileage error dialog; after that the
	 * isValidMileage check is skipped for this activity.
	 */
	private boolean validMileage;

	/**
	 * Order matters: initData must run before initForm and initInfo, because it sets toModify,
	 * dvirStop and fieldValues, which the checkbox states, clickability and header text read.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forms_lwdvir);

		initData();

		ImageView img = (ImageView) findViewById(R.id.imageView1);
		String logo = VMedia.getLogo();
		if (logo != null) {
			img.setImageDrawable(Drawable.createFromPath(logo));
		}
		mDriver = (TextView) findViewById(R.id.driverid);
		mDriverName = (TextView) findViewById(R.id.drivername);
		mDate = (TextView) findViewById(R.id.date);
		mMileage = (TextView) findViewById(R.id.miles);
		lTitle = (TextView) findViewById(R.id.textView1);

		mCheckBoxes = (ViewGroup) findViewById(R.id.defects);
		inflater = getLayoutInflater();
		initForm();

		TextView mComments = (TextView) findViewById(R.id.comments);
		// getFormData calls replace on comments, so a null value must become an empty string here.
		if (comments == null) {
			comments = "";
		}
		mComments.setText(comments);
		mComments.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			// Keeps comments in step with the view so getFormData sends the current text.
			public void afterTextChanged(Editable s) {
				comments = s.toString();
			}
		});
		mComments.setFocusable(toModify);

		ckbCertify = (CheckBox) findViewById(R.id.certify);

		initInfo();

		ckbCertify.setClickable(toModify);
		// Read-only screens show the certification as already ticked. This runs before the
		// listener is attached, so the change does not reach isOKToSubmit and btnAccept while
		// btnAccept is still unassigned.
		ckbCertify.setChecked(!toModify);
		ckbCertify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btnAccept.setEnabled(isOKToSubmit());
			}
		});

		// Assigned after the certify and checkbox listeners are created; those listeners only
		// reach it on user taps, which come after onCreate.
		btnAccept = (Button) findViewById(R.id.button1);
		if (!toModify) {
			btnAccept.setVisibility(View.GONE);
		} else {
			btnAccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With any defect ticked, the note is spoken and shown in a non-cancellable
					// dialog, and sending waits for its OK.
					if (numDefects > 0) {
						VSpeech.ringspeak(FormsLW_DVIR.this, getString(R.string.lw_dvir_note));
						new AlertDialog.Builder(FormsLW_DVIR.this)
								.setTitle(R.string.lw_pop_title)
								.setMessage(R.string.lw_dvir_note)
								.setCancelable(false)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												doSend();
											}
										}).show();
					} else {
						doSend();
					}
				}
			});

			// Starts disabled; the certify and checkbox listeners enable it once the certification
			// box is ticked.
			btnAccept.setEnabled(false);
		}
	}

	/**
	 * Loads the form once and caches it in the static field; while no form is found, the lookup
	 * repeats on each call. Returns true only when the form exists and VStop.vstops is set.
	 */
	public static synchronized boolean existDVIR() {
		if (form == null) {
			FormManager mgr = new FormManager();
			form = mgr.getForm(FormsLW_DVIR.FORMID);
		}
		
		return (form != null && VStop.vstops != null);
	}

	/**
	 * True under the same conditions as existDVIR.
	 */
	public static synchronized boolean enabled() {
		return (existDVIR() && VStop.vstops != null);
	}

	/**
	 * With no inspection form the route may always start; otherwise a DVIR must be stored for the
	 * pre stop or the post stop. Example: form present, pre stop stored, post stop empty gives
	 * true.
	 */
	public static synchronized boolean canStartRoute() {
		boolean isValid = !existDVIR();

		if (!isValid) {
			VStop preStop = LWDefs.get().getPreStop();
			VStop postStop = LWDefs.get().getPostStop();
			String preDVIR = null;
			String postDVIR = null;
			if (preStop != null) {
				preDVIR = LWDefs.get().getDVIR(preStop.stop);
			}
			if (postStop != null) {
				postDVIR = LWDefs.get().getDVIR(postStop.stop);
			}

			isValid = (preDVIR != null || postDVIR != null);
		}

		return isValid;
	}

	/**
	 * actId 10 concerns the pre stop and 11 the post stop; any other id gives false. Stops are
	 * compared by reference, so cur must be the same VStop object LWDefs returns. For 10, a pre
	 * stop that has arrived and already holds a DVIR no longer requires one; for 11 the post stop
	 * always does.
	 */
	public static synchronized boolean requireDVIR(VStop cur, int actId) {
		boolean required = false;
		if (existDVIR()) {
			if (actId == 10) {
				VStop pre = LWDefs.get().getPreStop();
				String preDVIR = LWDefs.get().getDVIR(pre.stop);
				required = (cur == pre);
				if (required && pre.hasArrived() && preDVIR != null) {
					required = false;
				}
			} else if (actId == 11) {
				VStop post = LWDefs.get().getPostStop();
				required = (cur == post);
			}
		}

		return required;
	}

	/**
	 * Inflates one row without attaching it; the caller adds it. The stored state is looked up as
	 * key + 1 because field ids start at 1 while key is the list index, matching getFormData.
	 * setChecked runs before the listener is set, so preloaded ticks do not change numDefects;
	 * initNumDefects counts those instead.
	 */
	private synchronized View buildCheckBox(final int key, String value) {
		ViewGroup mCheck = (ViewGroup) inflater.inflate(R.layout.form_lwdvir_row, mCheckBoxes, false);

		CheckBox ckb = (CheckBox) mCheck.findViewById(R.id.checkBox1);
		ckb.setText(value);

		ckb.setClickable(toModify);
		ckb.setChecked(isChecked(key + 1));
		ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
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

		return mCheck;
	}

	/**
	 * Chooses dvirStop and toModify. If the post stop has arrived, the post stop is used,
	 * read-only when its DVIR is stored. Else if the pre stop has arrived, the pre stop is used,
	 * editable only without a stored DVIR. Otherwise the pre stop is used and is editable.
	 */
	private synchronized void initData() {
		preStop = LWDefs.get().getPreStop();
		postStop = LWDefs.get().getPostStop();

		// preStop and postStop are dereferenced without null checks, so both must exist when this
		// screen opens.
		String postDVIR = LWDefs.get().getDVIR(postStop.stop);

		toModify = true;
		dvirStop = preStop;
		if (postStop.hasArrived()) {
			// post stop arrived - allow user to edit postDVIR only
			dvirStop = postStop;
			if (postDVIR != null) {
				// post DVIR exists
				toModify = false;
			}
		} else if (preStop.hasArrived()) {
			// post stop NOT arrived and pre stop arrived - allow user to edit
			// preDVIR only
			String preDVIR = LWDefs.get().getDVIR(preStop.stop);
			toModify = (preDVIR == null);
		}

		String dvir = LWDefs.get().getDVIR(dvirStop.stop);
		// Only a fresh editable inspection prompts: a hook stop without a known driver ID asks for
		// driver ID and odometer, and any other stop asks for odometer only. The dialogs are
		// asynchronous; their OK handlers later refresh the header through initInfo.
		if (toModify && dvir == null) {
			if (dvirStop.stop.isHook()) {
				// popup to enter driver ID
				if (!LWDefs.get().hasDriverId(dvirStop.stop)) {
					popKeyin(R.string.lw_key_title, R.string.lw_key_msg,
							R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
				}
			} else {
				// popup to enter/confirm mileage
				popMileage();
			}
		}

		// fieldValues is static, so it is cleared and the stored data of this stop is parsed again;
		// doSend refills it with the data just sent.
		fieldValues = null;
		if (fieldValues == null) {
			String data = LWDefs.get().getDVIR(dvirStop.stop);
			if (data != null) {
				initDVIR(data);
			}
		}

		// Reads six attribute values at consecutive ids from IDX_ATTR_BEGIN; the seventh,
		// Pre/Post, is not read back. With base 60: 60 tractor, 61 driver ID, 62 name, 63
		// date/time, 64 comments, 65 mileage.
		if (fieldValues != null) {
			int idx = IDX_ATTR_BEGIN;
			Map<Integer, String> values = fieldValues;
			tractor = values.get(idx);
			idx++;
			driverId = values.get(idx);
			idx++;
			driverName = values.get(idx);
			idx++;
			sDateTime = values.get(idx);
			idx++;
			comments = values.get(idx);
			idx++;
			mileage = values.get(idx);
			initNumDefects();
		}

		// An editable screen replaces header values with current ones: now, profile VID, the
		// stop's driver from LWDefs and the stored mileage. Checkbox answers and comments loaded
		// above are kept.
		if (toModify) {
			Date dToday = new Date();
			sDateTime = M4Util.toDateTime(dToday.getTime());

			tractor = M4Profile.getData("VID");

			driverId = "";
			driverName = "";
			M4Stop stop = (dvirStop != null) ? dvirStop.stop : null;
			if (stop != null) {
				driverId = LWDefs.get().getDriverId(stop);
				if (driverId == null) {
					driverId = "";
				}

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
	 * Defect labels are read once per process from the form's fields in order, up to the first
	 * non-'C' field, whose id becomes IDX_ATTR_BEGIN. For ids 1 to 21 of type C followed by id 60
	 * of type T, this gives 21 labels and base 60. If the form is missing or starts with a non-C
	 * field, lstDefects stays null and the resource array is used.
	 */
	private synchronized void initForm() {
		if (lstDefects == null) {
			if (form == null) {
				form = M4Form.get(FORMID);
			}

			if (form != null) {
				form.getFields();
				if (form.fields != null) {
					int num = form.fields.size();
					for (int ii = 0; ii < num; ii++) {
						M4Field field = (M4Field) form.fields.get(ii);
						if (field.type != 'C') {
							// A non-numeric field id throws NumberFormatException here.
							IDX_ATTR_BEGIN = Integer.parseInt(field.id);
							break;
						} else {
							if (lstDefects == null) {
								lstDefects = new ArrayList<String>();
							}
							lstDefects.add(field.label);
						}
					}
				}
			}
		}

		if (lstDefects != null) {
			initCheckBoxes();
		} else {
			initDefects();
		}
	}

	private synchronized void initCheckBoxes() {
		if (lstDefects != null) {
			int num = lstDefects.size();
			for (int key = 0; key < num; key++) {
				View mCheck = buildCheckBox(key, (String) lstDefects.get(key));
				mCheckBoxes.addView(mCheck);
			}
		}
	}

	/**
	 * Called at start and again from the key-in and mileage dialogs to redraw the header after the
	 * driver enters data. Drop stops get the post-trip title; mileage shows only when non-empty,
	 * for example "12345 miles".
	 */
	private synchronized void initInfo() {
		String title = String.format(getString(R.string.lw_dvir_title),
				tractor);
		if (dvirStop.stop.isDrop()) {
			title = String.format(getString(R.string.lw_dvir_title_post),
					tractor);
		}
		lTitle.setText(title);
		mDriver.setText(driverId);
		mDriverName.setText(driverName);
		mDate.setText(sDateTime);

		String mile = "";
		if (mileage != null && mileage.length() > 0) {
			mile = mileage + " miles";
		}
		mMileage.setText(mile);

		String cerfifystatement = String.format(
				getString(R.string.lw_dvir_certify), driverName);

		ckbCertify.setText(cerfifystatement);
	}

	/**
	 * Fallback labels come from the lw_dvir_values resource array, cached in the static field;
	 * saved ids are still position + 1.
	 */
	private synchronized void initDefects() {
		if (defects == null) {
			defects = getResources().getStringArray(R.array.lw_dvir_values);
		}

		if (defects != null) {
			int num = defects.length;
			for (int key = 0; key < num; key++) {
				View mCheck = buildCheckBox(key, (String) defects[key]);
				mCheckBoxes.addView(mCheck);
			}
		}
	}

	/**
	 * A stored key means the item was ticked, since getFormData writes only checked boxes.
	 */
	private synchronized boolean isChecked(int key) {
		return (fieldValues != null && fieldValues.containsKey(key));
	}

	/**
	 * Back is allowed on a read-only screen or once a DVIR is stored for this stop; otherwise
	 * onBackPressed ignores the press, so an editable inspection must be submitted.
	 */
	private synchronized boolean isOKToCancel() {
		String curDVIR = (dvirStop != null) ? LWDefs.get().getDVIR(dvirStop.stop) : null;

		return (!toModify || curDVIR != null);
	}

	public void onBackPressed() {
		if (isOKToCancel()) {
			super.onBackPressed();
		}
	}

	/**
	 * Only the certification tick gates Accept; defects and comments are not required.
	 */
	private synchronized boolean isOKToSubmit() {
		boolean doneCertify = ckbCertify.isChecked();

		return doneCertify;
	}

	/**
	 * Builds "count|id=value|...": one "id=Y" per ticked box, with id index + 1, then seven
	 * attributes at consecutive ids from IDX_ATTR_BEGIN. Example: boxes 2 and 13 ticked with base
	 * 60 gives "9|2=Y|13=Y|60=…|66=Pre", where the count is 2 + 7 = 9.
	 */
	private synchronized String getFormData() {
		StringBuffer sb = new StringBuffer();

		int count = 0;
		if (lstCheckBoxes != null) {
			int num = lstCheckBoxes.size();
			for (int ii = 0; ii < num; ii++) {
				CheckBox ckb = lstCheckBoxes.get(ii);
				if (ckb.isChecked()) {
					int fieldId = ii + 1;
					sb.append("|" + fieldId + "=" + B_YES);
					count++;
				}
			}
		}
		String dvirType;
		// Hook stops are recorded as Pre, every other stop as Post.
		if(dvirStop.stop.isHook()) {
			dvirType = "Pre";
		}else {
			dvirType = "Post";
		}

		// Pipes and equals signs in comments become spaces so the text cannot split the record
		// when initDVIR parses it.
		String[] values = { tractor, driverId, driverName, sDateTime, comments.replace("|", " ").replace("=", " "),
				mileage, dvirType };
		int num = values.length;
		for (int jj = 0; jj < num; jj++) {
			int key = IDX_ATTR_BEGIN + jj;
			sb.append("|" + key + "=" + values[jj]);
		}
		count += num;

		String s = String.valueOf(count);
		String data = s + sb.toString();

		return data;
	}

	/**
	 * Reverses getFormData. Element 0, the count, is skipped, and each remaining piece must split
	 * into exactly two parts on '='; other pieces are dropped. Keys must be numeric or parseInt
	 * throws, and fieldValues stays null when no pair parses.
	 */
	private synchronized void initDVIR(String data) {
		fieldValues = null;

		if (data != null) {
			String[] arrValues = M4Util.splitString(data, "|");
			if (arrValues != null) {
				int num = arrValues.length;
				for (int ii = 1; ii < num; ii++) {
					String[] keyValue = M4Util.splitString(arrValues[ii], "=");
					if (keyValue != null && keyValue.length == 2) {
						if (fieldValues == null) {
							fieldValues = new HashMap<Integer, String>();
						}

						fieldValues.put(Integer.parseInt(keyValue[0]),
								keyValue[1]);
					}
				}
			}
		}
	}

	private synchronized void initNumDefects() {
		numDefects = 0;

		if (fieldValues != null) {
			for (String value : fieldValues.values()) {
				if (value != null && value.equals(B_YES)) {
					numDefects++;
				}
			}
		}
	}

	/**
	 * The record is stored on the stop before finish, so canStartRoute, requireDVIR and
	 * isOKToCancel see it afterwards. Reparsing keeps the static fieldValues equal to what was
	 * sent, and mileage typed in the key-in dialog reaches LWDefs here.
	 */
	private synchronized void doSend() {
		String formData = getFormData();

		LWDefs.get().setMileage(mileage);
		LWDefs.get().setDVIR(dvirStop.stop, formData);

		initDVIR(formData);

		MobilSend.LWFormDVIR(formData);

		finish();
	}

	/**
	 * Two-field dialog for driver ID and odometer. The prompt is spoken only before anything is
	 * typed, and earlier text is restored on reopen. It cannot be cancelled: OK runs checkKeyin,
	 * whose error dialog reopens this one, so it repeats until both values pass. On success the
	 * timestamp is renewed and the header redrawn.
	 */
	public void popKeyin(int title, int msg, int edit1_label, int inputMask) {
		if (edit1Value == null) {
			VSpeech.ringspeak(this, getString(msg));
		}
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(edit1_label);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(inputMask);
		if (edit1Value != null) {
			mEdit1.setText(edit1Value);
		}

		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				edit1Value = s.toString();
			}
		});

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (edit2Value != null) {
			mEdit2.setText(edit2Value);
		}
		lEdit2.setText(R.string.lw_odometer);

		mEdit2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				edit2Value = s.toString();
			}
		});

		new AlertDialog.Builder(this).setTitle(title).setView(vkeyin)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (checkKeyin()) {
							Date dToday = new Date();
							sDateTime = M4Util.toDateTime(dToday.getTime());
							initInfo();
						}
					}
				}).show();
	}
	
	/**
	 * Newlines are stripped from the ID before checking. The ID must be non-empty and pass
	 * isValidDriverId, and mileage passes through validMileage or isValidMileage. When LWDefs has
	 * driver names, the name is looked up and a confirmation opened, but driverId and mileage are
	 * set and true returned at once. On failure the ID error takes precedence over the mileage
	 * error.
	 */
	private synchronized boolean checkKeyin() {
		boolean valid = false;

		if (edit1Value != null) {
			edit1Value = edit1Value.replaceAll("\n", "");
		}
		boolean isValidId = (edit1Value != null && edit1Value.length() > 0 && LWDefs.get().isValidDriverId(edit1Value));
		boolean isValidMileage = (validMileage || LWDefs.get().isValidMileage(edit2Value));
		if (isValidId && isValidMileage) {
			if (LWDefs.get().hasDriverName()) {
				driverName = LWDefs.get().getNameById(edit1Value);
				popConfirmKeyin();
			}
			driverId = edit1Value;

			// remember mileage
			mileage = edit2Value;
			valid = true;
		} else {
			String title = null;
			String voiceMsg = null;
			String msg = null;
			if (!isValidId) {
				title = getString(R.string.lw_err_invalid_driverid);
				voiceMsg = title;
				msg = edit1Value;
			} else if (!isValidMileage) {
				title = getString(R.string.lw_invalid_odometer);
				voiceMsg = title;
				msg = null;
			}
			popErrorKeyin(title, voiceMsg, msg);
		}

		return valid;
	}

	/**
	 * Speaks and shows the error. Its OK sets validMileage whichever check failed, then reopens
	 * the key-in dialog.
	 */
	private void popErrorKeyin(String title, String voice, String values) {
		VSpeech.ringspeak(this, voice);

		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(values)
				.setCancelable(false)
				.setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						validMileage = true;
						popKeyin(R.string.lw_key_title, R.string.lw_key_msg, R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
					}
				}).show();
	}

	/**
	 * Yes stores the entered ID on the pre stop through LWDefs; No reopens the key-in dialog with
	 * its previous text.
	 */
	private void popConfirmKeyin() {
		VSpeech.ringspeak(this, getString(R.string.lw_confirm_title));

		new AlertDialog.Builder(this).setTitle(R.string.lw_confirm_title)
				.setMessage(driverName)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (preStop != null) {
							LWDefs.get().setDriverId(preStop.stop, edit1Value);
						}
					}
				}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						popKeyin(R.string.lw_key_title,
								R.string.lw_key_msg,
								R.string.lw_key_edit1_label, InputType.TYPE_CLASS_NUMBER);
					}
				}).show();
	}

	/**
	 * Reuses the two-field layout with the ID row hidden. OK either shows popErrorMileage, which
	 * reopens this dialog, or keeps the mileage in the field and in LWDefs, renews the timestamp
	 * and redraws the header.
	 */
	public void popMileage() {
		if (edit2Value == null) {
			VSpeech.ringspeak(this, getString(R.string.lw_odometer_msg));
		}

		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		lEdit1.setVisibility(View.GONE);
		mEdit1.setVisibility(View.GONE);

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);

		if (edit2Value != null) {
			mEdit2.setText(edit2Value);
		}
		lEdit2.setText(R.string.lw_odometer);

		mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				edit2Value = s.toString();
			}
		});

		new AlertDialog.Builder(this).setTitle(R.string.lw_key_mileage)
				.setView(vkeyin).setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean isValidMileage = (validMileage || LWDefs.get().isValidMileage(edit2Value));
						if (!isValidMileage) {
							popErrorMileage(R.string.lw_invalid_odometer);
						} else {
							Date dToday = new Date();
							sDateTime = M4Util.toDateTime(dToday.getTime());

							mileage = edit2Value;
							LWDefs.get().setMileage(mileage);
							initInfo();
						}
					}
				}).show();
	}

	private void popErrorMileage(int title) {
		VSpeech.ringspeak(this, getString(title));

		new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
				.setPositiveButton(R.string.status_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								validMileage = true;
								popMileage();
							}
						}).show();
	}
}
