/*
 * setProperty opens the connection at once and makes it the handler's output stream, so records
 * published before that reach no stream. publish flushes the buffer after each record, so nothing
 * waits in it.
 */
package jeus.util.logging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Sends formatted records over a TCP connection to socket.host.addr:socket.host.port.
 */
public class SocketHandler extends StreamHandler implements JeusHandler {
	private String name;
	private String address;

	public void setProperty(Map properties) throws IOException {
		String host = String.valueOf(properties.get("socket.host.addr"));
		// The port must be numeric: if it is missing, String.valueOf gives "null" and parseInt
		// throws a NumberFormatException.
		int port = Integer.parseInt(String.valueOf(properties.get("socket.host.port")));
		Socket socket = new Socket(host, port);
		setOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		address = host + ":" + port;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		flush();
	}

	@Override
	public String toString() {
		return "SocketHandler[" + name + ", " + address + "]";
	}
}
