/*
 * Hosts the in-game shop: a WebView page whose JavaScript drives payments through Google Play
 * billing (the v3 helper once its setup succeeds, the older billing service otherwise), a MEASY
 * client and SMS helpers. Each page command becomes a message on the game's shared handler, and
 * handleMessage starts the payment. Billing listeners feed results back as callback URLs loaded
 * into the WebView, plus engine notifications posted on the GL thread. Static openShop_ and
 * closeShop_ act on the instance stored last in mContentView. The static bIABV3Enable flag picks
 * the billing path and URL formats, and a saved purchase blocks new ones until cleared.
 */
package com.sylelor.hbigtwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.android.hbigtwo.R;
import com.sylelor.hbigtwo.Communication.GetHost;
import com.sylelor.hbigtwo.Data.ProfileData;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchase.ZenteFenPurchaseResponseHandler;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.walkgame.measy.client.MeasyClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener,
		ZenteFenSMSReceiver.ZenteFenSMSReceiverObserver {
	private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";
	private static final String PAYPAL_LANG = "zh_TW";
	private static final String MEASY_SERVICE_CODE = "GS101";
	private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";

	/**
	 * Matches a whole SMS text containing a run of at least six digits with whitespace on both
	 * sides; group 1 keeps that whitespace, so callers trim it.
	 */
	private static final Pattern FET_SMS_PATTERN = Pattern.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	/**
	 * Static, so the shop opened by openShop_ and closeShop_ is whichever PurchaseLayout ran
	 * initialize last.
	 */
	private static RelativeLayout mContentView = null;
	/**
	 * Set only by the IAB setup callback; it selects v3 or v2 handling in handleMessage and
	 * generateGooglePurchaseData and sets bit 0x01 of payment_bits.
	 */
	private static boolean bIABV3Enable = false;
	/**
	 * Holds the inventory from the latest successful SKU detail query.
	 */
	public static ZenteFenInventory mZenteFenInventory = null;

	// Debug tag, for logging
	private static final String TAG = "PurchaseActivity2";
	private static final boolean DEBUG_URL = false;
	private static final boolean DEBUG_LOG_OF_PURCHASE = false;

	// The helper object for sending purchase requests to the billing service
	private ZenteFenBillingService mBillingService;

	/**
	 * Callback URLs given by the page with an android_payment command; the native purchase path
	 * empties the first two, which stops handleMessage from loading any result URL.
	 */
	private String mGoogleBillingSuccessCallback = "";
	private String mGoogleBillingFailCallback = "";
	private String mGoogleBillingNotifyCallback = "";

	// Provides purchase notification messages back to this purchase activity.
	private PurchaseObserver mPurchaseObserver;

	// Alert Dialog Builder
	private AlertDialog.Builder mAlertDialogBuilder;

	/**
	 * Set once by checkMeasyEnable and never cleared; adds bit 0x04 to payment_bits.
	 */
	private boolean bMEASYEnable = false;
	private MeasyClient mMeasyClient;

	// Web container for Cart page
	private GSWebView mWebView = null;

	// Popup opened by the page through window.open
	private GSWebViewPopupLayout mWebViewPopupLayout;

	// 商品說明
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;

	/**
	 * Popup inset in pixels, from 40dp at construction; at density 2.0 it is 80px at left and
	 * right and 40px at top and bottom.
	 */
	private int mWebViewPopupPadding;

	private String mWeburl;
	/**
	 * True after each real page load until the first progress of 100 replays any stored purchase
	 * data to the page.
	 */
	private boolean mIsFirstInWeb = false;
	/**
	 * Gates webViewLoadURL: an empty path loads only while this is true, and the load clears it.
	 */
	private boolean mIsFirstWebLoad = true;

	// Progress Dialog
	private ProgressDialog mProgressDialog;

	// The IABv3 helper object for sending purchase requests to the billing
	// service
	private ZenteFenIabHelper mHelper;

	/**
	 * Sent as the drt parameter of request_drt replies, as an empty string while null.
	 */
	private String mDeviceReferenceToken;

	private Context mContext;

	/**
	 * URL prefix that the SMS verification code is appended to in onSMSReceived.
	 */
	private String mFETSMSCallback;
	private ZenteFenSMSReceiver mSMSReceiver;

	/**
	 * Replaced by storeAndPassJSONArray and the multi-consume listener; they hold original
	 * purchase JSON and signatures at matching indexes.
	 */
	private JSONArray jAllPurchaseArray = new JSONArray();
	private JSONArray jAllSignatureArray = new JSONArray();

	public PurchaseLayout(Context context) {
		super(context);
		initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Shared by all three constructors. Storing this view in the static mContentView is what lets
	 * the static shop methods and popups find it. The view starts hidden, and the WebView is built
	 * later by setWebViewMargins.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		mContext = context;
		mContentView = this;

		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts 40dp to pixels for the current screen density.
		mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);

		mSMSReceiver = new ZenteFenSMSReceiver();

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context
				.getString(R.string.zentefen_purchase_loading_content));
		mProgressDialog.setOnCancelListener(this);

		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);

		// The observer posts to the game's shared handler, and registering it routes v2 billing
		// responses into PurchaseObserver.
		mPurchaseObserver = new PurchaseObserver(((Activity) context), GameInstance.getSharedInstance().getHandler());
		mBillingService = new ZenteFenBillingService();
		mBillingService.setContext(context);
		ZenteFenPurchaseResponseHandler.register(mPurchaseObserver);

		jAllPurchaseArray = new JSONArray();
		jAllSignatureArray = new JSONArray();

		mDeviceReferenceToken = null;

		checkMeasyEnable();

		setVisibility(View.GONE);
	}

	/**
	 * Enables the MEASY payment bit only when the SIM is ready and the API level is above
	 * GINGERBREAD_MR1, that is 11 or later; both checks must pass.
	 */
	@SuppressWarnings("deprecation")
	public void checkMeasyEnable() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		Log(Log.ERROR, "Sim.State :" + (((tm.getSimState() == TelephonyManager.SIM_STATE_READY) == true) ? "YES" : "NO"));
		Log(Log.ERROR, "Build.VERSION > 10 :" + (((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) == true) ? "YES" : "NO"));

		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
			bMEASYEnable = true;
		}
	}

	/**
	 * Any positive argument hides the shop, while zero or a negative value shows it; openShop_
	 * passes 0 and closeShop_ passes 1.
	 */
	public void setIsVisible(int iCanPurchase) {
		if (iCanPurchase > 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	public boolean getIsVisible() {
		boolean bRet = false;
		if (getVisibility() == View.VISIBLE) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Creates the WebView on first use, so it must run before anything touches mWebView. It also
	 * closes one open popup so a resized shop does not keep a stale overlay.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom) {
		if (mWebView == null) {
			recreateWebView();
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		params.setMargins((int) left, (int) top, (int) right, (int) bottom);
		mWebView.setLayoutParams(params);

		closePopupWebView();
	}

	/**
	 * The engine opens the shop at its margins: its page is loaded the first time, its home page
	 * after that.
	 */
	public static void openShop_(final float left, final float top, final float right, final float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				PurchaseLayout shop = (PurchaseLayout) mContentView;
				shop.setWebViewMargins(left, top, right, bottom);
				shop.setIsVisible(0);
				if (shop.mIsFirstWebLoad) {
					shop.initializeWeb();
				} else {
					shop.webviewGoHome();
				}
				shop.mWebView.requestFocus();
			}
		});
	}

	/**
	 * Hides the shop on the UI thread; the page and its state stay loaded for the next open.
	 */
	public static void closeShop_() {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				((PurchaseLayout) mContentView).setIsVisible(1);
			}
		});
	}

	/**
	 * Calls WebView.onResume by reflection, and any exception, including a null mWebView or a
	 * missing method, is swallowed.
	 */
	public void onResume() {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/**
	 * Same reflective pattern as onResume, pausing the WebView.
	 */
	public void onPause() {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/**
	 * Unregisters the v2 observer and unbinds its service, then releases the MEASY client if one
	 * was made and drops the SMS receiver. The v3 helper is disposed only when setup succeeded.
	 */
	public void onDestroy() {
		ZenteFenPurchaseResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
		if (mMeasyClient != null) {
			mMeasyClient.release();
		}
		unregisterSMSReciever();

		if (bIABV3Enable && mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	public void setUseWideViewPort(boolean useWideViewPort) {
		mWebView.getSettings().setUseWideViewPort(useWideViewPort);
	}

	/**
	 * Runs on the game handler for each message posted by the page bridge, the billing listeners
	 * and the progress logic. The message ordinal selects the case, and every path returns true.
	 */
	public boolean handleMessage(Message msg) {

		switch (GameInstance.ZenteFenMessages.valueOf(msg.what)) {

			case PURCHASE_PROGRESS_SHOW:
				// A nonzero arg1 shows the progress dialog, and zero dismisses it.
				if (msg.arg1 != 0)
					mProgressDialog.show();
				else
					mProgressDialog.dismiss();
				return true;



			case PURCHASE_GOOGLE_IAB_SETUP: {
				// iabv3設定
				Log(Log.DEBUG, "Creating IAB helper.");
				// After a successful setup, it clears any pending async flag, then queries the
				// inventory so unconsumed purchases reach mGotInventoryListener.
				mHelper = new ZenteFenIabHelper(mContext, "");

				try {
					mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(ZenteFenIabResult result) {
							if (!result.isSuccess()) {
								Log(Log.DEBUG, result.getResponse() + "!");
								bIABV3Enable = false;
							}else{
								Log(Log.DEBUG, "Setup sucessed");
								try {
									mHelper.flagEndAsync();
									mHelper.queryInventoryAsync(mGotInventoryListener);
								} catch (IllegalStateException e) {
								}
								bIABV3Enable = true;
							}
						}
					});
					return true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			// falls through

			case PURCHASE_GOOGLE_IAB_RESULT: {
				String url;
				// arg1 0 means failure with a message string in obj; the v3 format appends
				// straight to the fail URL without a '?', the v2 format adds one.
				if (msg.arg1 == 0) {
					String result = (String) msg.obj;
					if (bIABV3Enable) {
						url = String.format(Locale.ENGLISH,
								"%ssuccess=0&msg=%s&rnd=%d",
								mGoogleBillingFailCallback,
								URLEncoder.encode(result),
								GameRandom.getIntRandomZeroTo(50000));
					} else {
						url = String.format(Locale.ENGLISH,
								"%s?success=0&msg=%s&rnd=%d",
								mGoogleBillingFailCallback,
								URLEncoder.encode(result),
								GameRandom.getIntRandomZeroTo(50000));
					}
				} else {
					// v3 hands over the purchase, v2 its purchase data
					ZenteFenPurchase purchase = (msg.obj instanceof ZenteFenPurchase) ? (ZenteFenPurchase) msg.obj : null;
					// For v3 the result is signedData and signature query pairs; for v2 it is
					// already the URL-like data that PurchaseObserver stored.
					String result = (purchase == null) ? (String) msg.obj : generateGooglePurchaseData(purchase.getOriginalJson(), purchase.getSignature());
					if (bIABV3Enable) {
						// A v2 result has no purchase object, so the token is parsed back out of
						// its signedData.
						String token = (purchase == null) ? getPurchaseToken(result) : purchase.getToken();
						// Saved before any URL is built, so loadPurchaseData blocks new purchases
						// until the page or a consume clears it; with no success callback, the
						// native flow ends here.
						GameInstance.getSharedInstance().savePurchaseData(result);
						if (mGoogleBillingSuccessCallback.length() == 0) {
							return true;
						}
						url = String.format(Locale.ENGLISH,
								"%s?%s&PSKEY=%s&rnd=%d&token=%s",
								mGoogleBillingSuccessCallback,
								result,
								ProfileData.getSessionKey(),
								GameRandom.getIntRandomZeroTo(50000),
								token);
						// Tell the notify url about the purchase token
						if (mGoogleBillingNotifyCallback.length() > 0) {
							String notifyUrl = String.format(Locale.ENGLISH,
									"%s?token=%s&packageName=%s",
									mGoogleBillingNotifyCallback,
									token,
									GameInstance.getSharedInstance().getPackageName());
							// The notify request runs in the background with an 8-second timeout,
							// and its response is ignored.
							AsyncHttpClient requestClient = new AsyncHttpClient();
							requestClient.setTimeout(8000);
							requestClient.get(notifyUrl, new AsyncHttpResponseHandler() {
							});
						}
					} else {
						url = String.format(Locale.ENGLISH,
								"https://bill.payment-gateway.example/zentefen/android/%s&PSKEY=%s&rnd=%d",
								result,
								ProfileData.getSessionKey(),
								GameRandom.getIntRandomZeroTo(50000));
					}
				}
				Log(Log.ERROR, url);
				// The result page loads only when both callbacks are set, so the native flow,
				// which empties them, never navigates the shop.
				if (mGoogleBillingFailCallback.length() > 0 && mGoogleBillingSuccessCallback.length() > 0) {
					mWebView.loadUrl(url);
				}
				return true;
			}

			case PURCHASE_TRY_TO_CONSUME: {
				// obj is a JSON array of [token, sku] pairs, for example
				// [["t1","s1"],["t2","s2"]], which builds two purchases consumed in one batch; an
				// empty array consumes nothing.
				String consumeString = (String) msg.obj;
				try {
					JSONArray jsonArray = new JSONArray(consumeString);
					List<ZenteFenPurchase> allPurchaseList = new ArrayList<ZenteFenPurchase>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray jsonInnerArray = jsonArray.getJSONArray(i);
						ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
						purchase.setToken(jsonInnerArray.getString(0));
						purchase.setSku(jsonInnerArray.getString(1));
						allPurchaseList.add(purchase);
					}
					if (allPurchaseList.size() > 0) {
						mHelper.flagEndAsync();
						mHelper.consumeAsync(allPurchaseList, mConsumeMultiFinishedListener);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return true;
			}

			case PURCHASE_MEASY_RESULT: {
				String url;
				// arg1 1 loads the return URL unchanged; any other value appends the error text as
				// err_msg.
				if (msg.arg1 == 1) {
					url = String.format(Locale.ENGLISH,
							"%s", mGoogleBillingSuccessCallback);
				} else {
					url = String.format(Locale.ENGLISH,
							"%s&err_msg=%s", mGoogleBillingSuccessCallback, (String) msg.obj);
				}
				Log(Log.ERROR, url);
				mWebView.loadUrl(url);
				return true;
			}

			case PURCHASE_JSCMD_BROWSER: {
				mWebView.loadUrl((String) msg.obj);
			}
			return true;



			case PURCHASE_JSCMD_SMSAPP: {
				try {
					getContext().startActivity((Intent) msg.obj);
				} catch (ActivityNotFoundException e) {
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(getContext().getString(R.string.zentefen_purchase_sms_not_support));
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					ad.show();
				}
			}
			return true;

			case PURCHASE_JSCMD_AUTO_FETSMS: {
				// Keeps the callback, then registers the SMS receiver so that only senders holding
				// BROADCAST_SMS can deliver to it; onSMSReceived later completes the callback.
				mFETSMSCallback = (String) msg.obj;
				mSMSReceiver.setSMSReceiverObserver(this);
				getContext().registerReceiver(mSMSReceiver, ZenteFenSMSReceiver.INTENT_FILTER,
						"android.permission.BROADCAST_SMS", null);
			}
			return true;


			case PURCHASE_JSCMD_GOOGLE_IAB: {
				// Stores the page's three callbacks before the purchase starts, since the billing
				// listeners build their result URLs from them.
				final AndroidPaymentParam param = (AndroidPaymentParam) msg.obj;

				mGoogleBillingSuccessCallback = param.mSuccessUrl;
				mGoogleBillingFailCallback = param.mFailUrl;
				mGoogleBillingNotifyCallback = param.mNotifyUrl;

				// Any saved, unfinished purchase makes the code show a dialog and start nothing
				// new.
				if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
					if (bIABV3Enable) {
						try {
							mHelper.flagEndAsync();
							mHelper.launchPurchaseFlow((Activity) mContext, param.mProductId, 53551106, mPurchaseFinishedListener,
									param.mPayload);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}

					} else {
						// The v2 fallback requests a purchase only when billing reports support.
						if (mBillingService.checkBillingSupported()) {
							mBillingService.requestPurchase(param.mProductId, param.mPayload);
						}
					}

				} else {
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setTitle(R.string.zentefen_purchase_message_title);
					ad.setMessage(getContext().getString(R.string.zentefen_purchase_has_unfinished));
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					ad.show();
				}
			}
			return true;

			case PURCHASE_NATIVE_GOOGLE_IAB: {
				// obj is "productId,payload", so param[0] is the product and param[1] the payload;
				// the callbacks are cleared so results go to the engine instead of the page.
				String purchase = (String) msg.obj;
				final String[] param = purchase.split(",");

				mGoogleBillingSuccessCallback = "";
				mGoogleBillingFailCallback = "";

				if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
					if (bIABV3Enable) {
						try {
							mHelper.flagEndAsync();
							mHelper.launchPurchaseFlow((Activity) mContext, param[0], 53551106, mPurchaseFinishedListener,
									param[1]);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}

					} else {
						if (mBillingService.checkBillingSupported()) {
							mBillingService.requestPurchase(param[0], param[1]);
						}
					}
				} else {
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setTitle(R.string.zentefen_purchase_message_title);
					ad.setMessage(getContext().getString(R.string.zentefen_purchase_has_unfinished));
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					ad.show();
				}
			}
			return true;

			case PURCHASE_JSCMD_MEASY: {
				MeasyPaymentParam param = (MeasyPaymentParam) msg.obj;
				// A production value of 1 selects the live mode; any other value runs in test
				// mode.
				final boolean isProduction = (param.mProduction == 1);

				// The MEASY result case builds its URL from this field, so the return URL is kept
				// here.
				mGoogleBillingSuccessCallback = param.mReturnUrl;

				mMeasyClient = new MeasyClient(MEASY_ACCOUNT, param.mAppKey, MEASY_SERVICE_CODE,
						(Activity) mContext);
				mMeasyClient.isRequireUI(false);
				mMeasyClient.executeTrx(param.mTrxNo, param.mPrice,
						param.mProductName, isProduction);
			}
			return true;


			case PURCHASE_JSCMD_DEL_PURCHASE: {
				// Clears the saved purchase that blocks new ones, and stops any pending SMS code
				// capture.
				GameInstance.getSharedInstance().savePurchaseData(null);
				mFETSMSCallback = null;
				unregisterSMSReciever();
			}
			return true;

			case PURCHASE_JSCMD_CONSUME_PURCHASE: {
				ZenteFenPurchase purchase = (ZenteFenPurchase) msg.obj;
				try {
					mHelper.flagEndAsync();
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			return true;

			case PURCHASE_JSCMD_GO_PLAY:
				// The quick play is started on the GL thread, where the engine's ProfileData calls
				// are made.
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						ProfileData.goQuickPlay();
					}
				});
				return true;

			case PURCHASE_JSCMD_REQUEST_DRT: {
				String return_url = (String) msg.obj;
				if (return_url != null) {
					// return_url is used as the prefix as is, so it must already end in '?' or '&'
					// for drt to form a parameter.
					String return_with_drt = String.format(
							Locale.ENGLISH,
							"%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d",
							return_url,
							(mDeviceReferenceToken == null ? "" : mDeviceReferenceToken),
							getContext().getPackageName(),
							ProfileData.getSessionKey(),
							getContext().getPackageName(),
							GameInstance.getSharedInstance().getVersionName(),
							GameRandom.getIntRandomZeroTo(50000));
					mWebView.loadUrl(return_with_drt);
				}
			}
			return true;

			case PURCHASE_JSCMD_SET_MONEY: {
				try {
					// The handler must parse obj here as a long; on NumberFormatException it sends
					// a debug log and leaves the money unchanged.
					final long tmoney = Long.parseLong((String) msg.obj);
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// The success notification is posted before the new money value is
							// set, both on the GL thread.
							ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
							ProfileData.setTMoney(tmoney);
						}
					});
				} catch (NumberFormatException e) {
					DebugLog.sendDebugLog(GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(), String.format("got numberformatexception in setmoney = %s", (String) msg.obj));
				}
			}
			return true;

			case PURCHASE_CLOSE_POPWINDOW: {
				closePopupWebView();
			}
			return true;

			case PURCHASE_OPEN_TEACHWINDOW: {

				// An open teach popup is closed first, because closePopupWebView removes it before
				// any other popup; a fresh one is then built below.
				if (mTeachWebViewPopupLayout != null) {
					closePopupWebView();
				}
				if (mTeachWebViewPopupLayout == null) {
					mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
					mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding,
							mWebViewPopupPadding / 2);
					String sessionKey = ProfileData.getSessionKey();
					String isDownloadApk = (GSDeviceInfo.getIsDownloadFromGooglePlay() == true) ? "1" : "2";
					String url = String.format(Locale.ENGLISH, "%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s&isApk=%s",
							"http://www.studio-site.example/app/bill_explanation/help_index.php", 100, sessionKey,
							getContext().getPackageName(),
							GameInstance.getSharedInstance().getVersionName(), GameInstance.DEVICE_STRING, GameRandom.getIntRandomZeroTo(50000), GameInstance.getSharedInstance().getDeviceUUID(), isDownloadApk);
					mTeachWebViewPopupLayout.setWebViewURL(url, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopupWebView();
						}
					});

					mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

					// Lets key events pass while the popup is shown; closePopupWebView turns
					// swallowing back on.
					mWebView.setSwallowKey(false);
				}
			}
			return true;

			case PURCHASE_SKUDETAIL_REQUEST: {
				// obj is an array of SKU ids, for example {"a","b"}, and only ids that Play
				// returns details for reach the JSON list.
				String[] skuIds = (String[]) msg.obj;
				final List<String> skuList = Arrays.asList(skuIds);

				try {
					mHelper.flagEndAsync();
					mHelper.queryInventoryAsync(true, skuList, new ZenteFenIabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv) {
							// A failed query posts nothing to the engine.
							if (result.isFailure()) {
								return;
							} else {
								mZenteFenInventory = inv;
								int size = skuList.size();
								JSONArray jsonArray = new JSONArray();
								for (int i = 0; i < size; i++) {
									try {
										String skuId = skuList.get(i);
										ZenteFenSkuDetails info = inv.getSkuDetails(skuId);
										if (info != null) {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("ProductID", info.getSku());
											jsonObject.put("Currency", info.getCurrency());
											jsonObject.put("AmountMicro", info.getAmountMicro());
											jsonObject.put("Price", info.getPrice());
											jsonArray.put(jsonObject);
										}
									} catch (JSONException e) {
										// A JSON error stops the loop, and entries already built
										// are still posted.
										break;
									}
								}

								if (jsonArray.length() > 0) {
									final String notifyJsonString = jsonArray.toString();
									GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
										@Override
										public void run() {
											ProfileData.postNotificationMessageWithValue(
													"NotifySkuDetailFinish", notifyJsonString);
										}
									});
								}
							}
						}
					});
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return true;
			}
		}

		return true;
	}

	public ZenteFenIabHelper getIabHelper() {
		return mHelper;
	}

	/**
	 * Replaces both member arrays and returns [[originalJson],[signature]], the shape the engine
	 * receives after the "iapp_bill_try_to_consume " prefix.
	 */
	public JSONArray storeAndPassJSONArray(ZenteFenPurchase purchase){
		jAllPurchaseArray = new JSONArray();
		jAllSignatureArray = new JSONArray();
		jAllPurchaseArray.put(purchase.getOriginalJson());
		jAllSignatureArray.put(purchase.getSignature());
		JSONArray jAllArray = new JSONArray();
		jAllArray.put(jAllPurchaseArray);
		jAllArray.put(jAllSignatureArray);
		return jAllArray;
	}

	// Listener for purchase orders finishing
	ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener() {

		// Failures become result messages with arg1 0 and a readable reason. A success sends the
		// purchase with arg1 1 and also gives the engine the purchase data to consume. The engine
		// is told "NotifyNativeSendPurchase" when no page callback is set, and
		// "NotifyFinishPurchase" otherwise.
		@Override
		public void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase) {

			Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {

				if (result.getResponse() == 4) { // item unavailable
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_item_unavailable)).sendToTarget();
				} else if (result.getResponse() == 1) { // user canceled
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
				} else if (result.getResponse() == ZenteFenIabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) { // billing unavailable
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_unavailable)).sendToTarget();
				} else if (result.getResponse() == 7) { // item already owned
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_has_unfinished)).sendToTarget();
				} else if (result.getResponse() == ZenteFenIabHelper.IABHELPER_USER_CANCELLED) {
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
				} else {
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0, result.getMessage()).
							sendToTarget();
				}
				return;
			} else {
				final JSONArray jAllArray = storeAndPassJSONArray(purchase);
				GameInstance.getSharedInstance().getHandler()
						.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, purchase)
						.sendToTarget();
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if (mGoogleBillingSuccessCallback.length() == 0) {
							ProfileData.postNotificationMessageWithValue(
									"NotifyNativeSendPurchase",
									"iapp_bill_try_to_consume " + jAllArray.toString());
						} else {
							ProfileData.postNotificationMessageWithValue(
									"NotifyFinishPurchase",
									"iapp_bill_try_to_consume " + jAllArray.toString());
						}
					}
				});
			}

		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	ZenteFenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {
		// Runs once after IAB setup. Every purchase still owned is reported to the engine as
		// [[originalJson...],[signature...]] so it can be consumed; an empty inventory reports
		// nothing.
		public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory) {
			if (result.isFailure()) {
				Log(Log.DEBUG, "failed to query inventory");
			} else {
				// Report purchases that were never consumed
				List<ZenteFenPurchase> allPurchase = inventory.getAllPurchases();
				if(inventory.getAllPurchases().size() != 0){
					JSONArray jOriginalJsonArray = new JSONArray();
					JSONArray jSignatureArray = new JSONArray();
					final JSONArray jAllArray = new JSONArray();
					for (int i = 0; i < allPurchase.size(); i++) {
						ZenteFenPurchase purchase = allPurchase.get(i);
						jOriginalJsonArray.put(purchase.getOriginalJson());
						jSignatureArray.put(purchase.getSignature());
					}
					jAllArray.put(jOriginalJsonArray);
					jAllArray.put(jSignatureArray);
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							ProfileData.postNotificationMessageWithValue(
									"NotifyHaveOldPurchase",
									"iapp_bill_try_to_consume " + jAllArray.toString());
						}
					});
				}else {
					Log(Log.DEBUG, "all consume");
				}
			}
		}
	};

	// Callback for when several purchases have been consumed
	ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener() {
		// results and purchases are read by the same index. Each success clears the saved purchase
		// data, and the engine is notified only when at least one consume failed, which is the
		// only case that fills jAllArray.
		public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results) {
			final JSONArray jAllArray = new JSONArray();
			jAllPurchaseArray = new JSONArray();
			jAllSignatureArray = new JSONArray();

			for (int i = 0; i < purchases.size(); i++) {
				ZenteFenIabResult result = results.get(i);
				ZenteFenPurchase purchase = purchases.get(i);
				if (result.isSuccess()) {
					Log(Log.DEBUG, purchase.getSku() + "had consumed success");
					GameInstance.getSharedInstance().savePurchaseData(null);
				} else {
					jAllPurchaseArray.put(purchase.toString());
					jAllSignatureArray.put(purchase.getSignature());
					jAllArray.put(jAllPurchaseArray);
					jAllArray.put(jAllSignatureArray);
				}
			}

			if (jAllArray.length() > 0) {
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData.postNotificationMessageWithValue(
								"NotifyFinishPurchase",
								"iapp_bill_try_to_consume " + jAllArray.toString());
					}
				});
			}
		}
	};

	// Callback for when a purchase is consumed
	ZenteFenIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new ZenteFenIabHelper.OnConsumeFinishedListener() {
		// A success tells the engine "PurchaseSuccess". A failure sends the purchase back in the
		// try-to-consume shape so the engine can retry it.
		public void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result) {
			if (result.isSuccess()) {
				Log(Log.DEBUG, "Consume Success");

				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData.postNotificationMessageWithValue("NotifyConsumeFinish", "PurchaseSuccess");
					}
				});

			} else {
				// handle error
				Log(Log.DEBUG, "Consume Failed" + result);

				final JSONArray jAllArray = storeAndPassJSONArray(purchase);

				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData.postNotificationMessageWithValue(
								"NotifyFinishPurchase",
								"iapp_bill_try_to_consume " + jAllArray.toString());
					}
				});
			}
		}
	};


	/**
	 * Registered as "zentefen"; the page passes one JSON string with a "cmd" field. Each command
	 * posts a handler message, so the work runs on the handler thread rather than the bridge's
	 * thread. A missing field throws JSONException, which drops the whole command, and an unknown
	 * cmd does nothing.
	 */
	private static final class GSPurchaseJSInterface {
		public void runOnAndroidJavaScript(String evalString) {
			try {
				JSONObject obj = new JSONObject(evalString);

				String cmd = obj.getString("cmd");
				if (cmd.equals("browser")) {
					String url = obj.getString("url");
					String sessionKey = ProfileData.getSessionKey();
					// url must already hold a query string, since PSKEY is appended with '&'.
					String browser_url = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", url, sessionKey, GameRandom.getIntRandomZeroTo(50000));
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_BROWSER.ordinal(), browser_url).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), obj.getString("gmoney").trim()).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String body = obj.getString("body");
					String phone = obj.getString("phone");

					// Builds an smsto: intent with the body prefilled; starting it is left to the
					// handler, which shows a dialog if no app can take it.
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(
							Locale.ENGLISH,
							"smsto:%s",
							phone)));
					sendIntent.putExtra("sms_body", body).putExtra("compose_mode", true);
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), sendIntent).sendToTarget();
				} else if (cmd.equals("android_payment")) {
					String successUrl = obj.getString("ret_url");
					String failUrl = obj.getString("fail_url");
					String productId = obj.getString("productId");
					String payload = obj.getString("payload");
					String notifyUrl = obj.getString("notify_url");
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GOOGLE_IAB.ordinal(),
							new AndroidPaymentParam(successUrl, failUrl, productId, payload, notifyUrl)).sendToTarget();
				} else if (cmd.equals("measy_payment")) {
					String trxNo = obj.getString("trxNo");
					String productName = obj.getString("productName");
					String returnUrl = obj.getString("return_url");
					String appKey = obj.getString("appKey");
					// production must be a JSON int and price a numeric string, for example "30"
					// gives 30.0.
					int production = obj.getInt("production");
					double price = Double.parseDouble(obj.getString("price"));

					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_MEASY.ordinal(),
							new MeasyPaymentParam(trxNo, productName, returnUrl, appKey, production, price)).sendToTarget();
				} else if (cmd.equals("del_purchase")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
				} else if (cmd.equals("consume_purchase")) {
					Log(Log.ERROR, "consume_purchase");
					String token = obj.getString("token");
					String productId = obj.getString("productId");

					ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", "", "");
					purchase.setSku(productId);
					purchase.setToken(token);
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_CONSUME_PURCHASE.ordinal(), purchase).sendToTarget();
				} else if (cmd.equals("request_drt")) {
					String return_url = obj.getString("return");
					Handler h = GameInstance.getSharedInstance().getHandler();
					Message m = h.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), return_url);

					// The progress dialog shows at once, and the DRT reply loads 500 ms later.
					h.sendMessage(h.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					h.sendMessageDelayed(m, 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
					String fet_callback = obj.getString("url");
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS.ordinal(), fet_callback).sendToTarget();
				} else if (cmd.equals("go_play")) {
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Asks the lobby to refresh on the GL thread before the quick play
							// message is sent.
							GameInstance.setNeedRefreshLobby(2);
						}
					});
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Catches links whose text begins with the app's package name. It joins every path segment
	 * after the first with no separator, for example segments ["a","b","c"] give "bc". That string
	 * feeds a billing URL built with the session key, and returning true stops the WebView from
	 * loading the original link.
	 */
	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(getContext().getPackageName())) {
				Uri uri = Uri.parse(url);
				boolean handled = true;
				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < params.size(); i++) {
						sb.append(params.get(i));
					}
					String callback = String.format(Locale.ENGLISH,
							"http://www.billing-portal.example/%s&PSKEY=%s&rand=%d",
							sb.toString(),
							ProfileData.getSessionKey(),
							GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + callback);
					mWebView.loadUrl(callback);
				}

				return handled;
			}

			return false;
		}
	}

	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// While the shop is hidden, progress only dismisses the dialog. At 100 it dismisses
			// now and again 500 ms later, and below 100 it keeps the dialog shown.
			if (mContentView != null && mContentView.getVisibility() == View.GONE) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else if (newProgress == 100) {
				Handler h = GameInstance.getSharedInstance().getHandler();
				Message m = h.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0);

				h.sendMessageDelayed(m, 500);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// Replays stored purchase data as a success once per real page load, so a purchase
				// left unfinished earlier reaches the freshly loaded page.
				if (mIsFirstInWeb) {
					String purchase_data = GameInstance.getSharedInstance().loadPurchaseData();
					if (purchase_data != null) {
						GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, purchase_data).sendToTarget();
					}
					mIsFirstInWeb = false;
				}
			} else {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// At most one window.open popup is kept: an existing one is closed before the new
			// WebView is bound through the transport message.
			closePopupWebView();
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj, new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});

			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			// Sending resultMsg hands the popup's WebView back to the engine that asked for the
			// new window.
			resultMsg.sendToTarget();

			mWebView.setSwallowKey(false);
			return true;
		}

		@Override
		public void onCloseWindow(WebView view) {
			// With an empty path this reloads only when mIsFirstWebLoad is already true.
			webViewLoadURL("");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Receives v2 billing callbacks. Only purchase request responses and signed purchase state
	 * changes are acted on.
	 */
	private final class PurchaseObserver extends ZenteFenPurchaseObserver {
		public PurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
		}

		@Override
		public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState, String itemID,
										  int quantity, long purchaseTime, String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
											  ZenteFenPurchaseConsts.ResponseCode responseCode) {
			switch (responseCode) {
				// Nothing is sent here; success arrives through onPurchaseStateChange(String,
				// String).
				case RESULT_OK:
					break;

				case RESULT_USER_CANCELED:
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_cancel)).sendToTarget();
					break;

				case RESULT_BILLING_UNAVAILABLE:
				case RESULT_SERVICE_UNAVAILABLE:
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_unavailable)).sendToTarget();
					break;

				case RESULT_ITEM_UNAVAILABLE:
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									getContext().getString(R.string.zentefen_purchase_google_item_unavailable)).sendToTarget();
					break;

				default:
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 0, 0,
									responseCode.name()).sendToTarget();
					break;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
												  ZenteFenPurchaseConsts.ResponseCode responseCode) {
		}

		@Override
		public void onPurchaseStateChange(String data, String signature) {
			// Saves the built data before reporting it, so the purchase stays blocking until
			// cleared even if the page never receives the result.
			String purchase_data = generateGooglePurchaseData(data, signature);
			GameInstance.getSharedInstance().savePurchaseData(purchase_data);
			GameInstance.getSharedInstance().getHandler()
					.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, purchase_data)
					.sendToTarget();
		}
	}

	/**
	 * Carries a measy_payment command's fields from the bridge to the handler.
	 */
	private static final class MeasyPaymentParam {
		public MeasyPaymentParam(String trxNo, String productName, String returnUrl, String appKey, int production, double price) {
			this.mTrxNo = trxNo;
			this.mProductName = productName;
			this.mReturnUrl = returnUrl;
			mAppKey = appKey;
			mProduction = production;
			mPrice = price;
		}

		public String mTrxNo;
		public String mProductName;
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;
	}

	/**
	 * Carries an android_payment command's URLs, product id and payload to the handler.
	 */
	private static final class AndroidPaymentParam {
		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload, String notifyUrl) {
			mSuccessUrl = successUrl;
			mFailUrl = failUrl;
			mProductId = productId;
			mPayload = payload;
			mNotifyUrl = notifyUrl;
		}

		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;
		public String mNotifyUrl;
	}

	/**
	 * Loads the shop page only if no load has happened yet, and shows the progress dialog that
	 * onProgressChanged later dismisses.
	 */
	public void initializeWeb() {
		webViewLoadURL("");
		mProgressDialog.show();
	}

	public void webviewGoHome() {
		// Resetting the flag lets the empty path in webViewLoadURL load the home page again.
		mIsFirstWebLoad = true;
		webViewLoadURL("");
	}

	@SuppressWarnings("deprecation")
	private void recreateWebView() {
		// Detaches and destroys any old WebView first, so only one is ever a child of this layout.
		if (mWebView != null) {
			removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		mWebView = new GSWebView(mContext);
		addView(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);

		webSettings.setJavaScriptEnabled(true);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// Other webView options
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		// Exposes GSPurchaseJSInterface to the page as the "zentefen" object.
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");

		// Disable hardware acceleration for the web view.
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Taking focus on touch down and up keeps key input in the WebView; returning false lets
		// the WebView still handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the shop URL and appends weburl as extra query text; an empty weburl loads only while
	 * mIsFirstWebLoad is set. payment_bits always has 0x08, plus 0x01 for v3 billing and 0x04 for
	 * MEASY; with v3 on and MEASY off it is 9.
	 */
	public void webViewLoadURL(String weburl) {
		if (mIsFirstWebLoad || weburl.length() != 0) {
			mIsFirstWebLoad = false;

			mIsFirstInWeb = true;

			int iMask = 0;

			if (bIABV3Enable)
				iMask |= 0x01;

			if (bMEASYEnable)
				iMask |= 0x04;

			iMask |= 0x08;

			String URL = GetHost.getChangeUrl("http://www.billing-portal.example/mobile/bill.php");
			String sessionKey = ProfileData.getSessionKey();
			// drt is "-1" when the host says a device token is needed, otherwise empty.
			String drtno = (GameInstance.getSharedInstance().getGetHost().getNeedDrt() == 1) ? "-1" : "";
			String isDownloadApk = (GSDeviceInfo.getIsDownloadFromGooglePlay() == true) ? "1" : "2";

			String url = String.format(Locale.ENGLISH,
					"%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s",
					URL,
					100,
					drtno,
					getContext().getPackageName(),
					sessionKey,
					getContext().getPackageName(),
					GameInstance.getSharedInstance().getVersionName(),
					5,
					GameInstance.DEVICE_STRING,
					GameRandom.getIntRandomZeroTo(50000),
					iMask,
					GameInstance.getSharedInstance().getDeviceUUID(),
					isDownloadApk,
					weburl);

			Log(Log.ERROR, url);
			mWebView.clearView();
			mWebView.loadUrl(url);
		}
	}

	private void unregisterSMSReciever() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that is caught, so this can be called at any time.
		try {
			mSMSReceiver.setSMSReceiverObserver(null);
			getContext().unregisterReceiver(mSMSReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Closes one popup per call, the teach popup before the window.open one, and returns whether
	 * one was removed. Key swallowing comes back only when no popup remains.
	 */
	private boolean closePopupWebView() {
		boolean closed = false;
		if (mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			if (mWebViewPopupLayout == null) {
				mWebView.setSwallowKey(true);
			}
			closed = true;
		} else if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			mWebView.setSwallowKey(true);
			closed = true;
		}

		return closed;
	}

	/**
	 * The v3 form is "signedData=...&signature=...". The v2 form uses the first order's
	 * developerPayload after its first 'G' as a prefix, for example "12G34" gives
	 * "34?signedData=...". null is returned when there is no payload or the data is not valid
	 * JSON.
	 */
	private static String generateGooglePurchaseData(String dataString, String signatureString) {
		String purchase_data = null;
		try {
			if (!bIABV3Enable) {
				JSONObject jData = new JSONObject(dataString);
				JSONArray orders = jData.optJSONArray("orders");
				if (orders.length() > 0) {
					JSONObject aData = orders.optJSONObject(0);
					if (aData != null) {
						String payload = aData.optString("developerPayload", null);
						if (payload != null) {
							int j = payload.indexOf('G');
							if (j >= 0) {
								try {
									payload = payload.substring(j + 1);
								} catch (IndexOutOfBoundsException e) {
								}
							}

							purchase_data = String.format(
									"%s?signedData=%s&signature=%s",
									payload,
									URLEncoder.encode(dataString),
									URLEncoder.encode(signatureString));
						}
					}
				}
			} else {
				purchase_data = String.format(
						"signedData=%s&signature=%s",
						URLEncoder.encode(dataString),
						URLEncoder.encode(signatureString));
			}

		} catch (JSONException ex) {
		}

		return purchase_data;
	}

	// The token of purchase data that generateGooglePurchaseData made
	private static String getPurchaseToken(String purchaseData) {
		String token = "";
		try {
			String signedData = Uri.parse("?" + purchaseData).getQueryParameter("signedData");
			if (signedData != null) {
				token = new ZenteFenPurchase("inapp", signedData, "").getToken();
			}
		} catch (JSONException ex) {
		}
		return token;
	}

	private static String getFetSMSVerifyCode(String message) {
		// The greedy leading part makes the last qualifying run win: "code 111111 or 222222 ok"
		// gives "222222". A code at the very start or end of the text has no surrounding
		// whitespace and is not found.
		Matcher m = FET_SMS_PATTERN.matcher(message);
		String code = null;
		if (m.matches()) {
			code = m.group(1);
		}
		return code == null ? null : code.trim();
	}


	/**
	 * The body is empty, so every Log call in this class has no effect.
	 */
	private static void Log(int severity, String msg) {
	}

	@Override
	public void onSMSReceived(String body) {
		try {
			JSONArray receivedArray = new JSONArray(body);
			for (int i = 0; i < receivedArray.length(); i++) {
				JSONObject receivedObj = receivedArray.optJSONObject(i);
				if (receivedObj != null) {
					String smsBody = receivedObj.optString("body");
					String code = getFetSMSVerifyCode(smsBody);
					if (code != null) {
						mWebView.loadUrl(mFETSMSCallback + code);
						break;
					}
				}
			}
		} catch (JSONException ex) {

		}
	}
}
