/*
 * Default SessionListener that routes session results to ProcessManager: replies go to
 * handleMessages with the session's hub key, and errors fail the matching process by id.
 * Exceptions from either call are swallowed.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.storage.ProcessManager;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.ErrorResponse;

class SessionAdapter implements SessionListener {
    final Session session;

    SessionAdapter(Session session) {
        this.session = session;
    }

    @Override
    public void onSessionError(String processId, ErrorResponse error) {
        try {
            ProcessManager.failProcessById(processId, error);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onSessionSuccess(String response) {
        try {
            ProcessManager.handleMessages(this.session.getHubKey(), response);
        } catch (Exception e) {
            // Do nothing
        }
    }
}
