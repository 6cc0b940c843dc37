/*
 * Error value of a code and a description that can be built from an ErrorCode, from raw values or
 * from a JSON string, and written back out as JSON.
 */
package com.cyrifen.client.comms.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse
{
	public static final String CODE_KEY = "code";
	public static final String DESCRIPTION_KEY = "description";
	
	private int code;
	private String description;
	
	public ErrorResponse(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	public ErrorResponse(ErrorCode error) {
		this(error, null);
	}
	
	/**
	 * A non-null customMsg replaces the enum's text but keeps its code, e.g. TIMEOUT with "Hub
	 * slow" gives code 2 and that message.
	 */
	public ErrorResponse(ErrorCode error, String customMsg) {
		this.code = error.getCode();
		if (customMsg != null)
			this.description = customMsg;
		else
			this.description = error.getDescription();
	}
	
	/**
	 * Throws JSONException for malformed text, a missing key, or a code that cannot be read as an
	 * int.
	 */
	public ErrorResponse(String errResp) throws JSONException {
		JSONObject jobj = new JSONObject(errResp);		
		code = jobj.getInt(CODE_KEY);
		description = jobj.getString(DESCRIPTION_KEY);
	}
	
	public int getCode() {
		return code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public JsonBuilder toJson()
	{
		 JsonBuilder jsonStr = new JsonBuilder();
		 jsonStr.putInt(CODE_KEY, code);
		 jsonStr.putObject(DESCRIPTION_KEY, description);
		 return jsonStr;
	 }
	 
	 @Override
	 public String toString()
	 {
		 return toJson().toJsonString();
	 }
}
