/*
 * Timer task that checks for the hub on the network during Wi-Fi setup. Each run before the proxy
 * is finished requests a hub link and counts a retry. Once retries exceed
 * WifiSetupProxy.MAX_FAILURES, the task marks the proxy finished, reports the setup as unverified,
 * stops polling and releases the Wi-Fi helper. It also fires a module error event that carries the
 * proxy's error count.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorCode;

import java.util.TimerTask;

class WifiVerifyTask extends TimerTask {
   final WifiSetupProxy proxy;

   WifiVerifyTask(WifiSetupProxy proxy) {
      this.proxy = proxy;
   }

   @Override
   public void run() {
      // A finished proxy only has polling stopped and its helper released; this task does not
      // cancel itself here.
      if (this.proxy.finished) {
         this.proxy.stopPolling();
         this.proxy.releaseWifiHelper();
      } else {
         this.proxy.requestHubLink();
         ++this.proxy.retries;
         if (this.proxy.retries > WifiSetupProxy.MAX_FAILURES) {
            this.proxy.finished = true;
            this.proxy.dispatchError(ErrorCode.WIFI_SETUP_NOT_VERIFIED);
            this.proxy.stopPolling();
            this.proxy.releaseWifiHelper();
            CyriFenCommsModule.instance.fireWifiConnectFailureModuleErrorEvent("Not found on network. Unknown error count: " + this.proxy.errorCount);
         }
      }
   }
}
