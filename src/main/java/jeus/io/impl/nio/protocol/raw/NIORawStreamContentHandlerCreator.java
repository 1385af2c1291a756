/*
 * Supplies the raw-protocol reader and writer for a stream handler, chosen by selector type, along
 * with plain heap byte buffers. Types 1 and 4 give the same raw classes, and any other type fails
 * at once.
 */
package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.impl.StreamHandlerImpl;

public class NIORawStreamContentHandlerCreator implements StreamContentHandlerCreator {
    public StreamContentReader createContentReader(StreamHandlerImpl endpoint, int selectorType) throws IOException {
        switch (selectorType) {
            // Types 1 and 4 are handled alike; any other value throws a RuntimeException rather
            // than returning null.
            case 1:
                return new NIORawStreamContentReader(endpoint);
            case 4:
                return new NIORawStreamContentReader(endpoint);
            default:
                throw new RuntimeException("no");
        }
    }

    public final StreamContentWriter createContentWriter(int selectorType, StreamHandlerImpl endpoint) {
        switch (selectorType) {
            case 1:
                // The endpoint is not used, since the raw writer needs no per-connection state.
                return new NIORawStreamContentWriter();
            case 4:
                return new NIORawStreamContentWriter();
            default:
                throw new RuntimeException("no");
        }
    }

    /**
     * Returns a heap buffer, not a direct one.
     */
    public ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }
}
