/*
 * Socket stream handler driven by a selector: waked receives ready events, flushes queued output
 * when writable and then reads and dispatches messages when readable. Writers first try a direct
 * channel write; whatever does not go out is appended to waitingListToBeWritten, OP_WRITE interest
 * is added, and writeBuffers later drains the queue head-first. The monitor of
 * waitingListToBeWritten guards both the queue and totalBytes, eventLock guards eventOps, and
 * writeBlocker is where writers wait while WRITE_BLOCK_STATE is set. Writers are held once queued
 * bytes exceed writeLimit, and are released after the drain brings them below writeRestart or on
 * close.
 */
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import jeus.io.Selector;
import jeus.io.handler.ByteArrayIterator;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.net.NetworkControlPacket;
import jeus.net.log.JeusMessage_Network;
import jeus.util.ByteUtil;
import jeus.util.properties.JeusNetProperties;

public class NIOStreamHandler extends StreamHandlerImpl {
	/**
	 * State bit set when queued bytes pass writeLimit; cleared by writeBuffers below writeRestart
	 * or by clearWaitingListToBeWritten on close.
	 */
	private static final int WRITE_BLOCK_STATE = 0x4;
	private final Object writeLock = new Object();
	private SocketChannel channel;
	private SelectionKey selItem;
	/**
	 * Compared with the current thread's group in writeInternal, so threads of the selector's
	 * group are never made to wait on writeBlocker.
	 */
	private ThreadGroup selectorThreadGroup;

	private final Object eventLock = new Object();
	/**
	 * Interest set reported to the selector; OP_READ from the constructor, OP_WRITE added only
	 * while output is queued. Changed under eventLock.
	 */
	private int eventOps;

	/**
	 * Entries are either a ByteBuffer[] or a one-element ByteBufferFutureWrite[] carrying the
	 * buffers and the future to complete; the head entry is the one being written.
	 */
	private final LinkedList<Object[]> waitingListToBeWritten = new LinkedList<Object[]>();

	private final Object writeBlocker = new Object();

	/**
	 * Bytes still unsent in queued entries: added at enqueue by afterPutWriteBuffer and subtracted
	 * only by writes made from writeBuffers.
	 */
	private int totalBytes;
	private int writeRestart;
	private int writeLimit;
	/**
	 * When positive, caps how many progressing channel writes one writeResults call makes before
	 * giving up the turn.
	 */
	private int writeRepeat;
	/**
	 * Time of the first zero-progress write in the current stall, 0 when not stalled; reset on any
	 * progress.
	 */
	private long firstWriteFailTime;

	public NIOStreamHandler(StreamContentReceiver listener, StreamContentHandlerCreator creator, int writeLimit, int writeRestart, int writeRepeat) {
		super(listener, creator);
		eventOps = SelectionKey.OP_READ;
		this.writeRestart = writeRestart;
		this.writeLimit = writeLimit;
		this.writeRepeat = writeRepeat;
	}

	/**
	 * Uses one snapshot of the interest set taken on entry and writes before reading; returns true
	 * only when readContent stopped at the read limit.
	 */
	public boolean waked(int readyEvents) throws IOException {
		int prevEventOps = getInterestEvents();
		if (isWritable(readyEvents) && isWritable(prevEventOps)) {
			writeBuffers();
		}

		boolean hasRemain = false;
		if (isReadable(readyEvents) && isReadable(prevEventOps)) {
			hasRemain = readContent();
		}

		return hasRemain;
	}

