/*
 * Keeps the most recent log lines in a static in-memory ring of 150 strings and prints nothing
 * itself. debug, error and warn each test one bit of level, then store the formatted line at index
 * and call advance; all state is shared by every caller.
 */
package a;

import com.alcorlink.camera.b;

public class Log
{
	public static boolean enabled = b.a;

	protected static String[]	buffer	= new String[150];
	protected static int		index	= 0;

	private static boolean advanced = false;
	private static boolean reserved = false;

	/**
	 * 23 is binary 10111, so 23 & 1 and 23 & 4 are nonzero and error and debug record, but 23 & 8
	 * is 0, so warn returns at once.
	 */
	private static byte level = 23;

	public static void debug(String fmt, Object... vargs)
	{
		if ((Log.level & 4) == 0)
			return;

		String info = Log.callerLine() + String.format(fmt, vargs);
		buffer[index] = info;
		advance();
	}

	public static void error(String fmt, Object... vargs)
	{
		if ((Log.level & 1) == 0)
			return;

		String info = "XXXXXXXXXXXXXX" + String.format(fmt, vargs);
		buffer[index] = info;
		advance();
	}

	public static void warn(String fmt, Object... vargs)
	{
		if ((Log.level & 8) == 0)
			return;

		String info = "XXXXXXXXXXXXXX" + String.format(fmt, vargs);
		buffer[index] = info;
		advance();
	}

	// Ring buffer: on wrap-around, slot 0 gets a separator line
	private static void advance()
	{
		if (++Log.index == buffer.length)
		{
			// After wrapping, the separator takes slot 0 and the next entry lands in slot 1.
			Log.index = 0;

			buffer[index] = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

			++Log.index;
		}
	}

	public static void marker()
	{
		String info = "============>" + caller();
		buffer[index] = info;
		advance();
	}

	static String caller()
	{
		// Index 2 skips caller() and the logging method, naming the code that called marker.
		StackTraceElement ste = new Exception().getStackTrace()[2];
		String info = String.format("%-20s", ste.getFileName());
		return "[" + info + " | " + ste.getMethodName() + " ] ";
	}

	static String callerLine()
	{
		StackTraceElement ste = new Exception().getStackTrace()[2];
		String info = String.format("%-20s", ste.getFileName());
		String linum = String.format("%04d", ste.getLineNumber());
		return "[" + info + " | " + linum + " ] ";
	}
}
