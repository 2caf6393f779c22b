/*
 * Hosts a login and confirmation screen that is rebuilt from the PaymentSession's state and ends
 * by returning a result bundle to the caller. onCreate creates the session, or finishes at once
 * with result code 2 on a parameter error. onResume then calls refreshView, which picks the view
 * and attaches the click listener for the current state. The listeners and the back-key dialog
 * call back into showMessageDialog, refreshView and finishWithResult and share the package-visible
 * fields core, contentView and buttonMode.
 */
package com.peltarel.iap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.peltarel.iap.client.FetException;
import com.peltarel.iap.core.PaymentSession;
import com.peltarel.iap.ui.ButtonLoginView;
import com.peltarel.iap.ui.InputLoginView;
import com.peltarel.iap.ui.LoginViewBuilder;

public class FetLoginActivity extends Activity {
    /**
     * These values must match the numbers the session stores in core.state; they select the view
     * in refreshView and the dialog action in onKeyDown.
     */
    private final int stateInput = 1;
    private final int stateConfirm = 2;
    private final int stateResult = 3;
    private final int stateRetry = 4;
    private final int stateError = 5;
    private final int stateRequesting = 6;
    private final int stateNonactive = 7;
    String layoutSize = "SMALL";
    /**
     * Text typed into the input view. It is saved in onPause and restored when refreshView
     * rebuilds the input or error view, so it survives a pause and the rebuild in onResume.
     */
    private String savedInput = "";
    private LoginViewBuilder loginView;
    private AlertDialog alertDialog;
    LinearLayout contentView;
    PaymentSession core;
    boolean buttonMode = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No view is built here; the first refreshView runs in onResume, which returns early if
        // the session could not be created. When the session constructor throws, its error code
        // picks one of two result bundles, and the activity finishes with result code 2, the code
        // finishWithResult also uses for errors.
        if (core == null) {
            try {
                core = new PaymentSession(this);
            } catch (FetException ex) {

                Bundle bundle = new Bundle();

                if (ex.getErrorCode().equals("error_param_non_imsi")) {
                    bundle.putString("returnCode", "error_param_non_imsi");
                    bundle.putString("statusDesp", "用戶身份認證IMSI錯誤。");
                } else {
                    bundle.putString("returnCode", "error_invalid_param");
                    bundle.putString("statusDesp", "交易參數錯誤。");
                }

                Intent intent = new Intent();

                intent.putExtras(bundle);
                setResult(2, intent);
                this.finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the input view has text worth keeping.
        if (contentView instanceof InputLoginView) {
            savedInput = ((InputLoginView) contentView).getInputText();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (core == null) {
            return;
        }
        // While a request is in progress (state 6), the current screen is left in place instead of
        // being rebuilt.
        if (core.state != stateRequesting) {
            refreshView();
        }
    }

    /*
     * If BACK key pressed, check if user cancel transaction, otherwise let the default handling run.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (keyCode + "" != null) { }

        boolean handled = false;

        // Back always opens a confirmation dialog. Its negative button (action 1) only closes the
        // dialog. The positive action depends on the state: nonactive 7 gives 6 (error_nonactive),
        // result 3 gives 7 (error_other), error 5 gives 5 (error_op), and any other state gives 3
        // (error_user_cancel).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;

            Message message = Message.obtain();

            message.getData().putString("Title", "範例通訊");
            message.getData().putString("Message", "您確認要取消此筆交易？");
            message.getData().putString("NegativeButtonName", "取消");
            message.getData().putInt("NegativeButtonAction", 1);
            message.getData().putString("PositiveButtonName", "確定");

            int status = 7;

            if (core.state == stateNonactive) {
                status = 6;
            } else if (core.state == stateResult) {
                status = 7;
            } else if (core.state == stateError) {
                status = 5;
            } else {
                status = 3;
            }
            message.getData().putInt("PositiveButtonAction", status);
            showMessageDialog(message);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /*
     * Rebuilds the login view for the session's current state.
     */

    public final void refreshView() {

        // A new builder and content view are created on every call. The casts expect an
        // InputLoginView for the input state and a ButtonLoginView for retry, confirm and
        // nonactive, while the error state casts the same view to both. States 3, 6 and any
        // unknown value take the last branch, whose button finishes with result_auth_error.
        loginView = new LoginViewBuilder(this, layoutSize, core);
        contentView = loginView.getContentLayout();

        if (core.state == stateInput) {
            buttonMode = false;
            ((InputLoginView) contentView).setAccountName(core.accountName);
            ((InputLoginView) contentView).setInputText(savedInput);
            ((InputLoginView) contentView).setButtonClickListener(new OnLoginClickListener(this));
        } else if (core.state == stateRetry) {
            buttonMode = true;
            ((ButtonLoginView) contentView).setButtonClickListener(new OnRetryClickListener(this));
        } else if (core.state == stateConfirm) {
            buttonMode = true;
            ((ButtonLoginView) contentView).setButtonClickListener(new OnSuccessClickListener(this));
        } else if (core.state == stateError) {
            buttonMode = false;
            ((InputLoginView) contentView).setInputText(savedInput);
            ((ButtonLoginView) contentView).setButtonClickListener(new OnAuthClickListener(this));
        } else if (core.state == stateNonactive) {
            buttonMode = true;
            ((ButtonLoginView) contentView).setButtonClickListener(new OnNonactiveClickListener(this));
        } else {
            buttonMode = true;
            ((ButtonLoginView) contentView).setButtonClickListener(new OnErrorClickListener(this));
        }

        // Back and help listeners are attached in every state.
        loginView.setBackClickListener(new OnBackClickListener(this));
        loginView.setHelpClickListener(new OnHelpClickListener(this));

        super.setContentView(loginView.getLayout());
    }

    /*
     * Shows the view for the state the payment request has left the session in.
     */
    void proceed() {
        refreshView();
    }

    /**
     * Any progress dialog still showing is dismissed first, so at most one is on screen. It cannot
     * be cancelled by the user and stays until dismissed in code, for example by
     * showMessageDialog.
     */
    void showProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("認證身份中...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("範例通訊");
        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.show();
    }

    /**
     * Reads the title, message, button names and actions from the message's data bundle. A button
     * is added only when its name is non-empty, and a missing action reads as 0, which neither
     * listener treats as finish or reset. The dialog is never cancelable, so it closes only
     * through one of its buttons.
     */
    void showMessageDialog(Message aMessage) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;

        }

        String title = aMessage.getData().getString("Title");
        String message = aMessage.getData().getString("Message");
        String negbtn = aMessage.getData().getString("NegativeButtonName");
        int negAction = aMessage.getData().getInt("NegativeButtonAction");
        String posbtn = aMessage.getData().getString("PositiveButtonName");
        int posAction = aMessage.getData().getInt("PositiveButtonAction");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message).setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        if ((posbtn != null) && !(TextUtils.isEmpty(posbtn))) {
            builder.setPositiveButton(posbtn, new OnPositiveClickListener(this, posAction));
        }

