/*
 * Holds the reply to the font list query under the empty key and turns it into FontData records on
 * demand.
 */
package welvatro.printer.configuration;

import java.util.List;

public class FontList extends PrinterState {
 public FontList() {
  super();

  m_QueryDescription = "Font List";
  m_Query = "{FN?}";
  m_QueryResponseHeader = "{FN!";

  // Optional Query Field Definitions.
  addName("", "Fonts");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getFonts_IsPresent() {
  return containsData("") && isString("");
 }
 public List<FontData> getFonts() {
  // With no data, parse receives an empty string and returns one empty record, not an empty list.
  return FontData.parse(containsData("") ? queryResult("") : "");
 }

} // FontList
