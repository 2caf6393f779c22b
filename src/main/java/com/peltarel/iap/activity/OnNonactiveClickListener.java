/*
 * Button for the nonactive state; it finishes with code 2, passing the session's code and message
 * back to the caller.
 */
package com.peltarel.iap.activity;

import android.view.View;

final class OnNonactiveClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnNonactiveClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        activity.finishWithResult("error_nonactive");
    }

}
