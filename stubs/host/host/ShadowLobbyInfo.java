/* The engine's side of LobbyInfo's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.hbigtwo.Data.LobbyInfo;

@Implements(LobbyInfo.class)
public class ShadowLobbyInfo {

	@Implementation
	protected static void processKeyValue(int attribute, String value) {
		Engine.record("LobbyInfo", "processKeyValue", attribute, value);
	}

	@Implementation
	protected static void notifyPurchaseCheckBackButton(boolean bOnBack) {
		Engine.record("LobbyInfo", "notifyPurchaseCheckBackButton", bOnBack);
	}

	@Implementation
	protected static void notifyPushToAnyLayer(int infoID, int leaveID) {
		Engine.record("LobbyInfo", "notifyPushToAnyLayer", infoID, leaveID);
	}
}
