/*
 * Builds per-connection read and write helpers chosen by an integer selector type. Readers are
 * always a ContentReader over a buffer picked by type. Writers are picked by type by an
 * overridable method. When a wrapper is set, the buffer or writer is passed through it before
 * being returned. Also allocates outgoing ByteBuffers with room reserved for the frame header.
 */
package jeus.io.protocol.message;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentBufferWrapper;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamContentWriterWrapper;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.blocking.protocol.message.BlockingContentBuffer;
import jeus.io.impl.blocking.protocol.message.BlockingContentWriter;
import jeus.io.impl.blockingChannel.protocol.message.BlockingChannelContentBuffer;
import jeus.io.impl.nio.protocol.message.NIOContentBuffer;
import jeus.io.impl.nio.protocol.message.NIOContentWriter;

public class ContentHandlerCreator implements StreamContentHandlerCreator {
    /**
     * Handed to every buffer and writer this factory creates; the second constructor replaces it.
     */
    protected ClassLoader classloader = ContentHandlerCreator.class.getClassLoader();

    /**
     * When non-null, each created buffer is passed through it before the ContentReader is built
     * around it.
     */
    protected StreamContentBufferWrapper contentBufferWrapper;
    private StreamContentWriterWrapper contentWriterWrapper;

    public ContentHandlerCreator() {
    }

    public ContentHandlerCreator(ClassLoader loader) {
        this.classloader = loader;
    }

    @Override
    public StreamContentReader createContentReader(StreamHandlerImpl endpoint, int selectorType) throws IOException {
        // The buffer is created before the wrapper check, so an unknown selector type fails with
        // RuntimeException either way.
        StreamContentBuffer contentBuffer = createContentBuffer(selectorType, endpoint);
        if (contentBufferWrapper != null) {
            return new ContentReader(endpoint, contentBufferWrapper.createStreamContentBuffer(selectorType, contentBuffer, endpoint));
        } else {
            return new ContentReader(endpoint, contentBuffer);
        }
    }

    public StreamContentBuffer createContentBuffer(int selectorType, StreamHandlerImpl endpoint) throws IOException {
        // Types 1, 2 and 3 map to the three buffer kinds; any other value, including 4, which
        // createContentWriterInternal accepts, throws.
        switch (selectorType) {
            case 1:
                return new NIOContentBuffer(endpoint, classloader);
            case 2:
                return new BlockingContentBuffer(endpoint, classloader);
            case 3:
                return new BlockingChannelContentBuffer(endpoint, classloader);
            default:
                throw new RuntimeException("no");
        }
    }

    @Override
    public final StreamContentWriter createContentWriter(int selectorType, StreamHandlerImpl endpoint) {
        StreamContentWriter contentWriter = createContentWriterInternal(selectorType, endpoint);
        if (contentWriterWrapper != null) {
            return contentWriterWrapper.createContentWriter(selectorType, contentWriter, endpoint);
        } else {
            return contentWriter;
        }
    }

    protected StreamContentWriter createContentWriterInternal(int selectorType, StreamHandlerImpl endpoint) {
        // Types 1, 3 and 4 share the NIO writer; only type 2 uses the blocking writer.
        switch (selectorType) {
            case 1:
            case 3:
            case 4:
                return new NIOContentWriter(classloader);
            case 2:
                return new BlockingContentWriter(classloader);
            default:
                throw new RuntimeException("no");
        }
    }

    @Override
    public ByteBuffer createByteBuffer(int size) {
        // Reserve room in front of the payload for the message header
        ByteBuffer buffer = ByteBuffer.allocate(size + MessageConstant.MESSAGE_HEADER_LENGTH);
        // Example: size 100 gives capacity 108 with position 8, so the payload is written after an
        // 8-byte gap at the front.
        buffer.position(MessageConstant.BUFFER_LENGTH_FOR_REQUEST);
        return buffer;
    }
}
