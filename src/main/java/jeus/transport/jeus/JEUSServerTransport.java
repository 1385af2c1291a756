/*
 * Represents the server side of one accepted connection. The endpoint calls connectionAllowed with
 * the new stream, which hands the transport to the accept listener and then writes the handshake
 * reply. Because doStart reads the remote address from the stream, start succeeds only after
 * connectionAllowed has set it. Incoming message processing is handed to the supplied thread pool
 * instead of running on the calling thread.
 */
package jeus.transport.jeus;

import java.io.IOException;

import jeus.net.AcceptorConnectionListener;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketStream;
import jeus.server.work.ManagedThreadPool;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;

/**
 * There is no ThreadPool as a parameter of JEUSTransportConfig, threadPool is set when the instance is created.
 */
public class JEUSServerTransport extends JEUSTransport implements AcceptorConnectionListener {

    private final TransportServer transportServer;
    private final TransportAcceptListener acceptListener;
    private ManagedThreadPool threadPool;
    private Object serverPiggybackedData;

    public JEUSServerTransport(JEUSTransportConfig config, TransportServer transportServer,
                               TransportAcceptListener acceptListener, ManagedThreadPool threadPool) {
        super(config);
        this.transportServer = transportServer;
        this.acceptListener = acceptListener;
        this.threadPool = threadPool;
    }

    protected void startInternal(Object... args) throws Throwable {
        if (args.length == 1) {
            serverPiggybackedData = args[0];
        }
    }

    protected void doStop(Object... args) throws Throwable {
        if (isConnected()) {
            // An Exception passed as first argument is delivered to the stream's handler before
            // the stream is destroyed.
            if (args.length > 0 && args[0] instanceof Exception) {
                stream.receiveException((Exception) args[0], stream.getStreamHandler());
            }

            stream.destroy();
        }

        serverPiggybackedData = null;
        stream = null;
    }

    public void connectionEstablished(SocketStream sockStream) {
    }

    @Override
    public synchronized void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType,
                                               Object clientPiggybackedData) throws IOException {
        this.stream = sockStream;
        if (acceptListener != null) {
            acceptListener.onAccept(transportServer, this);
        }

        // If the state is FAILED once the accept listener returns, no reply is written and the
        // connection attempt fails with an exception.
        if (isFailed()) {
            throw new TransportException("JEUSServerTransport (" + this + ")  is failed to start.");
        } else if (clientPiggybackedData != null && listener != null) {
            Object response;
            try {
                response = listener.onRequest(this, new JEUSPiggyBackRequest(clientPiggybackedData));
            } catch (Exception e) {
                throw new TransportException(e);
            }
            if (response != null) {
                packet.setData(response);
            }
        } else if (serverPiggybackedData != null) {
            packet.setData(serverPiggybackedData);
        }

        sockStream.write(packet);
    }

    public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
        threadPool.execute(messageProcessor);
    }
}
