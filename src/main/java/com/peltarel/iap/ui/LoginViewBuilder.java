/*
 * Builds the whole login screen once, in the constructor, from a PaymentSession's state and
 * returnMessage. The caller mounts getLayout and wires the back and help buttons. It reaches the
 * content's own button and input through getContentLayout.
 */
package com.peltarel.iap.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltarel.iap.core.PaymentSession;

/**
 * Builds the login screen for the session's state: a bar with back, title and help, then the
 * content (the input view for input and error, a button view for the others).
 */
public class LoginViewBuilder {
    private final LinearLayout layout;
    private final LinearLayout contentLayout;
    private final Button backButton;
    private final Button helpButton;

    public LoginViewBuilder(Activity activity, String layoutSize, PaymentSession core) {
        // When returnMessage is set, it replaces the default prompt in every state.
        String message = (core.returnMessage != null) ? core.returnMessage : "請輸入密碼或身份証字號";

        // After reset, state is 1 and returnMessage is null, so this branch shows the input view
        // with the default prompt.
        if ((core.state == 1) || (core.state == 5)) {
            contentLayout = new InputLoginView(activity, message, "登入");
        } else {
            // State 4 labels the single button as retry. Any other state outside 1 and 5 gets a
            // confirm label.
            contentLayout = new ButtonLoginView(activity, message, (core.state == 4) ? "重試" : "確定");
        }
        LinearLayout bar = new LinearLayout(activity);
        backButton = new Button(activity);
        backButton.setText("返回");
        bar.addView(backButton);
        TextView title = new TextView(activity);
        title.setText("遠傳電信");
        bar.addView(title);
        helpButton = new Button(activity);
        helpButton.setText("說明");
        bar.addView(helpButton);

        // The content is the same object getContentLayout returns. A caller may cast it to
        // InputLoginView only when the state was 1 or 5.
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bar);
        layout.addView(contentLayout);
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setHelpClickListener(View.OnClickListener listener) {
        helpButton.setOnClickListener(listener);
    }
}
