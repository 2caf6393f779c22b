/* The engine's side of ProfileData's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.hbigtwo.Data.ProfileData;

@Implements(ProfileData.class)
public class ShadowProfileData {

	@Implementation
	protected static void processKeyValue(int attribute, String value) {
		Engine.record("ProfileData", "processKeyValue", attribute, value);
	}

	@Implementation
	protected static void setTMoney(long tmoney) {
		Engine.record("ProfileData", "setTMoney", tmoney);
	}

	@Implementation
	protected static void setSessionKey(String sessionKey) {
		Engine.record("ProfileData", "setSessionKey", sessionKey);
		Engine.setSessionKey(sessionKey);
	}

	@Implementation
	protected static String getSessionKey() {
		Engine.record("ProfileData", "getSessionKey");
		return Engine.sessionKey();
	}

	@Implementation
	protected static String getFaceBookOldSessionKey() {
		Engine.record("ProfileData", "getFaceBookOldSessionKey");
		return "";
	}

	@Implementation
	protected static String getAccount() {
		Engine.record("ProfileData", "getAccount");
		return "";
	}

	@Implementation
	protected static void datePickerChange(String strDate) {
		Engine.record("ProfileData", "datePickerChange", strDate);
	}

	@Implementation
	protected static void countryChange(String strCountry) {
		Engine.record("ProfileData", "countryChange", strCountry);
	}

	@Implementation
	protected static void getVerifySMS(String strPhone) {
		Engine.record("ProfileData", "getVerifySMS", strPhone);
	}

	@Implementation
	protected static void postNotificationMessage(String message) {
		Engine.record("ProfileData", "postNotificationMessage", message);
	}

	@Implementation
	protected static void postNotificationMessageWithValue(String message, String value) {
		Engine.record("ProfileData", "postNotificationMessageWithValue", message, value);
	}

	@Implementation
	protected static void goQuickPlay() {
		Engine.record("ProfileData", "goQuickPlay");
	}
}
