/*
 * Timer task that asks the proxy for a hub link on each run until the proxy is marked finished or
 * more than ten attempts have run. Then it reports an unverified Wi-Fi setup and cleans up.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorCode;

import java.util.TimerTask;

class WifiReconnectTask extends TimerTask {
   final WifiReconnectProxy proxy;

   WifiReconnectTask(WifiReconnectProxy proxy) {
      this.proxy = proxy;
   }

   @Override
   public void run() {
      // When finished, the task cancels itself so the timer stops running it, and then releases
      // the proxy's resources.
      if(this.proxy.finished) {
         this.cancel();
         this.proxy.cleanup();
      } else {
         this.proxy.requestHubLink();
         ++this.proxy.attempts;
         // The check follows the request and the increment, so the eleventh run still requests a
         // link before giving up.
         if(this.proxy.attempts > 10) {
            this.proxy.finished = true;
            this.proxy.dispatchError(ErrorCode.WIFI_SETUP_NOT_VERIFIED);
            this.proxy.cleanup();
         }
      }
   }
}
