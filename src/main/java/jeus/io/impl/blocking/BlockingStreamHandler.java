package jeus.io.impl.blocking;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;

/**
 * Stream handler of the blocking mode, the one SSL needs: run reads messages from the socket's
 * input stream until the handler is closed or cancelled, and writes go straight to its output
 * stream under the write lock.
 */
public class BlockingStreamHandler extends StreamHandlerImpl implements Runnable {
	private static final int REGISTER = 1;
	private static final int UPDATE = 2;
	private static final int CANCEL = 3;

	private final Object writeLock = new Object();
	private volatile int action;

	public BlockingStreamHandler(StreamContentReceiver listener, StreamContentHandlerCreator creator) {
		super(listener, creator);
	}

	public void run() {
		try {
			while (!isClosed() && !isCancelActionState()) {
				Object message = readMessage();
				if (message != null) {
					dispatchMessage(message);
				}
			}
		} catch (Exception e) {
			close(e);
		}
	}

	@Override
	public boolean writeInternal(Object[] buffers) throws IOException {
		try {
			synchronized (writeLock) {
				OutputStream out = getSocket().getOutputStream();
				for (Object buffer : buffers) {
					ByteBuffer byteBuffer = (ByteBuffer) buffer;
					byte[] bytes = new byte[byteBuffer.remaining()];
					byteBuffer.get(bytes);
					out.write(bytes);
				}
				out.flush();
				lastWriteTime = System.currentTimeMillis();
			}
			return true;
		} catch (IOException e) {
			close(e);
			throw e;
		}
	}

	@Override
	public Object getWriteLock() {
		return writeLock;
	}

	@Override
	protected int getSelectorType() {
		return 2;
	}

	public boolean isRegisterActionState() {
		return action == REGISTER;
	}

	public boolean isUpdateActionState() {
		return action == UPDATE;
	}

	/**
	 * A cancelled handler stops reading after the message in progress.
	 */
	public boolean isCancelActionState() {
		return action == CANCEL;
	}

	public void setRegisterAction() {
		action = REGISTER;
	}

	public void setUpdateAction() {
		if (action != CANCEL) {
			action = UPDATE;
		}
	}

	public void setCancelAction() {
		action = CANCEL;
	}
}
