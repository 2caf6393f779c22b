/*
 * Runs the query step off the UI thread. It posts the query form through the owner and parses the
 * JSON reply into the owner's transaction, merchant, amount, key, status and PIN-required fields.
 * It then sends message 0 to resultHandler so the result is shown on that handler's thread.
 */
package com.norvato.simpayclient;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerRequestTask
  implements Runnable
{
  private SimPayPanel owner;

  ServerRequestTask(SimPayPanel paramSimPayPanel)
  {
    owner = paramSimPayPanel;
  }

  @Override
  public final void run()
  {
    owner.responseBody = owner.postForm(0);
    // A failed post yields the fixed result Exception, 401, HTTP_POST_ERROR.
    if (owner.responseBody == null) {
      owner.resultCode = "Exception";
      owner.statusCode = "401";
      owner.statusDesc = "HTTP_POST_ERROR";
    } else {
      // A missing key throws JSONException and stops parsing, leaving that field and every later
      // one at its previous value.
      try {
        JSONObject localJSONObject = new JSONObject(owner.responseBody);
        owner.transactionId = localJSONObject.getString(owner.transactionIdKey);
        owner.merchantId = localJSONObject.getString(owner.merchantIdKey);
        owner.orderAmount = localJSONObject.getString(owner.orderAmountKey);
        owner.merchantKey = localJSONObject.getString(owner.merchantKeyKey);
        owner.statusCode = localJSONObject.getString(owner.statusCodeKey);
        owner.statusDesc = localJSONObject.getString(owner.statusDescKey);
        if ("true".equals(localJSONObject.getString(owner.pinRequiredKey)))
          owner.pinRequired = Boolean.valueOf(true);
        else {
          owner.pinRequired = Boolean.valueOf(false);
        }
        localJSONObject.getString(owner.extraKey);
      }
      catch (JSONException localJSONException)
      {
      }
    }
    // Reached after both a failed post and a parse failure, so the progress dialog is still
    // dismissed.
    owner.resultHandler.sendEmptyMessage(0);
  }
}
