/*
 * Parses a profile string of per-panel field definitions into a static map, then builds VLabel
 * objects that look up one field of one panel and expose its prompt, input mask, length range and
 * required flag. init must run first: it reads the LABEL profile entry, fills the map and then
 * initializes the item and stop layouts. Until then every lookup finds no panel and leaves the
 * defaults. getLabel wraps the constructor to return only the prompt text.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Profile;
import com.zallevio.util.M4Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VLabel {

	public static final String PANEL_MAIN = "main";
	public static final String MAINLABEL_SCANON = "scanon";
	public static final String MAINLABEL_FORMS = "forms";

	public static final String PANEL_STOP = "stop";
	public static final String STOPLABEL_TICKET = "ticket";
	public static final String STOPLABEL_SERVICE = "service";
	public static final String STOPLABEL_ITEMS = "items";
	public static final String STOPLABEL_QUANTITY = "quantity";
	public static final String STOPLABEL_WEIGHT = "weight";
	public static final String STOPLABEL_COD = "cod";
	public static final String STOPLABEL_SIGNER = "signer";
	public static final String STOPLABEL_ITEMCOUNT = "itemcount";
	public static final String STOPLABEL_SCAN = "scan";
	public static final String STOPLABEL_SCANCODE = "scancode";

	// Item Screen Field Labels
	public static final String PANEL_ITEM = "item";

	public static final String ITEMLABEL_STATUS = "status";
	public static final String ITEMLABEL_ITEM = "item";
	public static final String ITEMLABEL_CODE = "code";
	public static final String ITEMLABEL_CUBE = "cube";
	public static final String ITEMLABEL_UNITS = "units";
	public static final String ITEMLABEL_WEIGHT = "weight";
	public static final String ITEMLABEL_FORMS = "forms";
	public static final String ITEMLABEL_DESC = "description";
	public static final String ITEMLABEL_QTY = "ordered";
	public static final String ITEMLABEL_QTYDEL = "qtydel";
	public static final String ITEMLABEL_UNITTYPE = "unittype";
	public static final String ITEMLABEL_PIECES = "pieces";
	public static final String ITEMLABEL_STATUSNOTE = "statusnote";
	public static final String ITEMLABEL_INSTR = "instructions";
	public static final String ITEMLABEL_EXTRA = "extra";
	public static final String ITEMLABEL_SCANCODE = "scancode";

	// Signature Screen Field Labels
	public static final String PANEL_SIGN = "sign";

	public static final String SIGNLABEL_NOTE = "note";

	// Login Screen Field Labels
	public static final String PANEL_LOGIN = "login";

	/**
	 * Map of label definitions per panel name, read from the Profile entry LABEL.
	 * <br>Panels are separated by ";", the panel name and its definitions by ":",
	 * field definitions by "+" and the parts of a field definition by "^":
	 * <br>field^label^mask^min-max^required
	 * <br>-	mask = a single character
	 * <br>-	min-max = min and max length of a field
	 * <br>-	required = Yes|No
	 */
	private static Map<String, String> ViewLabels;

	/**
	 * True only when a definition for the requested field was found; otherwise, or when a part is
	 * missing, the other fields keep these defaults.
	 */
	public boolean isDefined = false;
	public String label = null; // prompt
	public char mask = 'R';
	public int min = 0;
	/**
	 * Stays -1 when the definition gives no maximum.
	 */
	public int max = -1;
	public boolean required = false;
	public String value = null;

	
	/**
	 * Call this method once after Profile is fetched
	 */
	public static void init() {
		
		String data = M4Profile.getData("LABEL");
		
		// The label map is filled before the item and stop layouts are initialized.
		initViewLabel(data);		
		VItem.initLayout();
		VStopLayout.initLayout();
	}
	
	public VLabel(String panelName, String inputFieldName) {

		String panelDefs = getPanelLabelDefs(panelName);

		if (panelDefs != null) {
			String labelDefs;
			String[] defs = null;			
			Vector<String> labels = M4Util.ParseString(panelDefs,"+");
			if (labels != null){
				int num = labels.size();
				// Stops at the first definition whose first part equals the field name, so defs
				// still holds that matching definition afterwards; a later duplicate for the same
				// field is ignored.
				for (int ii = 0; !isDefined && ii < num; ii++) {
					labelDefs = labels.elementAt(ii); // field^label^mask^min-max^required
					if (labelDefs != null) {
						defs = M4Util.splitString(labelDefs, "^");
						if (defs!=null && defs.length>=1 && defs[0]!=null && defs[0].equals(inputFieldName)) { 
							isDefined = true;
						}
					}					
				}
				
				if (isDefined) {
					String def;
					int numDef = defs.length;
					// defs[0] is the field name
					for (int jj = 1; jj < numDef; jj++) {
						def = defs[jj];
						if (def != null) {
							// Parts are assigned by position, and a null part keeps its default.
							switch (jj) {
							case 1:
								label = defs[jj];
								break;
							case 2:
								// Masks longer than one character are ignored and 'R' is kept.
								if (def.length() == 1)
									this.mask = def.charAt(0);
								break;
							case 3:
								// A non-numeric value throws and is swallowed, keeping whatever
								// was set before it; for example, "5-x" keeps min 5 and max -1.
								try {
									String[] minmax = M4Util.splitString(def, "-");
									if (minmax!=null){
										// For example, "0-10" gives min 0 and max 10.
										if (minmax.length > 1) { // ex. 0-10									
											if (minmax[0]!=null)
												min = Integer.parseInt(minmax[0]);
											if (minmax[1]!=null)
												max = Integer.parseInt(minmax[1]);
										} else if (minmax[0]!=null){ // ex. 10-
											// With a single part, a dash marks a minimum ("10-"
											// sets min 10), and no dash marks a maximum ("10" sets
											// max 10).
											if (def.contains("-"))
												min = Integer.parseInt(minmax[0]);
											else
												max = Integer.parseInt(minmax[0]);
										}
									}		
								} catch (Exception e) {
								}
								break;
							case 4:
								// Only the single character "Y" sets required; "Yes" or "No" leave
								// it false.
								if (def.length() == 1
										&& def.charAt(0) == "Yes".charAt(0))
									required = true;
								break;
							}
						}
					}
				}
			}			
		}
	}

	/**
	 * Init ViewLabel map
	 * @param data
	 */
	private static void initViewLabel(String data){
		// Builds the map once; later calls, or calls with null or empty data, change nothing.
		if (data!=null && data.length()>0 && ViewLabels==null){
			ViewLabels = new HashMap<String, String>();
			
			Vector<String> panels = M4Util.ParseString(data,";");
			if (panels != null) {
				int num = panels.size();
				String panelDefs=null;
				String panelName;
				String labelDefs;
				int idx;
				for (int ii = 0; ii < num; ii++) {
					panelDefs = panels.elementAt(ii); // panel:field^label^mask^min-max^required+...

					idx = panelDefs.indexOf(":");
					// Entries without a ':' have no panel name and are skipped.
					if (idx < 0)
						continue;
					panelName = panelDefs.substring(0, idx);					
					labelDefs = null;
					if (panelDefs.length()>= idx+1){
						labelDefs = panelDefs.substring(idx+1);
					}				
					
					// A repeated panel name replaces the earlier definitions.
					ViewLabels.put(panelName, labelDefs);
				}
			}

		}
	}
	
	public static String getLabel(String panelName, String fieldlName) {
		String label = null;
		VLabel vlabel = new VLabel(panelName, fieldlName);
		// Returns null when the field is not defined or its definition has no label part.
		if (vlabel.isDefined && vlabel.label != null)
			label = vlabel.label;
		return label;
	}

	private String getPanelLabelDefs(String panelName) {
		String labelDefs = null;

		// Null until init has built the map, and null for an unknown panel.
		if (ViewLabels != null) {
			labelDefs = ViewLabels.get(panelName);
		}
		return labelDefs;
	}

}
