/*
 * Reads the infrared port's configuration from the reply to the {IR?} query, which begins with
 * {IR!. Its two names and two version strings are returned as text, and the protocol code is
 * mapped to IrDAProtocolValue, with Unset and Unknown used the same way as in the other printer
 * state classes.
 */
package welvatro.printer.configuration;

// IrDA Configuration Printer State
public class IrDAConfiguration extends PrinterState
 {                 
        /**
         * Registers the five keys. Each one is read by a matching pair of getters below.
         */
        public IrDAConfiguration()
        {
            m_QueryDescription = "IrDA Configuration";
            m_Query = "{IR?}";
            m_QueryResponseHeader = "{IR!";
            
            addName("DV", "Direct Version");
            addName("ID", "IrDA Nickname");
            addName("IN", "IrDA Name");
            addName("IV", "IrDA Version");
            addName("P", "Protocol");
        }
        
        // DV-Direct Version
        public boolean getDirectVersion_IsPresent() { return containsData("DV") && isString("DV"); }
        /**
         * The direct and IrDA versions are returned as strings through parse_string, so no version
         * number is parsed here.
         */
        public String getDirectVersion() { return parse_string("DV"); }
                
        // ID-IrDA Nickname
        public boolean getIrDANickname_IsPresent() { return containsData("ID") && isString("ID"); }
        public String getIrDANickname() { return parse_string("ID"); }
                
        // IN-IrDA Name
        public boolean getIrDAName_IsPresent() { return containsData("IN") && isString("IN"); }
        public String getIrDAName() { return parse_string("IN"); }
                
        // IV-IrDA Version
        public boolean getIrDAVersion_IsPresent() { return containsData("IV") && isString("IV"); }
        public String getIrDAVersion() { return parse_string("IV"); }
		
		// P-Protocol
        public boolean getProtocol_IsPresent() { return containsData("P") && isString("P"); }
        /**
         * Maps the protocol text to IrDAProtocolValue using an exact, case-sensitive match. "OFF"
         * and "None" are separate codes, and "off" or "ASK-CRC" give Unknown. When the key has no
         * data, the result stays Unset.
         */
        public IrDAProtocolValue getProtocol()
        {
            IrDAProtocolValue result = IrDAProtocolValue.Unset; 
            
            if (containsData("P"))
            {
                result = queryResult("P").equals("OFF") ? IrDAProtocolValue.OFF :
                         queryResult("P").equals("None") ? IrDAProtocolValue.None :
                         queryResult("P").equals("IrDA") ? IrDAProtocolValue.IrDA :
                         queryResult("P").equals("ASK") ? IrDAProtocolValue.ASK :
                         queryResult("P").equals("ASK_CRC") ? IrDAProtocolValue.ASK_CRC :
                         queryResult("P").equals("Direct") ? IrDAProtocolValue.Direct :
                         queryResult("P").equals("Direct_CRC") ? IrDAProtocolValue.Direct_CRC : 
                         queryResult("P").equals("Pulse") ? IrDAProtocolValue.Pulse :
                         queryResult("P").equals("Pulse_CRC") ? IrDAProtocolValue.Pulse_CRC : 
                         IrDAProtocolValue.Unknown;
            }                            
                          
            return result;
        }
        
        // P: Protocol Value
        public enum IrDAProtocolValue
        {
            Unset(-2),
            Unknown(-1),
            /**
             * The values 0 to 8 follow the order in which getProtocol checks the codes, so
             * Direct_CRC is 6.
             */
            OFF(0),
            None(1),  
            IrDA(2),
            ASK(3),
            ASK_CRC(4),
            Direct(5),
            Direct_CRC(6),
            Pulse(7),
            Pulse_CRC(8);
            
            private int m_Value;

            IrDAProtocolValue(int value) { m_Value = value; }

            public int value() { return m_Value; }
        }             
}
