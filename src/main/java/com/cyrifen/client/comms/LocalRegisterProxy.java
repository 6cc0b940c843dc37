/*
 * Registers a base station directly at its local IP address: start builds a LocalRegisterRequest
 * from the options read in handleCreationDict and sends it through HttpManager; on success the
 * returned credentials are stored before the success event fires, and any failure becomes an error
 * event.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.net.HttpManager;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.MessageDictFactory;
import com.cyrifen.client.comms.request.LocalRegisterListener;
import com.cyrifen.client.comms.request.LocalRegisterRequest;

import org.appcelerator.kroll.KrollDict;

/**
 *
 * Register Home Base station directly.
 * <p> Register Home Base station directly using its local ip address.
 */
public class LocalRegisterProxy extends MyExtension implements LocalRegisterListener {

    private static final String logTag = "LocalRegisterProxy";

    private String ip;
    private String user;
    private String pass;
    private String phoneName;
    private String info;

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        ip = options.getString("ip");
        user = options.getString("user");
        pass = options.getString("pass");
        // The phone name is a fixed value, not read from the options.
        phoneName = "PhoneName";
        // The token comes from the "info2" key and falls back to "<no token>" when that key is
        // absent.
        info = options.optString("info2", "<no token>");
    }

    @Override
    public void onLocalRegisterError(ErrorResponse error) {
        dispatchError(error);
    }

    @Override
    public void onLocalRegisterSuccess(BasestationCredentials creds, String jsonResult) {
        // Stores the credentials before notifying the script, so a handler reacting to the event
        // can already find them in storage.
        CredentialStorage.saveBasestation(creds);
        dispatchSuccess(MessageDictFactory.create(jsonResult).toString());
    }

    public void start() {
        try {
            LocalRegisterRequest request = new LocalRegisterRequest(this, ip, user, pass, phoneName, info);
            HttpManager.send(request);
        }
        catch (Exception e) {
            ErrorAnalytics.reportThrowable(20022, e);
            dispatchError(ErrorCode.UNKNOWN);
        }
    }
}
