/*
 * Handles messages on the looper of the thread that created it, which is the panel's constructing
 * thread. Each message first dismisses the owner's progress dialog. Message 0 lets the panel show
 * the query result; message 1 returns ResultCode, StatusCode and StatusDesc to the owner's
 * activity and finishes it.
 */
package com.norvato.simpayclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler
{
    private SimPayPanel owner;

    ResultHandler(SimPayPanel ownerPanel)
    {
        owner = ownerPanel;
    }

    @Override
    public final void handleMessage(Message message)
    {
        owner.progressDialog.dismiss();
        switch (message.what)
        {
            case 0:
                owner.showResult();
                break;
            case 1:
                Intent localIntent = new Intent().putExtra("ResultCode", owner.resultCode).putExtra("StatusCode", owner.statusCode)
                        .putExtra("StatusDesc", owner.statusDesc);
                ((Activity)owner.context).setResult(Activity.RESULT_OK, localIntent);
                ((Activity)owner.context).finish();
        }
    }
}
