/*
 * Fixed table of errors, each pairing a numeric code with a user-facing message. Going by the
 * descriptions, the numbers fall into ranges: general results below 50, network and app-state
 * problems in the 50s, session and login at 600, stored credentials at 620, hub discovery and
 * Wi-Fi setup at 650, device results from 900, and device registration, deregistration and command
 * acknowledgements from 1000. toJson writes the same code and description keys that ErrorResponse
 * reads back.
 */
package com.cyrifen.client.comms.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codes are not contiguous and do not follow declaration order, so store or send getCode(), never
 * ordinal(); inserting a constant shifts ordinals but not codes.
 */
public enum ErrorCode {
	
	/**
	 * Zero is the success value; every other code is an error.
	 */
	OK(0, "OK"),
	UNKNOWN(1, "Unknown"),
	TIMEOUT(2, "Timeout"),
	INVALID_INPUT(3, "Invalid input"),
	PARSE_ERROR(4, "Parse error"),
	MISSING_PARAMETER(5, "Missing parameter"),
	NOT_FOUND(6, "Not found"),
	SERVER_ERROR(7, "Server error"),
	NEEDS_ADMIN(8, "Unauthorised"),
	BASESTATION_OFFLINE(9, "Smart Hub is not currently online or is unreachable."),
	PHONE_DEREGISTERED(10, "Phone deregistered"),
	PHONE_DISABLED(11, "Phone disabled"),
	USER_DISABLED(12, "User disabled"),
	HUB_HARDWARE_BUSY(13, "Hub hardware is busy"),
	PROCESS_CANCELLED(14, "Process has been cancelled"),
	BAD_PRIVILEGES(15, "Insufficient privileges"),
	BAD_SECURITY(16, "Rejected due to security error"),
	USER_TIMEOUT(17,  "Button not pressed in time"),
	USER_NOT_FOUND(18, "User not found"),
	PHONE_NOT_FOUND(19, "Phone not found"),
	DEVICE_NOT_FOUND(20, "Device not found"),
	CANNOT_DISABLE_SELF(21, "You cannot perform this action on yourself"),
	DEVICE_FEATURE_NOT_SUPPORTED(22, "This feature is not supported"),
	FEATURE_DISABLED(23, "This feature is not enabled"),
	NO_LONGER_VALID(24, "This action is no longer valid"),

	
	/**
	 * Codes 50 to 57 cover connectivity and app state, such as Wi-Fi being off or the app being in
	 * the background (56).
	 */
	UNKNOWN_NETWORK_ERROR(50, "Unknown network error"),
	WIFI_DISABLED(51, "Wi-Fi disabled"),
	COULD_NOT_FIND_SERVER(52, "Could not find server"),
	NO_INTERNET_ACCESS(53, "No internet access"),
	SSL_CERTIFICATE_ERROR(54, "Network security error"),
	NO_WIFI_CONNECTION(55, "No Wi-Fi connection"),
	IN_BACKGROUND(56, "Unable to complete action in power saving mode"),
	CLOCK_SYNC_ERROR(57, "Poor network conditions. Could not sync time"),
	
	
	INVALID_SESSION(600, "Invalid Session"),
	BAD_LOGIN(601, "Bad login"),
	BAD_REGISTRATION_CREDENTIALS(602, "Bad registration credentials"),
	
	
	NO_STORED_CREDENTIALS(620, "No stored credentials"),
	NO_USER_PASSWORD(621, "No user password"),
	INVALID_STORED_CREDENTIALS(622, "Invalid stored credentials"),
	
	NO_UDP_RESULTS(650, "Could not find Smart Hub"),
	WIFI_SETUP_NOT_VERIFIED(651, "Could not verify Wi-Fi setup"),
	WIFI_SETUP_MANUAL_TIMEOUT(652, "Setup timed out. Please make sure you connect to the correct network"),
		
	
	DUMMY_ERROR(899, "Dummy error"),
	
	//Data: device errors
	DEVICE_BUSY(900, "Smart Device busy"),
	DEVICE_NOT_AVAILABLE(901, "Smart Device not available"),
	DEVICE_RESPONSE_UNKNOWN(902, "Smart Device response unknown"),
	COMMAND_ALREADY_QUEUED(903, "Command already pending"),
		HARDWARE_FAILURE(904, "Hardware failure"),
	CODESET_TIMEOUT(910, "Codeset timeout"),
	CODESET_FULL(911, "Transmitter memory full"),
	CODESET_BUSY(912, "Codeset busy"),
	CODESET_NOT_AVAILABLE(913, "Codeset function not available"),
	PARTOPEN_FAIL(915, "Part open set fail"),
	
