/*
 * Keeps the shared list of pending processes and routes each message batch from a base station
 * either to the matching process or, for unsolicited messages, to a typed event. A batch is a JSON
 * array. An entry carrying a processId goes to handleProcessMessage, which finishes, fails, closes
 * or updates that process according to its processState. An entry with only a type goes to
 * dispatchTypedEvent. All state is static: the list is guarded by its own monitor, and one timer
 * runs both the process timeouts and the periodic cleanup. The first registerProcess creates the
 * singleton, whose constructor starts that cleanup.
 */
package com.cyrifen.client.comms.storage;

import com.cyrifen.client.comms.MyExtension;
import com.cyrifen.client.comms.CyriFenCommsModule;
import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.connection.Session;
import com.cyrifen.client.comms.connection.SessionRegistry;
import com.cyrifen.client.comms.core.ErrorCode;
import com.cyrifen.client.comms.core.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks pending processes and dispatches incoming messages to them or to the JS layer.
 */
public class ProcessManager {

    /**
     * Values of the message type field. 10 and 20 update local state; the other types are
     * forwarded to JS as events carrying the raw data string.
     */
    private static final int TYPE_DEVICE_DATA = 1;
	private static final int TYPE_USER_DATA = 2;
	private static final int TYPE_DEVICE_SETTINGS = 3;
	private static final int TYPE_USER_SETTINGS = 4;
	private static final int TYPE_PHONE_SETTINGS = 5;
	private static final int TYPE_BASESTATION_SETTINGS = 6;
	private static final int TYPE_USER_ACCESS = 7;
	private static final int TYPE_BASESTATION_ONLINE = 10;
	private static final int TYPE_CREDENTIALS = 20;
	private static final int TYPE_GENERIC_DATA = 30;



	private static final String TAG = "ProcessManager";
	private static ProcessManager instance;
    
	/**
	 * A Timer runs its tasks one after another on one thread, so a slow timeout callback delays
	 * the other timeouts and the cleanup.
	 */
	public static Timer timer = new Timer("ProcessManagerTimer");
    
	// Interval in which finished processes are cleaned up.
    private static final long CLEANUP_INTERVAL_MS = 13000;
    
    /**
     * All requests (processes) that were made but are not yet removed
     */
    static List processes = new ArrayList();

    /**
     * Schedules cleanup after 13 s and then every 13 s. It is called only from getInstance, so it
     * is scheduled once.
     */
    private ProcessManager() {
        timer.schedule(
            new ProcessCleanupTask(this),
            CLEANUP_INTERVAL_MS,
            CLEANUP_INTERVAL_MS
        );
    }
    
    /**
     * The process's timeout starts in its constructor, before the process is in the list, and a
     * reply can match it only after registerProcess.
     */
    public static PendingProcess createProcess(MyExtension extension) {
        PendingProcess p = new PendingProcess(extension);
        registerProcess(p);
        return p;
    }
    
    public static PendingProcess createProcess(ProcessListener listener) {
        PendingProcess p = new PendingProcess(listener);
        registerProcess(p);
        return p;
    }

	/**
	 * Scans the list linearly under its lock and returns the first process whose id matches, or
	 * null for an unknown or already removed id.
	 */
	private static PendingProcess findProcess(String processId) {
        synchronized(processes) {
            for (Object process : processes) {
                PendingProcess p = (PendingProcess) process;
                if (p.matchesId(processId)) {
                    return p;
                }
            }
            return null;
        }
	}

    /**
     * Adds new process into {@link #processes}.
	 * @param process wrapper
	 */
	public static void registerProcess(PendingProcess process) {
        // Makes sure the singleton, and with it the cleanup task, exists before the first process
        // is added.
        getInstance();
        synchronized(processes) {
            processes.add(process);
        }
	}

	/**
	 * Dispatches the error to the process and removes the process.
	 * @param error the error to dispatch
	 */
	public static void failProcess(PendingProcess process, ErrorResponse error) {
		try {
			if (process != null) {
				process.dispatchError(error);
				ProcessManager.removeProcess(process);
			}
		} catch (Exception e) {
            ErrorAnalytics.reportThrowable(20051, e);
		}
	}

