/*
 * Collects a break report from the "Break" form and sends it. Choice fields fill two spinners,
 * type and duration, and each selection is written back into form fields 0 and 1. The date button
 * edits a shared Calendar through time and date pickers. The send button stores that moment in
 * field 2, passes the form with the active stop to MobilSend.LongBreak, and closes the screen.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4Field;
import com.zallevio.model.M4Form;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.text.DateFormat;
import java.util.Calendar;

public class LongBreakStop extends Activity  {
	
	/**
	 * Default-locale date and time format used only for the on-screen label.
	 */
	public DateFormat fmtDateAndTime=DateFormat.getDateTimeInstance();
	/**
	 * Starts at the current time; both pickers and the label read and write this one instance.
	 */
	public Calendar dateAndTime=Calendar.getInstance();
	public TextView dateAndTimeLabel;
	public M4Form form;
	public String[] lTypes;
	public String[] lDurations;
	
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.longbreakstop);
        VStop.curActivity = this;
        
        FormManager formMngr = new FormManager();
        
        form = formMngr.getForm("Break");
        // Called before form.fields is read below.
        form.getFields();
        
       int nFields = form.fields.size();
        
        for(int i=0;i<nFields;i++){
        	M4Field field = form.fields.get(i);
        	if(field.type=='C'){
        		String[] tChoices = field.choices;
        		// Only the field at index 0 fills lTypes; every later choice field overwrites
        		// lDurations, so the last one wins.
        		if(i==0)lTypes = tChoices;
        		else lDurations = tChoices;
        	}        	
        }
        
        Spinner s = (Spinner) findViewById(R.id.Spinner01);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
              // Writes the chosen type into field 0, the same index that supplied the choices.
              form.fields.get(0).value = lTypes[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
          });
        
        s = (Spinner) findViewById(R.id.Spinner02);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lDurations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter); 
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
              form.fields.get(1).value = lDurations[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
          });
        
        
        Button b = (Button)findViewById(R.id.dateButton);
        b.setOnClickListener(new View.OnClickListener() { 	
			public void onClick(View view){					
				// Both pickers open together, each setting its own part of dateAndTime and
				// refreshing the label.
				new TimePickerDialog(LongBreakStop.this, timeSetListener, 
						dateAndTime.get(Calendar.HOUR_OF_DAY), 
						dateAndTime.get(Calendar.MINUTE), false).show();
		
				new DatePickerDialog(LongBreakStop.this, dateSetListener,
									 dateAndTime.get(Calendar.YEAR),
									 dateAndTime.get(Calendar.MONTH),
									 dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
    	ImageView img = (ImageView) findViewById( R.id.help );
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v ){
			}
		});
		HelpDialog.showLogo(this, img);
		
		Button btn = (Button)findViewById(R.id.Button01);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Field 2 receives the picked moment in epoch milliseconds, formatted by
				// M4Util.Dttm.
				form.fields.get(2).value= M4Util.Dttm(dateAndTime.getTime().getTime());
				VStop stop = VStop.activeStop;
				// With no active stop, null is passed as the stop.
				MobilSend.LongBreak(stop!=null?stop.stop:null, form);
				LongBreakStop.this.finish();
			}
		});
        
        
        dateAndTimeLabel=(TextView)findViewById(R.id.timeDisplay);
		
        updateLabel();
    	
    }
    
    private void updateLabel(){
    	dateAndTimeLabel.setText(fmtDateAndTime.format(dateAndTime.getTime()));
    }
	
	public TimePickerDialog.OnTimeSetListener timeSetListener= new TimePickerDialog.OnTimeSetListener() {
	    
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        dateAndTime.set(Calendar.MINUTE, minute);
	        updateLabel();
		}	    
	};

	public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);							
			updateLabel();
		}
	};
	
}
