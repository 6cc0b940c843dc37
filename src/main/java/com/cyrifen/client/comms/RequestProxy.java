/*
 * start checks bsid and path, finds the session for the bsid and server type, creates a pending
 * process through ProcessManager and sends a SessionRequest tagged with that process id; stop
 * finishes the process. The process controller is the state shared between the two, so stop only
 * has an effect after start got that far.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessManager;
import com.cyrifen.client.comms.request.SessionRequest;

import org.appcelerator.kroll.KrollDict;

/**
 * Request API Class. Sends a request on the given path over the logged-in
 * session of a base station; the request can be stopped while running.
 */
public class RequestProxy extends MyExtension {

    private static final String logTag = "RequestProxy";

    private String path;
    private String data;
    private int serverType;
    private PendingProcess requestController;
    private String bsid;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        path = options.getString("path");
        // data defaults to an empty JSON object, bsid to null, and serverType to 0.
        data = options.optString("data", "{}");
        bsid = options.optString(MyExtension.KEY_BSID, null);
        serverType = options.optInt("serverType", 0);
    }

    public void start() {
        try {
            if (bsid == null) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
            }
            else if (path == null) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Path not specified"));
            }
            else {
                Session session = SessionRegistry.findByKeyAndType(bsid, serverType);
                if (session == null) {
                    dispatchError(new ErrorResponse(ErrorCode.INVALID_SESSION, "Not logged in"));
                }
                else {
                    requestController = ProcessManager.createProcess(this);
                    // The request carries the process id, not a listener, so the outcome is routed
                    // through the process created above.
                    HttpManager.send(new SessionRequest(requestController.getProcessId(), session, path, data));
                }
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20028, e);
            // Once the process exists, the error goes through it; otherwise the proxy fires the
            // error event itself.
            if (requestController != null) {
                requestController.dispatchError(new ErrorResponse(ErrorCode.UNKNOWN));
            } else {
                dispatchError(ErrorCode.UNKNOWN);
            }
        }
    }

    public void stop() {
        try {
            // Any exception here, including when start never created a process, is ignored.
            requestController.finish();
        }
        catch (Exception e) {
        }
    }
}
