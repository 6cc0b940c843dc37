/*
 * Tracks one request awaiting a reply and delivers its outcome to either an extension or a
 * ProcessListener, whichever the constructor received. Each process gets a generated id and starts
 * its own timeout on ProcessManager.timer when constructed. It finishes on the first of success,
 * error or timeout, and final results after that are ignored. Intermediate results pass through
 * any number of times until then. releaseLater cancels the timeout and, after a delay, releases
 * the extension.
 */
package com.cyrifen.client.comms.storage;

import android.os.SystemClock;

import com.cyrifen.client.comms.MyExtension;
import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.Clock;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;

import java.util.Random;
import java.util.TimerTask;

public class PendingProcess {

    public static final int STATE_PENDING = -3;
    public static final int STATE_CLOSED = -2;
    public static final int STATE_ERROR = -1;
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_INTERMEDIATE = 1;

    private static final long DEFAULT_TIMEOUT_MS = 12000;
    private static final String TAG = "Process";
    private static final long RELEASE_DELAY_MS = 15000;
	/**
	 * Shared by all processes, so that two processes created in the same millisecond still get
	 * distinct ids.
	 */
	public static Random random = new Random();


	private long timeoutMs = DEFAULT_TIMEOUT_MS;

	/**
	 * Package-private so that ProcessTimeoutTask can read it; it is set once and never cleared.
	 */
	boolean finished = false;

	private String processId;

    MyExtension extension;
    private ProcessListener listener;
	private TimerTask timeoutTask;
	private long startTime;
    private int state;

    public PendingProcess(MyExtension extension) {
        this(extension, STATE_PENDING, DEFAULT_TIMEOUT_MS);
    }

    private PendingProcess(MyExtension extension, int state, long timeoutMs) {
        // The id is the elapsed realtime in ms, then a marker, then a random int, for example
        // 98765-E-42, or 98765-E--42 when the random value is negative; matchesId compares the
        // whole string.
        processId = Long.toString(SystemClock.elapsedRealtime()) + "-E-"
                + Integer.toString(random.nextInt());
        this.extension = extension;
        this.state = state;
        this.timeoutMs = timeoutMs;

        this.startTimer();
    }

    public PendingProcess(MyExtension extension, long timeoutMs) {
        this(extension, STATE_PENDING, timeoutMs);
    }

    public PendingProcess(ProcessListener listener) {
        this(listener, STATE_PENDING, DEFAULT_TIMEOUT_MS);
    }

    private PendingProcess(ProcessListener listener, int state, long timeoutMs) {
        processId = Long.toString(SystemClock.elapsedRealtime()) + "-C-"
                + Integer.toString(random.nextInt());
        this.listener = listener;
        this.state = state;
        this.timeoutMs = timeoutMs;

        this.startTimer();
    }

    private void startTimer() {
        this.startTime = Clock.currentMillis();
        scheduleTimeout();
    }

    /**
     * The deadline is startTime + timeoutMs, so a changed timeout counts from the original start.
     * For example, a 12000 ms timeout raised to 30000 ms after 5000 ms leaves 25000 ms. Lowered to
     * 4000 ms at that point, it leaves -1000 ms, so the error is dispatched at once.
     */
    private void scheduleTimeout() {
        long elapsed = Clock.currentMillis() - startTime;
        long remaining = timeoutMs - elapsed;
        if (remaining > 0) {
            // Cancelling first keeps at most one timeout task pending per process.
            cancelTimeout();
            timeoutTask = new ProcessTimeoutTask(this);
            ProcessManager.timer.schedule(timeoutTask, remaining);
        }
        else if (!finished) {
            // Timeout has expired and process not finished yet. We can dispatch an error
            ErrorAnalytics.reportMessage(20108, "Process timed out. ");
            dispatchError(new ErrorResponse(ErrorCode.TIMEOUT));
        }
    }

    private void markFinished() {
		this.finished = true;
		this.cancelTimeout();
	}

    /**
     * Cancels timeout task if previously running.
     */
    public void cancelTimeout() {
        if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

    public void setTimeoutSeconds(int newTimeoutSeconds) {
        // The product is computed in int, so only values up to 2147483 seconds convert without
        // wrapping. A value of 0 gives a deadline that has already passed.
        long newTimeoutMs = newTimeoutSeconds * 1000;
        if (this.timeoutMs != newTimeoutMs) {
            this.timeoutMs = newTimeoutMs;
            scheduleTimeout();
        }
    }

    /**
     * Synchronized with dispatchSuccess so that exactly one final outcome is delivered when a
     * timeout and a reply race. The extension takes precedence over the listener, though each
     * constructor sets only one of them.
     */
    public synchronized void dispatchError(ErrorResponse errorResponse) {
        if (this.finished) {
            return;
        }

        this.markFinished();
        if (this.extension != null) {
            this.extension.dispatchError(errorResponse);
        }
        else if (this.listener != null) {
            this.listener.onProcessError(errorResponse);
        }
    }

    public synchronized void dispatchSuccess(String bsid, String data) {
        if (this.finished) {
            return;
        }

        this.markFinished();
        if (this.extension != null) {
            this.extension.dispatchSuccess(bsid, data);
        }
        else if (this.listener != null) {
            this.listener.onProcessFinalResult(bsid, data);
        }
    }

    /**
     * Not synchronized and does not mark the process finished, so it may run many times; it is
     * dropped only after a final result has been delivered.
     */
    public void dispatchIntermediateResult(String bsid, String data, int state, String processId) {
        if (this.finished) {
            return;
        }

        if (this.extension != null) {
            this.extension.dispatchIntermediateResult(bsid, data, state, processId);
        }
        else if (this.listener != null) {
            this.listener.onProcessIntermediateResult(bsid, data, state, processId);
        }
    }

    public boolean matchesId(String processId) {
		return this.processId.equals(processId);
	}

    /**
     * @return true if process can be removed because it is timed out. Otherwise false
     */
    public boolean hasExpired() {
        // Uses the same deadline as scheduleTimeout: startTime plus the current timeoutMs.
        return Clock.isPastDeadline(this.startTime + this.timeoutMs);
    }

    public String getProcessId() {
        return this.processId;
    }

    /**
     * Cancels the timeout and releases the extension after a delay.
     */
    public void releaseLater() {
        // Cancelling here stops a pending timeout from reporting an error for a process that was
        // already removed. A listener-based process has nothing to release.
        cancelTimeout();
        CommsUtils.scheduleDelayed(new ProcessReleaseTask(this), RELEASE_DELAY_MS);
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void finish() {
        markFinished();
    }
}
