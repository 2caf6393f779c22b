/*
 * Stand-in for the CHT SimPay gateway (a carrier billing service, not rebuilt): HTTP on 127.0.0.1.
 * It takes the order query and the payment as SimPayPanel posts them and answers in the reply keys
 * that the panel's settings (src/main/assets/h) name. Each query opens an order with a new
 * transaction id and merchant key. It approves no payment unless a test's own call to approve()
 * says so; the approval is used up by the next payment. A test's own call to answerNextPayment()
 * gives the next payment a reply body of its choosing.
 */
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SimPayGateway {

	private final List<String> settings;
	private final HttpServer server;
	private final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
	private final SecureRandom random = new SecureRandom();
	private final String amount = "50"; // the price of every order
	private boolean pinRequired;
	private String approvedToken;
	private String paymentAnswer;
	private int orders;

	public SimPayGateway() throws IOException {
		settings = Files.readAllLines(Paths.get("src/main/assets/h"), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address a caller gives the screen as AuthURL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether the next queries answer that the subscriber must give a PIN. */
	public synchronized void requirePin(boolean pinRequired) {
		this.pinRequired = pinRequired;
	}

	/** Approves the next payment, for the given token. */
	public synchronized void approve(String token) {
		approvedToken = token;
	}

	/** Answers the next payment with this body, as it stands. */
	public synchronized void answerNextPayment(String body) {
		paymentAnswer = body;
	}

	/** The forms posted so far to the path ("query" or "pay" as the settings name them). */
	public synchronized List<Map<String, String>> forms(String path) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> form : forms) {
			if (("/" + path).equals(form.get(":path"))) found.add(form);
		}
		return found;
	}

	// The settings file's line n (1-based), as SimPayPanel reads them.
	private String key(int line) {
		return settings.get(line - 1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put(":path", exchange.getRequestURI().getPath());
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		JSONObject reply = new JSONObject();
		String answer = null;
		int status = 200;
		try {
			synchronized (this) {
				forms.add(form);
				if (form.get(":path").equals("/" + key(36))) {
					orders++;
					StringBuilder merchantKey = new StringBuilder();
					for (int i = 0; i < 20; i++) merchantKey.append("0123456789ABCDEF".charAt(random.nextInt(16)));
					reply.put(key(37), String.format("T%06d", orders));
					reply.put(key(38), String.valueOf(form.get(key(58))));
					reply.put(key(39), amount);
					reply.put(key(40), merchantKey.toString());
					reply.put(key(41), "000");
					reply.put(key(42), "OK");
					reply.put(key(43), String.valueOf(pinRequired));
					reply.put(key(66), "");
				} else if (form.get(":path").equals("/" + key(35))) {
					answer = paymentAnswer;
					paymentAnswer = null;
					if (approvedToken == null) {
						reply.put(key(44), "Fail");
						reply.put(key(45), "301");
						reply.put(key(46), "NOT_APPROVED");
					} else {
						reply.put(key(44), "Success");
						reply.put(key(45), "000");
						reply.put(key(46), "SUCCESS");
						reply.put(key(47), approvedToken);
						approvedToken = null;
					}
				} else {
					status = 404;
				}
			}
		} catch (JSONException e) {
			status = 500;
		}
		byte[] out = (answer != null ? answer : reply.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
