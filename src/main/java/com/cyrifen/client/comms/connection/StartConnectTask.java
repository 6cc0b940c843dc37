/*
 * Runnable that starts a connect attempt on its session when the scheduler runs it.
 */
package com.cyrifen.client.comms.connection;

class StartConnectTask implements Runnable {
   final Session session;

   StartConnectTask(Session session) {
      this.session = session;
   }

   @Override
   public void run() {
      this.session.startConnect();
   }
}
