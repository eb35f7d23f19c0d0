/*
 * Queries the printer's long-form file listing with "{LL?}". The single unnamed value is turned
 * into AvalancheFileData entries, and an empty string is parsed when nothing was received.
 */
package welvatro.printer.configuration;

import java.util.List;

public class ListFilesLong extends PrinterState {
	public ListFilesLong() {
		super();
		
		m_QueryDescription = "List Files Long";
		m_Query = "{LL?}";
		m_QueryResponseHeader = "{LL!";
		
		addName("", "Files");
				
	}

	public boolean getFiles_IsPresent() {
		return containsData("") && isString("");
	}
	public List<AvalancheFileData> getFiles() {
		return AvalancheFileData.parse(containsData("") ? queryResult("") : "");
	}

}
