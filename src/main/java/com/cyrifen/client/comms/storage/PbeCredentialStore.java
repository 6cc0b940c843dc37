/*
 * Keeps basestation credentials and the id order in the SharedPreferences file bsPreferences3,
 * encrypting each value through a PbeCipher. The cipher is configured once in the constructor from
 * four inputs: the algorithm name, the iteration count, raw salt bytes and a password. The
 * password is a constant seed plus Build.FINGERPRINT. The salt is generated on first use, stored
 * as Base64 and decoded back to bytes on later runs. Credentials are stored as JSON under "bs"
 * plus the basestation id, and the order is stored as a JSON array under "order". Failures are
 * reported to ErrorAnalytics and turned into CredentialsException or empty results.
 */
package com.cyrifen.client.comms.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.SecureRandomSource;

public class PbeCredentialStore extends CredentialStore {

    private static final String TAG = "Storage3";

    /**
     * The iteration count and CIPHER_ALGORITHM are handed to PbeCipher along with the salt and
     * password.
     */
    private static final int ITERATIONS = 3;
    private static final int SALT_LENGTH = 16;
    private static final String SECRET_SEED = "PASSWORD_SEED_PLACEHOLDER";
    public static final String PREFS_NAME = "bsPreferences3";
    private static final String SALT_KEY = "saltyDog";
    private static final String KEY_PREFIX = "bs";
    private static final String ORDER_KEY = "order";
    private static final String CIPHER_ALGORITHM = "PBEWithMD5AndDES";
    private static final int BASE64_FLAGS = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
            | android.util.Base64.NO_PADDING;

    private final Context context;
    private final PbeCipher cipher;

    public PbeCredentialStore(Context context) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException {
        this.context = context;
        // The argument order is algorithm, iterations, salt bytes, then password. context is
        // assigned just before, because both helpers read preferences through it.
        this.cipher = new PbeCipher(CIPHER_ALGORITHM, ITERATIONS,
                loadOrCreateSalt(), buildPassword());
    }

    /**
     * Returns the synchronous commit result, or false when encryption or the write throws. The
     * callers here ignore it.
     */
    private boolean storeEncrypted(String key, String value) {
        boolean success = false;
        try {
            String encrypted = cipher.encrypt(value);
            success = getPrefs().edit().putString(key, encrypted).commit();
        } catch (Exception e) {
            ErrorAnalytics.reportException(20066, key, e);
        }
        return success;
    }

    private String readDecrypted(String key, String defValue)
            throws BadPaddingException, IllegalBlockSizeException {
        String encrypted = getPrefs().getString(key, null);
        // defValue is used only when the key is absent; a value that is present is always passed
        // through decrypt.
        return encrypted != null ? cipher.decrypt(encrypted) : defValue;
    }

    private static String prefixKey(String bsId) {
        // For example, id "42" becomes key "bs42", matching the prefix that listKeys filters on.
        return KEY_PREFIX + bsId;
    }

    private void removeKey(String key) {
        getPrefs().edit().remove(key).commit();
    }

    private String buildPassword() {
        // The key depends on Build.FINGERPRINT, so stored entries read back only while that device
        // string stays the same.
        return SECRET_SEED + "$#%\"" + Build.FINGERPRINT;
    }

