/*
 * Holds the reply to the format list query under the empty key and converts it into FormatData
 * records when asked.
 */
package welvatro.printer.configuration;

import java.util.List;

public class FormatList extends PrinterState {
 public FormatList() {
  super();

  m_QueryDescription = "Format List";
  m_Query = "{FM?}";
  m_QueryResponseHeader = "{FM!";

  // Optional Query Field Definitions.
  addName("", "Formats");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getFormats_IsPresent() {
  return containsData("") && isString("");
 }
 public List<FormatData> getFormats() {
  // Without data this passes an empty string, so the result is one empty record rather than an
  // empty list.
  return FormatData.parse(containsData("") ? queryResult("") : "");
 }

} // FormatList
