/*
 * Level-mask logger: each level is a bit position, and a level is enabled when its bit is set in
 * the mask. Error-level calls write to the Android log, while the debug and info paths check their
 * level but produce no output.
 */
package com.cyrifen.client.video;

import android.util.Log;

public class SddLog
{
	private static final String TAG = "SddModule";
	private static final int LEVEL_ERROR	= 0;
	private static final int LEVEL_WARN		= 1;
	private static final int LEVEL_INFO		= 2;
	private static final int LEVEL_DEBUG	= 3;
	private static final int LEVEL_VERBOSE	= 4;
	private static final int MIN_LEVEL 		= LEVEL_ERROR;
	private static final int ALL_LEVELS 	= 0xffff;
	/**
	 * Starts with the low sixteen bits set, enabling levels 0 to 4.
	 */
	private static int logLevelMask 		= ALL_LEVELS;

	public static void info(String message) 
	{
		// Routes through debug, so info messages are not printed either.
		debug(TAG, message);
	}
	
	public static void debug(String tag, String message)
	{
		if (isLevelEnabled(LEVEL_DEBUG))
		{
			// Debug output is disabled
		}
	}
	
	public static void debugWithCause(String tag, String message, Throwable cause)
	{
		if (isLevelEnabled(LEVEL_DEBUG))
		{
			// Debug output is disabled
		}
	}
	
	public static void debugException(String tag, Throwable exception)
	{
		debugWithCause(tag, "Exception", exception);
	}
	
	public static void logException(Throwable exception)
	{
		debugException(TAG, exception);
	}
	
	public static boolean isLevelEnabled(int level) 
	{
		return isLevelBitSet(logLevelMask, level);
	}
	
	public static boolean isLevelBitSet(int mask, int loglevel) 
	{
		// Tests bit number loglevel against the mask, e.g. debug level 3 gives 1 << 3 = 8, and 8 &
		// 0xffff = 8 > 0, so it is enabled; with mask 0 it is not.
		return ((1 << loglevel) & mask) > MIN_LEVEL;
	}
	
	public static void setLogLevelMask(int levelMask) 
	{
		// For example, a mask of 0x1 leaves only error output enabled, and 0 silences everything.
		SddLog.logLevelMask = levelMask;
	}

	public static void error(String tag, String string) 
	{
		if (isLevelEnabled(LEVEL_ERROR))
		{
			Log.e(tag, string);
		}
	}

	public static void errorWithCause(String tag, String string,
			Throwable exc)
	{
		if (isLevelEnabled(LEVEL_ERROR))
		{
			Log.e(tag, string, exc);
		}
	}
	
	public static void wtf(String tag, String string, Throwable exc)
	{
		if (isLevelEnabled(LEVEL_ERROR))
		{
			Log.wtf(tag, string, exc);
		}
	}
}
