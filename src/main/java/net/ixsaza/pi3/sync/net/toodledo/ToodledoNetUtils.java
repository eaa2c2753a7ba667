/*
 * Wraps the API calls of the Toodledo sync and turns their JSON answers into models, id lists and
 * provider operations. Every request passes through call, which adds the access token, uses GET
 * for account info and reads and POST for the rest, and hands the answer to parse. parse fails the
 * shared ErrorContext on no answer, unparsable text or an errorCode object and returns null. List
 * reads page through getPaged with a leading summary object, while batch writes split items into
 * groups of BATCH_SIZE, turn accepted results into operations through the caller's handler and
 * apply them in one provider batch at the end. Once err is fatal, the paging and batch loops send
 * no further requests.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoContext;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoFolder;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoNote;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoTask;
import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pi3contract.provider.PIContract;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

/**
 * The Toodledo API v3 calls of the sync engine and its models: account info with token refresh,
 * folders, contexts, tasks and notes (get, deleted, add, edit, delete). Requests are built with
 * ToodledoURL; lists of tasks and notes go as JSON arrays, at most 50 a request.
 */
public class ToodledoNetUtils {

	/**
	 * Comma-separated field list sent as fields on task reads, adds and edits.
	 */
	static final String TASK_FIELDS = "folder,context,tag,star,priority,status,remind,startdate,starttime,"
			+ "duedate,duetime,repeat,parent,meta,note";
	/**
	 * Items per add, edit or delete request; 120 tasks go out as 50, 50 and 20.
	 */
	static final int BATCH_SIZE = 50;
	/**
	 * Records asked for per request in getPaged.
	 */
	static final int PAGE_SIZE = 1000;

	/** Setting (default shared preferences): the API's base URL in place of ToodledoURL.BASE_URL. */
	public static final String PREF_BASE_URL = "toodledoBaseUrl";

