package com.sylelor;

/**
 * Static bridge to native code.
 */
public class GSNativeMethod
{
	public static boolean s_UseNativeLocalizedString = false;
	
	/**
	 * This is a safe wrapper for "getNativeLocalizedString(String key)"
	 * If this get an exception than it will return returnStringIfNativeFailed directly.
	 */
	public static String getSafeNativeLocalizedString(String key, String returnStringIfNativeFailed)
	{
		// While the flag is false, native code is never called and the fallback is returned
		// unchanged.
		if(!s_UseNativeLocalizedString)
		{
			return returnStringIfNativeFailed;
		}
		
		try
		{
			return getNativeLocalizedString(key);
		}
		catch(Exception e)
		{
			return returnStringIfNativeFailed;
		}
	}
	
	public native static String getNativeLocalizedString(String key);
	public native static void postNotificationMessage(String message);
	public native static void postNotificationMessageWithValue(String message, String value);
	public native static void receiveSocketString(String targetSocket, String data);
	public native static void sendSocketString(String data);
	public native static void notifyTargetSocketResult(String intentString);
}
