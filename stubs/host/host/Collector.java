/*
 * Stand-in for the analytics collector (a server): listens for the data client's datagrams on
 * UDP 127.0.0.1:5000, unpacks each (Base64, GZIP, JSON), prints it as "collector: {...}" and keeps
 * it. Tests read records() and await(); main() runs it alone to watch what arrives.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONValue;

public final class Collector {

	public static final int PORT = 5000;

	private static final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
	private static DatagramSocket socket;

	private Collector() {}

	public static void main(String[] args) throws Exception {
		start().join();
	}

	/** Starts listening once; later calls keep the running collector. */
	public static synchronized Thread start() throws Exception {
		if (socket != null) return null;
		final DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		socket = server;
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (!server.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					server.receive(packet);
					receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
				} catch (Exception e) {
					if (!server.isClosed()) System.out.println("collector: unreadable datagram " + e);
				}
			}
		}, "collector");
		thread.setDaemon(true);
		thread.start();
		System.out.println("collector: listening on udp 127.0.0.1:" + PORT);
		return thread;
	}

	public static synchronized void stop() {
		if (socket != null) socket.close();
		socket = null;
	}

	@SuppressWarnings("unchecked")
	private static void receive(String packed) throws Exception {
		byte[] gzip = Base64.getMimeDecoder().decode(packed);
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
			in.transferTo(json);
		}
		String text = json.toString(StandardCharsets.UTF_8);
		Map<String, Object> record = (Map<String, Object>) JSONValue.parse(text);
		System.out.println("collector: " + text);
		synchronized (Collector.class) {
			records.add(record);
			Collector.class.notifyAll();
		}
	}

	public static synchronized List<Map<String, Object>> records() {
		return new ArrayList<Map<String, Object>>(records);
	}

	public static synchronized void clear() {
		records.clear();
	}

	/** Waits until a kept record matches and returns it, or null after the timeout. */
	public static synchronized Map<String, Object> await(Predicate<Map<String, Object>> match, long millis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (Map<String, Object> record : records) {
				if (match.test(record)) return record;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			Collector.class.wait(left);
		}
	}
}
