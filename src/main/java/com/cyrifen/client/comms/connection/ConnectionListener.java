/*
 * Callback pair that receives the outcome of a connection poll: an error response or a response
 * string.
 */
package com.cyrifen.client.comms.connection;

import com.cyrifen.client.comms.core.ErrorResponse;

public interface ConnectionListener {
   void onError(ErrorResponse error);

   void onSuccess(String response);
}
