package jeus.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives the sockets an acceptor accepts.
 */
public interface SocketListener {
	void onSocket(Socket socket) throws IOException;
}
