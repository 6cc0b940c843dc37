/*
 * Checked exception carrying only a message; no cause is kept.
 */
package com.cyrifen.client.comms.core;

public final class CommsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommsException(String s) {
		super(s);
	}
}
