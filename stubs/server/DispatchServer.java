package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the dispatch server that the app talks to, which can't be had. Plain JDK, one file:
 *
 *     java stubs/server/DispatchServer.java [port=7070] [dataDir=stubs/server/data] [stubs/server/tls.p12]
 *
 * It listens on 127.0.0.1 only. One port serves both the TCP packets (profile CGI/UDP) and HTTP
 * (profile MURL for media uploads, the route API under <UDPURL>/CheetahMobileAPI/, and the registration
 * and key lookup services, which always refuse: there is no licence here). Every request and answer is
 * printed, one line each. Queues, and each device's order of its route's stops, live in memory only.
 *
 * TCP: one request per connection, "NS=<type>&KEY=..&IP=..&ID=..&D=<payload>", read until the
 * client pauses or the payload ends with "~"; one answer, then close. Answers stay under 2,048
 * bytes, the client's buffer. Rows are split by "~", fields by "|". No encryption (BSK empty).
 * A device is the KEY (the profile CLI) its requests name, or its IP when KEY is empty.
 *
 * dataDir holds drivers.txt ("id|pin|name"), routes/<name>.txt (STP2, ITM2, ... rows as the app
 * receives them; field 5 of STP2 is stamped with today's date), retcodes.txt ("pri|type|code|reason|"
 * rows of RTC1), canned.txt ("no|text" rows of CNM1) and forms.txt (DFM1 rows, one per field:
 * DFM1|formid|version|label|type|fieldid|label|type|mask|size|option|method|default|list|), and
 * CHKApprovedRoutes.txt, the approved roads that route tracking downloads by HTTP, served as it is (also on
 * 127.0.0.1:80 when that port can be bound: the app names that host without a port).
 * Lines that are blank or start with "#" are skipped. Files are read again on each request.
 *
 * Drop-in convention: a file <dataDir>/inbox/<KEY>/<anything>.txt holding rows, one a line (for
 * example "MSG2|7|<yyyyMMddHHmmss>|Dispatch|Note|Call the office|0|" or an STP2/STS1 route update), is
 * moved to that device's queue and deleted at its next request; <dataDir>/inbox/<anything>.txt goes
 * to every device seen so far. Only names ending in ".txt" are taken, so write another name and
 * rename. The next poll hands the rows out. Uploads are saved into <dataDir>/media/.
 */
public class DispatchServer {
	private static final int MAX_REPLY = 2047;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static Path m_data;
	private static final Map<String, Device> m_devices = new LinkedHashMap<>();
	private static final Map<String, String> m_mileage = new HashMap<>(); // tractor -> last mileage

	/** Rows waiting for one device, and the packet handed out but not yet acknowledged. */
	private static class Device {
		Deque<String> rows = new ArrayDeque<>();
		String pending;
		int pendingId;
		int nextId = 1;
		String route = ""; // the route that the device downloads
		Map<String, List<String>> stops = new HashMap<>(); // route -> its stops (serials) in the device's order
		List<String> named = new ArrayList<>(); // the stops named by re-sequences not yet answered
		long resequenced; // when its route was last re-sequenced, 0 once the device has been handed the new order
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		m_data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		Files.createDirectories(m_data.resolve("inbox"));
		Files.createDirectories(m_data.resolve("media"));
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		log("listening on 127.0.0.1:" + port + ", data in " + m_data.toAbsolutePath());
		try { // HTTP on 80 for the approved-roads host, which the app names by http URL (as root)
			ServerSocket web = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
			new Thread(() -> accept(web)).start();
			log("listening for HTTP on 127.0.0.1:80");
		} catch (IOException e) {
			log("!! no HTTP on 80: " + e);
		}
		if (args.length > 2) {
			// HTTPS on 443 for the registration host, which the app names by https URL; its keystore (tls.p12)
			// holds the stand-in's own test certificate, which the client trusts by setting
			try {
				ServerSocket tls = https(Paths.get(args[2]));
				new Thread(() -> accept(tls)).start();
			} catch (Exception e) {
				log("!! no HTTPS: " + e);
			}
		}
		accept(ss);
	}

