/*
 * Tests GSFacebook's login flow by handing the Facebook login activity's result back through
 * onActivityResult. It then checks who hears about the result: the activity's
 * FBLoginManagerListener callbacks and the engine's recorded calls. Invites start a login only
 * when the current access token is missing or expired, and show the invite dialog once that login
 * succeeds. setUp clears the current token and the engine log, so every test starts logged out.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.AppInviteDialog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.*;

import host.Engine;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GSFacebookTest {

	/**
	 * The activity is also the listener. Each callback appends its name, so the tests can check
	 * the order of events.
	 */
	public static class Game extends Activity implements GSFacebook.FBLoginManagerListener {
		final List<String> heard = new ArrayList<String>();
		public void onFBSuccess() { heard.add("success"); }
		public void onFBError() { heard.add("error"); }
		public void onFBCancel() { heard.add("cancel"); }
		public void onFBLogout() { heard.add("logout"); }
	}

	private Game game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		GSFacebook.initWithContext(game);
		// Without a current token, inviteFriend logs in before showing anything.
		AccessToken.setCurrentAccessToken(null);
		Engine.clear();
	}

	/** Plays the login screen, whose result the game's start hands on to GSFacebook. */
	private void finishLogin(int resultCode, Intent data) {
		// Takes the next pending startActivityForResult and returns its request code with the
		// result, as the game's onActivityResult would. The component check fails if no login was
		// started.
		ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
		GSFacebook.onActivityResult(login.requestCode, resultCode, data);
	}

	private static Intent token(String token) {
		// An access_token extra with expires_in in seconds reads as a successful login; an error
		// extra reads as a failed one.
		return new Intent().putExtra("access_token", token).putExtra("expires_in", 3600L);
	}

	private static AccessToken expiringIn(long millis) {
		return new AccessToken("old", new Date(System.currentTimeMillis() + millis), new Date(0));
	}

	@Test
	public void loginLogoutCancelAndErrorReachTheListener() {
		GSFacebook.loginToFacebook();
		finishLogin(Activity.RESULT_OK, token("tok-1"));
		assertEquals("tok-1", GSFacebook.getFacebookToken_());
		// Only the successful plain login is reported to the engine as facebookDidLogin.
		assertEquals(Arrays.asList("GSFacebook.facebookDidLogin()"), Engine.calls());
		GSFacebook.logoutFacebook();
		assertEquals("", GSFacebook.getFacebookToken_());

		GSFacebook.loginToFacebook();
		finishLogin(Activity.RESULT_CANCELED, null);
		GSFacebook.loginToFacebook();
		finishLogin(Activity.RESULT_OK, new Intent().putExtra("error", "network"));
		assertEquals(Arrays.asList("success", "logout", "cancel", "error"), game.heard);
		// The later cancel and error reach the listener only, so the engine still has a single
		// call.
		assertEquals(1, Engine.calls().size());
	}

	@Test
	public void inviteLogsInWithoutAValidTokenThenShowsTheInvite() {
		int shown = AppInviteDialog.getShown().size();
		GSFacebook.inviteFriend(7);
		finishLogin(Activity.RESULT_OK, token("tok-2"));
		assertEquals("https://www.studio.example/facebook.php?game=7", AppInviteDialog.getShown().get(shown).getApplinkUrl());

		// A token that expired a second ago reads as empty.
		AccessToken.setCurrentAccessToken(expiringIn(-1000));
		assertEquals("", GSFacebook.getFacebookToken_());
		GSFacebook.inviteFriend(8);
		// The invite for 8 is not shown yet; it waits for the login that follows, and after that
		// login it lands at index shown + 1.
		assertEquals(shown + 1, AppInviteDialog.getShown().size());
		finishLogin(Activity.RESULT_OK, token("tok-3"));

		GSFacebook.inviteFriend(9);
		// tok-3 is still valid, so the invite is shown directly and no login activity starts.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("https://www.studio.example/facebook.php?game=9", AppInviteDialog.getShown().get(shown + 2).getApplinkUrl());
		// Logins started for an invite tell neither the listener nor the engine.
		assertTrue(game.heard.isEmpty());
		assertTrue(Engine.calls().isEmpty());
	}

	@Test
	public void aLoginAfterACancelledInviteLoginReportsTheLogin() {
		// A cancelled or failed invite login still reaches the listener. It must not leave the
		// invite pending: the later plain login reports to the engine and shows no invite.
		GSFacebook.inviteFriend(7);
		finishLogin(Activity.RESULT_CANCELED, null);
		GSFacebook.inviteFriend(7);
		finishLogin(Activity.RESULT_OK, new Intent().putExtra("error", "network"));
		int shown = AppInviteDialog.getShown().size();
		GSFacebook.loginToFacebook();
		finishLogin(Activity.RESULT_OK, token("tok-4"));
		assertEquals(Arrays.asList("cancel", "error", "success"), game.heard);
		assertEquals(Arrays.asList("GSFacebook.facebookDidLogin()"), Engine.calls());
		assertEquals(shown, AppInviteDialog.getShown().size());
	}

	@Test
	public void updateRefreshesTheCurrentToken() throws Exception {
		AccessToken.setCurrentAccessToken(expiringIn(60000));
		Method update = GSFacebook.class.getDeclaredMethod("updateFacebook_");
		update.setAccessible(true);
		update.invoke(null);
		// The token was built with a last-refresh time of 0, so a positive value shows that
		// updateFacebook_ refreshed it.
		assertTrue(AccessToken.getCurrentAccessToken().getLastRefresh().getTime() > 0);
	}

	@Test
	public void eventsAndPurchasesAreLogged() {
		Bundle parameters = new Bundle();
		parameters.putString("level", "3");
		GSFacebook.logEvent("win", parameters);
		GSFacebook.logEvent("lose");
		GSFacebook.logPurchase(new BigDecimal("4.99"), Currency.getInstance("USD"));
		List<String> logged = AppEventsLogger.getLoggedEvents();
		// Compares only the last four logged events. The activate-app event is expected just
		// before the test's own three.
		assertEquals(Arrays.asList("fb_mobile_activate_app", "win {level=3}", "lose", "fb_mobile_purchase 4.99 USD"),
				logged.subList(logged.size() - 4, logged.size()));
	}
}
