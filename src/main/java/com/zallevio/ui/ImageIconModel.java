/*
 * Plain data for one icon row: id, label, drawable resource id, optional class and an enabled
 * flag, which the four-argument constructor sets to true.
 */
package com.zallevio.ui;

final class ImageIconModel
{
	int id;
	String txt;
	int icon;
	Class cmd;
	boolean enabled;
	
	ImageIconModel(int id, String txt, int icon, Class cmd)
	{
		this.id = id;
		this.txt = txt;
		this.icon = icon;
		this.cmd = cmd;
		this.enabled = true;
	}

	ImageIconModel(int id, String txt, int icon, Class cmd, boolean enable)
	{
		this.id = id;
		this.txt = txt;
		this.icon = icon;
		this.cmd = cmd;
		this.enabled = enable;
	}

} //ImageIconModel
