/*
 * Lets the user pick a canned message or type free text and send it through MobilSend to one or
 * more stop serial numbers. onCreate records the calling activity from VStop.curActivity and puts
 * itself there. It builds the message spinner from VCanMsg's list and, when opened at ticket
 * level, collects each ticket's serial number and asks which tickets to include. The send button
 * flattens the text, runs sendMessages over the selected serial numbers and calls finish. On some
 * devices finish relaunches the caller with CLEAR_TOP. The spinner position msgIdx, the text sMsg
 * and the parallel arrays serialnos and selected carry state between these steps.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4CanMsg;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VCanMsg;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;

public class SendMessages extends Activity {
	public Activity parent;
	public String[] canMsgChoices;
	public int msgRcp;
	/**
	 * Position in the message spinner. When free form is allowed, position 0 is the key-in entry,
	 * so canned messages start at position 1.
	 */
	public int msgIdx;
	/**
	 * Set from M4Flag.isFlash(). When true the spinner lists only canned messages, and the typed
	 * text is sent along with the chosen canned index.
	 */
	public boolean useCannedMsgOnly;
	public TextView mMin, mMsg;
	public TextView lMin, lMsg;
	/**
	 * Kept equal to mMsg's text by the watcher below. It starts empty, so sending without typing
	 * sends an empty string.
	 */
	public String sMsg = "";
	public List<M4CanMsg> lCanMsg;
	/**
	 * serialnos and selected are parallel arrays of one entry per recipient stop. tickets holds
	 * the matching dialog labels and is only filled at ticket level.
	 */
	public String [] serialnos;
	public String [] tickets;
	public boolean [] selected;
	public boolean atRouteLevel;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmessages);
        // Must be computed before the next line replaces curActivity with this activity.
        atRouteLevel = VStop.curActivity instanceof MainActivity || VStop.curActivity instanceof RouteList;
        parent = VStop.curActivity; VStop.curActivity = this;
        useCannedMsgOnly = M4Flag.isFlash();
        lMin = (TextView) findViewById(R.id.TextView05);
        lMsg = (TextView) findViewById(R.id.TextView06);
        mMin = (TextView) findViewById(R.id.EditText01);
        mMsg = (TextView) findViewById(R.id.AutoCompleteTextView01);
        mMsg.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                sMsg = s.toString();
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Any edit of the message text clears the minutes field.
                mMin.setText("");
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        
        // Create an ArrayAdapter using the string array and a default spinner layout
        String [] rcpChoice = new String [] {
        		getString(R.string.msgrcp_dispatcher),
        		getString(R.string.msgrcp_csr)
        };
        Spinner s1 = (Spinner) findViewById(R.id.Spinner01);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, rcpChoice);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        s1.setAdapter(adapter);
        // Disabled, so the recipient always stays at its first entry.
        s1.setEnabled(false);
        
        // get the list of CAN Messages
        List<String> displayMessages = getDisplayMessage();
        int nDisplayMessages = (displayMessages != null)? displayMessages.size() : 0;
        // Example: with 3 canned messages and free form allowed the array has length 4, slot 0 is
        // the key-in entry and slots 1 to 3 hold the messages. In canned-only mode it has length
        // 3.
        int firstIdx = (useCannedMsgOnly)? 0 : 1;
        canMsgChoices = new String[nDisplayMessages + firstIdx];
        // In canned-only mode slot 0 is overwritten by the first message in the loop. The length
        // check covers an empty list in that mode.
        if (canMsgChoices.length > 0) canMsgChoices[0] = getString(R.string.canmsg_keyin);
        for (int i=0; i<nDisplayMessages; i++) {
            canMsgChoices[i + firstIdx] = displayMessages.get(i);
        }
        
        Spinner s2 = (Spinner) findViewById(R.id.Spinner02);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, canMsgChoices);
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        s2.setAdapter(adapter2);
        s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                msgIdx = position;
                // The text box shows for key-in or canned-only mode. Otherwise only the minutes
                // field shows.
                if (msgIdx == 0 || useCannedMsgOnly) {
                	lMin.setVisibility(View.GONE);
                	mMin.setVisibility(View.GONE);
                	lMsg.setVisibility(View.VISIBLE);
                	mMsg.setVisibility(View.VISIBLE);
                } else {
                	lMsg.setVisibility(View.GONE);
                	mMsg.setVisibility(View.GONE);
                	lMin.setVisibility(View.VISIBLE);
                	mMin.setVisibility(View.VISIBLE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Button01
        Button btn = (Button) findViewById(R.id.Button01);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Newlines are turned into spaces before the message is sent.
                sMsg = sMsg.replaceAll("\n", " ");
                sendMessages();
                finish();
            }
        });
        ImageView imageview = (ImageView) findViewById(R.id.help);
        imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        HelpDialog.showLogo(this, imageview);
        // Defaults used at route level or when no stop is current: one send to serial "0".
        serialnos = new String [] {"0"};
        selected = new boolean [] {true};
        if (!atRouteLevel && VStop.curStop != null && VStop.curStop.stop != null) {
        	// only if displaying ticket level
        	M4Stop	stop = VStop.curStop.stop;
        	serialnos[0] = stop.serialno;
        	if (null != stop.stops) {
	        	// Entry 0 is the stop itself and entry i above 0 is stops.get(i-1). So with
	        	// numTickets 3, stops must hold at least 2 entries.
	        	int n = stop.numTickets;
	        	serialnos = new String [n];
	        	tickets = new String [n];
	        	selected = new boolean [n];
	        	for (int i=0; i<n; i++) {
	        		M4Stop xStop = VStop.curStop.stop;
	        		if (i > 0) xStop = xStop.stops.get(i-1);
	        		serialnos[i] = xStop.serialno;
	        		tickets[i] = xStop.ticket;
	        		selected[i] = true;
	        	}
	        	// All tickets start checked, and unchecking in the dialog removes a ticket from
	        	// the send.
	        	selectTickets();
        	}
        }
    }

    @Override
    public void finish() {
    	super.finish();
    	// Runs only after the activity has already finished, for API 30 or later on the matching
    	// manufacturer or model names.
    	if (Build.VERSION.SDK_INT >= 30 && (Build.MANUFACTURER.equalsIgnoreCase("samsung") ||  
        		Build.MODEL.contains("SM") || Build.MANUFACTURER.equalsIgnoreCase("panasonic") ||
        		Build.MODEL.contains("FZ"))) {
    		// On these devices, bring the calling activity back to the top explicitly
    		Intent intent = null;
    		try {
                // The checks run in sequence, so the last matching type decides the intent.
                // CLEAR_TOP brings an existing instance of the caller forward.
                if (parent instanceof MainActivity) intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        if (parent instanceof RouteList) intent = new Intent(this, RouteList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        if (parent instanceof StopDetail) intent = new Intent(this, StopDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        if (parent instanceof MultiTicketsActivity) intent = new Intent(this, MultiTicketsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        if (parent instanceof ItemDetail) intent = new Intent(this, ItemDetail.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        if (parent instanceof ItemEdit) intent = new Intent(this, ItemEdit.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
    		} catch (Exception e) {/* ignore */}
    	}
    }
    
    private synchronized void selectTickets()
    {
    	VLabel label = new VLabel("stop", "ticket");
    	String title;
    	// The title is made plural by appending "s" to the configured label.
    	if (label.label != null) {
			title = getString(R.string.select_title) + " " + label.label + "s";
		} else {
			title = getString(R.string.select_title_ticket);
		}
		new AlertDialog.Builder(this)
    	.setTitle(title)
    	.setCancelable(false)
    	.setMultiChoiceItems(tickets, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				selected[which] = isChecked;
			}
    	}).setPositiveButton(R.string.status_btn_ok, null)
    	.show();
    }
    
    private synchronized List<String> getDisplayMessage() {
        lCanMsg = VCanMsg.listCanMessages();
        List<String> msgLabels = null;
        if (lCanMsg != null) {
            msgLabels = new ArrayList<String>();
            for (M4CanMsg msg : lCanMsg) {
                // Field 1 is the message index and field 2 the label. A non-numeric index throws
                // NumberFormatException out of onCreate.
                int idx = Integer.valueOf(msg.getStringData(1));
                String label = msg.getStringData(2);
                // Exclude msgIdx >= 90 at route level
                if (idx < 90 || !atRouteLevel) {
                    msgLabels.add(label);
                }
            }
        }
        // Stays null when VCanMsg returns no list, which leaves the spinner with only the key-in
        // entry or none.
        return msgLabels;
    }
    
    private synchronized void sendMessages() {
        try {
        	int n = serialnos.length;
        	for (int i=0; i<n; i++) {
        		if (selected[i]) {
        	        // In canned-only mode the spinner position indexes lCanMsg directly, and the
        	        // typed text goes with the canned index.
        	        if (useCannedMsgOnly) {
                        M4CanMsg msg = lCanMsg.get(msgIdx);
                        int canMsgIdx = Integer.valueOf(msg.getStringData(1));
            		    MobilSend.CanMsg(serialnos[i], canMsgIdx, sMsg);
            		} else {
        	            String canMsg = "";
                        if (msgIdx == 0) { // Free Form
            		        canMsg = sMsg;
                        } else {
            		        // For a canned message in free-form mode, the text sent is the minutes
            		        // field, not the message box.
            		        canMsg = mMin.getText().toString();
            		    }
                        if (msgIdx == 0) { // Free Form
            		        MobilSend.FreeFormMsg(serialnos[i], canMsg);
                        } else {
                            // Subtract 1 to skip the key-in entry at spinner position 0.
                            M4CanMsg msg = lCanMsg.get(msgIdx-1);
                            int canMsgIdx = Integer.valueOf(msg.getStringData(1));
            		        MobilSend.CanMsg(serialnos[i], canMsgIdx, canMsg);
            		    }
        	        }
        		}
        	}   	
        } catch (Exception ex) {
            // An exception stops the remaining sends and is only printed. The click handler still
            // calls finish.
            ex.printStackTrace();
        }
    }

}
