/*
 * Shows a form built at runtime from the fields of the currently selected form, lets the user fill
 * it in, validates it and sends it against a stop. onCreate reads intent extras and the static
 * state in VStop and SelectForm to pick the target stop. buildForm then turns each field into a
 * view whose listeners write input straight back into that M4Field, so validation and sending read
 * the model objects rather than the views. When the current stop groups several tickets, a
 * single-choice dialog picks the stop for each submission, and the form is cleared and offered
 * again until no ticket is left. The activity registers on the EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VUserDictionary;
import com.zallevio.model.M4Field;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Events;
import com.zallevio.utils.UIUtility;
import com.zallevio.view.VStop;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Forms extends Activity {
    /**
     * Tickets still waiting for a form in multi-ticket mode. Null means the mode is off or every
     * ticket has been used, and doSubmit and popSelectTickets branch on that null.
     */
    private List<M4Stop> multiStops;
    /**
     * Input views that clearEditViews resets between tickets. It is only created together with
     * multiStops, so the build methods register views here only in multi-ticket mode.
     */
    private List<View> editViews;
	/**
	 * Positive button of the ticket dialog, kept so the item listener can enable it once a ticket
	 * is picked.
	 */
	public Button btnOK;
	public StringBuffer sb = new StringBuffer ();
	/**
	 * Stop the form is sent against; while it is null, doSubmit sends nothing.
	 */
	public M4Stop formStop = null;
	public M4Form m4form = null;
	/**
	 * One-based index from the "curstop" extra into the current stop's child stops; -1 or 0 keeps
	 * the current stop itself.
	 */
	public int selectedStop = -1;
    public String selectedStopSno;
    public int lineno = 0;
	public TextView mTitle, mHeader, mText;
	public LayoutInflater inflater;
	public ViewGroup mainView;
	
	/**
	 * Last edit field hooked to the user dictionary; its text is added to the dictionary on
	 * submit.
	 */
	public AutoCompleteTextView mAutoEdit;
	/**
	 * isOKBack gates the back key; isOKSubmit chooses between sending the form and only returning
	 * RESULT_OK to the caller.
	 */
	public boolean isOKBack, isOKSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered before the form is built so a route download during setup still closes the
        // activity through onEvent.
        EventBus.getDefault().register(this);
		setContentView(R.layout.forms);
		
		Intent in = getIntent();
		if (in != null) {
			// Both flags default to true when the extras are absent, so a plain launch allows back
			// and sends the form.
			isOKBack = in.getBooleanExtra("back", true);
			isOKSubmit = in.getBooleanExtra("submit", true);
			selectedStop = in.getIntExtra("curstop", -1);
            lineno = in.getIntExtra("lineno", 0) ;
            selectedStopSno = in.getStringExtra("curstopsno");
        }
	
		if(VStop.curStop != null)
			formStop = VStop.curStop.stop;
		
		// For example, curstop 2 selects elementAt(1), the second child stop. This reads
		// VStop.curStop without a null check, so a positive index needs a current stop.
		if (selectedStop > 0) {
			M4Stop s = VStop.curStop.stop.stops.elementAt(selectedStop-1);
			if (s != null) 
				formStop = s;
		}
		
		// Route-level forms go to the first stop in VStop.vstops. Back is allowed only once that
		// stop already has a submitted form, so the user cannot leave before submitting.
		if (M4Flag.requireRouteForm() && SelectForm.curForm != null && (!SelectForm.curForm.isStop())) {
			formStop = VStop.vstops != null && !VStop.vstops.isEmpty() ? VStop.vstops.get(0).stop : null;
			if (formStop != null)
				isOKBack = formStop.hasFormSubmitted();
		} else if (VStop.curStop != null) {
			// Ticket selection applies only when the current stop groups several tickets and
			// arrive or depart selection is required.
			if (VStop.curStop.isMultiTickets() && 
					(M4Flag.requireSelTicketArrive() ||
							M4Flag.requireSelTicketDepart() )) {
				multiStops = VStop.curStop.listStops();
				if (multiStops != null)
					editViews = new ArrayList<View> ();
			}			
		}
		
		// Nulls the three header views so the checks after buildForm can tell which of them a form
		// field filled.
		initView();
				
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		String imagePath = VMediaManger.getLogo();
		if (imagePath != null)
			iv.setImageDrawable(Drawable.createFromPath(imagePath));

		mainView = (ViewGroup) findViewById(R.id.mainview);
		inflater = this.getLayoutInflater();
		
		m4form = SelectForm.curForm;
		// When getFields leaves fields null, the fields are parsed from the XML file named by the
		// form label instead.
		m4form.getFields();
		if (m4form.fields == null) {
			String data = VMediaManger.readXmlFileData(m4form.formLabel);
			m4form.getXmlFields(data);
		}
		
		buildForm (m4form.fields);
		
		// A title not set by a field shows the form label; a header or text not set by a field is
		// hidden.
		if (mTitle == null) {
			mTitle = (TextView)findViewById(R.id.textView1);
			mTitle.setText(m4form.formLabel);
		}
		
		if (mHeader == null) {
			mHeader = (TextView)findViewById(R.id.textView2);
			mHeader.setVisibility(View.GONE);
		}
		
		if (mText == null) {
			mText = (TextView)findViewById(R.id.textView3);
			mText.setVisibility(View.GONE);
		}			
		
        Button nextButton = (Button)findViewById(R.id.button1);
		final M4Form thisForm = m4form;
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				StringBuffer sError = null;
            	// validateFields returns null when nothing is wrong. Otherwise each message
            	// becomes an indented line under the forms_error heading and is shown in an error
            	// dialog, and nothing is sent.
            	ArrayList<String> error = thisForm.validateFields();
            	if (error != null) {
            		sError = new StringBuffer ();
            		sError.append(getString(R.string.forms_error)+"\n");
            		int size = error.size();
            		for (int i=0; i<size; i++) {
            			sError.append("\t"+error.get(i)+"\n");
            		}
            	}
            	String message = null;
            	if (sError != null) {
            		message = sError.toString();
            	}
            		
            	if (message != null) {
	                new AlertDialog.Builder(Forms.this)
	                    .setTitle(R.string.error)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(message)
	                    .setPositiveButton(R.string.forms_btn_ok, null)
	                    .show();
           		} else {
           			// With valid fields, validateAlert decides whether a warning must be confirmed
           			// with OK before doSubmit runs; closing the dialog any other way sends
           			// nothing.
           			if (thisForm.validateAlert()) {
		                new AlertDialog.Builder(Forms.this)
		                    .setTitle(R.string.alert_warning_title)
		                    .setIcon(android.R.drawable.ic_dialog_alert)
		                    .setMessage(R.string.form_alert_contactdispatcher)
		                    .setPositiveButton(R.string.forms_btn_ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	doSubmit();
		                        }
		                    })
		                    .show();
	           		} else 
	           			doSubmit();
           		}
          }
        });
        // The ticket chooser appears before anything is filled, because popSelectTickets clears
        // formStop and doSubmit refuses to send until a ticket is chosen.
        if (multiStops != null) {
        	popSelectTickets();
        }
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Events.DownloadNewRoute event) {
		// Goes through onBackPressed, so a form that blocks back also stays open on this event.
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private synchronized void doSubmit() {
		// In multi-ticket mode a ticket must be chosen before anything is sent or cleared.
		if (multiStops != null && formStop == null) {
			popSelectTickets();
			return;
		}
    	// Only set when the dictionary flag is on in buildEdit.
    	if (mAutoEdit != null) {
    		VUserDictionary.add(this, mAutoEdit.getText().toString());
    	}
    	
		// The send uses the line number and stop number from the intent. For a route-level form
		// the stop is also marked submitted and MainActivity is told the start form is done, which
		// is what later makes isOKBack true.
		if (isOKSubmit) {
	    	if (formStop != null) {
	    		MobilSend.Form(formStop, m4form, lineno, selectedStopSno);
	    		if (M4Flag.requireRouteForm() && SelectForm.curForm != null && (!SelectForm.curForm.isStop())) {
	    			formStop.formSubmitted(m4form);
	    			if (VStop.curActivity instanceof MainActivity) {
	    				((MainActivity)VStop.curActivity).doneStartForm();
	    			}
	    		}
	    	}
		} else {
	        // The form is not sent here; the field values stay in m4form for the caller that
	        // receives RESULT_OK.
	        setResult(RESULT_OK, new Intent());
		}
        
        // In multi-ticket mode the activity stays open and the next ticket is chosen. After the
        // dialog's OK removes the last ticket, multiStops becomes null and the following submit
        // finishes instead.
        if (multiStops != null) {
        	clearEditViews();
        	popSelectTickets();
        } else {
        	finish();
        }
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// on Android 11+ Samsung and Panasonic devices, stay on the ActionList instead of returning to the main screen
		if ((VStop.curActivity instanceof ActionList) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			String manufacturer = Build.MANUFACTURER;
			if (manufacturer.equalsIgnoreCase("samsung"))
				return;
			String model = Build.MODEL;
			if (model.contains("SM") || manufacturer.equalsIgnoreCase("panasonic") || model.contains("FZ"))
				return;
		}
		// In every other case, including older releases or another current activity, the main
		// activity is opened after this one finishes.
		UIUtility.goToMainActivity(this);
	}
	
	private synchronized void popSelectTickets() {
    	if (multiStops != null) {
    		// Clearing formStop makes doSubmit wait for a pick. For example, three tickets give
    		// three items, with none checked because the initial choice is -1.
    		formStop = null;
    		int size = 0;
    		if (multiStops != null)
    			size = multiStops.size();
    		String[] items = new String[size];
    		for (int i=0; i<size; i++) {
    			M4Stop s = multiStops.get(i);
    			// Each ticket is listed by its stop's getStringData(7) text, in multiStops order,
    			// so a dialog position indexes multiStops directly.
    			items[i] = s.getStringData(7);
    		}
    		btnOK = new AlertDialog.Builder(this)
	        .setTitle(R.string.selecttickets_title)
	        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        		formStop = multiStops.get(which);
	        		btnOK.setEnabled(true);
	            }
		        })
	        .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        		// The chosen ticket is removed so it is not offered again. For example,
	        		// picking B from [A, B, C] leaves [A, C], and removing the last one sets
	        		// multiStops to null.
	        		multiStops.remove(formStop);
	        		if (multiStops.size() == 0)
	        			multiStops = null;
	            }
                    
	        })
	        .show().getButton(AlertDialog.BUTTON_POSITIVE);
    		// OK starts disabled and is only enabled by an item click, so the dialog cannot close
    		// through OK without a ticket chosen.
    		btnOK.setEnabled(false);
    	}
	}
	
	/**
	 * Resets each registered input so the next ticket starts empty. Clearing an edit field fires
	 * its text watcher, which clears the field value. setChecked does not fire a click listener,
	 * so check boxes update their model fields by hand.
	 */
	private synchronized void clearEditViews () {
		if (editViews != null) {
			for (View v: editViews) {
				if (v instanceof AutoCompleteTextView) { // text view
					((AutoCompleteTextView)v).setText(null);
				} else if (v instanceof CheckBox) {		// check view
					((CheckBox)v).setChecked(false);
					M4Field cf = (M4Field)v.getTag();
					cf.selection = 0;
					cf.value = "No";
				} else if (v instanceof Spinner) {		// choice view
					((Spinner)v).setSelection(-1);
				} else if (v instanceof ToggleButton) { // toggle view
					((ToggleButton)v).setChecked(false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while isOKBack is false; exceptions from the framework's back handling
		// are printed and swallowed.
		if (isOKBack) {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * viewType 0 to 2 fill the fixed title, header and text views; 3 to 10 inflate a row appended
	 * to mainView in list order. Other values are skipped, and a null list builds nothing.
	 */
	private synchronized void buildForm (ArrayList<M4Field> fields) {
		int size = fields != null ? fields.size() : 0;
 		for (int i=0; i<size; i++) {
			final M4Field f = fields.get(i);
			switch (f.viewType) {
			case 0:
				buildTitle(f);
				break;
			case 1:
				buildHeader(f);
				break;
			case 2:
				buildText(f);
				break;
			case 3:
				View field3 = buildEdit(f);
				mainView.addView(field3);
				break;
			case 4:
				View field4 = buildDate(f);
				mainView.addView(field4);
				break;
			case 5:
				View field5 = buildTime(f);
				mainView.addView(field5);
				break;
			case 6:
				View field6 = buildDateTime(f);
				mainView.addView(field6);
				break;
			case 7:
				View field7 = buildCheckGrp(f);
				mainView.addView(field7);
				break;
			case 8:
				View field8 = buildCheck(f);
				mainView.addView(field8);
				break;
			case 9:
				View field9 = buildChoice(f);
				mainView.addView(field9);
				break;
			case 10:
				View field10 = buildToggle(f);
				mainView.addView(field10);
				break;
			}
		}
	}
	
	/**
	 * These three reassign the fixed views, so onCreate's defaults are skipped for them; if
	 * several fields share a type, the last label wins.
	 */
	private synchronized void buildTitle(M4Field f) {
		mTitle = (TextView)findViewById(R.id.textView1);
		mTitle.setText(f.label);
	}
	
	private synchronized void buildHeader(M4Field f) {
		mHeader = (TextView)findViewById(R.id.textView2);
		mHeader.setText(f.label);
	}
	
	private synchronized void buildText(M4Field f) {
		mText = (TextView)findViewById(R.id.textView3);
		mText.setText(f.label);
	}
	
	private synchronized View buildEdit (final M4Field thisField) {
		ViewGroup editField = (ViewGroup) inflater.inflate(R.layout.field_edit, mainView, false);
		TextView t = (TextView)editField.findViewById(R.id.textView1);
		t.setText(thisField.label);

		AutoCompleteTextView e = (AutoCompleteTextView)editField.findViewById(R.id.edit1);
		// The mask letter picks the keyboard type; any other mask keeps the layout's default input
		// type.
		switch (thisField.mask) {
		case 'N':
			e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case 'P':
			e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case 'M':
			e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 'F':
			e.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}
		// A positive size caps the number of characters that can be typed; zero or less means no
		// cap.
		if (thisField.size > 0) {
			e.setFilters(new InputFilter[] {new InputFilter.LengthFilter(thisField.size)});
		} 

		// This condition and the one below are exact negations, so each edit field gets either
		// NumberTextWatcher or the plain watcher, never both.
		if (M4Flag.isThermoFisher() &&
		   (m4form.getStringData(1).equals("207") ||
	        m4form.getStringData(1).equals("208")))  {
			e.addTextChangedListener(new NumberTextWatcher(e, thisField));
		}

		if (M4Flag.isRosenau()) {
			VUserDictionary.enable(e, null);
			mAutoEdit = e;
		}
		
		if (! (M4Flag.isThermoFisher() &&
		   (m4form.getStringData(1).equals("207") ||
	        m4form.getStringData(1).equals("208")) ))  {
			e.addTextChangedListener (new TextWatcher() {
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
					// Empty text clears value and isSet so validation sees the field as unset;
					// otherwise value mirrors the text.
					String cs = s.toString();
					if (cs == null || cs.length() <= 0) {
						thisField.value = null;
						thisField.isSet = false;
						
					} else {
						// Only the line break is dropped, wherever it was typed.
						if(cs.contains("\n")){
							// For example, "ab\ncd" becomes "abcd". Replacing inside the Editable
							// fires afterTextChanged again, and that call stores the text without
							// the line break.
							s.replace(cs.indexOf('\n'), cs.indexOf('\n')+1, "");
						}
						thisField.value = s.toString();
						thisField.isSet = true;
					}
				}			
			});
		}

		// The saved value is set after the watcher is attached, so the watcher also runs for it
		// and keeps value and isSet consistent.
		if (thisField.value != null && thisField.value.length() > 0) {
			e.setText(thisField.value);
		} 
		
		if (editViews != null)
			editViews.add(e);

		return editField;
	}
	
	private synchronized View buildDate (M4Field thisField) {
		ViewGroup dateField = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView t = (TextView)dateField.findViewById(R.id.textView1);
		t.setText(thisField.label);

		// The button's tag holds the field, so the picker callback finds its model through the
		// button it updates.
		Button b = (Button)dateField.findViewById(R.id.button2);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Button btn = (Button)v;
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				
				public void onDateSet(DatePicker view, int year, 
				                      int monthOfYear, int dayOfMonth) {
				    // The stored value comes from M4Util.Dttm of the calendar's milliseconds,
				    // while the button shows a locale-formatted date.
				    dateAndTime.set(Calendar.YEAR, year);
				    dateAndTime.set(Calendar.MONTH, monthOfYear);
				    dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				    String dt = (DateFormat.getDateInstance()).format(dateAndTime.getTime());
				    btn.setText(dt);
				    M4Field f = (M4Field)btn.getTag();
				    f.value = M4Util.Dttm(dateAndTime.getTime().getTime());
				    f.isSet = true;
				  }
				};
				
				// Pickers open on the shared dateAndTime calendar, so each one starts at the last
				// date or time chosen in any field of this form.
				new DatePickerDialog(Forms.this, dateListener, 
				     dateAndTime.get(Calendar.YEAR), 
				     dateAndTime.get(Calendar.MONTH), 
				     dateAndTime.get(Calendar.DAY_OF_MONTH))
				.show();
			}
		});
		b.setText(R.string.forms_Date);
		b.setTag(thisField);
		
		return dateField;
	}
	
	private synchronized View buildTime (M4Field thisField) {
		ViewGroup timeField = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView t = (TextView)timeField.findViewById(R.id.textView1);
		t.setText(thisField.label);
		
		Button b = (Button)timeField.findViewById(R.id.button2);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Button btn = (Button)v;
				TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener () {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
					    // Only hour and minute change; the date part stays whatever the shared
					    // calendar already holds.
					    dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					    dateAndTime.set(Calendar.MINUTE, minute);
					    
					    String dt = (DateFormat.getTimeInstance(DateFormat.MEDIUM)).format(dateAndTime.getTime());
					    btn.setText(dt);
					    M4Field f = (M4Field)btn.getTag();
					    f.value = M4Util.Dttm(dateAndTime.getTime().getTime());
					    f.isSet = true;
					}
					
				};
				// The final argument true asks for a 24-hour picker.
				new TimePickerDialog(Forms.this, timeListener, 
				     dateAndTime.get(Calendar.HOUR_OF_DAY), 
				     dateAndTime.get(Calendar.MINUTE), 
				     true)
					.show();
			}
		});
		b.setText(R.string.forms_Time);
		b.setTag(thisField);
		
		return timeField;
	}
	
	private synchronized View buildDateTime (M4Field thisField) {
		ViewGroup datetimeField = (ViewGroup) inflater.inflate(R.layout.field_date, mainView, false);
		TextView t = (TextView)datetimeField.findViewById(R.id.textView1);
		t.setText(thisField.label);
		
		Button b = (Button)datetimeField.findViewById(R.id.button2);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Button btn = (Button)v;
				// Both dialogs are shown at once. The button text and field value are written only
				// in the date callback, from the calendar as it stands when the date is set, while
				// the time callback only updates the calendar.
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year, 
		                      int monthOfYear, int dayOfMonth) {
					    dateAndTime.set(Calendar.YEAR, year);
					    dateAndTime.set(Calendar.MONTH, monthOfYear);
					    dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					    String dt = (DateFormat.getDateInstance()).format(dateAndTime.getTime());
					    dt += " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(dateAndTime.getTime());
					    btn.setText(dt);
					    M4Field f = (M4Field)btn.getTag();
					    f.value = M4Util.Dttm(dateAndTime.getTime().getTime());
					    f.isSet = true;
					}
				};
				new DatePickerDialog(Forms.this, dateListener, 
				     dateAndTime.get(Calendar.YEAR), 
				     dateAndTime.get(Calendar.MONTH), 
				     dateAndTime.get(Calendar.DAY_OF_MONTH))
					.show();
				
				TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener () {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
					    dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					    dateAndTime.set(Calendar.MINUTE, minute);
					}
					
				};
				new TimePickerDialog(Forms.this, timeListener, 
				     dateAndTime.get(Calendar.HOUR_OF_DAY), 
				     dateAndTime.get(Calendar.MINUTE), 
				     true)
					.show();
			}
		});
		b.setText(R.string.forms_DateTime);
		b.setTag(thisField);
		
		return datetimeField;
	}
    /**
     * Calendar shared by every date and time field of this form, starting at the moment the
     * activity was created.
     */
    private Calendar dateAndTime=Calendar.getInstance();
    /**
     * Lets NumberTextWatcher tell its own setText from typing: it is false while the watcher
     * rewrites the text.
     */
    public boolean  isUserInput = true;
	
	/**
	 * Reformats typed digits as a number with one decimal: "$", "," and "." are stripped and the
	 * result is divided by 10. For example, "12.3" followed by a typed "4" becomes "12.34", then
	 * "1234", then 123.4, shown as "123.4". The edit text is held through a WeakReference and read
	 * back in each callback.
	 */
	public  class NumberTextWatcher implements TextWatcher{
        private final WeakReference<EditText> editTextWeakReference;
        private final M4Field thisField;

        public NumberTextWatcher(EditText editText, M4Field thisField) {
            editTextWeakReference = new WeakReference<EditText>(editText);
            this.thisField = thisField;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            try {
                EditText e = editTextWeakReference.get();
                if(!s.toString().equals(e.getText())&isUserInput) {
                    // The watcher detaches itself around its own setText so the rewrite does not
                    // re-enter this method, then attaches again.
                    e.removeTextChangedListener(this);
                    String cleanString = s.toString().replaceAll("[$,.]", "");
                    try {
                        // Text that does not parse as a number is left as typed, and the watcher
                        // is attached again all the same.
                        Float parsed = Float.valueOf(cleanString);
                        float tt = parsed / 10;
                        isUserInput = false;
                        e.setText(decimalFormat.format(tt));
                        // Moves the cursor to the end, because setText would otherwise leave it at
                        // the start.
                        e.setSelection(e.getText().length());

                    } catch (Exception ee) {
                    }
                    e.addTextChangedListener(this);
                }
                else {
                    isUserInput  = true;
                }
            }
            catch(Exception e){
                e.printStackTrace();

            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
// Resets the flag after each change, then mirrors the text into the field the same way as the
// plain watcher in buildEdit.
isUserInput = true;
            EditText e = editTextWeakReference.get();

            String cs = e.getText().toString();
            if (cs == null || cs.length() <= 0) {
                thisField.value = null;
                thisField.isSet = false;

            } else {
                if(cs.contains("\n")){
                    e.getText().replace(cs.indexOf('\n'), cs.indexOf('\n')+1, "");
                }
                thisField.value = e.getText().toString();
                thisField.isSet = true;

            }        }
    }
	private synchronized View buildCheck (M4Field thisField) {
		ViewGroup checkField = (ViewGroup) inflater.inflate(R.layout.field_check, mainView, false);
		CheckBox c = (CheckBox)checkField.findViewById(R.id.checkBox1);
		c.setText(thisField.label);
		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				M4Field field = (M4Field)v.getTag();
				// A single check box stores selection 1 or 0 together with the value "Yes" or
				// "No"; a saved selection of 1 starts it checked.
				field.selection = cb.isChecked() ? 1 : 0;
				field.value = cb.isChecked() ? "Yes" : "No";
			}
			
		});
		c.setTag(thisField);
		if (thisField.selection == 1)
			c.setChecked(true);
		
		if (editViews != null)
			editViews.add(c);
		return checkField;
	}	
	
	private synchronized View buildCheckGrp (M4Field thisField) {
		ViewGroup checkField = (ViewGroup) inflater.inflate(R.layout.field_checkgrp, mainView, false);
		ViewGroup.LayoutParams layoutParams = null;

		TextView title = (TextView)checkField.findViewById(R.id.textView1);
		
		// A null label hides the group title instead of showing empty text.
		if (thisField.label == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(thisField.label);
		}
		
		if (thisField.subFields != null) {
			int size = thisField.subFields.size();
			for (int i=0; i<size; i++) {
				M4Field f = thisField.subFields.get(i);
				CheckBox cb = null;
				// The first subfield reuses the check box in the layout, and its layout params are
				// copied to the boxes added after it, in subfield order.
				if (i == 0) { // first check box defined in the layout
					cb = (CheckBox)checkField.findViewById(R.id.checkBox1);
					cb.setText(f.label);
					layoutParams = cb.getLayoutParams();
				} else {
					cb = new CheckBox (this);
					cb.setLayoutParams(layoutParams);
					cb.setText(thisField.subFields.get(i).label);
					checkField.addView(cb);
				}
				
				// Each box is tagged with its own subfield and updates only that subfield's
				// selection.
				cb.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						CheckBox checkbox = (CheckBox)v;
						M4Field field = (M4Field)v.getTag();
						field.selection = checkbox.isChecked() ? 1 : 0;
					}
					
				});
				if (f.selection == 1)
					cb.setChecked(true);
				cb.setTag(f);		
			}
		}
		
		return checkField;
	}	
	
	private synchronized View buildChoice (M4Field thisField) {
		ViewGroup choiceField = (ViewGroup) inflater.inflate(R.layout.field_choicegrp, mainView, false);
		TextView t = (TextView)choiceField.findViewById(R.id.textView1);
		t.setText(thisField.label);

		Spinner s = (Spinner)choiceField.findViewById(R.id.spinner1);
		if (thisField.choices != null) {
			int size = thisField.choices.length;
			String[] choices = new String[size];
			for (int i=0; i<size; i++) {
				// Labels are shown with toFirstUpper, while the stored value is the raw choice at
				// the same position. For example, position 1 stores choices[1].
				choices[i] = M4Util.toFirstUpper(thisField.choices[i]);
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
		            android.R.layout.simple_spinner_item, 
		            choices); //selected item will look like a spinner set from XML
		    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(spinnerArrayAdapter);
			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The field comes from the spinner's tag, which is set below, before the saved
					// selection is applied.
					M4Field f = (M4Field)parent.getTag();
					f.selection = position;
					f.value = f.choices[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
		}
		s.setTag(thisField);		
		// Restores the saved position; with a null choices array the spinner has no adapter.
		s.setSelection(thisField.selection); 
		
		if (editViews != null)
			editViews.add(s);
		return choiceField;
	}	
	
	private synchronized View buildToggle (M4Field thisField) {
		ViewGroup toggleField = (ViewGroup) inflater.inflate(R.layout.field_toggle, mainView, false);
		TextView t = (TextView)toggleField.findViewById(R.id.textView1);
		t.setText(thisField.label);

		ToggleButton b = (ToggleButton)toggleField.findViewById(R.id.toggle1);
		// choices[0] is the on text and choices[1] the off text, so a toggle field needs at least
		// two choices.
		b.setTextOn(thisField.choices[0]);
		b.setTextOff(thisField.choices[1]);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton tb = (ToggleButton)v;
				M4Field field = (M4Field)v.getTag();
				// The value is written only when the toggle is clicked, never when it is built.
				field.value = tb.isChecked() ? field.choices[0] : field.choices[1];
				
			}
			
		});
		// The toggle starts on when the saved selection is 0, the first choice.
		b.setChecked(thisField.selection == 0); // first choice selected
		b.setTag(thisField);
		
		if (editViews != null)
			editViews.add(b);
		return toggleField;
	}	
	
	/**
	 * Called before buildForm so that the checks after it can see which header views the form left
	 * unset.
	 */
	private synchronized void initView () {
		mHeader = mTitle = mText = null;
	}
}
