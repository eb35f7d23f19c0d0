package com.zallevio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevio.ui.R;

public class DataWedgeScanner extends AppCompatActivity
{
	/** * Strings intended for our BroadcastReceiver to use */  
	public static final String BARCODE_READ_HANDLER_TAG = "com.cvsstore.picknpackmobile.action";
	
    public static final String LABEL_TYPE_TAG = "com.symbol.datawedge.label_type";
    public static final String SOURCE_TAG = "com.symbol.datawedge.source";
    public static final String DATA_STRING_TAG = "com.symbol.datawedge.data_string";
    
    public String scanCode;
    
    public String scanCodeType;
    
    public static String INTENT_SSO_LOGOUT = "INTENT_SSO_LOGOUT";  
    
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
    {	
		@Override
		public void onReceive(Context context, Intent intent) 
		{  
			String action = intent.getAction();  
			
			if(action.equals(BARCODE_READ_HANDLER_TAG)) // register "programName.action" with DW and we'll execute the following code when triggered
		    {  
				try  
				{
					displayScanResult(intent, "via Broadcast");  
				} 
				catch (Exception e) 
				{
				}
		    }
			else if (intent.getAction().equalsIgnoreCase(DataWedgeScanner.INTENT_SSO_LOGOUT))
			{
				finish();
			}	
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_wedge_scanner);

		 // Set a filter for BroadcastReceiver to only look for ACTION in our AndroidManifest.xml file
	    IntentFilter filter = new IntentFilter();  
	    filter.addCategory(Intent.CATEGORY_DEFAULT);  
	    filter.addAction(BARCODE_READ_HANDLER_TAG);
	    filter.addAction(INTENT_SSO_LOGOUT);
	    
		this.registerReceiver(myBroadcastReceiver, filter);
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	this.unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public void finish()
    {
    	Intent intent = new Intent();
    	
    	if (scanCode != null)
    	{
    		intent.putExtra("SCAN_RESULT", scanCode);
    		
    		if (scanCodeType != null)
    		{
    			if (scanCodeType.contains("LABEL-TYPE-"))
    				scanCodeType = scanCodeType.split("LABEL-TYPE-")[1];
    		}
    		
        	intent.putExtra("SCAN_RESULT_FORMAT", scanCodeType);
    	}
    	
		setResult(RESULT_OK, intent);

    	super.finish();
    }
    
    // To do something with the resultant data string we need to retrieve it from extras bundle
  	// For debugging, it would be helpful to see how DataWedge/our intent filter is interpreting barcodes
  	// unless your log level is suppressed
  	// Best use broadcast you will be getting multiple intents for each event
    private void displayScanResult(Intent initiatingIntent, String howDataReceived)
    {  
    	String decodedSource = initiatingIntent.getStringExtra(SOURCE_TAG);
    	String decodedData = initiatingIntent.getStringExtra(DATA_STRING_TAG);
    	
    	scanCode = decodedData;
    	scanCodeType = initiatingIntent.getStringExtra(LABEL_TYPE_TAG);
    	
    	
    	if(decodedSource == null)
    	{
    		decodedSource = initiatingIntent.getStringExtra(SOURCE_TAG);
    		decodedData = initiatingIntent.getStringExtra(DATA_STRING_TAG);
    		scanCodeType = initiatingIntent.getStringExtra(LABEL_TYPE_TAG);
    	}
    	TextView lblScanSource;
    	lblScanSource = (TextView) findViewById(R.id.lblScanSource);
    	TextView lblScanData;
    	lblScanData = (TextView) findViewById(R.id.lblScanData);
    	TextView lblScanDecoder;
    	lblScanDecoder = (TextView) findViewById(R.id.lblScanDecoder);

    	lblScanSource.setText(decodedSource + " " + howDataReceived);  
    	lblScanData.setText(decodedData);  
    	lblScanDecoder.setText(scanCodeType);
    	
    	this.finish();
    }
}
