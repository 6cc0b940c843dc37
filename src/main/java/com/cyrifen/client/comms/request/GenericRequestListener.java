/*
 * Receives the raw reply body on success or an ErrorResponse on failure.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface GenericRequestListener {
    void onRequestSuccess(String response);
    void onRequestError(ErrorResponse errorResponse);
}
