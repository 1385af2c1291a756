package jeus.io.impl.nio.protocol.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.impl.nio.util.ByteBufferOutputStream;
import jeus.io.protocol.message.ContentWriter;
import jeus.util.ObjectInputStreamWithLoader;
import jeus.util.properties.JeusNetProperties;

public class NIOContentWriter extends ContentWriter {
    private ClassLoader classloader;

    public NIOContentWriter() {
        super();
    }

    public NIOContentWriter(ClassLoader classloader) {
        super();

        this.classloader = classloader;
    }

    //--
    //-- ContentWriter methods
    //--

    // A ContentBuffer should have this structure
    //
    // OBJECT_MAGIC_BYTE or OBJECT_HEADER_MAGIC_BYTE
    // Length (written at offset 4)
    // Header Length (only if header is used)
    // Header Content (only if header is used)
    // Application Content (no terminator)
    public Object[] getBufferToBeWrite(Object toBeWrite, byte[] header) throws IOException {
        ByteBufferOutputStream bbis = new ByteBufferOutputStream(JeusNetProperties.TCP_BUFFER_SIZE);
        ByteBuffer byteBuffer = bbis.getByteBuffer();

        if (header == null) {
            byteBuffer.put(OBJECT_MAGIC_BYTE);
            byteBuffer.position(8);
        } else {
            byteBuffer.put(OBJECT_HEADER_MAGIC_BYTE);
            byteBuffer.position(8);

            if (header.length == 0) throw new RuntimeException();

            byteBuffer.putInt(header.length);
            byteBuffer.put(header);
        }

        ObjectOutputStream oos = makeOutputStream(bbis);

        oos.writeObject(toBeWrite);
        oos.flush();

        byteBuffer = bbis.getByteBuffer();
        byteBuffer.putInt(4, byteBuffer.position() - 8);

        byteBuffer.flip();

        return new ByteBuffer[]{byteBuffer};
    }

    public ObjectOutputStream makeOutputStream(OutputStream bbis) throws IOException {
        return new ObjectOutputStream(bbis);
    }

    public ObjectInputStream makeInputStream(InputStream is) throws IOException {
        return new ObjectInputStreamWithLoader(is, classloader);
    }

    // A ByteBuffer should have this structure
    //
    // BYTE_MAGIC_BYTE or BYTE_HEADER_MAGIC_BYTE
    // Length (byteBuffer.limit() - 8)
    // header length (only if header is not empty)
    // header (only if header is not empty)
    // content
    public Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header) throws IOException {
        byteBuffer.flip();
        if (header == null) {
            byteBuffer.put(BYTE_MAGIC_BYTE);
            byteBuffer.putInt(byteBuffer.limit() - 8);
        } else {
            byteBuffer.put(BYTE_HEADER_MAGIC_BYTE);
            byteBuffer.putInt(byteBuffer.limit() - 8);
            if (header.length > 0) {
                byteBuffer.putInt(header.length);
                byteBuffer.put(header);
            }
        }
        byteBuffer.position(0);

        return new ByteBuffer[]{byteBuffer};
    }

    /**
     * Builds a ready-to-read buffer from the given bytes.
     * <p/>
     * If header is null, the returned buffer contains:
     * - BYTE_MAGIC_BYTE
     * - Length = length
     * - content
     * <p/>
     * Otherwise, the returned buffer contains:
     * - BYTE_HEADER_MAGIC_BYTE
     * - Length = length + header.length + 4
     * - header length (only if header is not empty)
     * - header (only if header is not empty)
     * - content
     *
     * @param bytes  the content to send
     * @param offset the offset of the content in bytes
     * @param length the length of the content
     * @param header the header
     * @return the buffer to be written
     */
    public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) {
        ByteBufferOutputStream bbis;
        if (header == null || header.length == 0) {
            bbis = new ByteBufferOutputStream(length + 8);
        } else {
            bbis = new ByteBufferOutputStream(length + 8 + 4 + header.length);
        }

        ByteBuffer byteBuffer = bbis.getByteBuffer();

        if (header == null) {
            byteBuffer.put(BYTE_MAGIC_BYTE);
            byteBuffer.putInt(length);
        } else {
            byteBuffer.put(BYTE_HEADER_MAGIC_BYTE);
            byteBuffer.putInt(length + header.length + 4);

            if (header.length > 0) {
                byteBuffer.putInt(header.length);
                bbis.write(header);
            }
        }
        bbis.write(bytes, offset, length);
        byteBuffer = bbis.getByteBuffer();
        byteBuffer.flip();
        return new ByteBuffer[]{byteBuffer};
    }
}
