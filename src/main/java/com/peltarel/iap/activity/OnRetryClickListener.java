/*
 * Retry: returns the session to its input state, rebuilds the screen, then clears the activity's
 * buttonMode flag.
 */
package com.peltarel.iap.activity;

import android.view.View;

final class OnRetryClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnRetryClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        // The reset runs before refreshView, so the screen is rebuilt from the cleared session.
        activity.core.reset();
        activity.refreshView();
        activity.buttonMode = false;
    }
}
