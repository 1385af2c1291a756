/*
 * Wraps an accepted unified transport for a virtual listener, exposing its socket and secure flag.
 * Starting does nothing of its own, while pre-stop and stop are forwarded to the wrapped unified
 * transport.
 */
package jeus.transport.unification.virtual;

import java.net.Socket;

import jeus.transport.LifeCycleSupport;
import jeus.transport.unification.UnifiedServerTransport;
import jeus.transport.unification.UnifiedTransportSocket;

public class VirtualServerTransport extends LifeCycleSupport
{
    private final UnifiedServerTransport unifiedTransport;
    private final UnifiedTransportSocket socket;

    public VirtualServerTransport(UnifiedServerTransport unifiedTransport)
    {
        this.unifiedTransport = unifiedTransport;
        this.socket = unifiedTransport.getSocket();
    }

    public void separate()
    {
        // separate is asked of the unified transport only when the socket is selectable; otherwise
        // the call does nothing.
        if (socket.isSelectable())
            unifiedTransport.separate();
    }

    public Socket getSocket()
    {
        return socket;
    }

    public boolean isSecure()
    {
        return socket.isSecure();
    }

    @Override
    protected void doStart(Object[] params) throws Throwable
    {
    }

    @Override
    protected void doPreStop(Object... params) throws Throwable
    {
        unifiedTransport.preStop();
    }

    @Override
    protected void doStop(Object[] params) throws Throwable
    {
        unifiedTransport.stop();
    }
}
