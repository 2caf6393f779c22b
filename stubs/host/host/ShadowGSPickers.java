/* The engine's side of GSPickers' native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.GSPickers;

@Implements(GSPickers.class)
public class ShadowGSPickers {

	@Implementation
	protected static void setPlayerPhotoImageData(byte[] data, int length) {
		Engine.record("GSPickers", "setPlayerPhotoImageData", "byte[" + data.length + "]", length);
	}

	@Implementation
	protected static void datePickerChange(String time) {
		Engine.record("GSPickers", "datePickerChange", time);
	}

	@Implementation
	protected static void countryChange(String country) {
		Engine.record("GSPickers", "countryChange", country);
	}

	@Implementation
	protected static String getSessionKey() {
		Engine.record("GSPickers", "getSessionKey");
		return Engine.sessionKey();
	}
}
