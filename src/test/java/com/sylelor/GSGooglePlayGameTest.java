/*
 * Tests GSGooglePlayGame's sign-in, sign-out and resolution paths as the engine calls them.
 * Accounts are added through the shadow AccountManager. With an account present, sign-in reaches
 * the engine as onSignInSucceeded with the account name. Without one, sign-in starts an intent
 * sender with the SIGN_IN request code, and that request's result either signs in again or fails.
 * setUp resets the private static sharedInstance and the engine log before every test.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.net.ConnectivityManager;

import java.lang.reflect.*;
import java.util.*;

import host.Engine;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GSGooglePlayGameTest {

	private static final int SIGN_IN = GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GSGameInstance.getSharedInstance().init(new Cocos2dxGLSurfaceView(activity), activity, activity);
		// Nulls the cached singleton, so no client from an earlier test is reused.
		Field shared = GSGooglePlayGame.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		Engine.clear();
	}

	/** Calls a private static method as the engine does. */
	private static void engineCalls(String name, Object... args) throws Exception {
		for (Method m : GSGooglePlayGame.class.getDeclaredMethods()) {
			// Matches both name and argument count, so nativeSignIn() and its two-argument form
			// are told apart. Every match is invoked, then the main looper runs whatever was
			// posted.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(null, args);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private void addPlayer(String name) {
		shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
	}

	@Test
	public void signInReachesTheEngineAndSignOutDisconnects() throws Exception {
		addPlayer("player@example.com");
		engineCalls("nativeSignIn");
		assertEquals(Arrays.asList("GSGooglePlayGame.onSignInSucceeded(player@example.com)"), Engine.calls());

		engineCalls("nativeSignOut");
		// With the only account removed after sign-out, the next sign-in needs a resolution
		// request coded SIGN_IN, and the engine hears nothing new.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		engineCalls("nativeSignIn");
		assertEquals(SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals(1, Engine.calls().size());
	}

	@Test
	public void signOutBeforeTheQueuedSignInRanOrTwiceIsHarmless() throws Exception {
		addPlayer("player@example.com");
		Method signIn = GSGooglePlayGame.class.getDeclaredMethod("nativeSignIn");
		signIn.setAccessible(true);
		// Calls nativeSignIn from another thread, as the GL thread would, and joins it. The
		// sign-out that follows runs before the main looper has run the queued sign-in, which must
		// still reach the engine.
		Thread glThread = new Thread(() -> {
			try {
				signIn.invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		glThread.start();
		glThread.join();
		engineCalls("nativeSignOut");
		assertEquals(Arrays.asList("GSGooglePlayGame.onSignInSucceeded(player@example.com)"), Engine.calls());

		// Repeated sign-outs followed by a sign-in still give the engine a second success.
		engineCalls("nativeSignOut");
		engineCalls("nativeSignOut");
		engineCalls("nativeSignIn");
		assertEquals(2, Engine.calls().size());
	}

	@Test
	public void resolutionIsStartedForAResultThatSignsInAgainOrFails() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// The two-argument form reports to the given listener instead of the engine.
		engineCalls("nativeSignIn", activity, new GSGooglePlayGame.UnityGooglePlayGame() {
			public void onSignInFailed() { heard.add("failed"); }
			public void onSignInSucceeded(String id) { heard.add(id); }
		});
		assertEquals(SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertTrue(heard.isEmpty());

		addPlayer("chosen@example.com");
		// RESULT_OK after an account was added signs in as that account; RESULT_CANCELED reports
		// failure to the listener.
		GSGooglePlayGame.onActivityResult(SIGN_IN, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		GSGooglePlayGame.onActivityResult(SIGN_IN, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("chosen@example.com", "failed"), heard);
		assertTrue(Engine.calls().isEmpty());
	}

	@Test
	public void failureWithoutResolutionReportsSignInFailed() throws Exception {
		addPlayer("player@example.com");
		// With no active network the sign-in fails with nothing to resolve, so the engine hears
		// onSignInFailed.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		engineCalls("nativeSignIn");
		assertEquals(Arrays.asList("GSGooglePlayGame.onSignInFailed()"), Engine.calls());
	}
}
