package com.sylelor.hbigtwo.Communication;

/**
 * The hosts the game's pages are read from. This build has one set of hosts: URLs stay as given,
 * and the shop's pages need no device reference token.
 */
public class GetHost {

	/**
	 * A URL passed in comes back unchanged.
	 */
	public static String getChangeUrl(String url) {
		return url;
	}

	public int getNeedDrt() {
		return 0;
	}
}
