/*
 * Integer codes for driver actions, covering session, workday, route, stop, item and trailer
 * steps, numbered 0 through 45 with no gaps or repeats.
 */
package com.zallevio.model;

public class M4Action {

	// actions
	public static final int ACT_WARNING = 0;
	/**
	 * Codes 1 to 5 cover registration, reset, login, logout and the main screen.
	 */
	public static final int ACT_REGISTER = 1;
	public static final int ACT_RESET = 2;
	public static final int ACT_LOGIN = 3;
	public static final int ACT_LOGOUT = 4;
	public static final int ACT_MAIN = 5;
	/**
	 * Codes 6 to 26 cover the workday, route choice, breaks, messages, stop detail and item
	 * editing.
	 */
	public static final int ACT_BEGINWORKDAY = 6;
	public static final int ACT_ENDWORKDAY = 7;
	public static final int ACT_SELECTROUTE = 8;
	public static final int ACT_DOWNLOADROUTE = 9;
	public static final int ACT_ROUTE = 10;
	public static final int ACT_ADDSTOP = 11;
	public static final int ACT_ADDBREAK = 12;
	public static final int ACT_BREAK = 13;
	public static final int ACT_LONGBREAK = 14;
	public static final int ACT_MESSAGE = 15;
	public static final int ACT_SENDMESSAGE = 16;
	public static final int ACT_RECEIVEMESSAGE = 17;
	public static final int ACT_DIRECTION = 18;
	public static final int ACT_STOPDETAIL = 19;
	public static final int ACT_PROCESS = 20;
	public static final int ACT_FORMS = 21;
	public static final int ACT_SETASNEXT = 22;
	public static final int ACT_ITEMS = 23;
	public static final int ACT_ITEMDETAIL = 24;
	public static final int ACT_MODIFYITEM = 25;
	public static final int ACT_ADDITEM = 26;
	/**
	 * Codes 27 to 43 record events at a stop: arrival and departure, status, COD, scans,
	 * signatures, pictures, loading and unloading, and trailer handling.
	 */
	public static final int ACT_ARRIVE = 27;
	public static final int ACT_DEPART = 28;
	public static final int ACT_SETSTATUS = 29;
	public static final int ACT_COD = 30;
	public static final int ACT_SCAN = 31;
	public static final int ACT_SIGNATURE = 32;
	public static final int ACT_PICTURE = 33;
	public static final int ACT_START = 34;
	public static final int ACT_FINISH = 35;
	public static final int ACT_BEGINUNLOAD = 36;
	public static final int ACT_ENDUNLOAD = 37;
	public static final int ACT_BEGINLOAD = 38;
	public static final int ACT_ENDLOAD = 39;
	public static final int ACT_HOOKTRAILER = 40;
	public static final int ACT_DROPTRAILER = 41;
	public static final int ACT_ADDTRAILER = 42;
	public static final int ACT_SWITCHTRAILER = 43;
	/**
	 * Each value is an explicit literal, so reordering declarations never changes a code.
	 */
	public static final int ACT_MILEAGE = 44;
	public static final int ACT_ITEMEXCEPTION = 45;

}