	/**
	 * Entries whose type is not listed here are ignored.
	 */
	private static void dispatchTypedEvent(String basestationId, int dataType, String data) {
		switch(dataType) {
		case ProcessManager.TYPE_BASESTATION_ONLINE:
			boolean isOnline;
			try {
				// A missing isBasestationOnline key makes getBoolean throw, so the session is left
				// unchanged and the error is reported.
				JSONObject dataDict = new JSONObject(data);
				isOnline = dataDict.getBoolean("isBasestationOnline");
				Session session = SessionRegistry.findByKey(basestationId);
				session.setBasestationOnline(isOnline);
			}
			catch (Exception e) {
                ErrorAnalytics.reportThrowable(20109, e);
			}
			break;
		case ProcessManager.TYPE_CREDENTIALS:
			boolean fireUpdateEvent = false;
			try {
				// Saves and fires the credentials event only if something changed. For example,
				// with a stored isAdmin of false and name Home, data {isAdmin: true, hubName:
				// Home} changes only the admin flag, then saves once and fires once. A missing
				// isAdmin or hubName throws before any change is applied.
				JSONObject dataDict = new JSONObject(data);
				boolean isAdmin = dataDict.getBoolean("isAdmin");
				String hubName = dataDict.getString("hubName");

				BasestationCredentials creds = CredentialStorage.getBasestation(basestationId);
				if (creds.isAdmin() != isAdmin) {
					creds.setAdmin(isAdmin);
					fireUpdateEvent = true;
				}
				// An empty hub name never overwrites the stored name.
				if (hubName != null && !hubName.isEmpty() && !hubName.equals(creds.getName())) {
					creds.setName(hubName);
					fireUpdateEvent = true;
				}
				if (fireUpdateEvent) {
					CredentialStorage.saveBasestation(creds);
					CyriFenCommsModule.instance.fireCredentialsEvent();
				}
			}
			catch (Exception e) {
                ErrorAnalytics.reportThrowable(20109, e);
			}
			break;
		case ProcessManager.TYPE_DEVICE_DATA:
			// Data is passed on unparsed, so the JS side gets the base station id and the original
			// string.
			KrollDict deviceDataEvent = new KrollDict();
			deviceDataEvent.put("bsid", basestationId);
			deviceDataEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("deviceData", deviceDataEvent);			
			break;
		case ProcessManager.TYPE_DEVICE_SETTINGS:
			KrollDict deviceSettingsEvent = new KrollDict();
			deviceSettingsEvent.put("bsid", basestationId);
			deviceSettingsEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("deviceSettings", deviceSettingsEvent);
			break;
		case ProcessManager.TYPE_USER_DATA:
			KrollDict userDataEvent = new KrollDict();
			userDataEvent.put("bsid", basestationId);
			userDataEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("userData", userDataEvent);
			break;
		case ProcessManager.TYPE_USER_SETTINGS:
			KrollDict userSettingsEvent = new KrollDict();
			userSettingsEvent.put("bsid", basestationId);
			userSettingsEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("userSettings", userSettingsEvent);
			break;
		case ProcessManager.TYPE_USER_ACCESS:
			KrollDict userAccessEvent = new KrollDict();
			userAccessEvent.put("bsid", basestationId);
			userAccessEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("userAccess", userAccessEvent);
		    break;
		case ProcessManager.TYPE_PHONE_SETTINGS:
			KrollDict phoneSettingsEvent = new KrollDict();
			phoneSettingsEvent.put("bsid", basestationId);
			phoneSettingsEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("phoneSettings", phoneSettingsEvent);
			break;
		case ProcessManager.TYPE_BASESTATION_SETTINGS:
			KrollDict baseSettingsEvent = new KrollDict();
			baseSettingsEvent.put("bsid", basestationId);
			baseSettingsEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("basestationSettings",
					baseSettingsEvent);
			break;
		case ProcessManager.TYPE_GENERIC_DATA:
			KrollDict genericDataEvent = new KrollDict();
			genericDataEvent.put("bsid", basestationId);
			genericDataEvent.put("data", data);
			CyriFenCommsModule.instance.fireEvent("genericData", genericDataEvent);
			break;
		}
	}

	/**
	 * Fails the process with the given id.
	 * @param processId id of the process
	 * @param error contains error.errorCode and error.errorMessage
	 */
	public static void failProcessById(String processId, ErrorResponse error) {
		failProcess(findProcess(processId), error);
	}

