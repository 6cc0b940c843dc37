/*
 * A checked exception that CredentialStorage passes on from the store, carrying only a message.
 */
package com.cyrifen.client.comms.storage;

/**
 * Stored hub credentials are missing, unreadable or incomplete.
 */
public class CredentialsException extends Exception {

    public CredentialsException(String message) {
        super(message);
    }
}
