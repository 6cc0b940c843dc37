/*
 * Security kinds that decide how configureNetwork sets up keys and ciphers.
 */
package com.cyrifen.client.comms.net;

public enum SecurityType {
    OPEN, WEP, WPA
}
