/*
 * Exercises GCM registration and push handling in ZenteFenGCM, and the older C2DM path in
 * ZenteFenC2DM, by sending the broadcasts that Google's services framework would send. broadcast
 * sends a c2dm action limited to the app's package and idles the main looper so the receiver runs.
 * fromGoogle then calls runPushService, which checks that the receiver started GCMService, runs
 * that service, and idles every looper. runPushService is static so CodeUtilityTest can reuse it
 * for local alarms. Notifications are read from the shared shadow notification manager, using the
 * push serial as the id.
 */
package com.zentefen.ToolBox;

import static com.sylelor.GSDeviceInfoTest.engineCalls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import java.nio.file.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.google.android.gcm.GCMRegistrar;
import com.sylelor.*;

import host.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenGCMTest {

	/**
	 * REGISTER, REGISTRATION, RECEIVE and UNREGISTER are appended to this prefix to form the
	 * actions.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Broadcasts as the Google services framework does. */
	private void broadcast(String action, String... extras) {
		Intent intent = new Intent(C2DM + action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
		// Extras arrive as key, value pairs; an odd count throws at extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/** Broadcasts, then runs the service that the GCM receiver starts. */
	private void fromGoogle(String action, String... extras) {
		broadcast(action, extras);
		runPushService(app);
	}

	/** Runs the push service that the GCM receiver started last. */
	static void runPushService(Application app) {
		Intent started = shadowOf(app).getNextStartedService();
		// Fails the test if the receiver started anything other than GCMService.
		assertEquals(ZenteFenGCM.GCMService.class.getName(), started.getComponent().getClassName());
		// The service is created and given one start command with flags 0 and start id 1, as the
		// system would deliver it.
		Robolectric.buildService(ZenteFenGCM.GCMService.class, started).create().startCommand(0, 1);
		// Every looper is idled, not only the main one, so work the service posted to other
		// loopers has finished before the test reads notifications.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	/** The running tasks, front first, one per package. */
	private void tasks(String... packages) {
		List<ActivityManager.RunningTaskInfo> infos = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String pkg : packages) {
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.baseActivity = info.topActivity = new ComponentName(pkg, pkg + ".Top");
			infos.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(infos);
	}

	/** The notify id that tapping notification serial opens the game with. */
	private String notifyId(int serial) {
		// Reads GCM_NOTIFY_ID from the saved intent of the content intent of the notification with
		// that id.
		return shadowOf(nm.getNotification(serial).contentIntent).getSavedIntent().getStringExtra("GCM_NOTIFY_ID");
	}

	@Test
	public void startRegistersWithTheSenderIdsAndStopUnregisters() throws Exception {
		// With no framework package installed, start returns false and starts no service.
		assertFalse(ZenteFenGCM.start(app));
		assertNull(shadowOf(app).getNextStartedService());

		CodeUtilityTest.installPackage(app, "com.google.android.gsf");
		// Once the package exists, start still returns false, but it sends a REGISTER intent
		// carrying the expected sender id.
		assertFalse(ZenteFenGCM.start(app));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "REGISTER", register.getAction());
		assertEquals("123456789012", register.getStringExtra("sender"));

		// After the REGISTRATION reply, start returns true, and the engine's push token is the
		// registration id without its leading "v1|:" segment.
		fromGoogle("REGISTRATION", "registration_id", "v1|:APA91b|:x");
		assertTrue(ZenteFenGCM.start(app));
		GSGameInstance.getSharedInstance().init(null, null, app);
		assertEquals("APA91b|:x", engineCalls(GSDeviceInfo.class, "getPushNotifyToken"));

		ZenteFenGCM.stop(app);
		assertEquals(C2DM + "UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		// An "unregistered" reply naming the package clears the registration.
		fromGoogle("REGISTRATION", "unregistered", app.getPackageName());
		assertFalse(GCMRegistrar.isRegistered(app));
	}

	@Test
	public void pushBecomesANotificationAndPlaysItsSound() {
		CodeUtilityTest.launcher(app);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		// The text " Table ready " is shown trimmed, serial 5 becomes the notification id, and the
		// sound path starts a player.
		fromGoogle("RECEIVE", "msg", " Table ready ", "serial", "5", "notify_id", "n9", "sound", "sound/notify.wav");

		Notification n = nm.getNotification(5);
		assertEquals("Table ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// A second push with another serial and no sound leaves the first notification's notify id
		// unchanged, so each notification opens the game with its own id.
		fromGoogle("RECEIVE", "msg", "Next table", "serial", "9", "notify_id", "n10");
		assertEquals("n9", notifyId(5));
		assertEquals("n10", notifyId(9));
	}

	@Test
	public void imageFormsAndTheUsersOptOut() throws Exception {
		CodeUtilityTest.launcher(app);
		WebServer images = new WebServer();
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		images.put("/bg.png", png);
		images.put("/big.png", png);

		fromGoogle("RECEIVE", "msg", "Bg", "serial", "6", "notify_id", "bg", "background_img", images.url("/bg.png"));
		// A background_img push uses the custom remote view layout.
		assertEquals(R.layout.zentefen_gcm_remoteview, nm.getNotification(6).contentView.getLayoutId());

		fromGoogle("RECEIVE", "msg", "Big", "serial", "7", "notify_id", "big", "big_img", images.url("/big.png"));
		// The big picture notification may appear after runPushService returns, so the test polls
		// up to 100 times at 50 ms, which is about 5 s.
		for (int i = 0; i < 100 && nm.getNotification(7) == null; i++) {
			Thread.sleep(50);
		}
		images.stop();
		assertEquals(Notification.BigPictureStyle.class.getName(), nm.getNotification(7).extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("bg", notifyId(6));
		assertEquals("big", notifyId(7));

		// Setting UserDefaultNotify to false in SYLELOR_PREFERENCES turns pushes off; the next
		// push adds nothing, so only the two earlier notifications remain.
		app.getSharedPreferences("SYLELOR_PREFERENCES", 0).edit().putBoolean("UserDefaultNotify", false).commit();
		fromGoogle("RECEIVE", "msg", "Unwanted", "serial", "8");
		assertEquals(2, nm.size());
	}

	@Test
	public void c2dmRegistersKeepsTheIdAndNotifiesMessages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZenteFenC2DM.startRegisterC2DM(activity);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "REGISTER", register.getAction());
		assertEquals("push.sender@example.com", register.getStringExtra("sender"));
		broadcast("REGISTRATION", "registration_id", "c2dm-1");
		// A REGISTRATION reply with an error extra does not replace the id already kept, so
		// "c2dm-1" survives.
		broadcast("REGISTRATION", "registration_id", "c2dm-2", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("c2dm-1", ZenteFenC2DM.getC2DMString());

		// With the launcher in front and the app behind, a message becomes notification 0, which
		// opens the app's top activity.
		tasks("com.android.launcher", app.getPackageName());
		broadcast("RECEIVE", "GGMessage", "Table ready");
		Notification n = nm.getNotification(0);
		assertEquals("Table ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getPackageName() + ".Top", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Activity game = Robolectric.buildActivity(Activity.class, new Intent().setClassName(app, app.getPackageName() + ".Game")).setup().get();
		// A status bar notice gets id 999 and opens the activity that was passed in.
		ZenteFenC2DM.addStatusBarNotify(game, "Still playing");
		Notification playing = nm.getNotification(999);
		assertEquals("Still playing", playing.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getPackageName() + ".Game", shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void c2dmOnTopNotifiesOnlyALink() {
		// With the app in front, a plain message shows nothing. A message with GGLink still
		// notifies, and its content intent is an ACTION_VIEW of the link.
		tasks(app.getPackageName(), "com.android.launcher");
		broadcast("RECEIVE", "GGMessage", "Hidden");
		assertNull(nm.getNotification(0));

		broadcast("RECEIVE", "GGMessage", "Event", "GGLink", "https://example.com/e");
		Intent opens = shadowOf(nm.getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("https://example.com/e", opens.getDataString());
	}
}
