/*
 * Models one row of the M4FORM table and the list of fields that belongs to it. A form is looked
 * up by index or id through FormManager. Its fields are then either fetched once through
 * FieldManager or built from an XML layout by getXmlFields. The same fields list feeds
 * validateFields, which lists missing required entries and sets the alert flag, and getFormData,
 * which serializes the entered values. Every instance method is synchronized on the form, so these
 * steps never interleave on one instance.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.FieldManager;
import com.zallevio.db.FormManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class M4Form extends DbObject{

	// Template Id
	public static final String ITEM_FORMVERSION_R = "100";
	public static final String ITEM_FORMVERSION_D = "101";
	public static final String ITEM_FORMVERSION_P = "102";

	// Macro
	public static final int ITEM_FORMID_HANDLING = 300;
	public static final String ITEM_FORMID_OSD = "303";
	
	// Form macro
	public static final int MACRO_ARRIVE= 0;
	public static final int MACRO_DEPART = 1;
	public static final int MACRO_SERVICE = 5;
	public static final int MACRO_SERVICE_P = 6;
	public static final int MACRO_SERVICE_D = 7;

	
	public static final int MACRO_ARRIVE_S= 203;
	public static final int MACRO_DEPART_S= 204;

	public static final int MACRO_ARRIVE_F= 205;
	public static final int MACRO_DEPART_F= 206;

	public static final int MACRO_ARRIVE_D= 207;
	public static final int MACRO_DEPART_D= 209;

	public static final int MACRO_ARRIVE_P= 208;
	public static final int MACRO_DEPART_P= 210;
	public static final int MACRO_COD = 302;
	
	public static final int MACRO_LOGIN= 500;

	// System form type
	public static final String SYSTEM_BREAK = "Break";

	public static final String TYPE_ITEM = "I";
	public static final String TYPE_ROUTE = "R";
	public static final String TYPE_STOP = "S";
	public static final String TYPE_BOTH = "B";
	public static final String TYPE_SYSTEM = "X";

	// Validation method
	public static final int ValidateMethod_Alert = 1;
	
	/**
	 * Column positions in TableDefs order, used as indexes for getStringData.
	 */
	public static final int FORMINDEX = 0;
	public static final int FORMID = 1;
	public static final int FORMVERSION = 2;
	public static final int FORMLABEL = 3;
	public static final int FORMTYPE = 4;
		
	public static final String TableName = "M4FORM";
	public static final DbColumnDefs[] TableDefs = new DbColumnDefs[] {
			new DbColumnDefs("FORMINDEX", DbDefs.dbTypeIntegerKey, false, false),
			new DbColumnDefs("FORMID", DbDefs.dbTypeInteger, false, false),
			new DbColumnDefs("FORMVERSION", DbDefs.dbTypeInteger, false, false),
			new DbColumnDefs("FORMLABEL", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("FORMTYPE", DbDefs.dbTypeText, false, false),
	};
	public static final int NumOfColumns = M4Form.TableDefs.length;
	public static final int NumOfSvrData = NumOfColumns;
	
	/**
	 * Stays null until getFields or getXmlFields fills it; validateFields and getFormData treat
	 * null as a form with no fields.
	 */
	public ArrayList<M4Field> fields = null;
	public String formLabel = "";
	private String formType = "";
	/**
	 * Result of the last validateFields call, read back through validateAlert().
	 */
	private boolean validateAlert = false;
	
	/**
	 * Reads the label and type from the row once, and isSystem, isRoute and isStop only use the
	 * copy of the type taken here.
	 */
	public M4Form(Vector row)
	{
		super(row);
		formLabel = getStringData(FORMLABEL);
		formType = getStringData(FORMTYPE);
	}
	
	/**
	 * When a form is found by string id, formLabel is overwritten with that id, replacing the
	 * label read from the row.
	 */
	public static synchronized M4Form get(String id)
	{
		M4Form form = new FormManager().getForm(id);
		if (form != null)
			form.formLabel = id;
		return form;
	}

	public synchronized boolean isSystem()
	{
		// Compares against the literal value of TYPE_SYSTEM; isRoute and isStop likewise compare
		// against the values of TYPE_ROUTE and TYPE_STOP.
		return (formType.equals("X")); 
	}
	
	public synchronized boolean isRoute()
	{
		return (formType.equals("R")); 
	}
	
	public synchronized boolean isStop()
	{
		return (formType.equals("S")); 
	}
	
	public static synchronized M4Form get(int id)
	{
		return new FormManager().getForm(id);
	}
	
	/**
	 * Loads fields only when the list is still null, so a list already set by getXmlFields is kept
	 * and not reloaded.
	 */
	public synchronized void getFields()
	{
		if (fields == null){
			fields = new FieldManager().getFields(getStringData(M4Form.FORMID));
		}
	}
	
	/**
	 * Returns the labels of required fields that are not filled, or null when every required field
	 * is filled or there are no fields, and recomputes the alert flag as a side effect.
	 */
	public synchronized ArrayList<String> validateFields()
	{
		ArrayList<String> names = null;
		
		validateAlert = false;
		if (fields != null){
			int numOfField = fields.size();
			boolean filled = false;
			for (int i = 0;i < numOfField;i++){
				M4Field field = fields.get(i);
				// Fields that are not required are skipped entirely, including the alert check
				// below.
				if (field.required){
					filled = false;
					// A required field counts as filled only when isSet is true, and edit and
					// choice fields also need a non-empty value.
					if (field.isSet){
						filled = true;
						// Edit field
						if (field.viewType == M4Field.ViewType_EDIT &&
							field.value.length() == 0){
							filled = false;
						}
						// Choice field
						if (field.viewType == M4Field.ViewType_CHOICE &&
							field.value.length() == 0){
							filled = false;
						}
					}
					if (!filled){
						if (names == null)
							names = new ArrayList<String>();
						names.add(field.label);
					}
					// Check box with the alert method
					if (field.method == ValidateMethod_Alert &&
						field.viewType == M4Field.ViewType_CHECK &&
						"No".equals(field.value)){
						validateAlert = true;
					}
				}
			}				
		}
		return names;
	}
	
	public synchronized boolean validateAlert()
	{
		return validateAlert;
	}
	
	// Form data delimiter is |
	// Return	numOfField|fieldId=value[|...]
	public synchronized String getFormData()
	{
		// Builds one "|id=value" piece for each counted field and then puts the count in front;
		// for example, an edit field 5 holding "abc" and a check group 7 with sub fields 0 and 2
		// selected give "2|5=abc|7=0^2".
		StringBuffer buf = new StringBuffer();
		int numOfField = 0;
		if (fields != null){
			int numOfFields = fields.size();
			for (int i = 0;i < numOfFields;i++){
				M4Field field = fields.get(i);
				int viewType = field.viewType;
				// Title, header, text and check box group
				if (viewType == M4Field.ViewType_TITLE ||
					viewType == M4Field.ViewType_HEADER ||
					viewType == M4Field.ViewType_TEXT ||
					viewType == M4Field.ViewType_CHECKGRP){
					// Title, header and text fields carry no entry, so they are neither written
					// nor counted.
					if (viewType != M4Field.ViewType_CHECKGRP)
						continue;
					// A check box group with no sub fields is also skipped and not counted.
					if (field.subFields == null)
						continue;
					int numOfSubFields = field.subFields.size();
					// Collect the indexes of the selected sub fields
					StringBuffer selected = new StringBuffer();
					for (int j = 0;j < numOfSubFields;j++){
						M4Field subField = field.subFields.get(j);
						if (subField.selection == 1){
							selected.append(String.format("%s^", j));
						}
					}
					String val = selected.toString();
					// Drops the trailing '^', so one selected index 0 gives "0"; with nothing
					// selected the value stays empty and the piece is "|id=".
					if (val.length() > 1){
						val = val.substring(0, val.length() - 1);
					}
					buf.append(String.format("|%s=%s", field.id, val));
				}else
				{
					buf.append(String.format("|%s=%s", field.id, field.value));
				}
				numOfField++;
			}
		}
		// With no fields, or only skipped ones, the result is just "0".
		buf.insert(0, String.valueOf(numOfField));
		return buf.toString();
	}
	
	// A field is created at its start tag and added at its end tag
	public synchronized void getXmlFields(String xmlString)
	{
		// Replaces any previous list, so fields from getFields are discarded, and ids restart at 0
		// in document order.
		fields = new ArrayList<M4Field>();
		int id = 0;
		M4Field field = null;
		ArrayList<String> list = new ArrayList<String>();
		
		// Any parser or field error ends parsing silently, leaving fields with only the entries
		// added up to that point.
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				String name = null;
				
				switch (eventType){
				case	XmlPullParser.START_DOCUMENT:
						break;
				case	XmlPullParser.START_TAG:
						name = xpp.getName();
						if (name.equals("title")){
							// Each start tag handler steps one event ahead to read the element's
							// text for the M4Field constructor; the loop's own next() then lands
							// on the matching end tag.
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_TITLE, xpp.getText());
						}else if (name.equals("header")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_HEADER, xpp.getText());
						}else if (name.equals("text")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_TEXT, xpp.getText());
						}else if (name.equals("edit")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_EDIT, xpp.getText());
						}else if (name.equals("date")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_DATE, xpp.getText());
							// Date, time and date-time fields start with an empty value.
							field.value = "";
						}else if (name.equals("time")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_TIME, xpp.getText());
							field.value = "";
						}else if (name.equals("datetime")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_DATETIME, xpp.getText());
							field.value = "";
						}else if (name.equals("checkgrp")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_CHECKGRP, xpp.getText());
						}else if (name.equals("check")){
							xpp.next();
							String str = xpp.getText();
							// A check inside a check box group is added to the group
							if (field == null || field.viewType != M4Field.ViewType_CHECKGRP){
								field = new M4Field(id++, M4Field.ViewType_CHECK, str);
							}else{
								field.addField(M4Field.ViewType_CHECK, str);
							}
						}else if (name.equals("choice")){
							xpp.next();
							field = new M4Field(id++, M4Field.ViewType_CHOICE, xpp.getText());
						}
				// START_TAG falls through to this case, which only breaks.
				case	XmlPullParser.TEXT:
						break;
				case	XmlPullParser.END_TAG:
						name = xpp.getName();
						if (name.equals("title")){
							fields.add(field);
						}else if (name.equals("header")){
							fields.add(field);
						}else if (name.equals("text")){
							fields.add(field);
						}else if (name.equals("edit")){
							fields.add(field);
						}else if (name.equals("date")){
							fields.add(field);
						}else if (name.equals("time")){
							fields.add(field);
						}else if (name.equals("datetime")){
							fields.add(field);
						}else if (name.equals("checkgrp")){
							// Marks the group as set and clears field, so later check tags are not
							// taken as members of this group.
							field.isSet = true;
							fields.add(field);
							field = null;
						}else if (name.equals("check") &&
								  field.viewType == M4Field.ViewType_CHECK){
							field.isSet = true;
							field.value = "No";
							fields.add(field);
						}else if (name.equals("choice")){
							// Copies any collected choice texts into the field, then sets the
							// value to the choice at the field's selection index.
							int numOfChoices = list.size();
							if (numOfChoices > 0){
								field.choices = new String[numOfChoices];
								for (int i = 0;i < numOfChoices;i++){
									field.choices[i] = list.get(i);
								}
								list.clear();
							}
							field.isSet = true;
							field.value = field.choices[field.selection]; 
							fields.add(field);
						}
				} // end switch
				eventType = xpp.next();
			} // end while
		}catch(Exception e){
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		// Produces "Form <index> <id> <label>" followed by a newline, using the label stored in
		// the row rather than formLabel.
		str.append("Form " + getStringData(FORMINDEX));
		str.append(" " + getStringData(FORMID));
		str.append(" " + getStringData(FORMLABEL) + "\n");
		
		return str.toString();
	}
}
