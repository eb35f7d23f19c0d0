/*
 * Describes the printhead status query. The constructor sets the query text, the reply header and
 * the short keys expected in the reply, and each getter pair checks that a key came back in the
 * expected form before parsing it.
 */
package welvatro.printer.configuration;

public class PrintheadStatus extends PrinterState
{
	public PrintheadStatus()
	{
		m_QueryDescription = "Printhead Status";
		m_Query = "{PH?}";
		m_QueryResponseHeader = "{PH!";

		// Keys are the short names used in the reply; the second argument is a readable label.
		addName("DD", "DPI");
		addName("M", "Printhead Model");
		addName("PINS", "Printhead Pins");
		addName("PT", "Print Time");
		addName("T", "Printhead Temperature");
		addName("TD", "Printhead Width");
		addName("W", "Page Width");
	}

	public boolean getDPI_IsPresent()
	{
		return this.containsData("DD") && this.isInteger("DD");
	}

	/**
	 * The _IsPresent check is separate, so callers test it before calling this parser.
	 */
	public long getDPI()
	{
		return this.parse_long("DD");
	}

	public boolean getPrintheadModel_IsPresent()
	{
		return this.containsData("M") && this.isString("M");
	}

	public String getPrintheadModel()
	{
		return this.parse_string("M");
	}

	public boolean getPrintheadPins_IsPresent()
	{
		return this.containsData("PINS") && this.isInteger("PINS");
	}

	public long getPrintheadPins()
	{
		return this.parse_long("PINS");
	}

	public boolean getPrintTime_IsPresent()
	{
		return this.containsData("PT") && this.isInteger("PT");
	}

	public long getPrintTime()
	{
		return this.parse_long("PT");
	}

	public boolean getPrintheadTemperature_IsPresent()
	{
		// Temperature is the only value here that is tested and parsed as a double; the rest are
		// integers, except the model.
		return this.containsData("T") && this.isDouble("T");
	}

	public double getPrintheadTemperature()
	{
		return this.parse_double("T");
	}

	public boolean getPrintheadWidth_IsPresent()
	{
		return this.containsData("TD") && this.isInteger("TD");
	}

	public long getPrintheadWidth()
	{
		return this.parse_long("TD");
	}

	public boolean getPageWidth_IsPresent()
	{
		return this.containsData("W") && this.isInteger("W");
	}

	public long getPageWidth()
	{
		return this.parse_long("W");
	}
}
