/*
 * Describes the upgrade data query. The constructor registers five reply keys, and the getters
 * return the path, server address and version as text and the port and data type as numbers.
 */
package welvatro.printer.configuration;

public class UpgradeData extends PrinterState
{
	public UpgradeData()
	{
		m_QueryDescription = "Upgrade Data";
		m_Query = "{CU?}";
		m_QueryResponseHeader = "{CU!";

		addName("F", "Path and File");
		addName("I", "Server IP Address");
		addName("P", "Server Port");
		addName("T", "Data Type");
		addName("V", "Upgrade Package Version");
	}

	public boolean getPathAndFile_IsPresent()
	{
		return this.containsData("F") && this.isString("F");
	}

	public String getPathAndFile()
	{
		return this.parse_string("F");
	}

	public boolean getServerIPAddress_IsPresent()
	{
		return this.containsData("I") && this.isString("I");
	}

	public String getServerIPAddress()
	{
		return this.parse_string("I");
	}

	/**
	 * The port is checked only for being an integer; no range limit is applied here.
	 */
	public boolean getServerPort_IsPresent()
	{
		return this.containsData("P") && this.isInteger("P");
	}

	public long getServerPort()
	{
		return this.parse_long("P");
	}

	public boolean getDataType_IsPresent()
	{
		// Data type is an integer code returned as is, without mapping to names.
		return this.containsData("T") && this.isInteger("T");
	}

	public long getDataType()
	{
		return this.parse_long("T");
	}

	public boolean getVersion_IsPresent()
	{
		return this.containsData("V") && this.isString("V");
	}

	public String getVersion()
	{
		return this.parse_string("V");
	}
}
