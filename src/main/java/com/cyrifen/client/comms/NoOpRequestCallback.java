/*
 * Request listener that holds the comms module but does nothing with either outcome: errors and
 * successful responses are both discarded.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.request.GenericRequestListener;

class NoOpRequestCallback implements GenericRequestListener {
   final CyriFenCommsModule module;

   NoOpRequestCallback(CyriFenCommsModule module) {
      this.module = module;
   }

   @Override
   public void onRequestError(ErrorResponse error) {
   }

   @Override
   public void onRequestSuccess(String response) {
   }
}
