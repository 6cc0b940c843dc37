/*
 * Sends an HTTP request to the cloud on a path given by the script: handleCreationDict reads the
 * path and body, start joins the path to ApiConfig.cloudBaseUrl and hands a GenericRequest to
 * HttpManager, and the reply returns through onRequestSuccess or onRequestError as a success or
 * error event.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ApiConfig;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.request.GenericRequest;
import com.cyrifen.client.comms.request.GenericRequestListener;

import org.appcelerator.kroll.KrollDict;

/**
 *
 * Cloud request.
 * <p> Generic request used to make HTTP requests to the Cloud.
 */
public class GenericRequestProxy extends MyExtension implements GenericRequestListener {

    private static final String logTag = "GenericRequestProxy";

    private String path;
    private String data;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        path = options.getString("path");
        data = options.getString("data");
    }

    @Override
    public void onRequestError(ErrorResponse error) {
        dispatchError(error);
    }

    @Override
    public void onRequestSuccess(String response) {
        dispatchSuccess(null, response);
    }

    public void start() {
        try {
            // Only a null path is rejected; an empty path sends the request to the base URL
            // itself.
            if (path == null) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Path not specified"));
            }
            else {
                // Plain concatenation, so any separator between the base URL and the path has to
                // come from one of them.
                String url = ApiConfig.cloudBaseUrl + path;
                GenericRequest request = new GenericRequest(this, url, data);
                HttpManager.send(request);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20021, e);
            dispatchError(ErrorCode.UNKNOWN);
        }
    }
}
