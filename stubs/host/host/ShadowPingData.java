/* The engine's side of PingData's native methods (engine stand-in); the engine takes each update. */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.hbigtwo.Data.PingData;

@Implements(PingData.class)
public class ShadowPingData {

	@Implementation
	protected boolean notifyTargetUpdateNetwork() {
		Engine.record("PingData", "notifyTargetUpdateNetwork");
		return true;
	}

	@Implementation
	protected void notifyTargetUpdateLag() {
		Engine.record("PingData", "notifyTargetUpdateLag");
	}

	@Implementation
	protected void notifyTargetUpdateTimeout() {
		Engine.record("PingData", "notifyTargetUpdateTimeout");
	}
}
