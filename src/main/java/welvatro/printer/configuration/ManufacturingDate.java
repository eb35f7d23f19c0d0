/*
 * Reads the manufacturing date from "{MD?}" as one unnamed text value and returns it unparsed.
 */
package welvatro.printer.configuration;

public class ManufacturingDate extends PrinterState {
	public ManufacturingDate() {
		super();
		
		m_QueryDescription = "Manufacturing Date";
		m_Query = "{MD?}";
		m_QueryResponseHeader = "{MD!";
		
		addName("", "MD");
	}
	
	public boolean getMD_IsPresent() {
		return containsData("") && isString("");
	}
	public String getMD() {
		return parse_string(""); 
	}

}
