/*
 * A lazily created, process-wide singleton around one SecureRandom, from which callers take fresh
 * byte arrays of a requested length.
 */
package com.cyrifen.client.comms.core;

import java.security.SecureRandom;

/**
 * One shared SecureRandom for salts and other random bytes.
 */
public class SecureRandomSource {

    private static SecureRandomSource instance;

    private final SecureRandom random = new SecureRandom();

    private SecureRandomSource() {
    }

    /**
     * Synchronized so that two first callers cannot each create their own instance.
     */
    public static synchronized SecureRandomSource getInstance() {
        if (instance == null) {
            instance = new SecureRandomSource();
        }
        return instance;
    }

    public byte[] randomBytes(int count) {
        // A count of zero gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
