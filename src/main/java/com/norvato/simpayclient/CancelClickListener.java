/*
 * When the back-press dialog is confirmed, finishes the activity with Fail, 204, USER_CANCEL; the
 * dialog and button arguments are ignored.
 */
package com.norvato.simpayclient;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{

    private CHTAuthorizeActivity act;

    CancelClickListener(CHTAuthorizeActivity activity)
    {
        act = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        act.finishWithResult("Fail", "204", "USER_CANCEL", null);
    }
}
