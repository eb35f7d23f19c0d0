/*
 * Reports the memory sizes and free space returned for "{MY?}". Seven keys are numbers read as
 * long, and the flash type alone is kept as text. Each getter returns 0, or null for the flash
 * type, when its key is missing, so check the paired _IsPresent first.
 */
package welvatro.printer.configuration;

public class MemoryStatus extends PrinterState {
	public MemoryStatus() {
		super();
		
		m_QueryDescription = "Memory Size and Status";
		m_Query = "{MY?}";
		m_QueryResponseHeader = "{MY!";
		
		addName("DR", "Download Memory Remaining");
		addName("DT", "Download Memory Total");
		addName("EM", "EEPROM Size");
		addName("FM", "Flash Type");
		addName("FR", "Download Format Memory Remaining");
		addName("FS", "Flash Memory Size");
		addName("FT", "Download Format Memory Total");
		addName("RS", "RAM Size");
		
	}

	/**
	 * Used download memory can be derived as getDownloadMemoryTotal() minus this value; for
	 * example, 4096 - 1024 gives 3072.
	 */
	public boolean getDownloadMemoryRemaining_IsPresent() {
		return containsData("DR") && isInteger("DR");
	}
	public long getDownloadMemoryRemaining() {
		return parse_long("DR");
	}
	
	public boolean getDownloadMemoryTotal_IsPresent() {
		return containsData("DT") && isInteger("DT");
	}
	public long getDownloadMemoryTotal() {
		return parse_long("DT");
	}
	
	public boolean getEEPROMSize_IsPresent() {
		return containsData("EM") && isInteger("EM");
	}
	public long getEEPROMSize() {
		return parse_long("EM");
	}
	
	/**
	 * Checked as non-empty text, not as a number, because the flash type is returned with
	 * parse_string.
	 */
	public boolean getFlashType_IsPresent() {
		return containsData("FM") && isString("FM");
	}
	public String getFlashType() {
		return parse_string("FM");
	}
	
	public boolean getDownloadFormatMemoryRemaining_IsPresent() {
		return containsData("FR") && isInteger("FR");
	}
	public long getDownloadFormatMemoryRemaining() {
		return parse_long("FR");
	}
	
	public boolean getFlashMemorySize_IsPresent() {
		return containsData("FS") && isInteger("FS");
	}
	public long getFlashMemorySize() {
		return parse_long("FS");
	}
	
	public boolean getDownloadFormatMemoryTotal_IsPresent() {
		return containsData("FT") && isInteger("FT");
	}
	public long getDownloadFormatMemoryTotal() {
		return parse_long("FT");
	}
	
	public boolean getRAMSize_IsPresent() {
		return containsData("RS") && isInteger("RS");
	}
	public long getRAMSize() {
		return parse_long("RS");
	}
	
}
