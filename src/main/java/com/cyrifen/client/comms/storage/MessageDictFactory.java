/*
 * Builds a JsonBuilder that holds only the given string under the key message, for example
 * {"message": "hi"}.
 */
package com.cyrifen.client.comms.storage;

import com.cyrifen.client.comms.core.JsonBuilder;

/**
 * Creates dictionaries that wrap a message.
 */
public class MessageDictFactory {
	private static final String KEY_MESSAGE = "message";

    public static JsonBuilder create(String message) {
        JsonBuilder result = new JsonBuilder();
        result.putObject(KEY_MESSAGE, message);
		return result;
	}
}