	/**
	 * @param message wrapper around data where information
	 * is stored what to do with it.
	 */
	public static void handleMessages(String bsid, String message) {
		try {
			// A batch that is not a JSON array is reported as a whole. Inside the loop, each entry
			// has its own catch, so one bad entry does not stop the rest.
			JSONArray messageQueueArray = new JSONArray(message);
			for (int i = 0; i < messageQueueArray.length(); i++) {
				try {
					JSONObject messageContainer = messageQueueArray.getJSONObject(i);

					// Individual processes (send command)
					String processId = messageContainer.optString("processId", null);
					int processState = messageContainer.optInt("processState", 0);
					String data = messageContainer.optString("data", null);
					long epochTime = messageContainer.optLong("time", 0);
					boolean isEncrypted = messageContainer.optBoolean("isEncrypted", false);
					if (isEncrypted) {
						Session session = SessionRegistry.findByKey(bsid);
						// Only the data field is decrypted, with the entry's time passed as a
						// string; when no time is present, that string is "0".
						data = session.decryptPacket(data, Long.toString(epochTime));
					}

					// Uncaught event, like device edit settings, user access edit, basestation addon
					// status changed
					int type = messageContainer.optInt("type", 0);

					// A missing appTimeout reads as 0, which handleProcessMessage treats as
					// keeping the current timeout.
					int timeoutSeconds = messageContainer.optInt("appTimeout");
					
					// A processId takes precedence over type, and an entry with neither is
					// dropped.
					if (processId != null) {
						// result for a pending process
						handleProcessMessage(bsid, processId, processState, data, timeoutSeconds);
					} else if (type != 0) {
						// event like change of device status occured, trigger event to JS
						dispatchTypedEvent(bsid, type, data);
					}
				} catch (Exception ex) {
                    ErrorAnalytics.reportThrowable(20048, ex);
				}
			}
		} catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20049, ex);
		}
	}

	/**
	 * Searches the process with the given id in {@link #processes} and, if found,
	 * passes the data in this message to it.
	 * @param processId message id where data (first arg) should be associated with
	 * @param processState should we finish this process or not.
	 * @param data possibly whole basestation data or error message
	 * @param timeoutSeconds new timeout for an intermediate result, 0 to keep the current one
	 */
	private static void handleProcessMessage(String bsid, String processId, int processState,
			String data, int timeoutSeconds) {
		// Messages for an unknown id, such as a late reply after the process was removed, are
		// ignored.
		try {
			PendingProcess process = findProcess(processId);
			if (process != null) {
				switch (processState) {
				// Closing removes the process without any callback. removeProcess calls
				// releaseLater, which cancels the pending timeout, so no timeout error follows
				// either.
				case PendingProcess.STATE_CLOSED:
					// Process should be finished
					removeProcess(process);
					break;
				case PendingProcess.STATE_ERROR:
					// Something is wrong, send error to app.
					ErrorResponse errorResponse;
					// The error payload is parsed from data. If it is not valid, the process still
					// fails, with PARSE_ERROR.
					try {
						errorResponse = new ErrorResponse(data);
					} catch (JSONException ex) {
                        ErrorAnalytics.reportThrowable(20046, ex);
						errorResponse = new ErrorResponse(ErrorCode.PARSE_ERROR);
					}
					process.dispatchError(errorResponse);
					removeProcess(process);
					break;
				case PendingProcess.STATE_SUCCESS:
					// Return data to the API and finish this process.
					process.dispatchSuccess(bsid, data);
					removeProcess(process);
					break;
				// Every other state, including the positive intermediate states, reports progress
				// and keeps the process open. For example, state 1 with appTimeout 60 delivers the
				// data and moves the deadline to start plus 60000 ms.
				default:
					process.dispatchIntermediateResult(bsid, data, processState, processId);
					if (timeoutSeconds != 0) {
						process.setTimeoutSeconds(timeoutSeconds);
					}
					break;
				}
			} // End if process != null
		} catch (Exception e) {
            ErrorAnalytics.reportThrowable(20047, e);
		}
	}

	/**
	 * Removes the process from {@link #processes} and releases it later.
	 * @param process to be removed from processes array
	 */
    public static void removeProcess(PendingProcess process) {
        try {
            synchronized(processes) {
                if (process != null) {
                    processes.remove(process);
                }
            }
            // releaseLater runs outside the lock. With a null process the removal is skipped and
            // this call throws, which the catch reports.
            process.releaseLater();
        } catch (Exception ex) {
            ErrorAnalytics.reportThrowable(20050, ex);
        }
	}

	private static void removeProcessById(String processId) {
		PendingProcess process = ProcessManager.findProcess(processId);
		ProcessManager.removeProcess(process);
	}

	/**
	 * Static synchronized, so two threads registering at the same time still create one instance
	 * and one cleanup schedule.
	 */
	public static synchronized ProcessManager getInstance() {
        if (instance == null) {
            instance = new ProcessManager();
        }
        return instance;
	}

}
