/*
 * Receives the result of a TimeSyncRequest: an estimated server time or an error.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface TimeSyncListener {
    public void onTimeSuccess(long time);
    public void onTimeError(ErrorResponse errorResponse);
}
