package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;

/**
 * Base for the script-facing proxies. Results are delivered to the onSuccess, onError or
 * onProgress callbacks that the script sets as properties on the proxy. Every payload carries
 * code, description, state and result.
 */
public abstract class MyExtension extends KrollProxy {

    private static final String EVENT_PROGRESS = "onProgress";
    private static final String EVENT_SUCCESS = "onSuccess";
    private static final String EVENT_ERROR = "onError";

    public static final String KEY_CODE = "code";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_STATE = "state";
    public static final String KEY_RESULT = "result";
    public static final String KEY_BSID = "bsid";
    public static final String KEY_PROCESS_ID = "processId";
    public static final String STATUS_OK = "OK";

    public static final int STATE_NONE = 0;
    public static final String EMPTY_STRING = "";

    // Helper method to properly fire an event
    private boolean fireEvent(String key, KrollDict data) {
        boolean result = true;
        if (this.hasProperty(key)) {        //Then fire the given event type (EVENT_SUCCESS, EVENT_ERROR or EVENT_PROGRESS)
            if (data == null) {
                // A null payload becomes an empty dict, so "source" can still be attached.
                data = new KrollDict();
            }
            // "source" lets a shared callback tell which proxy fired it.
            data.put("source", this);
            // The callback runs asynchronously, so a true return only means the call was made, not
            // that it has finished.
            this.callPropertyAsync(key, new Object[]{data});
        }
        else {
            CyriFenCommsModule.instance.fireUnknownNetworkErrorModuleErrorEvent(20170);
            result = false;
        }
        return result;
    }

    /**
     * Execute callback for failure, sending back the error code and description.
     * <p>Dispache error call back.
     * @param error error to report
     * @return true if the error callback is set and the event was fired
     */
    public boolean dispatchError(ErrorResponse error) {
        KrollDict data = new KrollDict();
        data.put(KEY_CODE, error.getCode());
        data.put(KEY_DESCRIPTION, error.getDescription());
        // Errors always report STATE_NONE and an empty result, so scripts can read the same keys
        // as on success.
        data.put(KEY_STATE, MyExtension.STATE_NONE);
        data.put(KEY_RESULT, EMPTY_STRING);

        return this.fireEvent(EVENT_ERROR, data);
    }

    /**
     * Handle error with ErrorResponse Not very descriptive as we don't have an
     * exact reason for the error
     * <p>Dispache error call back.
     * @param code error code to report
     * @return true if the error callback is set and the event was fired
     */
    public boolean dispatchError(ErrorCode code) {
        return dispatchError(new ErrorResponse(code));
    }

    /**
     * Handle intermediate step during a call without a base station ID.
     *
     * @param result Non-descriptive result
     * @param state Current API call state
     * @param processId ID of the running process
     * @return true if the progress callback is set and the event was fired
     */
    public boolean dispatchIntermediateResult(String result, int state, String processId) {
        return dispatchIntermediateResult(null, result, state, processId);
    }

    /**
     * Handle intermediate step during a call. Mainly used for granular progress
     * bar update and user notification. Contains the current state and context
     * response to that state.
     *
     * @param bsid Base station ID
     * @param result Non-descriptive result, as it can be is a variety of
     * datatypes
     * @param state Current API call state
     * @param processId ID of the running process
     * @return true if the progress callback is set and the event was fired
     */
    public boolean dispatchIntermediateResult(String bsid, String result, int state, String processId) {
        KrollDict data = new KrollDict();
        // Code 0 with "OK" marks progress as a non-error event. bsid may be null.
        data.put(KEY_CODE, 0);
        data.put(KEY_DESCRIPTION, STATUS_OK);
        data.put(KEY_STATE, state);
        data.put(KEY_RESULT, result);
        data.put(KEY_BSID, bsid);
        data.put(KEY_PROCESS_ID, processId);
        return this.fireEvent(EVENT_PROGRESS, data);
    }

    /**
     * Dispache success call back with an empty result.
     *
     * @return true if the success callback is set and the event was fired
     */
    public boolean dispatchSuccess() {
        // An empty string is sent, not null.
        return dispatchSuccess(EMPTY_STRING);
    }

    /**
     * Dispache success call back.
     *
     * @param result Processed server response, as String
     * @return true if the success callback is set and the event was fired
     */
    public boolean dispatchSuccess(String result) {
        return dispatchSuccess(null, result);
    }

    /**
     * Dispache success call back.
     *
     * @param bsid Base station ID (PID)
     * @param result Processed server response, as String
     * @return true if the success callback is set and the event was fired
     */
    public boolean dispatchSuccess(String bsid, String result) {
        // Success always reports code 0, "OK" and STATE_NONE. bsid is null unless one is given.
        KrollDict data = new KrollDict();
        data.put(KEY_CODE, 0);
        data.put(KEY_DESCRIPTION, STATUS_OK);
        data.put(KEY_STATE, MyExtension.STATE_NONE);
        data.put(KEY_RESULT, result);
        data.put(KEY_BSID, bsid);
        return this.fireEvent(EVENT_SUCCESS, data);
    }

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
    }
}
