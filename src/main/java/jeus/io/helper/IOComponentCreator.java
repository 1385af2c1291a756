package jeus.io.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import jeus.io.Acceptor;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.blocking.BlockingSelector;
import jeus.io.impl.blocking.BlockingStreamHandler;
import jeus.io.impl.blocking.SocketAcceptor;
import jeus.io.impl.nio.ChannelAcceptor;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.NonBlockingChannelAcceptor;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.server.work.ManagedThreadPool;
import jeus.util.properties.JeusNetProperties;

/**
 * Makes the I/O parts of one selector type: acceptors, selectors and stream handlers. Type 1 is
 * non-blocking (channels on selector threads, with the given write limits); type 2 is blocking (a
 * reader thread per connection, and SSL). A reader holds its thread for the life of its
 * connection, so readers do not run on a given pool, which would lose those threads and see them
 * as stuck. One selector set serves both reads and writes, so the dual-selector flag has no
 * effect.
 */
public class IOComponentCreator {
	protected final int selectorType;
	protected final String name;
	private final int writeLimit;
	private final int writeRestart;
	private final int writeRepeat;

	public IOComponentCreator(int selectorType, String name) {
		this(selectorType, name, JeusNetProperties.WRITE_REPEAT_COUNT, JeusNetProperties.WRITE_LIMIT, JeusNetProperties.WRITE_RESTART);
	}

	public IOComponentCreator(int selectorType, String name, ManagedThreadPool threadPool) {
		this(selectorType, name);
	}

	public IOComponentCreator(int selectorType, String name, int writeRepeat, int writeLimit, int writeRestart) {
		this.selectorType = selectorType;
		this.name = name;
		this.writeLimit = writeLimit;
		this.writeRestart = writeRestart;
		this.writeRepeat = writeRepeat;
	}

	public int getSelectorType() {
		return selectorType;
	}

	/**
	 * A null host listens on every address.
	 */
	public Acceptor createAcceptor(String host, int port, SocketListener listener, SSLContext sslContext, SSLConfig sslConfig,
			int backlog) throws IOException {
		InetAddress address = host == null ? null : InetAddress.getByName(host);
		if (selectorType == 2) {
			return new SocketAcceptor(address, port, listener, sslContext, sslConfig, backlog);
		}
		if (JeusNetProperties.NONBLOCKING_ACCEPTOR) {
			return new NonBlockingChannelAcceptor(port, listener, backlog, address);
		}
		return new ChannelAcceptor(port, listener, backlog, address);
	}

	/**
	 * More than one non-blocking selector are grouped behind one that adds handlers to them in
	 * turn.
	 */
	public Selector createSelector(String name, int selectorCount, boolean useDualSelector) {
		if (selectorType == 2) {
			return new BlockingSelector(name);
		}
		if (selectorCount <= 1) {
			return NIOSelector.open(name, true);
		}
		return new SelectorGroup(name, selectorCount);
	}

	public StreamHandlerImpl createStreamHandler(StreamContentReceiver receiver, StreamContentHandlerCreator contentHandlerCreator) {
		if (selectorType == 2) {
			return new BlockingStreamHandler(receiver, contentHandlerCreator);
		}
		return new NIOStreamHandler(receiver, contentHandlerCreator, writeLimit, writeRestart, writeRepeat);
	}

	/**
	 * Non-blocking selectors that take new handlers in turn. An added handler gets its member
	 * selector as its own, so later updates and removals reach that member directly.
	 */
	private static class SelectorGroup extends Selector {
		private final Selector[] selectors;
		private final AtomicInteger next = new AtomicInteger();

		SelectorGroup(String name, int count) {
			selectors = new Selector[count];
			for (int i = 0; i < count; i++) {
				selectors[i] = NIOSelector.open(name + "-" + i, true);
			}
		}

		@Override
		public void addSelectItem(StreamHandler streamHandler) throws IOException {
			selectors[(next.getAndIncrement() & Integer.MAX_VALUE) % selectors.length].addSelectItem(streamHandler);
		}

		@Override
		public void updateSelectItem(StreamHandler streamHandler) {
			((StreamHandlerImpl) streamHandler).getSelector().updateSelectItem(streamHandler);
		}

		@Override
		public void removeSelectItem(StreamHandler streamHandler) {
			((StreamHandlerImpl) streamHandler).getSelector().removeSelectItem(streamHandler);
		}

		@Override
		public void destroySelector() {
			for (Selector selector : selectors) {
				selector.destroySelector();
			}
		}

		/**
		 * The group has no thread of its own; each member has its own group.
		 */
		@Override
		public ThreadGroup getThreadGroup() {
			return null;
		}

		@Override
		public int getSelectorType() {
			return 1;
		}

		@Override
		public int getRegisteredSocketNum() {
			int count = 0;
			for (Selector selector : selectors) {
				count += selector.getRegisteredSocketNum();
			}
			return count;
		}
	}
}
