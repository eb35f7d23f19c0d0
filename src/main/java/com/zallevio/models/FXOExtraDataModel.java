/*
 * Splits a caret-delimited line into exactly 19 trimmed fields, drops fields past 19 and pads
 * missing ones with empty strings; a null line leaves data null.
 */
package com.zallevio.models;

import com.zallevio.util.M4Util;

public class FXOExtraDataModel
{
	public String[] data;

	public FXOExtraDataModel(String line)
	{
		if( line != null ) {
			data = new String[19];
			String[] field = M4Util.splitString(line, "^");
			if( field != null ) {
				int maxLength = field.length <= 19 ? field.length : 19;
				for( int i = 0; i < maxLength; i++ ) {
					data[i] = field[i] != null ? field[i].trim() : null;
				}
				if( field.length < 19 ) {
					for( int i = field.length; i < 19; i++ ) {
						data[i] = "";
					}
				}
			}
		}
	}
}