        if ((negbtn != null) && !(TextUtils.isEmpty(negbtn))) {
            builder.setNegativeButton(negbtn, new OnNegativeClickListener(this, negAction));
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Success and auth error take the code, message and approved code from the session. Cancel,
     * network, op and the two parameter errors use fixed texts, while nonactive and other copy the
     * session's code and message. A string matching no branch leaves the bundle empty but still
     * finishes with code 2, and the spelling result_auth_sucess must match exactly.
     */
    void finishWithResult(String resultString) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        if (resultString.equals("result_auth_sucess") || resultString.equals("result_auth_error")) {
            bundle.putString("returnCode", core.returnCode);
            bundle.putString("statusDesp", core.returnMessage);
            bundle.putString("approvedcode", core.response.approvedCode);
        } else if (resultString.equals("error_param_non_imsi")) {
            bundle.putString("returnCode", "error_param_non_imsi");
            bundle.putString("statusDesp", "用戶身份認證IMSI錯誤。");
        } else if (resultString.equals("error_invalid_param")) {
            bundle.putString("returnCode", "error_invalid_param");
            bundle.putString("statusDesp", "交易參數錯誤。");
        } else if (resultString.equals("error_user_cancel")) {
            bundle.putString("returnCode", resultString);
            bundle.putString("statusDesp", "用戶自行取消交易。");
        } else if (resultString.equals("error_network")) {
            bundle.putString("returnCode", resultString);
            bundle.putString("statusDesp", "網路異常，請稍後再試。");
        } else if (resultString.equals("error_op")) {
            bundle.putString("returnCode", resultString);
            bundle.putString("statusDesp", "系統繁忙中，請稍後再試。");
        } else if (resultString.equals("error_nonactive")) {
            bundle.putString("returnCode", core.returnCode);
            bundle.putString("statusDesp", core.returnMessage);
        } else if (resultString.equals("error_other")) {
            bundle.putString("returnCode", core.returnCode);
            bundle.putString("statusDesp", core.returnMessage);
        }

        intent.putExtras(bundle);

        if (resultString.equals("result_auth_sucess")) {
            setResult(0, intent);
        } else if (resultString.equals("result_auth_error")) {
            setResult(1, intent);
        } else {
            setResult(2, intent);
        }
        buttonMode = true;
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) { }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) { }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
