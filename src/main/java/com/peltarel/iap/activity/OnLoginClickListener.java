/*
 * Handles the login button. Empty input opens a notice dialog; otherwise a new RequestPaymentTask
 * runs with the entered text.
 */
package com.peltarel.iap.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.peltarel.iap.ui.InputLoginView;

final class OnLoginClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnLoginClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        String passwd = ((InputLoginView) activity.contentView).getInputText();

        // TextUtils.isEmpty treats null and "" alike. No positive action is put in the bundle, so
        // it reads as 0 and OK only closes the dialog.
        if (TextUtils.isEmpty(passwd)) {
            Message msg = Message.obtain();

            Bundle data = new Bundle();

            data.putString("Title", "範例通訊");
            data.putString("Message", "密碼或身份証字號不得為空白");
            data.putString("PositiveButtonName", "確定");
            data.putBoolean("Cancelable", false);
            msg.setData(data);
            activity.showMessageDialog(msg);
        } else {
            RequestPaymentTask task = new RequestPaymentTask(activity);

            task.execute(new String[] { passwd });
        }
    }
}
