/*
 * Holds one route's identity fields, its bounding box and an ordered list of track points, and
 * tests whether a latitude/longitude fix lies on that route. isPointInside is a cheap box test,
 * and isOnRoute does the finer check: it treats each pair of consecutive points as a segment,
 * finds the nearest point on it with pDistance and measures the gap in miles with calcDist2.
 * Points must be set before isOnRoute is called.
 */
package com.nornelia.android.routetrack.lib;

import java.util.List;

public class CssApprovedRoute {	
	// only load the data that we really want in memory + pts on route
	private int routeId;
	private String routeNumber;
	private String routeName;
	private int numOfSegs;
	private float minLatitude;
	private float minLongitude;
	private float maxLatitude;
	private float maxLongitude;
	private List<CssRouteTrackPoint> points=null;
	
	public int getRouteId() {
		return routeId;
	}
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	public String getRouteNumber() {
		return routeNumber;
	}
	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}
	public String getRouteName() {
		return routeName;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}
	public int getNumOfSegs() {
		return numOfSegs;
	}
	public void setNumOfSegs(int numOfSegs) {
		this.numOfSegs = numOfSegs;
	}
	public float getMinLatitude() {
		return minLatitude;
	}
	public void setMinLatitude(float minLatitude) {
		this.minLatitude = minLatitude;
	}
	public float getMinLongitude() {
		return minLongitude;
	}
	public void setMinLongitude(float minLongitude) {
		this.minLongitude = minLongitude;
	}
	public float getMaxLatitude() {
		return maxLatitude;
	}
	public void setMaxLatitude(float maxLatitude) {
		this.maxLatitude = maxLatitude;
	}
	public float getMaxLongitude() {
		return maxLongitude;
	}
	public void setMaxLongitude(float maxLongitude) {
		this.maxLongitude = maxLongitude;
	}
	public List<CssRouteTrackPoint> getPoints() {
		return points;
	}
	public void setPoints(List<CssRouteTrackPoint> points) {
		this.points = points;
	}	

	/**
	 * The box is widened by 0.001 degrees on every side, so with minLatitude 40.0 a fix at
	 * latitude 39.9995 still passes.
	 */
	public boolean isPointInside(float lat, float lon) {
		// check to see if we are within 0.001 of the route's bounding box
		if (((minLatitude-0.001 <= lat) && (lat <= maxLatitude+0.001)) &&
				((minLongitude-0.001 <= lon) && (lon <= maxLongitude+0.001))) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isOnRoute(float lat, float lon) {	
		boolean onRoute = false;

		// With fewer than two points the loop body never runs and the result is false.
		for (int i=0; i < points.size()-1; i++) {
			float x1 = points.get(i).getLatitude();
			float y1 = points.get(i).getLongitude();
			
			float x2 = points.get(i+1).getLatitude();
			float y2 = points.get(i+1).getLongitude();
			
				// calc dist to segment
	        if (((y1 <= lon) && (lon <= y2)) || ((y1 >= lon) && (lon >= y2)) ||
	        	((x1 <= lat) && (lat <= x2)) || ((x1 >= lat) && (lat >= x2))) { 

	        	float d = pDistance(lat, lon, x1, y1, x2, y2); 
	        	
	        	// miles to feet
	        	float feet = d*5280;
				// The d >= 0 test drops calcDist2's -1 result, and 200 feet is about 0.038 miles.
				if ((d >= 0) && (feet <= 200)) {
					onRoute = true;
					break;
				}
	        }
        }
		return onRoute;
	}
	
	/**
	 * Haversine distance on a 3956-mile sphere, where 0.017453292 converts degrees to radians; any
	 * coordinate within 0.01 of zero gives -1 instead.
	 */
	private float calcDist2(float lat1, float lon1, float lat2, float lon2) {
		if ((Math.abs(lat1) < 0.01) || (Math.abs(lon1) < 0.01) ||
				(Math.abs(lat2) < 0.01) || (Math.abs(lon2) < 0.01)) {
			return -1;
		}
		float radius = 3956; // miles
		float dLon = Math.abs(lon2-lon1);
		double dLat = (Math.abs(lat2-lat1) * 0.017453292f) / 2.0f;
		double a = Math.sin(dLat) * Math.sin(dLat) + Math.cos(lat1 * 0.017453292f) * Math.cos(lat2 * 0.017453292f) 
								* (Math.sin((dLon * 0.017453292f) / 2) * Math.sin((dLon * 0.017453292f) / 2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return (float)(radius * c); // in miles
	}
	
	private float calcDist(float x1, float y1, float x2, float y2) {
		// straight-line distance between the two points
		float xx = y2 - y1;
		float yy = x2 - x1;
		return (float)Math.sqrt(xx*xx + yy*yy);
	}
	

  // distance from the point (x,y) to the segment (x1,y1)-(x2,y2)
  private float pDistance(float x, float y, float x1, float y1, float x2, float y2) {

    float A = x - x1;
    float B = y - y1;
    float C = x2 - x1;
    float D = y2 - y1;

    float dot = A * C + B * D;
    float len_sq = C * C + D * D;
    // param is the fraction along the segment: for segment (0,0)-(2,0) and point (1,1), dot is 2,
    // len_sq is 4 and param is 0.5, which gives (1,0). If both endpoints are equal, len_sq is 0
    // and param is not a usable number, so the equality test below is what picks (x1,y1).
    float param = dot / len_sq;

    float xx, yy;

    if ((param < 0) || ((x1 == x2) && (y1 == y2))) {
      xx = x1;
      yy = y1;
    }
    else if (param > 1) {
      xx = x2;
      yy = y2;
    }
    else {
      xx = x1 + param * C;
      yy = y1 + param * D;
    }

    // The projection is done in plain degrees and only the final gap is measured in miles.
    return calcDist2(x,y,xx,yy);
  }
}
