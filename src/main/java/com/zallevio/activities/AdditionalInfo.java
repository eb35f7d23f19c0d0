/*
 * Shows, as scrollable text, each key/value pair of extra data for the stop named by the
 * "serialno" intent extra, one "key :  value" line per pair. If no stop is found, the view keeps
 * its layout text. A private helper builds a debug dump, either from the scan managers of the
 * current stop or from an ExtraDataManager.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.zallevio.db.ExtraDataManager;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.List;
import java.util.Map;

public class AdditionalInfo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additionalinfo);

		TextView txtInfo = (TextView) findViewById(R.id.additional_info);
		txtInfo.setMovementMethod(new ScrollingMovementMethod());

		Intent intent = getIntent();
		String id = intent!=null 
					? intent.getStringExtra("serialno")
					: null;
		// Without an intent, the id passed here is null.
		M4Stop item = VStop.getStopBySerialno(id);
		if(item!=null) {
			StringBuffer txtBuf = new StringBuffer("");
			
			if(item.stopExtraData!=null && item.stopExtraData.data!=null) {
				M4StopData sData = item.stopExtraData;
				Map<String, String> dataList = sData.data;					
				for(String key : dataList.keySet()) {
					String value = dataList.get(key);
					// Null values print as empty strings.
					if(value==null)
						value = "";
					txtBuf.append( String.format("%s :  %s\n", key, value) );
				}
			}

			txtInfo.setText(txtBuf.toString());
		}
	}
	
	
	/**
	 * On the TB branch, joins the text of the scan managers whose stop id matches the current
	 * stop's serial number, and returns null when none match.
	 */
	private synchronized String dbgExtraData() {
		String ret = null;
		
		if(M4Flag.isTB()) {
			StringBuffer data = new StringBuffer();
			List<CssScanObjectManager> managers = CssScanObjectManager.Get();
			if(managers!=null) {
				for(CssScanObjectManager entry : managers)  {
					String id = entry.getStopId();
					if(id!=null && id.equals(VStop.getCurM4Stop().serialno))
						data.append(entry.toString() + "\n");
				}
			}
			if(data.length()>0)
				ret = data.toString();
		} else {
			ExtraDataManager mgr = new ExtraDataManager();
			ret = mgr.dump();
		}
		return ret;
	}
}
