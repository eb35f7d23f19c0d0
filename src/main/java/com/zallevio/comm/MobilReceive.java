/*
 * Parses server packets of "~"-separated rows, each tagged by its first four characters, and
 * applies them to the database managers and to the in-memory stop list held by VStop. While a full
 * download is open (CLR1 up to DLC1), stop, item and extra-data rows are only written to the
 * database. Outside a download they are also merged into loaded stops, and the affected stops are
 * collected in pending vectors. Those vectors are flushed to the UI through static Handlers at the
 * end of a packet, unless a BOG1 group is still open, so one group can span several packets. The
 * instance methods are synchronized, so one packet is processed at a time per receiver.
 */
package com.zallevio.comm;

import android.os.Handler;
import android.os.Message;

import com.nornelia.android.pktinbox.lib.CssRecvPktListener;
import com.zallevio.activities.SelectListTickets;
import com.zallevio.db.CanMsgManager;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.db.FieldManager;
import com.zallevio.db.FormManager;
import com.zallevio.db.ItemDataManager;
import com.zallevio.db.ItemManager;
import com.zallevio.db.RetCodeManager;
import com.zallevio.db.StopDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.VGeoFence;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Events;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class MobilReceive implements CssRecvPktListener 
{
	
	/**
	 * Stops added by STP2 rows outside a download; the flush sends them with arg1 0, and
	 * addUpdStops and modifyETA check this vector so a new stop is not also reported as changed.
	 */
	private Vector<M4Stop> updateNewStops;
	/**
	 * VStop wrappers created for new stops that did not join an existing group; the flush calls
	 * updateActions on each before sending the new-stop message.
	 */
	private Vector<VStop> updateNewVStops;
	/**
	 * Stops changed in place; the flush sends arg1 2 without attaching this vector.
	 */
	private Vector<M4Stop> updateStops;
	/**
	 * Stops removed through cancelStop; the flush sends them with arg1 3.
	 */
	private Vector<M4Stop> updateStatusStops;
	/**
	 * Stops whose ETA changed; the flush runs each through replaceStop again before sending them
	 * with arg1 1.
	 */
	private Vector<M4Stop> updateEtaStops;
	private Vector<M4Stop> updateUncompletedStops;
	/**
	 * Set to 1 when a completed stop was a flash next stop; it travels as arg2 of the status
	 * message and is reset only when that message is actually sent.
	 */
	private int nextStopCancelled = 0;
	/**
	 * Counts items removed from loaded stops by RMI1 rows; a nonzero count triggers an empty
	 * message to the remove-item handler.
	 */
	private int numRemoveItems = 0;
	/**
	 * The handlers are static, so every receiver instance posts to the same targets; most sends
	 * check for null and skip the message when no handler is set.
	 */
	private static Handler handlerDownloadComplete = null;
	private static Handler handlerNewMessage = null;
	private static Handler handlerUpdateStop = null;
	private static Handler handlerRemoveItem = null;
	private static Handler handlerUncompleteStop = null;
	private static Handler handlerGeneral = null;

	/**
	 * dbgMsg keeps the last GRP1 tag; ErrMsg keeps the message of the last exception caught while
	 * processing a packet or sending the download-complete message.
	 */
	public String dbgMsg,ErrMsg;
	/**
	 * True from CLR1 until DLC1; while set, loaded stops are not looked up or modified by stop,
	 * item or extra-data rows.
	 */
	private boolean beginDownload;
	/**
	 * True from BOG1 until EOG1; it suppresses the end-of-packet flush and the removal counter
	 * reset, and makes modifyETA defer replaceStop to the flush.
	 */
	private boolean beginOfGroup;

	public  MobilReceive() { }

	/**
	 * Drops the pending vectors without sending them; the counters and the static handlers keep
	 * their values.
	 */
	public synchronized void init()
	{
		beginDownload = false;
		beginOfGroup = false;
		updateEtaStops = null;
		updateStatusStops = null;
		updateNewStops = null;
		updateNewVStops = null;
		updateUncompletedStops = null;
		updateStops = null;
	}

	@Override
	public synchronized void processPacket(String szClassName, String packet)
	{
		// Any exception from a malformed row, such as a missing field index, is caught at the
		// bottom and ends the whole packet, including the flush.
		Vector<String> parsed = M4Util.ParseString(packet,"~");
		try
		{		
			Vector<String> rows = parsed;
			// Only this counter is reset per packet, and only when no group is open; the pending
			// stop lists are kept until the end-of-packet flush runs outside a group.
			if(!beginOfGroup) numRemoveItems = 0;
			for (int i = 0; i < rows.size(); i++) 
			{
				String row = rows.elementAt(i);

				// Rows shorter than four characters carry no tag and are skipped.
				if(row.length() < 4) continue;
				String tag = row.substring(0, 4);
				
				// This check is separate from the tag chain below, so an MSG2 row posts the event
				// here and is then also handled by its own branch.
				if (tag.equals("MSG2")) {
					EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
				}
				
				if (tag.equals("GRP1")) { // Begin Batch
					dbgMsg = tag;
				} else if (tag.equals("RTC1")) { // Return Codes
					// The first "^" section is "RTC1|srcId|fields..."; its fields after the id are
					// rejoined, and every section gets an "RTC1|" prefix so the manager receives
					// one line per code. Example: "RTC1|7|A|B^C|D" yields {"RTC1|A|B|",
					// "RTC1|C|D"} with srcId 7.
					Vector<String> tmpParts = M4Util.ParseString(row,"^");
					Vector<String> tmpSecParts = M4Util.ParseString(tmpParts.elementAt(0),"|");
					String srcId = tmpSecParts.elementAt(1);
					String[] tmp = new String[tmpParts.size()];

					StringBuffer tmpRow = new StringBuffer();
					for (int k = 2; k < tmpSecParts.size(); k++) {
						tmpRow.append(tmpSecParts.elementAt(k) + "|");
					}
					tmpParts.set(0, tmpRow.toString());

					for (int k = 0; k < tmpParts.size(); k++) {
						tmp[k] =  "RTC1|" + tmpParts.elementAt(k);
					}
					new RetCodeManager().populate(tmp);
					M4Profile.setData("SRC", srcId, true);
					VRetCode.initRetCodeText(VStop.curActivity);					
				} else if (tag.equals("CNM1")) { // Canned Messages
					// Works like RTC1, but the rebuilt first section loses its trailing "|" and
					// each line gets one appended instead. Example: "CNM1|3|X^Y" yields
					// {"CNM1|X|", "CNM1|Y|"}. The first section needs at least one field after the
					// id, or the substring call throws.
					Vector<String> tmpParts = M4Util.ParseString(row,"^");
					Vector<String> tmpSecParts = M4Util.ParseString(tmpParts.elementAt(0),"|");
					String srcId = tmpSecParts.elementAt(1);
					String[] tmp = new String[tmpParts.size()];

					StringBuffer tmpRow = new StringBuffer();
					for (int k = 2; k < tmpSecParts.size(); k++) {
						tmpRow.append(tmpSecParts.elementAt(k) + "|");
					}
					String tmpStr = tmpRow.toString();
					tmpParts.set(0, tmpStr.substring(0, tmpStr.length()-1));

					for (int k = 0; k < tmpParts.size(); k++) {
						tmp[k] =  "CNM1|" + tmpParts.elementAt(k) + "|";
					}
					new CanMsgManager().populate(tmp);
					M4Profile.setData("SCM", srcId, true);
				} else if (tag.equals("CLF|")) { // Canned Forms
					// The id after the tag is stored under SFM only when present; the form and
					// field tables are emptied either way.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					if(tmpParts.size() > 1)
						M4Profile.setData("SFM",
								tmpParts.elementAt(1), true);
					new FormManager().empty();
					new FieldManager().empty();
				} else if (tag.equals("CLR1")) { // Clear Routes
					// Clears the in-memory stops and opens download mode, so later stop rows go
					// only to the database until DLC1.
					VStop.Clear();
					beginDownload = true;
				} else if (tag.equals("MSG2")) { // New Message
					try {
						// The one-second pause runs while this receiver's lock is held, delaying
						// every row after it in the packet.
						Thread.sleep(1000);	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Handler hMsg = handlerNewMessage;
					if(hMsg!=null) {
						Message msg = hMsg.obtainMessage();
						msg.obj = row;
						hMsg.sendMessage(msg);
					}
				} else if (tag.equals("EDR1")) {
					// Layout is "EDR1|routeId|count|key=value|...". An unparseable count becomes
					// 0, so no fields are read, and the route id itself is stored as ROUTEID under
					// the "ROUTE_" prefix.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String rtId = tmpParts.elementAt(1);
					int numFields = 0;
					String parts[], key, value;
					if(rtId!=null) VStop.setRouteId(rtId);
					try {
						numFields = Integer.valueOf(tmpParts.elementAt(2));
					} catch (Exception e) {
						numFields = 0;
					}
					ExtraDataManager extraDataMgr = new ExtraDataManager();
					extraDataMgr.replace("ROUTE_", "ROUTEID", rtId);
					for(int m=0; m<numFields; m++) {
						// A field without "=" gives one part and stores its key with a null value;
						// values under the FXO_PKGTRK key go to M4ItemID instead of the database.
						parts = M4Util.splitString(tmpParts.elementAt(m+3),"="); 
						if(parts==null || parts[0]==null) continue;
						if(parts.length==2)	{
							// extra route fields set
							key = parts[0]; value = parts[1];
							if(key!=null && value!=null &&
								   key.equals("FXO_PKGTRK")) {
								// record the tracking number
								M4ItemID.Add(rtId, value);
							} else {
								// save the fields to database
								extraDataMgr.replace("ROUTE_", parts[0], parts[1]);
							}
						} else {
							extraDataMgr.replace("ROUTE_", parts[0], null);
						}
					}
				} else if (tag.equals("STP2")) { // Stops
					if(!M4Flag.isFlash()) {
						EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					}
					StopManager stopMgr = new StopManager();
					Vector<String> fields = M4Util.ParseString(row,"|");
					// Field 22 marks deletion: a single space means add or modify, and any other
					// value means delete. Field 4 is the serial number used to find the loaded
					// stop.
					String deleteStop = fields.elementAt(22);
					
					// Outside a download, a modified stop keeps its locally recorded times through
					// fixStopTime. The row is stored, read back by the returned row id, and merged
					// into the loaded stop or added as a new one.
					if(!beginDownload) {
						M4Stop tmpStop = VStop.getStopBySerialno(fields.elementAt(4));
						if(deleteStop.equals(" ")) {
							// a modified stop
							if(tmpStop!=null) row = fixStopTime(tmpStop, row);
							M4Stop newStop = stopMgr.getStop(0, String.valueOf(stopMgr.replace(row)));
							if(tmpStop!=null) {
								tmpStop.replaceData(newStop.get());
								if(M4Flag.sendAckForDeleteSts())
									MobilSend.ackNewStop(new Vector<M4Stop>(Arrays.asList(new M4Stop[]{tmpStop})));
								replaceStop(tmpStop);
							} else {
								if(M4Flag.sendAckForDeleteSts())
									MobilSend.ackNewStop(new Vector<M4Stop>(Arrays.asList(new M4Stop[]{newStop})));
								addNewVStop(newStop);
							}
						} else {
							if(M4Flag.sendAckForDeleteSts())
								MobilSend.ackDeletedStop(tmpStop);
							// cancelStop does nothing when no loaded stop matches, so for an
							// unknown serial only the optional acknowledgement runs.
							cancelStop(tmpStop);
							if(M4Flag.isFlash()) {
								VStop.InitAfterStopDelete();
							}
						}
					} else {
						// During a download, a delete row is written and then immediately removed
						// by its row id, so it leaves no record.
						long stopRowid = stopMgr.replace(row);
						if(!deleteStop.equals(" ")) {
							// a delete stop
							stopMgr.delete(String.valueOf(stopRowid));
						}
					}
				} else if (tag.equals("EDS1")) { // Extra Stop Data
					// Layout is "EDS1|serial|count|key=value|...". Each part is split at its first
					// "=", so values may contain "=", while parts with no "=" or an empty key
					// (index 0) are skipped.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String seriNo = tmpParts.elementAt(1);
					int numFields = 0;
					try {
						numFields = Integer.valueOf(tmpParts.elementAt(2));
					} catch (Exception e) {
						numFields = 0;
					}
					String parts;
					StopDataManager stopExtraDataMgr = new StopDataManager();
					for(int m=0; m<numFields; m++) {
						parts = tmpParts.elementAt(m+3);
						if(parts==null || parts.trim().length()==0) continue;
						parts = parts.trim();
						// convert key=value parts
						int index = parts.indexOf("=");
						if(index > 0)
							stopExtraDataMgr.replace(seriNo, parts.substring(0,index), parts.substring(index+1));
					}
					// Outside a download, the loaded stop reloads its extra data; in flash mode
					// its actions are refreshed only before arrival.
					if(!beginDownload) {
						M4Stop tmpStop = VStop.getStopBySerialno(seriNo);
						if(tmpStop !=null) {
							tmpStop.initStopExtraData();
							VStop vstop = VStop.getVStop(tmpStop);
							if(M4Flag.isFlash() && vstop!=null &&
									   !tmpStop.hasArrived()) {
								vstop.updAction();								
							}
							addUpdStops(tmpStop);
						}
					}
				} else if (tag.equals("ITM2")) { // Items
					if(!M4Flag.isFlash()) {
						EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					}
					// Field 1 is the stop serial and field 2 the item serial; for an item already
					// loaded, fixItemStatus rewrites the row so the local status fields survive.
					String parts = row;
					ItemManager itemMgr = new ItemManager();
					Vector<String> tmpParts = M4Util.ParseString(parts,"|");
					String seriNo = tmpParts.elementAt(1);
					M4Stop tmpStop = null;
					if(!beginDownload) {
						tmpStop = VStop.getStopBySerialno(seriNo);
						if(tmpStop!=null) {
							M4Item tmpItem = tmpStop.getItem(tmpParts.elementAt(2));
							if(tmpItem!=null) {
								// keep the locally held item values
								parts = fixItemStatus(tmpItem, row);
							}
						}
	
					}
					// Items changed here reload the stop's item list but are not queued for the UI
					// flush.
					if(parts!=null) {
						itemMgr.replace(parts);
						if(!beginDownload && tmpStop!=null) {
							tmpStop.initItems();
						}
					}
				} else if (tag.equals("EDI1")) { // Extra item data
					if(!M4Flag.isFlash()) {
						EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					}
					// Layout is "EDI1|stopSerial|itemSerial|count|key=value|..."; a part without a
					// value stores its key with null.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String seriNo = tmpParts.elementAt(1);
					String itmSeriNo = tmpParts.elementAt(2);
					int numFields = 0;
					try {
						numFields = Integer.valueOf(tmpParts.elementAt(3));
					} catch (Exception e) {
						numFields = 0;
					}
					String parts[];
					String fieldID, fieldVal = null;
					ItemDataManager eiMgr = new ItemDataManager();
					for(int m=0; m<numFields; m++) {
						parts = M4Util.splitString(tmpParts.elementAt(m+4),"="); 
						if(parts==null || parts[0]==null) continue;
						fieldID = parts[0];
						if(parts.length==2) {
							fieldVal = parts[1];
						} else {
							fieldVal = null;
						}
						eiMgr.replace(seriNo, itmSeriNo, fieldID, fieldVal);
					}					
					if(!beginDownload) {
						M4Stop tmpStop = VStop.getStopBySerialno(seriNo);
						if(tmpStop !=null) {
							// If the item is not loaded yet, the whole item list of the stop is
							// reloaded instead.
							M4Item tmpItem = tmpStop.getItem(itmSeriNo);
							if(tmpItem!=null)
								tmpItem.initItemExtraData();
							else
								tmpStop.initItems();
							addUpdStops(tmpStop);
						}
					}
				}
				else if (tag.equals("RMI1")) { // Item Removal
					if(!M4Flag.isFlash()) {
						EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					}
					// Only removals from a loaded stop that succeed are counted; for a stop that
					// is not loaded, the item is deleted from the database and no remove-item
					// message results.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String seriNo = tmpParts.elementAt(1);
					String itmSrlNo = tmpParts.elementAt(2);
					M4Stop tmpStop = VStop.getStopBySerialno(seriNo);
					if(tmpStop != null) {
						// stop found
						if(tmpStop.removeItem(itmSrlNo))
							numRemoveItems++;
					}
					else {
						// stop not loaded, delete the item from the database
						new ItemManager().delete(seriNo, itmSrlNo);
					}
				}
				else if (tag.equals("ACMD")) {  // a command
					EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					// The subcommand is field 1. For GEO the interval defaults to 3600 and is
					// replaced by field 3 when present and numeric: "ACMD|GEO|X|600" gives 600,
					// and "ACMD|GEO" gives 3600.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String cmd = null;
					if(tmpParts.size() > 1) cmd = tmpParts.elementAt(1);
					if(cmd!=null && cmd.equals("GEO")) {
						// Request for GEO Location
						int interval = 3600;
						String intervalStr = null;
						if(tmpParts.size() > 3) {
							String action = tmpParts.elementAt(2); // ignored
							intervalStr = tmpParts.elementAt(3);
						}
						if(intervalStr != null) {
							try {
								interval = Integer.parseInt(intervalStr);
							} catch (Exception e) {
							}
						}
						VGeoFence.RecordGeoLocation(interval);
					} else if(cmd!=null && cmd.equals("GOF")) {
						// Geo Fence Event for Arrive and Departure
						String action = tmpParts.elementAt(3);
						if(action != null && action.equals("A")) {
							VGeoFence.genArriveEvent();
						} else if(action != null && action.equals("D")) {
							VGeoFence.genDepartEvent();
						}
					} else if(cmd!=null && cmd.equals("WIPE")) {
						// WIPE is passed to the general handler as arg1 1.
						Message msg = handlerGeneral.obtainMessage();
						msg.arg1 = 1;
						handlerGeneral.sendMessage(msg);
					}				
				}
				else if (tag.equals("DLC1")) {  // download completed
					EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					// Optional field 1 travels as msg.obj. A failure while sending is caught here
					// so download mode is still closed below.
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String attachments = null;
					if(tmpParts.size() >= 2) attachments = tmpParts.elementAt(1);
					M4Profile.setData("DL","",true);
					VStop.InitRoute();
					try {
						Message msg = handlerDownloadComplete.obtainMessage();
						msg.obj = attachments;
						handlerDownloadComplete.sendMessage(msg);						
					} catch (Exception e) {
						ErrMsg = e.getMessage();
					}
					beginDownload = false;					
				}
				else if (tag.equals("DFM1")) { // Field Data
					// The first NumOfSvrData fields, tag included, form the form record keyed by
					// field 1. The field record is the tag, field 1, then every field from index
					// NumOfSvrData onward, each followed by "|". For a count of 3,
					// "DFM1|F1|a|b|c|d" gives the form "DFM1|F1|a|" and the field
					// "DFM1|F1|b|c|d|".
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					StringBuffer tmpRow = new StringBuffer();
					StringBuffer tmpSecRow = new StringBuffer();

					for (int k = 0; k < M4Form.NumOfSvrData; k++) {
						tmpRow.append(tmpParts.elementAt(k) + "|");
					}
					new FormManager().add(tmpParts.elementAt(1), tmpRow.toString());

					tmpSecRow.append(tmpParts.elementAt(0) + "|");
					tmpSecRow.append(tmpParts.elementAt(1) + "|");
					int idx = M4Form.NumOfSvrData;
					tmpSecRow.append(tmpParts.elementAt(idx) + "|");
					tmpSecRow.append(tmpParts.elementAt(idx+1) + "|");

					StringBuffer tmpSecRowEx = new StringBuffer();
					for (int k = idx+2; k < tmpParts.size(); k++) {
						tmpSecRowEx.append(tmpParts.elementAt(k) + "|");
					}

					new FieldManager().insert(tmpSecRow.append(tmpSecRowEx.toString()).toString());
				} else if (tag.equals("ETA2")) { // ETA Update
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String seriNo = tmpParts.elementAt(1);
					String etaText = tmpParts.elementAt(2);
					// The ETA text needs at least 12 characters: the first 8 go to time slot 5 and
					// the next 4 to slot 2. Only stops with no arrival (tArrive 0) are changed.
					String eta = etaText.substring(0, 8);
					String time = etaText.substring(8, 12);
					M4Stop tmpStop = VStop.getStopBySerialno(seriNo);
					if(tmpStop!=null && tmpStop.tArrive==0) {
						modifyETA(tmpStop, eta, time);												
					}
				} else if (tag.equals("STS1")) { // Status Update
					if(!M4Flag.isFlash()) {
						EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
					}
					Vector<String> tmpParts = M4Util.ParseString(row,"|");
					String seriNo = tmpParts.elementAt(1);
					String stsVal = tmpParts.elementAt(2);
					M4Stop tmpStop = VStop.getStopBySerialno(seriNo);
					if(tmpStop!=null) { 
						// "C" and "D" both remove the stop, "U" restores it, and other values are
						// ignored. In flash mode the next-stop check runs before cancelStop
						// removes the stop.
						if (stsVal.equals("C") || stsVal.equals("D")) { // Complete
							if(M4Flag.sendAckForDeleteSts())
								MobilSend.ackDeletedStop(tmpStop);
							if(M4Flag.isFlash()) {
								String nextStopSerialno = FlashDefsManager.getNextStopSerialNo();
								List<String> allNextStopSerialnos = FlashDefsManager.getAllNextStopSerialNos();
								if(nextStopSerialno.equals(seriNo)||allNextStopSerialnos.contains(seriNo)) {
									// next stop cancelled
									nextStopCancelled = 1;
								}
							}
							cancelStop(tmpStop);
							if(M4Flag.isFlash()) {
								VStop.InitAfterStopDelete();
							}							
						} else if (stsVal.equals("U")) { // Uncomplete
							uncompleteStop(tmpStop);
						}					
					}
				}	
				else if (tag.equals("BOG1")) { // Begin Of Group
					// A group can span packets, since both flags are kept between calls and the
					// flush waits for EOG1.
					beginOfGroup = true;
				}
				else if (tag.equals("EOG1")) { // End Of Group
					beginOfGroup = false;
				}
			}

			// The flush order is ETA, status, removals, uncompleted, new, then changed. ETA stops
			// pass through replaceStop, which queues them in updateStops, so they are also covered
			// by the later changed-stops message.
			if(!beginOfGroup) {
				Handler hUpd = handlerUpdateStop, hRem = handlerRemoveItem, hUnc = handlerUncompleteStop;
				if(updateEtaStops!=null) {
					updateETAStops();
					if(hUpd!=null) {
						Message msg = hUpd.obtainMessage();
						msg.arg1 = 1;
						msg.obj = updateEtaStops;
						hUpd.sendMessage(msg);
					}
					updateEtaStops = null;
				}
				if(updateStatusStops!=null) {
					if(hUpd!=null) {
						Message msg = hUpd.obtainMessage();
						msg.arg1 = 3;
						msg.obj = updateStatusStops;
						msg.arg2 = nextStopCancelled;
						hUpd.sendMessage(msg);
						nextStopCancelled = 0;
					}
					updateStatusStops = null;
				}
				// The counter is not reset here; it is cleared at the start of the next packet
				// processed outside a group.
				if (numRemoveItems > 0 && hRem != null) {
					hRem.sendMessage(hRem.obtainMessage());
				}			
				if(updateUncompletedStops!=null) {
					if(hUnc!=null) {
						Message msg = hUnc.obtainMessage();
						msg.arg1 = 4;
						msg.obj = updateUncompletedStops;
						hUnc.sendMessage(msg);
					}
					updateUncompletedStops = null;
				}
				if(updateNewStops!=null)
				{
					// New stops are announced only after their wrappers have refreshed their
					// actions.
					SelectListTickets.Clear(); // clear memory
					if( updateNewVStops != null ) {
						for(VStop st:updateNewVStops) {
							st.updateActions();
						}
					}
					if(hUpd!=null) {
						Message msg = hUpd.obtainMessage();
						msg.arg1 = 0;
						msg.obj = updateNewStops;
						hUpd.sendMessage(msg);					
					}
					updateNewStops = null;
					updateNewVStops = null;
				}
				if(updateStops!=null) {
					SelectListTickets.Clear(); // clear memory
					if(hUpd!=null) {
						Message msg = hUpd.obtainMessage();
						msg.arg1 = 2;
						// no object attached
						hUpd.sendMessage(msg);					
					}
					updateStops = null;
				}
			}
		}
		catch(Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}
	
	/**
	 * Each setter replaces a shared static handler; being static synchronized, it locks the class,
	 * not the instance that processPacket locks.
	 */
	public synchronized static void setDownloadCallback(Handler hand)
	{
		handlerDownloadComplete = hand;
	}
	public synchronized static void setNewMessageCallback(Handler hand)
	{
		handlerNewMessage = hand;
	}
	public synchronized static void setUpdateStopCallback(Handler hand)
	{
		handlerUpdateStop = hand;
	}	
	public synchronized static void setRemoveItemCallback(Handler hand)
	{
		handlerRemoveItem = hand;
	}
	public synchronized static void setUncompleteStopCallback(Handler hand)
	{
		handlerUncompleteStop = hand;
	}
	public synchronized static void setGeneralCallback(Handler hand)
	{
		handlerGeneral = hand;
	}
	/**
	 * Calls VStop.cancelStop and queues the stop for the status message; a null stop is ignored.
	 */
	private synchronized void cancelStop(M4Stop tmpStop) {
		if(tmpStop!=null) {
			VStop.cancelStop(tmpStop);
			if(updateStatusStops==null) updateStatusStops = new Vector<M4Stop>();
			updateStatusStops.add(tmpStop);
		}
	}
	/**
	 * Queues the stop for the uncomplete handler, then calls VStop.uncomplete; a null stop is
	 * ignored.
	 */
	private synchronized void uncompleteStop(M4Stop tmpStop) {
		if(tmpStop!=null) {
			if(updateUncompletedStops==null) updateUncompletedStops = new Vector<M4Stop>();	
			updateUncompletedStops.add(tmpStop);
			VStop.uncomplete(tmpStop);
		}
	}
	/**
	 * Writes the ETA into time slots 5 and 2. Inside a group, regrouping waits for the flush. The
	 * stop is queued at most once, and it is skipped only when it already sits in both the new and
	 * the changed lists.
	 */
	private synchronized void modifyETA(M4Stop tmpStop, String eta, String time) {
		if(tmpStop==null) return;
		tmpStop.setTime(5, eta, false);
		tmpStop.setTime(2, time, false);
		if(!beginOfGroup)
			replaceStop(tmpStop);
		if(updateNewStops!=null && updateNewStops.contains(tmpStop) &&
			   updateStops!=null && updateStops.contains(tmpStop)) return;
		if(updateEtaStops==null) updateEtaStops = new Vector<M4Stop>();
		if(!updateEtaStops.contains(tmpStop))
			updateEtaStops.add(tmpStop);
	}
	/**
	 * Ignores stops already queued as new. Otherwise it queues the stop and looks for a displayed
	 * stop to host it, using the pickup search under the flags checked here. Without a host the
	 * stop gets its own VStop, queued for updateActions; with one it becomes that host's sub-stop.
	 */
	private synchronized void addNewVStop(M4Stop tmpStop) {
		int index=-1;
		if(updateNewStops!=null)
			index=updateNewStops.indexOf(tmpStop);
		if(index<0) {
			if(updateNewStops==null)
				updateNewStops = new Vector<M4Stop>();
			updateNewStops.add(tmpStop);
			M4Stop multiTicket = null;
			if(M4Flag.isOmni() || M4Flag.isCVSRetail()) {
				multiTicket = getOmniMultiTicket(tmpStop);
			} else {
				multiTicket = getMultiTicket(tmpStop);
			}
			if(multiTicket==null) {
				VStop tmpVStop = new VStop(tmpStop);
				VStop.add(tmpVStop);
				if(updateNewVStops==null)
					updateNewVStops = new Vector<VStop>();
				index = updateNewVStops.indexOf(tmpVStop);
				if(index<0) {
					updateNewVStops.add(tmpVStop);
				}
			} else {
				multiTicket.addStop(tmpStop);
			}
		}
	}
	/**
	 * Runs before the ETA message so that grouping reflects the new times.
	 */
	private synchronized void updateETAStops() {
		for(M4Stop tmpStop:updateEtaStops) {
			if(tmpStop!=null) replaceStop(tmpStop);
		}
	}
	/**
	 * Regroups a stop after its data changed. If the stop heads its VStop and has not arrived,
	 * either its sub-stops no longer match it, and the first sub-stop is promoted, or it joins
	 * another unarrived matching group and its VStop is removed. If it is a sub-stop, it moves to
	 * a matching group or out into its own VStop. The stop is queued as changed only when a VStop
	 * is found.
	 */
	private synchronized void  replaceStop(M4Stop tmpStop) {
		try {
			VStop vstop = VStop.getVStop(tmpStop);
			if(vstop!= null) {
				M4Stop multiTicket = getMultiTicket(tmpStop);
				M4Stop vStopItem = vstop.get();
				if(vStopItem==tmpStop) {
					if(!vstop.hasArrived()) {
						if(vStopItem.isMultiple()) {
							if(getMultiTicket(vStopItem,tmpStop)==null) {
								// the stop no longer matches its sub stops: promote the first sub stop
								Vector<M4Stop> subStops = vStopItem.getSubStops();
								// Here isMultiple is taken to mean at least one sub-stop exists;
								// the remaining sub-stops move under the promoted one.
								M4Stop firstStop = subStops.get(0);
								subStops.remove(0);
								if(subStops.size()==0) subStops = null;
								vStopItem.removeAllStop(); 
								if(subStops!=null) {
									for(M4Stop subStop:subStops) {
										firstStop.addStop(subStop);
									}
								}
								vstop.replace(firstStop);
								// The search is repeated because the promotion changed the stop
								// that heads this VStop.
								multiTicket = getMultiTicket(tmpStop);
								if(multiTicket!=null) {
									multiTicket.addStop(tmpStop);
								} else {
									VStop.add(new VStop(tmpStop));
								}
							}
						} else if(multiTicket!=null&&vStopItem!=multiTicket&&
								!VStop.getVStop(multiTicket).hasArrived()) {
							multiTicket.addStop(tmpStop);
							VStop.remove(vstop);
						}
					}
				} else {
					if(multiTicket!=null) {
						if(vStopItem!=multiTicket) {
							vStopItem.removeStop(tmpStop);
							multiTicket.addStop(tmpStop);
						}
					} else {
						vStopItem.removeStop(tmpStop);
						VStop.add(new VStop(tmpStop));
					}	
				}
				// Add to update list
				addUpdStops(tmpStop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops already queued as new are left out, so the flush does not report the same stop as both
	 * new and changed; duplicates are also ignored.
	 */
	private synchronized void addUpdStops(M4Stop tmpStop) {
		if(updateNewStops!=null && updateNewStops.contains(tmpStop))
			return;
		if(updateStops==null)
			updateStops = new Vector<M4Stop>();
		if(!updateStops.contains(tmpStop))
			updateStops.add(tmpStop);
	}
	
	/**
	 * Collects the displayed VStops whose main stop matches by M4Stop.isMultiTicket. With several
	 * matches, the stop's own VStop is dropped so another is chosen. Example: matches [own, B]
	 * return B's stop, while [own] alone returns the stop itself.
	 */
	private synchronized M4Stop getMultiTicket(M4Stop tmpStop)
	{
		M4Stop multiTicket = null;
		try {
			List<VStop> visiblevs = VStop.getDisplayStops();
			List<VStop> vss = null;
			if(visiblevs!=null) {
				M4Stop tmpS1;
				for(VStop vs1:visiblevs) {
					if(vs1==null) continue;
					tmpS1 = vs1.get();
					if( (tmpS1!=null) && (M4Stop.isMultiTicket(tmpS1,tmpStop)) ) {
						if(vss==null) vss = new ArrayList<VStop>();
						vss.add(vs1);
					}
				}
			}
			if(vss!=null) {
				if(vss.size()>1) {
					// delete the current stop in case it's existing
					int index = vss.indexOf(VStop.getVStop(tmpStop));
					if(index>=0) vss.remove(index);
				}
				multiTicket = vss.get(0).get();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiTicket;
	}
	/**
	 * Returns the first sub-stop of sub that matches tmpStop, or null when there is none or sub
	 * has no sub-stops.
	 */
	private synchronized M4Stop getMultiTicket(M4Stop sub, M4Stop tmpStop)
	{
		M4Stop multiTicket = null;
		try {
			if(sub==null || tmpStop==null) return null;
			Vector<M4Stop> vs = sub.getSubStops();
			if(vs!=null) {
				for(M4Stop vs1:vs) {
					if(vs1==null) continue;
					if ( (M4Stop.isMultiTicket(vs1,tmpStop)) ) {
						multiTicket = vs1;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiTicket;
	}
	/**
	 * Walks VStop.getVStop(index) until it returns null, skipping completed stops. It returns null
	 * at once for a non-pickup stop. If the host has already arrived, the new stop copies time
	 * slot 38 and is reported as arrived.
	 */
	private synchronized M4Stop getOmniMultiTicket(M4Stop tmpStop)
	{
		// find the first open pickup stop (excluding "LC" stop types) to attach the new stop to
		M4Stop multiTicket = null;
		try {
			if(tmpStop==null || !tmpStop.isPickup()) return null;
			boolean	stopFound = false;
			int index = 0;
			while (!stopFound) {
				VStop tmpVStop = VStop.getVStop(index++);
				if(tmpVStop==null) {
					stopFound = true;
					break;
				}
				if(tmpVStop.hasCompleted()) continue;
				M4Stop tmpS1 = tmpVStop.stop;
				if(tmpS1==null) continue;
				if( (tmpS1.isPickup()) && 
						!(tmpS1.getStringData(23).contains("LC")) ) {
					// if the existing stop has arrived, arrive the new stop as well
					if( tmpS1.hasArrived() ) {
						tmpStop.setTime(38, tmpS1.getStringData(38));
						MobilSend.Arrive(tmpStop);
					}
					multiTicket = tmpS1;
					stopFound = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiTicket;
	}
	/**
	 * Applies only to stops that have arrived locally: fields 2 and 38 take the local values. If
	 * departed, field 39 does too; otherwise a server value in 39 other than "" or "0000" sets
	 * field 41 to "1". The row needs at least 42 fields and is rebuilt with a trailing "|".
	 */
	private synchronized String fixStopTime(M4Stop tmpStop, String parts) {
		if(tmpStop==null || tmpStop.tArrive<=0) return parts;
		String [] tmpParts;
		tmpParts = M4Util.splitString(parts,"|");
		// fixing times
		tmpParts[2] = tmpStop.getStringData(2);
		tmpParts[38] = tmpStop.getStringData(38);
		if(tmpStop.tDepart>0) {
			tmpParts[39] = tmpStop.getStringData(39);
		} else {
			String tmpETD = tmpParts[39];
			if( !(tmpETD.equals("")||tmpETD.equals("0000")) ) {
				tmpParts[41] = "1";
			}
		}
		int numSavedParts = tmpParts.length;
		StringBuffer tempBuffer = new StringBuffer();
				
		for(int m=0; m<numSavedParts; m++) {
			tempBuffer.append(tmpParts[m]+"|");
		}
		return tempBuffer.toString();
	}
	/**
	 * Keeps the local service status in the incoming row; under the flag checked below, the scan
	 * code and delivered quantity are kept too. The row is rebuilt with a trailing "|".
	 */
	private synchronized String fixItemStatus(M4Item tmpItem, String parts) {
		if(tmpItem==null) return parts;
		String [] tmpParts;
		tmpParts = M4Util.splitString(parts,"|");
		// fixing status
		if(M4Flag.isJoerns()) {
			// for customized only
			tmpParts[M4Item.ITM_FIELD_SCANCODE] = tmpItem.getStringData(M4Item.ITM_FIELD_SCANCODE); 
			tmpParts[M4Item.ITM_FIELD_QTYDEL] = tmpItem.getStringData(M4Item.ITM_FIELD_QTYDEL);
		}
		tmpParts[M4Item.ITM_FIELD_SVCSTATUS] = tmpItem.getStringData(M4Item.ITM_FIELD_SVCSTATUS);
		int numSavedParts = tmpParts.length;
		StringBuffer tempBuffer = new StringBuffer();
				
		for(int m=0; m<numSavedParts; m++) {
			tempBuffer.append(tmpParts[m]+"|");
		}
		return tempBuffer.toString();
	}
}
