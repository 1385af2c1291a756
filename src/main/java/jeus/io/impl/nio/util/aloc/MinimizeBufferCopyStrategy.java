/*
 * Allocation policy that avoids copying. It replaces the buffer with a copy only when a request
 * exceeds the current capacity. An oversized buffer that has no unread bytes is swapped for a
 * fresh one, since nothing needs to move. In all other cases it returns null and the current
 * buffer is reused.
 */
package jeus.io.impl.nio.util.aloc;

import java.nio.ByteBuffer;

import jeus.io.impl.nio.util.AdvancedByteBuffer;
import jeus.util.properties.JeusNetProperties;

public class MinimizeBufferCopyStrategy implements BufferAllocationStrategy {
    private AdvancedByteBuffer buffer;

    public MinimizeBufferCopyStrategy(AdvancedByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer ensureBufferSize(int bufferSize) {
        if (bufferSize > buffer.getByteBuffer().capacity()) {
            // The new buffer is exactly bufferSize long; the unread bytes are copied to its start.
            ByteBuffer newInBuffer = ByteBuffer.allocate(bufferSize);
            newInBuffer.put(buffer.getByteBuffer());
            return newInBuffer;
        } else if (buffer.getByteBuffer().capacity() > JeusNetProperties.TCP_BUFFER_SIZE) {
            if (!buffer.getByteBuffer().hasRemaining()) {
                // At least TCP_BUFFER_SIZE, so a small request after a large message drops the big
                // buffer without growing below the normal size.
                return ByteBuffer.allocate(Math.max(bufferSize, JeusNetProperties.TCP_BUFFER_SIZE));
            }
        }
        return null;
    }
}
