package jeus.transport.unification.socket;

import java.io.IOException;
import java.io.InputStream;

import jeus.transport.unification.UnifiedTransportRewindInputStream;

/**
 * Rewind stream filled from a plain InputStream. in becomes null on close, so later fills fail
 * with an IOException.
 */
public class SocketUnifiedTransportRewindInputStream extends UnifiedTransportRewindInputStream
{

    /**
     * Underlying input stream.
     */
    protected InputStream in;

    /**
     * Creates a new rewind stream over the input stream <code>in</code>
     * with the default buffer size.
     *
     * @param in
     * the underlying input stream.
     */
    public SocketUnifiedTransportRewindInputStream(InputStream in)
    {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a new rewind stream over the input stream <code>in</code>
     * with the specified buffer size.
     *
     * @param in
     * the underlying input stream.
     * @param size
     * the size of the rewind buffer.
     */
    public SocketUnifiedTransportRewindInputStream(InputStream in, int size)
    {
        super(size);
        this.in = in;
    }

    /**
     * Check to make sure that this stream has not been closed
     */
    private InputStream getInIfOpen() throws IOException
    {
        if (in == null)
            throw new IOException("InputStream closed");
        return in;
    }

    @Override
    protected int fill0(byte[] buffer, int offset, int length) throws IOException
    {
        // The length is clamped to the space left after offset.
        return getInIfOpen().read(buffer, offset, Math.min(buffer.length - offset, length));
    }

    @Override
    protected int available0() throws IOException
    {
        // After close this reports 0 instead of throwing.
        return (in != null) ? in.available() : 0;
    }

    @Override
    protected void close0() throws IOException
    {
        // Closing twice is harmless; the underlying stream is closed only once.
        if (in != null)
        {
            in.close();
            in = null;
        }
    }
}
