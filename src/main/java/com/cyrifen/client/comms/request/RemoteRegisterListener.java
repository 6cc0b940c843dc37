/*
 * Receives credentials issued through remote registration with a display message, or an
 * ErrorResponse on failure.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.core.ErrorResponse;

public interface RemoteRegisterListener {
    void onRemoteRegisterSuccess(BasestationCredentials basestation, String message);
    void onRemoteRegisterError(ErrorResponse error);
}
