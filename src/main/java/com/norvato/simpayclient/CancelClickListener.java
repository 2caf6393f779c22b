package com.norvato.simpayclient;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{

    private CHTAuthorizeActivity act;

    CancelClickListener(CHTAuthorizeActivity authorizeactivity)
    {
        act = authorizeactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        act.finishWithResult("Fail", "204", "USER_CANCEL", null);
    }
}
