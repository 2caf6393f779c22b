package com.zentefen.ToolBox;

import android.util.Base64;

/**
 * Base64 encoding and decoding with two character maps: the standard one, and the alternate
 * URL-safe one ('-' and '_' in place of '+' and '/') chosen with setMapType(true).
 */
public class Base64Coder {

	private static boolean sAlternateMap = false;

	public static void setMapType(boolean alternate) {
		sAlternateMap = alternate;
	}

	public static String encodeString(String s) {
		// Output is never line-wrapped. The bytes come from the platform's default charset.
		return Base64.encodeToString(s.getBytes(), sAlternateMap ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
	}

	public static String decodeString(String s) {
		// DEFAULT reads only the standard map, so text with '-' or '_' needs the alternate map set
		// first.
		return new String(Base64.decode(s, sAlternateMap ? Base64.URL_SAFE : Base64.DEFAULT));
	}
}
