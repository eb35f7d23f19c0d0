/*
 * Runs a background thread that, while SendFlag is set, builds a timestamped GPS packet from the
 * location source at each interval and queues it in the outbox under type "GPS1". SendGPSNow
 * builds the same packet at once on the caller's thread. Both paths update the last-send time and
 * counters under the class lock. These counters, the interval and the route id are static, so
 * every instance shares them, and GetSendGPSThreadStatus reports them as one line.
 */
package com.nornelia.android.sendgps.lib;

import com.nornelia.android.gps.lib.CssGetLocation;
import com.nornelia.android.pktoutbox.lib.CssPktOutbox;

import java.util.Calendar;
import java.util.Date;

//-----------------------------------------------------------------------------------------
public class CssSendGpsThread extends Thread {

	/**
	 * Lower bound, in milliseconds (10 seconds), that SetGPSInterval clamps to.
	 */
	public final static int MIN_GPS_INTERVAL = (10*1000);

	public CssGetLocation	myGetLoc;
	public CssPktOutbox 	myOutbox;
	/**
	 * Volatile so that a StopSendGPS call from another thread is seen by the run loop; the loop
	 * checks it only after the current sleep returns.
	 */
	public  volatile boolean     mStopFlag = false;
	/**
	 * Static and shared by all instances; the constructor overwrites this default with 60 seconds.
	 */
	static public long	mSendGPSInterval = (120*1000);	// default is 2-minute
	/**
	 * When false, the thread still wakes every interval but queues nothing.
	 */
	public  boolean		SendFlag = false;
	private static long		lastGPSPktTime = 0;
	private static long		lastGPSErrorTime = 0;
	private static String   errorMsg = "";
	private static int      loopCount = 0;
	private static int 		gpsCount = 0;
	private static int      errorCount = 0;
	private static String   routeID = "";
	//-------------------------------------------------------------------------------------
	public CssSendGpsThread(CssGetLocation getLoc, CssPktOutbox outbox, String route_id)
	{
		super();
		mStopFlag = false;
		mSendGPSInterval = (60*1000);
		myGetLoc = getLoc;
		myOutbox = outbox;
		// Both times start at construction, so the status field "seconds since last error" counts
		// from creation until the first error.
		lastGPSErrorTime = lastGPSPktTime = System.currentTimeMillis();
		routeID = route_id;
	}
	//-------------------------------------------------------------------------------------
	// This is the main thread...
	//-------------------------------------------------------------------------------------
	public void run()
	{
		try
		{
			// A failure to raise the priority is ignored, and the thread keeps its default
			// priority.
			setPriority(MAX_PRIORITY);
		} 
		catch (Exception e) 
		{;}

		while(mStopFlag == false)
		{
			try 
			{
				loopCount++;
				if (SendFlag == true)
				{
					// packet = "<timestamp>|<GPS fix>|0|0|<route id>"
					long now = Calendar.getInstance().getTimeInMillis();
					Date cur = new Date(now);
					// 14 digits of local time: a four-digit year, then two digits each for month,
					// day, hour, minute and second; getYear counts from 1900 and getMonth from 0,
					// hence the offsets.
					String header = String.format("%04d%02d%02d%02d%02d%02d", 
							cur.getYear()+1900, cur.getMonth()+1, cur.getDate(), 
							cur.getHours(), cur.getMinutes(), cur.getSeconds());
					String pkt = String.format("%s|%s|0|0|%s", 
							header, 
							myGetLoc.GetGPSFix(), 
							routeID);

					String msg = "Now sending ["+pkt+"]";
					// Packet fields are the header, the GPS fix, two literal zeros and the route
					// id, separated by '|'.
					myOutbox.AddPacket("GPS1", pkt);
					synchronized (CssSendGpsThread.class)
					{
						lastGPSPktTime = now;
						gpsCount++;
					}
				}
				// The interval is read again on each pass, so a SetGPSInterval call takes effect
				// at the next sleep.
				sleep(mSendGPSInterval);
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, is recorded and the loop
				// continues, so only mStopFlag ends the thread.
				errorMsg = e.toString();
				errorCount++;
				lastGPSErrorTime = System.currentTimeMillis();
			}
		}

	}
	//-------------------------------------------------------------------------------------
	public void SetGPSInterval(long interval)
	{
		// For example, 5000 becomes 10000 and 30000 stays 30000.
		mSendGPSInterval = interval;
		if (interval < MIN_GPS_INTERVAL)
			mSendGPSInterval = MIN_GPS_INTERVAL;
	}
	//-------------------------------------------------------------------------------------
	public void setRouteID(String route_id) {
		// The route id is static, so the change applies to packets from every instance.
		routeID = route_id;
	}

	public void SetSendFlag(boolean flag)
	{
		SendFlag = flag;
	}
	//-------------------------------------------------------------------------------------
	public void StopSendGPS()
	{
		mStopFlag = true;
	}
	//-------------------------------------------------------------------------------------
	public long GetLastGPSTime()
	{
		return lastGPSPktTime;
	}
	//-------------------------------------------------------------------------------------
	public String GetSendGPSThreadStatus()
	{
		String status = "";
		try
		{
			long now = System.currentTimeMillis();
			// Before any packet has been sent, this shows the construction time.
			Date cur = new Date(lastGPSPktTime);
			String header = String.format("%04d%02d%02d%02d%02d%02d", 
					cur.getYear()+1900, cur.getMonth()+1, cur.getDate(), 
					cur.getHours(), cur.getMinutes(), cur.getSeconds());
			// Fields: last send time, interval in ms, loop passes, packets sent, errors, seconds
			// since the last error (or since construction), and the last error text.
			status = String.format("SGT=%s,%d,%d,%d,%d,%d,%s", 
					header, mSendGPSInterval, loopCount, gpsCount, errorCount, (now-lastGPSErrorTime)/1000, errorMsg);
		} catch (Exception e)
		{
			// If formatting fails, the time field becomes "-" and the exception text is appended.
			String header="-";
			status = String.format("SGT=%s,%d,%d,%d,%d,%s,%s", 
					header, mSendGPSInterval, loopCount, gpsCount, errorCount, errorMsg, e.toString());
		}
		return status;
	}
	//-------------------------------------------------------------------------------------
	public void SendGPSNow()
	{
		try
		{
			// Runs on the caller's thread and swallows any failure; a successful send bumps the
			// same counters the run loop uses.
			long now = Calendar.getInstance().getTimeInMillis();
			Date cur = new Date(now);
			String header = String.format("%04d%02d%02d%02d%02d%02d", 
					cur.getYear()+1900, cur.getMonth()+1, cur.getDate(), 
					cur.getHours(), cur.getMinutes(), cur.getSeconds());
			String pkt = String.format("%s|%s|0|0|%s", 
					header, 
					myGetLoc.GetGPSFix(), 
					routeID);

			String msg = "Now sending ["+pkt+"]";
			myOutbox.AddPacket("GPS1", pkt);
			synchronized (CssSendGpsThread.class)
			{
				lastGPSPktTime = now;
				gpsCount++;
			}
		} catch (Exception e)
		{;}
	}

}
