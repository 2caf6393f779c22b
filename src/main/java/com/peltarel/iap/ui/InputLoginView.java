/*
 * Extends the button view with an account label and a masked text field placed between the message
 * and the button. The caller sets the label and sets or reads the typed text through the
 * accessors.
 */
package com.peltarel.iap.ui;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The login screen's content when the user types the password: the account name and the input,
 * above the button.
 */
public class InputLoginView extends ButtonLoginView {
    private final TextView accountView;
    private final EditText inputView;

    public InputLoginView(Context context, String message, String buttonName) {
        super(context, message, buttonName);
        accountView = new TextView(context);
        inputView = new EditText(context);
        // The text class combined with the password variation masks the typed characters.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Index 0 is the message added by the superclass. Indexes 1 and 2 place the label and the
        // field before the button, which moves to index 3.
        addView(accountView, 1);
        addView(inputView, 2);
    }

    public void setAccountName(String accountName) {
        accountView.setText(accountName);
    }

    public void setInputText(String text) {
        inputView.setText(text);
    }

    /**
     * Never null: an empty field gives "".
     */
    public String getInputText() {
        return inputView.getText().toString();
    }
}
