/*
 * Request listener that keeps a reference to the comms module but ignores both outcomes: errors
 * and successful responses are dropped without any action.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.request.GenericRequestListener;

class DefaultRequestCallback implements GenericRequestListener {
   final CyriFenCommsModule module;

   DefaultRequestCallback(CyriFenCommsModule module) {
      this.module = module;
   }

   @Override
   public void onRequestError(ErrorResponse error) {
   }

   @Override
   public void onRequestSuccess(String response) {
   }
}
