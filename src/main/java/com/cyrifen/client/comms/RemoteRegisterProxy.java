/*
 * Registers a base station through the portal using a registration code and the user's password:
 * start validates both, calls ConnectionSettings.bindProcessToWifi(false) and sends a
 * RemoteRegisterRequest through HttpManager. On success the returned credentials are saved, with
 * the password added when rememberMe was set, and the success event carries the station id and a
 * message object; errors come back as error events.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.ConnectionSettings;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.MessageDictFactory;
import com.cyrifen.client.comms.request.RemoteRegisterListener;
import com.cyrifen.client.comms.request.RemoteRegisterRequest;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;

/**
 *
 * Remote (Portal) register Home Base station.
 * <p> Register Home Base station and get its credentials using the Portal.
 */
public class RemoteRegisterProxy extends MyExtension implements RemoteRegisterListener {

    private static final String logTag = "RemoteRegisterProxy";

    public static final String REGISTRATION_CODE_KEY = "registrationCode";
    public static final String USER_PASSWORD_KEY = "userPassword";
    public static final String REMEMBER_ME_KEY = "rememberMe";

    private String registrationCode;
    private String userPassword;
    private boolean rememberMe;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
        // Both strings are read with getString and checked for emptiness only later, in start.
        registrationCode = options.getString(REGISTRATION_CODE_KEY);
        userPassword = options.getString(USER_PASSWORD_KEY);
        rememberMe = options.optBoolean(REMEMBER_ME_KEY, false);
    }

    @Override
    public void onRemoteRegisterError(ErrorResponse error) {
        dispatchError(error);
    }

    @Override
    public void onRemoteRegisterSuccess(BasestationCredentials basestation, String message) {
        if (rememberMe) {
            // The password is attached to the credentials only when rememberMe was set, so it is
            // stored only then.
            basestation.setUserPassword(userPassword);
        }
        CredentialStorage.saveBasestation(basestation);
        JSONObject result = MessageDictFactory.create(message);
        dispatchSuccess(basestation.getBasestationId(), result.toString());
    }

    public void start() {

        try {
            if (!CommsUtils.isNonEmpty(registrationCode)) {
                // Missing inputs here are reported as INVALID_INPUT, not MISSING_PARAMETER as in
                // the other proxies.
                dispatchError(new ErrorResponse(ErrorCode.INVALID_INPUT, "Access Code not specified"));
            }
            else if (!CommsUtils.isNonEmpty(userPassword)) {
                dispatchError(new ErrorResponse(ErrorCode.INVALID_INPUT, "Password not specified"));
            }
            else {
                // Runs before the request is built, so the Wi-Fi binding setting given here is in
                // place when HttpManager sends it.
                ConnectionSettings.bindProcessToWifi(false);
                RemoteRegisterRequest request = new RemoteRegisterRequest(this, registrationCode, userPassword);
                HttpManager.send(request);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20026, e);
            dispatchError(ErrorCode.UNKNOWN);
        }
    }
}
