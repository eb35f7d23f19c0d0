/*
 * Describes one file entry from a printer listing, with optional flags, name and size fields. Each
 * field has an _IsPresent check and a getter, and the static parse turns a semicolon-separated
 * listing into one record per entry.
 */
package welvatro.printer.configuration;

import java.util.ArrayList;
import java.util.List;

public class AvalancheFileData extends PrinterData {
 public AvalancheFileData() {
  super();

  m_QueryDescription = "{NAME}";
  m_Query = "{QUERY}";
  m_QueryResponseHeader = "{RESPONSEHEADER}";

  // Optional Query Field Definitions.
  addName("F","Flags");
  addName("N","Name");
  addName("S","Size");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getFlags_IsPresent() {
  return containsData("F") && isString("F");
 }
 public String getFlags() {
  return parse_string("F");
 }
 public boolean getName_IsPresent() {
  return containsData("N") && isString("N");
 }
 public String getName() {
  return parse_string("N");
 }
 public boolean getSize_IsPresent() {
  return containsData("S") && isInteger("S");
 }
 public long getSize() {
  return parse_long("S");
 }

 /**
  * Splits on semicolons and trims each piece before update. Java's split drops trailing empty
  * pieces, so "a ; b;" gives two records, while an empty input still gives one record updated with
  * an empty string.
  */
 public static List<AvalancheFileData> parse(String data) {
  List<AvalancheFileData> list = new ArrayList<AvalancheFileData>();
  for (String s: data.split(";")) {
   AvalancheFileData f = new AvalancheFileData();
   f.update(s.trim());
   list.add(f);
  }
  return list;
 } // parse

} // AvalancheFileData
