package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Alerts the driver about new, ETA-updated, cancelled or uncompleted stops. When iStops is null
 * nothing is built and no dialog appears.
 */
public class AlertStopUpdate {
    final Context ctx;
    private RingTone ring;
    private int title;
    private ListView lst;
    private boolean showETA = true;
    private Vector<M4Stop> lstStops = null;						// new, updated or cancelled stops

    private int updateoption;									// kind of update
    private Thread bgProcess = null;
    private View v;

    public AlertStopUpdate(Context context, int update, Vector<M4Stop> iStops) {
    	ctx = context;
    	updateoption = update;
    	lstStops = iStops;
    	
    	v =  ((Activity)ctx).getLayoutInflater().inflate(R.layout.updatestop, null);
		lst = (ListView)v.findViewById(android.R.id.list);

		if (iStops != null) {
	        title = 0;
	        // Update kinds: 0 new, 1 ETA change, 3 cancel, 4 uncomplete. Any other value leaves
	        // title 0. Kinds 3 and 4 hide the ETA line.
	        switch(update) {
	    		case 0:
	    			title = R.string.stop_newstop_title;
	    			break;
	    		case 1:
	    			title = R.string.stop_update_eta_title;
	    			break;
	    		case 3:
	    			title = R.string.stop_cancel_title;
	    			showETA = false;
	    			break;
	    		case 4:
	    			title = R.string.stop_uncomplete_title;
	    			showETA = false;
	                break;
	    			
	    	}
	        ring = new RingTone((Activity) ctx);  
	        // Blocks until the ringtone reports it has stopped.
	        while(ring.isPlaying()) { /* wait until ring ends */ }
	
	        if (RouteList.inDirection) { 
	            String msg = ctx.getString(title);
	            VSpeech.speak(ctx, msg);
	        }
	        build();
		}
    }
    
    private synchronized void checkToCancelAction() {
    	if (lstStops != null) {
    		// The cast holds because the only caller checks that the activity is an ActionList
    		// first.
    		ActionList actionList = (ActionList)VStop.curActivity;
    		M4Stop stop = actionList.getCurProcessStop();
    		if (stop != null) {
				if (lstStops.indexOf(stop) >= 0) {
					// current stop will be cancelled,
					// we will finish this activity before user get action for current stop
					VAction.CurActId = 3;
					VStop.curActivity.finish();
				}
    		}
    	}
    }
    
    private synchronized M4Stop getModel(int position) {
    	return(((RowAdapter)lst.getAdapter()).getItem(position));
    }

    private synchronized void build() {
    	bgProcess = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<M4Stop> models = new ArrayList<M4Stop>();
					int numStops = lstStops.size();
					for (int i=0; i<numStops; i++) {
						M4Stop lstop = lstStops.elementAt(i);
						boolean valid = true;
						// Under this flag, hook and drop stops are left out of the list. If none
						// remain, no adapter is set and the dialog shows an empty list.
						if (M4Flag.isAmazonLH()) {
							if (lstop.isHook() || lstop.isDrop()) {
								valid = false;
							}
						}
						if (!valid) continue;
						models.add(lstop);
					}
					if (models.size() > 0) {
						lst.setAdapter(new RowAdapter(models));
					}
				}   		    		
				catch(Throwable e) {
				}
		        // Sent even after a failure, so the dialog is always shown once the list work
		        // ends.
		        handler.sendMessage(handler.obtainMessage());
			}
    	});
    	bgProcess.start();
    }
    
    /**
     * A Handler made without a Looper binds to the thread that constructs this object, so the
     * dialog is built there rather than on bgProcess.
     */
    private Handler handler = new Handler() {
    	@Override
    	public synchronized void handleMessage(Message msg) {
    	    bgProcess = null;
	        new AlertDialog.Builder(ctx)
	        .setTitle(title)
	        .setView(v)
	        .setCancelable(false)
	        .setNeutralButton(ctx.getString(R.string.btn_ok), 
	        	new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			if (ring != null) ring.stop();
	        			// ETA updates (kind 1) are not acknowledged. Other kinds acknowledge all
	        			// of lstStops, including stops filtered out of the list.
	        			if (updateoption != 1 && lstStops != null) {
	        				MobilSend.ackNewStop(lstStops);
	        			}
	        			if (updateoption == 3 && VStop.curActivity instanceof ActionList) {
	        				checkToCancelAction();
	        			}
	        		}
	        	} 
	        ).show();
    	}
	};
	
    class RowAdapter extends ArrayAdapter<M4Stop> {
		RowAdapter(ArrayList<M4Stop> models) {
			super(ctx, R.layout.updatestop_row, models);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View row = convertView;
		    RowHolder holder = null;
		    if (row == null) {
				LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
				row = inflater.inflate(R.layout.updatestop_row, parent, false);
				holder = new RowHolder(row);
				row.setTag(holder);
		    }
		    else {
				holder = (RowHolder)row.getTag();
		    }
		
	        // *** get one model
	        M4Stop model = getModel(position);
	        holder.mName.setText(model.getStringData(9));
	        holder.mAddr.setText(model.getAddress());
	        holder.mTicket.setText(ctx.getString(R.string.route_ticket)+" "+model.ticket);
			if (showETA) {
	        	holder.mStatus.setText(ctx.getString(R.string.route_eta)+" "+model.sEta);
	        	holder.mStatus.setVisibility(View.VISIBLE);
			}
			else {
	        	holder.mStatus.setVisibility(View.INVISIBLE);
			}
	        return(row);
		}
    }

    final class RowHolder {
    	TextView mName; 
    	TextView mAddr;
    	TextView mTicket; 
    	TextView mStatus;
	    
	    RowHolder(View row) {
	    	mName = (TextView)row.findViewById(R.id.TextView06);
	    	mAddr = (TextView)row.findViewById(R.id.TextView07);
	    	mTicket = (TextView)row.findViewById(R.id.TextView08);
	    	mStatus = (TextView)row.findViewById(R.id.TextView10);
	    }
    }
}
