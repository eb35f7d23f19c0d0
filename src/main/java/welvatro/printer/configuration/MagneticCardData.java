/*
 * Holds the track contents read from a swiped card via "{MR?}". Each track's text is returned as
 * received, or null for a track missing from the response, and the _IsPresent checks also reject
 * an empty track.
 */
package welvatro.printer.configuration;

public class MagneticCardData extends PrinterState {
	public MagneticCardData() {
		super();
		
		m_QueryDescription = "Magnetic Card Data";
		m_Query = "{MR?}";
		m_QueryResponseHeader = "{MR!";
		
		addName("T1", "Track 1 Data");
		addName("T2", "Track 2 Data");
		addName("T3", "Track 3 Data");
	}
	
	public boolean getTrack1Data_IsPresent() {
		return containsData("T1") && isString("T1");
	}
	public String getTrack1Data() {
		return parse_string("T1");
	}

	public boolean getTrack2Data_IsPresent() {
		return containsData("T2") && isString("T2");
	}
	public String getTrack2Data() {
		return parse_string("T2");
	}

	public boolean getTrack3Data_IsPresent() {
		return containsData("T3") && isString("T3");
	}
	public String getTrack3Data() {
		return parse_string("T3");
	}

}
