/*
 * Holds an SSID, an optional password and a security type. The type starts as WPA when a password
 * is given and OPEN otherwise, and ConnectRunnable can refine it from scan capabilities before
 * configureNetwork builds the platform configuration.
 */
package com.cyrifen.client.comms.net;

public class WifiCredentials {

    private String ssid;
    private String password; // may be null
    private SecurityType securityType;

    public WifiCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        if (this.password != null) {
            this.securityType = SecurityType.WPA;
        } else {
            this.securityType = SecurityType.OPEN;
        }
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * WPA is checked before WEP, so a string naming both, such as "[WPA-PSK][WEP]", gives WPA.
     * capabilities must be non-null.
     */
    public void setSecurityFromCapabilities(String capabilities) {
        if (capabilities.contains("WPA")) {
            this.securityType = SecurityType.WPA;
        } else {
            if (capabilities.contains("WEP")) {
                this.securityType = SecurityType.WEP;
            } else {
                // Best guess
                this.securityType = SecurityType.WPA;
            }
        }
    }

    public String getPassword() {
        return password;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

}
