// Stand-in: a replacement for the app's own cloud sync server ("PIO"), which is the maker's and
// can't be had. A small HTTP server on loopback that does the server's work for the JSON that
// net.ixsaza.pi3.sync.net.pio.PIONetUtils sends and reads (its file comment lists the calls):
// users with password and subscription end, sessions, every record type with server
// modification times and deletions (tombstones), and attachment blobs. Records are stored,
// listed, changed and deleted per user; nothing is canned. Tests start it, make users with
// addUser and point the setting "pioServerUrl" (default shared preferences) at getUrl(); the
// record methods below let a test change the server's data the way another device would.
package stubs.pio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PIOServer {
	/** The record types the server keeps. */
	public static final Set<String> TYPES = new HashSet<String>(Arrays.asList("calendars", "folders", "contexts", "tags",
			"events", "exceptions", "eventtemplates", "tasks", "tasktemplates", "notes", "voicenotes", "alarms",
			"locations", "attendees", "contacts", "attachments", "smartgroups"));

	static class Record {
		JSONObject mJson;
		long mModified;
	}

	static class User {
		String mUid;
		String mEmail;
		String mPassword;
		long mExpiration;
		String mTaskMail;
		/** The latest modification time of the user's data (0: none yet). */
		long mLastMod;
		/** No modification gets an earlier time: the times up to here were reported already. */
		long mFloor;
		final Map<String, LinkedHashMap<String, Record>> mRecords = new HashMap<String, LinkedHashMap<String, Record>>();
		final Map<String, Map<String, Long>> mDeleted = new HashMap<String, Map<String, Long>>();
		final Map<String, byte[]> mBlobs = new HashMap<String, byte[]>();
	}

	static class Failure extends Exception {
		final int mCode;

		Failure(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	private final HttpServer mServer;
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final Map<String, String> mUploads = new HashMap<String, String>();

	private PIOServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
	}

	public static PIOServer start() throws IOException {
		return new PIOServer();
	}

	/** The base URL for the setting "pioServerUrl". */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	// ---------------------------------------------------------------------------------------------
	// accounts and data, for tests
	// ---------------------------------------------------------------------------------------------

	/** Makes a user; returns its uid. */
	public synchronized String addUser(String email, String password, long expiration) {
		User u = new User();
		u.mUid = "U" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		u.mEmail = email;
		u.mPassword = password;
		u.mExpiration = expiration;
		mUsers.put(email, u);
		return u.mUid;
	}

	public synchronized long getExpiration(String email) {
		return mUsers.get(email).mExpiration;
	}

	/** The user's records of a type, as stored (copies). */
	public synchronized List<JSONObject> getRecords(String email, String type) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		LinkedHashMap<String, Record> records = mUsers.get(email).mRecords.get(type);
		if (records != null) {
			for (Record r : records.values())
				list.add(copy(r.mJson));
		}
		return list;
	}

	/** The user's record of a type whose field has the value; null if none. */
	public synchronized JSONObject findRecord(String email, String type, String field, String value) {
		for (JSONObject o : getRecords(email, type)) {
			if (value.equals(o.optString(field, null)))
				return o;
		}
		return null;
	}

	/** Adds or changes a record as another device would. */
	public synchronized void putRecord(String email, String type, JSONObject record) throws JSONException {
		User u = mUsers.get(email);
		store(u, type, copy(record), stamp(u));
	}

	/** Deletes a record as another device would. */
	public synchronized void deleteRecord(String email, String type, String uid) {
		User u = mUsers.get(email);
		delete(u, type, uid, stamp(u));
	}

	/** The uids the user's type has tombstones for. */
	public synchronized Set<String> getDeletedUids(String email, String type) {
		Map<String, Long> deleted = mUsers.get(email).mDeleted.get(type);
		return deleted == null ? new HashSet<String>() : new HashSet<String>(deleted.keySet());
	}

	/** The sessions started and not ended yet. */
	public synchronized int getSessionCount() {
		return mSessions.size();
	}

	public synchronized int getBlobCount(String email) {
		return mUsers.get(email).mBlobs.size();
	}

	// ---------------------------------------------------------------------------------------------
	// storage
	// ---------------------------------------------------------------------------------------------

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	static String dateToString(long ms) {
		return format().format(new Date(ms));
	}

	static long stringToDate(String s) throws Failure {
		try {
			return format().parse(s).getTime();
		} catch (ParseException e) {
			throw new Failure(400, "bad date " + s);
		}
	}

	/** The time of a new modification: whole seconds, never before the user's floor. */
	long stamp(User u) {
		long now = System.currentTimeMillis() / 1000 * 1000;
		long t = Math.max(now, u.mFloor);
		u.mLastMod = Math.max(u.mLastMod, t);
		return t;
	}

	void store(User u, String type, JSONObject json, long time) throws JSONException {
		String uid = json.getString("uid");
		json.put("lastUpdated", dateToString(time));
		LinkedHashMap<String, Record> records = u.mRecords.get(type);
		if (records == null) {
			records = new LinkedHashMap<String, Record>();
			u.mRecords.put(type, records);
		}
		Record r = records.remove(uid);
		if (r == null)
			r = new Record();
		r.mJson = json;
		r.mModified = time;
		records.put(uid, r);
		Map<String, Long> deleted = u.mDeleted.get(type);
		if (deleted != null)
			deleted.remove(uid);
	}

	void delete(User u, String type, String uid, long time) {
		LinkedHashMap<String, Record> records = u.mRecords.get(type);
		boolean existed = records != null && records.remove(uid) != null;
		Map<String, Long> deleted = u.mDeleted.get(type);
		if (deleted == null) {
			deleted = new HashMap<String, Long>();
			u.mDeleted.put(type, deleted);
		}
		if (existed || !deleted.containsKey(uid))
			deleted.put(uid, time);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------

	static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	void serve(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readBody(exchange.getRequestBody());
			Object result;
			synchronized (this) {
				result = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("X-PIO-Session"), body);
			}
			if (result instanceof byte[])
				reply(exchange, 200, "application/octet-stream", (byte[]) result);
			else
				reply(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Failure f) {
			reply(exchange, f.mCode, "application/json; charset=utf-8", error(f.getMessage()));
		} catch (Exception e) {
			reply(exchange, 400, "application/json; charset=utf-8", error(e.toString()));
		}
	}

	static byte[] error(String message) {
		try {
			return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			return "{}".getBytes(StandardCharsets.UTF_8);
		}
	}

	static JSONObject json(byte[] body) throws JSONException {
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	User signIn(JSONObject request) throws Failure {
		User u = mUsers.get(request.optString("email"));
		if (u == null || !u.mPassword.equals(request.optString("password")))
			throw new Failure(401, "Invalid e-mail or password");
		return u;
	}

	User ofSession(String sessionId) throws Failure {
		String uid = sessionId == null ? null : mSessions.get(sessionId);
		if (uid != null) {
			for (User u : mUsers.values()) {
				if (u.mUid.equals(uid))
					return u;
			}
		}
		throw new Failure(401, "Invalid session");
	}

	User byUid(String uid) throws Failure {
		for (User u : mUsers.values()) {
			if (u.mUid.equals(uid))
				return u;
		}
		throw new Failure(404, "Unknown user");
	}

	static JSONObject user(User u) throws JSONException {
		return new JSONObject().put("uid", u.mUid).put("email", u.mEmail).put("expirationDate", dateToString(u.mExpiration));
	}

	static long since(String query) {
		if (query != null) {
			for (String part : query.split("&")) {
				if (part.startsWith("since="))
					return Long.parseLong(part.substring(6));
			}
		}
		return 0;
	}

	Object dispatch(String method, String path, String query, String sessionId, byte[] body) throws Exception {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String first = p[0];

		if (p.length == 1 && first.equals("auth") && method.equals("POST")) {
			return new JSONObject().put("user", user(signIn(json(body))));
		}
		if (p.length == 1 && first.equals("taskmail") && method.equals("POST")) {
			JSONObject request = json(body);
			User u = signIn(request);
			if (u.mTaskMail == null || request.optInt("renew") == 1)
				u.mTaskMail = "tasks-" + UUID.randomUUID().toString().substring(0, 8) + "@" + u.mUid.toLowerCase(Locale.US) + ".pio.invalid";
			return new JSONObject().put("taskMail", u.mTaskMail);
		}
		if (p.length == 1 && first.equals("prolong") && method.equals("POST")) {
			JSONObject request = json(body);
			User u = signIn(request);
			u.mExpiration = stringToDate(request.getString("expirationDate"));
			return new JSONObject().put("user", user(u));
		}
		if (first.equals("sessions")) {
			if (p.length == 1 && method.equals("POST")) {
				User u = byUid(json(body).optString("userId"));
				String id = UUID.randomUUID().toString();
				mSessions.put(id, u.mUid);
				return new JSONObject().put("session", new JSONObject().put("sessionId", id)
						.put("lastModDate", dateToString(u.mLastMod)));
			}
			if (p.length == 2 && method.equals("DELETE")) {
				User u = ofSession(p[1]);
				mSessions.remove(p[1]);
				long last = u.mLastMod != 0 ? u.mLastMod : System.currentTimeMillis() / 1000 * 1000;
				// later changes get later seconds than the one reported here
				u.mFloor = Math.max(u.mFloor, last + 1000);
				return new JSONObject().put("session", new JSONObject().put("sessionId", p[1])
						.put("lastModDate", dateToString(last)));
			}
		}
		if (p.length == 1 && first.equals("reset") && method.equals("POST")) {
			User u = ofSession(sessionId);
			if (!u.mUid.equals(json(body).optString("userId")))
				throw new Failure(403, "Not this user's session");
			u.mRecords.clear();
			u.mDeleted.clear();
			u.mBlobs.clear();
			stamp(u);
			return new JSONObject();
		}
		if (first.equals("blobs")) {
			if (p.length == 2 && p[1].equals("uploadurls") && method.equals("POST")) {
				User u = ofSession(sessionId);
				int count = json(body).getInt("count");
				JSONArray urls = new JSONArray();
				for (int i = 0; i < count; i++) {
					String token = UUID.randomUUID().toString();
					mUploads.put(token, u.mUid);
					urls.put(getUrl() + "blobs/upload/" + token);
				}
				return new JSONObject().put("urls", urls);
			}
			if (p.length == 3 && p[1].equals("upload") && method.equals("POST")) {
				String uid = mUploads.remove(p[2]);
				if (uid == null)
					throw new Failure(404, "Unknown upload address");
				User u = byUid(uid);
				String key = UUID.randomUUID().toString();
				u.mBlobs.put(key, body);
				return new JSONObject().put("blobInfo", new JSONObject().put("key", key).put("size", body.length));
			}
			if (p.length == 2 && p[1].equals("download") && method.equals("POST")) {
				User u = ofSession(sessionId);
				byte[] data = u.mBlobs.get(json(body).getJSONObject("blobInfo").optString("key"));
				if (data == null)
					throw new Failure(404, "Unknown blob");
				return data;
			}
		}
		if (TYPES.contains(first)) {
			User u = ofSession(sessionId);
			if (p.length == 1 && method.equals("GET")) {
				long since = since(query);
				JSONArray items = new JSONArray();
				LinkedHashMap<String, Record> records = u.mRecords.get(first);
				if (records != null) {
					for (Record r : records.values()) {
						if (r.mModified >= since)
							items.put(r.mJson);
					}
				}
				return new JSONObject().put("items", items);
			}
			if (p.length == 2 && p[1].equals("deleted") && method.equals("GET")) {
				long since = since(query);
				JSONArray uids = new JSONArray();
				Map<String, Long> deleted = u.mDeleted.get(first);
				if (deleted != null) {
					for (Map.Entry<String, Long> e : deleted.entrySet()) {
						if (e.getValue() >= since)
							uids.put(e.getKey());
					}
				}
				return new JSONObject().put("uids", uids);
			}
			if (p.length == 1 && (method.equals("POST") || method.equals("PUT"))) {
				JSONArray items = json(body).getJSONArray("items");
				JSONArray accepted = new JSONArray();
				long time = stamp(u);
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if (item.optString("uid", "").length() == 0)
						continue;
					store(u, first, item, time);
					accepted.put(item.getString("uid"));
				}
				return new JSONObject().put("accepted", accepted);
			}
			if (p.length == 2 && p[1].equals("delete") && method.equals("POST")) {
				JSONArray uids = json(body).getJSONArray("uids");
				JSONArray accepted = new JSONArray();
				long time = stamp(u);
				for (int i = 0; i < uids.length(); i++) {
					delete(u, first, uids.getString(i), time);
					accepted.put(uids.getString(i));
				}
				return new JSONObject().put("accepted", accepted);
			}
		}
		throw new Failure(404, "Not found: " + method + " " + path);
	}
}