	private static void accept(ServerSocket ss) {
		while (true) {
			try {
				Socket s = ss.accept();
				new Thread(() -> serve(s)).start();
			} catch (IOException e) {
				log("!! " + e);
				return;
			}
		}
	}

	private static ServerSocket https(Path keystore) throws Exception {
		char[] pass = "dispatch".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		log("listening for HTTPS on 127.0.0.1:443");
		return tls;
	}

	private static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(5000);
			BufferedInputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(8);
			String start = new String(in.readNBytes(4), ISO);
			in.reset();
			byte[] out = start.equals("GET ") || start.equals("POST") ? http(in) : tcp(readPaused(s, in)).getBytes(UTF8);
			s.getOutputStream().write(out);
			s.getOutputStream().flush();
		} catch (Exception e) {
			log("!! " + e);
		}
	}

	private static String readPaused(Socket s, InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		try {
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
				if (b[n - 1] == '~') break;
				s.setSoTimeout(300);
			}
		} catch (SocketTimeoutException e) {
		}
		return buf.toString(UTF8);
	}

	// ---------------------------------------------------------------- TCP packets
	private static synchronized String tcp(String req) throws IOException {
		log("<- " + req);
		Map<String, String> p = new HashMap<>();
		int d = req.indexOf("&D=");
		String data = d < 0 ? "" : req.substring(d + 3);
		for (String kv : (d < 0 ? req : req.substring(0, d)).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) p.put(kv.substring(0, e), kv.substring(e + 1));
		}
		String ns = p.getOrDefault("NS", ""), id = p.getOrDefault("ID", "0");
		String key = p.getOrDefault("KEY", "");
		Device dev = device(key.isEmpty() ? p.getOrDefault("IP", "") : key);
		String[] f = split(data.split("~")[0]);
		String reply;
		switch (ns) {
		case "LI":
			if (at(f, 9).equals("2")) dev.route = at(f, 1); // LOG2 before a route download names the route
			reply = at(f, 0).equals("ODO1") ? mileage(at(f, 1)) : login(f); break;
		case "DL": reply = routeList(); break;
		case "PL": reply = poll(dev, toInt(at(f, 1))); break;
		case "M2":
			for (String row : data.split("~")) outbox(dev, row);
			reply = "GOT=" + id + "|" + (dev.rows.size() + (dev.pending == null ? 0 : 1));
			break;
		case "STS": reply = "GOT=" + id; break;
		case "REG": reply = "GOT=1|Registration is not available on this server|"; break;
		case "DR": reply = "GOT=0|DRSTATE=0"; break;
		default: reply = "GOT=1|Unknown request " + ns + "|";
		}
		log("-> " + reply);
		return reply;
	}

	/** LOG2|vid|pin|dttm|gps(5 fields)|ls|bm|trn|ref|extra|key|ver|phoneinfo|build| */
	private static String login(String[] f) throws IOException {
		String vid = at(f, 1), ls = at(f, 9), err = "";
		if (!at(f, 11).isEmpty() && toInt(at(f, 10)) > 0) m_mileage.put(at(f, 11), at(f, 10));
		if (ls.equals("1") || ls.equals("8")) {
			err = "Unknown driver or wrong PIN";
			for (String l : lines("drivers.txt"))
				if (at(split(l), 0).equals(vid) && at(split(l), 1).equals(at(f, 2))) err = "";
		} else if (ls.equals("2") && !Files.exists(m_data.resolve("routes/" + vid + ".txt"))) {
			err = "No route " + vid;
		}
		if (!err.isEmpty()) return "GOT=0|LIA|" + err + "|";
		return "GOT=0|LIA||^SRC=" + version(lines("retcodes.txt")) + "^SCM=" + version(lines("canned.txt"))
				+ "^SFM=" + version(lines("forms.txt")) + "|60|";
	}

	private static String mileage(String tractor) {
		String m = m_mileage.get(tractor);
		return m == null ? "GOT=0|1|VIN " + tractor + " not found|" : "GOT=0|0||Mileage=" + m + "|";
	}

	/** GOT=0|0||<n>|[name|date|description]... */
	private static String routeList() throws IOException {
		List<String> names = routeNames();
		if (names.isEmpty()) return "GOT=0|1|No routes on this server|";
		StringBuilder sb = new StringBuilder("GOT=0|0||" + names.size() + "|");
		for (String n : names) {
			int stops = 0;
			for (String r : lines("routes/" + n + ".txt")) if (r.startsWith("STP2")) stops++;
			sb.append(n).append('|').append(today()).append('|').append(stops).append(" stops|");
		}
		return sb.toString();
	}

	/** POL1|lastPktId|..: acknowledges lastPktId, then hands out the next packet or "-1". */
	private static String poll(Device dev, int last) throws IOException {
		if (dev.pending != null && last == dev.pendingId) dev.pending = null;
		if (dev.resequenced > 0 && System.currentTimeMillis() - dev.resequenced > 1000) dev.rows.addAll(resequence(dev));
		if (dev.pending == null && !dev.rows.isEmpty()) {
			dev.pendingId = dev.nextId++;
			StringBuilder sb = new StringBuilder(dev.rows.poll());
			String head = "GOT=0|" + dev.pendingId + "|";
			while (!dev.rows.isEmpty() && (head + sb + "~" + dev.rows.peek()).getBytes(UTF8).length <= MAX_REPLY)
				sb.append('~').append(dev.rows.poll());
			dev.pending = sb.toString();
		}
		return dev.pending == null ? "GOT=0|-1|" : "GOT=0|" + dev.pendingId + "|" + dev.pending;
	}

	/** One outbox row: DLR1 queues a route, GRC1/GCM1/GFM1 the tables; others are only acked. */
	private static void outbox(Device dev, String row) throws IOException {
		String[] f = split(row);
		switch (at(f, 0)) {
		case "DLR1": queueRoute(dev, at(f, 3)); break; // DLR1|dttm|date|route|
		case "GRC1": dev.rows.add(retCodes()); break;
		case "GCM1": dev.rows.add(canned()); break;
		case "GFM1": dev.rows.addAll(forms()); break;
		default:
		}
	}

	/** Queues a route for the device's polls: CLR1, its rows as the device has them, the tables, DLC1. */
	private static void queueRoute(Device dev, String name) throws IOException {
		List<String> rows = routeRows(dev, name);
		if (rows.isEmpty()) return;
		dev.route = name;
		log("   route " + name + ": " + rows.size() + " rows queued");
		dev.rows.add("CLR1|");
		for (String r : rows) dev.rows.add(r.startsWith("STP2") ? stamp(r) : r);
		dev.rows.add(retCodes());
		dev.rows.add(canned());
		dev.rows.addAll(forms());
		dev.rows.add("DLC1|");
	}

	/**
	 * A route's rows: once the device has ordered or removed stops, its stops in that order, renumbered and taking
	 * the route's times (ETA, field 2, by which the app sorts), one a stop, in that order, without the removed ones.
	 */
	private static List<String> routeRows(Device dev, String name) throws IOException {
		List<String> rows = lines("routes/" + name + ".txt"), order = dev.stops.get(name), out = new ArrayList<>();
		if (order == null) return rows;
		Map<String, String> stops = new HashMap<>(), stopTimes = new HashMap<>(); // by serial; by stop number
		for (String r : rows) {
			if (!r.startsWith("STP2")) continue;
			String[] c = split(r);
			stops.put(at(c, 4), r);
			if (order.contains(at(c, 4))) stopTimes.put(at(c, 3), at(c, 2));
		}
		List<String> times = new ArrayList<>(stopTimes.values());
		times.sort(null);
		String last = null;
		int seq = 0;
		for (String serial : new LinkedHashSet<>(order)) {
			if (!stops.containsKey(serial)) continue;
			String[] c = split(stops.get(serial));
			if (!c[3].equals(last)) seq++; // the tickets of one stop keep one place
			last = c[3];
			c[3] = String.valueOf(seq);
			c[2] = times.get(seq - 1);
			out.add(String.join("|", c));
		}
		for (String r : rows) // the items and data of the stops left on the route
			if (!r.startsWith("STP2") && (!stops.containsKey(at(split(r), 1)) || order.contains(at(split(r), 1)))) out.add(r);
		return out;
	}

	/**
	 * The answer to a re-sequence, handed out by the device's first poll a second after the last one (SortRoute
	 * sends the removed stops, then the new order): STP2 rows of the route's stops with their new sequence, and
	 * of each stop that a re-sequence named and the new order leaves out, with the delete flag (field 22 not " ").
	 */
	private static List<String> resequence(Device dev) throws IOException {
		List<String> rows = new ArrayList<>();
		for (String r : routeRows(dev, dev.route))
			if (r.startsWith("STP2")) rows.add(stamp(r));
		dev.named.removeAll(stops(dev));
		for (String r : lines("routes/" + dev.route + ".txt")) {
			if (!r.startsWith("STP2") || !dev.named.contains(at(split(r), 4))) continue;
			String[] c = split(stamp(r));
			c[22] = "D";
			rows.add(String.join("|", c));
		}
		dev.named.clear();
		dev.resequenced = 0;
		log("   route " + dev.route + " re-sequenced: " + rows.size() + " rows queued");
		return rows;
	}

	/** The device's route's stops in its order. */
	private static List<String> stops(Device dev) throws IOException {
		List<String> order = dev.stops.get(dev.route);
		if (order != null) return order;
		order = new ArrayList<>();
		for (String r : lines("routes/" + dev.route + ".txt")) if (r.startsWith("STP2")) order.add(at(split(r), 4));
		return order;
	}

	private static String retCodes() throws IOException {
		List<String> l = lines("retcodes.txt");
		return "RTC1|" + version(l) + "|" + String.join("^", l);
	}

	private static String canned() throws IOException {
		List<String> l = lines("canned.txt");
		return "CNM1|" + version(l) + "|" + String.join("^", l);
	}

	private static List<String> forms() throws IOException {
		List<String> l = lines("forms.txt");
		List<String> rows = new ArrayList<>();
		rows.add("CLF|" + version(l) + "|");
		rows.addAll(l);
		return rows;
	}

	private static String stamp(String stp) {
		String[] c = stp.split("\\|", -1);
		c[5] = today();
		return String.join("|", c);
	}

	/** Moves dropped files into the queues and returns the device. */
	private static Device device(String key) throws IOException {
		Device dev = m_devices.computeIfAbsent(key, k -> new Device());
		for (Path f : drops(m_data.resolve("inbox"))) {
			List<String> rows = read(f);
			for (Device each : m_devices.values()) each.rows.addAll(rows);
			Files.delete(f);
			log("inbox " + f.getFileName() + ": " + rows.size() + " rows to every device");
		}
		for (Path f : drops(m_data.resolve("inbox").resolve(key))) {
			List<String> rows = read(f);
			dev.rows.addAll(rows);
			Files.delete(f);
			log("inbox " + key + "/" + f.getFileName() + ": " + rows.size() + " rows");
		}
		return dev;
	}

	private static List<Path> drops(Path dir) throws IOException {
		List<Path> l = new ArrayList<>();
		if (!Files.isDirectory(dir)) return l;
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) {
			for (Path f : ds) if (Files.isRegularFile(f)) l.add(f);
		}
		l.sort(null);
		return l;
	}

	// ---------------------------------------------------------------- HTTP
	private static byte[] http(InputStream in) throws IOException {
		String line = readLine(in);
		Map<String, String> h = new HashMap<>();
		for (String l; !(l = readLine(in)).isEmpty(); ) {
			int c = l.indexOf(':');
			if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
		}
		byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
		String type = h.getOrDefault("content-type", ""), path = line.split(" ")[1];
		boolean multipart = type.startsWith("multipart/form-data");
		log("<- " + line + " " + (multipart ? "[multipart " + body.length + " bytes]" : new String(body, UTF8)));
		int code = 200;
		String answer = null;
		if (path.equals("/Android/CHKApprovedRoutes.txt")) {
			answer = Files.readString(m_data.resolve("CHKApprovedRoutes.txt"));
		} else if (multipart) {
			answer = upload(type, body);
		} else if (path.contains("/CssMobileRegistration/") || path.contains("/CVSMobileKeyLookup/")) {
			answer = "{\"success\":false,\"errorMessage\":\"Not licensed: this server registers no device\"}";
		} else if (path.contains("/CheetahMobileAPI/")) {
			answer = api(path.substring(path.indexOf("/CheetahMobileAPI/") + 18).split("/", -1), new String(body, UTF8));
		}
		if (answer == null) {
			code = 404;
			answer = "{\"success\":false,\"errorMessage\":\"Not served here\"}";
		}
		log("-> HTTP " + code + " " + answer);
		byte[] b = answer.getBytes(UTF8);
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: "
				+ (multipart ? "text/plain" : "application/json") + "; charset=utf-8\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head.getBytes(ISO));
		out.write(b);
		return out.toByteArray();
	}

	/**
	 * The route API (<UDPURL>/CheetahMobileAPI/<p0>/<p1>..) on the same devices and data as the TCP packets; null
	 * for a call not served. The route id that the app sends is what it makes of the route's name ("0" for a name
	 * without one, as this stand-in's are), so the device's route is the one it downloaded.
	 */
	private static synchronized String api(String[] p, String body) throws IOException {
		String ok = "{\"success\":true,\"errorMessage\":\"\"}";
		Device dev;
		switch (p[0]) {
		case "loadin":
		case "loadout": // {key, phone, driverId, beginDate, endDate}: the stops of the device's route
			return checkList(device(jsonField(body, "key")));
		case "m2communication": // {mobileKey, ip, requestData}: requestData is a TCP request, m2Response its answer
			return "{\"success\":true,\"errorMessage\":\"\",\"m2Response\":" + json(tcp(jsonField(body, "requestData"))) + "}";
		case "download": // download/<key>/<route id>: as DLR1; the app keeps the answer as an inbox packet
			dev = device(at(p, 1));
			queueRoute(dev, dev.route);
			return "";
		case "routesequence": // {key, routeID, serialnos}: the device's route now holds these stops in this order
			dev = device(jsonField(body, "key"));
			if (dev.route.isEmpty()) return "{\"success\":false,\"errorMessage\":\"No route downloaded\"}";
			List<String> order = new ArrayList<>();
			for (String s : jsonField(body, "serialnos").split(",")) if (!s.isBlank()) order.add(s.replace("\"", "").trim());
			dev.stops.put(dev.route, order);
			dev.named.addAll(order);
			dev.resequenced = System.currentTimeMillis();
			log("   route " + dev.route + " of " + jsonField(body, "key") + ": " + order);
			return ok;
		case "removestop": // removestop/<key>/<route id>/<serial>: the stop leaves the device's route
			dev = device(at(p, 1));
			if (dev.route.isEmpty()) return "";
			List<String> left = stops(dev);
			left.remove(at(p, 3));
			dev.stops.put(dev.route, left);
			log("   route " + dev.route + " of " + at(p, 1) + ": " + left);
			return "";
		case "unarrivestop": // unarrivestop/<key>/<route id>/<serial>: as UAR1, which is acknowledged
			return ok;
		default:
			return null;
		}
	}

	/** A field of a flat JSON object: a string unescaped, or an array's text inside its brackets. */
	private static String jsonField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*").matcher(json);
		if (!m.find()) return "";
		int i = m.end();
		if (json.startsWith("[", i)) return json.substring(i + 1, json.indexOf(']', i));
		if (!json.startsWith("\"", i)) return "";
		StringBuilder sb = new StringBuilder();
		for (char c; (c = json.charAt(++i)) != '"'; ) {
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/** Saves the "filename" part into media/; a message upload (TRIGCMD, no file) is saved as text. */
	private static String upload(String type, byte[] body) throws IOException {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		Map<String, String> fields = new LinkedHashMap<>();
		String saved = null;
		for (String part : new String(body, ISO).split(Pattern.quote(boundary))) {
			int e = part.indexOf("\r\n\r\n");
			if (e < 0) continue;
			String hdr = part.substring(0, e), val = part.substring(e + 4, Math.max(e + 4, part.length() - 2));
			String name = attr(hdr, "name"), file = attr(hdr, "filename");
			if (file != null) {
				saved = Paths.get(file).getFileName().toString();
				Files.write(m_data.resolve("media").resolve(saved), val.getBytes(ISO));
			} else if (name != null) {
				fields.put(name, new String(val.getBytes(ISO), UTF8));
			}
		}
		log("   upload " + fields + (saved == null ? "" : " file " + saved));
		if (saved == null && fields.containsKey("TRIGCMD")) {
			saved = "msg-" + fields.get("SNO") + "-" + System.currentTimeMillis() + ".txt";
			Files.write(m_data.resolve("media").resolve(saved), fields.toString().getBytes(UTF8));
		}
		return saved == null ? "FAIL: no filename" : "SUCCESS " + saved;
	}

	private static String attr(String hdr, String name) {
		int i = hdr.indexOf("; " + name + "=\"");
		if (i < 0) return null;
		i += name.length() + 4;
		return hdr.substring(i, hdr.indexOf('"', i));
	}

	/** The stops and items of the device's route (of every route before it has one), in the JSON that ApiClient reads into InactiveOrders. */
	private static String checkList(Device dev) throws IOException {
		StringBuilder sb = new StringBuilder("{\"success\":true,\"errorMessage\":\"\",\"message\":\"\",\"stops\":[");
		String sep = "";
		for (String n : dev.route.isEmpty() ? routeNames() : List.of(dev.route)) {
			List<String> rows = routeRows(dev, n);
			for (String r : rows) {
				if (!r.startsWith("STP2")) continue;
				String[] s = split(stamp(r));
				sb.append(sep).append("{\"dropNo\":").append(toInt(at(s, 3))).append(",\"ticket\":").append(json(at(s, 7)))
						.append(",\"schedDate\":").append(json(at(s, 5))).append(",\"address\":").append(json(at(s, 10)))
						.append(",\"city\":").append(json(at(s, 11))).append(",\"state\":").append(json(at(s, 12)))
						.append(",\"zip\":").append(json(at(s, 13))).append(",\"status\":").append(json(at(s, 22).trim()))
						.append(",\"customerName\":").append(json(at(s, 9))).append(",\"stopType\":").append(json(at(s, 23).trim()))
						.append(",\"serialNo\":").append(json(at(s, 4))).append(",\"items\":[");
				String isep = "";
				for (String i : rows) {
					String[] t = split(i);
					if (!i.startsWith("ITM2") || !at(t, 1).equals(at(s, 4))) continue;
					sb.append(isep).append("{\"lineNo\":").append(toInt(at(t, 2))).append(",\"model\":").append(json(at(t, 3)))
							.append(",\"description\":").append(json(at(t, 4))).append('}');
					isep = ",";
				}
				sb.append("]}");
				sep = ",";
			}
		}
		return sb.append("]}").toString();
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	// ---------------------------------------------------------------- helpers
	private static List<String> routeNames() throws IOException {
		List<String> names = new ArrayList<>();
		for (Path f : drops(m_data.resolve("routes"))) names.add(f.getFileName().toString().replaceFirst("\\.txt$", ""));
		return names;
	}

	private static List<String> lines(String rel) throws IOException {
		Path f = m_data.resolve(rel);
		return Files.isRegularFile(f) ? read(f) : new ArrayList<>();
	}

	private static List<String> read(Path f) throws IOException {
		List<String> l = new ArrayList<>();
		for (String s : Files.readAllLines(f, UTF8)) if (!s.isBlank() && !s.startsWith("#")) l.add(s);
		return l;
	}

	private static String version(List<String> l) {
		return String.format("%08X", String.join("\n", l).hashCode());
	}

	private static String[] split(String row) {
		return row.split("\\|", -1);
	}

	private static String at(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private static synchronized void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s.replace("\r", "\\r").replace("\n", "\\n"));
	}
}