	/**
	 * Reads until readMessage returns null; with READ_LIMIT 3, the third dispatched message
	 * returns true without trying a fourth. A read exception is reported and ends with false.
	 */
	protected boolean readContent() {
		int readCount = 0;
		while (true) {
			if (logger.isLoggable(JeusMessage_Network._103_LEVEL)) {
				logger.log(JeusMessage_Network._103_LEVEL, JeusMessage_Network._103, this);
			}

			Object obj;
			try {
				obj = readMessage();
			} catch (Exception ex) {
				logger.log(JeusMessage_Network._128_LEVEL, JeusMessage_Network._128, this, ex);
				reportException(ex);
				return false;
			}

			if (obj == null) {
				break;
			}

			dispatchMessage(obj);

			readCount++;

			// yield to the selector once the read limit is reached; remaining data is read later
			if (JeusNetProperties.READ_LIMIT > 0 && readCount >= JeusNetProperties.READ_LIMIT) {
				return true;
			}
		}

		if (logger.isLoggable(JeusMessage_Network._108_LEVEL)) {
			logger.log(JeusMessage_Network._108_LEVEL, JeusMessage_Network._108, this);
		}

		return false;
	}

	/**
	 * The head is peeked under the lock but written outside it, and removed only once fully sent;
	 * a partial write breaks out with OP_WRITE still set so the next wake resumes it.
	 * listener.writeDone runs after every exit from the loop, errors included.
	 */
	protected void writeBuffers() throws IOException {
		while (true) {
			Object[] buffer;

			synchronized (waitingListToBeWritten) {
				if (waitingListToBeWritten.isEmpty()) {
					// Dropping OP_WRITE on an empty queue stops the selector from reporting
					// writability with nothing to send.
					removeEventOp(getWriteOp());
					break;
				}
				buffer = waitingListToBeWritten.getFirst();
			}

			try {
				ByteBufferFutureWrite future = null;
				if (buffer instanceof ByteBufferFutureWrite[]) {
					future = ((ByteBufferFutureWrite[]) buffer)[0];
					// Queued future entries are unwrapped here; the future itself is completed
					// only after the entry leaves the queue.
					buffer = future.getBuffers();
				}

				if (logger.isLoggable(JeusMessage_Network._114_LEVEL)) {
					logger.log(JeusMessage_Network._114_LEVEL, JeusMessage_Network._114, this);
				}
				if (writeResults(buffer, true)) {

					if (logger.isLoggable(JeusMessage_Network._115_LEVEL)) {
						logger.log(JeusMessage_Network._115_LEVEL, JeusMessage_Network._115, this);
					}

					synchronized (waitingListToBeWritten) {

						if (logger.isLoggable(JeusMessage_Network._116_LEVEL)) {
							logger.log(JeusMessage_Network._116_LEVEL, JeusMessage_Network._116, this);
						}

						try {
							// The lock was released during the write, so close on another thread
							// may already have emptied the queue; that case is ignored.
							waitingListToBeWritten.removeFirst();
						} catch (NoSuchElementException ignore) {
						} finally {
							if (waitingListToBeWritten.isEmpty()) {
								if (logger.isLoggable(JeusMessage_Network._109_LEVEL)) {
									logger.log(JeusMessage_Network._109_LEVEL, JeusMessage_Network._109, this);
								}
								removeEventOp(getWriteOp());
							}
						}

						// release blocked writers once the pending bytes drop below the restart mark
						if (isInState(WRITE_BLOCK_STATE) && totalBytes < writeRestart) {
							unsetState(WRITE_BLOCK_STATE);
							synchronized (writeBlocker) {
								if (logger.isLoggable(JeusMessage_Network._117_LEVEL)) {
									logger.log(JeusMessage_Network._117_LEVEL, JeusMessage_Network._117, this);
								}
								writeBlocker.notifyAll();
							}
						}
					}

					// Completed outside the queue lock, after the blocking check has run.
					if (future != null) {
						future.done();
					}
				} else {
					if (logger.isLoggable(JeusMessage_Network._118_LEVEL)) {
						logger.log(JeusMessage_Network._118_LEVEL, JeusMessage_Network._118, this);
					}
					break;
				}
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_Network._129_LEVEL)) {
					logger.log(JeusMessage_Network._129_LEVEL, JeusMessage_Network._129, this);
				}
				// close cancels every queued future and wakes blocked writers.
				close(ex);
				break;
			}
		}

		listener.writeDone();
	}

	public FutureWrite write(byte[] bytes, long timeout) throws IOException {
		return write(bytes, 0, bytes.length, timeout);
	}

	public FutureWrite write(byte[] bytes, byte[] header, long timeout) throws IOException {
		return write(bytes, 0, bytes.length, header, timeout);
	}

	public FutureWrite write(byte[] bytes, int offset, int length, long timeout) throws IOException {
		return write(bytes, offset, length, null, timeout);
	}

	public FutureWrite write(byte[] bytes, int offset, int length, byte[] header, long timeout) throws IOException {
		checkClosed();

		if (logger.isLoggable(JeusMessage_Network._102_LEVEL)) {
			logger.log(JeusMessage_Network._102_LEVEL, JeusMessage_Network._102, this);
		}
		// contentWriter merges header and body into the ByteBuffer array sent as one queue entry.
		ByteBuffer[] buffers = (ByteBuffer[]) contentWriter.getBufferToBeWrite(bytes, offset, length, header);

		return write(buffers, timeout);
	}

	public FutureWrite write(Object toBeWritten, long timeout) throws IOException {
		if (toBeWritten instanceof ByteBuffer) {
			return write((ByteBuffer) toBeWritten, timeout);
		}

		return write(toBeWritten, null, timeout);
	}

	public FutureWrite write(Object toBeWritten, byte[] header, long timeout) throws IOException {
		checkClosed();

		if (toBeWritten instanceof ByteBuffer) {
			return write((ByteBuffer) toBeWritten, header, timeout);
		}

		if (logger.isLoggable(JeusMessage_Network._102_LEVEL)) {
			logger.log(JeusMessage_Network._102_LEVEL, JeusMessage_Network._102, this);
		}

		// With several chunks, each gets its own future and queue entry; holding the write lock
		// keeps them contiguous against other writers taking the same lock, and
		// SequenceFutureWrite combines the futures.
		if (canWriteAsByte(toBeWritten)) {
			final ByteArrayIterator iterator = contentWriter.getBufferAsByte(toBeWritten, header);
			iterator.beginIteration();

			try {
				if (iterator.hasOneMore()) {
					List<FutureWrite> futures = new ArrayList<FutureWrite>();
					synchronized (getWriteLock()) {
						while (iterator.hasNext()) {
							ByteBuffer[] buffers = (ByteBuffer[]) iterator.next();
							ByteBufferFutureWrite pfuture = new ByteBufferFutureWrite(buffers, timeout);
							futures.add(pfuture);

							writeInternal(new ByteBufferFutureWrite[] { pfuture });
						}
					}

					return new SequenceFutureWrite(futures, timeout);
				}

				if (iterator.hasNext()) {
					ByteBuffer[] buffers = (ByteBuffer[]) iterator.next();
					return write(buffers, timeout);
				}
			} finally {
				// endIteration runs on every path, including exceptions from writeInternal.
				iterator.endIteration();
			}
		}

		ByteBuffer[] buffers = (ByteBuffer[]) contentWriter.getBufferToBeWrite(toBeWritten, header);
		// When contentWriter yields nothing to send, the shared DONE future is returned without
		// touching the channel.
		return buffers != null ? write(buffers, timeout) : ByteBufferFutureWrite.DONE;
	}

	public FutureWrite write(ByteBuffer[] buffers, long timeout) throws IOException {
		// Wrapped in a one-element future array so writeInternal can queue the future with its
		// buffers and complete it later.
		ByteBufferFutureWrite future = new ByteBufferFutureWrite(buffers, timeout);

		writeInternal(new ByteBufferFutureWrite[] { future });

		return future;
	}

	public FutureWrite write(ByteBuffer buffer, long timeout) throws IOException {
		return write(new ByteBuffer[] { buffer }, timeout);
	}

	public FutureWrite write(ByteBuffer buffer, byte[] header, long timeout) throws IOException {
		ByteBuffer[] buffers = (ByteBuffer[]) contentWriter.getBufferToBeWrite(buffer, header);

		return write(buffers, timeout);
	}

	@Override
	public boolean write(Object toBeWritten, byte[] header) throws IOException {
		boolean needNonblock = false;
		// ping control packets are written without blocking the caller
		if (toBeWritten instanceof NetworkControlPacket) {
			if (((NetworkControlPacket) toBeWritten).getCode() == NetworkControlPacket.OP_PING)
				needNonblock = true;
		}

		if (needNonblock) {
			checkClosed();

			if (logger.isLoggable(JeusMessage_Network._102_LEVEL)) {
				logger.log(JeusMessage_Network._102_LEVEL, JeusMessage_Network._102, this);
			}

			if (canWriteAsByte(toBeWritten)) {
				final ByteArrayIterator iterator = contentWriter.getBufferAsByte(toBeWritten, header);
				boolean result = true;
				iterator.beginIteration();

				try {
					if (iterator.hasOneMore()) {
						synchronized (getWriteLock()) {
							while (iterator.hasNext()) {
								Object[] buffer = (Object[]) iterator.next();
								// The call comes before the && so every chunk is still attempted
								// after an earlier chunk was only queued.
								result = nonBlockingWriteInternal(buffer) && result;
							}
						}
					} else if (iterator.hasNext()) {
						Object[] buffer = (Object[]) iterator.next();
						result = nonBlockingWriteInternal(buffer);
					}
				} finally {
					iterator.endIteration();
				}
				return result;
			} else {
				Object[] buffer = contentWriter.getBufferToBeWrite(toBeWritten, header);
				// A null buffer counts as success since nothing had to be sent.
				return buffer == null || nonBlockingWriteInternal(buffer);
			}
		}

		return super.write(toBeWritten, header);
	}

	@Override
	public boolean write(byte[] bytes, int offset, int length, byte[] header) throws IOException {
		boolean needNonblock = false;
		// raw control packets with code 5 are written without blocking the caller
		if (header != null) {
			if (header.length > 3) {
				// The mask test passes when every bit of 0xee is set in byte 3, so 0xee, 0xef,
				// 0xfe and 0xff all qualify.
				if ((header[0x3] & 0xee) == 0xee) {
					if (ByteUtil.convertToInt(bytes, 0) == 5)
						needNonblock = true;
				}
			}
		}

		if (needNonblock) {
			checkClosed();

			if (logger.isLoggable(JeusMessage_Network._102_LEVEL)) {
				logger.log(JeusMessage_Network._102_LEVEL, JeusMessage_Network._102, this);
			}

			Object[] buffers = contentWriter.getBufferToBeWrite(bytes, offset, length, header);

			return buffers == null || nonBlockingWriteInternal(buffers);
		}

		return super.write(bytes, offset, length, header);
	}

	/**
	 * Never waits for the queue to drain. A direct write is tried only when nothing is queued and
	 * writers are not blocked; anything else is appended behind queued data to keep order. Returns
	 * true only when everything went out now.
	 */
	public boolean nonBlockingWriteInternal(Object[] buffers) throws IOException {
		try {
			// Under the queue lock, as in writeInternal, so the direct write cannot overtake data
			// queued by another thread, and the queue and its byte count change one thread at a time.
			synchronized (waitingListToBeWritten) {
				if (waitingListToBeWritten.isEmpty() && isNotInState(WRITE_BLOCK_STATE)) {
					if (logger.isLoggable(JeusMessage_Network._119_LEVEL)) {
						logger.log(JeusMessage_Network._119_LEVEL, JeusMessage_Network._119, this);
					}

					if (writeResults(buffers, false)) {
						if (logger.isLoggable(JeusMessage_Network._120_LEVEL)) {
							logger.log(JeusMessage_Network._120_LEVEL, JeusMessage_Network._120, this);
						}
						return true;
					}

					if (logger.isLoggable(JeusMessage_Network._121_LEVEL)) {
						logger.log(JeusMessage_Network._121_LEVEL, JeusMessage_Network._121, this);
					}
					// After a partial direct write the remainder is queued below;
					// afterPutWriteBuffer then counts only the bytes still remaining.
					addEventOp(getWriteOp());
				}

				if (logger.isLoggable(JeusMessage_Network._122_LEVEL)) {
					logger.log(JeusMessage_Network._122_LEVEL, JeusMessage_Network._122, this);
				}
				// Unlike writeInternal, this path never sets WRITE_BLOCK_STATE or waits, whatever
				// the queued total.
				waitingListToBeWritten.addLast(buffers);

				afterPutWriteBuffer(buffers);
			}
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_Network._129_LEVEL)) {
				logger.log(JeusMessage_Network._129_LEVEL, JeusMessage_Network._129, this);
			}
			close(ex);

			// The queue is already cleared and its futures cancelled by close before the exception
			// reaches the caller.
			throw ex;
		}

		return false;
	}

	@Override
	public boolean writeInternal(Object[] buffer) throws IOException {
		ByteBufferFutureWrite future = null;
		if (buffer instanceof ByteBufferFutureWrite[]) {
			future = ((ByteBufferFutureWrite[]) buffer)[0];
			buffer = future.getBuffers();
		}

		boolean needBlock = false;
		try {
			synchronized (waitingListToBeWritten) {
				if (waitingListToBeWritten.isEmpty()) {
					if (logger.isLoggable(JeusMessage_Network._119_LEVEL)) {
						logger.log(JeusMessage_Network._119_LEVEL, JeusMessage_Network._119, this);
					}

					if (writeResults(buffer, false)) {
						if (logger.isLoggable(JeusMessage_Network._120_LEVEL)) {
							logger.log(JeusMessage_Network._120_LEVEL, JeusMessage_Network._120, this);
						}
						if (future != null) {
							future.done();
						}
						return true;
					}

					if (logger.isLoggable(JeusMessage_Network._121_LEVEL)) {
						logger.log(JeusMessage_Network._121_LEVEL, JeusMessage_Network._121, this);
					}
					addEventOp(getWriteOp());
				}

				if (logger.isLoggable(JeusMessage_Network._122_LEVEL)) {
					logger.log(JeusMessage_Network._122_LEVEL, JeusMessage_Network._122, this);
				}
				// Future entries stay wrapped so writeBuffers can complete the future once the
				// data is sent.
				waitingListToBeWritten.addLast(future != null ? new ByteBufferFutureWrite[] { future } : buffer);

				afterPutWriteBuffer(buffer);

				// selector threads never block; others wait until the queue drains
				if (isNotInState(WRITE_BLOCK_STATE)) {
					// With writeLimit 1000, queuing enough to reach 1200 pending bytes sets the
					// flag; the flag is set for selector threads too, so writeBuffers still clears
					// it and notifies.
					if (writeLimit < getTotalBytes()) {
						if (Thread.currentThread().getThreadGroup() != selectorThreadGroup) {
							needBlock = true;
						}
						setState(WRITE_BLOCK_STATE);
					}
				}
			}

			if (needBlock) {
				synchronized (writeBlocker) {
					try {
						while (isInState(WRITE_BLOCK_STATE)) {
							if (logger.isLoggable(JeusMessage_Network._124_LEVEL)) {
								logger.log(JeusMessage_Network._124_LEVEL, JeusMessage_Network._124, writeLimit, this);
							}
							// A timeout of 0 makes Object.wait wait until notified; it is also
							// used when there is no future or it is cancelled.
							long timeout = future != null && !future.isCancelled() ? future.getTimeout() : 0;
							writeBlocker.wait(timeout);

							// A wake-up that still finds the flag set, by timeout or otherwise,
							// cancels the future with a SocketTimeoutException; the loop then
							// keeps waiting until the flag is cleared.
							if (future != null && isInState(WRITE_BLOCK_STATE)) {
								future.cancel(new SocketTimeoutException());
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Returns false because the data is queued, not written, even when the wait
					// ended normally.
					return false;
				}
			}
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_Network._129_LEVEL)) {
				logger.log(JeusMessage_Network._129_LEVEL, JeusMessage_Network._129, this);
			}
			close(ex);

			throw ex;
		}

		return false;
	}

	/**
	 * Completion is judged by the last buffer alone, since a gathering write drains the array in
	 * order. Returns true when all is sent, false when the caller should queue or keep the rest;
	 * only the writer thread can get the stall-timeout IOException.
	 */
	public boolean writeResults(Object[] buffer, boolean writeThread) throws IOException {
		ByteBuffer[] buffers = (ByteBuffer[]) buffer;
		ByteBuffer lastBuffer = buffers[buffers.length - 1];
		int loop = 0;
		int remainingWriterepeatCount = writeRepeat;

		while (true) {
			// A single buffer uses the plain write; several use the gathering write.
			long length = buffers.length == 1 ? channel.write(lastBuffer) : channel.write(buffers);
			lastWriteTime = System.currentTimeMillis();

			if (length == 0 && lastBuffer.hasRemaining()) {
				if (firstWriteFailTime == 0) {
					firstWriteFailTime = lastWriteTime;
				}

				// retry a few times while the socket send buffer is full
				if ((loop++) < JeusNetProperties.USE_BUSY_WRITE_REPEAT) {
					continue;
				}

				if (writeThread) {
					long elapsedTime = System.currentTimeMillis() - firstWriteFailTime;
					// Measured from the first zero-progress write of the stall, which may span
					// several calls since firstWriteFailTime persists across them.
					if (elapsedTime >= JeusNetProperties.WRITE_FAIL_TIMEOUT) {
						throw new IOException("failed to write. Sender's tcp write buffer is full, but receiver doesn't read any data for " + elapsedTime + "ms");
					}
				}

				return false;
			}

			loop = 0;
			firstWriteFailTime = 0;

			if (writeRepeat > 0)
				remainingWriterepeatCount--;

			if (writeThread) {
				synchronized (waitingListToBeWritten) {
					// Only the writer thread subtracts, because only bytes already in the queue
					// were added to totalBytes; direct writes happen before enqueue.
					totalBytes = (int) (totalBytes - length);
				}
			}

			if (!lastBuffer.hasRemaining()) {
				return true;
			}

			// With writeRepeat 2, two progressing writes that leave data behind return false so
			// the selector thread can serve other handlers.
			if (writeRepeat > 0 && remainingWriterepeatCount <= 0) {
				return false;
			}
		}
	}

	@Override
	public Object getWriteLock() {
		return writeLock;
	}

	protected int getTotalBytes() {
		return totalBytes;
	}

	/**
	 * Callers hold the queue lock; remaining() is read at enqueue time, so bytes of an earlier
	 * partial write are not counted.
	 */
	protected void afterPutWriteBuffer(Object[] toBeWrite) {
		for (Object obj : toBeWrite) {
			totalBytes += ((ByteBuffer) obj).remaining();
		}
	}

	public int getInterestEvents() {
		return eventOps;
	}

	/**
	 * Adding zero or a bit already present does nothing; the bit is recorded before the
	 * registration check, so it stays set even when that check throws.
	 */
	public void addEventOp(int addEvent) throws IOException {
		synchronized (eventLock) {
			if (addEvent == 0 || (eventOps & addEvent) == addEvent) {
				return;
			}
			if (isClosed()) {
				throw new IOException("This streamhandler is already closed");
			}
			eventOps |= addEvent;
			if (!registered) {
				throw new IOException("This streamhandler is not registered yet or already closed");
			}
			selector.updateSelectItem(this);
		}
	}

	/**
	 * Removing zero or an absent bit does nothing; when not registered the bit is cleared without
	 * updating the selector.
	 */
	public void removeEventOp(int removeEvent) throws IOException {
		synchronized (eventLock) {
			if (removeEvent == 0 || (eventOps & removeEvent) == 0) {
				return;
			}
			if (isClosed()) {
				throw new IOException("This streamhandler is already closed");
			}
			eventOps &= ~removeEvent;
			if (registered) {
				selector.updateSelectItem(this);
			}
		}
	}

	@Override
	public void close(Exception ex) {
		// The base close runs first, then queued futures are cancelled and blocked writers
		// released.
		super.close(ex);
		clearWaitingListToBeWritten();
	}

	/**
	 * Takes writeBlocker inside the queue lock, the same order as writeBuffers. Writers waiting in
	 * writeInternal wake, find the flag unset, and return.
	 */
	private void clearWaitingListToBeWritten() {
		synchronized (waitingListToBeWritten) {
			if (waitingListToBeWritten.isEmpty()) {
				return;
			}

			if (logger.isLoggable(JeusMessage_Network._107_LEVEL)) {
				logger.log(JeusMessage_Network._107_LEVEL, JeusMessage_Network._107, this);
			}

			for (Object[] element : waitingListToBeWritten) {
				if (element instanceof ByteBufferFutureWrite[]) {
					((ByteBufferFutureWrite[]) element)[0].cancel(new ClosedChannelException());
				}
			}

			synchronized (writeBlocker) {
				if (logger.isLoggable(JeusMessage_Network._117_LEVEL)) {
					logger.log(JeusMessage_Network._117_LEVEL, JeusMessage_Network._117, this);
				}
				writeBlocker.notifyAll();
				unsetState(WRITE_BLOCK_STATE);
				totalBytes = 0;
			}

			waitingListToBeWritten.clear();
		}
	}

	@Override
	public void setSelector(Selector selector) {
		super.setSelector(selector);
		if (selector != null) {
			selectorThreadGroup = selector.getThreadGroup();
		} else {
			selectorThreadGroup = null;
		}
	}

	@Override
	public void setSocket(Socket socket) throws IOException {
		// The channel taken here is the one writeResults writes to.
		channel = socket.getChannel();
		super.setSocket(socket);
	}

	@Override
	protected int getSelectorType() {
		return 1;
	}

	protected int getWriteOp() {
		return SelectionKey.OP_WRITE;
	}

	public boolean isWritable(int readyEvents) {
		return (readyEvents & SelectionKey.OP_WRITE) != 0;
	}

	protected boolean isReadable(int readyEvents) {
		return (readyEvents & SelectionKey.OP_READ) != 0;
	}

	public void setSelectItem(SelectionKey item) {
		selItem = item;
	}

	public SelectionKey getSelectItem() {
		return selItem;
	}

	private static final int NOT_REGISTERED = 0;
	private static final int REGISTER = 1;
	private static final int UPDATE = 2;
	private static final int REGISTER_AND_UPDATE = 3;
	private static final int CANCEL = 4;
	/**
	 * Pending selector action; setUpdateAction never overrides CANCEL, and an update after
	 * REGISTER becomes REGISTER_AND_UPDATE so both queries report true.
	 */
	private int actionState = NOT_REGISTERED;

	@Override
	public boolean isRegisterActionState() {
		return actionState == REGISTER || actionState == REGISTER_AND_UPDATE;
	}

	@Override
	public boolean isUpdateActionState() {
		return actionState == UPDATE || actionState == REGISTER_AND_UPDATE;
	}

	@Override
	public boolean isCancelActionState() {
		return actionState == CANCEL;
	}

	@Override
	public void setRegisterAction() {
		actionState = REGISTER;
	}

	@Override
	public void setUpdateAction() {
		if (actionState == CANCEL) {
			return;
		}

		// For example, register then update gives REGISTER_AND_UPDATE, while update alone or
		// repeated gives UPDATE.
		if (actionState == REGISTER) {
			actionState = REGISTER_AND_UPDATE;
		} else {
			actionState = UPDATE;
		}
	}

	@Override
	public void setCancelAction() {
		// Replaces any pending register or update; later update requests are ignored until
		// setRegisterAction runs.
		actionState = CANCEL;
	}

	public void keyCancelCalled() {
		// Forwards the cancelled-key event to the content reader.
		contentReader.eventOccurred(SELECTION_KEY_EVENT.NIO_KEY_CANCELLED);
	}

	public enum SELECTION_KEY_EVENT {
		NIO_KEY_CANCELLED
	}
}
