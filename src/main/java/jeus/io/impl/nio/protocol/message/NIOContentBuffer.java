/*
 * Reads framed message content for an NIO connection by delegating every read to a
 * ChannelInputStreamBuffer, which the constructor builds from the stream handler or takes
 * directly. Primitive reads, raw byte reads, position and close all pass straight through to that
 * buffer. Objects are deserialized from it through a loader-aware object stream, using the class
 * loader fixed at construction. setInputStreamBuffer swaps the underlying buffer, so any read made
 * afterwards goes to the new one.
 */
package jeus.io.impl.nio.protocol.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.util.ChannelInputStreamBuffer;
import jeus.io.protocol.message.ContentBuffer;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.logging.JeusLogger;

public class NIOContentBuffer extends ContentBuffer {
    private ClassLoader classloader;
    protected ChannelInputStreamBuffer inputStreamBuffer;
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    public NIOContentBuffer(StreamHandlerImpl handler, ClassLoader loader) {
        this(loader, new ChannelInputStreamBuffer(handler));
    }

    protected NIOContentBuffer(ClassLoader loader, ChannelInputStreamBuffer buffer) {
        super();
        inputStreamBuffer = buffer;
        classloader = loader;
    }

    /**
     * Allocates a fresh array of exactly length bytes and fills it from offset 0 through the
     * three-argument form.
     */
    public byte[] readByteArrayFromBuffer(int length) {
        byte[] payload = new byte[length];

        return readByteArrayFromBuffer(payload, 0, length);
    }

    //read Object from buffer
    protected Object readObjectFromBuffer(int appLength) throws IOException, ClassNotFoundException {
        // A new object stream is built on each call over the stream the buffer supplies for
        // appLength, so classes resolve through the constructor's loader.
        ObjectInputStream ois = makeObjectInputStream(inputStreamBuffer.getInputStream(appLength));

        return ois.readObject();
    }

    private ObjectInputStream makeObjectInputStream(InputStream is) throws IOException {
        return new ObjectInputStreamWithLoader(is, classloader);
    }

    public int readIntFromBuffer() {
        return inputStreamBuffer.readInt();
    }

    public void setReadBufferState() {
        inputStreamBuffer.setReadBufferState();
    }

    public int read() throws IOException {
        return inputStreamBuffer.read();
    }

    public int position() {
        return inputStreamBuffer.position();
    }

    public void close() {
        inputStreamBuffer.close();
    }

    /**
     * Hands the array and start offset to the stream buffer's get and returns the same array the
     * caller passed in.
     */
    public byte[] readByteArrayFromBuffer(byte[] payload, int bufPosition, int appLength) {
        inputStreamBuffer.get(payload, bufPosition);
        return payload;
    }

    public void resetBufferInternal(int size) {
        inputStreamBuffer.ensureWhileReadingBuffer(size);
    }

    public void setInputStreamBuffer(ChannelInputStreamBuffer inputStreamBuffer) {
        this.inputStreamBuffer = inputStreamBuffer;
    }
}
