/*
 * Creates connection pollers and holds one named Timer that schedules their poll tasks. Every
 * connection it creates is a PollingConnection, whatever type is requested.
 */
package com.cyrifen.client.comms.connection;

import java.util.Timer;

public class ConnectionManager {
   public static final int FLAG_PRIMARY = 1;
   public static final int FLAG_SECONDARY = 2;
   public static final int FLAG_TERTIARY = 4;
   private static final String TIMER_NAME = "ConnectionManager";
   /**
    * Created once when the class loads; its single thread runs the poll tasks of every connection.
    */
   public static Timer timer = new Timer(TIMER_NAME);

   public static ConnectionPoller createConnection(ConnectionListener listener, Session session, int type) {
      return new PollingConnection(listener, session);
   }
}
