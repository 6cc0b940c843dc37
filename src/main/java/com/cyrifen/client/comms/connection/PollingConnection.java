/*
 * Polls the hub's message resource once per second on the shared ConnectionManager timer and
 * passes each outcome to a ConnectionListener. start sets the polling flag and schedules a fresh
 * PollTask; stop clears the flag and cancels the task. On each tick a SessionRequest is sent to
 * "app/res/messages" with this object as its session listener. Results come back through
 * onSessionError and onSessionSuccess and are handed to the listener.
 */
package com.cyrifen.client.comms.connection;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.request.SessionListener;
import com.cyrifen.client.comms.request.SessionRequest;

import java.util.TimerTask;

public class PollingConnection implements ConnectionPoller, SessionListener {
   private static final String POLLING_TAG = "ConnectionPolling";
   private static final int POLL_INTERVAL_MS = 1000;
   private TimerTask pollTask;
   /**
    * Shared with PollTask, which checks it on every tick and cancels itself when it is false.
    */
   boolean polling = false;
   private ConnectionListener listener;
   private final Session session;

   public PollingConnection(ConnectionListener listener, Session session) {
      this.listener = listener;
      this.session = session;
   }

   final void logMessage(String message) {
   }

   private void schedulePolling() {
      // Cancelling any earlier task first keeps a repeated start from leaving two tasks polling at
      // once.
      if(this.pollTask != null) {
         this.pollTask.cancel();
      }

      this.pollTask = new PollTask(this);
      // A zero delay runs the first poll right away, then once every POLL_INTERVAL_MS.
      ConnectionManager.timer.schedule(this.pollTask, 0L, POLL_INTERVAL_MS);
   }

   private void cancelPolling() {
      this.polling = false;
      if(this.pollTask != null) {
         this.pollTask.cancel();
         this.pollTask = null;
      }

   }

   final void poll() {
      // Failures while building or sending the request are reported and logged, and the next tick
      // simply tries again.
      try {
         this.logMessage("Poll()");
         HttpManager.send(new SessionRequest(this, null, this.session, "app/res/messages", ""));
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20041, ex);
            logMessage("Poll error: " + ex.toString());
      }
   }

   @Override
   public synchronized void start() {
      this.logMessage("Polling started.");
      this.polling = true;
      this.schedulePolling();
   }

   @Override
   public synchronized void stop() {
      this.logMessage("Polling stopped.\t");
      this.cancelPolling();
   }

   @Override
   public void refresh() {
   }

   @Override
   public int getPriority() {
      return 1;
   }

   @Override
   public void onSessionError(String processId, ErrorResponse error) {
      this.logMessage("Poll error");
      // Without a listener the outcome is only logged and then dropped.
      if(this.listener != null) {
         this.listener.onError(error);
      } else {
         this.logMessage("Null callback");
      }

   }

   @Override
   public void onSessionSuccess(String response) {
      this.logMessage("Poll success");
      if(this.listener != null) {
         this.listener.onSuccess(response);
      } else {
         this.logMessage("Null callback");
      }

   }
}
