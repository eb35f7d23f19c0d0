/*
 * Shows a data-entry form built at run time from a list of M4Field objects and sends the filled
 * fields for a stop. onCreate picks the target stop, loads the fields, and calls buildForm.
 * buildForm turns each field's viewType into a widget whose listener writes back into the M4Field
 * held in the view's tag. The OK button validates and then calls doSubmit, which sends the form
 * and either finishes or, for stops with several tickets, clears the widgets and asks for the next
 * ticket. All date and time pickers share one Calendar, dateAndTime.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Field;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Forms extends Activity {
	/**
	 * Consulted only by onBackPressed; a route form sets it so back works only once its stop has a
	 * submitted form.
	 */
	boolean isOKBack;
	/**
	 * When false, doSubmit sends nothing and only hands RESULT_OK back to the caller.
	 */
	boolean isOKSubmit;
	LayoutInflater inflater;
	ViewGroup mainView;
	/**
	 * Set in buildEdit only when M4Flag.isRosenau(); with several edit fields it holds the last
	 * one, and only its text is added to the user dictionary.
	 */
	AutoCompleteTextView mAutoEdit;
	StringBuffer sb = new StringBuffer();
	TextView mTitle;
	TextView mHeader;
	TextView mText;
	/**
	 * Non-null only in multi-ticket mode; collects the widgets that clearEditViews resets between
	 * tickets.
	 */
	private List<View> editViews;
	/**
	 * Tickets not yet submitted. OK in the picker removes the chosen one, and the list becomes
	 * null once empty, so doSubmit then finishes instead of asking again.
	 */
	private List<M4Stop> multiStops;
	/**
	 * The stop the form is sent for; when null, doSubmit sends nothing.
	 */
	M4Stop formStop = null;
	/**
	 * Positive button of the ticket picker, kept disabled until a ticket is chosen.
	 */
	Button btnOK;
	
	M4Form m4form = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forms);

		// Build the form
		Intent intent = getIntent();

		if (intent != null) {
			// Both extras default to true, so an intent without them allows back and submit.
			isOKBack = intent.getBooleanExtra("back", true);
			isOKSubmit = intent.getBooleanExtra("submit", true);
		}
		if (VStop.curStop != null) {
			formStop = VStop.curStop.stop;
		}

		// Route forms go to the first stop; multi-ticket stops ask for a ticket first
		if (M4Flag.requireRouteForm() && SelectForm.curForm != null &&
			!SelectForm.curForm.isStop()) { 
			
			// A route form always targets the first stop, or none when vstops is null.
			formStop = VStop.vstops != null ? VStop.vstops.get(0).stop : null;
			isOKBack = formStop != null && formStop.hasFormSubmitted();

		}
		else if (VStop.curStop != null && VStop.curStop.isMultiTickets()
				&& (M4Flag.requireSelTicketArrive() || M4Flag.requireSelTicketDepart())) {

			// Get all ticketstops
			multiStops = VStop.curStop.listStops();
			
			// If listStops gives null, editViews stays null and no ticket picker is shown.
			if (multiStops != null) {
				editViews = new ArrayList<View>();
			}

		}

		// Clearing the three text views first lets the checks after buildForm tell whether the
		// form supplied a title, header or text field.
		initView();
		final ImageView img = (ImageView) findViewById(R.id.imageView1);
		String logo = VMedia.getLogo();
		
		if (logo != null) {
			img.setImageDrawable(Drawable.createFromPath (logo));
		}

		mainView = (ViewGroup) findViewById(R.id.mainview);
		inflater = this.getLayoutInflater();

		// Read in the xml form that was selected by the driver
		m4form = SelectForm.curForm;
		m4form.getFields();
		
		// With no fields loaded, the XML file named by the form label is read and parsed into
		// m4form.fields.
		if (m4form.fields == null) {
			String xmlData = VMedia.readXmlFileData(m4form.formLabel);
			m4form.getXmlFields(xmlData);
		}
		buildForm(m4form.fields);

		// Without a viewType 0 field the form label becomes the title; a missing header or text
		// field hides that view.
		if (mTitle == null) {
			mTitle = (TextView) findViewById(R.id.textView1);
			mTitle.setText(m4form.formLabel);
		}

		if (mHeader == null) {
			mHeader = (TextView) findViewById(R.id.textView2);
			mHeader.setVisibility(View.GONE);
		}

		if (mText == null) {
			mText = (TextView) findViewById(R.id.textView3);
			mText.setVisibility(View.GONE);
		}
		
		Button btn = (Button) findViewById(R.id.button1);
		M4Form thisForm = m4form;
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						
				String errInputs = null;
				// validateFields returns null when every field passes; otherwise each returned
				// entry becomes its own tab-indented line under the error heading.
				ArrayList<String> errFields = thisForm.validateFields(); 
				if (errFields != null) {
					StringBuffer sb = new StringBuffer();
					sb.append(getString(R.string.forms_error)+ "\n");
					int num = errFields.size();
					for (int ii=0; ii<num; ii++) {
						sb.append("\t"+errFields.get(ii)+"\n");
					}
					errInputs = sb.toString();									
				}
				
				// Errors block submission. A true validateAlert shows a warning and submits only
				// after OK. Otherwise the form is submitted at once.
				if (errInputs != null) {
					new AlertDialog.Builder(Forms.this)
					.setTitle(R.string.error)
					.setIcon(android.R.drawable.ic_dialog_alert)					
					.setMessage(errInputs)
					.setPositiveButton(R.string.forms_btn_ok, null)
					.show();
				}
				else if (thisForm.validateAlert()) {
					new AlertDialog.Builder(Forms.this)
					.setTitle(R.string.alert_warning_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.form_alert_contactdispatcher)
					.setPositiveButton(R.string.forms_btn_ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doSubmit();
							}})
					.show();
				}
				else {
					doSubmit();
				}
			}
		});
		
		if (multiStops != null) {
			popSelectTickets();
		}

	}

	private synchronized void doSubmit() {
		String word;
		
		// The word is stored before sending, whether or not the form is then sent.
		if (mAutoEdit != null) {
			word = mAutoEdit.getText().toString();
			VUserDictionary.add(Forms.this, word);
		}
		
		if (isOKSubmit) {
			if (formStop != null) {
				MobilSend.Form (formStop, m4form);
				
				// For a route form the stop is marked as submitted, and MainActivity is told when
				// it is the current activity.
				if (M4Flag.requireRouteForm() && SelectForm.curForm != null &&
					!SelectForm.curForm.isStop())	{

					formStop.formSubmitted(m4form);
					
					if (VStop.curActivity instanceof MainActivity) {
						MainActivity main = (MainActivity) VStop.curActivity;
						main.doneStartForm();
					}
				}
			}
		} else {// return results to the calling activity
			Intent data = new Intent();
			setResult(Activity.RESULT_OK, data);
		}

		// Trace with tickets A and B: pick A and press OK, leaving [B]. Submit clears the widgets
		// and shows [B]. Pick B and press OK, which sets the list to null. The next submit then
		// finishes.
		if (multiStops != null) {
			clearEditViews();
			popSelectTickets();
		}
		else { 
			finish();
		}
	}
	
	private void popSelectTickets() {
		if (multiStops != null) {
			int num; 
			// Cleared so a ticket that was already submitted is never reused before a new choice
			// is made.
			formStop = null;
			
			if (multiStops != null) {
				num = multiStops.size();
			}
			else {
				num = 0;
			}
			
			String[] tickets;
			tickets = new String[num];
			
			for (int ii=0; ii<num; ii++) {
				// Entries keep list order, so the picker's index maps directly back to multiStops.
				tickets[ii] = multiStops.get(ii).getStringData(7);
			}

			AlertDialog dialog =  
				new AlertDialog.Builder(Forms.this)
				.setTitle(R.string.selecttickets_title)
				.setCancelable(false)
				.setSingleChoiceItems(tickets, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing only records the stop; it is removed from the list when OK is
						// pressed.
						formStop = multiStops.get(which);
						btnOK.setEnabled(true);
					}
				})
				.setPositiveButton(
					R.string.status_btn_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							multiStops.remove(formStop);
							
							if (multiStops.size() == 0) {
								multiStops = null;
							}
						}
					})
				.show();
			
			// The dialog's button is only available after show(), so it is disabled here, after
			// the dialog is shown.
			btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			btnOK.setEnabled(false);
		}
	}
	
	/**
	 * Puts each recorded widget back to its empty state for the next ticket. A check box's field
	 * is reset here, as its click listener does not run.
	 */
	private void clearEditViews() {

		if (editViews != null) {
			for (View view : editViews) {
				// Setting null text runs the edit's TextWatcher, which sets the field's value to
				// null and isSet to false.
				if (view instanceof AutoCompleteTextView) {
					((AutoCompleteTextView) view).setText(null);
				}
				else if (view instanceof CheckBox) {
					((CheckBox) view).setChecked(false);
					M4Field field = (M4Field) view.getTag();
					field.selection = 0;
					field.value = "No";
				}
				else if (view instanceof Spinner) {
					((Spinner) view).setSelection(-1);
				}	
				else if (view instanceof ToggleButton) {
					((ToggleButton) view).setChecked(false);
				}
			}
		}

	}
	
	@Override
	public void onBackPressed() {

		// When false, back presses are ignored and the activity stays open.
		if (isOKBack) {
			super.onBackPressed();
		}
	}

	// Build up the user interface form.
	private void buildForm(ArrayList<M4Field> form) {

		// A null field list builds an empty form.
		int num = 0;

		if (form != null) {
			num = form.size();
		}

		for (int ii = 0; ii < num; ii++) {
			View v, mCheckGrp, mCheck, mChoice, mToggle;
			M4Field field = form.get(ii);

			// build up the view
			switch (field.viewType) {
				
			case 0:
				buildTitle(field);
				break;
				
			case 1:
				buildHeader(field);
				break;
				
			case 2:
				buildText(field);
				break;
				
			case 3:
				v = buildEdit(field);
				mainView.addView(v);
				break;
				
			case 4:
				v = buildDate(field);
				mainView.addView(v);
				break;
				
			case 5:
				v = buildTime(field);
				mainView.addView(v);
				break;
				
			case 6:
				v = buildDateTime(field);
				mainView.addView(v);
				break;
				
			case 7:
				mCheckGrp = buildCheckGrp(field);
				mainView.addView(mCheckGrp);
				break;
				
			case 8:
				mCheck = buildCheck(field);
				mainView.addView(mCheck);
				break;
				
			case 9:
				mChoice = buildChoice(field);
				mainView.addView(mChoice);
				break;
				
			case 10:
				mToggle = buildToggle(field);
				mainView.addView(mToggle);
				break;
				
			default:
				break;
			}
		}

	}

	/**
	 * A later title field overwrites an earlier one and leaves mTitle non-null.
	 */
	private void buildTitle(M4Field field) {
		mTitle = (TextView) findViewById(R.id.textView1);
		mTitle.setText(field.label);
	}

	private void buildHeader(M4Field field) {

		mHeader = (TextView) findViewById(R.id.textView2);
		mHeader.setText(field.label);

	}

	private void buildText(M4Field field) {
		mText = (TextView) findViewById(R.id.textView3);
		mText.setText(field.label);

	}

	private View buildEdit(final M4Field field) {
		ViewGroup mEditGrp = (ViewGroup) inflater.inflate(R.layout.field_edit, mainView, false);
		TextView mLabel = ((TextView) mEditGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		AutoCompleteTextView mEdit = (AutoCompleteTextView) mEditGrp.findViewById(R.id.edit1);

		// The mask letter selects the keyboard type; any other mask keeps the layout's input type.
		switch (field.mask) {

		case 'F':
			mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
			
		case 'M':
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
			
		case 'N':
			mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
			
		case 'P':
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;

		default:
			break;
		}

		// A positive size caps the length; with size 10, an eleventh character is rejected.
		if (field.size > 0) {
			InputFilter.LengthFilter lenFilter = new InputFilter.LengthFilter(field.size);
			InputFilter[] filters = { lenFilter };
			mEdit.setFilters(filters);
		}

		M4Field thisField = field;
		
		if (M4Flag.isRosenau()) {
			VUserDictionary.enable(mEdit, null);
			mAutoEdit = mEdit;
		}

		mEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// s.replace runs this watcher again, so each nested call removes one newline; for
			// "a\nb\n" two nested calls leave "ab" before the value is stored.
			public void afterTextChanged(Editable s) {
				String value = s.toString();

				if (value != null && value.length() > 0) {
					// Only the Enter character is removed, so the value stays on one line.
					if (value.contains("\n")) {
						int nl = value.indexOf('\n');
						s.replace(nl, nl + 1, "");
					}
					thisField.value = s.toString();							
					thisField.isSet = true;
				} else {
					thisField.value = null;
					thisField.isSet = false;
				}
			}
		});

		// Prefilling after the watcher is attached lets setText mark the field as set.
		if (field.value != null && field.value.length() > 0) {
			mEdit.setText(field.value);
		}

		// Recorded so clearEditViews can empty this edit for the next ticket.
		if (editViews != null) {
			editViews.add(mEdit);
		}
		
		return mEditGrp;
	}

	@SuppressWarnings({ "deprecation", "unused" })
	private View buildDate(M4Field field) {
		// The field travels in the button's tag, and the listener reads it back from there.
		ViewGroup mGrp = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView mLabel = ((TextView) mGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		Button mBtn = ((Button) mGrp.findViewById(R.id.button2));
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Button btn = (Button) v;
				DatePickerDialog.OnDateSetListener btnSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateAndTime.set(Calendar.YEAR, year);
						dateAndTime.set(Calendar.MONTH, monthOfYear);
						dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						String sValue = DateFormat.getDateInstance().format(dateAndTime.getTime());
						btn.setText(sValue);
						M4Field field = (M4Field) btn.getTag();
						// The field stores M4Util.Dttm of the epoch milliseconds, while the button
						// shows the locale's date format.
						field.value = M4Util.Dttm(dateAndTime.getTime().getTime());
						field.isSet = true;
					}
				};

				// The picker opens at dateAndTime, so it starts at the value last picked in any
				// date or time field.
				new DatePickerDialog(Forms.this, btnSetListener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		mBtn.setText(R.string.forms_Date);
		mBtn.setTag(field);
		return mGrp;
	}

	@SuppressWarnings({ "deprecation", "unused" })
	private View buildTime(M4Field field) {
		ViewGroup mGrp = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView mLabel = ((TextView) mGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		Button mBtn = ((Button) mGrp.findViewById(R.id.button2));
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Button btn = (Button) v;
				TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Only hour and minute change; the date stays whatever was last picked in
						// dateAndTime.
						dateAndTime.set(Calendar.HOUR_OF_DAY, hour);
						dateAndTime.set(Calendar.MINUTE, minute);
						String sValue = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(dateAndTime.getTime());						
						btn.setText(sValue);
						M4Field field = (M4Field) btn.getTag();
						field.value = M4Util.Dttm(dateAndTime.getTime().getTime());
						field.isSet = true;
					}
				};

				new TimePickerDialog(Forms.this, mTimeSetListener, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), true).show();
			}
		});
		mBtn.setText(R.string.forms_Time);
		mBtn.setTag(field);
		return mGrp;
	}

	@SuppressWarnings({ "deprecation" })
	private View buildDateTime(M4Field field) {
		ViewGroup mGrp = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView mLabel = ((TextView) mGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		Button mBtn = ((Button) mGrp.findViewById(R.id.button2));
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Button btn = (Button) v;
				DatePickerDialog.OnDateSetListener mBtnSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateAndTime.set(Calendar.YEAR, year);
						dateAndTime.set(Calendar.MONTH, monthOfYear);
						dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						String sDate = DateFormat.getDateInstance().format(dateAndTime.getTime());		
						String sTime = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(dateAndTime.getTime());		
						String sValue = sDate + " " + sTime;	
						btn.setText(sValue);
						M4Field field = (M4Field) btn.getTag();
						field.value = M4Util.Dttm(dateAndTime.getTime().getTime());
						field.isSet = true;
					}
				};

				// Both dialogs open from one click, and the time dialog is shown last, so it sits
				// on top.
				new DatePickerDialog(Forms.this, mBtnSetListener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();

				TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The chosen time reaches the field only through dateAndTime, when
						// onDateSet later formats and stores it.
						dateAndTime.set(Calendar.HOUR_OF_DAY, hour);
						dateAndTime.set(Calendar.MINUTE, minute);
					}
				};

				new TimePickerDialog(Forms.this, mTimeSetListener, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), true).show();
			}
		});
		mBtn.setText(R.string.forms_DateTime);
		mBtn.setTag(field);
		return mGrp;
	}

	private View buildCheck(M4Field field) {
		ViewGroup mCheck = (ViewGroup) inflater.inflate(R.layout.field_check, mainView, false);
		CheckBox mCheckBox = (CheckBox) mCheck.findViewById(R.id.checkBox1);
		mCheckBox.setText(field.label);
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox mCheckBox = (CheckBox) v;
				M4Field field = (M4Field) v.getTag();
				// Checked stores selection 1 and value "Yes"; unchecked stores 0 and "No".
				field.selection = mCheckBox.isChecked() ? 1 : 0;
				field.value = mCheckBox.isChecked() ? "Yes" : "No";
			}
		});
		mCheckBox.setTag(field);
		
		// setChecked does not run the click listener, so the field's value stays as loaded.
		if (field.selection == 1) {
			mCheckBox.setChecked(true);
		}

		if (editViews != null) {
			editViews.add(mCheckBox);
		}
		
		return mCheck;
	}

	private View buildCheckGrp(M4Field field) {

		ViewGroup mCheckGrp = (ViewGroup) inflater.inflate(R.layout.field_checkgrp, mainView, false);
		TextView mGrpLabel = ((TextView) mCheckGrp.findViewById(R.id.textView1));
		
		// A null label hides the group heading.
		if (field.label == null) {
			mGrpLabel.setVisibility(View.GONE);
		}
		else {
			mGrpLabel.setText(field.label);
		}
		
		if (field.subFields != null) {
			int num = field.subFields.size();
			ViewGroup.LayoutParams params = null;
			
			for (int ii = 0; ii < num; ii++) {
				final M4Field subField = field.subFields.get(ii);
				CheckBox mCheckBox;
				
				// The first sub-field reuses the layout's check box; its layout params are then
				// copied onto each box created for later sub-fields.
				if (ii == 0) {
					mCheckBox = (CheckBox) mCheckGrp.findViewById(R.id.checkBox1);
					mCheckBox.setText(subField.label);
					params = mCheckBox.getLayoutParams();	
				}
				else {
					mCheckBox = new CheckBox(this);
					mCheckBox.setLayoutParams(params);
					mCheckBox.setText(field.subFields.get(ii).label);

					// add the component to CheckGrp
					mCheckGrp.addView(mCheckBox);
				}

				mCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox mCheckBox = (CheckBox) v;
						M4Field field = (M4Field) v.getTag();
						// Boxes in a group record only a selection, with no Yes/No value.
						field.selection = mCheckBox.isChecked() ? 1 : 0;
					}
				});

				if (subField.selection == 1) {
					mCheckBox.setChecked(true);
				}
				
				mCheckBox.setTag(subField);
			}
		}
		return mCheckGrp;
	}

	private View buildChoice(M4Field field) {
		ViewGroup mChoiceGrp = (ViewGroup) inflater.inflate(R.layout.field_choicegrp, mainView, false);
		TextView mLabel = ((TextView) mChoiceGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		Spinner mSpinner = (Spinner) mChoiceGrp.findViewById(R.id.spinner1);

		// Items are shown with their first letter in upper case, but the stored value is the raw
		// choices entry at the selected index.
		if (field.choices != null) {

			int numValues = field.choices.length;
			String[] choices = new String[numValues];

			for (int jj = 0; jj < numValues; jj++) {
				choices[jj] = M4Util.toFirstUpper(field.choices[jj]);
			}

			ArrayAdapter<String> choicesAdp = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, choices);

			choicesAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(choicesAdp);

			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> spinner, View arg1,
						int selected, long id) {
					M4Field field = (M4Field) spinner.getTag();
					field.selection = selected;
					field.value = field.choices[selected];
				}

				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}
		mSpinner.setTag(field);
		// Restores the earlier choice; index 0 applies when none was stored.
		mSpinner.setSelection(field.selection);

		if (editViews != null) {
			editViews.add(mSpinner);
		}
		
		return mChoiceGrp;
	}

	@SuppressWarnings("deprecation")
	private View buildToggle(M4Field field) {
		ViewGroup mGrp = (ViewGroup) inflater.inflate(R.layout.field_toggle, mainView, false);
		TextView mLabel = ((TextView) mGrp.findViewById(R.id.textView1));
		mLabel.setText(field.label);
		ToggleButton mToggle = ((ToggleButton) mGrp.findViewById(R.id.toggle1));
		// choices[0] is the "on" text and choices[1] the "off" text, so a selection of 0 means
		// checked.
		mToggle.setTextOn(field.choices[0]);
		mToggle.setTextOff(field.choices[1]);
		mToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToggleButton mToggle = (ToggleButton) v;
				M4Field field = (M4Field) v.getTag();
				field.value = (mToggle.isChecked() ? field.choices[0] : field.choices[1]);

			}
		});
		// Setting the checked state here does not run the click listener, so field.value keeps its
		// loaded value.
		mToggle.setChecked(field.selection == 0 ? true : false);
		mToggle.setTag(field);
		
		if (editViews != null) {
			editViews.add(mToggle);
		}
		
		return mGrp;
	}

	private void initView() {
		mHeader = null;
		mTitle = null;
		mText = null;
	}

	/**
	 * Shared by every date and time picker; it starts at the current time when the activity is
	 * created.
	 */
	private Calendar dateAndTime = Calendar.getInstance();

}
