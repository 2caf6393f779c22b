/*
 * Runs one form post on the calling thread for a SimPayPanel and parses the JSON reply into the
 * panel's resultCode, statusCode and statusDesc fields. It then sends message 1 to the panel's
 * resultHandler so the result can be handled there. A null reply or malformed JSON is reported as
 * Exception, 401, HTTP_POST_ERROR.
 */
package com.norvato.simpayclient;

import org.json.JSONException;
import org.json.JSONObject;

final class PostResultTask implements Runnable {
    private SimPayPanel client;

    PostResultTask(SimPayPanel simPayPanel) {
        this.client = simPayPanel;
    }

    @Override
    public final void run() {
        this.client.responseBody = this.client.postForm(1);

        if (this.client.responseBody == null) {
            this.client.resultCode = "Exception";
            this.client.statusCode = "401";
            this.client.statusDesc = "HTTP_POST_ERROR";
        } else {
            try {
                JSONObject json = new JSONObject(this.client.responseBody);

                this.client.resultCode = json.getString(this.client.spareKeyH);
                this.client.statusCode = json.getString(this.client.payStatusCodeKey);
                this.client.statusDesc = json.getString(this.client.payStatusDescKey);

                if ("Success".equals(this.client.resultCode)) {
                    String approvedToken = json.optString(this.client.spareKeyK);

                    // A Success result is changed to Error, 403, TOKEN_ERROR unless the reply's
                    // token field equals the panel's accountId. A missing field reads as an empty
                    // string, so it fails unless accountId is empty.
                    if (!this.client.accountId.equals(approvedToken)) {
                        this.client.resultCode = "Error";
                        this.client.statusCode = "403";
                        this.client.statusDesc = "TOKEN_ERROR";
                    }
                }

            } catch (JSONException je) {
                this.client.resultCode = "Exception";
                this.client.statusCode = "401";
                this.client.statusDesc = "HTTP_POST_ERROR";
            }
        }

        // Sent on every path, after the three result fields have been written.
        this.client.resultHandler.sendEmptyMessage(1);
    }
}
