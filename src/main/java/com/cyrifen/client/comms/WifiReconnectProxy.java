package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.DiscoveryListener;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.net.HubProcessListener;
import com.cyrifen.client.comms.net.UdpDiscovery;
import com.cyrifen.client.comms.request.SessionRequest;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessListener;
import com.cyrifen.client.comms.storage.ProcessManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.appcelerator.kroll.KrollDict;

/**
 * Asks the hub to rejoin a network, watches the phone's Wi-Fi every 2 s, and succeeds on the first
 * discovery result.
 */
public class WifiReconnectProxy extends MyExtension
  implements ProcessListener, DiscoveryListener, HubProcessListener
{
  private static final String LOG_TAG = "WifiReconnectProxy";

/* hub request (required) */
  private static final String KEY_BSID = "bsid";

/* wifi (required) */
  private static final String KEY_SSID = "ssid";

private String hubBsid;

private String networkName;

private ConnectionSettings wifiHelper;

private TimerTask pollTask;

  /**
   * Tracks completion task so we can ignore additional requests. 
   */
  boolean finished = false;
  int attempts = 0;
  private Timer timer = new Timer();
  
  /**
   * Starts at 0, so the first report of type 1 or 2 is always sent.
   */
  private int lastState;
  
  /**
   * Stop polling, release the Wi-Fi helper
   */
  final void cleanup() {
    // Both steps check for null, so this can run more than once. The Timer's thread ends too.
    if (this.wifiHelper != null) {
      this.wifiHelper.unregisterStateReceiver();
      this.wifiHelper = null;
    }
    if (this.pollTask != null) {
			this.pollTask.cancel();
      this.pollTask = null;
    }
    this.timer.cancel();
  }

  /**
   * Send a status message to JavaScript when the state type changes
   * 
   * 
   * @param type
   * @param message
   */
  private void reportStatus(int type, String message) {
    // Reports are deduplicated by type, so a change of message alone is not sent.
    if(!finished && type != lastState) {
      lastState = type;

      JsonBuilder json = new JsonBuilder();
      json.putInt("type",type);
      json.putObject("message",message);
      
      this.dispatchIntermediateResult(this.hubBsid, json.toString(), PendingProcess.STATE_PENDING, null);
    }
  }

  private void startPolling() {
    // The helper is created before the task so network changes are reported from the start. The
    // first poll runs after 2000 ms, then every 2000 ms.
    this.wifiHelper = new ConnectionSettings(CommsUtils.getContext(), this);
  	this.pollTask = new WifiReconnectTask(this);
    this.timer.schedule(pollTask, 2000L, 2000L);
  }
  
  final void requestHubLink() {
    UdpDiscovery.discover(this.hubBsid, this, 2);
  }

/**
 * @undocumented
 */
@Override
public void handleCreationDict(KrollDict options) {
  super.handleCreationDict(options);
  // Missing keys leave the fields null; start() rejects them before sending anything.
  hubBsid = options.optString(KEY_BSID,null);
  networkName = options.optString(KEY_SSID,null);
}

@Override
public void networkChange() {
  // Does nothing once cleanup has released the helper.
  if(this.wifiHelper != null) {
    if(this.wifiHelper.isCurrentSsid(this.networkName)) {
      reportStatus(2,String.format("Your phone is connected to %s. Searching for smart hub",this.networkName));
    } else { // not connected to correct network
      reportStatus(1,String.format("Please connect your phone to %s using your Wi-Fi settings",this.networkName));
    }
  }
}

/**
 * Forward process errors
 */
@Override
public void onProcessError(ErrorResponse error) {
  this.dispatchError(error);
}

/**
 * Callback for the final result from process
 */
@Override
public void onProcessFinalResult(String processId, String payload) {
  // NOTE This call-back is not implemented
}

/**
 * Callback for progress from process
 */
@Override
public void onProcessIntermediateResult(String processId, String payload, int type, String message) {
  // NOTE This call-back is not implemented
}

/**
 * @undocumented - udp ping returns error
 */
@Override
public void onUdpError(ErrorResponse error) {
  // NOTE This call-back is not implemented
}

/**
 * Process reconnect response from device
 */
@Override
public void onUdpResult(List hubs) {
  // Success is dispatched at most once. Cleanup runs on every result, including after stop().
  if (!finished) {
    finished = true;
    this.dispatchSuccess();
  }

  // on success, just unregister
  this.cleanup();
}

/**
 * Send the reconnect request to the hub and start polling
 * JAVASCRIPT
 */
public void start() {
  try {
    // Checks the hub id first, then the network name; only the first missing one is reported.
    if(!CommsUtils.isNonEmpty(this.hubBsid)) {
      this.dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER,"Smart Hub not specified"));
    } else if(!CommsUtils.isNonEmpty(this.networkName)) {
      this.dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER,"Network name not specified"));
    } else {
      
      
  JsonBuilder json = new JsonBuilder();
  json.putObject("ssid",this.networkName);
  String jsvar = json.toString();
  
  final PendingProcess process  = ProcessManager.createProcess((ProcessListener) this);
  final Session s = SessionRegistry.findByKey(this.hubBsid);
  HttpManager.send(new SessionRequest(process.getProcessId(), s, "app/res/network/reconnect", jsvar));
  
  this.startPolling();
    }
  }
  catch(Exception ex) {
    // Any failure while sending or starting the poll is reported as 20029 and answered with
    // UNKNOWN.
    ErrorAnalytics.reportThrowable(20029,ex);
    this.dispatchError(ErrorCode.UNKNOWN);
  }
}

/**
 * This request is cancellable
 * JAVASCRIPT
 */
public void stop()  {
  this.finished = true;
}

}
