/*
 * Connects to a hub through its own Wi-Fi hotspot and waits for admin approval, reporting each
 * stage as an intermediate result. From construction, a ConnectionSettings helper calls
 * networkChange, which maps the current Wi-Fi SSID to a ConnectionState that updateState
 * dispatches. start() releases that helper, binds the process to Wi-Fi and sends a connect request
 * without credentials to the hotspot URL. On success the session is registered and polled, and an
 * admin request is sent under a new pending process. Polled responses go to ProcessManager,
 * progress moves the state to WaitingForAdmin, and the final result sets stopped so that no
 * further states are dispatched.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.net.HubProcessListener;
import com.cyrifen.client.comms.request.ConnectListener;
import com.cyrifen.client.comms.request.ConnectRequest;
import com.cyrifen.client.comms.request.SessionListener;
import com.cyrifen.client.comms.request.SessionRequest;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessListener;
import com.cyrifen.client.comms.storage.ProcessManager;

import org.appcelerator.kroll.KrollDict;

public class ConnectHotspotProxy extends MyExtension implements ConnectListener, SessionListener, ProcessListener, HubProcessListener {
    
	private static final String logTag = "ConnectHotspotProxy";
	/**
	 * Whole-string match: a prefix of two or three uppercase letters, '&', '_' or '-', then
	 * exactly eight uppercase hex digits.
	 */
	private static final String ssidPattern = "^([A-Z&_-]{2,3})([0-9A-F]{8})$";
	
	private ConnectionSettings wifiHelper;
	private PendingProcess adminCheck;
	
	/**
	 * Once true, updateState and requestAdminCheck return at once and start() does nothing; stop()
	 * and the final process result set it.
	 */
	private boolean stopped = false;
	
	String hubId;
	String hubName;
	Session connection; 

	/**
	 * Holds the last state and message that were dispatched successfully; updateState compares
	 * against them to suppress repeats.
	 */
	private ConnectionState state = ConnectionState.NotConnected;
	private String statusMessage = "";
	/**
	 * Holds the highest percent seen so far; equal or lower progress reports are dropped.
	 */
	int intermediateProgress = 0;
	
	private final int maxErrors = 3;
	/**
	 * Counts session errors across all admin checks and is never reset, so the retry limit applies
	 * for the lifetime of this proxy.
	 */
	private int errorCount = 0;
	
	public ConnectHotspotProxy(){
		resetWifiHelper();
	}
	
	private void resetWifiHelper() {
		
		if (wifiHelper != null) {
			// Unregisters the old receiver under the helper's lock, which networkChange also
			// takes, so the two do not run on the same helper at once.
			synchronized (wifiHelper) {
				wifiHelper.unregisterStateReceiver();
				wifiHelper = null;
			}
		}
            
		wifiHelper = new ConnectionSettings(CommsUtils.getContext(), this);
		
		if (wifiHelper == null)
			CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(20147);
	}
	
	private void updateState(ConnectionState newState, String newStatusMessage) {
	
		if (stopped)
			return;
	
		// Only a changed state or message is dispatched; two networkChange calls that both see
		// "Not connected" produce one event.
		if ((newState != state) || (!newStatusMessage.equals(statusMessage))) {
			String processId = "";
		
			// The process id is only reported for states beyond level 2
			if ((newState.code > 2) && (adminCheck != null))
				processId = adminCheck.getProcessId();
			
			// The new state is recorded only when dispatch succeeds, so a failed dispatch is tried
			// again on the next identical update.
			boolean success = dispatchIntermediateResult(hubId, newStatusMessage, newState.getCode(), processId);
			
			if (success) {
				state = newState;
				statusMessage = newStatusMessage;
			}
		}
	}
	
	private static boolean isValidSsid(String ssid) {
	
		// String.matches requires the whole SSID to fit: "XY0123ABCD" matches, while lowercase hex
		// digits or a nine-digit tail do not.
		return ssid.matches(ssidPattern);
	}
	
	private void releaseWifiHelper() {
		
		if (wifiHelper != null) {
			synchronized (wifiHelper) {
				wifiHelper.unregisterStateReceiver();
				wifiHelper = null;
			}
		}
	}
	
	private void requestAdminCheck() {
		
		if (stopped)
			return;
		
		if (adminCheck != null) {
			try {
				// The previous process is removed before a new one is made, so a retry replaces
				// it; a failure to remove it is only reported to analytics.
				ProcessManager.removeProcess(adminCheck);
			}
			catch (Exception e) {
				ErrorAnalytics.reportThrowable(20143, e);
			}
		}
		
		adminCheck = ProcessManager.createProcess((ProcessListener) this);
		
		// The hub name from the connect status is the request body, and this proxy is the
		// SessionListener for the reply.
		HttpManager.send(new SessionRequest(this, adminCheck.getProcessId(), connection, "app/res/admin", hubName));
	}
	
	@Override 
	public void handleCreationDict(KrollDict options){
		
		super.handleCreationDict(options);
		
		// Reports the current Wi-Fi state once, as soon as the proxy is created.
		networkChange();
	}

	@Override
	public void networkChange() {
	
		try {
			if (wifiHelper == null) {
				CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(20145);
				// Without a helper the state is reported as ConnectedToHotspot with "Unknown", the
				// same as when the SSID cannot be read.
				updateState(ConnectionState.ConnectedToHotspot, "Unknown");
				return;
			}
			
			synchronized (wifiHelper) {
				if (wifiHelper.isWifiConnected()) {
					String ssid = wifiHelper.getCurrentSsidUnquoted();
					
					if (ssid != null) {
						if (isValidSsid(ssid))
							updateState(ConnectionState.ConnectedToHotspot, ssid);
						else
							updateState(ConnectionState.NotConnected, ssid);
					}
					else {
						updateState(ConnectionState.ConnectedToHotspot, "Unknown");
					}
				}
				else {
					updateState(ConnectionState.NotConnected, "Not connected");
				}
			}
		}
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20146, e);
		}
	}

	@Override
	public void onConnectError(ErrorResponse error) {
	
		// Undoes the Wi-Fi binding made in start() before the error is reported.
		ConnectionSettings.bindProcessToWifi(false);
		
		dispatchError(error);
		
		ErrorAnalytics.reportCode(20142);
	}
	
	@Override
	public void onConnectSuccess(Session session, String status) {
	
		try { 
			// The session is registered and polling before the admin check, because that request
			// and its replies go over this session.
			session.setCredentialsPosted(true);
			SessionRegistry.register(session);
			session.startPolling();
			
			// The connect status string is kept as the hub name; it is both the CheckingAdmin
			// message and the admin request body.
			this.hubName = status;
			this.hubId = session.getHubKey();
			this.connection = session;
		
			updateState(ConnectionState.CheckingAdmin, hubName);
			
			requestAdminCheck();
		} 
		catch (Exception e) {
			
			ErrorAnalytics.reportThrowable(20141, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
	
	@Override
	public void onProcessError(ErrorResponse error) {
		
		ConnectionSettings.bindProcessToWifi(false);
		
		// Drops the session registered in onConnectSuccess, so a failed admin check leaves no
		// registered session for the hub.
		SessionRegistry.removeByKey(hubId);
		
		dispatchError(error);
	}
	
	@Override
	public void onProcessFinalResult(String bsid, String payload) {

		try {
			Session ses = SessionRegistry.findByKey(bsid);
			
			// Clears the flag set in onConnectSuccess, then stops further state updates before
			// success is reported.
			ses.setCredentialsPosted(false);
			
			stopped = true;
			
			dispatchSuccess(hubId, payload);
			
			CyriFenCommsModule.instance.fireCredentialsEvent();
		}
		catch (Exception e) {
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
	
	@Override
	public void onProcessIntermediateResult(String requestKey, String status, int percent, String payload) {
		
		// Progress may only rise: a report of 40 after one of 60 is ignored and sends no state
		// update.
		if (percent > intermediateProgress) {
			intermediateProgress = percent;
			updateState(ConnectionState.WaitingForAdmin, status);
		}
	}
	
	@Override
	public void onSessionError(String processId, ErrorResponse error) {

		// The post-increment allows three retries: errors one to three see counts 0, 1 and 2 and
		// resend the admin check, and the fourth sees 3 and fails the process with this error.
		if (errorCount++ < maxErrors) {
			requestAdminCheck();
		}
		else {
			try {
				ProcessManager.failProcessById(processId, error);
				ErrorAnalytics.reportCode(20144);
			}
			catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onSessionSuccess(String response) { 
		
		try{
			// Polled responses are handed to ProcessManager under the hub id, which is the path by
			// which results for adminCheck come back.
			ProcessManager.handleMessages(hubId, response);
		}
		catch(Exception e){
			
		}
	}
	
	public void start() {
		
		try { 
			if (stopped)
				return;
			
			// Both readings are taken before releaseWifiHelper discards the helper.
			boolean isWifiEnabled = wifiHelper.isWifiEnabled();
			boolean isWifiConnected = wifiHelper.isWifiConnected();
			
			releaseWifiHelper();
			
			if (!(isWifiEnabled)) {
				dispatchError(ErrorCode.WIFI_DISABLED);
				return;
			}
			
			if (!(isWifiConnected)) {
				dispatchError(ErrorCode.NO_WIFI_CONNECTION);
				return; 
			}
			
			ConnectionSettings.bindProcessToWifi(true);
			
			// Uses server type 3 with no stored credentials or password; the reply comes to
			// onConnectSuccess or onConnectError.
			HttpManager.send(new ConnectRequest(this, 3, ApiConfig.getHotspotUrl(), null, null));
		} 
		catch (Exception e) {
			
			ErrorAnalytics.reportThrowable(20140, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
	
	public void stop() {
		// The flag is set before the helper is released, so late callbacks no longer dispatch
		// state.
		stopped = true;
		
		releaseWifiHelper();
	}
}
