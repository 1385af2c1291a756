package jeus.net;

import java.io.IOException;
import java.io.InterruptedIOException;

import jeus.util.WaitTimeoutException;

/**
 * ReplyListener a thread waits on for the reply to one request, at most the timeout given (zero
 * or less waits without limit). It unregisters itself once the wait ends.
 */
public class MsgSync implements ReplyListener {
	private final long timeout;
	private SocketStream socketStream;
	private int sequence;
	private boolean done;
	private Object reply;
	private Exception failure;

	public MsgSync(long timeout) {
		this.timeout = timeout;
	}

	public synchronized void registerSocketStream(SocketStream socketStream, int sequence) {
		this.socketStream = socketStream;
		this.sequence = sequence;
	}

	public synchronized void receiveMessage(Object message, SocketStream socketStream, Object controlInfo) {
		reply = message;
		done = true;
		notifyAll();
	}

	public synchronized void connectionClosed(Exception exception, SocketStream socketStream) {
		failure = exception != null ? exception : new IOException("The connection was closed before the reply: " + socketStream);
		done = true;
		notifyAll();
	}

	/**
	 * The remaining time is computed from the elapsed time, so a timeout of Long.MAX_VALUE cannot
	 * overflow.
	 */
	public Object waitReply() throws WaitTimeoutException, IOException {
		long start = System.currentTimeMillis();
		try {
			synchronized (this) {
				while (!done) {
					long remaining = timeout - (System.currentTimeMillis() - start);
					if (timeout > 0 && remaining <= 0) {
						throw new WaitTimeoutException("No reply within " + timeout + " ms from " + socketStream);
					}
					wait(timeout > 0 ? remaining : 0);
				}
				if (failure != null) {
					throw failure instanceof IOException ? (IOException) failure : new IOException(failure);
				}
				return reply;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for a reply from " + socketStream);
		} finally {
			SocketStream stream;
			synchronized (this) {
				stream = socketStream;
			}
			if (stream != null) {
				stream.unregisterReplyListener(sequence);
			}
		}
	}
}
