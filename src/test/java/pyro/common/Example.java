/*
 * A short example of the caller's part, not a test. Args: http_port [host port]. It runs a
 * PyroHttpServer that answers action=hello with "Hello " and the name parameter and, when a host
 * and port are given, a PyroSocketClient that answers each received line with "ACK " and the line.
 */
package pyro.common;

import pyro.common.http.PyroHttpServer;
import pyro.common.socket.PyroSocketClient;
import pyro.common.socket.SocketEvent;
import pyro.common.socket.SocketMessageSender;
import pyro.common.socket.SocketRequestProcessor;
import pyro.common.util.PyroLogger;

public class Example {

	private static PyroLogger log = PyroLogger.getLogger(Example.class);

	public static void main(String[] args) {
		int http_port = Integer.parseInt(args[0]);
		PyroHttpServer server = new PyroHttpServer(http_port);
		server.registerHttpRequestHandler("action", "hello", (http_method, url, params) -> "Hello " + params.get("name"));
		server.run();

		if (args.length < 3) {
			return;
		}
		PyroSocketClient client = new PyroSocketClient("example", args[1], Integer.parseInt(args[2]), new SocketRequestProcessor() {
			public void process(String message, SocketMessageSender sender) {
				sender.sendMessage("ACK " + message);
			}
			public void connected(SocketEvent ev) {
				log.info("connected : " + ev.getMessage());
			}
			public void disconnected(SocketEvent ev) {
				log.info("disconnected : " + ev.getMessage());
			}
		});
		client.setRegTag("EXAMPLE");
		client.start();
	}
}
