/*
 * HTTP client for the PIO server. Per-type public methods funnel into getItems, getDeleted, push
 * and pushDeletes; these go through call, which adds the base URL and encodes JSON as UTF-8, and
 * then send, which opens one HttpURLConnection per request. Every failure goes through fail, which
 * fills and marks the caller's ErrorContext or only logs when there is none: a non-2xx status, an
 * exception, a missing setting or a missing session. Most entry points store their Context in the
 * static msCtx, which getContext falls back on when getBaseUrl reads the server URL. Data calls
 * need a session from startSession. push and pushDeletes change the device only for the uids the
 * server lists as accepted, through the given creator's operations.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.model.BasePIOModel;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAlarm;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttachment;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttendee;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContact;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContext;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEvent;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEventTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOFolder;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOLocation;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIONote;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOSmartGroup;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTag;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTask;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTaskTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOVoiceNote;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Every HTTP call to the PIO server. Requests and replies are JSON; data calls carry the session
 * id in the header X-PIO-Session. The server's base URL is the default shared preference
 * "pioServerUrl"; without it no call is made and each one reports an error.
 *
 * <pre>
 * POST   auth               {email, password}                  -> {user}
 * POST   taskmail           {email, password, renew}           -> {taskMail}
 * POST   prolong            {email, password, yearly, expirationDate} -> {user}
 * POST   sessions           {userId}                           -> {session}
 * DELETE sessions/&lt;id&gt;                                           -> {session}
 * POST   reset              {userId}                           -> {}
 * GET    &lt;type&gt;?since=ms                                        -> {items}
 * GET    &lt;type&gt;/deleted?since=ms                                -> {uids}
 * POST   &lt;type&gt;  (add)      {items}                            -> {accepted}
 * PUT    &lt;type&gt;  (update)   {items}                            -> {accepted}
 * POST   &lt;type&gt;/delete      {uids}                             -> {accepted}
 * POST   blobs/uploadurls   {userId, count}                    -> {urls}
 * POST   &lt;upload url&gt;       the file's bytes                   -> {blobInfo}
 * POST   blobs/download     {blobInfo}                         -> the file's bytes
 * </pre>
 */
public class PIONetUtils
{
	/**
	 * getBaseUrl adds a trailing slash to this setting if it lacks one, so relative paths can be
	 * appended directly.
	 */
	public static final String PREF_SERVER_URL = "pioServerUrl";

	/**
	 * Only data and blob calls send this header; account calls and endSession pass no session id.
	 */
	static final String HEADER_SESSION = "X-PIO-Session";

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	static final int TIMEOUT = 30000;

	/**
	 * Collects the failure of a call. reportError marks it fatal; the engine then keeps its sync
	 * times.
	 */
	public static class ErrorContext
	{
		/**
		 * Set only by reportError and never cleared, so an ErrorContext shared by several calls
		 * stays fatal after the first failure.
		 */
		boolean mFatal;
		/**
		 * The HTTP status of the failed call, or -1 for failures raised on the device (no setting,
		 * no session, exceptions, bad JSON).
		 */
		int mCode;
		/**
		 * The server's "error" field, the raw error body, or the exception text.
		 */
		String mError;

		public ErrorContext()
		{
		}

		public void reportError()
		{
			// Marking fatal and logging happen together, so every failure recorded through fail is
			// also logged.
			mFatal = true;
			Log.e("PIA3", "PIO error " + mCode + ": " + mError);
		}

		public boolean isFatal()
		{
			return mFatal;
		}
	}

	/**
	 * Builds the provider operations that record on the device what the server accepted.
	 */
	public interface ContentProviderOperationCreator
	{
		/**
		 * Called by push for each accepted item when adding.
		 */
		ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model);

