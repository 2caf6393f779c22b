/*
 * Builds a payment form on top of PaymentBaseView and drives a two-step server exchange. The
 * constructor gathers device identifiers and reads every label, URL path, JSON key and form
 * parameter name, in a fixed order, from the text loaded for "h". startQuery posts the query on a
 * worker thread through ServerRequestTask, and ResultHandler then calls showResult, which either
 * fills the form from the reply or finishes the activity with an error. buildLayout must run
 * before the input getters, setSubmitListener and postForm(1), because it creates the views they
 * read. startRequest starts PostResultTask for the second step.
 */
package com.norvato.simpayclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class SimPayPanel extends PaymentBaseView
{
	private String deviceId;
    /**
     * 13% of contentHeight, e.g. 1000 gives 130. Field initializers run after the super
     * constructor returns, so this uses whatever contentHeight holds at that point.
     */
    private final int bannerHeight = (int) (contentHeight * 0.13F);
    /**
     * These are the large-screen sp sizes. The constructor rescales all five on other screens when
     * getScale is below 2.
     */
    private int smallTextSize = 16;
    private int mediumTextSize = 20;
    private int bodyTextSize = 22;
    private int titleTextSize = 24;
    private int buttonTextSize = 28;
    /**
     * Cursor into configLines, advanced by each nextConfigLine call. The order of reads in the
     * constructor therefore decides which line each field receives.
     */
    private int configIndex = 0;
    /**
     * Reassigned by startQuery and startRequest, and dismissed by ResultHandler when a message
     * arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Must be a CHTAuthorizeActivity, because the constructor casts it. Result delivery casts it
     * to Activity to set the result and finish.
     */
    Context context;
    /**
     * postForm joins this with payPath or queryPath using a slash, so base B and path P give B/P.
     */
    private String baseUrl;
    private String callerMerchantId;
    String accountId;
    private String timestamp;
    private String subscriberId;
    String merchantKey;
    private String mobileNetwork;
    private String largeScreen;
    private String deviceInfo;
    private String[] configLines;
    private String titleLabel;
    private String headerLabel;
    private String subHeaderLabel;
    private String amountLabel;
    private String idLabel;
    private String pinLabel;
    private String agreeHtml;
    private String submitLabel;
    private String noticeLabel1;
    private String noticeLabel2;
    private String benefitLabel3;
    private String benefitHtml4;
    private String benefitLabel1;
    private String benefitHtml2;
    private String footerHtml;
    private String footerText;
    private String dialogButtonLabel;
    private String detailSuffix;
    private String progressTitle;
    private String progressMessage;
    private String progressTitle2;
    private String progressMessage2;
    public String idDialogTitle;
    public String idLengthMessage;
    public String idDigitsMessage;
    public String pinDialogTitle;
    public String pinLengthMessage;
    public String pinDigitsMessage;
    public String termsDialogTitle;
    public String termsMessage;
    public String cancelDialogTitle;
    public String cancelDialogMessage;
    public String cancelYesLabel;
    public String cancelNoLabel;
    private String payPath;
    private String queryPath;
    /**
     * Raw body of the last query reply, or null when postForm failed. It is written on the worker
     * thread.
     */
    String responseBody;
    /**
     * These reply fields are filled by ServerRequestTask on the worker thread and read on the
     * handler thread by showResult and ResultHandler.
     */
    String transactionId;
    String merchantId;
    String orderAmount;
    String statusCode;
    String statusDesc;
    /**
     * Set to Exception by ServerRequestTask after a failed post, and overwritten with Error by
     * showResult whenever the status is not "000".
     */
    String resultCode;
    /**
     * JSON key names taken from the config. ServerRequestTask uses them to pick values out of the
     * query reply.
     */
    String transactionIdKey;
    String merchantIdKey;
    String orderAmountKey;
    String merchantKeyKey;
    String statusCodeKey;
    String statusDescKey;
    String pinRequiredKey;
    String extraKey;
    String spareKeyH;
    String payStatusCodeKey;
    String payStatusDescKey;
    String spareKeyK;
    /**
     * Form parameter names taken from the config. postForm pairs them with values: the first group
     * for the payment form, the second for the query form, the last three for both.
     */
    private String payVersionParam;
    private String merchantKeyParam;
    private String idParam;
    private String deviceIdParam1;
    private String subscriberParam1;
    private String checkParam;
    private String pinParam;
    private String zeroParam;
    private String emailParam;
    private String emptyParam1;
    private String emptyParam2;
    private String queryVersionParam;
    private String merchantIdParam;
    private String msisdnParam;
    private String deviceIdParam2;
    private String subscriberParam2;
    private String timestampParam;
    private String mobileNetworkParam;
    private String largeScreenParam;
    private String deviceInfoParam;
    public String emailDialogTitle;
    public String emailInvalidMessage;
    private String emailHintHtml;
    private String emailErrorLabel;
    private EditText amountField;
    private EditText idInput;
    private EditText pinInput;
    private CheckBox agreeCheckBox;
    private LinearLayout pinRow;
    private EditText emailInput;
    /**
     * Stays false until a query reply sets it. A reply that lacks the status or earlier keys
     * throws before reaching this field and leaves it false.
     */
    Boolean pinRequired = Boolean.valueOf(false);
    private TextView headerView;
    private TextView detailView;
    /**
     * Created during field initialization with the no-argument Handler constructor, so it binds to
     * the looper of the thread building the panel. Its messages and the Toast runnable posted by
     * postForm run there.
     */
    Handler resultHandler = new ResultHandler(this);
    private Button submitButton;

    public SimPayPanel(Context context)
    {
        super(context);

        // 取得裝置資訊
        this.context = context;
        // Both identifiers come from the telephony service and are sent in every form postForm
        // builds, under deviceIdParam1/2 and subscriberParam1/2.
        subscriberId = ((TelephonyManager) this.context.getSystemService("phone")).getSubscriberId();
        deviceId = ((TelephonyManager) this.context.getSystemService("phone")).getDeviceId();
        // The flags from CHTAuthorizeActivity are stored as the strings true or false, which is
        // how postForm sends them.
        if (((CHTAuthorizeActivity) context).isMobileNetwork) {
            mobileNetwork = "true";
        } else {
            mobileNetwork = "false";
        }
        if (((CHTAuthorizeActivity) context).isLargeScreen) {
            largeScreen = "true";
        } else {
            largeScreen = "false";
        }
        boolean isPaymentReady = ((CHTAuthorizeActivity) context).isPaymentReady;
        // Produces the readiness flag, manufacturer, model, product, device and SDK level joined
        // by commas, e.g. false,M,X,P,D,21 when isPaymentReady is false.
        deviceInfo = Build.MANUFACTURER + ","
                + Build.MODEL + ","
                + Build.PRODUCT + ","
                + Build.DEVICE + ","
                + Build.VERSION.SDK_INT;
        if (isPaymentReady) {
            deviceInfo = "true" + "," + deviceInfo;
        } else {
            deviceInfo = "false" + "," + deviceInfo;
        }

        // 讀取設定值
        String configStr = readAssetText(this.context, "h");
        // Splitting on \r?\n accepts both LF and CRLF endings, and each resulting line is one
        // value.
        configLines = configStr.split("\\r?\\n");
        // Each call takes the next line. Adding or removing a read here shifts every later field.
        // A config with too few lines gives empty strings for the missing ones rather than
        // throwing.
        titleLabel = nextConfigLine();
        headerLabel = nextConfigLine();
        subHeaderLabel = nextConfigLine();
        amountLabel = nextConfigLine();
        idLabel = nextConfigLine();
        pinLabel = nextConfigLine();
        agreeHtml = nextConfigLine();
        submitLabel = nextConfigLine();
        noticeLabel1 = nextConfigLine();
        noticeLabel2 = nextConfigLine();
        benefitLabel3 = nextConfigLine();
        benefitHtml4 = nextConfigLine();
        benefitLabel1 = nextConfigLine();
        benefitHtml2 = nextConfigLine();
        footerHtml = nextConfigLine();
        footerText = nextConfigLine();
        dialogButtonLabel = nextConfigLine();
        detailSuffix = nextConfigLine();
        progressTitle = nextConfigLine();
        progressMessage = nextConfigLine();
        progressTitle2 = nextConfigLine();
        progressMessage2 = nextConfigLine();
        idDialogTitle = nextConfigLine();
        idLengthMessage = nextConfigLine();
        idDigitsMessage = nextConfigLine();
        pinDialogTitle = nextConfigLine();
        pinLengthMessage = nextConfigLine();
        pinDigitsMessage = nextConfigLine();
        termsDialogTitle = nextConfigLine();
        termsMessage = nextConfigLine();
        cancelDialogTitle = nextConfigLine();
        cancelDialogMessage = nextConfigLine();
        cancelYesLabel = nextConfigLine();
        cancelNoLabel = nextConfigLine();
        payPath = nextConfigLine();
        queryPath = nextConfigLine();
        transactionIdKey = nextConfigLine();
        merchantIdKey = nextConfigLine();
        orderAmountKey = nextConfigLine();
        merchantKeyKey = nextConfigLine();
        statusCodeKey = nextConfigLine();
        statusDescKey = nextConfigLine();
        pinRequiredKey = nextConfigLine();
        spareKeyH = nextConfigLine();
        payStatusCodeKey = nextConfigLine();
        payStatusDescKey = nextConfigLine();
        spareKeyK = nextConfigLine();
        payVersionParam = nextConfigLine();
        merchantKeyParam = nextConfigLine();
        idParam = nextConfigLine();
        deviceIdParam1 = nextConfigLine();
        subscriberParam1 = nextConfigLine();
        checkParam = nextConfigLine();
        pinParam = nextConfigLine();
        zeroParam = nextConfigLine();
        emailParam = nextConfigLine();
        queryVersionParam = nextConfigLine();
        merchantIdParam = nextConfigLine();
        // Bare calls skip lines whose values are not kept, so the fields after them stay on their
        // intended lines.
        nextConfigLine();
        msisdnParam = nextConfigLine();
        deviceIdParam2 = nextConfigLine();
        subscriberParam2 = nextConfigLine();
        timestampParam = nextConfigLine();
        nextConfigLine();
        nextConfigLine();
        extraKey = nextConfigLine();
        nextConfigLine();
        nextConfigLine();
        nextConfigLine();
        nextConfigLine();
        nextConfigLine();
        emptyParam1 = nextConfigLine();
        emptyParam2 = nextConfigLine();
        mobileNetworkParam = nextConfigLine();
        largeScreenParam = nextConfigLine();
        deviceInfoParam = nextConfigLine();
        emailDialogTitle = nextConfigLine();
        emailInvalidMessage = nextConfigLine();
        emailHintHtml = nextConfigLine();
        emailErrorLabel = nextConfigLine();
        // Rescaling applies only when the screen is not flagged large and getScale is below 2. For
        // example, scale 1.5 gives 12, 15, 16, 18 and 21, with 11 × 1.5 = 16.5 truncated to 16. At
        // scale 2 or more, the defaults stay.
        if (!((CHTAuthorizeActivity) context).isLargeScreen) {
            float fs = getScale();
            if (fs < 2.0f) {
            	smallTextSize = (int) (8f * fs);
        	    mediumTextSize = (int) (10f * fs);
            	bodyTextSize = (int) (11f * fs);
            	titleTextSize = (int) (12f * fs);
            	buttonTextSize = (int) (14f * fs);

            }
        }
    }

    /**
     * Returns a boxed Boolean. Text that Integer.parseInt rejects gives false, including empty
     * text, a value beyond int range and a value with a decimal point, and so does a leading sign
     * such as "-12".
     */
    private static Boolean isNumeric(String paramString)
    {
        // Null text also ends in the catch branch, because parseInt throws NumberFormatException
        // for null.
        try
        {
            Integer.parseInt(paramString);
            // parseInt accepts a leading plus sign too, so the first-character digit test also
            // rejects "+12". Leading zeros pass, e.g. "0000" gives true.
            return Boolean.valueOf(Character.isDigit(paramString.charAt(0)));
        }
        catch (NumberFormatException localNumberFormatException)
        {
            return Boolean.valueOf(false);
        }
    }

    /**
     * Pads merchantKey with 'F' up to exactly 32 characters or cuts it to 32, so "ABC" becomes
     * "ABC" followed by 29 'F's. Its last 8 characters are taken from timestamp. merchantKey comes
     * from the query response and timestamp from startQuery, so this must run after both are set; a
     * timestamp shorter than 8 characters throws here.
     */
    private String encodePin(String pin) {
        String keyHex = merchantKey;
        if (merchantKey.length() > 32) {
            keyHex = merchantKey.substring(0, 32);
        } else if (merchantKey.length() < 32) {
            char[] padding = new char[32 - merchantKey.length()];
            Arrays.fill(padding, 'F');
            keyHex = keyHex + new String(padding);
        }
        // Example: a timestamp of ABCDEFGH12345678 gives iv 12345678.
        String iv = timestamp.substring(timestamp.length() - 8, timestamp.length());
        // If encryptDesEde throws, the marker "GMAC_ERROR" is returned and posted in place of the
        // encoded value.
        String result = "GMAC_ERROR";
        try {
            // encryptDesEde from PaymentBaseView receives the plain text, the 8-character iv and
            // the 32-character keyHex built above.
            result = PaymentBaseView.encryptDesEde(pin, iv, keyHex);
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * Posts a URL-encoded form and returns the body on HTTP 200, or null for any other status or
     * any exception. Flag 1 builds the payment form from the inputs and merchantKey, so it needs
     * buildLayout and a finished query. Any other flag builds the query form from the values
     * stored by startQuery. The network call blocks, so it belongs on a worker thread, as
     * ServerRequestTask uses it.
     */
    final String postForm(int flag) {
        String url;
        List list = new ArrayList();
        switch (flag) {
            case 1:
                url = baseUrl + "/" + payPath;
                list.add(new BasicNameValuePair(payVersionParam, "2.1"));
                list.add(new BasicNameValuePair(merchantKeyParam, merchantKey));
                // The ID text goes through the same encodePin transform as the PIN, so it also
                // depends on merchantKey and timestamp being set.
                list.add(new BasicNameValuePair(idParam, encodePin(idInput.getText().toString())));
                list.add(new BasicNameValuePair(deviceIdParam1, deviceId));
                list.add(new BasicNameValuePair(subscriberParam1, subscriberId));
                // A checked box sends 0 and an unchecked box sends 1.
                if (agreeCheckBox.isChecked())
                    list.add(new BasicNameValuePair(checkParam, "0"));
                else {
                    list.add(new BasicNameValuePair(checkParam, "1"));
                }
                list.add(new BasicNameValuePair(pinParam, encodePin(pinInput.getText().toString())));
                list.add(new BasicNameValuePair(zeroParam, "0"));
                // The email is sent as typed, and an empty value is allowed because isEmailValid
                // accepts empty text.
                list.add(new BasicNameValuePair(emailParam, emailInput.getText().toString()));
                list.add(new BasicNameValuePair(emptyParam1, ""));
                list.add(new BasicNameValuePair(emptyParam2, ""));
                break;
            default:
                url = baseUrl + "/" + queryPath;
                list.add(new BasicNameValuePair(queryVersionParam, "2.1"));
                list.add(new BasicNameValuePair(merchantIdParam, callerMerchantId));
                list.add(new BasicNameValuePair(msisdnParam, accountId));
                list.add(new BasicNameValuePair(deviceIdParam2, deviceId));
                list.add(new BasicNameValuePair(subscriberParam2, subscriberId));
                list.add(new BasicNameValuePair(timestampParam, timestamp));
        }
        // These three parameters are appended to both the query and the payment forms.
        list.add(new BasicNameValuePair(mobileNetworkParam, mobileNetwork));
        list.add(new BasicNameValuePair(largeScreenParam, largeScreen));
        list.add(new BasicNameValuePair(deviceInfoParam, deviceInfo + "," + null));
        HttpPost postRequest = new HttpPost(url);
        DefaultHttpClient client = null;
        try {
            // Form values are encoded as UTF-8. An encoding failure is caught below and gives
            // null.
            postRequest.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 15000 ms. A timeout surfaces as an
            // IOException, and the method then returns null.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            postRequest.setParams(httpParameters);
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(postRequest);

            // A non-200 status shows a Toast. This call runs on a worker thread, so the Toast is
            // posted to the UI thread through resultHandler.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // EntityUtils.toString uses the charset declared by the response, falling back to
                // ISO-8859-1 when none is declared.
                return EntityUtils.toString(response.getEntity());
            } else {
                // Copied into a final local so the anonymous Runnable can capture it.
                final int status = response.getStatusLine().getStatusCode();
                resultHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "HTTP_STATUS_CODE:" + status, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch (ClientProtocolException e)
        {
        } catch (IOException localIOException) {
        } catch (Exception localException) {
        } finally {
            // finally also runs after the return on status 200, so the connection manager is shut
            // down only after the body has been read into the string.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        // Reached after a non-200 status or any caught exception, and ServerRequestTask treats
        // this null as a failed post.
        return null;
    }

    /**
     * Returns the line at configIndex, or an empty string once past the end of configLines, and
     * advances the index in both cases.
     */
    private String nextConfigLine() {
        String line = "";
        try {
            line = configLines[configIndex];
        } catch (Exception localException) {
        }
        configIndex += 1;
        return line;
    }

    /**
     * Builds, without showing, a dialog with one neutral button labelled from the config. Its
     * listener does nothing, so the button only closes the dialog.
     */
    public final AlertDialog buildErrorDialog(Context context, String title, String message)
    {
        return new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setNeutralButton(dialogButtonLabel, new EmptyClickListener(this)).create();
    }

    /**
     * Adds four panels through addPanel in this order: an image banner of bannerHeight, the yellow
     * form panel, a text block, and a footer of bannerHeight. It stores the input views in fields,
     * and the getters, setSubmitListener, postForm(1) and showResult throw NullPointerException if
     * they run before this method.
     */
    public final void buildLayout() {
        LinearLayout outerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);

        outerLayout.setBackgroundDrawable(loadImage(context, "a", getScale()));
        outerLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);

        ImageView lockImage = new ImageView(context);
        lockImage.setImageBitmap(loadImage(context, "b", getScale()).getBitmap());
        outerLayout.addView(lockImage);

        addPanel(outerLayout, outerLayoutParams);
        // outerLayoutParams is reassigned for the form panel, while the banner keeps the earlier
        // object.
        outerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        outerLayoutParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        outerLayout = new LinearLayout(context);
        outerLayout.setBackgroundColor(Color.parseColor("#FFFFCC"));
        outerLayout.setGravity(Gravity.TOP);
        outerLayout.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        // This params object is shared by several views below. Mutating it later would change all
        // of them at once.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        innerLayoutParams.setMargins(0, dpToPx(2), 0, dpToPx(2));

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        imageLayoutParams.setMargins(0, dpToPx(20), 0, dpToPx(20));

        TextView titleTextView = new TextView(context);
        titleTextView.setLayoutParams(labelLayoutParams);
        titleTextView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.parseColor("#FFBB00"));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        titleTextView.setText(titleLabel);
        // This drawable replaces the background colour set three lines above.
        titleTextView.setBackgroundDrawable(loadImage(context, "d", getScale()));
        outerLayout.addView(titleTextView);

        // Kept in fields so showResult can append the transaction ID and merchant ID to these
        // labels.
        headerView = new TextView(context);
        headerView.setLayoutParams(labelLayoutParams);
        headerView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        headerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        headerView.setTextColor(Color.BLACK);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        headerView.setText(headerLabel);
        outerLayout.addView(headerView);

        detailView = new TextView(context);
        detailView.setLayoutParams(labelLayoutParams);
        detailView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        detailView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        detailView.setTextColor(Color.BLACK);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        detailView.setText(subHeaderLabel);
        outerLayout.addView(detailView);

        ImageView separator1 = new ImageView(context);
        separator1.setLayoutParams(imageLayoutParams);
        separator1.setBackgroundDrawable(loadImage(context, "c", getScale()));
        outerLayout.addView(separator1);

        LinearLayout amountRowLayout = new LinearLayout(context);
        amountRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView amountLabelView = new TextView(context);
        amountLabelView.setLayoutParams(innerLayoutParams);
        amountLabelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        amountLabelView.setTextColor(Color.BLACK);
        amountLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        amountLabelView.setText(amountLabel);
        amountRowLayout.addView(amountLabelView);

        amountField = new EditText(context);
        amountField.setLayoutParams(innerLayoutParams);
        // showResult writes the amount again once the query succeeds, so the field is correct
        // whether the reply arrives before or after this method.
        amountField.setText(orderAmount);
        amountField.setGravity(Gravity.CENTER);
        // Disabled because the amount comes from the server and is only displayed.
        amountField.setEnabled(false);
        amountField.setBackgroundColor(Color.WHITE);
        amountField.setTextColor(Color.BLUE);
        amountField.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        amountRowLayout.addView(amountField);
        outerLayout.addView(amountRowLayout, innerLayoutParams);

        LinearLayout idRowLayout = new LinearLayout(context);
        idRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView idLabelView = new TextView(context);
        idLabelView.setLayoutParams(innerLayoutParams);
        idLabelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        idLabelView.setTextColor(Color.BLACK);
        idLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        idLabelView.setText(idLabel);
        idRowLayout.addView(idLabelView);

        idInput = new EditText(context);
        idInput.setLayoutParams(innerLayoutParams);
        idInput.setGravity(Gravity.CENTER);
        idInput.setBackgroundColor(Color.WHITE);
        idInput.setTextColor(Color.BLUE);
        idInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        idInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The 9-character limit matches isIdComplete, which requires exactly 9 characters.
        idInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        idInput.requestFocus();
        idRowLayout.addView(idInput);
        outerLayout.addView(idRowLayout, innerLayoutParams);

        // Stored as a field so showResult can hide the whole PIN row, label included, when the
        // reply does not require a PIN.
        pinRow = new LinearLayout(context);
        pinRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView pinLabelView = new TextView(context);
        pinLabelView.setLayoutParams(innerLayoutParams);
        pinLabelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        pinLabelView.setTextColor(Color.BLACK);
        pinLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        pinLabelView.setText(pinLabel);
        pinRow.addView(pinLabelView);

        pinInput = new EditText(context);
        pinInput.setLayoutParams(innerLayoutParams);
        pinInput.setGravity(Gravity.CENTER);
        pinInput.setBackgroundColor(Color.WHITE);
        pinInput.setTextColor(Color.BLUE);
        pinInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        // The 4-character limit matches isPinComplete, which requires exactly 4 characters.
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pinInput.setInputType(19);
        // Masks the typed PIN on screen. getText still returns the plain digits, which postForm
        // then encodes.
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinRow.addView(pinInput);
        outerLayout.addView(pinRow, innerLayoutParams);

        LinearLayout agreeRowLayout = new LinearLayout(context);
        agreeRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The checkbox has no text of its own. The agreement wording sits in the separate text
        // view beside it, so tapping that text does not toggle the box.
        agreeCheckBox = new CheckBox(context);
        agreeCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        agreeCheckBox.setTextColor(Color.BLACK);
        agreeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        agreeRowLayout.addView(agreeCheckBox);

        TextView agreeTextView = new TextView(context);
        agreeTextView.setLayoutParams(innerLayoutParams);
        agreeTextView.setClickable(true);
        // LinkMovementMethod makes links inside the HTML text respond to taps.
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        agreeTextView.setTextColor(Color.BLACK);
        agreeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        agreeTextView.setText(Html.fromHtml(agreeHtml));
        agreeRowLayout.addView(agreeTextView);
        outerLayout.addView(agreeRowLayout, innerLayoutParams);

        LinearLayout submitRowLayout = new LinearLayout(context);
        submitRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        submitRowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);//置中

        RelativeLayout.LayoutParams wrapContentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        submitButton = new Button(context);
        submitButton.setText(submitLabel);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
        submitButton.setTextColor(Color.parseColor("#FFFFFF"));
        // Reuses the same drawable as the title bar.
        submitButton.setBackgroundDrawable(loadImage(context, "d", getScale()));
        submitButton.setGravity(Gravity.CENTER);
        submitRowLayout.addView(submitButton, wrapContentLayoutParams);
        outerLayout.addView(submitRowLayout);

        ImageView noticeImage = new ImageView(context);
        noticeImage.setLayoutParams(imageLayoutParams);
        noticeImage.setBackgroundDrawable(loadImage(context, "e", getScale()));
        outerLayout.addView(noticeImage);

        TextView noticeTextView1 = new TextView(context);
        noticeTextView1.setLayoutParams(labelLayoutParams);
        noticeTextView1.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        noticeTextView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        noticeTextView1.setTextColor(Color.BLACK);
        noticeTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        noticeTextView1.setText(noticeLabel1);
        outerLayout.addView(noticeTextView1);

        TextView noticeTextView2 = new TextView(context);
        noticeTextView2.setLayoutParams(labelLayoutParams);
        noticeTextView2.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        noticeTextView2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        noticeTextView2.setTextColor(Color.BLACK);
        noticeTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        noticeTextView2.setText(noticeLabel2);
        outerLayout.addView(noticeTextView2);

        TextView emailHintTextView = new TextView(context);
        emailHintTextView.setLayoutParams(innerLayoutParams);
        emailHintTextView.setClickable(true);
        emailHintTextView.setMovementMethod(LinkMovementMethod.getInstance());
        emailHintTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailHintTextView.setTextColor(Color.RED);
        emailHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        emailHintTextView.setText(Html.fromHtml(emailHintHtml));
        outerLayout.addView(emailHintTextView);

        emailInput = new EditText(context);
        emailInput.setLayoutParams(innerLayoutParams);
        emailInput.setBackgroundColor(Color.parseColor("#EEEEEE"));
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        // isEmailValid accepts empty text, so this field is optional, and the 48-character limit
        // below caps what postForm sends.
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        outerLayout.addView(emailInput);

        TextView emailErrorTextView = new TextView(context);
        emailErrorTextView.setLayoutParams(labelLayoutParams);
        emailErrorTextView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        emailErrorTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailErrorTextView.setTextColor(Color.RED);
        emailErrorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        emailErrorTextView.setText(emailErrorLabel);
        outerLayout.addView(emailErrorTextView);

        // This adds the form panel. The next panel gets its own 5 dp margins.
        addPanel(outerLayout, outerLayoutParams);
        LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        middleLayoutParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

        outerLayout = new LinearLayout(context);
        outerLayout.setGravity(Gravity.TOP);
        outerLayout.setPadding(dpToPx(0), dpToPx(10), dpToPx(0), dpToPx(10));
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams benefitLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

        LinearLayout.LayoutParams benefitImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        benefitImageParams.setMargins(0, 0, 0, dpToPx(20));

        ImageView benefitImage1 = new ImageView(context);
        benefitImage1.setLayoutParams(benefitImageParams);
        benefitImage1.setBackgroundDrawable(loadImage(context, "g", getScale()));
        outerLayout.addView(benefitImage1);

        TextView benefitTextView1 = new TextView(context);
        benefitTextView1.setLayoutParams(benefitLayoutParams);
        benefitTextView1.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        benefitTextView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        benefitTextView1.setTextColor(Color.BLACK);
        benefitTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
        benefitTextView1.setText(benefitLabel1);
        outerLayout.addView(benefitTextView1);

        TextView benefitTextView2 = new TextView(context);
        benefitTextView2.setLayoutParams(benefitLayoutParams);
        benefitTextView2.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        benefitTextView2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        benefitTextView2.setTextColor(Color.BLACK);
        benefitTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
        benefitTextView2.setText(Html.fromHtml(benefitHtml2));
        outerLayout.addView(benefitTextView2);

        TextView benefitTextView3 = new TextView(context);
        benefitTextView3.setLayoutParams(benefitLayoutParams);
        benefitTextView3.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        benefitTextView3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        benefitTextView3.setTextColor(Color.BLACK);
        benefitTextView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
        benefitTextView3.setText(benefitLabel3);
        outerLayout.addView(benefitTextView3);

        TextView benefitTextView4 = new TextView(context);
        benefitTextView4.setLayoutParams(benefitLayoutParams);
        benefitTextView4.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        benefitTextView4.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        benefitTextView4.setTextColor(Color.BLACK);
        benefitTextView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
        benefitTextView4.setText(Html.fromHtml(benefitHtml4));
        outerLayout.addView(benefitTextView4);

        addPanel(outerLayout, middleLayoutParams);
        // labelLayoutParams is reassigned to give the footer the same height as the top banner.
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        outerLayout = new LinearLayout(context);
        outerLayout.setBackgroundDrawable(loadImage(context, "f", getScale()));
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        // This is a new object, so the form views above keep their own margins unchanged.
        innerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        innerLayoutParams.setMargins(0, dpToPx(2), 0, dpToPx(2));

        TextView footerHtmlTextView = new TextView(context);
        footerHtmlTextView.setLayoutParams(innerLayoutParams);
        footerHtmlTextView.setClickable(true);
        footerHtmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
        footerHtmlTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        footerHtmlTextView.setTextColor(Color.BLACK);
        footerHtmlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyTextSize);
        footerHtmlTextView.setText(Html.fromHtml(footerHtml));
        outerLayout.addView(footerHtmlTextView);

        TextView footerTextView = new TextView(context);
        footerTextView.setLayoutParams(innerLayoutParams);
        footerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        footerTextView.setGravity(Gravity.BOTTOM);
        footerTextView.setTextColor(Color.WHITE);
        footerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        footerTextView.setText(footerText);
        outerLayout.addView(footerTextView);

        addPanel(outerLayout, labelLayoutParams);
    }

    public final void setSubmitListener(View.OnClickListener listener)
    {
        // Throws NullPointerException unless buildLayout has already created submitButton.
        submitButton.setOnClickListener(listener);
    }

    /**
     * Stores the values that postForm(0) sends and that encodePin later reads, then shows a
     * progress dialog and starts ServerRequestTask. The fields are written before Thread.start, so
     * the worker thread sees them.
     */
    public final void startQuery(String baseUrl, String callerMerchantId, String accountId, String timestamp)
    {
        this.baseUrl = baseUrl;
        this.callerMerchantId = callerMerchantId;
        this.accountId = accountId;
        this.timestamp = timestamp;

        progressDialog = ProgressDialog.show(context, progressTitle, progressMessage);
        new Thread(new ServerRequestTask(this)).start();
    }

    /**
     * Counts characters only, and isIdNumeric checks the content. For example, "12345678a" passes
     * here and fails there.
     */
    public final Boolean isIdComplete() {
        if (idInput.getText().length() == 9) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    public final Boolean isIdNumeric() {
        return isNumeric(idInput.getText().toString());
    }

    public final Boolean isPinComplete() {
        if (pinInput.getText().length() == 4) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    public final Boolean isPinNumeric() {
        return isNumeric(pinInput.getText().toString());
    }

    /**
     * The checkbox state is autoboxed to match the other Boolean checks.
     */
    public final Boolean isAgreed() {
        return agreeCheckBox.isChecked();
    }

    public final boolean isPinRequired() {
        return pinRequired.booleanValue();
    }

    /**
     * Empty text returns true, so the email is optional. Non-empty text must match the whole
     * pattern below.
     */
    public final boolean isEmailValid() {
        String email = emailInput.getText().toString();
        if (email.length() == 0) {
            return true;
        }
        // The local part allows word characters, dots and hyphens. It is followed by one or more
        // labels each ending in a dot, then 2 to 4 letters in any case. A final label of one
        // letter or of five or more letters fails, and so does a plus sign in the local part.
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Called on the handler thread after the query. Status "000" fills the views from the reply.
     * Any other status, including null after a parse failure, ends the activity.
     */
    public final void showResult() {
        if ("000".equals(statusCode)) {
            // The header shows its label followed directly by the transaction ID, and the detail
            // line shows its label, the merchant ID and the config suffix.
            headerView.setText(headerLabel + transactionId);
            detailView.setText(subHeaderLabel + merchantId + detailSuffix);
            amountField.setText(orderAmount);
            // The PIN row is hidden when the query did not report a PIN as required.
            if (!pinRequired.booleanValue()) {
                pinRow.setVisibility(View.GONE);
            }
        } else {
            // After a failed post, the Exception result code is replaced by Error here, while
            // status 401 and HTTP_POST_ERROR are kept.
            resultCode = "Error";
            // RESULT_OK is used for errors as well, so the outcome can be told apart only by the
            // three extras.
            Intent intent = new Intent().putExtra("ResultCode", resultCode).putExtra("StatusCode", statusCode)
                    .putExtra("StatusDesc", statusDesc);
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }
    }

    /**
     * Sends the payment on a worker thread. PostResultTask is expected to post to resultHandler
     * so that progressDialog gets dismissed.
     */
    public final void startRequest() {
        // This replaces the reference to the query's dialog, which ResultHandler has already
        // dismissed before calling showResult.
        progressDialog = ProgressDialog.show(context, progressTitle2, progressMessage2);
        new Thread(new PostResultTask(this)).start();
    }
}
