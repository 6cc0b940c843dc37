package com.cyrifen.client.comms.core;

import android.util.Base64;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared HMAC-SHA256 signer.
 */
public class HmacSigner {

	/**
	 * A Mac holds running state and is not thread-safe, so every doFinal runs inside
	 * synchronized(mac). doFinal also resets it, so each call signs its input alone.
	 */
	private final Mac mac;
	public static final int DEFAULT_FLAGS = Base64.NO_WRAP;

	/**
	 * Constructor should be provided with the key that will be used to sign all the messages
	 */
	public HmacSigner(String key) throws HmacException {

		try {
			
			mac = Mac.getInstance("HmacSHA256");
			// A null key throws NullPointerException here, which is reported and rethrown as
			// HmacException.
			byte[] keyBytes = key.getBytes("UTF-8");
			
			//SHA256 signature spec
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HMACSHA256");
			mac.init(signingKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new HmacException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			ErrorAnalytics.reportThrowable(20100, e);
			e.printStackTrace();
			throw new HmacException(e.getMessage());
		} catch (InvalidKeyException e) {
			ErrorAnalytics.reportThrowable(20101, e);
			e.printStackTrace();
			throw new HmacException(e.getMessage());
		} catch (NullPointerException e) {
			ErrorAnalytics.reportThrowable(20102, e);
			e.printStackTrace();
			throw new HmacException(e.getMessage());
		}
	}

	/**
	 * Signer will receive the string to be signed and return Base64 encoded signed result
	 */
	public String sign(String data) {
		
		// NO_WRAP gives one line with no newline. The 32-byte SHA-256 digest becomes 44 Base64
		// characters.
		return signWithFlags(data, DEFAULT_FLAGS);
	}

	/**
	 * On failure this returns the literal "error" instead of throwing, so callers must compare
	 * against it. A null data value is not caught.
	 */
	public String signWithFlags(String data, int flags) {
		
		try {
			
			synchronized(mac)
			{
				byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
				return Base64.encodeToString(rawHmac, flags);
			}
		} catch (UnsupportedEncodingException e) {
			
			ErrorAnalytics.reportThrowable(20103, e);
			
		} catch (IllegalStateException ie) {
			
			ErrorAnalytics.reportThrowable(20104, ie);
		}
		
		//Error
		return "error";
	}
	
	/**
	 * Signer will receive the string to be signed and return the signed result
	 * as raw bytes.
	 */
	public byte[] signBytes(String data) throws HmacException {
		
		try {
			synchronized(mac)
			{
				return mac.doFinal(data.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			
			ErrorAnalytics.reportThrowable(20105, e);
			e.printStackTrace();
			throw new HmacException(e.getMessage());
		} catch (IllegalStateException ie) {
			ErrorAnalytics.reportThrowable(20106, ie);
			
			ie.printStackTrace();
			throw new HmacException(ie.getMessage());
		}
	}
}
