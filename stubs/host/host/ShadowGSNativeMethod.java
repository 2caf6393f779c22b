/* The engine's side of GSNativeMethod's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.GSNativeMethod;

@Implements(GSNativeMethod.class)
public class ShadowGSNativeMethod {

	@Implementation
	protected static String getNativeLocalizedString(String key) {
		Engine.record("GSNativeMethod", "getNativeLocalizedString", key);
		return key;
	}

	@Implementation
	protected static void postNotificationMessage(String message) {
		Engine.record("GSNativeMethod", "postNotificationMessage", message);
	}

	@Implementation
	protected static void postNotificationMessageWithValue(String message, String value) {
		Engine.record("GSNativeMethod", "postNotificationMessageWithValue", message, value);
	}

	@Implementation
	protected static void receiveSocketString(String targetSocket, String data) {
		Engine.record("GSNativeMethod", "receiveSocketString", targetSocket, data);
	}

	@Implementation
	protected static void sendSocketString(String data) {
		Engine.record("GSNativeMethod", "sendSocketString", data);
	}

	@Implementation
	protected static void notifyTargetSocketResult(String intentString) {
		Engine.record("GSNativeMethod", "notifyTargetSocketResult", intentString);
	}
}
