/*
 * Adapts a JEUS message transport to the JMX generic message-connection contract, on both sides of
 * a connection. On the client side, connect builds and starts a new transport. On the server side,
 * the connection wraps a transport that has already been accepted. Incoming messages arrive
 * through the transport listener callbacks: until a MessageReader is set they are queued for
 * readMessage, and afterwards each one is handed to the reader on the system thread pool.
 * Transport exceptions follow the same split, going either to the reader or into exceptionRef,
 * with a placeholder message that wakes a blocked readMessage. A state field guarded by stateLock
 * gates reads and writes, which wait up to connectTimeout for CONNECTED.
 */
package jeus.management.remote.jeusmp;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.socket.SocketConnectionIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.remote.message.Message;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

import jeus.management.remote.generic.ConnectionState;
import jeus.management.remote.generic.MessageReader;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.Work;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportFactory;
import jeus.transport.jeus.IoType;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.EnvironmentCall;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.properties.JeusSslProperties;

public class UnifiedTransportConnection implements SocketConnectionIf, MessageTransportListener, IMessageConnection {

    // ===================================
    // Static variables
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");
    /**
     * Returned by getConnectionId whenever the transport reference is null.
     */
    private static final String defaultConnectionId = "default";
    /**
     * The onMessage and onException callbacks schedule reader work on this shared pool instead of
     * running it on the transport's calling thread.
     */
    private static final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

    /**
     * Volatile because writeMessage and getConnectionId read it without holding stateLock, while
     * connect and close replace it under that lock.
     */
    private volatile MessageTransport transport;
    private SSLContext sslContext;
    private Subject subject;

    private String addr;
    private int port;
    private String urlPath;
    private ClassLoader defaultClassLoader;
    private MessageReader messageReader;

    /**
     * Filled only while no MessageReader is installed; setMessageReader drains it into the new
     * reader. It also carries the wake-up placeholder.
     */
    private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();
    /**
     * Placeholder queued by onException only to wake a blocked reader; never returned as a message.
     */
    private final Message wakeUpMessage = new Message() {
    };
    /**
     * Armed after each successful transport start. The next poll in readMessage clears it, and
     * that poll fails if it timed out with nothing.
     */
    private final AtomicBoolean isSocketConnectedOnly = new AtomicBoolean();
    /**
     * Holds the latest transport exception still waiting to be thrown by readMessage. It is set
     * only while no reader is installed, and a newer exception overwrites an unread older one.
     */
    private final AtomicReference<Exception> exceptionRef = new AtomicReference<Exception>();

    /**
     * Read and written under stateLock. Each change made by connect or close is followed by
     * notifyAll so that waiters in checkState re-check it.
     */
    protected ConnectionState messageConnectionState = ConnectionState.UNCONNECTED;

    private final Object stateLock = new Object();

    /**
     * Milliseconds. It is both the longest time checkState waits for CONNECTED and the transport's
     * connect timeout. Once it is 0, checkState fails at once unless the state is already
     * CONNECTED.
     */
    private long connectTimeout = 3000;

    /**
     * Given to the transport as its read timeout only when it is positive.
     */
    private int checktmout;

    /**
     * Milliseconds each poll in readMessage waits before the loop checks again.
     */
    protected int msgReadTimeout = 20000;

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------
    /**
     * Creates a new UnifiedTransportConnection
     */
    public UnifiedTransportConnection(String addr, int port, String urlPath, int checktmout) {
        this.addr = addr;
        this.port = port;
        this.urlPath = urlPath;
        this.checktmout = checktmout;
        // The client SSL context comes from the runtime environment; the server-side constructor
        // takes it from the transport server instead.
        sslContext = EnvironmentCall.getCall().getSSLContext(JeusSslProperties.SSL_FOR_CLIENT);
    }

    /**
     * Creates a server-side connection over an accepted transport.
     */
    public UnifiedTransportConnection(UnifiedTransportServer transportServer, MessageTransport transport) throws IOException {
        this.transport = transport;

        this.sslContext = transportServer.getSSLContext();
        replaceStreams(null, null);
    }

