/*
 * Describes the smart card configuration query. The constructor registers the expected keys, and
 * each getter pair tests for a string value before returning it.
 */
package welvatro.printer.configuration;

public class SmartCardConfiguration extends PrinterState
{
	public SmartCardConfiguration()
	{
		m_QueryDescription = "Smart Card Configuration";
		m_Query = "{SC?}";
		m_QueryResponseHeader = "{SC!";

		// Every value in this reply is read as text, with Enabled then turned into a boolean.
		addName("C", "Command Format");
		addName("EN", "Enabled");
		addName("MT", "Memory Type");
		addName("R", "Response Format");
		addName("SP", "Protocol");
		addName("ST", "Type");
	}

	public boolean getCommandFormat_IsPresent()
	{
		return this.containsData("C") && this.isString("C");
	}

	public String getCommandFormat()
	{
		return this.parse_string("C");
	}

	public boolean getEnabled_IsPresent()
	{
		return this.containsData("EN") && this.isString("EN");
	}

	public boolean getEnabled()
	{
		// EN is read as a flag with 'ON' as true and 'OFF' as false; how other text is treated
		// rests with parse_boolean.
		return this.parse_boolean("EN", "ON", "OFF");
	}

	public boolean getMemoryType_IsPresent()
	{
		return this.containsData("MT") && this.isString("MT");
	}

	public String getMemoryType()
	{
		return this.parse_string("MT");
	}

	public boolean getResponseFormat_IsPresent()
	{
		return this.containsData("R") && this.isString("R");
	}

	public String getResponseFormat()
	{
		return this.parse_string("R");
	}

	public boolean getProtocol_IsPresent()
	{
		return this.containsData("SP") && this.isString("SP");
	}

	public String getProtocol()
	{
		return this.parse_string("SP");
	}

	public boolean getType_IsPresent()
	{
		return this.containsData("ST") && this.isString("ST");
	}

	public String getType()
	{
		return this.parse_string("ST");
	}
}
