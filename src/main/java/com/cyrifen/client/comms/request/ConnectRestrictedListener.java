/*
 * Callback pair for a restricted connect: a built Session plus its data string, or an
 * ErrorResponse.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.ErrorResponse;

public interface ConnectRestrictedListener {
    void onConnectRestrictedSuccess(Session session, String data);
    void onConnectRestrictedError(ErrorResponse error);
}
