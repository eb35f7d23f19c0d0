package com.nornelia.android.routetrack.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the loaded routes. routes and currRoute are static, so every instance shares one list and
 * one current route.
 */
public class CssApprovedRoutes {
	
	public static List<CssApprovedRoute> routes = new ArrayList<CssApprovedRoute>();
	public static float maxDist = 200; // ft
	public static CssApprovedRoute currRoute = null;

	public void add(CssApprovedRoute newRoute) {
		this.routes.add(newRoute);
	}
	
	/**
	 * Returns the first route with this id, or null when none matches.
	 */
	public CssApprovedRoute GetRoute(int routeId) {
		CssApprovedRoute returnRoute = null;
		
		for (CssApprovedRoute crRoute:routes) {
			if (crRoute.getRouteId() == routeId) {
				return crRoute;
			}
		}
		return returnRoute;
	}
	
	/**
	 * For an unknown route id GetRoute returns null and this throws; during loading that ends the
	 * read with -99. The list replaces any points the route already had.
	 */
	public void SetGPSPoints(int routeId, List<CssRouteTrackPoint> points) {
		CssApprovedRoute cr = GetRoute(routeId);
		cr.setPoints(points);
	}

	public List<CssApprovedRoute> getRoutes() {
		return routes;
	}
	

	/**
	 * Returns true for the first route whose widened bounding box and segments both match the fix.
	 * The last matched route is tried first, and it stays cached after later misses.
	 */
	public boolean procOneFix(float fLatitude, float fLongitude) {
		boolean onMyRoute = false;
		
		// Any exception, such as a route whose points were never loaded, ends the scan and returns
		// false.
		try {
			String dbgTxt;
			dbgTxt = String.format("chk pt on %d routes", routes.size());
			
			// for large route files, maybe index or sort by number of people or weighting by usage?
			
			// if we have been on the route lately, lets look at it first
			if ((currRoute != null) && (currRoute.isPointInside(fLatitude, fLongitude))) {
				onMyRoute = currRoute.isOnRoute(fLatitude, fLongitude);
				if (onMyRoute == true) {
					return onMyRoute;
				}
			}
			
			// Routes are scanned in file order, so where routes overlap the earlier one wins and
			// becomes currRoute.
			for (CssApprovedRoute crRoute:routes) {
				boolean found = false;	

				if (crRoute.isPointInside(fLatitude, fLongitude)) {
					found = true;
				} else {
					continue;
				}
				
				if (found) {
						onMyRoute = crRoute.isOnRoute(fLatitude, fLongitude);
						if (onMyRoute == true) {
							currRoute = crRoute;
							break; // we dont check all of the other routes once we are on one route
						}
				} // if found
			} // go thru routes
	
		} catch (Exception ex2) {
		}
		
		return onMyRoute;
	}
	
	
	/**
	 * Reads only lines starting with R, in the form
	 * R|id|number|name|segs|minLat|minLon|maxLat|maxLon. Extra fields are ignored and missing ones
	 * keep their defaults. A bad number returns -99; routes added before it stay in the list.
	 */
	private int loadApprovedRouteData(String inFName) {
		int nErrorCode = 0;
		String str;
		
		try {
			// Open the given file
		    FileInputStream fstream = new FileInputStream(inFName);
		    // Get the object of DataInputStream
		    DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    try {
		    //Read File Line By Line
		    while ((str = br.readLine()) != null)   {
		    	if (str.startsWith("R")) {
		    		String innerStr = new StringBuilder().append("Route [").append(str).append("]").toString();
		    		
		    		// get chunks
		    		CssApprovedRoute newRoute;
		    		// The -1 keeps trailing empty fields, so an empty numeric field throws instead
		    		// of being dropped.
		    		String[] fields = str.split("\\|", -1); // fields are separated by '|'
		    		int chunk=0;
		    		newRoute = new CssApprovedRoute();
		    		for (String s : fields) {
		    			switch (chunk) {
		    				case 0: // R 
		    					break;
		    				case 1: // route id
		    					newRoute.setRouteId(Integer.parseInt(s));
		    					break;
		    				case 2:
		    					newRoute.setRouteNumber(s);
		    					break;
		    				case 3:
		    					newRoute.setRouteName(s);
		    					break;
		    				case 4:
		    					newRoute.setNumOfSegs(Integer.parseInt(s));
		    					break;
		    				case 5:
		    					newRoute.setMinLatitude(Float.parseFloat(s));
		    					break;
		    				case 6:
		    					newRoute.setMinLongitude(Float.parseFloat(s));
		    					break;
		    				case 7:
		    					newRoute.setMaxLatitude(Float.parseFloat(s));
		    					break;
		    				case 8:
		    					newRoute.setMaxLongitude(Float.parseFloat(s));
		    					break;
		    				default:
		    					break;
		    			}
		    			chunk += 1;
		    		}
        			routes.add(newRoute);
		    	}  // if route line
		    } // while readline
		    } finally {
		    //Close the input stream
		    br.close();		    
		    in.close();
		    fstream.close();		    
		    }

		} catch (Exception e){//Catch exception if any
			nErrorCode = -99;
		}
		
		return nErrorCode;
	}
	
