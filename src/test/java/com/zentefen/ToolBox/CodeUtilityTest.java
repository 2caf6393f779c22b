/*
 * Exercises CodeUtility under Robolectric: its engine helpers called through engineCalls, the
 * connectivity and Google Play checks driven by shadowed system services, and local notifications
 * scheduled through AlarmManager. The alarm tests share one activity and its shadow alarm manager.
 * Firing an alarm idles the main looper and then runs the push service through ZenteFenGCMTest, so
 * a local notification takes the same path as a received push. launcher must run before a
 * notification is built so its content intent has a component to resolve. WebServer records
 * requests, which lets the tests check the tracking call and the background image download.
 */
package com.zentefen.ToolBox;

import static com.sylelor.GSDeviceInfoTest.engineCalls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.os.*;
import java.nio.file.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import host.WebServer;

@RunWith(RobolectricTestRunner.class)
public class CodeUtilityTest {

	/**
	 * JUnit makes a new test instance per test method, so each test gets a freshly set-up activity
	 * and an empty alarm list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * makeAlarm schedules through this activity, so every alarm the tests set lands in this shadow
	 * and can be peeked, listed or fired.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

	/** Gives the app the launcher activity that the installed game has, and returns it. */
	static ComponentName launcher(Context context) {
		PackageManager pm = context.getPackageManager();
		// Registers the activity and its MAIN/LAUNCHER filter only when the package has no launch
		// intent yet, so a second call in the same test adds nothing. In both cases the component
		// is read back from getLaunchIntentForPackage, so it is what the package manager resolves.
		if (pm.getLaunchIntentForPackage(context.getPackageName()) == null) {
			ComponentName main = new ComponentName(context, "com.sylelor.hbigtwo.Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
		return pm.getLaunchIntentForPackage(context.getPackageName()).getComponent();
	}

	static void installPackage(Context context, String name) {
		// Only the package name is set; that is enough for getGooglePlayEnable below, which goes
		// from false to true once both packages are present.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void engineHelpers() throws Exception {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator is handed over before the engine call, and the shadow then reports the 40
		// ms that vibration_ was given.
		CodeUtility.setVibrator(vibrator);
		engineCalls(CodeUtility.class, "vibration_", 40);
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		assertFalse(CodeUtility.isPad(activity));
		assertTrue(CodeUtility.getTotalMemory_() > 0);

		WebServer server = new WebServer();
		server.put("/track", new byte[0]);
		// The tracking call must issue exactly one GET that keeps both the path and the query
		// string; the request list is read after the server stops.
		engineCalls(CodeUtility.class, "trackConnectWithURL_", server.url("/track?ev=login"));
		server.stop();
		assertEquals("[GET /track?ev=login]", server.requests().toString());

		// A malformed percent escape yields null rather than an exception.
		assertNull(CodeUtility.URLDecode("%zz"));
		assertTrue(CodeUtility.isNetworkConnected(activity));
		// With no active network info, neither connectivity check may report a connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(CodeUtility.isNetworkConnected(activity) || CodeUtility.isConnectionFast(activity));
		assertFalse(CodeUtility.getGooglePlayEnable(activity));
		installPackage(activity, "com.android.vending");
		installPackage(activity, "com.google.android.gms");
		assertTrue(CodeUtility.getGooglePlayEnable(activity));
	}

	/**
	 * arg1 is the delay in seconds. obj holds, in order, the text, the serial, the background
	 * image URL, an empty string and the sound path. The serial is also put into the text, so each
	 * alarm's text is distinct.
	 */
	private void makeAlarm(int seconds, String serial, String backgroundImage, String sound) {
		Message msg = Message.obtain();
		msg.arg1 = seconds;
		msg.obj = new String[] { "Chips ready " + serial, serial, backgroundImage, "", sound };
		CodeUtility.makeAlarmNotify(activity, msg);
	}

	/** Fires the alarm; it reaches the push's service, which is run. */
	private Notification fire(ScheduledAlarm alarm, int serial) {
		// Idling the main looper delivers the alarm's broadcast, which starts the push service;
		// runPushService then runs it, and the notification is looked up by the serial as its id.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		ZenteFenGCMTest.runPushService(activity.getApplication());
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(serial);
	}

	@Test
	public void localNotificationIsShownAsAPushWhenItsAlarmFires() throws Exception {
		ComponentName launcher = launcher(activity);
		// Every media source reports a duration of 100 and a preparation delay of 0, so playback
		// can start at once; the create listener collects the shadows so the test can check the
		// sound player's state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		makeAlarm(60, "12", "", "sound/notify.wav");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 60 seconds in arg1 becomes 60000 ms from now; the 5000 ms margin absorbs the time spent
		// between scheduling and this check.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
		Notification n = fire(alarm, 12);
		assertEquals("Chips ready 12", n.extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(launcher, opens.getComponent());
		// A local alarm opens the launcher with its serial, "12", as GCM_NOTIFY_ID.
		assertEquals("12", opens.getStringExtra("GCM_NOTIFY_ID"));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		WebServer images = new WebServer();
		// The path is relative to the working directory, so the test must run from the module
		// root.
		images.put("/bg.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		// With a zero delay and a background image URL, the notification uses the custom remote
		// view layout, and the image is fetched with one GET.
		makeAlarm(0, "13", images.url("/bg.png"), "");
		n = fire(alarms.peekNextScheduledAlarm(), 13);
		images.stop();
		assertEquals(R.layout.zentefen_gcm_remoteview, n.contentView.getLayoutId());
		assertEquals("[GET /bg.png]", images.requests().toString());
	}

	@Test
	public void removeAlarmNotifyCancelsOnlyItsOwnSerial() {
		makeAlarm(60, "12", "", "");
		makeAlarm(90, "13", "", "");
		// The serial goes in the message's obj; only the alarm scheduled with serial 12 may be
		// removed, leaving the one whose saved intent carries serial 13.
		CodeUtility.removeAlarmNotify(activity, Message.obtain(null, 0, "12"));

		List<ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals("13", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("serial"));
	}
}