    private byte[] loadOrCreateSalt() {
        byte[] salt;
        String saltBase64 = getPrefs().getString(SALT_KEY, null);
        if (saltBase64 != null) {
            // The stored salt is decoded with the same flags used to encode it, which keeps the
            // bytes identical across runs. A new salt is 16 random bytes and is committed before
            // it is returned.
            salt = Base64.decode(saltBase64, BASE64_FLAGS);
        } else {
            salt = SecureRandomSource.getInstance().randomBytes(SALT_LENGTH);
            saltBase64 = Base64.encodeToString(salt, BASE64_FLAGS);
            getPrefs().edit().putString(SALT_KEY, saltBase64).commit();
        }
        return salt;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    private void clearPrefs() {
        getPrefs().edit().clear().commit();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List listKeys() {
        List keyList = new ArrayList();
        Map<String, String> map = (Map<String, String>) getPrefs().getAll();
        for (Map.Entry entry : map.entrySet()) {
            try {
                // Only keys beginning with "bs" are treated as credentials; "order" and "saltyDog"
                // are excluded.
                if (((String) entry.getKey()).startsWith(KEY_PREFIX)) {
                    keyList.add(entry.getKey());
                }
            } catch (Exception e) {
                ErrorAnalytics.reportThrowable(20067, e);
            }
        }
        return keyList;
    }

    @Override
    public int saveOrder(String[] order) {
        // A null order leaves the stored order as it was. The method always returns 0.
        if (order != null) {
            JSONArray orderArray = new JSONArray();
            for (int i = 0; i < order.length; i++) {
                orderArray.put(order[i]);
            }
            storeEncrypted(ORDER_KEY, orderArray.toString());
        }
        return 0;
    }

    @Override
    public BasestationCredentials getCredentials(String bsId)
            throws CredentialsException {
        // A null id is rejected before any preference lookup.
        if (bsId == null)
            throw new CredentialsException("You need to specify a basestation Id");

        try {
            String jsonString = readDecrypted(prefixKey(bsId), null);
            if (jsonString != null) {
                return new BasestationCredentials(jsonString);
            } else {
                throw new CredentialsException("No credentials exist for " + bsId);
            }
        } catch (CredentialsException notFound) {
            // This is rethrown unchanged so that the not-found message survives the generic catch
            // below.
            throw notFound;
        } catch (JSONException jsonException) {
            ErrorAnalytics.reportThrowable(20069, jsonException);
            // This branch covers decrypted text that is not valid JSON. Other failures, such as
            // bad padding, fall through to the generic branch.
            throw new CredentialsException("Corrupted credentials for " + bsId);
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20070, e);
            throw new CredentialsException("Error getting credentials for " + bsId);
        }
    }

    @Override
    public void dumpDebug() {
        StringBuilder output = new StringBuilder();
        output.append("<Storage 3 debug start>");

        @SuppressWarnings("unchecked")
        Map<String, String> stringMap = (Map<String, String>) getPrefs().getAll();
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            Object vObject = entry.getValue();
            output.append(entry.getKey() + ":" + (vObject != null ? vObject.toString() : "null"));
        }
        output.append("<Storage 3 debug end>");
    }

    @Override
    public void saveCredentials(BasestationCredentials credentials) {
        // Overwrites any existing entry for the same id and does not touch the order list.
        storeEncrypted(prefixKey(credentials.getBasestationId()),
                credentials.toJson().toString());
    }

    @Override
    public void removeCredentials(String bsId) {
        // Removes only the credentials entry; the id stays in the stored order until the next
        // saveOrder.
        removeKey(prefixKey(bsId));
    }

    @Override
    public String[] getOrder() {
        String[] order = new String[0];
        try {
            // The default "[]" means a missing key parses to an empty array, so the same empty
            // result comes back whether the order was never saved or was saved empty.
            String orderString = readDecrypted(ORDER_KEY, "[]");
            if (orderString != null) {
                JSONArray orderArray;
                try {
                    orderArray = new JSONArray(orderString);
                } catch (JSONException e) {
                    // Unparsable order text is treated as an empty list rather than an error.
                    orderArray = new JSONArray();
                }
                order = new String[orderArray.length()];
                for (int i = 0; i < orderArray.length(); i++) {
                    order[i] = orderArray.getString(i);
                }
            }
        } catch (Exception e) {
            ErrorAnalytics.reportThrowable(20068, e);
            order = new String[0];
        }
        return order;
    }

    @Override
    public void clear() {
        // This also removes the salt, so the next store constructed creates a new salt and key.
        clearPrefs();
    }

    @Override
    public List getAllCredentials() {
        List list = new ArrayList();
        List keys = listKeys();
        for (Object key : keys) {
            try {
                // Entries that fail to decrypt or parse are reported and skipped, so the result
                // may hold fewer items than listKeys returned.
                list.add(new BasestationCredentials(readDecrypted((String) key, null)));
            } catch (Exception e) {
                ErrorAnalytics.reportThrowable(20071, e);
            }
        }
        return list;
    }
}
