/*
 * Contract for a connection that can be started, stopped, refreshed and asked for its priority.
 */
package com.cyrifen.client.comms.connection;

public interface ConnectionPoller {
   int getPriority();
   void refresh();
   void start();
   void stop();
}
