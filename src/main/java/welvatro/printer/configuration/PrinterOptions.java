/*
 * Reads the printer's identity and optional-device report returned for "{PO?}". The SCR, CF, SPI
 * and SDIO device entries and the printer type are numeric and read as long. Descriptive fields
 * such as the serial and part numbers are returned as raw text, and the certification flag is a
 * 1/0 boolean.
 */
package welvatro.printer.configuration;

public class PrinterOptions extends PrinterState {
	public PrinterOptions() {
		super();
		
		m_QueryDescription = "Printer Options";
		m_Query = "{PO?}";	// Query command
		m_QueryResponseHeader = "{PO!"; // Response start, without the leading ESC character
		
		addName("B", "SCR Device");
		addName("C", "CF Device");
		addName("D", "Printer Description");
		addName("F", "Text Fixture String");
		addName("I", "SPI Device");
		addName("M", "Manufacturing Date");
		addName("N", "Serial Number");
		addName("P", "Part Number");
		addName("R", "Certification Flag Status");
		addName("S", "SDIO Device");
		addName("T", "Printer Type");
	}

	/**
	 * Presence requires a leading integer, so a textual device value makes this false even though
	 * the key was received; getSCRDevice would then return 0.
	 */
	public boolean getSCRDevice_IsPresent() {
		return containsData("B") && isInteger("B");
	}
	public long getSCRDevice() {
		return parse_long("B");
	}
	
	public boolean getCFDevice_IsPresent() {
		return containsData("C") && isInteger("C");
	}
	public long getCFDevice() {
		return parse_long("C");
	}
	
	public boolean getPrinterDescription_IsPresent() {
		return containsData("D") && isString("D");
	}
	public String getPrinterDescription() {
		return parse_string("D");
	}
	
	public boolean getTextFixtureString_IsPresent() {
		return containsData("F") && isString("F");
	}
	public String getTextFixtureString() {
		return parse_string("F");
	}
	
	public boolean getSPIDevice_IsPresent() {
		return containsData("I") && isInteger("I");
	}
	public long getSPIDevice() {
		return parse_long("I");
	}
	
	public boolean getManufacturingDate_IsPresent() {
		return containsData("M") && isString("M");
	}
	public String getManufacturingDate() {
		return parse_string("M");
	}
	
	/**
	 * The serial and part numbers stay strings, so leading zeros and letters are kept as sent.
	 */
	public boolean getSerialNumber_IsPresent() {
		return containsData("N") && isString("N");
	}
	public String getSerialNumber() {
		return parse_string("N");
	}
	
	public boolean getPartNumber_IsPresent() {
		return containsData("P") && isString("P");
	}
	public String getPartNumber() {
		return parse_string("P");
	}
	
	public boolean getCertificationFlagStatus_IsPresent() {
		return containsData("R") && isString("R");
	}
	/**
	 * Only an exact "1" gives true and an exact "0" gives false, and absence reads as false.
	 */
	public boolean getCertificationFlagStatus() {
		return parse_boolean("R", "1", "0");
	}
	
	public boolean getSDIODevice_IsPresent() {
		return containsData("S") && isInteger("S");
	}
	public long getSDIODevice() {
		return parse_long("S");
	}
	
	public boolean getPrinterType_IsPresent() {
		return containsData("T") && isInteger("T");
	}
	public long getPrinterType() {
		return parse_long("T");
	}


}
