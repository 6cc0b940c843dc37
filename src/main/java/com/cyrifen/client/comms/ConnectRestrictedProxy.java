package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.request.ConnectRestrictedListener;
import com.cyrifen.client.comms.request.ConnectRestrictedRequest;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;

import org.appcelerator.kroll.KrollDict;

/**
 * Connects to a stored hub through the cloud only, with no user password. The session is marked
 * restricted before it is registered.
 */
public class ConnectRestrictedProxy extends MyExtension implements ConnectRestrictedListener {
	private static final String logTag = "ConnectProxy";
	
	private String hubId;
	private BasestationCredentials hub;
	
	@Override 
	public void handleCreationDict(KrollDict options){
	
		super.handleCreationDict(options);
		
		hubId = options.optString("bsid", null);
	}
	
	@Override
	public void onConnectRestrictedError(ErrorResponse error) {
		
		dispatchError(error);
	}

	@Override
	public void onConnectRestrictedSuccess(Session session, String status) {

		// The flag is set before registering and polling, so the session is already restricted when it is
		// found through SessionRegistry.
		session.setRestricted(true);
		SessionRegistry.register(session);
		session.startPolling();
		
		dispatchSuccess(session.getHubKey(), status);
		
		CyriFenCommsModule.instance.fireCredentialsEvent();
	}
	
	public void start() { 

		try {
			if (hubId != null) {
				// Stored credentials that can't be read raise CredentialsException, which is
				// reported as INVALID_STORED_CREDENTIALS.
				hub = CredentialStorage.getBasestation(hubId);
			}
			else {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
				return; // Exit cleanly
			}
			
			// Restore default binding to WiFi
			ConnectionSettings.bindProcessToWifi(false);
		    
			// Always the cloud; LAN discovery and hotspot are never tried here.
			int serverType = 2;
			String serverUrl = ApiConfig.cloudBaseUrl;
					
			HttpManager.send(new ConnectRestrictedRequest(this, serverType, serverUrl, hub));
		} 
		catch (CredentialsException e) {
			ErrorAnalytics.reportThrowable(20018, e);
			dispatchError(ErrorCode.INVALID_STORED_CREDENTIALS);
		}
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20019, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
}
