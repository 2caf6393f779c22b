/*
 * Builds one payment from the launching Activity. The device's subscriber id becomes both the user
 * id and the account name, and the intent extras fill in the order fields and the server address.
 * The constructor throws FetException if the IMSI is missing, before any other check, and then if
 * any required extra is empty. reset drops the server's last answer so the same session can be
 * tried again.
 */
package com.peltarel.iap.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.peltarel.iap.bean.PaymentResponse;
import com.peltarel.iap.client.FetException;
import com.peltarel.iap.helper.PaymentHelper;

/**
 * One payment on the login screen: the caller's fields from the activity's intent, the subscriber
 * (the device's IMSI) it is charged to, and where the request stands.
 */
public class PaymentSession {
    public String appId;
    public String userId;
    public String serviceId;
    public String itemId;
    public String amount;
    public String paymentMethod;
    public String currency;
    public String extra;
    public String accountName;
    /**
     * State 1 is the input state that reset returns to. LoginViewBuilder shows the password input
     * for states 1 and 5, a retry button for 4 and a confirm button for any other state.
     */
    public int state = 1;
    public PaymentResponse response;
    public String returnCode;
    public String returnMessage;

    public PaymentSession(Activity activity) throws FetException {
        String imsi = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();

        // isEmpty is true both for null, which getSubscriberId can return, and for "".
        if (TextUtils.isEmpty(imsi)) {
            throw new FetException("PaymentSession", "error_param_non_imsi", "用戶身份認證IMSI錯誤。");
        }
        Intent intent = activity.getIntent();

        userId = imsi;
        accountName = imsi;
        appId = intent.getStringExtra("AppId");
        serviceId = intent.getStringExtra("ServiceId");
        itemId = intent.getStringExtra("ItemId");
        amount = intent.getStringExtra("Amount");
        paymentMethod = intent.getStringExtra("PaymentMethod");
        currency = intent.getStringExtra("Currency");
        extra = intent.getStringExtra("Extra");
        // This is a static field shared by every session. It is replaced here even when a check
        // below then throws.
        PaymentHelper.serverUrl = intent.getStringExtra("ServerURL");

        // userId and extra are not checked. extra may be null, and requestPayment then leaves it
        // out of the form.
        for (String field : new String[] { appId, serviceId, itemId, amount, paymentMethod, currency, PaymentHelper.serverUrl }) {
            if (TextUtils.isEmpty(field)) {
                throw new FetException("PaymentSession", "error_invalid_param", "交易參數錯誤。");
            }
        }
    }

    /** Back to the input state, forgetting the last answer. */
    public void reset() {
        state = 1;
        response = null;
        returnCode = null;
        returnMessage = null;
    }
}
