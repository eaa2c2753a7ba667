package net.ixsaza.pi3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;

import java.util.Locale;

import net.ixsaza.pi3.sync.SyncReceiver;

/**
 * App-wide constants and helpers.
 */
public final class PI
{
	/** Log tag of the app. */
	public static final String TAG = "PIA3";

	/**
	 * Account type of the app's own calendars (account name "PIO Calendar", carried by its own
	 * sync service) in the app's calendar provider: the type that the event editor and the
	 * calendar manager list as the app's own.
	 */
	public static final String PIO_ACCOUNT_TYPE = "LOCAL";

	/** The note service's API key of the app; placeholders, the real values are not in the tree. */
	static final String EVERNOTE_CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String EVERNOTE_CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	private PI()
	{
	}

	public static void log(String message)
	{
		Log.i(TAG, message == null ? "null" : message);
	}

	public static void log(Throwable e)
	{
		Log.e(TAG, e == null ? "null" : e.toString(), e);
	}

	/**
	 * Whether an Android account type belongs to an Exchange (ActiveSync) account, as the mail
	 * apps of the device makers name them (com.android.exchange, com.google.android.exchange,
	 * com.htc.android.mail.eas, ...).
	 */
	public static boolean isAccountTypeExchange(String accountType)
	{
		if (accountType == null)
			return false;
		String type = accountType.toLowerCase(Locale.US);
		return type.contains("exchange") || type.endsWith(".eas") || type.contains(".eas.")
				|| type.contains("activesync");
	}

	/**
	 * Makes a broadcast intent explicit, addressed to the app's SyncReceiver (the only receiver
	 * of the alarms that carry it). The app's package is the one its R class is made for.
	 */
	public static void setComponentName(Intent intent)
	{
		intent.setComponent(new ComponentName(R.class.getPackage().getName(), SyncReceiver.class.getName()));
	}

	/**
	 * The session of the note service (Evernote) that the app signs in with.
	 */
	public static EvernoteSession getEvernoteSession(Context ctx)
	{
		return EvernoteSession.getInstance(ctx, EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET,
				EvernoteSession.EvernoteService.PRODUCTION, false);
	}
}
