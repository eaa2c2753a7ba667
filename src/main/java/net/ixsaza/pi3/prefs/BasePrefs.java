/*
 * Base for typed preference stores: wraps one SharedPreferences file and mirrors its contents in
 * mData, which the typed getters read. Construction runs setDefaults, in which subclasses queue
 * first-run values before the file is read into mData. Setters update mData at once and collect
 * writes in one editor per instance, which the shared main-thread handler commits 200 ms after the
 * last write. Indexed variants build keys with "_index_", while int arrays use numbered keys read
 * straight from the file.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BasePrefs {
	/**
	 * Holds an instance's pending editor and is passed as the message object, so the shared
	 * handler can commit it and each instance's messages can be told apart.
	 */
	private static class EditorInfo {
		SharedPreferences.Editor mEditor = null;
	}
	
	public Context mCtx;
	public SharedPreferences mPrefs;
	/**
	 * Typed cache of all values, refilled by readData; the typed getters read only from here.
	 */
	HashMap<String,Object> mData = new HashMap<String,Object>();
	
	EditorInfo mEditorInfo = new EditorInfo();
	
	SharedPreferences.Editor mDefaultsEdit;

	
	private static final String INDEX = "_index_";

	
	// commits pending edits on the main thread after a short delay
	static Handler mHandler = new Handler(Looper.getMainLooper()) {
		// After committing, the editor is nulled, so the next setter starts a fresh one.
		public void handleMessage(Message msg) {
			if ((msg.obj != null) && (msg.obj instanceof EditorInfo)) {
				if (((EditorInfo)msg.obj).mEditor != null) {
					((EditorInfo)msg.obj).mEditor.commit();
					((EditorInfo)msg.obj).mEditor = null;
				}
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Subclass overrides of setDefaultsOverride run here, inside the base constructor, before the
	 * subclass's own field initializers have run.
	 */
	protected BasePrefs(Context ctx, String prefs_name) {
		mCtx = ctx.getApplicationContext();
		mPrefs = ctx.getSharedPreferences(prefs_name, Context.MODE_MULTI_PROCESS);
		setDefaults();	// if needed
	}
	
	/**
	 * Order matters: the editor must exist before defaults are queued, and mData is filled only
	 * after the defaults are committed, so it includes them.
	 */
	private final void setDefaults() {
		prepareDefaults();
		setDefaultsOverride();
		commitDefaults();
		readData();
	}
	
	/**
	 * SharedPreferences getters throw ClassCastException for a value of another type, so each key
	 * is tried as String, boolean, float, int, long and then string set, keeping the first type
	 * that reads without error.
	 */
	public void readData() {
		mData.clear();
		Map<String,?> all_prefs = mPrefs.getAll();
		for (String k:all_prefs.keySet()) {
			try {
				String s = mPrefs.getString(k, "");
				mData.put(k, s);
				continue;
			} catch (Exception e) {}
			
			try {
				boolean b = mPrefs.getBoolean(k, false);
				mData.put(k, b);
				continue;
			} catch (Exception e) {}
			
			try {
				float f = mPrefs.getFloat(k, 0f);
				mData.put(k, f);
				continue;
			} catch (Exception e) {}

			try {
				int i = mPrefs.getInt(k, 0);
				mData.put(k, i);
				continue;
			} catch (Exception e) {}

			try {
				long i = mPrefs.getLong(k, 0L);
				mData.put(k, i);
				continue;
			} catch (Exception e) {}

			try {
				Set<String> s = mPrefs.getStringSet(k, null);
				mData.put(k, s);
				continue;
			} catch (Exception e) {}
		}
	}
	
	public void reset() {
		// Drops any pending delayed commit and its editor, so queued setter values are not written
		// after the file is cleared; defaults are then reapplied and mData reloaded.
		mHandler.removeMessages(0, mEditorInfo);
		mEditorInfo.mEditor = null;
		mPrefs.edit().clear().commit();
		setDefaults();
	}
	
	/**
	 * Hook for subclasses to call the setDefault methods; called only from setDefaults, between
	 * prepareDefaults and commitDefaults.
	 */
	public synchronized void setDefaultsOverride() {
	}
	
	public void prepareDefaults() {
		mDefaultsEdit = mPrefs.edit();
	}
	
	public void commitDefaults() {
		mDefaultsEdit.commit();
	}
	
	/**
	 * Like the other setDefault methods, this queues only keys missing from the file, so stored
	 * values survive each construction.
	 */
	public void setDefaultBoolean(String key, boolean value) {
		if (!mPrefs.contains(key)) {
			mDefaultsEdit.putBoolean(key, value);
		}
	}
	
	public void setDefaultFloat(String key, float value) {
		if (!mPrefs.contains(key)) {
			mDefaultsEdit.putFloat(key, value);
		}
	}

	public void setDefaultInt(String key, int value) {
		if (!mPrefs.contains(key)) {
			mDefaultsEdit.putInt(key, value);
		}
	}

	public void setDefaultLong(String key, long value) {
		if (!mPrefs.contains(key)) {
			mDefaultsEdit.putLong(key, value);
		}
	}
	
	public void setDefaultString(String key, String value) {
		if (!mPrefs.contains(key)) {
			mDefaultsEdit.putString(key, value);
		}
	}
	
	/**
	 * The index follows "_index_", so key "w" with index 2 becomes "w_index_2".
	 */
	public void setDefaultBoolean(String key, int index, boolean value) {
		setDefaultBoolean(key + INDEX + index, value);
	}
	
	public void setDefaultFloat(String key, int index, float value) {
		setDefaultFloat(key + INDEX + index, value);
	}

	public void setDefaultInt(String key, int index, int value) {
		setDefaultInt(key + INDEX + index, value);
	}

	public void setDefaultLong(String key, int index, long value) {
		setDefaultLong(key + INDEX + index, value);
	}
	
	public void setDefaultString(String key, int index, String value) {
		setDefaultString(key + INDEX + index, value);
	}
	
	/**
	 * Any message still pending for this instance is replaced, so setters called within 200 ms of
	 * each other end in one commit 200 ms after the last.
	 */
	private void triggerCommit() {
		if (mHandler.hasMessages(0, mEditorInfo)) {
			mHandler.removeMessages(0, mEditorInfo);
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, mEditorInfo), 200L);
	}
	
	public void setBoolean(String key, boolean value) {
		if (TextUtils.isEmpty(key)) return;
		// One editor collects all setter writes until the handler commits it.
		if (mEditorInfo.mEditor == null) mEditorInfo.mEditor = mPrefs.edit();
		mEditorInfo.mEditor.putBoolean(key, value);
		// mData is updated at once, so getters see the value before the delayed commit.
		mData.put(key, value);
		triggerCommit();
	}

	public void setFloat(String key, float value) {
		if (TextUtils.isEmpty(key)) return;
		if (mEditorInfo.mEditor == null) mEditorInfo.mEditor = mPrefs.edit();
		mEditorInfo.mEditor.putFloat(key, value);
		mData.put(key, value);
		triggerCommit();
	}
	
	public void setInt(String key, int value) {
		if (TextUtils.isEmpty(key)) return;
		if (mEditorInfo.mEditor == null) mEditorInfo.mEditor = mPrefs.edit();
		mEditorInfo.mEditor.putInt(key, value);
		mData.put(key, value);
		triggerCommit();
	}
	
	public void setLong(String key, long value) {
		if (TextUtils.isEmpty(key)) return;
		if (mEditorInfo.mEditor == null) mEditorInfo.mEditor = mPrefs.edit();
		mEditorInfo.mEditor.putLong(key, value);
		mData.put(key, value);
		triggerCommit();
	}
	
	public void setString(String key, String value) {
		if (TextUtils.isEmpty(key)) return;
		if (mEditorInfo.mEditor == null) mEditorInfo.mEditor = mPrefs.edit();
		mEditorInfo.mEditor.putString(key, value);
		mData.put(key, value);
		triggerCommit();
	}
	
	public void setBoolean(String key, int index, boolean value) {
		setBoolean(key + INDEX + index, value);
	}
	
	public void setFloat(String key, int index, float value) {
		setFloat(key + INDEX + index, value);
	}
	
	public void setInt(String key, int index, int value) {
		setInt(key + INDEX + index, value);
	}
	
	public void setLong(String key, int index, long value) {
		setLong(key + INDEX + index, value);
	}
	
	public void setString(String key, int index, String value) {
		setString(key + INDEX + index, value);
	}
	
	public boolean containsKey(String key) {
		// Checks the file as well, for keys written after the last readData.
		return mData.containsKey(key) || mPrefs.contains(key);
	}
	
	public boolean getBoolean(String key) {
		// Missing keys give false; a value of another type under the key makes the cast throw
		// ClassCastException.
		Boolean b = (Boolean)mData.get(key);
		return b == null ? false : b.booleanValue();
	}
	
	public float getFloat(String key) {
		Float f = (Float)mData.get(key);
		return f == null ? 0f : f.floatValue();
	}
	
	public int getInt(String key) {
		Integer i = (Integer)mData.get(key);
		return i == null ? 0 : i.intValue();
	}
	
	public long getLong(String key) {
		Long i = (Long)mData.get(key);
		return i == null ? 0L : i.longValue();
	}
	
	public String getString(String key) {
		String s = (String)mData.get(key);
		return s == null ? "" : s;
	}
	
	public boolean getBoolean(String key, int index) {
		return getBoolean(key + INDEX + index);
	}
	
	public float getFloat(String key, int index) {
		return getFloat(key + INDEX + index);
	}
	
	public int getInt(String key, int index) {
		return getInt(key + INDEX + index);
	}
	
	public long getLong(String key, int index) {
		return getLong(key + INDEX + index);
	}
	
	public String getString(String key, int index) {
		return getString(key + INDEX + index);
	}
	
	public ArrayList<Integer> getIntArrayList(String key) {
		ArrayList<Integer> ints = new ArrayList<Integer>();
		int i = 0;
		// Reads straight from the file, not mData, and stops at the first missing index: with
		// key_0, key_1 and key_3 present the result has two items.
		while (mPrefs.contains(key + "_" + i)) {
			ints.add(Integer.valueOf(mPrefs.getInt(key + "_" +i, 0)));
			i++;
		}
		return ints;
	}
	
	public int[] getIntArray(String key) {
		ArrayList<Integer> list = getIntArrayList(key);
		int[] ints = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ints[i] = list.get(i);
		}
		return ints;
	}
	
	public boolean isIntArrayEmpty(String key) {
		return getIntArrayList(key).isEmpty();
	}
	
	/**
	 * Removes the old run of numbered keys, then writes the new list in the same editor,
	 * committing at once and leaving mData untouched. Replacing three items with two leaves key_0
	 * and key_1 holding the new values and key_2 removed.
	 */
	public void setIntArrayList(String key, ArrayList<Integer> ints) {
		SharedPreferences.Editor e = mPrefs.edit();
		int i = 0;
		while (mPrefs.contains(key + "_" + i)) {
			e.remove(key + "_" + i);
			i++;
		}
		i = 0;
		while (i < ints.size()) {
			e.putInt(key + "_" + i, ints.get(i).intValue());
			i++;
		}
		e.commit();
	}
}
