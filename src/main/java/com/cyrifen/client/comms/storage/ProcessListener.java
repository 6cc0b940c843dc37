/*
 * Callbacks a listener-based PendingProcess invokes: any number of intermediate results, then at
 * most one final result or error.
 */
package com.cyrifen.client.comms.storage;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface ProcessListener {

    public void onProcessFinalResult(String bsid, String data);
    public void onProcessIntermediateResult(String bsid, String data, int state, String processId);
    public void onProcessError(ErrorResponse error);

}
