/*
 * Sends byte arrays as fire-and-forget UDP datagrams to DataClientCore.SERVER_HOST on port 5000.
 * execute only queues a runnable on one background thread, so callers return at once and sends go
 * out one at a time in the order they were queued. Each send opens and closes its own socket, and
 * failures are only logged.
 */
package com.sylelor.sdk.misc;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Custom on execute socket communication
 *
 */
public final class SocketRequest {

	/**
	 * Sends the packed data as a UDP datagram to the server host.
	 */
	public static void execute(byte[] buffer) {
		socketExecutor.execute(new SocketRunner(buffer));
	}

	private static class SocketRunner implements Runnable {
		private final byte[] buffer;

		private SocketRunner(byte[] buffer) {
			this.buffer = buffer;
		}

		@Override
		public void run() {

			try {
				// The host name is resolved again for every send.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(DataClientCore.SERVER_HOST), SOCKET_PORT);
				DatagramSocket ds = new DatagramSocket();
				try {
					ds.send(packet);
				} finally {
					ds.close();
				}
			} catch ( Exception ex ){
				Utils.Log(Log.DEBUG, "SocketRequest : exception " + ex.getMessage());
			}
		}

	}

	private static final int SOCKET_PORT = 5000;
	private static final int DEFAULT_READ_TIMEOUT = 10000;
	/** Executor to use with ongoing operations */
	private static Executor socketExecutor = Executors.newSingleThreadExecutor();
}
