package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;

class ByteBufferFutureWrite extends FutureWrite {
    /**
     * Null값대신에... DONE설정을 해주기위함.
     */
    public static final FutureWrite DONE;

    static {
        // A shared write that is already complete, holding one empty buffer, used in place of
        // null.
        DONE = new ByteBufferFutureWrite(new ByteBuffer[]{ByteBuffer.allocate(0)}, 0L).done();
    }

    private final ByteBuffer[] buffers;
    private boolean done;

    public ByteBufferFutureWrite(ByteBuffer[] buffers, long timeout) {
        super(timeout);

        this.buffers = buffers;
    }

    @Override
    public FutureWrite done() {
        synchronized (lock) {
            // After a cancel, done() changes nothing, so a cancelled write never reports done.
            if (!cancelled) {
                done = true;
                lock.notifyAll();
            }
        }

        return this;
    }

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    @Override
    public void waitDone() throws IOException {
        long elapsedTime;

        synchronized (lock) {
            //cancelling될 경우의 예외처리
            if (cancelled) {
                if (cause != null) {
                    throw cause;
                }

                throw new CancellationException();
            }

            //이미 done인 경우, 바로 반환함.
            if (done) {
                return;
            }

            // startTime is set at construction, so the timeout counts from there and not from this
            // call.
            elapsedTime = System.currentTimeMillis() - startTime;
            if (timeout > 0 && elapsedTime >= timeout) {
                //timeout에 대한 예외처리.
                cancelled = true;
                cause = new SocketTimeoutException();
                throw cause;
            }

            /* interrupt to stop writing is not good idea
             * Future는 cancel()를 사용해야한다.
             */
            // Waits only what remains of the timeout. A timeout of 0 waits until notified. An
            // interrupt does not end the wait; it is kept for the caller.
            boolean interrupted = false;
            while (!done && !cancelled) {
                long remaining = timeout - (System.currentTimeMillis() - startTime);
                if (timeout > 0 && remaining <= 0) {
                    break;
                }
                try {
                    lock.wait(timeout > 0 ? remaining : 0);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            if (cause != null) {
                throw cause;
            }

            if (cancelled) {
                throw new CancellationException();
            }

            // Not done once the timeout has passed ends as a SocketTimeoutException.
            if (!done) {
                throw new SocketTimeoutException();
            }
        }
    }
}
