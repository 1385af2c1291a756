/*
 * Base for the acceptors. A subclass binds in its constructor through initServerSocket, start runs
 * the subclass's accept loop, and the loop reports each accept through acceptSucceed or
 * acceptFailed. Failures in a row are counted in failCount, which only the accept thread touches.
 * stop flips the running flag and then calls destroyInternal, and the loop checks that flag to
 * tell a shutdown from a real failure.
 */
package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * Acceptor whose accept loop (run) runs on one daemon thread of its own while isRunning. After
 * ACCEPT_FAIL_LIMIT failures in a row the acceptor counts as corrupted.
 */
public abstract class SingleAcceptor implements Acceptor, Runnable {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

	protected int listenPort;
	private volatile boolean running;
	private int failCount;
	private String name;

	protected void initServerSocket(InetAddress listenHost, int listenPort, ServerSocket socket, int backlog) throws IOException {
		InetSocketAddress address = new InetSocketAddress(listenHost, listenPort);
		if (logger.isLoggable(JeusMessage_Network._1_LEVEL)) {
			logger.log(JeusMessage_Network._1_LEVEL, JeusMessage_Network._1, address);
		}
		// Reuse-address and the receive buffer size are set before bind, since a server socket
		// takes them from the bind onward.
		socket.setReuseAddress(true);
		// A size of zero or less keeps the platform's default buffer.
		if (JeusNetProperties.SOCKET_RECV_BUFFER_SIZE > 0) {
			int previous = socket.getReceiveBufferSize();
			socket.setReceiveBufferSize(JeusNetProperties.SOCKET_RECV_BUFFER_SIZE);
			if (logger.isLoggable(JeusMessage_Network._11_LEVEL)) {
				logger.log(JeusMessage_Network._11_LEVEL, JeusMessage_Network._11, address, previous, socket.getReceiveBufferSize());
			}
		}
		try {
			socket.bind(address, backlog);
		} catch (IOException e) {
			logger.log(JeusMessage_Network._10_LEVEL, JeusMessage_Network._10, address, e);
			throw e;
		}
		// The port is read back from the bound socket, so a requested port of 0 becomes the
		// ephemeral port chosen, which toString then shows.
		this.listenPort = socket.getLocalPort();
	}

	public synchronized void start(String name) {
		if (running) {
			return;
		}
		this.name = name;
		// Set before the thread starts, so the loop's first isRunning check sees true; the lock
		// keeps two calls from starting two threads.
		running = true;
		Thread thread = new Thread(this, name + "-Acceptor");
		thread.setDaemon(true);
		thread.start();
		if (logger.isLoggable(JeusMessage_Network._2_LEVEL)) {
			logger.log(JeusMessage_Network._2_LEVEL, JeusMessage_Network._2, this);
		}
	}

	public void stop() {
		synchronized (this) {
			if (!running) {
				return;
			}
			// Only the call that clears the flag goes on, so destroyInternal runs once per start.
			running = false;
		}
		if (logger.isLoggable(JeusMessage_Network._4_LEVEL)) {
			logger.log(JeusMessage_Network._4_LEVEL, JeusMessage_Network._4, this);
		}
		destroyInternal();
		if (logger.isLoggable(JeusMessage_Network._3_LEVEL)) {
			logger.log(JeusMessage_Network._3_LEVEL, JeusMessage_Network._3, this);
		}
	}

	public boolean isRunning() {
		return running;
	}

	protected void acceptSucceed() {
		failCount = 0;
	}

	protected void acceptFailed(IOException e) {
		if (logger.isLoggable(JeusMessage_Network._6_LEVEL)) {
			logger.log(JeusMessage_Network._6_LEVEL, JeusMessage_Network._6, this, e);
		}
		// With a limit of 3, two failures and then a success reset the count to 0. Three in a row
		// reset it and call acceptorCorrupted, so an override that repairs itself starts counting
		// again from zero.
		if (++failCount >= JeusNetProperties.ACCEPT_FAIL_LIMIT) {
			failCount = 0;
			acceptorCorrupted();
		}
	}

	/**
	 * Stops the acceptor; subclasses that can repair themselves override this.
	 */
	protected void acceptorCorrupted() {
		if (logger.isLoggable(JeusMessage_Network._9_LEVEL)) {
			logger.log(JeusMessage_Network._9_LEVEL, JeusMessage_Network._9, this);
		}
		stop();
	}

	/**
	 * Releases the listen socket, which also ends a blocked accept.
	 */
	protected abstract void destroyInternal();

	@Override
	public String toString() {
		// name stays null until start is called.
		return getClass().getSimpleName() + "[" + name + ":" + listenPort + "]";
	}
}
