/*
 * Runs a background loop that drains a packet inbox and hands each payload to a listener. The
 * constructor builds the inbox and a polling thread that shares it, and run starts that polling
 * thread before looping. Each pass takes the oldest stored packet, strips its leading id, delivers
 * the rest under channel "DATA" and then deletes it by id. The setters forward connection settings
 * to the polling thread, and stopThread halts both loops.
 */
package com.nornelia.android.pktinbox.lib;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Vector;

public class CssRecvPktThread extends Thread{
	
	private static final int IDLE_TIME=5000;  // Nothing happened for a while.
	private static final int SHORT_IDLE_TIME=2000;  // less than 5 seconds since the last packet
	
	/**
	 * Checked once per loop pass, so a stop takes effect only after the current sleep ends.
	 */
	private boolean mStopFlag = false;

	private Context context=null;
	private CssRecvPktListener listener;
	
	private CssPktInbox      pktInbox=null;
	private CssPktPollingThread pollingThread=null;

	private String host=null;
	private int    port=-1;
	private String currentRoute="NA";
	private String key=null;
	private String myIP=null;

	private int loopCount=0;
	private long lastProcessingTime=0;  // if lastProcessingTime is more than 5 seconds ago, then
	                                    // sleep 5 seconds next time

	public CssRecvPktThread(Context context, CssRecvPktListener listener) {
		this.context=context;
		this.listener = listener;
		
		this.mStopFlag = false;
		
        pktInbox = new CssPktInbox(context);
        pollingThread=new CssPktPollingThread(context, pktInbox);

        // Starting the clock here means the first empty pass waits SHORT_IDLE_TIME, not IDLE_TIME.
        lastProcessingTime=System.currentTimeMillis();
	}
	
    public void run() {
		super.run();
		try {
		   Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		} catch (Exception err)
	    {
		  ;
	    }
		
        pollingThread.start();

        while (!this.mStopFlag) {

        	loopCount++;
        	
            try {

        		// Each entry has the form id|payload, and only the first separator is cut; e.g.
        		// "42|a|b" gives id 42 and payload "a|b".
        		List<String> pkts = pktInbox.GetNextPackets(1);
        		if (pkts!=null && pkts.size()>0) {
        			// Ids are collected and deleted together after every packet in the batch has
        			// gone to the listener, so a packet is removed only once delivered.
        			long [] pktids = new long[pkts.size()];
        			for (int i=0; i<pkts.size(); i++) {
        				String pkt=pkts.get(i);
        				Vector<?> words = ParseString(pkt, "|");
        				long pktid = Long.parseLong((String)words.elementAt(0));
        				String pktbuf = pkt.substring(pkt.indexOf("|") + 1);
        				lastProcessingTime=System.currentTimeMillis();
        				processPkt("DATA", pktbuf);		
        				pktids[i]=pktid;
        			}
        			
        			// DELETE delivered packets
        			pktInbox.DeletePacket(pktids);
        			
        			sleep(250);
        		} else {
        			// With nothing to deliver, the wait grows to IDLE_TIME once more than
        			// IDLE_TIME ms have passed since the last packet; e.g. 3 s after a packet the
        			// loop sleeps 2 s, and 6 s after it sleeps 5 s.
        			long curTime = System.currentTimeMillis();
        			if (curTime-lastProcessingTime>IDLE_TIME) {
        				sleep(IDLE_TIME);
        			} else {
        				sleep(SHORT_IDLE_TIME);
        			}
        		}
            } catch (Exception err) {
            	// Any failure, including an id that does not parse as a number, is logged and the
            	// loop goes on to the next pass.
            	Log.e("PktInboxTH", "ERROR: " + err.toString());
            }
        }
	}

	public void stopThread() {
		pollingThread.stopThread();
		this.mStopFlag = true;
	}

	// property accessors
	public void setHost(String host) { this.host=host; pollingThread.setHost(host);}
	public void setPort(int port) { this.port=port; pollingThread.setPort(port);}
	public void setCurrentRoute(String currentRoute) { this.currentRoute=currentRoute; pollingThread.setCurrentRoute(currentRoute);}
	public void setKey(String key) { this.key=key; pollingThread.setKey(key);}
	public void setIP(String ip) { this.myIP=ip; pollingThread.setIP(ip);}

	public int GetInboxPacketCount() { return pktInbox.GetPacketCount(); }
	public String GetInboxThreadStatus() { return pollingThread.GetPollingThreadStatus(); }
	
	/**
	 * Lists up to 50 queued packets for inspection without removing them.
	 */
	public String dump() {
		StringBuffer sb = new StringBuffer();
		try {
    		List<String> pkts = pktInbox.GetNextPackets(50);
    		if (pkts != null && pkts.size()!=0) {
    			for (int i=0; i<pkts.size(); i++) {
    				sb.append(pkts.get(i));
    				sb.append("\n");
    			}
    		} else
    			sb.append("Inbox is empty...");
		} catch (Exception err) {
			sb.append(err.toString());
		}
		return sb.toString();
	}
	
	/**
	 * A trailing separator is appended if absent so the last field is captured; "a|b" and "a|b|"
	 * both give [a, b]. The position steps one character past each match, which fits the
	 * one-character separator used here.
	 */
	private static Vector<String>  ParseString(String s, String separator) {
		Vector<String> vecWords = new Vector<String>();
	
	    int startPos;
	    int endPos;
	    String str;
	    try {
	       if (s.endsWith(separator) == true)
	    	   str = new String(s);
	       else
	    	   str = new String(s + separator);
	       startPos = 0;
	       while (str.indexOf(separator, startPos) != -1)
	        {
	           endPos = str.indexOf(separator, startPos);
	           vecWords.addElement(str.substring(startPos, endPos));
	           startPos = endPos + 1;
	        }
	    } catch (Exception err)
	    {
	        ;
	    }
	    return vecWords;
	}
	
	private void processPkt(String channelId, String pktbuf) {
		if(listener != null)
			listener.processPacket(channelId, pktbuf);
	}
}
