package com.zallevio.models;

/**
 * One element of a printed label: a text (type 0), a QR code (type 1), or a horizontal (type 2)
 * or vertical (type 3) line, placed at y/x in printer dots.
 */
public class PrintSpecModel
{
	// the spec name, e.g. "S1" (several line specs share one)
	private String name;
	private String label;
	private int type;
	private float y;
	private float x;
	// line length in dots, 0 for text and QR codes
	private int length;
	private String fontName;
	// the font size, the QR multiplier, or the line thickness
	private float fontSize;

	// text
	public PrintSpecModel(String name, String label, float y, float x, String fontName, float fontSize)
	{
		this(name, label, 0, y, x, 0, fontName, fontSize);
	}

	// QR code (no font)
	public PrintSpecModel(String name, String label, int type, float y, float x, float fontSize)
	{
		this(name, label, type, y, x, 0, null, fontSize);
	}

	// line: the string is its (empty) label
	public PrintSpecModel(String name, int type, float y, float x, int length, String label, float fontSize)
	{
		this(name, label, type, y, x, length, null, fontSize);
	}

	private PrintSpecModel(String name, String label, int type, float y, float x, int length, String fontName, float fontSize)
	{
		this.name = name;
		this.label = label;
		this.type = type;
		this.y = y;
		this.x = x;
		this.length = length;
		this.fontName = fontName;
		this.fontSize = fontSize;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public int getType()
	{
		return type;
	}

	public float getY()
	{
		return y;
	}

	public float getX()
	{
		return x;
	}

	public int getLength()
	{
		return length;
	}

	public String getFontName()
	{
		return fontName;
	}

	public float getFontSize()
	{
		return fontSize;
	}
}