	/**
	 * Reads only lines starting with P. Each line holds points separated by '^', each point as
	 * ptNo|routeId|segId|lat|lon. All points on a line go to the route id of the last point
	 * parsed. A later P line for the same route replaces the earlier points.
	 */
	private int loadApprovedGPSData(String inFName) {
		int nError = 0;
		String str;
		
		try {
			// Open the given file
		    FileInputStream fstream = new FileInputStream(inFName);
		    // Get the object of DataInputStream
		    DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    try {
		    //Read File Line By Line
		    while ((str = br.readLine()) != null)   {
		    	if (str.startsWith("P")) {
		    		List<CssRouteTrackPoint> newPoints = new ArrayList<CssRouteTrackPoint>();
		    		int nRouteId = 0;

			    	// Drops the P and the one character after it; the point list starts at index
			    	// 2.
			    	str = str.substring(2);
			    	String[] segs = str.split("\\^", -1);  // get each point
		    		for (String sSeg : segs) {
		    			// Skips empty pieces, e.g. from a trailing '^'. A line with no points
		    			// still calls SetGPSPoints, with route id 0.
		    			if (sSeg.length() == 0) continue;
		    			int ptNo = 0;
		    			int nSegId = 0;
		    			float lat = (float)0, lon = (float)0;
		    		
		    			String[] fields = sSeg.split("\\|", -1); // fields are separated by '|'
		    			int chunk = 0;
		    			CssRouteTrackPoint newPoint = null;
		    			for (String s : fields) {
		    				switch (chunk) {
		    					case 0:
		    						ptNo = Integer.parseInt(s);
		    						break;
		    					case 1: // route no
		    						nRouteId = Integer.parseInt(s);
		    						break;	
		    					case 2:
		    						nSegId = Integer.parseInt(s);
		    						break;
		    					case 3:
		    						lat = Float.parseFloat(s);
		    						break;
		    					case 4:
		    						lon = Float.parseFloat(s);
		    						break;
		    					default:
		    						break;
		    				}
		    				chunk += 1;
		    			}
	    				newPoint = new CssRouteTrackPoint(ptNo, nRouteId, nSegId, lat, lon);
	    				newPoints.add(newPoint);
		    		} // for sSeg
	    				
	    			// assign the points up to the route
	    			SetGPSPoints(nRouteId, newPoints);	    			
		    	}  // if points line
		    } // while more lines
		    } finally {

		    //Close the input stream
		    br.close();		    
		    in.close();
		    fstream.close();
		    }
		} catch (Exception e){//Catch exception if any
		    e.printStackTrace();
			nError = -99;
		}  // catch		
		return nError;
	}

	
	private int loadApprovedGPSData_orig(String inFName) {
		int nError = 0;
		int nCurrRouteId = -1;
		int nNewRouteId;
		String str;
		
		try {
			List<CssRouteTrackPoint> newPoints = new ArrayList<CssRouteTrackPoint>();
			
			FileInputStream fstream = new FileInputStream(inFName);
		    
		    // Get the object of DataInputStream
		    DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    //Read File Line By Line
		    while ((str = br.readLine()) != null)   {
		    	if (str.startsWith("P")) {
		    		// get chunks
		    		String[] fields = str.split("\\|", -1); // fields are separated by '|'
		    		int chunk = 0;
		    		CssRouteTrackPoint newPoint = null;
		    		int nRouteId = 0;
		    		int ptNo = 0;
		    		int nSegId = 0;
		    		float lat = (float)0, lon = (float)0;
		    		for (String s : fields) {
		    			switch (chunk) {
		    				case 0: // P 
		    					break;
		    				case 1:
		    					ptNo = Integer.parseInt(s);
		    					break;
		    				case 2: // route no
		    					nRouteId = Integer.parseInt(s);
		    					break;	
		    				case 3:
		    					nSegId = Integer.parseInt(s);
		    					break;
		    				case 4:
		    					lat = Float.parseFloat(s);
		    					break;
		    				case 5:
		    					lon = Float.parseFloat(s);
		    					break;

		    				default:
		    					break;
		    			}
		    			chunk += 1;
		    		}
		    		
		    		nNewRouteId = nRouteId;
		    		
		    		if (nCurrRouteId != nRouteId) {
	    				if (nCurrRouteId != -1) {		    			
			    			// assign the points up to the route
			    			SetGPSPoints(nCurrRouteId, newPoints);
			    			newPoints = new ArrayList<CssRouteTrackPoint>();
	    				}
			    		nCurrRouteId = nNewRouteId;
		    		}
		    				    		
		    		newPoint = new CssRouteTrackPoint(ptNo, nRouteId, nSegId, lat, lon);
		    	    	    		
		    		newPoints.add(newPoint);
		    	}  // if points line
	    		if (newPoints.size() > 0) {
	    			// assign the points up to the route
	    			SetGPSPoints(nCurrRouteId, newPoints);	    			
	    		}
		    } // while readline

		    //Close the input stream
		    br.close();		    
		    in.close();
		    fstream.close();
		} catch (Exception e){//Catch exception if any
			System.out.println("Exception: " + e.toString());
		    e.printStackTrace();
			nError = -99;
		}  // catch
		
		return nError;
	}
	
