/*
 * A static facade: every call opens a new AesCredentialStore for the current context, so nothing
 * is cached here and each read sees what the last write stored. Retiring only marks entries, and
 * removal happens later in connectHiddenBasestations. Unsynchronized readers may run while a
 * synchronized writer is between its read and its save.
 */
package com.cyrifen.client.comms.storage;

import java.util.ArrayList;
import java.util.List;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.CommsUtils;

/**
 * Static access to the stored hub credentials, kept encrypted by {@link AesCredentialStore}.
 * A hub removed by the user is first retired (marked to delete and hidden from the visible list);
 * connectHiddenBasestations later ends each retired hub by removing its credentials.
 */
public class CredentialStorage {

    /**
     * runStorageTest writes and then removes an entry under this id, replacing anything stored
     * under it.
     */
    private static final String TEST_BSID = "storageTest";

    private CredentialStorage() {
    }

    /**
     * The store is opened for the current application context on each call; it only derives its
     * key, so this is cheap. Methods that read and write back are synchronized.
     */
    private static CredentialStore getStore() {
        try {
            // A failure to open is reported and rethrown unchecked, so callers such as
            // getVisibleBasestations see IllegalStateException, never CredentialsException.
            return new AesCredentialStore(CommsUtils.getContext());
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20139, e);
            throw new IllegalStateException("Could not open credential storage", e);
        }
    }

    public static BasestationCredentials getBasestation(String bsid) throws CredentialsException {
        return getStore().getCredentials(bsid);
    }

    public static synchronized void saveBasestation(BasestationCredentials credentials) {
        getStore().saveCredentials(credentials);
    }

    /**
     * All stored hubs that are not marked to delete.
     */
    public static List<BasestationCredentials> getVisibleBasestations() {
        List<BasestationCredentials> visible = new ArrayList<BasestationCredentials>();
        // Entries come back untyped and are cast one by one to BasestationCredentials.
        for (Object obj : getStore().getAllCredentials()) {
            BasestationCredentials credentials = (BasestationCredentials) obj;
            if (!credentials.isToDelete()) {
                visible.add(credentials);
            }
        }
        return visible;
    }

    public static synchronized void retireBasestation(String bsid) throws CredentialsException {
        CredentialStore store = getStore();
        BasestationCredentials credentials = store.getCredentials(bsid);
        // If getCredentials throws, nothing is marked or saved, and the exception reaches the
        // caller.
        credentials.markToDelete();
        store.saveCredentials(credentials);
    }

    public static synchronized void retireVisibleBasestations() {
        CredentialStore store = getStore();
        // Only hubs not yet marked to delete are visited, so already retired entries are not saved
        // again.
        for (BasestationCredentials credentials : getVisibleBasestations()) {
            credentials.markToDelete();
            store.saveCredentials(credentials);
        }
    }

    public static String[] getBasestationOrder() {
        return getStore().getOrder();
    }

    public static synchronized void setBasestationOrder(String[] bsids) {
        getStore().saveOrder(bsids);
    }

    /**
     * Ends each retired hub: its credentials are removed from the store.
     */
    public static synchronized void connectHiddenBasestations() {
        CredentialStore store = getStore();
        // Walks every stored entry, hidden ones included, and removes only those marked to delete;
        // visible hubs are left as they are.
        for (Object obj : store.getAllCredentials()) {
            BasestationCredentials credentials = (BasestationCredentials) obj;
            if (credentials.isToDelete()) {
                store.removeCredentials(credentials.getBasestationId());
            }
        }
    }

    /**
     * Writes a test entry, reads it back and removes it. A mismatch or failure is reported to
     * analytics (20138) and gives false.
     */
    public static synchronized boolean runStorageTest() {
        CredentialStore store = getStore();
        // Every field gets a non-empty value, so the read-back comparison is not made between
        // empty fields.
        BasestationCredentials written = new BasestationCredentials(TEST_BSID, "testPhone",
                "testPassword", "testSecret", "Storage test", false, "testUserPassword");
        written.setUserId("testUserId");
        written.setUserName("testUser");
        try {
            store.saveCredentials(written);
            BasestationCredentials read = store.getCredentials(TEST_BSID);
            // Compares the two toJson strings, so any difference in the serialized values, or in
            // their order, counts as a mismatch.
            boolean same = written.toJson().toString().equals(read.toJson().toString());
            if (!same) {
                ErrorAnalytics.reportMessage(20138, "Storage test read back other credentials");
            }
            return same;
        } catch (CredentialsException e) {
            ErrorAnalytics.reportThrowable(20138, e);
            return false;
        } finally {
            // Runs both after the result is computed and after a CredentialsException, so the test
            // entry is removed on either path. An exception from removeCredentials here would
            // replace the returned result.
            store.removeCredentials(TEST_BSID);
        }
    }
}
