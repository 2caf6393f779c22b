/* The engine's side of GameInstance's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.hbigtwo.GameInstance;

@Implements(GameInstance.class)
public class ShadowGameInstance {

	@Implementation
	protected static void setNeedRefreshLobby(int type) {
		Engine.record("GameInstance", "setNeedRefreshLobby", type);
	}
}
