/*
 * Passes a password and a Base64 salt unchanged to AesCrypt's constructor.
 */
package com.cyrifen.client.comms.storage;

public class AesCipher extends AesCrypt {

    public AesCipher(String password, String saltBase64) throws Exception {
        super(password, saltBase64);
    }
}
