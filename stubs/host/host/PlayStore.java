/*
 * Google Play's billing services on this machine (stand-in): registers the in-app billing v3
 * service (PlayBillingV3) and the market's v2 service (PlayBillingV2) with Robolectric, as a device
 * with Google Play has them, and keeps the store's side: SKU details, owned purchases, the open buy
 * page. It answers unpaid: nothing is owned, no SKU has details and a buy page ends cancelled,
 * unless a test's own call says otherwise. Purchases are signed with a key of the store's own.
 *
 *   PlayStore.install()                  a device with Google Play (call before the helpers bind)
 *   PlayStore.remove()                   the services go away: binding fails, bound ones are dead
 *   PlayStore.giveSkuDetails(sku, "NT$30", "TWD", 30000000L)   details for that SKU
 *   String token = PlayStore.own(sku)    an owned, unconsumed purchase of sku (v3)
 *   PlayStore.failConsume(token)         consuming that purchase answers an error (6)
 *   PlayStore.pay(activity)              the user pays on the buy page open on activity
 *   PlayStore.cancel(activity)           the user leaves that buy page
 *   PlayStore.settle()                   runs until the billing work is done (binds, helper
 *                                        threads, the market's broadcasts, the services they start)
 *
 * A v3 buy page answers through activity.onActivityResult (request code of the purchase flow),
 * which the game's start hands to ZenteFenIabHelper.handleActivityResult. A v2 buy page answers
 * with the market's broadcasts to ZenteFenBillingService's receiver. pay and cancel settle.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchaseV3.ZenteFenIabHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class PlayStore {

	/** The buy page the store has open. */
	static final class Buy {
		final boolean v2;
		final String packageName, sku, payload;
		final long requestId;

		Buy(boolean v2, String packageName, String sku, String payload, long requestId) {
			this.v2 = v2;
			this.packageName = packageName;
			this.sku = sku;
			this.payload = payload;
			this.requestId = requestId;
		}
	}

	static final Map<String, String> details = new LinkedHashMap<String, String>();
	/** token -> {sku, purchase JSON, signature} */
	static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	static final Set<String> failingConsumes = new HashSet<String>();
	/** v2 notification id -> order JSON */
	static final Map<String, JSONObject> notifications = new LinkedHashMap<String, JSONObject>();
	static Buy openBuy;
	private static boolean present;
	private static final AtomicLong ids = new AtomicLong(1000);
	private static KeyPair keys;
	private static Application seenApp;
	private static int seenServices;

	private PlayStore() {}

	public static synchronized void install() {
		details.clear();
		owned.clear();
		failingConsumes.clear();
		notifications.clear();
		openBuy = null;
		present = true;
		register(ZenteFenIabHelper.BIND_ACTION, "InAppBillingService", new PlayBillingV3());
		register(ZenteFenPurchaseConsts.MARKET_BILLING_SERVICE_ACTION, "MarketBillingService", new PlayBillingV2());
	}

	public static synchronized void remove() {
		present = false;
		Application app = RuntimeEnvironment.getApplication();
		for (String action : new String[] { ZenteFenIabHelper.BIND_ACTION, ZenteFenPurchaseConsts.MARKET_BILLING_SERVICE_ACTION }) {
			shadowOf(app.getPackageManager()).removeResolveInfosForIntent(serviceIntent(action), ZenteFenIabHelper.VENDING_PACKAGE);
			shadowOf(app).declareActionUnbindable(action);
		}
	}

	public static synchronized void giveSkuDetails(String sku, String price, String currency, long amountMicros) {
		try {
			details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
					.put("price_currency_code", currency).put("price_amount_micros", amountMicros).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String own(String sku) {
		// A purchase made here has an empty developer payload, unlike one paid on a buy page,
		// which keeps the payload the app sent.
		return purchase(RuntimeEnvironment.getApplication().getPackageName(), sku, "")[0];
	}

	public static synchronized void failConsume(String token) {
		failingConsumes.add(token);
	}

	public static void pay(Activity activity) {
		answer(activity, true);
	}

	public static void cancel(Activity activity) {
		answer(activity, false);
	}

	public static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			looper.idle();
			boolean ran = runStartedBillingServices();
			// Settled only when this pass started no service, no helper thread is alive and the
			// main looper has nothing left. A pass that started a service goes round again, since
			// it may broadcast or start more.
			if (!ran && !helperWorking() && looper.isIdle()) {
				return;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("billing did not settle");
	}

	private static void answer(Activity activity, boolean paid) {
		ShadowActivity.IntentSenderRequest page = shadowOf(activity).getLastIntentSenderRequest();
		Buy buy;
		synchronized (PlayStore.class) {
			buy = openBuy;
			openBuy = null;
		}
		if (page == null || buy == null) {
			throw new IllegalStateException("no buy page is open");
		}
		if (buy.v2) {
			int code = (paid ? ZenteFenPurchaseConsts.ResponseCode.RESULT_OK : ZenteFenPurchaseConsts.ResponseCode.RESULT_USER_CANCELED).ordinal();
			broadcast(buy.packageName, new Intent(ZenteFenPurchaseConsts.ACTION_RESPONSE_CODE)
					.putExtra(ZenteFenPurchaseConsts.INAPP_REQUEST_ID, buy.requestId)
					.putExtra(ZenteFenPurchaseConsts.INAPP_RESPONSE_CODE, code));
			if (paid) {
				broadcast(buy.packageName, new Intent(ZenteFenPurchaseConsts.ACTION_NOTIFY)
						.putExtra(ZenteFenPurchaseConsts.NOTIFICATION_ID, order(buy)));
			}
		} else if (paid) {
			String[] p = purchase(buy.packageName, buy.sku, buy.payload);
			shadowOf(activity).callOnActivityResult(page.requestCode, Activity.RESULT_OK, new Intent()
					.putExtra(ZenteFenIabHelper.RESPONSE_CODE, 0)
					.putExtra(ZenteFenIabHelper.RESPONSE_INAPP_PURCHASE_DATA, p[1])
					.putExtra(ZenteFenIabHelper.RESPONSE_INAPP_SIGNATURE, p[2]));
		} else {
			shadowOf(activity).callOnActivityResult(page.requestCode, Activity.RESULT_CANCELED,
					new Intent().putExtra(ZenteFenIabHelper.RESPONSE_CODE, 1));
		}
		settle();
	}

	/** A new owned v3 purchase: {token, purchase JSON, signature}. */
	private static synchronized String[] purchase(String packageName, String sku, String payload) {
		String token = UUID.randomUUID().toString();
		try {
			String json = new JSONObject().put("orderId", "GPA." + nextId()).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token).toString();
			String signature = sign(json);
			owned.put(token, new String[] { sku, json, signature });
			return new String[] { token, json, signature };
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new v2 order waiting for the app to get its information; answers its notification id. */
	private static synchronized String order(Buy buy) {
		String notifyId = "notify." + nextId();
		try {
			notifications.put(notifyId, new JSONObject().put("notificationId", notifyId).put("orderId", "GPA." + nextId())
					.put("packageName", buy.packageName).put("productId", buy.sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", buy.payload));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return notifyId;
	}

	static long nextId() {
		return ids.incrementAndGet();
	}

	static synchronized void check() throws DeadObjectException {
		if (!present) {
			throw new DeadObjectException();
		}
	}

	/** The store's buy page, started by the app from the intent sender it is given. */
	static PendingIntent buyPage() {
		Intent page = new Intent("com.android.vending.billing.PURCHASE").setPackage(ZenteFenIabHelper.VENDING_PACKAGE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, page, PendingIntent.FLAG_IMMUTABLE);
	}

	static void broadcast(String packageName, Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(packageName));
	}

	static synchronized String sign(String data) {
		try {
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Intent serviceIntent(String action) {
		return new Intent(action).setPackage(ZenteFenIabHelper.VENDING_PACKAGE);
	}

	private static void register(String action, String serviceName, IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(ZenteFenIabHelper.VENDING_PACKAGE, "com.android.vending.billing." + serviceName);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = component.getPackageName();
		info.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(serviceIntent(action), info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent(action), component, binder);
	}

	/** Runs the billing service starts the market's broadcasts caused, as the system would. */
	private static boolean runStartedBillingServices() {
		Application app = RuntimeEnvironment.getApplication();
		// A new test gets a new application with no started services, so counting starts again
		// from zero.
		if (app != seenApp) {
			seenApp = app;
			seenServices = 0;
		}
		List<Intent> started = shadowOf(app).getAllStartedServices();
		boolean ran = false;
		// Robolectric only records a started service and never runs it, so each new
		// ZenteFenBillingService start is built and started here, once, in the order it was
		// started.
		while (seenServices < started.size()) {
			Intent intent = started.get(seenServices++);
			ComponentName component = intent.getComponent();
			if (component != null && component.getClassName().equals(ZenteFenBillingService.class.getName())) {
				Robolectric.buildService(ZenteFenBillingService.class, intent).create().startCommand(0, 1);
				ran = true;
			}
		}
		return ran;
	}

	private static boolean helperWorking() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(ZenteFenIabHelper.THREAD_NAME) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
