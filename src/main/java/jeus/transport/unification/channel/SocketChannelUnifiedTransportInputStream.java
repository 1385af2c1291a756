/*
 * Gives blocking InputStream reads over a non-blocking SocketChannel. read0 first uses any byte
 * stored by an earlier read callback, then reads the channel directly. If nothing arrives, it asks
 * the stream handler for read events and waits on a lock until onRead stores one byte, the stream
 * is closed, or the timeout passes. onRead turns read interest off again, so each wait is
 * satisfied by a single byte. Closing, by a caller or on an exception, closes the handler and
 * records the cause that waiting readers then throw.
 */
package jeus.transport.unification.channel;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

import jeus.io.impl.nio.protocol.raw.NIORawInputStream;

class SocketChannelUnifiedTransportInputStream extends NIORawInputStream
{
    private final SocketChannel channel;
    private final Object lock = new Object();
    private final long timeout;
    /**
     * Set once the channel reports end of stream with no bytes read; after that every read returns
     * -1 without touching the channel.
     */
    private boolean eof;
    /**
     * The single byte delivered by onRead, or -1 when none is pending; read and written only while
     * holding lock.
     */
    private int event = -1;
    private boolean closed = false;
    /**
     * Stays null when closed through close(), so waiting readers get ClosedChannelException
     * instead of a stored cause.
     */
    private IOException cause;
    private final SocketChannelUnifiedTransportStreamHandler streamHandler;

    SocketChannelUnifiedTransportInputStream(SocketChannelUnifiedTransportStreamHandler streamHandler, int timeout)
    {
        this.streamHandler = streamHandler;
        this.channel = streamHandler.getSocket().getChannel();
        // Milliseconds; a value of 0 makes lock.wait(0) wait with no time limit.
        this.timeout = timeout * 1000L;
    }

    public void onRead(int data)
    {
        synchronized (lock)
        {
            event = data;
            try
            {
                // Read interest is dropped as soon as one byte is stored, so the selector stops
                // reporting this channel until read0 adds interest again.
                streamHandler.removeReadEvent();
            }
            catch (IOException e)
            {
                // If removing interest fails, the stream closes with that error; notifyAll below
                // still wakes the waiting reader, which then throws it.
                onException(e);
            }
            lock.notifyAll();
        }
    }

    @Override
    public void onException(IOException e)
    {
        close0(e);
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int length) throws IOException
    {
        if (eof)
            return -1;

        // A zero length returns 0 before any I/O; a negative offset or a range past the array
        // throws, e.g. length 10, off 8, len 4 gives 12 > 10.
        if (length <= 0 || off < 0 || off + length > b.length)
        {
            if (length == 0)
            {
                return 0;
            }
            throw new ArrayIndexOutOfBoundsException();
        }

        int n = read0(b, off, length);
        if (n > 0)
            return n;

        // A non-positive result after close means the socket was closed under the reader, which is
        // reported as an error rather than end of stream.
        if (closed)
            throw new SocketException("Socket closed");

        // End of stream is latched so later calls return -1 at once.
        eof = true;
        return -1;
    }

    public int read() throws IOException
    {
        if (eof)
            return -1;
        byte[] temp = new byte[1];
        int n = read(temp, 0, 1);
        if (n <= 0)
            return -1;
        return temp[0] & 0xff;
    }

    public long skip(long numbytes) throws IOException
    {
        if (numbytes <= 0)
        {
            return 0;
        }
        long n = numbytes;
        // Reads in chunks of at most 1024 bytes, e.g. skipping 3000 reads 1024, 1024 and 952; it
        // stops early at end of stream and returns only the bytes actually skipped.
        int buflen = (int)Math.min(1024, n);
        byte[] data = new byte[buflen];
        while (n > 0)
        {
            int r = read(data, 0, (int)Math.min(buflen, n));
            if (r < 0)
            {
                break;
            }
            n -= r;
        }
        return numbytes - n;
    }

    public int available() throws IOException
    {
        // Nothing is buffered here, since bytes are only known after reading the channel.
        return 0;
    }

    public void close() throws IOException
    {
        close0(null);
    }

    private void close0(IOException e)
    {
        synchronized (lock)
        {
            // cause and closed are set under the same lock a waiting reader holds, so notifyAll
            // wakes it with both fields already visible.
            streamHandler.close(e);
            this.cause = e;
            this.closed = true;
            lock.notifyAll();
        }
    }

    /**
     * Reads data from the underlying channel into the specified buffer.
     * If no data is available, registers for a read event and waits up to
     * the configured timeout for one byte, then reads whatever else is
     * available.
     *
     * @param   buffer   buffer into which data is read
     * @param   offset      offset of the buffer
     * @param   length     max size of the buffer to read
     * @return  the number of bytes read, or -1 if the end of stream is reached
     * @throws  IOException   if an I/O error occurs (eg thread interruption)
     * , SocketTimeoutException if no data arrives within the timeout
     * @see     java.nio.channels.SocketChannel#read
     */
    private int read0(byte[] buffer, int offset, int length) throws IOException
    {
        // Wraps the caller's array, so channel bytes land directly at offset, capped at the
        // smaller of length and the space left in the array.
        ByteBuffer chbuffer = ByteBuffer.wrap(buffer, offset, Math.min(buffer.length - offset, length));
        int read = 1;
        int total = 0;
        synchronized (lock)
        {
            // A byte stored by onRead came before whatever the channel still holds, so it goes
            // first to keep the order.
            if (event >= 0)
            {
                chbuffer.put((byte)event);
                event = -1;
                total = 1;
            }
        }
        // Loops until read returns 0 (nothing more right now, or buffer full) or -1; -1 only
        // becomes the result when no byte was read, e.g. 3 bytes then -1 returns 3, and the next
        // call sees -1.
        while (read > 0)
        {
            read = channel.read(chbuffer);
            if (read > -1)
            {
                total += read;
            }
            else if (read == -1 && total == 0)
            {
                total = -1;
            }
        }
        if (total == 0)
        {
            if (chbuffer.hasRemaining())
            {
                synchronized (lock)
                {
                    // Read interest is added only when no byte is pending, under lock. onRead
                    // also takes lock, so it cannot notify before wait starts.
                    if (event < 0)
                    {
                        streamHandler.addReadEvent();
                    }

                    try
                    {
                        // onRead may have stored a byte between the earlier check and this lock,
                        // in which case there is no wait.
                        if (event < 0)
                        {
                            lock.wait(timeout);
                        }
                        // Checked in this order after waking: a stored cause, then a plain close,
                        // then no byte (the timeout); only when all pass is the byte used.
                        if (cause != null)
                        {
                            throw cause;
                        }
                        else if (closed)
                        {
                            throw new ClosedChannelException();
                        }
                        else if (event < 0)
                        {
                            throw new SocketTimeoutException("Socket timeout: " + timeout + "ms");
                        }
                        chbuffer.put((byte)event);
                        total += 1;
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt closes the whole stream with a wrapped cause, and close0
                        // stores it in cause, which is then thrown.
                        onException(new IOException("interrupted", e));
                        throw cause;
                    }
                    finally
                    {
                        // Clears the pending byte on every way out of the lock, including throws.
                        event = -1;
                    }
                }

                // After the awaited byte, drain whatever else the channel already has, using the
                // same loop rules as above.
                if (chbuffer.hasRemaining())
                {
                    read = 1;
                    while (read > 0)
                    {
                        read = channel.read(chbuffer);
                        if (read > -1)
                        {
                            total += read;
                        }
                        else if (read == -1 && total == 0)
                        {
                            total = -1;
                        }
                    }
                }
            }
        }

        return total;
    }
}
