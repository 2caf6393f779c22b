/*
 * Gets network time over SNTP. requestTime sends one client packet stamped with the local clock,
 * then reads the server's timestamps back from the same buffer and turns them into a clock offset.
 * A successful call stores the corrected time together with the elapsedRealtime tick it belongs
 * to, so the current network time is getNtpTime() plus the ticks elapsed since
 * getNtpTimeReference(). Both getters return 0 until a request succeeds, and a failed request
 * leaves the last values in place.
 */
package com.sylelor.sdk.misc;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client: one request to a time server, and the network time it gives together
 * with the elapsed realtime at which it was taken.
 */
public class SntpClient {

	private static final String DEFAULT_HOST = "pool.ntp.org";
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// seconds from 1900-01-01 (NTP) to 1970-01-01 (Java)
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * Asks the host (the default time server when null) for the time; false when no answer comes
	 * within timeout milliseconds.
	 */
	public boolean requestTime(String host, int timeout){
		DatagramSocket socket = null;
		try{
			InetAddress address = InetAddress.getByName(host == null ? DEFAULT_HOST : host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// The first byte holds mode 3 in its low three bits and version 3 shifted above them:
			// 3 | 24 = 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// The arrival time is the send time plus the monotonic ticks elapsed, so a change of
			// the wall clock during the wait does not skew it.
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// The originate field holds the transmit stamp written above, echoed back by the
			// server. Example: originate 1000, receive 1100, transmit 1110 and response 1030 give
			// (100 + 80) / 2 = 90, so mNtpTime = 1120.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
			return true;
		}catch(Exception ex){
			Utils.Log(Log.DEBUG, "SntpClient : request failed " + ex.getMessage());
			return false;
		}finally{
			if(socket != null)socket.close();
		}
	}

	public long getNtpTime(){
		return mNtpTime;
	}

	public long getNtpTimeReference(){
		return mNtpTimeReference;
	}

	private long readTimeStamp(byte[] buffer, int offset){
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// Example: seconds 2208988801 and fraction 0x80000000 give 1 * 1000 + 500 = 1500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	private long read32(byte[] buffer, int offset){
		long value = 0;
		for(int i = 0; i < 4; i++){
			value = (value << 8) | (buffer[offset + i] & 0xff);
		}
		return value;
	}

	private void writeTimeStamp(byte[] buffer, int offset, long time){
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		// The fraction is the millisecond remainder scaled to units of 1/2^32 of a second: 1500 ms
		// leaves 500, which gives 0x80000000.
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		for(int i = 3; i >= 0; i--){
			buffer[offset + i] = (byte) seconds;
			buffer[offset + 4 + i] = (byte) fraction;
			seconds >>>= 8;
			fraction >>>= 8;
		}
	}
}
