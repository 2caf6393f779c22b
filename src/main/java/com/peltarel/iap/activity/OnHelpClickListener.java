/*
 * Shows the help text: fills a Message's data bundle with a title, a message and a button label,
 * then hands it to the activity's showMessageDialog.
 */
package com.peltarel.iap.activity;

import android.os.Message;
import android.view.View;

final class OnHelpClickListener implements View.OnClickListener {
    final FetLoginActivity activity;
    OnHelpClickListener(FetLoginActivity fetLoginActivity) {
        activity = fetLoginActivity;
    }

    @Override
    public final void onClick(View aButton) {
        // Message.obtain takes a Message from the shared pool, and getData creates its bundle on
        // first use.
        Message msg = Message.obtain();

        msg.getData().putString("Title", "遠傳電信");
        msg.getData().putString("Message", "請輸入您的遠傳帳戶密碼或身份証字號，以遠傳帳單支付此筆交易。");
        msg.getData().putString("PositiveButtonName", "確定");
        activity.showMessageDialog(msg);
    }
}