	/**
	 * outDir is the path of the extracted data file, which both loaders read. Routes must load
	 * first because points attach to them by id; points are not loaded if routes fail. currRoute
	 * is not cleared.
	 */
	public int procZipDataFile(String outDir) {
		int nRet;
		
    	routes.clear();
		
		nRet = loadApprovedRouteData(outDir);
		System.out.println("load routes returns "+ nRet);
		if (nRet == 0) {
			nRet = loadApprovedGPSData(outDir);
			System.out.println("load gps points returns "+ nRet);
		}
		return nRet;
	}
	
	/**
	 * Extracts every entry into outDir and loads only the last one written. Returns -2 when
	 * nothing was extracted, -1 on any exception, and otherwise the load result.
	 */
	public int loadDatafile(File inpFile, String outDir) {
		int nRet = -1;
		try {
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(inpFile);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			String outPath = "null";
			dest = null;
			int nFiles = 0;
			// The trailing separator stops a sibling such as outDir2 from passing the prefix test
			// below.
			String outRoot = new File(outDir + "/").getCanonicalPath() + File.separator;
			try {
			while((entry = zis.getNextEntry()) != null) {
			    System.out.println(String.format("CHK: extracting file [%s]", entry.getName()));
			    // skip entries that would be written outside the output directory
			    if (!new File(outDir + "/" + entry.getName()).getCanonicalPath().startsWith(outRoot)) {
			        continue;
			    }
			    nFiles += 1;
			    int count;
			    byte data[] = new byte[2048];
			    // write the file to the disk
			    outPath = outDir + "/" + entry.getName();
			    FileOutputStream fos = new FileOutputStream(outPath);
			    dest = new BufferedOutputStream(fos, 2048);
			    while ((count = zis.read(data, 0, 2048)) != -1) {
			        dest.write(data, 0, count);
			    }
			    // close the output streams
			    dest.flush();
			    dest.close();
			    System.out.println("DBG: done writing");
			}
			} finally {
			if (dest != null) dest.close();
			// close the input stream
			zis.close();
			}
			
			if (nFiles > 0) {		
				System.out.println("DBG: got the file");
				nRet = 0;
				// load the last extracted file
				nRet = procZipDataFile(outPath);
			} else {
				nRet = -2;
			}
			
		} catch (Exception e) {
			String err = e.toString();
			e.printStackTrace();
		} // try
		return nRet;
	}
	
	/**
	 * Throws on a route whose points were never set.
	 */
	public void dumpRoutes() {
        List<CssRouteTrackPoint> points;
        
        for (CssApprovedRoute cr:routes) {
			points = cr.getPoints();
			System.out.println(String.format("RouteID: %d, (%s)(%s), Segs: %d, min(%.6f/%.6f) max(%.6f/%.6f)", 
					cr.getRouteId(), 
					cr.getRouteNumber(), cr.getRouteName(), cr.getNumOfSegs(), 
					cr.getMinLatitude(), cr.getMinLongitude(), 
					cr.getMaxLatitude(), cr.getMaxLongitude()));
			for (CssRouteTrackPoint pt:points) {
		        System.out.println(String.format("\t%d: (%.6f,%.6f)", pt.getSequenceId(), pt.getLatitude(), pt.getLongitude()));
			}
		}
	}
	
}
