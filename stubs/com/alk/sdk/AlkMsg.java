package com.alk.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the CoPilot navigation SDK's messages (com.alk.sdk.AlkMsg), which Maven Central does
 * not serve. There is no navigation app here: every message the app hands over (trips, addresses,
 * coordinates, options) is kept in {@link #sent} for a test to read, and nothing is navigated. The SDK
 * starts but never connects.
 */
public class AlkMsg {
	/** Each message handed over, in order, as its name followed by its arguments. */
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	private static boolean started;
	private static int trips;

	private static void keep(String name, Object... args) {
		sent.add(name + Arrays.toString(args));
	}

	public static synchronized int Msg_StartUp(String callback, String path, boolean a, boolean b,
			boolean c, int flags, Object receiver) {
		keep("Msg_StartUp", callback, path, a, b, c, flags);
		started = true;
		return 1;
	}

	public static synchronized int Msg_HasStarted() {
		return started ? 1 : 0;
	}

	public static int Msg_IsConnected() {
		return 0;
	}

	public static void Msg_ShowGUI(int id, String text, int a, int b, int c) {
		keep("Msg_ShowGUI", id, text, a, b, c);
	}

	public static void Msg_UpdateOptions(int options, boolean a, boolean b, String callback, int flags,
			Object receiver) {
		keep("Msg_UpdateOptions", options, a, b, callback, flags);
	}

	/** Opens a trip and returns its handle. */
	public static synchronized int Msg_TripLoad(int type, int a, int flags) {
		keep("Msg_TripLoad", type, a, flags);
		return ++trips;
	}

	public static void Msg_TripAddStopWithHouseNum(int trip, String name, String houseNumber,
			String address, String city, String state, String zip, String county, int lat, int lon,
			int flags, String a, String b, String c, int d) {
		keep("Msg_TripAddStopWithHouseNum", trip, name, houseNumber, address, city, state, zip, county,
				lat, lon, flags, a, b, c, d);
	}

	public static void Msg_SendTrip(int trip, int a, int b, int flags) {
		keep("Msg_SendTrip", trip, a, b, flags);
	}

	public static void Msg_ParserDelete(int trip) {
		keep("Msg_ParserDelete", trip);
	}

	/** No navigation app sends data here, so the out arrays are left as they are. */
	public static void Msg_GenericDataGet(int dataId, int[] out1, int[] out2) {
	}
}
