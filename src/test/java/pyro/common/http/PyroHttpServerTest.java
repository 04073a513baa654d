/*
 * Runs PyroHttpServer on a free port and checks that requests reach the handler chosen by a
 * parameter's value, from the query string or a POST form, and the default handler once set.
 */
package pyro.common.http;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class PyroHttpServerTest {
	private static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port; the socket is closed on return so the
		// server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String request(int port, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// With a form body the request becomes a POST, the only method whose body
		// HttpParameterFilter reads.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		// Every request, even one that matches no handler, is expected to answer 200.
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void routesByParameterValue() throws Exception {
		int port = freePort();
		PyroHttpServer server = new PyroHttpServer(port);
		server.registerHttpRequestHandler("action", "a", (method, url, params) -> "a " + method + " " + params.get("name"));
		server.registerHttpRequestHandler("action", "b", (method, url, params) -> "b " + params.get("name"));
		server.run();
		// URLDecoder turns + into a space, so name=b+c gives "b c".
		assertEquals("a GET b c", request(port, "/x.htm?action=a&name=b+c", null));
		// Pairs are split on & before decoding, so %26 stays inside the value as "d&e".
		assertEquals("b d&e", request(port, "/x.html", "action=b&name=d%26e"));
		// No handler is registered for action z, and the body is expected to be empty.
		assertEquals("", request(port, "/x.htm?action=z", null));
	}

	@Test
	public void defaultHandlerTakesEveryRequest() throws Exception {
		int port = freePort();
		PyroHttpServer server = new PyroHttpServer(port);
		// The default handler receives the path with its query string, as the expected text shows.
		server.setDefaultHttpRequestHandler((method, url, params) -> "default " + url);
		server.run();
		assertEquals("default /y.htm?action=a", request(port, "/y.htm?action=a", null));
	}
}
