/*
 * Runs one payment request off the UI thread for a login activity and turns the outcome into a
 * dialog or a continuation. onPreExecute records a start time and shows the activity's progress
 * dialog. doInBackground reads the payment fields from the activity's shared PaymentSession, sends
 * them with the string passed to execute, and writes the response, return code, message and a
 * state number back into that session. The background step reduces each outcome to an Integer: 0
 * on success, 1 for a network failure, 2 when no response came back, and otherwise 4 for most
 * failures. onPostExecute dismisses the progress dialog and branches on that number.
 */
package com.peltarel.iap.activity;

import android.os.AsyncTask;
import android.os.Message;

import com.peltarel.iap.bean.PaymentResponse;
import com.peltarel.iap.client.FetException;
import com.peltarel.iap.core.PaymentSession;
import com.peltarel.iap.helper.PaymentHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RequestPaymentTask extends AsyncTask<String, Void, Integer>
{
  /**
   * The activity whose core session is read and updated in the background, and whose progress and
   * message dialogs are driven from the UI thread.
   */
  final FetLoginActivity activity;
  private Date endTime;
  private final int resultCode = 0;
  private Date startTime;
  
  public RequestPaymentTask(FetLoginActivity paramFetLoginActivity) {
    activity = paramFetLoginActivity;
  }
  
  @Override
  protected final void onPostExecute(Integer paramInteger)
  {
    super.onPostExecute(paramInteger);
    endTime = new java.sql.Date(System.currentTimeMillis());
    String.valueOf(this.endTime.getTime() - this.startTime.getTime());
    activity.progressDialog.dismiss();
    // Result 0 and any value other than 1 or 2, such as 4 for a rejected payment, both continue
    // through proceed(); only network and empty-response failures stop and show a dialog.
    if (paramInteger.intValue() == 0)
    {
       activity.proceed();
    }
    else if (paramInteger.intValue() == 1)
    {
      // Network failure gives a two-button dialog; the int action codes 4 and 3 are handed to
      // showMessageDialog, which decides what each button does.
      Message localMessage = Message.obtain();
      localMessage.getData().putString("Title", "遠傳電信");
      localMessage.getData().putString("Message", "請檢查您的網路連線是否正常，重新嘗試登入請按確定，離開請按取消。");
      localMessage.getData().putString("PositiveButtonName", "確定");
      localMessage.getData().putInt("PositiveButtonAction", 4);
      localMessage.getData().putString("NegativeButtonName", "取消");
      localMessage.getData().putInt("NegativeButtonAction", 3);
      activity.showMessageDialog(localMessage);
    }
    else if (paramInteger.intValue() == 2)
    {
      // No response from the server gives a one-button dialog with action code 5.
      Message localMessage2 = Message.obtain();
      localMessage2.getData().putString("Title", "遠傳電信");
      localMessage2.getData().putString("Message", "系統繁忙中，請稍後再試。");
      localMessage2.getData().putString("PositiveButtonName", "確定");
      localMessage2.getData().putInt("PositiveButtonAction", 5);
      activity.showMessageDialog(localMessage2);
    }
    else
    {
       activity.proceed();
    }
  }
  
  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Must be set before onPostExecute runs, because that method subtracts it from endTime;
    // AsyncTask calls onPreExecute first, on the UI thread.
    this.startTime = new java.sql.Date(System.currentTimeMillis());
    this.activity.showProgressDialog();
  }
  
  @Override
  protected final Integer doInBackground(String... paramArrayOfString) {
    return runPayment(paramArrayOfString);
  }
  
  private Integer runPayment(String... paramVarArgs)
  {
	  // Only the first argument is used. execute() must be given at least one string, or this
	  // throws ArrayIndexOutOfBoundsException, which is not caught here.
	  String str = paramVarArgs[0];
	  try
	  {
		  PaymentSession localPaymentSession = activity.core;
		  // The session state is set to 6 before the network call and is replaced below once a
		  // response is classified. It stays 6 if the call throws or returns null.
		  localPaymentSession.state = 6;
		  try {
			  PaymentResponse localPaymentResponse1 =
					  PaymentHelper.requestPayment(localPaymentSession.appId,
							  localPaymentSession.userId, localPaymentSession.serviceId, str,
							  localPaymentSession.itemId, localPaymentSession.amount,
							  localPaymentSession.paymentMethod.toString(),
							  localPaymentSession.currency, localPaymentSession.extra);
			  localPaymentSession.response = localPaymentResponse1;
		  } catch(FetException localFetException){
			  localFetException.getMessage();
			  localFetException = new FetException("requestPayment",
					  "error_network", "網路異常，請稍後再試。");
			  throw localFetException;
		  }
		  // A null response keeps state 6, records error_op in the session, and ends as result 2.
		  if (localPaymentSession.response == null) {
			  localPaymentSession.returnCode = "error_op";
			  localPaymentSession.returnMessage = "系統繁忙中，請稍後再試。";
			  FetException localFetException = new FetException(
					  "requestPayment", "error_op", "系統繁忙中，請稍後再試。");
			  throw localFetException;
		  }
		  localPaymentSession.returnCode = localPaymentSession.response.code;
		  localPaymentSession.returnMessage = localPaymentSession.response.message;
		  String localReturnCode = localPaymentSession.returnCode;
		  PaymentResponse localPaymentResponse2 = localPaymentSession.response;
		  // Maps the server code to a session state. Null gives 1. E00000000 gives 2, or 5 when
		  // otpStatus is exactly "N", with the return code then rewritten to user_need_otp.
		  // E04450003 gives 4, E04450009 gives 7, and anything else gives 3.
		  if (localReturnCode == null)
			  localPaymentSession.state = 1;
		  else if(localReturnCode.equals("E00000000"))
			  if ("N".equals(localPaymentResponse2.otpStatus)) {
				  localPaymentSession.state = 5;
				  localPaymentSession.returnCode = "user_need_otp";
			  } else {
				  localPaymentSession.state = 2;
			  }
		  else if (localReturnCode.equals("E04450003"))
			  localPaymentSession.state = 4;
		  else if (localReturnCode.equals("E04450009")) {
			  localPaymentSession.state = 7;
		  } else {
			  localPaymentSession.state = 3;
		  }
		  // Any other code is thrown with the session's code and message. Unless that code is
		  // error_network or error_op, it ends as result 4. For example, E04450003 sets state 4
		  // and returns 4, and the rewritten user_need_otp also returns 4.
		  if (!"E00000000".equals(localPaymentSession.returnCode)) {
			  StringBuilder localStringBuilder = new StringBuilder(
					  String.valueOf(localPaymentSession.returnCode)).append(" : ")
					  .append(localPaymentSession.returnMessage);
			  FetException localFetException = new FetException("requestPayment",
					  localPaymentSession.returnCode, localPaymentSession.returnMessage);
			  throw localFetException;
		  }
		  new StringBuilder(String.valueOf(localPaymentSession.returnCode)).append(" : ")
		  .append(localPaymentSession.returnMessage);
		  // Even with code E00000000, success needs otpStatus equal to Y, ignoring case. Any other
		  // value, including null, throws user_need_otp and returns 4, while the state stays 2.
		  if (!"Y".equalsIgnoreCase(localPaymentSession.response.otpStatus)) {
			  FetException localFetException = new FetException("requestPayment",
					  "user_need_otp", "未開通之帳戶");
			  throw localFetException;
		  }

	  }catch (FetException localFetException){
		  // Code to handle request payment failed
		  localFetException.getMessage();
		  if ("error_network".equals(localFetException.getErrorCode()))
			  return Integer.valueOf(1);
		  else if ("error_op".equals(localFetException.getErrorCode()))
			  return Integer.valueOf(2);
		  else
			  return Integer.valueOf(4);
	  }

	  // Reached only when the code is E00000000 and otpStatus is Y.
	  return 0;
  }
  
}
