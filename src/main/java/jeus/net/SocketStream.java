package jeus.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;

import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.protocol.message.MessageConstant;
import jeus.net.connection.Connection;
import jeus.net.connection.ConnectionManager;
import jeus.net.connection.CrossConnectionException;
import jeus.net.impl.NodeInfo;
import jeus.net.log.JeusMessage_Network;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * A {@link SocketStream} wraps a {@link Socket}. This class provides an outgoing stream to its wrapping {@link Socket}. It also notifies
 * the incoming messages to the specified {@link ConnectionListener}.
 *
 * <p> SocketStream implements {@link StreamContentReceiver} that is used by {@link StreamHandlerImpl} to notify the events such as
 * arrival of a new message, occurrence of an exception, and completion of message transfer.
 *
 * <p> Any message written by this class is delivered to a peer {@link SocketStream} and the incoming the message is
 * notified to its {@link ConnectionListener}. If the message is a response, correct {@link ReplyListener} is found and the message is
 * delivered to it.
 *
 * <p> A {@link SocketStream} itself is responsible for notifying {@link ConnectionListener} about outgoing {@link Socket}'s closure in any
 * situation.
 *
 * <p> The remote {@link SocketID} of a {@link SocketStream} is unknown until the peer announces itself. After the connection is
 * established, the socket address of the remote node is set.
 * See {@link AcceptorConnectionListener}.
 *
 * @see StreamContentReceiver
 */
public class SocketStream implements StreamContentReceiver {
    public static final SocketStream[] DUMMY_ARRAY = {};

    // Field 'socket' points to actual {@link Socket}.
    private Socket socket;
    // Receives the connection events of this stream.
    private ConnectionListener listener;
    // Host & Port of this side. It resolved from ConnectionManager.getListeningSocketID().
    private SocketID localSocketID;
    // SocketID of the remote side.
    protected SocketID remoteSocketID;

    // It points to a actual StreamHandler. setStreamHandler() must be called.
    protected StreamHandlerImpl streamHandler;
    // It denotes this stream is closed. Guarded by connectionLock.
    private boolean closed;

    // If this instance is started up and the EstablishAckPacket accepted, this variable is set to 'true'.
    private boolean established;
    private boolean isCrossConnectionCloseReceived;
    /**
     * Keyed by the sequence taken from seq; clearReplyListeners sets it to null during shutdown.
     */
    private java.util.Map<Integer, ReplyListener> replyListenerTable = new java.util.concurrent.ConcurrentHashMap<Integer, ReplyListener>();
    private java.util.concurrent.atomic.AtomicInteger seq = new java.util.concurrent.atomic.AtomicInteger(0);

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(SocketStream.class);
    // for faster logging.
    protected String socketString = "";

    private ConnectionManager connectionManager;

    /**
     * The per-thread sequence that writeReply without an id answers. It is null if never set, -1
     * after a handler has finished, and otherwise the sequence of the message being handled.
     */
    protected static final java.lang.ThreadLocal<Integer> currentReplySequence = new java.lang.ThreadLocal<Integer>();
    private static final Integer NO_REPLY_SEQ_INT = Integer.valueOf(-1);

    /**
     * NO_CLOSE moves to DESTROY_CALLED on a local destroy, to CLOSE_REQUEST_ARRIVED when the peer
     * closes first, or to EXCEPTION_CLOSE or CROSS_CONNECTION_CLOSE on an error. DESTROY_CALLED
     * moves to CLOSE_ACK_ARRIVED when the peer's close packet arrives.
     */
    protected static final int NO_CLOSE = 0;
    protected static final int DESTROY_CALLED = 1;
    protected static final int CLOSE_ACK_ARRIVED = 2;
    protected static final int CLOSE_REQUEST_ARRIVED = 3;
    protected static final int EXCEPTION_CLOSE = 4;
    protected static final int CROSS_CONNECTION_CLOSE = 5;
    private int closeState = NO_CLOSE;
    private boolean closeAckSent = false;
    /**
     * Milliseconds, as passed to Object.wait. Zero or less means closers do not wait. It is public
     * and mutable, and is read each time a closer runs.
     */
    public static long GRACE_CLOSING_TIMEOUT = JeusNetProperties.TIMEWAIT;
    /**
     * closeStateLock guards close-state transitions and is the monitor closer threads wait on.
     * connectionLock guards closed and writes to replyListenerTable.
     */
    private final Object closeStateLock = new Object();
    private final Object connectionLock = new Object();

    public Object getConnectionLock() {
        return connectionLock;
    }

    /**
     * {@link SocketStream} constructor.
     *
     * @param newSocket         {@link Socket} instance which will be wrapped by this instance.
     * @param connectionManager {@link ConnectionManager} that will be managing this instance.
     * @param listener          {@link ConnectionListener} to which {@link SocketStream} instance notifies the connection events. The
     *                          events are messages arrival, {@link Socket} closure, and initial connection confirmation.
     */
    public SocketStream(Socket newSocket, ConnectionManager connectionManager, ConnectionListener listener) {
        this.socket = newSocket;
        this.listener = listener;
        // The local id is fixed at construction. newSocket may be null, in which case socketString
        // stays empty until setSocketID.
        this.localSocketID = connectionManager.getListeningSocketID();

        if (newSocket != null)
            setSocketLog();

        if (logger.isLoggable(JeusMessage_Network._412_LEVEL) && newSocket != null) {
            logger.log(JeusMessage_Network._412_LEVEL, JeusMessage_Network._412, socketString);
        }
        this.connectionManager = connectionManager;
    }