    //---------------------------------------------------------------
    // Interface javax.management.remote.generic.MessageConnection
    //---------------------------------------------------------------
    /**
     * <p>Initialize ths connection.
     * This method blocks until the connection is initialized.</p>
     *
     * @param env client-specific parameters;
     * @throws java.io.IOException
     */
    public void connect(Map env) throws IOException {

        // Worked example with the default of 3000: an env wait of 5000 gives 5000, a wait of 1000
        // keeps 3000, and -1 gives 0. The field survives later connect calls, so a wait given
        // after a 0 replaces it.
        long connectWait = DefaultConfig.getTimeoutForWaitConnectedState(env);

        // A negative wait disables the connect timeout; otherwise the larger value is kept
        if (connectWait < 0)
            connectTimeout = 0;
        else
            connectTimeout = Math.max(connectTimeout, connectWait);

        synchronized (stateLock) {
            // Enable queuing messages
            setQueueingMode();

            // First connect. A client-side instance has no transport yet and starts one. A
            // server-side instance already holds its accepted transport and only moves to
            // CONNECTED.
            if (messageConnectionState == ConnectionState.UNCONNECTED) {

                if (logger.isLoggable(JeusMessage_JMXRemote._104_LEVEL))
                    logger.log(JeusMessage_JMXRemote._104_LEVEL, JeusMessage_JMXRemote._104);

                messageConnectionState = ConnectionState.CONNECTING;
                // Waiters in checkState cannot wake before this block ends, because this thread
                // holds stateLock the whole time.
                stateLock.notifyAll();

                // get ClassLoader
                if (env != null) {
                    // Read before the transport is started, so this class loader reaches the
                    // transport started here.
                    defaultClassLoader = (ClassLoader) env.get("jmx.remote.default.class.loader");
                }

                if (transport == null) {
                    connectMessageTransport();
                }

                messageConnectionState = ConnectionState.CONNECTED;
                stateLock.notifyAll();
            } else if ((messageConnectionState == ConnectionState.FAILED) || (messageConnectionState == ConnectionState.CONNECTED)) {

                if (logger.isLoggable(JeusMessage_JMXRemote._105_LEVEL))
                    logger.log(JeusMessage_JMXRemote._105_LEVEL, JeusMessage_JMXRemote._105);

                if (messageConnectionState == ConnectionState.CONNECTED) {
                    messageConnectionState = ConnectionState.FAILED;
                    stateLock.notifyAll();

                    // close transport
                    try {
                        transport.stop();
                        transport = null;
                    } catch (Throwable throwable) {
                        // If stop throws, the state stays FAILED and the old transport reference
                        // is kept.
                        throw new IOException(throwable);
                    }
                }

                messageConnectionState = ConnectionState.CONNECTING;
                stateLock.notifyAll();

                connectMessageTransport();
                messageConnectionState = ConnectionState.CONNECTED;
                stateLock.notifyAll();
            } else if (messageConnectionState == ConnectionState.TERMINATED) {

                throw new IllegalStateException("The connection has been closed.");
            } else {
                // The remaining state is CONNECTING. checkState waits on stateLock, releasing it,
                // for up to connectTimeout and throws if the state is not CONNECTED by then.
                if (logger.isLoggable(JeusMessage_JMXRemote._106_LEVEL))
                    logger.log(JeusMessage_JMXRemote._106_LEVEL, JeusMessage_JMXRemote._106);

                checkState();
            }
        }
    }

    /**
     * <p>Read messages from the other end of the connection.
     * This method blocks until a valid message comes in.</p>
     *
     * @return the next message.
     * @throws ClassNotFoundException if message contents are of unknown type.
     * @throws IOException
     */
    public Message readMessage() throws IOException, ClassNotFoundException {
        // Waits up to connectTimeout for CONNECTED, and throws IllegalStateException if the
        // connection is closed or the wait runs out.
        checkState();

        Message msg = null;
        while (msg == null) {
            // An exception stored before this pass is thrown before polling, always wrapped in a
            // new IOException.
            Exception exception = exceptionRef.getAndSet(null);
            if (exception != null) {
                throw new IOException("Exception occurred but no exception transfered from the other side", exception);
            }
            try {
                // Returns null after msgReadTimeout ms with no message; the loop then polls again
                // unless the post-connect flag was set.
                msg = messageQueue.poll(msgReadTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e.toString());
            }
            // Checked again after the poll because onException stores the exception before it
            // offers the placeholder, so a wake-up finds its exception here. An IOException is
            // rethrown as it is; any other exception is wrapped.
            exception = exceptionRef.getAndSet(null);
            if (exception != null) {
                if (exception instanceof IOException) {
                    throw (IOException) exception;
                }
                throw new IOException("failed to receive message: see following exception", exception);
            }

            // A placeholder whose exception was already consumed by the check before the poll is
            // dropped, and the loop polls again.
            if (msg == wakeUpMessage) {
                msg = null;
            }

            // The first poll after connect clears the flag, and is fatal only when it is empty.
            // Later timeouts, such as a long call waiting for its reply, just loop and poll again.
            if (isSocketConnectedOnly.getAndSet(false) && msg == null) {
                throw new IOException("no response from MBeanServer during connection initiation");
            }
        }

        return msg;
    }

