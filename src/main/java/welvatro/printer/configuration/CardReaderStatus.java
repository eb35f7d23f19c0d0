/*
 * Holds the printer's reply to the card reader status query. It exposes two LED states as raw text
 * and two smart card flags read as booleans with 1/0 spellings.
 */
package welvatro.printer.configuration;

public class CardReaderStatus extends PrinterState {
 public CardReaderStatus() {
  super();

  m_QueryDescription = "Card Reader Status";
  m_Query = "{RS?}";
  m_QueryResponseHeader = "{RS!";

  // Optional Query Field Definitions.
  addName("G","Green LED Status");
  addName("P","Smart Card Power Enabled");
  addName("R","Red LED Status");
  addName("S","Smart Card Present");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getGreenLEDStatus_IsPresent() {
  return containsData("G") && isString("G");
 }
 /**
  * The LED status is passed back unconverted, so callers interpret the text themselves.
  */
 public String getGreenLEDStatus() {
  return parse_string("G");
 }
 public boolean getSmartCardPowerEnabled_IsPresent() {
  return containsData("P") && isString("P");
 }
 /**
  * This uses 1/0 rather than Y/N, the same spelling as the card presence flag below.
  */
 public boolean getSmartCardPowerEnabled() {
  return parse_boolean("P", "1", "0");
 }
 public boolean getRedLEDStatus_IsPresent() {
  return containsData("R") && isString("R");
 }
 public String getRedLEDStatus() {
  return parse_string("R");
 }
 public boolean getSmartCardPresent_IsPresent() {
  return containsData("S") && isString("S");
 }
 public boolean getSmartCardPresent() {
  return parse_boolean("S", "1", "0");
 }

} // CardReaderStatus
