/*
 * Holds the Wi-Fi enabled and connected flags plus an SSID, and exposes them as a KrollDict and as
 * an integer hash. Both outputs hide the SSID unless connected. Two snapshots that differ only in
 * the SSID of a disconnected network therefore give the same dict and the same hash.
 */
package com.cyrifen.client.comms;

import org.appcelerator.kroll.KrollDict;

class WifiStatus {
   private boolean wifiConnected;
   private boolean wifiEnabled;
   private String ssid;
   public WifiStatus(boolean wifiEnabled, boolean wifiConnected, String ssid) {
      this.wifiEnabled = wifiEnabled;
      this.wifiConnected = wifiConnected;
      this.ssid = ssid;
   }
   private int hashString(String value) {
      if(value == null) {
         value = "";
      }
      return value.hashCode();
   }

   private int hashBoolean(boolean value) {
      return value ? 1 : 3;
   }

   private String ssidIfConnected() {
      return this.wifiConnected ? this.ssid : null;
   }

   public KrollDict toDict() {
      KrollDict dict = new KrollDict();
      dict.put("wifiEnabled", this.wifiEnabled);
      dict.put("wifiConnected", this.wifiConnected);
      dict.put("ssid", this.ssidIfConnected());
      return dict;
   }

   /**
    * Combines the fields with the usual multiply-by-31 scheme starting at 17. For example, enabled
    * but not connected gives ((17*31+1)*31+3)*31 + "".hashCode() = 507501.
    */
   public int computeHash() {
      int hash = 17;
      hash = hash * 31 + this.hashBoolean(this.wifiEnabled);
      hash = hash * 31 + this.hashBoolean(this.wifiConnected);
      hash = hash * 31 + this.hashString(this.ssidIfConnected());
      return hash;
   }
}
