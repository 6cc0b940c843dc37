/*
 * Callbacks through which ActionRequest reports either success or an ErrorResponse.
 */
package com.cyrifen.client.comms.request;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface TimeListener {
    void onActionSuccess();

    void onActionError(ErrorResponse error);
}
