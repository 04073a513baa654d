/*
 * Callbacks for socket connect and disconnect events, each given a SocketEvent.
 */
package pyro.common.socket;

public interface SocketListener {
	
	public void connected(SocketEvent ev);
	public void disconnected(SocketEvent ev);

}
