/*
 * Base for protocol read buffers that track appLength, the number of bytes the current field or
 * message body needs. resetBuffer sets that target before each stage. readBuffer then reads until
 * that many bytes are held and flips the buffer for reading. The object and byte-array readers
 * pass appLength on to the subclass.
 */
package jeus.io.protocol.message;

import java.io.IOException;

import jeus.io.handler.StreamContentBuffer;
import jeus.util.properties.JeusNetProperties;

public abstract class ContentBuffer implements StreamContentBuffer {
    private int appLength;

    @Override
    public void resetBuffer(int size) throws IOException {
        // Oversized lengths are rejected before resetBufferInternal can size a buffer for them.
        if (size > JeusNetProperties.MESSAGE_MAX_SIZE) {
            throw new IOException("This message's length(" + size + " bytes) is too long. " +
                    "Allowed maximum message length is " + JeusNetProperties.MESSAGE_MAX_SIZE
                    + " bytes. Check the message or increase max size.");
        }
        resetBufferInternal(size);
        this.appLength = size;
    }

    protected abstract void resetBufferInternal(int size);

    @Override
    public boolean readBuffer() throws IOException {
        boolean result;

        // Enough bytes may already be buffered from an earlier read that pulled in more than the
        // previous field needed; then no channel read happens.
        if (position() >= appLength) {
            result = true;
        } else {
            int position = read();

            // A negative position means end of stream or a closed buffer; false tells the caller
            // to stop for now.
            if (position < 0) {
                return false;
            }
            result = (position >= appLength);
        }

        if (result) {
            setReadBufferState();
            return true;
        } else {
            return false;
        }
    }

    protected abstract void setReadBufferState();

    protected abstract int read() throws IOException;

    @Override
    public Object readObjectFromBuffer() throws IOException, ClassNotFoundException {
        return readObjectFromBuffer(appLength);
    }

    protected abstract Object readObjectFromBuffer(int length) throws IOException, ClassNotFoundException;

    @Override
    public byte[] readByteArrayFromBuffer() {
        return readByteArrayFromBuffer(appLength);
    }

    @Override
    public byte[] readByteArrayFromBuffer(byte[] recvBuffer, int bufPosition) {
        return readByteArrayFromBuffer(recvBuffer, bufPosition, appLength);
    }

    protected abstract int position();

    @Override
    public void decreaseAppLength(int headerLength) {
        // Example: msgLen 100 with a 10-byte header, called with 14, leaves 86 as the payload
        // length.
        appLength = appLength - headerLength;
    }
}
