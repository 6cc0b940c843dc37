/*
 * Runs after the release delay and releases the process's extension; it does nothing for
 * listener-based processes.
 */
package com.cyrifen.client.comms.storage;

class ProcessReleaseTask implements Runnable {

    final PendingProcess process;

    ProcessReleaseTask(PendingProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        if (process.extension != null) {
            process.extension.release();
        }
    }
}
