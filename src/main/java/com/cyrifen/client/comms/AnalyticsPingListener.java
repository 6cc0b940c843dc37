/*
 * Receives the result of the first analytics ping that analyticsDebug sends. Both the success
 * callback and the error callback ignore the result.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.request.GenericRequestListener;

class AnalyticsPingListener implements GenericRequestListener {

  final CyriFenCommsModule module;
  
  AnalyticsPingListener(CyriFenCommsModule module) {
    this.module = module;
  }
  @Override
  public void onRequestError(ErrorResponse error) {
  }

  @Override
  public void onRequestSuccess(String json) {
  }

}
