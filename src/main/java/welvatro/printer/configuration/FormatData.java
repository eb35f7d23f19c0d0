/*
 * Describes one stored format entry from the format list reply, with optional text fields for
 * memory location, short and long names, and user date, description and version.
 * FormatList.getFormats builds these records through the static parse. The query fields set here
 * hold placeholder strings.
 */
package welvatro.printer.configuration;

import java.util.ArrayList;
import java.util.List;

public class FormatData extends PrinterData {
 public FormatData() {
  super();

  m_QueryDescription = "{NAME}";
  m_Query = "{QUERY}";
  m_QueryResponseHeader = "{RESPONSEHEADER}";

  // Optional Query Field Definitions.
  addName("L","Memory Location");
  addName("N1","One Character Name");
  addName("N5","Five Character Name");
  addName("UD","User Date");
  addName("US","User Description");
  addName("UV","User Version");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getMemoryLocation_IsPresent() {
  return containsData("L") && isString("L");
 }
 public String getMemoryLocation() {
  return parse_string("L");
 }
 public boolean getOneCharacterName_IsPresent() {
  return containsData("N1") && isString("N1");
 }
 public String getOneCharacterName() {
  return parse_string("N1");
 }
 public boolean getFiveCharacterName_IsPresent() {
  return containsData("N5") && isString("N5");
 }
 public String getFiveCharacterName() {
  return parse_string("N5");
 }
 public boolean getUserDate_IsPresent() {
  return containsData("UD") && isString("UD");
 }
 public String getUserDate() {
  return parse_string("UD");
 }
 public boolean getUserDescription_IsPresent() {
  return containsData("US") && isString("US");
 }
 public String getUserDescription() {
  return parse_string("US");
 }
 public boolean getUserVersion_IsPresent() {
  return containsData("UV") && isString("UV");
 }
 public String getUserVersion() {
  return parse_string("UV");
 }

 /**
  * Splits on semicolons, trims each piece and passes it to update, keeping the order of the input.
  * Trailing empty pieces are dropped, so "x;y;" yields two records, while an empty input yields
  * one record updated with an empty string.
  */
 public static List<FormatData> parse(String data) {
  List<FormatData> list = new ArrayList<FormatData>();
  for (String s: data.split(";")) {
   FormatData f = new FormatData();
   f.update(s.trim());
   list.add(f);
  }
  return list;
 } // parse

} // FormatData
