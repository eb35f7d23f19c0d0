/*
 * Reads the printer's live status from the reply to the {ST?} query, which begins with {ST!.
 * Single-letter codes for battery, error and printer state are mapped to nested enums. Paper jam,
 * head lever and paper presence are read as booleans, each with its own pair of letters, and
 * remaining RAM is read as a number. As in the other printer state classes, each value getter is
 * paired with an _IsPresent check.
 */
package welvatro.printer.configuration;

// General Status Printer State
public class GeneralStatus extends PrinterState
 {              
        /**
         * Registers the seven status keys with their labels. The getters below read the same keys.
         */
        public GeneralStatus()
        {
            m_QueryDescription = "General Status";
            m_Query = "{ST?}";
            m_QueryResponseHeader = "{ST!";
            
            addName("B", "Battery Temp and Voltage Status");
            addName("E", "Error Status");
            addName("J", "Paper Jam");
            addName("L", "Head Lever Down");
            addName("P", "Paper Present");
            addName("R", "Remaining RAM");
            addName("S", "Printer Status");
        }
        
        // B-Battery Temperature and Voltage Status  
        public boolean getBatteryTempandVoltageStatus_IsPresent() { return containsData("B") && isString("B"); }
        /**
         * Maps O, T and V to BatteryStatusValue. This getter checks only containsData, so any
         * other text gives Unknown rather than Unset.
         */
        public BatteryStatusValue getBatteryTempandVoltageStatus()
        {
            BatteryStatusValue result = BatteryStatusValue.Unset; 
            
            if (containsData("B"))
            {
                result = queryResult("B").equals("O") ? BatteryStatusValue.AllOK :
                         queryResult("B").equals("T") ? BatteryStatusValue.TemperatureError :
                         queryResult("B").equals("V") ? BatteryStatusValue.VoltageError :
                         BatteryStatusValue.Unknown;
            }                            
                          
            return result;
        }
        
        // E-Error  
        public boolean getErrorStatus_IsPresent() { return containsData("E") && isString("E"); }
        public ErrorStatusValue getErrorStatus()
        {
            ErrorStatusValue result = ErrorStatusValue.Unset; 
            
            if (containsData("E"))
            {
                // Letter case matters in this mapping. Upper-case "N" means no error, while
                // lower-case "n" means a name error, and equals keeps the two apart.
                result = queryResult("E").equals("N") ? ErrorStatusValue.None :
                         queryResult("E").equals("c") ? ErrorStatusValue.Command :
                         queryResult("E").equals("d") ? ErrorStatusValue.Data :
                         queryResult("E").equals("g") ? ErrorStatusValue.GlobalParameter :
                         queryResult("E").equals("n") ? ErrorStatusValue.Name :
                         queryResult("E").equals("p") ? ErrorStatusValue.Protocol :
                         queryResult("E").equals("s") ? ErrorStatusValue.Syntax :
                         queryResult("E").equals("x") ? ErrorStatusValue.PCX_File :
                         ErrorStatusValue.Unknown;
            }                            
                          
            return result;
        }

        // J-Paper Jam  
        public boolean getPaperJam_IsPresent() { return containsData("J") && isString("J"); }
        /**
         * The two tokens passed to parse_boolean are "J" and "N". In the getters that follow, the
         * head lever uses "D" and "U" and paper presence uses "P" and "N", in place of the usual
         * "Y" and "N".
         */
        public boolean getPaperJam() { return parse_boolean("J", "J", "N"); }
                        
        // L-Head Lever Down  
        public boolean getHeadLeverDown_IsPresent() { return containsData("L") && isString("L"); }
        public boolean getHeadLeverDown() { return parse_boolean("L", "D", "U"); }
        
        // P-Paper Present  
        public boolean getPaperPresent_IsPresent() { return containsData("P") && isString("P"); }
        public boolean getPaperPresent() { return parse_boolean("P", "P", "N"); }
        
        // R-Remaining RAM
        public boolean getRemainingRAM_IsPresent() { return containsData("R") && isInteger("R"); }
        /**
         * Remaining RAM is present only when isInteger accepts the value, and it is returned
         * through parse_long.
         */
        public long getRemainingRAM() { return parse_long("R"); }
        
        // S-Printer Status
        public boolean getPrinterStatus_IsPresent() { return containsData("S") && isString("S"); }
        public PrinterStatusValue getPrinterStatus()
        {
            PrinterStatusValue result = PrinterStatusValue.Unset; 
            
            if (containsData("S"))
            {
                // The printer state letters C, I, K, P and T map to PrinterStatusValue. Any other
                // letter gives Unknown.
                result = queryResult("S").equals("C") ? PrinterStatusValue.Complete :
                         queryResult("S").equals("I") ? PrinterStatusValue.Idle :
                         queryResult("S").equals("K") ? PrinterStatusValue.Killed :
                         queryResult("S").equals("P") ? PrinterStatusValue.Printing :
                         queryResult("S").equals("T") ? PrinterStatusValue.TimeOut :
                         PrinterStatusValue.Unknown;
            }                            
                          
            return result;
        }

        // B: Battery Status Value
        public enum BatteryStatusValue
        {
            Unset(-2),
            Unknown(-1),
            /**
             * Each value is the character code of its reply letter: 'O' is 79, 'T' is 84 and 'V'
             * is 86.
             */
            AllOK(79),
            TemperatureError(84),
            VoltageError(86);

            private int m_Value;

            BatteryStatusValue(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }
        
        // E: Error Status Value
        public enum ErrorStatusValue
        {
            Unset(-2),
            Unknown(-1),
            /**
             * These values also follow the character codes of the reply letters: 'N' is 78, 'c' is
             * 99 and 'x' is 120. Because of this, None and Name differ only through the case of
             * their letter.
             */
            None(78),  
            Command(99),
            Data(100),
            GlobalParameter(103),
            Name(110),
            Protocol(112),
            Syntax(115),
            PCX_File(120);
            
            private int m_Value;

            ErrorStatusValue(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }
        
        // S: Printer Status Value
        public enum PrinterStatusValue
        {
            Unset(-2),
            Unknown(-1),
            /**
             * The values are the character codes of C, I, K, P and T, so Printing is 80 because
             * 'P' is 80.
             */
            Complete(67), 
            Idle(73),
            Killed(75),
            Printing(80),
            TimeOut(84);

            private int m_Value;

            PrinterStatusValue(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }                                
}
