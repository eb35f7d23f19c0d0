/*
 * Reads a registration XML file into a static list of records and looks records up by key.
 * InitRegisterXML resolves the file path, walks the pull-parser events and fills one string array
 * per CHEETAH_M2 element. Each finished array goes through addRegisterXML into registerXMLs.
 * getRegisterInfo then finds the first record whose KEY matches and formats it with toString. The
 * list is static and shared, and InitRegisterXML clears it first, so lookups only see the last
 * load.
 */
package com.zallevio.comm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegisterXML 
{
	/**
	 * Positions in each record's values array; they match the order of arrXmlTags and
	 * arrXmlRequired, so a tag's index in arrXmlTags is its slot here.
	 */
	public static final int IDX_KEY = 0;
	public static final int IDX_BASECODE = 1;
	public static final int IDX_CLITYPE = 2;
	public static final int IDX_EVENTID = 3;
	public static final int IDX_FLAGS = 4;
	public static final int IDX_URL = 5;
	public static final int IDX_ITEMLAYOUT = 6;
	public static final int IDX_LABELNAME = 7;
	
	private static final String XML_HEADER = "CHEETAH_M2";
	private static final String XML_KEY = "KEY";
	private static final String XML_BASECODE = "BASECODE";
	private static final String XML_CLITYPE = "CLITYPE";
	private static final String XML_EVENTID = "EVENTID";
	private static final String XML_FLAGS = "FLAGS";
	private static final String XML_URL = "URL";
	private static final String XML_ITEMLAYOUT = "ITEMLAYOUT";
	private static final String XML_LABELNAME = "LABELNAME";
	
	private static final String [] arrXmlTags = { XML_KEY,XML_BASECODE,XML_CLITYPE,XML_EVENTID,XML_FLAGS,XML_URL,XML_ITEMLAYOUT,XML_LABELNAME };
	/**
	 * Only ITEMLAYOUT and LABELNAME may be empty; an empty value for any other tag ends parsing
	 * with RC_MissRequiredValue.
	 */
	private static final boolean [] arrXmlRequired = { true,true,true,true,true,true,false,false };
	
	private static final String xmlFileName = "CheetahM4Reg.xml";
	
	private static final int TAG_MAX = arrXmlTags.length;

    public static final int RC_OK = 0;
    public static final int RC_NotExist = 1;
    public static final int RC_XMLParserError = 2;
    public static final int RC_MissRequiredValue = 3;
    public static final int RC_InvalidValue = 4;
    
    /**
     * Stays null until the first record is added, so getRegisterInfo returns null both when no
     * file was loaded and when the key is absent.
     */
    private static List<RegisterXML> registerXMLs = null;
    private String[] values;
    
    /**
     * Linear search that returns the formatted string of the first record with this key, so a
     * later duplicate key is never reached.
     */
    public static String getRegisterInfo(String key)
    {
    	String info = null;
    	if (key != null && registerXMLs != null)
    	{
    		for (RegisterXML registerXML : registerXMLs)
    		{
    			if (registerXML.get(IDX_KEY).equals(key))
    			{
    				info = registerXML.toString();
    				break;
    			}
    		}
    	}
    	return info;
    }
    
    private static void addRegisterXML(String[] tagValues)
    {
    	if (tagValues != null)
    	{
    		RegisterXML register = new RegisterXML(tagValues);
    		if (registerXMLs == null)
    			registerXMLs = new ArrayList<RegisterXML>();
    		registerXMLs.add(register);
    		
    	}
    }
    
	/**
	 * Returns RC_NotExist when the file is absent, RC_OK on a full parse, or the code of the first
	 * error. Records completed before an error stay in the list.
	 */
	public static int InitRegisterXML(File ixmlDir) 
	{
		int retcd = RC_NotExist;
		String curTag;
		registerXMLs = null;
		
		String xmlDirPath = ixmlDir.getAbsolutePath();
		// The file sits in a cheetah directory beside the package directory. For example,
		// /data/data/com.zallevio.ui/files becomes /data/data/cheetah. If the package name is not
		// found, xmlDir stays null and the bare file name is used.
		int pos = xmlDirPath.indexOf("com.zallevio.ui");
		File xmlDir = null;
		if (pos > 0)
		{
			xmlDir = new File(xmlDirPath.substring(0, pos) + "cheetah");
		}
		// With a null parent, File resolves the bare name against the process working directory.
		File xmlFile = new File(xmlDir,xmlFileName);
		if (xmlFile != null)
		{
			boolean exists = xmlFile.exists();
			BufferedInputStream in = null;
			try 
			{
				if (exists) 
				{
					// Set once the file exists; any later error overwrites it and stops the loop
					// through done.
					retcd = RC_OK;
					List<String> xmlTags = new ArrayList<String>();
		    		for (String tag : arrXmlTags)
		    			xmlTags.add(tag);
		    			
					in = new BufferedInputStream(new FileInputStream(xmlFile));
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			        factory.setNamespaceAware(false);
			        XmlPullParser xpp = factory.newPullParser();
			        xpp.setInput( in, "UTF-8" );
			        int eventType = xpp.getEventType();
			        boolean done = false;
			        // -1 means the parser is not inside a field element; otherwise it holds that
			        // field's index until the matching end tag.
			        int curStartIdx = -1;
			        String [] arrTagValues = null;
			        
			    	while (!done && eventType != XmlPullParser.END_DOCUMENT)
			    	{
			    		if ( eventType == XmlPullParser.START_TAG )
			    		{
			    			curTag = xpp.getName();
			    			// A start tag while a field is still open means nested elements, which
			    			// the format does not allow.
			    			if (curStartIdx >= 0)
			    			{
			    				retcd = RC_XMLParserError;
			    				done = true;
			    			}
			    			else if (curTag.equals(XML_HEADER)) 
							{
			    				curStartIdx = -1;
			    				// A fresh array for each header element, so each record owns its
			    				// own values.
			    				arrTagValues = new String[TAG_MAX];
							} 
			    			else
			    			{
			    				curStartIdx = xmlTags.indexOf(curTag);
			    				if (curStartIdx >= 0)
			    				{
			    					// Steps onto the field's text event; the loop's own next() at
			    					// the bottom then moves on to the field's end tag.
			    					xpp.next();
			    					String tagValue = xpp.getText();
			    					
			    					if (tagValue != null && tagValue.trim().length() > 0)
			    					{
			    						boolean valid = true;
			    						if (curStartIdx == IDX_URL)
			    						{
			    							// A URL must split into exactly three colon-separated
			    							// parts; for example "a:b:c" gives 3 and passes, while
			    							// "a:b" gives 2 and is invalid.
			    							String [] values = tagValue.split(":");
			    							if (values == null || values.length != 3)
			    							{
			    								valid = false;
			    							}
			    						}
		    							
		    							// A null array means the field appeared before any header
		    							// element, which is also reported as RC_InvalidValue.
		    							if (valid && arrTagValues != null)
		    							{
		    								arrTagValues[curStartIdx] = tagValue;
		    							}
		    							else
		    							{
		    								retcd = RC_InvalidValue;
		    								done = true;
		    							}
			    					}
			    					else if (arrXmlRequired[curStartIdx])
			    					{
			    						retcd = RC_MissRequiredValue;
			    						done = true;
			    					}
			    				}
			    			}
			    		}
	    				else if (eventType == XmlPullParser.END_TAG)
	    				{
	    					curTag = xpp.getName();
				    		if (curTag.equals(XML_HEADER)) 
							{
		    					if (curStartIdx >= 0)
			    				{
		        					retcd = RC_XMLParserError;
			    					done = true;
			    				}
		    					else
		    					{
		    						curStartIdx = -1;
		    						if (arrTagValues != null)
		    							addRegisterXML(arrTagValues);
		    					}
							} 
	    					else if (xmlTags.indexOf(curTag) != curStartIdx)
	    					{
	    						retcd = RC_XMLParserError;
	    						done = true;
	    					}
	    					else 
	    						curStartIdx = -1;
	    				}
			    		eventType = xpp.next();
			    	}
			        
				}
			} catch (Exception e) {
				// Any I/O or parser exception, including a malformed document, becomes
				// RC_XMLParserError.
				retcd = RC_XMLParserError;
			} finally {
				if (in != null)
				{
					try { in.close(); } catch (Exception e) { }
				}
			}
	        
		}
		return (retcd);
	}
	
	public RegisterXML(String[] tagValues)
	{
		values = tagValues;
	}
	
	/**
	 * A negative index gives null; an index of TAG_MAX or more is not checked here.
	 */
	public String get(int tagIdx)
	{
		String value = null;
		if (values != null && tagIdx >= 0)
			value = values[tagIdx];
		return (value);
	}
	
	/**
	 * Emits every field except KEY, with empty text for null values. For example, BASECODE B,
	 * CLITYPE T, EVENTID E, FLAGS F, URL h:p:c and no optional fields give
	 * "GOT=0|BSK=B|TYP=T|EVT=E|FLG=F|CGI=h:p:c|ITEMLAYOUT=|LABEL=|".
	 */
	public String toString()
	{
		String out = null;
		if (values != null)
		{
			StringBuffer sb = new StringBuffer("GOT=0|");
			for (int ii = 0; ii < TAG_MAX; ii++) 
			{
				String value = values[ii];
		    	if (value == null)
		    		value = "";
		    	
		    	switch(ii)
		    	{
		    		case IDX_BASECODE:
						sb.append("BSK=" + value + "|");
		    			break;
		    		case IDX_CLITYPE:
						sb.append("TYP=" + value + "|");
		    			break;
		    		case IDX_EVENTID:
						sb.append("EVT=" + value + "|");
		    			break;
		    		case IDX_FLAGS:
						sb.append("FLG=" + value + "|");
		    			break;
		    		case IDX_URL:
						sb.append("CGI=" + value + "|");
		    			break;
		    		case IDX_ITEMLAYOUT:
		    			sb.append("ITEMLAYOUT=" + value + "|");
		    			break;
		    		case IDX_LABELNAME:
		    			sb.append("LABEL=" + value + "|");
		    			break;
		    	}
		    }
		    out = sb.toString();
		}
		return (out);
	}
	
}
