package ValdaTor.Driver;

import android.util.Log;

/**
 * The driver's log, handed on to android.util.Log.
 */
public class SGLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
