/*
 * Stand-in for the native engine's side of the bridge: the record of every native call that the
 * engine's shadows receive. Each call prints one line and is kept in order for tests and examples.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sylelor.GSGameInstance;

public final class Engine {

	private static final List<String> calls = new ArrayList<String>();
	private static String sessionKey = null;

	private Engine() {}

	/** Records a call as "Class.method(arg, ...)" and prints it. */
	public static synchronized void record(String owner, String method, Object... args) {
		StringBuilder line = new StringBuilder(owner).append('.').append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) line.append(", ");
			line.append(args[i]);
		}
		String call = line.append(')').toString();
		System.out.println("engine: " + call);
		calls.add(call);
		Engine.class.notifyAll();
	}

	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
		sessionKey = null;
	}

	/** Waits until a recorded call starts with the prefix and returns it, or null after the timeout. */
	public static synchronized String await(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (String call : calls) {
				if (call.startsWith(prefix)) return call;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			Engine.class.wait(left);
		}
	}

	/** Runs everything queued on the GL thread so far. */
	public static void drainGL() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		GSGameInstance.getSharedInstance().runOnGLThread(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static synchronized void setSessionKey(String key) {
		sessionKey = key;
	}

	static synchronized String sessionKey() {
		return sessionKey;
	}
}
