/*
 * Holds the printer's reply to the battery condition query, registering optional keys for charger
 * state, power source, temperature and several voltages. Temperature and voltages are checked with
 * isDouble and read as doubles, and the charger flag uses Y/N spellings. The power source code is
 * mapped onto an enum. As with the other classes here, getters do not test presence, so the
 * _IsPresent check comes first.
 */
package welvatro.printer.configuration;

public class BatteryCondition extends PrinterState {
 public BatteryCondition() {
  super();

  m_QueryDescription = "Battery Condition";
  m_Query = "{BT?}";
  m_QueryResponseHeader = "{BT!";

  // Optional Query Field Definitions.
  addName("CH","Charger Connected");
  addName("PS","Power Source");
  addName("T","Battery Temperature");
  // V is the single-battery reading, and V1, V2 and VE are separate keys with their own presence
  // checks, so a reply may carry any mix of them.
  addName("V","Voltage Battery Single");
  addName("V1","Voltage Battery 1");
  addName("V2","Voltage Battery 2");
  addName("VE","Voltage Battery Eliminator");

 } // constructor

 // Optional Query Field Accessors.
 public boolean getChargerConnected_IsPresent() {
  return containsData("CH") && isString("CH");
 }
 public boolean getChargerConnected() {
  return parse_boolean("CH", "Y", "N");
 }
 public boolean getPowerSource_IsPresent() {
  return containsData("PS") && isString("PS");
 }
 /**
  * Result of getPowerSource: Unset when the reply has no PS data, and Unknown when the data is
  * anything other than A, B or C.
  */
 public static enum PowerSourceValue {
  Unset (-2),
  Unknown (-1),
  DCOverBattery (65), // 'A'
  BatteryOverDC (66), // 'B'
  BatteryEliminator (67); // 'C'

  private int m_Value;

  PowerSourceValue(int value) {
   m_Value = value;
  }

  public int value() {
   return m_Value;
  }
 }
 public PowerSourceValue getPowerSource() {
  PowerSourceValue powerSource = PowerSourceValue.Unset;
  if (containsData("PS")) {
   // Matching is exact and case-sensitive, so a lower-case "a" maps to Unknown.
   if (queryResult("PS").equals("A")) return PowerSourceValue.DCOverBattery;
   if (queryResult("PS").equals("B")) return PowerSourceValue.BatteryOverDC;
   if (queryResult("PS").equals("C")) return PowerSourceValue.BatteryEliminator;
   return PowerSourceValue.Unknown;
  }
  return powerSource;
 }
 public boolean getBatteryTemperature_IsPresent() {
  return containsData("T") && isDouble("T");
 }
 public double getBatteryTemperature() {
  return parse_double("T");
 }
 public boolean getVoltageBatterySingle_IsPresent() {
  return containsData("V") && isDouble("V");
 }
 public double getVoltageBatterySingle() {
  return parse_double("V");
 }
 public boolean getVoltageBattery1_IsPresent() {
  return containsData("V1") && isDouble("V1");
 }
 public double getVoltageBattery1() {
  return parse_double("V1");
 }
 public boolean getVoltageBattery2_IsPresent() {
  return containsData("V2") && isDouble("V2");
 }
 public double getVoltageBattery2() {
  return parse_double("V2");
 }
 public boolean getVoltageBatteryEliminator_IsPresent() {
  return containsData("VE") && isDouble("VE");
 }
 public double getVoltageBatteryEliminator() {
  return parse_double("VE");
 }

} // BatteryCondition
