/*
 * Queries the printer's short-form file listing with "{LS?}". The single unnamed value is turned
 * into AvalancheFileData entries, and an empty string is parsed when nothing was received.
 */
package welvatro.printer.configuration;

import java.util.List;

public class ListFilesShort extends PrinterState {
	public ListFilesShort() {
		super();
		
		m_QueryDescription = "List Files Short";
		m_Query = "{LS?}";
		m_QueryResponseHeader = "{LS!";
		
		addName("", "Files");
	}

	public boolean getFiles_IsPresent() {
		return containsData("") && isString("");
	}
	public List<AvalancheFileData> getFiles() {
		return AvalancheFileData.parse(containsData("") ? queryResult("") : "");
	}

}
