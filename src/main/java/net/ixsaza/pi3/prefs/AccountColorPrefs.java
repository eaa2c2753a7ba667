/*
 * Maps each account, identified by its type and name, to a color stored in its own preferences
 * file, through one shared instance. On the first lookup for an account, Utils.getStandardColor is
 * given every value already stored. Its pick is committed at once, so later lookups return the
 * same color.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;

import java.util.Collection;

import net.ixsaza.pi3.shared.Utils;

public class AccountColorPrefs extends BasePrefs {
	public final static String ACCOUNT_PREFS_FILE = "net.ixsaza.informant.AccountColorPrefs";
	
	final static int BLACK = 0xFF000000;
	
	static AccountColorPrefs mSingleton;
	
	public static AccountColorPrefs getInstance(Context ctx) {
		if (mSingleton == null)
			mSingleton = new AccountColorPrefs(ctx);
		return mSingleton;
	}
	
	private AccountColorPrefs(Context ctx) {
		super(ctx, ACCOUNT_PREFS_FILE);
	}
	
	public int getColor(String account_type, String account_name) {
		String key = makeKey(account_type, account_name);
		if (mPrefs.contains(key)) {
			return mPrefs.getInt(key, BLACK);
		} else {
			int color = Utils.getStandardColor((Collection<Integer>) mPrefs.getAll().values());
			mPrefs.edit().putInt(key,color).commit();
			return color;
		}
	}
	
	public void setColor(String account_type, String account_name, int color) {
		mPrefs.edit().putInt(makeKey(account_type, account_name), color).commit();
	}
	
	private String makeKey(String account_type, String account_name) {
		// The parts are joined with a comma, so type "a" and name "b" give the key "a,b".
		return account_type + "," + account_name;
	}
}
