/*
 * Converts model fields to and from server JSON: "0" and an empty value both mean no id, and dates
 * are seconds on the wire and milliseconds in the model.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class UtilsToodledoModel {

	/**
	 * A missing key or the value "0" both give null.
	 */
	public static String getUid(JSONObject jo, String key) {
		String uid = null;
		try {
			uid = jo.getString(key);
			if ("0".equals(uid)) {
				uid = null;
			}
		} catch (Exception e) {}
		return uid;
	}

	public static void setUid(JSONObject jo, String key, String uid) {
		try {
			if (TextUtils.isEmpty(uid)) {
				jo.put(key, "0");
			} else {
				jo.put(key, uid);
			}
		} catch (Exception e) {}
	}

	/**
	 * The default also goes through the same ×1000 scaling as a value read from the JSON.
	 */
	public static long getDate(JSONObject jo, String key, long defaultValue) {
		return getLong(jo, key, defaultValue) * 1000;
	}

	/**
	 * Integer division drops the milliseconds, so 1,500,999 ms is written as 1500.
	 */
	public static void setDate(JSONObject jo, String key, long date) {
		try {
			jo.put(key, date / 1000);
		} catch (Exception e) {}
	}

	public static long getLong(JSONObject jo, String key, long defaultValue) {
		try {
			return jo.getLong(key);
		} catch (Exception e) {}
		return defaultValue;
	}
}
