/*
 * Sends an encrypted, signed action payload to a stored hub in two network steps. start() checks
 * the bsid and data options, loads the hub's stored credentials and requires a saved user
 * password, then sends a time-sync request. onTimeSuccess passes the returned timestamp to
 * performAction, which encrypts and signs with it and sends the action request. The outcome of
 * that request arrives through onActionSuccess or onActionError, and failures are reported through
 * dispatchError with an ErrorResponse.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.HmacSigner;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.request.ActionRequest;
import com.cyrifen.client.comms.request.TimeListener;
import com.cyrifen.client.comms.request.TimeSyncListener;
import com.cyrifen.client.comms.request.TimeSyncRequest;
import com.cyrifen.client.comms.storage.AesCrypt;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;

import org.appcelerator.kroll.KrollDict;

public class ActionProxy extends MyExtension implements TimeListener, TimeSyncListener {

	private final static String logTag = "ActionProxy";
	private final static boolean loggingEnabled = true;

	/**
	 * Set by start() before the time-sync request goes out; performAction reads the phone secret
	 * from it.
	 */
	private BasestationCredentials hub;
	private String hubId; 
	private String payload;
	
	private void performAction(long timestamp) {
		
		try{
			// The timestamp is also the cipher's second argument, so the same value must go into
			// the signed string and the request. payload stays plain text for a later start().
			String encrypted = new AesCrypt(hub.getPhoneSecret(), Long.toString(timestamp)).encrypt(payload);
			// The signed string is the decimal timestamp, a colon, then the ciphertext: timestamp
			// 42 with ciphertext "Qx9" gives "42:Qx9".
			String timestampPayload = Long.toString(timestamp) + ":" + encrypted;
			String signature = new HmacSigner(hub.getPhoneSecret()).sign(timestampPayload);
			
			HttpManager.send(new ActionRequest(this, hub, encrypted, timestamp, signature, true));
			
		} catch (Exception e) {
			// Uses the same analytics code, 20200, as the generic failure in start().
			ErrorAnalytics.reportThrowable(20200, e);
			dispatchError(new ErrorResponse(ErrorCode.UNKNOWN));
		}
	}
	
	@Override
	public void handleCreationDict(KrollDict options){
		
		super.handleCreationDict(options);
		
		// A missing key leaves the field null, and start() turns that into a MISSING_PARAMETER
		// error.
		hubId = options.optString("bsid", null);
		payload = options.optString("data", null);
	}
	
	@Override
	public void onActionError(ErrorResponse error) {
		
		try {
			dispatchError(error);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onActionSuccess(){
		
		try {
			// Success carries only the hub id, not any response body.
			dispatchSuccess(hubId);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onTimeError(ErrorResponse error) {
		
		try {
			dispatchError(error);
		} catch (Exception e) {
		}
	}

	@Override
	public void onTimeSuccess(long timestamp) {
		
		performAction(timestamp);
	}
	
	public void start(){
		
		try { 
			if (hubId == null) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
				return;
			}
			if (payload == null) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "No data provided"));
				return;
			}
			
			// A CredentialsException from this lookup is caught by the first catch and reported as
			// INVALID_STORED_CREDENTIALS, ahead of the generic handler.
			hub = CredentialStorage.getBasestation(hubId);
			
			if (!hub.hasUserPassword()) {
				dispatchError(new ErrorResponse(ErrorCode.NO_USER_PASSWORD, "User password must be saved to use this feature"));
				return;
			}
			
			// Nothing is encrypted yet; the server time arrives later in onTimeSuccess or
			// onTimeError.
			HttpManager.send(new TimeSyncRequest(this));
		} 
		catch (CredentialsException e) {
			
			dispatchError(new ErrorResponse(ErrorCode.INVALID_STORED_CREDENTIALS));
		}
		catch (Exception e) {
			
			ErrorAnalytics.reportThrowable(20200, e);
			dispatchError(new ErrorResponse(ErrorCode.UNKNOWN));
		}
	}
	
}
