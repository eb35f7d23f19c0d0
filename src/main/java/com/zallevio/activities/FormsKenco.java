/*
 * Shows a survey form for the current stop, collects one answer per radio group plus a free-text
 * comment, and submits the result to every ticket of the stop. onCreate selects the form by stop
 * type and fills the header with tickets, driver and current time. It also wires listeners that
 * store each group's choice in fieldValues and the comment in sMsg. Done calls doSend, which
 * serializes the answers through getFormData, marks each ticket's stop as submitted, sends the
 * data and closes the screen.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormsKenco   extends Activity {
	private static final int 
	 FORMDELKNCOID= 209,
	 FORMPUKNCOID=210;
	 private static final String B_ONE="1",B_TWO="2",B_THREE="3",B_FOUR="4",B_FIVE="5";
	 private String sMsg;
	 private static final String B_YES="Y",B_NO="N";
	 private static final int[] fieldIds={ 
		    R.id.rg1,R.id.rg2,R.id.rg3,R.id.rg4,R.id.rg5
	 };
	 /**
	  * MAX is the number of radio groups and also sizes fieldValues.
	  */
	 private static final int MAX=fieldIds.length;
	 private Button btnDone;
	 private M4Form form;
     private M4Stop formStop;
	 private String driverId;
	 private String driverName;
     private List<RadioGroup> rgs;
     /**
      * fieldValues[i] holds group i's answer and stays null until a choice is made.
      */
     private String[] fieldValues =new String[MAX];
	 private static final String[] KNCOFormData=
		{	"DFM1|210|1|Cusstomer Survey|X|"};
	 private static final String[] KNCOFieldData=
			              {"DFM1|210|1|KN1|C|A|1|Y|0|Y|Y^N|",
		    				"DFM1|210|2|KN2|C|A|1|Y|0|Y|Y^N|",
		    				"DFM1|210|3|KN3|C|A|1|Y|0|Y|Y^N|",
		    				"DFM1|210|4|KN4|C|A|1|Y|0|Y|Y^N|",
		    				"DFM1|210|5|KN5|C|A|1|Y|0|Y|Y^N|",
		    				"DFM1|210|6|KN6|C|A|1|Y|0|Y|Y^N|"};
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	 	    this.setContentView(R.layout.forms_kenco);
	 	    VStop active = VStop.curStop;
	 	    // The rest of onCreate dereferences formStop.
	 	    if (active!=null)  this.formStop=active.stop;
	 	    // Only stop types 8 and 7 select a form; any other type leaves form null.
	 	    if (this.formStop.istoptype==8)  this.form=M4Form.get(FORMPUKNCOID);
             else if (this.formStop.istoptype==7)  this.form=M4Form.get(FORMDELKNCOID);
	 	    ImageView imageView=(ImageView) findViewById(R.id.imageView1);
			String path = VMediaManger.getLogo();
			if (path != null) 
				imageView.setImageDrawable(Drawable.createFromPath(path));
	 	   // TEXTVIEW[R.ID.TEXTVIEW1] 
	 	    TextView tv=(TextView) findViewById(R.id.textView1);
	 	    tv.setText(R.string.knco_title);
	 	   // TEXTVIEW[R.ID.ticket] 
	 	    tv=(TextView) findViewById(R.id.ticket);
	 	    tv.setText(this.getTickets());
	 	    // TEXTVIEW[R.ID.driverid] 
	 	    this.driverId=LWDefs.get().getDriverId(this.formStop);
	 	    tv=(TextView) findViewById(R.id.driverid);
	 	    tv.setText(this.driverId);
	 	     // TEXTVIEW[R.ID.drivername] 
	 	    this.driverName=LWDefs.get().getDriverName(this.formStop);
	 	    tv=(TextView) findViewById(R.id.drivername);
	 	    tv.setText(this.driverName);
	 	   // TEXTVIEW[R.ID.date] 
	 	    tv=(TextView) findViewById(R.id.date);
	 	    // The date shown is the moment the screen opened.
	 	    String s =M4Util.toDateTime(new Date().getTime());
	        tv.setText(s);
	        // groups
	        this.rgs= new ArrayList<RadioGroup>();
	        for (int i=0;i<MAX;i++) {
	    	   RadioGroup g=(RadioGroup) findViewById(fieldIds[i]);
	    	   this.rgs.add(g); 
	           g.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
				@SuppressLint("ResourceType") @Override
				public void onCheckedChanged(RadioGroup g, int id) {
					// A cleared group reports -1, so its last stored value is kept.
					if (id>=0) {
		    		   // The group's position in rgs gives the field index.
		    		   int i=rgs.indexOf(g);
    		           switch (i) {
						  // first two groups are yes/no answers
						  case 0:
						  case 1:
							  // Y when the first child button is checked, otherwise N.
							  fieldValues[i]= (id==g.getChildAt(0).getId() ?  B_YES:B_NO);
						  break;
						  case 2:
						  case 3:	
						  case 4:	
						  case 5:	
						  case 6:
							  // remaining groups are rated 1 to 5
							  if (i>1 && i<=4) {
								  // Child position k maps to rating k+1. For example, checking the
								  // third button stores "3".
								  if (id==g.getChildAt(0).getId()) fieldValues[i]=B_ONE; 
								  else if (id==g.getChildAt(1).getId()) fieldValues[i]=B_TWO; 
								  else if (id==g.getChildAt(2).getId()) fieldValues[i]=B_THREE; 
								  else if (id==g.getChildAt(3).getId()) fieldValues[i]=B_FOUR; 
								  else if (id==g.getChildAt(4).getId()) fieldValues[i]=B_FIVE;  
								  break;
							  }
						  default: ;
						}
					}
				}
	    	   });
           }
           // comments...
           TextView c=(TextView) findViewById(R.id.AutoCompleteTextView01) ;
           c.addTextChangedListener(new TextWatcher() {
    				@Override
    				public void afterTextChanged(Editable s) {
    					// Keeps the latest comment text for getFormData.
    					sMsg=s.toString();
    				}
    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count,
    						int after) {
    				}
    				@Override
    				public void onTextChanged(CharSequence s, int start, int before,
    						int count) {
    				} 
    		   });
		   //  button[R.id.button1]
     	   this.btnDone=(Button) findViewById(R.id.button1); 
   	       btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSend();
				}
   	       });
    	   btnDone.setEnabled(true);
		}

		/**
		 * Empty override, so Back does nothing and the screen closes only through Done.
		 */
		@Override
	    public void onBackPressed()
		{
		}

	    /**
	     * True only when every group has an answer; the loop stops at the first null.
	     */
	    private synchronized boolean hasDone() {
	    	boolean ok=true;
	    	for (int i=0;ok && i<MAX;i++) {
	    		ok=(this.fieldValues[i]!=null);
    	    }
	    	return ok;
	    }

		private synchronized String getTickets(){
			// Starts with field 7 of the main stop, then appends field 7 of each of the first
			// numTickets-1 linked stops, separated by commas.
			StringBuffer buf=new StringBuffer(this.formStop.getStringData(7));
			if (formStop.numTickets>1) {
				int n=formStop.numTickets;
	   			for (int i=0;i<n-1;i++){
	   				String s=this.formStop.stops.get(i).getStringData(7);
	   				buf.append(", "+s);
	   			}
		    }
			return (buf.toString());
		}

		/**
		 * Example: answers Y, N, 3, 4, 5 with comment "ok" give "6|1=Y|2=N|3=3|4=4|5=5|6=ok". An
		 * unanswered field becomes empty after its '='.
		 */
		private synchronized String getFormData() {
			StringBuffer b= new StringBuffer();
			for (int i=0;i<MAX;i++) {
				String s=this.fieldValues[i];
				if (s==null) s="";
				b.append("|"+(i+1)+"="+s);
		    }
			// comments....
			if (this.sMsg==null) this.sMsg="";
			b.append("|"+(6)+"="+this.sMsg);
			 
			return (MAX+1)+b.toString(); 
		}

	 private synchronized void doSend() {	
		 String fdata=getFormData();
		 // Ticket 0 is formStop itself and ticket i is stops.get(i-1), the same order as
		 // getTickets; every ticket receives the same fdata.
		 for ( int i=0,n=this.formStop.numTickets;i<n;i++) { 
			 M4Stop s;
		    if (i==0) s=this.formStop;
		    else {
		    	s=this.formStop.stops.get(i-1);
		    }
		    s.formSubmitted(form);
		    MobilSend.KencoForm(s, fdata);
		 }
		finish();		 
	 }
}
