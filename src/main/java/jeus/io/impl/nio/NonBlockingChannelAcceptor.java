/*
 * Accepts TCP connections on a non-blocking server channel and hands each accepted socket to a
 * SocketListener. The constructor opens the channel and a selector and registers OP_ACCEPT. run()
 * then loops while the acceptor is running. It selects with a timeout and tracks empty wakeups;
 * too many of them in a short span trigger a selector rebuild. A latch shared between run() and
 * destroyInternal() lets shutdown wait until the loop has exited before it closes the channel and
 * the selector.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import jeus.io.SingleAcceptor;
import jeus.io.SocketListener;
import jeus.net.log.JeusMessage_Network;
import jeus.util.properties.JeusNetProperties;

public class NonBlockingChannelAcceptor extends SingleAcceptor {
	private final ServerSocketChannel serverSocketChannel;
	private final SocketListener socketListener;
	private Selector acceptSelector;
	private volatile CountDownLatch latch;

	public NonBlockingChannelAcceptor(int listenPort, SocketListener socketListener, int backlog, InetAddress listenHost)
			throws IOException {
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.configureBlocking(false);
		this.socketListener = socketListener;
		acceptSelector = Selector.open();

		// A zero count lets destroyInternal() return at once if run() never started.
		latch = new CountDownLatch(0);

		initServerSocket(listenHost, listenPort, serverSocketChannel.socket(), backlog);
	}

	@Override
	protected void initServerSocket(InetAddress listenHost, int listenPort, ServerSocket socket, int backlog)
			throws IOException {
		super.initServerSocket(listenHost, listenPort, socket, backlog);
		serverSocketChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
	}

	@Override
	public void run() {
		// A fresh latch of one is counted down in the finally block, so destroyInternal() blocks
		// until this loop exits.
		latch = new CountDownLatch(1);
		int zeroSelectedCount = 0;
		long lastResetTime = 0L;
		try {
			for (; isRunning();) {
				SocketChannel socketChannel = null;
				try {
					/**
					 * 일정시간동안 동작할 방법을 찾아야함.
					 */
					int nKeys = acceptSelector.select(JeusNetProperties.SELECT_TIMEOUT);

					//wakeup에 의해 깨워지고, 더이상 accept할 것이 없다면,
					Set<SelectionKey> selectedKeys = acceptSelector.selectedKeys();
					// Only one key is handled per pass and the rest stay in the selected set, so a
					// non-empty set is processed even when select() returns 0.
					if (nKeys != 0 || !selectedKeys.isEmpty()) {
						zeroSelectedCount = 0;
						Iterator<SelectionKey> selectedKeyIterator = selectedKeys.iterator();
						SelectionKey selectedKey = selectedKeyIterator.next();
						if (selectedKey.isAcceptable()) {
							//실제로 소켓을 가져오는 부분
							socketChannel = serverSocketChannel.accept();

							//여기서 받은 값은 처리할 필요가 없다고 판단된다.
							if (!isRunning()) {
								// On a non-blocking channel, accept() returns null when no
								// connection is pending, so null is checked before each use.
								if (socketChannel != null) {
									try {
										socketChannel.close();
									} catch (IOException ignore) {
									}
								}
								return;
							}
							if (socketChannel != null) {
								if (logger.isLoggable(JeusMessage_Network._5_LEVEL)) {
									logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, socketChannel);
								}
								socketListener.onSocket(socketChannel.socket());
							}

							acceptSucceed();
						}

						// Removing the key stops the next select() from reporting the same key
						// again.
						selectedKeyIterator.remove();
					} else {
						// Empty wakeups are counted from lastResetTime. For example, with a
						// timeout of 1000 ms and a limit of 5, more than 5 empty returns within
						// 5000 ms means select() is returning early, and the selector is rebuilt.
						if (zeroSelectedCount > JeusNetProperties.SELECT_WAKE_LIMIT) {  // 갯수를 넘었음.
							if (System.currentTimeMillis() - lastResetTime
									< JeusNetProperties.SELECT_TIMEOUT * JeusNetProperties.SELECT_WAKE_LIMIT) {
								//비어있는것과 다른 것으로 발견된다.
								if (logger.isLoggable(JeusMessage_Network._8_LEVEL)) {
									logger.log(JeusMessage_Network._8_LEVEL, JeusMessage_Network._8, this);
								}
								acceptorCorrupted();
							}

							zeroSelectedCount = 0;
						}

						if (zeroSelectedCount == 0) {
							lastResetTime = System.currentTimeMillis();
						}

						zeroSelectedCount++;
					}
				} catch (IOException e) {
					if (socketChannel != null) {
						try {
							socketChannel.close();
						} catch (IOException ignore) {
						}
					}

					/**
					 * accept중에 serverSocketChannel이 close되어 있는 상태에서 acceptor가 종료되도록 동작해야 한다.
					 */
					if (!isRunning()) {
						return;
					}

					if (e instanceof ClosedByInterruptException) {
						// Clears the thread's interrupt flag before the loop ends.
						Thread.interrupted();
						if (logger.isLoggable(JeusMessage_Network._6_LEVEL)) {
							logger.log(JeusMessage_Network._6_LEVEL, JeusMessage_Network._6, this, e);
						}
						return;
					}
					acceptFailed(e);
				} catch (Throwable e) {
					if (logger.isLoggable(JeusMessage_Network._6_LEVEL)) {
						logger.log(JeusMessage_Network._6_LEVEL, JeusMessage_Network._6, this, e);
					}
					return;
				}
			}
		} finally {
			latch.countDown();
		}
	}

	@Override
	protected void destroyInternal() {
		// Wakes the blocked select() so the loop can see that isRunning() has changed.
		acceptSelector.wakeup();
		boolean interrupted = false;
		for (;;) {
			try {
				latch.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		// The interrupt flag is restored only after the latch is reached, so waiting is never cut
		// short.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

		try {
			serverSocketChannel.close();
		} catch (IOException ignore) {
		}

		try {
			acceptSelector.close();
		} catch (IOException ignore) {
		}
	}

	@Override
	protected void acceptorCorrupted() {
		replaceSelector();
	}

	/**
	 * Selector rebuilding algorithm
	 */
	private void replaceSelector() {
		Selector newSelector = null;
		int trycount = 0;
		// Each failed attempt closes the half-built selector and sleeps for an interval that grows
		// linearly (1x, 2x, 3x the base interval) before the next try.
		while (trycount < JeusNetProperties.REPLACE_SELECTOR_TRY_LIMIT) {
			try {
				newSelector = Selector.open();

				Set<SelectionKey> keys = acceptSelector.keys();
				for (SelectionKey oldSelectorKey : keys) {
					if (oldSelectorKey.isValid()) {
						// Old keys are cancelled so the channel can be registered with the new
						// selector.
						oldSelectorKey.cancel();
					}
				}
				serverSocketChannel.register(newSelector, SelectionKey.OP_ACCEPT);
			} catch (IOException e) {
				if (newSelector != null) {
					try {
						newSelector.close();
					} catch (IOException ignore) {
					}
					newSelector = null;
				}
				if (logger.isLoggable(JeusMessage_Network._7_LEVEL)) {
					logger.log(JeusMessage_Network._7_LEVEL, JeusMessage_Network._7, this, trycount + 1, e);
				}

				try {
					Thread.sleep(JeusNetProperties.REPLACE_SELECTOR_TRY_INTERVAL * (trycount + 1));
				}
				catch (InterruptedException ignore) {
				}

				trycount++;
				continue;
			}

			// The field is switched before the old selector is closed, so run() uses the new
			// selector on its next pass.
			Selector old = acceptSelector;
			acceptSelector = newSelector;
			try {
				old.close();
			} catch (Exception ignore) {
			}

			return;

		}

		if (logger.isLoggable(JeusMessage_Network._9_LEVEL)) {
			logger.log(JeusMessage_Network._9_LEVEL, JeusMessage_Network._9, this);
		}
		// Once every attempt has failed, the latch is released here so destroyInternal(), reached
		// through stop(), does not wait on it.
		latch.countDown();
		stop();
	}
}
