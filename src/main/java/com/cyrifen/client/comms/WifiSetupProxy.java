/*
 * Drives a hub's Wi-Fi setup from JavaScript. start sends the SSID and password to the hub over
 * its session, then watches the phone's Wi-Fi while a 45-second one-shot timeout runs. When
 * networkChange or onManualTimeout finds the phone on the target SSID, onConnected cancels the
 * timeout and starts a timer that runs a verify task every 3 seconds. requestHubLink starts UDP
 * discovery for the hub; a reply in onUdpResult ends setup with one success. Status text reaches
 * JavaScript as intermediate results only when the text changes. The finished flag, set by stop or
 * by success, blocks later status and repeat successes.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.core.Logger;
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

public class WifiSetupProxy extends MyExtension
implements ProcessListener, DiscoveryListener, HubProcessListener
{
  private static final String LOG_TAG = "WifiSetupProxy";

/* hub request (required) */
  private static final String KEY_BSID = "bsid";

/* wifi (required) */
  private static final String KEY_SSID = "ssid";
  /**
   * Read with getString rather than optString, unlike the other two options.
   */
  private static final String KEY_PASS = "pass";

  /**
   * Used both as the delay before the first hub poll and as the gap between polls.
   */
  private static final long POLL_INTERVAL_MS = 3000L;

  static final int MAX_FAILURES = 3 * 5;

  /**
   * A single delay, not a period. The timeout task fires once, 45 seconds after setup begins,
   * unless it is cancelled first.
   */
  private static final long MANUAL_TIMEOUT_MS = 45000L;

  /**
   * Setup states
   */
  private static final int STATE_CONNECTING   = 1;
  private static final int STATE_CONNECTED    = 2;

private String password;
private String hubBsid;
private String networkName;
/**
 * 0 before start, STATE_CONNECTING after beginSetup, and STATE_CONNECTED once onConnected has run.
 * networkChange uses it to call onConnected only once.
 */
private int state = 0;
/**
 * Repeated status is detected by comparing message text, not by type.
 */
private String lastMessage;

/**
 * Watches the Wi-Fi state and reports network changes.
 */
private ConnectionSettings wifiHelper;

/**
 * Timer for the manual setup timeout
 */
private Timer manualTimeoutTimer;
private TimerTask pollTask;


/**
 * Timer polling for the hub.
 */
