/*
 * Polls the server for the online player count by sending "online_num" on a daemon timer, first
 * immediately and then every 5000 ms, until stopped. The static underscore wrappers forward to the
 * LobbyInfo held by the shared game instance, and the native methods carry data the other way.
 */
package com.sylelor.hbigtwo.Data;

import com.sylelor.hbigtwo.Communication.DataProcess;
import com.sylelor.hbigtwo.GameInstance;

import java.util.Timer;
import java.util.TimerTask;

public class LobbyInfo {
	private Timer updateOnlineNumberTimer = null;
	
	private final static int ONLINE_NUMBER_UPDATE_INTERVAL = 5000;
	
	public LobbyInfo() {
	}
	
	public static native void processKeyValue(final int attribute, final String value);
	public static native void notifyPurchaseCheckBackButton(final boolean bOnBack);
	public static native void notifyPushToAnyLayer(final int infoID, final int leaveID);
	
	public static void startGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().startGetOnlineNumber();
	}
	public static void stopGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().stopGetOnlineNumber();
	}
	
	/**
	 * A repeated start cancels the earlier timer before creating a new one, so calling start twice
	 * does not double the polling rate.
	 */
	public void startGetOnlineNumber() {
		if(updateOnlineNumberTimer != null) {
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
		// The daemon flag keeps this timer thread from holding the JVM open.
		updateOnlineNumberTimer = new Timer("OnlineNumber", true);
		updateOnlineNumberTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				DataProcess.sendString("online_num");
			}
		},
		0, ONLINE_NUMBER_UPDATE_INTERVAL);
	}
	
	public void stopGetOnlineNumber() {
		if(updateOnlineNumberTimer != null) {
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
	}
	
}
