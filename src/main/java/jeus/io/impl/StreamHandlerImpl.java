package jeus.io.impl;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import jeus.io.Selector;
import jeus.io.handler.ByteArrayIterator;
import jeus.io.handler.FineGrainedCloseStreamContentWriter;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

/**
 * One connection's socket with its content reader and writer. Messages read are handed to the
 * receiver, split from their header; messages written are framed by the content writer and put on
 * the wire by writeInternal of the subclass. State bits are kept with setState/unsetState; the
 * closed bit is set once.
 */
public abstract class StreamHandlerImpl implements StreamHandler {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");
	private static final int CLOSED_STATE = 0x1;

	protected final StreamContentReceiver listener;
	protected final StreamContentHandlerCreator creator;
	protected StreamContentReader contentReader;
	protected StreamContentWriter contentWriter;
	protected Selector selector;
	protected volatile boolean registered;
	protected volatile long lastWriteTime;
	private volatile long lastReadTime;
	private Socket socket;
	private int state;
	private final Object stateLock = new Object();

	protected StreamHandlerImpl(StreamContentReceiver listener, StreamContentHandlerCreator creator) {
		this.listener = listener;
		this.creator = creator;
	}

	protected abstract int getSelectorType();

	/**
	 * Puts the buffers on the wire; true when all were written at once.
	 */
	public abstract boolean writeInternal(Object[] buffers) throws IOException;

	public abstract Object getWriteLock();

	/**
	 * The reader and writer are made here, so the socket must be set before the first read.
	 */
	public void setSocket(Socket socket) throws IOException {
		this.socket = socket;
		contentReader = creator.createContentReader(this, getSelectorType());
		contentWriter = creator.createContentWriter(getSelectorType(), this);
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSelector(Selector selector) {
		this.selector = selector;
	}

	public Selector getSelector() {
		return selector;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void register() throws IOException {
		selector.addSelectItem(this);
		registered = true;
	}

	/**
	 * With cancel, the selector is asked to drop this handler; either way it counts as unregistered.
	 */
	public void deregister(boolean cancel) {
		if (cancel && registered && selector != null) {
			selector.removeSelectItem(this);
		}
		registered = false;
	}

	public void setState(int bits) {
		synchronized (stateLock) {
			state |= bits;
		}
	}

	public void unsetState(int bits) {
		synchronized (stateLock) {
			state &= ~bits;
		}
	}

	public boolean isInState(int bits) {
		synchronized (stateLock) {
			return (state & bits) == bits;
		}
	}

	public boolean isNotInState(int bits) {
		return !isInState(bits);
	}

	public boolean isClosed() {
		return isInState(CLOSED_STATE);
	}

	public void checkClosed() throws IOException {
		if (isClosed()) {
			throw new ClosedChannelException();
		}
	}

	/**
	 * Closes once: deregisters, closes reader, writer and socket, and reports a non-null cause to
	 * the receiver.
	 */
	public void close(Exception cause) {
		synchronized (stateLock) {
			if ((state & CLOSED_STATE) != 0) {
				if (logger.isLoggable(JeusMessage_Network._126_LEVEL)) {
					logger.log(JeusMessage_Network._126_LEVEL, JeusMessage_Network._126, this);
				}
				return;
			}
			state |= CLOSED_STATE;
		}
		if (logger.isLoggable(JeusMessage_Network._100_LEVEL)) {
			logger.log(JeusMessage_Network._100_LEVEL, JeusMessage_Network._100, this);
		}
		deregister(true);
		if (contentReader != null) {
			contentReader.close();
		}
		if (contentWriter instanceof FineGrainedCloseStreamContentWriter) {
			((FineGrainedCloseStreamContentWriter) contentWriter).preClose();
			contentWriter.close();
			((FineGrainedCloseStreamContentWriter) contentWriter).postClose();
		} else if (contentWriter != null) {
			contentWriter.close();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignore) {
		}
		if (logger.isLoggable(JeusMessage_Network._127_LEVEL)) {
			logger.log(JeusMessage_Network._127_LEVEL, JeusMessage_Network._127, this);
		}
		if (cause != null) {
			reportException(cause);
		}
	}

	public void reportException(Exception exception) {
		try {
			listener.receiveException(exception, this);
		} catch (Throwable t) {
			logger.log(JeusMessage_Network._125_LEVEL, JeusMessage_Network._125, listener, t);
		}
	}

	public Object readMessage() throws Exception {
		Object message = contentReader.readMessage();
		if (message != null && logger.isLoggable(JeusMessage_Network._101_LEVEL)) {
			logger.log(JeusMessage_Network._101_LEVEL, JeusMessage_Network._101, message);
		}
		return message;
	}

	/**
	 * A message read with a header comes as {message, header}; it is passed on split.
	 */
	public void dispatchMessage(Object message) {
		if (message instanceof Object[] && ((Object[]) message).length == 2 && ((Object[]) message)[1] instanceof byte[]) {
			Object[] parts = (Object[]) message;
			listener.receiveContent(parts[0], this, (byte[]) parts[1]);
		} else {
			listener.receiveContent(message, this, null);
		}
	}

	public void setLastReadTime(long time) {
		lastReadTime = time;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public boolean canWriteAsByte(Object toBeWritten) {
		return contentWriter.canWriteAsByte(toBeWritten);
	}

	public ByteBuffer createByteBuffer(int size) {
		return creator.createByteBuffer(size);
	}

	public boolean write(Object toBeWritten) throws IOException {
		return write(toBeWritten, (byte[]) null);
	}

	/**
	 * A message written in chunks is written under the write lock, so no other message comes
	 * between them.
	 */
	public boolean write(Object toBeWritten, byte[] header) throws IOException {
		checkClosed();
		if (toBeWritten instanceof ByteBuffer) {
			return write((ByteBuffer) toBeWritten, header);
		}
		if (canWriteAsByte(toBeWritten)) {
			ByteArrayIterator iterator = contentWriter.getBufferAsByte(toBeWritten, header);
			boolean result = true;
			iterator.beginIteration();
			try {
				synchronized (getWriteLock()) {
					while (iterator.hasNext()) {
						result = writeInternal((Object[]) iterator.next()) && result;
					}
				}
			} finally {
				iterator.endIteration();
			}
			return result;
		}
		Object[] buffers = contentWriter.getBufferToBeWrite(toBeWritten, header);
		return buffers == null || writeInternal(buffers);
	}

	public boolean write(byte[] bytes) throws IOException {
		return write(bytes, 0, bytes.length, null);
	}

	public boolean write(byte[] bytes, byte[] header) throws IOException {
		return write(bytes, 0, bytes.length, header);
	}

	public boolean write(byte[] bytes, int offset, int length) throws IOException {
		return write(bytes, offset, length, null);
	}

	public boolean write(byte[] bytes, int offset, int length, byte[] header) throws IOException {
		checkClosed();
		return writeInternal(contentWriter.getBufferToBeWrite(bytes, offset, length, header));
	}

	public boolean write(ByteBuffer buffer) throws IOException {
		return write(buffer, (byte[]) null);
	}

	public boolean write(ByteBuffer buffer, byte[] header) throws IOException {
		checkClosed();
		return writeInternal(contentWriter.getBufferToBeWrite(buffer, header));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + socket + "]";
	}
}
