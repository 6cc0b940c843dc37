/*
 * Runs on the looper it is given. It rebuilds each message's Bundle into an ErrorLog and passes it
 * to ErrorAnalytics.handleEntry, swallowing any exception so the looper thread keeps processing
 * later messages.
 */
package com.cyrifen.client.comms.analytics;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AnalyticsHandler extends Handler {

	AnalyticsHandler(Looper looper) {
		super(looper);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
        try {
            ErrorAnalytics.handleEntry(new ErrorLog(msg.getData()));
        } catch (Exception e) {
            // errors while recording an entry are ignored
        }
    }
}
