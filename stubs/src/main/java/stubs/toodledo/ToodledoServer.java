// Stand-in: a replacement for Toodledo's API v3 (the service can't be had here), a small HTTP
// server on loopback doing the service's work for the calls the app sends (ToodledoNetUtils,
// ToodledoAuth, ToodledoOAuthActivity): the OAuth 2 sign-in page account/authorize.php (a login
// form whose POST redirects to the registered redirect URI with code and state), account/token.php
// (authorization_code and refresh_token grants, HTTP Basic client credentials, a limit of tokens
// per user and hour answered with "Excessive Tokens"), account/get.php, and folders, contexts,
// tasks and notes: get (after/comp/fields/start/num, a {num,total} summary first), deleted, add,
// edit, delete, at most 50 items a call. Every edit and delete gets a server stamp (UNIX seconds,
// strictly increasing) that feeds the account's lastedit_/lastdelete_ times. Tests start it,
// register the app's client with registerClient, make users with addUser and point the setting
// "toodledoBaseUrl" at getUrl(); call() lets a test use the API the way another client would.
package stubs.toodledo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoServer {
	static final int MAX_ITEMS = 50;
	static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;
	static final String[] TASK_FIELDS = { "folder", "context", "goal", "location", "tag", "startdate", "duedate",
			"duedatemod", "starttime", "duetime", "remind", "repeat", "status", "star", "priority", "length", "timer",
			"added", "note", "parent", "children", "order", "meta", "previous", "attachment", "shared", "addedby",
			"via", "attachments" };

	static class User {
		String mEmail;
		String mPassword;
		String mUserId;
		boolean mPro;
		int mTimezone;
		// "folders", "contexts", "tasks", "notes" -> id -> record
		HashMap<String, LinkedHashMap<String, JSONObject>> mLists = new HashMap<String, LinkedHashMap<String, JSONObject>>();
		// "tasks", "notes" -> deleted id -> stamp
		HashMap<String, LinkedHashMap<String, Long>> mDeleted = new HashMap<String, LinkedHashMap<String, Long>>();
		// "folder", "context", "task", "note" edits, "task", "note" deletes
		HashMap<String, Long> mLastEdit = new HashMap<String, Long>();
		HashMap<String, Long> mLastDelete = new HashMap<String, Long>();
		ArrayList<Long> mTokenTimes = new ArrayList<Long>();

		LinkedHashMap<String, JSONObject> list(String kind) {
			if (!mLists.containsKey(kind))
				mLists.put(kind, new LinkedHashMap<String, JSONObject>());
			return mLists.get(kind);
		}

		LinkedHashMap<String, Long> deleted(String kind) {
			if (!mDeleted.containsKey(kind))
				mDeleted.put(kind, new LinkedHashMap<String, Long>());
			return mDeleted.get(kind);
		}
	}

	static class Token {
		User mUser;
		String mScope;
		long mExpires;

		Token(User user, String scope, long expires) {
			mUser = user;
			mScope = scope;
			mExpires = expires;
		}
	}

	static class Reply {
		int mStatus = 200;
		String mType = "application/json";
		String mBody;
		String mLocation;

		Reply(String body) {
			mBody = body;
		}
	}

	private final HttpServer mServer;
	private final HashMap<String, User> mUsers = new HashMap<String, User>();
	// client id -> { secret, redirect uri }
	private final HashMap<String, String[]> mClients = new HashMap<String, String[]>();
	private final HashMap<String, Token> mCodes = new HashMap<String, Token>();
	private final HashMap<String, Token> mAccessTokens = new HashMap<String, Token>();
	private final HashMap<String, Token> mRefreshTokens = new HashMap<String, Token>();
	private int mTokensPerHour = 10;
	private long mClock;
	private long mNextId = 1000;

	private ToodledoServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/3/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	public static ToodledoServer start() throws IOException {
		ToodledoServer server = new ToodledoServer();
		server.mServer.start();
		return server;
	}

	/** The API's base URL, as the setting takes it. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/3/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Registers an application: its client credentials and the redirect URI of its sign-in. */
	public synchronized void registerClient(String clientId, String secret, String redirectUri) {
		mClients.put(clientId, new String[] { secret, redirectUri });
	}

	public synchronized void addUser(String email, String password, boolean pro) {
		User user = new User();
		user.mEmail = email;
		user.mPassword = password;
		user.mPro = pro;
		user.mUserId = "td" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		mUsers.put(email, user);
	}

	/** How many tokens a user may be given in an hour. */
	public synchronized void setTokensPerHour(int count) {
		mTokensPerHour = count;
	}

	/** Lets every access token run out, as two hours passing would. */
	public synchronized void expireAccessTokens() {
		for (Token token : mAccessTokens.values())
			token.mExpires = 0;
	}

	/** The access and refresh token of another sign-in of the user, e.g. for call(). */
	public synchronized String[] signIn(String email) {
		return issueTokens(mUsers.get(email), "basic tasks notes write");
	}

	/**
	 * Runs one API call as a request with these parameters (name, value, ...) would, and gives the
	 * answer.
	 */
	public synchronized String call(String token, String path, String... params) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("access_token", token);
		for (int i = 0; i + 1 < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		try {
			return api(path, map).mBody;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------

	void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath().substring("/3/".length());
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
			synchronized (this) {
				if (path.equals("account/authorize.php"))
					reply = authorize(exchange.getRequestMethod(), params);
				else if (path.equals("account/token.php"))
					reply = token(exchange.getRequestHeaders().getFirst("Authorization"), params);
				else
					reply = api(path, params);
			}
		} catch (Exception e) {
			reply = error(500, e.toString());
		}
		byte[] body = reply.mBody.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", reply.mType + "; charset=UTF-8");
		if (reply.mLocation != null)
			exchange.getResponseHeaders().set("Location", reply.mLocation);
		exchange.sendResponseHeaders(reply.mStatus, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static Reply error(int code, String desc) {
		try {
			return new Reply(new JSONObject().put("errorCode", code).put("errorDesc", desc).toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	// ---------------------------------------------------------------------------------------------
	// OAuth
	// ---------------------------------------------------------------------------------------------

	/** GET shows the sign-in form; POST with the user's e-mail and password grants a code. */
	Reply authorize(String method, Map<String, String> params) throws IOException {
		String[] client = mClients.get(params.get("client_id"));
		if (client == null || !"code".equals(params.get("response_type"))) {
			Reply reply = new Reply("<html><body>Unknown application</body></html>");
			reply.mType = "text/html";
			reply.mStatus = 400;
			return reply;
		}
		String message = "";
		if ("POST".equals(method)) {
			User user = mUsers.get(params.get("email"));
			if (user != null && user.mPassword.equals(params.get("password"))) {
				String code = UUID.randomUUID().toString().replace("-", "");
				mCodes.put(code, new Token(user, params.get("scope"), System.currentTimeMillis() + 10 * 60 * 1000L));
				Reply reply = new Reply("");
				reply.mType = "text/html";
				reply.mStatus = 302;
				reply.mLocation = client[1] + "?code=" + code + "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
				return reply;
			}
			message = "<p>Wrong e-mail or password</p>";
		}
		StringBuilder form = new StringBuilder("<html><body><form method=\"post\">" + message);
		for (String name : new String[] { "response_type", "client_id", "state", "scope" })
			form.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(params.get(name)) + "\"/>");
		form.append("<input name=\"email\"/><input type=\"password\" name=\"password\"/>"
				+ "<input type=\"submit\" value=\"Authorize\"/></form></body></html>");
		Reply reply = new Reply(form.toString());
		reply.mType = "text/html";
		return reply;
	}

	Reply token(String authorization, Map<String, String> params) throws Exception {
		String[] creds = null;
		if (authorization != null && authorization.startsWith("Basic "))
			creds = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8").split(":", 2);
		if (creds == null || creds.length != 2 || !mClients.containsKey(creds[0]) || !mClients.get(creds[0])[0].equals(creds[1]))
			return error(102, "Invalid client credentials");
		Token grant;
		if ("authorization_code".equals(params.get("grant_type"))) {
			// The code is taken without checking that it was issued to the client named in the
			// credentials. OAuth 2 asks the token endpoint to make that check; here any registered
			// client can redeem any code.
			grant = mCodes.remove(params.get("code"));
			if (grant == null || grant.mExpires < System.currentTimeMillis())
				return error(104, "The authorization code is invalid or was used up");
		} else if ("refresh_token".equals(params.get("grant_type"))) {
			grant = mRefreshTokens.get(params.get("refresh_token"));
			if (grant == null)
				return error(105, "Invalid refresh token");
		} else
			return error(103, "Unsupported grant type");
		long now = System.currentTimeMillis();
		for (Iterator<Long> i = grant.mUser.mTokenTimes.iterator(); i.hasNext();)
			if (i.next() < now - 60 * 60 * 1000L)
				i.remove();
		if (grant.mUser.mTokenTimes.size() >= mTokensPerHour)
			return error(103, "Excessive Tokens");
		if ("refresh_token".equals(params.get("grant_type")))
			mRefreshTokens.remove(params.get("refresh_token"));
		String[] tokens = issueTokens(grant.mUser, grant.mScope);
		return new Reply(new JSONObject().put("access_token", tokens[0]).put("expires_in", TOKEN_LIFETIME / 1000)
				.put("token_type", "Bearer").put("scope", grant.mScope).put("refresh_token", tokens[1]).toString());
	}

	String[] issueTokens(User user, String scope) {
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		user.mTokenTimes.add(System.currentTimeMillis());
		mAccessTokens.put(access, new Token(user, scope, System.currentTimeMillis() + TOKEN_LIFETIME));
		// A refresh token is given no end time here, and the refresh grant in token never checks
		// one, so it stays usable until it is redeemed; Toodledo's refresh tokens run out after 30
		// days.
		mRefreshTokens.put(refresh, new Token(user, scope, Long.MAX_VALUE));
		return new String[] { access, refresh };
	}

	// ---------------------------------------------------------------------------------------------
	// API
	// ---------------------------------------------------------------------------------------------

	/** The next edit stamp: the time in seconds, later than every stamp before. */
	long stamp() {
		mClock = Math.max(System.currentTimeMillis() / 1000, mClock + 1);
		return mClock;
	}

	Reply api(String path, Map<String, String> params) throws JSONException {
		String tokenString = params.get("access_token");
		if (tokenString == null)
			return error(1, "No access token was given");
		Token token = mAccessTokens.get(tokenString);
		if (token == null || token.mExpires < System.currentTimeMillis())
			return error(2, "Unauthorized");
		User user = token.mUser;
		String[] parts = path.split("/");
		if (parts.length != 2)
			return error(404, "Unknown call");
		String kind = parts[0];
		String call = parts[1];
		boolean write = call.equals("add.php") || call.equals("edit.php") || call.equals("delete.php");
		if (write && (token.mScope == null || !token.mScope.contains("write")))
			return error(2, "Unauthorized");
		if (kind.equals("account") && call.equals("get.php"))
			return new Reply(accountInfo(user).toString());
		if (kind.equals("folders") || kind.equals("contexts")) {
			String single = kind.substring(0, kind.length() - 1);
			if (call.equals("get.php"))
				return new Reply(new JSONArray(user.list(kind).values()).toString());
			if (call.equals("add.php") || call.equals("edit.php"))
				return editNamed(user, kind, single, params, call.equals("add.php"));
			if (call.equals("delete.php"))
				return deleteNamed(user, kind, single, params.get("id"));
		}
		if (kind.equals("tasks") || kind.equals("notes")) {
			String single = kind.substring(0, kind.length() - 1);
			if (call.equals("get.php"))
				return getItems(user, kind, params);
			if (call.equals("deleted.php")) {
				long after = parseLong(params.get("after"));
				JSONArray array = new JSONArray();
				for (Map.Entry<String, Long> e : user.deleted(kind).entrySet())
					if (e.getValue() > after)
						array.put(new JSONObject().put("id", e.getKey()).put("stamp", e.getValue()));
				JSONArray out = new JSONArray().put(new JSONObject().put("num", array.length()));
				for (int i = 0; i < array.length(); i++)
					out.put(array.get(i));
				return new Reply(out.toString());
			}
			if (write) {
				JSONArray items;
				try {
					items = new JSONArray(params.get(kind));
				} catch (Exception e) {
					return error(kind.equals("tasks") ? 603 : 703, "Invalid " + kind + " parameter");
				}
				if (items.length() > MAX_ITEMS)
					return error(kind.equals("tasks") ? 604 : 704, "Too many " + kind);
				JSONArray out = new JSONArray();
				for (int i = 0; i < items.length(); i++) {
					if (call.equals("delete.php"))
						out.put(deleteItem(user, kind, single, items.optString(i)));
					else
						out.put(editItem(user, kind, single, items.optJSONObject(i), call.equals("add.php"), params.get("fields")));
				}
				return new Reply(out.toString());
			}
		}
		return error(404, "Unknown call");
	}

	static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	JSONObject accountInfo(User user) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userid", user.mUserId);
		json.put("alias", user.mEmail.split("@")[0]);
		json.put("email", user.mEmail);
		json.put("pro", user.mPro ? 1 : 0);
		// dateformat is fixed at 0, and timezone stays 0 because addUser never sets mTimezone;
		// Toodledo reports the user's own settings. Its account record also has fields left out
		// here, such as lastedit_goal and lastedit_location.
		json.put("dateformat", 0);
		json.put("timezone", user.mTimezone);
		for (String kind : new String[] { "folder", "context", "task", "note" })
			json.put("lastedit_" + kind, user.mLastEdit.containsKey(kind) ? user.mLastEdit.get(kind) : 0);
		for (String kind : new String[] { "task", "note" })
			json.put("lastdelete_" + kind, user.mLastDelete.containsKey(kind) ? user.mLastDelete.get(kind) : 0);
		return json;
	}

	Reply editNamed(User user, String kind, String single, Map<String, String> params, boolean add) throws JSONException {
		// Only name is read from the parameters. Toodledo's folder and context calls also take
		// private, and archived for folders. This stub ignores them, so those fields keep the 0
		// set on add.
		String name = params.get("name");
		if (add || name != null) {
			if (name == null || name.trim().length() == 0)
				return error(kind.equals("folders") ? 202 : 302, "Empty " + single + " name");
			for (JSONObject other : user.list(kind).values())
				if (other.optString("name").equals(name) && !other.optString("id").equals(params.get("id")))
					return error(kind.equals("folders") ? 205 : 305, "A " + single + " with that name already exists");
		}
		JSONObject record;
		if (add) {
			record = new JSONObject();
			record.put("id", Long.toString(mNextId++));
			record.put("private", 0);
			if (kind.equals("folders"))
				record.put("archived", 0).put("ord", user.list(kind).size() + 1);
			user.list(kind).put(record.getString("id"), record);
		} else {
			record = user.list(kind).get(params.get("id"));
			if (record == null)
				return error(kind.equals("folders") ? 204 : 304, "Invalid " + single + " id");
		}
		if (name != null)
			record.put("name", name);
		user.mLastEdit.put(single, stamp());
		return new Reply(new JSONArray().put(record).toString());
	}

	Reply deleteNamed(User user, String kind, String single, String id) throws JSONException {
		if (id == null || user.list(kind).remove(id) == null)
			return error(kind.equals("folders") ? 204 : 304, "Invalid " + single + " id");
		user.mLastEdit.put(single, stamp());
		// its tasks (and, for a folder, notes) move to none
		for (String items : new String[] { "tasks", "notes" }) {
			for (JSONObject item : user.list(items).values()) {
				if (id.equals(item.optString(single))) {
					item.put(single, "0");
					item.put("modified", stamp());
					user.mLastEdit.put(items.substring(0, items.length() - 1), item.getLong("modified"));
				}
			}
		}
		return new Reply(new JSONObject().put("deleted", id).toString());
	}

	Reply getItems(User user, String kind, Map<String, String> params) throws JSONException {
		long after = parseLong(params.get("after"));
		int comp = params.containsKey("comp") ? (int) parseLong(params.get("comp")) : -1;
		int start = (int) parseLong(params.get("start"));
		int num = params.containsKey("num") ? (int) parseLong(params.get("num")) : 1000;
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject item : user.list(kind).values()) {
			if (item.getLong("modified") <= after)
				continue;
			if (kind.equals("tasks")) {
				boolean completed = item.getLong("completed") != 0;
				if ((comp == 0 && completed) || (comp == 1 && !completed))
					continue;
			}
			found.add(item);
		}
		JSONArray out = new JSONArray();
		JSONArray page = new JSONArray();
		for (int i = start; i < found.size() && i < start + Math.min(num, 1000); i++)
			page.put(kind.equals("tasks") ? taskFields(found.get(i), params.get("fields")) : found.get(i));
		out.put(new JSONObject().put("num", page.length()).put("total", found.size()));
		for (int i = 0; i < page.length(); i++)
			out.put(page.get(i));
		return new Reply(out.toString());
	}

	/** A task with its fixed fields and the optional ones asked for. */
	static JSONObject taskFields(JSONObject task, String fields) throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : new String[] { "id", "title", "modified", "completed" })
			out.put(key, task.get(key));
		if (fields != null)
			for (String field : fields.split(","))
				if (task.has(field.trim()))
					out.put(field.trim(), task.get(field.trim()));
		return out;
	}

	JSONObject editItem(User user, String kind, String single, JSONObject input, boolean add, String fields) throws JSONException {
		boolean tasks = kind.equals("tasks");
		int base = tasks ? 600 : 700;
		if (input == null)
			return new JSONObject().put("errorCode", base + 3).put("errorDesc", "Invalid " + single);
		String ref = input.optString("ref", null);
		JSONObject record;
		if (add) {
			if (input.optString("title").trim().length() == 0)
				return itemError(base + 1, "Your " + single + " must have a title.", ref);
			record = new JSONObject();
			record.put("id", Long.toString(mNextId++));
			if (tasks) {
				for (String field : TASK_FIELDS)
					record.put(field, "");
				for (String field : new String[] { "folder", "context", "goal", "location", "parent" })
					record.put(field, "0");
				for (String field : new String[] { "startdate", "duedate", "starttime", "duetime", "remind", "status",
						"star", "priority", "length", "timer", "duedatemod", "children", "order", "previous", "attachment",
						"shared", "addedby", "via" })
					record.put(field, 0);
				record.put("completed", 0);
			} else {
				record.put("folder", "0");
				record.put("private", 0);
				record.put("text", "");
			}
			record.put("added", System.currentTimeMillis() / 1000);
		} else {
			record = user.list(kind).get(input.optString("id"));
			if (record == null)
				return itemError(base + 5, "Invalid " + single + " ID", input.optString("id"));
			if (input.has("title") && input.optString("title").trim().length() == 0)
				return itemError(base + 1, "Your " + single + " must have a title.", input.optString("id"));
		}
		for (Iterator<String> keys = input.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.equals("id") || key.equals("ref") || key.equals("modified"))
				continue;
			if (key.equals("parent")) {
				// subtasks are for Pro accounts, under a task that has no parent itself
				String parent = input.optString("parent", "0");
				JSONObject parentTask = user.list(kind).get(parent);
				if (!user.mPro || parent.equals(record.optString("id")))
					continue;
				if (!parent.equals("0") && (parentTask == null || !parentTask.optString("parent", "0").equals("0")))
					continue;
			}
			if (key.equals("folder") || key.equals("context")) {
				String id = input.optString(key, "0");
				if (!id.equals("0") && !user.list(key + "s").containsKey(id))
					continue;
			}
			record.put(key, input.get(key) == JSONObject.NULL ? "" : input.get(key));
		}
		long stamp = stamp();
		record.put("modified", stamp);
		user.list(kind).put(record.getString("id"), record);
		user.mLastEdit.put(single, stamp);
		JSONObject out = tasks ? taskFields(record, fields) : record;
		if (ref != null)
			out = new JSONObject(out.toString()).put("ref", ref);
		return out;
	}

	static JSONObject itemError(int code, String desc, String ref) throws JSONException {
		JSONObject error = new JSONObject().put("errorCode", code).put("errorDesc", desc);
		if (ref != null)
			error.put("ref", ref);
		return error;
	}

	JSONObject deleteItem(User user, String kind, String single, String id) throws JSONException {
		if (user.list(kind).remove(id) == null)
			return itemError(kind.equals("tasks") ? 605 : 705, "Invalid " + single + " ID", id);
		long stamp = stamp();
		user.deleted(kind).put(id, stamp);
		user.mLastDelete.put(single, stamp);
		// a task's subtasks go with it
		if (kind.equals("tasks")) {
			ArrayList<String> children = new ArrayList<String>();
			for (JSONObject task : user.list(kind).values())
				if (id.equals(task.optString("parent")))
					children.add(task.getString("id"));
			for (String child : children)
				deleteItem(user, kind, single, child);
		}
		return new JSONObject().put("id", id);
	}
}
