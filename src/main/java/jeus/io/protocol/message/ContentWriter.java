/*
 * Base for message writers. It provides the magic values as precomputed byte arrays and default
 * behaviour: no byte-array fast path, no piggyback data, and empty close hooks. Subclasses produce
 * the actual frame bytes.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.handler.ByteArrayIterator;
import jeus.io.handler.FineGrainedCloseStreamContentWriter;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;

public abstract class ContentWriter implements FineGrainedCloseStreamContentWriter, MessageConstant {
    /**
     * Converted once when the class loads, so writers do not rebuild the magic bytes per message.
     */
    protected final static byte[] OBJECT_MAGIC_BYTE = ByteUtil.convertToByte(OBJECT_MAGIC);
    protected final static byte[] OBJECT_HEADER_MAGIC_BYTE = ByteUtil.convertToByte(OBJECT_HEADER_MAGIC);

    protected final static byte[] BYTE_MAGIC_BYTE = ByteUtil.convertToByte(BYTE_MAGIC);
    protected final static byte[] BYTE_HEADER_MAGIC_BYTE = ByteUtil.convertToByte(BYTE_HEADER_MAGIC);

    protected final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");

    @Override
    public boolean canWriteAsByte(Object toBeWritten) {
        // False tells callers not to use getBufferAsByte; that default method throws.
        return false;
    }

    @Override
    public ByteArrayIterator getBufferAsByte(Object toBeWrite, byte[] header) throws IOException {
        // A null argument fails with NullPointerException while building this message.
        throw new IOException("Unable to convert " + toBeWrite.getClass().getName() + " to byte array.");
    }

    @Override
    public boolean canWritePiggybackDataAsByte(Object piggybackData) {
        return false;
    }

    @Override
    public byte[] getPiggybackDataBuffer(Object piggybackData) throws IOException {
        // Null means no piggyback bytes are sent.
        return null;
    }

    @Override
    public void preClose() {
        // Override closing hook as necessary.
    }

    @Override
    public void close() {
        // Override closing logic as necessary.
    }

    @Override
    public void postClose() {
        // Override closing hook as necessary.
    }
}
