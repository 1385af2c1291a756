package jeus.io.impl.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jeus.io.SingleAcceptor;
import jeus.io.SocketListener;
import jeus.net.log.JeusMessage_Network;

/**
 * ChannelAcceptor is the listener thread that accepts socket channel connection
 * requests.
 */
public class ChannelAcceptor extends SingleAcceptor {
    /**
     * Closed by destroyInternal(); closing it is what releases a thread blocked in accept().
     */
    private ServerSocketChannel server;
    private SocketListener listener;

    /**
     * Create a ChannelAcceptor.
     * @param listenPort number of port to be listened
     * @param listener a SocketListener to be notified of accepted sockets
     * @see SocketListener
     */
    public ChannelAcceptor(int listenPort, SocketListener listener, int acceptBacklogSize, InetAddress listenHost)
            throws IOException {
        // Open the server channel and get its socket
        this.server = ServerSocketChannel.open();
        this.listener = listener;
        ServerSocket socket = this.server.socket();

        // Set the options
        initServerSocket(listenHost, listenPort, socket, acceptBacklogSize);
    }

    /**
     * Create a ChannelAcceptor using an already-created ServerSocket.
     *
     * @param serverSocket the {@link java.net.ServerSocket} to use for communication. Used so that option setting
     * can be handled externally
     * @param listener a SocketListener to be notified of accepted sockets
     * @see SocketListener
     */
    public ChannelAcceptor(ServerSocket serverSocket, SocketListener listener) throws IOException {
        // Use the channel of the given server socket
        this.server = serverSocket.getChannel();
        // getChannel() returns null when the ServerSocket was not created through a
        // ServerSocketChannel, and accepting needs the channel, so this fails at construction
        // rather than in run().
        if (this.server == null) {
            throw new RuntimeException("cannot support channel selector because this RMIServerSocketFactory cannot"
                    + " create serversocket channel");
        }

        this.listener = listener;
        // This constructor gets no port argument, so the port is read back from the already bound
        // socket.
        this.listenPort = serverSocket.getLocalPort();
    }

    /**
     * Accepts client socket channels while running and hands each accepted
     * socket to the listener.
     */
    @Override
    public void run() {
        while (isRunning()) {
            SocketChannel client = null;
            try {
                // Blocks until a connection arrives or the channel is closed. isRunning() is
                // checked again afterwards so that a connection accepted after shutdown began is
                // not handed to the listener.
                client = server.accept();

                // the thread loop ends when destroyed
                if (isRunning()) {
                    if (logger.isLoggable(JeusMessage_Network._5_LEVEL))
                        logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, client);
                    listener.onSocket(client.socket());
                    acceptSucceed();
                } else {
                    try {
                        client.close();
                    } catch (IOException ignore) { }
                    return;
                }
            } catch (IOException e) {
                // An IOException from logging or onSocket() would otherwise leave the accepted
                // connection open with no owner.
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException ignore) { }
                }

                // The interrupt has already closed the channel, so no further accept can succeed.
                // The interrupt flag is cleared and the thread ends.
                if (e instanceof ClosedByInterruptException) {
                    Thread.interrupted();
                    return;
                }

                // Any other failure is reported, and the loop keeps accepting while still running.
                acceptFailed(e);
            }
        }
    }

    @Override
    protected void destroyInternal() {
        try {
            // A thread blocked in accept() gets an AsynchronousCloseException, which is an
            // IOException, and goes on to its isRunning() check.
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
