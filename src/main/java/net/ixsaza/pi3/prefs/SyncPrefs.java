/*
 * Keeps the list of sync accounts. Each account is stored as a string value in a multi-process
 * SharedPreferences file, keyed by its id as decimal text, and the parsed list is cached in
 * memory. getAccounts builds the cache on first use: it parses every String entry, refreshes the
 * accounts from the content provider and sorts them. The add, update and delete methods write the
 * preference entry and the database row through SyncAccount, then patch the cached list in place
 * if it is loaded. invalidate drops the cache so the next read rebuilds it. Static helpers map an
 * account's numeric type to a label resource, an account type and an account name.
 */
package net.ixsaza.pi3.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class SyncPrefs
{
	/**
	 * The application context is kept so that the singleton holds no reference to a shorter-lived
	 * context.
	 */
	Context mCtx;
	public SharedPreferences mPrefs;


	public final static String SYNC_PREFS_FILE = "net.ixsaza.informant.SyncPrefs";

	/**
	 * A null value means the list is not loaded yet or was invalidated; getAccounts fills it
	 * again.
	 */
	ArrayList<SyncAccount> mSyncAccounts;
	static SyncPrefs mSingleton;

	/**
	 * Only the first call creates the instance, so the ctx passed to later calls is ignored.
	 */
	public static SyncPrefs getInstance(Context ctx)
	{
		if (mSingleton ==null)
			mSingleton = new SyncPrefs(ctx);
		return mSingleton;
	}

	private SyncPrefs(Context ctx)
	{
		mCtx = ctx.getApplicationContext();
		mPrefs = ctx.getSharedPreferences(SYNC_PREFS_FILE, Context.MODE_MULTI_PROCESS);

	}

	/**
	 * An id with no matching account counts as visible. Otherwise the answer is the visibility of
	 * that account's task calendar or note calendar, chosen by the task flag.
	 */
	public static boolean isAccountVisible(Context ctx, long id, boolean task)
	{
		SyncAccount a = getInstance(ctx).getAccount(id);
		if (a==null)
			return true;
		long calendarId = task
			? a.mTaskCalendarId
			: a.mNoteCalendarId;
		return PIContractUtils.isCalendarVisible(ctx, calendarId);
	}

	public synchronized void invalidate()
	{
		mSyncAccounts = null;
	}

	/**
	 * Returns the cached list object itself, so callers that change it also change the cache.
	 */
	public synchronized ArrayList<SyncAccount> getAccounts()
	{
		if (mSyncAccounts==null)
		{
			ContentResolver cr = mCtx.getContentResolver();
			mSyncAccounts = new ArrayList<SyncAccount>();
			Map<String,?> keys = mPrefs.getAll();

			for(Map.Entry<String,?> entry : keys.entrySet())
	        {
	        	Object value = entry.getValue();
	        	// Entries that are not Strings are skipped.
	        	if (value instanceof String)
	        	{
	        		mSyncAccounts.add(new SyncAccount((String)value));
	        	}
	        }
			SyncAccount.updateFromDatabase(cr, mSyncAccounts);

			Collections.sort(mSyncAccounts, new Comparator<SyncAccount>() {
				@Override
				public int compare(SyncAccount lhs, SyncAccount rhs) {
					// Accounts sort by the localized text of their type label, and accounts with
					// equal labels sort by username. Both names go through Utils.notNull before
					// the comparison.
					int diff = mCtx.getString(getTypeString(lhs)).compareTo(mCtx.getString(getTypeString(rhs)));
					if (diff==0)
						diff = Utils.notNull(lhs.mUsername).compareTo(Utils.notNull(rhs.mUsername));
					return diff;

				}
			});
		}
		return mSyncAccounts;
	}

	/**
	 * Returns the type of the first sorted account whose task or note calendar has this id, or 0
	 * when none matches.
	 */
	public synchronized int getAccountTypeForCalendar(long calendarId)
	{
		for (SyncAccount a : getAccounts())
		{
			if ((a.mTaskCalendarId == calendarId)||(a.mNoteCalendarId == calendarId))
				return a.mType;
		}
		return 0;
	}

	/**
	 * Looks up the calendar's account name and account type. Only when both equal the fixed values
	 * that getAccountNameString and getAccountTypeString give for type 1 does it return the id of
	 * the first cached account of type 1. Any exception during the lookup is caught, and the
	 * result stays 0.
	 */
	public long getAccountForEventCalendar(long calendarId)
	{
		ParcelableEntity ent = PICalendarContractUtils.getCalendar(mCtx, calendarId);
		long ret = 0;
		try
		{
			if (ent.getEntityValues().getAsString(Calendars.ACCOUNT_NAME).equals("PIO Calendar") &&
					ent.getEntityValues().getAsString(Calendars.ACCOUNT_TYPE).equals(PI.PIO_ACCOUNT_TYPE))
			{
				// The method itself is not synchronized, so it locks here while it walks the
				// shared cache.
				synchronized (this)
				{
					for (SyncAccount a : getAccounts())
					{
						if (a.mType == 1)
							return a.mId;
					}
				}
			}
		}
		catch(Exception e) {};

		return ret;
	}

	/**
	 * Creates the database row first, then stores the preference under the account's mId. The new
	 * account is appended to a loaded cache without re-sorting, so it sits last until the cache is
	 * rebuilt.
	 */
	public synchronized void addAccount(SyncAccount a)
	{
		a.createInDatabase(mCtx.getContentResolver());
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("" + a.mId, a.toString());
		ed.commit();
		if(mSyncAccounts!=null)
			mSyncAccounts.add(a);
	}

	/**
	 * Writes the preference entry and the cache first, then the database row.
	 */
	public synchronized void updateAccount(SyncAccount a)
	{
		updateAccountExtras(a);
		a.updateToDatabase(mCtx.getContentResolver());
	}
	/**
	 * Overwrites the preference entry with the same id key. It then replaces the cached account at
	 * the same index, which keeps the sort order. If no cached account has this id, the cache is
	 * left unchanged.
	 */
	public synchronized void updateAccountExtras(SyncAccount a)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("" + a.mId, a.toString());
		ed.commit();

		if (mSyncAccounts!=null)
		{
			for (int i =mSyncAccounts.size()-1;i>=0;i--)
			{
				if (mSyncAccounts.get(i).mId == a.mId)
				{
					mSyncAccounts.remove(i);
					mSyncAccounts.add(i, a);
					break;
				}
			}
		}
	}

	/**
	 * Loads the cache if needed, then scans it from the end. Returns null when no account has this
	 * id.
	 */
	public synchronized SyncAccount getAccount(long id)
	{
		if (mSyncAccounts ==null)
			getAccounts();
		for (int i =mSyncAccounts.size()-1;i>=0;i--)
		{
			if (mSyncAccounts.get(i).mId == id)
				return mSyncAccounts.get(i);
		}
		return null;
	}

	/**
	 * Removes the preference entry and the cached account, then deletes the database row.
	 */
	public synchronized void deleteAccount(long id)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.remove("" + id);
		ed.commit();
		if (mSyncAccounts!=null)
		{
			for (int i =mSyncAccounts.size()-1;i>=0;i--)
			{
				if (mSyncAccounts.get(i).mId == id)
				{
					mSyncAccounts.remove(i);
					break;
				}
			}
		}
		SyncAccount.deleteFromDatabase(mCtx.getContentResolver(), id);
	}

	/**
	 * Types 2 and 7 share one label. Type 1 and any value not listed fall to the default label.
	 */
	public static int getTypeString(SyncAccount mAccount)
	{
		int strId;
		switch (mAccount.mType)
		{

			default:
				strId = R.string.label_pi_online;
				break;

			case 2:
			case 7:
				strId = R.string.label_toodledo;
				break;

			case 3:
				strId = R.string.label_gtask;
				break;

			case 4:
				strId = R.string.label_extask;
				break;
			case 5:
				strId = R.string.label_gcal;
				break;
			case 6:
				strId = R.string.label_evernote;
				break;
		}
		return strId;
	}
	/**
	 * Only types 1 and 5 have an account type string; every other type gives null.
	 */
	public static String getAccountTypeString(SyncAccount a)
	{
		int type = a.mType;
		switch (type)
		{
			case 1:
				return PI.PIO_ACCOUNT_TYPE;
			case 5:
				return "net.ixsaza.gcal";
			default:
				return null;

		}
	}
	/**
	 * Only types 1 and 5 have a fixed account name; every other type gives null.
	 */
	public static String getAccountNameString(SyncAccount a)
	{
		switch(a.mType)
		{
			case 1:
				return "PIO Calendar";
			case 5:
				return "Google Calendar";
			default:
				return null;

		}
	}
}
