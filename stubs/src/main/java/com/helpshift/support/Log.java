// Stand-in: a plain stand-in for the Helpshift support-chat SDK's log (the SDK can't be had here);
// it writes to the Android log.
package com.helpshift.support;

public class Log {
	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, msg, tr);
	}
}
