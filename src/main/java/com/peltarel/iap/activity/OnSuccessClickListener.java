/*
 * Button for the confirm state; it returns result code 0 with the session's code, message and
 * approved code.
 */
package com.peltarel.iap.activity;

import android.view.View;

final class OnSuccessClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnSuccessClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        activity.finishWithResult("result_auth_sucess");
    }
}