		/**
		 * Called by push for each accepted item when updating.
		 */
		ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model);

		/**
		 * Called by pushDeletes with each accepted uid.
		 */
		ContentProviderOperation getDeletedOperation(long accountId, String uid);

		/**
		 * The provider authority that apply uses for the batch of the operations above.
		 */
		String getAuthority();
	}

	/**
	 * Builds one model from one element of the reply's "items" array for getItems.
	 */
	interface Factory<T>
	{
		T create(PIJSONObject json);
	}

	// ---------------------------------------------------------------------------------------------
	// transport
	// ---------------------------------------------------------------------------------------------

	static Context msCtx;

	/**
	 * The application; the context last handed to a call if it cannot be had otherwise. The calls
	 * without a Context (authenticate first of all) read the setting through it.
	 */
	static Context getContext()
	{
		try
		{
			// The running application is looked up through ActivityThread.currentApplication by
			// reflection. If the lookup throws or returns null, the context saved by setContext is
			// used, and that may be null before any call has saved one.
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if (app != null)
				return app;
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		return msCtx;
	}

	static void setContext(Context ctx)
	{
		if (ctx != null)
			msCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	static String getBaseUrl()
	{
		Context ctx = getContext();
		if (ctx == null)
			return null;
		String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_SERVER_URL, null);
		if (TextUtils.isEmpty(url))
			return null;
		return url.endsWith("/") ? url : url + "/";
	}

	static void fail(ErrorContext err, int code, String message)
	{
		// Without an ErrorContext, the failure is only logged and cannot mark a sync as failed.
		if (err == null)
		{
			Log.e("PIA3", "PIO error " + code + ": " + message);
			return;
		}
		err.mCode = code;
		err.mError = message;
		err.reportError();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads until end of stream and closes the stream; the whole reply is held in memory.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Sends body to url; returns the reply's bytes, or null after reporting a failed call.
	 */
	static byte[] send(String method, String url, String sessionId, byte[] body, String contentType, ErrorContext err)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// The session header is set only when a session id is given.
			if (sessionId != null)
				conn.setRequestProperty(HEADER_SESSION, sessionId);
			// A body switches the connection to output and sets its content type; GET and DELETE
			// pass none.
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status outside 200 to 299 is a failure: 404 gives 4 and fails, 204 gives 2 and
			// passes.
			if (code / 100 != 2)
			{
				String message = "";
				// The error message is taken from a JSON body's "error" field when present,
				// otherwise from the raw text. For example, {"error":"bad"} gives "bad", and a
				// body with no error stream gives "".
				InputStream es = conn.getErrorStream();
				if (es != null)
				{
					String text = new String(readAll(es), "UTF-8");
					try
					{
						message = new PIJSONObject(text).getString("error");
					}
					catch (Exception e)
					{
						message = text;
					}
				}
				fail(err, code, message);
				return null;
			}
			// On success the whole reply body is returned; its parsing is left to the caller.
			return readAll(conn.getInputStream());
		}
		catch (Exception e)
		{
			Log.e("PIA3", "PIO " + method + " " + url, e);
			// Timeouts, connection and I/O exceptions are all reported with code -1.
			fail(err, -1, e.toString());
			return null;
		}
		finally
		{
			// The connection is closed on every path, including after failures.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * A JSON call relative to the base URL; null after reporting a failure.
	 */
	static PIJSONObject call(String method, String path, String sessionId, PIJSONObject body, ErrorContext err)
	{
		String base = getBaseUrl();
		if (base == null)
		{
			// Without a server setting, no request is made and the failure is reported as -1.
			fail(err, -1, "no PIO server set (" + PREF_SERVER_URL + ")");
			return null;
		}
		try
		{
			// A null body sends no request body at all.
			byte[] reply = send(method, base + path, sessionId, body == null ? null : body.toString().getBytes("UTF-8"),
							"application/json; charset=utf-8", err);
			if (reply == null)
				return null;
			// The reply must be a JSON object; anything else, including an empty reply, is caught
			// below and reported as -1.
			return new PIJSONObject(new String(reply, "UTF-8"));
		}
		catch (Exception e)
		{
			Log.e("PIA3", "PIO " + path, e);
			fail(err, -1, e.toString());
			return null;
		}
	}

	static PIJSONObject credentials(String email, String password)
	{
		PIJSONObject body = new PIJSONObject();
		// A failed put is only logged and the body is returned as far as it got.
		try
		{
			body.put("email", email);
			body.put("password", password);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		return body;
	}

	static String sessionOf(ModelSession session, ErrorContext err)
	{
		// Data calls made without a usable session fail here before any request.
		if (session == null || session.getSessionId() == null)
		{
			fail(err, -1, "no session");
			return null;
		}
		return session.getSessionId();
	}

	static ArrayList<String> strings(PIJSONObject reply, String name)
	{
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			// A null reply or a missing field gives an empty list. If parsing stops midway, the
			// strings read so far are kept.
			if (reply != null && reply.has(name))
			{
				PIJSONArray array = reply.getJSONArray(name);
				for (int i = 0; i < array.length(); i++)
					list.add(array.getString(i));
			}
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		return list;
	}

	// ---------------------------------------------------------------------------------------------
	// account and session
	// ---------------------------------------------------------------------------------------------

	/**
	 * The user of these credentials, or null when the server refuses them or cannot be reached.
	 */
	public static ModelUser authenticate(String email, String password, ErrorContext err)
	{
		// The login needs no session; the user comes from the reply's "user" object, and a reply
		// without it is reported as -1.
		PIJSONObject reply = call("POST", "auth", null, credentials(email, password), err);
		try
		{
			if (reply != null)
				return new ModelUser(reply.getJSONObject("user"));
		}
		catch (Exception e)
		{
			fail(err, -1, e.toString());
		}
		return null;
	}

	/**
	 * The address that mails tasks into the account; renew asks for a new one.
	 */
	public static String getTaskMail(String email, String password, ErrorContext err, boolean renew)
	{
		PIJSONObject body = credentials(email, password);
		try
		{
			// The flag is sent as 1 or 0; renew true requests a new address.
			body.put("renew", renew ? 1 : 0);
			PIJSONObject reply = call("POST", "taskmail", null, body, err);
			if (reply != null && reply.has("taskMail"))
				return reply.getString("taskMail");
		}
		catch (Exception e)
		{
			fail(err, -1, e.toString());
		}
		return null;
	}

	/**
	 * Sets the end of the subscription after a purchase; true when the server took it.
	 */
	public static boolean prolongAccount(String email, String password, ErrorContext err, boolean isYear, long newExpiration)
	{
		PIJSONObject body = credentials(email, password);
		try
		{
			body.put("yearly", isYear ? 1 : 0);
			// The new expiration is sent as text formatted by PIOUtils.dateToString.
			body.put("expirationDate", PIOUtils.dateToString(newExpiration));
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		// Any reply that parses counts as success; its content is not read.
		return call("POST", "prolong", null, body, err) != null;
	}

	/**
	 * Wipes the user's data on the server.
	 */
	public static void resetServer(String userId, String sessionId)
	{
		PIJSONObject body = new PIJSONObject();
		try
		{
			body.put("userId", userId);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		// No ErrorContext is passed, so a failed reset is only logged and the caller cannot tell.
		call("POST", "reset", sessionId, body, null);
	}

	public static ModelSession startSession(Context ctx, String userId, ErrorContext err)
	{
		// Starting a session records the context, so the calls that follow can find the server
		// setting.
		setContext(ctx);
		PIJSONObject body = new PIJSONObject();
		try
		{
			body.put("userId", userId);
			PIJSONObject reply = call("POST", "sessions", null, body, err);
			if (reply != null)
				return new ModelSession(reply.getJSONObject("session"));
		}
		catch (Exception e)
		{
			fail(err, -1, e.toString());
		}
		return null;
	}

	/**
	 * Closes the session; the reply holds the server's last modification time of the user's data.
	 */
	public static ModelSession endSession(String sessionId, ErrorContext err)
	{
		try
		{
			// The session id is encoded into the path and no session header is sent.
			PIJSONObject reply = call("DELETE", "sessions/" + Uri.encode(sessionId), null, null, err);
			if (reply != null)
				return new ModelSession(reply.getJSONObject("session"));
		}
		catch (Exception e)
		{
			fail(err, -1, e.toString());
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// records
	// ---------------------------------------------------------------------------------------------

	/**
	 * The records of a type changed on the server since lastServerChange (all for 0).
	 */
	static <T> ArrayList<T> getItems(Context ctx, ModelSession session, String type, long since, ErrorContext err, Factory<T> factory)
	{
		setContext(ctx);
		ArrayList<T> list = new ArrayList<T>();
		// With no session, an empty list is returned after reporting the failure, so callers see
		// the same type whether or not the call ran.
		String sid = sessionOf(session, err);
		if (sid == null)
			return list;
		// since is passed as a query parameter; 0 asks for every record of the type.
		PIJSONObject reply = call("GET", type + "?since=" + since, sid, null, err);
		try
		{
			if (reply != null && reply.has("items"))
			{
				PIJSONArray items = reply.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
					list.add(factory.create(items.getJSONObject(i)));
			}
		}
		catch (Exception e)
		{
			fail(err, -1, e.toString());
		}
		return list;
	}

	/**
	 * The uids of the records of a type deleted on the server since lastServerChange.
	 */
	static ArrayList<String> getDeleted(Context ctx, ModelSession session, String type, long since, ErrorContext err)
	{
		setContext(ctx);
		String sid = sessionOf(session, err);
		if (sid == null)
			return new ArrayList<String>();
		// The deleted uids are read from the reply's "uids" array; a failed call gives an empty
		// list.
		return strings(call("GET", type + "/deleted?since=" + since, sid, null, err), "uids");
	}

	/**
	 * Adds (POST) or updates (PUT) records; for those the server accepted, applies the created or
	 * updated operations of creator.
	 */
	static void push(Context ctx, ModelSession session, String type, boolean add, ArrayList<? extends BasePIOModel> items,
					ErrorContext err, long accountId, ContentProviderOperationCreator creator)
	{
		setContext(ctx);
		// An empty or null list makes no request and reports nothing.
		if (items == null || items.size() == 0)
			return;
		String sid = sessionOf(session, err);
		if (sid == null)
			return;
		PIJSONArray array = new PIJSONArray();
		for (BasePIOModel item : items)
			array.put(item.toJson());
		PIJSONObject body = new PIJSONObject();
		try
		{
			body.put("items", array);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		// POST adds and PUT updates. A failed call gives an empty accepted set, so no device
		// operation is applied for any item. For example, if A, B and C are sent and the reply
		// accepts A and C, only A and C get operations.
		HashSet<String> accepted = new HashSet<String>(strings(call(add ? "POST" : "PUT", type, sid, body, err), "accepted"));
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (BasePIOModel item : items)
		{
			if (!accepted.contains(item.getUid()))
				continue;
			try
			{
				// An operation the creator cannot build is logged and skipped; the other accepted
				// items still get theirs.
				ops.add(add ? creator.getCreatedOperation(accountId, item) : creator.getUpdatedOperation(accountId, item));
			}
			catch (Exception e)
			{
				Log.e("PIA3", "PIO " + type + " " + item.getUid(), e);
			}
		}
		apply(ctx, creator, ops);
	}

	/**
	 * Deletes records by uid; for those the server accepted, applies the deleted operations.
	 */
	static void pushDeletes(Context ctx, ModelSession session, String type, ArrayList<String> uids, ErrorContext err,
					long accountId, ContentProviderOperationCreator creator)
	{
		setContext(ctx);
		if (uids == null || uids.size() == 0)
			return;
		String sid = sessionOf(session, err);
		if (sid == null)
			return;
		PIJSONArray array = new PIJSONArray();
		for (String uid : uids)
			array.put(uid);
		PIJSONObject body = new PIJSONObject();
		try
		{
			body.put("uids", array);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		// Deletes are posted to the type's /delete path, and only uids found in "accepted" get a
		// device operation.
		HashSet<String> accepted = new HashSet<String>(strings(call("POST", type + "/delete", sid, body, err), "accepted"));
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (String uid : uids)
		{
			if (!accepted.contains(uid))
				continue;
			try
			{
				ops.add(creator.getDeletedOperation(accountId, uid));
			}
			catch (Exception e)
			{
				Log.e("PIA3", "PIO " + type + " " + uid, e);
			}
		}
		apply(ctx, creator, ops);
	}

	static void apply(Context ctx, ContentProviderOperationCreator creator, ArrayList<ContentProviderOperation> ops)
	{
		// Nothing is applied when there are no operations.
		if (ops.size() == 0)
			return;
		try
		{
			// All operations run in one batch under the creator's authority. A failure is only
			// logged and not reported to the ErrorContext, so the server may have accepted changes
			// the device did not record.
			ctx.getContentResolver().applyBatch(creator.getAuthority(), ops);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
	}

	// calendars

	public static ArrayList<ModelPIOCalendar> getCalendars(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Each element of "items" becomes a calendar model through this factory.
		return getItems(ctx, s, "calendars", since, err, new Factory<ModelPIOCalendar>() {
			public ModelPIOCalendar create(PIJSONObject json) { return new ModelPIOCalendar(json); }
		});
	}

	public static ArrayList<String> getDeletedCalendars(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "calendars", since, err);
	}

	public static void addCalendars(Context ctx, ModelSession s, ArrayList<ModelPIOCalendar> items, ErrorContext err, long accountId)
	{
		// Event calendars and their deletes use the event updater, while addPICalendars and
		// updatePICalendars below post to the same path with getUpdater.
		push(ctx, s, "calendars", true, items, err, accountId, ModelPIOCalendar.getEventUpdater());
	}

	public static void updateCalendars(Context ctx, ModelSession s, ArrayList<ModelPIOCalendar> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "calendars", false, items, err, accountId, ModelPIOCalendar.getEventUpdater());
	}

	/**
	 * The task and note calendars, which the server keeps with the event calendars.
	 */
	public static void addPICalendars(Context ctx, ModelSession s, ArrayList<ModelPIOCalendar> items, ErrorContext err, long accountId)
	{
		// The same "calendars" path as event calendars, but with the device operations of
		// ModelPIOCalendar.getUpdater.
		push(ctx, s, "calendars", true, items, err, accountId, ModelPIOCalendar.getUpdater());
	}

	public static void updatePICalendars(Context ctx, ModelSession s, ArrayList<ModelPIOCalendar> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "calendars", false, items, err, accountId, ModelPIOCalendar.getUpdater());
	}

	public static void deleteCalendars(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "calendars", uids, err, accountId, ModelPIOCalendar.getEventUpdater());
	}

	// folders

	public static ArrayList<ModelPIOFolder> getFolders(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Folders, contexts and tags follow the same pattern: each type's path with the device
		// operations of its model's getUpdater.
		return getItems(ctx, s, "folders", since, err, new Factory<ModelPIOFolder>() {
			public ModelPIOFolder create(PIJSONObject json) { return new ModelPIOFolder(json); }
		});
	}

	public static ArrayList<String> getDeletedFolders(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "folders", since, err);
	}

	public static void addFolders(Context ctx, ModelSession s, ArrayList<ModelPIOFolder> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "folders", true, items, err, accountId, ModelPIOFolder.getUpdater());
	}

	public static void updateFolders(Context ctx, ModelSession s, ArrayList<ModelPIOFolder> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "folders", false, items, err, accountId, ModelPIOFolder.getUpdater());
	}

	public static void deleteFolders(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "folders", uids, err, accountId, ModelPIOFolder.getUpdater());
	}

	// contexts

	public static ArrayList<ModelPIOContext> getContexts(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getItems(ctx, s, "contexts", since, err, new Factory<ModelPIOContext>() {
			public ModelPIOContext create(PIJSONObject json) { return new ModelPIOContext(json); }
		});
	}

	public static ArrayList<String> getDeletedContexts(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "contexts", since, err);
	}

	public static void addContexts(Context ctx, ModelSession s, ArrayList<ModelPIOContext> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "contexts", true, items, err, accountId, ModelPIOContext.getUpdater());
	}

	public static void updateContexts(Context ctx, ModelSession s, ArrayList<ModelPIOContext> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "contexts", false, items, err, accountId, ModelPIOContext.getUpdater());
	}

	public static void deleteContexts(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "contexts", uids, err, accountId, ModelPIOContext.getUpdater());
	}

	// tags

	public static ArrayList<ModelPIOTag> getTags(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getItems(ctx, s, "tags", since, err, new Factory<ModelPIOTag>() {
			public ModelPIOTag create(PIJSONObject json) { return new ModelPIOTag(json); }
		});
	}

	public static ArrayList<String> getDeletedTags(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "tags", since, err);
	}

	public static void addTags(Context ctx, ModelSession s, ArrayList<ModelPIOTag> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tags", true, items, err, accountId, ModelPIOTag.getUpdater());
	}

	public static void updateTags(Context ctx, ModelSession s, ArrayList<ModelPIOTag> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tags", false, items, err, accountId, ModelPIOTag.getUpdater());
	}

	public static void deleteTags(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "tags", uids, err, accountId, ModelPIOTag.getUpdater());
	}

	// events and their exceptions

	public static ArrayList<ModelPIOEvent> getEvents(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Events and their exceptions both use ModelPIOEvent and ModelPIOEvent.getUpdater; only
		// the server path differs.
		return getItems(ctx, s, "events", since, err, new Factory<ModelPIOEvent>() {
			public ModelPIOEvent create(PIJSONObject json) { return new ModelPIOEvent(json); }
		});
	}

	public static ArrayList<String> getDeletedEvents(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "events", since, err);
	}

	public static void addEvents(Context ctx, ModelSession s, ArrayList<ModelPIOEvent> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "events", true, items, err, accountId, ModelPIOEvent.getUpdater());
	}

	public static void updateEvents(Context ctx, ModelSession s, ArrayList<ModelPIOEvent> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "events", false, items, err, accountId, ModelPIOEvent.getUpdater());
	}

	public static void deleteEvents(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "events", uids, err, accountId, ModelPIOEvent.getUpdater());
	}

	public static ArrayList<ModelPIOEvent> getExceptions(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Exceptions are read from the "exceptions" path into event models.
		return getItems(ctx, s, "exceptions", since, err, new Factory<ModelPIOEvent>() {
			public ModelPIOEvent create(PIJSONObject json) { return new ModelPIOEvent(json); }
		});
	}

	public static ArrayList<String> getDeletedExceptions(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "exceptions", since, err);
	}

	public static void addExceptions(Context ctx, ModelSession s, ArrayList<ModelPIOEvent> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "exceptions", true, items, err, accountId, ModelPIOEvent.getUpdater());
	}

	public static void updateExceptions(Context ctx, ModelSession s, ArrayList<ModelPIOEvent> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "exceptions", false, items, err, accountId, ModelPIOEvent.getUpdater());
	}

	public static void deleteExceptions(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "exceptions", uids, err, accountId, ModelPIOEvent.getUpdater());
	}

	// event templates

	public static ArrayList<ModelPIOEventTemplate> getEventTemplates(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Event templates use their own path, model and getUpdater.
		return getItems(ctx, s, "eventtemplates", since, err, new Factory<ModelPIOEventTemplate>() {
			public ModelPIOEventTemplate create(PIJSONObject json) { return new ModelPIOEventTemplate(json); }
		});
	}

	public static ArrayList<String> getDeletedEventTemplates(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "eventtemplates", since, err);
	}

	public static void addEventTemplates(Context ctx, ModelSession s, ArrayList<ModelPIOEventTemplate> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "eventtemplates", true, items, err, accountId, ModelPIOEventTemplate.getUpdater());
	}

	public static void updateEventTemplates(Context ctx, ModelSession s, ArrayList<ModelPIOEventTemplate> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "eventtemplates", false, items, err, accountId, ModelPIOEventTemplate.getUpdater());
	}

	public static void deleteEventTemplates(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "eventtemplates", uids, err, accountId, ModelPIOEventTemplate.getUpdater());
	}

	// tasks

	public static ArrayList<ModelPIOTask> getTasks(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// The task, task template, note and voice note push methods take any BasePIOModel list;
		// the path and the creator alone decide what the server and device do with it.
		return getItems(ctx, s, "tasks", since, err, new Factory<ModelPIOTask>() {
			public ModelPIOTask create(PIJSONObject json) { return new ModelPIOTask(json); }
		});
	}

	public static ArrayList<String> getDeletedTasks(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "tasks", since, err);
	}

	public static void addTasks(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tasks", true, items, err, accountId, ModelPIOTask.getUpdater());
	}

	public static void updateTasks(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tasks", false, items, err, accountId, ModelPIOTask.getUpdater());
	}

	public static void deleteTasks(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "tasks", uids, err, accountId, ModelPIOTask.getUpdater());
	}

	// task templates

	public static ArrayList<ModelPIOTaskTemplate> getTaskTemplates(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Task templates use the "tasktemplates" path with ModelPIOTaskTemplate.getUpdater.
		return getItems(ctx, s, "tasktemplates", since, err, new Factory<ModelPIOTaskTemplate>() {
			public ModelPIOTaskTemplate create(PIJSONObject json) { return new ModelPIOTaskTemplate(json); }
		});
	}

	public static ArrayList<String> getDeletedTaskTemplates(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "tasktemplates", since, err);
	}

	public static void addTaskTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tasktemplates", true, items, err, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	public static void updateTaskTemplates(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "tasktemplates", false, items, err, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	public static void deleteTaskTemplates(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "tasktemplates", uids, err, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	// notes

	public static ArrayList<ModelPIONote> getNotes(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Notes use the "notes" path with ModelPIONote.getUpdater.
		return getItems(ctx, s, "notes", since, err, new Factory<ModelPIONote>() {
			public ModelPIONote create(PIJSONObject json) { return new ModelPIONote(json); }
		});
	}

	public static ArrayList<String> getDeletedNotes(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "notes", since, err);
	}

	public static void addNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "notes", true, items, err, accountId, ModelPIONote.getUpdater());
	}

	public static void updateNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "notes", false, items, err, accountId, ModelPIONote.getUpdater());
	}

	public static void deleteNotes(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "notes", uids, err, accountId, ModelPIONote.getUpdater());
	}

	// voice notes

	public static ArrayList<ModelPIOVoiceNote> getVoiceNotes(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Voice notes are read as ModelPIOVoiceNote, while their pushes and deletes use
		// ModelPIONote.getUpdater for the device operations.
		return getItems(ctx, s, "voicenotes", since, err, new Factory<ModelPIOVoiceNote>() {
			public ModelPIOVoiceNote create(PIJSONObject json) { return new ModelPIOVoiceNote(json); }
		});
	}

	public static ArrayList<String> getDeletedVoiceNotes(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "voicenotes", since, err);
	}

	public static void addVoiceNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "voicenotes", true, items, err, accountId, ModelPIONote.getUpdater());
	}

	public static void updateVoiceNotes(Context ctx, ModelSession s, ArrayList<? extends BasePIOModel> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "voicenotes", false, items, err, accountId, ModelPIONote.getUpdater());
	}

	public static void deleteVoiceNotes(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "voicenotes", uids, err, accountId, ModelPIONote.getUpdater());
	}

	// alarms

	public static ArrayList<ModelPIOAlarm> getAlarms(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Alarms, locations, attendees, contacts, attachments and smart groups each pair their
		// path with their own model and its getUpdater.
		return getItems(ctx, s, "alarms", since, err, new Factory<ModelPIOAlarm>() {
			public ModelPIOAlarm create(PIJSONObject json) { return new ModelPIOAlarm(json); }
		});
	}

	public static ArrayList<String> getDeletedAlarms(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "alarms", since, err);
	}

	public static void addAlarms(Context ctx, ModelSession s, ArrayList<ModelPIOAlarm> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "alarms", true, items, err, accountId, ModelPIOAlarm.getUpdater());
	}

	public static void updateAlarms(Context ctx, ModelSession s, ArrayList<ModelPIOAlarm> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "alarms", false, items, err, accountId, ModelPIOAlarm.getUpdater());
	}

	public static void deleteAlarms(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "alarms", uids, err, accountId, ModelPIOAlarm.getUpdater());
	}

	// locations

	public static ArrayList<ModelPIOLocation> getLocations(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getItems(ctx, s, "locations", since, err, new Factory<ModelPIOLocation>() {
			public ModelPIOLocation create(PIJSONObject json) { return new ModelPIOLocation(json); }
		});
	}

	public static ArrayList<String> getDeletedLocations(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "locations", since, err);
	}

	public static void addLocations(Context ctx, ModelSession s, ArrayList<ModelPIOLocation> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "locations", true, items, err, accountId, ModelPIOLocation.getUpdater());
	}

	public static void updateLocations(Context ctx, ModelSession s, ArrayList<ModelPIOLocation> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "locations", false, items, err, accountId, ModelPIOLocation.getUpdater());
	}

	public static void deleteLocations(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "locations", uids, err, accountId, ModelPIOLocation.getUpdater());
	}

	// attendees

	public static ArrayList<ModelPIOAttendee> getAttendees(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getItems(ctx, s, "attendees", since, err, new Factory<ModelPIOAttendee>() {
			public ModelPIOAttendee create(PIJSONObject json) { return new ModelPIOAttendee(json); }
		});
	}

	public static ArrayList<String> getDeletedAttendees(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "attendees", since, err);
	}

	public static void addAttendees(Context ctx, ModelSession s, ArrayList<ModelPIOAttendee> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "attendees", true, items, err, accountId, ModelPIOAttendee.getUpdater());
	}

	public static void updateAttendees(Context ctx, ModelSession s, ArrayList<ModelPIOAttendee> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "attendees", false, items, err, accountId, ModelPIOAttendee.getUpdater());
	}

	public static void deleteAttendees(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "attendees", uids, err, accountId, ModelPIOAttendee.getUpdater());
	}

	// contacts

	public static ArrayList<ModelPIOContact> getContacts(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getItems(ctx, s, "contacts", since, err, new Factory<ModelPIOContact>() {
			public ModelPIOContact create(PIJSONObject json) { return new ModelPIOContact(json); }
		});
	}

	public static ArrayList<String> getDeletedContacts(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "contacts", since, err);
	}

	public static void addContacts(Context ctx, ModelSession s, ArrayList<ModelPIOContact> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "contacts", true, items, err, accountId, ModelPIOContact.getUpdater());
	}

	public static void updateContacts(Context ctx, ModelSession s, ArrayList<ModelPIOContact> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "contacts", false, items, err, accountId, ModelPIOContact.getUpdater());
	}

	public static void deleteContacts(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "contacts", uids, err, accountId, ModelPIOContact.getUpdater());
	}

	// attachments

	public static ArrayList<ModelPIOAttachment> getAttachments(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// These are the attachment records; their file contents go through the blob calls below.
		return getItems(ctx, s, "attachments", since, err, new Factory<ModelPIOAttachment>() {
			public ModelPIOAttachment create(PIJSONObject json) { return new ModelPIOAttachment(json); }
		});
	}

	public static ArrayList<String> getDeletedAttachments(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "attachments", since, err);
	}

	public static void addAttachments(Context ctx, ModelSession s, ArrayList<ModelPIOAttachment> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "attachments", true, items, err, accountId, ModelPIOAttachment.getUpdater());
	}

	public static void updateAttachments(Context ctx, ModelSession s, ArrayList<ModelPIOAttachment> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "attachments", false, items, err, accountId, ModelPIOAttachment.getUpdater());
	}

	public static void deleteAttachments(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "attachments", uids, err, accountId, ModelPIOAttachment.getUpdater());
	}

	// smart groups

	public static ArrayList<ModelPIOSmartGroup> getSmartGroups(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		// Smart groups use the "smartgroups" path with ModelPIOSmartGroup.getUpdater.
		return getItems(ctx, s, "smartgroups", since, err, new Factory<ModelPIOSmartGroup>() {
			public ModelPIOSmartGroup create(PIJSONObject json) { return new ModelPIOSmartGroup(json); }
		});
	}

	public static ArrayList<String> getDeletedSmartGroups(Context ctx, ModelSession s, long since, ErrorContext err)
	{
		return getDeleted(ctx, s, "smartgroups", since, err);
	}

	public static void addSmartGroups(Context ctx, ModelSession s, ArrayList<ModelPIOSmartGroup> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "smartgroups", true, items, err, accountId, ModelPIOSmartGroup.getUpdater());
	}

	public static void updateSmartGroups(Context ctx, ModelSession s, ArrayList<ModelPIOSmartGroup> items, ErrorContext err, long accountId)
	{
		push(ctx, s, "smartgroups", false, items, err, accountId, ModelPIOSmartGroup.getUpdater());
	}

	public static void deleteSmartGroups(Context ctx, ModelSession s, ArrayList<String> uids, ErrorContext err, long accountId)
	{
		pushDeletes(ctx, s, "smartgroups", uids, err, accountId, ModelPIOSmartGroup.getUpdater());
	}

	// ---------------------------------------------------------------------------------------------
	// blobs
	// ---------------------------------------------------------------------------------------------

	/**
	 * count addresses to upload attachment files to.
	 */
	public static ArrayList<String> getUploadUrls(Context ctx, ModelSession session, String userId, int count, ErrorContext err)
	{
		setContext(ctx);
		// A count of 0 or less returns an empty list without a request or an error.
		if (count <= 0)
			return new ArrayList<String>();
		String sid = sessionOf(session, err);
		if (sid == null)
			return new ArrayList<String>();
		PIJSONObject body = new PIJSONObject();
		try
		{
			body.put("userId", userId);
			body.put("count", count);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		// The addresses are read from the reply's "urls" array; a failed call gives an empty list.
		return strings(call("POST", "blobs/uploadurls", sid, body, err), "urls");
	}

	/**
	 * Uploads the file of dataUri; returns the blob info the server gave it, null on failure.
	 */
	public static PIJSONObject uploadAttachment(Context ctx, String sessionId, String dataUri, String uploadUrl, ErrorContext err)
	{
		setContext(ctx);
		try
		{
			// The whole file is read into memory before sending.
			ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(dataUri), "r");
			byte[] data;
			FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
			try
			{
				data = readAll(in);
			}
			finally
			{
				// The stream and the descriptor are closed even when reading fails; the exception
				// then reaches the catch below.
				in.close();
				pfd.close();
			}
			// The upload URL is used as given, not joined to the base URL, and the session header
			// is still sent.
			byte[] reply = send("POST", uploadUrl, sessionId, data, "application/octet-stream", err);
			if (reply == null)
				return null;
			// A reply without "blobInfo" throws and is reported as -1.
			return new PIJSONObject(new String(reply, "UTF-8")).getJSONObject("blobInfo");
		}
		catch (Exception e)
		{
			Log.e("PIA3", "PIO upload " + dataUri, e);
			fail(err, -1, e.toString());
			return null;
		}
	}

	/**
	 * Downloads the blob into a new attachment file; returns its data_uri, null on failure.
	 */
	public static String downloadAttachment(ContentResolver cr, String sessionId, PIJSONObject blobInfo)
	{
		String base = getBaseUrl();
		// There is no ErrorContext here, so a missing setting returns null without any report.
		if (base == null)
			return null;
		try
		{
			PIJSONObject body = new PIJSONObject();
			body.put("blobInfo", blobInfo);
			// A null ErrorContext means download failures are only logged.
			byte[] data = send("POST", base + "blobs/download", sessionId, body.toString().getBytes("UTF-8"),
							"application/json; charset=utf-8", null);
			if (data == null)
				return null;
			// Each download gets a new file named by a random UUID under the attachment file URI,
			// so earlier files are never overwritten.
			Uri uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(UUID.randomUUID().toString()).build();
			ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "rw");
			boolean written = false;
			try
			{
				FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				// written turns true only after the bytes were written and the stream closed. If
				// writing fails, the half-written file is deleted in the finally block and null is
				// returned.
				written = true;
			}
			finally
			{
				pfd.close();
				if (!written)
					PIProvider.deleteAttachmentFile(getContext(), uri.getLastPathSegment());
			}
			// The caller stores this URI as the attachment's data_uri.
			return uri.toString();
		}
		catch (Exception e)
		{
			Log.e("PIA3", "PIO download", e);
			return null;
		}
	}
}