	DEVICE_SETUP_FAIL(920, "Device setup fail"),
	
	
	//Data: Registration related errors
	//Timeout
		DEVICE_REGISTER_TIMEOUT(1000, "Smart device timeout"),
		/**
		 * Descriptions repeat: 1000, 1002, 1010 and 1012 all read "Smart device timeout", so tell
		 * errors apart by code, not by text.
		 */
		DEVICE_REGISTER_PROTOCOL_VIOLATION(1001, "Smart device protocol error"),
	//Ack
		DEVICE_REGISTER_ACK_TIMEOUT(1002, "Smart device timeout"),
		DEVICE_REGISTER_ACK_FULL(1003, "Smart Hub memory is full! Contact your installer for more advice"),
		DEVICE_REGISTER_ACK_INVALID(1004, "Invalid registration code"),
		DEVICE_REGISTER_ACK_USED(1005, "This Smart device is already registered?!"),
		DEVICE_REGISTER_ACK_REJECT(1006, "Smart device registration rejected"),
		DEVICE_REGISTER_ACK_CANCELLED(1007, "Smart device registration cancelled"),
		DEVICE_REGISTER_FORCE_KILLED(1008, "Smart device registration could not complete"),
		
	//Data: Deregistration related errors
	//Timeout
		DEVICE_DEREGISTER_TIMEOUT(1010, "Smart device timeout"),
	//Ack
		DEVICE_DEREGISTER_ACK_TIMEOUT(1012, "Smart device timeout"),
		DEVICE_DEREGISTER_ACK_FULL(1013, "Smart Hub memory is full! Contact your installer for more advice"),
		DEVICE_DEREGISTER_ACK_INVALID(1014, "Invalid"),
		DEVICE_DEREGISTER_ACK_USED(1015, "Smart device deregistration rejected"),
		DEVICE_DEREGISTER_ACK_REJECT(1016, "Smart device deregistration cancelled"),
		DEVICE_DEREGISTER_ACK_CANCELLED(1017, "Smart device deregistration cancelled"),
		DEVICE_DEREGISTER_FORCE_KILLED(1018, "Smart device deregistration could not complete"),
		
	
	//Data: RejectedKey Errors
	WDN_ACK_TIMEOUT(1020, "Smart Device timeout on response"),
	WDN_ACK_BUSY(1022, "Smart Device is busy"),
	WDN_ACK_HOST_BUSY(1023, "Smart Device host is busy"),
	WDN_ACK_REPEAT(1024, "Smart Device command repeat"),
	WDN_ACK_REJECT(1025, "Smart Device command rejected"),
	WDN_ACK_INVALID(1026, "Smart Device invalid command"),
	WDN_ACK_EMPTY(1027, "Invalid: Empty"),
	WDN_ACK_FULL(1028, "Invalid: Full"),
	WDN_ACK_USED(1029, "Invalid: Already used"),
	WDN_ACK_FAIL(1030, "Smart device communication failed"),
	WDN_ACK_CANCELLED(1031, "Smart device command cancelled"),
	
	
	/**
	 * The semicolon ends the constant list; new constants go before it, each with a code not used
	 * elsewhere, since nothing here checks for duplicates.
	 */
	WDN_ACK_UNKNOWN(1032, "Smart device malformed response");
	
	/**
	 * Both fields are final and set once per constant, so the table is fixed when the class loads.
	 */
	private final int code;
	private final String description;
	
	private ErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	/**
	 * These keys match ErrorResponse's, so ErrorResponse(String) can parse toJsonString() output.
	 */
	public static final String CODE_KEY = "code";
	public static final String DESCRIPTION_KEY = "description";

	private ErrorCode(String errRespStr) throws JSONException
	{
		JSONObject jobj = new JSONObject(errRespStr);		
		this.code = jobj.getInt(CODE_KEY);
		this.description = jobj.getString(DESCRIPTION_KEY);
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Builds a new object on each call, e.g. TIMEOUT gives {"code":2,"description":"Timeout"}.
	 */
	public JsonBuilder toJson()
	{
		 JsonBuilder jsonStr = new JsonBuilder();
		 jsonStr.putInt(CODE_KEY, code);
		 jsonStr.putObject(DESCRIPTION_KEY, description);
		 return jsonStr;
	 }
	 
	 public String toJsonString()
	 {
		 return toJson().toString();
	 }
	 
	 /**
	  * Plain text, e.g. "2: Timeout"; use toJsonString() for JSON, unlike ErrorResponse, whose
	  * toString is JSON.
	  */
	 @Override
	 public String toString()
	 {
		 return code + ": " + description;
	 }
}
