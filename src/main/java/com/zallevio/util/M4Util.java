/*
 * Static helpers that turn strings into tokens, dates, times and capitalised text, and that format
 * epoch milliseconds or read locale settings. Date strings use fixed-width digit layouts
 * (yyyyMMdd, HHmm or Hmm, yyyyMMddHHmm with optional ss) read with substring and Integer.valueOf,
 * so non-digit input throws NumberFormatException. Display output goes through
 * java.text.DateFormat in the default locale, while Dttm and the to24Hr methods build fixed
 * numeric patterns. Dttm() also writes the shared static Dtstr, which callers read after calling
 * it.
 */
package com.zallevio.util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class M4Util
{
	/**
	 * Date part (yyyyMMdd) of the instant last formatted by Dttm(); null until Dttm() has run
	 * once, and shared by every caller.
	 */
	public static String Dtstr;

	/**
	 * Maps 1 to JAN through 12 to DEC; values above 12 give an empty string, while 0 or a negative
	 * number indexes below the array and throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMonthName(int num) {
		return num <= months.length ? months[num - 1] : "";
	}

	public static final String[] months = {
		"JAN", 
		"FEB", 
		"MAR", 
		"APR", 
		"MAY", 
		"JUN", 
		"JUL", 
		"AUG", 
		"SEP", 
		"OCT", 
		"NOV", 
		"DEC" 
	};	
	
	
	/**
	 * Splits on the literal delimiter (not a regex) and keeps empty tokens, so "a,,b" with ","
	 * gives a, an empty token, then b. A null string throws inside the try and yields an empty
	 * Vector.
	 */
	public static Vector ParseString(String szStr, String szDelimiter)
	{
		int nFrom=0;
		Vector tokens = new Vector();
		try {
			// The delimiter is appended when absent so the loop also captures the last token:
			// "a,b" becomes "a,b,", while "a," is left as is and gives just a.
			if(szStr.endsWith(szDelimiter)){
				szStr = new String(szStr);
			}
			else {
				szStr = new String(szStr+szDelimiter);
			}
			while(szStr.indexOf(szDelimiter, nFrom)!=-1){
				int nTo = szStr.indexOf(szDelimiter, nFrom);
				tokens.addElement(szStr.substring(nFrom, nTo));
				// Skips past the whole delimiter so a multi-character delimiter is not matched
				// again from its own middle.
				nFrom = nTo + szDelimiter.length();
			}
		} catch (Exception e) { }
		return tokens;
	}

	public static String[] splitString(String values, String delimiter)
	{
		Vector tokens = ParseString(values, delimiter);
		int len=0;
		// Returns null rather than an empty array when ParseString found no tokens, as happens for
		// null input.
		if ((len = tokens.size())>0){
			String[] retVal = new String[len];
			tokens.copyInto(retVal);
			return retVal;
		}
		return null;
	}

	/* Upper First char and LowerCase rest */
	public static String toFirstUpper(String s){
		
		// Strings of three characters or fewer come back untouched, so "abc" stays "abc" while
		// "hELLO" becomes "Hello"; null throws.
		if(s.length() > 3){
			s = new StringBuffer().append(s.toUpperCase().substring(0, 1)).append(s.toLowerCase().substring(1)).toString();	
		}
		
		return s;
	}
	
	/* Upper First char of every words in lower case . . . */
	public static String toCapWords(String s){
	
		if(s != null){
			// Splitting on single spaces leaves empty pieces for runs of spaces, and those add
			// nothing, so "hELLO  wORLD" comes out as "Hello World" once the trailing space is
			// trimmed.
			String[] s1 = s.split(" "); 
			
			if(s1 != null){
				StringBuffer sb = new StringBuffer();
				for(int i=0,I=s1.length;i < I;i++) {
					if(s1[i] != null && s1[i].length() > 0) {
						sb.append(s1[i].toUpperCase().substring(0, 1));
						if(s1[i].length() > 1) {
							sb.append(s1[i].toLowerCase().substring(1));
							sb.append(" ");	
						}
						else {
							sb.append(" ");
						}
					}
					else {
						sb.append(s1[i]);
					}
				}
				// An empty input splits to one empty piece, leaves the buffer empty and falls
				// through to return null, the same result as null input.
				if(sb.length() > 0){	
					return sb.toString().trim();
				}
			}						
		}
		return null;
	}
	/**
	 * Builds the 14-digit yyyyMMddHHmmss local time from the deprecated Date getters, where
	 * getYear counts from 1900 and getMonth starts at 0.
	 */
	public static String Dttm(){

		Calendar cal = Calendar.getInstance();
		long timeMil = cal.getTimeInMillis();
		Date d = new Date(timeMil);
		String mL = String.format("%04d%02d%02d%02d%02d%02d",1900+d.getYear(),d.getMonth()+1,d.getDate(),d.getHours(),d.getMinutes(),d.getSeconds());
		// Taken from the same Date as mL, so Dtstr and the returned string never fall on different
		// days.
		Dtstr = String.format("%04d%02d%02d",1900+d.getYear(),d.getMonth()+1,d.getDate());
		return mL;
	} 


	/**
	 * Same 14-digit layout for a given epoch value in the default time zone; Dtstr is left
	 * unchanged.
	 */
	public static String Dttm(long timeMil) {

		Date d = new Date(timeMil);
		return String.format("%04d%02d%02d%02d%02d%02d",1900+d.getYear(),d.getMonth()+1,d.getDate(),d.getHours(),d.getMinutes(),d.getSeconds());
	} 
	
	/* yyyymmdd date string to display in the default date format */
	public static String formatDateYYYYMMDD(String dateString) {
		// Input that is null or not exactly eight characters yields a single space instead of a
		// formatted date.
		Date date = toDateYYYYMMDD(dateString);
		if(date != null){
			return DateFormat.getDateInstance().format(date.getTime());
		}
		else {
			return " ";	
		}
	}
	
	/**
	 * Renders yyyyMMdd as a two-digit day, the month abbreviation and the year; with no null or
	 * length check, input shorter than eight characters throws.
	 */
	public static String formatUKDateYYYYMMDD(String dateString) {
		int year = Integer.valueOf(dateString.substring(0, 4));
		int month = Integer.valueOf(dateString.substring(4, 6));
		int date = Integer.valueOf(dateString.substring(6, 8));
		return String.format("%02d %s %04d",date,M4Util.getMonthName(month),year);
	}	
	/* 24HRs time in string to display in short time format */
	public static String formatTimeHHMM(String timeString) {
		Date date = toDateHHMM(timeString);
		if(date != null){
			return toTime(date.getTime());
		}
		else {
			return " ";	
		}
	}
	/* Fill DateTime into Date variable */
	public static Date toDateYYYYMMDD(String dateString){
		// The result starts from the current moment, so it keeps the present time of day.
		Date date;
		if(dateString != null && dateString.length() == 8){
			date=new Date();
			int year=Integer.valueOf(dateString.substring(0, 4));
			int month=Integer.valueOf(dateString.substring(4, 6));
			int dates=Integer.valueOf(dateString.substring(6, 8));
			date.setYear(year-1900);
			// The day is set to 1 before the month so today's day-of-month cannot overflow a
			// shorter target month: on the 31st, setting the month to April first would roll over
			// into May.
			date.setDate(1);
			date.setMonth(month-1);
			date.setDate(dates);
		}
		else {
			date=null;
		}
		return date;
	}
	/* Fill HHMM time into Date variable */
	public static Date toDateHHMM(String timeString){
		Date date;
		if(timeString != null){			
			// Three characters are read as Hmm ("930" gives 9:30); any other length uses the first
			// four as HHmm, and fewer than four characters throw StringIndexOutOfBoundsException.
			int hour=Integer.valueOf(timeString.length()==3 ? timeString.substring(0, 1) : timeString.substring(0, 2));
			int min=Integer.valueOf(timeString.length()==3 ? timeString.substring(1, 3) : timeString.substring(2, 4));
			// Date and seconds come from the current moment; only the hour and minute are
			// replaced.
			date=new Date();
			date.setHours(hour);
			date.setMinutes(min);
		}
		else {
			date=null;
		}
		return date;
	}

	/* Returns time from hhmm format */	
	public static String toTime(String timeString) {
		// Only lengths 4 (HHmm) and 3 (Hmm) are formatted, in the locale's short time style;
		// anything else, including null, returns an empty string.
		String szRetVal = "";
		if (timeString != null && timeString.length()==4){
			String HH=timeString.substring(0, 2);
			String mm=timeString.substring(2, 4);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HH));
			c.set(Calendar.MINUTE,Integer.parseInt(mm));
			szRetVal= DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
		}
		else if(timeString != null && timeString.length()==3){
			String H=timeString.substring(0, 1);
			String mm=timeString.substring(1, 3);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(H));
			c.set(Calendar.MINUTE,Integer.parseInt(mm));
			szRetVal= DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
		}
		return szRetVal;
	}

	/**
	 * Returns 0 for null or for text that Integer.parseInt rejects, so a real 0 cannot be told
	 * apart from a failed parse.
	 */
	public static synchronized int toIntValue(String s) {
		int retVal = 0;

		if (s != null) {
			try {
				retVal = Integer.parseInt(s);
			} catch (Exception e) {
			}
		}

		return retVal;
	}	

	/* Fill yyyymmddhhmm into Date variable */
	public static Date toUnixTime(String dateString){
		// Returns a Date, not a timestamp. Fourteen characters also set the seconds; 12 or 13 set
		// the fields up to minutes; lengths 1 to 11 return the current moment unchanged; null or
		// empty returns null.
		Date date;
		if(dateString != null && dateString.length()>0){			
			date=new Date();
			int l=dateString.length();
			
			if(l==14){
				int ss=Integer.valueOf(dateString.substring(12, 14));
				date.setSeconds(ss);
			}
			if(l>=12){
				int year=Integer.valueOf(dateString.substring(0, 4));
				int month=Integer.valueOf(dateString.substring(4, 6));
				int dates=Integer.valueOf(dateString.substring(6, 8));
				int hour=Integer.valueOf(dateString.substring(8, 10));
				int min=Integer.valueOf(dateString.substring(10, 12));
				date.setYear(year-1900);
				// Day reset to 1 before the month for the same overflow reason as in
				// toDateYYYYMMDD.
				date.setDate(1);
				date.setMonth(month-1);
				date.setDate(dates);
				date.setHours(hour);
				date.setMinutes(min);
			}
		}
		else {
			date=null;
		}
		return date;
	}
	/**
	 * Uppercases the first character and each one after a space, apostrophe, hyphen, slash or
	 * period, lowercasing the rest: "new york/n.j." becomes "New York/N.J.".
	 */
	public static String changeStringCase(String text) {
	    StringBuilder result = new StringBuilder();
	    boolean makeUpper = true;
	    for (char c : text.toCharArray()) {
	        if (makeUpper) {
	            c = Character.toUpperCase(c);
	        } else {
	            c = Character.toLowerCase(c);
	        }
	        result.append(c);
	        // Checked after appending, so the current character decides the case of the next one.
	        if (" '-/.".indexOf(c) >= 0) {
	            makeUpper = true;
	        } else {
	            makeUpper = false;
	        }
	    }   
	    return result.toString();
	}

	public static String toDate(long dL) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(dL);
	}	

	public static String toTime(long dL) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(dL);
	}

	/**
	 * Always MM/dd/yyyy HH:mm in the default time zone, whatever the locale.
	 */
	public static String to24HrDateTime(long dL) {

		Calendar c=Calendar.getInstance();
		c.clear();
		c.setTimeInMillis(dL);

		return String.format("%02d/%02d/%04d %02d:%02d",
				c.get(Calendar.MONTH)+1,
				c.get(Calendar.DATE),
				c.get(Calendar.YEAR),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE));
	}
	/**
	 * The hour is not zero-padded, so five past nine gives "9:05" while minutes always have two
	 * digits.
	 */
	public static String to24HrTime(long dL) {

		Calendar c=Calendar.getInstance();

		c.clear();
		c.setTimeInMillis(dL);

		return c.get(Calendar.HOUR_OF_DAY)+":"+String.format("%02d", c.get(Calendar.MINUTE));
	}
	public static String toDateTime(long dL) {

		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(dL);
	}
	public static String getCurrencySysmbol()
	{
		// Currency.getInstance throws IllegalArgumentException when the default locale's country
		// is missing or has no currency.
		Currency currency = Currency.getInstance(Locale.getDefault());
		return currency.getSymbol();
	}

  public static boolean isLocaleUS()
  {
    return Locale.getDefault().equals(Locale.US);
  }
  
  /**
   * Collects the text right of the first '=' in each comma-separated entry, so "a=x,b=y" gives {x,
   * y}. Entries without '=' are skipped, and null or '='-free input yields an empty array, never
   * null.
   */
  public static String[] getDisplayImageTypes(String extraId)
  {
	  	List<String> outList = new ArrayList<String>();

    	if (extraId != null && extraId.contains(","))
    	{
    		String[] typeArry = extraId.split(",");
    				
    		for (int i = 0; i < typeArry.length; i++)
    			if (typeArry[i] != null && typeArry[i].contains("="))
    			{
    	    		// Limit -1 keeps a trailing empty value, so "a=" adds an empty string instead
    	    		// of leaving temp with no index 1.
    	    		String[] temp = typeArry[i].split("=", -1);
    	    		outList.add(temp[1]);
    			}

    	}
    	else if (extraId != null && extraId.contains("="))
    	{
    		String[] temp = extraId.split("=", -1);
    		outList.add(temp[1]);
    	}
    	
    	
    	String[] retVal = new String[outList.size()];
    	
    	for (int i = 0; i < outList.size(); i++)
    		retVal[i] = outList.get(i);
    	
		return retVal;
  }
  
  /**
   * Returns the key left of '=' from the last comma-separated entry containing extraData anywhere,
   * in key or value, or "" when none match. With picType "P1=front,P2=back" and extraData "back"
   * the result is "P2".
   */
  public static String getPicType(String extraData, String picType)
  {
	  	List<String> outList = new ArrayList<String>();
	  	String retVal = "";

    	if (picType != null && picType.contains(","))
    	{
    		String[] picTypeArray = picType.split(",");
    				
    		for (int i = 0; i < picTypeArray.length; i++)
    			if (picTypeArray[i] != null && picTypeArray[i].contains("=") && picTypeArray[i].contains(extraData))
    			{
    	    		String[] temp = picTypeArray[i].split("=");
    	    		retVal = (temp[0]);
    			}

    	}
    	else if (picType != null && picType.contains("=") && picType.contains(extraData))
    	{
    		String[] temp = picType.split("=");
    		retVal =(temp[0]);
    	}
        
		return retVal;
  }
}
