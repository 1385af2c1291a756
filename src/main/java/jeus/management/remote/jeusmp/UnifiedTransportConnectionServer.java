/*
 * Accepts JMX connections over the unified transport server. It binds a JEUS transport server at
 * the unified server's host and port, keyed by the JMX URL path as virtual ID. onAccept starts
 * each accepted transport and queues it. accept blocks on that queue and wraps the next transport
 * in a server-side UnifiedTransportConnection, which becomes the transport's listener. stop shuts
 * down the bound server and stops any transports still queued.
 */
package jeus.management.remote.jeusmp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.transport.MessageTransport;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

public class UnifiedTransportConnectionServer implements MessageConnectionServer, TransportAcceptListener {

    //---------------------------------------------------------------
    // Static variables
    //---------------------------------------------------------------
    private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.mp");

    private final JMXServiceURL addr;
    private final UnifiedTransportServer transportServer;
    private final TransportServer server;
    /**
     * Unbounded hand-off between onAccept, which runs on transport threads, and accept.
     */
    private final BlockingQueue<MessageTransport> queue = new LinkedBlockingDeque<MessageTransport>();

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------
    public UnifiedTransportConnectionServer(JMXServiceURL addr, UnifiedTransportServer transportServer) throws IOException {
        this.addr = addr;
        this.transportServer = transportServer;
        try {
            TransportFactory factory = TransportFactory.getTransportFactory("jeus");

            JEUSTransportConfig config = (JEUSTransportConfig) factory.createTransportConfig();
            config.setName("JMXConnectionServer" + addr.getURLPath());
            // Host and port are taken from the unified server's bound address. The URL path
            // becomes the virtual ID, which client connections also set.
            config.setHost(transportServer.getAddress().getAddress().getHostAddress());
            config.setPort(transportServer.getAddress().getPort());
            config.setVirtualID(addr.getURLPath());

            server = factory.bind(config);
            server.setAcceptListener(this);

        } catch (TransportException e) {
            throw new IOException(e);
        }
    }

    // --------------------------------------------
    // Implement MessageConnectionServer
    // --------------------------------------------

    /**
     * <p>Start the listening for new transport.
     * Connections may be obtained from the {@link #accept()} method.</p>
     *
     * @param env client-specific parameters.
     * @throws java.io.IOException
     */
    public void start(Map env) throws IOException {
        try {
            // Any failure, checked or not, surfaces as an IOException.
            server.start();
        } catch (Throwable throwable) {
            throw new IOException(throwable);
        }
    }

    /**
     * Wait until a new Transport is received.
     *
     * @return a ready-to-use connection.
     * @throws java.io.IOException
     */
    public MessageConnection accept() throws IOException {
        if (logger.isLoggable(JeusMessage_JMXRemote._114_LEVEL))
            logger.log(JeusMessage_JMXRemote._114_LEVEL, JeusMessage_JMXRemote._114);

        // Loops until a connection is produced. An interrupt is logged and ends the wait with an
        // InterruptedIOException.
        while (true) {
            MessageTransport transport = null;
            try {
                // Blocks with no timeout until onAccept queues a started transport.
                transport = queue.take();
                // If the constructor throws an IOException, the catch below stops the transport if
                // it is still running, and the loop moves on to the next queued one.
                final UnifiedTransportConnection connection = new UnifiedTransportConnection(transportServer, transport);
                // From here on the connection receives this transport's messages, queuing them
                // until a reader is set.
                transport.setTransportListener(connection);
                return connection;
            } catch (InterruptedException e) {
                if (logger.isLoggable(JeusMessage_JMXRemote._155_LEVEL))
                    logger.log(JeusMessage_JMXRemote._155_LEVEL, JeusMessage_JMXRemote._155, e);
                // Restores the interrupt status, then reports the interrupt to the caller as an
                // InterruptedIOException that keeps the original as its cause.
                Thread.currentThread().interrupt();
                InterruptedIOException interrupted = new InterruptedIOException();
                interrupted.initCause(e);
                throw interrupted;
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_JMXRemote._154_LEVEL))
                    logger.log(JeusMessage_JMXRemote._154_LEVEL, JeusMessage_JMXRemote._154, e);

                if (transport != null && transport.isRunning()) {
                    try {
                        transport.stop();
                    } catch (Throwable ignored) {
                    }

                }
            }
        }
    }

    /**
     * <p>Stop the server.</p>
     */
    public void stop() throws IOException {
        try {
            // The finally block runs even when server.stop throws. Transports that were queued but
            // never handed out are stopped, and their errors are ignored.
            server.stop();
        } catch (Throwable throwable) {
            throw new IOException(throwable);
        } finally {
            MessageTransport queued;
            while ((queued = queue.poll()) != null) {
                try {
                    if (queued.isRunning()) {
                        queued.stop();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * <p>The address of this connection server.</p>
     *
     * @return the address of this connection server
     */
    public JMXServiceURL getAddress() {
        return addr;
    }

    // --------------------------------------------
    // implements TransportAcceptListener
    // --------------------------------------------

    public void onAccept(TransportServer transportServer, Transport transport) {
        // A transport that fails to start is stopped if it is running and then dropped, so it is
        // never queued.
        try {
            transport.start();
        } catch (Throwable throwable) {
            try {
                if (transport.isRunning()) {
                    transport.stop();
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        // Only transports that started successfully reach accept.
        queue.add((MessageTransport) transport);
    }

}
