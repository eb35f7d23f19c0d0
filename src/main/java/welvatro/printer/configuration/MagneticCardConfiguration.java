/*
 * Reads the magnetic card reader settings returned for "{MC?}". Every value is textual. The read
 * direction is returned as raw text, and the other six keys are ON/OFF switches converted to
 * booleans. Each getter is paired with an _IsPresent check that the value exists and is non-empty.
 */
package welvatro.printer.configuration;

public class MagneticCardConfiguration extends PrinterState {
	public MagneticCardConfiguration() {
		super();
		
		m_QueryDescription = "Magnetic Card Configuration";
		m_Query = "{MC?}";
		m_QueryResponseHeader = "{MC!";
		
		addName("A", "Auto Print");
		addName("DIR", "Card Read Direction");
		addName("EN", "Enabled");
		addName("S", "Auto Send");
		addName("T1", "Track 1 Enabled");
		addName("T2", "Track 2 Enabled");
		addName("T3", "Track 3 Enabled");
	}
	
	public boolean getAutoPrint_IsPresent() {
		return containsData("A") && isString("A");
	}
	/**
	 * Only an exact "ON" or "OFF" is accepted. An absent key reads as false, and the _IsPresent
	 * check tells that apart from a real OFF.
	 */
	public boolean getAutoPrint() {
		return parse_boolean("A", "ON", "OFF");
	}

	public boolean getCardReadDirection_IsPresent() {
		return containsData("DIR") && isString("DIR");
	}
	/**
	 * Returned unchanged, or null when the key is absent.
	 */
	public String getCardReadDirection() {
		return parse_string("DIR");
	}
	
	public boolean getEnabled_IsPresent() {
		return containsData("EN") && isString("EN");
	}
	public boolean getEnabled() {
		return parse_boolean("EN", "ON", "OFF");
	}
	
	public boolean getAutoSend_IsPresent() {
		return containsData("S") && isString("S");
	}
	public boolean getAutoSend() {
		return parse_boolean("S", "ON", "OFF");
	}
	
	public boolean getTrack1Enabled_IsPresent() {
		return containsData("T1") && isString("T1");
	}
	public boolean getTrack1Enabled() {
		return parse_boolean("T1", "ON", "OFF");
	}
	
	public boolean getTrack2Enabled_IsPresent() {
		return containsData("T2") && isString("T2");
	}
	public boolean getTrack2Enabled() {
		return parse_boolean("T2", "ON", "OFF");
	}
	
	public boolean getTrack3Enabled_IsPresent() {
		return containsData("T3") && isString("T3");
	}
	public boolean getTrack3Enabled() {
		return parse_boolean("T3", "ON", "OFF");
	}

}