private Timer pollTimer;

  // Flags
  boolean finished = false;

  /**
   * Counts only UDP errors whose code equals ErrorCode.UNKNOWN.
   */
  int errorCount = 0;
  
  /**
   * Counts the polls for the hub (WifiVerifyTask).
   */
  int retries = 0;

  /**
   * Start watching the Wi-Fi state and the manual timeout
   */
  private void beginSetup() {
    // The helper is created before the timeout starts, so a network callback can move the setup to
    // connected before the 45 seconds run out.
    state = STATE_CONNECTING;
    this.createWifiHelper();
    this.startManualTimeout();
  }

  /**
   * Send a status message to JavaScript when the message changes
   * 
   * @param type
   * @param message
   */
  private void reportStatus(int type, String message) {
    // message must not be null; every caller passes a String.format result. Example:
    // reportConnected with SSID A and then SSID B sends two updates, while the same text twice
    // sends one.
    if(!finished && !message.equals(this.lastMessage)) {
      this.lastMessage = message;
      JsonBuilder json = new JsonBuilder();
      json.putInt("type",type);
      json.putObject("message",message);
      // Sent with the hub's bsid as the id and with pending state, so JavaScript sees progress
      // rather than a final result.
      this.dispatchIntermediateResult(this.hubBsid, json.toString(), PendingProcess.STATE_PENDING, null);
    }
  }

  private void reportConnected(String connectedTo) {
    // In this format, 1 and 2 are minimum field widths, not argument positions, so the two values
    // still bind in order.
    reportStatus(1, String.format("You are connected to %1s. Please connect your phone to %2s using your Wi-Fi settings",connectedTo,this.networkName));
  }
  
  /**
   * Start manual timeout job.
   */
  private void startManualTimeout() {
    // An existing timer is cancelled first, so at most one manual timeout is pending at a time.
    if (this.manualTimeoutTimer != null) {
      Logger.error("WifiSetupProxy", "Manual Timeout Timer already exists. Deleting...");
      this.manualTimeoutTimer.cancel();
      this.manualTimeoutTimer = null;
    }

    this.manualTimeoutTimer = new Timer();
    this.manualTimeoutTimer.schedule(this.newTimeoutTask(), MANUAL_TIMEOUT_MS);
  }

  private void cancelManualTimeout() {
    if (this.manualTimeoutTimer != null) {
      // Safe to call when no timeout is pending; the null check makes it do nothing then.
      Logger.error("WifiSetupProxy", "Yep it's running. Stopping...");
      this.manualTimeoutTimer.cancel();
      this.manualTimeoutTimer = null;
    }
  }

  /**
   * Handle manual timeouts
   */
  final void onManualTimeout() {

    // A null helper means the helper was never created or was already released. The setup then
    // ends with a not-verified error and a module-level unknown network error.
    if(wifiHelper == null) {

      dispatchError(ErrorCode.WIFI_SETUP_NOT_VERIFIED);
      CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(20150);

    }
    else {
    
    // Being on the target SSID when the timeout fires counts as success and moves on to polling,
    // the same as when networkChange sees it.
    boolean connected = this.wifiHelper.isCurrentSsid(this.networkName);
    if(connected) {
      onConnected();
    } else {
      // The timer and the helper are released before the error is sent, so no later network
      // callback can report status for this failed setup.
      this.cancelManualTimeout();
      this.releaseWifiHelper();
      dispatchError(ErrorCode.WIFI_SETUP_MANUAL_TIMEOUT);
      CyriFenCommsModule.instance.fireWifiConnectFailureModuleErrorEvent("Manual timeout");
    }
  }
  }

  /**
   * Create new task for timer
   */
  private TimerTask newTimeoutTask() {
    // A new task is built on each call because a TimerTask cannot be scheduled a second time.
    return new WifiSetupTask(this);
  }


  /**
   * Unregister and release the Wi-Fi helper
   */
  final void releaseWifiHelper() {
    // Can be called more than once; after the first call the null check skips the unregister.
    if (this.wifiHelper != null) {
      this.wifiHelper.unregisterStateReceiver();
      this.wifiHelper = null;
    }
  }

  /**
   * Create the Wi-Fi helper that reports network changes
   */
  private void createWifiHelper() {
    // The helper reports Wi-Fi changes to this object's networkChange.
    this.wifiHelper = new ConnectionSettings(CommsUtils.getContext(), this);
  }

  private void reportNotConnected() {
    reportStatus(1, String.format("You are not connected to any Wi-Fi network. Please connect your phone to %s using your Wi-Fi settings",this.networkName));
  }

  private void reportConnecting() {
    reportStatus(1, String.format("Connecting to %s.",this.networkName));
  }

  private void reportHubFound() {
    reportStatus(2, String.format("Your phone is connected to %s. Searching for smart hub",this.networkName));
  }

  /**
   * Stop the manual timeout and start polling for the hub
   */
  private void onConnected() {
    // Cancelling the timeout here stops a later manual-timeout error from arriving after the phone
    // has already connected.
    reportHubFound();
    state = STATE_CONNECTED;
    this.cancelManualTimeout();
    this.startPolling();
  }

  private void startPolling() {
    // Any earlier timer and task are cancelled first. A new Timer is needed because a cancelled
    // Timer accepts no more tasks.
    if (this.pollTimer != null) {
      if (this.pollTask != null) {
        this.cancelPollTask();
      }
      this.pollTimer.cancel();
      this.pollTimer = null;
    }
    this.pollTask = new WifiVerifyTask(this);
    this.pollTimer = new Timer();
    this.pollTimer.schedule(this.pollTask, POLL_INTERVAL_MS, POLL_INTERVAL_MS);
  }

  /**
   * Stop the polling timer.
   */
  final void stopPolling() {
    // Can be called more than once; it does nothing once the timer is null.
    if (this.pollTimer != null) {
      if (this.pollTask != null) {
        this.cancelPollTask();
      }
      this.pollTimer.cancel();
      this.pollTimer = null;
    }
  }

  private void cancelPollTask() {
    if (this.pollTask != null) {
      this.pollTask.cancel();
      this.pollTask = null;
    }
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
  // password is null if the option is missing, and start then reports it as missing.
  password = options.getString(KEY_PASS);
  hubBsid = options.optString(KEY_BSID,null);
  networkName = options.optString(KEY_SSID,null);
}

