/*
 * Fires on ProcessManager.timer when a process's deadline passes, and fails the process with a
 * TIMEOUT error unless a final result has already arrived.
 */
package com.cyrifen.client.comms.storage;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;

import java.util.TimerTask;

class ProcessTimeoutTask extends TimerTask {

    final PendingProcess process;

    ProcessTimeoutTask(PendingProcess process) {
        this.process = process;
    }

	@Override
	public void run() {
        // dispatchError checks finished again under its lock, which covers a reply that lands just
        // after this check.
        if (!process.finished) {
            ErrorAnalytics.reportMessage(20107, "Process timed out");
            process.dispatchError(new ErrorResponse(ErrorCode.TIMEOUT));
        }
    }

}
