/*
 * Button for the fallback states; it returns result code 1 with the session's code, message and
 * approved code.
 */
package com.peltarel.iap.activity;

import android.view.View;

final class OnErrorClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnErrorClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        activity.finishWithResult("result_auth_error");

    }

}