    @Override
    public void receiveContent(Object message, StreamHandlerImpl streamHandler, byte[] networkControlHeader) {
        if (logger.isLoggable(JeusMessage_Network._900_LEVEL)) {
            logger.log(JeusMessage_Network._900_LEVEL, JeusMessage_Network._900, message, this);
        }

        // The first four header bytes select the kind of message. The value logged as
        // REQUEST_MAGIC carries a sequence to reply to. The REPLY kinds answer one of our
        // registered sequences and are flagged as sequence messages for runDelegatedTask. A null
        // header leaves magicNumber 0, meaning a plain message, and an unknown value throws
        // RuntimeException.
        boolean isSequenceMessage = false;
        int magicNumber = 0;
        if (networkControlHeader != null) {
            magicNumber = ByteUtil.convertToInt(networkControlHeader);

            String magicIdentify = null;
            switch (magicNumber) {
                case MessageConstant.REQUEST_MAGIC:
                    magicIdentify = "REQUEST_MAGIC";
                    break;
                case MessageConstant.REPLY_MAGIC:
                    magicIdentify = "REPLY_MAGIC";
                    isSequenceMessage = true;
                    break;
                case MessageConstant.REPLY_REQUEST_MAGIC:
                    magicIdentify = "REPLY_REQUEST_MAGIC";
                    isSequenceMessage = true;
                    break;
                default:
                    throw new RuntimeException();
            }
            if (logger.isLoggable(JeusMessage_Network._901_LEVEL)) {
                logger.log(JeusMessage_Network._901_LEVEL, JeusMessage_Network._901, magicIdentify);
            }
        }

        boolean runOnCallerThread = false;
        // Control packets use -1 as their dispatch key instead of the header value and run on the
        // calling thread before receiveContent returns. Everything else is handed to the
        // listener's runDelegatedTask.
        if (message instanceof NetworkControlPacket) {
            runOnCallerThread = true;
            magicNumber = -1;
        }

        MessageProcessor task = new MessageProcessor(message, networkControlHeader, magicNumber);
        if (runOnCallerThread) {
            task.run();
            return;
        }

        this.callDelegateTask(task, isSequenceMessage, message);
    }

    protected void callDelegateTask(MessageProcessor task, boolean isSequenceMessage, Object buf) {
        if (logger.isLoggable(JeusMessage_Network._904_LEVEL)) {
            logger.log(JeusMessage_Network._904_LEVEL, JeusMessage_Network._904, this.listener);
        }
        this.listener.runDelegatedTask(task, isSequenceMessage, buf);
    }

    @Override
    public void receiveException(Exception e, StreamHandlerImpl streamHandler) {
        // During graceful closing only the waiting closer is woken up.
        boolean isClosing = (closeState == CLOSE_ACK_ARRIVED || closeState == CLOSE_REQUEST_ARRIVED && closeAckSent);
        if (isClosing) {
            synchronized (closeStateLock) {
                closeStateLock.notifyAll();
            }
            return;
        }

        // Change the close state before shutting down.
        int oldState = 0;
        synchronized (closeStateLock) {
            oldState = closeState;

            // Cross connection must be distinguished from others!
            // Otherwise both connection should be droped!
            if (e instanceof CrossConnectionException) {
                closeState = CROSS_CONNECTION_CLOSE;
            } else {
                closeState = EXCEPTION_CLOSE;
            }
        }
        // Only the first move away from NO_CLOSE runs shutdown. Later exceptions just overwrite
        // the state and wake any waiting closer, which then sees EXCEPTION_CLOSE or
        // CROSS_CONNECTION_CLOSE and closes without waiting out the rest of the grace period.
        if (oldState == NO_CLOSE) {
            shutdown(e);
        } else {
            if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
                logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, this);
            }

