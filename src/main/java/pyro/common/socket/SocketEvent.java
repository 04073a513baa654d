/*
 * A connect or disconnect event: its text and the PyroSocketClient that raised it as source.
 */
package pyro.common.socket;

import java.util.EventObject;

public class SocketEvent extends EventObject {

	private String message;

	public SocketEvent(String message, Object source) {
		super(source);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
