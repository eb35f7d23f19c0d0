/*
 * Sends the {GR?} query and reads the reply headed {GR!. The one field is registered under an
 * empty key, and getGraphics turns it into GraphicData entries.
 */
package welvatro.printer.configuration;

import java.util.List;

// Graphic List
public class GraphicList extends PrinterState
 {                  
        public GraphicList()
        {
            m_QueryDescription = "Graphic List";
            m_Query = "{GR?}";
            m_QueryResponseHeader = "{GR!";
            
            addName("", "Graphics");
        }
        
        // Graphics  
        public boolean getGraphics_IsPresent() { return containsData("") && isString(""); }
        public List<GraphicData> getGraphics() 
        {
            // When there is no data, parse still receives "", so the list holds one empty
            // GraphicData rather than being empty.
            return GraphicData.parse(containsData("") ? queryResult("") : "");
        }       
}
