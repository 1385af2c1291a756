package jeus.net.connection;

import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.asynchronous.FutureSocketStream;

/**
 * Entry of a ConnectionManager for one listening remote endpoint: the stream to it, and the future
 * of a connect to it in progress.
 */
public class Connection {
	private final SocketID socketID;
	private SocketStream socketStream;
	private FutureSocketStream futureSocketStream;

	Connection(SocketID socketID) {
		this.socketID = socketID;
	}

	public SocketID getSocketID() {
		return socketID;
	}

	public SocketStream getSocketStream() {
		return socketStream;
	}

	void setSocketStream(SocketStream socketStream) {
		this.socketStream = socketStream;
	}

	public FutureSocketStream getFutureSocketStream() {
		return futureSocketStream;
	}

	void setFutureSocketStream(FutureSocketStream futureSocketStream) {
		this.futureSocketStream = futureSocketStream;
	}
}
