/*
 * Handles a dialog's negative button. Action 1 only closes the dialog and clears buttonMode, and 4
 * resets the session, rebuilds the view and clears buttonMode. Actions 2, 3, 5, 6 and 7 finish
 * with network, user-cancel, op, nonactive and other errors, and any other value leaves buttonMode
 * true and does nothing more.
 */
package com.peltarel.iap.activity;

import android.content.DialogInterface;

final class OnNegativeClickListener implements DialogInterface.OnClickListener {
    final FetLoginActivity activity;
    private final int action;

    OnNegativeClickListener(FetLoginActivity fetLoginActivity, int aAction) {
        activity = fetLoginActivity;
        action = aAction;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.buttonMode = true;

        if (action == 1) {
            activity.buttonMode = false;

            return;
        } else if (action == 3) {
            activity.finishWithResult("error_user_cancel");
        } else if (action == 2) {
            activity.finishWithResult("error_network");
        } else if (action == 4) {
            activity.core.reset();
            activity.refreshView();
            activity.buttonMode = false;
        } else if (action == 5) {
            activity.finishWithResult("error_op");
        } else if (action == 6) {
            activity.finishWithResult("error_nonactive");
        } else if (action == 7) {
            activity.finishWithResult("error_other");
        }
    }

}
