package com.sylelor.hbigtwo.Communication;

import com.sylelor.GSNativeMethod;
import com.sylelor.hbigtwo.GameInstance;

/**
 * Starts new connections to the game server. Each one moves the sequence on (every ping carries
 * it) and tells the engine, which holds the socket, to connect again.
 */
public class Reconnector {
	private int mReconnectSequence = 0;

	public synchronized int getReconnectSequence() {
		return mReconnectSequence;
	}

	/**
	 * The sequence moves on at once, under the lock. The engine is told later on the GL thread, so
	 * a ping read in between already carries the new value.
	 */
	public synchronized void reconnect() {
		mReconnectSequence++;
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				GSNativeMethod.postNotificationMessage("NotifyReconnect");
			}
		});
	}
}
