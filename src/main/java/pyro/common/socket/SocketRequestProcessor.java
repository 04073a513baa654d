/*
 * Handles each line received by PyroSocketClient, replying through the given sender; it also
 * hears the client's connect and disconnect events.
 */
package pyro.common.socket;

public interface SocketRequestProcessor extends SocketListener {

	public void process(String message, SocketMessageSender sender);

}
