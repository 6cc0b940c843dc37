/*
 * Checked message-only exception that HmacSigner throws when key setup or signing fails.
 */
package com.cyrifen.client.comms.core;

public class HmacException extends Exception {

	
	private static final long serialVersionUID = 7987248977416995833L;

	public HmacException(String msg) {
		super(msg);
	}
}
