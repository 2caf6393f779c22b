/*
 * Turns each click on the login button into a click on a new OnLoginClickListener for the same
 * activity.
 */
package com.peltarel.iap.activity;

import android.view.View;

final class OnAuthClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnAuthClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        // A new listener is made for each click, so nothing carries over from one click to the
        // next.
        new OnLoginClickListener(activity).onClick(aButton);
    }
}
