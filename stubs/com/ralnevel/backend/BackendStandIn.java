package com.ralnevel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EventEdge event server (the real one cannot be had): a small HTTP server on 127.0.0.1
 * that answers what the app sends to UrlUtil.EE_BASE_URL (= {@link #baseUrl()}).
 * <ul>
 * <li>POST webservices/post/index.php and webservices/account/imageupload.php: JSON-RPC 2.0,
 * request {jsonrpc, id, method, params:{...}}, reply {jsonrpc, id, result}; refusals come as
 * {jsonrpc, id, error:{code, message}} with the codes of error_messages.json (sent to the app as
 * event_error_messages): 2001 e-mail missing, 2002 wrong PIN, 2003 no such event, 2004 no such e-mail entry.</li>
 * <li>GET webservices/config/index.php: the app config {"ee":{...app.json "ee", base_url}} (SplashScreen2).</li>
 * <li>GET webservices/sync/querylog.php?event_id=E&amp;log_id=N: the query log of event E after log id N, a JSON
 * array of {"log_id":n, "table":"event_settings", "rows":[{column:value,...}]}; the app writes each row with
 * INSERT OR REPLACE into that table and keeps the last log_id (pref log_id). log_id=0 gives the full download.</li>
 * <li>GET/HEAD any other path: a file of data/files/PATH, or an uploaded image by its file name.</li>
 * </ul>
 * Data folder (read at start): app.json, events.json (event_master rows; login_type 0 NoLogin, 1 LoginOptional,
 * 2 LoginRequired), error_messages.json, accounts.json ([{email, event_ids, emails:[{id, emails}],
 * profiles:{eventId:{profile...}}}]), event-ID/TABLE.json or TABLE.PART.json (rows of the query log, one entry per file),
 * event-ID/languages/LANG_ID.json (the event's translations, {"event_language_data_CODE":[rows]}).
 * What the app sends (sign-ups, PINs, devices, e-mails, favourites, uploads) is kept in memory; {@link #received}
 * lists the JSON-RPC calls, {@link #addToQueryLog} makes a change on the server for the app's next sync. A PIN that the
 * real server e-mails goes to stdout and to {@link #outbox()}.
 */
public class BackendStandIn {

	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	interface Rpc {
		Object call(JSONObject params) throws Fault, JSONException;
	}

	static class Fault extends Exception {
		final int code;

		Fault(int code) {
			super(String.valueOf(code));
			this.code = code;
		}
	}

	private final int requestedPort;
	private final File dataDir;
	private HttpServer server;
	private final Map<String, Rpc> methods = new HashMap<>();
	private final Random random = new Random();

	private JSONObject app;
	private JSONArray events;
	private JSONArray errorMessages;
	private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	private final List<JSONObject> queryLog = new ArrayList<>();
	private final Map<String, JSONObject> languageData = new HashMap<>();

	private final Map<String, String> pins = new HashMap<>();
	private final Map<String, JSONObject> pendingEmails = new HashMap<>();
	private final Map<String, JSONObject> devices = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> favorites = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
	private final List<JSONObject> received = new ArrayList<>();
	private int nextId = 1000;

	public BackendStandIn(int port, File dataDir) {
		this.requestedPort = port;
		this.dataDir = dataDir;
		methods.put("getUpdatesBeforeAppStarts", this::getUpdatesBeforeAppStarts);
		methods.put("signUp", this::signUp);
		methods.put("signIn", this::signIn);
		methods.put("registerDeviceMultiple", this::registerDevice);
		methods.put("registerAPID", this::registerApid);
		methods.put("getEmails", this::getEmails);
		methods.put("addEmail", this::addEmail);
		methods.put("verifyEmail", this::verifyEmail);
		methods.put("deleteEmail", this::deleteEmail);
		methods.put("getUpdates", this::getUpdates);
		methods.put("syncAllProfileInfo", this::syncAllProfileInfo);
		methods.put("favorite", this::favorite);
		methods.put("imageUpload", this::imageUpload);
		methods.put("linkedinImageUpload", this::imageUpload);
		methods.put("getLanguageData", this::getLanguageData);
		// [L] maps, city guide, geofence and beacon messages
		methods.put("notifyGeofence", p -> notifyMessage(p, "event_geofencing_users"));
		methods.put("notifyBeacon", p -> notifyMessage(p, "beacon_users"));
	}

	public static void main(String[] args) throws Exception {
		BackendStandIn standIn = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/backend-data"));
		standIn.start();
		System.out.println("EventEdge backend stand-in at " + standIn.baseUrl());
	}

	public synchronized void start() throws IOException {
		try {
			loadData();
		} catch (JSONException e) {
			throw new IOException("bad data in " + dataDir, e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Not synchronized: HttpServer.stop waits for the request being handled, which may be waiting for this lock. */
	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for UrlUtil.EE_BASE_URL. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The mails sent so far ("To: e-mail PIN: 1234"). */
	public List<String> outbox() {
		return new ArrayList<>(outbox);
	}

	/** The PIN last mailed to the given address, or null. */
	public String lastPin(String email) {
		String pin = null;
		for (String mail : outbox()) {
			if (mail.startsWith("To: " + email + " ")) {
				pin = mail.substring(mail.lastIndexOf(' ') + 1);
			}
		}
		return pin;
	}

	/** The device registered under the given device key (event_id, app_device_id, udid, apid, email), or null. */
	public synchronized JSONObject device(String deviceKey) {
		return devices.get(deviceKey);
	}

	private void loadData() throws IOException, JSONException {
		app = new JSONObject(read(new File(dataDir, "app.json")));
		events = new JSONArray(read(new File(dataDir, "events.json")));
		errorMessages = new JSONArray(read(new File(dataDir, "error_messages.json")));
		JSONArray list = new JSONArray(read(new File(dataDir, "accounts.json")));
		for (int i = 0; i < list.length(); i++) {
			accounts.put(list.getJSONObject(i).getString("email").toLowerCase(), list.getJSONObject(i));
		}
		File[] eventDirs = dataDir.listFiles((dir, name) -> name.startsWith("event-"));
		Arrays.sort(eventDirs);
		int logId = 0;
		for (File eventDir : eventDirs) {
			File[] tables = eventDir.listFiles((dir, name) -> name.endsWith(".json"));
			Arrays.sort(tables);
			for (File table : tables) {
				queryLog.add(new JSONObject().put("log_id", ++logId)
						.put("event_id", eventDir.getName().substring("event-".length()))
						.put("table", table.getName().substring(0, table.getName().indexOf('.')))
						.put("rows", new JSONArray(read(table))));
			}
			File[] languages = new File(eventDir, "languages").listFiles();
			for (File language : languages != null ? languages : new File[0]) {
				languageData.put(eventDir.getName().substring("event-".length()) + "/" + language.getName().replace(".json", ""),
						new JSONObject(read(language)));
			}
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		try {
			synchronized (this) {
				if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("webservices/")) {
					reply(exchange, 200, "application/json", rpc(read(exchange)).toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("webservices/config/index.php")) {
					JSONObject ee = new JSONObject(app.getJSONObject("ee").toString()).put("base_url", baseUrl());
					JSONObject yelp = new JSONObject().put("search_url", baseUrl() + YELP_SEARCH);
					reply(exchange, 200, "application/json", new JSONObject().put("ee", ee).put("yelp", yelp).toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals(YELP_SEARCH)) {
					JSONObject found = yelpSearch(query(exchange));
					reply(exchange, found.has("error") ? 400 : 200, "application/json", found.toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("webservices/sync/querylog.php")) {
					reply(exchange, 200, "application/json", queryLog(query(exchange)).toString().getBytes(StandardCharsets.UTF_8));
				} else {
					File file = new File(new File(dataDir, "files"), path);
					byte[] body = file.isFile() && !path.contains("..") ? Files.readAllBytes(file.toPath())
							: uploads.get(file.getName());
					if (body == null) {
						reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					} else {
						String type = URLConnection.guessContentTypeFromName(file.getName());
						reply(exchange, 200, type != null ? type : "application/octet-stream", body);
					}
				}
			}
		} catch (JSONException | RuntimeException e) {
			reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	private JSONObject rpc(String body) throws JSONException {
		JSONObject request = new JSONObject(body);
		JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
		Object params = request.opt("params");
		if (params instanceof JSONArray) {
			params = ((JSONArray) params).opt(0);
		}
		received.add(new JSONObject().put("method", request.optString("method")).put("params", params));
		Rpc method = methods.get(request.optString("method"));
		if (method == null) {
			return response.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
		}
		try {
			return response.put("result", method.call(params instanceof JSONObject ? (JSONObject) params : new JSONObject()));
		} catch (Fault fault) {
			return response.put("error", new JSONObject().put("code", fault.code).put("message", errorText(fault.code)));
		}
	}

	private String errorText(int code) {
		for (int i = 0; i < errorMessages.length(); i++) {
			if (errorMessages.optJSONObject(i).optInt("error_code") == code) {
				return errorMessages.optJSONObject(i).optString("error_msg");
			}
		}
		return "Error " + code;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 200);
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** Rows modified after the given time stamp ("yyyy-MM-dd HH:mm:ss" compares as text). */
	private static JSONArray newer(Iterable<?> rows, String since) {
		JSONArray result = new JSONArray();
		for (Object row : rows) {
			if (((JSONObject) row).optString("modified").compareTo(since) > 0) {
				result.put(row);
			}
		}
		return result;
	}

	private static List<Object> list(JSONArray array) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.opt(i));
		}
		return list;
	}

	private static void putIfAny(JSONObject target, String key, JSONArray rows) throws JSONException {
		if (rows.length() > 0) {
			target.put(key, rows);
		}
	}

	private JSONObject event(String eventId) throws Fault {
		for (Object event : list(events)) {
			if (((JSONObject) event).optString("event_id").equals(eventId)) {
				return (JSONObject) event;
			}
		}
		throw new Fault(2003);
	}

	private JSONObject account(String email) throws Fault, JSONException {
		if (email == null || email.trim().isEmpty()) {
			throw new Fault(2001);
		}
		String key = email.trim().toLowerCase();
		if (!accounts.containsKey(key)) {
			accounts.put(key, new JSONObject().put("email", email.trim()).put("event_ids", new JSONArray())
					.put("emails", new JSONArray()).put("profiles", new JSONObject()));
		}
		return accounts.get(key);
	}

	private void mailPin(String email, String pin) {
		String mail = "To: " + email + " PIN: " + pin;
		outbox.add(mail);
		System.out.println("[outbox] " + mail);
	}

	/** The account's profile in the event with its profile_status: 2 done, else 0 (create) where attendees exist, else 3. */
	private JSONObject profileFor(JSONObject account, String eventId) throws JSONException {
		JSONObject profile = account.getJSONObject("profiles").optJSONObject(eventId);
		if (profile != null) {
			return new JSONObject(profile.toString()).put("profile_status", profile.optInt("profile_status", 2));
		}
		boolean attendees = false;
		for (JSONObject entry : queryLog) {
			if (entry.getString("event_id").equals(eventId) && entry.getString("table").equals("event_home_page")) {
				for (Object row : list(entry.getJSONArray("rows"))) {
					attendees |= ((JSONObject) row).optInt("fk_feature_id") == 26 && "A".equals(((JSONObject) row).optString("status"));
				}
			}
		}
		return new JSONObject().put("profile_status", attendees ? 0 : 3);
	}

	private Object getUpdatesBeforeAppStarts(JSONObject p) throws JSONException {
		JSONObject ee = app.getJSONObject("ee");
		JSONObject result = ok().put("login_text", ee.optString("login_text")).put("pin_text", ee.optString("pin_text"))
				.put("app_logo", ee.optString("app_logo"));
		JSONArray eventRows = newer(list(events), p.optString("event_master"));
		result.put("event_master", eventRows);
		JSONObject account = accounts.get(p.optString("email").trim().toLowerCase());
		JSONArray access = account != null ? account.getJSONArray("event_ids") : new JSONArray();
		StringBuilder ids = new StringBuilder();
		for (Object id : list(access)) {
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		result.put("access_event_ids", ids.toString());
		return result.put("event_error_messages", newer(list(errorMessages), p.optString("event_error_messages")));
	}

	private Object signUp(JSONObject p) throws Fault, JSONException {
		if (p.has("event_id")) {
			event(p.optString("event_id"));
		}
		JSONObject account = account(p.optString("email"));
		String key = account.getString("email").toLowerCase();
		if (!"1".equals(p.optString("resend_email")) || !pins.containsKey(key)) {
			pins.put(key, String.format("%04d", random.nextInt(10000)));
		}
		mailPin(account.getString("email"), pins.get(key));
		return ok().put("hide_resend_email_btn", 0);
	}

	private Object signIn(JSONObject p) throws Fault, JSONException {
		String email = p.optString("email").trim();
		if (email.isEmpty()) {
			throw new Fault(2001);
		}
		String pin = pins.get(email.toLowerCase());
		if (pin == null || !pin.equals(p.optString("pin"))) {
			throw new Fault(2002);
		}
		JSONObject account = account(email);
		String token = UUID.randomUUID().toString();
		account.put("access_token", token);
		JSONObject result = ok().put("access_token", token);
		if (p.has("event_id") && p.has("device_key")) {
			result.put("profile", profileFor(account, p.optString("event_id")));
		}
		return result;
	}

	private Object registerDevice(JSONObject p) throws Fault, JSONException {
		String eventId = p.optString("event_id");
		event(eventId);
		String deviceKey = UUID.randomUUID().toString().replace("-", "");
		JSONObject device = new JSONObject().put("event_id", eventId).put("app_device_id", String.valueOf(nextId++))
				.put("udid", p.optString("udid")).put("apid", p.optString("apid")).put("email", p.optString("email"));
		devices.put(deviceKey, device);
		JSONObject result = ok().put("device_key", deviceKey).put("app_device_id", device.getString("app_device_id"));
		if (!p.optString("email").trim().isEmpty()) {
			JSONObject profile = profileFor(account(p.optString("email")), eventId);
			result.put("profile_status", profile.getInt("profile_status"));
			if (profile.has("profile_id")) {
				result.put("profile", profile);
			}
		}
		return result;
	}

	private Object registerApid(JSONObject p) throws JSONException {
		JSONObject device = devices.get(p.optString("device_key"));
		if (device != null) {
			device.put("apid", p.optString("apid"));
		}
		return ok().put("apid", p.optString("apid"));
	}

	private Object getEmails(JSONObject p) throws JSONException {
		JSONObject account = accounts.get(p.optString("primary_email").trim().toLowerCase());
		return ok().put("acnt_emails", account != null ? account.getJSONArray("emails") : new JSONArray());
	}

	private Object addEmail(JSONObject p) throws Fault, JSONException {
		String email = p.optString("email").trim();
		if (email.isEmpty()) {
			throw new Fault(2001);
		}
		String pin = String.format("%04d", random.nextInt(10000));
		pendingEmails.put(email.toLowerCase(), new JSONObject().put("primary", p.optString("primary_email")).put("pin", pin));
		mailPin(email, pin);
		return ok();
	}

	private Object verifyEmail(JSONObject p) throws Fault, JSONException {
		String email = p.optString("email").trim();
		JSONObject pending = pendingEmails.get(email.toLowerCase());
		if (pending == null || !pending.getString("pin").equals(p.optString("code"))) {
			throw new Fault(2002);
		}
		pendingEmails.remove(email.toLowerCase());
		account(pending.getString("primary")).getJSONArray("emails")
				.put(new JSONObject().put("id", nextId++).put("emails", email));
		return ok();
	}

	private Object deleteEmail(JSONObject p) throws Fault, JSONException {
		for (JSONObject account : accounts.values()) {
			JSONArray emails = account.getJSONArray("emails");
			for (int i = 0; i < emails.length(); i++) {
				if (emails.getJSONObject(i).optString("id").equals(p.optString("id"))) {
					emails.remove(i);
					return ok();
				}
			}
		}
		throw new Fault(2004);
	}

	/** Favourites belong to the profile, or to the device where there is no profile. */
	private Map<String, JSONObject> favoritesOf(JSONObject p) {
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		return favorites.computeIfAbsent(p.optString("event_id") + "/" + owner, k -> new LinkedHashMap<>());
	}

	private Object favorite(JSONObject p) throws JSONException {
		favoritesOf(p).put(p.optString("feature_id") + "/" + p.optString("row_id"), new JSONObject()
				.put("fk_feature_id", p.optString("feature_id")).put("fk_row_id", p.optString("row_id"))
				.put("modified", now()).put("status", p.optInt("fav_sts") == 1 ? "A" : "D")
				.put("fk_event_id", p.optString("event_id")));
		return ok();
	}

	private Object getUpdates(JSONObject p) throws JSONException {
		JSONObject result = ok();
		putIfAny(result, "event_error_messages", newer(list(errorMessages), p.optString("event_error_messages")));
		putIfAny(result, "event_favorites", newer(favoritesOf(p).values(), p.optString("event_favorites")));
		return result;
	}

	/** The event's attendee profiles changed after the "profile" time stamp. */
	private Object syncAllProfileInfo(JSONObject p) throws JSONException {
		List<Object> profiles = new ArrayList<>();
		for (JSONObject account : accounts.values()) {
			JSONObject profile = account.getJSONObject("profiles").optJSONObject(p.optString("event_id"));
			if (profile != null) {
				profiles.add(profile);
			}
		}
		JSONObject result = ok();
		putIfAny(result, "profile", newer(profiles, p.optString("profile")));
		putMessagesShown(result, p, "event_geofencing_users");
		putMessagesShown(result, p, "beacon_users");
		return result;
	}

	private Object imageUpload(JSONObject p) {
		String name = "img_" + (nextId++) + ".jpg";
		uploads.put(name, Base64.getMimeDecoder().decode(p.optString("pic")));
		return name;
	}

	/** The event's translations into lang_id changed after ts, all in one reply. */
	private Object getLanguageData(JSONObject p) throws JSONException {
		JSONObject result = ok().put("has_more_data", 0);
		JSONObject data = languageData.getOrDefault(p.optString("event_id") + "/" + p.optString("lang_id"), new JSONObject());
		for (Iterator<String> tables = data.keys(); tables.hasNext();) {
			String table = tables.next();
			JSONArray rows = new JSONArray();
			for (Object row : list(data.getJSONArray(table))) {
				if (((JSONObject) row).optString("ts").compareTo(p.optString("ts")) > 0) {
					rows.put(row);
				}
			}
			result.put(table, rows);
		}
		return result;
	}

	private JSONArray queryLog(Map<String, String> query) throws JSONException {
		JSONArray result = new JSONArray();
		long after = query.get("log_id") == null || query.get("log_id").isEmpty() ? 0 : Long.parseLong(query.get("log_id"));
		for (JSONObject entry : queryLog) {
			if (entry.getString("event_id").equals(query.get("event_id")) && entry.getLong("log_id") > after) {
				result.put(new JSONObject().put("log_id", entry.getLong("log_id")).put("table", entry.getString("table"))
						.put("rows", entry.getJSONArray("rows")));
			}
		}
		return result;
	}

	/** The params of the JSON-RPC calls of the given method received so far, oldest first. */
	public synchronized List<JSONObject> received(String method) {
		List<JSONObject> calls = new ArrayList<>();
		for (JSONObject call : received) {
			if (call.optString("method").equals(method)) {
				calls.add(call.optJSONObject("params"));
			}
		}
		return calls;
	}

	/** A change made on the server: the rows of the table join the event's query log under the next log id. */
	public synchronized void addToQueryLog(String eventId, String table, JSONArray rows) throws JSONException {
		long logId = queryLog.isEmpty() ? 1 : queryLog.get(queryLog.size() - 1).getLong("log_id") + 1;
		queryLog.add(new JSONObject().put("log_id", logId).put("event_id", eventId).put("table", table).put("rows", rows));
	}

	// [L] maps, city guide, geofence and beacon messages

	static final String YELP_SEARCH = "yelp/v3/businesses/search";

	private final Map<String, List<Object>> messagesShown = new HashMap<>();

	private List<Object> messagesShown(JSONObject p, String kind) {
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		return messagesShown.computeIfAbsent(p.optString("event_id") + "/" + owner + "/" + kind, k -> new ArrayList<>());
	}

	/**
	 * A location message was shown to the user: the geofence connection's message (its row_id), or the beacon
	 * connection's (event-ID/beacons/connections.json: the server's beacons, which the app only hears of from the scanner).
	 */
	private Object notifyMessage(JSONObject p, String kind) throws Fault, JSONException {
		String eventId = p.optString("event_id");
		event(eventId);
		String messageId = null;
		if (kind.equals("beacon_users")) {
			try {
				for (Object connection : list(new JSONArray(read(new File(dataDir, "event-" + eventId + "/beacons/connections.json"))))) {
					if (((JSONObject) connection).optString("connection_id").equals(p.optString("connection_id"))) {
						messageId = ((JSONObject) connection).optString("message_id");
					}
				}
			} catch (IOException e) {
				// the event has no beacons
			}
		} else {
			for (JSONObject entry : queryLog) {
				if (entry.getString("event_id").equals(eventId) && entry.getString("table").equals("event_geofence_connections")) {
					for (Object connection : list(entry.getJSONArray("rows"))) {
						if (((JSONObject) connection).optString("connection_id").equals(p.optString("connection_id"))) {
							messageId = ((JSONObject) connection).optString("row_id");
						}
					}
				}
			}
		}
		if (messageId == null) {
			throw new Fault(2003);
		}
		messagesShown(p, kind).add(new JSONObject().put("message_id", messageId).put("post_time", p.optString("post_time"))
				.put("modified", now()));
		return ok();
	}

	/** The messages shown to this user (on any of the user's devices) since the app's time stamp of that kind. */
	private void putMessagesShown(JSONObject result, JSONObject p, String kind) throws JSONException {
		JSONArray shown = newer(messagesShown(p, kind), p.optString(kind));
		if (shown.length() > 0) {
			result.put(kind, new JSONObject().put("messages", shown)
					.put("modified", shown.getJSONObject(shown.length() - 1).getString("modified")));
		}
	}

	/**
	 * Yelp Fusion's business search over yelp/businesses.json: businesses within radius metres (at most 40000, the
	 * default) of latitude/longitude, of one of the categories (aliases) and matching the term (name or category).
	 */
	private JSONObject yelpSearch(Map<String, String> query) throws IOException, JSONException {
		if (query.get("latitude") == null || query.get("longitude") == null) {
			return new JSONObject().put("error", new JSONObject().put("code", "VALIDATION_ERROR")
					.put("description", "Please specify a location or a latitude and longitude"));
		}
		double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
		double radius = Math.min(40000, query.get("radius") == null ? 40000 : Double.parseDouble(query.get("radius")));
		String term = query.getOrDefault("term", "").toLowerCase();
		List<String> categories = query.get("categories") == null ? null : Arrays.asList(query.get("categories").split(","));
		JSONArray businesses = new JSONArray();
		for (Object item : list(new JSONArray(read(new File(dataDir, "yelp/businesses.json"))))) {
			JSONObject business = new JSONObject(item.toString());
			JSONObject at = business.getJSONObject("coordinates");
			double distance = distance(latitude, longitude, at.getDouble("latitude"), at.getDouble("longitude"));
			boolean inCategory = categories == null, matches = business.optString("name").toLowerCase().contains(term);
			for (Object category : list(business.getJSONArray("categories"))) {
				inCategory |= categories != null && categories.contains(((JSONObject) category).optString("alias"));
				matches |= ((JSONObject) category).optString("title").toLowerCase().contains(term);
			}
			if (distance <= radius && inCategory && matches) {
				businesses.put(business.put("distance", distance));
			}
		}
		return new JSONObject().put("total", businesses.length()).put("businesses", businesses);
	}

	/** Metres between two positions (haversine). */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
