/*
 * Encrypts and decrypts strings with a password-based cipher whose algorithm name, salt and
 * iteration count the caller supplies. The constructor derives one secret key from the password
 * and builds separate encrypt and decrypt ciphers from it with the same salt and count. Each
 * method locks its own cipher while using it. Ciphertext is URL-safe Base64 without padding or
 * line breaks.
 */
package com.cyrifen.client.comms.storage;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {

    private static final int BASE64_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    public PbeCipher(String alg, int iterationCount, byte[] salt, String password)
            throws InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   NoSuchAlgorithmException,
                   InvalidKeySpecException,
                   NoSuchPaddingException {

        // The salt and count go into both the key spec and the parameter spec. The cipher is
        // created from the key's algorithm name, so alg must name a PBE algorithm known to both
        // SecretKeyFactory and Cipher.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount);
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(alg);
        SecretKey key = keyFactory.generateSecret(keySpec);

        encryptCipher = Cipher.getInstance(key.getAlgorithm());
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        decryptCipher = Cipher.getInstance(key.getAlgorithm());
        decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    }

    public String encrypt(String plainText) throws BadPaddingException, IllegalBlockSizeException {
        synchronized (encryptCipher) {
            // getBytes() here and new String() in decrypt both use the platform default charset
            // (UTF-8 on Android), so the pair round-trips on the same platform.
            return Base64.encodeToString(encryptCipher.doFinal(plainText.getBytes()),
                    BASE64_FLAGS);
        }
    }

    public String decrypt(String enc) throws BadPaddingException, IllegalBlockSizeException {
        synchronized (decryptCipher) {
            byte[] dec = decryptCipher.doFinal(Base64.decode(enc, BASE64_FLAGS));
            return new String(dec);
        }
    }
}
