/*
 * Gives each contact id a color from an eight-entry palette, kept in memory and persisted as ints
 * keyed by the id's decimal string. Ids without a color get a random palette entry, and saving
 * waits until three seconds pass with no new assignment.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class ContactColorPrefs extends BasePrefs {
	public final static String CONTACT_COLOR_PREFS_FILE = "net.ixsaza.informant.ContactColorPrefs";
	
	private static final int[] PALETTE = new int[] {
		0xFFAEB857,
		0xFF855E86,
		0xFFAE6B23,
		0xFF547BCA,
		0xFF33B679,
		0xFF536173,
		0xFFE5AE4F,
		0xFFDF5948,
	};
	
	static ContactColorPrefs mSingleton;
	
	private HashMap<Long,Integer> msContactColors = new HashMap<Long,Integer>();
	/**
	 * Bound to the looper of the constructing thread; within this class it hides the base class's
	 * static handler of the same name.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			save();
			super.handleMessage(msg);
		}		
	};
	
	public static ContactColorPrefs getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new ContactColorPrefs(ctx);
		}
		return mSingleton;
	}
	
	private ContactColorPrefs(Context ctx) {
		super(ctx, CONTACT_COLOR_PREFS_FILE);
		Set<String> keys = mPrefs.getAll().keySet();
		for (String key : keys) {
			try {
				// Keys that are not numbers, or values not stored as ints, throw and are skipped;
				// getInt reads mData, which the base constructor already filled.
				msContactColors.put(Long.valueOf(key), getInt(key));
			} catch (Exception e) {}
		}
	}
	
	private void save() {
		Log.i("PIA3", "color prefs saving start");
		SharedPreferences.Editor editor = mPrefs.edit();
		// Rewrites every known color, not only new ones.
		for (Long contactId : msContactColors.keySet()) {
			editor.putInt(String.valueOf(contactId), msContactColors.get(contactId));
		}
		editor.commit();
		Log.i("PIA3", "color prefs saving finish");
	}
	
	public int getColor(long contactId) {
		if (!msContactColors.containsKey(contactId)) {
			msContactColors.put(contactId, PALETTE[new Random().nextInt(PALETTE.length)]);
			if (mHandler.hasMessages(0)) {
				mHandler.removeMessages(0);
			}
			// Each new id restarts the 3000 ms timer, so a burst of lookups ends in one save.
			mHandler.sendEmptyMessageDelayed(0, 3000L);
		}
		return msContactColors.get(contactId);
	}
}
