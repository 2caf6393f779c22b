/*
 * Measures round-trip time to the server. Every 2000 ms a timer queues a PingParam, stamps its
 * send time and sends "_ping" with the reconnect sequence. processKeyValue treats each reply as
 * ending the oldest unanswered entry, sends the elapsed time back as "_PONG" and notifies native
 * code on the GL thread. If no reply cancels the 1000 ms lag task first, lag is reported and an
 * 8000 ms timeout is armed that disconnects with reconnect. Timer tasks and public methods lock
 * this instance around the shared fields.
 */
package com.sylelor.hbigtwo.Data;

import com.sylelor.hbigtwo.Communication.DataProcess;
import com.sylelor.hbigtwo.GameInstance;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PingData {
	/**
	 * Send and reply timestamps for one ping; -1 means not yet recorded.
	 */
	private class PingParam {
		private long beginMS = -1;
		private long endMS = -1;
		
		public PingParam() {
			
		}
		
		public void start() {
			beginMS = System.currentTimeMillis();
		}
		public void end() {
			endMS = System.currentTimeMillis();
			
			// With begin 1000 and end 1150, this sends "_PONG 150 0".
			DataProcess.sendString_(String.format("_PONG %d 0", endMS-beginMS));
		}
		public boolean hasEnded() {
			return (endMS >= 0) ? true:false;
		}
		public int getNetMS() {
			// An unanswered ping reports Integer.MAX_VALUE, so it reads as the worst case.
			return (int)((endMS < 0) ? Integer.MAX_VALUE:(endMS-beginMS));
		}
		public String getNetMSString() {
			return Long.toString(getNetMS());
		}
	}
	
	private final static int PING_PER_TIME = 2000;
	private final static int PING_TIMEOUT = 9000;	// 9 seconds
	private final static int PING_LAG = 1000;	// 1000ms: 1 second
	
	private Timer netTimer;
	private TimeoutTimerTask timeoutTimerTask;
	private LagTimerTask lagTimerTask;
	private Vector<PingParam> pingArray = new Vector<PingParam>();
	
	private boolean hasTimeout = false;
	
	public static int getNewestPingMS_() {
		return GameInstance.getSharedInstance().getPingData().getNewestPingMS();
	}
	public static void start_() {
		GameInstance.getSharedInstance().getPingData().start();
	}
	public static void end_() {
		GameInstance.getSharedInstance().getPingData().end();
	}
	
	private native boolean notifyTargetUpdateNetwork();
	private native void notifyTargetUpdateLag();
	private native void notifyTargetUpdateTimeout();
	
	public PingData() {
		
	}
	
	/**
	 * Restarts from a clean state: an old timer, timeout flag and ping history are discarded, and
	 * the first ping fires at once because the delay is 0.
	 */
	public synchronized void start() {
		if(netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		
		hasTimeout = false;
		timeoutTimerTask = null;
		
		pingArray.clear();
		
		netTimer = new Timer("PingPong", true);
		netTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized(PingData.this) {
					final PingParam pingParam = new PingParam();
					pingArray.addElement(pingParam);
				
					// Each new ping replaces the previous lag watch, so lag is measured only from
					// the newest ping.
					if(lagTimerTask != null) {
						lagTimerTask.cancel();
						lagTimerTask = null;
					}
					
					// If netTimer has been cancelled or cleared by end(), scheduling throws, and
					// this ping goes out without a lag watch.
					try {
						lagTimerTask = new LagTimerTask();
						netTimer.schedule(lagTimerTask, PING_LAG);						
					}catch(NullPointerException n) {
						
					}catch(IllegalStateException s) {
						
					}
					
					pingParam.start();
					DataProcess.sendString_(String.format("_ping 0 %d", GameInstance.getSharedInstance().getReconnector().getReconnectSequence()));
				}
			}
		}, 0, PING_PER_TIME);
	}
	
	/**
	 * Cancelling netTimer also drops any pending lag and timeout tasks, because they run on the
	 * same timer.
	 */
	public synchronized void end() {
		if(netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		
		pingArray.removeAllElements();
		
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				notifyTargetUpdateNetwork();
			}
		});
	}
		
	/**
	 * Clearing the flag lets the next lag task arm a fresh timeout.
	 */
	public synchronized void forceNotifyNetworkAlive() {
		if(timeoutTimerTask != null) {
			timeoutTimerTask.cancel();
			timeoutTimerTask = null;
		}
		hasTimeout = false;
	}
	
	public synchronized void processKeyValue(final int attribute, final String value) {
		// Update newest network status
		for(PingParam p:pingArray) {
			if(p.hasEnded() == false) {
				p.end();
				break;
			}
		}

		if(lagTimerTask != null) {
			lagTimerTask.cancel();
			lagTimerTask = null;
		}
		
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// When the native side returns false, the oldest entry is removed here instead of
				// being read through getNewestPingMS.
				if(notifyTargetUpdateNetwork() == false) {
					synchronized(PingData.this) {
						if(pingArray.size() > 0) {
							pingArray.removeElementAt(0);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Pops the oldest entry. It returns 0 when the queue is empty.
	 */
	public synchronized int getNewestPingMS() {
		int ret = 0;
		if(pingArray.size() > 0) {
			final PingParam p = pingArray.get(0);
			ret = p.getNetMS();
			pingArray.remove(0);
		}
		return ret;
	}
	
	public String getNewestPingMSString() {
		return Integer.toString(getNewestPingMS());
	}
	
	private class LagTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized(PingData.this) {
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						notifyTargetUpdateLag();
					}
				});
				
				try {
					// At most one timeout is pending. Once hasTimeout is set, none is armed again
					// until start or forceNotifyNetworkAlive clears it. The 1000 ms lag plus 8000
					// ms puts the timeout 9000 ms after the ping.
					if(timeoutTimerTask == null && hasTimeout == false) {
						timeoutTimerTask = new TimeoutTimerTask();
						netTimer.schedule(timeoutTimerTask, 8000L);
					}
				}catch(NullPointerException n) {
				
				}catch(IllegalStateException s) {
					
				}
			}
		}
	};
	
	private class TimeoutTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized(PingData.this) {
				hasTimeout = true;
				
				DataProcess.disconnectWithReconnect_();
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						notifyTargetUpdateTimeout();
					}
				});
			}
		}
	};
}
