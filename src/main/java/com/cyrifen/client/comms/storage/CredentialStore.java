/*
 * Contract for persisting credentials per basestation id, plus an ordered list of ids.
 * AesCredentialStore and PbeCredentialStore implement it over encrypted SharedPreferences.
 */
package com.cyrifen.client.comms.storage;

import java.util.List;

public abstract class CredentialStore {

    public abstract int saveOrder(String[] order);

    public abstract BasestationCredentials getCredentials(String bsId)
            throws CredentialsException;

    public abstract void dumpDebug();

    public abstract void saveCredentials(BasestationCredentials credentials);

    public abstract void removeCredentials(String bsId);

    public abstract String[] getOrder();

    public abstract void clear();

    public abstract List getAllCredentials();
}
