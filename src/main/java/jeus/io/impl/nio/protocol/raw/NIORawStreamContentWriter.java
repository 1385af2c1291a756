/*
 * Turns objects, byte buffers and byte arrays into buffers for the raw protocol, with no magic
 * byte or length prefix. An optional header is either copied in front of the serialized object or
 * passed as its own buffer ahead of the content. Byte arrays are wrapped rather than copied.
 * Nothing is offered in byte-array form or as piggyback data, and the three close hooks do
 * nothing.
 */
package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.handler.ByteArrayIterator;
import jeus.io.handler.FineGrainedCloseStreamContentWriter;
import jeus.io.impl.nio.util.ByteBufferOutputStream;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class NIORawStreamContentWriter implements FineGrainedCloseStreamContentWriter {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    private ClassLoader classloader;

    public NIORawStreamContentWriter() {
        super();
    }

    public NIORawStreamContentWriter(ClassLoader classloader) {
        super();
        this.classloader = classloader;
    }

    // The buffer holds the header (only if header is used)
    // followed by the serialized object, with no magic byte or length
    public Object[] getBufferToBeWrite(Object toBeWrite, byte[] header) throws IOException {

        // Starts at the configured TCP buffer size; the buffer is fetched again after writing so
        // the flip acts on the one the stream ends up holding.
        ByteBufferOutputStream bbis = new ByteBufferOutputStream(JeusNetProperties.TCP_BUFFER_SIZE);
        ByteBuffer byteBuffer = bbis.getByteBuffer();

        if (header != null && header.length != 0) {
            byteBuffer.put(header);
        }

        ObjectOutputStream oos = makeOutputStream(bbis);

        oos.writeObject(toBeWrite);
        oos.flush();

        byteBuffer = bbis.getByteBuffer();
        byteBuffer.flip();
        return new ByteBuffer[]{byteBuffer};
    }

    public ObjectOutputStream makeOutputStream(OutputStream bbis) throws IOException {
        return new ObjectOutputStream(bbis);
    }

    public ObjectInputStream makeInputStream(InputStream is) throws IOException {
        // With no loader given, classes resolve through a plain ObjectInputStream.
        if (classloader != null) {
            return new ObjectInputStreamWithLoader(is, classloader);

        } else {
            return new ObjectInputStream(is);
        }
    }

    // The header (only if header is used) is written as a separate buffer
    // before the content, with no magic byte or length
    public Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header) throws IOException {
        // The caller's buffer is returned unchanged, without a flip, so it must already be ready
        // to read.
        if (header == null || header.length == 0) {
            return new ByteBuffer[]{byteBuffer};
        } else {
            return new ByteBuffer[]{ByteBuffer.wrap(header), byteBuffer};
        }
    }

    /**
     * Wraps without copying, so later changes to bytes or header show up in the returned buffers.
     * A null or empty part is left out; for example, a 3-byte header with length 0 gives one
     * header buffer, and both parts absent give an empty array.
     */
    public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) {
        ByteBuffer headerBuffer = null;
        if (header != null && header.length != 0) {
            headerBuffer = ByteBuffer.wrap(header);
        }

        ByteBuffer byteBuffer = null;
        if (bytes != null && length > 0) {
            byteBuffer = ByteBuffer.wrap(bytes, offset, length);
        }

        if (headerBuffer == null && byteBuffer == null) {
            return new ByteBuffer[0];
        } else if (headerBuffer == null) {
            return new ByteBuffer[]{byteBuffer};
        } else if (byteBuffer == null) {
            return new ByteBuffer[]{headerBuffer};
        }

        return new ByteBuffer[]{headerBuffer, byteBuffer};
    }

    /**
     * Always false, so callers should not reach getBufferAsByte, which throws an IOException
     * naming the object's class.
     */
    public boolean canWriteAsByte(Object toBeWritten) {
        return false;
    }

    public ByteArrayIterator getBufferAsByte(final Object toBeWrite, byte[] header) throws IOException {
        throw new IOException("Unable to convert " + toBeWrite.getClass().getName() + " to byte array.");
    }

    public boolean canWritePiggybackDataAsByte(Object piggybackData) {
        return false;
    }

    /**
     * There is never piggyback data, so null is returned.
     */
    public byte[] getPiggybackDataBuffer(Object piggybackData) throws IOException {
        return null;
    }

    public void preClose() {
    }

    public void close() {
    }

    public void postClose() {
    }
}
