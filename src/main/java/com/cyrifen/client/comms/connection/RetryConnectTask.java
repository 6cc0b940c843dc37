/*
 * Runnable that, when scheduled, runs one more step of Session.retryConnect with the remaining
 * retry count it was created with.
 */
package com.cyrifen.client.comms.connection;

class RetryConnectTask implements Runnable {
   final Session session;
   final int retriesLeft;

   RetryConnectTask(Session session, int retriesLeft) {
      this.session = session;
      this.retriesLeft = retriesLeft;
   }

   @Override
   public void run() {
      this.session.retryConnect(this.retriesLeft);
   }
}
