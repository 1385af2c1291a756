/*
 * Keeps a heap ByteBuffer plus an origin offset, so bytes already received stay in place while
 * more are read in from a channel. position() and capacity() are counted from origin, not from
 * index 0. Before each read, ensureWhileReadingBuffer asks the allocation strategy for a
 * replacement buffer. If it gets none, it reopens the current buffer for writing by clearing it,
 * compacting it, or moving origin. flip then exposes the filled region for reading, starting at
 * origin.
 */
package jeus.io.impl.nio.util;

import java.nio.ByteBuffer;

import jeus.io.impl.nio.util.aloc.BufferAllocationStrategy;
import jeus.io.impl.nio.util.aloc.FreeBufferAsapStrategy;
import jeus.io.impl.nio.util.aloc.MinimizeBufferCopyStrategy;
import jeus.util.properties.JeusNetProperties;

public class AdvancedByteBuffer {
    private ByteBuffer byteBuffer;
    /**
     * Index in byteBuffer where the data of the current read begins; everything before it is
     * ignored by position(), capacity() and flip().
     */
    private int origin;
    private final BufferAllocationStrategy strategy;

    public AdvancedByteBuffer(int size) {
        this.byteBuffer = ByteBuffer.allocate(size);

        // Limit equals position (0) here, so a fresh buffer shows no unread bytes until the first
        // write state is set.
        byteBuffer.limit(byteBuffer.position());
        origin = byteBuffer.position();
        // The strategy is chosen once per instance from a global property and keeps a
        // back-reference to this object.
        if (JeusNetProperties.useMinimunBufferStrategy) {
            strategy = new MinimizeBufferCopyStrategy(this);
        } else {
            strategy = new FreeBufferAsapStrategy(this);
        }
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int capacity() {
        return byteBuffer.capacity() - origin;
    }

    /**
     * Both strategies return a buffer with the copied unread bytes at index 0 and position after
     * them, already open for writing, so origin is reset to 0.
     */
    public void setByteBuffer(ByteBuffer newInBuffer) {
        this.byteBuffer = newInBuffer;
        origin = 0;
    }

    /**
     * Unlike ByteBuffer.flip, this rewinds to origin rather than 0, so bytes kept in front of
     * origin are not re-read.
     */
    public void flip() {
        byteBuffer.limit(byteBuffer.position());
        byteBuffer.position(origin);
    }

    public int position() {
        return byteBuffer.position() - origin;
    }

    public int getInt() {
        return byteBuffer.getInt();
    }

    public boolean hasRemaining() {
        return byteBuffer.hasRemaining();
    }

    public void clear() {
        byteBuffer.clear();
        origin = 0;
    }

    public void compact() {
        byteBuffer.compact();
        origin = 0;
    }

    public void get(byte[] payload) {
        byteBuffer.get(payload);
    }

    public void ensureWhileReadingBuffer(int size) {
        ByteBuffer newBuffer = strategy.ensureBufferSize(size);
        if (newBuffer != null) {
            setByteBuffer(newBuffer);
        } else {
            setWriteDataStatus(size);
        }
    }

    /**
     * Chooses how to reopen the buffer while it is still in read state. Example with capacity
     * 8192, position 8000 and limit 8100 (100 unread): for size 50, 50 < 192, so the bytes stay
     * put. For size 500, compact moves the 100 bytes to index 0. With nothing unread, the buffer
     * is simply cleared.
     */
    void setWriteDataStatus(int size) {
        if (!byteBuffer.hasRemaining()) {
            clear();
        } else if (size < (byteBuffer.capacity() - byteBuffer.position())) {
            setPutState();
        } else {
            compact();
        }
    }

    /**
     * Leaves unread bytes where they are and records their start in origin, so the later flip
     * returns to them; writing resumes at the old limit.
     */
    private void setPutState() {
        origin = byteBuffer.position();
        byteBuffer.position(byteBuffer.limit());
        byteBuffer.limit(byteBuffer.capacity());
    }

    public int remaining() {
        return byteBuffer.remaining();
    }

    @Override
    public String toString() {
        return super.toString() + "[origin:" + origin + ',' + "byteBuffer:" + byteBuffer + ']';
    }

    public void get(byte[] payload, int bufPosition) {
        // Fills payload from index bufPosition to its end; it underflows if fewer bytes remain in
        // the buffer.
        byteBuffer.get(payload, bufPosition, payload.length - bufPosition);
    }
}
