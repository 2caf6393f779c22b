/* The engine's side of GSGooglePlayGame's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.GSGooglePlayGame;

@Implements(GSGooglePlayGame.class)
public class ShadowGSGooglePlayGame {

	@Implementation
	protected static void onSignInFailed() {
		Engine.record("GSGooglePlayGame", "onSignInFailed");
	}

	@Implementation
	protected static void onSignInSucceeded(String googlePlayId) {
		Engine.record("GSGooglePlayGame", "onSignInSucceeded", googlePlayId);
	}
}
