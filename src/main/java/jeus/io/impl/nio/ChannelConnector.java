/*
 * Opens a client socket by starting an asynchronous connect and waiting on its future, bounded by
 * the connect timeout, then returns the channel's socket with the read timeout set. Any failure
 * while waiting cancels the pending connect and is rethrown as an IOException.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jeus.io.Connector;
import jeus.net.asynchronous.AsynchronousConnector;

/**
 * ChannelConnector connects socket channels through the asynchronous connector.
 */
public class ChannelConnector extends Connector {
    @Override
    public Socket connect(
            String hostName, int port, String localHost, int localPort,
            String virtualId, int connectTimeout, int readTimeout) throws IOException {
        Future<SocketChannel> futureSocketChannel = AsynchronousConnector.connect(
                hostName, port, virtualId, localHost, localPort);

        SocketChannel socketChannel;

        try {
            // connectTimeout is in milliseconds. A value of 0 or less means wait forever.
            socketChannel = connectTimeout <= 0 ? futureSocketChannel.get()
                    : futureSocketChannel.get(connectTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Cancelling stops a connect that the caller no longer waits for.
            futureSocketChannel.cancel(true);
            throw new IOException(e);
        } catch (ExecutionException e) {
            futureSocketChannel.cancel(true);
            // Unwrapping passes the connect's own failure to the caller, not the future's wrapper.
            throw new IOException(e.getCause());
        } catch(TimeoutException e) {
        	futureSocketChannel.cancel(true);
        	throw new IOException(e);
        }

        Socket socket = socketChannel.socket();
        // readTimeout is in milliseconds; 0 makes reads wait forever, and a negative value makes
        // java.net.Socket throw IllegalArgumentException.
        socket.setSoTimeout(readTimeout);

        return socket;
    }
}
