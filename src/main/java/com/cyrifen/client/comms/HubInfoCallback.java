/*
 * Applies a finished hub-info result to the stored basestation credentials. The final result is
 * parsed as JSON, and its hub name and product type are compared with the stored record for the id
 * that comes with the result. The record is saved only when at least one of them differs. Errors
 * and intermediate progress are ignored.
 */
package com.cyrifen.client.comms;

import com.cyrifen.client.comms.core.ErrorResponse;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.ProcessListener;

import org.json.JSONObject;

 class HubInfoCallback implements ProcessListener {
   final String basestationId;
   final CyriFenCommsModule module;

   HubInfoCallback(CyriFenCommsModule module, String basestationId) {
      this.module = module;
      this.basestationId = basestationId;
   }

   @Override
   public void onProcessError(ErrorResponse error) {
   }

   @Override
   public void onProcessFinalResult(String id, String result) {
      // Any parse or storage failure is swallowed, so a malformed result leaves the stored record
      // as it was.
      try {
         JSONObject json = new JSONObject(result);
         String hubName = json.optString("Hub Name", null);
         int productType = json.optInt("Product Type", 0);
         // The lookup uses the id delivered with the result, not the basestationId field.
         BasestationCredentials basestation = CredentialStorage.getBasestation(id);
         if(basestation != null) {
            boolean changed = false;
            if(hubName != null && !hubName.isEmpty() && !hubName.equals(basestation.getName())) {
               basestation.setName(hubName);
               changed = true;
            }

            // A missing or zero product type counts as absent and never overwrites the stored
            // value.
            if(productType != 0 && productType != basestation.getProductType()) {
               basestation.setProductType(productType);
               changed = true;
            }

            if(changed) {
               CredentialStorage.saveBasestation(basestation);
            }
         }
      } catch (Exception ignored) {
      }

   }

   @Override
   public void onProcessIntermediateResult(String id, String result, int progress, String message) {
   }
}
