/*
 * Holds the printer's reply to the configuration version query, exposing the upgrade type and
 * upgrade version as optional text fields, each with a presence check to call before its getter.
 */
package welvatro.printer.configuration;

public class ConfigurationVersion extends PrinterState {
 public ConfigurationVersion() {
  super();

  m_QueryDescription = "Configuration Version";
  m_Query = "{CV?}";
  m_QueryResponseHeader = "{CV!";

  // Optional Query Field Definitions.
  addName("T","Upgrade Type");
  addName("V","Upgrade Version");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getUpgradeType_IsPresent() {
  return containsData("T") && isString("T");
 }
 public String getUpgradeType() {
  return parse_string("T");
 }
 public boolean getUpgradeVersion_IsPresent() {
  return containsData("V") && isString("V");
 }
 public String getUpgradeVersion() {
  return parse_string("V");
 }

} // ConfigurationVersion
