/*
 * Adapts NIOStreamHandler for the unified transport channel, using raw content handling and
 * letting the input stream switch read interest on and off. Registration clears OP_READ first, so
 * no read callbacks arrive until a waiting reader calls addReadEvent; removeReadEvent turns it off
 * again once a byte is delivered. Deregistration detaches the handler and drops its selector.
 */
package jeus.transport.unification.channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;

import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.protocol.raw.NIORawStreamContentHandlerCreator;
import jeus.transport.unification.UnifiedTransportStreamHandler;

final class SocketChannelUnifiedTransportStreamHandler extends NIOStreamHandler implements UnifiedTransportStreamHandler
{
    SocketChannelUnifiedTransportStreamHandler(StreamContentReceiver listener, int writeLimit, int writeRestart, int writeRepeat)
    {
        super(listener, new NIORawStreamContentHandlerCreator(), writeLimit, writeRestart, writeRepeat);
    }

    @Override
    public void register(Selector selector) throws IOException
    {
        setSelector(selector);
        // Read interest starts off; bytes are pulled by the input stream, which adds interest only
        // when it has to wait.
        removeEventOp(SelectionKey.OP_READ);
        register();
    }

    @Override
    public void deregister()
    {
        deregister(true);
        // The selector is cleared only after deregistering, so deregister(true) still sees it.
        setSelector(null);
    }

    public void addReadEvent() throws IOException
    {
        addEventOp(SelectionKey.OP_READ);
    }

    public void removeReadEvent() throws IOException
    {
        removeEventOp(SelectionKey.OP_READ);
    }

    @Override
    public void close() throws IOException
    {
        // Closing without a cause passes null, the same value the input stream's close() uses.
        close(null);
    }
}
