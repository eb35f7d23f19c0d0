/*
 * Reads the printer's general configuration from the reply to the {CF?} query, which begins with
 * {CF!. The constructor sets the query text and reply header and registers a label for each field
 * key. Each field then gets a pair of getters: an _IsPresent check that combines containsData with
 * isString or isInteger, and a value getter. Plain fields go through the inherited parse_boolean,
 * parse_long or parse_string. Coded fields are mapped to a nested enum, whose Unset and Unknown
 * members keep "no data" apart from "data not recognised".
 */
package welvatro.printer.configuration;

// General Configuration Printer State
public class GeneralConfiguration extends PrinterState
 {               
        /**
         * Every key a getter reads is registered here with its label. Keys are matched as whole
         * strings, so "L" and "LT", and "P", "PF", "PO" and "PR", are separate fields even though
         * they share a first letter.
         */
        public GeneralConfiguration()
        {
            m_QueryDescription = "General Configuration";
            m_Query = "{CF?}";
            m_QueryResponseHeader = "{CF!";
            
            addName("A", "White Space Advance");
            addName("B", "Baud Rate");
            addName("D", "Darkness Adjustment");
            addName("F", "Form Feed");
            addName("G", "Charger Beep");
            addName("H", "RS232 Handshake");
            addName("I", "Lines Per Page");
            addName("J", "EZ Print Job Status Report");
            addName("L", "Default Protocol");
            addName("LT", "Self Test Print Language");
            addName("M", "Form Feed Centering"); 
            addName("N", "RS232 Data Bits");              
            addName("P", "RS232 Parity");
            addName("PF", "Formfeed Button Disabled"); 
            addName("PO", "Power Button Disabled");
            addName("PR", "RF Button Disabled");             
            addName("QC", "QStop Multiplier"); 
            addName("R", "RF Power Timeout");
            addName("S", "Sound Enabled");             
            addName("T", "System Timeout");
            addName("TP", "Special Test Print");
            addName("U", "Paper Out Beep");
            addName("UC", "USB Class");
            addName("USB", "Using USB");
        }
        
        // A-White Space Advance
        public boolean getWhiteSpaceAdvance_IsPresent() { return containsData("A") && isString("A"); }
        /**
         * The _IsPresent getter checks that the key has data and that the data is a string. The
         * value getter passes "Y" and "N" as the two tokens for parse_boolean to read. F, G, J, M,
         * PF, PO, PR and S use the same pair of tokens.
         */
        public boolean getWhiteSpaceAdvance() { return parse_boolean("A", "Y", "N"); }
        
        // B-Baud Rate
        public boolean getBaudRate_IsPresent() { return containsData("B") && isString("B"); }
        /**
         * Maps the three-character baud code to a BaudValue. This getter checks only containsData,
         * not isString, so it can still return a mapped value or Unknown in a case where
         * getBaudRate_IsPresent is false.
         */
        public BaudValue getBaudRate()
        {
            // Stays Unset when the key has no data at all, which lets callers tell a missing field
            // from an unrecognised one.
            BaudValue result = BaudValue.Unset; 
            
            if (containsData("B"))
            {
                // Each code is the first three digits of the rate: "096" gives Baud_9600 and "115"
                // gives Baud_115200. The comparison is an exact, case-sensitive equals, so a value
                // such as "96" or "9600" falls through to Unknown.
                result = queryResult("B").equals("012") ? BaudValue.Baud_1200 :
                         queryResult("B").equals("024") ? BaudValue.Baud_2400 :
                         queryResult("B").equals("048") ? BaudValue.Baud_4800 :
                         queryResult("B").equals("096") ? BaudValue.Baud_9600 :
                         queryResult("B").equals("192") ? BaudValue.Baud_19200 :
                         queryResult("B").equals("384") ? BaudValue.Baud_38400 :
                         queryResult("B").equals("576") ? BaudValue.Baud_57600 :
                         queryResult("B").equals("115") ? BaudValue.Baud_115200 :
                         queryResult("B").equals("230") ? BaudValue.Baud_230400 :
                         queryResult("B").equals("460") ? BaudValue.Baud_460800 :
                         queryResult("B").equals("921") ? BaudValue.Baud_921600 :
                         BaudValue.Unknown;
            }                            
                          
            return result;
        }
              
        // D-Darkness Adjustment
        public boolean getDarknessAdjustment_IsPresent() { return containsData("D") && isInteger("D"); }
        /**
         * The darkness value is returned through parse_long. getDarknessAdjustment_IsPresent
         * checks isInteger rather than isString, and I, LT, N, QC, R and TP follow the same
         * pattern.
         */
        public long getDarknessAdjustment() { return parse_long("D"); }
        
        // F-Form Feed
        public boolean getFormFeed_IsPresent() { return containsData("F") && isString("F"); }
        public boolean getFormFeed() { return parse_boolean("F", "Y", "N"); }
        
        // G-Charger Beep
        public boolean getChargerBeep_IsPresent() { return containsData("G") && isString("G"); }
        public boolean getChargerBeep() { return parse_boolean("G", "Y", "N"); }
        
        // H-RS232 Handshake
        public boolean getRS232Handshake_IsPresent() { return containsData("H") && isString("H"); }
        /**
         * Maps the single letters N, H, S and B to Handshake. Any other data gives Unknown, and no
         * data gives Unset.
         */
        public Handshake getRS232Handshake() 
        {
            Handshake result = Handshake.Unset; 
            
            if (containsData("H"))
            {
                result = queryResult("H").equals("N") ? Handshake.None :
                         queryResult("H").equals("H") ? Handshake.Hardware :
                         queryResult("H").equals("S") ? Handshake.Software :
                         queryResult("H").equals("B") ? Handshake.Both :
                         Handshake.Unknown;
            }                            
                          
            return result;
        }
        
        // I-Lines Per Page
        public boolean getLinesPerPage_IsPresent() { return containsData("I") && isInteger("I"); }
        public long getLinesPerPage() { return parse_long("I"); }
        
        // J-EZ Print Job Status Report
        public boolean getEZPrintJobStatusReport_IsPresent() { return containsData("J") && isString("J"); }
        public boolean getEZPrintJobStatusReport() { return parse_boolean("J", "Y", "N"); }
        
        // L-Default Protocol
        public boolean getDefaultProtocol_IsPresent() { return containsData("L") && isString("L"); }
        /**
         * Matching uses the whole string, so "EMZ" or "emz1" gives Unknown rather than a near
         * match. The sixteen recognised codes each map to the enum member with the same name.
         */
        public EmulationProtocolValue getDefaultProtocol() 
        {
            EmulationProtocolValue result = EmulationProtocolValue.Unset; 
            
            if (containsData("L"))
            {
                result = queryResult("L").equals("PK80") ? EmulationProtocolValue.PK80 :
                         queryResult("L").equals("EZ") ? EmulationProtocolValue.EZ :
                         queryResult("L").equals("ESC") ? EmulationProtocolValue.ESC :
                         queryResult("L").equals("LP") ? EmulationProtocolValue.LP :
                         queryResult("L").equals("EMZ1") ? EmulationProtocolValue.EMZ1 :
                         queryResult("L").equals("EMZ2") ? EmulationProtocolValue.EMZ2 :
                         queryResult("L").equals("EMZ3") ? EmulationProtocolValue.EMZ3 :
                         queryResult("L").equals("EMZ4") ? EmulationProtocolValue.EMZ4 :
                         queryResult("L").equals("EMC1") ? EmulationProtocolValue.EMC1 :
                         queryResult("L").equals("EMC2") ? EmulationProtocolValue.EMC2 :
                         queryResult("L").equals("EMC3") ? EmulationProtocolValue.EMC3 :
                         queryResult("L").equals("EMC4") ? EmulationProtocolValue.EMC4 :
                         queryResult("L").equals("EMP1") ? EmulationProtocolValue.EMP1 :
                         queryResult("L").equals("EMM1") ? EmulationProtocolValue.EMM1 :
                         queryResult("L").equals("EMZ5") ? EmulationProtocolValue.EMZ5 :
                         queryResult("L").equals("EMC6") ? EmulationProtocolValue.EMC6 :
                         EmulationProtocolValue.Unknown;
            }                            
                          
            return result;
        }
            
        // LT-Self Test Print Language                  
        public boolean getSelfTestPrintLanguage_IsPresent() { return containsData("LT") && isInteger("LT"); }
        /**
         * The self-test language is read as a number. The getter returns it as a raw long and does
         * not map it to names.
         */
        public long getSelfTestPrintLanguage() { return parse_long("LT"); }
        
        // M-Form Feed Centering
        public boolean getFormFeedCentering_IsPresent() { return containsData("M") && isString("M"); }
        public boolean getFormFeedCentering() { return parse_boolean("M", "Y", "N"); }
        
        // N-RS232 Data Bits
        public boolean getRS232DataBits_IsPresent() { return containsData("N") && isInteger("N"); }
        public long getRS232DataBits() { return parse_long("N"); }                            
                    
        // P-RS232 Parity
        public boolean getRS232Parity_IsPresent() { return containsData("P") && isString("P"); }
        /**
         * Maps N, E and O to Parity in the same Unset/Unknown way as the other coded fields.
         */
        public Parity getRS232Parity() 
        {
            Parity result = Parity.Unset; 
            
            if (containsData("P"))
            {
                result = queryResult("P").equals("N") ? Parity.None :
                         queryResult("P").equals("E") ? Parity.Even :
                         queryResult("P").equals("O") ? Parity.Odd :
                         Parity.Unknown;
            }                            
                          
            return result;
        }
        
        // PF-Formfeed Button Disabled
        public boolean getFormfeedButtonDisabled_IsPresent() { return containsData("PF") && isString("PF"); }
        public boolean getFormfeedButtonDisabled() { return parse_boolean("PF", "Y", "N"); }
        
        // PO-Power Button Disabled
        public boolean getPowerButtonDisabled_IsPresent() { return containsData("PO") && isString("PO"); }
        public boolean getPowerButtonDisabled() { return parse_boolean("PO", "Y", "N"); }
        
        // PR-RF Button Disabled
        public boolean getRFButtonDisabled_IsPresent() { return containsData("PR") && isString("PR"); }
        public boolean getRFButtonDisabled() { return parse_boolean("PR", "Y", "N"); }
        
        // QC-QStop Multiplier
        public boolean getQStopMultiplier_IsPresent() { return containsData("QC") && isInteger("QC"); }
        public long getQStopMultiplier() { return parse_long("QC"); }
        
        // R-RF Power Timeout
        public boolean getRFPowerTimeout_IsPresent() { return containsData("R") && isInteger("R"); }
        public long getRFPowerTimeout() { return parse_long("R"); }
        
        // S-Sound Enabled
        public boolean getSoundEnabled_IsPresent() { return containsData("S") && isString("S"); }
        public boolean getSoundEnabled() { return parse_boolean("S", "Y", "N"); }
        
        // T-System Timeout
        public boolean getSystemTimeout_IsPresent() { return containsData("T") && isString("T"); }
        /**
         * Unlike RF Power Timeout, the system timeout is read as a string. Its _IsPresent check
         * uses isString, so the returned text is not converted to a number.
         */
        public String getSystemTimeout() { return parse_string("T"); }
        
        // TP-Special Test Print
        public boolean getSpecialTestPrint_IsPresent() { return containsData("TP") && isInteger("TP"); }
        public long getSpecialTestPrint() { return parse_long("TP"); }
        
        // U-Paper Out Beep
        public boolean getPaperOutBeep_IsPresent() { return containsData("U") && isString("U"); }
        /**
         * The digit codes "0" to "4" map to PaperOutBeepValue members. Each member's value()
         * equals the digit it came from, so "3" gives FiveBeepsEvery30Sec with a value of 3.
         */
        public PaperOutBeepValue getPaperOutBeep() 
        {
            PaperOutBeepValue result = PaperOutBeepValue.Unset; 
            
            if (containsData("U"))
            {
                result = queryResult("U").equals("0") ? PaperOutBeepValue.OneBeep :
                         queryResult("U").equals("1") ? PaperOutBeepValue.FiveBeepsOnce :
                         queryResult("U").equals("2") ? PaperOutBeepValue.FiveBeepsEvery15Sec :
                         queryResult("U").equals("3") ? PaperOutBeepValue.FiveBeepsEvery30Sec :
                         queryResult("U").equals("4") ? PaperOutBeepValue.FiveBeepsEvery60Sec :
                         PaperOutBeepValue.Unknown;
            }                            
                          
            return result;
        }
        
        // UC-USB Class
        public boolean getUSBClass_IsPresent() { return containsData("UC") && isString("UC"); }
        /**
         * The digit codes "0" to "3" map to USBClassType. As with the other enum getters, the
         * member's value() matches the digit, for example "2" gives PrinterCDC with a value of 2.
         */
        public USBClassType getUSBClass() 
        {
            USBClassType result = USBClassType.Unset; 
            
            if (containsData("UC"))
            {
                result = queryResult("UC").equals("0") ? USBClassType.CDC :
                         queryResult("UC").equals("1") ? USBClassType.Printer :
                         queryResult("UC").equals("2") ? USBClassType.PrinterCDC :
                         queryResult("UC").equals("3") ? USBClassType.PrinterCDC_IAD :
                         USBClassType.Unknown;
            }                            
                          
            return result;
        }
        
        // USB-Using USB
        public boolean getUsingUSB_IsPresent() { return containsData("USB") && isString("USB"); }
        /**
         * This is the only boolean field in this class that uses "1" and "0" as its tokens instead
         * of "Y" and "N".
         */
        public boolean getUsingUSB() { return parse_boolean("USB", "1", "0"); }

        // B: Baud Rate
        public enum BaudValue
        {
            /**
             * Every enum in these classes reserves -2 for Unset (the key had no data) and -1 for
             * Unknown (data was present but matched no code). Neither value collides with a real
             * code.
             */
            Unset(-2),
            Unknown(-1),
            /**
             * value() holds the actual rate in bits per second, not the three-digit reply code.
             * For example, Baud_4800 is parsed from "048" but reports 4800.
             */
            Baud_1200(1200),
            Baud_2400(2400),
            Baud_4800(4800),
            Baud_9600(9600),
            Baud_19200(19200),
            Baud_38400(38400),
            Baud_57600(57600),
            Baud_115200(115200),
            Baud_230400(230400),
            Baud_460800(460800),
            Baud_921600(921600);

            /**
             * Set once by the constructor and only read through value().
             */
            private int m_Value;

            BaudValue(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }
        
        // H: Handshake Value
        public enum Handshake
        {
            /**
             * The values 0 to 3 follow the order of the letter codes that getRS232Handshake
             * checks.
             */
            Unset(-2),
            Unknown(-1),
            None(0),  
            Hardware(1),
            Software(2),
            Both(3);

            private int m_Value;

            Handshake(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }
        
        // L: Emulation Protocol Value
        public enum EmulationProtocolValue
        {
            Unset(-2),
            Unknown(-1),
            /**
             * PK80 is declared first but carries the value 13. Because of this, ordinal() and
             * value() differ for most members, so any code that stores or compares protocols must
             * use value().
             */
            PK80(13),   
            EZ(0),   
            ESC(1),   
            LP(2),  
            EMZ1(3), 
            EMZ2(4), 
            EMZ3(5), 
            EMZ4(6), 
            EMC1(7),  
            EMC2(8),  
            EMC3(9),  
            EMC4(10),  
            EMP1(11),
            EMM1(12),
            EMZ5(14),
            EMC6(15);
            
            private int m_Value;

            EmulationProtocolValue(int value) { m_Value = value; }

            public int value() { return m_Value; }  
        }
        
        // P: Parity Value
        public enum Parity
        {
            Unset(-2),
            Unknown(-1),
            /**
             * The values 0 to 2 follow the order of the N, E and O reply codes.
             */
            None(0),  
            Even(1),
            Odd(2);

            private int m_Value;

            Parity(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }                       
      
        // U: Paper Out Beep Value
        public enum PaperOutBeepValue
        {
            Unset(-2),
            Unknown(-1),
            OneBeep(0),  
            FiveBeepsOnce(1),
            FiveBeepsEvery15Sec(2),
            FiveBeepsEvery30Sec(3),
            FiveBeepsEvery60Sec(4);

            private int m_Value;

            PaperOutBeepValue(int value) { m_Value = value; }

            public int value() { return m_Value; }  
        }
        
        // UC: USB Class Type
        public enum USBClassType
        {
            /**
             * The numeric values here are the same digits that getUSBClass reads from the reply.
             */
            Unset(-2),
            Unknown(-1),
            CDC(0),  
            Printer(1),
            PrinterCDC(2),
            PrinterCDC_IAD(3);

            private int m_Value;

            USBClassType(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }                
}