    /**
     * <p>Send the provided message to the other end of the connection.
     * If the connection is recoverable (see {@link #connect(Map)}),
     * it is possible that the message was not actually delivered.</p>
     *
     * @param msg the Message to send.
     * @throws IOException if the message could not be sent.
     */
    public void writeMessage(Message msg) throws IOException {

        if (logger.isLoggable(JeusMessage_JMXRemote._109_LEVEL))
            logger.log(JeusMessage_JMXRemote._109_LEVEL, JeusMessage_JMXRemote._109, transport);

        // Waits for CONNECTED the same way readMessage does. The send is one-way, and no reply is
        // awaited here.
        checkState();

        transport.oneway(msg);
    }

    /**
     * <p>Close the connection.
     * After this call, this Object is no longer usable, and its references to other object are released.</p>
     *
     * @throws java.io.IOException
     */
    public void close() throws IOException {

        if (logger.isLoggable(JeusMessage_JMXRemote._110_LEVEL))
            logger.log(JeusMessage_JMXRemote._110_LEVEL, JeusMessage_JMXRemote._110);

        synchronized (stateLock) {
            // A repeated close returns here without touching the transport.
            if (messageConnectionState == ConnectionState.TERMINATED) {
                return;
            }

            // Set before the transport is stopped, so every later checkState throws even if stop
            // fails. Any stop failure is only logged.
            messageConnectionState = ConnectionState.TERMINATED;

            try {
                transport.stop();
                transport = null;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_JMXRemote._111_LEVEL))
                    logger.log(JeusMessage_JMXRemote._111_LEVEL, JeusMessage_JMXRemote._111, t);
            }
            stateLock.notifyAll();
        }
    }

    /**
     * <p>An implementation-specific String identifying this connection.
     * A given connection must always return the same identifier.
     * Different connections in the same connector server, or in different ones on a same machine, must return different identifiers.</p>
     *
     * @return the connection Id
     */
    public String getConnectionId() {
        if (transport == null) {
            return defaultConnectionId;
        }

        JEUSTransportConfig config = (JEUSTransportConfig) transport.getTransportConfig();

        StringBuilder buf = new StringBuilder();
        buf.append("jmxmp://").append(config.getHost()).append(":").append(config.getPort()).append(" ");

        if (subject != null) {
            String n;
            Set<Principal> principals = subject.getPrincipals();
            String sep = "";
            for (Principal principal : principals) {
                n = principal.getName();
                n = n.replace(' ', '_').replace(';', ':');
                buf.append(sep).append(n);
                sep = ";";
            }
        }

        buf.append(" ").append(System.identityHashCode(this));

        return buf.toString();
    }

    // ----------------------------------------------------------
    // Interface com.sun.jmx.remote.socket.SocketConnectionIf
    // ----------------------------------------------------------
    public Socket getSocket() {
        // This connection has no socket of its own, so both socket accessors throw.
        throw new JeusRuntimeException("Not supported");
    }

    public void setSocket(Socket s) throws IOException {
        throw new JeusRuntimeException("Not supported");
    }

    public void replaceStreams(InputStream is, OutputStream os) throws IOException {
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    //----------------------------------------------------------------
    // Implements MessageTransportListener
    //----------------------------------------------------------------
    public void onMessage(final Transport transport, final Object message) throws Exception {
        // Checked only when assertions are enabled; otherwise a non-Message fails at the cast
        // instead.
        assert message instanceof Message;

        MessageReader reader = null;

        // Takes a snapshot of the reader under this object's monitor, the same lock that
        // setMessageReader and setQueueingMode use.
        synchronized (this) {
            if (messageReader != null) {
                reader = this.messageReader;
            }
        }

        if (reader != null) {
            final MessageReader messageReader = reader;
            // Each message becomes its own pool task and is delivered on a pool thread, not on the
            // transport's callback thread.
            managedThreadPool.schedule(new Work() {
                @Override
                public String getName() {
                    return "JMXMP";
                }

                @Override
                public void release() {
                }

                @Override
                public void run() {
                    messageReader.readMessage((Message) message);
                }
            });
        } else {
            // No reader is installed yet, so the message waits here for readMessage or for the
            // drain in setMessageReader.
            messageQueue.add((Message) message);

        }
    }

    /**
     * Request/response traffic is not handled by this connection; it always answers null.
     */
    public Object onRequest(final Transport transport, final Request request) throws Exception {
        return null;
    }

    public void onException(final Transport transport, Exception exception) {
        MessageReader reader = null;

        synchronized (this) {
            if (messageReader != null) {
                reader = this.messageReader;
            }
        }

        // Replaced with a generic exception so that the reader and readMessage always get a
        // non-null cause.
        if (exception == null) {
            exception = new Exception("Connection closed.");
        }

        if (reader != null) {
            final MessageReader messageReader = reader;
            final Exception e = exception;
            managedThreadPool.schedule(new Work() {
                @Override
                public String getName() {
                    return "JMXMP";
                }

                @Override
                public void release() {
                }

                @Override
                public void run() {
                    messageReader.connectionException(e);
                }
            });
        } else {
            // The order matters: the exception is stored before the placeholder is offered, so the
            // reader it wakes finds it in its post-poll check.
            exceptionRef.set(exception);
            // Wake up a reader blocked in readMessage so it sees the exception
            messageQueue.offer(wakeUpMessage);
        }
    }


    //----------------------------------------------------------------
    // IMessageConnection
    //----------------------------------------------------------------
    public void setMessageReader(MessageReader messageReader) {
        synchronized (this) {
            List<Message> messages = new ArrayList<Message>();
            // Messages queued before any reader existed are delivered synchronously on the calling
            // thread, in queue order, before the reader is installed. Later messages go through
            // the pool in onMessage.
            messageQueue.drainTo(messages);
            for (Message msg : messages) {
                messageReader.readMessage(msg);
            }

            this.messageReader = messageReader;
        }
    }

    //----------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------
    /**
     * Enable queuing messages.
     */
    private void setQueueingMode() {
        synchronized (this) {
            messageReader = null;
        }
    }

    /**
     * Called after each successful transport start, to arm the first-read check in readMessage.
     */
    protected void setSocketConnectedOnly() {
        isSocketConnectedOnly.set(true);
    }

    /**
     * Check if the connection is open.  If not, throw an Exception.
     */
    private void checkState() throws IllegalStateException {

        synchronized (stateLock) {
            if (messageConnectionState == ConnectionState.CONNECTED) {
                return;
            }

            if (messageConnectionState == ConnectionState.TERMINATED) {
                throw new IllegalStateException("The connection has been closed.");
            }

            // Wait for up to connectTimeout milliseconds
            long waitingTime = connectTimeout;
            long endTime = System.currentTimeMillis() + waitingTime;

            while (true) {
                if ((messageConnectionState == ConnectionState.CONNECTED) || (messageConnectionState == ConnectionState.TERMINATED || waitingTime <= 0)) {
                    break;
                }
                try {
                    // wait releases stateLock, so connect and close can change the state and
                    // notify in the meantime.
                    stateLock.wait(waitingTime);
                } catch (InterruptedException ire) {
                    break;
                }

                waitingTime = endTime - System.currentTimeMillis();
            }

            if (messageConnectionState != ConnectionState.CONNECTED) {
                throw new IllegalStateException("The connection is not currently established.");
            }
        }
    }

    /**
     * Starts a new transport under stateLock. A failure leaves the state FAILED and wakes the
     * waiters; a success marks the connection as only just opened.
     */
    private void connectMessageTransport() throws IOException {
        try {
            startMessageTransport();
        } catch (IOException e) {
            // Runs with stateLock held, because it is called only from inside connect's
            // synchronized block, so notifyAll here is legal.
            messageConnectionState = ConnectionState.FAILED;
            stateLock.notifyAll();
            throw e;
        }
        // Reached only when the start succeeded; a failure has already been rethrown above.
        setSocketConnectedOnly();
    }

    /**
     * Start message transport.
     */
    private void startMessageTransport() throws IOException {
        // Any old transport is stopped first, with failures ignored, before the reference is
        // replaced.
        if (transport != null) {
            try {
                transport.stop();
            } catch (Throwable ignore) {
            }
        }

        TransportFactory factory = TransportFactory.getTransportFactory("jeus");
        JEUSTransportConfig config = (JEUSTransportConfig) factory.createTransportConfig();
        config.setName("JMX[" + urlPath + "]");

        // Uses blocking I/O when SSL_FOR_CLIENT is set and non-blocking I/O otherwise.
        config.setIoType(JeusSslProperties.SSL_FOR_CLIENT?IoType.BLOCKING:IoType.NON_BLOCKING);
        config.setHost(addr);
        config.setPort(port);

        config.setConnectTimeout((int) connectTimeout);

        if (checktmout > 0)
            config.setReadTimeout(checktmout);

        // The URL path serves as both the name suffix and the virtual ID. The connection server
        // binds with its JMX URL path as virtual ID in the same way.
        config.setVirtualID(urlPath);

        config.setSSLContext(sslContext);

        // This is the class loader that connect read from env before starting the transport.
        config.setContentHandlerClassLoader(defaultClassLoader);

        transport = (MessageTransport) factory.connect(config);
        // The listener is set before start, so callbacks that start triggers already reach this
        // object.
        transport.setTransportListener(this);

        try {
            transport.start();
        } catch (Throwable throwable) {
            // Every start failure reaches the caller as an IOException, so connectMessageTransport
            // marks the state FAILED for any of them.
            if (throwable instanceof IOException) {
                throw (IOException) throwable;
            } else {
                throw new IOException(throwable);
            }
        }
    }


}
