/*
 * Static logging front end gated by a bit mask of levels: level n is enabled when bit n of logMask
 * is set. Error and critical messages reach Android's Log only while the error bit is on.
 */
package com.cyrifen.client.comms.core;

import android.util.Log;

public class Logger
{
	public static final boolean DEBUG_ENABLED = false;
	private static final String TAG = "SddModule";
	

	public static void debug(String message)
	{
		debug(TAG, message);
	}
	
	public static void debug(String tag, String message)
	{
		if(isLevelEnabled(LEVEL_DEBUG))
		{
		}
	}

	public static void debug(String tag, String message, Throwable exception)
	{
		if(isLevelEnabled(LEVEL_DEBUG))
		{
		}
	}
	
	public static void debugException(String tag, Throwable exception)
	{
		debug(tag, "Exception", exception);
	}
	
	public static void debugException(Throwable exception)
	{
		debugException(TAG, exception);
	}

	
	//Levels
	private static final int LEVEL_ERROR   = 0;
	private static final int LEVEL_WARN    = 1;
	private static final int LEVEL_INFO    = 2;
	private static final int LEVEL_DEBUG   = 3;
	private static final int LEVEL_VERBOSE = 4;

	//Masks
	private static final int LEVEL_NONE = 0;
	/**
	 * These are masks, not levels: 65535 sets bits 0 to 15, which enables every level defined
	 * here, while 0 disables all of them.
	 */
	private static final int LEVEL_ALL  = 65535;

	
	//Currently filtered mask
	private static int logMask = LEVEL_ALL;
	
	public static boolean isLevelEnabled(int level)
	{
		return isLevelSet(logMask, level);
	}
	/**
	 * Shifts 1 by the level, so LEVEL_DEBUG (3) tests mask & 8; a mask of 3 enables only error and
	 * warn.
	 */
	public static boolean isLevelSet(int mask, int level)
	{
		return (mask & (1 <<level)) > 0;
	}
	/**
	 * Takes a bit mask built from 1 << level values, not a level number.
	 */
	public static void setLogMask(int mask)
	{
		logMask = mask;
	}
	public static void error(String tag, String message)
	{
		if(isLevelEnabled(LEVEL_ERROR))
			Log.e(tag, message);
	}
	public static void error(String tag, String message, Throwable ex)
	{
		if(isLevelEnabled(LEVEL_ERROR))
			Log.e(tag, message, ex);
	}
	
	public static void critical(String tag, String text, Throwable ex)
	{
		if(isLevelEnabled(LEVEL_ERROR))
			Log.wtf(tag, text, ex);
	}
	
	
}