            // Closer thread is already created; wake it up.
            synchronized (closeStateLock) {
                closeStateLock.notifyAll();
            }
        }
    }

    @Override
    public void writeDone() {
        listener.writeDone(this);
    }

    /**
     * Shutdown this connection immediately and notify {@link #listener} of {@link Socket} termination.
     *
     * @param anException Exception that has occurred at the moment of {@link Socket} termination.
     */
    protected void shutdown(Exception anException) {
        // closed is set under connectionLock before anything else. This makes shutdown run at most
        // once, and later registerReplyListener calls fail instead of touching the table cleared
        // below.
        synchronized (connectionLock) {
            if (closed) {
                if (logger.isLoggable(JeusMessage_Network._906_LEVEL)) {
                    logger.log(JeusMessage_Network._906_LEVEL, JeusMessage_Network._906, this);
                }
                return;
            }
            this.closed = true;
            // Wakes threads waiting on connectionLock so they see closed instead of waiting for an
            // establishment that will not come.
            notifyWaiter();
        }

        // if endpoint is closed, the outstanding reply listeners should be
        // moved in order to do not occur duplicated closing in the below
        // stage.
        Collection<ReplyListener> replyListeners = clearReplyListeners();
        // Every pending reply listener gets the shutdown cause, which is null when destroy()
        // started the close.
        for (ReplyListener listener : replyListeners) {
            listener.connectionClosed(anException, this);
        }

        // connection must be removed!
        connectionManager.remove(this);

        // The stream is removed from the manager before any close packet is sent or closer thread
        // started.
        finishCloseState(anException);
    }

    /**
     * Finish close state.
     *
     * @param anException exception that occurs closing socket.
     */
    protected void finishCloseState(Exception anException) {
        Runnable closer = null;
        // DESTROY_CALLED sends a close packet and waits for the peer's close packet.
        // CLOSE_REQUEST_ARRIVED answers the peer's close packet and waits for the peer to drop the
        // socket. EXCEPTION_CLOSE closes at once. Any other state here throws RuntimeException.
        switch (closeState) {
            case DESTROY_CALLED:
                if (logger.isLoggable(JeusMessage_Network._936_LEVEL)) {
                    logger.log(JeusMessage_Network._936_LEVEL, JeusMessage_Network._936, this);
                }
                closer = createCloserRunnable(null);
                break;
            case CLOSE_ACK_ARRIVED:
            case CLOSE_REQUEST_ARRIVED:
                if (logger.isLoggable(JeusMessage_Network._908_LEVEL)) {
                    logger.log(JeusMessage_Network._908_LEVEL, JeusMessage_Network._908, this);
                }

                closer = new Runnable() {
                    public void run() {
                        try {
                            synchronized (closeStateLock) {
                                // Wait at most GRACE_CLOSING_TIMEOUT for the peer to close.
                                if (closeState != EXCEPTION_CLOSE) {
                                    try {
                                        if (logger.isLoggable(JeusMessage_Network._909_LEVEL)) {
                                            logger.log(JeusMessage_Network._909_LEVEL, JeusMessage_Network._909,
                                                    GRACE_CLOSING_TIMEOUT);
                                        }
                                        // Object.wait(0) would block until notified, possibly
                                        // forever, so a non-positive timeout skips the wait and
                                        // closes at once. The wait is not repeated, so a timeout
                                        // or any notify ends it.
                                        if (GRACE_CLOSING_TIMEOUT > 0) {
                                            closeStateLock.wait(GRACE_CLOSING_TIMEOUT);
                                        }
                                    } catch (InterruptedException ignore) {
                                        ignore.printStackTrace();
                                    }
                                }
                            }

                            if (closeState == EXCEPTION_CLOSE) {
                                if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
                                    logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, this);
                                }
                            } else {
                                if (logger.isLoggable(JeusMessage_Network._911_LEVEL)) {
                                    logger.log(JeusMessage_Network._911_LEVEL, JeusMessage_Network._911, this);
                                }
                            }
                            close(null);
                        } finally {
                            Endpoint.closerThreadList.remove(Thread.currentThread());
                        }
                    }
                };
                break;
            case EXCEPTION_CLOSE:
                if (logger.isLoggable(JeusMessage_Network._907_LEVEL)) {
                    logger.log(JeusMessage_Network._907_LEVEL, JeusMessage_Network._907, this,
                            (anException != null && anException.getMessage() != null ? anException.toString() : "normal closing"));
                }
                // On an exception no close packet is sent and no closer thread is used; the socket
                // is closed on this thread.
                close(anException);
                return;
            case CROSS_CONNECTION_CLOSE:
                // The peer has already sent its cross-connection close, so there is nothing to
                // answer; close without sending a packet.
                if (isCrossConnectionCloseReceived) {
                    close(anException);
                    return;
                }

                if (logger.isLoggable(JeusMessage_Network._937_LEVEL)) {
                    logger.log(JeusMessage_Network._937_LEVEL, JeusMessage_Network._937, this);
                }

                // Otherwise sendShutdownPacket sends CLOSE_CROSS_CONNECTION_PACKET, chosen from
                // the exception type, and a closer waits for the peer's close or an exception.
                closer = this.createCloserRunnable(anException);
                break;
            default:
                throw new RuntimeException("not allowed : " + closeState);
        }

        try {
            if (logger.isLoggable(JeusMessage_Network._938_LEVEL)) {
                logger.log(JeusMessage_Network._938_LEVEL, JeusMessage_Network._938, this);
            }
            sendShutdownPacket(anException);

            // Set only after the close packet has been written, so receiveException treats the
            // peer's disconnect as expected only once our acknowledgement is really sent.
            if (closeState == CLOSE_REQUEST_ARRIVED)
                closeAckSent = true;

            Thread closerThread = new Thread(closer);
            closerThread.setName("socket closer " + this);
            // Added before start and removed in the closer's finally block, so
            // Endpoint.closerThreadList holds only closers that have not finished.
            Endpoint.closerThreadList.add(closerThread);
            closerThread.start();
        } catch (IOException ignore) {
            // If the shutdown packet cannot be written, no handshake is possible: the socket is
            // closed at once and no closer thread is started.
            close(anException);
        }
    }

    private Runnable createCloserRunnable(final Exception e) {
        if (logger.isLoggable(JeusMessage_Network._912_LEVEL)) {
            logger.log(JeusMessage_Network._912_LEVEL, JeusMessage_Network._912, this);
        }
        Runnable closer = new Runnable() {
            public void run() {
                try {
                    synchronized (closeStateLock) {
                        // Skips the wait if the peer's close packet has already arrived or an
                        // exception has already ended the connection.
                        if (closeState != CLOSE_ACK_ARRIVED && closeState != EXCEPTION_CLOSE) {
                            try {
                                if (logger.isLoggable(JeusMessage_Network._913_LEVEL)) {
                                    logger.log(JeusMessage_Network._913_LEVEL, JeusMessage_Network._913, this);
                                }
                                if (GRACE_CLOSING_TIMEOUT > 0) {
                                    closeStateLock.wait(GRACE_CLOSING_TIMEOUT);
                                }
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }

                    if (closeState == CLOSE_ACK_ARRIVED) {
                        if (logger.isLoggable(JeusMessage_Network._914_LEVEL)) {
                            logger.log(JeusMessage_Network._914_LEVEL, JeusMessage_Network._914, this);
                        }
                    } else if (closeState == EXCEPTION_CLOSE) {
                        if (logger.isLoggable(JeusMessage_Network._935_LEVEL)) {
                            logger.log(JeusMessage_Network._935_LEVEL, JeusMessage_Network._935, this);
                        }
                    } else {
                        if (logger.isLoggable(JeusMessage_Network._911_LEVEL)) {
                            logger.log(JeusMessage_Network._911_LEVEL, JeusMessage_Network._911, this);
                        }
                    }
                    // e is the cause given when the closer was created, null for destroy().
                    close(e);
                } finally {
                    Endpoint.closerThreadList.remove(Thread.currentThread());
                }
            }
        };
        return closer;
    }

    public void sendShutdownPacket(Exception anException) throws IOException {
        if (anException instanceof CrossConnectionException) {
            write(NetworkControlPacket.CLOSE_CROSS_CONNECTION_PACKET);
        } else {
            write(NetworkControlPacket.CLOSE_PACKET);
        }
    }

    /**
     * Closes underlying stream Endpoint.
     *
     * @param anException {@link Exception} instance which is notified to registered {@link ConnectionListener}. this is {@code null} if the
     *                    termination of {@link Socket} is occurred because of intended(explicitly user-requested) {@link #destroy()} call.
     */
    protected void close(Exception anException) {
        if (logger.isLoggable(JeusMessage_Network._917_LEVEL)) {
            logger.log(JeusMessage_Network._917_LEVEL, JeusMessage_Network._917, this);
        }

        // The stream handler is closed and the socket cleared before the listener hears of the
        // closure.
        closeSocket();
        listener.connectionClosed(anException, this);
    }

    private void closeSocket() {
        if (streamHandler != null) {
            streamHandler.close(null);
        }
        socket = null;
    }

    /**
     * Notifies the threads waiting on the connection lock.
     */
    protected void notifyWaiter() {
        synchronized (connectionLock) {
            if (logger.isLoggable(JeusMessage_Network._918_LEVEL)) {
                logger.log(JeusMessage_Network._918_LEVEL, JeusMessage_Network._918, this);
            }

            connectionLock.notifyAll();
        }
    }

    /**
     * Processes close message. Call Runnable that implements graceful closing.
     */
    protected void processCloseMessage() {
        // A close packet after destroy() is the acknowledgement: the state becomes
        // CLOSE_ACK_ARRIVED and the waiting closer is woken, and the shutdown call below returns
        // early because destroy already set closed. A first close packet from the peer moves
        // NO_CLOSE to CLOSE_REQUEST_ARRIVED, and shutdown answers it. In any other state the
        // packet is ignored. A received cross-connection close always forces
        // CROSS_CONNECTION_CLOSE with a CrossConnectionException as the cause.
        Exception shutdownException = null;
        synchronized (closeStateLock) {
            if (this.isCrossConnectionCloseReceived) {
                if (logger.isLoggable(JeusMessage_Network._919_LEVEL)) {
                    logger.log(JeusMessage_Network._919_LEVEL, JeusMessage_Network._919, this);
                }
                closeState = CROSS_CONNECTION_CLOSE;
                shutdownException = new CrossConnectionException("received cross connection close request packet");
            } else if (closeState == DESTROY_CALLED) {
                if (logger.isLoggable(JeusMessage_Network._920_LEVEL)) {
                    logger.log(JeusMessage_Network._920_LEVEL, JeusMessage_Network._920, this);
                }
                // code doesn't synchronized by connectionLock!
                closeState = CLOSE_ACK_ARRIVED;
                closeStateLock.notifyAll();// notify to close thread waiting for CLOSE_ACK!
            } else if (closeState == NO_CLOSE) {
                if (logger.isLoggable(JeusMessage_Network._921_LEVEL)) {
                    logger.log(JeusMessage_Network._921_LEVEL, JeusMessage_Network._921, this);
                }
                closeState = CLOSE_REQUEST_ARRIVED;
            } else {
                return;
            }
        }

        shutdown(shutdownException);
    }

    public void setClientSocketID(int connectionType) {
        // ServerSocketID will be SocketID of Client Side
        this.remoteSocketID = new NodeInfo(this.getHostName(), this.getPort(), null, connectionType);
        this.remoteSocketID.setNotConnectable();
    }

    public void destroy() {

        if (logger.isLoggable(JeusMessage_Network._922_LEVEL)) {
            logger.log(JeusMessage_Network._922_LEVEL, JeusMessage_Network._922, this);
        }

        // destroy acts only from NO_CLOSE; a second call, or a call after any other close trigger,
        // is logged and ignored.
        synchronized (closeStateLock) {
            if (closeState != NO_CLOSE) {
                if (logger.isLoggable(JeusMessage_Network._923_LEVEL)) {
                    logger.log(JeusMessage_Network._923_LEVEL, JeusMessage_Network._923, this);
                }
                return;
            }
            closeState = DESTROY_CALLED;
        }
        // A null cause marks an intentional close, so reply listeners and connectionClosed receive
        // null.
        shutdown(null);
    }

    public ConnectionListener getListener() {
        return this.listener;
    }

    /**
     * Precondition: socket was not null at construction and close has not yet set it to null.
     */
    public int getPort() {
        return socket.getPort();
    }

    public String getHostName() {
        // The host name may need a reverse lookup. A lookup taking longer than RESOLUTION_TIMEOUT
        // milliseconds is logged, but the name is still returned.
        long time = System.currentTimeMillis();
        try {
            return socket.getInetAddress().getHostName();
        } finally {
            long diff = System.currentTimeMillis() - time;
            if (diff > JeusNetProperties.RESOLUTION_TIMEOUT) {
                logger.log(JeusMessage_Network._939_LEVEL, JeusMessage_Network._939, socket.getInetAddress());
            }
        }
    }

    public void setSocketID(SocketID socketID) {
        this.remoteSocketID = socketID;
        setSocketLog();
    }

    public SocketID getSocketID() {
        return remoteSocketID;
    }

    public SocketID getLocalSocketID() {
        return localSocketID;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isClosed() {
        synchronized (connectionLock) {
            return closed;
        }
    }

    public boolean isEstablished() {
        return established;
    }

    @Override
    public String toString() {
        return String.format("SocketStream@%s(%s -> %s)", Integer.toHexString(hashCode()), localSocketID,
                remoteSocketID == null ? "unconnected" : remoteSocketID.toString());
    }

    public boolean isCrossConnectionCloseReceived() {
        return isCrossConnectionCloseReceived;
    }

    public void setStreamHandler(StreamHandlerImpl streamHandler) {
        this.streamHandler = streamHandler;
    }

    public Collection<ReplyListener> clearReplyListeners() {
        // Returns the old table's values and leaves replyListenerTable null. A second call throws
        // NullPointerException, and every later table access must check closed first.
        Map<Integer, ReplyListener> table = replyListenerTable;
        replyListenerTable = null;
        return table.values();
    }

    public class MessageProcessor implements Runnable {
        private Object packet;
        private byte[] header;
        private int magicNumber;

        MessageProcessor(Object packet, byte[] networkHeader, int magicNumber) {
            this.packet = packet;
            this.header = networkHeader;
            this.magicNumber = magicNumber;
        }

        public void run() {
            final int NONE_MAGIC_NUMBER = 0;
            final int CONTROL_PACKET_MAGIC_NUMBER = -1;

            // Every failure, including an unknown dispatch key, ends in receiveException, which
            // shuts the stream down unless it is already closing. A CrossConnectionException is
            // not logged here.
            try {
                Integer key = null;
                int seq = 0;
                ReplyListener replyListener = null;
                switch (magicNumber) {
                    case CONTROL_PACKET_MAGIC_NUMBER:
                        handleControlPacket((NetworkControlPacket) packet);
                        break;

                    case MessageConstant.REQUEST_MAGIC:
                        int responseID = getSequenceNumber();
                        callRequestHandler(listener, packet, null, responseID);
                        break;

                    case NONE_MAGIC_NUMBER:
                        /*
                         * no header information. just notify packet to
                         * connectionListener
                         */
                        listener.receiveMessage(packet, SocketStream.this, null);
                        break;

                    case MessageConstant.REPLY_MAGIC:
                        seq = getSequenceNumber(); // receive reply

                        key = seq;
                        // Bytes 4 to 7 hold the sequence registered when the request was sent.
                        // With no listener, because it was unregistered or the stream closed, the
                        // reply is dropped.
                        replyListener = getReplyListener(key);
                        if (replyListener != null) {
                            replyListener.receiveMessage(packet, SocketStream.this, new Object[]{key, null});
                        }
                        break;
                    case MessageConstant.REPLY_REQUEST_MAGIC:
                        seq = getSequenceNumber(); // receive request

                        key = seq;
                        replyListener = getReplyListener(key);
                        if (replyListener != null) {
                            // Bytes 8 to 11 hold the peer's own sequence, which becomes this
                            // thread's reply sequence while the handler runs. Example: a header
                            // with 5 at offset 4 and 9 at offset 8 goes to listener 5, and
                            // writeReply inside that handler answers 9.
                            int responseSequence = ByteUtil.convertToInt(header, 8);
                            callRequestHandler(replyListener, packet, key, responseSequence);
                        }
                        break;

                    default:
                        if (logger.isLoggable(JeusMessage_Network._930_LEVEL)) {
                            logger.log(JeusMessage_Network._930_LEVEL, JeusMessage_Network._930, magicNumber);
                        }
                        throw new RuntimeException();
                }
            } catch (Exception ex) {
                if (!(ex instanceof CrossConnectionException))
                    if (logger.isLoggable(JeusMessage_Network._931_LEVEL))
                        logger.log(JeusMessage_Network._931_LEVEL, JeusMessage_Network._931, ex);
                receiveException(ex, null);
            }
        }

        private int getSequenceNumber() {
            // Read from bytes 4 to 7 of the header. A negative value throws RuntimeException,
            // which closes the stream.
            int seq = ByteUtil.convertToInt(header, 4);
            if (seq < 0) {
                throw new RuntimeException("negative seq received");
            }
            return seq;
        }

        private void callRequestHandler(MessageHandler listener, Object buf, Integer seqAimedByThisReply,
                                        Integer seqToReply) throws Exception {
            // Set before the handler runs so writeReply without an explicit id answers this
            // message. The finally block resets it to -1 so a later writeReply on the same thread
            // fails in getReplyHeader instead of answering a stale sequence.
            currentReplySequence.set(seqToReply);
            try {
                listener.receiveMessage(buf, SocketStream.this, new Object[]{seqAimedByThisReply, seqToReply});
            } finally {
                currentReplySequence.set(NO_REPLY_SEQ_INT);
            }
        }

        private void handleControlPacket(NetworkControlPacket msg) throws Exception {
            switch (msg.getCode()) {
                // new connection arrived
                case NetworkControlPacket.OP_CONNECT:
                    SocketID socketID = msg.getSocketID();

                    // A NoListenID peer gets a remote id built from this socket's host and port,
                    // marked not connectable, and is accepted without taking the accept ticket.
                    if (socketID instanceof NoListenID) {
                        setClientSocketID(socketID.getConnectionType());
                        acceptConnection(msg);
                    } else {
                        setSocketID(socketID);
                        // Other peers are accepted while holding the manager's accept ticket for
                        // their id. The finally block releases it even if acceptance fails.
                        acceptConnectionWithLock(msg);
                    }
                    break;
                case NetworkControlPacket.OP_ACCEPTED:
                    // The listener hears of the acceptance and the connection is registered before
                    // established is set and waiters are woken.
                    connectionAccepted(msg);

                    // If a new connection is established correctly rising an
                    // establish ack control packet, the threads
                    // waiting for the establishment acknowledgement is now
                    // triggered
                    // back and start working.
                    notifyWaiter();
                    break;

                case NetworkControlPacket.OP_CLOSE:
                    processCloseMessage();
                    break;
                case NetworkControlPacket.OP_PING:
                    processPingMessage();
                    break;

                case NetworkControlPacket.OP_PING_ACK:
                    processPingAckMessage(msg);
                    break;

                case NetworkControlPacket.OP_CLOSE_CROSS_CONNECTION:
                    // Must be set before processCloseMessage. That method reads it to choose
                    // CROSS_CONNECTION_CLOSE, and finishCloseState reads it to close without
                    // replying.
                    isCrossConnectionCloseReceived = true;

                    Connection connection = connectionManager.queryConnection(remoteSocketID);
                    // The accept ticket for this remote id is released only when the manager's
                    // connection for it has a future stream.
                    if (connection != null && connection.getFutureSocketStream() != null) {
                        connectionManager.releaseTicket(remoteSocketID);
                    }
                    processCloseMessage();
                    break;

                default:
                    throw new RuntimeException();
            }
        }

        private void processPingAckMessage(NetworkControlPacket msg) throws Exception {
            int key = getSequenceNumber();
            ReplyListener replyListener = getReplyListener(key);
            if (replyListener != null) {
                replyListener.receiveMessage(packet, SocketStream.this, new Object[]{key, null});
            }
        }

        /**
         * Returns null once closed, because the table has been set to null by then; late replies
         * are dropped.
         */
        private ReplyListener getReplyListener(Integer key) {
            synchronized (connectionLock) {
                if (!closed) {
                    return replyListenerTable.get(key);
                }
            }
            return null;
        }

        private void processPingMessage() throws IOException {
            int seq = getSequenceNumber();
            // The ack reuses the ping's sequence through currentReplySequence, so writeReply picks
            // it up without an explicit id.
            currentReplySequence.set(seq);
            try {
                // no real data write here
                NetworkControlPacket packet = new NetworkControlPacket(NetworkControlPacket.OP_PING_ACK,
                        localSocketID.getConnectionType());
                packet.setSocketID(localSocketID);
                writeReply(packet);
            } finally {
                currentReplySequence.set(NO_REPLY_SEQ_INT);
            }
        }

        private void connectionAccepted(NetworkControlPacket msg) throws Exception {
            int connectionType = msg.getConnectionType();
            listener.connectionAccepted(SocketStream.this, connectionType, msg.getData());
            connectionManager.addConnection(SocketStream.this, connectionType);
            established = true;
        }

        private void acceptConnectionWithLock(NetworkControlPacket msg) throws IOException {
            connectionManager.getAcceptTicket(SocketStream.this.remoteSocketID);
            try {
                acceptConnection(msg);
            } finally {
                // 이미 connection이 만들어 졌으므로 accepting 상태라는 것을 해제하면서,
                // waiter들을 모두 깨운다.
                connectionManager.releaseTicket(SocketStream.this.remoteSocketID);
            }
        }

        private void acceptConnection(NetworkControlPacket msg) throws IOException {
            NetworkControlPacket ack = new NetworkControlPacket(NetworkControlPacket.OP_ACCEPTED,
                    localSocketID.getConnectionType());
            ack.setSocketID(localSocketID);
            int connectionType = msg.getConnectionType();
            ((AcceptorConnectionListener) listener)
                    .connectionAllowed(SocketStream.this, ack, connectionType, msg.getData());
            connectionManager.addConnection(SocketStream.this, connectionType);
        }
    }

    /**
     * Sends a message to a peer {@link SocketStream}. This method automatically sends the {@code requester} {@link ReplyListener} to the peer
     * {@link SocketStream}. After the message is responded from the peer side, {@code requester} {@link ReplyListener} can receive the response
     * message. {@code requester} {@link ReplyListener} can respond to the request packet from the peer side.
     *
     * @param packet    message to send
     * @param requestor {@link ReplyListener} that receives response(arrives through peer side's {@link SocketStream} message handling thread.
     * @return result of the write of {@link #streamHandler}
     * @throws IOException occurs if this {@link #streamHandler} throws an exception
     */
    public boolean write(Object packet, ReplyListener requestor) throws IOException {
        checkConnection();

        if (packet instanceof java.nio.ByteBuffer) {
            return write((java.nio.ByteBuffer) packet, requestor);
        }

        byte[] requestHeader = makeRequestHeader(requestor);
        boolean result = streamHandler.write(packet, requestHeader);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, packet, this);
        }
        return result;
    }

    public boolean write(byte[] message, ReplyListener requestor) throws IOException {
        checkConnection();

        byte[] requestHeader = makeRequestHeader(requestor);
        boolean result = streamHandler.write(message, requestHeader);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, message, this);
        }
        return result;
    }

    protected byte[] makeRequestHeader(ReplyListener requestor) {
        return makeRequestHeader(requestor, MessageConstant.REQUEST_MAGIC_BYTES);
    }

    protected byte[] makeRequestHeader(ReplyListener requestor, byte[] requestType) {
        // The listener is registered before the write, so if the write fails or returns false it
        // stays registered until unregisterReplyListener or shutdown.
        int msgSeq = registerReplyListener(requestor);
        byte[] requestHeader = new byte[MessageConstant.BUFFER_LENGTH_FOR_REQUEST];
        // The magic goes first and the sequence is written at offset 4, so requestType may be at
        // most four bytes long. Sequence 5 occupies bytes 4 to 7 of the 8-byte header.
        System.arraycopy(requestType, 0, requestHeader, 0, requestType.length);
        ByteUtil.putInt(requestHeader, 4, msgSeq);
        return requestHeader;
    }

    /**
     * registers reply listener.
     */
    protected int registerReplyListener(ReplyListener requestor) {
        // The number is taken before the closed check, so a failed registration still uses one up.
        // After Integer.MAX_VALUE registrations getAndIncrement wraps to negative numbers, which
        // getSequenceNumber rejects on the receiving side.
        int msgSeq = seq.getAndIncrement();
        synchronized (connectionLock) {
            if (closed)
                throw new RuntimeException("The connection is already closed");
            // Guarded by connectionLock together with the closed check because shutdown sets the
            // table to null after closing.
            replyListenerTable.put(msgSeq, requestor);
        }
        requestor.registerSocketStream(this, msgSeq);
        return msgSeq;
    }

    /**
     * Sends a message without a request header.
     *
     * @param packet the message to send
     */
    public boolean write(Object packet) throws IOException {
        checkConnection();

        if (packet instanceof java.nio.ByteBuffer) {
            return write((java.nio.ByteBuffer) packet);
        }

        boolean result = streamHandler.write(packet);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, packet, this);
        }
        return result;
    }

    public boolean write(byte[] message) throws IOException {
        checkConnection();

        boolean result = streamHandler.write(message);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, message, this);
        }
        return result;
    }

    /**
     * Sends a length of the parts of a message to be sent, starting at the specified offset for the array.
     *
     * @param message byte array from which the data is to be transmitted.
     * @param offset  position in the buffer to which the first byte to be transmitted.
     * @param length  the maximum number of bytes to be transmitted starting at this offset
     */
    public boolean write(byte[] message, int offset, int length) throws IOException {
        checkConnection();

        boolean result = streamHandler.write(message, offset, length);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, message, this);
        }
        return result;
    }

    public boolean write(java.nio.ByteBuffer buf, ReplyListener requestor) throws IOException {
        checkConnection();

        byte[] requestHeader = makeRequestHeader(requestor);
        boolean result = streamHandler.write(buf, requestHeader);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, buf, this);
        }
        return result;
    }

    public boolean write(java.nio.ByteBuffer buf) throws IOException {
        checkConnection();

        boolean result = streamHandler.write(buf);
        if (logger.isLoggable(JeusMessage_Network._413_LEVEL) && result) {
            logger.log(JeusMessage_Network._413_LEVEL, JeusMessage_Network._413, buf, this);
        }
        return result;
    }

    public java.nio.ByteBuffer getByteBuffer(int capacity) {
        return streamHandler.createByteBuffer(capacity);
    }

    public java.nio.ByteBuffer getRequestByteBuffer(int capacity) {
        // Reserves 12 bytes before the payload. For capacity 100 the buffer holds 112 bytes and is
        // returned positioned 12 past where createByteBuffer left it.
        int requestPrefix = 12;
        java.nio.ByteBuffer buf = streamHandler.createByteBuffer(capacity + requestPrefix);
        buf.position(buf.position() + requestPrefix);
        return buf;
    }

    public java.nio.ByteBuffer getReplyByteBuffer(int capacity) {
        int replyPrefix = 12;
        java.nio.ByteBuffer buf = streamHandler.createByteBuffer(capacity + replyPrefix);
        buf.position(buf.position() + replyPrefix);
        return buf;
    }

    public java.nio.ByteBuffer getReplyRequestByteBuffer(int capacity) {
        // Reserves 16 bytes: capacity 100 gives a 116-byte buffer positioned 16 further on.
        int replyRequestPrefix = 16;
        java.nio.ByteBuffer buf = streamHandler.createByteBuffer(capacity + replyRequestPrefix);
        buf.position(buf.position() + replyRequestPrefix);
        return buf;
    }

    protected void setSocketLog() {
        try {
            // If toString throws, including on a null socket, the remote id is used when it is
            // known; otherwise the previous text stays.
            socketString = socket.toString();
        } catch (Throwable t) {
            if (getSocketID() != null)
                socketString = getSocketID().toString();
        }
    }

    /**
     * Returns the reply ID which is unique per a {@link ReplyListener} in the current thread..
     *
     * <p> When this method is called in a thread whose {@link #currentReplySequence} is not set, {@link ReplyListener} is also not set. So,
     * there is no {@link SocketStream} to receive the response. Therefore, this method throws {@link RuntimeException} in this kind of
     * situation.
     */
    public int getReplyID() {
        // null means no handler has ever run on this thread. After a handler has run the value is
        // -1, which passes here and is rejected by getReplyHeader.
        Integer seqInt = currentReplySequence.get();
        if (seqInt == null) {
            throw new RuntimeException("No reply sequence in this thread");
        }
        return seqInt.intValue();
    }

    /**
     * Checks if a message can be transmitted.
     *
     * @throws IOException This {@link SocketStream} does not have its corresponding {@link StreamHandlerImpl} yet.
     */
    public void checkConnection() throws IOException {
        // Only checks that a stream handler has been attached; a closed stream passes.
        if (streamHandler == null) {
            throw new IOException("connection is not established");
        }
    }

    /**
     * {@link #writeReply(byte[], int, int, int, ReplyListener)}.
     */
    public boolean writeReply(byte[] obj) throws IOException {
        int seqInt = getReplyID();
        return writeReply(obj, seqInt, null);
    }

    /**
     * {@link #writeReply(byte[], int, int, int, ReplyListener)}.
     */
    public boolean writeReply(byte[] obj, int replyID) throws IOException {
        return writeReply(obj, replyID, null);
    }

    /**
     * {@link #writeReply(byte[], int, int, int, ReplyListener)}.
     */
    public boolean writeReply(byte[] obj, ReplyListener requestor) throws IOException {
        int seqInt = getReplyID();
        return writeReply(obj, seqInt, requestor);
    }

    /**
     * {@link #writeReply(byte[], int, int, int, ReplyListener)} without a reply listener.
     */
    public boolean writeReply(byte[] obj, int offset, int length, int replyID) throws IOException {
        return writeReply(obj, offset, length, replyID, null);
    }

    /**
     * Writes a part of the byte array with the reply header.
     */
    public boolean writeReply(byte[] obj, int offset, int length, int replyID, ReplyListener requestor) throws IOException {
        checkConnection();

        byte[] requestHeader = getReplyHeader(replyID, requestor);
        boolean result = streamHandler.write(obj, offset, length, requestHeader);
        if (logger.isLoggable(JeusMessage_Network._414_LEVEL) && result) {
            logger.log(JeusMessage_Network._414_LEVEL, JeusMessage_Network._414, obj, this);
        }
        return result;
    }

    /**
     * {@link #writeReply(byte[], int, int, int, ReplyListener)} for the whole array.
     */
    public boolean writeReply(byte[] obj, int replyID, ReplyListener requestor) throws IOException {
        return writeReply(obj, 0, obj.length, replyID, requestor);
    }

    /**
     * {@link #writeReply(Object, ReplyListener)}.
     */
    public boolean writeReply(Object obj) throws IOException {
        return writeReply(obj, null);
    }

    /**
     * {@link #writeReply(Object, int, ReplyListener)}.
     */
    public boolean writeReply(Object obj, int replyID) throws IOException {
        return writeReply(obj, replyID, null);
    }

    /**
     * {@link #writeReply(Object, int, ReplyListener)}.
     */
    public boolean writeReply(Object obj, ReplyListener requestor) throws IOException {
        int seqInt = getReplyID();
        return writeReply(obj, seqInt, requestor);
    }

    /**
     * Writes the object with the reply header.
     */
    public boolean writeReply(Object obj, int replyID, ReplyListener requestor) throws IOException {
        checkConnection();

        if (obj instanceof java.nio.ByteBuffer) {
            return writeReply((java.nio.ByteBuffer) obj, replyID, requestor);
        }

        byte[] replyHeader = getReplyHeader(replyID, requestor);
        boolean result = streamHandler.write(obj, replyHeader);
        if (logger.isLoggable(JeusMessage_Network._414_LEVEL) && result) {
            logger.log(JeusMessage_Network._414_LEVEL, JeusMessage_Network._414, obj, this);
        }
        return result;
    }

    public boolean writeReply(java.nio.ByteBuffer obj, ReplyListener requestor) throws IOException {
        int seqInt = getReplyID();
        return writeReply(obj, seqInt, requestor);
    }

    public boolean writeReply(java.nio.ByteBuffer obj, int replyID, ReplyListener requestor) throws IOException {
        checkConnection();

        byte[] replyHeader = getReplyHeader(replyID, requestor);
        boolean result = streamHandler.write(obj, replyHeader);
        if (logger.isLoggable(JeusMessage_Network._414_LEVEL) && result) {
            logger.log(JeusMessage_Network._414_LEVEL, JeusMessage_Network._414, obj, this);
        }
        return result;
    }

    public boolean writeReply(java.nio.ByteBuffer obj) throws IOException {
        int seqInt = getReplyID();
        return writeReply(obj, seqInt, null);
    }

    /**
     * {@link #writeReply(java.nio.ByteBuffer, int, ReplyListener)}.
     */
    public boolean writeReply(java.nio.ByteBuffer obj, int replyID) throws IOException {
        return writeReply(obj, replyID, null);
    }

    protected byte[] getReplyHeader(int seq, ReplyListener requestor) throws IOException {
        return getReplyHeader(seq, requestor, MessageConstant.REPLY_MAGIC_BYTES, MessageConstant.REPLY_REQUEST_MAGIC_BYTES);
    }

    /**
     * @param seq         Sequence number for reply!
     * @param requestor   not null value if there is a reply listener.
     * @param replyMagic  Magic bytes used when there is no reply listener.
     * @param replyHeader Magic bytes used when there is a reply listener.
     * @return byte array containing the header information(magic number, sequence id and, with a reply listener, its sequence id).
     * @throws IOException Connection not established.
     */
    protected byte[] getReplyHeader(int seq, ReplyListener requestor, byte[] replyMagic, byte[] replyHeader)
            throws IOException {
        checkConnection();

        // Catches NO_REPLY_SEQ_INT (-1), which a handler thread holds after its message has been
        // handled.
        if (seq < 0) {
            throw new RuntimeException("No reply sequence in this thread");
        }

        byte[] header;

        if (requestor == null) {
            header = new byte[MessageConstant.BUFFER_LENGTH_FOR_REPLY];
            System.arraycopy(replyMagic, 0, header, 0, replyMagic.length);
            ByteUtil.putInt(header, 4, seq);
        } else {
            header = new byte[MessageConstant.BUFFER_LENGTH_FOR_REPLY_REQUEST];
            System.arraycopy(replyHeader, 0, header, 0, replyHeader.length);
            ByteUtil.putInt(header, 4, seq);
            // The 12-byte form also registers requestor and stores its new sequence at offset 8,
            // which the peer reads as the sequence to answer.
            ByteUtil.putInt(header, 8, registerReplyListener(requestor));
        }
        return header;
    }

    public void unregisterReplyListener(int seq) {
        synchronized (connectionLock) {
            if (closed)
                return;
            // After close the table is null, so removal is skipped.
            replyListenerTable.remove(seq);
        }
    }

    public static SocketStream createSocketStream(Socket socket, ConnectionManager connectionManager,
                                                  ConnectionListener listener) {
        return new SocketStream(socket, connectionManager, listener);
    }

    public int getCloseState() {
        return closeState;
    }

    public StreamHandlerImpl getStreamHandler() {
        return this.streamHandler;
    }
}
