/*
 * Runs a background loop that, once host, port, key and IP are set, polls a server over TCP and
 * stores each returned packet in the shared inbox. Each pass reads profile flags, such as download
 * in progress, pending server packets, fast polling or a Coppel resend counter, along with recent
 * traffic and time since the last poll. From these it decides whether to poll and whether to sleep
 * 10 s or 30 s. ReadServerData keeps sending POL1 requests, each carrying the id of the last
 * packet received, until the reply is no longer a numbered "GOT=" packet. Counters updated along
 * the way feed GetPollingThreadStatus. stopThread sets a flag that is checked only at the top of
 * each pass, so a stop takes effect after the current sleep ends.
 */
package com.nornelia.android.pktinbox.lib;

import android.content.Context;
import android.util.Log;

import com.nornelia.android.conn.lib.CssTcpConn;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CssPktPollingThread extends Thread {
    private boolean mStopFlag = false;
    public Context context = null;
    public CssPktInbox pktInbox = null;
    private String host = null;
    private int port = -1;
    private String currentRoute = "NA";
    private String key = null;
    private String myIP = null;
    /**
     * Starting at 220, the first id sent is 221; see getNextPacketSeq for the wrap.
     */
    private int pktSeq = 220;

    private static final int IDLE_TIME = 30000;     // 30 seconds between polls

    private long lastPollTime = 0;
    private long lastInPktTime = 0;
    private long lastErrorTime = 0;
    private int loopCount = 0;
    private int currFailCount = 0;
    private int totalFailCount = 0;
    private int inPktCount = 0;

    public CssPktPollingThread(Context ctx, CssPktInbox inbox)
    {

        this.context = ctx;
        this.pktInbox = inbox;
        mStopFlag=false;
        lastErrorTime = lastInPktTime = System.currentTimeMillis();
    }
    
    @Override
    public void run() {
        // Thread.run with no Runnable does nothing, so this call has no effect on the loop.
        super.run();

        boolean running = true;

        try
        {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            running = true;
        }
        catch (Exception e) {}

        while(running){
            if(!mStopFlag){

                loopCount++;

                try
                {
                    int polCountReq = 0;

                    if (M4Flag.isCoppel()) {
                        // The RESEQRT counter goes up once per pass until it reaches 4, then is
                        // cleared. A stored "2" makes this pass force a poll and stores "3". A
                        // stored "4" still forces this pass and then clears the value.
                        String resendCountReq = M4Profile.getData("RESEQRT");

                        if (resendCountReq != null && !resendCountReq.equals("")) {
                            try {
                                polCountReq = Integer.valueOf(resendCountReq);
                                if (polCountReq >= 4){
                                    // Stops polling
                                    M4Profile.setData("RESEQRT",null,true);
                                } else {
                                    M4Profile.setData("RESEQRT",String.format("%d", polCountReq+1),true);
                                }

                            } catch (Exception e) {
                                 e.printStackTrace();
                            }
                        }
                    }

                    int minsSinceLastInPkt = 0;
                    int minsSinceLastPoll = 0;
                    long currentTime = System.currentTimeMillis();

                    // Until all four connection settings are set, the thread only sleeps in 30 s
                    // steps.
                    if(host != null && port >= 0 && key != null && myIP != null) {
                        // Ask the server if it has any pkts before proceeding

                        minsSinceLastInPkt = (int) ((currentTime - lastInPktTime) / 60000);
                        minsSinceLastPoll = (int) ((currentTime - lastPollTime) / 60000);

                        // The conditions are evaluated left to right and stop at the first true
                        // one, so the profile lookup for the packet count happens only when no
                        // download is in progress.
                        if (downloadInProgress() || svrPacketCount() > 0 || minsSinceLastInPkt < 5 ||
                            minsSinceLastPoll > 3 || isFastPolling() || (M4Flag.isCoppel() &&
                            polCountReq >= 1 && polCountReq <= 4)) {
                            ReadServerData();
                        }

                        if (downloadInProgress() || isFastPolling() || (M4Flag.isCoppel() &&
                            polCountReq >= 1 && polCountReq <= 4)) {
                            // If a download is in progress then we need to be polling
                            // every 10 seconds so that we get download packets quickly
                            Thread.sleep(10000);
                        }
                        else {
                            Thread.sleep(IDLE_TIME);
                        }
                    }
                    else {
                        Thread.sleep(IDLE_TIME);    // Try again in 30 seconds
                    }
                }
                catch(Exception e){
                    // keep polling after an error
                }
            }
            else{
                break;
            }
        }
    }

	private boolean isFastPolling()
	{
		return(M4Profile.isFastPolling());
	}

	private boolean downloadInProgress()
	{
            
		boolean val = false;

		try {
			// A missing, empty or null DL value throws and falls through to false.
			val = M4Profile.getData("DL").substring(0,1).equals("Y");
		}
		catch (Exception e) {}

		return val;
	}

	private int svrPacketCount()
	{
		int cnt = 0;

		try {
		    // A missing or non-numeric PRC value leaves the count at 0.
		    cnt = Integer.parseInt(M4Profile.getData("PRC"));
		}
		catch (Exception e) {}

		return cnt;
	}

    public void stopThread(){
        //Stopping Service
        mStopFlag=true;
    }

    private void ReadServerData() {
        CssTcpConn conn = null;
        String resp = null;
        boolean done = false;
        String pktTimeStamp = null;
        String pktDate = null;
        Date d = null;
        long ts = 0;
        int lastPktID = -1;

        ts = Calendar.getInstance().getTimeInMillis();
        d = new Date(ts);

        // The 14-digit yyyyMMddHHmmss stamp is built once per call, so every request in the loop
        // below carries the same time and date.
        pktTimeStamp = String.format("%04d%02d%02d%02d%02d%02d",
                                              d.getYear()+1900, d.getMonth()+1,
                                              d.getDate(), d.getHours(),
                                              d.getMinutes(), d.getSeconds());
        pktDate = pktTimeStamp.substring(0,8);

        try
        {
            conn = new CssTcpConn(host, port);

            while (!done) {
                StringBuffer sb = new StringBuffer();

                sb.append(String.format("&KEY=%s", this.key));
                sb.append(String.format("&IP=%s", this.myIP));
                // Each request gets a new sequence id, even when several are sent in one poll
                // pass.
                sb.append(String.format("&ID=%d", getNextPacketSeq()));
                // lastPktID is -1 on the first request and then the id of the packet just stored,
                // which tells the server what was received.
                sb.append(String.format("&D=POL1|%d|%s|%s|%s", lastPktID, pktTimeStamp, pktDate, this.currentRoute));

                lastPollTime = System.currentTimeMillis();

                resp = conn.SendTcpPkt("NS=PL", sb.toString(), M4Flag.useApiForM2Comm(), context);

                // Any non-null reply resets the consecutive-failure count, even a reply that ends
                // the loop below.
                if (resp != null) {
                    // Success, reset counter
                    currFailCount = 0;
                }

                if (resp == null || resp.length() == 0 || !resp.startsWith("GOT=")) {
                        done = true;
                }
                else {
                        // resp = "GOT=...|pktid|data"
                        // Skip the top level part and parse the rest of the buffer
                        String reqPart = resp.substring(resp.indexOf("|")+1);

                        Vector rcv = ParseString(reqPart, "|");
                        int reqID = 0;

                        // A first token that is not numeric becomes -1, which ends the loop.
                        try {reqID = Integer.parseInt((String)rcv.elementAt(0));} catch (Exception e) {reqID = -1;}

                        if (reqID >= 0) {
                            lastInPktTime = System.currentTimeMillis();
                            resp = reqPart.substring( reqPart.indexOf("|") + 1);
                            pktInbox.AddPacket(resp);

                            inPktCount++;
                            // Pauses 500 ms between packets, so a long backlog is fetched slowly.
                            Thread.sleep(500);

                            lastPktID = reqID;
                        }
                        else {
                            done = true;
                        }
                }
            }
        }

        catch (Exception e) {
            // An exception ends this poll pass. The error time and both failure counters are then
            // updated for the status report.
            Log.e("PktPolling", "Error: "+e.toString());
            lastErrorTime = System.currentTimeMillis();
            currFailCount++;
            totalFailCount++;
        }
    }

    private int getNextPacketSeq() {
        int r = 0;

        r = ++pktSeq;

        // The counter runs 221 to 240, then the call after 240 returns 220, then 221 again.
        if (r > 240 )
            r = pktSeq = 220;

        return r;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCurrentRoute(String routeID) {
        this.currentRoute = routeID;
    }

    public void setIP(String ip) {
        this.myIP = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int GetInboxPacketCount() {
        return pktInbox.GetPacketCount();
    }

    /**
     * The report has the form "IBT=<last packet stamp>,loops,packets in,current failures,total
     * failures,seconds since last error". When formatting fails, the stamp becomes "-" and the
     * last field holds the exception text.
     */
    public String GetPollingThreadStatus() {
        String status = "";

        try {
                long currentTimeMillis = System.currentTimeMillis();
                Date lastInPktTimeDt = new Date(lastInPktTime);
                String lastInPktTimeStr = String.format("%04d%02d%02d%02d%02d%02d",
                                      lastInPktTimeDt.getYear()+1900, lastInPktTimeDt.getMonth()+1,
                                      lastInPktTimeDt.getDate(), lastInPktTimeDt.getHours(),
                                      lastInPktTimeDt.getMinutes(), lastInPktTimeDt.getSeconds());

                status = String.format("IBT=%s,%d,%d,%d,%d,%d", lastInPktTimeStr, loopCount, inPktCount,
                            currFailCount, totalFailCount, (currentTimeMillis - lastErrorTime) / 1000);

        }
        catch (Exception e) {
            status = String.format("IBT=%s,%d,%d,%d,%d,%s","-", loopCount, inPktCount,
                            currFailCount, totalFailCount, e.toString());
        }

        return status;
    }

	/**
	 * Splits on the delimiter, keeping empty tokens: "a||b" gives a, "" and b. A delimiter is
	 * appended when missing so the last token is captured, and "a|" yields just a. The start
	 * position moves past one character, so the delimiter must be a single character.
	 */
	private static Vector ParseString(String sParseMe,
               String sDelim) {

		int iStartPos = 0;
		int iOffset = 0;
		String sToken = "";
		String sParseUs = "";

		Vector result = new Vector();

		try {
			if (sParseMe.endsWith(sDelim))   {
				sParseUs = new String(sParseMe);
			} else {
				sParseUs = new String(sParseMe+sDelim);
			}

			while ((iOffset = sParseUs.indexOf(sDelim, iStartPos)) != -1) {
				sToken = sParseUs.substring(iStartPos, iOffset);
				result.addElement(sToken);
				iStartPos = iOffset + 1;
			}
		}
		catch (Exception ex) {
		}

		return(result);
    }

}
