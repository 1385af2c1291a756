/*
 * Wraps a SocketStream as a message transport with one-way, request-reply and reply operations,
 * and relays the stream's connection callbacks to the registered MessageTransportListener.
 * Subclasses must set the stream, either in startInternal or before start is called, because
 * doStart caches the remote address from it; a missing stream makes start fail. Incoming requests
 * carry the stream's reply ID, so a reply can be written directly or later through response.
 */
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import jeus.net.ConnectionListener;
import jeus.net.MsgSync;
import jeus.net.SocketStream;
import jeus.net.connection.LocalSocketStream;
import jeus.transport.LifeCycleSupport;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;
import jeus.transport.TransportWaitTimeoutException;
import jeus.util.WaitTimeoutException;

public abstract class JEUSTransport extends LifeCycleSupport implements MessageTransport, ConnectionListener {

    protected SocketStream stream;
    protected MessageTransportListener listener;
    protected final JEUSTransportConfig config;
    /**
     * Cached once per successful start for toString, and it keeps its last value after stop.
     */
    private String remoteAddress = "unconnected";

    protected JEUSTransport(JEUSTransportConfig config) {
        this.config = config;
    }

    @Override
    protected final void doStart(Object... args) throws Throwable {
        startInternal(args);

        // Throws IllegalStateException when no stream is set, which start turns into the FAILED
        // state.
        remoteAddress = getRemoteSocketAddress().toString();
    }

    @Override
    protected void doPreStop(Object... args) throws Throwable {
    }

    protected abstract void startInternal(Object... args) throws Throwable;

    public TransportListener getTransportListener() {
        return this.listener;
    }

    public void setTransportListener(TransportListener transportListener) {
        // Listeners of any other type are ignored and the previous listener stays in place.
        if (transportListener instanceof MessageTransportListener) {
            this.listener = (MessageTransportListener) transportListener;
        }
    }

    public JEUSTransportConfig getTransportConfig() {
        return this.config;
    }

    public SocketStream getSocketStream() {
        return stream;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized SocketAddress getRemoteSocketAddress() {
        if (stream != null) {
            // Local streams give their address from host name and port instead of from a socket.
            if (stream instanceof LocalSocketStream) {
                return new InetSocketAddress(stream.getHostName(), stream.getPort());
            }

            return stream.getSocket().getRemoteSocketAddress();
        }

        throw new IllegalStateException("Transport is disconnected.");
    }

    public synchronized boolean isConnected() {
        return stream != null && !stream.isClosed();
    }


    public void receiveMessage(Object message, SocketStream sockStream, Object controlInfo) throws Exception {
        if (listener != null) {
            // A null controlInfo marks a one-way message; otherwise the message is a request whose
            // reply ID is taken from the receiving stream.
            if (controlInfo == null) {
                listener.onMessage(this, message);
            } else {
                JEUSRequest request = new JEUSRequest(message, sockStream.getReplyID());
                Object response = listener.onRequest(this, request);
                // A null response writes nothing, leaving the reply to a later response call with
                // the same request.
                if (response != null) {
                    this.stream.writeReply(response, request.getReplyID());
                }
            }
        }
    }

    public void connectionClosed(Exception exception, SocketStream socketStream) {
        if (listener != null) {
            listener.onException(this, exception);
        }
    }

    public void connectionConnected(SocketStream sockStream) throws SocketException {
        // nothing to do
    }

    public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception {
        if (listener != null && piggybackedData != null) {
            listener.onMessage(this, piggybackedData);
        }
    }

    /**
     * Runs the processor on the calling thread; JEUSServerTransport overrides this to use its
     * pool.
     */
    public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
        messageProcessor.run();
    }

    public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
        return piggybackedData;
    }

    public void writeDone(SocketStream sockStream) {
    }

    public void oneway(Object message) throws TransportException {
        try {
            stream.write(message);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    public boolean supportsTwoWay() {
        return true;
    }

    public Object request(Object message) throws TransportException {
        // Long.MAX_VALUE as the timeout makes the wait effectively unbounded.
        return this.request(message, Long.MAX_VALUE);
    }

    public Object request(Object message, long timeout) throws TransportException {
        // The MsgSync is passed along with the write, and waitReply blocks for its reply up to the
        // timeout, whose expiry is rethrown as TransportWaitTimeoutException.
        MsgSync msgSync = new MsgSync(timeout);
        try {
            stream.write(message, msgSync);
            return msgSync.waitReply();
        } catch (WaitTimeoutException e) {
            throw new TransportWaitTimeoutException(e);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    public void response(Request request, Object message) throws TransportException {
        // Only a JEUSRequest carries the reply ID needed to address the reply.
        if (!(request instanceof JEUSRequest)) {
            throw new TransportException("Invalid JEUSRequest");
        }
        try {
            stream.writeReply(message, ((JEUSRequest) request).getReplyID());
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    public String toString() {
        return String.format("JEUSTransport[%s]", getRemoteAddress());
    }
}
