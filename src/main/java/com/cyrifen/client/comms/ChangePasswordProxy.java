/*
 * Changes the user password on a hub the app is already logged into, then updates the password
 * kept on the device. start() checks that the hub id and both passwords are non-empty and that a
 * session is registered for the hub. It then posts both passwords as JSON over that session, tied
 * to a new pending process whose listener is this proxy. The final process result rewrites the
 * stored credentials and dispatches success, while intermediate results are ignored.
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
import com.cyrifen.client.comms.request.SessionRequest;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;
import com.cyrifen.client.comms.storage.PendingProcess;
import com.cyrifen.client.comms.storage.ProcessListener;
import com.cyrifen.client.comms.storage.ProcessManager;

import org.appcelerator.kroll.KrollDict;

public class ChangePasswordProxy extends MyExtension implements ProcessListener {
	private static final String logTag = "ChangePasswordProxy";

	private static final String bsidKey = "bsid";
	private static final String oldUserPasswordKey = "oldUserPassword";
	private static final String newUserPasswordKey = "newUserPassword";
	private static final String rememberMeKey = "rememberMe";
	
	// URI parts
	private static final String changePasswordPath = "app/res/users/changepassword";
	
	private String hubId;
	private String oldPassword;
	private String newPassword;
	private boolean rememberMe;
	
	private PendingProcess process;
	
	@Override
	public void handleCreationDict(KrollDict options) {

		super.handleCreationDict(options);

		// Values are not checked here; start() rejects null or empty strings. rememberMe defaults
		// to false when the key is absent.
		oldPassword = options.getString(oldUserPasswordKey);
		newPassword = options.getString(newUserPasswordKey);
		hubId = options.getString(bsidKey);
		rememberMe = options.optBoolean(rememberMeKey, false);
	}

	@Override
	public void onProcessError(ErrorResponse error) {
		dispatchError(error);
	}
	
	@Override
	public void onProcessFinalResult(String bsid, String data) {
		
		try {
			// Both branches reload and resave the stored record: with rememberMe the new password
			// replaces the stored one, and without it the stored password is cleared.
			if (rememberMe) {
				BasestationCredentials credentials = CredentialStorage.getBasestation(hubId);
				credentials.setUserPassword(newPassword);
				CredentialStorage.saveBasestation(credentials);
			}
			else {
				BasestationCredentials credentials = CredentialStorage.getBasestation(hubId);
				credentials.clearUserPassword();
				CredentialStorage.saveBasestation(credentials);
			}
			
			// Reports the bsid and data delivered with the process result, not the fields of this
			// proxy.
			dispatchSuccess(bsid, data);
		}
		catch (CredentialsException e) {
			ErrorAnalytics.reportThrowable(20011, e);
			dispatchError(ErrorCode.INVALID_STORED_CREDENTIALS);
		}
		catch (Exception e) {
			ErrorAnalytics.reportThrowable(20012, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}

	@Override
	public void onProcessIntermediateResult(String bsid, String data, int state, String processId) {
	}
	
	public void start() {
	
		try {
			// Checks run in the order hub, new password, old password, and only the first missing
			// value is reported.
			if (!CommsUtils.isNonEmpty(hubId)) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Smart Hub not specified"));
				return; // Exit cleanly
			}

			if (!CommsUtils.isNonEmpty(newPassword)) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "New password not specified"));
				return; // Exit cleanly
			}
			
			if (!CommsUtils.isNonEmpty(oldPassword)) {
				dispatchError(new ErrorResponse(ErrorCode.MISSING_PARAMETER, "Existing password not specified"));
				return; // Exit cleanly
			}
			
			// The session must already be registered under this hub id, as the connect proxies do
			// on success; otherwise nothing is sent.
			Session session = SessionRegistry.findByKey(hubId);
			
			if (session == null) {
				dispatchError(new ErrorResponse(ErrorCode.INVALID_SESSION, "Not logged in"));
				return; // Exit cleanly
			}
			
			JsonBuilder json = new JsonBuilder();
			// Keys reuse the option names, so the body has "newUserPassword" and "oldUserPassword"
			// entries.
			json.putObject(newUserPasswordKey, newPassword);
			json.putObject(oldUserPasswordKey, oldPassword);
			String jsonString = json.toJsonString();
		
			// The process is created before sending so that its id can travel with the request;
			// the result for it later reaches onProcessFinalResult or onProcessError on this
			// proxy.
			this.process = ProcessManager.createProcess((ProcessListener) this);

			HttpManager.send(new SessionRequest(process.getProcessId(), session, changePasswordPath, jsonString));
		} 
		catch (Exception e) {
			
			ErrorAnalytics.reportThrowable(20010, e);
			dispatchError(ErrorCode.UNKNOWN);
		}
	}
}