	/** The API's base URL, ending in "/": the setting, else ToodledoURL.BASE_URL. */
	public static String getBaseUrl(Context ctx) {
		// A null context, as getUrl passes when no application is found, skips the setting and
		// gives BASE_URL.
		String url = ctx == null ? null : PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_BASE_URL, null);
		if (TextUtils.isEmpty(url))
			return ToodledoURL.BASE_URL;
		// The slash is added so a method path can follow directly, e.g. a setting ending in api
		// becomes api/.
		return url.endsWith("/") ? url : url + "/";
	}

	/** The request's URL on the base URL of the setting (read through the application). */
	static String getUrl(ToodledoURL url) {
		Context app = null;
		try {
			// The application context is fetched by reflection, so this static method needs no
			// Context; any failure is logged and leaves app null, which falls back to BASE_URL.
			app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		// Cuts BASE_URL's length off the front of the URL ToodledoURL built and puts the chosen
		// base there, so it relies on that URL starting with BASE_URL.
		return getBaseUrl(app) + url.getUrl().substring(ToodledoURL.BASE_URL.length());
	}

	/** Error of the last failed call; a failed call ends the sync. */
	public static class ErrorContext {
		public String mError;
		/**
		 * Only fail sets mFatal and nothing here clears it, so an ErrorContext stays failed for
		 * every later call that shares it.
		 */
		boolean mFatal;

		public boolean isFatal() {
			return mFatal;
		}

		void fail(String error) {
			mFatal = true;
			mError = error;
			Log.e("PIA3", "Toodledo: " + error);
		}
	}

	/**
	 * Each handler turns one server result into a provider operation; the batch helpers collect
	 * them and apply them together.
	 */
	public interface ItemAddedHandler {
		ContentProviderOperation itemAdded(long localId, String syncId);
	}

	public interface ItemDeletedHandler {
		ContentProviderOperation itemDeleted(String syncId);
	}

	public interface ItemEditedHandler {
		ContentProviderOperation itemEdited(long localId);
	}

	/**
	 * Reads the account; an expired access token is renewed with the refresh token, both are
	 * stored in extraParams and saveAccount runs. Null on failure.
	 */
	public static ToodledoAccountInfo getAccountInfo(JSONObject extraParams, ErrorContext err, Runnable saveAccount) {
		try {
			// The first try reports into a throwaway ErrorContext, so an expired token does not
			// fail the sync; only the refresh and the retry report into err.
			Object result = call(ToodledoURL.METHOD_GET_ACCOUNT_INFO, null,
					extraParams.getString("accessToken"), false, new ErrorContext(), null);
			if (!(result instanceof JSONObject)) {
				if (!refreshToken(extraParams, err))
					return null;
				// saveAccount runs as soon as the new tokens are in extraParams, before the retry,
				// so they are kept even if the retry fails.
				saveAccount.run();
				result = call(ToodledoURL.METHOD_GET_ACCOUNT_INFO, null, extraParams.getString("accessToken"), false, err, null);
				if (!(result instanceof JSONObject))
					return null;
			}
			ToodledoAccountInfo info = new ToodledoAccountInfo((JSONObject) result);
			// The server time is the latest of the six stamps; e.g. task edit 100, note delete
			// 250, folder edit 90 and the rest lower give 250.
			info.setServerTime(Math.max(Math.max(Math.max(info.mLastTaskEdit, info.mLastTaskDelete),
					Math.max(info.mLastNoteEdit, info.mLastNoteDelete)),
					Math.max(info.mLastFolderEdit, info.mLastContextEdit)));
			return info;
		} catch (Exception e) {
			err.fail(e.toString());
			return null;
		}
	}

	static boolean refreshToken(JSONObject extraParams, ErrorContext err) throws Exception {
		// A token request without account info, sent by POST with a Basic authorization header
		// built from a fixed credential string.
		ToodledoURL url = new ToodledoURL(null);
		url.setMethod(ToodledoURL.METHOD_GET_TOKEN);
		url.addParam("grant_type", "refresh_token");
		url.addParam("refresh_token", extraParams.getString("refreshToken"));
		String creds = Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP);
		Object result = parse(UtilsNet.getString(getUrl(url), url.getParams(), "POST",
				new BasicHeader("Authorization", "Basic " + creds)), err);
		if (!(result instanceof JSONObject))
			return false;
		JSONObject json = (JSONObject) result;
		// getString throws when either token is missing; getAccountInfo's catch then fails err.
		extraParams.put("accessToken", json.getString("access_token"));
		extraParams.put("refreshToken", json.getString("refresh_token"));
		return true;
	}

	// folders

	public static String addFolder(ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token, ErrorContext err) {
		return addOne(ToodledoURL.METHOD_ADD_FOLDER, info, params, token, err);
	}

	public static boolean editFolder(ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token, ErrorContext err) {
		// True when the answer parsed without an errorCode; an object answer counts as success
		// here.
		return call(ToodledoURL.METHOD_EDIT_FOLDER, info, params, token, err) != null;
	}

	public static boolean deleteFolder(ToodledoAccountInfo info, String id, String token, ErrorContext err) {
		return deleteOne(ToodledoURL.METHOD_DELETE_FOLDER, info, id, token, err);
	}

	public static ArrayList<ModelToodledoFolder> getFolders(ToodledoAccountInfo info, String token, ErrorContext err) {
		ArrayList<ModelToodledoFolder> folders = new ArrayList<ModelToodledoFolder>();
		// A failed call gives an empty list, so callers must check err to tell a failure from no
		// folders.
		JSONArray array = getArray(ToodledoURL.METHOD_GET_FOLDERS, info, null, token, err);
		for (int i = 0; array != null && i < array.length(); i++)
			folders.add(new ModelToodledoFolder(array.optJSONObject(i)));
		return folders;
	}

	// contexts

	public static String addContext(ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token, ErrorContext err) {
		return addOne(ToodledoURL.METHOD_ADD_CONTEXT, info, params, token, err);
	}

	public static boolean editContext(ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token, ErrorContext err) {
		return call(ToodledoURL.METHOD_EDIT_CONTEXT, info, params, token, err) != null;
	}

	public static boolean deleteContext(ToodledoAccountInfo info, String id, String token, ErrorContext err) {
		return deleteOne(ToodledoURL.METHOD_DELETE_CONTEXT, info, id, token, err);
	}

	public static ArrayList<ModelToodledoContext> getContexts(ToodledoAccountInfo info, String token, ErrorContext err) {
		ArrayList<ModelToodledoContext> contexts = new ArrayList<ModelToodledoContext>();
		JSONArray array = getArray(ToodledoURL.METHOD_GET_CONTEXTS, info, null, token, err);
		for (int i = 0; array != null && i < array.length(); i++)
			contexts.add(new ModelToodledoContext(array.optJSONObject(i)));
		return contexts;
	}

	// tasks

	public static ArrayList<ModelToodledoTask> getModifiedTasks(ToodledoAccountInfo info, long afterMs,
			boolean includeCompleted, String token, ErrorContext err) {
		ArrayList<ModelToodledoTask> tasks = new ArrayList<ModelToodledoTask>();
		// includeCompleted chooses comp -1, else 0; all pages are joined into one list.
		for (JSONObject json : getPaged(ToodledoURL.METHOD_GET_TASKS, info, afterMs, includeCompleted ? "-1" : "0",
				TASK_FIELDS, token, err))
			tasks.add(new ModelToodledoTask(json));
		return tasks;
	}

	public static ArrayList<String> getDeletedTasks(ToodledoAccountInfo info, long afterMs, String token, ErrorContext err) {
		return getDeleted(ToodledoURL.METHOD_GET_DELETED_TASKS, info, afterMs, token, err);
	}

	public static void addTasks(ContentResolver cr, ToodledoAccountInfo info, ArrayList<ModelToodledoTask> tasks,
			String token, ErrorContext err, ItemAddedHandler handler) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ModelToodledoTask task : tasks) {
			// items and ids are filled in the same order, so position i in the server's answer
			// maps back to ids.get(i).
			items.add(task.toJson());
			ids.add(task.getLocalId());
		}
		addItems(cr, ToodledoURL.METHOD_ADD_TASK, "tasks", info, items, ids, token, err, handler);
	}

	public static void editTasks(ContentResolver cr, ToodledoAccountInfo info, ArrayList<ModelToodledoTask> tasks,
			String token, ErrorContext err, ItemEditedHandler handler) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ModelToodledoTask task : tasks) {
			items.add(task.toJson());
			ids.add(task.getLocalId());
		}
		editItems(cr, ToodledoURL.METHOD_EDIT_TASK, "tasks", info, items, ids, token, err, handler);
	}

	public static void deleteTasks(ContentResolver cr, ToodledoAccountInfo info, ArrayList<String> ids,
			String token, ErrorContext err, ItemDeletedHandler handler) {
		deleteItems(cr, ToodledoURL.METHOD_DELETE_TASK, "tasks", info, ids, token, err, handler);
	}

	// notes

	public static ArrayList<ModelToodledoNote> getModifiedNotes(ToodledoAccountInfo info, long afterMs, String token,
			ErrorContext err) {
		ArrayList<ModelToodledoNote> notes = new ArrayList<ModelToodledoNote>();
		for (JSONObject json : getPaged(ToodledoURL.METHOD_GET_NOTES, info, afterMs, null, null, token, err))
			notes.add(new ModelToodledoNote(json));
		return notes;
	}

	public static ArrayList<String> getDeletedNotes(ToodledoAccountInfo info, long afterMs, String token, ErrorContext err) {
		return getDeleted(ToodledoURL.METHOD_GET_DELETED_NOTES, info, afterMs, token, err);
	}

	public static void addNotes(ContentResolver cr, ToodledoAccountInfo info, ArrayList<ModelToodledoNote> notes,
			String token, ErrorContext err, ItemAddedHandler handler) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ModelToodledoNote note : notes) {
			items.add(note.toJson());
			ids.add(note.getLocalId());
		}
		addItems(cr, ToodledoURL.METHOD_ADD_NOTE, "notes", info, items, ids, token, err, handler);
	}

	public static void editNotes(ContentResolver cr, ToodledoAccountInfo info, ArrayList<ModelToodledoNote> notes,
			String token, ErrorContext err, ItemEditedHandler handler) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ModelToodledoNote note : notes) {
			items.add(note.toJson());
			ids.add(note.getLocalId());
		}
		editItems(cr, ToodledoURL.METHOD_EDIT_NOTE, "notes", info, items, ids, token, err, handler);
	}

	public static void deleteNotes(ContentResolver cr, ToodledoAccountInfo info, ArrayList<String> ids,
			String token, ErrorContext err, ItemDeletedHandler handler) {
		deleteItems(cr, ToodledoURL.METHOD_DELETE_NOTE, "notes", info, ids, token, err, handler);
	}

	// requests

	static String addOne(int method, ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token,
			ErrorContext err) {
		JSONArray array = getArray(method, info, params, token, err);
		// The id of the first object in the answer; null when the call failed or the answer held
		// no object.
		return array == null || array.optJSONObject(0) == null ? null : array.optJSONObject(0).optString("id", null);
	}

	static boolean deleteOne(int method, ToodledoAccountInfo info, String id, String token, ErrorContext err) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		return call(method, info, params, token, err) != null;
	}

	/** The records of a list call, page by page; tasks and notes lists start with a summary object. */
	static ArrayList<JSONObject> getPaged(int method, ToodledoAccountInfo info, long afterMs, String comp, String fields,
			String token, ErrorContext err) {
		ArrayList<JSONObject> records = new ArrayList<JSONObject>();
		// total starts at MAX_VALUE so the first request always goes; after that the loop runs
		// while fewer records are held than the summary's total, and start is the count already
		// held. Example: total 2300 with PAGE_SIZE 1000 asks at start 0, 1000 and 2000 and stops
		// at 2300.
		int total = Integer.MAX_VALUE;
		while (records.size() < total && !err.isFatal()) {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// after is in whole seconds: afterMs 1500999 is sent as 1500.
			params.add(new BasicNameValuePair("after", Long.toString(afterMs / 1000)));
			if (comp != null)
				params.add(new BasicNameValuePair("comp", comp));
			if (fields != null)
				params.add(new BasicNameValuePair("fields", fields));
			params.add(new BasicNameValuePair("start", Integer.toString(records.size())));
			params.add(new BasicNameValuePair("num", Integer.toString(PAGE_SIZE)));
			JSONArray array = getArray(method, info, params, token, err);
			if (array == null || array.length() == 0)
				break;
			// Element 0 is the summary and records start at 1; a summary without total gives 0 and
			// ends the loop after this page.
			total = array.optJSONObject(0).optInt("total", 0);
			for (int i = 1; i < array.length(); i++)
				records.add(array.optJSONObject(i));
			// An answer holding only the summary means no more records.
			if (array.length() == 1)
				break;
		}
		return records;
	}

	static ArrayList<String> getDeleted(int method, ToodledoAccountInfo info, long afterMs, String token, ErrorContext err) {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("after", Long.toString(afterMs / 1000)));
		JSONArray array = getArray(method, info, params, token, err);
		// Index 0 is skipped as the summary, as in getPaged.
		for (int i = 1; array != null && i < array.length(); i++)
			ids.add(array.optJSONObject(i).optString("id"));
		return ids;
	}

	static void addItems(ContentResolver cr, int method, String name, ToodledoAccountInfo info,
			List<JSONObject> items, List<Long> localIds, String token, ErrorContext err, ItemAddedHandler handler) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Requests go in groups of BATCH_SIZE, e.g. 120 items at start 0, 50 and 100, ending early
		// once err is fatal.
		for (int start = 0; start < items.size() && !err.isFatal(); start += BATCH_SIZE) {
			int end = Math.min(items.size(), start + BATCH_SIZE);
			JSONArray result = sendItems(method, name, info, items.subList(start, end), token, err);
			// Results are read by position: result i belongs to item start+i, and results past the
			// group's end are ignored. Only results without errorCode and with a non-empty id get
			// an operation; the rest stay unchanged locally.
			for (int i = 0; result != null && i < result.length() && start + i < end; i++) {
				JSONObject item = result.optJSONObject(i);
				if (item != null && !item.has("errorCode") && !TextUtils.isEmpty(item.optString("id")))
					ops.add(handler.itemAdded(localIds.get(start + i), item.optString("id")));
			}
		}
		// All operations are applied once, after the last request, so items accepted before a
		// later failure are still recorded.
		applyBatch(cr, ops);
	}

	static void editItems(ContentResolver cr, int method, String name, ToodledoAccountInfo info,
			List<JSONObject> items, List<Long> localIds, String token, ErrorContext err, ItemEditedHandler handler) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (int start = 0; start < items.size() && !err.isFatal(); start += BATCH_SIZE) {
			int end = Math.min(items.size(), start + BATCH_SIZE);
			JSONArray result = sendItems(method, name, info, items.subList(start, end), token, err);
			for (int i = 0; result != null && i < result.length() && start + i < end; i++) {
				JSONObject item = result.optJSONObject(i);
				// An edit result only needs to lack errorCode.
				if (item != null && !item.has("errorCode"))
					ops.add(handler.itemEdited(localIds.get(start + i)));
			}
		}
		applyBatch(cr, ops);
	}

	static void deleteItems(ContentResolver cr, int method, String name, ToodledoAccountInfo info,
			List<String> ids, String token, ErrorContext err, ItemDeletedHandler handler) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (int start = 0; start < ids.size() && !err.isFatal(); start += BATCH_SIZE) {
			List<String> part = ids.subList(start, Math.min(ids.size(), start + BATCH_SIZE));
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Deletes send the server ids as a JSON array of strings, and the handler gets the id
			// each result echoes back.
			params.add(new BasicNameValuePair(name, new JSONArray(part).toString()));
			JSONArray result = getArray(method, info, params, token, err);
			for (int i = 0; result != null && i < result.length(); i++) {
				JSONObject item = result.optJSONObject(i);
				if (item != null && !item.has("errorCode"))
					ops.add(handler.itemDeleted(item.optString("id")));
			}
		}
		applyBatch(cr, ops);
	}

	static JSONArray sendItems(int method, String name, ToodledoAccountInfo info, List<JSONObject> items, String token,
			ErrorContext err) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(name, new JSONArray(items).toString()));
		// Only task adds and edits send the field list.
		if (method == ToodledoURL.METHOD_ADD_TASK || method == ToodledoURL.METHOD_EDIT_TASK)
			params.add(new BasicNameValuePair("fields", TASK_FIELDS));
		return getArray(method, info, params, token, err);
	}

	static void applyBatch(ContentResolver cr, ArrayList<ContentProviderOperation> ops) {
		if (ops.isEmpty())
			return;
		// A failed batch is only logged and err is not touched, so the sync goes on with those
		// rows unchanged.
		try {
			cr.applyBatch(PIContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	static JSONArray getArray(int method, ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token,
			ErrorContext err) {
		Object result = call(method, info, params, token, err);
		// An object answer without errorCode comes back as null here without failing err.
		return result instanceof JSONArray ? (JSONArray) result : null;
	}

	static Object call(int method, ToodledoAccountInfo info, ArrayList<BasicNameValuePair> params, String token,
			ErrorContext err) {
		// Account info and the reads go as GET, every other method as POST.
		return call(method, params, token, method != ToodledoURL.METHOD_GET_ACCOUNT_INFO && !isRead(method), err, info);
	}

	static boolean isRead(int method) {
		return method == ToodledoURL.METHOD_GET_FOLDERS || method == ToodledoURL.METHOD_GET_CONTEXTS
				|| method == ToodledoURL.METHOD_GET_TASKS || method == ToodledoURL.METHOD_GET_DELETED_TASKS
				|| method == ToodledoURL.METHOD_GET_NOTES || method == ToodledoURL.METHOD_GET_DELETED_NOTES;
	}

	/** Sends one request; an error answer or no answer fails err and gives null. */
	static Object call(int method, ArrayList<BasicNameValuePair> params, String token, boolean post, ErrorContext err,
			ToodledoAccountInfo info) {
		ToodledoURL url = new ToodledoURL(info);
		url.setMethod(method);
		// The token is always the first parameter; params follow in their list order.
		url.addParam("access_token", token);
		if (params != null)
			for (BasicNameValuePair param : params)
				url.addParam(param.getName(), param.getValue());
		// POST sends the parameters as the body; GET appends them to the URL after ?.
		String response = post ? UtilsNet.getString(getUrl(url), url.getParams(), "POST", null)
				: UtilsNet.getString(getUrl(url) + "?" + url.getParams(), null, "GET", null);
		return parse(response, err);
	}

	static Object parse(String response, ErrorContext err) {
		if (response == null) {
			err.fail("no response");
			return null;
		}
		try {
			// The answer may be an object or an array; an object with errorCode is an error reply,
			// and its errorDesc becomes the error text.
			Object result = new JSONTokener(response).nextValue();
			if (result instanceof JSONObject && ((JSONObject) result).has("errorCode")) {
				err.fail(((JSONObject) result).optString("errorDesc"));
				return null;
			}
			return result;
		} catch (Exception e) {
			err.fail(e.toString());
			return null;
		}
	}
}
