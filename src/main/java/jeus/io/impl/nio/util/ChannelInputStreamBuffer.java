/*
 * Fills an AdvancedByteBuffer from the endpoint socket's channel and hands its contents out as
 * ints, byte arrays or an InputStream. Callers make room with ensureWhileReadingBuffer, fill with
 * read, then call setReadBufferState to flip before reading values. After close the buffer
 * reference is dropped. position, readInt, getInputStream and get(byte[], int) then throw
 * IllegalStateException. read returns -1, and setReadBufferState, ensureWhileReadingBuffer and
 * get(byte[]) return without effect.
 */
package jeus.io.impl.nio.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import jeus.io.impl.StreamHandlerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class ChannelInputStreamBuffer {
    protected ReadableByteChannel channel;

    protected AdvancedByteBuffer advancedByteBuffer;
    private ByteBufferInputStream bbis;
    protected StreamHandlerImpl endpoint;
    /**
     * Volatile so a close done on one thread is seen by the checks made on another.
     */
    protected volatile boolean closed = false;

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    public ChannelInputStreamBuffer(StreamHandlerImpl endpoint) {
        this(endpoint, JeusNetProperties.TCP_BUFFER_SIZE);
    }

    protected ChannelInputStreamBuffer(StreamHandlerImpl endpoint, int size) {
        this.endpoint = endpoint;
        // Socket.getChannel returns null for a socket not created through a channel; readBuffer
        // treats a null channel as a disconnection.
        channel = endpoint.getSocket().getChannel();

        advancedByteBuffer = new AdvancedByteBuffer(size);
        bbis = new ByteBufferInputStream();
    }

    public void setReadBufferState() {
        if (closed) {
            return;
        }

        advancedByteBuffer.flip();
    }

    public void ensureWhileReadingBuffer(int length) {
        if (closed) {
            return;
        }

        advancedByteBuffer.ensureWhileReadingBuffer(length);
    }

    public void get(byte[] payload) {
        if (closed) {
            return;
        }

        advancedByteBuffer.get(payload);
    }

    /**
     * Returns how many bytes are now held past origin in total, not how many this call read; a
     * ContentBuffer compares that total with the length it needs.
     */
    public int read() throws IOException {
        if (closed) {
            return -1;
        }

        // The ByteBuffer is fetched fresh each time because ensureWhileReadingBuffer may have
        // swapped in a new one.
        int length = readBuffer(advancedByteBuffer.getByteBuffer());
        if (length < 0) {
            return -1;
        }
        return advancedByteBuffer.position();
    }

    /**
     * Reads until the buffer is full, a read returns 0 (no data ready on a non-blocking channel),
     * or end of stream. If the stream ends after some bytes arrived, those are returned and the
     * channel is nulled. Example: 100 bytes then -1 returns 100; the next call reports
     * "disconnected" and returns -1.
     */
    protected int readBuffer(ByteBuffer inBuffer) throws IOException {
        if (closed) {
            return -1;
        }

        int totalByte = 0;

        // Prevent continuous calls when endpoint is closed
        if (this.channel == null) {
            endpoint.reportException(new IOException("disconnected"));
            return -1;
        }

        do {
            int numBytes = channel.read(inBuffer);

            // Updated after every read attempt, including ones that return 0 or -1.
            endpoint.setLastReadTime(System.currentTimeMillis());

            if (numBytes < 0) {
                if (totalByte > 0) {
                    this.channel = null;
                    return totalByte;
                } else {
                    endpoint.reportException(new IOException("disconnected"));
                    return numBytes;
                }
            } else if (numBytes == 0) {
                return totalByte;
            }
            totalByte += numBytes;

        } while (inBuffer.hasRemaining());
        return totalByte;
    }

    public int position() {
        if (closed) {
            throw new IllegalStateException("ChannelInputStreamBuffer is closed.");
        }

        return advancedByteBuffer.position();
    }

    public int readInt() {
        if (closed) {
            throw new IllegalStateException("ChannelInputStreamBuffer is closed.");
        }

        return advancedByteBuffer.getInt();
    }

    public InputStream getInputStream(int appLength) {
        if (closed) {
            throw new IllegalStateException("ChannelInputStreamBuffer is closed.");
        }

        // The single ByteBufferInputStream instance is re-pointed at the current buffer on each
        // call, so an earlier returned stream now reads from the same data.
        bbis.setByteBuffer(advancedByteBuffer.getByteBuffer());
        return bbis;
    }

    public void close() {
        if (closed) {
            return;
        }

        // Dropping the buffer lets it be collected; the closed flag makes later calls bail out
        // before touching the null reference.
        advancedByteBuffer = null;
        closed = true;
    }

    public void get(byte[] payload, int bufPosition) {
        if (closed) {
            throw new IllegalStateException("ChannelInputStreamBuffer is closed.");
        }

        advancedByteBuffer.get(payload, bufPosition);
    }
}
