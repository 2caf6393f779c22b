/*
 * Tests LobbyInfo's online-count poll and PingData's ping loop. Their timers send socket strings
 * to the engine in real time, so the tests poll the engine's call log with deadlines. A reply
 * handed to processKeyValue is answered with a _PONG carrying the measured milliseconds. If no
 * reply comes, the loop reports lag, then a reconnect with a raised sequence, then a timeout.
 * tearDown stops both loops and drains GL work, so no timer keeps running after its test.
 */
package com.sylelor.hbigtwo.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sylelor.GSGameInstance;
import com.sylelor.hbigtwo.GameInstance;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Engine;

/** The lobby's and the ping's timers run in real time, so these tests wait for them. */
@RunWith(RobolectricTestRunner.class)
public class LobbyAndPingTest {

	/**
	 * Each socket send is logged as this prefix, then the string and a closing parenthesis.
	 */
	private static final String SEND = "GSNativeMethod.sendSocketString(";

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GSGameInstance.getSharedInstance().init(new Cocos2dxGLSurfaceView(activity), activity, activity);
		Engine.clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		LobbyInfo.stopGetOnlineNumber_();
		PingData.end_();
		Engine.drainGL();
	}

	private static int count(String call) {
		return Collections.frequency(Engine.calls(), call);
	}

	/**
	 * Waits until the call appears n times or time runs out, then returns the count, so a low
	 * count fails the assertion instead of hanging.
	 */
	private static int awaitCount(String call, int n, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (count(call) < n && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return count(call);
	}

	private static int sequence() {
		// Ping strings carry this sequence, and a reconnect raises it by one.
		return GameInstance.getSharedInstance().getReconnector().getReconnectSequence();
	}

	@Test
	public void onlineCountIsAskedEveryFiveSecondsUntilStopped() throws InterruptedException {
		String online = SEND + "online_num)";
		long start = System.currentTimeMillis();
		LobbyInfo.startGetOnlineNumber_();
		// The first ask comes within 3 s and the second about 5 s later, checked as at least 4900
		// ms after start.
		assertEquals(1, awaitCount(online, 1, 3000));
		assertEquals(2, awaitCount(online, 2, 6000));
		assertTrue(System.currentTimeMillis() - start >= 4900);

		LobbyInfo.stopGetOnlineNumber_();
		// For 5.5 s after stopping, no third ask is sent.
		Thread.sleep(5500);
		assertEquals(2, count(online));
	}

	@Test
	public void replyIsAnsweredAndTimed() throws InterruptedException {
		String ping = SEND + "_ping 0 " + sequence() + ")";
		PingData.start_();
		assertEquals(1, awaitCount(ping, 1, 3000));

		// Key 0 with an empty value is handled as the reply to the pending ping.
		GameInstance.getSharedInstance().getPingData().processKeyValue(0, "");
		String pong = Engine.await(SEND + "_PONG ", 3000);
		int ms = PingData.getNewestPingMS_();
		// The pong carries the measured round trip in milliseconds followed by 0, and it must be
		// under a second.
		assertEquals(SEND + "_PONG " + ms + " 0)", pong);
		assertTrue(ms >= 0 && ms < 1000);
		assertNotNull(Engine.await("PingData.notifyTargetUpdateNetwork()", 3000));

		assertEquals(2, awaitCount(ping, 2, 4000));
		// A reply in time means lag is never reported.
		assertFalse(Engine.calls().contains("PingData.notifyTargetUpdateLag()"));
	}

	@Test
	public void silenceReportsLagThenReconnectsAndTimesOut() throws InterruptedException {
		int sequence = sequence();
		PingData.start_();
		assertNotNull(Engine.await("PingData.notifyTargetUpdateLag()", 3000));
		long lag = System.currentTimeMillis();
		assertNotNull(Engine.await("PingData.notifyTargetUpdateTimeout()", 9000));
		// The timeout comes at least 7.5 s after the lag report.
		assertTrue(System.currentTimeMillis() - lag >= 7500);

		List<String> calls = Engine.calls();
		// The reconnect notice comes before the timeout, and the next ping uses the raised
		// sequence.
		int reconnect = calls.indexOf("GSNativeMethod.postNotificationMessage(NotifyReconnect)");
		assertTrue(reconnect >= 0 && reconnect < calls.indexOf("PingData.notifyTargetUpdateTimeout()"));
		assertEquals(sequence + 1, sequence());
		assertNotNull(Engine.await(SEND + "_ping 0 " + (sequence + 1) + ")", 4000));

		Engine.clear();
		// Ending reports the network once more. After 2.2 s no further ping has been sent; await
		// with 0 returns null when nothing matches.
		PingData.end_();
		assertNotNull(Engine.await("PingData.notifyTargetUpdateNetwork()", 3000));
		Thread.sleep(2200);
		assertEquals(null, Engine.await(SEND + "_ping", 0));
	}
}
