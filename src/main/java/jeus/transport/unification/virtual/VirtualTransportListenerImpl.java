/*
 * Connection listener registered under a virtual ID with the UnifiedTransportServer found for its
 * socket ID, borrowing that server's thread pool and acceptor. init registers it and marks it
 * active; destroy unregisters it and marks it inactive. onTransport takes a transport routed to
 * this listener, separates and starts it and hands its socket to onSocket, stopping it again if
 * any of those steps fails.
 */
package jeus.transport.unification.virtual;

import java.io.IOException;

import jeus.io.Acceptor;
import jeus.io.Selector;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.helper.IOComponentCreator;
import jeus.net.ConnectionListenerFactory;
import jeus.net.SocketID;
import jeus.net.connection.ConnectionManager;
import jeus.net.connection.Listener;
import jeus.server.work.ManagedThreadPool;
import jeus.transport.TransportException;
import jeus.transport.unification.UnifiedTransportServer;

public class VirtualTransportListenerImpl extends Listener implements VirtualTransportListener
{
    private SocketID socketID;
    private String exposeName;
    private boolean active = false;
    private final UnifiedTransportServer utserver;

    public VirtualTransportListenerImpl(SocketID socketID, String exposeName, Selector selector,
            IOComponentCreator creator, ConnectionManager connectionManager, StreamContentHandlerCreator contentHandlerCreator,
            ConnectionListenerFactory listenerFactory)
    {
        super(selector, creator, connectionManager, contentHandlerCreator, listenerFactory, null, null);
        this.socketID = socketID;
        this.exposeName = exposeName;
        // The lookup may yield null; the constructor accepts that, and init reports it as an
        // IOException.
        this.utserver = UnifiedTransportServer.getUnifiedTransportServer(socketID);
    }

    public synchronized void init(String name, SocketID listenSocketID) throws IOException
    {
        if (utserver == null)
            throw new IOException("Unable to find UnifiedTransportServer for '" + socketID + "'.");
        utserver.register(this);
        // active becomes true only after register returns, so a throwing register leaves the
        // listener inactive.
        active = true;
    }

    public synchronized void destroy()
    {
        utserver.unregister(this);
        active = false;
    }

    public ManagedThreadPool getThreadPool()
    {
        return utserver.getThreadPool();
    }

    @Override
    public Acceptor getAcceptor()
    {
        return utserver.getAcceptor();
    }

    public synchronized boolean isActive()
    {
        return active;
    }

    public String getId()
    {
        // The key used for lookups is the virtual part of the socket ID.
        return socketID.getVirtualID();
    }

    public String[] getAliases()
    {
        // No aliases, so alias matching never selects this listener; only its exact ID does.
        return new String[0];
    }

    @Override
    public String getExposeName()
    {
        return exposeName;
    }

    public void onTransport(VirtualServerTransport transport) throws TransportException
    {
        boolean started = false;
        try
        {
            // Order matters: separate, then start, then onSocket; started is set only after
            // onSocket returns.
            transport.separate();
            transport.start();
            onSocket(transport.getSocket());
            started = true;
        }
        catch (Throwable startEx)
        {
            // Any Throwable, including an Error, is wrapped in TransportException; the finally
            // block still stops the transport if it got running, and ignores stop failures so the
            // wrapped one propagates.
            throw new TransportException(startEx);
        }
        finally
        {
            if (!started && transport.isRunning())
            {
                try
                {
                    transport.stop();
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }

    @Override
    public void processException()
    {

    }
}
