/*
 * Reads the serial number, registering the empty key so the whole reply body is kept as one
 * string.
 */
package welvatro.printer.configuration;

public class SerialNumber extends PrinterState
{
	public SerialNumber()
	{
		m_QueryDescription = "Serial Number";
		m_Query = "{SN?}";
		m_QueryResponseHeader = "{SN!";

		addName("", "SN");
	}

	public boolean getSN_IsPresent()
	{
		return this.containsData("") && this.isString("");
	}

	public String getSN()
	{
		return this.parse_string("");
	}
}
