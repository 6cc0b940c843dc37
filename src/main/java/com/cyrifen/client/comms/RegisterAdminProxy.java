/*
 * Registers the current user as administrator of a base station through a logged-in session and
 * stores the credentials that come back. handleCreationDict reads the account fields and options;
 * start validates name and password, builds the JSON body with the device name, creates a pending
 * process with this proxy as listener and sends a SessionRequest on the admin users path. Progress
 * for that process arrives through onProcessIntermediateResult, and the outcome through
 * onProcessFinalResult or onProcessError, each forwarded as an event.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.core.JsonBuilder;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.MessageDictFactory;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessListener;
import com.cyrifen.client.comms.storage.ProcessManager;
import com.cyrifen.client.comms.request.SessionRequest;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;

/**
 *
 * Register Home Base station as admin in the Portal.
 * <p> Register Home Base station as admin in the Portal.
 */
public class RegisterAdminProxy extends MyExtension implements ProcessListener {

    private static final String logTag = "RegisterAdminProxy";

    private static final String NAME_FIELD = "name";
    private static final String PASSWORD_KEY = "password";
    private static final String EMAIL_KEY = "email";
    private static final String SECURITY_QUESTION_KEY = "securityQuestion";
    private static final String SECURITY_ANSWER_KEY = "securityAnswer";
    private static final String REMEMBER_ME_KEY = "rememberMe";
    private static final String BSID_KEY = "bsid";
    private static final String PHONE_ID_KEY = "phoneId";
    private static final String PHONE_SECRET_KEY = "phoneSecret";
    private static final String PHONE_PASSWORD_KEY = "phonePassword";
    private static final String MESSAGE_KEY = "message";
    private static final String IS_ADMIN_KEY = "isAdmin";
    private static final String NAME_KEY = "name";
    private static final String USER_ID_KEY = "userId";
    private static final String USER_NAME_KEY = "userName";

    private String bsid;
    private String name;
    private String password;
    private String email;
    private String securityQuestion;
    private String securityAnswer;
    private boolean rememberMe;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        // name and password are read with getString, while the other fields fall back to null or
        // false when their keys are absent.
        name = options.getString(NAME_FIELD);
        password = options.getString(PASSWORD_KEY);
        email = options.optString(EMAIL_KEY, null);
        securityQuestion = options.optString(SECURITY_QUESTION_KEY, null);
        securityAnswer = options.optString(SECURITY_ANSWER_KEY, null);
        // bsid selects the session used in start; a null bsid is still passed to
        // SessionRegistry.findByKeyAndType as is.
        bsid = options.optString(BSID_KEY, null);
        rememberMe = options.optBoolean(REMEMBER_ME_KEY, false);
    }

    @Override
    public void onProcessError(ErrorResponse error) {
        dispatchError(error);
    }

    @Override
    public void onProcessFinalResult(String processId, String result) {
        try {
            // A result that is not JSON, or lacks any of bsid, phoneId, phoneSecret or
            // phonePassword, throws and ends in the catch below with an UNKNOWN error carrying the
            // exception text.
            JSONObject value = new JSONObject(result);
            String bsid = value.getString(BSID_KEY);
            String phoneId = value.getString(PHONE_ID_KEY);
            String phoneSecret = value.getString(PHONE_SECRET_KEY);
            String phonePassword = value.getString(PHONE_PASSWORD_KEY);
            // Optional fields get defaults: the station name falls back to its bsid, the message
            // to a fixed text, isAdmin to false, and user name and id to null.
            String basestationName = value.optString(NAME_KEY, bsid);
            String message = value.optString(MESSAGE_KEY, "Remote registration successful");
            boolean isAdmin = value.optBoolean(IS_ADMIN_KEY, false);
            String userName = value.optString(USER_NAME_KEY, null);
            String userId = value.optString(USER_ID_KEY, null);

            BasestationCredentials basestation = new BasestationCredentials(bsid, phoneId, phonePassword, phoneSecret, basestationName, isAdmin);
            basestation.setUserId(userId);
            basestation.setUserName(userName);
            // The user's password is kept with the credentials only when rememberMe was set at
            // creation.
            if (rememberMe) {
                basestation.setUserPassword(password);
            }

            // Saved before the success event, so a failure while saving skips the event and
            // reports an error instead.
            CredentialStorage.saveBasestation(basestation);

            dispatchSuccess(MessageDictFactory.create(message).toString());
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20025, e);
            dispatchError(new ErrorResponse(ErrorCode.UNKNOWN, e.toString()));
        }
    }

    @Override
    public void onProcessIntermediateResult(String bsid, String result, int state, String processId) {
        dispatchIntermediateResult(bsid, result, state, processId);
    }

    public void start() {
        try {
            if (!CommsUtils.isNonEmpty(name)) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "User name not specified"));
            }
            else if (!CommsUtils.isNonEmpty(password)) {
                dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Password not specified"));
            }
            else {
                JsonBuilder json = new JsonBuilder();
                json.putObject("username", name);
                json.putObject("password", password);
                // email and the security fields are passed to JsonBuilder even when they are null.
                json.putObject("email", email);
                json.putObject("securityQuestion", securityQuestion);
                json.putObject("securityAnswer", securityAnswer);
                // The same device name fills both phoneName and phoneModel.
                String phoneAlias = CommsUtils.getDeviceName();
                json.putObject("phoneName", phoneAlias);
                json.putObject("phoneModel", phoneAlias);

                String request = json.toJsonString();

                // The process id ties the server's replies to this proxy's ProcessListener
                // callbacks; the session is looked up by bsid with a fixed type value.
                PendingProcess controller = ProcessManager.createProcess((ProcessListener) this);
                Session session = SessionRegistry.findByKeyAndType(bsid, 3);
                SessionRequest registerCall = new SessionRequest(controller.getProcessId(), session, "app/res/users/admin", request);
                HttpManager.send(registerCall);
            }
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20024, e);
            dispatchError(ErrorCode.UNKNOWN);
        }
    }
}
