/*
 * Wraps the Android WifiManager and ConnectivityManager to scan, join and query Wi-Fi. The
 * constructor registers a WifiStateReceiver, which records supplicant state into this object and
 * notifies the HubProcessListener; unregisterStateReceiver undoes this. performScan and
 * connectAndWait block the calling thread, polling every 200 ms for up to 10 s, and
 * connectInBackground runs the connect path on a new thread through ConnectRunnable. SSIDs are
 * compared with double quotes stripped, because connection info reports them quoted. The
 * scan-arrived flag and the connected flag are static, so all instances share them.
 */
package com.cyrifen.client.comms.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.CommsUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ConnectionSettings {
   private static final String TAG = "WifiHelper";

    /**
     * Codes translated by describeState. Any other value, including STATE_UNKNOWN, gives the error
     * text.
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_DISABLING = 0;
    private static final int STATE_DISABLED = 1;
    private static final int STATE_ENABLING = 2;
    private static final int STATE_ENABLED = 3;
    private static final int STATE_FAILED = 4;

    /**
     * Budget for each blocking wait, spent in 200 ms polls, so a wait makes at most about 50
     * polls.
     */
    private final static long TIMEOUT_MS = 1000 * 10;
    private static final long POLL_INTERVAL_MS = 200;

    /**
     * Action and extra key that WifiStateReceiver compares incoming broadcasts against.
     */
    public static final String WIFI_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String WIFI_STATE_EXTRA_KEY = "wifi_state";

    /**
     * UNINITIALIZED means no broadcast has supplied a state yet. currentSupplicantState then reads
     * the live value instead.
     */
    private SupplicantState supplicantState = SupplicantState.UNINITIALIZED;

    /**
     * Obtained in the constructor. ConnectRunnable reads it directly to check whether Wi-Fi is on.
     */
    WifiManager wifiManager;

    /**
     * Static, so a ScanResultsReceiver from any instance sets it. performScan clears it before
     * each scan and polls it.
     */
    static boolean scanResultsReceived = false;

    /**
     * Deduplicated copy of the last non-empty scan, served by getLastScanResults. It stays null
     * until such a scan arrives.
     */
    private List cachedResults;
    BroadcastReceiver stateReceiver;
    private Context context;
    /**
     * Notified by WifiStateReceiver after every broadcast it gets.
     */
    HubProcessListener listener;
    /**
     * Static result of the most recent connectAndWait, shared by all instances.
     */
    private static boolean connected;

    public ConnectionSettings(Context context, HubProcessListener listener) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.context = context;
        this.listener = listener;
        registerStateReceiver();
    }

    /**
     * Returns the time actually slept in milliseconds, measured with nanoTime, so the wait loops
     * subtract real elapsed time rather than the requested 200. An interrupt ends the sleep early
     * and is swallowed, and only the shorter time is counted.
     */
    private long sleepAndMeasure(long sleepDurationMillis) {
        long sleepStart = System.nanoTime();
        try {
            Thread.sleep(sleepDurationMillis);
        }
        catch (Exception e) { } // ignore
        long sleepStop = System.nanoTime();
        long actualSleepDurationMillis = (sleepStop - sleepStart) / 1000000;
        return actualSleepDurationMillis;
    }

    public static String describeState(int state) {
        switch (state) {
            case STATE_DISABLED: return "Wi-Fi state disabled";
            case STATE_DISABLING: return "Wi-Fi state disabling";
            case STATE_ENABLING: return "Wi-Fi state enabling";
            case STATE_ENABLED: return "Wi-Fi state enabled";
            case STATE_FAILED: return "Wi-Fi state failed";
            default: return "Wi-Fi state error";
        }
    }

    void setSupplicantState(SupplicantState state) {
        this.supplicantState = state;
    }

    /**
     * Bind the entire process to the wifi network so that all networking requests are routed over that interface
     * @param bind true to bind to the Wi-Fi network, false to clear the binding
     */
    public static void bindProcessToWifi(boolean bind){
        // On API 23 and later, binds to the first network whose type is TYPE_WIFI. With bind
        // false, or with no Wi-Fi network found, network stays null and the call clears any
        // binding. Below API 23 nothing happens, and every exception is swallowed.
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                ConnectivityManager cm = (ConnectivityManager) CommsUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                Network network = null;
                if (bind) {
                    Network[] networks = cm.getAllNetworks();
                    for (int i=0; networks != null && i<networks.length; i++) {
                        if (cm.getNetworkInfo(networks[i]).getType() == ConnectivityManager.TYPE_WIFI) {
                            network = networks[i];
                            break;
                        }
                    }
                }

                cm.bindProcessToNetwork(network);
            }
        }
        catch (Exception x) {
        }
    }

    /**
     * Strips every double quote before comparing, so "\"Home\"" matches "Home". The comparison is
     * case-sensitive, and a null on either side gives false.
     */
    public static boolean ssidsMatch (String s1, String s2) {
        if (s1 != null && s2 != null) {
            String ss1 = s1.replace("\"", "");
            String ss2 = s2.replace("\"", "");
            return ss1.equals(ss2);
        }
        return false;
    }

    /**
     * Prefers the state a broadcast supplied. Until one arrives it reads the state from connection
     * info, and falls back to UNINITIALIZED when that info is null.
     */
    private SupplicantState currentSupplicantState() {
        if (supplicantState == SupplicantState.UNINITIALIZED) {
            return ((wifiManager.getConnectionInfo() != null)) ? wifiManager.getConnectionInfo().getSupplicantState() : supplicantState;
        }
        return supplicantState;
    }

    private void registerStateReceiver() {
        // The null check stops a second registration of the same receiver.
        if (stateReceiver == null) {
            this.stateReceiver = new WifiStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(stateReceiver, filter);
        }
    }

    private long waitPollInterval() {
      return sleepAndMeasure(POLL_INTERVAL_MS);
    }

    /**
     * Returns the first result whose SSID matches the credentials' SSID, ignoring quotes. Returns
     * null when the list is null or holds no match.
     */
    public ScanResult findScanResultFor(WifiCredentials credentials, List scanResults) {
        if (scanResults != null) {
            for (Object scObj : scanResults) {
                ScanResult scanResult = (ScanResult) scObj;
                String surroundingSSID = scanResult.SSID;
                String credentialsSSID = credentials.getSsid();
                if (ssidsMatch(surroundingSSID, credentialsSSID)) {
                    return scanResult;
                }
            }
        }
        return null;
    }

    /**
     * Builds multi-line text: the result count and each result's toString, wrapped in start and
     * end markers. A null list gives the no-results line in place of the count.
     */
    public String describeScanResults(List scanResults) {
        StringBuilder builder = new StringBuilder();
        builder.append("<Wi-Fi Scan results START>");
        if (scanResults != null) {
            builder.append("\n#Results=" + scanResults.size());
            for (Object r : scanResults) {
                ScanResult sr = (ScanResult) r;
                builder.append("\n" + sr.toString());
            }
        }
        else {
            builder.append("\nNo results available");
        }
        builder.append("\n<Wi-Fi Scan results END>");
        return builder.toString();
    }

    /**
     * The receiver is registered before the scan is requested, so the completion broadcast cannot
     * arrive unheard. The caller must unregister it, as performScan does.
     */
    public void startScan(BroadcastReceiver receiver) {
        Context context = CommsUtils.getContext();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(receiver, filter);
        wifiManager.startScan();
    }

    /**
     * Always forced: the background run skips the already-connected check.
     */
    public void connect(final WifiConnectListener listener, final WifiCredentials credentials) {
        connectInBackground(listener, credentials, true);
    }

    /**
     * Returns at once. The outcome reaches the listener from the new thread.
     */
    public void connectInBackground(final WifiConnectListener listener, final WifiCredentials credentials, final boolean force) {
        Thread connectThread = new Thread(new ConnectRunnable(this, force, credentials, listener), "WifiHelper:connect");
        connectThread.start();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Can only match while isWifiConnected holds, because getConnectedSsid returns null otherwise.
     */
    public boolean isConnectedToNetwork(WifiCredentials credentials) {
        return isConnectedTo(credentials.getSsid());
    }

    /**
     * Unlike isConnectedToNetwork, compares whatever SSID connection info reports, without
     * requiring a completed link.
     */
    public boolean isCurrentSsid(String ssid) {
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            String current = wifiManager.getConnectionInfo().getSSID();
            return ssidsMatch(current, ssid);
        }
        return false;
    }

    /**
     * At times we get duplicate SSID's in the scan results.
     * Clean them up.
     * @return the scan results with non-empty SSIDs, one per SSID
     */
    public List dedupeResults(List scanResults) {
        // Each result with a non-empty SSID is kept only if no result kept so far has exactly the
        // same SSID, quotes included. The first occurrence in list order wins, and a null input
        // gives an empty list.
        List deduped = new ArrayList();
        if (scanResults != null) {
            for (Object o : scanResults) {
                ScanResult result = (ScanResult)o;
                if (CommsUtils.isNonEmpty(result.SSID)) {
                    boolean shouldAdd = true;
                    for (Object o1 : deduped) {
                        ScanResult result1 = (ScanResult)o1;
                        if (result.SSID != null && result.SSID.equals(result1.SSID)) {
                            shouldAdd = false;
                            break;
                        }
                    }
                    if (shouldAdd) {
                        deduped.add(result);
                    }
                }
            }
        }
        return deduped;
    }

    /**
     * Connected means all of these hold: Wi-Fi is enabled, the supplicant state is COMPLETED or
     * GROUP_HANDSHAKE, and connection info has a BSSID, an SSID and a link speed other than -1.
     */
    public boolean isWifiConnected() {
    /*connection info may be null, e.g. when wifi is disabled, so it is checked before use*/
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && (currentSupplicantState() == SupplicantState.COMPLETED || currentSupplicantState() == SupplicantState.GROUP_HANDSHAKE )
                && wifiManager.getConnectionInfo().getBSSID() != null && wifiManager.getConnectionInfo().getSSID() != null && wifiManager.getConnectionInfo().getLinkSpeed() != -1;
    }

    /**
     * Adds and enables the network, then polls every 200 ms until the SSID matches or the 10 s
     * budget is spent. The assignment inside the loop condition stores each check, so the return
     * value is the last poll's answer. For example, after about 50 polls of roughly 200 ms,
     * waitRemaining reaches zero and false comes back if the SSID still does not match.
     */
    public boolean connectAndWait(WifiCredentials credentials) {
        long waitRemaining = TIMEOUT_MS;
        connected = false;
        configureNetwork(credentials);
        while (!(connected = isConnectedToNetwork(credentials)) && waitRemaining > 0) {
            long sleepTime = waitPollInterval();
            waitRemaining = waitRemaining - sleepTime;
        }
        return connected;
    }

    public boolean isConnectedTo(String targetSsid) {
        String currentSsid = getConnectedSsid();
        if (ssidsMatch(currentSsid, targetSsid)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw, usually quoted SSID without checking connection state. The literal "0x"
     * gives null. Any exception, such as null connection info, is reported with code 20094 and
     * also gives null.
     */
    public String getCurrentSsid() {
        String ssid = null;
        try {
            if(!"0x".equals(wifiManager.getConnectionInfo().getSSID())) {
                 ssid = wifiManager.getConnectionInfo().getSSID();
            }
        }catch (Exception exception){
            ErrorAnalytics.reportThrowable(20094, exception);
        }
        return ssid;
    }

    /**
     * Strips any quotes from the SSID and then wraps it in quotes, so Home and "\"Home\"" both
     * become "\"Home\"". The security type then chooses the key and cipher setup. The id from
     * addNetwork goes straight to enableNetwork with true, which asks the platform to connect to
     * this network.
     */
    public void configureNetwork(WifiCredentials credentials) {
        WifiConfiguration configuration = new WifiConfiguration();
        String surroundingSSID = "\"" + credentials.getSsid().replace("\"", "") + "\"";
        configuration.SSID = surroundingSSID;
        switch (credentials.getSecurityType()) {
            case WPA:
                // Quotes around the key mark it as an ASCII passphrase rather than a hex key.
                configuration.preSharedKey = "\"" + credentials.getPassword() + "\"";
                configuration.status = WifiConfiguration.Status.ENABLED;
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                break;
            case WEP:
                configuration.SSID = surroundingSSID;
                configuration.hiddenSSID = true;
                configuration.status = WifiConfiguration.Status.DISABLED;
                configuration.priority = 40;
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // The WEP key is stored as given, unquoted, in slot 0, and slot 0 is also the
                // transmit key.
                configuration.wepKeys[0] = credentials.getPassword();
                configuration.wepTxKeyIndex = 0;
                break;
            case OPEN:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.status = WifiConfiguration.Status.DISABLED;
        }
        int netId = this.wifiManager.addNetwork(configuration);
        this.wifiManager.enableNetwork(netId, true);
    }

    /**
     * Same value as getCurrentSsid with all quotes removed; null stays null.
     */
    public String getCurrentSsidUnquoted() {
        String ssid = getCurrentSsid();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }

    /**
     * True when the active network, of any type, reports connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) CommsUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * First reads the hidden getMobileDataEnabled method through reflection. If that fails, it
     * reads the mobile_data setting, from Global on API 17 and later and from Secure before that,
     * defaulting to 1, where only 1 means enabled. If both fail, it returns true.
     */
    public boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = true; // Assume enabled
        ConnectivityManager cm = (ConnectivityManager)CommsUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Class cmClass = cm.getClass();
        Method method = null;
        try {
            method = Class.forName(cmClass.getName()).getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            try {
                // Fall back to the settings value
                int value ;
                if(Build.VERSION.SDK_INT >= 17) {
                    value = 	android.provider.Settings.Global.getInt(
                            CommsUtils.getContext().getContentResolver(),
                            "mobile_data", 1);
                }
                else {
                    value = 	android.provider.Settings.Secure.getInt(
                            CommsUtils.getContext().getContentResolver(),
                            "mobile_data", 1);
                }
                if(value == 1)
                    mobileDataEnabled = true;
                else
                    mobileDataEnabled = false;
            } catch (Exception x) {
                // Something else went wrong. Remain optimistic
            }
        }
        return mobileDataEnabled;
    }

    /**
     * Call this to clean up state.
     */
    public void unregisterStateReceiver() {
        // The null checks make a second call do nothing.
        if (this.stateReceiver != null && this.context != null) {
            context.unregisterReceiver(stateReceiver);
            this.stateReceiver = null;
        }
    }

    /**
     * Returns the currently connected SSID, or null if not connected to a Wi-Fi network.
     */
    public String getConnectedSsid() {
        String ssid = null;
        if (isWifiConnected()) {
            ssid = wifiManager.getConnectionInfo().getSSID(); // Note this still returns quoted SSIDs
        }
        return ssid;
    }

    /**
     * Clears the shared flag, registers a ScanResultsReceiver and starts a scan, then polls for up
     * to 10 s for the broadcast. It returns the platform's list, duplicates included, only if the
     * broadcast came, and null otherwise. A non-empty list also replaces cachedResults with its
     * deduplicated copy.
     */
    public List performScan() {
        scanResultsReceived = false;
        ScanResultsReceiver scanListener = new ScanResultsReceiver(this);
        startScan(scanListener);
        long waitRemaining = TIMEOUT_MS;
        while (!scanResultsReceived && waitRemaining > 0) {
            long sleepTime = waitPollInterval();
            waitRemaining = waitRemaining - sleepTime;
        }
        // Unregister the scan receiver whether or not results arrived
        CommsUtils.getContext().unregisterReceiver(scanListener);

        List scanResults = null;
        if (scanResultsReceived) {
            scanResults = wifiManager.getScanResults();
            if (scanResults != null && scanResults.size() > 0) {
                cachedResults = dedupeResults(scanResults);
            }
        }
        return scanResults;
    }

    /**
     * Returns the cached scan results from the most recent Wifi scan
     */
    public List getLastScanResults() {
        // Deduplicates again on each call. Before any successful scan cachedResults is null, which
        // gives an empty list.
        return dedupeResults(cachedResults);
    }

}
