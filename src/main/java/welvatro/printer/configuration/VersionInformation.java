/*
 * Describes the version information query. The constructor registers seven reply keys, and each of
 * the seven getter pairs checks for one of them and returns it as text, with no numeric parsing.
 */
package welvatro.printer.configuration;

public class VersionInformation extends PrinterState
{
	public VersionInformation()
	{
		m_QueryDescription = "Version Information";
		m_Query = "{VR?}";
		m_QueryResponseHeader = "{VR!";

		addName("B", "Boot Version");
		addName("C", "Comm Controller Version");
		addName("D", "Download Version");
		addName("F", "Firmware Version");
		addName("H", "Hardware Controller Version");
		// Keys are matched as whole strings, so 'S1-SCR' must appear exactly so in the reply to be
		// found.
		addName("S1-SCR", "SCR Version");
		addName("T", "Build Timestamp");
	}

	/**
	 * Each _IsPresent check pairs containsData with isString, and the getter beside it returns the
	 * text unparsed.
	 */
	public boolean getBootVersion_IsPresent()
	{
		return this.containsData("B") && this.isString("B");
	}

	public String getBootVersion()
	{
		return this.parse_string("B");
	}

	public boolean getCommControllerVersion_IsPresent()
	{
		return this.containsData("C") && this.isString("C");
	}

	public String getCommControllerVersion()
	{
		return this.parse_string("C");
	}

	public boolean getDownloadVersion_IsPresent()
	{
		return this.containsData("D") && this.isString("D");
	}

	public String getDownloadVersion()
	{
		return this.parse_string("D");
	}

	public boolean getFirmwareVersion_IsPresent()
	{
		return this.containsData("F") && this.isString("F");
	}

	public String getFirmwareVersion()
	{
		return this.parse_string("F");
	}

	public boolean getHardwareControllerVersion_IsPresent()
	{
		return this.containsData("H") && this.isString("H");
	}

	public String getHardwareControllerVersion()
	{
		return this.parse_string("H");
	}

	public boolean getSCRVersion_IsPresent()
	{
		return this.containsData("S1-SCR") && this.isString("S1-SCR");
	}

	public String getSCRVersion()
	{
		return this.parse_string("S1-SCR");
	}

	public boolean getBuildTimestamp_IsPresent()
	{
		// The build timestamp is kept as the raw reply text rather than parsed into a date.
		return this.containsData("T") && this.isString("T");
	}

	public String getBuildTimestamp()
	{
		return this.parse_string("T");
	}
}
