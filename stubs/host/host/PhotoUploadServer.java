/*
 * Stand-in for the game's photo upload server, on loopback: it takes a multipart post of the
 * "photo" part with the session key in PSKEY, keeps the photo by session key and answers 200; a
 * post without a session key or a photo is refused (403).
 */
package host;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PhotoUploadServer implements Closeable {

	private static final String PATH = "/personalpage/upload_pic.php";

	private final HttpServer server;
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

	public PhotoUploadServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext(PATH, this::upload);
		server.start();
	}

	/** The upload URL, in the form GSPickers.setCustomUploadURL takes. */
	public String uploadUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?PSKEY=%s&rand=%d";
	}

	/** The photo last posted with the session key, or null. */
	public byte[] photo(String sessionKey) {
		return photos.get(sessionKey);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String sessionKey = "";
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("PSKEY=")) {
				sessionKey = pair.substring(6);
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] photo = "POST".equals(exchange.getRequestMethod()) ? part(body, contentType, "photo") : null;
		int status = HttpURLConnection.HTTP_FORBIDDEN;
		if (photo != null && !sessionKey.isEmpty()) {
			photos.put(sessionKey, photo);
			status = HttpURLConnection.HTTP_OK;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static byte[] part(byte[] body, String contentType, String name) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = "--" + contentType.substring(at + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		while (start >= 0) {
			int next = text.indexOf("\r\n" + boundary, start + boundary.length());
			int headEnd = text.indexOf("\r\n\r\n", start);
			if (next < 0 || headEnd < 0) {
				return null;
			}
			if (headEnd < next && text.substring(start, headEnd).contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, headEnd + 4, next);
			}
			start = next + 2;
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
