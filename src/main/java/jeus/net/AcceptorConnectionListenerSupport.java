package jeus.net;

/**
 * Base of accepting-side listeners: they never connect, keep no state on drained writes, and pass
 * control-packet data on unchanged.
 */
public abstract class AcceptorConnectionListenerSupport implements AcceptorConnectionListener {
	public void connectionConnected(SocketStream socketStream) {
		// only the connecting side is told of its connect
	}

	public Object getPiggybackData(int msgType, SocketStream socketStream, Object piggybackedData) {
		return piggybackedData;
	}

	public void writeDone(SocketStream socketStream) {
		// nothing waits for queued writes to drain
	}
}
