/*
 * Logs into a hub and registers the resulting session, choosing the route from serverType. start()
 * validates the options and loads stored credentials when a hub id is given. It then either runs
 * UDP discovery on the local network or goes straight to the cloud URL. onUdpResult connects to
 * the first discovered device over the LAN, and onUdpError falls back to the cloud only in
 * automatic mode. onConnectSuccess registers and polls the session, updates the stored password
 * and admin flag, then reports the hub key and status.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.BackgroundListener;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.DiscoveredDevice;
import com.cyrifen.client.comms.net.DiscoveryListener;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.net.UdpDiscovery;
import com.cyrifen.client.comms.request.ConnectListener;
import com.cyrifen.client.comms.request.ConnectRequest;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;

import java.util.List;

import org.appcelerator.kroll.KrollDict;

public class ConnectProxy extends MyExtension implements ConnectListener, DiscoveryListener {
	private static final String logTag = "ConnectProxy";
    
	private BasestationCredentials hub;
	/**
	 * Optional in automatic mode; LAN and cloud modes require it.
	 */
	private String hubId;
	/**
	 * When it is null or empty and a hub id is given, start() uses the stored password instead.
	 */
	private String userPassword;
	private boolean rememberMe;	
	// 0 = automatic, 1 = LAN discovery, 2 = cloud, 3 = hotspot
	private int serverType;
	/**
	 * start() or the UDP callbacks fill this in just before sendConnectRequest, which reads it
	 * together with serverType.
	 */
	private String serverUrl;
	
	private void discoverOverUdp() {
		UdpDiscovery.discover(hubId, this, 2);
	}
    
	private void sendConnectRequest() {

		try {
			// hub and userPassword can still be null in automatic mode without a hub id; they are
			// passed as they stand.
			HttpManager.send(new ConnectRequest(this, serverType, serverUrl, hub, userPassword));
		} 
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20016, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
	
	@Override 
	public void handleCreationDict(KrollDict options){
	
		super.handleCreationDict(options);
		
		userPassword = options.optString("userPassword", null);
		hubId = options.optString("bsid", null);
		serverType = options.optInt("serverType", 0);
		rememberMe = options.optBoolean("rememberMe", false);
	}
	
	@Override
	public void onConnectError(ErrorResponse error) {
		
		try {
			dispatchError(error);
		} 
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20017, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}

	@Override
	public void onConnectSuccess(Session session, String status) {

		SessionRegistry.register(session);
		session.startPolling();

		// hub is loaded only when start() had a hub id, so an automatic connect without one skips
		// every credential update.
		if (hub != null) {
			
			// Save the credentials if the 'Remember Me' option was ticked
			if (rememberMe) {
				hub.setUserPassword(userPassword);
				CredentialStorage.saveBasestation(hub);
			}
			else {
				hub.clearUserPassword();
				CredentialStorage.saveBasestation(hub);
			}
		    
			// Keeps the stored admin flag equal to session.isAdmin(), and saves again only
			// when it differs.
			if (session.isAdmin() != hub.isAdmin()) {
			    hub.setAdmin(session.isAdmin());
			    CredentialStorage.saveBasestation(hub);
			}
		    
			CyriFenCommsModule.instance.updateBasestationInformation(hubId);
		}
		
		// Reports the session's own hub key, which is available even when no hub id was given.
		dispatchSuccess(session.getHubKey(), status);
		
		CyriFenCommsModule.instance.fireCredentialsEvent();
	}
	
	@Override
	public void onUdpError(ErrorResponse error) {
		
		CyriFenCommsModule.instance.fireWifiConnectFailureModuleErrorEvent("ConnectProxy Failure");
		
		// Only automatic mode falls back: serverType 0 switches to the cloud URL and type 2, while
		// an explicit LAN request fails with NO_UDP_RESULTS.
		if (serverType == 0) {
			serverUrl = ApiConfig.cloudBaseUrl;
			serverType = 2;
			
			sendConnectRequest();
		}
		else {
			dispatchError(ErrorCode.NO_UDP_RESULTS);
		}
	}

	@Override
	public void onUdpResult(List devices) {
		
		try {   
		    // Only the first device is used; an empty list makes get(0) throw, which ends in the
		    // UNKNOWN error below.
		    String address = ((DiscoveredDevice)devices.get(0)).getIp();
	    	
		    serverUrl = ApiConfig.buildBaseUrl(address);
		    serverType = 1;

		    sendConnectRequest();
		} 
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20015, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}

	public void start() { 

		try {
			// The hotspot mode is rejected here, before any other check.
			if (serverType == 3) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "This usage has been deprecated"));
				return;
			}
			
			// Connecting is refused while the app is in the background.
			if (BackgroundListener.getInstance().isInBackground()) {
				dispatchError(new ErrorResponse(ErrorCode.IN_BACKGROUND));
				return;
			}
			
			if (hubId != null) {
				hub = CredentialStorage.getBasestation(hubId);

				// A password given in the options takes precedence; otherwise the stored one is
				// used.
				if (!CommsUtils.isNonEmpty(userPassword)) {
					userPassword = hub.getUserPassword();
				}
			}
			else {
				// Without a hub id only automatic mode continues, because LAN and cloud modes are
				// rejected here.
				switch (serverType) {
				case 1:
				case 2:
					dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
					return; // Exit cleanly
				}
			}
			
			// Restore default binding to WiFi
			ConnectionSettings.bindProcessToWifi(false);
		    
			ConnectionSettings wifiHelper = CyriFenCommsModule.instance.getWifiHelper();
		    
			switch (serverType) {
			default:
				// Automatic mode runs discovery on Wi-Fi; otherwise it goes to the cloud and sets
				// serverType to 2, so that onUdpError's fallback no longer applies.
				if (wifiHelper.isWifiConnected()) {
					discoverOverUdp();
				}
				else {
					serverUrl = ApiConfig.cloudBaseUrl;
					serverType = 2;
					
					sendConnectRequest();
				}
				break;
			case 1: 
				// LAN mode needs Wi-Fi both enabled and connected, checked in that order.
				if (!(wifiHelper.isWifiEnabled())) {
					dispatchError(ErrorCode.WIFI_DISABLED);
				}
				else if (!(wifiHelper.isWifiConnected())) {
					dispatchError(ErrorCode.NO_WIFI_CONNECTION);
				}
				else {
					discoverOverUdp();
				}
				break;
			case 3: 
				if (!(wifiHelper.isWifiEnabled())) {
					dispatchError(ErrorCode.WIFI_DISABLED);
				}
				else if (!(wifiHelper.isWifiConnected())) {
					dispatchError(ErrorCode.NO_WIFI_CONNECTION);
				}
				else {
					serverUrl = ApiConfig.getHotspotUrl();
					sendConnectRequest();
				}
				break;
			case 2:
				serverUrl = ApiConfig.cloudBaseUrl;
				sendConnectRequest();
				break;
			}
		} 
		catch (CredentialsException e) {
			ErrorAnalytics.reportThrowable(20013, e);
			dispatchError(ErrorCode.INVALID_STORED_CREDENTIALS);
		}
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20014, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
}
