/*
 * Callbacks through which ConnectRequest delivers a new Session with the reply's raw data string,
 * or an ErrorResponse.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.core.ErrorResponse;

public interface ConnectListener {
    void onConnectSuccess(Session session, String data);

    void onConnectError(ErrorResponse error);
}
