/*
 * Runs the network side of distributed sessions: a server transport that accepts connections from
 * peer servers, client transports opened to peers, and request packets sent over them with a reply
 * timeout. The transport factory is looked up in the constructor, and doStart builds the listening
 * configuration from the current server's address and listen port. Accepted connections go to the
 * listener passed as the first start parameter, and doStop shuts the server down. Client
 * connections announce this server's name right after connecting, and failures while connecting or
 * sending are logged and turned into a null result rather than thrown.
 */
package jeus.sessionmanager.distributed.network;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import jeus.net.SocketID;
import jeus.server.JeusEnvironment;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.LifeCycleSupport;
import jeus.sessionmanager.util.SessionManagerUtil;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportWaitTimeoutException;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

public class TransportSessionTransceiver extends LifeCycleSupport implements SCConstants
{
    private static final transient JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Passed to the server configuration as the non-blocking write limit and restart value, 10 MB
     * and 3 MB.
     */
    private static final int NETWORK_WRITE_LIMIT = 10 * 1024 * 1024; //10M size
    private static final int NETWORK_WRITE_RESTART_LIMIT = 3 * 1024 * 1024; //3M size repeat

    private int connectionTimeout;
    private int replyWaitTimeout;
    private JEUSTransportServer transportServer;
    private JEUSTransportConfig transportConfig;
    private TransportFactory transportFactory;
    private int reservedThreadNum;

    private Hashtable<String, AtomicBoolean> checkingMap = new Hashtable<String, AtomicBoolean>();

    public TransportSessionTransceiver(int reservedThreadNum, long connectionTimeout, long replyWaitTimeout)
    {
        this.reservedThreadNum = reservedThreadNum;
        // Both timeouts arrive as long and are narrowed to int by safeCasting before use as the
        // connect timeout and the reply wait.
        this.connectionTimeout = SessionManagerUtil.safeCasting(connectionTimeout);
        this.replyWaitTimeout = SessionManagerUtil.safeCasting(replyWaitTimeout);
        // A lookup failure is printed and not rethrown; transportFactory then stays null until
        // connectToTarget looks it up again.
        try {
            transportFactory = TransportFactory.getTransportFactory("jeus");
        } catch (TransportException e) {
            e.printStackTrace();
        }
    }
    /**
     * params[0] must be a TransportAcceptListener; it is attached after bind but before start, so
     * the server has its listener before it starts.
     */
    protected void doStart(Object[] params) throws Throwable
    {
        transportConfig = (JEUSTransportConfig)transportFactory.createTransportConfig();
        setTransportConfig(transportConfig);
        transportServer = (JEUSTransportServer)transportFactory.bind(transportConfig);
        transportServer.setAcceptListener((TransportAcceptListener)params[0]);
        transportServer.start();
    }

    private void setTransportConfig(JEUSTransportConfig transportConfig)
    {
        transportConfig.setName("DistributedSessionTransceiver");
        transportConfig.setNonBlockingWriteLimit(NETWORK_WRITE_LIMIT);
        transportConfig.setNonBlockingWriteRestart(NETWORK_WRITE_RESTART_LIMIT);
        transportConfig.setManagedThreadPoolFactory(new SessionManagedThreadPoolFactory(reservedThreadNum));
        // Listens on the current server's local address and regular listen port, with the same
        // virtual id that connectToTarget uses when connecting to peers.
        transportConfig.setHost(JeusEnvironment.currentServerContext().getLocalAddress());
        transportConfig.setPort(JeusEnvironment.getListenPort());
        transportConfig.setVirtualID("DistributedSessionServer");
        transportConfig.setConnectTimeout(connectionTimeout);
    }

    /**
     * Throwables that are not Exceptions are swallowed; the server reference is cleared in every
     * case except when an Exception from stop is rethrown.
     */
    protected void doStop(Object[] param) throws Throwable
    {
        if(transportServer != null && transportServer.isRunning())
        {
            try
            {
                transportServer.stop();
            }
            catch(Throwable throwable)
            {
                if(throwable instanceof Exception)
                    throw (Exception)throwable;
            }
        }
        transportServer = null;
    }

