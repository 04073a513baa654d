/*
 * Sends one line to the connected server; PyroSocketClient implements it and hands itself to the
 * request processor for replies.
 */
package pyro.common.socket;

public interface SocketMessageSender {

	public void sendMessage(String message);

}
