/*
 * Checks the analytics records that GSDataClient produces from activity lifecycle calls and from
 * engine callbacks made through GSDataClientNative. onDestroy publishes the queued records to a
 * local Collector, which runs once for the whole class. Each test has its own random uuid, sent as
 * device.machine_id, so records left in the shared collector by other tests are filtered out. Time
 * is moved with ShadowSystemClock, so the durations are exact. sent publishes a numbered mark and
 * waits for it; the mark's arrival is taken as the sign that the records queued before it are in.
 */
package com.sylelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sylelor.sdk.misc.Utils;

import host.Collector;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GSDataClientTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String uuid = UUID.randomUUID().toString();
	/**
	 * Numbers the marks so that each publish within a test waits for its own mark and not an
	 * earlier one.
	 */
	private int marks;

	@BeforeClass
	public static void startCollector() throws Exception {
		Collector.start();
	}

	@AfterClass
	public static void stopCollector() {
		Collector.stop();
	}

	@Before
	public void launch() {
		// Each test starts from a fresh onCreate carrying its own uuid and a fixed second id.
		GSDataClient.onCreate(app, uuid, "uuid-2");
	}

	/** Calls a GSDataClientNative method as the engine does. */
	private static void engine(String name, Object... args) throws Exception {
		// Takes the first declared method with that name, whatever its parameters, and invokes it
		// statically; setAccessible opens non-public ones.
		for (Method m : GSDataClientNative.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void advance(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}

	private static Object at(Map<String, Object> record, String path) {
		// The path is dot-separated, for example "event.device.uuid".
		return Utils.getDeepObject(record, path);
	}

	/** Publishes as the activity's onDestroy does; the records of this test of the type, in order. */
	private List<Map<String, Object>> sent(String type) throws Exception {
		Map<String, Object> mark = new HashMap<String, Object>();
		mark.put("n", (long) ++marks);
		GSDataClient.addEvent("mark", mark);
		GSDataClient.onDestroy();
		// Waits up to 5000 ms for this call's mark from this test's device.
		assertNotNull(Collector.await(r -> uuid.equals(at(r, "device.machine_id")) && mark.get("n").equals(at(r, "event.n")), 5000));
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : Collector.records()) {
			// Reads all collected records, so the records from earlier publishes in the same test
			// are counted again.
			if (uuid.equals(at(r, "device.machine_id")) && type.equals(at(r, "base.event"))) mine.add(r);
		}
		return mine;
	}

	@Test
	public void launchSendsTheDeviceFields() throws Exception {
		GSDataClient.onResume();

		List<Map<String, Object>> launches = sent("app_launch");
		assertEquals(1, launches.size());
		Map<String, Object> launch = launches.get(0);
		assertEquals(uuid, at(launch, "event.device.uuid"));
		assertEquals("uuid-2", at(launch, "event.device.uuid2"));
		assertEquals(android.os.Build.DEVICE, at(launch, "event.device.os_device"));
		assertEquals("uuid-2", at(launch, "device.uuid2"));
		// No session record yet; a session is sent only after a pause longer than 30 s.
		assertEquals(0, sent("session").size());
	}

	@Test
	public void sessionCarriesOnWithin30SecondsAndIsSentAfter() throws Exception {
		GSDataClient.onResume();
		advance(10000);
		GSDataClient.onPause();
		// A pause of exactly 30000 ms carries the session on, and 30001 ends it. The duration
		// 15000 = 10000 + 5000 leaves the pauses out.
		advance(30000);
		GSDataClient.onResume();
		advance(5000);
		GSDataClient.onPause();
		assertEquals(0, sent("session").size());

		advance(30001);
		GSDataClient.onResume();
		List<Map<String, Object>> sessions = sent("session");
		assertEquals(1, sessions.size());
		assertEquals(15000L, at(sessions.get(0), "event.duration"));
		assertNull(at(sessions.get(0), "event.END_TIME"));
		assertEquals("uuid-2", at(sessions.get(0), "device.uuid2"));
	}

	@Test
	public void logoutTimesTheLoginWithoutThePauses() throws Exception {
		GSDataClient.onResume();
		engine("setLoginAccount", "player-1");
		advance(5000);
		GSDataClient.onPause();
		advance(100000);
		GSDataClient.onResume();
		advance(2000);
		engine("setLogout");

		assertEquals("player-1", at(sent("login").get(0), "member.account_id"));
		Map<String, Object> logout = sent("logout").get(0);
		// 5000 + 2000 = 7000; the 100000 ms pause is not counted.
		assertEquals(7000L, at(logout, "event.duration"));
		assertEquals("player-1", at(logout, "member.account_id"));
		// The mark published after logout carries no account id.
		assertNull(at(sent("mark").get(0), "member.account_id"));
	}

	@Test
	public void restartClosesTheLogoutLeftFromBefore() throws Exception {
		GSDataClient.onResume();
		engine("setLoginAccount", "player-2");
		advance(3000);
		GSDataClient.onPause();
		// The app is destroyed while logged in. The restart closes that login with a 3000 ms
		// logout and a 3000 ms session, and the second launch gives a second app_launch.
		GSDataClient.onDestroy();
		advance(60000);
		GSDataClient.onCreate(app, uuid, "uuid-2");
		GSDataClient.onResume();

		List<Map<String, Object>> logouts = sent("logout");
		assertEquals(1, logouts.size());
		assertEquals(3000L, at(logouts.get(0), "event.duration"));
		assertEquals(3000L, at(sent("session").get(0), "event.duration"));
		assertEquals(2, sent("app_launch").size());
	}

	@Test
	public void gameRecordTimesTheGameAndTakesTheResult() throws Exception {
		engine("setRoomID", "{\"room_id\":7,\"mode\":\"classic\"}");
		advance(10000);
		engine("setGameFinish", "{\"result\":\"win\",\"rank\":1}");

		Map<String, Object> game = sent("game_record").get(0);
		// JSON numbers come back as Long, so they are compared with 7L.
		assertEquals(7L, at(game, "event.room_id"));
		assertEquals("classic", at(game, "event.mode"));
		assertEquals("win", at(game, "event.result"));
		assertEquals(10000L, at(game, "event.duration"));
		// IS_RUNNING is kept out of the sent event.
		assertFalse(((Map<?, ?>) game.get("event")).containsKey("IS_RUNNING"));
	}

	@Test
	public void reenteredRoomResumesItsRecordAndAnotherRoomEndsIt() throws Exception {
		engine("setRoomID", "{\"room_id\":7}");
		advance(4000);
		// Re-entering room 7 keeps its record open; entering room 8 ends it as "disconnect".
		engine("setRoomID", "{\"room_id\":7}");
		assertEquals(0, sent("game_record").size());

		engine("setRoomID", "{\"room_id\":8}");
		List<Map<String, Object>> games = sent("game_record");
		assertEquals(1, games.size());
		assertEquals(7L, at(games.get(0), "event.room_id"));
		assertEquals("disconnect", at(games.get(0), "event.result"));
	}

	@Test
	public void casinoRoundsAddBetsAndTellWinDrawAndLose() throws Exception {
		engine("setCasinoEnter", "{\"type\":\"blackjack\",\"level\":3,\"trigger\":\"lobby\",\"original_gold\":1000}");
		// The expected numbers: bet 100 = 60 + 40, so the second reconnect's 999 is not added and
		// the timestamp stays 1234. Patch 50 = 150 − 100 gives "win", and the duration 7000 = 5000
		// + 2000 leaves out the time away.
		engine("setCasinoReconnect", "{\"type\":\"blackjack\",\"bet_gold\":60,\"ctime\":1234}");
		engine("setCasinoReconnect", "{\"type\":\"blackjack\",\"bet_gold\":999,\"ctime\":5678}");
		advance(5000);
		engine("setCasinoLeave");
		advance(100000);
		engine("setCasinoEnter", "{\"type\":\"blackjack\"}");
		advance(2000);
		engine("setCasinoBet", "{\"type\":\"blackjack\",\"bet_gold\":40}");
		engine("setCasinoPatch", "{\"type\":\"blackjack\",\"get_gold\":150}");
		engine("setCasinoFinish", "{\"type\":\"blackjack\",\"gold\":1050}");
		// Gains equal to the 100 bet give patch 0, a "draw"; a gain of 30 gives −70, a "lose".
		// Round two takes original_gold 1050 from the previous finish and keeps level 3 from the
		// first enter.
		for (long got : new long[] { 100, 30 }) {
			engine("setCasinoBet", "{\"type\":\"blackjack\",\"bet_gold\":100}");
			engine("setCasinoPatch", "{\"type\":\"blackjack\",\"get_gold\":" + got + "}");
			engine("setCasinoFinish", "{\"type\":\"blackjack\",\"gold\":1000}");
		}

		List<Map<String, Object>> rounds = sent("game_record");
		assertEquals(3, rounds.size());
		Map<String, Object> first = rounds.get(0);
		assertEquals("casino", at(first, "event.primary_type"));
		assertEquals("blackjack", at(first, "event.secondary_type"));
		assertEquals(100L, at(first, "event.bet_gold"));
		assertEquals(50L, at(first, "event.patch_gold"));
		assertEquals("win", at(first, "event.result"));
		assertEquals(7000L, at(first, "event.duration"));
		assertEquals(1234L, at(first, "base.timestamp"));
		assertEquals("draw", at(rounds.get(1), "event.result"));
		assertEquals(1050L, at(rounds.get(1), "event.original_gold"));
		assertEquals(3L, at(rounds.get(1), "event.level"));
		assertEquals("lose", at(rounds.get(2), "event.result"));
		assertEquals(-70L, at(rounds.get(2), "event.patch_gold"));
	}

	@Test
	public void leaveStopsTheRoundThatAnEnterOrAFinishOpened() throws Exception {
		// The first round runs 2000 + 1000 = 3000 across the leave. The finish opens a second
		// round with original_gold 500 that ends 4000 ms later at the leave. The round cut off by
		// setCasinoToLobby is expected to add no record.
		String casino = "{\"type\":\"888blackjack\"";
		engine("setCasinoEnter", casino + "}");
		advance(2000);
		engine("setCasinoLeave");
		advance(100000);
		engine("setCasinoEnter", casino + "}");
		advance(1000);
		engine("setCasinoBet", casino + ",\"bet_gold\":10}");
		engine("setCasinoPatch", casino + ",\"get_gold\":10}");
		engine("setCasinoFinish", casino + ",\"gold\":500}");
		advance(4000);
		engine("setCasinoLeave");
		advance(100000);
		engine("setCasinoEnter", casino + "}");
		engine("setCasinoBet", casino + ",\"bet_gold\":10}");
		engine("setCasinoPatch", casino + ",\"get_gold\":10}");
		engine("setCasinoToLobby");

		List<Map<String, Object>> rounds = sent("game_record");
		assertEquals(2, rounds.size());
		assertEquals(3000L, at(rounds.get(0), "event.duration"));
		assertEquals(4000L, at(rounds.get(1), "event.duration"));
		assertEquals(500L, at(rounds.get(1), "event.original_gold"));
	}

	@Test
	public void flushToLobbySendsSettledCachesAndDropsSlots() throws Exception {
		// A bonus enter and a blackjack bet, each followed by setCasinoToLobby, are expected to
		// send nothing. After that, a blackjack patch of 100 is sent as a "draw", and a sicbo bet
		// of 30 is sent with its bet.
		engine("setCasinoEnter", "{\"type\":\"bonus\"}");
		engine("setCasinoToLobby");
		engine("setCasinoEnter", "{\"type\":\"blackjack\"}");
		engine("setCasinoBet", "{\"type\":\"blackjack\",\"bet_gold\":100}");
		engine("setCasinoToLobby");
		assertEquals(0, sent("game_record").size());

		engine("setCasinoEnter", "{\"type\":\"blackjack\"}");
		engine("setCasinoPatch", "{\"type\":\"blackjack\",\"get_gold\":100}");
		engine("setCasinoEnter", "{\"type\":\"sicbo\"}");
		engine("setCasinoBet", "{\"type\":\"sicbo\",\"bet_gold\":30}");
		engine("setCasinoToLobby");

		List<Map<String, Object>> records = sent("game_record");
		assertEquals(2, records.size());
		assertEquals("draw", at(records.get(0), "event.result"));
		assertEquals("sicbo", at(records.get(1), "event.secondary_type"));
		assertEquals(30L, at(records.get(1), "event.bet_gold"));
	}

	@Test
	public void purchaseAndItsFlags() throws Exception {
		// Three flags after one setPurchase are expected to yield two purchase records, only the
		// first carrying the sku, and one purchase_cancel.
		GSDataClientNative.setPurchase("{\"sku\":\"gold_100\"}");
		GSDataClientNative.setPurchaseFlag(0);
		GSDataClientNative.setPurchaseFlag(1);
		GSDataClientNative.setPurchaseFlag(2);

		List<Map<String, Object>> purchases = sent("purchase");
		assertEquals(2, purchases.size());
		assertEquals("gold_100", at(purchases.get(0), "event.sku"));
		assertNull(at(purchases.get(1), "event.sku"));
		assertEquals(1, sent("purchase_cancel").size());
	}

	@Test
	public void sceneStartEndsTheSceneBeforeAndSceneEndSendsIt() throws Exception {
		engine("setSceneStartName", "lobby");
		advance(2000);
		// A new scene start closes the one before (lobby, 2000 ms); the second setSceneEnd adds no
		// record.
		engine("setSceneStartName", "shop");
		advance(3000);
		engine("setSceneEnd");
		engine("setSceneEnd");

		List<Map<String, Object>> scenes = sent("scene");
		assertEquals(2, scenes.size());
		assertEquals("lobby", at(scenes.get(0), "event.scene_name"));
		assertEquals(2000L, at(scenes.get(0), "event.duration"));
		assertEquals("shop", at(scenes.get(1), "event.scene_name"));
		assertEquals(3000L, at(scenes.get(1), "event.duration"));
	}
}
