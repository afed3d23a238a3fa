// A plain stand-in for the tracking server the app talks to. The app POSTs form-encoded arguments
// to /<Method> and reads the reply body as text (usually JSON); files (photos, voices, avatars,
// pages) are served under /files/<name>. The data is kept in memory, seeded from
// trackserver/seed.json on the class path, so what the app sends is what it reads back.
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackingServer {
	/** Commands that set a settings field under another name; any other command type sets its lower-case name. */
	private static final Map<String, String> KEYS = Map.of("CENTER", "centerPhone", "S2", "centerPhone", "UPLOAD", "uploadTime",
			"D1", "uploadTime", "WHITELIST1", "bmd", "PHB", "dhb", "WALKTIME", "jbqTime");
	private static TrackingServer running;

	private JSONObject user, app;
	private JSONArray devices, places;
	private Map<String, byte[]> files;
	private Set<Integer> commands;
	/** Ids of everything stored (chat items, photos, warnings, commands) come from this one counter. */
	private int lastId;

	public static synchronized TrackingServer start(int port) {
		try {
			if (running == null) {
				running = new TrackingServer(port);
			}
			return running;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Reseeds the running server from the data file, dropping all that was stored since. */
	public static void reset() {
		try {
			if (running != null) {
				running.seed();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Tracking server on port " + (args.length > 0 ? args[0] : "18080"));
	}

	private TrackingServer(int port) throws Exception {
		seed();
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private synchronized void seed() throws Exception {
		JSONObject s = new JSONObject(new String(TrackingServer.class.getResourceAsStream("seed.json").readAllBytes(), UTF_8));
		user = s.getJSONObject("user");
		app = s.getJSONObject("app");
		places = s.getJSONArray("places");
		devices = s.getJSONArray("devices");
		files = new HashMap<>();
		commands = new HashSet<>();
		lastId = 1000;
		JSONObject f = s.getJSONObject("files");
		for (Iterator<String> i = f.keys(); i.hasNext();) {
			String name = i.next();
			files.put(name, f.getString(name).getBytes(UTF_8));
		}
		long now = System.currentTimeMillis();
		for (JSONObject d : list(devices)) {
			for (String k : new String[] {"track", "photos", "chat", "warns", "health"}) {
				JSONArray a = d.getJSONArray(k);
				d.put(k, new JSONArray());
				for (JSONObject o : list(a)) {
					boolean image = k.equals("photos") || k.equals("chat") && o.getInt("type") == 2;
					boolean voice = k.equals("chat") && o.getInt("type") == 1;
					add(d, k, o, now - o.getLong("ago") * 60000, image ? png(o.optInt("color", 0x8899aa)) : voice ? amr(o.getInt("len")) : null,
							image ? ".png" : ".amr");
				}
			}
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "text/plain; charset=utf-8";
		byte[] body;
		int code = 200;
		try {
			if (path.startsWith("/files/")) {
				body = files.get(path.substring(7));
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".amr") ? "audio/amr" : "text/html; charset=utf-8";
			} else {
				Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
				if (ex.getRequestURI().getRawQuery() != null) {
					p.putAll(form(ex.getRequestURI().getRawQuery()));
				}
				Object reply = answer(path.substring(1), p, "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/");
				body = reply == null ? null : reply.toString().getBytes(UTF_8);
			}
			if (body == null) {
				code = 404;
				body = "not found".getBytes(UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = e.toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The reply to one method: a JSONObject or plain text; null for an unknown method. */
	private Object answer(String m, Map<String, String> p, String base) throws Exception {
		String tz = p.get("TimeZones");
		long now = System.currentTimeMillis();
		JSONObject d = find(devices, "id", p.containsKey("DeviceID") ? p.get("DeviceID") : p.get("DevieID"));
		JSONObject r = new JSONObject().put("state", 0);
		JSONObject none = new JSONObject().put("state", 2002);
		JSONArray arr = new JSONArray();
		if (d == null && (p.containsKey("DeviceID") || p.containsKey("DevieID"))) {
			return m.equals("SendCommandByAPP") ? "-1" : m.matches("UpdateDevicePass|DelDeviceAllVoiceImg|UpdateStep|GetSteps") ? "0" : none;
		}
		switch (m) {
		case "Login2":
		case "Login3": {
			boolean account = "0".equals(p.get("LoginType"));
			JSONObject who = account ? (user.getString("name").equals(p.get("Name")) ? user : null) : find(devices, "sn", p.get("Name"));
			if (who == null || !who.getString("pass").equals(p.get("Pass"))) {
				return r.put("state", 1);
			}
			JSONObject info = new JSONObject().put("timeZone", p.getOrDefault("GMT", "")).put("version", app.getString("version")).put("url", base + app.getString("file"))
					.put("warnStr", user.getString("warnStr")).put("txturl", base + "terms.html").put("key2018", UUID.randomUUID().toString());
			if (account) {
				return r.put("userInfo", info.put("userID", user.getInt("id")).toString());
			}
			return r.put("deviceInfo", info.put("deviceID", who.getInt("id")).put("deviceName", name(who)).put("model", who.getInt("model"))
					.put("showDw", "1").toString());
		}
		case "GetDeviceList": {
			int count = Integer.parseInt(p.getOrDefault("PageCount", "10000"));
			int from = (Integer.parseInt(p.getOrDefault("PageNo", "1")) - 1) * count;
			for (int i = from; isUser(p.get("ID")) && i < devices.length() && i < from + count; i++) {
				JSONObject x = devices.getJSONObject(i);
				arr.put(new JSONObject().put("id", x.getInt("id")).put("name", name(x)).put("model", x.getInt("model")).put("sn", x.getString("sn"))
						.put("sendCommand", "1").put("showDw", "1"));
			}
			return arr.length() == 0 ? none : r.put("arr", arr);
		}
		case "GetUserInfo":
			return !isUser(p.get("UserID")) ? none : r.put("name", user.get("fullName")).put("loginName", user.get("name"))
					.put("contact", user.get("contact")).put("phone", user.get("phone")).put("email", user.get("email")).put("address", user.get("address"));
		case "UpdateUserPass":
			return password(isUser(p.get("UserID")) ? user : null, p);
		case "UpdateDevicePass":
			return password(d, p);
		case "GetDeviceStatus": {
			JSONObject w = last(d.getJSONArray("warns"));
			return r.put("status", status(d)).put("url", base + "guide.html").put("warnTxt", w == null ? "" : w.getString("text"))
					.put("warnTime", w == null ? "" : time(w.getLong("t"), tz));
		}
		case "GetTracking": {
			JSONObject pt = last(d.getJSONArray("track"));
			return r.put("positionTime", time(pt.getLong("t"), tz)).put("lat", pt.get("lat")).put("lng", pt.get("lng")).put("speed", pt.get("s"))
					.put("course", pt.get("c")).put("isStop", pt.getInt("stop")).put("isGPS", pt.getInt("g")).put("status", status(d));
		}
		case "GetAddressByLatlng": {
			double lat = Double.parseDouble(p.get("Lat")), lng = Double.parseDouble(p.get("Lng")), best = Double.MAX_VALUE;
			String address = "";
			for (JSONObject x : list(places)) {
				double dist = Math.pow(x.getDouble("lat") - lat, 2) + Math.pow(x.getDouble("lng") - lng, 2);
				if (dist < best) {
					best = dist;
					address = x.getString("name");
				}
			}
			return address;
		}
		case "GetDevicesHistory": {
			long from = parse(p.get("StartTime"), tz), to = parse(p.get("EndTime"), tz);
			List<JSONObject> track = list(d.getJSONArray("track"));
			for (int i = 0; i < track.size() && arr.length() < Integer.parseInt(p.getOrDefault("SelectCount", "10000")); i++) {
				JSONObject pt = track.get(i);
				long t = pt.getLong("t"), until = i + 1 < track.size() ? track.get(i + 1).getLong("t") : now;
				if (t >= from && t <= to && !("0".equals(p.get("ShowLBS")) && pt.getInt("g") == 0)) {
					arr.put(new JSONObject().put("pt", time(t, tz)).put("lat", pt.get("lat")).put("lng", pt.get("lng")).put("c", pt.get("c"))
							.put("s", pt.get("s")).put("stop", pt.getInt("stop")).put("g", pt.getInt("g"))
							.put("stm", pt.getInt("stop") == 1 ? "" + (until - t) / 60000 : "0"));
				}
			}
			return arr.length() == 0 ? none : r.put("devices", arr);
		}
		case "GetDeviceDetail":
			return new JSONObject(d.getJSONObject("detail").toString()).put("state", 0).put("sn", d.getString("sn"));
		case "UpdateDevice": {
			for (JSONObject x : list(devices)) {
				if (x != d && name(x).equals(p.get("DeviceName"))) {
					return r.put("state", 2003);
				}
			}
			String[] keys = {"DeviceName", "name", "CarNum", "carNum", "PhoneNumbe", "phone", "CarUserName", "userName", "CellPhone", "cellPhone",
					"IsLBS", "isLBS", "IsWifi", "isWifi"};
			for (int i = 0; i < keys.length; i += 2) {
				d.getJSONObject("detail").put(keys[i + 1], p.getOrDefault(keys[i], ""));
			}
			return r.put("state", 2005);
		}
		case "GetDeviceSetInfo":
			return new JSONObject(d.getJSONObject("set").toString()).put("state", 0).put("PHBXURL", base);
		case "SendCommandByAPP":
			command(d, p.get("CommandType"), p.getOrDefault("Paramter", ""));
			commands.add(++lastId);
			return "" + lastId;
		case "GetResponse":
			return commands.contains(Integer.parseInt(p.get("CommandID"))) ? r.put("isResponse", 1) : none;
		case "UpdateStep":
			d.getJSONObject("set").put("tizhong", p.getOrDefault("Tizhong", "")).put("buju", p.getOrDefault("Buju", ""));
			return "1";
		case "GetSteps":
			return "" + steps(d, 0);
		case "GetSteps2": {
			int steps = steps(d, (int) ((now - parse(p.get("SearchTime"), tz)) / 86400000));
			double km = steps * d.getJSONObject("set").optDouble("buju", 0) / 100000;
			return r.put("step", "" + steps).put("distance", String.format(Locale.US, "%.2f", km))
					.put("ka", String.format(Locale.US, "%.0f", km * d.getJSONObject("set").optDouble("tizhong", 0) * 1.036));
		}
		case "GetJiankang": {
			long from = parse(p.get("StartTime"), tz), to = parse(p.get("EndTime"), tz);
			for (JSONObject h : list(d.getJSONArray("health"))) {
				if (h.getLong("t") >= from && h.getLong("t") <= to) {
					arr.put(new JSONObject().put("time", time(h.getLong("t"), tz)).put("heart", h.get("heart")).put("high", h.get("high")).put("low", h.get("low")));
				}
			}
			return r.put("arr", arr);
		}
		case "GetDevicePhoto": {
			List<JSONObject> photos = list(d.getJSONArray("photos"));
			for (int i = photos.size() - 1; i >= 0; i--) {
				arr.put(new JSONObject().put("id", photos.get(i).getInt("id")).put("photoName", photos.get(i).getString("file"))
						.put("createTime", time(photos.get(i).getLong("t"), tz)));
			}
			return arr.length() == 0 ? none : r.put("imgUrl", base).put("smallUrl", base).put("photos", arr);
		}
		case "DelDevicePhoto":
			for (JSONObject x : list(devices)) {
				JSONArray photos = x.getJSONArray("photos");
				for (int i = 0; i < photos.length(); i++) {
					if (("" + photos.getJSONObject(i).getInt("id")).equals(p.get("PhotoID"))) {
						files.remove(photos.getJSONObject(i).getString("file"));
						photos.remove(i);
						return "1";
					}
				}
			}
			return "0";
		case "GetVoiceImgList": {
			List<JSONObject> chat = list(d.getJSONArray("chat"));
			int count = Integer.parseInt(p.getOrDefault("PageCount", "30"));
			int end = chat.size() - (Integer.parseInt(p.getOrDefault("PageNo", "1")) - 1) * count;
			for (int i = end - 1; i >= 0 && i >= end - count; i--) {
				arr.put(chatItem(chat.get(i), base, tz));
			}
			int maxVoice = 0, maxImg = 0;
			for (JSONObject o : chat) {
				if (o.getInt("type") == 1) {
					maxVoice = o.getInt("id");
				} else {
					maxImg = o.getInt("id");
				}
			}
			return arr.length() == 0 ? none : r.put("arr", arr).put("maxVoiceID", maxVoice).put("maxImgID", maxImg);
		}
		case "GetVoiceImgNew":
			// All items after the app's last voice id (voices) or image id (the rest), its own sends included.
			for (JSONObject o : list(d.getJSONArray("chat"))) {
				if (o.getInt("id") > Integer.parseInt(p.get(o.getInt("type") == 1 ? "VoiceId" : "ImgID"))) {
					arr.put(chatItem(o, base, tz));
				}
			}
			return arr.length() == 0 ? none : r.put("arr", arr);
		case "SendVoice": {
			JSONObject o = add(d, "chat", new JSONObject().put("src", 0).put("type", 1).put("len", Integer.parseInt(p.getOrDefault("Length", "0"))),
					now, hex(p.get("Voice")), ".amr");
			return r.put("id", o.getInt("id")).put("Path", base + o.getString("file"));
		}
		case "SendImg": {
			JSONObject o = add(d, "chat", new JSONObject().put("src", 0).put("type", 2), now, hex(p.get("ImgHex")), ".png");
			return r.put("imgID", o.getInt("id")).put("Path", base + o.getString("file"));
		}
		case "SendTxt": {
			JSONObject o = add(d, "chat", new JSONObject().put("src", 0).put("type", 3).put("text", p.get("Msg")), now, null, null);
			return r.put("id", o.getInt("id")).put("Path", o.getString("text"));
		}
		case "DelDeviceAllVoiceImg":
			for (JSONObject o : list(d.getJSONArray("chat"))) {
				files.remove(o.optString("file"));
			}
			d.put("chat", new JSONArray());
			return "1";
		case "GetVoiceNewAlter": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject x : watched(p)) {
				for (JSONObject o : list(x.getJSONArray("chat"))) {
					if (o.getInt("src") == 1 && o.getInt("id") > Integer.parseInt(p.get("LastID"))) {
						found.add(new JSONObject().put("VoiceId", o.getInt("id")).put("DeviceId", x.getInt("id")));
					}
				}
			}
			found.sort(Comparator.comparingInt(o -> o.optInt("VoiceId")));
			return found.isEmpty() ? none : r.put("arr", new JSONArray(found));
		}
		case "GetNewWarn": {
			// The newest warning after LastID (the service keeps only the last id it was given).
			JSONObject newest = null, from = null;
			for (JSONObject x : watched(p)) {
				for (JSONObject w : list(x.getJSONArray("warns"))) {
					if (w.getInt("id") > Integer.parseInt(p.get("LastID")) && (newest == null || w.getInt("id") > newest.getInt("id"))) {
						newest = w;
						from = x;
					}
				}
			}
			return newest == null ? none : r.put("id", newest.getInt("id")).put("deviceID", from.getInt("id")).put("warnTxt", newest.getString("text"))
					.put("warnTime", time(newest.getLong("t"), tz));
		}
		case "GetWarnList": {
			List<JSONObject> warns = list(d.getJSONArray("warns"));
			for (int i = warns.size() - 1; i >= 0; i--) {
				arr.put(new JSONObject().put("id", warns.get(i).getInt("id")).put("warnTxt", warns.get(i).getString("text"))
						.put("warnTime", time(warns.get(i).getLong("t"), tz)));
			}
			return arr.length() == 0 ? none : r.put("arr", arr);
		}
		case "GetGeofence": {
			JSONObject fence = d.getJSONObject("fence");
			return r.put("lat", fence.get("lat")).put("lng", fence.get("lng")).put("radius", fence.get("radius"));
		}
		case "SaveGeofence":
			d.put("fence", new JSONObject().put("lat", Double.parseDouble(p.get("Lat"))).put("lng", Double.parseDouble(p.get("Lng")))
					.put("radius", Double.parseDouble(p.get("Radius"))));
			return r;
		default:
			return null;
		}
	}

	/** The watch carries out a command at once: it stores what the command sets in the settings GetDeviceSetInfo returns. */
	private void command(JSONObject d, String type, String value) throws Exception {
		JSONObject set = d.getJSONObject("set");
		String[] a = value.split(",", -1);
		switch (type) {
		case "SOS":
		case "S8":
			for (int i = 0; i < 3; i++) {
				set.put("sos" + (i + 1), i < a.length ? a[i] : "");
			}
			break;
		case "TAKEPILLS":
			// "time-enable-type[-week],index,alert", kept whole under its index
			set.put("TAKEPILLS" + a[1], value);
			break;
		case "PHBX": {
			// "index,name,phone,avatar hex": the avatar becomes a file named in the entry
			String avatar = a[3].isEmpty() ? "" : add(null, null, new JSONObject(), 0, hex(a[3]), ".png").getString("file");
			set.put("PHBX" + a[0], a[0] + "," + a[1] + "," + a[2] + "," + avatar);
			break;
		}
		case "CR":
			last(d.getJSONArray("track")).put("t", System.currentTimeMillis());
			break;
		case "rcapture":
			add(d, "photos", new JSONObject(), System.currentTimeMillis(), png((lastId * 0x2f6b3d) & 0xffffff), ".png");
			break;
		case "RECORD":
			add(d, "chat", new JSONObject().put("src", 1).put("type", 1).put("len", 10), System.currentTimeMillis(), amr(10), ".amr");
			break;
		default:
			set.put(KEYS.getOrDefault(type, type.toLowerCase(Locale.US)), value);
		}
	}

	/** Gives o the next id and time t, keeps bytes as a file named in o, and appends o to the device's list. */
	private JSONObject add(JSONObject d, String list, JSONObject o, long t, byte[] bytes, String ext) throws Exception {
		o.put("id", ++lastId).put("t", t);
		if (bytes != null) {
			files.put(o.put("file", "f" + lastId + ext).getString("file"), bytes);
		}
		if (d != null) {
			d.getJSONArray(list).put(o);
		}
		return o;
	}

	private JSONObject chatItem(JSONObject o, String base, String tz) throws Exception {
		return new JSONObject().put("ID", "" + o.getInt("id")).put("Path", o.has("file") ? base + o.getString("file") : o.optString("text"))
				.put("CreateTime", time(o.getLong("t"), tz)).put("Length", "" + o.optInt("len")).put("Source", "" + o.getInt("src"))
				.put("Type", "" + o.getInt("type"));
	}

	/** The devices an alert poll is about: TypeID 0 the account's (ID = user id), otherwise the device ID. */
	private List<JSONObject> watched(Map<String, String> p) throws Exception {
		if ("0".equals(p.get("TypeID"))) {
			return isUser(p.get("ID")) ? list(devices) : new ArrayList<>();
		}
		JSONObject d = find(devices, "id", p.get("ID"));
		return d == null ? new ArrayList<>() : List.of(d);
	}

	private boolean isUser(String id) throws Exception {
		return ("" + user.getInt("id")).equals(id);
	}

	private static String password(JSONObject who, Map<String, String> p) throws Exception {
		if (who == null || !who.getString("pass").equals(p.get("OldPass"))) {
			return "0";
		}
		who.put("pass", p.get("NewPass"));
		return "1";
	}

	private static String name(JSONObject d) throws Exception {
		return d.getJSONObject("detail").getString("name");
	}

	/** 2 stationary or 1 moving, from the last position. */
	private static String status(JSONObject d) throws Exception {
		return last(d.getJSONArray("track")).getInt("stop") == 1 ? "2" : "1";
	}

	private static int steps(JSONObject d, int daysAgo) throws Exception {
		JSONArray a = d.getJSONArray("steps");
		return daysAgo >= 0 && daysAgo < a.length() ? a.getInt(daysAgo) : 0;
	}

	private static JSONObject find(JSONArray a, String key, String value) {
		for (JSONObject o : list(a)) {
			if (String.valueOf(o.opt(key)).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject last(JSONArray a) {
		return a.length() == 0 ? null : a.optJSONObject(a.length() - 1);
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	/** The app's time zone text, "8:00" or "-5:30" (hours:minutes); none means this machine's zone. */
	private static TimeZone zone(String tz) {
		if (tz == null || tz.trim().isEmpty()) {
			return TimeZone.getDefault();
		}
		String[] a = tz.trim().split(":");
		int minutes = a.length > 1 ? Math.abs(Integer.parseInt(a[1].trim())) : 0;
		return new SimpleTimeZone((Integer.parseInt(a[0]) * 60 + (a[0].startsWith("-") ? -minutes : minutes)) * 60000, "GMT");
	}

	private static String time(long t, String tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(zone(tz));
		return f.format(new Date(t));
	}

	/** Reads the numbers of a date and time in any separators: "2024/5/1 00:00:00", "2024-05-01 08:30", "2024/05/01". */
	private static long parse(String s, String tz) {
		String[] a = s.trim().split("\\D+");
		int[] v = new int[6];
		for (int i = 0; i < 6 && i < a.length; i++) {
			v[i] = Integer.parseInt(a[i]);
		}
		Calendar c = Calendar.getInstance(zone(tz));
		c.clear();
		c.set(v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
		return c.getTimeInMillis();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s == null ? 0 : s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** A 64x48 PNG of one colour. */
	private static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream(), packed = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (int y = 0; y < 48; y++) {
			pixels.write(0);
			for (int x = 0; x < 64; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
			pixels.writeTo(z);
		}
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(48).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typed = (type + new String(data, ISO_8859_1)).getBytes(ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(typed);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(typed);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** seconds of silent AMR-NB (4.75 kbit/s frames, 50 a second). */
	private static byte[] amr(int seconds) {
		byte[] b = new byte[6 + 13 * 50 * Math.max(1, seconds)];
		System.arraycopy("#!AMR\n".getBytes(ISO_8859_1), 0, b, 0, 6);
		for (int i = 6; i < b.length; i += 13) {
			b[i] = 4;
		}
		return b;
	}
}
