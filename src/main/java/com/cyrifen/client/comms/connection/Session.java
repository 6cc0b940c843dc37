/*
 * Holds one authenticated link to a hub, identified by hub key and session id, with its signers,
 * encryption key, network type and polling connection. The constructor builds HMAC signers from
 * the session and phone secrets and creates a poller that reports back to this object. Poll
 * results flow through onSuccess into ProcessManager; poll errors go to onError, which may
 * reconnect or end the session. A reconnect sends a ConnectRequest; on success the new session is
 * registered in SessionRegistry and starts polling, and this one is deactivated. Network changes
 * arrive through SessionRegistry.updateNetworkState and onNetworkUpdate, which decide per session
 * type whether to retry or disconnect.
 */
package com.cyrifen.client.comms.connection;

import com.cyrifen.client.comms.CyriFenCommsModule;
import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.BackgroundListener;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.HmacSigner;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.storage.AesCrypt;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.ProcessManager;
import com.cyrifen.client.comms.request.ConnectListener;
import com.cyrifen.client.comms.request.ConnectRequest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class Session implements ConnectionListener, ConnectListener {
   private static final String SESSION_TAG = "Session";
   private static final int MAX_ERRORS = 10;
   private static final String SESSION_NETWORK_EVENT_NAME = "SessionNetworkEvent";
   /**
    * Built once in the constructor. It stays null if building failed, which signWithSessionSecret
    * checks for.
    */
   private HmacSigner sessionSigner;
   private HmacSigner phoneSigner;
   private boolean restricted = false;
   private boolean active = false;
   /**
    * Counts consecutive poll errors. Any successful poll resets it, and reaching MAX_ERRORS forces
    * a reconnect or a disconnect.
    */
   private int errorCount = 0;
   /**
    * Clock time of the last network-triggered retry, used to keep retries at least 20 seconds
    * apart.
    */
   private long lastRetryTime = 0L;
   private boolean credentialsPosted = false;
   private boolean pollingPaused = false;
   private String hubKey;
   private String sessionId;
   private String endpoint;
   /**
    * The values 1, 2 and 3 mean LAN, cloud and hotspot, matching the SessionRegistry TYPE
    * constants and isLan, isCloud and isHotspot.
    */
   private int sessionType;
   private int connectType;
   boolean admin;
   private boolean basestationOnline;
   private final SSLSocketFactory socketFactory;
   private final HostnameVerifier hostnameVerifier;
   private final String userPassword;
   private String encryptionKey;
   private final ConnectionPoller poller;
   private final int hubVersion;
   /**
    * Added to the time elapsed since construction to give getServerTime.
    */
   private long offsetMs;
   private long startTime;

    public Session(int sessionType, int connectType, String hubKey, String sessionId, String endpoint,
            String sessionSecret, String phoneSecret, boolean admin, HostnameVerifier hostnameVerifier,
            SSLSocketFactory socketFactory, String userPassword, boolean basestationOnline, int hubVersion,
            long offsetMs) {
      this.hubKey = hubKey;
      this.sessionId = sessionId;
      this.endpoint = endpoint;
      this.sessionType = sessionType;
      this.connectType = connectType;
      this.admin = admin;
      this.basestationOnline = basestationOnline;
      this.socketFactory = socketFactory;
      this.hostnameVerifier = hostnameVerifier;
      this.userPassword = userPassword;
      this.createSessionSigner(sessionSecret);
      this.createPhoneSigner(phoneSecret);
      // The phone secret also serves as the AES key for packet encryption and decryption.
      this.encryptionKey = phoneSecret;
      // Passing this object as both listener and session sends poll outcomes back to onSuccess and
      // onError, and builds the poller's requests against this session.
      this.poller = ConnectionManager.createConnection(this, this, this.connectType);
      this.hubVersion = hubVersion;
      this.active = true;
      this.offsetMs = offsetMs;
      // The start time is taken last, so getServerTime counts from the end of construction.
      this.startTime = Clock.elapsedRealtime();
   }

   /**
    * Waits for Wi-Fi before reconnecting. If Wi-Fi is connected, a connect starts after 500 ms.
    * Otherwise the check repeats after one second with one fewer retry, and when none are left it
    * connects anyway. From onNetworkUpdate's retryConnect(10) without Wi-Fi, calls run at 10, 9,
    * ... 0, so startConnect runs directly after ten one-second waits.
    */
   void retryConnect(int retriesLeft) {
      if (CyriFenCommsModule.instance.getWifiHelper().isWifiConnected()) {
         CommsUtils.scheduleDelayed(new StartConnectTask(this), 500L);
      } else if (retriesLeft > 0) {
         CommsUtils.scheduleDelayed(new RetryConnectTask(this, retriesLeft - 1), 1000L);
      } else {
         this.startConnect();
      }

   }

   /**
    * Marks the session inactive and stops polling; removeFromRegistry also drops the session with
    * this session id from SessionRegistry.
    */
   private void disconnect(boolean removeFromRegistry) {
      this.active = false;
      this.stopPolling();
      if(removeFromRegistry) {
         // Removal calls close on the found session, which runs disconnect(false) again; false
         // there keeps this from recursing.
         SessionRegistry.removeBySessionId(this.sessionId);
      }

   }

   /**
    * The credentials event comes from SessionRegistry.removeBySessionId, which fires it only when
    * it finds a registered session with this id.
    */
   private void disconnectAndNotify() {
      this.disconnect(true);
   }

   /**
    * Stops this session's polling, then sends a ConnectRequest to ApiConfig.cloudBaseUrl with the
    * stored credentials for this hub key and the user password. The request reports back to
    * onConnectSuccess or onConnectError on this object. If building or sending throws, the error
    * is reported and the session is disconnected and removed from the registry.
    */
   final void startConnect() {
      try {
         this.stopPolling();
         BasestationCredentials basestation = CredentialStorage.getBasestation(this.hubKey);
         HttpManager.send(new ConnectRequest(this, 2, ApiConfig.cloudBaseUrl, basestation, this.userPassword));
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20045, ex);
            disconnectAndNotify();
      }

   }

   /**
    * Uses the phone secret as the AES key and the caller's IV. Any failure surfaces as an
    * undeclared checked Exception with a fixed message, so callers can receive it even though no
    * throws clause is declared.
    */
   public String encryptPacket(String data, String iv) {
      try {
         AesCrypt crypt = new AesCrypt(this.encryptionKey, iv);
         return crypt.encrypt(data);
      } catch (Exception ex) {
         throw sneakyThrow(new Exception("Could not encrypt data packet"));
      }
   }

   @Override
   public void onError(ErrorResponse error) {
      try {
         // The hub's 403 (turned into INVALID_SESSION by SessionRequest) ends the session at once;
         // other errors only count, and the tenth in a row triggers either a reconnect or a disconnect.
         if(error.getCode() == ErrorCode.INVALID_SESSION.getCode()) {
            this.disconnectAndNotify();
         } else {
            // For example, nine errors followed by a success go back to 0 through onSuccess, while
            // ten in a row reach MAX_ERRORS. The count is not reset here, so while it stays at or
            // above MAX_ERRORS each further error repeats the decision.
            ++this.errorCount;
            if(this.errorCount >= MAX_ERRORS) {
               // Only type 1 sessions with a non-empty user password reconnect; all others are
               // dropped.
               if(this.sessionType == 1 && CommsUtils.isNonEmpty(this.userPassword)) {
                  this.startConnect();
               } else {
                  this.disconnectAndNotify();
               }
            }
         }
      } catch (Exception ex) {
            // Failures while reconnecting or disconnecting are only reported and never reach the
            // poller.
            ErrorAnalytics.reportThrowable(20130, ex);
      }

   }

   /**
    * A successful poll clears the consecutive error count. The response is then handled as
    * messages for this hub key. Failures in that handling are only reported and do not count as
    * poll errors.
    */
   @Override
   public void onSuccess(String response) {
      if(this.errorCount != 0) {
         this.errorCount = 0;
      }

      try {
         ProcessManager.handleMessages(this.hubKey, response);
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20044, ex);
      }

   }

   /**
    * Losing the network ends the session and removes it from the registry; regaining the network
    * does nothing here.
    */
   public void onNetworkStatus(boolean available) {
      if(!available) {
         this.disconnectAndNotify();
      }

   }

   /**
    * Decides, per session type, whether a network change ends the session. A LAN session that
    * loses its local link retries through retryConnect(10), at most once per 20 seconds, when
    * Wi-Fi or mobile is up; otherwise it disconnects. A cloud session disconnects only when both
    * Wi-Fi and mobile are down. A hotspot session disconnects when the local link is gone. These
    * disconnects leave the registry alone; SessionRegistry.updateNetworkState removes inactive
    * sessions afterwards.
    */
   public void onNetworkUpdate(boolean localConnected, boolean wifiConnected, boolean mobileConnected, boolean otherConnected) {
      switch(this.sessionType) {
      case 1:
         if(!localConnected) {
            if(wifiConnected || mobileConnected) {
               long now = Clock.elapsedRealtime();
               long lastRetry = this.lastRetryTime;
               // With lastRetryTime at 100000, an update at 115000 is ignored and one at 120001
               // retries.
               if(now > lastRetry + 20000L) {
                  this.lastRetryTime = Clock.elapsedRealtime();
                  this.retryConnect(10);
               }
            } else {
               this.disconnect(false);
            }
         }
         break;
      case 2:
         if(!mobileConnected && !wifiConnected) {
            this.disconnect(false);
         }
         break;
      case 3:
         if(!localConnected) {
            this.disconnect(false);
         }
      }

   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Type 0, SessionRegistry.TYPE_ANY, matches every session.
    */
   public boolean matchesType(int type) {
      return type == 0 || this.sessionType == type;
   }

   public int getHubVersion() {
      return this.hubVersion;
   }

   /**
    * Unlike encryptPacket, decryption failures propagate as declared exceptions.
    */
   public String decryptPacket(String data, String iv) throws Exception {
      AesCrypt crypt = new AesCrypt(this.encryptionKey, iv);
      return crypt.decrypt(data);
   }

   public void setRestricted(boolean restricted) {
      this.restricted = restricted;
   }

   public boolean hasSessionId(String id) {
      // A null stored id never matches, not even a null argument.
      return this.sessionId != null && this.sessionId.equals(id);
   }

   public void setCredentialsPosted(boolean posted) {
      // The credentials event fires only on a real change. A failure to fire it is ignored, and
      // the flag stays updated.
      if(this.credentialsPosted != posted) {
         this.credentialsPosted = posted;

         try {
            CyriFenCommsModule.instance.fireCredentialsEvent();
         } catch (Exception ignored) {
         }
      }

   }

   public boolean usesEncryption() {
      // Hubs of version 300 and above take encrypted packets.
      return this.hubVersion >= 300;
   }

   public boolean hasKey(String key) {
      // A null stored key never matches, not even a null argument.
      return this.hubKey != null && this.hubKey.equals(key);
   }

   /**
    * Returns the session signer's signature, or the literal "error" when the signer could not be
    * built.
    */
   public String signWithSessionSecret(String data) {
      String signature;
      if(this.sessionSigner != null) {
         signature = this.sessionSigner.sign(data);
      } else {
         signature = "error";
      }

      return signature;
   }

   // Setting the flag stops the poller, clearing it starts the poller again.
   public void setPollingPaused(boolean paused) {
      // Calling again with the current value does nothing, so a repeated pause or resume neither
      // stops nor restarts the poller.
      if(this.pollingPaused != paused) {
         this.pollingPaused = paused;
         if(this.pollingPaused) {
            this.poller.stop();
         } else {
            this.poller.start();
         }
      }

   }

   public boolean isBasestationOnline() {
      return this.basestationOnline;
   }

   public void setBasestationOnline(boolean basestationOnline) {
      this.basestationOnline = basestationOnline;
   }

   /**
    * Falls back to "error" in the same way as signWithSessionSecret, using the signer built from
    * the phone secret.
    */
   public String signWithPhoneSecret(String data) {
      String signature;
      if(this.phoneSigner != null) {
         signature = this.phoneSigner.sign(data);
      } else {
         signature = "error";
      }

      return signature;
   }

   public boolean isRestricted() {
      return this.restricted;
   }

   public boolean isAdmin() {
      return this.admin;
   }

   /**
    * Construction errors are reported and leave the signer null instead of failing the Session
    * constructor; createPhoneSigner does the same for the phone signer.
    */
   private void createSessionSigner(String key) {
      try {
         this.sessionSigner = new HmacSigner(key);
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20042, ex);
      }

   }

   private void createPhoneSigner(String key) {
      try {
         this.phoneSigner = new HmacSigner(key);
      } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20043, ex);
      }

   }

   public boolean isHotspot() {
      return this.sessionType == 3;
   }

   public boolean isLan() {
      return this.sessionType == 1;
   }

   public boolean isCloud() {
      return this.sessionType == 2;
   }

   public int getType() {
      return this.sessionType;
   }

   public String getSessionId() {
      return this.sessionId;
   }

   public String getHubKey() {
      return this.hubKey;
   }

   public String getEndpoint() {
      return this.endpoint;
   }

   /**
    * Starts the poller directly; unlike setPollingPaused, it does not change the paused flag.
    */
   public void startPolling() {
      this.poller.start();
   }

   public void stopPolling() {
      if(this.poller != null) {
         this.poller.stop();
      }

   }

   /**
    * Marks the session inactive and stops polling without touching the registry, so
    * SessionRegistry can call it while removing the session itself.
    */
   public void close() {
      this.disconnect(false);
   }

   public SSLSocketFactory getSocketFactory() {
      return this.socketFactory;
   }

   public HostnameVerifier getHostnameVerifier() {
      return this.hostnameVerifier;
   }

   public boolean isCredentialsPosted() {
      return this.credentialsPosted;
   }

   public boolean isPollingPaused() {
      return this.pollingPaused;
   }

   /**
    * For example, an offsetMs of 5000 and 2000 ms since construction give 7000.
    */
   public long getServerTime() {
      return Clock.elapsedRealtime() - this.startTime + this.offsetMs;
   }

   @Override
   public void onConnectError(ErrorResponse error) {
      this.disconnectAndNotify();
   }

   /**
    * Registers the new session, which closes and replaces any registered session with the same hub
    * key. The new session then starts polling, after first being paused when the app is in the
    * background. This session is then deactivated without a registry lookup; register has already
    * closed and removed it if it was listed under the same hub key.
    */
   @Override
   public void onConnectSuccess(Session session, String response) {
      SessionRegistry.register(session);
      if (BackgroundListener.getInstance().isInBackground())
         session.setPollingPaused(true);
      session.startPolling();
      this.disconnect(false);
      CyriFenCommsModule.instance.fireCredentialsEvent();
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original Throwable is thrown as it is; the
      // RuntimeException return type only lets callers write throw in front of the call.
      throw (T) thrown;
   }
}
