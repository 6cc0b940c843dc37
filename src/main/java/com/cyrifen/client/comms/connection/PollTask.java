/*
 * Timer task driven by a PollingConnection. While the owner's polling flag is set, each run
 * triggers one poll; otherwise the task cancels itself.
 */
package com.cyrifen.client.comms.connection;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;

import java.util.TimerTask;

class PollTask extends TimerTask {
   final PollingConnection owner;

   PollTask(PollingConnection owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // Exceptions are caught and reported because an uncaught exception in a java.util.Timer task
      // ends the shared timer thread, and with it every connection's scheduled polling.
      try {
         if(this.owner.polling) {
            this.owner.poll();
         } else {
            this.owner.logMessage("polling false - cancelling timer");
            this.cancel();
         }
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20040, ex);
            owner.logMessage("Timer error:" + ex.toString());
      }
   }
}
