/*
 * Receives newly issued basestation credentials with a display message, or an ErrorResponse when
 * registration fails.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.core.ErrorResponse;

public interface LocalRegisterListener {
    void onLocalRegisterSuccess(BasestationCredentials basestation, String message);
    void onLocalRegisterError(ErrorResponse error);
}
