package com.peltarel.iap.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The login screen's content for a state the user answers with one button: a message and the button.
 */
public class ButtonLoginView extends LinearLayout {
    private final Button button;

    /**
     * Message on top, button below; InputLoginView inserts its rows between them by index.
     */
    public ButtonLoginView(Context context, String message, String buttonName) {
        super(context);
        setOrientation(VERTICAL);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        addView(messageView);
        button = new Button(context);
        button.setText(buttonName);
        addView(button);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
