/*
 * Exposes the comms layer to Titanium JavaScript as a module. It reads and retires stored hub
 * credentials, reports session and Wi-Fi state, and sends failures out as moduleError events. Most
 * entry points first call ensureInitialized, which lazily builds the Wi-Fi helper, error analytics
 * and the background listener, and connects stored hidden hubs on the first call. The constructor
 * stores the instance in a static field, which the Wi-Fi setup proxy uses to fire module errors.
 * Wi-Fi changes arrive through networkChange, which fires a networkState event only when the
 * status hash changes and then passes the raw flags to the session registry.
 */
package com.cyrifen.client.comms;

import android.app.Activity;
import android.util.Log;

import com.cyrifen.client.comms.analytics.AnalyticsCounter;
import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.analytics.ErrorLog;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.BackgroundListener;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.Logger;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.net.HubProcessListener;
import com.cyrifen.client.comms.request.GenericRequest;
import com.cyrifen.client.comms.request.SessionRequest;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessManager;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;

/**
 * Main comms module for Titanium
 * 
 */
public class CyriFenCommsModule extends KrollModule 
  implements HubProcessListener
{
  /**
   * Serves as the Android log tag and as the prefix of the request ids built in analyticsDebug, so
   * the first ping there is tagged SddCommsModulereq1.
   */
  private static final String LOG_TAG = "SddCommsModule";

  /**
   * Assigned in the constructor and read statically by WifiSetupProxy to fire module error events.
   * It stays null until a module has been constructed, and each new construction replaces it.
   */
  public static CyriFenCommsModule instance;

  private static final String LIFECYCLE_TAG = "SDD-comms-lifecycle";
  private static final String PROXY_TAG = "SDD-comms-proxy";
  private static final String SESSION_NETWORK_EVENT = "SessionNetworkEvent";
  /**
   * The key under which getCredentials reports hub and hotspot login states, and under which
   * getLoginStatus reports its flag.
   */
  private static final String LOGIN_KEY = "login";

  private static final int PRIMARY_KIND = 1;
  private static final int SECONDARY_KIND = 2;

  /**
   * Static, so it can be read without a module reference. setAppVersion writes it before asking
   * ApiConfig to refresh the user agent.
   */
  public static String appVersion = "";

  /**
   * Wi-Fi and network state helper
   */
  private ConnectionSettings wifiHelper;

  // state
  private boolean initialized = false;
  /**
   * The hash of the last WifiStatus sent in a networkState event. It starts at 0, so the first
   * networkChange fires unless that first hash is also 0.
   */
  private int lastNetworkState = 0;
  /**
   * Set by onBackground and cleared by onForeground. backgroundTime keeps the Clock reading from
   * the latest move to the background.
   */
  public boolean inBackground = false;
  public long backgroundTime = 0;
  
  /**
   * The source of the random case chosen in analyticsDummy.
   */
  private Random random;
  
  public CyriFenCommsModule() {
    super();
    //randomly test some of the unrecoverable errors
    random = new Random();

    CyriFenCommsModule.instance = this;
  }

  public static void onAppCreate(final TiApplication tiapp) {
    Log.d(LOG_TAG, "V:"+ApiConfig.userAgent);// call here so User Agent gets displayed in Logs for debugging
  }

  /**
   * Returns its argument unchanged, so the caller's dict becomes the event's params value as is.
   */
  private static KrollDict passThrough(KrollDict p) {
    return p;
  }

  /**
   * Ensure the singleton is initialized and available for use
   */
  private void ensureInitialized() {
    // Built once per module instance and reused, so network callbacks keep coming to this same
    // listener for the module's lifetime.
    if (wifiHelper == null) {
      wifiHelper = new ConnectionSettings(CommsUtils.getContext(), this);
    }

    //background errors
    if (!ErrorAnalytics.enabled)  {
      ErrorAnalytics.initialize(68, CommsUtils.getContext());
    }

    //background listener
    if (BackgroundListener.getInstance() == null) {
      BackgroundListener.init();
    }
    
    // The three checks above run on every call because they test shared external state. This flag
    // limits the stored hidden-hub connect to the first call on this instance.
    if(!initialized) {
      initialized = true;
      
      // connect to stored hubs
      CredentialStorage.connectHiddenBasestations();
    }
  }

  /**
   * Fire an error from this module
   * @param code
   * @param params
   * @undocumented
   */
  private void fireModuleError(ErrorCode code, KrollDict params) {
    ensureInitialized();
    // The event payload has the shape {code, params}. The callers below put either analyticsCode
    // or reason into params.
    KrollDict payload = new KrollDict();
    payload.put("code", code.getCode());
    payload.put("params", passThrough(params));
    this.fireEvent("moduleError", payload);
  }

  private void processStrings(String requestId, String[] strings) {
    ensureInitialized();

    for (int i = 0; i < strings.length; i++) {

    }
  }

  /**
   * Runs from onDestroy after the superclass handler, and tears down the shared background
   * listener and the analytics state.
   */
  private void shutdown() {
    BackgroundListener.cleanup();
    ErrorAnalytics.reset();
  }

  /**
   * Creates a snapshot of the current network state returning a
   * WifiStatus object with information on the current network status
   * @return WifiStatus
   */
  private WifiStatus buildNetworkState() {
    // Creates a new snapshot on each call, so the result reflects the helper's state at that
    // moment.
    ensureInitialized();
    // rebuild our network status
    return new WifiStatus(wifiHelper.isWifiEnabled(), wifiHelper.isWifiConnected(), wifiHelper.getCurrentSsid());
  }

  public void analyticsDebug() {
    ensureInitialized();

    for(AnalyticsCounter counter : ErrorAnalytics.getAnalytics()) {
    }
    for(ErrorLog error : ErrorAnalytics.getErrorLogs()) {
    }
    
    try {
      // Each ping is sent inside its own try, so a failure to send one does not stop the others.
      // Each ping also has its own listener type.
      HttpManager.send(new GenericRequest(new AnalyticsPingListener(this), "https://primary.pingcheck.example/ping", LOG_TAG+"req1"));
    } catch (Exception e) {
    }

    try {
      HttpManager.send(new GenericRequest(new DefaultRequestCallback(this), "https://www.pingmirror.example/ping", LOG_TAG+"req2"));
    } catch (Exception e) {
    }

    try {
      HttpManager.send(new GenericRequest(new NoOpRequestCallback(this), "https://v2.hubcloud.example/ping", LOG_TAG+"req3"));
    } catch (Exception e) {
    }

  }
  
  public void analyticsDelete() {
    ensureInitialized();
    // Removes all stored analytics data through ErrorAnalytics.clearAll.
    ErrorAnalytics.clearAll();
  }
  
  public void analyticsDummy() {
    ensureInitialized();
    // Raises one of four runtime failures on purpose and reports it to error analytics, which
    // exercises the reporting path with real exception objects.
    switch(random.nextInt()%4) {
    case 0:
      try {
        String str = null;
        // Calling a method on a null reference throws NullPointerException.
        str.toString();
      }
      catch(Exception ex) {
        ErrorAnalytics.reportThrowable(45, ex);
      }
      break;
    case 1:
      try {
        // Index 1 into an empty array throws ArrayIndexOutOfBoundsException.
        int value = (new int[0])[1];
      }
      catch(Exception ex) {
        ErrorAnalytics.reportThrowable(44, ex);
      }
      break;
    case 2:
      try {
        // Casting an Integer to String throws ClassCastException at runtime.
        String s = (String)(Object)new Integer(1);
      }
      catch(Exception ex) {
        ErrorAnalytics.reportThrowable(43, ex);
      }
      break;
    case 3:
      try {
        // The text is not valid JSON, so the constructor throws JSONException.
        JSONObject json = new JSONObject("woohoo");
      }
      catch(Exception ex) {
        ErrorAnalytics.reportThrowable(42, ex);
      }
      break;
    }
}

  /**
   * Returns true when retiring all visible hubs finishes without throwing. Any exception is
   * reported to analytics, and false is returned.
   */
  public boolean deleteAll() {
    ensureInitialized();

    boolean success;
    try {
      CredentialStorage.retireVisibleBasestations();
      success = true;
    }
    catch(Exception ex) {
      success = false;
      ErrorAnalytics.reportThrowable(20003, ex);
    }
    return success;
  }

  /**
   * Works like deleteAll but retires only the hub with the given bsid.
   */
  public boolean deleteMe(String bsid) {
    ensureInitialized();

    boolean success;
    try {
      CredentialStorage.retireBasestation(bsid);
      success = true;
    }
    catch(Exception ex) {
      success = false;
      ErrorAnalytics.reportThrowable(20002, ex);
    }
    return success;
  }

      
  public boolean destroyConnect() {
    ensureInitialized();
    // Returns whatever the session registry reports when it clears all sessions. The overload
    // below removes only one session by hub key.
    return SessionRegistry.clearAll();
  }

  public boolean destroyConnect(String bsid) {
    ensureInitialized();
    return SessionRegistry.removeByKey(bsid);
  }

  
  /**
   * Fires a moduleError with INVALID_STORED_CREDENTIALS and the caller's analytics code.
   * Initialization happens inside fireModuleError.
   */
  public void fireCorruptCredentialsModuleErrorEvent(int source) {
    KrollDict params = new KrollDict();
    params.put("analyticsCode", source);
    fireModuleError(ErrorCode.INVALID_STORED_CREDENTIALS, params);
  }

  public void fireCredentialsEvent() {
    ensureInitialized();
    // The loginState event carries exactly the dict that getCredentials builds.
    this.fireEvent("loginState", getCredentials());
  }

  public void fireUnknownNetworkErrorModuleErrorEvent(int source) {
    KrollDict params = new KrollDict();
    params.put("analyticsCode", source);
    fireModuleError(ErrorCode.UNKNOWN_NETWORK_ERROR, params);
  }


  /**
   * 
   * @param error
   * @undocumented
   */
  public void fireWifiConnectFailureModuleErrorEvent(String error) {
    KrollDict params = new KrollDict();
    params.put("reason", error);
    fireModuleError(ErrorCode.WIFI_SETUP_NOT_VERIFIED, params);
  }

  /**
   * Keeps the hub record but clears its user password and saves it back. Only CredentialsException
   * is caught and turned into false; other exceptions reach the caller.
   */
  public boolean forgetMe(String bsid) {
    ensureInitialized();
    
    boolean success;
    try {
      BasestationCredentials creds = CredentialStorage.getBasestation(bsid);
      creds.clearUserPassword();
      CredentialStorage.saveBasestation(creds);
      success = true;
    } catch (CredentialsException e) {
      success = false;
      ErrorAnalytics.reportThrowable(20001, e);
    }
    return success;
  }  
  
  
  public KrollDict getCredentials() {
    ensureInitialized();

    // Builds one dict per visible hub with session flags added. It then orders the hub ids using
    // the saved order and adds a summary of any pending hotspot login.
    List<BasestationCredentials> creds = CredentialStorage.getVisibleBasestations();

    Session session;
    KrollDict[] hubs = new KrollDict[creds.size()];
    String[] bsids = new String[creds.size()];
    
    // process all known hubs, build up response, and capture bsids
    for(int i = 0; i<creds.size(); i++) {
      BasestationCredentials obj = creds.get(i);
      KrollDict hub = obj.toKrollDict();
      // -1 means no pending login. The session's type replaces it only while the session is active
      // and its credentials are not yet posted.
      int login = -1;
      boolean isRestricted = false;
      boolean isBasestationOnline = false;

      session = SessionRegistry.findByKey(obj.getBasestationId());
      if (session != null && !session.isCredentialsPosted() && session.isActive()) {
        login = session.getType();
      }
      
      if (session != null) {
        isRestricted = session.isRestricted();
      }
      
      if(session != null) {
        isBasestationOnline = session.isBasestationOnline();
      }
      
      hub.put("isBasestationOnline", isBasestationOnline);
      hub.put(LOGIN_KEY, login);
      hub.put("isRestricted", isRestricted);
      // Reports 0 when the hub has no registered session.
      hub.put("hubVersion",session != null ? session.getHubVersion() : 0);
      
      hubs[i] = hub;
      bsids[i] = obj.getBasestationId();
    }

    // The saved order may hold ids that are no longer visible and may lack newly added hubs. The
    // two passes below reconcile the two lists.
    String[] saved = CredentialStorage.getBasestationOrder();
    String[] sorted = new String[bsids.length];

    // compare saved order with all known hubs, build sorted array
    int newIndex = 0;
    // Example: visible ids [A,B,C] and saved order [C,X,A]. This pass gives [C,A] and skips X
    // because X is not visible. The next pass appends B, so the result is [C,A,B].
    for (int i=0; i<saved.length; i++) {
      for (int j=0; j<bsids.length; j++) {
        // Null entries in the saved order are skipped, and an id saved twice is placed once.
        if (saved[i] != null && saved[i].equals(bsids[j]) && !Arrays.asList(sorted).contains(saved[i])) {
          sorted[newIndex++] = saved[i];
          break;
        }
      }
    }

    // compare sorted hubs with all known hubs, add on new ones at end of array
    for (int i=0; i<bsids.length; i++) {
      // A visible id counts as found if it appears anywhere in the saved order, so ids already
      // placed by the first pass are not added again.
      boolean found = false;

      for (int j=0; j<saved.length; j++) {
        if (saved[j] != null && saved[j].equals(bsids[i])) {
          found = true;
          break;
        }
      }

      if (!found) {
        sorted[newIndex++] = bsids[i];
      }
    }

    // A hotspot login is reported as login 3 under the same conditions used for hubs. Otherwise
    // bsid is null and login is -1.
    session = SessionRegistry.findHotspot();

    KrollDict hotspotSession = new KrollDict();
    if (session != null && !session.isCredentialsPosted() && session.isActive()) {
      hotspotSession.put("bsid", session.getHubKey());
      hotspotSession.put(LOGIN_KEY, 3);
    } else {
      hotspotSession.put("bsid", null);
      hotspotSession.put(LOGIN_KEY, -1);
    }

    KrollDict krollCreds = new KrollDict();
    krollCreds.put("count",    creds.size());
    krollCreds.put("basestationOrder",sorted);
    krollCreds.put("list",     hubs);
    krollCreds.put("hotspotSession", hotspotSession);
    // The background flag comes from the shared BackgroundListener, not from this module's
    // inBackground field.
    krollCreds.put("isBackground", BackgroundListener.getInstance().isInBackground());
    return krollCreds;
  }
  
  /**
   * login is 1 when any session is registered for the bsid and 0 otherwise. Unlike getCredentials,
   * it does not check whether the session is active or its credentials are posted.
   */
  public KrollDict getLoginStatus(String bsid) {
    ensureInitialized();

    Session session = SessionRegistry.findByKey(bsid);

    int login = 0;
    if (session != null) {
      login = 1;
    }

    KrollDict result = new KrollDict();
    result.put(LOGIN_KEY, login);

    return result;
  }  
  
  public String getModuleVersion() {
    return "2.19.1";
  }

  public KrollDict getNetworkState() {
    ensureInitialized();
    return buildNetworkState().toDict();
  }
  
  public ConnectionSettings getWifiHelper() {
    ensureInitialized();
    return wifiHelper;
  }

  /**
   * @undocumented
   */
  @Override
  public void listenerAdded(String type, int count, KrollProxy proxy) {
    super.listenerAdded(type, count, proxy);
  }

  /**
   * @undocumented
   */
  @Override
  public void listenerRemoved(String type, int count, KrollProxy proxy) {
    super.listenerRemoved(type, count, proxy);
  }

  /**
   * @no_doc
   */
  @Override
  public void networkChange() {
    ensureInitialized();
    try {
      WifiStatus currentState = buildNetworkState();

      int hash = currentState.computeHash();
      
      // Only a change in the hash fires an event, so repeated callbacks whose status hashes the
      // same are dropped. The registry update below still runs on every callback.
      if (hash != lastNetworkState) {
        lastNetworkState = hash;
        fireEvent("networkState", currentState.toDict());
      }
      
      // if a session is waiting for the network to recover, notify it
      SessionRegistry.updateNetworkState(
        wifiHelper.isWifiConnected(),
        wifiHelper.isMobileDataEnabled(),
        wifiHelper.isWifiEnabled(),
        wifiHelper.isNetworkConnected());

    } catch(Exception ex) {
      // Any failure while building or sending the state is reported to analytics instead of being
      // thrown back into the network callback.
      ErrorAnalytics.reportThrowable(20000, ex);
    }
  }

  /**
   * @undocumented
   */
  public void onBackground() {
    // Unlike onForeground, this does not call ensureInitialized. It only records the time and sets
    // the flag.
    backgroundTime = Clock.currentMillis();
    inBackground = true;
  }

  /**
   * @undocumented
   */
  @Override
  public void onDestroy(Activity activity) {
    super.onDestroy(activity);
    shutdown();
  }

  public void onForeground() {
    ensureInitialized();
    inBackground = false;
  }

  /**
   * @undocumented
   */
  @Override
  public void onPause(Activity activity)  {
    super.onPause(activity);
  }

  /**
   * @undocumented
   */
  @Override
  public void onResume(Activity activity) {
    super.onResume(activity);
  }

  /**
   * @undocumented
   */
  @Override
  public void onStart(Activity activity) {
    super.onStart(activity);
  }

  /**
   * @undocumented
   */
  @Override
  public void onStop(Activity activity) {
    super.onStop(activity);
  }

  /**
   * @undocumented
   */
  @Override
  public void processProperties(KrollDict properties) {
    super.processProperties(properties);
  }

  /**
   * @undocumented
   */
  @Override
  public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {
    super.propertyChanged(key, oldValue, newValue, proxy);
  }

  /**
   * @param appVersion
   * @undocumented
   */
  public void setAppVersion(String appVersion) {
    // The static field is written first, and then ApiConfig rebuilds its user agent.
    CyriFenCommsModule.appVersion = appVersion;
    ApiConfig.refreshUserAgent();
  }

  /**
   * Always answers code 0 with description OK. An exception from storage reaches the caller
   * instead of producing an error response.
   */
  public KrollDict setBasestationOrder(String[] bsids) {
    ensureInitialized();
      CredentialStorage.setBasestationOrder(bsids);

      KrollDict response = new KrollDict();
      response.put("code", 0);
      response.put("description", "OK");

      return response;
  }

  /**
   * @param logMask
   * @undocumented
   */
  public void setLoggingLevel(int logMask) {
    ensureInitialized();
    Logger.setLogMask(logMask);
  }


  /**
   * @param host
   * @undocumented
   */
  public void setServerVersion(String host) {
    ensureInitialized();
    ApiConfig.setCloudHost(host);
  }
  
  public void unitTest(int testNumber) {
    ensureInitialized();

    // A number other than 1 or 2 does nothing beyond initialization.
    switch(testNumber) {
    case 1:
      CredentialStorage.runStorageTest();
      break;
    case 2:
      CredentialStorage.connectHiddenBasestations();
      break;
    }
    return;
  }
  
  
 /**
  * Attempts to get everything from /app/res/base/info
  */
  public void updateBasestationInformation(String bsid) {
    // Creates a pending process whose callback receives the hub info. It then sends a session
    // request on the hub's registered session; the request's own result goes to a separate
    // forwarder. This method skips ensureInitialized, and any exception raised here is dropped.
    try {

      final Session s = SessionRegistry.findByKey(bsid);
      final PendingProcess process  = ProcessManager.createProcess(new HubInfoCallback(this,bsid));
      
      HttpManager.send(new SessionRequest(new SessionResultForwarder(this,bsid), process.getProcessId(), s, "app/res/base/info", "{}"));
    } catch(Exception ex) {

    }


  }

}
