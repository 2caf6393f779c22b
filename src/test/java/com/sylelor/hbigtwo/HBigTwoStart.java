package com.sylelor.hbigtwo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylelor.hbigtwo.Data.LobbyInfo;
import com.sylelor.hbigtwo.Data.PingData;
import com.sylelor.hbigtwo.Data.ProfileData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Engine;
import host.PlayStore;

/**
 * Start example (the README names it; surefire runs it only when asked):
 *   mvn -B -o -q test -Dtest=HBigTwoStart
 * Starts the game with the stand-ins, plays the engine's part for a few seconds (the lobby's
 * online count, pings and one reply, the shop opened, a page command, a purchase the user cancels
 * on Google Play's buy page, the shop closed) and prints each call the engine receives
 * ("engine: ...") and the shop's page.
 */
@RunWith(RobolectricTestRunner.class)
public class HBigTwoStart {

	@Test
	public void run() throws Exception {
		// Borrows HBigTwoTest's helpers. Its fields are set by hand, since no @Before runs for it
		// here.
		HBigTwoTest game = new HBigTwoTest();
		Engine.clear();
		ProfileData.setSessionKey("sk-7");
		PlayStore.install();
		System.out.println("starting the game");
		game.start = Robolectric.buildActivity(HBigTwo.class).setup();
		ActivityController<HBigTwo> start = game.start;
		game.game = start.get();
		game.shop = HBigTwoTest.shopOf(game.game);

		LobbyInfo.startGetOnlineNumber_();
		PingData.start_();
		// Lets the first online ask and ping go out before the reply below.
		run(500);
		GameInstance.getSharedInstance().getPingData().processKeyValue(0, "");
		game.openShop();
		System.out.println("shop page: " + game.loaded());
		game.page("{\"cmd\":\"set_gmoney\",\"gmoney\":\"1500\"}");
		run(1000);

		System.out.println("the page buys gem; the user leaves Google Play's buy page");
		game.page("{\"cmd\":\"android_payment\",\"ret_url\":\"http://www.billing-portal.example/ok.php\",\"fail_url\":"
				+ "\"http://www.billing-portal.example/fail.php?\",\"productId\":\"gem\",\"payload\":\"p1\",\"notify_url\":\"\"}");
		PlayStore.cancel(start.get());
		System.out.println("shop page: " + game.loaded());
		PurchaseLayout.closeShop_();
		run(2000);

		// The timers are stopped before the activity is destroyed. Draining counts every call
		// queued for the GL thread.
		LobbyInfo.stopGetOnlineNumber_();
		PingData.end_();
		run(1000);
		start.pause().stop().destroy();
		Engine.drainGL();
		System.out.println("the engine received " + Engine.calls().size() + " calls");
	}

	/** Lets the game run: the timers in real time, the main thread's clock along with them. */
	static void run(long millis) throws InterruptedException {
		// Sleeps 50 ms of real time, then moves the main looper's clock by the same, so delayed
		// main-thread work keeps pace with the timers. run(500) is 10 steps.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
