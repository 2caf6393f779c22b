/*
 * Checks the network and four launch values (MerchantId, TokenId, Timestamp, AuthURL), then shows
 * a SimPayPanel as the whole screen and reports the outcome to the caller. Each failed check ends
 * the activity through finishWithResult. The submit button goes to CheckClickListener. Back asks
 * for confirmation before CancelClickListener finishes with a cancel result. The panel in session
 * is shared with both listeners.
 */
package com.norvato.simpayclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

public class CHTAuthorizeActivity extends Activity
{
    /**
     * isLargeScreen and isPaymentReady are set early in onCreate, isMobileNetwork only once a
     * network is found; all stay null before that.
     */
    public Boolean isLargeScreen;
    public Boolean isMobileNetwork;
    public Boolean isPaymentReady;
    private String authUrl;
    private String merchantId;

    private String timestamp;
    private String tokenId;
    /**
     * Written by CheckClickListener on each submit that passes the ID checks.
     */
    Boolean pinRequired;
    SimPayPanel session;

    public CHTAuthorizeActivity()
    {
    }

    private static boolean isLargeScreenConfig(Context context)
    {
        try
        {
            // Masks the size bits and compares them with LARGE, so large and xlarge screens give
            // true and small or normal give false.
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private boolean isMobileConnected()
    {
        try
        {
            // If there is no mobile network info, the null dereference is caught and false is
            // returned.
            return ((ConnectivityManager)getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == android.net.NetworkInfo.State.CONNECTED;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private boolean isNetworkAvailable()
    {
        boolean flag;
        try
        {
        	ConnectivityManager cm = (ConnectivityManager)getSystemService("connectivity");
            // Uses the active network of any type; none, a non-connected one, or any exception
            // gives false.
            NetworkInfo networkinfo = cm.getActiveNetworkInfo();
            if(networkinfo != null && networkinfo.isConnected())
              flag = true;
            else
              flag = false;
        }
        catch (Exception exception)
        {
             flag = false;
        }
        
        return flag;
    }

    public void onBackPressed()
    {
        // Yes finishes with the cancel result through CancelClickListener; No has no listener and
        // only dismisses.
        CancelClickListener cancelclicklistener = new CancelClickListener(this);
        (new android.app.AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(session.cancelDialogTitle).setMessage(session.cancelDialogMessage).setPositiveButton(session.cancelYesLabel, cancelclicklistener).setNegativeButton(session.cancelNoLabel, null).show();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        try{
        // Locks to the starting orientation; anything other than portrait, including undefined,
        // becomes landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        isLargeScreen = Boolean.valueOf(isLargeScreenConfig(this));
        isPaymentReady = Boolean.valueOf(PaymentBaseView.isNotRooted());
        Intent intent;
        if(isNetworkAvailable())
        {
            if(isMobileConnected())
                isMobileNetwork = Boolean.valueOf(true);
            else
                isMobileNetwork = Boolean.valueOf(false);
            
              intent = getIntent();
              // Code 101 is for an intent with no extras at all, 102 for a required value that is
              // missing or empty; whitespace-only values pass the length checks.
              if(intent.getExtras() == null){
                  finishWithResult("Error", "101", "PARAMETER_ERROR", null);
                  return;
              }
              intent = getIntent();
              merchantId = intent.getStringExtra("MerchantId");
              tokenId = intent.getStringExtra("TokenId");
             intent.getStringExtra("CustomInfo");
             timestamp = intent.getStringExtra("Timestamp");
             authUrl = intent.getStringExtra("AuthURL");
            if(authUrl == null || authUrl.length() <= 0 || merchantId == null || merchantId.length() <= 0 || tokenId == null || tokenId.length() <= 0 || timestamp == null || timestamp.length() <= 0){
            	finishWithResult("Error", "102", "PARAMETER_ERROR", null);
            	return;
            }
            // the merchant id passed in the intent is replaced by a fixed one
            merchantId= "YOUR_MERCHANT_ID";
            // The panel is queried with the four values, set to vertical and laid out, and its
            // scroll view fills the window.
            session = new SimPayPanel(this);
            session.startQuery(authUrl, merchantId, tokenId, timestamp);
            session.setVertical(1);
            session.buildLayout();
            FrameLayout.LayoutParams layoutparams;

            session.setSubmitListener(new CheckClickListener(this));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            layoutparams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            setContentView(session.getScrollView(), layoutparams);
        }
        else{
        	finishWithResult("Error", "402", "NETWORK_ERROR", null);
        }
        }catch (Exception ex){
    		// A setup exception shows only a toast; the activity neither finishes nor sets a
    		// result.
    		Toast.makeText(this, "CHT_CLIENT_ERROR", Toast.LENGTH_LONG).show();
    	}
    }

    final void finishWithResult(String resultCode, String statusCode, String statusDesc, String extraInfo)
    {
   		Intent intent = new Intent();
        intent.putExtra("ResultCode", resultCode);
        intent.putExtra("StatusCode", statusCode);
        intent.putExtra("StatusDesc", statusDesc);
        intent.putExtra("ExtraInfo", extraInfo);
        // The result is always RESULT_OK; the outcome is in the extras, e.g. "Error", "402",
        // "NETWORK_ERROR" when offline.
        setResult(RESULT_OK, intent);
             
        finish();
    }
    
    
}
