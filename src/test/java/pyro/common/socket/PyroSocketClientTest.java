/*
 * Plays a line server on 127.0.0.1 for PyroSocketClient: registration, a round trip through the
 * processor and the reconnect after the server closes the connection.
 */
package pyro.common.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PyroSocketClientTest {
	@Test
	public void registersRepliesAndReconnects() throws Exception {
		// connected must count down twice, once for the first connection and once after the
		// reconnect.
		CountDownLatch connected = new CountDownLatch(2);
		CountDownLatch disconnected = new CountDownLatch(1);
		// Bound to loopback only; the accept timeout makes the test fail instead of hanging if the
		// client never connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(30000);
			PyroSocketClient client = new PyroSocketClient("test", "127.0.0.1", server.getLocalPort(), new SocketRequestProcessor() {
				public void process(String message, SocketMessageSender sender) {
					sender.sendMessage("ACK " + message);
				}
				public void connected(SocketEvent ev) {
					connected.countDown();
				}
				public void disconnected(SocketEvent ev) {
					disconnected.countDown();
				}
			});
			client.setRegTag("REG");
			// A daemon thread does not keep the JVM alive once the test ends.
			client.setDaemon(true);
			client.start();
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// The registration tag is the first line the client sends on each connection.
				assertEquals("REG", in.readLine());
				out.println("hello");
				assertEquals("ACK hello", in.readLine());
				// A send from the calling thread goes out on the same connection the reader thread
				// uses.
				client.sendMessage("from caller");
				assertEquals("from caller", in.readLine());
			}
			// Closing the accepted socket at the end of the block should make the client raise
			// disconnected.
			assertTrue(disconnected.await(20, TimeUnit.SECONDS));
			// The second accept waits for the client to reconnect, which again starts with the
			// tag.
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(10000);
				assertEquals("REG", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
			}
			assertTrue(connected.await(10, TimeUnit.SECONDS));
		}
	}
}
