package jeus.io.impl.nio.util.aloc;

import java.nio.ByteBuffer;

/**
 * Decides when a read buffer is replaced: returns the new buffer, holding the unread bytes, or
 * null to keep the current one.
 */
public interface BufferAllocationStrategy {
	ByteBuffer ensureBufferSize(int bufferSize);
}
