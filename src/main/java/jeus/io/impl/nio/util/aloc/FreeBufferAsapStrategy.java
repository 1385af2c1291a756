/*
 * Allocation policy that shrinks an oversized read buffer back toward TCP_BUFFER_SIZE at the first
 * chance, and grows a normal-size one only when a request exceeds its capacity. A null result
 * tells AdvancedByteBuffer to keep and reopen its current buffer. Any replacement receives the old
 * buffer's unread bytes.
 */
package jeus.io.impl.nio.util.aloc;

import java.nio.ByteBuffer;

import jeus.io.impl.nio.util.AdvancedByteBuffer;
import jeus.util.properties.JeusNetProperties;

public class FreeBufferAsapStrategy implements BufferAllocationStrategy {
    private AdvancedByteBuffer buffer;

    public FreeBufferAsapStrategy(AdvancedByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer ensureBufferSize(int bufferSize) {
        int allocSize;

        // Example with TCP_BUFFER_SIZE T and capacity 4T: a request of 100 bytes with 10 unread
        // gets a new T buffer. A request of 3T with 10 unread gets 3T. With 2T unread and a
        // request of T, the new size is 2T.
        if (buffer.getByteBuffer().capacity() > JeusNetProperties.TCP_BUFFER_SIZE) {
            if ((bufferSize < JeusNetProperties.TCP_BUFFER_SIZE)
                    && (buffer.getByteBuffer().remaining() < JeusNetProperties.TCP_BUFFER_SIZE)) {
                allocSize = JeusNetProperties.TCP_BUFFER_SIZE;
            } else if (bufferSize > buffer.getByteBuffer().remaining()) {
                allocSize = bufferSize;
            } else {
                allocSize = buffer.getByteBuffer().remaining();
            }
        } else {
            if (bufferSize > buffer.getByteBuffer().capacity()) {
                allocSize = bufferSize;
            } else {
                return null;
            }
        }

        ByteBuffer newInBuffer = ByteBuffer.allocate(allocSize);
        // Copies the old buffer's position..limit range to index 0, leaving the new buffer
        // positioned after it and open for writing.
        newInBuffer.put(buffer.getByteBuffer());
        return newInBuffer;
    }
}
