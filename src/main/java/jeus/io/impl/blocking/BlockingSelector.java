package jeus.io.impl.blocking;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.io.Selector;
import jeus.io.handler.StreamHandler;

/**
 * Selector of the blocking mode: nothing is selected, each added handler reads on a daemon thread
 * of its own for the life of its connection.
 */
public class BlockingSelector extends Selector {
	private final String name;
	private final ThreadGroup threadGroup;
	private final Set<StreamHandler> handlers = ConcurrentHashMap.newKeySet();

	public BlockingSelector(String name) {
		this.name = name;
		this.threadGroup = new ThreadGroup("BlockingSelector-" + name);
	}

	@Override
	public void addSelectItem(StreamHandler streamHandler) throws IOException {
		if (streamHandler.isRegistered() || !handlers.add(streamHandler)) {
			return;
		}
		streamHandler.setSelector(interceptor);
		streamHandler.setRegisterAction();
		increaseRegisteredSocketNum();
		Thread thread = new Thread(threadGroup, (Runnable) streamHandler, name + "-Reader-" + streamHandler.getSocket());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A blocking reader always reads, so it has no interest set to change.
	 */
	@Override
	public void updateSelectItem(StreamHandler streamHandler) {
		throw new UnsupportedOperationException("Blocking stream handlers have no selectable events: " + streamHandler);
	}

	@Override
	public void removeSelectItem(StreamHandler streamHandler) {
		if (handlers.remove(streamHandler)) {
			streamHandler.setCancelAction();
			decreaseRegisteredSocketNum();
		}
	}

	@Override
	public void destroySelector() {
		for (StreamHandler streamHandler : handlers) {
			streamHandler.close(new IOException("Selector destroyed"));
		}
	}

	@Override
	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	@Override
	public int getSelectorType() {
		return 2;
	}

	@Override
	public String toString() {
		return "BlockingSelector:" + name;
	}
}
