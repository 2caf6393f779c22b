/*
 * Makes a button act like the device back key by passing a back key-down event to the activity's
 * onKeyDown.
 */
package com.peltarel.iap.activity;

import android.view.KeyEvent;
import android.view.View;

final class OnBackClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnBackClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        // Only a key-down event is sent, with no matching key-up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