    public JEUSClientTransport connectToTarget(String serverName, InetSocketAddress targetAddress, String targetServer)
    {
        JEUSClientTransport targetConnection = null;
        try
        {
            // The factory is fetched again on each call, replacing the field set in the
            // constructor.
            transportFactory = TransportFactory.getTransportFactory("jeus");
            JEUSTransportConfig transportConfig = (JEUSTransportConfig)transportFactory.createTransportConfig();
            transportConfig.setHost(targetAddress.getAddress().getHostAddress());
            transportConfig.setPort(targetAddress.getPort());
            transportConfig.setVirtualID("DistributedSessionServer");
            transportConfig.setConnectTimeout(connectionTimeout);
            transportConfig.setConnectTryCount(0);
            transportConfig.isDisableLocalConnect();
            // The client uses the local server's SSL context in client mode.
            transportConfig.setSSLContext(JeusEnvironment.currentServerContext().getSSLContext());
            transportConfig.setSSLUseClientMode(true);
            targetConnection = (JEUSClientTransport)transportFactory.connect(transportConfig);
            targetConnection.start();
            // The first message on a new connection is this server's name, sent one-way before any
            // request packets.
            targetConnection.oneway(serverName);
            return targetConnection;
        }
        catch(Throwable throwable)
        {
            // At FINE or FINEST the stack trace is printed instead of the message being logged.
            if(logger.isLoggable(Level.FINE) || logger.isLoggable(Level.FINEST))
            {
                throwable.printStackTrace();
            }
            else if(logger.isLoggable(JeusMessage_Session3._37115_LEVEL))
            {
                logger.log(JeusMessage_Session3._37115_LEVEL, JeusMessage_Session3._37115, throwable.getMessage());
            }
            // A connection that started before the failure is stopped, ignoring errors from stop,
            // and null is returned.
            if(targetConnection != null && targetConnection.isStarted()){
                try{
                    targetConnection.stop();
                } catch (Throwable t){
                }
            }
        }
        return null;
    }

    public int getConnectionCount()
    {
        // Needs doStart to have run, since transportServer is null before start and after stop.
        return transportServer.getConnectionCount();
    }
    public Hashtable getConnectionStatus()
    {
        return Constants.EMPTY_HASHTABLE;
    }

    public SessionPacket sendPacket(JEUSClientTransport targetTransport, SessionPacket sendingPacket)
    {
        SessionPacket receivePacket = null;
        try
        {
            // A null or disconnected transport gives null without sending, the same result as a
            // timeout or transport error, so callers cannot tell these cases apart from the return
            // value.
            if(targetTransport != null && targetTransport.isConnected())
            {
                // Blocks for up to replyWaitTimeout while waiting for the reply to this request.
                receivePacket = (SessionPacket)targetTransport.request(sendingPacket, replyWaitTimeout);
            }
            return receivePacket;
        }
        catch(TransportException e)
        {
            // Timeouts are logged with the opcode that was sent; other transport errors are logged
            // with the remote address only.
            if(e instanceof TransportWaitTimeoutException)
            {
                if(logger.isLoggable(JeusMessage_Session3._37021_LEVEL))
                {
                    logger.log(JeusMessage_Session3._37021_LEVEL, JeusMessage_Session3._37021, new Object[]{"(" + targetTransport.getRemoteAddress() + ")" , "Empty Header ^^", Integer.valueOf(sendingPacket.getOpcode())}, e);
                }
                return null;
            }
            if(logger.isLoggable(JeusMessage_Session3._37109_LEVEL))
            {
                logger.log(JeusMessage_Session3._37109_LEVEL, JeusMessage_Session3._37109, targetTransport.getRemoteAddress(), e);
            }
            return null;
        }
    }

    public SessionPacket transceive(SessionPacket sendingPacket, SocketID remoteId)
    {
       return null;
    }
}
