/*
 * Turns driver, stop and item events into pipe-delimited text packets and talks to the server
 * through shared static state that Init must set up first. Login, registration, route listing,
 * route download, mileage and status calls go out synchronously over CSS_TcpConn. Their replies
 * are split on "|" and written into M4Profile, while currFailCount and ErrMsg record the outcome.
 * Most stop and item events are instead added to CSS_Outbox under a short command code, and a few
 * requests run as AsyncTask HTTP calls. Host, port and MURL come from a primary or a secondary
 * server row, and ServerRecovery pushes a switch between them into the live threads.
 */
package com.zallevio.comm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nornelia.android.conn.lib.CssTcpConn;
import com.nornelia.android.geofence.lib.CssGPSFix;
import com.nornelia.android.gps.lib.CssGetLocation;
import com.nornelia.android.pktinbox.lib.CssApiClient;
import com.nornelia.android.pktinbox.lib.CssRecvPktThread;
import com.nornelia.android.pktoutbox.lib.CssPktOutbox;
import com.nornelia.android.pktoutbox.lib.CssSendPktThread;
import com.nornelia.android.sendgps.lib.CssSendGpsThread;
import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.managers.JRNRetCodeManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemData;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.ui.VHookDrop;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Offline;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VMessage;
import com.zallevio.view.AlertStopUpdate;
import com.zallevio.view.SplitTicketsFlash;
import com.zallevio.view.VStop;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * All members, nested task classes included, are static, so every piece of state here is
 * process-wide and shared by all callers.
 */
public class MobilSend
{
	/**
	 * Connection used by the synchronous request/response calls. Init creates it from CSS_Host and
	 * CSS_Port, and ServerRecovery replaces it when the server row changes. Register and
	 * checkServerState(host, port) open their own temporary connections instead.
	 */
	public static CssTcpConn CSS_TcpConn;
	public static String CSS_Host;
	public static int CSS_Port;
	public static String CSS_MURL;
	/**
	 * Read from profile key CLI in Init and overwritten by Register. It goes into most packets and
	 * is copied into the send and receive threads when they are created.
	 */
	public static String CSS_Key;

	/**
	 * Packet store that the fire-and-forget methods add to. It is created once in startSend and
	 * also handed to the GPS thread, so those methods need Init to have run.
	 */
	public static CssPktOutbox CSS_Outbox;
	public static CssRecvPktThread CSS_ReceiveThread;
	public static CssSendPktThread CSS_SendThread;
	public static CssSendGpsThread CSS_SendGPSThread;
	public static CssGetLocation CSS_LocMgr;
	public static CssApiClient CSS_ApiClient;
	/**
	 * GPS send interval in milliseconds. Server replies give it in seconds, so a reply of 30
	 * becomes 30000; the 60000 default applies until a reply sets it.
	 */
	public static int CSS_SendGPSThread_Freq = 60000;

	public static String	CSS_PhoneNumber;
	public static String	CSS_Version;
	public static String	CSS_BuildVersion;
	public static String	CSS_DEVICEID;
	public static String	CSS_IP;

	/**
	 * Stage markers written under profile key NS: LOGIN around login and logout, CHRT while
	 * listing routes, ROUTE while downloading one, and MAIN once a login or download succeeds.
	 */
	public static final String NS_LOGIN = "LOGIN";
	public static final String NS_CHOOSEROUTE = "CHRT";
	public static final String NS_ROUTELIST = "ROUTE";
	public static final String NS_MAIN = "MAIN";

	public static String LocalHost;
	public static String LocalPort;

	/**
	 * Character limit for one form packet. Form and ItemForm split longer form data into IFM2
	 * chunks measured against it.
	 */
	private static final int MAX_PACKET_SIZE = 1995;
	private static int BatteryLevel;

	/**
	 * Counts synchronous calls in a row that got no reply. Any non-null reply resets it to 0, and
	 * ServerState compares it with MAX_FailureCount.
	 */
	private static int currFailCount = 0;
	private static final int MAX_FailureCount_Default = 10;
	/**
	 * Threshold for asking the server about its state. getMaxFailCount replaces it from profile
	 * key DRER when a secondary server is set up.
	 */
	private static int MAX_FailureCount = MAX_FailureCount_Default;

	/**
	 * Context saved by Init. It is used for resources, outbox and thread creation, phone info and
	 * the API clients, including those built inside the background tasks.
	 */
	private static Context ctx;

	private static BatteryReceiver bat_receiver;

	/**
	 * Index into ServerURLs: 0 selects the primary row and 1 the secondary row.
	 */
	public static int ServerState;

	/**
	 * Two rows of {host, port, MURL}. Row 0 comes from profile keys CGI, UDP and MURL, and row 1
	 * from CGI2, PORT2 and MURL2. It stays null until initServerURL, ServerRecovery or
	 * initServerURLs builds it, which is why ServerState checks it for null.
	 */
	private static String [][]ServerURLs;
	/**
	 * Serves both as the profile key for the saved server state and as the key looked for in an
	 * NS=DR reply.
	 */
	private static final String ServerRecovery = "DRSTATE";

	/**
	 * Holds the error text from the last call that set it. Some paths reset it to null when no
	 * reply comes, while others leave the previous value in place.
	 */
	public static String ErrMsg; // debugging

