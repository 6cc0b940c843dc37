/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, and exchanges the
 * ciphertext as single-line Base64. The constructor turns the key text and the IV text into 16
 * bytes each by MD5 hashing. It then sets up one encrypt cipher and one decrypt cipher from the
 * Bouncy Castle provider with those bytes. Both ciphers live as long as the object and are shared
 * by all callers, so encrypt and decrypt each lock their own cipher while using it. Ciphertext
 * from one instance decrypts only with an instance built from the same key text and IV text.
 */
package com.cyrifen.client.comms.storage;

import android.util.Base64;

import com.cyrifen.client.comms.core.CommsUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encrypts and decrypts strings with AES 128 bit symmetric key crypto
 */
public class AesCrypt {

	private static final String TAG = "AESCrypt";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final int BASE64_FLAGS = Base64.NO_WRAP;
	private static final boolean DEBUG = true;

	private int counter = 0;

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	final private String keyText;
	final private String ivText;

	/**
	 * Any of the four caught setup failures is wrapped in a plain Exception; an encoding failure
	 * or a missing "BC" provider propagates with its original type.
	 */
	public AesCrypt(String keyText, String ivText) throws Exception {
		super();
        try {
			this.keyText = keyText;
			this.ivText = ivText;

			byte sKey[] = deriveKey(keyText);
			SecretKeySpec key = new SecretKeySpec(sKey, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(deriveIv(ivText));

			log(String.format("Init cipher with: key: %s, iv: %s", CommsUtils.bytesToHex(key
					.getEncoded()), CommsUtils.bytesToHex(ivSpec.getIV())));

			this.encryptCipher = Cipher.getInstance(TRANSFORMATION, "BC");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			this.decryptCipher = Cipher.getInstance(TRANSFORMATION, "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			log(String.format("Encrypt cipher: %s", describeCipher(encryptCipher)));
			log(String.format("Decrypt cipher: %s", describeCipher(decryptCipher)));
        }
        catch (NoSuchAlgorithmException e) {
            throw new Exception(e);
        }
        catch (NoSuchPaddingException e) {
            throw new Exception(e);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new Exception(e);
        }
        catch (InvalidKeyException e) {
            throw new Exception(e);
        }
    }

	private String describeCipher(Cipher cipher) {
		StringBuilder sb = new StringBuilder();
		if(cipher != null) {
			sb.append(String.format("Provider: %s, Alg: %s, BlockSize: %d, IV: %s",
					cipher.getProvider().getInfo(), cipher.getAlgorithm(), cipher.getBlockSize(),
					CommsUtils.bytesToHex(cipher.getIV())));
		} else {
			sb.append("Null cipher!");
		}
		return sb.toString();
	}

	private void log(String msg) {
	}

	/**
	 * MD5 always yields 16 bytes, so the loop copies the whole digest into the 16-byte result, and
	 * the length guard never drops anything.
	 */
	private static byte[] deriveIv(String ivText) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(ivText.getBytes("UTF-8"));
		byte s[] = m.digest();
		byte[] key = new byte[KEY_LENGTH];
		for (int ix = 0; ix < s.length; ix++) {
			if (ix < key.length) key[ix] = s[ix];
		}
		return key;
	}

	/**
	 * Uses the same derivation as deriveIv, so a given key text always maps to the same AES-128
	 * key, and two instances built with equal key text share it.
	 */
	private static byte[] deriveKey(String keyText) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(keyText.getBytes("UTF-8"));
		byte s[] = m.digest();
		byte[] key = new byte[KEY_LENGTH];
		for (int ix = 0; ix < s.length; ix++) {
			if (ix < key.length) key[ix] = s[ix];
		}
		return key;
	}

	public String encrypt(String plaintext) throws UnsupportedEncodingException, BadPaddingException,
            IllegalBlockSizeException {
		// Cipher objects are not thread-safe, and the lock stops concurrent callers from
		// interleaving on the shared instance. doFinal returns the cipher to its initialised
		// state, so every call starts again from the constructor's IV.
		synchronized(encryptCipher) {
			log(String.format("Encrypting Plaintext: " + plaintext));
			byte[] rawCipherText = encryptCipher.doFinal(plaintext.getBytes("UTF-8"));
			log(String.format("Encrypted bytes: " + CommsUtils.bytesToHex(rawCipherText)));
			// NO_WRAP keeps the output on one line, and decrypt decodes with the same flags.
			String cipherText = Base64.encodeToString(rawCipherText, BASE64_FLAGS);
			log(String.format("Encrypted string (base64): " + cipherText));
			return cipherText;
		}
	}

	public String decrypt(String digest) throws UnsupportedEncodingException, BadPaddingException,
            IllegalBlockSizeException {
		try {
			describeCipher(decryptCipher);
			synchronized(decryptCipher) {
				log("Decrypting digest (string): " + digest);
				// Malformed Base64 makes decode throw IllegalArgumentException, which the catch
				// below rethrows as well.
				byte[] rawCipherText = Base64.decode(digest, BASE64_FLAGS);
				log("Decrypting digest (bytes): " + CommsUtils.bytesToHex(rawCipherText));
				// A wrong key or damaged input usually fails here with BadPaddingException or
				// IllegalBlockSizeException.
				byte[] rawPlaintext = decryptCipher.doFinal(rawCipherText);
				log("Decrypted bytes: " + CommsUtils.bytesToHex(rawPlaintext));
				String plaintext = new String(rawPlaintext, "UTF-8");
				log("Decrypted string: " + plaintext);
				return plaintext;
			}
		}
		catch(Exception e) {
			log("Decryption error: " + e.toString());
			log(String.format("Decryption error with parameters::: pass: %s, iv: %s, digest: %s ",
					keyText, ivText, digest));
			// Rethrows the original exception unchanged, so callers see the same type they would
			// see without this handler.
			throw e;
		}
	}
}
