/*
 * Forwards the results of session requests for one basestation to ProcessManager. A session error
 * fails the process named by the error's process id. A successful response is handled as messages
 * for the stored basestation id.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.storage.ProcessManager;
import com.cyrifen.client.comms.request.SessionListener;

class SessionResultForwarder implements SessionListener {
   final String basestationId;
   final CyriFenCommsModule module;

   SessionResultForwarder(CyriFenCommsModule module, String basestationId) {
      this.module = module;
      this.basestationId = basestationId;
   }

   @Override
   public void onSessionError(String processId, ErrorResponse error) {
      ProcessManager.failProcessById(processId, error);
   }

   @Override
   public void onSessionSuccess(String response) {
      ProcessManager.handleMessages(this.basestationId, response);
   }
}
