package com.sylelor.hbigtwo.Communication;

import com.sylelor.GSNativeMethod;
import com.sylelor.hbigtwo.GameInstance;

/**
 * The game server's socket is the engine's: strings are handed to it on the GL thread.
 */
public class DataProcess {

	/**
	 * The send is posted to the GL thread and happens later; this returns before the string goes
	 * out.
	 */
	public static void sendString(final String data) {
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				GSNativeMethod.sendSocketString(data);
			}
		});
	}

	public static void sendString_(String data) {
		sendString(data);
	}

	/**
	 * Asks the reconnector for a new connection, which moves the sequence on.
	 */
	public static void disconnectWithReconnect_() {
		GameInstance.getSharedInstance().getReconnector().reconnect();
	}
}
