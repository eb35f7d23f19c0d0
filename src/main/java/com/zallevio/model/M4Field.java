/*
 * Describes one form field, parsed from a pipe-delimited definition into a label, type, mask,
 * size, required flag, validation method, default and choice list. Rows from M4FIELD supply the id
 * and definition, while the other constructor builds a sub-field from a number and a view type.
 * The type letter picks viewType, and a list of exactly two choices later turns it into a toggle.
 * value and selection hold the current answer, seeded from the type and the default.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Vector;

public class M4Field extends DbObject {

	public String id;
	public String formId;
	private String fieldDefs;
	public int viewType;
	public String label;
	public char mask;
	public int size;
	public boolean required;
	public int method;
	public String[] choices;
	public char type;
	public String value = "";
	public int selection;
	public boolean isSet;

	public static final int DEF_LABEL = 0;
	public static final int DEF_TYPE = 1;
	public static final int DEF_MASK = 2;
	public static final int DEF_SIZE = 3;
	public static final int DEF_OPTION = 4;
	public static final int DEF_VALIDMETHOD = 5;
	public static final int DEF_DEFVALUE = 6;
	public static final int DEF_LIST = 7;

	public static final char MASK_ALPHA = 'A';
	public static final char MASK_NUMERIC = 'N';
	public static final char MASK_ALPHANUMERIC = 'R';
	public static final char MASK_PASSWORD = 'P';
	public static final char MASK_MAIL = 'M';
	public static final char MASK_PHONE = 'F';

	public static final char TYPE_TEXT = 'T';
	public static final char TYPE_LABEL = 'S';
	public static final char TYPE_DATE = 'D';
	public static final char TYPE_TIME = 'M';
	public static final char TYPE_DATETIME = 'B';
	public static final char TYPE_BOOLEAN = 'Y';
	public static final char TYPE_CHOICE = 'C';
	public static final char TYPE_CHECK = 'K';

	public static final int ViewType_TITLE = 0;
	public static final int ViewType_HEADER = 1;
	public static final int ViewType_TEXT = 2;
	public static final int ViewType_EDIT = 3;
	public static final int ViewType_DATE = 4;
	public static final int ViewType_TIME = 5;
	public static final int ViewType_DATETIME = 6;
	public static final int ViewType_CHECKGRP = 7;
	public static final int ViewType_CHECK = 8;
	public static final int ViewType_CHOICE = 9;
	public static final int ViewType_TOGGLE = 10;

	public static final DbColumnDefs[] TableDefs = {
			new DbColumnDefs("FIELDINDEX", DbDefs.dbTypeIntegerKey, false, false),
			new DbColumnDefs("FIELDFORMID", DbDefs.dbTypeInteger, false, false),
			new DbColumnDefs("FIELDID", DbDefs.dbTypeInteger, false, false),
			new DbColumnDefs("FIELDDEFS", DbDefs.dbTypeText, false, false) };

	public static final String XMLFIELD_TITLE = "title";
	public static final String XMLFIELD_HEADER = "header";
	public static final String XMLFIELD_TEXT = "text";
	public static final String XMLFIELD_EDIT = "edit";
	public static final String XMLFIELD_DATE = "date";
	public static final String XMLFIELD_TIME = "time";
	public static final String XMLFIELD_DATETIME = "datetime";
	public static final String XMLFIELD_CHECKGRP = "checkgrp";
	public static final String XMLFIELD_CHECK = "check";
	public static final String XMLFIELD_CHOICE = "choice";

	public static final String OPTION_YES = "Yes";
	public static final String OPTION_NO = "No";

	public static final String TableName = "M4FIELD";
	public static final int NumOfColumns = TableDefs.length;
	public static final int NumOfSvrData = NumOfColumns;

	public static final int FIELDINDEX = 0;
	public static final int FIELDFORMID = 1;
	public static final int FIELDID = 2;
	public static final int FIELDDEFS = 3;

	public ArrayList<M4Field> subFields;

	/**
	 * Passes a null row, so the inherited row accessors would throw on this object and only the
	 * parsed fields are usable.
	 */
	public M4Field(int p_id, int p_viewType, String p_defs) {
		super(null);
		this.id = String.valueOf(p_id);
		this.viewType = p_viewType;

		init(p_defs);
	}

	/**
	 * Reads only FIELDID and FIELDDEFS from the row; formId is a public field left for callers to
	 * set.
	 */
	public M4Field(Vector p_data) {
		super(p_data);
		id = this.getStringData(FIELDID);
		String defs = this.getStringData(FIELDDEFS);
		init(defs);
	}

	/**
	 * Sub-field ids follow insertion order, so the third call gets id 3; p_viewType is replaced in
	 * init when the definition holds a known type letter.
	 */
	synchronized public void addField(int p_viewType, String p_defs) {
		if (subFields == null) {
			subFields = new ArrayList<M4Field>();
		}
		int size = subFields.size();
		M4Field subField = new M4Field(size + 1, p_viewType, p_defs);
		subFields.add(subField);
	}

	/**
	 * Each position of the split definition feeds one attribute in ascending order, so
	 * DEF_DEFVALUE runs after DEF_TYPE and can override its No default, and DEF_LIST reads
	 * position 6 directly; a null split leaves every attribute at its initial value.
	 */
	synchronized private void init(String p_defs) {
		fieldDefs = p_defs;

		String[] fields = M4Util.splitString(fieldDefs, M4Defs.COLUMN_DELIMITER);
		if (fields != null) {
			int lenDefs = fields.length;
			for (int i = 0; i < lenDefs; i++) {
				switch (i) {
				case DEF_LABEL: {
					label = fields[i];
					break;
				}
				case DEF_TYPE: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							type = str.charAt(0);
							switch (type) {
							case TYPE_LABEL:
								viewType = ViewType_TEXT;
								// Label-type fields take their text from position 6 and replace
								// the label read at position 0; a definition with fewer than seven
								// parts throws here.
								label = fields[DEF_DEFVALUE];
								break;
							case TYPE_TEXT:
								viewType = ViewType_EDIT;
								break;
							case TYPE_BOOLEAN:
								viewType = ViewType_CHECK;
								// Boolean and check fields start unchecked with value No; a
								// default starting with Y later sets selection 1 and value Yes.
								selection = 0;
								value = OPTION_NO;
								isSet = true;
								break;
							case TYPE_CHOICE:
								viewType = ViewType_CHOICE;
								isSet = true;
								break;
							case TYPE_CHECK:
								viewType = ViewType_CHECK;
								selection = 0;
								value = OPTION_NO;
								isSet = true;
								break;
							case TYPE_TIME:
								viewType = ViewType_TIME;
								break;
							case TYPE_DATE:
								viewType = ViewType_DATE;
								break;
							case TYPE_DATETIME:
								viewType = ViewType_DATETIME;
								break;
							}
						}

					}
					break;
				}
				case DEF_MASK: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							mask = str.charAt(0);
						}
					}
					break;
				}
				case DEF_SIZE: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							// A non-numeric size is ignored and size keeps its previous value, 0
							// unless set before.
							try {
								size = Integer.parseInt(str);
							} catch (Exception e) {
								;
							}
						}
					}
					break;
				}
				case DEF_OPTION: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							// Only the first letter is compared, so any option starting with Y
							// marks the field required.
							if (str.charAt(0) == OPTION_YES.charAt(0)) {
								required = true;
							}
						}
					}
					break;
				}
				case DEF_VALIDMETHOD: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							try {
								method = Integer.parseInt(str);
							} catch (Exception e) {
								;
							}
						}
					}
					break;
				}
				case DEF_DEFVALUE: {
					String str = fields[i];
					if (str != null) {
						if (str.length() > 0) {
							// This runs for every type; for choice fields the DEF_LIST case then
							// recomputes selection.
							if (str.charAt(0) == OPTION_YES.charAt(0)) {
								selection = 1;
								value = OPTION_YES;
							}
						}
					}
					break;
				}
				case DEF_LIST: {
					
					// The default at position 6 is looked up in the parsed list: with items A, B,
					// C and default B, a choice field gets selection 1, and a default not in the
					// list gives -1.
					String values = fields[DEF_DEFVALUE];
					String str = fields[i];
					Vector list = M4Util.ParseString(str,
							M4Defs.VALUE_DELIMITER);
					if (values != null) {
						if (type == TYPE_CHOICE) {
							selection = list.indexOf(values);
						}
					}

					choices = M4Util.splitString(str, M4Defs.VALUE_DELIMITER);
					// A two-element choices array turns any earlier view type into a toggle.
					if (choices.length == 2)
						viewType = ViewType_TOGGLE;

					break;
				}
				} // end switch
			} // end for
		} // end if fileds != null
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(formId + " ");
		buf.append(id + " ");
		buf.append(fieldDefs + "\n");

		return buf.toString();
	}

}
