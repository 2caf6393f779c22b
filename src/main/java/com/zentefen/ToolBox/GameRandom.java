package com.zentefen.ToolBox;

import java.util.Random;

/**
 * Random numbers for request parameters: multipart boundaries and the "rand" of request URLs.
 */
public class GameRandom {

	private static final Random sRandom = new Random();

	/**
	 * Returns a random int from 0 up to, but not including, max (which must be positive).
	 */
	public static int getIntRandomZeroTo(int max) {
		// Throws IllegalArgumentException when max is zero or negative. One Random serves all
		// callers.
		return sRandom.nextInt(max);
	}
}
