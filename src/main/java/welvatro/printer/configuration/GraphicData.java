/*
 * Holds one graphic entry from the printer's graphic list, with its name, location, character
 * pitch and user fields, and reads each one as a string. The static parse method splits a
 * ';'-separated text into entries and builds each one by passing its trimmed text to the inherited
 * update method. Unlike the state classes, it extends PrinterData and is created by parse rather
 * than sent as a query of its own.
 */
package welvatro.printer.configuration;

import java.util.ArrayList;
import java.util.List;

// Single Graphic Data
public class GraphicData extends PrinterData
{
        /**
         * Registers the seven field keys that the getters read. Each graphic parsed from the list
         * is a fresh instance with the same set of keys.
         */
        public GraphicData()
        {
            m_QueryDescription = "{NAME}";
            m_Query = "{QUERY}";
            m_QueryResponseHeader = "{RESPONSEHEADER}";
            
            addName("CPI", "Characters Per Inch");
            addName("L", "Memory Location");
            addName("N1", "One Character Name");
            addName("N5", "Five Character Name");
            addName("UD", "User Date");
            addName("US", "User Description");
            addName("UV", "User Version");
        }
        
        // CPI-Characters Per Inch
        public boolean getCharactersPerInch_IsPresent() { return containsData("CPI") && isString("CPI"); }
        /**
         * All seven fields in this class go through parse_string, and their _IsPresent checks use
         * isString. No field is converted to a number or date here.
         */
        public String getCharactersPerInch() { return parse_string("CPI"); }
                        
        // L-Memory Location
        public boolean getMemoryLocation_IsPresent() { return containsData("L") && isString("L"); }
        public String getMemoryLocation() { return parse_string("L"); }
                
        // N1-One Character Name
        public boolean getOneCharacterName_IsPresent() { return containsData("N1") && isString("N1"); }
        public String getOneCharacterName() { return parse_string("N1"); }
                
        // N5-Five Character Name
        public boolean getFiveCharacterName_IsPresent() { return containsData("N5") && isString("N5"); }
        public String getFiveCharacterName() { return parse_string("N5"); }
                
        // UD-User Date
        public boolean getUserDate_IsPresent() { return containsData("UD") && isString("UD"); }
        public String getUserDate() { return parse_string("UD"); }
                
        // US-User Description
        public boolean getUserDescription_IsPresent() { return containsData("US") && isString("US"); }
        public String getUserDescription() { return parse_string("US"); }
                
        // UV-User Version
        public boolean getUserVersion_IsPresent() { return containsData("UV") && isString("UV"); }
        public String getUserVersion() { return parse_string("UV"); } 
        
        // Splits a ';'-separated list into one GraphicData per entry
        public static List<GraphicData> parse(String s)
        {
            // The caller owns the new list, and entries are added in the same order as in the
            // input.
            List<GraphicData> result = new ArrayList<GraphicData>();
            // String.split drops trailing empty pieces but keeps leading ones. So "a;b;" gives two
            // entries, ";a" gives two with the first empty, and "" gives one empty entry. A null
            // input throws NullPointerException.
            for (String nameValue : s.split(";"))
            {
                GraphicData data = new GraphicData();
                // Trimming removes spaces around each ';', so "a ; b" updates the two entries with
                // "a" and "b".
                data.update(nameValue.trim());
                result.add(data);
            }          

            return result;
        } 
}
