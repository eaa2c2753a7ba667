// Stand-in helper for the replacement place and weather servers (GeoNamesServer, PlacesServer,
// LocationAutocompleteServer, ForecastServer): the HTTP side they share, a small server on
// loopback that answers GET requests with the JSON its subclass computes from the path and the
// query parameters, and keeps the requests it got ("GET /path?query") and its answers so that a
// test can see what the app asked and was told.
package stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JsonServer {
	private final HttpServer mServer;
	private final List<String> mRequests = new ArrayList<String>();
	private final List<String> mAnswers = new ArrayList<String>();

	/** An answer: HTTP status and JSON text. */
	protected static class Answer {
		final int mStatus;
		final String mJson;

		public Answer(int status, Object json) {
			mStatus = status;
			mJson = json.toString();
		}
	}

	protected JsonServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getRawQuery();
				Answer answer;
				try {
					answer = "GET".equals(exchange.getRequestMethod()) ? answer(path, parseQuery(query))
							: new Answer(405, "{\"error\":\"method not allowed\"}");
				} catch (Exception e) {
					answer = new Answer(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
				}
				synchronized (mRequests) {
					mRequests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
					mAnswers.add(answer.mJson);
				}
				byte[] body = answer.mJson.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(answer.mStatus, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/** The answer to a GET of the path with these (decoded) query parameters. */
	protected abstract Answer answer(String path, Map<String, String> params) throws Exception;

	/** The server's base URL (scheme, host and port), for the app's setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The requests so far, as "METHOD /path?query". */
	public List<String> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	/** The JSON answers so far, in the order of getRequests(). */
	public List<String> getAnswers() {
		synchronized (mRequests) {
			return new ArrayList<String>(mAnswers);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	static Map<String, String> parseQuery(String raw) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (raw == null)
			return params;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The parameter as a number, NaN when missing or not a number. */
	protected static double number(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	protected static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
