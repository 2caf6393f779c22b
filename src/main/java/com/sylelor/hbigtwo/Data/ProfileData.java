/*
 * Declares static native entry points into the game's native layer for profile data: server
 * key-value updates, money and session keys, account lookup, date, country and SMS verification
 * input, notifications and quick play. Every member is native, so all behaviour lives on the
 * native side.
 */
package com.sylelor.hbigtwo.Data;

public class ProfileData {
	
	public static native void processKeyValue(final int attribute, final String value);
	
	public static native void setTMoney(final long tmoney);
	public static native void setSessionKey(final String sessionKey);
	public static native String getSessionKey();
	public static native String getFaceBookOldSessionKey();
	public static native String getAccount();
	public static native void datePickerChange(String strDate);
	public static native void countryChange(String strCountry);
	public static native void getVerifySMS(String strPhone);
	public static native void postNotificationMessage(String message);
	public static native void postNotificationMessageWithValue(String message, String value);
	public static native void goQuickPlay();
}
