/*
 * Checks the stored hub list through the comms module and CredentialStorage. A saved order is
 * applied with unknown ids dropped and unlisted hubs appended, and records round-trip through the
 * AES store with no readable secrets. Forgetting, retiring, ending and deleting each have their
 * own visible effect.
 */
package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.storage.AesCredentialStore;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1, C2: the stored hub list, its order, and removing, forgetting and retiring hubs. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    private static BasestationCredentials hub(String bsid) {
        // Every hub shares the same passwords and secret, so only the bsid, the phone name and the
        // hub name differ.
        return new BasestationCredentials(bsid, "phone-" + bsid, "phonePw", "phoneSecret", "Hub " + bsid, false, "userPw");
    }

    private static String bsidAt(KrollDict creds, int i) {
        return (String) ((KrollDict[]) creds.get("list"))[i].get("bsid");
    }

    @Test
    public void savedOrderWinsAndNewHubsFollow() {
        CyriFenCommsModule module = new CyriFenCommsModule();
        for (String bsid : new String[] { "A", "B", "C" }) {
            CredentialStorage.saveBasestation(hub(bsid));
        }
        // Returns code 0 even though X is not a stored hub.
        assertEquals(0, module.setBasestationOrder(new String[] { "B", "X", "A" }).get("code"));

        KrollDict creds = module.getCredentials();
        assertEquals(3, creds.get("count"));
        // X is dropped and C, absent from the saved order, follows, giving B, A, C.
        assertArrayEquals(new String[] { "B", "A", "C" }, (String[]) creds.get("basestationOrder"));
        module.setBasestationOrder(new String[] { "B", "A", "B" });
        // The repeated B is kept once, so the order is unchanged.
        assertArrayEquals(new String[] { "B", "A", "C" }, (String[]) module.getCredentials().get("basestationOrder"));
        assertEquals(-1, ((KrollDict[]) creds.get("list"))[0].get("login"));
        // In a fresh module, -1 is the login value both for a listed hub and for the hotspot
        // session.
        assertEquals(-1, ((KrollDict) creds.get("hotspotSession")).get("login"));
    }

    @Test
    public void storedEncryptedThenForgottenRetiredAndEnded() throws Exception {
        CyriFenCommsModule module = new CyriFenCommsModule();
        BasestationCredentials written = hub("H1");
        written.setUserName("ann");
        written.setUserId("7");
        CredentialStorage.saveBasestation(written);
        CredentialStorage.saveBasestation(hub("H2"));

        // Round trip through the AES store; nothing readable at rest
        assertEquals(written.toJson().toString(), CredentialStorage.getBasestation("H1").toJson().toString());
        String atRest = CommsUtils.getContext().getSharedPreferences(AesCredentialStore.PREFS_NAME, 0).getAll().toString();
        // Neither the user password nor the phone name may appear in the raw shared preferences.
        assertFalse(atRest.contains("userPw") || atRest.contains("phone-H1"));

        assertTrue(module.forgetMe("H1"));
        // forgetMe keeps the hub but drops its user password; an unknown bsid returns false.
        assertFalse(CredentialStorage.getBasestation("H1").hasUserPassword());
        assertFalse(module.forgetMe("none"));

        // Retired: hidden from the list but still stored until the hidden hubs are ended
        assertTrue(module.deleteMe("H1"));
        assertFalse(module.deleteMe("none"));
        KrollDict creds = module.getCredentials();
        assertEquals(1, creds.get("count"));
        assertEquals("H2", bsidAt(creds, 0));
        // A retired hub leaves the count and the list but is still readable, flagged isToDelete.
        assertTrue(CredentialStorage.getBasestation("H1").isToDelete());

        // unitTest(2) ends retired hubs. Afterwards the lookup of H1 throws and H2 remains.
        module.unitTest(2);
        try {
            CredentialStorage.getBasestation("H1");
            fail("an ended hub is gone");
        } catch (CredentialsException expected) {
        }
        assertEquals("H2", bsidAt(module.getCredentials(), 0));

        assertTrue(module.deleteAll());
        assertEquals(0, module.getCredentials().get("count"));
        // The storage test itself must pass and leave no visible hub behind.
        assertTrue(CredentialStorage.runStorageTest());
        assertEquals(0, CredentialStorage.getVisibleBasestations().size());
    }
}
