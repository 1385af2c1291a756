package jeus.io;

/**
 * Accepts connections on a listen address and hands each socket to its SocketListener.
 */
public interface Acceptor {
	void start(String name);

	void stop();

	boolean isRunning();
}
