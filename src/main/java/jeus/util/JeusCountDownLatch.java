package jeus.util;

import java.util.concurrent.CountDownLatch;

/**
 * A latch that carries the state a server reached, set by the count down that opens it. A
 * launcher waits on it for the server process it started.
 */
public class JeusCountDownLatch<T> extends CountDownLatch {
	private volatile T serverState;

	public JeusCountDownLatch(int count) {
		super(count);
	}

	/**
	 * Counts down with the reached state (null when the start failed) and the process id (-1
	 * then). A count down after the latch opened leaves the state as it was.
	 */
	public synchronized void countDown(T state, int pid) {
		if (getCount() > 0) {
			serverState = state;
			countDown();
		}
	}

	public T getServerState() {
		return serverState;
	}
}
