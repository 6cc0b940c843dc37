/*
 * JSONObject subclass whose put methods never throw JSONException: each typed put catches it,
 * reports it to ErrorAnalytics under its own number and returns this, so calls can chain. The
 * inherited put and putOpt overloads are overridden to route into those methods, so the no-throw
 * behaviour holds even when the object is used through a JSONObject reference.
 */
package com.cyrifen.client.comms.core;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose put methods report JSONException instead of throwing it.
 */
public class JsonBuilder	extends JSONObject
{
	private static final String TAG = "MyJSON";
	
	public JsonBuilder(){}
	
	/**
	 * Parsing is the one path that still throws JSONException on malformed input.
	 */
	public JsonBuilder(String jsonIn) throws JSONException
	{
		super(jsonIn);
	}
	
	public JsonBuilder putDouble(String name, double value)
	{		
		try
		{
			// Must call super.put: a plain put would dispatch to the override below, which calls
			// putDouble again and recurses without end. A NaN or infinite value is rejected and
			// reported, and the key is left as it was.
			super.put(name, value);
		}
		catch(JSONException jsEx)
		{
			ErrorAnalytics.reportThrowable(20008, jsEx);
		}
		return this;
	}
	
	public JsonBuilder putInt(String name, int value)
	{
		try
		{
			super.put(name, value);
		}
		catch(JSONException jsEx)
		{
			ErrorAnalytics.reportThrowable(20006, jsEx);
		}
		return this;
	}	
	
	public JsonBuilder putLong(String name, long value)
	{		
		try
		{
			super.put(name, value);
		}
		catch(JSONException jsEx)
		{
			ErrorAnalytics.reportThrowable(20007, jsEx);
		}
		return this;
	}
	
	public JsonBuilder putObject(String name, Object value)
	{		
		try
		{
			// A null value removes any existing mapping for name, as JSONObject.put does.
			super.put(name, value);
		}
		catch(JSONException jsEx)
		{
			ErrorAnalytics.reportThrowable(20004, jsEx);
		}
		return this;
	}
	
	public JsonBuilder putBoolean(String name, boolean value)
	{
		try
		{
			super.put(name, value);
		}
		catch(JSONException jsEx)
		{
			ErrorAnalytics.reportThrowable(20009, jsEx);
		}
		return this;
	}

	public String toJsonString()
	{
		return this.toString();
	}
	
	/**
	 * Put a value in the JSONObject, if the value is not null.
	 * 
	 * @param name
	 *            A key string.
	 * @param value
	 *            An object which is the value.
	 * @return this.
	 */
	public JsonBuilder putOptional(String name, Object value) {
	    // Unlike putObject, a null value leaves any existing mapping untouched.
	    if (value != null) {
	    	try 
	    	{
	    		super.put(name, value);
			} 
	    	catch (JSONException jsEx) 
	    	{
				ErrorAnalytics.reportThrowable(20005, jsEx);
			}
	    }
	    return this;
	}
	
	////////////////////////////////////////////////////
	// Method overrides
	////////////////////////////////////////////////////
	@Override
	public JSONObject put(String key, double value)
	{
		return putDouble(key, value);
	}
	
	@Override
	public JSONObject put(String key, int value)
	{
		return putInt(key, value);
	}
	
	@Override
	public JSONObject put(String key, long value)
	{
		return putLong(key, value);
	}

	@Override
	public JSONObject put(String key, Object value)
	{
		return putObject(key, value);
	}
	
	@Override
	public JSONObject put(String key, boolean value)
	{
		return putBoolean(key, value);
	}
	
	@Override
	public JSONObject putOpt(String key, Object value)
	{
		return putOptional(key, value);
	}

}
