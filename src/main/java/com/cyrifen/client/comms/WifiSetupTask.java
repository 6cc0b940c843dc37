/*
 * Timer task whose single run tells the Wi-Fi setup proxy that the manual timeout has passed.
 */
package com.cyrifen.client.comms;

import java.util.TimerTask;

class WifiSetupTask extends TimerTask {
   final WifiSetupProxy proxy;

   WifiSetupTask(WifiSetupProxy proxy) {
      this.proxy = proxy;
   }

   @Override
   public void run() {
      this.proxy.onManualTimeout();
   }
}
