package jeus.sessionmanager.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array stream that hands out its buffer without copying; only the first
 * {@link #getCount()} bytes of it are written.
 */
public class SessionByteArrayOutputStream extends ByteArrayOutputStream {
    public SessionByteArrayOutputStream(int size) {
        super(size);
    }

    public byte[] getByteArray() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
