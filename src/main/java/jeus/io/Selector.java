package jeus.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.handler.StreamHandler;

/**
 * Drives the stream handlers registered with it: waits for their I/O events and runs them.
 * Handlers are given the interceptor as their selector, and only the events in eventFilter are
 * selected.
 */
public abstract class Selector {
	protected Selector interceptor = this;
	protected int eventFilter = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
	protected final AtomicInteger numOfSocket = new AtomicInteger();

	public abstract void addSelectItem(StreamHandler streamHandler) throws IOException;

	public abstract void updateSelectItem(StreamHandler streamHandler);

	public abstract void removeSelectItem(StreamHandler streamHandler);

	public abstract void destroySelector();

	public abstract ThreadGroup getThreadGroup();

	/**
	 * 1 for non-blocking, 2 for blocking I/O.
	 */
	public abstract int getSelectorType();

	public int getRegisteredSocketNum() {
		return numOfSocket.get();
	}

	protected void increaseRegisteredSocketNum() {
		numOfSocket.incrementAndGet();
	}

	protected void decreaseRegisteredSocketNum() {
		numOfSocket.decrementAndGet();
	}
}
