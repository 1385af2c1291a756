/*
 * Future for a connecting SocketChannel, created pending, completed or failed through its
 * constructors, whose cancellation closes the channel. AsynchronousConnector gives it the
 * SelectionKey for a plain connect or the channel for an id handshake, so innerCancel knows what
 * to close.
 */
package jeus.net.asynchronous;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jeus.util.concurrent.AbstractFutureImpl;

class FutureSocketChannel extends AbstractFutureImpl<SocketChannel> {
    private SelectionKey key;
    private SocketChannel channel;

    public FutureSocketChannel() {
    }

    public FutureSocketChannel(SocketChannel socketStream) {
        super(socketStream);
    }

    public FutureSocketChannel(Throwable e) {
        super(e);
    }

    void setSelectionKey(SelectionKey selectionKey) {
        key = selectionKey;
    }

    void setChannel(SocketChannel socketChannel) {
        channel = socketChannel;
    }

    /**
     * Queues a key cancel when a key is known, then closes the key's channel, else the stored
     * channel; returns false when neither is known yet.
     */
    @Override
    protected boolean innerCancel() {
        if(key != null) {
            AsynchronousConnector.cancelConnect(key);
        }
        SocketChannel connecting = key != null ? (SocketChannel) key.channel() : channel;
        if(connecting == null) {
            return false;
        }
        try {
            connecting.close();
        } catch (IOException ignore) {
        }
        return true;
    }
}
