// Stand-in: a replacement for the Dropbox API v2 (it can't be had here), a small HTTP server on
// loopback that does the work of the calls dropbox-core-sdk makes for the app's cloud backup
// (net.ixsaza.pi3.backup.Backup and BackupInfoModel): files/upload (content style, argument in
// the Dropbox-API-Arg header), files/list_folder and files/list_folder/continue (paged with a
// cursor), files/download (content in the body, metadata in the Dropbox-API-Result header) and
// files/delete_v2. Each access token has its own app folder; files are stored, listed, read and
// deleted there, with errors in the API's JSON form (409 route errors, 401 for an unknown
// token). There is no sign-in service: addAccount makes an account and gives its token. Tests
// start it and point the setting "dropboxServerUrl" (default shared preferences) at getUrl();
// the app then sends the SDK's requests for that host here.
package stubs.dropbox;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxServer {
	private static final int DEFAULT_PAGE = 100;

	private static class StoredFile {
		String mPathDisplay;
		String mId;
		String mRev;
		long mModified;
		byte[] mData;
	}

	private static class Account {
		// by lower-case path
		final TreeMap<String, StoredFile> mFiles = new TreeMap<String, StoredFile>();
	}

	private final HttpServer mServer;
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, String[]> mCursors = new HashMap<String, String[]>();	// cursor -> {token, folder, offset, limit}
	private long mRevCounter = 0x100000000L;

	private DropboxServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/2/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handleCall(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public static DropboxServer start() throws IOException {
		return new DropboxServer();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Base URL of the server, for the setting "dropboxServerUrl". */
	public String getUrl() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	/** Makes an account with an empty app folder and returns its access token. */
	public synchronized String addAccount() {
		String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
		mAccounts.put(token, new Account());
		return token;
	}

	/** Names of the files in the account's app folder, in name order. */
	public synchronized List<String> getFileNames(String token) {
		List<String> names = new ArrayList<String>();
		for (StoredFile f : mAccounts.get(token).mFiles.values())
			names.add(name(f.mPathDisplay));
		return names;
	}

	private synchronized void handleCall(HttpExchange exchange) throws IOException, JSONException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
		Account account = token == null ? null : mAccounts.get(token);
		byte[] body = readAll(exchange.getRequestBody());
		if (account == null) {
			sendJson(exchange, 401, new JSONObject().put("error_summary", "invalid_access_token/")
					.put("error", new JSONObject().put(".tag", "invalid_access_token")));
			return;
		}

		String route = exchange.getRequestURI().getPath();
		String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		JSONObject arg = argHeader != null ? new JSONObject(argHeader)
				: (body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject());

		if (route.equals("/2/files/upload")) {
			upload(exchange, account, arg, body);
		} else if (route.equals("/2/files/list_folder")) {
			String folder = lower(arg.optString("path", ""));
			int limit = arg.has("limit") ? arg.getInt("limit") : DEFAULT_PAGE;
			if (!folder.isEmpty() && !hasFolder(account, folder)) {
				routeError(exchange, "path/not_found/", new JSONObject().put(".tag", "path")
						.put("path", new JSONObject().put(".tag", "not_found")));
				return;
			}
			listPage(exchange, account, token, folder, 0, limit);
		} else if (route.equals("/2/files/list_folder/continue")) {
			String[] c = mCursors.remove(arg.optString("cursor"));
			if (c == null || !c[0].equals(token)) {
				routeError(exchange, "reset/", new JSONObject().put(".tag", "reset"));
				return;
			}
			listPage(exchange, account, token, c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]));
		} else if (route.equals("/2/files/download")) {
			StoredFile f = account.mFiles.get(lower(arg.optString("path")));
			if (f == null) {
				routeError(exchange, "path/not_found/", new JSONObject().put(".tag", "path")
						.put("path", new JSONObject().put(".tag", "not_found")));
				return;
			}
			send(exchange, 200, "application/octet-stream", f.mData, metadata(f).toString());
		} else if (route.equals("/2/files/delete_v2")) {
			StoredFile f = account.mFiles.remove(lower(arg.optString("path")));
			if (f == null) {
				routeError(exchange, "path_lookup/not_found/", new JSONObject().put(".tag", "path_lookup")
						.put("path_lookup", new JSONObject().put(".tag", "not_found")));
				return;
			}
			sendJson(exchange, 200, new JSONObject().put("metadata", metadata(f)));
		} else {
			send(exchange, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private void upload(HttpExchange exchange, Account account, JSONObject arg, byte[] data) throws IOException, JSONException {
		String path = arg.optString("path");
		if (!path.startsWith("/") || path.endsWith("/")) {
			routeError(exchange, "path/malformed_path/", conflictOrMalformed("malformed_path"));
			return;
		}
		Object mode = arg.opt("mode");
		String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : (mode == null ? "add" : String.valueOf(mode));
		StoredFile f = account.mFiles.get(lower(path));
		if (f != null && !"overwrite".equals(modeTag)
				&& !("update".equals(modeTag) && f.mRev.equals(((JSONObject) mode).optString("update")))) {
			routeError(exchange, "path/conflict/file/", conflictOrMalformed("conflict"));
			return;
		}
		if (f == null) {
			f = new StoredFile();
			f.mId = "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
			account.mFiles.put(lower(path), f);
		}
		f.mPathDisplay = path;
		f.mRev = Long.toHexString(mRevCounter++);
		f.mModified = System.currentTimeMillis() / 1000 * 1000;
		f.mData = data;
		sendJson(exchange, 200, metadata(f));
	}

	private JSONObject conflictOrMalformed(String reason) throws JSONException {
		JSONObject r = new JSONObject().put(".tag", reason);
		if (reason.equals("conflict"))
			r.put("conflict", new JSONObject().put(".tag", "file"));
		return new JSONObject().put(".tag", "path").put("reason", r).put("upload_session_id", "none");
	}

	private void listPage(HttpExchange exchange, Account account, String token, String folder, int offset, int limit)
			throws IOException, JSONException {
		List<StoredFile> children = new ArrayList<StoredFile>();
		for (Map.Entry<String, StoredFile> e : account.mFiles.entrySet()) {
			if (parent(e.getKey()).equals(folder))
				children.add(e.getValue());
		}
		JSONArray entries = new JSONArray();
		int end = Math.min(children.size(), offset + Math.max(1, limit));
		for (int i = offset; i < end; i++)
			entries.put(metadata(children.get(i)));
		String cursor = "c" + UUID.randomUUID().toString().replace("-", "");
		mCursors.put(cursor, new String[] { token, folder, String.valueOf(end), String.valueOf(limit) });
		sendJson(exchange, 200, new JSONObject().put("entries", entries).put("cursor", cursor)
				.put("has_more", end < children.size()));
	}

	private boolean hasFolder(Account account, String folder) {
		for (String path : account.mFiles.keySet()) {
			if (path.startsWith(folder + "/"))
				return true;
		}
		return false;
	}

	private JSONObject metadata(StoredFile f) throws JSONException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = fmt.format(new Date(f.mModified));
		return new JSONObject()
				.put(".tag", "file")
				.put("name", name(f.mPathDisplay))
				.put("id", f.mId)
				.put("client_modified", date)
				.put("server_modified", date)
				.put("rev", f.mRev)
				.put("size", f.mData.length)
				.put("path_lower", lower(f.mPathDisplay))
				.put("path_display", f.mPathDisplay)
				.put("is_downloadable", true);
	}

	private void routeError(HttpExchange exchange, String summary, JSONObject error) throws IOException, JSONException {
		sendJson(exchange, 409, new JSONObject().put("error_summary", summary).put("error", error));
	}

	private static String lower(String path) {
		return path.toLowerCase(Locale.ROOT);
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String parent(String path) {
		return path.substring(0, path.lastIndexOf('/'));
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data, String apiResult) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (apiResult != null)
			exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) > 0)
			bos.write(buffer, 0, len);
		return bos.toByteArray();
	}
}
