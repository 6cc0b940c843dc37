/*
 * Static helpers shared across the comms code: a readable device name, hex dumps of byte arrays
 * for logging, a shared scheduler for delayed and repeating jobs, common JSON key names, and
 * access to the application context. The scheduler is created on first use and rebuilt if it has
 * been shut down, so callers never have to start it themselves.
 */
package com.cyrifen.client.comms.core;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.appcelerator.titanium.TiApplication;

public class CommsUtils
{	
	/////////////////////////////////////////////////////////
	// GENERAL
	/////////////////////////////////////////////////////////
	
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive: maker "acme" with model "acme X1" gives "Acme X1",
		// but maker "Acme" with the same model gives "Acme acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	public static String bytesToHex(byte[] bytes)
    {
		String str = "";
		if (bytes != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (int i = 0; bytes != null && i < bytes.length; i++)
			{
				// Each byte becomes a space and two upper-case hex digits, with negative bytes
				// shown unsigned: {0x0A, -1} gives "[ 0A FF]", and an empty array gives "[]".
				sb.append(String.format(" %02X",bytes[i]));
			}
			sb.append("]");
			str = sb.toString();
		}
		else
			str = "Null byte array";
			
		return str;
    }
	
	/**
	 * Synchronized so that concurrent first calls build only one pool of five threads; a shut-down
	 * pool is replaced because it would reject new tasks.
	 */
	private static synchronized void ensureScheduler()
	{
		if(scheduler == null || scheduler.isShutdown())
		{
			scheduler = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(5, new NamedThreadFactory("GlobalSchedule"));
		}
	}
	private static ScheduledThreadPoolExecutor scheduler;
	
	public static ScheduledFuture scheduleDelayed(Runnable task, long delayMillis)
	{
		ensureScheduler();
		return scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
	
	public static ScheduledFuture scheduleRepeating(Runnable task, long initialDelayMillis, long intervalMillis)
	{
		ensureScheduler();
		// Fixed delay: each run starts intervalMillis after the previous run finishes, so a slow
		// run pushes the next one back instead of overlapping it.
		return scheduler.scheduleWithFixedDelay(task, initialDelayMillis, intervalMillis, TimeUnit.MILLISECONDS);
	}
	
	
	/////////////////////////////////////////////////////////
	// STRING / JSON utilities
	/////////////////////////////////////////////////////////
	
	//Generic response json key
	public static final String CODE_KEY = "code";
	/**
	 * Same key strings that ErrorCode and ErrorResponse use for their JSON.
	 */
	public static final String DESCRIPTION_KEY = "description";
	public static final String RESULT_KEY = "result";
	
	//Basic service commands
	public static final String STATE_KEY = "state";
	
	////////////////////////////////
	//Basestation messages
	public static final String BSID_KEY	= "bsid";
	public static final String SESSION_ID_KEY = "sessionId";
	public static final String SESSION_SECRET_KEY = "sessionSecret";
	public static final String COMMUNICATION_TYPE_KEY = "communicationType";
	public static final String DATA_KEY = "data";
	public static final String TIME_KEY = "time";
	public static final String SESSION_SIG_KEY = "sessionSig";
	public static final String BS_SIG_KEY = "bsSig";
	public static final String IP_KEY = "ip";
	public static final String USER_KEY = "user";
	public static final String PASS_KEY = "pass";
	public static final String INFO1_KEY = "info1";
	public static final String INFO2_KEY = "info2";
	
	//Phone table stuff
	public static final String PHONE_ID_KEY = "phoneId";
	public static final String PHONE_SIGNATURE_KEY = "phoneSignature";
	public static final String PHONE_PASSWORD_KEY = "phonePassword";
	public static final String USER_PASSWORD_KEY = "userPassword";
	
	//Generic
	public static final String MESSAGE_KEY = "message";
	public static final String COUNT_KEY = "count";
	public static final String LIST_KEY = "list";
	
	public static final String BASESTATION_ORDER_KEY	= "basestationOrder";
		public static final String HOTSPOT_SESSION_KEY	= "hotspotSession";
	
	/**
	 * False for null and for "", but true for whitespace-only strings such as " ".
	 */
	public static boolean isNonEmpty(String str) {
		return str != null && !str.isEmpty();
	}
	
	
	public static Context getContext() {
		return TiApplication.getInstance().getApplicationContext();
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as given; null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
