/*
 * Runs periodically on ProcessManager.timer and drops finished processes from
 * ProcessManager.processes, including those ended by a timeout, which does not remove them itself.
 */
package com.cyrifen.client.comms.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

class ProcessCleanupTask extends TimerTask {

    final ProcessManager manager;

    ProcessCleanupTask(ProcessManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Holds the same lock as the other list operations. Finished entries are collected first
        // and removed after the loop, which keeps the iterator valid.
        synchronized (ProcessManager.processes) {
            List toBeRemoved = null;
            for (Iterator it = ProcessManager.processes.iterator(); it.hasNext();) {
                PendingProcess process = (PendingProcess) it.next();
                if (process.isFinished()) {
                    if (toBeRemoved == null) {
                        toBeRemoved = new ArrayList();
                    }
                    toBeRemoved.add(process);
                }
            }
            if (toBeRemoved != null) {
                ProcessManager.processes.removeAll(toBeRemoved);
            }
        }
    }

}
