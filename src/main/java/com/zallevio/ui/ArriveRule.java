/*
 * Checks whether arriving at a stop is allowed, returning 0 when it is, else the string id of the
 * first failed rule. A stop with coordinates is compared with the current GPS fix and refused
 * beyond DIST feet. After that, when the M4Flag check holds, arriving more than TIME_DELTA before
 * the stop's early time is refused.
 */
package com.zallevio.ui;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.util.M4Util;

import java.util.Date;

public class ArriveRule {
	private static final int GPS_Coverage_Out = 7;
	private static final int GPS_Coverage_Out1 = 3;
	/**
	 * Thirty minutes in milliseconds; DIST of 5280 feet is one mile.
	 */
	private static final long TIME_DELTA = 30 * 60 * 1000;
	private static final float DIST = 5280f;

	public int check(VStop vstop) {
		int msg = 0;

		if (validLatLon(vstop)) {
			float[] latlon = getGPS();
			if (latlon != null) {
				// With no usable fix the distance rule is skipped.
				if (!nearStop(vstop, latlon))
					return R.string.arrive_error_far;
			}
		}

		if (M4Flag.isMacy() && beforeEarlyTime(vstop))
				msg = R.string.arrive_error_early;
		
		return msg;
	}

	private boolean validLatLon(VStop vstop) {
		return vstop.stop.lat != 0 && vstop.stop.lon != 0;
	}

	private float[] getGPS() {
		float[] latlon = null;

		// The fix text is split on | into type, latitude and longitude. A coverage-out type, fewer
		// than three parts or a parse error gives null.
		String fix = MobilSend.CSS_LocMgr.GetGPSFix();
		
		String[] sLatlon = M4Util.splitString(fix, "|");
		if (sLatlon != null && sLatlon.length >= 3) {
			try {
				int type = Integer.parseInt(sLatlon[0]);

				if (type != GPS_Coverage_Out && type != GPS_Coverage_Out1) {
					latlon = new float[2];
					latlon[0] = Float.valueOf(sLatlon[1]);
					latlon[1] = Float.valueOf(sLatlon[2]);
				}
			} catch (Exception ex) {

			}
		}

		return latlon;
	}

	private boolean nearStop(VStop vstop, float[] curlatlon) {
		float[] sLatLon = vstop.stop.getLatLon();
		// calcDist2 returns -1 when either point is near zero, which counts as near.
		return calcDist2(curlatlon[0], curlatlon[1], sLatLon[0], sLatLon[1]) <= DIST;
	}

	private boolean beforeEarlyTime(VStop vstop) {
		long tNow = new Date().getTime();

		// An early time of 10:00 gives a cutoff of 09:30, so arriving at 09:15 is early.
		return tNow < vstop.stop.getEarlyTime() - TIME_DELTA;
	}

	// 根据经纬度计算两点距离（英尺），任一坐标接近0时返回-1
	private float calcDist2(float lat1, float lon1, float lat2, float lon2) {
		final float Rmiles = 3956; // 地球半径
		final float RAD_PER_DEG = 0.017453292f; // 角度转成弧度
		float d = -1;
		if (Math.abs(lat1) < 0.01 || Math.abs(lon1) < 0.01
				|| Math.abs(lat2) < 0.01 || Math.abs(lon2) < 0.01)
			return d;

		// 计算两经度差和纬度差
		float d_lon = Math.abs(lon2 - lon1);
		float d_lat = Math.abs(lat2 - lat1);

		// 转成弧度
		d_lon *= RAD_PER_DEG;
		d_lat *= RAD_PER_DEG;

		// 转成弧度
		lat1 *= RAD_PER_DEG;
		lon1 *= RAD_PER_DEG;
		lat2 *= RAD_PER_DEG;
		lon2 *= RAD_PER_DEG;
		double a, c;
		a = Math.sin(d_lat / 2) * Math.sin(d_lat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * (Math.sin(d_lon / 2)
				* Math.sin(d_lon / 2));

		// Haversine formula: c is the central angle; it is multiplied by the radius in miles and
		// then by 5280 to give feet.
		c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return (float) (Rmiles * c) * 5280;
	}

}
