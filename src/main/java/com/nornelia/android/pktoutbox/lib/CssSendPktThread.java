/*
 * Runs as a background thread that repeatedly takes the next packet from a CssPktOutbox and
 * delivers it, removing it from the outbox once delivery succeeds and otherwise retrying after an
 * idle sleep. Regular packets go over a TCP connection to the configured host and port, while
 * packets starting with SGN are uploaded as an HTTP multipart form to the media URL. When an
 * IOfflineSend is set, both kinds go to it instead. The sequence ID sent with each TCP packet is
 * kept in pktId, read from and saved to the profile key PID, and counters updated by the loop feed
 * the status and health getters. The host, port, IP address and key setters must be called before
 * start(), because the TCP and upload paths read those fields.
 */
package com.nornelia.android.pktoutbox.lib;

import android.content.Context;
import android.util.Log;

import com.nornelia.android.conn.lib.CssTcpConn;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class CssSendPktThread extends Thread {
	public static final int MinPacketSeqId = 1;
	public static final int MaxPacketSeqId = 200;
	/**
	 * Wait between rounds when the outbox is empty, a send fails or an exception is caught.
	 */
	private static long IDLE_TIME = 12000; // msec
	private static long LONGDELAY_TIME = 180000; // 180 sec = 3 min
	
	/**
	 * Static, so each new instance replaces the context used by every instance.
	 */
	private static Context myContext;
	private IOfflineSend offlineSend;
	
	/**
	 * With 1, the GRP1 group header below is never built.
	 */
	private final int maxPacketsPerConn = 1;
	private boolean mStopFlag = false;
	private CssPktOutbox myOutbox;
	private String theHost;
	private int thePort;
	private String IPAddr;
	private String theKey;
	private String mediaURL;
	private String commVer = "3.1";
	private StringBuffer sbPkt;
	private int pktId = MinPacketSeqId;
	private int loopCount = 0;
	private long lastPktSendTime = 0;
	private long lastSendErrorTime = 0;
	private int regPktCount = 0;
	private int mediaPktCount = 0;
	/**
	 * Reset to 0 only by a successful send; compare totalFailCount, which is never reset.
	 */
	private int currFailCount = 0; // consecutive number of sending failures
	private int totalFailCount = 0;
	private int dbErrorCount = 0;
	private int exceptionCount = 0;
	/**
	 * Last stage reached before an exception: 1 fetching, 2 building the batch, 3 or 4 sending
	 * media or regular, 5 deleting, 6 after deleting.
	 */
	private int exceptionPosition = 0;
	private int prevSvrPktCount = 0;
	
	public CssSendPktThread (Context inContext) {
		myContext = inContext;
		mStopFlag = false;
		offlineSend = null;
		
		myOutbox = new CssPktOutbox(myContext);
		Init();
		pktId = MinPacketSeqId;
		prevSvrPktCount = 0;
		
		lastPktSendTime = System.currentTimeMillis();
		lastSendErrorTime = lastPktSendTime;
	}
	
	private void Init () {
		try {
			mediaURL = M4Profile.getData("MURL");
		} catch (Exception e) {
			mediaURL = "http://demo.upload.example/cgi-bin/CssUploadImage.pl";
		}
		if (mediaURL == null || mediaURL.length()==0) mediaURL = "http://demo.upload.example/cgi-bin/CssUploadImage.pl";
	}
	
	@Override
	public void run() {
		super.run();
		
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// Resumes the sequence saved after the last acknowledged packet; a missing or
			// non-numeric value restarts at 1.
			pktId = Integer.parseInt(M4Profile.getData("PID")); // get the packet ID from storage
		} catch (Exception e1) {
			pktId = MinPacketSeqId;
		}
		
		while (mStopFlag==false) {
			int status = 1;
			try {
				List<String> pktList = null;
				long[] pktIds = null;
				
				pktList = myOutbox.GetNextPackets(maxPacketsPerConn);
				int numPkts = pktList.size();
				status = 2;
				if (numPkts>0) {
					 // expected to be only 1
					pktIds = new long[numPkts];
					// Stored packets look like "42|RPT1|a|b"; the leading ID is stripped and "|~"
					// appended, giving "RPT1|a|b|~".
					if (numPkts>1) sbPkt = new StringBuffer("GRP1|" + numPkts + "|~");
					else sbPkt = new StringBuffer("");
					
					for (int i=0; i<numPkts; i++) {
						String inPacket = pktList.get(i);
						Vector vPktStr = ParseString(inPacket,"|");
						pktIds[i] = Long.parseLong((String)vPktStr.elementAt(0));
						// Packets with ID 0 or less are not sent but stay in pktIds, so they are
						// deleted along with the sent ones.
						if (pktIds[i]>0) {
							String pktStr = inPacket.substring(inPacket.indexOf("|")+1);
							sbPkt.append(pktStr + "|~");
						}
					}
					
					// Nothing to send when no packet had a positive ID: drop them from the outbox.
					if (sbPkt.length()==0) {
						// Deleting here, without sleeping, stops the loop from fetching the same
						// unsendable rows again.
						myOutbox.DeletePacket(pktIds);
						loopCount++;
						continue;
					}
					// A body shorter than three characters throws here; the catch then records
					// position 2. A grouped body starts with GRP1, so it is never treated as
					// media.
					boolean isMediaPkt = sbPkt.toString().substring(0,3).startsWith("SGN");
					status = 3;
					int result = -1;
					if (isMediaPkt) {
						// When an offline sender is set, media packets also go through
						// sendToServer, which forwards them to that sender.
						if (offlineSend==null) {
							result = uploadMediaToServer(sbPkt.toString());
						}
						else {
							result = sendToServer(sbPkt.toString());
						}
						if (result==0) mediaPktCount++;
					}
					else {
						status = 4;
						result = sendToServer(sbPkt.toString());
						if (result==0) regPktCount++;
					}
					
					if (result==0) {
						status = 5;
						exceptionCount = 0; // reset
						exceptionPosition = 0;
						lastPktSendTime = System.currentTimeMillis();
						currFailCount = 0;
						try {
							myOutbox.DeletePacket(pktIds);
							status = 6;
						} catch (Exception f) {
							Log.e("PktOutbox", "Failed to delete sent packets");
							dbErrorCount++;
						}
						// A short pause between successful sends, so a full outbox drains at about
						// two packets a second instead of one per idle period.
						Thread.sleep(500);
						// if all packets ok, next round continues without the idle sleep
						loopCount++;
						continue;
					}
					else { // send fail
						lastSendErrorTime = System.currentTimeMillis();
						currFailCount++;
						totalFailCount++;
					}
				}
				
				// nothing to send or sending failed: go to sleep and retry
				loopCount++;
				Thread.sleep(IDLE_TIME);
				
			} catch (Exception e) {
				Log.e("PktOutbox","Exception:" + e.toString());
				exceptionCount ++;
				exceptionPosition = status;
				try {
					Thread.sleep(IDLE_TIME);
				} catch (Exception f) {
					
				}
			}
		}
	}
	
	private int GetNextPacketID() {
		// Wraps the sequence from 200 back to 1. With pktId 199 the ID is 199, an acknowledgement
		// stores 200, and the next call returns 1.
		if (pktId >= MaxPacketSeqId) pktId = MinPacketSeqId;
		return pktId;
	}
	
	/**
	 * Given a packet is in the template format (e.g. RPT1|...), send it to server
	 * @param spkt - the packet to send without ID
	 * @return 0 if success; -1 on ID mismatch or failure to add packet; -2 if exception; -3 if the server reply is not an acknowledgement
	 */
	private int sendToServer(String spkt) {
		int ret = 0;
		int pidused = 0;
		
		try {
			pidused = GetNextPacketID();
			
			// A null packet also takes the TCP path, where the D field becomes the text "null".
			if (offlineSend==null || spkt==null) {
				String spktID = String.format("&V=%s&KEY=%s&IP=%s&ID=%d&D=%s",commVer,
						theKey,IPAddr,pidused,spkt);
				CssTcpConn tcpMySocket = new CssTcpConn(theHost,thePort);
				String result = tcpMySocket.SendTcpPkt("NS=M2",spktID, M4Flag.useApiForM2Comm(),myContext);
				
				// check packet contents
				int recvPID = -1;
				// The reply must be "GOT=id|count". Sending ID 17 and receiving "GOT=17|230"
				// advances pktId to 18, saves it as PID, and saves 230 as PRC.
				if (result.startsWith("GOT=")) {
					Vector v = ParseString(result.substring(4), "|");
					recvPID = Integer.parseInt((String)v.elementAt(0));
					if (recvPID==pidused) {
						pktId++;
						M4Profile.setData("PID", Integer.toString(pktId),true); // save
						ret = 0;
					}
					else {
						Log.e("SND","ID mismatch, sendID: " + pidused + ", recvID: " + recvPID);
						ret = -1;
					}
					int numRecd = 0;
					if (v.size()>=2) {
						try {
							// A non-numeric count leaves numRecd at 0, and that 0 is still saved.
							numRecd = Integer.parseInt((String)v.elementAt(1));
						} catch (Exception e) {}
						M4Profile.setData("PRC", Integer.toString(numRecd), true); // save received count from server
						prevSvrPktCount = numRecd;
					}
				}
				else {
					ret = -3;
				}
			}
			else {
				int packetID = -1;
				// Splits at the first '|': "RPT1|a|b" gives signature "RPT1" and packet "a|b". A
				// packet without '|' throws here and returns -2.
				String sig = spkt.substring(0, spkt.indexOf('|'));  // sig
				String packet = spkt.substring(spkt.indexOf('|')+1); // actual packet
				
				packetID = (int)offlineSend.AddPacket(sig,packet);
				if (packetID>0) {
					// pktId advances on this path but is not written to the profile.
					pktId++;
				}
				else {
					ret = -1;
				}
			}
		} catch (Exception e) {
			ret = -2;
			Log.e("SND","Error when sending to server: " + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Takes the fifth underscore field of the file name, which must have one dot and exactly five
	 * fields. For "/dir/A_B_C_S9_L3.jpg" it returns "L3"; any other shape returns "".
	 */
	public static String GetLineNo(String fn) {
		String res = "";
		try {
			Vector vf = ParseString(fn, "/");
			Vector ff = ParseString( (String) vf.elementAt(vf.size()-1), ".");
			if (ff.size()==2) {
				Vector fff = ParseString((String)ff.elementAt(0), "_");
				if (fff.size()==5) res =(String)fff.elementAt(4); 
			}
		} catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Uses the same parse as GetLineNo but returns the fourth field, "S9" for
	 * "/dir/A_B_C_S9_L3.jpg".
	 */
	public static String GetSerialNo(String fn) {
		String res = "";
		try {
			Vector vf = ParseString(fn, "/");
			Vector ff = ParseString( (String) vf.elementAt(vf.size()-1), ".");
			if (ff.size()==2) {
				Vector fff = ParseString((String)ff.elementAt(0), "_");
				if (fff.size()==5) res =(String)fff.elementAt(3); 
			}
		} catch (Exception e) {
		}
		return res;
	}
	
	public int uploadMediaToServer (String spkt) {
		int result = -1;
		int rpttype = 1; // 1 = img, 2 = msg
		
		Vector f = ParseString(spkt,"|");
		// Field layout: 0 signature (SGN2 means a message, anything else an image), 1 serial
		// number, 3 file path for images or trigger command for messages, and 5, 6, 9, 10
		// latitude, longitude, label and notes when there are at least 11 fields.
		if ( ((String)f.elementAt(0)).compareTo("SGN2") ==0 ) {
			rpttype = 2;
		}
		String SNO = (String)f.elementAt(1);
		String fname = (String)f.elementAt(3);
		String LNO = " ";
		String TrigCmd = " ";
		if (rpttype==1) {
			LNO = GetLineNo(fname);
		}
		else {
			LNO = "";
			TrigCmd = fname;
		}
		String LAT = "0.0";
		String LON = "0.0";
		String MLOT = " ";
		String USER = " ";
		if (f.size()>=11) {
			LAT = (String)f.elementAt(5);
			LON = (String)f.elementAt(6);
			MLOT = (String)f.elementAt(9);
			USER = (String)f.elementAt(10);
		}
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Timeouts are in milliseconds: 180000 is 3 min, and the default allows about 50 s to
		// connect and 60 s between reads.
		if (M4Flag.increaseMediaTimeout()) { // increase to 3 min
			HttpConnectionParams.setConnectionTimeout(httpParameters, 180000);
			HttpConnectionParams.setSoTimeout(httpParameters, 180000);
		}
		else {
			HttpConnectionParams.setConnectionTimeout(httpParameters, 50000); // ~50 sec timeout()
			HttpConnectionParams.setSoTimeout(httpParameters, 60000); // ~60 sec timeout
		}
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String responseBody = " ";
		
		try {
			HttpPost httppost = new HttpPost(mediaURL);
 
            FileBody bin = null;
            if (rpttype==1) {
	            // If the image file is missing, no filename part is sent. A "FAIL: no filename"
	            // reply still counts as success, so the packet leaves the outbox instead of being
	            // retried.
	            if (new File(fname).exists()) {
	            	bin = new FileBody(new File(fname));
	            }
            }
	            
            StringBody cmdip = new StringBody(IPAddr);
            StringBody cmdkey = new StringBody(theKey);
            StringBody cmdSNO = new StringBody(SNO);
            StringBody cmdLNO = new StringBody(LNO);
            StringBody cmdLAT = new StringBody(LAT);
            StringBody cmdLON = new StringBody(LON);
            StringBody cmdLAB = new StringBody(MLOT);
            StringBody cmdNOTES = new StringBody(USER);
            StringBody cmdTrigCmd = new StringBody(TrigCmd);
            
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("SNO", cmdSNO);
            if (rpttype==1) {
	            if (bin!=null) reqEntity.addPart("filename",bin);
            }
            else reqEntity.addPart("TRIGCMD", cmdTrigCmd);
            reqEntity.addPart("IP",cmdip);
            reqEntity.addPart("KEY",cmdkey);
            reqEntity.addPart("LNO",cmdLNO);
            reqEntity.addPart("LAT",cmdLAT);
            reqEntity.addPart("LON",cmdLON);
            reqEntity.addPart("LAB",cmdLAB);
            reqEntity.addPart("NOTES",cmdNOTES);
            
            httppost.setEntity(reqEntity);

            HttpResponse response = httpclient.execute(httppost);
            
            HttpEntity resEntity = response.getEntity();
            
            if(response.getStatusLine().getStatusCode() == 200){
                if (resEntity != null) {
                    String responseStr = EntityUtils.toString(resEntity);
                    responseBody = responseStr;
                    // a response starting with SUCCESS means the upload worked
                }
            }
            // A non-200 status or an empty body leaves responseBody as " ", so the result stays -1.
            if (responseBody!=null) {
            	if (responseBody.startsWith("SUCCESS")) result = 0;
            	else if (responseBody.startsWith("FAIL: no filename")) result = 0;
            }
		} catch (ClientProtocolException e) {
			Log.e("SNDIMG","Exception: " + e.toString());
		} catch (IOException e) {
			Log.e("SNDIMG","Exception: " + e.toString());
		} finally {
			try {
	            // Shutting down the connection manager releases this client's connections; a new
	            // client is built for each upload.
	            httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		
		// Checked again after the finally block so the result does not depend on which exception
		// path was taken; an exception leaves the body at " " and the result at -1.
		if (responseBody!=null) {
			if (responseBody.startsWith("SUCCESS")) result = 0;
			else if (responseBody.startsWith("FAIL: no filename")) result = 0;
		}
		return result;
	}
	
	public void setHost (String hostName) {
		theHost = hostName;
	}
	
	public void setPort (int portNum) {
		thePort = portNum;
	}

	public void setMyIPAddress (String theIP) {
		IPAddr = theIP;
	}
	
	public void setKey (String theKeyPass) {
		theKey = theKeyPass;
	}
	
	public void setMURL (String theMURL) {
		mediaURL = theMURL;
		// Replaces the URL read from the profile in Init; null or empty falls back to the default
		// upload address.
		if (mediaURL == null || mediaURL.length()==0) mediaURL = "http://demo.upload.example/cgi-bin/CssUploadImage.pl";
	}
	
	/**
	 * Assigning an implementation of IOfflineSend; if null is passed in, will act normally.
	 * @param offline - the offline sender, or null
	 */
	public void setOffline(IOfflineSend offline) {
		// A non-null sender makes sendToServer call AddPacket instead of opening a TCP connection.
		offlineSend = offline; // if set offlineSend, all data will go here instead
	}
	
	/**
	 * Returns the fields between separators, ignoring one trailing separator: "a||b|" gives ["a",
	 * "", "b"] and "" gives [""]. A null input is caught and returns an empty Vector. After each
	 * match the scan moves on one character, so the separator must be a single character.
	 */
	private static Vector ParseString (String inString, String separator) {
        Vector stringList = new Vector();
        
        try {
            // Add a separator at the end if missing, so the last record
            // is not lost.
            String endString = new String(inString);
            if (!inString.endsWith(separator))
                endString += separator;
            
            int startPos = 0;
            int endPos = 0;
            
            while (endString.indexOf(separator,startPos) != -1) {
                endPos = endString.indexOf(separator,startPos);
                stringList.addElement(endString.substring(startPos,endPos));
                startPos = endPos + 1;  // Start from the previous endPos plus 1
            }
        } catch (Exception e) {
            
        }
        
        return stringList;        
	}
	
	public int GetCurrentServerPacketCount () {
		// This is the count from the last acknowledgement that carried a second field; it starts
		// at 0.
		return prevSvrPktCount;
	}
	
	public int GetOutboxPacketCount () {
		return myOutbox.GetPacketCount();
	}
	
	public boolean isSentPktLongDelay() {
		long t = System.currentTimeMillis();
		// True once more than 3 min have passed since the last successful send, or since
		// construction if nothing has been sent yet.
		return t-lastPktSendTime > LONGDELAY_TIME;
	}
	
	public boolean OutboxThreadHasException() {
		// exceptionCount is reset only by a successful send, so this reports more than 10
		// exceptions since the last success.
		return exceptionCount>10;
	}
	
	public String GetOutboxThreadStatus() {
		String res = "";
		try {
			long currTime = System.currentTimeMillis();
			Date dt = new Date(lastPktSendTime);
			// Formats the last success time in local time as yyyyMMddHHmmss; the deprecated Date
			// getters need +1900 for the year and +1 for the month.
			String lastTime = String.format("%04d%02d%02d%02d%02d%02d", 
					dt.getYear()+1900, dt.getMonth()+1, dt.getDate(),
					dt.getHours(), dt.getMinutes(), dt.getSeconds());
			// Seconds since the last failed send (or since the thread object was created).
			long elapse = (currTime - lastSendErrorTime) / 1000;
			// Field order: last success time, loop rounds, regular and media packets sent,
			// exception count and position, consecutive and total failures, outbox delete errors,
			// seconds since the last failure.
			res = String.format("OBT=%s,%d,%d,%d,%d,%d,%d,%d,%d,%d", lastTime,
					loopCount, regPktCount, mediaPktCount, 
					exceptionCount, exceptionPosition, currFailCount, 
					totalFailCount, dbErrorCount, elapse);
		} catch (Exception e) {
			// If formatting fails, "-" replaces the time and the exception text replaces the
			// elapsed seconds.
			res = String.format("OBT=%s,%d,%d,%d,%d,%d,%d,%d,%d,%s", "-",
					loopCount, regPktCount, mediaPktCount, 
					exceptionCount, exceptionPosition, currFailCount, 
					totalFailCount, dbErrorCount, e.toString());
		}
		
		return res;
	}

	public int getFailCount() { // consecutive only
		return currFailCount;
	}

}
