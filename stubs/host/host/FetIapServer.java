/*
 * Stand-in for the FET IAP server (a carrier billing service), on 127.0.0.1 only. It takes the
 * payment form that the FET login screen posts and refuses the payment, unless a test's own call
 * (answer) has told it otherwise; an approved payment gets an approval code of its own.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class FetIapServer {

	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private String code = "E04450001";
	private String message = "交易未獲授權。";
	private String otpStatus = "N";
	private boolean silent = false;
	private int approved = 0;

	private FetIapServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/iap/payment", this::pay);
		server.start();
	}

	public static FetIapServer start() throws IOException {
		return new FetIapServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/iap/payment";
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: how the server answers from now on (a null code leaves it out). */
	public synchronized void answer(String code, String message, String otpStatus) {
		this.code = code;
		this.message = message;
		this.otpStatus = otpStatus;
		silent = false;
	}

	/** A test's own call: the server answers nothing from now on. */
	public synchronized void answerNothing() {
		silent = true;
	}

	/** The forms posted so far, oldest first. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	private synchronized void pay(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		requests.add(form);
		System.out.println("fet-iap: payment " + form.get("itemId") + " " + form.get("amount") + " " + form.get("currency"));

		byte[] answer = new byte[0];
		if (!silent) {
			try {
				JSONObject json = new JSONObject().put("code", code).put("message", message).put("otpStatus", otpStatus);
				if ("E00000000".equals(code) && "Y".equalsIgnoreCase(otpStatus)) {
					json.put("approvedCode", String.format("AP%08d", ++approved));
				}
				answer = json.toString().getBytes("UTF-8");
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
