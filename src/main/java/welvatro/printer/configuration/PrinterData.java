/*
 * Serves as the base for one printer status query. It holds the command to send, the known
 * parameter keys with their readable descriptions, and the name/value pairs parsed from the latest
 * reply. A subclass registers its keys with addName in its constructor. update then parses a
 * response with querySettings and copies the pairs into the current map, which is what every
 * reader, converter and listing consults. Keys that were never registered are still kept, so they
 * appear as unknown entries in listings.
 */
package welvatro.printer.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrinterData {
	public PrinterData() {
		m_Names = new HashMap<String, String>();
		m_NamesOrder = new ArrayList<String>();
		m_NameValuePairs_Queried = new HashMap<String, NameValue>();
		m_NameValuePairs_Current = new HashMap<String, NameValue>();
	}
	
	/**
	 * Maps each key to its long description, and membership here decides whether a parsed pair is
	 * listed as known or unknown.
	 */
	public HashMap<String, String> m_Names;
	/**
	 * Keeps keys in registration order, because HashMap iteration order is unspecified.
	 */
	private List<String> m_NamesOrder;
	public String m_QueryDescription;
	public String m_Query; // Query command
	public String m_QueryResponseHeader; // The correct start of a query response, without the leading ESC character
	/**
	 * Holds the last parse result. update copies its entries into the current map, so both maps
	 * share the same NameValue objects.
	 */
	private HashMap<String, NameValue> m_NameValuePairs_Queried;
	private HashMap<String, NameValue> m_NameValuePairs_Current;

	/**
	 * False until an update has parsed at least one pair, and false again after a reply that
	 * yields none.
	 */
	public boolean getValid() {
		return m_NameValuePairs_Queried.size() > 0;
	}
	
	public String getQuery() {
		return "\u001b" + m_Query;
	}
	
	public String getQueryDescription() {
		return m_QueryDescription; 
	}
	
	public void update(String queryResponse) {
		// Parsing finishes before any state changes, so a duplicate-key IllegalStateException
		// leaves both maps as they were.
		m_NameValuePairs_Queried = querySettings(queryResponse);
		
		m_NameValuePairs_Current.clear();
		for (String name : m_NameValuePairs_Queried.keySet()) {
			m_NameValuePairs_Current.put(name, m_NameValuePairs_Queried.get(name));
		}
	}
	
	public String queryResult(String name) {
		return m_NameValuePairs_Current.containsKey(name) ? m_NameValuePairs_Current.get(name).getValue() : null;
	}
	
	/**
	 * Builds lines of "description<TAB>value" for registered keys in registration order. It then
	 * adds "Unknown1<TAB>value" for each unregistered key, in HashMap order.
	 */
	public List<String> queryResults() {
		List<String> lResults = new ArrayList<String>();
		
		for (String sKey : m_NamesOrder) {
			if (! m_NameValuePairs_Current.containsKey(sKey)) continue;
			
			lResults.add(m_Names.get(sKey) +	"\t" +	m_NameValuePairs_Current.get(sKey).getValue());
		}
		
		for (NameValue pair : m_NameValuePairs_Current.values()) {
			if (m_Names.containsKey(pair.getName())) continue;
			
			lResults.add("Unknown1\t" +	pair.getValue());
		}
		
		return lResults;
	}
	
	public String toString() {
		return toString("L"); // Return detailed string using Long response choice
	}
	
	public String toString(String sKind) {
		String sResult = "";
		String sUnknownResult = "";
		if ("L".compareTo(sKind) == 0) {
			sResult = m_QueryDescription + "\n";
			// The long form prints a description heading, then "Description(key):value" for each
			// registered key. Unknown keys are collected separately so they always come last.
			for (String sKey : m_NamesOrder) {
				if (! m_NameValuePairs_Current.containsKey(sKey)) continue;
	
				sResult += m_Names.get(sKey) + "(" + m_NameValuePairs_Current.get(sKey).getName() + ")" + ":" + m_NameValuePairs_Current.get(sKey).getValue() + "\n";
			}
			
			for (NameValue pair : m_NameValuePairs_Current.values()) {
				if (m_Names.containsKey(pair.getName())) continue;
				
				sUnknownResult += "\t*** Unknown Parameter(" + pair.getName() + "): " +	pair.getValue() + "\n";
			}
	
		} else if ("S".compareTo(sKind) == 0) {
			// The short form has no heading and prints "key: value", except for the unnamed key,
			// which prints only its value.
			for (String sKey : m_NamesOrder) {
				if (! m_NameValuePairs_Current.containsKey(sKey)) continue;
	
				if (sKey == "") {
					sResult += m_NameValuePairs_Current.get(sKey).getValue() + "\n";
				} else {
					sResult += m_NameValuePairs_Current.get(sKey).getName() + ": " + m_NameValuePairs_Current.get(sKey).getValue() + "\n";
				}
			}
			
			for (NameValue pair : m_NameValuePairs_Current.values()) {
				if (m_Names.containsKey(pair.getName())) continue;
				
				sUnknownResult += pair.getName() + ": " +	pair.getValue() + "\n";
			}
		} else {
	        throw new IllegalArgumentException("toString parameter must be 'L' or 'S'");
		}

		return sResult + sUnknownResult;
	}
	
	public HashMap<String, NameValue> querySettings(String queryResponse) throws IllegalStateException {
		HashMap<String, NameValue> result = new HashMap<String, NameValue>();
		
		// Use regular expression to pull out sets of name-value pairs (NAME:<value>;)
		final Pattern pattern = Pattern.compile("([^:]+):([^;]*);*");
		final Matcher matcher = pattern.matcher(queryResponse);
		while (matcher.find()) {
			String sName = matcher.group(1);
			String sValue = matcher.group(2);
	
			// A name seen twice aborts the whole parse, and the message names the query and quotes
			// the full response.
			if (result.containsKey(sName)) {
		        throw new IllegalStateException("Duplicate parameter '" + sName + "' found in query '" + m_Query + "': " + queryResponse);
			}
			
			// Both branches keep the pair, so unregistered names survive and are later shown as
			// unknown entries.
			if (m_Names.containsKey(sName)) {
				// Capture a known name-value pair from queried result
				result.put(sName, new NameValue(sName, sValue));
			} else {
				// Capture an unknown name-value pair from queried result
				result.put(sName, new NameValue(sName, sValue));
			}
		}
		
		return result;
	}

	public boolean containsData(String sParameterName) {
		return m_NameValuePairs_Current.containsKey(sParameterName);
	}
	
	// True when the value starts with digits or '-' that parse as an integer
	public boolean isInteger(String sParameterName) {
		// Requires the key to be present, which is why callers test containsData first. For
		// example, " 42px" trims to "42px" and passes, while "-", "1-2" and values beyond int
		// range fail.
		String sValue = m_NameValuePairs_Current.get(sParameterName).getValue().trim();
		
		int length = 0;
		while (length < sValue.length() && ((sValue.charAt(length) >= '0' && sValue.charAt(length) <= '9') || sValue.charAt(length) == '-')) length++;
		if (length == 0) return false;
		
		try {
			Integer.parseInt(sValue.substring(0, length));
		} catch (Exception e) {
			return false;
		}

		return sValue.length() > 0;
	}

	// True when the value starts with digits, '-' or '.' that parse as a double
	public boolean isDouble(String sParameterName) {
		// Has the same presence requirement as isInteger; "1.5mm" passes, while "." or "1.2.3"
		// fail parseDouble.
		String sValue = m_NameValuePairs_Current.get(sParameterName).getValue().trim();
		
		int length = 0;
		while (length < sValue.length() &&
				((sValue.charAt(length) >= '0' && sValue.charAt(length) <= '9') || sValue.charAt(length) == '-' || sValue.charAt(length) == '.')) length++;
		if (length == 0) return false;
		
		try {
			Double.parseDouble(sValue.substring(0, length));
		} catch (Exception e) {
			return false;
		}

		return sValue.length() > 0;
	}

	public boolean isString(String sParameterName) {
		// The key must be present here too. A present but empty value, as from "D:;", does not
		// count as a string.
		String sValue = m_NameValuePairs_Current.get(sParameterName).getValue();
		return (sValue != null && sValue.length() > 0); 
	}
	
	/**
	 * Matching is exact and case-sensitive. An absent key yields false without any check, so
	 * presence must be tested separately to tell it from the false string.
	 */
	public boolean parse_boolean(String sParameterName, String sTrueString, String sFalseString) throws IllegalArgumentException {
		boolean boolResult = false;
		
		if (m_NameValuePairs_Current.containsKey(sParameterName)) {
			String sValue = m_NameValuePairs_Current.get(sParameterName).getValue();
			
			if (sValue.equals(sTrueString)) {
				boolResult = true;
			} else if (sValue.equals(sFalseString)) {
				// already false
			} else {
				throw new IllegalArgumentException("Boolean value should have been \"" + sTrueString + "\" or \"" + sFalseString + "\" but instead was \"" + sValue + "\".");
			}
		}
		
		return boolResult;
	}
	
	public long parse_long(String sParameterName) {
		if (m_NameValuePairs_Current.containsKey(sParameterName)) {
			String sValue = m_NameValuePairs_Current.get(sParameterName).getValue();

			// Takes the leading run of digits and '-', so "250dots" gives 250. Unlike isInteger,
			// the value is not trimmed, so " 250" gives 0. Absent, unparsable and out-of-long-range
			// values also give 0.
			int length = 0;
			while (length < sValue.length() && ((sValue.charAt(length) >= '0' && sValue.charAt(length) <= '9') || sValue.charAt(length) == '-')) length++;
			sValue = sValue.substring(0, length);
			
			try {
				return Long.parseLong(sValue);
			} catch (Exception e) {}
		}
		
		return 0;
	}
	
	public double parse_double(String sParameterName) {
		if (m_NameValuePairs_Current.containsKey(sParameterName)) {
			// Uses the same prefix rule as parse_long with '.' also allowed, so "1.5mm" gives 1.5.
			// The value is not trimmed, and absent or unparsable values give 0.0.
			String sValue = m_NameValuePairs_Current.get(sParameterName).getValue();

			int length = 0;
			while (length < sValue.length() &&
					((sValue.charAt(length) >= '0' && sValue.charAt(length) <= '9') || sValue.charAt(length) == '-' || sValue.charAt(length) == '.')) length++;
			sValue = sValue.substring(0, length);
			
			try {
				return Double.parseDouble(sValue);
			} catch (Exception e) {}
		}
		
		return 0;
	}
	
	/**
	 * Returns the raw, untrimmed value. null means absent, while "" means present but empty.
	 */
	public String parse_string(String sParameterName) {
		if (m_NameValuePairs_Current.containsKey(sParameterName)) {
			return m_NameValuePairs_Current.get(sParameterName).getValue();
		}
		
		return null;
	}

	/**
	 * Registration order is listing order. Registering an existing name replaces its description
	 * but appends the name to the order again, so it is then listed twice.
	 */
	public void addName(String sName, String sLongDescription) {
		m_Names.put(sName, sLongDescription);
		m_NamesOrder.add(sName);
	}

	
	/**
	 * An inner (non-static) class, so each instance is tied to an enclosing PrinterData; both
	 * fields are public and can be reassigned.
	 */
	public class NameValue {
		public String m_Name;
		public String m_Value;
		
		public String getName() {
			return m_Name;
		}
		public String getValue() {
			return m_Value;
		}
		
		public NameValue(String sName, String sValue) {
			m_Name = sName;
			m_Value = sValue;
		}
	}
	
}
