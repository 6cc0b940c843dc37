/*
 * Keeps the process-wide list of sessions and finds, adds and removes them by hub key, session id
 * or type. Every access locks on the list. Each removal closes the session before dropping it, and
 * most removal paths then fire the module's credentials event. Registering replaces any session
 * with the same hub key, so register never leaves two sessions with one key.
 */
package com.cyrifen.client.comms.connection;

import com.cyrifen.client.comms.CyriFenCommsModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionRegistry {
   public static final int TYPE_ANY = 0;
   public static final int TYPE_LAN = 1;
   public static final int TYPE_CLOUD = 2;
   public static final int TYPE_HOTSPOT = 3;
   /**
    * A raw list of Session objects that also serves as the lock for every access.
    */
   private static List sessions = new ArrayList();

   private SessionRegistry() {
   }

   /**
    * Returns the first hotspot-type session in list order, or null.
    */
   public static Session findHotspot() {
      Session session = null;
      synchronized(sessions) {
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            session = (Session)iterator.next();
            if(session.matchesType(3)) {
               break;
            }

            // Resetting to null after each non-matching entry makes an exhausted list return null
            // rather than its last entry.
            session = null;
         }

         return session;
      }
   }

   public static Session findByKey(String key) {
      return findByKeyAndType(key, 0);
   }

   /**
    * Returns the first session with this hub key whose type matches, where type 0 accepts any
    * type, or null; a null key matches none.
    */
   public static Session findByKeyAndType(String key, int type) {
      Session session = null;
      synchronized(sessions) {
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            session = (Session)iterator.next();
            if(session.hasKey(key) && session.matchesType(type)) {
               break;
            }

            session = null;
         }

         return session;
      }
   }

   public static void register(Session session) {
      notifyChanged();
      synchronized(sessions) {
         // findByKey takes the same lock again, which works because Java monitors are reentrant.
         Session existing = findByKey(session.getHubKey());
         if(existing != null) {
            // For example, registering a new session for key K while an older K session is listed
            // closes the older one so it stops polling, removes it, then appends the new one at
            // the end.
            existing.close();
            sessions.remove(existing);
         }

         sessions.add(session);
      }

      notifyChanged();
   }

   /**
    * Pausing stops each poller and unpausing starts it, through Session.setPollingPaused.
    */
   public static void setAllPollingPaused(boolean paused) {
      synchronized(sessions) {
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            Session session = (Session)iterator.next();
            session.setPollingPaused(paused);
         }

      }
   }

   /**
    * Lets every session react to the network change, then removes, in one step after the loop,
    * those that are now inactive. Collecting them first avoids changing the list while iterating.
    * The credentials event fires only when at least one session was removed.
    */
   public static void updateNetworkState(boolean localConnected, boolean wifiConnected, boolean mobileConnected, boolean otherConnected) {
      synchronized(sessions) {
         List inactive = null;
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            Session session = (Session)iterator.next();
            session.onNetworkUpdate(localConnected, wifiConnected, mobileConnected, otherConnected);
            if(!session.isActive()) {
               if(inactive == null) {
                  inactive = new ArrayList();
               }

               inactive.add(session);
            }
         }

         if(inactive != null) {
            sessions.removeAll(inactive);
            CyriFenCommsModule.instance.fireCredentialsEvent();
         }
      }

   }

   /**
    * Closes and removes one session with this session id; when several match, the last one in the list
    * is chosen. A null id matches none.
    */
   public static void removeBySessionId(String sessionId) {
      synchronized(sessions) {
         Session found = null;
         Iterator iterator = sessions.iterator();

         // Each matching entry replaces found, and each non-matching one keeps the previous value.
         // For example, ids [A, B, A] leave found on the second A.
         while(iterator.hasNext()) {
            Session session = (Session)iterator.next();
            if(!session.hasSessionId(sessionId)) {
               session = found;
            }

            found = session;
         }

         if(found != null) {
            found.close();
            sessions.remove(found);
            CyriFenCommsModule.instance.fireCredentialsEvent();
         }
      }

      notifyChanged();
   }

   /**
    * Closes every session before clearing the list. It then fires the credentials event even when
    * the list was already empty, and returns true in every case.
    */
   public static boolean clearAll() {
      synchronized(sessions) {
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            ((Session)iterator.next()).close();
         }

         sessions.clear();
      }

      CyriFenCommsModule.instance.fireCredentialsEvent();
      notifyChanged();
      return true;
   }

   // Walks the sessions without acting on them.
   private static void notifyChanged() {
      synchronized(sessions) {
         Iterator iterator = sessions.iterator();

         while(true) {
            if(!iterator.hasNext()) {
               return;
            }

            Session session = (Session)iterator.next();
         }
      }
   }

   /**
    * Uses the same last-match rule as removeBySessionId and returns whether a session was removed.
    */
   public static boolean removeByKey(String key) {
      boolean removed = false;
      synchronized(sessions) {
         Session found = null;
         Iterator iterator = sessions.iterator();

         while(iterator.hasNext()) {
            Session session = (Session)iterator.next();
            if(!session.hasKey(key)) {
               session = found;
            }

            found = session;
         }

         // True is returned only after a match has been closed and removed.
         if(found != null) {
            found.close();
            sessions.remove(found);
            CyriFenCommsModule.instance.fireCredentialsEvent();
            removed = true;
         }
      }

      notifyChanged();
      return removed;
   }
}
