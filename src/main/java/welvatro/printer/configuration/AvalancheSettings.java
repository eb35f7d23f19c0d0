/*
 * Holds the printer's reply to the Avalanche settings query. The constructor sets the query text,
 * its description and the reply header, then registers each optional field key with a readable
 * label. Each field pairs an _IsPresent check, which needs stored data of the expected kind (text
 * or integer), with a getter that converts the value. The getters do not test presence themselves,
 * so callers check the matching _IsPresent first. The connection type is mapped to an enum instead
 * of being returned as raw text.
 */
package welvatro.printer.configuration;

public class AvalancheSettings extends PrinterState {
 public AvalancheSettings() {
  super();

  m_QueryDescription = "Avalanche Settings";
  m_Query = "{AE?}";
  // The reply header repeats the query's code with ! in place of ? and leaves out the closing
  // brace, a pattern each query class in this package follows.
  m_QueryResponseHeader = "{AE!";

  // Optional Query Field Definitions.
  addName("AIP","Agent IP");
  addName("ALL","Selftest Data");
  addName("ANA","Agent Name");
  addName("APT","Agent Port");
  addName("CON","Connection Type");
  addName("MLN","Printer Model Name");
  addName("PRE","Prelicensed");
  addName("PRN","Printer Name");
  addName("PRS","Printer Result Flag");
  addName("RUN","Avalanche Enabled");
  addName("TTO","TCP Connect Timeout");
  addName("UIN","Update Interval");
  addName("UPD","Update Flags");
  addName("UTO","UDP Timeout");
  addName("WRD","Wired");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getAgentIP_IsPresent() {
  return containsData("AIP") && isString("AIP");
 }
 public String getAgentIP() {
  return parse_string("AIP");
 }
 public boolean getShowAllData_IsPresent() {
  return containsData("ALL") && isString("ALL");
 }
 public boolean getShowAllData() {
  // Boolean fields pass their own pair of spellings: lower-case y/n here and for PRS, and 1/0 for
  // PRE, RUN and WRD.
  return parse_boolean("ALL", "y", "n");
 }
 public boolean getAgentName_IsPresent() {
  return containsData("ANA") && isString("ANA");
 }
 public String getAgentName() {
  return parse_string("ANA");
 }
 public boolean getAgentPort_IsPresent() {
  // Port, timeouts, update interval and update flags count as present only when isInteger accepts
  // the stored text, and they are read as long.
  return containsData("APT") && isInteger("APT");
 }
 public long getAgentPort() {
  return parse_long("APT");
 }
 public boolean getConnectionType_IsPresent() {
  return containsData("CON") && isString("CON");
 }
 /**
  * Value of the CON field: Unset when the reply has no CON data, Unknown when the stored text
  * matches neither recognised code.
  */
 public static enum Connection {
  Unset (-2),
  Unknown (-1),
  Serial (72), // 'r'
  TCP_UDP (70); // 'p'

  private int m_Value;

  Connection(int value) {
   m_Value = value;
  }

  public int value() {
   return m_Value;
  }
 }
 public Connection getConnectionType() {
  // This default is returned only when CON has no data; every branch inside the check returns
  // directly.
  Connection connectionType = Connection.Unset;
  if (containsData("CON")) {
   // The comparison is exact and case-sensitive, so "R" or any other text falls through to
   // Unknown.
   if (queryResult("CON").equals("r")) return Connection.Serial;
   if (queryResult("CON").equals("p")) return Connection.TCP_UDP;
   return Connection.Unknown;
  }
  return connectionType;
 }
 public boolean getPrinterModelName_IsPresent() {
  return containsData("MLN") && isString("MLN");
 }
 public String getPrinterModelName() {
  return parse_string("MLN");
 }
 public boolean getIsPrelicensed_IsPresent() {
  return containsData("PRE") && isString("PRE");
 }
 public boolean getIsPrelicensed() {
  return parse_boolean("PRE", "1", "0");
 }
 public boolean getPrinterName_IsPresent() {
  return containsData("PRN") && isString("PRN");
 }
 public String getPrinterName() {
  return parse_string("PRN");
 }
 public boolean getPrinterResultFlag_IsPresent() {
  return containsData("PRS") && isString("PRS");
 }
 public boolean getPrinterResultFlag() {
  return parse_boolean("PRS", "y", "n");
 }
 public boolean getIsAvalancheEnabled_IsPresent() {
  return containsData("RUN") && isString("RUN");
 }
 public boolean getIsAvalancheEnabled() {
  return parse_boolean("RUN", "1", "0");
 }
 public boolean getTCP_ConnectTimeout_IsPresent() {
  return containsData("TTO") && isInteger("TTO");
 }
 public long getTCP_ConnectTimeout() {
  return parse_long("TTO");
 }
 public boolean getUpdateInterval_IsPresent() {
  return containsData("UIN") && isInteger("UIN");
 }
 public long getUpdateInterval() {
  return parse_long("UIN");
 }
 public boolean getUpdateFlags_IsPresent() {
  return containsData("UPD") && isInteger("UPD");
 }
 public long getUpdateFlags() {
  return parse_long("UPD");
 }
 public boolean getUDP_Timeout_IsPresent() {
  return containsData("UTO") && isInteger("UTO");
 }
 public long getUDP_Timeout() {
  return parse_long("UTO");
 }
 public boolean getIsWired_IsPresent() {
  return containsData("WRD") && isString("WRD");
 }
 public boolean getIsWired() {
  return parse_boolean("WRD", "1", "0");
 }

} // AvalancheSettings
