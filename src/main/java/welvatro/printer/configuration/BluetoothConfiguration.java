/*
 * Holds the printer's reply to the Bluetooth configuration query, registering optional keys for
 * security flags, address, names, timeouts, profile and power. Yes/no fields use Y/N spellings
 * except power, which uses ON/OFF. The inactivity timeout and watchdog period are integers, and
 * the remaining fields come back as text. Each getter reads its key directly, so callers check the
 * matching _IsPresent method before using the value.
 */
package welvatro.printer.configuration;

public class BluetoothConfiguration extends PrinterState {
 public BluetoothConfiguration() {
  super();

  m_QueryDescription = "Bluetooth Configuration";
  m_Query = "{BL?}";
  m_QueryResponseHeader = "{BL!";

  // Optional Query Field Definitions.
  addName("A","Authentication");
  addName("AD","Bluetooth Address");
  addName("B","Bondable");
  addName("C","Connectable");
  addName("CL","DeviceClass");
  addName("D","Discoverable");
  addName("E","Encryption");
  addName("F","Friendly Name");
  addName("I","Inactivity Timeout");
  addName("P","Passkey");
  addName("PR","Profile");
  addName("PWR","Power");
  addName("SN","Service Name");
  addName("W","Watchdog Period");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getAuthentication_IsPresent() {
  return containsData("A") && isString("A");
 }
 public boolean getAuthentication() {
  return parse_boolean("A", "Y", "N");
 }
 public boolean getBluetoothAddress_IsPresent() {
  return containsData("AD") && isString("AD");
 }
 public String getBluetoothAddress() {
  return parse_string("AD");
 }
 public boolean getBondable_IsPresent() {
  return containsData("B") && isString("B");
 }
 public boolean getBondable() {
  return parse_boolean("B", "Y", "N");
 }
 public boolean getConnectable_IsPresent() {
  return containsData("C") && isString("C");
 }
 public boolean getConnectable() {
  return parse_boolean("C", "Y", "N");
 }
 public boolean getDeviceClass_IsPresent() {
  return containsData("CL") && isString("CL");
 }
 public String getDeviceClass() {
  return parse_string("CL");
 }
 public boolean getDiscoverable_IsPresent() {
  return containsData("D") && isString("D");
 }
 public boolean getDiscoverable() {
  return parse_boolean("D", "Y", "N");
 }
 public boolean getEncryption_IsPresent() {
  return containsData("E") && isString("E");
 }
 public boolean getEncryption() {
  return parse_boolean("E", "Y", "N");
 }
 public boolean getFriendlyName_IsPresent() {
  return containsData("F") && isString("F");
 }
 public String getFriendlyName() {
  return parse_string("F");
 }
 /**
  * Timeout and watchdog period count as present only when isInteger accepts the text, and they are
  * returned as long.
  */
 public boolean getInactivityTimeout_IsPresent() {
  return containsData("I") && isInteger("I");
 }
 public long getInactivityTimeout() {
  return parse_long("I");
 }
 public boolean getPasskey_IsPresent() {
  return containsData("P") && isString("P");
 }
 /**
  * The P field is read as a Y/N flag, not as passkey text.
  */
 public boolean getPasskey() {
  return parse_boolean("P", "Y", "N");
 }
 public boolean getProfile_IsPresent() {
  return containsData("PR") && isString("PR");
 }
 public String getProfile() {
  return parse_string("PR");
 }
 public boolean getPower_IsPresent() {
  return containsData("PWR") && isString("PWR");
 }
 /**
  * Power uses ON/OFF spellings, unlike the Y/N flags in this class.
  */
 public boolean getPower() {
  return parse_boolean("PWR", "ON", "OFF");
 }
 public boolean getServiceName_IsPresent() {
  return containsData("SN") && isString("SN");
 }
 public String getServiceName() {
  return parse_string("SN");
 }
 public boolean getWatchdogPeriod_IsPresent() {
  return containsData("W") && isInteger("W");
 }
 public long getWatchdogPeriod() {
  return parse_long("W");
 }

} // BluetoothConfiguration
