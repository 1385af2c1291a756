/*
 * Builds the non-blocking I/O objects for a socket that has a SocketChannel. It switches the
 * channel to non-blocking mode, creates one stream handler, then an input, rewind and output
 * stream that all share it, and each create method returns those same instances. It also receives
 * callbacks from the stream handler. A content callback hands one byte of the delivered buffer to
 * the input stream. An exception callback is turned into an IOException and given to both the
 * input and the output stream.
 */
package jeus.transport.unification.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.transport.unification.UnifiedTransportConfig;
import jeus.transport.unification.UnifiedTransportIOFactory;
import jeus.transport.unification.UnifiedTransportIoType;
import jeus.transport.unification.UnifiedTransportRewindInputStream;
import jeus.transport.unification.UnifiedTransportStreamHandler;

public class SocketChannelUnifiedTransportIOFactory extends UnifiedTransportIOFactory implements StreamContentReceiver
{
    private final SocketChannelUnifiedTransportStreamHandler streamHandler;
    private final SocketChannelUnifiedTransportInputStream inputStream;
    private final SocketChannelUnifiedTransportRewindInputStream rewindInputStream;
    private final SocketChannelUnifiedTransportOutputStream outputStream;

    public SocketChannelUnifiedTransportIOFactory(Socket socket, UnifiedTransportConfig config) throws IOException
    {
        super(socket, config);
        // Socket.getChannel returns null for a socket not opened through a SocketChannel, so such
        // sockets are rejected before any state is built.
        if (socket.getChannel() == null)
            throw new IllegalArgumentException("Only SocketChannel is allowed.");

        SocketChannel channel = socket.getChannel();
        // In non-blocking mode channel.read returns 0 when nothing has arrived, which the input
        // stream uses to decide when to wait for a read event.
        channel.configureBlocking(false);

        streamHandler = new SocketChannelUnifiedTransportStreamHandler(this, config.getWriteLimit(),
                config.getWriteRestart(), config.getWriteRepeatCount());
        // Must come before the input stream is created, because its constructor reads the channel
        // back through streamHandler.getSocket().
        streamHandler.setSocket(socket);
        // Both streams get the read timeout; the input stream multiplies it by 1000 and waits that
        // many milliseconds for a byte.
        inputStream = new SocketChannelUnifiedTransportInputStream(streamHandler, config.getReadTimeout());
        rewindInputStream = new SocketChannelUnifiedTransportRewindInputStream(inputStream);
        outputStream = new SocketChannelUnifiedTransportOutputStream(streamHandler, config.getReadTimeout());
    }

    public void receiveContent(Object obj, StreamHandlerImpl reader, byte[] header)
    {
        // Only one byte is taken per callback; the input stream keeps at most one pending byte and
        // reads everything else straight from the channel.
        ByteBuffer buffer = (ByteBuffer)obj;
        inputStream.onRead(buffer.get() & 0xFF);
    }

    public void receiveException(Exception exception, StreamHandlerImpl reader)
    {
        IOException ioe;
        if (exception instanceof IOException)
            ioe = (IOException)exception;
        else
            ioe = new IOException(exception);

        // Telling the input stream closes it with this cause and wakes any reader waiting for a
        // read event, which then throws it.
        inputStream.onException(ioe);
        outputStream.onException(ioe);
    }

    public void writeDone()
    {
        // do nothing
    }

    public UnifiedTransportIoType getIoType()
    {
        return UnifiedTransportIoType.NON_BLOCKING;
    }

    public UnifiedTransportStreamHandler createStreamHandler() throws IOException
    {
        return streamHandler;
    }

    public UnifiedTransportRewindInputStream createRewindInputStream() throws IOException
    {
        return rewindInputStream;
    }

    public InputStream createInputStream(UnifiedTransportRewindInputStream rewindInputStream) throws IOException
    {
        // SequenceInputStream drains the rewind stream until it returns -1, then continues reading
        // from the live input stream.
        return new SequenceInputStream(rewindInputStream, inputStream);
    }

    public InputStream createInputStream() throws IOException
    {
        return inputStream;
    }

    public OutputStream createOutputStream() throws IOException
    {
        return outputStream;
    }
}
