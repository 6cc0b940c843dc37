/*
 * Sends data on the process path for the process id given by the script and reports only the first
 * outcome. start looks up the logged-in session by bsid and server type and sends a SessionRequest
 * with this proxy as listener; onSessionSuccess and onSessionError each fire an event only while
 * finished is false, and stop sets it so later replies are dropped.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.request.SessionListener;
import com.cyrifen.client.comms.request.SessionRequest;

import org.appcelerator.kroll.KrollDict;

public class RequestProgressProxy extends MyExtension implements SessionListener {

    private static final String logTag = "RequestProxy";
    private static final String PROCESS_PATH = "app/res/process";

    private String data;
    private String processId;
    private String bsid;
    private int serverType;
    /**
     * Set by the first outcome or by stop; once true, no further success or error event is fired.
     */
    private boolean finished = false;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        processId = options.getString(MyExtension.KEY_PROCESS_ID);
        data = options.getString("data");
        bsid = options.getString(MyExtension.KEY_BSID);
        serverType = options.optInt("serverType", 0);
    }

    @Override
    public void onSessionError(String processId, ErrorResponse error) {
        if (finished == false) {
            finished = true;
            dispatchError(error);
        }
    }

    @Override
    public void onSessionSuccess(String result) {
        if (finished == false) {
            finished = true;
            // The server's result is not passed on; the event always carries an empty result.
            dispatchSuccess(MyExtension.EMPTY_STRING);
        }
    }

    public void start() {
        try {
            if (bsid == null) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
            }
            else {
                Session session = SessionRegistry.findByKeyAndType(bsid, serverType);
                // No session for this bsid and server type means the user is not logged in on that
                // server.
                if (session == null) {
                    dispatchError(new ErrorResponse(ErrorCode.INVALID_SESSION, "Not logged in"));
                }
                else {
                    HttpManager.send(new SessionRequest(this, processId, session, PROCESS_PATH, data));
                }
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20027, e);
            e.printStackTrace();
            dispatchError(ErrorCode.UNKNOWN);
        }
    }

    public void stop() {
        finished = true;
    }
}
