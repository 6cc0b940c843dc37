/*
 * Time helpers whose millisecond values come from System.nanoTime, a monotonic clock with an
 * arbitrary origin, so they suit deadlines and intervals but not wall-clock dates.
 */
package com.cyrifen.client.comms.core;

import android.os.SystemClock;

public class Clock
{
	private static final long NANOS_PER_MILLI = 1000000;
	private static final long MILLIS_PER_SECOND = 1000;

	public static long currentNanos()
	{
		return System.nanoTime();
	}


	public static long millisFromNow(long millisInTheFuture)
	{
		return Clock.currentMillis() + millisInTheFuture;
	}


	public static long currentMillis()
	{
		return currentNanos() / NANOS_PER_MILLI;
	}
	
	
	/**
	 * Pass a value from millisFromNow, not a wall-clock time; being exactly at the deadline still
	 * counts as not past.
	 */
	public static boolean isPastDeadline(long deadlineMillis)
	{
		return Clock.currentMillis() > deadlineMillis;
	}


	public static long elapsedRealtime()
	{
		// Milliseconds since boot, including time spent in deep sleep
		return SystemClock.elapsedRealtime();
	}
}