	/**
	 * Order matters here. initServerURL sets CSS_Host and CSS_Port before the connection and send
	 * thread copy them, and CSS_IP and CSS_Key are read before startSend passes them on. The battery
	 * receiver is registered only once, on the application context.
	 */
	public static synchronized void Init(Context context)
	{
		// Everything below depends on this context: the resource lookups, the outbox and thread
		// construction in startSend, and the receiver registration.
		ctx = context;

		LocalHost = ctx.getString(R.string.register_host);
		LocalPort = ctx.getString(R.string.register_port);

		// Created only once, so a repeated Init keeps the first location manager together with any
		// GPS handler already set on it.
		if(CSS_LocMgr == null)
			CSS_LocMgr = new CssGetLocation(ctx);
		CSS_Key = M4Profile.getData("CLI");

		initServerURL();

		// Created only if absent. In the secondary-server branch, ServerRecovery has already built
		// a connection, so this line does nothing in that case.
		if(CSS_TcpConn == null) CSS_TcpConn = new CssTcpConn(CSS_Host , CSS_Port);

		CSS_IP = M4Profile.getData("IP");

		// Creates the outbox and the send thread only while they are null. A later Init therefore
		// neither restarts them nor copies new settings into them.
		startSend(ctx);

		if (bat_receiver == null)
		{
			bat_receiver = new BatteryReceiver();
			ctx.getApplicationContext().registerReceiver(bat_receiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	/**
	 * Picks the server row at startup. If the stored state equals DRSTATE_ERR ("1"), it builds
	 * both rows and switches to the secondary one; otherwise it reads the primary host, port and
	 * MURL straight from the profile.
	 */
	private static synchronized void initServerURL()
	{
		// Reset to the primary row first; only the recovery branch below changes it.
		ServerState = 0;
		String err_state = M4Profile.getData(ServerRecovery);

		// ServerRecovery saves String.valueOf(state), so an earlier switch to row 1 stores "1" and
		// the next start lands in this branch.
		if(err_state != null && err_state.equals(DRSTATE_ERR))
		{
			ServerURLs = new String[][]{
					{M4Profile.getData("CGI"),M4Profile.getData("UDP"),M4Profile.getData("MURL")},//Primary Server URL
					{M4Profile.getData("CGI2"),M4Profile.getData("PORT2"),M4Profile.getData("MURL2")}};//Secondary Server URL
			// Set it to secondary
			ServerState  = 1;

			CSS_Host = ServerURLs[ServerState][0];
			// Unlike the primary branch, this parse has no try around it, so a non-numeric port
			// propagates out of Init.
			CSS_Port = Integer.parseInt(ServerURLs[ServerState][1]);
			CSS_MURL = ServerURLs[ServerState][2];

			MAX_FailureCount = getMaxFailCount();

			// ServerRecovery rebuilds the rows through initServerURLs, sets the same row again,
			// creates a fresh CSS_TcpConn and writes state 1 back to the profile.
			ServerRecovery(ServerState);
		}
		else
		{
			// Any failure here, such as a missing or non-numeric UDP value, is swallowed. CSS_Host
			// may already be set while CSS_Port and CSS_MURL keep their previous values, which is
			// 0 and null on a first start.
			try{
				CSS_Host = M4Profile.getData("CGI");
				CSS_Port = Integer.parseInt(M4Profile.getData("UDP"));
				CSS_MURL = M4Profile.getData("MURL");

			}catch (Exception e){}
		}
	}

	// NS=REG&KEY=<key>&CID=<phone>&V=<version>&DEV=<device>
	public static synchronized boolean Register(String cssKey, String cssPhoneNo, String host, int port, String userPhone, String verifyPhone)
	{
		// Registers the device and stores the reply in M4Profile. With a nonzero port it sends
		// NS=REG over a new CssTcpConn; with port 0 it builds the reply locally from host and
		// phoneToHex. It returns true only when the reply starts with GOT=0. Otherwise ErrMsg
		// receives the second reply token, null when there is none, or the exception text.
		boolean isOK = false;
		boolean isTcp = (port != 0);

		String respStr;
		// Set before the request so the key goes into the packet; it stays set even if
		// registration fails.
		CSS_Key = cssKey;

		try
		{
			if (isTcp)
			{
				CssTcpConn tcpConn = new CssTcpConn(host, port);
				String s;

				// A non-null userPhone adds the DEMOUSER and DEMOCO fields, and verifyPhone is
				// sent only in that case.
				if (userPhone != null)
				{
					s = String.format("&KEY=%s&CID=%s&V=%s&DEV=%s&DEMOUSER=%s&DEMOCO=%s", CSS_Key, cssPhoneNo, CSS_Version, CSS_DEVICEID, userPhone, verifyPhone);
				}
				else
				{
					s = String.format("&KEY=%s&CID=%s&V=%s&DEV=%s", CSS_Key, cssPhoneNo, CSS_Version, CSS_DEVICEID);
				}
				respStr = tcpConn.SendTcpPkt("NS=REG", s, M4Flag.useApiForM2Comm(), ctx);
			}
			else
			{
				// No network call is made here: host becomes the start of the reply, so success
				// needs host to begin with GOT=0. The phone number is turned into an
				// address-shaped value by phoneToHex and appended as IP=.
				respStr = host + "IP=" + phoneToHex(CSS_PhoneNumber) + "|";
			}

			Vector tokens = M4Util.ParseString(respStr, "|");

			if (respStr != null && respStr.startsWith("GOT=0"))
			{
				StringBuffer sb = new StringBuffer("");

				// Token 0 is the GOT=0 status, so parsing starts at 1. Each token is key=value.
				// Java's split drops trailing empty strings, so "DL=" gives one part and stores an
				// empty value, while a value that contains '=' gives three or more parts and is
				// not stored at all.
				for (int i = 1; i < tokens.size(); i++)
				{
					String sData = (String) tokens.elementAt(i);

					String [] sSubData = sData.split("=");
					String key = sSubData[0];

					if (sSubData.length == 1)
					{
						// An empty FLG is skipped so that the stored flags are kept.
						if (!key.equals("FLG"))
							M4Profile.setData(key, "", true);
					}
					else if (sSubData.length == 2)
					{
						String data = sSubData[1];

						if (key.equals("CGI"))
						{
							// Assumed the response "CGI=Type://203.0.113.10:9991"
							String [] parts = data.split(":");   // Getting the Host Name and Port number from the Key Value
							String host_value = parts[1].substring(2);
							String port_value = parts[2];

							M4Profile.setData("CGI", host_value, true);   // Setting the Host and Port Values
							M4Profile.setData("UDP", port_value, true);
							// Updating the Host and Port Values in globally
							CSS_Host = host_value;
							CSS_Port = Integer.parseInt(port_value);
						}
						else if (key.equals("IP"))
						{
							M4Profile.setData(key, data, true);
							CSS_IP = data;
						}
						else if (key.equals("FLG"))  // check status flag from server;
						{
							// The raw flag text passes through initFlag, and its result is what
							// gets stored.
							String SysFlags = M4Flag.initFlag(data);
							M4Profile.setData(key, SysFlags, true);
						}
						else if (key.equals("UDP"))
						{
							// The server's UDP value goes to UDPURL, not UDP, because UDP holds
							// the port taken from CGI. The background tasks check UDPURL for
							// "http" before making API calls.
							M4Profile.setData("UDPURL",data,true);
						}
						else
						{
							M4Profile.setData(key, data, true);
						}
					}

					sb.append(sData);
					sb.append("\n");
				}

				// CLI is written only on success, after every token has been stored.
				M4Profile.setData("CLI", cssKey, true);
				M4Profile.initData();
				M4Profile.setData("NS", NS_LOGIN, true);
				isOK = true;
			}
			else
			{
				// On a rejected reply, token 1 becomes ErrMsg.
				if (tokens.size() >= 2)
					ErrMsg = (String) tokens.elementAt(1);
				else
					ErrMsg = null;
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.toString();
		}

		return isOK;
	}

	private static synchronized String phoneToHex(String ph)
	{
		if (ph != null)
		{
			int n = ph.length();

			if (n > 7)
				ph = ph.substring(n - 7, n);
		}

		// Seven digits are at most 9999999, which is below 0x1000000 (16777216), so n1 ranges from
		// 0 to 152. A non-numeric value throws, and Register's catch turns that into ErrMsg.
		int pn = Integer.valueOf(ph) % 10000000;
		int n1 = pn % 0x1000000 / 0x10000;
		int n2 = pn % 0x10000 / 0x100;
		int n3 = pn % 0x100;

		String hex = String.format("20.%d.%d.%d", n1, n2, n3);

		return hex;
	}

	/**
	 * Asks the server for the odometer of the given vehicle id with an ODO1 record over NS=LI. A
	 * positive result is the mileage. A negative result is minus the server's error code, with
	 * ErrMsg set to the error text. A result of 0 means no reply, a short reply, or no Mileage
	 * field.
	 */
	public static synchronized int reqMileage(String vid)
	{
		int miles;

		miles = 0;

		String gps = CSS_LocMgr.GetGPSFix();

		String s = String.format("%s|%s|%s|%s|",
				"ODO1",
				vid,
				M4Util.Dttm(),
				gps);

		s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~",
				CSS_Key, CSS_IP, getPacketId(), s);

		try
		{
			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
			{
				currFailCount++;
				ErrMsg = null;
				VApplication.setServerError();
			}
			else
			{
				currFailCount = 0;

				Vector tokens = M4Util.ParseString(respStr, "|");

				ErrMsg = respStr;

				// Expects GOT=0|<code>|<message>|Mileage=<n>. For example,
				// "GOT=0|0|OK|Mileage=1234" gives 1234, and "GOT=0|5|Bad id" gives -5 with ErrMsg
				// "Bad id". toInt maps a non-numeric code to 0, so such a reply is read as
				// success.
				if (tokens.size() > 2)
				{
					miles = toInt((String) tokens.elementAt(1));

					if (miles == 0)
					{
						if (tokens.size() > 3)
						{
							String odoStr = (String) tokens.elementAt(3);

							miles = 0;

							if (odoStr != null)
							{
								// Only the fourth token is examined. A key other than Mileage, or
								// a token without exactly one '=', leaves 0.
								String[] sa = odoStr.split("=");

								if (sa != null && sa.length == 2)
								{
									String key = sa[0];
									miles = toInt(sa[1]);

									if (key != null && key.equals("Mileage"))
										;
									else
										miles = 0;
								}
							}
						}
						else
						{
							ErrMsg = "Missing outputs arguments";
							// miles is 0 at this point, so the negation still gives 0; only ErrMsg
							// tells this case apart.
							miles = -miles;
						}
					}
					else
					{
						miles = -miles;
						ErrMsg = (String) tokens.elementAt(2);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return miles;
	}

	// login
	// driver NS=LI&KEY=<key>&ID=<id>&D=LOG|VID|PIN|DTTM|GPS|LS|BM|TRN||V|DEVICE|
	// respStr: GOT=0|LIA|<error>
	public static synchronized boolean Login(String v, String p, String bm, String t, String s,
											 String r, String e, String empId)
	{
		// Logs a driver in with a LOG2 record over NS=LI. On success it stores the login fields in
		// M4Profile and may clear the route, start receiving and queue configuration requests. It
		// returns true only when the reply has an empty error field and no offline route is kept.
		String gps = CSS_LocMgr.GetGPSFix();
		String ls = M4Profile.isCourier() ? "1" : "8"; // 1: log in, 8: app start
		String respStr;
		int mileage;
		boolean isOK = false;

		String phoneinfo = getPhoneInfo();

		try
		{
			// A non-numeric value is sent as 0 in the packet, but the original text is still saved
			// to BM on success.
			if (bm != null && bm.length() > 0)
				mileage = Integer.valueOf(bm);
			else
				mileage = 0;
		}
		catch (Exception ex)
		{
			mileage = 0;
		}

		// Fourteen fields in this order: record type, v, p, time, GPS, LS, mileage, t, r, e, key,
		// version, phone info and build version.
		String s1 = String.format("%s|%s|%s|%s|%s|%s|%d|%s|%s|%s|%s|%s|%s|%s|",
				"LOG2",
				v,
				p,
				M4Util.Dttm(),
				gps,
				ls,
				mileage, // bm,
				t,
				r, 		 // reference
				e, 	  	 // extra info
				CSS_Key, // this is the key name registered by Courier application
				CSS_Version,
				phoneinfo,   // phone no, device, manufacturer, model
				CSS_BuildVersion);

		s1 = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s1);

		// NS is set to LOGIN before sending, so it stays LOGIN if the call fails or is rejected;
		// only the success path moves it to MAIN.
		M4Profile.setData("NS", NS_LOGIN, true);

		try
		{
			// Starts an asynchronous server-state query when a secondary server is set up. Nothing
			// waits for it, so this login still uses the current CSS_TcpConn.
			checkServerState();

			respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s1, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
			{
				// A missing reply adds to the failover counter and calls
				// VApplication.setServerError.
				currFailCount++;
				ErrMsg = null;
				VApplication.setServerError();
			}
			else
			{
				VApplication.clearServerError();

				currFailCount = 0;

				Vector tokens = M4Util.ParseString(respStr, "|");

				ErrMsg = respStr;
				// Token 2 is the error text, and an empty string means the login was accepted.
				if (tokens.size() > 2)
				{
					boolean deleteRoute = true;

					ErrMsg = (String) tokens.elementAt(2);
					if (ErrMsg.length() <= 0)
					{
						// have an active route?
						if (Offline.hasRoute())
						{
							if (VApplication.isOffline()) // offline?
								deleteRoute = false;

							else
							{
								Offline.clearOffline(); // off line
								VStop.ClearRoute();
							}
						}

						if (deleteRoute)
						{
							// A failure while starting the relay-centre fetch is ignored so it
							// cannot block the login.
							try {
								if (M4Flag.isFlash())
									getRelayCenterList();
							}catch(Exception e2){}

							Vector optionAg = null;
							if (tokens.size()>3)
								optionAg = M4Util.ParseString((String) tokens.elementAt(3), "^");

							// Token 3 holds '^'-separated key=value options, and index 0 is
							// skipped. SRC, SCM and SFM queue a request (GRC1, GCM1, GFM1) only
							// when the value differs from the stored one, and an SFM of 00000000
							// never triggers one. RTV is stored directly.
							for (int j = 1; optionAg != null && j < optionAg.size(); j++) {
								String[] sSubAg = ((String) optionAg.elementAt(j)).split("=");

								if (sSubAg == null || sSubAg.length != 2)
									continue;

								String key = sSubAg[0];
								String value = sSubAg[1];
								if (key.equals("SRC")) {
									String firstSRC = M4Profile.getData("SRC");

									if (!value.equals(firstSRC))
										reqRetCode(value);
								} else if (key.equals("SCM")) {
									String oldCMS = M4Profile.getData("SCM");

									if (!value.equals(oldCMS))
										reqCanMessage(value);
								} else if (key.equals("SFM")) {
									if (!value.equals("00000000")) {
										if (!value.equals(M4Profile.getData("SFM")))
											reqFormField(value);

									}
								} else if (key.equals("RTV"))
									M4Profile.setData("RTV", value, true);
							}

							// gps freq
							if (tokens.size() > 4)
							{
								// Stored as text and converted from seconds to milliseconds. A GPS
								// thread that is already running keeps its interval, while one
								// created later by startGPS reads the new value.
								String freq = (String) tokens.elementAt(4);
								M4Profile.setData("GPSFREQ", freq, true);
								CSS_SendGPSThread_Freq = Integer.parseInt(freq) * 1000;
							}

							String dt = M4Util.Dtstr;

							// The route is cleared when the stored VID differs from v or the
							// stored route date DT is not today's Dtstr. Messages are cleared only
							// when the VID changes.
							String routeDt = M4Profile.getData("DT");
							String currVid = M4Profile.getData("VID");

							// check if the same route/operator
							if (!currVid.equals(v) || !(dt.equals(routeDt))) // if route_date==current_date
							{
								VStop.ClearRoute();
							}

							if (!currVid.equals(v))
								VMessage.Clear();

							// These writes come after the checks above because those checks
							// compare against the previous VID.
							M4Profile.setData("VID", v, true);
							M4Profile.setData("PIN", p, true);
							M4Profile.setData("BM", bm, true);
							M4Profile.setData("TR", t, true);
							M4Profile.setData("WH", s, true);
							M4Profile.setData("LS", "IN", true);
							M4Profile.setData("NS", NS_MAIN, true);

							if (M4Profile.isCourier())
							{
								// Couriers get a one-entry route list naming v, with today's date
								// and v as the current route. startReceive then reads
								// RouteNames[0] from that list.
								M4Stop.RouteNames = new String[1];
								M4Stop.RouteNames[0] = v;

								M4Profile.setData("DT", M4Util.Dtstr, true); // date
								M4Profile.setData("CRT", v, true); // route name/id
								M4Profile.setData("DL", "", true);

								startReceive();
							}

							M4Profile.setData("EMPID",empId,true);
							isOK = true;
						}  // no current route
						else
							ErrMsg = null;
					}  		// no error
				}

				// fetch the Scandit app key
				if(M4Flag.useScandit())
					getScanditAppKey();

				// Like the key fetch above, these follow-up fetches run for any non-null reply,
				// whether the login was accepted or not. Each one runs as a background task.
				if (M4Flag.isCoppel() || M4Flag.isCVSRetail())
					getSignatureLists();
				if(M4Flag.takePictureByType())
					getImageTypeLists();
				if (M4Flag.isRefreshRegConfigs())
					getRegistrationConfigs(CSS_Key, CSS_PhoneNumber, null, null);
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}

		return isOK;
	}

	// requests for send miles and distance updates in main menu
	// needs no responses.
	public static synchronized void RequestSend(int sGps)
	{
		// Sends the stored login fields again as a LOG2 record, with LS 6 when sGps is 1 and LS 7
		// for any other value. Only the fail counter looks at the reply.
		String gps = CSS_LocMgr.GetGPSFix();

        String ls = (sGps == 1 ? "6" : "7"); // 6: GPS update, 7: mileage update

		String bm = M4Profile.getData("BM");
		String vid = M4Profile.getData("VID");
		String p = M4Profile.getData("PIN");
		String t = M4Profile.getData("TR");

		String phoneinfo = getPhoneInfo();

		int mileage;

		try {
			// A non-numeric BM throws here, so nothing is sent and ErrMsg receives the message.
			// Login instead falls back to 0.
			if (bm != null && bm.length() > 0)
				mileage = Integer.valueOf(bm);
			else
				mileage = 0;

			String s = String.format("%s|%s|%s|%s|%s|%s|%d|%s|%s|%s|%s|%s|%s|%s|",
					"LOG2",
					vid,
					p,
					M4Util.Dttm(),
					gps,
					ls,
					mileage,
					t,
					"", // reference
					"", // extra info
					CSS_Key, // this is the key name registered by Courier application
					CSS_Version,
					phoneinfo,
					CSS_BuildVersion);

			s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s);

			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
			{
				currFailCount++;
			}
			else
			{
				currFailCount = 0;
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}

	// respStr: GOT=0|DLA|<error>|<nRoutes>|[routeName1|createDate1|desc1]....
	public static synchronized boolean RouteList()
	{
		// Requests the routes for today's date and the stored VID with a DRT1 record over NS=DL,
		// and fills M4Stop.RouteNames. On success it starts the receive thread and returns true. A
		// nonzero error code sets RouteNames to null.
		String VID = M4Profile.getData("VID");
		String dt = M4Util.Dtstr;

		boolean isOK = false;

		// driver NS=DL&KEY=<key>&ID=<id>&D=DRT1|DTTM|DT|VID|KEY
		String s = String.format("%s|%s|%s|%s|%s|",
				"DRT1",
				M4Util.Dttm(),
				dt,
				VID,
				CSS_Key);

		s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s);
		M4Profile.setData("NS", NS_CHOOSEROUTE, true);

		try {
			ErrMsg = null;
			String respStr = CSS_TcpConn.SendTcpPkt("NS=DL", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
				currFailCount++;
			else
			{
				currFailCount = 0;

				Vector tokens = M4Util.ParseString(respStr, "|");

				if (tokens.size() >= 3) {
					// Token 1 is read as an error number and token 2 as the error text; a
					// non-numeric token 1 throws to the outer catch.
					int nError = Integer.parseInt((String) tokens.elementAt(1));

					ErrMsg = (String) tokens.elementAt(2);

					if (nError == 0) // no error
					{
						try {
							int nRoutes = 0;

							if (tokens.size() > 3)
								nRoutes = Integer.parseInt((String) tokens.elementAt(3));

							M4Stop.RouteNames = new String[nRoutes];

							if (tokens.size() > 4) {
								int i;
								for (i = 1; i <= nRoutes; i++) {
									// Each route takes three tokens starting at index 4, and only
									// the first of the three is kept: route 1 is at index 4, route
									// 2 at 7 and route 3 at 10.
									int idx = (i - 1) * 3 + 4;

									String routeParameter = (String) tokens.elementAt(idx);
									M4Stop.RouteNames[i - 1] = routeParameter;
								}
							}

							// sorting order for omni
							if(M4Flag.isOmni() || M4Flag.isCVSRetail())
							{
								// An exchange sort into ascending String order, which compares
								// character by character, so "R10" comes before "R2".
								for(int i1=0;i1<M4Stop.RouteNames.length;i1++)
								{
									for(int j2=i1+1;j2<M4Stop.RouteNames.length;j2++)
									{
										if(M4Stop.RouteNames[i1].compareTo(M4Stop.RouteNames[j2])>0)
										{
											String temp = M4Stop.RouteNames[i1];
											M4Stop.RouteNames[i1] = M4Stop.RouteNames[j2];
											M4Stop.RouteNames[j2] = temp;
										}
									}
								}
							}

							// startReceive reads RouteNames[0] to give the receive thread a route,
							// so this needs at least one route.
							startReceive();
							isOK = true;
						} catch (Exception ex) {
							ErrMsg = ex.getMessage();
						}
					} else {
						M4Stop.RouteNames = null;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
		return isOK;
	}

	public static synchronized void LoginExistingRoute(String v)
	{
		// Sends LS 2 with the fixed text "MA IC" in the second slot, plus the stored BM and TR. It
		// has thirteen fields, with no build version, and the reply only updates the fail counter.
		String gps = CSS_LocMgr.GetGPSFix();

		String dt = M4Util.Dttm();

		String phoneinfo = getPhoneInfo();

		String s = String.format("%s|%s|%s|%s|%s|%s|%s|%s|||%s|%s|%s|",
				"LOG2",
				v,
				"MA IC",
				dt,
				gps,
				"2", // log in
				M4Profile.getData("BM"),
				M4Profile.getData("TR"),
				CSS_Key, // this is the key name registered by Courier application
				CSS_Version,
				phoneinfo);

		s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s);

		try {
			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
				currFailCount++;
			else
			{
				currFailCount = 0;
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}

	// respStr: GOT=0|LIA|<error>|[flags] if error==null
	public static synchronized boolean DownloadRoute(String v)
	{
		// Announces a route download with LS 2 over NS=LI. If the reply's error text has at most
		// one character, it requests the route data through reqDownloadRoute, records the route,
		// applies the GPS interval and returns true.
		String gps = CSS_LocMgr.GetGPSFix();
		String dt = M4Util.Dttm();
		String phoneinfo = getPhoneInfo();

		String bm = M4Profile.getData("BM");
		String tr = M4Profile.getData("TR");

		boolean isOK = false;

		String s = String.format("%s|%s|%s|%s|%s|%s|%s|%s|||%s|%s|%s|",
				"LOG2", // extends from QLOG
				v, // route name/id
				"MA IC",
				dt,
				gps,
				"2", // download route
				bm,
				tr,
				CSS_Key,
				CSS_Version,
				phoneinfo);

		s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s);

		// NS stays ROUTE unless the download succeeds.
		M4Profile.setData("NS", NS_ROUTELIST, true);
		try {
			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
			{
				currFailCount++;
				ErrMsg = null;
			}
			else
			{
				currFailCount = 0;

				Vector tokens = M4Util.ParseString(respStr, "|");

				ErrMsg = (String) tokens.elementAt(2);
				// The test is length <= 1, so a single-character error field is also treated as
				// success.
				if (ErrMsg.length() <= 1)
				{
					// done
					reqDownloadRoute(v);

					M4Profile.setData("DL", "YES", true);
					M4Profile.setData("DTM", dt, true);

					//if downloading a new route then delete extra data related to
					//the previous route
					String currentRoute = M4Profile.getData("CRT");

					// Moving to a different route empties the stored extra data and the message
					// ids left from the previous route.
					if(!currentRoute.equals(v))
					{
						//clear the extra data from the driver manager
						ExtraDataManager extraDaMan = new ExtraDataManager();
						extraDaMan.empty();

						//clear the vguids for unattached messages
						VMessage.Unset();
					}

					M4Profile.setData("CRT", v, true);

					// gps freq
					if (tokens.size() > 4)
					{
						// The interval in reply token 4 takes priority; otherwise the stored
						// GPSFREQ is used. An exception from here on leaves isOK false, even
						// though DL, DTM and CRT have already been written.
						String freq = (String) tokens.elementAt(4);
						M4Profile.setData("GPSFREQ", freq, true);
						CSS_SendGPSThread_Freq = Integer.parseInt(freq) * 1000;
					}
					else
						CSS_SendGPSThread_Freq = Integer.parseInt(M4Profile.getData("GPSFREQ")) * 1000;

					// Applies the interval to a running GPS thread; without one, startGPS picks up
					// the field later.
					if (CSS_SendGPSThread != null)
						CSS_SendGPSThread.SetGPSInterval(CSS_SendGPSThread_Freq);

					isOK = true;

					M4Profile.setData("NS", NS_MAIN, true);
				}
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
		return isOK;
	}

	public static synchronized void AtStore()
	{
		// Sends a notify record (LS 9) naming the current route, or the stored VID when no route
		// name is set. Reply token 2 goes to ErrMsg.
		String gps = CSS_LocMgr.GetGPSFix();

		String dt = M4Util.Dttm();

		String phoneinfo = getPhoneInfo();

		String routeName = VStop.curRouteName != null ? VStop.curRouteName.getRouteName() : null;

		String s1 = String.format("%s|%s|%s|%s|%s|%s|%s|%s|||%s|%s|%s|",
				"LOG2",
				(routeName == null || routeName.length() == 0) ? M4Profile.getData("VID") : routeName,
				"MA IC",
				dt,
				gps,
				"9", // QNFY, user notify
				"", 			// reason
				"",
				CSS_Key,
				CSS_Version,
				phoneinfo);

		s1 = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s1);

		try {
			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s1, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null)
			{
				currFailCount++;
				ErrMsg = null;
			}
			else
			{
				currFailCount = 0;
				Vector tokens = M4Util.ParseString(respStr, "|");
				ErrMsg = (String) tokens.elementAt(2);
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}

	// driver log out NS=LI&KEY=<key>&ID=<id>&D=LOG|VID|IC|DTTM|GPS|LS|BM||[||]V|DEVICE
	// respStr: GOT=0|LIA
	public synchronized static boolean Logout(String bm)
	{
		// Logs out with a LOG2 record and stops the receive and GPS threads right after sending,
		// whether or not a reply came. It returns true in every case, and the send thread is not
		// touched.
		String v = M4Profile.getData("VID");
		String p = M4Profile.getData("PIN");
		String ls = "3"; // immediate logout

		String gps;

		if (M4Profile.isCourier())
			ls = "0"; // log out

		gps = CSS_LocMgr.GetGPSFix();

		String t = M4Profile.getData("TR");

		String s = String.format("%s|%s|%s|%s|%s|%s|%s|%s|||%s|",
				"LOG2",
				v,
				p,
				M4Util.Dttm(),
				gps,
				ls, // log out
				bm,
				t,
				CSS_Key);

		s = String.format("&KEY=%s&IP=%s&ID=%d&D=%s~", CSS_Key, CSS_IP, getPacketId(), s);

		try
		{
			String respStr = CSS_TcpConn.SendTcpPkt("NS=LI", s, M4Flag.useApiForM2Comm(), ctx);

			// stop the receive and GPS threads
			stopReceive();

			if (respStr == null)
			{
				currFailCount++;
				ErrMsg = null;
			}
			else
			{
				currFailCount = 0;

				// DL is cleared and BM saved only when the server replied.
				M4Profile.setData("DL", "", true);

				M4Profile.setData("BM", bm, true);
				Vector tokens = M4Util.ParseString(respStr, "|");

				ErrMsg = (String) tokens.elementAt(2);
			}
		}
		catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
		finally
		{
			// The finally block sets NS to LOGIN even when sending throws.
			M4Profile.setData("NS", NS_LOGIN, true);
		}

		return true;
	}

	// status report: thread states, packet counts, battery level
	public synchronized static void ThreadStatus()
	{
		// Builds an SMON status record and sends it synchronously over NS=STS. It holds a comma
		// list of key, VID, route, stop count and thread flags, then the uptime in minutes, each
		// thread's status text and the battery level.
		String vid = M4Profile.getData("VID");
		String crt = M4Profile.getData("CRT");

		Date t = new Date();
		long ms = VApplication.BeginAppDate.getTime();
		// Minutes since application start: 5,400,000 ms / 60,000 = 90.
		long dur = (t.getTime() - ms) / (1000 * 60); // in minutes

		int nStops = M4Stop.TotalStops;
		int recvPkts = 0;

		if (CSS_SendThread != null)
			CSS_SendThread.GetOutboxPacketCount();

		String threadStatus = getThreadStatus();

		if (CSS_ReceiveThread != null)
			recvPkts = CSS_ReceiveThread.GetInboxPacketCount();

		String gpsThreadStatus = "SGT=empty";

		if (CSS_SendGPSThread != null)
			gpsThreadStatus = CSS_SendGPSThread.GetSendGPSThreadStatus();

		String recvThreadStatus = "IBT=empty";
		if (CSS_ReceiveThread != null)
			recvThreadStatus = CSS_ReceiveThread.GetInboxThreadStatus();

		String sendthreadStatus = "OBT=empty";
		if (CSS_SendThread != null)
			sendthreadStatus = CSS_SendThread.GetOutboxThreadStatus();

		String battStatus = "BL=" + BatteryLevel;

		String tickets = "T-";

		// The zeros hold fixed positions in the list. recvPkts is the only live count here, and
		// tickets is the constant "T-".
		String mn = String.format("%s,%s,%s,%d,%d,%s,%d,%d,%d,%s", CSS_Key, vid, crt, nStops, 0, threadStatus,
				0, recvPkts, 0, tickets);

		// The leading empty string puts nothing before &KEY, and each status string is added as
		// its own &-separated part.
		String s = String.format("%s&KEY=%s&IP=%s&ID=%d&D=%s&INF=%s&CNT=%d&%s&%s&%s&%s",
				"",
				CSS_Key,
				CSS_IP,
				getPacketId(),
				"SMON",
				mn,
				dur,
				gpsThreadStatus,
				recvThreadStatus,
				sendthreadStatus,
				battStatus);
		try
		{
			String respStr = CSS_TcpConn.SendTcpPkt("NS=STS", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null) currFailCount++;
			else					currFailCount = 0;
		} catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}

	// SMON1 debug info: DevID,StopNum,text
	public synchronized static void Debug(M4Stop stop, String s)
	{
		// Sends a single SMON1 line made of device id, stop serial and text, and reuses the
		// parameter s for the packet.
		String stopNumber = stop.serialno;

		String mn = String.format("%s,%s,%s", CSS_DEVICEID, stopNumber, s);

		s = String.format("%s&KEY=%s&IP=%s&ID=%d&D=%s&INF=%s",
				"",
				CSS_Key,
				CSS_IP,
				getPacketId(),
				"SMON1",
				mn);
		try {
			String respStr = CSS_TcpConn.SendTcpPkt("NS=STS", s, M4Flag.useApiForM2Comm(), ctx);

			if (respStr == null) currFailCount++;
			else				   currFailCount = 0;
		} catch (Exception ex)
		{
			ErrMsg = ex.getMessage();
		}
	}

	// driver ARR|STOP_ID|ARRTM|GPS
	public synchronized static void Arrive(M4Stop stop)
	{
		// Records the arrival the first time it is called and queues an ARR1 record with serial,
		// formatted arrival time and GPS.
		String gps = CSS_LocMgr.GetGPSFix();

		// Only a stop whose tArrive is 0 gets a time, so repeated calls keep the first one. The
		// same Date goes into field 38, into action 2 of the current stop and into each add-on
		// stop.
		if(stop != null && stop.tArrive==0){
			Date date = stop.getCurTime();

			stop.setTime(38,date);
			stop.tArrive = stop.getTime(38);

			// initCurStop runs first so that the action update below has a current stop to work
			// on.
			if(VStop.curStop == null)
				VStop.initCurStop();

			VStop.curStop.getAction(2).setTime(date);

			if(stop.numTickets > 1){
				// A stop with N tickets has N-1 add-ons in stops, and each add-on copies the
				// parent's time.
				for(int i=0;i<stop.numTickets-1;i++){
					M4Stop stop1 = stop.stops.elementAt(i);

					stop1.setTime(38,date);
					stop1.tArrive = stop.getTime(38);
				}
			}
		}

		String d = null;
		if (stop != null)
		{
			String tArr = M4Util.Dttm(stop.tArrive);

			// do not send if not explicitly arrived and the arrival time was never set
			if (tArr.contains("19691231190000") && !stop.hasArrived())
				return;

			d = String.format("%s|%s|%s", stop.serialno, tArr, gps);
		}

		try
		{
			CSS_Outbox.AddPacket("ARR1", d);
		}
		catch(Exception ex){}
	}

	public synchronized static void UnArrive(M4Stop stop)
	{
		// UAR1 carries the current time rather than the stored arrival time.
		String gps = CSS_LocMgr.GetGPSFix();

		String d = null;

		if (stop != null)
			d = String.format("%s|%s|%s", stop.serialno, M4Util.Dttm(), gps);

		try
		{
			CSS_Outbox.AddPacket("UAR1", d);
		}
		catch(Exception ex){}
	}

	// driver send miles updates in main menu
	/*
		MILEAGE UPDATES
		<vid>|<pin>|<dttm>|<gps>|<miles>|<trn>|<key>
	 */
	public synchronized static void SendMileage(String bm)
	{
		// BM is saved before the record is built, so the profile changes even if queuing fails. A
		// null bm passes null as the payload.
		M4Profile.setData("BM", bm, true);

		String vid = M4Profile.getData("VID");
		String p = M4Profile.getData("PIN");
		String gps = CSS_LocMgr.GetGPSFix();
		String dttm = M4Util.Dttm();
		String t = M4Profile.getData("TR");

		String d = null;

		if (bm != null)
			d = String.format("%s|%s|%s|%s|%s|%s|%s|", vid, p, dttm, gps, bm, t, CSS_Key);

		try
		{
			CSS_Outbox.AddPacket("MIL1", d);
		}
		catch(Exception ex){}
	}

	public synchronized static void Redo(M4Stop stop)
	{
		// RAR1 carries the stored arrival time that Arrive set, not the current time.
		String gps = CSS_LocMgr.GetGPSFix();

		String d = null;

		if (stop != null)
			d = String.format("%s|%s|%s", stop.serialno, M4Util.Dttm(stop.tArrive), gps);

		try
		{
			CSS_Outbox.AddPacket("RAR1", d);
		}
		catch(Exception ex){}

	}

	// DEP1|STOP_ID|DEPTM|SIGN|PRIORITY|GPS[|nItems|PRIORITY|LINENO|PRIORITY|LABEL...][|LOAD|UNLOAD][|extra fields]
	// DEP2|STOP_ID|DEPTM|SIGN|SIG_CODE|<stop field 21>|PRIORITY|GPS[...]
	public synchronized static void Depart(M4Stop stop)
	{
	    // Closes a stop. It sets the departure time once, queues the stop's extra-data, item and
	    // form packets, then the DEP1 or DEP2 record, then the signature, media, add-ons and email
	    // receipt. Each group sits in its own try, so a failure in an earlier group does not block
	    // the departure record.
	    String type = "DEP1";
		String gps = CSS_LocMgr.GetGPSFix();
		int RetCode_OK = M4RetCode.RCT_ICODE_OK;

		// Same pattern as Arrive, using field 39: the time is set once and copied to the add-on
		// stops.
		if(stop.tDepart==0){
			Date date = stop.getCurTime();
			stop.setTime(39,date);
	  		stop.tDepart = stop.getTime(39);

	  		if(stop.numTickets > 1){
				for(int i=0;i<stop.numTickets-1;i++){
					M4Stop stop1 = stop.stops.elementAt(i);

					stop1.setTime(39,date);
					stop1.tDepart = stop.getTime(39);
				}
			}

		}

		String d = null;

		try {
			// In one M4Flag mode the OK code comes from a per-stop lookup. That code decides which
			// stops send item data and which priority is packed for item exceptions.
			if(M4Flag.isJoerns())
				RetCode_OK = JRNRetCodeManager.getOKRetCode(stop);

			// send StopEDS data
			StopEDS(stop);

            // send item data for delivered or item-exception stops
            if((!stop.isSpecialStop()
                    && !M4Flag.isJSL())
            		&& (stop.getStatus() == RetCode_OK
					|| stop.getStatus() == M4RetCode.RCT_ICODE_IE))
            		sendItemData(stop);

			// send the editable item extra data fields
			UpdateEditableEDI(stop);

			//send all form data
			if(!M4Flag.isKenco())
				ItemForm(stop, null);
		} catch(Exception ex){}

		try {
			String priority = M4RetCode.getPriority(stop.getStatus());
			String signer = stop.getSigner();

			// A blank or null signer becomes a single space so the signer field is never empty.
			if(signer == null || signer.equals(""))
				signer = " "; // null included

			// Field 44 selects DEP2, which adds the signature code and field 21 before the
			// priority.
			if(stop.isCompleted(44))
			{
				type = "DEP2";

				// signature code: '0' -> 'K', '1' -> 'C', none -> 'N'
				char sigCode = 'N';
				String code = stop.getStringData(44);

				if (code != null && code.length()>0)
				{
					sigCode = code.charAt(0);
					switch (sigCode)
					{
						case '0':
							sigCode = 'K';
							break;

						case '1':
							sigCode = 'C';
							break;
					}
				}

				d = String.format("%s|%s|%s|%s|%s|%s|%s",stop.serialno, M4Util.Dttm(stop.tDepart), signer, sigCode, stop.getStringData(21),priority, gps);
			}
			else
			{
				d = String.format("%s|%s|%s|%s|%s",stop.serialno, M4Util.Dttm(stop.tDepart), signer, priority, gps);
			}

			// pack item(s) if any
			StringBuffer items = new StringBuffer();

			items.append(d);

			// pack IE's if any
			if (stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
				StringBuffer tmp = new StringBuffer();
				// Every item is packed whatever its status, each as "|lineno|priority|field 14",
				// preceded by the count and the OK priority. Two items give
				// "...|2|<ok>|<l1>|<p1>|<f1>|<l2>|<p2>|<f2>".
				int nItems = stop.getItems() == null ? 0 : stop.getItems().size();

				int n = 0;

				// pack IE
				for (int i = 0; i < nItems; i++) {
					M4Item item = stop.getItems().elementAt(i);
					String p = M4RetCode.getPriority(item.getStatus());

					tmp.append(String.format("|%s|%s|%s", item.getStringData(M4Item.ITM_FIELD_LINENO), p, item.getStringData(14)));
					n++;
				}

				// pack for OK
				String prt = M4RetCode.getPriority(RetCode_OK);

				items.append(String.format("|%s|%s", n, prt));
				items.append(tmp);
			}

			// pack load/unload times if any
			if(stop.isOKLoadUnload())
			{
				// The two times are appended when available. clearLoadUnloadTime runs after
				// queuing, so they are not sent with a later record.
				String[] LDLDtimes = stop.getLoadUnloadTime();
				if(LDLDtimes!=null)
				{
					String times = String.format("|%s|%s", LDLDtimes[0],LDLDtimes[1]);
					items.append(times);
				}
			}

			//RelayCenter
			if(M4Flag.isFlash())
			{
				// A missing RelayCenter still writes a blank field so that later fields keep their
				// position. The wait and contact fields that follow are added only when present.
				String sendData = stop.getExtraData("RelayCenter", false);
				// send the centerID & timestamp together
				if ( sendData != null )
					items.append(String.format("|%s=%s", "RelayCenter", sendData));
				else
					items.append(String.format("|%s", " "));

				//Sending as an Extra Field
				sendData = stop.getExtraData("PerStopWtTime", false);
				if ( sendData != null )
				{
					items.append(String.format("|%s=%s", "WaitTime", sendData));
				}

				sendData = stop.getExtraData("CustomerContactTime", false);
				if(sendData != null)
				{
					try
					{
						// Stored in milliseconds and sent in seconds, so 65000 becomes 65. A
						// non-numeric value drops only this field.
						Long sendLng = (Long.valueOf(sendData)) / 1000;
						items.append(String.format("|%s=%d","CustomerContactTime", sendLng));
					}catch(Exception e){}
				}

				sendData = stop.getExtraData("WaitStart", false);
				if(sendData != null)
				{
					try
					{
						items.append(String.format("|%s=%s","WaitStart", sendData));
					}
					catch(Exception e){}
				}

				sendData = stop.getExtraData("WaitEnd", false);
				if(sendData != null)
				{
					try
					{
						items.append(String.format("|%s=%s","WaitEnd", sendData));
					}
					catch(Exception e){}
				}
			}

			d = items.toString();
		} catch(Exception ex){}

		long id = -1;
		try {

			// The departure record is added before the signature, media, add-on and receipt
			// packets, which are added after it.
			id = CSS_Outbox.AddPacket(type, d);
			M4Profile.setData("LCSN",stop.getStringData(3),true);
			stop.clearLoadUnloadTime();
			
			// send the signature
			if(stop.signatureFilePath != null)
				Signature(stop);

			VMediaManger.postMedia(stop);

			//send add ons
			if (M4Flag.isMacy() && M4Flag.StopAddOns() && stop.hasAddOns(false))
				AddOns(stop);

			//send email for receipt
			EmailReceipt(stop);

		} catch (Exception ex) {
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", type, d, id);

	}

	// RQT2: <datetime>|<driver id>|<route id>|<stop number>|<reason>|<sequence>|<gps fix>|
	public synchronized static void SelfDispatch(M4Stop stop, String reason)
	{
		// Queues RQT2 for one stop. The time is the stop's arrival time, or the current time when
		// stop is null or either of the two M4Flag modes is on. Serial "0" marks no stop, and the
		// sequence is always 0.
		String v = M4Profile.getData("VID");
		String gps = CSS_LocMgr.GetGPSFix();
		String crt;
		String d = null;
		String cmd = "RQT2";

		long self_dispatch_datetime;

		if(stop!=null)
			self_dispatch_datetime = stop.tArrive;
		else
			self_dispatch_datetime = new Date().getTime();

		if(M4Flag.isOmni() || M4Flag.isCVSRetail())
			self_dispatch_datetime = new Date().getTime();

		String serialno = stop != null ? stop.serialno : "0";

		// The route id comes from the current route name, or from the stored VID when there is
		// none.
		crt = VStop.curRouteName != null ? VStop.curRouteName.getRouteId() : v;

		int seq = 0;

		d = String.format("%s|%s|%s|%s|%s|%s|%s|", M4Util.Dttm(self_dispatch_datetime), v, crt, serialno, reason, seq, gps);

		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}


	// RQT1: <datetime>|<driver id>|<route id>|<number of stops>|<stop list>|<sequence>|<gps fix>|
	public synchronized static void SelfDispatch(ArrayList<String> serialNumbers)
	{
		// Queues RQT1 with a count and a comma-joined serial list; ["12","15","20"] gives 3 and
		// "12,15,20". A null list sends count 0 and an empty list field. A non-null list must not
		// be empty, because get(n-1) is then reached with n equal to 0.
		StringBuffer serialnos = new StringBuffer();

		int n = 0;

		if(serialNumbers!=null)
		{
			n = serialNumbers.size();

			for (int i = 0; i < n-1; i++) // no comma at the end
			{
				serialnos.append(serialNumbers.get(i)+",");
			}

			serialnos.append(serialNumbers.get(n-1));
		}

		String gps = CSS_LocMgr.GetGPSFix();
		String v = M4Profile.getData("VID");
		String crt;
		String d = null;
		String cmd = "RQT1";

		crt = VStop.curRouteName != null ? VStop.curRouteName.getRouteId() : v;

		int seq = 0;

		// send via tcp/ip
		d = String.format("%s|%s|%s|%d|%s|%s|%s|", M4Util.Dttm(), v, crt, n, serialnos.toString(), seq, gps);

		long id = -1;
		try {
			id = CSS_Outbox.AddPacket(cmd, d);
		} catch (Exception ex) {
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	public synchronized static void removeStop(M4Stop stop)
	{
	}

	// driver send CAN msg
	public synchronized static void CanMsg(String serialno, int rc, String msg)
	{
		// rc is written as text through %s, and msg is inserted unchanged, so a "|" inside it adds
		// fields to the record.
		String gps = CSS_LocMgr.GetGPSFix();
		String d = null;
		String cmd = "CAN1";
		String v = M4Profile.getData("VID");

		// send via tcp/ip
		d = String.format("%s|%s|%s|%s|%s|%s",
				M4Util.Dttm(), v, serialno, rc, msg, gps);

		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}


	// driver send Free-Form message to the dispatcher
	public synchronized static void FreeFormMsg(String Sender, String MsgText)
	{
		String d = null;
		String cmd = "MSG1";
		String v = M4Profile.getData("VID");
		// This method checks CSS_LocMgr first and sends an empty GPS field when the location
		// manager has not been created yet.
		String gps = "";
		if(CSS_LocMgr != null)
			gps = CSS_LocMgr.GetGPSFix();

		// send via tcp/ip
		d = String.format("%s|%s|%s|%s|%s", M4Util.Dttm(), v, Sender, MsgText, gps);

		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	// Report Unplanned Pick up to the Server
	// PUP1|<stop number>|<stop field 8>|<driver id>
	public synchronized static void UnplannedPickup(M4Stop stop)
	{
		// stop must be non-null; its field 8 and the stored VID follow the serial.
		String d = String.format("%s|%s|%s", stop.serialno, stop.getStringData(8), M4Profile.getData("VID"));
		String cmd = "PUP1";

		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	/*
	Add ons packet 'WNM1'

	<timestamp>|<wnm sn>|<wnm sell>|
	*/

	public synchronized static void AddOns(M4Stop stop)
	{
		try
		{
			// WNM1 is queued only when the stop's WNMSell value is non-empty, and any exception is
			// dropped.
			if(stop != null && stop.stopExtraData != null)
			{
				String addonSell = stop.stopExtraData.getData("WNMSell");
				if(addonSell != null && addonSell.length() > 0)
				{
					String addonSno = stop.stopExtraData.getData("WNMSno");

					String addonPacket = String.format("%s|%s|%s|", M4Util.Dttm(), addonSno, addonSell);

					CSS_Outbox.AddPacket("WNM1", addonPacket);
				}

			}
		}
		catch (Exception e)
		{}

	}

	// driver send geoFence event
	// GEO1|<stop id>|<event>|<escape code>|<latitude>|<longitude>|<note>
	public synchronized static void ackGeoEvent(int event, int escape, CssGPSFix fix, M4Stop stop, String note)
	{
		String d = null;

		try
		{
			String cmd = "GEO1";

			// Without a fix, latitude and longitude are sent as 0.000000.
			float gpsx = 0, gpsy = 0;
			if(fix != null)
			{
				gpsx = fix.getLatitude();
				gpsy = fix.getLongitude();
			}

			// Locale.US keeps '.' as the decimal separator whatever the device locale, and %.6f
			// prints six decimals. Only SQLException is caught, so other exceptions, such as those
			// from a null stop, reach the caller.
			d = String.format(Locale.US, "%s|%d|%d|%.6f|%.6f|%s", stop.serialno, event, escape, gpsx, gpsy, note);
			CSS_Outbox.AddPacket(cmd, d);
		}
		catch (SQLException ex)
		{}
	}

	public synchronized static void Finish()
	{
		// stopSend only clears its field, while stopReceive calls the stop methods of the receive
		// and GPS threads.
		stopSend();
		stopReceive();
	}

	/**
	 * Settings are copied into the send thread once, when it is created. Later changes reach it
	 * only through ServerRecovery, which updates host, port and MURL.
	 */
	private static synchronized void startSend(Context ctx)
	{
		try
		{
			if (CSS_Outbox == null)
			{
				CSS_Outbox = new CssPktOutbox(ctx);
			}

			if(CSS_SendThread == null)
			{
				CSS_SendThread = new CssSendPktThread(ctx);

				CSS_SendThread.setHost(CSS_Host);
				CSS_SendThread.setPort(CSS_Port);
				CSS_SendThread.setMURL(CSS_MURL);
				CSS_SendThread.setMyIPAddress(CSS_IP);
				CSS_SendThread.setKey(CSS_Key);

				CSS_SendThread.start();
			}
		}
		catch (Exception ex)
		{
			String s = ex.getMessage();
		}
	}

	private static synchronized void stopSend()
	{
		CSS_SendThread = null;
	}

	public synchronized static void startReceive()
	{
		// Creates the receive thread with a new MobilReceive handler and the current host, port,
		// IP, key and first route, then starts GPS. It needs RouteNames with at least one entry;
		// otherwise the read throws, the catch drops the error and neither thread starts.
		try
		{
			// only start GPS along with a newly created receive thread
			if(CSS_ReceiveThread == null)
			{
				String currentRoute = M4Stop.RouteNames[0];

				MobilReceive recv;
				recv = new MobilReceive();

				CSS_ReceiveThread = new CssRecvPktThread(ctx, recv);
				CSS_ReceiveThread.setHost(CSS_Host);
				CSS_ReceiveThread.setPort(CSS_Port);
				CSS_ReceiveThread.setIP(CSS_IP);
				CSS_ReceiveThread.setKey(CSS_Key);
				CSS_ReceiveThread.setCurrentRoute(currentRoute);

				CSS_ReceiveThread.start();

				startGPS();
			}
		}
		catch (Exception ex)
		{
			String s = ex.getMessage();
		}
	}

	private static synchronized void stopReceive()
	{
	    if (CSS_ReceiveThread != null)
	    {
	    	CSS_ReceiveThread.stopThread();
	        CSS_ReceiveThread = null;
	    }
		// GPS is stopped even when there is no receive thread.
		stopGPS();
	}

	public synchronized static void setGPSHandler(Handler h)
	{
		// Does nothing before Init has created CSS_LocMgr.
		if (CSS_LocMgr != null)
			CSS_LocMgr.setGPSHandler(h);
	}

	public synchronized static void startGPS()
	{
		try {

			// Only one GPS thread is kept at a time. It receives the location manager, the outbox
			// and the route id ("0" when there is no current route), together with the interval
			// current at creation.
			if (CSS_SendGPSThread == null) {
				String routeId = "0";

				if(VStop.curRouteName!=null)
					if(VStop.curRouteName.getRouteId()!=null)
						routeId = VStop.curRouteName.getRouteId();

				CSS_SendGPSThread = new CssSendGpsThread(CSS_LocMgr, CSS_Outbox, routeId);
				CSS_SendGPSThread.SetSendFlag(true);
				CSS_SendGPSThread.SetGPSInterval(CSS_SendGPSThread_Freq);
				CSS_SendGPSThread.start();

			}
		}
		catch (Exception ex) {
			String s = ex.getMessage();
		}
	}

	public synchronized static void stopGPS()
	{
		if (CSS_SendGPSThread != null)
		{
			CSS_SendGPSThread.StopSendGPS();
		    CSS_SendGPSThread = null;
		}
	}

	/**
	 * Returns the fourth '-' part of a name that has exactly four parts, and "" otherwise:
	 * "A-B-C-77" gives "77", and "A-B-77" gives "".
	 */
	private static String getRouteId(String routeName)
	{
		String routeId = "";

		if(routeName != null)
		{
			String sa[] = routeName.split("-");

			if (sa != null && sa.length == 4)
			{
				routeId = sa[3];
			}

		}

		return routeId;
	}

	public synchronized static void reqDownloadRoute(String v)
	{
		// Starts the download either as an API call, when UDPURL contains "http" and none of the
		// four M4Flag modes tested here is on, or as a DLR1 packet. DT is set to today only if
		// nothing throws first; a null UDPURL throws and skips both paths.
		String cmd = "DLR1";
		String d;
		long id;
		String RtId = "";
		id = -1;

		d = String.format("%s|%s|%s|",
				M4Util.Dttm(),
				M4Util.Dtstr,
				v);
		try
		{

			// Flash, TB, Rosenau and Macy keep using the outbox packet
			if((M4Profile.getData("UDPURL").contains("http")) && !(M4Flag.isFlash()) && !(M4Flag.isTB()) && !(M4Flag.isRosenau()) && !(M4Flag.isMacy()))
			{
				CSS_ApiClient = new CssApiClient(M4Profile.getData("UDPURL"), ctx);

				RtId = getRouteId(v);

				CSS_ApiClient.getDownloadPackets(null,M4Profile.getData("CLI"), RtId);
			}
			else
			{
				id = CSS_Outbox.AddPacket(cmd, d);
			}

			M4Profile.setData("DT", M4Util.Dtstr, true);
		}
		catch (Exception ex) {
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m;
		if (id == -1)
			m = String.format("DBG: cmd [%s], msg [%s] rtid [%s]", cmd, d, RtId);
		else
			m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);

	}

	public synchronized static void getScanditAppKey()
	{
		// Each of these wrappers creates a new AsyncTask, because a task object can run only once.
		// The synchronized keyword covers only starting the task; the network work runs later on a
		// background thread.
		new GetScanditKey().execute();
	}

	public synchronized static void putToTruckCompartment(String scanMode, String truckCompartment)
	{
		new PutToTruckCompartment().execute(scanMode, truckCompartment);
	}

	public synchronized static void getRelayCenterList()
	{
		new GetRelayCenterList().execute();
	}

	public synchronized static void getSignatureLists()
	{
		new GetSignatureLists().execute();
	}

	public synchronized static void getImageTypeLists()
	{
		new GetImageTypeLists().execute();
	}

	public synchronized static void getIDStateList()
	{
		new GetIDStateList().execute();
	}

	public synchronized static void removeStop(String mCrt, String mRemove)
	{
		// The task sends the route first and the stop second, in the same order as these
		// arguments.
		new RemoveStopTask().execute(mCrt, mRemove);
	}

	public synchronized static void resequenceRoute(String mResequenceString, String mCrt)
	{
		// The task passes the route id before the sequence string, which is the reverse of the
		// order of these arguments.
		new ResequenceRoute().execute(mResequenceString, mCrt);
	}

	public synchronized static void unArriveStop(String l_remStop)
	{
		new UnArriveTask().execute(l_remStop);
	}

	public synchronized static void getRegistrationConfigs(String key, String phone, String user, String company)
	{
		// user and company reach the task, but it sends empty strings in their place.
		new RefreshRegConfigs().execute(key, phone, user, company);
	}

	public synchronized static void getServerState(String key, String phone, String user, String company)
	{
		new GetServerState().execute(key, phone, user, company);
	}

	// driver send next stop status
	public synchronized static void NextStop(M4Stop stop)
	{
		// NEX1 here carries only the serial and the time; UnassignedStop uses the same command
		// with a third field.
		String cmd = "NEX1";
		long id = -1;
		String d = String.format("%s|%s|", stop.serialno, M4Util.Dttm());
		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch(Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	// driver send stop reassigned to other driver
	public synchronized static void UnassignedStop(M4Stop stop)
	{
		// status code
		int n = 0x00800;

		// %d prints 0x00800 as 2048.
		String d = String.format("%s|%s|%d|", stop.serialno, M4Util.Dttm(), n);
		try
		{
			CSS_Outbox.AddPacket("NEX1", d);
		}
		catch(Exception ex){}
	}

	// IFM1: <key>|<driver id>|<route id>|<module id>|<form id>|<stop number>|<datetime>|<gps fix>|<form data>
	public synchronized static void LongBreak(M4Stop stop, M4Form form)
	{
		// Queues a single IFM1 without the size check that Form applies, using serial "0" when
		// stop is null.
		StringBuffer freeForm= new StringBuffer();

		String gps = CSS_LocMgr.GetGPSFix();

		String formData=form.getFormData();
		String stopSerialNumber="0";
		if(stop!=null)
			stopSerialNumber=stop.serialno;

		String d=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
				CSS_Key,
				M4Profile.getData("VID"),
				M4Profile.getData("CRT"),
				form.getStringData(M4Form.FORMID),
				form.getStringData(M4Form.FORMVERSION),
				stopSerialNumber,
				M4Util.Dttm(),
				gps,
				formData);

		freeForm.append(d);
		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket("IFM1", freeForm.toString());
		}
		catch (Exception ex) {
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "IFM1", d, id);
	}

	// EVT1: <datetime>|<route id>|<event text>|<stop number>|<gps fix>
	public synchronized static void Event(String message, int stopNum)
	{
		String cmd = "EVT1";
		long id = -1;

		String gps = CSS_LocMgr.GetGPSFix();
		String crt = M4Profile.getData("CRT");
		String d = String.format("%s|%s|%s|%s|%s",
				M4Util.Dttm(),	//current timestamp
				crt,			//route id/name
				message,			//event text
				stopNum,			//serialnumber, "0" or "-1" for no stop specified
				gps);

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch(Exception ex){}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	public synchronized static void CVSRetailLoginForm(String formData)
	{
		// Sends fixed form id 500, version 1 and stop serial 0. A null formData sends nothing.
		if(formData != null)
		{
			String gps = CSS_LocMgr.GetGPSFix();
			String dt = M4Util.Dttm();
			String d=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
					CSS_Key,
					M4Profile.getData("VID"),
					M4Profile.getData("CRT"),
					500,
					1,
					0, // stop serial number
					dt,
					gps,
					formData);

			try
			{
				CSS_Outbox.AddPacket("IFM1", d);
			}
			catch (Exception ex) {}
		}
	}

	public synchronized static void Form(M4Stop stop, M4Form form, int formMod, String addonAltSno)
	{
		// Sends a form as a single IFM1 when the record is under MAX_PACKET_SIZE and formMod is 0.
		// Otherwise it splits formData into numbered IFM2 chunks, each carrying the same header,
		// formMod, time, GPS and its own token count.
		String gps = CSS_LocMgr.GetGPSFix();
		String dt = M4Util.Dttm();
		String formData = form.getFormData(); // scan data embedded in freeFormData

		String serial = "0"; // or stop can be null
		if (stop != null)
			serial = stop.serialno;

		String d = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
				CSS_Key,
				M4Profile.getData("VID"),
				M4Profile.getData("CRT"),
				form.getStringData(M4Form.FORMID),
				form.getStringData(M4Form.FORMVERSION),
				serial,
				dt,
				gps,
				formData);
		long id;

		// A nonzero formMod forces the chunked format even for short data.
		if (d.length() >= MAX_PACKET_SIZE || formMod != 0 )
		{
			id = -1;

			// Every chunk except the last ends in |TBC; the suffix is cleared once the final token
			// has been read.
			String lastSuffix = "|TBC";

			// Reading starts at index 1, so token 0 of formData is not sent in chunks, and
			// formData must split into at least two tokens.
			String[] tokens = M4Util.splitString(formData, "|");

			StringBuffer chunk = new StringBuffer("");

			String serialStr = serial;

			// An add-on serial of three or more characters replaces the stop serial, but only in
			// the chunk header.
			if (addonAltSno != null && addonAltSno.length() >= 3)
				serialStr = addonAltSno;

			String mh = String.format("%s|%s|%s|%s|%s|%s",
					CSS_Key,
					M4Profile.getData("VID"),
					M4Profile.getData("CRT"),
					form.getStringData(M4Form.FORMID),
					form.getStringData(M4Form.FORMVERSION),
					serialStr);

			boolean done = false;

			String data;

			int i = 1;

			// Each outer pass builds one IFM2 packet. Tokens are added until the candidate packet
			// reaches MAX_PACKET_SIZE. The last candidate that was still under the limit is sent,
			// and the token that pushed it over opens the next packet. A first token that is over
			// the limit by itself is sent alone. Example: tokens 1–40 make a
			// 1980-char packet and token 41 makes it 2010, so the 40-token packet goes out with
			// n=40 and "|TBC", and the next packet starts at token 41.
			while (!done)
			{
				data = "";
				String packet = null;
				int n = 0;

				while (!done && data.length() < MAX_PACKET_SIZE)
				{
					String s = tokens[i++];
					n++;

					chunk.append("|" + s);

					if(i == tokens.length)
					{
						lastSuffix = "";
						done = true;
					}

					String d2 = String.format("%s|%s|%s|%s|%s%s%s",
							mh,
							formMod,
							dt,
							gps,
							n,
							chunk,
							lastSuffix); // no TBC if no more packets

					// send the last chunk that still fits, or a lone token over the limit; the overflowing token starts the next packet
					if (done || n == 1)
					{
						packet = d2;
						data = packet;
					}
					else
					{
						packet = data;
						data = d2;
					}
				}

				try
				{

					id = CSS_Outbox.AddPacket("IFM2", packet);
				}
				catch (Exception ex) {
					String m = String.format("Excep: [%s]", ex.toString());
				}

				chunk = new StringBuffer("");
				// Steps back over the token that overflowed so it starts the next chunk. After the
				// final packet, or a lone token over the limit, nothing is stepped back.
				if (n > 1)
					i--;
			}
		}
		else
		{
			try
			{
				id = CSS_Outbox.AddPacket("IFM1", d);
			}
			catch (Exception ex) {
				String m = String.format("Excep: [%s]", ex.toString());
			}
		}
	}

	public synchronized static void LWForm(M4Stop stop, String formData)
	{
		// Fixed form id 207 and version 1; both stop and formData must be non-null for anything to
		// be sent.
		if(stop != null && formData != null)
		{
			String gps = CSS_LocMgr.GetGPSFix();
			String dt = M4Util.Dttm();
			String sno = stop.serialno;
			String d=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
					CSS_Key,
					M4Profile.getData("VID"),
					M4Profile.getData("CRT"),
					207,
					1,
					sno, // stop serial number
					dt,
					gps,
					formData);
			try
			{
				CSS_Outbox.AddPacket("IFM1", d);
			}
			catch (Exception ex)
			{}
		}
	}

	public synchronized static void KencoForm(M4Stop stop, String formData)
	{
		// Same layout as LWForm, with form id 209.
		if(stop != null && formData != null)
		{
			String gps = CSS_LocMgr.GetGPSFix();
			String dt = M4Util.Dttm();
			String sno = stop.serialno;
			String d=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
					CSS_Key,
					M4Profile.getData("VID"),
					M4Profile.getData("CRT"),
					209,
					1,
					sno, // stop serial number
					dt,
					gps,
					formData);
			try
			{
				CSS_Outbox.AddPacket("IFM1", d);
			}
			catch (Exception ex)
			{}
		}
	}

	public synchronized static void LWFormDVIR(M4Stop stop, String formData)
	{
		// Form id 100. Only formData is checked, so stop must be non-null.
		if(formData != null)
		{
			String gps = CSS_LocMgr.GetGPSFix();
			String dt = M4Util.Dttm();
			String d=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
					CSS_Key,
					M4Profile.getData("VID"),
					M4Profile.getData("CRT"),
					100,
					1,
					stop.serialno,
					dt,
					gps,
					formData);
			try
			{
				CSS_Outbox.AddPacket("IFM1", d);
			}
			catch (Exception ex) {}
		}
	}

	// send the stop form (item == null) or the item form in IFM2 chunks
	public synchronized static void ItemForm(M4Stop stop, M4Item item)
	{
		// Sends the stop's form when item is null, or the item's form otherwise, as IFM2 chunks.
		// The line field is "0" for the stop form and the item's line number for an item form. In
		// one M4Flag mode the stop form is not sent, and every error is dropped by the outer
		// catch.
		try{
			String gps = CSS_LocMgr.GetGPSFix();
			String dt = M4Util.Dttm();

			String serial = "0"; // or stop can be null

			String freeFormData = null;
			String km = "";

			String strLine="0";

			if (stop != null)
			{
				serial = stop.serialno;

				M4Form formItem=null;

				if(item==null)
				{
					formItem = stop.form;   // Stop Level ItemExtraData from Stop's Form and this is Level 0
					if(M4Flag.isRosenau())
						formItem = null;

				}
				else
				{
					// Item Level ItemExtraData from Stop's Item's Form and this is above level 0
					formItem = item.form;
					if (formItem != null)
						strLine = item.lineno;
					else
						formItem = null;
				}

				if (formItem != null)
				{
					km = formItem.getStringData(M4Form.FORMID);

					freeFormData = formItem.getFormData();
				}

				if (freeFormData != null)
				{
					// As in Form, reading starts at token 1. There is no |TBC suffix and no
					// special case for a single token: the previous candidate is sent each time
					// the limit is passed, and a first token that alone passes the limit leaves
					// packet as the empty starting value.
					String[] tokens = M4Util.splitString(freeFormData, "|");
					StringBuffer chunk = new StringBuffer("");
					long id = -1;
					String mh, mc;

					mh = String.format("%s|%s|%s|%s|%s|%s",
							CSS_Key,
							M4Profile.getData("VID"),
							M4Profile.getData("CRT"),
							km,
							formItem.getStringData(M4Form.FORMVERSION),
							serial);
					boolean done = false;

					String data;

					int i = 1;

					while (!done)
					{
						data = "";
						String packet = null;

						int n = 0;

						while (!done && data.length() < MAX_PACKET_SIZE)
						{
							String s = tokens[i++];

							n++;

							chunk.append("|" + s);

							if (i == tokens.length)
							{
								done = true;
							}

							mc = String.format("%s|%s|%s|%s|%s%s",
									mh,
									strLine,
									dt,
									gps,
									n,
									chunk);

							// send the last chunk that still fits; the overflowing token starts the next packet
							if (done)
							{
								packet = mc;
								data = packet;
							}
							else
							{
								packet = data;
								data = mc;
							}
						}

						try
						{
							id = CSS_Outbox.AddPacket("IFM2", packet);
						}
						catch (Exception ex) {
							String m = String.format("Excep: [%s]", ex.toString());
						}

						chunk = new StringBuffer("");

						// Steps back over the token that overflowed; after the final token, the
						// outer loop ends anyway.
						i--;
					}
				} //tokens were valid

			}//end of if
		}
		catch (Exception e)
		{}
	}

	// SGN1: <stop number(s)>|<datetime>|<reference number>|<gps fix>|<type>|<image data>
	public synchronized static void Photo(M4Stop stop, String reference, String photoInfo)
	{
		// Queues SGN1 for a photo. photoInfo may be "type^data", and the reference may carry a
		// line number and a serial that the CssSendPktThread helpers extract.
		String serialnos = "";
		String gps = CSS_LocMgr.GetGPSFix();
		String typ = "photo";

		boolean isLineNumberValid = false;

		try {
			String ln = null;

			ln = CssSendPktThread.GetLineNo(reference);

			if (ln==null)
				ln = "";
			else
				ln = ln.trim();

			// A positive line number marks an item photo. Text that is not numeric throws and is
			// treated as having no line number.
			if (!ln.equals("") &&  Integer.valueOf(ln) > 0)
				isLineNumberValid = true;

		} catch (Exception e) {
			e.printStackTrace();
			isLineNumberValid = false;
		}

		String[] list_photoinfo = M4Util.splitString(photoInfo, "^");
		if(M4Flag.takePictureByType() && isLineNumberValid && list_photoinfo != null && (list_photoinfo.length == 2 || list_photoinfo.length == 1))
		{
			int istoptype = stop != null ? stop.istoptype : 0;
			String associatedStopImageTypes = null;

			// Stop types 2 and 8 use the PICKUPIMAGETYPES list, types 1 and 7 the
			// DELIVERYIMAGETYPES list, and any other type passes null to getPicType.
			if(istoptype == 2 || istoptype == 8)
			associatedStopImageTypes = M4Profile.getData("PICKUPIMAGETYPES");
			else if(istoptype == 1 || istoptype == 7)
			associatedStopImageTypes = M4Profile.getData("DELIVERYIMAGETYPES");

			String imageTypeList = M4Util.getPicType(list_photoinfo[0],associatedStopImageTypes);

			if(list_photoinfo.length == 2 )
			{
				typ = imageTypeList;
				photoInfo = list_photoinfo[1];
			}
			else // only type passed
			{
				// With only a type given, the data field is sent empty.
				typ = imageTypeList;
				photoInfo = "";
			}
		}
		else if(list_photoinfo != null && list_photoinfo.length == 2)
		{
			// Outside the type mode, a two-part value still splits into type and data. A single
			// value stays as the data, with the type left as "photo".
			typ = list_photoinfo[0];
			photoInfo = list_photoinfo[1];
		}

		// Without a line number, a stop with add-ons lists all its serials; numTickets 3 with
		// parent 100 and add-ons 101 and 102 gives "100,101,102".
		if (stop != null && stop.stops != null && !isLineNumberValid)
		{

			serialnos = serialnos.concat(stop.serialno);

			int nStops = stop.numTickets;

			for (int i = 0; i < nStops-1; i++)
			{
				M4Stop addonStop = stop.stops.get(i);

				if (addonStop != null)
				{
					serialnos = serialnos.concat(String.format(",%s", addonStop.serialno));
				}
			}
		}
		else if (isLineNumberValid)
		{
			// stop may be null in tablet
			String sno = CssSendPktThread.GetSerialNo(reference);
			if (sno != null)
				serialnos = serialnos.concat(sno);
			else if (stop != null)
				serialnos = serialnos.concat(stop.serialno);
		}
		else if (stop != null)
		{
			serialnos = serialnos.concat(stop.serialno);
		}

		String d = String.format("%s|%s|%s|%s|%s|%s", serialnos, M4Util.Dttm(), reference, gps, typ, photoInfo);
		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket("SGN1", d); // sign then photo
		}
		catch(Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "SGN1", d, id);

	}

	public synchronized static void Signature(M4Stop stop)
	{
		// Field 40 is sent last as the signature code, and "Sig" fills the type slot that Photo
		// fills with the photo type. stop must be non-null.
		String gps = CSS_LocMgr.GetGPSFix();

		String sigCode = stop.getStringData(40); // SIGNATURE_CODE

		String d = String.format("%s|%s|%s|%s|%s|%s|",
				stop.serialno, M4Util.Dttm(), stop.signatureFilePath, gps, "Sig", sigCode);

		long id = -1;
		try
		{
			id = CSS_Outbox.AddPacket("SGN1", d);
		}
		catch(Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "SGN1", d, id);
	}

	// driver send email receipt request
	// SGN2|<stop_id>|<datetime>|email
	private synchronized static void EmailReceipt(M4Stop stop)
	{
		// Only stops whose extra data sets needEmailReceipt send SGN2; Depart calls this as its
		// last step.
		if(stop.stopExtraData != null && stop.stopExtraData.needEmailReceipt)
		{
			String sendKeyName = "email";
			String d = String.format("%s|%s|%s", stop.serialno, M4Util.Dttm(), sendKeyName);

			long id = -1;
			try
			{
				id = CSS_Outbox.AddPacket("SGN2", d);
			}
			catch(Exception ex)
			{
				String m = String.format("Excep: [%s]", ex.toString());
			}

			String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "SGN2", d, id);

		}
	}

	// ITU6: the given fields joined by "|"
	public synchronized static void EnterInfo(ArrayList<String> alstDataInfo)
	{
		// Joins the values with "|" and queues ITU6, so ["a","b"] gives "a|b". A null list queues
		// nothing, and an empty list reaches get(-1), which throws to the caller.
		long id = -1;

		String d = null;

		if (alstDataInfo != null)
		{
			int n = alstDataInfo.size();

			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < n-1; i++)
			{
				buf.append(alstDataInfo.get(i) + "|");
			}

			buf.append(alstDataInfo.get(n-1));

			d = buf.toString();
		}

		if (d != null)
		{
			try
			{
				id = CSS_Outbox.AddPacket("ITU6", d);
			}
			catch (Exception ex)
			{
				String m = String.format("Excep: [%s]", ex.toString());
			}
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITU6", d, id);
	}

	public synchronized static void ScanOffItem(M4Stop stop, M4Item item, int scanItemCnt)
	{
		// Uses the stop serial and the scan count padded to three digits (7 becomes "007") in
		// place of the item's serial and field 2.
		String msg = getRegItemData(stop, item, scanItemCnt);

		try
		{
			CSS_Outbox.AddPacket("ITM1", msg);
		}
		catch(Exception ex){}
	}

	public synchronized static void AddRegItem(M4Item item)
	{
		// Queues ITM1, then the item's extra data as ITU5 and its form as IFM2. When either of the
		// two M4Flag modes tested here is on, extra data containing "||" is not sent.
		String m = getRegItemData(item);
		long id = -1;

		try
		{
			id = CSS_Outbox.AddPacket("ITM1", m);

			String itemEDI = item.getItemExtraData();
			if (itemEDI != null
			&&(!M4Flag.isOmni() && !M4Flag.isCVSRetail() || !itemEDI.contains("||")))
				ItemExtra(item, itemEDI);

			ItemForm(item.stop, item);

		}
		catch(Exception ex)
		{
			String msg = String.format("Excep: [%s]", ex.toString());
		}

		String msg = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITM1", m, id);
	}

	public synchronized static void ModifyRegItem(M4Item item)
	{
		// Same sequence as AddRegItem, sent as ITU1 and without the "||" filter.
		String m = getRegItemData(item);
		long id = -1;

		try
		{
			id = CSS_Outbox.AddPacket("ITU1", m);

			String itemEDI = item.getItemExtraData();
			if (itemEDI != null)
				ItemExtra(item, itemEDI);

			ItemForm(item.stop, item);
		}
		catch(Exception ex)
		{
			String msg = String.format("Excep: [%s]", ex.toString());
		}

		String msg = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITU1", m, id);
	}

	public synchronized static void AddItem(M4Item item)
	{
		// ITM2 uses getItemData's layout and is followed by the ITU5 extra data and the item form.
		String m = getItemData(item);
		long id = -1;

		try
		{
			id = CSS_Outbox.AddPacket("ITM2", m);

			String itemEDI = item.getItemExtraData();
			if(itemEDI != null)
				ItemExtra(item, itemEDI);

			ItemForm(item.stop, item);
		}
		catch(Exception ex)
		{
			String msg = String.format("Excep: [%s]", ex.toString());
		}

		String msg = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITM2", m, id);
	}

	public synchronized static void ModifyItem(M4Item item)
	{
		// Uses the same layout and follow-up packets as AddItem, under the ITU2 command.
		String m = getItemData(item);
		long id = -1;

		try
		{
			id = CSS_Outbox.AddPacket("ITU2", m);

			String itemEDI = item.getItemExtraData();
			if(itemEDI != null)
				ItemExtra(item, itemEDI);

			ItemForm(item.stop, item);

		}
		catch(Exception ex)
		{
			String msg = String.format("Excep: [%s]", ex.toString());
		}

		String msg = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITU2", m, id);
	}

	// ITU5|StopId|Number|Name=Value|
	private synchronized static void ItemExtra(M4Item item, String ext)
	{
		if(ext != null)
		{
			// ITU5 holds the item serial, field 2 and then the extra-data text as given.
			String d = String.format("%s|%s|%s", item.serialno, item.getStringData(2), ext); // TOTAL_ITEM_QUANTITY
			try
			{
				CSS_Outbox.AddPacket("ITU5", d);
			}
			catch(Exception ex){}
		}
	}

	private synchronized static void UpdateEditableEDI(M4Stop stop)
	{
		// For each item whose extra data lists editable keys, sends all of them together through
		// the list form of ItemEDI8. Errors are dropped.
		try
		{
			if (stop.getItems() != null)
			{
				int nItems = stop.getItems().size();

				for (int i = 0; i < nItems; i++)
				{
					M4Item item = stop.getItems().elementAt(i);

					if(item.itemExtraData != null)
					{
						List<String> keys = item.itemExtraData.getEditableKeys();

						if(keys != null)
							ItemEDI8(item, keys);
					}

				}
			}
		}
		catch (Exception ex) {}
	}

	// Route Update Data
	// URD1|ROUTEID|HHTM|key=value|
	public synchronized static void RouteURD(String routeId, String key, String value)
	{
		// URD1 is queued only when both key and value are non-null, and the record ends in "|".
		if (key != null && value != null)
		{
			String msg = String.format("%s|%s|%s=%s|", routeId,
					M4Util.Dttm(), key, value);
			try
			{
				CSS_Outbox.AddPacket("URD1", msg);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public synchronized static void TripStarted(M4Stop stop)
	{
		// Sends the trip-start value as a TripStarted=value STU2 record; nothing is sent when the
		// value is null.
		if(stop != null)
		{
			String tripStarted = stop.getTripStarted();
			if (tripStarted != null)
			{
				// then send to server
				String gpsFix = CSS_LocMgr.GetGPSFix();
				String m = String.format("%s|%s=%s|%s|%s|", stop.serialno, "TripStarted", tripStarted, M4Util.Dttm(), gpsFix);
				try
				{
					CSS_Outbox.AddPacket("STU2", m);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	// STU2|stop serial no.|Key=Value|HHTM|GPS
	public synchronized static void StopEDS2(M4Stop stop, String key, String value)
	{
		// value can be standard signature TurfID or pin question answer
		if(stop != null && key != null && value != null)
		{
			// The value is inserted unchanged, so a "|" or "=" inside it changes how the record
			// splits.
			String gpsFix = CSS_LocMgr.GetGPSFix();
			String m = String.format("%s|%s=%s|%s|%s|", stop.serialno, key, value, M4Util.Dttm(), gpsFix);
			try
			{
				CSS_Outbox.AddPacket("STU2", m);
			}
			catch (Exception ex)
			{
			}
		}
	}		

	// EDS1|stop serial no.|# EDS|bid1=EDS1|bid2=EDS2|bid3=EDS3|...
	public synchronized static void EDS1(M4Stop stop, List<String> bids, List<String> values)
	{
		// Packs only the pairs where both id and value are non-null, and counts them. Ids [email,
		// note] with values ["a", null] give "sn|1|email=a|". values must be at least as long as
		// bids, and no packet is sent when the count is 0.
		if (stop != null && bids != null && values != null)
		{
			String d = null;
			String bid;
			String value;

			StringBuffer fields = new StringBuffer();

			int n = bids.size();

			int cnt = 0;

			for (int i = 0; i < n; i++)
			{
				bid = bids.get(i);
				value = values.get(i);
				if (bid != null && value != null)
				{
					cnt++;
					fields.append(bid + "=" + value + "|");
				}
			}

			if (cnt > 0)
			{
				d = String.format("%s|%s|%s", stop.serialno, cnt, fields.toString());
			}

			if (d != null)
			{
				try
				{
					CSS_Outbox.AddPacket("EDS1", d);
				}
				catch (Exception ex)
				{}
			}
		}
	}

	private synchronized static void StopEDS(M4Stop stop)
	{
		// Collects stop fields into id and value lists and sends them as one EDS1 record;
		// ItemScancode goes separately as STU2 outside two M4Flag modes. Blocks that assign new
		// lists discard what earlier blocks added, while the status-note and scan-method blocks
		// create lists only when none exist.
		if(stop != null)
		{
			try
			{
				List<String> bids	= null;
				List<String> values	= null;

				if(stop.stopExtraData != null)
				{
					String itemScancode = stop.stopExtraData.getData("ItemScancode");
					//omni datacapture needs different implementation
					if(itemScancode != null && (!M4Flag.isOmni() && !M4Flag.isCVSRetail()))
						StopEDS2(stop, "ItemScancode", itemScancode);

					String email = stop.getEmail();
					if (email != null)
					{
						bids = new ArrayList<String>();
						values = new ArrayList<String>();

						bids.add("email");
						values.add(email);
					}

					if(M4Flag.isFlash())
					{
						String reschedule = stop.stopExtraData.getValue("Reschedule");
						if(reschedule != null)
						{
							bids = new ArrayList<String>();
							values = new ArrayList<String>();

							bids.add("Reschedule");
							values.add(reschedule);

							String signer = stop.getExtraData("Signer", false);

							if (signer != null)
							{
								bids.add("Signer");
								values.add(signer);
							}

						}
					}
				}

				// status note sending to server
				if(M4Flag.showStatusNote(0))
				{
					String statusNote = stop.getStatusNote();
					if(statusNote != null)
					{
						if(bids == null) {
							bids = new ArrayList<String>();
							values = new ArrayList<String>();
						}
						bids.add("StatusNote");
						values.add(statusNote);
					}
				}
				
				// self dispatch stop scan method
				if (M4Flag.requireScanMethod() && stop.requireScanItem())
				{
					String methods = stop.getItemScanMethods();
					if (methods != null)
					{
						if (bids == null)
						{
							bids = new ArrayList<String>();
							values = new ArrayList<String>();
						}
						bids.add("ItemScanMethod");
						values.add(methods);
					}
				}

				if (M4Flag.isCoppel())
				{
					try
					{
						String kinship = stop.getKinship();
						String idnumbertype = stop.getIdNumberType();
						String idnumber = stop.getIdNumber();

						// New lists are made when any of the three values is set. When all three
						// are null, the lists keep whatever earlier blocks put in them.
						if(!(kinship==null && idnumbertype==null && idnumber==null)) {
							bids = new ArrayList<String>();
							values = new ArrayList<String>();
						}
						if(kinship!=null) {
							bids.add("Kinship");
							values.add(kinship);
						}
						if (idnumbertype != null) {
							bids.add("IDNumType");
							values.add(idnumbertype);
						}
						if (idnumber != null) {
							bids.add("IDNumber");
							values.add(idnumber);
						}
					}catch (Exception ee){}
				}

				if(M4Flag.isCVSRetail() && stop.isDelivery())
				{
					try
					{
						String firstName = stop.getIDFirstName();
						String lastName = stop.getIDLastName();
						String idNumberTypeCode = stop.getIdNumberType();
						String idNumber = stop.getIdNumber();
						String jurisdiction = stop.getJurisdictionID();
						if (!(firstName == null && idNumberTypeCode == null && idNumber == null)) {
							bids = new ArrayList<String>();
							values = new ArrayList<String>();
						}
						if (firstName != null) {
							bids.add("FirstName");
							values.add(firstName);
						}
						if (lastName != null) {
							bids.add("LastName");
							values.add(lastName);
						}
						if (idNumberTypeCode != null) {
							bids.add("IDNumType");
							values.add(idNumberTypeCode);
						}
						if (idNumber != null) {
							bids.add("IDNumber");
							values.add(idNumber);
						}

						if (jurisdiction != null) {
							bids.add("JurisdictionID");
							values.add(jurisdiction);
						}
						
					} catch (Exception ex)
					{}
				}

				// send packet by EDS1
				if(bids != null)
					EDS1(stop,bids, values);
			}
			catch (Exception ex)
			{}
		}
	}

	// item EDS
	// ITU8|stop_serial|item_lineno|field_id=field_data
	public synchronized static void ItemEDI8(M4Item item, String field)
	{
		// Sends one field as ITU8 in the form "serial|line|field=value", and nothing when the
		// value is null.
		if(field != null)
		{
			String value = item.getItemExtraData(field);
			if(value != null)
			{
				String d = String.format("%s|%s|", item.serialno, item.getStringData(M4Item.ITM_FIELD_LINENO))+field+"="+value;

				try
				{
					CSS_Outbox.AddPacket("ITU8", d);
				}
				catch (Exception ex) {}
			}
		}
	}

	// send all fields published by server
	public synchronized static void ItemEDI8(M4Item item, List<String> fields)
	{
		// Joins every listed field as name=value separated by '^', using "" for missing values;
		// [W, H] with W set to 5 and H unset gives "W=5^H=". An empty list makes sb.replace(-1, 0,
		// "") throw.
		if(fields != null && item.itemExtraData != null)
		{
			StringBuffer sb;

			String d = String.format("%s|%s|", item.serialno, item.getStringData(M4Item.ITM_FIELD_LINENO));

			sb = new StringBuffer();

			for(String fldName : fields)
			{
				String value = item.getItemExtraData(fldName);
				if(value == null) value = "";
				sb.append(fldName+"="+value+"^");
			}

			sb.replace(sb.length()-1, sb.length(), ""); // delete last "^"

			d = d + sb.toString();

			try
			{
				CSS_Outbox.AddPacket("ITU8", d);
			}

			catch (Exception ex) {}

		}

	}

	// ITM1|StopId|LineNo|Descript|comment|Weight|Dims|Note|RC|RCL|pri|ScText|Scan|
	private synchronized static String getRegItemData(M4Item item)
	{
		// Thirteen fields: the item serial, then data fields 2 to 13 in order, with no trailing
		// "|".
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
				item.serialno,
				item.getStringData(2),
				item.getStringData(3),
				item.getStringData(4),
				item.getStringData(5),
				item.getStringData(6),
				item.getStringData(7),
				item.getStringData(8),
				item.getStringData(9),
				item.getStringData(10),
				item.getStringData(11),
				item.getStringData(12),
				item.getStringData(13));
	}

	private synchronized static String getRegItemData(M4Stop stop, M4Item item, int scanItemCnt)
	{
		// Same layout, with the stop serial and the padded scan count in the first two slots.
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
				stop.serialno,
				String.format("%03d", scanItemCnt),
				item.getStringData(3),
				item.getStringData(4),
				item.getStringData(5),
				item.getStringData(6),
				item.getStringData(7),
				item.getStringData(8),
				item.getStringData(9),
				item.getStringData(10),
				item.getStringData(11),
				item.getStringData(12),
				item.getStringData(13));
	}

	private synchronized static String getItemData(M4Item item)
	{
		// In the M4Flag mode checked first, fixed blanks and a literal P sit between the fields,
		// and the station comes from element 2 of the item's destination.
		if (M4Flag.isRosenau())
		{
			String d[] = item.getDestination();

			return String.format("%s|%s|%s||%s|%s|%s|%s||P|%s||||||%s|%s",
					item.serialno,
					item.getStringData(2),
					item.getStringData(3),
					item.getStringData(8),		// p-qty
                    item.getStringData(9),		// p-uom
                    item.getStringData(10),		// size
                    item.getStringData(11),		// uom
                    d[2], // station number
                    item.getStringData(4),
                    item.getStringData(5));
        }
		else
		{
			// Field 4 is split on '^'. Element 1 is kept as a five-character code, or otherwise
			// moved to the state slot, and elements 3 and 4 are address lines. "x^12345^y^St"
			// gives co "12345", st "" and soAddr "St"; "x^NY" gives co " " and st "NY".
			String[] dst = M4Util.splitString(item.getStringData(4), "^");

			String co = "";
			if (dst != null && dst.length > 1)
				co = dst[1];

			String st = "";

			if(co == null || co.length() != 5)
			{
				st = co;
				co = " ";
			}

			String soAddr = dst != null && dst.length > 3 ? dst[3] : "";
			String soAddr2 = dst != null && dst.length > 4 ? dst[4] : "";

			String notes = item.getStringData(13);
			if(notes == null) notes = "";

			return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
					item.serialno,
					item.getStringData(2),
					item.getStringData(3),
					co,							// customer order (zip)
					item.getStringData(8),		// p-qty
                    item.getStringData(9),		// p-uom
                    item.getStringData(10),		// size
                    item.getStringData(11),		// uom
					soAddr,						// so-address (street3)
                    notes,						// notes
                    st,							// state (state2)
                    soAddr2,					// so-address2 (street4)
                    " ");						// city2
        }
	}

	/**
	 * For each item, compares the extra-data weight, and in one M4Flag mode also length, width and
	 * height, with the item's own fields. On a change it stores the new values and, for stop type
	 * 2, copies them to the matching line of the stop returned by getStopByTicket(1, ticket).
	 * Truck compartments are then sent as a background call.
	 */
	private synchronized static void sendItemData(M4Stop stop)
	{
		// sends changed actual weight / dimensions from the item extra data
		if(stop != null)
		{
			try
			{
				if (stop.getItems() != null)
				{
					int nItems = stop.getItems().size();

					for (int i = 0; i < nItems; i++)
					{
						M4Item item = stop.getItems().elementAt(i);

						M4ItemData itemExtraData = item.itemExtraData;

						if(itemExtraData != null)
						{
							DbColumnDefs[] defs = M4Item.TableDefs;

							String actualWeight = itemExtraData.getData(defs[M4Item.ITM_FIELD_WEIGHT].colName);

							String actualLength = null;
							String actualWidth  = null;
							String actualHeight = null;
							boolean isDimensionDataSended = false;

							if(M4Flag.isFlash())
							{
								actualLength = item.itemExtraData.getData(defs[M4Item.ITM_FIELD_LENGTH].colName);
								actualWidth = item.itemExtraData.getData(defs[M4Item.ITM_FIELD_WIDTH].colName);
								actualHeight = item.itemExtraData.getData(defs[M4Item.ITM_FIELD_HEIGHT].colName);

								if (((actualLength != null && !actualLength.equals(item.getStringData(M4Item.ITM_FIELD_LENGTH))) || 

                                        (actualWidth != null && !actualWidth.equals(item.getStringData(M4Item.ITM_FIELD_WIDTH))) ||

										(actualHeight != null && !actualHeight.equals(item.getStringData(M4Item.ITM_FIELD_HEIGHT))))) {

									// Missing parts are taken from the item's actual values,
									// giving text such as "10x20x5".
									String dim = String.format("%sx%sx%s", (actualLength != null ? actualLength : item.getActualLength()), (actualWidth != null ? actualWidth : item.getActualWidth()), (actualHeight != null ? actualHeight : item.getActualHeight()));
									item.setActualDescription(dim);
									isDimensionDataSended = true;
								}
							}

							boolean isWeightDataSended;
							if (actualWeight != null && !actualWeight.equals(item.getStringData(M4Item.ITM_FIELD_WEIGHT)))
								isWeightDataSended = true;
							else 
								isWeightDataSended = false;

							if (isWeightDataSended ||isDimensionDataSended){

								item.updateData();

								if (stop.istoptype == 2) {
									M4Stop mstop = VStop.getStopByTicket(1, stop.ticket);
									if(mstop != null) {
										M4Item delItem = mstop.getItem(item.lineno);
										if (delItem != null) {

											if (isWeightDataSended) {
												delItem.setWeight(actualWeight);
											}
											
											if (isDimensionDataSended) {
												delItem.setData(M4Item.ITM_FIELD_DESCRIPTION,
                                                        String.format("%sx%sx%s", (actualLength != null ? actualLength : item.getActualLength()), (actualWidth != null ? actualWidth : item.getActualWidth()), (actualHeight != null ? actualHeight : item.getActualHeight())));
											}
										}
									}
								}
							}
						} // End of itemExtraData

						// Sent when the item was scanned or has updated data, not only when this
						// pass found a change.
						if (item.hasScanned() || item.hasUpdatedData())
						{
							updateItem(item);  // Immediate sending of weight
						}

						//slave pallet truck compartment keyin
						if(item.getTruckComp() != null)
						{
							// A blank barcode becomes null, and PutToTruckCompartment skips the
							// call when either argument is null.
							String barcode = item.getScancode(); // No barcode input -, have key input

							if(barcode != null){
								barcode = barcode.trim();
								if(barcode.length() == 0) barcode = null;
							}

							putToTruckCompartment(item.getTruckComp(),barcode); // POST, Entry Truck compartment
						}
					} // end of for loop for Items empty?
				} // end of if Items empty?
			} // end of try
			catch (Exception ex) {}
		} // end of if stop empty?
	}

	// send item data with scan-id & updated data
	private synchronized static void updateItem(M4Item item)
	{
		// ITU1 with the actual description in slot 4 and the actual weight in slot 9, ending in
		// "|".
		String m = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|",
				item.serialno,
				item.getStringData(2),	//total item quantity
				item.getStringData(3),	//total item counter
                item.getActualDescription(),
				item.getStringData(5),	//customer order number
				item.getStringData(6),  //user specified container
				item.getStringData(7),  //serial number key
				item.getStringData(8),  //item customer order data
				item.getActualWeight(),  //package weight
				item.getStringData(10), //package weight uom
				item.getStringData(11), //package uom
				item.getStringData(12), //supervisor id
				item.getStringData(13));//suggested item container
				
		long id = -1;

		try
		{
			id = CSS_Outbox.AddPacket("ITU1", m);
		}
		catch(Exception ex)
		{
			String msg = String.format("Excep: [%s]", ex.toString());
		}

		String msg = String.format("DBG: cmd [%s], msg [%s] id [%d]", "ITU1", m, id);
	}

	// driver switch trailer
	// XTL1|HHTM|ROUTE_NAME|CRT|TrailerNo|STOP_SNO|seal data|status label|seal data|GPS
	public synchronized static void AddSwitchTrailer(VHookDrop vHook, String satusCodeLabel)
	{
		String cmd = "XTL1";
		long id = -1;

		// The record is time, VID, current route, the seven trailer fields and GPS.
		String data = getTrailerData(vHook, satusCodeLabel);
		String route = M4Profile.getData("VID");
		String crt	 = M4Profile.getData("CRT");
		String gps = CSS_LocMgr.GetGPSFix();
		String d = String.format("%s|%s|%s|%s|%s",
				M4Util.Dttm(),	//current timestamp
				route,	  		//route id/name
				crt,
				data,
				gps);

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch(Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}


	// driver ModifyTrailer
	/*
	PUP2
	<stop #>|<reported time>|<event type>|<payload>
	 */
	public synchronized static void ModifyTrailer(M4Stop stop, String key, String value)
	{
		// Key "C" is sent as an Extra1 stop field through STU2, and any other key becomes a PUP2
		// record. key must be non-null.
		if (key.equals("C")) {
			StopEDS2(stop, "Extra1", value);
		}
		else {
			String d = String.format("%s|%s|%s|%s",stop.serialno,M4Util.Dttm(),key,value);
			String cmd = "PUP2";
			try {
				CSS_Outbox.AddPacket(cmd, d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized static String getTrailerData(VHookDrop h, String satusCodeLabel)
	{
		// cid is the serial of the stop at idxDrop, or "0" when there is no list or the index is
		// out of range. The seal array needs at least four entries, and the status label sits
		// between entries 1 and 2.
		String tlrNo = h.trailer;
		String cid	= "0";
		if (VStop.vstops != null && (h.idxDrop >= 0 && h.idxDrop < VStop.vstops.size()))
		{
			VStop vstop = VStop.vstops.elementAt(h.idxDrop);
			if (vstop != null)
				cid = vstop.stop.serialno;
		}

		String[] sealNo = h.getTrailerData();

		String r =  String.format("%s|%s|%s|%s|%s|%s|%s",
				tlrNo,
				cid,
				sealNo[0],
				sealNo[1],
				satusCodeLabel,
				sealNo[2],
				sealNo[3]);
		return r;
	}

	// MRA1: send new message received acknowledgement packet to the server
	// MRA1|MessageID|Dattm
	public synchronized static void ackNewMessage(String messageId)
	{
		// MRA1 acknowledges that a message was received, and MDA1 below acknowledges its delivery;
		// both carry the id and the time.
		String cmd = "MRA1";
		long id = -1;

		String d = String.format("%s|%s",
				messageId, M4Util.Dttm());

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch(Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	//MDA1: send ack for free form messages delivered
	public synchronized static void ackNewMsgDelivery(String messageId)
	{
		String cmd = "MDA1";

		String d = String.format("%s|%s",
				messageId, M4Util.Dttm());
		try
		{
			CSS_Outbox.AddPacket(cmd, d);
		}
		catch(Exception ex)
		{
		}
	}

	public synchronized static void sendDebugSplitStopsFlash(String sb)
	{
		try
		{
			String cmd = "DSTF1";
			// Only the time is added in front of sb, which is inserted unchanged.
			String d = String.format("%s|%s", M4Util.Dttm(), sb);

			CSS_Outbox.AddPacket(cmd, d);
		}catch(Exception e){}
	}


	// DDA1: deleted stop acknowledgement with a dump of the current UI/stop state
	public synchronized static void ackDeletedStop(M4Stop stop)
	{
		// Queues DDA1 with the deleted stop's serial and a dump of the current screen class, the
		// current and active stops, all stops, the popup and background flags, and StopManager's
		// stop dump. Each part has its own try, so a failing part keeps its default and the others
		// are still sent.
		try
		{
			String cls = VStop.curActivity != null ? VStop.curActivity.getClass().getSimpleName() : "";
			String cur = "";
			String active = "";
			String st  = "";
			String multi = "";

			String popinInfo = "false";
			String bkgr = "false";
			String splipinfo = "false";
			try
			{
				if (VStop.curStop != null && VStop.curStop.stop != null)
					cur = VStop.curStop.stop.serialno;
				if (VStop.activeStop != null && VStop.activeStop.stop != null)
					active = VStop.activeStop.stop.serialno;
			}
			catch (Exception e)
			{
			}

			try
			{
				if (VStop.vstops != null)
				{
					int ns = VStop.vstops.size();
					VStop vstop;
					M4Stop s;
					for (int i = 0; i < ns; i++)
					{
						vstop = VStop.vstops.elementAt(i);

						if (vstop.stop != null)
						{
							s = vstop.stop;
							// Main stops are written as "--sn(index)(eta)," and their add-ons as
							// "sn(index)(eta),", so the dump shows which add-ons follow which
							// stop.
							st = st.concat(String.format("--%s(%s)(%s),", s.serialno, s.getIndex(), vstop.stop.sEta));
						}

						if (vstop.stop == null || vstop.stop.stops == null)
							continue;

						int nt = vstop.stop.stops.size();

						for (int j = 0; j < nt; j++)
						{
							s = vstop.stop.stops.elementAt(j);
							st = st.concat(String.format("%s(%s)(%s),", s.serialno, s.getIndex(), s.sEta));
						}
					}
				}
			}

			catch (Exception ex)
			{
			}

			try
			{
				splipinfo = "" + SplitTicketsFlash.inPopup;

				if (cls.contains("MultiTicketsActivity"))
				{
					M4Stop s = VStop.getCurM4Stop();
					if(s != null)
					{
						multi = multi.concat(s.serialno + ",");
						if(s.stops != null)
						{
							int ns = s.stops.size();
							for(int i=0;i<ns;i++)
								multi = multi.concat(s.stops.elementAt(i).serialno + ",");
						}
					}
				}

			}
			catch (Exception e)
			{
			}

			try
			{
				bkgr = UIUtility.isAppIsInBackground(ctx) + "";
			}
			catch (Exception e){}

			try
			{
				popinInfo = AlertStopUpdate.inPopup + "";
			}
			catch (Exception e){}

			// stop must be non-null; any exception at this point drops the whole packet.
			String info = String.format("%s|%s|%s|cur=%s|act=%s|%s|inPopup=%s|multi=%s|bkgr=%s|%s|%s", stop.serialno, M4Util.Dttm(), cls, cur,
					active, st, splipinfo, multi, bkgr,
					popinInfo,
					new StopManager().dumpStops());

			CSS_Outbox.AddPacket("DDA1", info);
		}
		catch (Exception e)
		{
		}
	}

	//DLA1: send acknowledgement packet to the server
	public synchronized static void ackNewStop(Vector<M4Stop> vstops)
	{
		// Also locks on the interned literal "ackNewStop", a monitor shared with any other code
		// that synchronizes on the same literal; the method is already synchronized on the class.
		synchronized("ackNewStop")
		{
			long id = -1;

			StringBuffer allSerialnos = new StringBuffer();

			//if vstops provided, do it for those, else do for all stops in vstops

			if(vstops != null)
			{
				// Given stops are acknowledged one by one without their add-ons, and an exception
				// here propagates out of the method.
				int nStops = vstops.size();

				M4Stop m4Stop;

				for(int i = 0; i < nStops; i++)
				{
					m4Stop = vstops.elementAt(i);

					m4Stop.acknowledged();

					allSerialnos.append(m4Stop.serialno+",");
				}
			}
			else
			{
				if (VStop.vstops != null)
				{
					// Without a list, every stop in VStop.vstops is acknowledged together with its
					// add-ons, and a stop that throws is skipped.
					int nStops = VStop.vstops.size();
					M4Stop m4Stop;

					for (int i = 0; i < nStops; i++)
					{
						try
						{
							m4Stop = VStop.vstops.elementAt(i).stop;

							m4Stop.acknowledged();

							allSerialnos.append(m4Stop.serialno + ",");

							int m = m4Stop.getStopCount();

							for (int j = 0; j < m; j++)
								allSerialnos.append(m4Stop.stops.elementAt(j).serialno + ",");
						}
						catch (Exception ignored)
						{}
					}
				}
			}

			if (allSerialnos.length() > 0) {
				// "5,6,7," becomes "5,6,7". No packet is sent when nothing was collected.
				String serialnos = allSerialnos.substring(0, allSerialnos.length()-1);  //cut final ","

				String d = String.format("%s|%s", serialnos, M4Util.Dttm());
				try
				{
					id = CSS_Outbox.AddPacket("DLA1", d);
				}
				catch (Exception ex)
				{
					String m = String.format("Excep: [%s]", ex.toString());
				}

				String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", "DLA1", d, id);
			}
		}
	}

	// SCS1|<scan data>|<qty>|<datetime>|<driver id>|<route id>|<equip type>|<comp type>|<gps>|
	public synchronized static void ScanStatus(String scanData, String quantity, String equipType, String compType)
	{
		// A null quantity is sent as "0". VStop.curRouteName must be set, because its route id is
		// read without a check.
		if (quantity == null)
			quantity = "0";

		String vid = M4Profile.getData("VID");
		String rid = VStop.curRouteName.getRouteId();
		String gps = CSS_LocMgr.GetGPSFix();

		String d = String.format("%s|%s|%s|%s|%s|%s|%s|%s|", scanData, quantity, M4Util.Dttm(), vid, rid, equipType, compType, gps);

		try {
			CSS_Outbox.AddPacket("SCS1", d);
		}
		catch(Exception ex){}
	}

	public synchronized static String CheckThreadStatus()
	{
		// Joins the status strings of the existing threads with no separator. Missing threads add
		// nothing, so the result can be empty.
		StringBuffer values = new StringBuffer();

		// GPS thread status
		if(CSS_SendGPSThread != null)
		{
			values.append(CSS_SendGPSThread.GetSendGPSThreadStatus());

		}

		// Inbox thread status
		if(CSS_ReceiveThread != null)
		{
			CSS_ReceiveThread.GetInboxPacketCount();

			values.append(CSS_ReceiveThread.GetInboxThreadStatus());
		}

		// Outbox thread status
		if(CSS_SendThread != null)
		{
			CSS_SendThread.GetOutboxPacketCount();
			values.append(CSS_SendThread.GetOutboxThreadStatus());
		}

		return values.toString();
	}

	public synchronized static boolean ThreadAlive()
	{
		// A missing thread counts as alive: no receive thread plus a live send thread gives true,
		// while a dead send thread gives false. The GPS thread is not checked.
		boolean isAlive = CSS_ReceiveThread == null || CSS_ReceiveThread.isAlive();

		isAlive = (CSS_SendThread == null || CSS_SendThread.isAlive()) && isAlive;

		return isAlive;
	}

	private synchronized static void reqRetCode(String v)
	{
		// GRC1, GCM1 and GFM1 share one layout: the time and CSS_Key, ending in "|".
		String cmd = "GRC1";
		String d;
		long id;

		id = -1;

		d = String.format("%s|%s|",
				M4Util.Dttm(),
				CSS_Key);

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	private synchronized static void reqCanMessage(String v)
	{
		String cmd = "GCM1";
		String d;
		long id;

		id = -1;

		d = String.format("%s|%s|",
				M4Util.Dttm(),
				CSS_Key);

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	private synchronized static void reqFormField(String v)
	{
		String cmd = "GFM1";
		String d;
		long id;

		id = -1;

		d = String.format("%s|%s|",
				M4Util.Dttm(),
				CSS_Key);

		try
		{
			id = CSS_Outbox.AddPacket(cmd, d);
		}
		catch (Exception ex)
		{
			String m = String.format("Excep: [%s]", ex.toString());
		}

		String m = String.format("DBG: cmd [%s], msg [%s] id [%d]", cmd, d, id);
	}

	/**
	 * Next id for the synchronous packets; getPacketId cycles it through 200 to 220.
	 */
	public static int CSS_PacketId = 200;

	private synchronized static int getPacketId()
	{
		// The reset happens before the value is returned, so the sequence is 200, 201, … 220 and
		// then 200 again: 21 ids.
		if(CSS_PacketId > 220)
			CSS_PacketId = 200;

		return CSS_PacketId++;
	}

	private synchronized static String getThreadStatus()
	{
		// Five characters: receive alive, send alive, a literal 2, GPS alive, a literal 2. With
		// receive and send alive and no GPS thread, the result is "11202".
		StringBuffer status = new StringBuffer();

		String state = "0";
		if (CSS_ReceiveThread != null)
			state = CSS_ReceiveThread.isAlive() ? "1" : "0";
		else
		{}
		status.append(state);

		state = "0";
		if (CSS_SendThread != null)
			state = CSS_SendThread.isAlive() ? "1" : "0";
		else
		{}

		status.append(state);

		status.append("2");

		state = "0";
		if (CSS_SendGPSThread != null)
			state = CSS_SendGPSThread.isAlive() ? "1" : "0";
		else
		{}
		status.append(state);

		status.append("2");

		return status.toString();
	}

	private synchronized static String getPhoneInfo()
	{
		// Six '^'-joined parts: line number, OS release, device, manufacturer, model and id. A
		// failure of getDeviceId falls back to ANDROID_ID, and a null line number is written as
		// the text "null" by string concatenation.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		String id = null;
		try
		{
			id = tm.getDeviceId();
		} catch(Exception e){}

		if(id == null)
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		String n = tm.getLine1Number(); // phone number
		String s = Build.VERSION.RELEASE; // firmware version
		String d = Build.DEVICE;
		String m = Build.MANUFACTURER;
		String mm = Build.MODEL;

		return n + "^" + s + "^" + d + "^" + m + "^" + mm + "^" + id;
	}

	/**
	 * Queries host and port with NS=DR and returns 1 only when the reply starts with GOT=0 and its
	 * second token is DRSTATE=1. Any other reply, or an exception, gives 0.
	 */
	private synchronized static int checkServerState(String host, String port_no){

		String respStr;
		int state = 0;

		try
		{

			CssTcpConn tcpConn = new CssTcpConn(host, Integer.parseInt(port_no));

			String s = String.format("&KEY=%s&CID=%s&V=%s&DEV=%s", CSS_Key, CSS_PhoneNumber, CSS_Version, CSS_DEVICEID);

			respStr = tcpConn.SendTcpPkt("NS=DR", s, M4Flag.useApiForM2Comm(), ctx);

			// the records come like <name, value> pairs
			Vector tokens = M4Util.ParseString(respStr, "|");

			if (respStr != null && respStr.startsWith("GOT=0"))
			{
				if (tokens.size() > 1)
				{
					String sData = (String) tokens.elementAt(1);
					String[] sSubData = sData.split("=");
					String key = sSubData[0];

					if (sSubData != null && sSubData.length == 2)
					{
						String data = sSubData[1];

						if (key != null && key.equals (ServerRecovery))
						{
							if (data != null && data.equals(DRSTATE_OK))
							{
								state = 0;
							}
							else if (data != null && data.equals(DRSTATE_ERR))
							{
								state = 1;
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return state;
	}

	public synchronized static void ServerRecovery(int serverState)
	{
		// Switches to row serverState, which must be 0 or 1. It pushes host and port to a live
		// receive thread and host, port and MURL to the send thread, replaces CSS_TcpConn, and
		// saves the state so that initServerURL restores it on the next start.
		initServerURLs();

		// When initServerURLs left ServerURLs null, the fallback table is built from the raw
		// profile values.
		if (ServerURLs == null || ServerURLs[serverState] == null)
			ServerURLs  = new String[][]{
					{M4Profile.getData("CGI"),M4Profile.getData("UDP"),M4Profile.getData("MURL")},//Primary Server URL
					{M4Profile.getData("CGI2"),M4Profile.getData("PORT2"),M4Profile.getData("MURL2")}};//Secondary Server URL

		CSS_Host = ServerURLs[serverState][0];
		CSS_Port = Integer.valueOf(ServerURLs[serverState][1]);
		CSS_MURL = ServerURLs[serverState][2];

		if (CSS_ReceiveThread != null)
		{
			CSS_ReceiveThread.setHost(CSS_Host);
			CSS_ReceiveThread.setPort(CSS_Port);
		}
		if (CSS_SendThread != null)
		{
			CSS_SendThread.setHost(CSS_Host);
			CSS_SendThread.setPort(CSS_Port);
			CSS_SendThread.setMURL(CSS_MURL);
		}

		CSS_TcpConn = new CssTcpConn(CSS_Host, CSS_Port);

		ServerState = serverState;
		M4Profile.setData(ServerRecovery, String.valueOf(serverState), true);
	}

	private synchronized static int getMaxFailCount()
	{
		// DRER overrides the default of 10; an empty or non-numeric value keeps 10.
		int failCount = MAX_FailureCount_Default;

		String s = M4Profile.getData("DRER");
		if (s != null && s.length()>0)
		{
			try{
				failCount = Integer.parseInt(s);
			}catch (Exception e){}
		}

		return failCount;
	}

	private static final String DRSTATE_ERR = "1";
	private static final String DRSTATE_OK  = "0";

	public synchronized static void initServerURLs()
	{
		String sa = M4Profile.getData("CGI2");

		if(sa != null && sa.length() > 0)
		{
			// Assumed the response "CGI2=Type://203.0.113.10:9991"
			String parts[] = sa.split(":");   // Getting the Host Name and Port number from the Key Value

			if(parts != null && parts.length == 3)
			{
				String host_value = parts[1].substring(2);
				String port_value = parts[2];

				M4Profile.setData("CGI2",host_value,true);
				M4Profile.setData("PORT2",port_value,true);

				MAX_FailureCount = getMaxFailCount();

				ServerURLs  = new String[][]{
								{M4Profile.getData("CGI"),M4Profile.getData("UDP"),M4Profile.getData("MURL")},//Primary Server URL
								{host_value,port_value,M4Profile.getData("MURL2")}};//Secondary Server URL
			}
		}
	}

	public synchronized static void ServerState(String host, String port)
	{

		// Acts only when a secondary server is set, the table is built and a send thread exists.
		// The comparison is strict, so with the default of 10, the 11th failure on either counter
		// starts an asynchronous state query.
		if (M4Profile.getData("CGI2") != null && M4Profile.getData("CGI2").trim().length() > 0
				&& ServerURLs != null)
		{
			if (CSS_SendThread != null)
			{
				int failureMsgCount = CSS_SendThread.getFailCount();

				if (failureMsgCount > MAX_FailureCount || currFailCount > MAX_FailureCount)
				{
					getServerState(M4Profile.getData("CLI"), CSS_PhoneNumber, "", "");
				}
			}
		}
	}

	public synchronized static void checkServerState()
	{
		// Runs the same query on every call while CGI2 is set, with no failure threshold; Login
		// calls it before sending.
		if (M4Profile.getData("CGI2") != null && M4Profile.getData("CGI2").trim().length() > 0)
		{
			getServerState(M4Profile.getData("CLI"), CSS_PhoneNumber, "", "");
		}
	}

	public synchronized static void setBatteryLevel(int l)
	{
		// ThreadStatus reports this value as BL=.
		BatteryLevel = l;
	}

	// Helper methods
	private synchronized static int toInt(String intString)
	{
		// Returns 0 for null or non-numeric text, so callers cannot tell a real "0" from a parse
		// failure.
		int value = 0;

		if (intString != null)
		{
			try {
				value = Integer.valueOf(intString);
			}
			catch (Exception ex) {}
		}

		return value;
	}

	public static class GetServerState extends AsyncTask<String, Void, String>
	{
		/**
		 * The private constructor leaves getServerState in the enclosing class as the way these
		 * tasks are created.
		 */
		private GetServerState() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// Needs both key and phone, and the last two arguments are replaced with empty
				// strings. Any exception ends the task with "null".
				if (params != null && params[0] != null && params[1] != null)
				{
					ApiClient apiClient = new ApiClient(ctx);
					apiClient.getServerState(null, params[0], params[1], "", "");
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class RefreshRegConfigs extends AsyncTask<String, Void, String>
	{
		private RefreshRegConfigs() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// Same guard as GetServerState: key and phone must be non-null, and user and
				// company are sent as empty strings.
				if (params != null && params[0] != null && params[1] != null)
				{
					ApiClient apiClient = new ApiClient(ctx);

					apiClient.getRegConfigs(null, params[0], params[1], "", "");
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class GetSignatureLists extends AsyncTask<String, Void, String>
	{
		private GetSignatureLists() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// Runs only when UDPURL contains "http"; a null UDPURL throws and the task returns
				// "null". The fetches below use the same guard.
				if (M4Profile.getData("UDPURL").contains("http"))
				{
					ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					apiClient.getSignatureLists(null, M4Profile.getData("CLI"), CSS_PhoneNumber);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class GetImageTypeLists extends AsyncTask<String, Void, String>
	{
		private GetImageTypeLists() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				if (M4Profile.getData("UDPURL").contains("http"))
				{
					ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					apiClient.getImageTypeLists(null, M4Profile.getData("CLI"), CSS_PhoneNumber);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class GetIDStateList extends AsyncTask<String, Void, String>
	{
		private GetIDStateList() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				if (M4Profile.getData("UDPURL").contains("http"))
				{
					ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					apiClient.getIDStateList(null, M4Profile.getData("CLI"), CSS_PhoneNumber);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class GetScanditKey extends AsyncTask<String, Void, String>
	{
		private GetScanditKey() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				if (M4Profile.getData("UDPURL").contains("http"))
				{
					ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					apiClient.getScanditAppKey(null, M4Profile.getData("CLI"), CSS_PhoneNumber);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class PutToTruckCompartment extends AsyncTask<String, Void, String>
	{
		private PutToTruckCompartment() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// Builds the client from the context alone and calls it only when both arguments
				// are non-null, so a null barcode from sendItemData means no call is made.
				ApiClient apiClient = new ApiClient(ctx);

				if (params != null && params[0] != null && params[1] != null)
				{
					apiClient.putToTruckCompartment(params[0], params[1]);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

	public static class GetRelayCenterList extends AsyncTask<String, Void, String>
	{
		private GetRelayCenterList() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				if (M4Profile.getData("UDPURL").contains("http"))
				{
					ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					// Also passes the stored CSRC value.
					apiClient.getRelayCentersList(null, M4Profile.getData("CLI"), CSS_PhoneNumber, M4Profile.getData("CSRC"));
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";

		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class UnArriveTask extends AsyncTask<String, Void, String>
	{
		private UnArriveTask() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// Needs a current route name to supply the route id; a missing one throws and ends
				// the task with "null".
				if (params != null && params[0] != null)
				{
					if (M4Profile.getData("UDPURL").contains("http"))
					{
						ApiClient apiClient = new ApiClient(M4Profile.getData("UDPURL"), ctx);
						apiClient.unArrive(null, M4Profile.getData("CLI"), VStop.curRouteName.getRouteId(), params[0]);
					}
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);

		}
	}

	public static class RemoveStopTask extends AsyncTask<String, Void, String>
	{
		private RemoveStopTask() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				if (params != null && params[0] != null && params[1] != null)
				{
					// This task has no "http" check on UDPURL, and it replaces the shared
					// CSS_ApiClient field from the background thread.
					CSS_ApiClient = new CssApiClient(M4Profile.getData("UDPURL"), ctx);
					CSS_ApiClient.removeStop(null, M4Profile.getData("CLI"), params[0], params[1]);
				}
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}

	public static class ResequenceRoute extends AsyncTask<String, Void, String>
	{
		private ResequenceRoute() {}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// params[1], the route, is passed before params[0], the sequence string.
				if (params != null && params[0] != null && params[1] != null
						&& M4Profile.getData("UDPURL").contains("http"))
					new ApiClient(M4Profile.getData("UDPURL"), ctx).resequenceRoute(null, M4Profile.getData("CLI"), params[1], params[0]);
			}
			catch (Exception ex)
			{
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}
}
