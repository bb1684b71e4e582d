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
 * <li>"{base_url}" in query-log rows and in served .xml files stands for {@link #baseUrl()} (video parts, RSS feeds).</li>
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
		// lead capture
		methods.put("scannedQrCode", this::scannedQrCode);
		// chat, message board, group chat (and the social-stream calls, per row_id/group_type)
		methods.put("sendChat", this::sendChat);
		methods.put("syncChatInfo", this::syncChatInfo);
		methods.put("postMessage", this::postMessage);
		methods.put("getAdminTopics", this::getAdminTopics);
		methods.put("addTopic", this::addTopic);
		methods.put("getGroups", this::getGroups);
		methods.put("addEditGroup", this::addEditGroup);
		methods.put("getGroupMembers", this::getGroupMembers);
		methods.put("getSocialFeeds", this::getSocialFeeds);
		methods.put("manageFeed", this::manageFeed);
		methods.put("getFeedDetail", this::getFeedDetail);
		// [G2] attendees: connections and permissions
		methods.put("setPermission", this::setPermission);
		methods.put("connectionRequest", this::connectionRequest);
		methods.put("connectionReply", this::connectionReply);
		// agenda module
		methods.put("getSeatCount", this::getSeatCount);
		methods.put("addMySchedule", this::addMySchedule);
		methods.put("removeMySchedule", this::removeMySchedule);
		methods.put("addCheckIn", this::addCheckIn);
		methods.put("getRatingInfo", this::getRatingInfo);
		methods.put("postRatingInfo", this::postRatingInfo);
		methods.put("isLiveSessionOn", this::isLiveSessionOn);
		// speakers, exhibitors, sponsors, about, help desk
		methods.put("postHelp", this::postHelp);
		// my profile
		methods.put("manageProfile", this::manageProfile);
		methods.put("getSupportedLangs", this::getSupportedLangs);
		// points module
		methods.put("completeTask", this::completeTask);
		methods.put("postBonusActivity", this::postBonusActivity);
		methods.put("getProfileAttributes", this::getProfileAttributes);
		methods.put("getLeaderboard", this::getLeaderboard);
		methods.put("getPopularTasks", this::getPopularTasks);
		methods.put("getTeams", p -> teamList(p, false));
		methods.put("getTeamLeaderboard", p -> teamList(p, true));
		methods.put("getTeamActivity", this::getTeamActivity);
		methods.put("getTeamMembers", this::getTeamMembers);
		methods.put("manageTeam", this::manageTeam);
		methods.put("deleteTeam", this::deleteTeam);
		methods.put("leaveTeam", this::leaveTeam);
		methods.put("joinTeamRequest", this::joinTeamRequest);
		methods.put("updateTeamRequest", this::updateTeamRequest);
		// surveys
		methods.put("postSurvey", this::postSurvey);
		// photo stream, social stream, Twitter
		methods.put("getAllPhotos", p -> photos(p, false));
		methods.put("getMyPhotos", p -> photos(p, true));
		methods.put("addPhoto", this::addPhoto);
		methods.put("likePhoto", this::likePhoto);
		methods.put("removePhoto", this::removePhoto);
		methods.put("actionFeed", this::actionFeed);
		methods.put("uploadFeedMedia", this::uploadFeedMedia);
		// maps, city guide, geofence and beacon messages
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
		for (File part : dataDir.listFiles((dir, name) -> name.startsWith("accounts.") && !name.equals("accounts.json"))) {
			list = new JSONArray(read(part));
			for (int i = 0; i < list.length(); i++) {
				accounts.put(list.getJSONObject(i).getString("email").toLowerCase(), list.getJSONObject(i));
			}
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
			loadTeams(eventDir);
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
				if (path.equals("webservices/post/postdata.php") || path.equals("live/")) {
					agendaPage(exchange, path); // agenda module
				} else if (path.startsWith("twitter/1.1/")) {
					twitter(exchange, path.substring("twitter/1.1/".length())); // Twitter API
				} else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("webservices/")) {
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
					if (body != null && path.endsWith(".xml")) { // a feed's links to files of data/files
						body = new String(body, StandardCharsets.UTF_8).replace("{base_url}", baseUrl()).getBytes(StandardCharsets.UTF_8);
					}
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
		// A batch (a top-level array) or an unparsable body throws here and gets a plain-text HTTP
		// 400, not the JSON-RPC 2.0 error object with -32700 or -32600.
		JSONObject request = new JSONObject(body);
		// A request without id still gets a reply, while JSON-RPC 2.0 leaves such notifications
		// unanswered.
		JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
		Object params = request.opt("params");
		if (params instanceof JSONArray) {
			params = ((JSONArray) params).opt(0);
		}
		received.add(new JSONObject().put("method", request.optString("method")).put("params", params));
		// A request with no method member falls through to -32601 below, where JSON-RPC 2.0 calls
		// it an invalid request (-32600).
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
		putIfAny(result, "connection", connectionsOf(p));
		putIfAny(result, "event_agenda_myschedules", newer(agendaRowsOf(mySchedules, p).values(), p.optString("event_agenda_myschedules")));
		putIfAny(result, "event_agenda_mycheckin", newer(agendaRowsOf(checkIns, p).values(), ""));
		pointUpdates(p, result);
		putIfAny(result, "event_survey_responses", newer(surveyResponsesOf(p), p.optString("event_survey_responses")));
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
		putIfAny(result, "my_attendee_groups", newer(attendeeGroupsOf(p), p.optString("my_attendee_groups", "")));
		if (p.has("acnt_scanned_users")) {
			putIfAny(result, "acnt_scanned_users", newer(scansOf(p.optString("event_id"), p.optString("profile_id")),
					p.optString("acnt_scanned_users")));
		}
		if (p.has("event_chat_messages")) {
			putIfAny(result, "event_chat_messages", newer(chatRows(p.optString("event_id"), "event_chat_messages"), p.optString("event_chat_messages")));
		}
		putIfAny(result, "permissions", permissionsOf(p));
		putIfAny(result, "contacts", newer(contactsOf(p.optString("event_id")), p.optString("contacts")));
		putIfAny(result, "acnt_profile_fields_settings", newer(profileData(p.optString("event_id"), "fields_settings"),
				p.optString("acnt_profile_fields_settings")));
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
		return new JSONArray(result.toString().replace("{base_url}", baseUrl())); // links to files of data/files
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

	// lead capture

	private final Map<String, List<Object>> scans = new HashMap<>();

	private List<Object> scansOf(String eventId, String profileId) {
		return scans.computeIfAbsent(eventId + "/" + profileId, k -> new ArrayList<>());
	}

	/** The attendee groups (push groups) of the caller's profile in the event. */
	private List<Object> attendeeGroupsOf(JSONObject p) throws JSONException {
		for (JSONObject account : accounts.values()) {
			JSONObject profile = account.getJSONObject("profiles").optJSONObject(p.optString("event_id"));
			if (profile != null && profile.optString("profile_id").equals(p.optString("profile_id")) && profile.has("attendee_groups")) {
				return list(profile.getJSONArray("attendee_groups"));
			}
		}
		return new ArrayList<>();
	}

	/** A badge the device's user scanned (profile_id: the scanned attendee), kept for that user's lead-capture history. */
	private Object scannedQrCode(JSONObject p) throws Fault, JSONException {
		JSONObject device = devices.get(p.optString("device_key"));
		if (device == null) {
			throw new Fault(2003);
		}
		JSONObject scanner = profileFor(account(device.optString("email")), device.getString("event_id"));
		scansOf(device.getString("event_id"), scanner.optString("profile_id")).add(new JSONObject().put("scanned_id", nextId++)
				.put("scanned_profile_id", p.optString("profile_id")).put("scanned_qr_code", p.optString("scanned_qr_code"))
				.put("notes", p.optString("notes")).put("modified", now()).put("status", "A"));
		return ok();
	}

	// chat, message board, group chat
	// Data: event-ID/chat/NAME.json (chat_conversations: 1:1 messages; event_chat_messages: message board rows; topics: admin topics {topic_id, title,
	// description, profile_name, group_id}; groups: user groups {group_id, group_name, owner, members:[profile ids]};
	// feeds: social-stream posts {id, p_id, row_id, group_type, usr_id, feed, media, ts}). What the app sends joins them.
	// The caller is the params' profile_id; time stamps handed out only grow, so "newer than" never misses a row.

	private long lastStamp;

	private List<Object> chatRows(String eventId, String name) {
		return rows("event-" + eventId + "/chat/" + name + ".json");
	}

	/** Seconds since 1970, larger than any handed out before. */
	private long stampSeconds() {
		lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
		return lastStamp;
	}

	private String stamp() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(stampSeconds() * 1000));
	}

	private JSONObject profile(String eventId, String profileId) throws JSONException {
		for (JSONObject account : accounts.values()) {
			JSONObject profile = account.getJSONObject("profiles").optJSONObject(eventId);
			if (profile != null && profile.optString("profile_id").equals(profileId)) {
				return profile;
			}
		}
		return new JSONObject();
	}

	private boolean chatBlocked(String eventId, String by, String profileId) {
		JSONObject block = permissions.get(eventId + "/" + by + "/" + profileId + "/3");
		return block != null && "1".equals(block.optString("status"));
	}

	/** A 1:1 message; refused (2031) when the receiver blocked chat with the sender. */
	private Object sendChat(JSONObject p) throws Fault, JSONException {
		if (chatBlocked(p.optString("event_id"), p.optString("to_profile_id"), p.optString("profile_id"))) {
			throw new Fault(2031);
		}
		JSONObject chat = new JSONObject().put("pk_chat_id", String.valueOf(nextId++)).put("from_profile_id", p.optString("profile_id"))
				.put("to_profile_id", p.optString("to_profile_id")).put("fk_event_id", p.optString("event_id"))
				.put("msg", p.optString("msg")).put("modified", stamp());
		chatRows(p.optString("event_id"), "chat_conversations").add(chat);
		return ok().put("pk_chat_id", chat.getString("pk_chat_id")).put("modified", chat.getString("modified"));
	}

	/** The caller's messages (sent and received) changed after "modified". */
	private Object syncChatInfo(JSONObject p) throws JSONException {
		List<Object> mine = new ArrayList<>();
		for (Object row : chatRows(p.optString("event_id"), "chat_conversations")) {
			JSONObject chat = (JSONObject) row;
			if (chat.getString("fk_event_id").equals(p.optString("event_id")) && (chat.getString("from_profile_id")
					.equals(p.optString("profile_id")) || chat.getString("to_profile_id").equals(p.optString("profile_id")))) {
				mine.add(chat);
			}
		}
		return ok().put("conversations", newer(mine, p.optString("modified")));
	}

	/** A message posted to the board (the offline queue sends it); it comes back with syncAllProfileInfo. */
	private Object postMessage(JSONObject p) throws JSONException {
		String now = stamp();
		chatRows(p.optString("event_id"), "event_chat_messages").add(new JSONObject().put("message_id", nextId++)
				.put("nick_name", p.optString("nick_name")).put("message_text", p.optString("message_text"))
				.put("post_time", now).put("modified", now).put("source", "2").put("status", "A")
				.put("fk_event_id", p.optString("event_id")).put("is_private", "0"));
		return ok();
	}

	private static boolean matches(JSONObject row, String query, String... keys) {
		for (String key : keys) {
			if (row.optString(key).toLowerCase().contains(query.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** The event's admin topics (of group_id where given), searched by q; all in one page. */
	private Object getAdminTopics(JSONObject p) throws JSONException {
		JSONArray topics = new JSONArray();
		for (Object row : chatRows(p.optString("event_id"), "topics")) {
			JSONObject topic = (JSONObject) row;
			if ((!p.has("group_id") || topic.optString("group_id").equals(p.optString("group_id"))) && matches(topic, p.optString("q"), "title", "description")) {
				topics.put(topic);
			}
		}
		return ok().put("topics", topics).put("next", "");
	}

	/** Adds a topic (to the admin group group_id where given) by the caller. */
	private Object addTopic(JSONObject p) throws JSONException {
		JSONObject me = profile(p.optString("event_id"), p.optString("profile_id"));
		String topicId = String.valueOf(nextId++);
		chatRows(p.optString("event_id"), "topics").add(new JSONObject().put("topic_id", topicId).put("title", p.optString("title"))
				.put("description", p.optString("description")).put("group_id", p.optString("group_id"))
				.put("profile_name", (me.optString("fname") + " " + me.optString("lname")).trim()));
		return ok().put("topic_id", topicId);
	}

	/** The user groups (group_type U) that the caller is a member of, searched by q. */
	private Object getGroups(JSONObject p) throws JSONException {
		JSONArray groups = new JSONArray();
		for (Object row : chatRows(p.optString("event_id"), "groups")) {
			JSONObject group = (JSONObject) row;
			if (list(group.getJSONArray("members")).contains(p.optString("profile_id")) && matches(group, p.optString("q"), "group_name")) {
				groups.put(new JSONObject().put("group_id", group.getString("group_id")).put("group_name", group.getString("group_name"))
						.put("visibility", group.optString("owner").equals(p.optString("profile_id")) ? "0" : "1"));
			}
		}
		return ok().put("groups", groups).put("next", "");
	}

	private JSONObject group(JSONObject p) throws JSONException {
		for (Object row : chatRows(p.optString("event_id"), "groups")) {
			if (((JSONObject) row).optString("group_id").equals(p.optString("group_id"))) {
				return (JSONObject) row;
			}
		}
		return null;
	}

	/** Creates a group of the caller and the members ("201,202"), or renames the group of group_id and sets its members. */
	private Object addEditGroup(JSONObject p) throws JSONException {
		JSONObject group = group(p);
		if (group == null) {
			group = new JSONObject().put("group_id", String.valueOf(nextId++)).put("owner", p.optString("profile_id"));
			chatRows(p.optString("event_id"), "groups").add(group);
		}
		JSONArray members = new JSONArray().put(group.getString("owner"));
		for (String member : p.optString("members").split(",")) {
			if (!member.trim().isEmpty() && !list(members).contains(member.trim())) {
				members.put(member.trim());
			}
		}
		group.put("group_name", p.optString("group_name")).put("members", members);
		return ok().put("group_id", group.getString("group_id"));
	}

	private Object getGroupMembers(JSONObject p) throws JSONException {
		JSONObject group = group(p);
		return ok().put("members", group != null ? group.getJSONArray("members") : new JSONArray());
	}

	/** A post as the app reads it: its author's name, company, title and picture, and its count of replies. */
	private JSONObject feedOut(String eventId, JSONObject feed) throws JSONException {
		JSONObject author = profile(eventId, feed.optString("usr_id"));
		int replies = 0;
		for (Object row : chatRows(eventId, "feeds")) {
			replies += ((JSONObject) row).optString("p_id").equals(feed.optString("id")) ? 1 : 0;
		}
		return new JSONObject(feed.toString()).put("usr_nm", (author.optString("fname") + " " + author.optString("lname")).trim())
				.put("company", author.optString("company")).put("job_title", author.optString("title"))
				.put("pic", author.optString("pic")).put("cnt", replies);
	}

	/** Posts newest first, at most 20, older than "before" or newer than "after" (ts, seconds). */
	private JSONArray feedPage(JSONObject p, List<JSONObject> feeds) throws JSONException {
		feeds.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
		JSONArray page = new JSONArray();
		for (JSONObject feed : feeds) {
			long ts = feed.optLong("ts");
			if (page.length() < 20 && (!p.has("before") || ts < p.optLong("before")) && (!p.has("after") || ts > p.optLong("after"))) {
				page.put(withMyActions(p, feedOut(p.optString("event_id"), feed)));
			}
		}
		return page;
	}

	/** The event's posts (p_id 0) of row_id/group_type (none: the social stream itself), searched by q, of usr_id where given. */
	private Object getSocialFeeds(JSONObject p) throws JSONException {
		List<JSONObject> feeds = new ArrayList<>();
		for (Object row : chatRows(p.optString("event_id"), "feeds")) {
			JSONObject feed = (JSONObject) row;
			if (feed.optInt("p_id") == 0 && feed.optString("row_id").equals(p.optString("row_id"))
					&& feed.optString("group_type").equals(p.optString("group_type")) && matches(feed, p.optString("q"), "feed")
					&& (!p.has("usr_id") || feed.optString("usr_id").equals(p.optString("usr_id"))) && ofType(p, feed)) {
				feeds.add(feed);
			}
		}
		return ok().put("feeds", feedPage(p, feeds));
	}

	/** A post (feed_id) with its replies. */
	private Object getFeedDetail(JSONObject p) throws JSONException {
		List<JSONObject> feeds = new ArrayList<>();
		for (Object row : chatRows(p.optString("event_id"), "feeds")) {
			JSONObject feed = (JSONObject) row;
			if (feed.optString("id").equals(p.optString("feed_id")) || feed.optString("p_id").equals(p.optString("feed_id"))) {
				feeds.add(feed);
			}
		}
		return ok().put("feeds", feedPage(p, feeds));
	}

	/** a: "a" adds a post (p_id 0) or a reply, "e" edits and "d" deletes one of the caller's. */
	private Object manageFeed(JSONObject p) throws Fault, JSONException {
		List<Object> feeds = chatRows(p.optString("event_id"), "feeds");
		if ("a".equals(p.optString("a"))) {
			JSONObject feed = new JSONObject().put("id", nextId++).put("p_id", p.optInt("p_id")).put("feed", p.optString("feed"))
					.put("media", p.optString("media")).put("row_id", p.optString("row_id")).put("group_type", p.optString("group_type"))
					.put("usr_id", p.optString("profile_id")).put("ts", stampSeconds());
			feeds.add(feed);
			return ok().put("id", feed.getInt("id"));
		}
		for (Object row : feeds) {
			JSONObject feed = (JSONObject) row;
			if (feed.optString("id").equals(p.optString("id")) && feed.optString("usr_id").equals(p.optString("profile_id"))) {
				if ("d".equals(p.optString("a"))) {
					feeds.remove(row);
				} else {
					feed.put("feed", p.optString("feed")).put("media", p.optString("media", feed.optString("media")));
				}
				return ok();
			}
		}
		throw new Fault(2032);
	}

	// [G2] attendees: connections (rows of getUpdates' "connection") and permissions, per event, kept in memory

	private final List<JSONObject> connections = new ArrayList<>();
	private final Map<String, Boolean> seededEvents = new HashMap<>();
	private final Map<String, JSONObject> permissions = new LinkedHashMap<>();

	/** The connections kept so far; an event's sample requests (event-ID/profile/connections.json) join them on first use. */
	private List<JSONObject> connections(String eventId) throws JSONException {
		if (seededEvents.put(eventId, true) == null) {
			for (Object row : profileData(eventId, "connections")) {
				connections.add(((JSONObject) row).put("event_id", eventId));
			}
		}
		return connections;
	}

	/** The event's attendee profile with the given id, or (id null) with the given code (PIN), or null. */
	private JSONObject attendee(String eventId, String id, String code) {
		for (JSONObject account : accounts.values()) {
			JSONObject profile = account.optJSONObject("profiles").optJSONObject(eventId);
			if (profile != null && (id != null ? profile.optString("profile_id").equals(id)
					: profile.optString("pin").equalsIgnoreCase(code.trim()))) {
				return profile;
			}
		}
		return null;
	}

	/** The contact fields of the event's attendees (event-ID/attendees/contacts.json, rows as syncAllProfileInfo sends them). */
	private List<Object> contactsOf(String eventId) {
		return rows("event-" + eventId + "/attendees/contacts.json");
	}

	/** The connection row between the two attendees, in either direction, or null. */
	private JSONObject connection(String eventId, String one, String other) throws JSONException {
		for (JSONObject row : connections(eventId)) {
			if (row.optString("event_id").equals(eventId)
					&& (row.optString("my_profile_id").equals(one) && row.optString("friend_profile_id").equals(other)
					|| row.optString("my_profile_id").equals(other) && row.optString("friend_profile_id").equals(one))) {
				return row;
			}
		}
		return null;
	}

	/** Blocks (block 1) or allows the attendee for_profile_id (fk_permission_id 2 connection, 3 chat, 4 meeting). */
	private Object setPermission(JSONObject p) throws JSONException {
		String key = p.optString("event_id") + "/" + p.optString("profile_id") + "/" + p.optString("for_profile_id") + "/"
				+ p.optString("fk_permission_id");
		JSONObject row = permissions.get(key);
		if (row == null) {
			row = new JSONObject().put("acnt_profile_permission_id", String.valueOf(nextId++)).put("event_id", p.optString("event_id"))
					.put("fk_permission_id", p.optString("fk_permission_id")).put("from_profile_id", p.optString("profile_id"))
					.put("for_profile_id", p.optString("for_profile_id"));
			permissions.put(key, row);
		}
		row.put("status", p.optInt("block") == 1 ? "1" : "0").put("modified", now());
		return ok().put("acnt_profile_permission_id", row.getString("acnt_profile_permission_id"));
	}

	/** The permissions the attendee set or that were set for the attendee, changed after the "permissions" time stamp. */
	private JSONArray permissionsOf(JSONObject p) {
		List<Object> rows = new ArrayList<>();
		for (JSONObject row : permissions.values()) {
			if (row.optString("event_id").equals(p.optString("event_id")) && !p.optString("profile_id").isEmpty()
					&& (row.optString("from_profile_id").equals(p.optString("profile_id"))
					|| row.optString("for_profile_id").equals(p.optString("profile_id")))) {
				rows.add(row);
			}
		}
		return newer(rows, p.optString("permissions"));
	}

	/**
	 * A request to connect with friend_profile_id (method I) or with the attendee whose code is "code" (Q scanned, C typed):
	 * 2017 and a pending request, or 2053 connected where the other attendee had asked first; 2016 for an unknown code,
	 * one's own, or an attendee who blocked the connection. The other attendee's profile comes with the reply.
	 */
	private Object connectionRequest(JSONObject p) throws Fault, JSONException {
		String eventId = p.optString("event_id");
		String me = p.optString("my_profile_id");
		JSONObject friend = p.optString("friend_profile_id").isEmpty() ? attendee(eventId, null, p.optString("code"))
				: attendee(eventId, p.optString("friend_profile_id"), null);
		if (friend == null || friend.optString("profile_id").equals(me)) {
			throw new Fault(2016);
		}
		String friendId = friend.optString("profile_id");
		JSONObject block = permissions.get(eventId + "/" + friendId + "/" + me + "/2");
		if (block != null && "1".equals(block.optString("status"))) {
			throw new Fault(2016);
		}
		JSONObject row = connection(eventId, me, friendId);
		if (row != null && "P".equals(row.optString("st")) && row.optString("my_profile_id").equals(friendId)) {
			row.put("st", "C").put("ts", now());
		} else if (row == null || !"C".equals(row.optString("st"))) {
			connections.remove(row);
			row = new JSONObject().put("event_id", eventId).put("my_profile_id", me).put("friend_profile_id", friendId)
					.put("st", "P").put("ts", now()).put("hide_notification", 0).put("method", p.optString("method"));
			connections.add(row);
		}
		return ok().put("code", "C".equals(row.optString("st")) ? 2053 : 2017).put("profile", friend);
	}

	/** The answer (status C accept, N decline) of my_profile_id to the request of friend_profile_id. */
	private Object connectionReply(JSONObject p) throws JSONException {
		JSONObject row = connection(p.optString("event_id"), p.optString("my_profile_id"), p.optString("friend_profile_id"));
		if (row != null) {
			row.put("st", p.optString("status")).put("ts", now());
		}
		return ok();
	}

	/** The attendee's connections and requests changed after connection_ts. */
	private JSONArray connectionsOf(JSONObject p) throws JSONException {
		List<Object> rows = new ArrayList<>();
		for (JSONObject row : connections(p.optString("event_id"))) {
			if (row.optString("event_id").equals(p.optString("event_id")) && !p.optString("profile_id").isEmpty()
					&& (row.optString("my_profile_id").equals(p.optString("profile_id"))
					|| row.optString("friend_profile_id").equals(p.optString("profile_id")))
					&& row.optString("ts").compareTo(p.optString("connection_ts")) > 0) {
				rows.add(row);
			}
		}
		return new JSONArray(rows);
	}

	// agenda module

	/** My Schedule and check-in rows per event and owner (profile, else device), by agenda id. */
	private final Map<String, Map<String, JSONObject>> mySchedules = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> checkIns = new HashMap<>();
	/** Stars per event/feature/row/field, by owner. */
	private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
	/** Live questions per event/agenda id. */
	private final Map<String, List<String>> liveQuestions = new HashMap<>();

	private static Map<String, JSONObject> agendaRowsOf(Map<String, Map<String, JSONObject>> rows, JSONObject p) {
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		return rows.computeIfAbsent(p.optString("event_id") + "/" + owner, k -> new LinkedHashMap<>());
	}

	/** The latest query-log row of the event's table whose column has the value, or null. */
	private JSONObject row(String eventId, String table, String column, String value) {
		JSONObject found = null;
		for (JSONObject entry : queryLog) {
			if (entry.optString("event_id").equals(eventId) && entry.optString("table").equals(table)) {
				for (Object row : list(entry.optJSONArray("rows"))) {
					found = ((JSONObject) row).optString(column).equals(value) ? (JSONObject) row : found;
				}
			}
		}
		return found;
	}

	/** Seats left in the session: its capacity (event-ID/agenda/seats.json) less the My Schedules holding it; -1: no limit. */
	private int seatsLeft(String eventId, String agendaId) throws JSONException {
		File file = new File(dataDir, "event-" + eventId + "/agenda/seats.json");
		int capacity;
		try {
			capacity = file.isFile() ? new JSONObject(read(file)).optInt(agendaId, -1) : -1;
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
		if (capacity < 0) {
			return -1;
		}
		for (Map.Entry<String, Map<String, JSONObject>> owner : mySchedules.entrySet()) {
			JSONObject row = owner.getKey().startsWith(eventId + "/") ? owner.getValue().get(agendaId) : null;
			capacity -= row != null && "A".equals(row.optString("status")) ? 1 : 0;
		}
		return Math.max(capacity, 0);
	}

	private Object getSeatCount(JSONObject p) throws JSONException {
		return ok().put("seat_count", seatsLeft(p.optString("event_id"), p.optString("session_id")));
	}

	private Object addMySchedule(JSONObject p) throws Fault, JSONException {
		String agendaId = p.optJSONArray("sessions").optString(0);
		JSONObject held = agendaRowsOf(mySchedules, p).get(agendaId);
		if (seatsLeft(p.optString("event_id"), agendaId) == 0 && (held == null || !"A".equals(held.optString("status")))) {
			throw new Fault(2056);
		}
		agendaRowsOf(mySchedules, p).put(agendaId, new JSONObject().put("status", "A").put("fk_agenda_id", agendaId)
				.put("fk_event_id", p.optString("event_id")).put("fk_app_group_id", "-1").put("add_by", "D").put("modified", now()));
		return ok().put("seat_count", seatsLeft(p.optString("event_id"), agendaId));
	}

	private Object removeMySchedule(JSONObject p) throws JSONException {
		String agendaId = p.optJSONArray("sessions").optString(0);
		agendaRowsOf(mySchedules, p).put(agendaId, new JSONObject().put("status", "D").put("fk_agenda_id", agendaId)
				.put("fk_event_id", p.optString("event_id")).put("fk_app_group_id", "-1").put("modified", now()));
		return ok().put("seat_count", seatsLeft(p.optString("event_id"), agendaId));
	}

	private Object addCheckIn(JSONObject p) throws JSONException {
		String agendaId = p.optJSONArray("sessions").optString(0);
		agendaRowsOf(checkIns, p).put(agendaId, new JSONObject().put("status", "A").put("fk_agenda_id", agendaId)
				.put("check_in_type", "D").put("modified", now()));
		return ok();
	}

	/** The rating rows of a feature's row: my stars and the average of everyone's, per rated field. */
	private Object getRatingInfo(JSONObject p) throws JSONException {
		JSONArray data = new JSONArray();
		String prefix = p.optString("event_id") + "/" + p.optString("feature_id") + "/" + p.optString("row_id") + "/";
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		for (Map.Entry<String, Map<String, Integer>> field : ratings.entrySet()) {
			if (field.getKey().startsWith(prefix)) {
				Integer mine = field.getValue().get(owner);
				double sum = 0;
				for (int stars : field.getValue().values()) {
					sum += stars;
				}
				data.put(new JSONObject().put("row_id", p.optString("row_id")).put("field_id", field.getKey().substring(prefix.length()))
						.put("is_rated", mine != null ? 1 : 0).put("my_rating", mine != null ? mine : 0).put("has_avg_rating", 1)
						.put("avg_rate", sum / field.getValue().size()).put("modified", now()).put("status", "A"));
			}
		}
		return ok().put("data", data);
	}

	private Object postRatingInfo(JSONObject p) throws JSONException {
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		String eventId = devices.containsKey(p.optString("device_key")) ? devices.get(p.optString("device_key")).optString("event_id") : "";
		ratings.computeIfAbsent(eventId + "/" + p.optString("feature_id") + "/" + p.optString("row_id") + "/" + p.optString("field_id"),
				k -> new HashMap<>()).put(owner, (int) Math.round(p.optDouble("stars")));
		return getRatingInfo(new JSONObject(p.toString()).put("event_id", eventId));
	}

	/** Status 1 while the session runs (its times in the event's time zone). */
	private Object isLiveSessionOn(JSONObject p) throws JSONException {
		JSONObject session = row(p.optString("event_id"), "event_agendas", "agenda_id", p.optString("agenda_id"));
		JSONObject zone = row(p.optString("event_id"), "event_settings", "setting_name", "event_timezone");
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone(zone != null ? zone.optString("setting_value") : "UTC"));
		String time = format.format(new Date());
		boolean live = session != null && time.compareTo(session.optString("start_time")) >= 0
				&& time.compareTo(session.optString("end_time")) <= 0;
		return ok().put("status", live ? 1 : 0);
	}

	/**
	 * POST webservices/post/postdata.php: [{"method":"new_live_question", agenda_id, question_text, event_id, ...}], each
	 * answered by a string {"stat":"1"} (0: no text or no such session); GET live/: the session's live Q&amp;A page with its
	 * questions (event and agenda id in the app's twice Base64-encoded parameters).
	 */
	private void agendaPage(HttpExchange exchange, String path) throws IOException, JSONException {
		if (path.equals("live/")) {
			Map<String, String> query = query(exchange);
			String eventId = unBase64Twice(query.get("4437cfaca07febc397b36b521305be41"));
			String agendaId = unBase64Twice(query.get("e176d762e7e2fd31fd88e69380ddcec0"));
			JSONObject session = row(eventId, "event_agendas", "agenda_id", agendaId);
			StringBuilder html = new StringBuilder("<html><body><h1>").append(session != null ? session.optString("agenda_title") : "")
					.append("</h1><ul>");
			for (String question : liveQuestions.getOrDefault(eventId + "/" + agendaId, new ArrayList<>())) {
				html.append("<li>").append(question.replace("<", "&lt;")).append("</li>");
			}
			reply(exchange, session != null ? 200 : 404, "text/html", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONArray requests = new JSONArray(read(exchange));
		JSONArray replies = new JSONArray();
		for (Object item : list(requests)) {
			JSONObject request = (JSONObject) item;
			received.add(new JSONObject().put("method", request.optString("method")).put("params", request));
			boolean ok = "new_live_question".equals(request.optString("method")) && !request.optString("question_text").trim().isEmpty()
					&& row(request.optString("event_id"), "event_agendas", "agenda_id", request.optString("agenda_id")) != null;
			if (ok) {
				liveQuestions.computeIfAbsent(request.optString("event_id") + "/" + request.optString("agenda_id"), k -> new ArrayList<>())
						.add(request.optString("question_text"));
			}
			replies.put(new JSONObject().put("stat", ok ? "1" : "0").toString());
		}
		reply(exchange, 200, "application/json", replies.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String unBase64Twice(String value) {
		return value == null ? "" : new String(Base64.getMimeDecoder().decode(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	// speakers, exhibitors, sponsors, about, help desk
	private final List<JSONObject> helpRequests = new ArrayList<>();

	/** A message to the event's help desk, kept with its sender; the desk answers by e-mail, so one is needed (2001). */
	private Object postHelp(JSONObject p) throws Fault, JSONException {
		if (p.optString("email").trim().isEmpty()) {
			throw new Fault(2001);
		}
		helpRequests.add(new JSONObject(p.toString()).put("received", now()));
		return ok();
	}

	// my profile

	private final Map<String, List<Object>> dataFiles = new HashMap<>();

	/** The rows of event-ID/profile/NAME.json (empty without the file), read once and then kept with the changes made. */
	private List<Object> profileData(String eventId, String name) {
		return rows("event-" + eventId + "/profile/" + name + ".json");
	}

	/** The rows of a data file (empty without it), read once and then kept with the changes made. */
	private List<Object> rows(String path) {
		return dataFiles.computeIfAbsent(path, key -> {
			File file = new File(dataDir, path);
			try {
				return file.isFile() ? list(new JSONArray(read(file))) : new ArrayList<>();
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("bad data in " + file, e);
			}
		});
	}

	/** The account whose log-in gave the access token, else the one that registered the device. */
	private JSONObject accountOf(JSONObject p) throws Fault, JSONException {
		for (JSONObject account : accounts.values()) {
			if (!p.optString("access_token").isEmpty() && p.optString("access_token").equals(account.optString("access_token"))) {
				return account;
			}
		}
		JSONObject device = devices.get(p.optString("device_key"));
		return account(device != null ? device.optString("email") : null);
	}

	/** Creates the account's profile in the event (a new profile id) or updates it; it comes back in syncAllProfileInfo. */
	private Object manageProfile(JSONObject p) throws Fault, JSONException {
		String eventId = p.optString("event_id");
		event(eventId);
		JSONObject account = accountOf(p);
		JSONObject profile = account.getJSONObject("profiles").optJSONObject(eventId);
		if (profile == null) {
			profile = new JSONObject().put("profile_id", String.valueOf(nextId++)).put("bd", "").put("status", "A")
					.put("pin", String.format("%04d", random.nextInt(10000))).put("fk_event_id", eventId);
			account.getJSONObject("profiles").put(eventId, profile);
		}
		JSONObject sent = p.optJSONObject("profile") != null ? p.optJSONObject("profile") : new JSONObject();
		for (String key : new String[] {"salut", "fname", "lname", "nname", "company", "title", "search", "pic"}) {
			if (sent.has(key)) {
				profile.put(key, sent.getString(key));
			}
		}
		profile.put("modified", now()).put("profile_status", 2);
		return ok().put("profile", new JSONObject(profile.toString()));
	}

	/** The language masters (languages.json) changed after the event_language_masters time stamp, and the ids of all of them. */
	private Object getSupportedLangs(JSONObject p) throws JSONException {
		JSONArray masters = new JSONArray();
		JSONArray ids = new JSONArray();
		for (Object language : rows("languages.json")) {
			ids.put(((JSONObject) language).getInt("language_id"));
			if (((JSONObject) language).optString("ts").compareTo(p.optString("event_language_masters")) > 0) {
				masters.put(language);
			}
		}
		return ok().put("event_language_masters", masters).put("supported_langs", ids);
	}

	// points module: completed tasks, bonus points, leaderboards and teams, per event and profile

	private final Map<String, List<JSONObject>> completions = new HashMap<>();
	private final Map<String, List<JSONObject>> bonuses = new HashMap<>();
	private final List<JSONObject> teams = new ArrayList<>();
	private final List<JSONObject> teamRequests = new ArrayList<>();

	/**
	 * event-ID/teams/teams.json: the event's teams [{id, nm, desc, color, admin, members:[{profile_id, nm, completed:[rows as
	 * completeTask keeps them]}], requests:[join requests as joinTeamRequest keeps them]}].
	 */
	private void loadTeams(File eventDir) throws IOException, JSONException {
		File file = new File(new File(eventDir, "teams"), "teams.json");
		String eventId = eventDir.getName().substring("event-".length());
		for (Object team : file.isFile() ? list(new JSONArray(read(file))) : new ArrayList<>()) {
			teams.add(((JSONObject) team).put("event_id", eventId));
			for (Object request : list(((JSONObject) team).optJSONArray("requests") != null
					? ((JSONObject) team).getJSONArray("requests") : new JSONArray())) {
				teamRequests.add(((JSONObject) request).put("team_id", ((JSONObject) team).getString("id")));
			}
			for (Object member : list(((JSONObject) team).getJSONArray("members"))) {
				for (Object done : list(((JSONObject) member).optJSONArray("completed") != null
						? ((JSONObject) member).getJSONArray("completed") : new JSONArray())) {
					completionsOf(eventId, ((JSONObject) member).optString("profile_id")).add((JSONObject) done);
				}
			}
		}
	}

	private List<JSONObject> rowsOf(String eventId, String table) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject entry : queryLog) {
			if (entry.getString("event_id").equals(eventId) && entry.getString("table").equals(table)) {
				for (Object row : list(entry.getJSONArray("rows"))) {
					rows.add((JSONObject) row);
				}
			}
		}
		return rows;
	}

	private JSONObject rowOf(String eventId, String table, String key, String value) throws JSONException {
		for (JSONObject row : rowsOf(eventId, table)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return new JSONObject();
	}

	private List<JSONObject> completionsOf(String eventId, String profileId) {
		return completions.computeIfAbsent(eventId + "/" + profileId, k -> new ArrayList<>());
	}

	private List<JSONObject> bonusesOf(String eventId, String profileId) {
		return bonuses.computeIfAbsent(eventId + "/" + profileId, k -> new ArrayList<>());
	}

	private Object completeTask(JSONObject p) throws JSONException {
		completionsOf(p.optString("event_id"), p.optString("profile_id")).add(new JSONObject().put("task", p.optString("task"))
				.put("code", p.optString("code")).put("pnts", p.optInt("pnts")).put("completedOn", p.optString("completedOn"))
				.put("question_id", p.optString("question_id", "0")).put("answer_id", p.optString("answer_id"))
				.put("modified", now()).put("status", "A"));
		return ok();
	}

	/** The log row takes the app's own id (_uid), so that it replaces the app's row when it comes back. */
	private Object postBonusActivity(JSONObject p) throws JSONException {
		JSONObject rule = rowOf(p.optString("event_id"), "gmfn_event_bonus_rules", "bonus_rule_id", p.optString("bonus_rule_id"));
		bonusesOf(p.optString("event_id"), p.optString("profile_id")).add(new JSONObject()
				.put("bonus_rule_redeem_log_id", p.optString("_uid")).put("fk_event_id", p.optString("event_id"))
				.put("fk_bonus_rule_id", p.optString("bonus_rule_id")).put("completedOn", p.optString("completedOn"))
				.put("modified", now()).put("status", "A").put("fk_profile_id", p.optString("profile_id"))
				.put("pnts", rule.optInt("point_value")).put("task_name", rule.optString("rule_name")));
		return ok();
	}

	private int pointsOf(String eventId, String profileId) {
		int points = 0;
		for (JSONObject done : completionsOf(eventId, profileId)) {
			points += done.optInt("pnts");
		}
		for (JSONObject bonus : bonusesOf(eventId, profileId)) {
			points += bonus.optInt("pnts");
		}
		return points;
	}

	/** The event's attendees (accounts' profiles and team members): profile id to {name, pic}. */
	private Map<String, JSONObject> attendees(String eventId) throws JSONException {
		Map<String, JSONObject> attendees = new LinkedHashMap<>();
		for (JSONObject account : accounts.values()) {
			JSONObject profile = account.getJSONObject("profiles").optJSONObject(eventId);
			if (profile != null) {
				attendees.put(profile.optString("profile_id"), new JSONObject().put("nm",
						profile.optString("fname") + " " + profile.optString("lname")).put("pic", profile.optString("pic")));
			}
		}
		for (JSONObject team : teams) {
			for (Object member : team.getString("event_id").equals(eventId) ? list(team.getJSONArray("members")) : new ArrayList<>()) {
				attendees.putIfAbsent(((JSONObject) member).optString("profile_id"),
						new JSONObject().put("nm", ((JSONObject) member).optString("nm")).put("pic", ""));
			}
		}
		return attendees;
	}

	/** Profile ids by points, most first. */
	private List<String> ranking(String eventId) throws JSONException {
		List<String> ids = new ArrayList<>(attendees(eventId).keySet());
		ids.sort((a, b) -> pointsOf(eventId, b) - pointsOf(eventId, a));
		return ids;
	}

	private Object getProfileAttributes(JSONObject p) throws JSONException {
		String eventId = p.optString("event_id");
		int points = pointsOf(eventId, p.optString("profile_id"));
		int rank = 1;
		for (String id : ranking(eventId)) {
			rank += pointsOf(eventId, id) > points ? 1 : 0;
		}
		List<String> tasks = new ArrayList<>();
		for (JSONObject done : completionsOf(eventId, p.optString("profile_id"))) {
			if (!tasks.contains(done.optString("task"))) {
				tasks.add(done.optString("task"));
			}
		}
		return ok().put("rank", points > 0 ? rank : -1).put("pnts_earned", points).put("task_completed", tasks.size());
	}

	/** One page (prf_cnt rows after the offset "next") of the attendees by points, names filtered by q. */
	private Object getLeaderboard(JSONObject p) throws JSONException {
		String eventId = p.optString("event_id");
		Map<String, JSONObject> attendees = attendees(eventId);
		JSONArray lead = new JSONArray();
		int offset = p.optInt("next"), count = p.optInt("prf_cnt", 20), rank = 0, shown = 0;
		for (String id : ranking(eventId)) {
			rank++;
			String name = attendees.get(id).optString("nm");
			if (name.toLowerCase().contains(p.optString("q").toLowerCase()) && shown++ >= offset && lead.length() < count) {
				lead.put(new JSONObject().put("prf_id", id.equals(p.optString("profile_id")) ? "me" : id).put("rank", rank)
						.put("name", name).put("pnts", pointsOf(eventId, id)).put("img", attendees.get(id).optString("pic")));
			}
		}
		return ok().put("lead", lead).put("next", String.valueOf(offset + lead.length()));
	}

	/** The tasks most often completed in the event (at most five). */
	private Object getPopularTasks(JSONObject p) throws JSONException {
		Map<String, Integer> counts = new HashMap<>();
		for (Map.Entry<String, List<JSONObject>> entry : completions.entrySet()) {
			for (JSONObject done : entry.getKey().startsWith(p.optString("event_id") + "/") ? entry.getValue() : new ArrayList<JSONObject>()) {
				counts.merge(done.optString("task"), 1, Integer::sum);
			}
		}
		List<String> tasks = new ArrayList<>(counts.keySet());
		tasks.sort((a, b) -> counts.get(b) - counts.get(a));
		return ok().put("popular_tasks", new JSONArray(tasks.subList(0, Math.min(5, tasks.size()))));
	}

	/** getUpdates: my completed tasks and bonus log rows, and (for a team's admin) its join requests, newer than the app's. */
	private void pointUpdates(JSONObject p, JSONObject result) throws JSONException {
		String eventId = p.optString("event_id"), profileId = p.optString("profile_id");
		if (p.has("regular_completed_task")) {
			putIfAny(result, "regular_completed_task", newer(completionsOf(eventId, profileId), p.optString("regular_completed_task")));
			putIfAny(result, "bonus_rule_redeem_log", newer(bonusesOf(eventId, profileId), p.optString("bonus_rule_redeem_log")));
		}
		JSONObject team = teamOf(eventId, profileId);
		if (p.has("team_request") && team != null && team.optString("admin").equals(profileId)) {
			JSONArray data = new JSONArray();
			for (JSONObject request : teamRequests) {
				if (request.optString("team_id").equals(team.optString("id"))) {
					data.put(request);
				}
			}
			data = newer(list(data), p.optString("team_request"));
			if (data.length() > 0) {
				result.put("team_request", new JSONObject().put("nm", team.optString("nm")).put("data", data));
			}
		}
	}

	private JSONObject team(String eventId, String teamId) {
		for (JSONObject team : teams) {
			if (team.optString("event_id").equals(eventId) && team.optString("id").equals(teamId)) {
				return team;
			}
		}
		return null;
	}

	private JSONObject teamOf(String eventId, String profileId) throws JSONException {
		for (JSONObject team : teams) {
			for (Object member : team.optString("event_id").equals(eventId) ? list(team.getJSONArray("members")) : new ArrayList<>()) {
				if (((JSONObject) member).optString("profile_id").equals(profileId)) {
					return team;
				}
			}
		}
		return null;
	}

	private int teamPoints(JSONObject team) throws JSONException {
		int points = 0;
		for (Object member : list(team.getJSONArray("members"))) {
			points += pointsOf(team.optString("event_id"), ((JSONObject) member).optString("profile_id"));
		}
		return points;
	}

	/** getTeams (by name) or getTeamLeaderboard (by points), as the app's team rows; "members" is the spots left. */
	private Object teamList(JSONObject p, boolean byPoints) throws JSONException {
		String eventId = p.optString("event_id"), profileId = p.optString("profile_id");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject team : teams) {
			if (team.optString("event_id").equals(eventId)) {
				list.add(team);
			}
		}
		List<JSONObject> byRank = new ArrayList<>(list);
		byRank.sort((a, b) -> {
			try {
				return teamPoints(b) - teamPoints(a);
			} catch (JSONException e) {
				return 0;
			}
		});
		if (!byPoints) {
			list.sort((a, b) -> a.optString("nm").compareToIgnoreCase(b.optString("nm")));
		} else {
			list = byRank;
		}
		int size = Integer.parseInt(rowOf(eventId, "event_settings", "setting_name", "team_size").optString("setting_value", "5"));
		JSONArray rows = new JSONArray();
		for (JSONObject team : list) {
			if (!team.optString("nm").toLowerCase().contains(p.optString("q").toLowerCase()) || !p.optString("next").isEmpty()) {
				continue;
			}
			JSONArray members = team.getJSONArray("members"), pics = new JSONArray();
			boolean mine = false, requested = false;
			for (Object member : list(members)) {
				mine |= ((JSONObject) member).optString("profile_id").equals(profileId);
				pics.put(attendees(eventId).get(((JSONObject) member).optString("profile_id")).optString("pic"));
			}
			for (JSONObject request : teamRequests) {
				requested |= request.optString("team_id").equals(team.optString("id"))
						&& request.optString("fk_profile_id").equals(profileId) && request.optInt("accepted") == 0;
			}
			rows.put(new JSONObject().put("id", team.optString("id")).put("nm", team.optString("nm")).put("desc", team.optString("desc"))
					.put("color", team.optString("color")).put("points", teamPoints(team)).put("rank", byRank.indexOf(team) + 1)
					.put("members", Math.max(0, size - members.length())).put("pics", pics).put("my_team", mine ? 1 : 0)
					.put("is_req", requested ? 1 : 0).put("is_admin", team.optString("admin").equals(profileId) ? 1 : 0));
		}
		return ok().put("team", rows).put("next", "");
	}

	/** What the team's members completed, newest first, older than "next" (a time stamp) when given. */
	private Object getTeamActivity(JSONObject p) throws JSONException {
		String eventId = p.optString("event_id");
		JSONObject team = team(eventId, p.optString("team_id"));
		List<JSONObject> activity = new ArrayList<>();
		for (Object member : team != null ? list(team.getJSONArray("members")) : new ArrayList<>()) {
			String profileId = ((JSONObject) member).optString("profile_id");
			for (JSONObject done : completionsOf(eventId, profileId)) {
				activity.add(new JSONObject().put("id", profileId).put("ts", done.optString("modified")).put("points", done.optInt("pnts"))
						.put("task_name", rowOf(eventId, "gmfn_task_master", "gmfn_task_id", done.optString("task")).optString("task_name"))
						.put("pic", attendees(eventId).get(profileId).optString("pic")));
			}
			for (JSONObject bonus : bonusesOf(eventId, profileId)) {
				activity.add(new JSONObject().put("id", profileId).put("ts", bonus.optString("modified")).put("points", bonus.optInt("pnts"))
						.put("task_name", bonus.optString("task_name")).put("pic", attendees(eventId).get(profileId).optString("pic")));
			}
		}
		activity.sort((a, b) -> b.optString("ts").compareTo(a.optString("ts")));
		JSONArray rows = new JSONArray();
		for (JSONObject row : activity) {
			if (p.optString("next").isEmpty() || row.optString("ts").compareTo(p.optString("next")) < 0) {
				rows.put(row);
			}
		}
		return ok().put("activity", rows);
	}

	private Object getTeamMembers(JSONObject p) throws JSONException {
		String eventId = p.optString("event_id");
		JSONObject team = team(eventId, p.optString("team_id"));
		JSONArray members = new JSONArray();
		for (Object member : team != null ? list(team.getJSONArray("members")) : new ArrayList<>()) {
			String profileId = ((JSONObject) member).optString("profile_id");
			members.put(new JSONObject().put("id", profileId).put("nm", attendees(eventId).get(profileId).optString("nm"))
					.put("pic", attendees(eventId).get(profileId).optString("pic")).put("points", pointsOf(eventId, profileId))
					.put("is_admin", team.optString("admin").equals(profileId) ? 1 : 0));
		}
		return ok().put("members", members);
	}

	/** Creates a team with the caller as admin and first member, or (team_id given) renames / recolours it. */
	private Object manageTeam(JSONObject p) throws JSONException {
		JSONObject team = team(p.optString("event_id"), p.optString("team_id"));
		if (team == null) {
			team = new JSONObject().put("event_id", p.optString("event_id")).put("id", String.valueOf(nextId++))
					.put("admin", p.optString("profile_id"))
					.put("members", new JSONArray().put(new JSONObject().put("profile_id", p.optString("profile_id"))));
			teams.add(team);
		}
		team.put("nm", p.optString("name")).put("desc", p.optString("description")).put("color", p.optString("color"));
		return ok().put("team_id", team.getString("id"));
	}

	private Object deleteTeam(JSONObject p) throws JSONException {
		JSONObject team = team(p.optString("event_id"), p.optString("team_id"));
		if (team != null && team.optString("admin").equals(p.optString("profile_id"))) {
			teams.remove(team);
		}
		return ok();
	}

	private Object leaveTeam(JSONObject p) throws JSONException {
		JSONObject team = team(p.optString("event_id"), p.optString("team_id"));
		JSONArray members = team != null ? team.getJSONArray("members") : new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).optString("profile_id").equals(p.optString("profile_id"))) {
				members.remove(i);
			}
		}
		return ok();
	}

	/** A join request waits for the team's admin (code 2054: request sent). */
	private Object joinTeamRequest(JSONObject p) throws JSONException {
		teamRequests.add(new JSONObject().put("team_request_id", String.valueOf(nextId++)).put("team_id", p.optString("team_id"))
				.put("fk_profile_id", p.optString("profile_id")).put("accepted", 0).put("modified", now()));
		return new JSONObject().put("code", 2054);
	}

	/** The admin accepts ("1": the requester joins, code 2051) or declines ("0") a join request. */
	private Object updateTeamRequest(JSONObject p) throws JSONException {
		for (JSONObject request : teamRequests) {
			if (request.optString("team_request_id").equals(p.optString("team_request_id"))) {
				boolean accepted = "1".equals(p.optString("accepted"));
				request.put("accepted", accepted ? 1 : 2).put("modified", now());
				JSONObject team = team(p.optString("event_id"), request.optString("team_id"));
				if (accepted && team != null) {
					team.getJSONArray("members").put(new JSONObject().put("profile_id", request.optString("fk_profile_id")));
					return new JSONObject().put("code", 2051);
				}
			}
		}
		return ok();
	}

	// surveys
	private final Map<String, List<JSONObject>> surveyResponses = new HashMap<>();

	/** Survey responses belong to the profile, or to the device where there is no profile. */
	private List<JSONObject> surveyResponsesOf(JSONObject p) {
		String owner = p.optString("profile_id").isEmpty() ? p.optString("device_key") : p.optString("profile_id");
		return surveyResponses.computeIfAbsent(p.optString("event_id") + "/" + owner, k -> new ArrayList<>());
	}

	private Object postSurvey(JSONObject p) throws JSONException {
		surveyResponsesOf(p).add(new JSONObject().put("survey", p.optString("survey")).put("row", p.optString("row"))
				.put("feature", p.optString("feature")).put("completedOn", p.optString("completedOn"))
				.put("modified", now()).put("details", p.optJSONArray("details")));
		return ok();
	}

	// photo stream, social stream, Twitter
	// Data: event-ID/photos/photos.json ([{photo_id, profile_id, caption, image, likes:[profile ids], modified}]); the image
	// files are data/files/uploads/photostream/IMAGE and .../thumbs/IMAGE, uploaded ones are served by name.

	private List<Object> photosOf(String eventId) {
		return rows("event-" + eventId + "/photos/photos.json");
	}

	/** The event's photos (mine: the caller's) older than "before", newest first, ten a page, with the caller's like. */
	private Object photos(JSONObject p, boolean mine) throws JSONException {
		List<JSONObject> page = new ArrayList<>();
		for (Object row : photosOf(p.optString("event_id"))) {
			JSONObject photo = (JSONObject) row;
			if ((!mine || photo.optString("profile_id").equals(p.optString("profile_id")))
					&& (p.optString("before").startsWith("0000") || photo.optString("modified").compareTo(p.optString("before")) < 0)) {
				page.add(photo);
			}
		}
		page.sort((a, b) -> b.optString("modified").compareTo(a.optString("modified")));
		JSONArray result = new JSONArray();
		for (JSONObject photo : page.subList(0, Math.min(10, page.size()))) {
			JSONArray likes = photo.getJSONArray("likes");
			result.put(new JSONObject().put("photo_id", photo.getString("photo_id")).put("caption", photo.optString("caption"))
					.put("image", photo.getString("image")).put("modified", photo.getString("modified")).put("likes", likes.length())
					.put("is_like", list(likes).contains(p.optString("profile_id")) ? "1" : "0"));
		}
		return ok().put("photos", result);
	}

	private Object addPhoto(JSONObject p) throws JSONException {
		String image = "photo_" + (nextId++) + ".jpg";
		uploads.put(image, Base64.getMimeDecoder().decode(p.optString("photo_image")));
		photosOf(p.optString("event_id")).add(new JSONObject().put("photo_id", String.valueOf(nextId++))
				.put("profile_id", p.optString("profile_id")).put("caption", p.optString("caption")).put("image", image)
				.put("likes", new JSONArray()).put("modified", stamp()));
		return ok();
	}

	private JSONObject photo(JSONObject p) throws Fault, JSONException {
		for (Object row : photosOf(p.optString("event_id"))) {
			if (((JSONObject) row).optString("photo_id").equals(p.optString("photo_id"))) {
				return (JSONObject) row;
			}
		}
		throw new Fault(2061);
	}

	private Object likePhoto(JSONObject p) throws Fault, JSONException {
		JSONArray likes = photo(p).getJSONArray("likes");
		List<Object> profiles = list(likes);
		profiles.remove(p.optString("profile_id"));
		if ("1".equals(p.optString("like"))) {
			profiles.add(p.optString("profile_id"));
		}
		photo(p).put("likes", new JSONArray(profiles));
		return ok();
	}

	/** Only the photo's owner removes it (2062 otherwise). */
	private Object removePhoto(JSONObject p) throws Fault, JSONException {
		JSONObject photo = photo(p);
		if (!photo.optString("profile_id").equals(p.optString("profile_id"))) {
			throw new Fault(2062);
		}
		photosOf(p.optString("event_id")).remove(photo);
		return ok();
	}

	// Social stream: the caller's likes (fav) and reports (rptd) of posts; announcements are the organisers' posts (usr_id 0).

	private final Map<String, JSONObject> feedActions = new HashMap<>();

	private JSONObject feedActionsOf(JSONObject p, Object feedId) {
		return feedActions.computeIfAbsent(p.optString("event_id") + "/" + p.optString("profile_id") + "/" + feedId, k -> new JSONObject());
	}

	/** Type "fav": the posts the caller likes; "anc": the organisers' announcements; else all. */
	private boolean ofType(JSONObject p, JSONObject feed) {
		switch (p.optString("type")) {
			case "fav":
				return feedActionsOf(p, feed.opt("id")).optInt("fav") == 1;
			case "anc":
				return feed.optString("usr_id").equals("0");
			default:
				return true;
		}
	}

	private JSONObject withMyActions(JSONObject p, JSONObject feed) throws JSONException {
		JSONObject mine = feedActionsOf(p, feed.opt("id"));
		return feed.put("fav", mine.optInt("fav")).put("rptd", mine.optInt("rptd"));
	}

	/** a "fav" likes, "rpt" reports post id (flag 1) or takes that back (flag 0). */
	private Object actionFeed(JSONObject p) throws JSONException {
		feedActionsOf(p, p.optInt("id")).put("rpt".equals(p.optString("a")) ? "rptd" : "fav", p.optInt("flag"));
		return ok();
	}

	/** A post's picture; the reply names the file that manageFeed then gets as "media". */
	private Object uploadFeedMedia(JSONObject p) throws JSONException {
		String name = "feed_" + (nextId++) + ".jpg";
		uploads.put(name, Base64.getMimeDecoder().decode(p.optString("img")));
		return ok().put("name", name);
	}

	// Twitter API 1.1 (the Twitter Kit stand-in's base URL is baseUrl() + "twitter/"): tweets of twitter/tweets.json
	// ({id, created_at, full_text, user:{name, screen_name, profile_image_url_https}, entities}) and the ones posted.

	private void twitter(HttpExchange exchange, String api) throws IOException, JSONException {
		List<Object> tweets = rows("twitter/tweets.json");
		Map<String, String> query = query(exchange);
		// A plain user-id header stands in for Twitter's OAuth signature; the searches and
		// timelines below need no authentication at all, though Twitter's API 1.1 requires it for
		// them.
		String user = exchange.getRequestHeaders().getFirst("X-Twitter-User-Id");
		if (api.equals("statuses/update.json") && "POST".equals(exchange.getRequestMethod())) {
			if (user == null) {
				reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":32}]}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = new HashMap<>();
			for (String pair : read(exchange).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			long id = 0;
			for (Object tweet : tweets) {
				id = Math.max(id, ((JSONObject) tweet).getLong("id"));
			}
			// The Z offset comes from the JVM's default time zone, while Twitter always writes
			// created_at in UTC (+0000).
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.US);
			// The text always comes back as full_text, whatever tweet_mode says; Twitter sends
			// text unless tweet_mode=extended. A repeated status is accepted too, where Twitter
			// refuses a duplicate (error 187).
			JSONObject tweet = new JSONObject().put("id", id + 1).put("created_at", format.format(new Date()))
					.put("full_text", form.get("status")).put("entities", new JSONObject())
					.put("user", new JSONObject().put("name", "user " + user).put("screen_name", "user" + user));
			tweets.add(tweet);
			reply(exchange, 200, "application/json", tweet.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!api.equals("search/tweets.json") && !api.equals("statuses/user_timeline.json")) {
			reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34}]}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<String> terms = new ArrayList<>();
		// Terms are split only on " OR ", and each one matches as a single substring, so "a b"
		// needs that exact phrase; Twitter search reads a space as AND.
		for (String term : query.getOrDefault("q", "").split(" OR ")) {
			terms.add(term.trim().toLowerCase());
		}
		JSONArray found = new JSONArray();
		// Every kept tweet is searched; Twitter's standard search reaches back only about seven
		// days.
		List<Object> newestFirst = new ArrayList<>(tweets);
		newestFirst.sort((a, b) -> Long.compare(((JSONObject) b).optLong("id"), ((JSONObject) a).optLong("id")));
		// Count has no upper cap here; Twitter allows at most 100 for a search and 200 for a user
		// timeline.
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 15;
		for (Object row : newestFirst) {
			JSONObject tweet = (JSONObject) row;
			// Only screen_name picks the timeline; Twitter's user_timeline also accepts user_id.
			boolean match = api.equals("statuses/user_timeline.json")
					? tweet.getJSONObject("user").optString("screen_name").equalsIgnoreCase(query.getOrDefault("screen_name", ""))
					: terms.stream().anyMatch(term -> !term.isEmpty() && tweet.optString("full_text").toLowerCase().contains(term));
			long maxId = Long.parseLong(query.getOrDefault("max_id", "0")); // ids start at 1: 0 or less is no limit
			if (match && found.length() < count && (maxId <= 0 || tweet.getLong("id") <= maxId)
					&& tweet.getLong("id") > Long.parseLong(query.getOrDefault("since_id", "0"))) {
				found.put(tweet);
			}
		}
		// The search reply carries no search_metadata, which Twitter's search reply includes.
		Object body = api.equals("search/tweets.json") ? new JSONObject().put("statuses", found) : found;
		reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	// maps, city guide, geofence and beacon messages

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
			for (Object connection : rows("event-" + eventId + "/beacons/connections.json")) { // none where the event has no beacons
				if (((JSONObject) connection).optString("connection_id").equals(p.optString("connection_id"))) {
					messageId = ((JSONObject) connection).optString("message_id");
				}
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
		// Only latitude and longitude are read, so a search by location text, which Yelp Fusion
		// accepts instead, gets this VALIDATION_ERROR here.
		if (query.get("latitude") == null || query.get("longitude") == null) {
			return new JSONObject().put("error", new JSONObject().put("code", "VALIDATION_ERROR")
					.put("description", "Please specify a location or a latitude and longitude"));
		}
		double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
		// Yelp Fusion treats radius as a suggestion only; here it is a hard cut-off, and larger
		// values are cut to 40000.
		double radius = Math.min(40000, query.get("radius") == null ? 40000 : Double.parseDouble(query.get("radius")));
		String term = query.getOrDefault("term", "").toLowerCase();
		// Only an exact alias matches; Yelp Fusion's category filter also takes in the
		// sub-categories of a parent alias.
		List<String> categories = query.get("categories") == null ? null : Arrays.asList(query.get("categories").split(","));
		JSONArray businesses = new JSONArray();
		// No limit, offset or sort_by is applied: every match comes back in file order, where Yelp
		// Fusion returns 20 per page by default.
		for (Object item : rows("yelp/businesses.json")) {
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