@Override
public void networkChange() {
  try {
    // The helper is null before beginSetup or after release. Callbacks in that window fire a
    // module error and report not connected.
    if(wifiHelper == null)
    {
      CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(20151);
      reportNotConnected();
    }
    else
    {
      // Locks on the helper object, so another thread synchronizing on the same helper cannot run
      // alongside this check sequence.
      synchronized(wifiHelper) {
        if (wifiHelper.isWifiConnected()) { // we're connected
          if (wifiHelper.isCurrentSsid(networkName)) { // we're connected to the hotspot
            // The state check stops repeated callbacks from restarting polling once the phone is
            // already on the target network.
            if (state != STATE_CONNECTED) {
              onConnected();
            }
          } else { // we're connected to something besides the hotspot
            // Connected, but to a different network. The message names that network so the user
            // knows to switch.
            reportConnected(wifiHelper.getCurrentSsidUnquoted());
          }
        } else {  // we're in the process of connecting
          // Not yet connected, but the current SSID already matches, so the phone is still joining
          // the target.
          if (wifiHelper.isCurrentSsid(networkName)) { // we're connecting to the hotspot
            reportConnecting();
          } else {  // we're connecting to something else
            reportNotConnected();
          }
        }
      }
    }
    
  } catch(Exception ex) {
    // Errors in the callback are reported to analytics and not thrown back to the helper.
    ErrorAnalytics.reportThrowable(20156,ex);
  }
}

@Override
public void onProcessError(ErrorResponse error) {
  
}

/**
 * Callback for the final result from process
 */
@Override
public void onProcessFinalResult(String processId, String payload) {
}

/**
 * Callback for progress from process
 */
@Override
public void onProcessIntermediateResult(String processId, String payload, int type, String message) {
}

/**
 * @undocumented - udp ping returns error
 */
@Override
public void onUdpError(ErrorResponse error) {
  // Errors with other codes are not counted.
  if(error.getCode()==ErrorCode.UNKNOWN.getCode()) errorCount++;
}

/**
 * Process reconnect response from device
 */
@Override
public void onUdpResult(List hubs) {
  // The finished check sends success at most once and never after stop. The cleanup below runs on
  // every result.
  if (!finished) {
    finished = true;
    this.dispatchSuccess();
  }

  // on success, just unregister
  this.releaseWifiHelper();
  this.stopPolling();
}

/**
 * Send the Wi-Fi settings to the hub and start watching the connection
 * JAVASCRIPT
 */
public void start() {
  try {
    // Parameters are checked in the order bsid, network name, password, and only the first missing
    // one is reported.
    if(!CommsUtils.isNonEmpty(this.hubBsid)) {
      this.dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER,"Smart Hub not specified"));
    } else if(!CommsUtils.isNonEmpty(this.networkName)) {
      this.dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER,"Network name not specified"));
    } else if(!CommsUtils.isNonEmpty(this.password)) {
      this.dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER,"Wi-Fi password not specified"));
    } else {
      JsonBuilder json = new JsonBuilder();
      json.putObject("ssid",this.networkName);
      json.putObject("pass",this.password);
      String jsvar = json.toString();
      
      // The process reports to this object, and its three process callbacks above do nothing.
      final PendingProcess process  = ProcessManager.createProcess((ProcessListener) this);
      final Session s = SessionRegistry.findByKey(this.hubBsid);
      HttpManager.send(new SessionRequest(process.getProcessId(), s, "hub/wifi", jsvar));

      ConnectionSettings.bindProcessToWifi(false);

      // Watching begins only after the settings request has been handed to HttpManager.
      this.beginSetup();
    }
  }
  catch(Exception ex) {
    // Any exception during start is reported to analytics, and JavaScript receives an UNKNOWN
    // error.
    ErrorAnalytics.reportThrowable(20029,ex);
    this.dispatchError(ErrorCode.UNKNOWN);
  }

}

/**
 * This request is cancellable
 * JAVASCRIPT
 */
public void stop()  {
  // finished is set before the release steps, so status updates already in progress are dropped.
  // The three release steps can be run more than once.
  this.finished = true;
  // clean-up/release resources
  this.cancelManualTimeout();
  // null resources
  this.releaseWifiHelper();
  this.stopPolling();
}

}
