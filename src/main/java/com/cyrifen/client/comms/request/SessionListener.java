/*
 * Receives a session reply's messages, or an error tagged with its process id.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface SessionListener {
    void onSessionSuccess(String response);
    void onSessionError(String processId, ErrorResponse error);
}
