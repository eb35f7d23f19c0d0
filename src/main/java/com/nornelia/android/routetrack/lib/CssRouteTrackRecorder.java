/*
 * Buffers serialized fixes until an end time and hands each batch of 30 to CssRouteTrackPostData
 * on a new thread. Each post carries the running count, the phone number and the fixes joined by
 * '^'.
 */
package com.nornelia.android.routetrack.lib;

public class CssRouteTrackRecorder {

	private String phoneNumber = "";
	private int endRecordingTime = 0;
	private int gpsCount = 0;
	private StringBuffer sbBuf;

	public CssRouteTrackRecorder(String _phoneNumber, int _endRecordingTime) {
		this.phoneNumber = _phoneNumber; 
		this.endRecordingTime = _endRecordingTime;
		this.gpsCount = 0;
		this.sbBuf = new StringBuffer("");
	}
	
	public void recordTrack(CssRouteTrackGPS _gpsObj) {
      	int currTime = (int) (System.currentTimeMillis() / 1000L);
      	if (currTime < endRecordingTime) {
      		// record and post every 30 fixes
      		gpsCount++;
      		sbBuf.append(_gpsObj.serialize()).append("^");
      		// gpsCount is not reset after a post, so uploads report Count=30, 60, 90 and so on;
      		// fixes still buffered when the end time passes are cleared without being posted.
      		if ((gpsCount % 30) == 0) {
      			String content = String.format("Count=%d,Phone=%s,GPS=%s", gpsCount, phoneNumber, sbBuf.toString());
      		    CssRouteTrackPostData poster = new CssRouteTrackPostData(content);
      		    poster.start();
      		    sbBuf = new StringBuffer("");
      		}
      	} else {
      		// recording time is over.. reset count
      		if (gpsCount != 0) {
      			gpsCount = 0;
      			sbBuf = new StringBuffer("");
      		}
      	}
	}
}
