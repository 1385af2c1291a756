/*
 * Opens TCP connections to a remote address without blocking the caller, optionally followed by a
 * handshake that sends a connect packet for an id and waits for a one-byte reply. The public
 * overloads turn host and port pairs into socket addresses and funnel into the two connect0
 * methods, which return a FutureSocketChannel and also report to an optional CompletionHandler.
 * One daemon thread owns the shared Selector; callers only enqueue SelectorOperation objects and
 * wake it, and each operation attaches itself to its key so readiness is dispatched back to it.
 * The id handshake runs Connect, then PacketWrite, then ReadReply on the same channel.
 */
package jeus.net.asynchronous;

import static jeus.net.IOHelper.makeJeusProtocolConnectPacket;
import static jeus.net.IOHelper.makeLocalInetSocketAddress;
import static jeus.net.log.JeusMessage_Network.*;
import static jeus.util.concurrent.Utils.delegate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.net.DestinationNotFoundException;
import jeus.net.JeusSocket;
import jeus.net.SockPassConstants;
import jeus.net.VirtualListenerInactiveException;
import jeus.util.concurrent.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class AsynchronousConnector {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(AsynchronousConnector.class);

    /**
     * Stays null when the Selector cannot be opened; connect0 then falls back to a blocking
     * connect, and the id handshake fails.
     */
    private static AsynchronousConnectorSelector connectorSelector;

    static {
        try {
            connectorSelector = new AsynchronousConnectorSelector();
            // Daemon thread, so the endless select loop does not keep the JVM alive.
            Thread selectorThread = new Thread(connectorSelector);
            selectorThread.setName("AsynchronousConnector-Selector");
            selectorThread.setDaemon(true);
            selectorThread.start();
        } catch (IOException ioe) {
            // The failure is logged, not rethrown, so class initialisation still succeeds and
            // callers get the blocking fallback.
            if(logger.isLoggable(_30_LEVEL))
                logger.log(_30_LEVEL, _30, ioe);
        }
    }

    private AsynchronousConnector() {
    }

    /**
     * Overloads without an id only establish the TCP connection; the future completes with the
     * connected channel.
     */
    public static Future<SocketChannel> connect(String host, int jeusPort) {
        return connect(new InetSocketAddress(host, jeusPort));
    }

    public static Future<SocketChannel> connect(String host, int jeusPort, String localHost, int localPort) {
        return connect(new InetSocketAddress(host, jeusPort), makeLocalInetSocketAddress(localHost, localPort));
    }

    public static Future<SocketChannel> connect(SocketAddress remoteAddr) {
        return connect(remoteAddr, (SocketAddress) null);
    }

    public static Future<SocketChannel> connect(SocketAddress remoteAddr, SocketAddress localAddr) {
        return connect0(remoteAddr, localAddr, null);
    }

    /**
     * Overloads with an id also send the connect packet for that id and complete only after a
     * success reply byte arrives.
     */
    public static Future<SocketChannel> connect(String host, int jeusPort, String id) {
        return connect(new InetSocketAddress(host, jeusPort), id);
    }

    public static Future<SocketChannel> connect(String host, int jeusPort, String id, String localHost, int localPort) {
        return connect(new InetSocketAddress(host, jeusPort), id, makeLocalInetSocketAddress(localHost, localPort));
    }

    public static Future<SocketChannel> connect(SocketAddress remoteAddr, String id) {
        return connect(remoteAddr, id, (SocketAddress) null);
    }

    public static Future<SocketChannel> connect(SocketAddress remoteAddr, String id, SocketAddress localAddr) {
        return connect0(remoteAddr, id, localAddr, null);
    }

    /**
     * Handler variants return nothing; the outcome arrives only through completed or failed, which
     * may run on the calling thread when the connect resolves at once or fails while opening.
     */
    public static void connect(String host, int jeusPort, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(new InetSocketAddress(host, jeusPort), socketConnectCompletionHandler);
    }

    public static void connect(String host, int jeusPort, String localHost, int localPort, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(new InetSocketAddress(host, jeusPort), makeLocalInetSocketAddress(localHost, localPort), socketConnectCompletionHandler);
    }

    public static void connect(SocketAddress remoteAddr, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(remoteAddr, (SocketAddress) null, socketConnectCompletionHandler);
    }

    public static void connect(SocketAddress remoteAddr, SocketAddress localAddr, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect0(remoteAddr, localAddr, socketConnectCompletionHandler);
    }

    public static void connect(String host, int jeusPort, String id, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(new InetSocketAddress(host, jeusPort), id, socketConnectCompletionHandler);
    }

    public static void connect(String host, int jeusPort, String id, String localHost, int localPort, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(new InetSocketAddress(host, jeusPort), id, makeLocalInetSocketAddress(localHost, localPort), socketConnectCompletionHandler);
    }

    public static void connect(SocketAddress remoteAddr, String id, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect(remoteAddr, id, null, socketConnectCompletionHandler);
    }

    public static void connect(SocketAddress remoteAddr, String id, SocketAddress localAddr, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        connect0(remoteAddr, id, localAddr, socketConnectCompletionHandler);
    }

    /**
     * Returns a completed future when the connection is up at once or via the fallback, a failed
     * one on an IOException, and otherwise a pending future that the selector thread finishes; the
     * handler, if given, is also told the outcome.
     */
    private static Future<SocketChannel> connect0(SocketAddress remoteAddr, SocketAddress localAddr, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        SocketChannel socketChannel = null;
        try {
            // without a selector thread, fall back to a blocking connect, reported as an immediate one
            if(connectorSelector == null) {
                socketChannel = JeusSocket.getConnection(remoteAddr, localAddr, 3000, true, null, null).getChannel();
                if(socketConnectCompletionHandler != null)
                    socketConnectCompletionHandler.completed(socketChannel);
                return new FutureSocketChannel(socketChannel);
            }

            socketChannel = SocketChannel.open();
            Socket socket = socketChannel.socket();
            // Binding has to happen before connect, so the optional local address is applied while
            // the channel is still unconnected.
            if(localAddr != null)
                socket.bind(localAddr);
            // In non-blocking mode connect returns false while the TCP handshake is still in
            // progress instead of waiting for it.
            socketChannel.configureBlocking(false);
            // A true result means the connection is already established, so no selector work is
            // needed.
            if(socketChannel.connect(remoteAddr)) {
                if(socketConnectCompletionHandler != null)
                    socketConnectCompletionHandler.completed(socketChannel);
                return new FutureSocketChannel(socketChannel);
            }
            // Pending case: the Connect operation gets this future so it can store the
            // SelectionKey for cancellation, plus a handler built by delegate from the future and
            // the caller's handler.
            FutureSocketChannel futureSocketChannel = new FutureSocketChannel();
            if(logger.isLoggable(_31_LEVEL))
                logger.log(_31_LEVEL, _31, localAddr, remoteAddr);
            connectorSelector.connect(socketChannel, futureSocketChannel, delegate(futureSocketChannel, socketConnectCompletionHandler));

            return futureSocketChannel;
        } catch (IOException e) {
            // Closing the half-opened channel stops a descriptor leak when open, bind,
            // configureBlocking or connect throws.
            if(socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException ignore) {
                }
            }
            if(socketConnectCompletionHandler != null)
                socketConnectCompletionHandler.failed(e);
            return new FutureSocketChannel(e);
        }
    }

    /**
     * Chains the plain connect with the handshake: the inner handler receives the connected
     * channel and queues a PacketWrite whose outcome goes through delegate into the outer future;
     * the inner connect's own future is dropped and this separate one is returned.
     */
    private static Future<SocketChannel> connect0(final SocketAddress remoteAddr, final String id, SocketAddress localAddr, final CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
        final FutureSocketChannel futureSocketChannel = new FutureSocketChannel();
        connect0(remoteAddr, localAddr, new CompletionHandler<SocketChannel>() {
            @Override
            public void completed(SocketChannel result) {
                if (logger.isLoggable(_32_LEVEL))
                    logger.log(_32_LEVEL, _32, remoteAddr);
                // Storing the channel lets a cancel of the returned future close it while the
                // packet exchange is running.
                futureSocketChannel.setChannel(result);
                // Without a selector thread there is none to exchange the connect packet.
                if (connectorSelector == null) {
                    failed(new IOException("no selector to send the connect packet of " + id));
                    return;
                }
                connectorSelector.sendPacket(result, id, delegate(futureSocketChannel, socketConnectCompletionHandler));
            }

            @Override
            public void failed(Throwable reason) {
                // Both a failed TCP connect and the missing-selector case end here, reaching the
                // caller's handler and the returned future.
                if (socketConnectCompletionHandler != null)
                    socketConnectCompletionHandler.failed(reason);
                futureSocketChannel.failed(reason);
            }
        });
        return futureSocketChannel;
    }

    /**
     * Called by FutureSocketChannel.innerCancel; the key is cancelled on the selector thread
     * through the queue, not directly by the caller.
     */
    static void cancelConnect(SelectionKey selectionKey) {
        connectorSelector.cancel(selectionKey);
    }

    /**
     * Runs the selector loop; its other methods only enqueue work, so register calls and interest
     * changes happen on this thread and cannot block against a select in progress.
     */
    private static class AsynchronousConnectorSelector implements Runnable {

        private Selector selector = Selector.open();
        /**
         * Hand-off from caller threads to the selector thread; a concurrent queue so offers need
         * no lock.
         */
        private Queue<SelectorOperation> operationQueue = new ConcurrentLinkedQueue<SelectorOperation>();
        /**
         * Once stop sets it, run exits after the current pass.
         */
        private AtomicBoolean stopped = new AtomicBoolean();

        private AsynchronousConnectorSelector() throws IOException {
        }

        void connect(SocketChannel connectingChannel, FutureSocketChannel futureSocketChannel, CompletionHandler<SocketChannel> socketConnectCompletionHandler){
            operationQueue.offer(new Connect(connectingChannel, futureSocketChannel, socketConnectCompletionHandler));
            // wakeup makes a blocked select return at once, so the queued operation is applied
            // without waiting for the timeout.
            selector.wakeup();
        }

        void cancel(SelectionKey  selectionKey){
            operationQueue.offer(new Cancel((SocketChannel)selectionKey.channel()));
            selector.wakeup();
        }

        void sendPacket(SocketChannel socketChannel, String id, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
            operationQueue.offer(new PacketWrite(socketChannel, id, socketConnectCompletionHandler));
            selector.wakeup();
        }

        void readReply(SocketChannel socketChannel, String id, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
            // No wakeup here: this is called from PacketWrite.selected on the selector thread, and
            // the loop drains the queue before its next select.
            operationQueue.offer(new ReadReply(socketChannel, id, socketConnectCompletionHandler));
        }

        public void stop() {
            stopped.compareAndSet(false, true);
            selector.wakeup();
        }

        @Override
        public void run() {
            // Each pass first applies queued operations, then waits up to SELECT_TIMEOUT and hands
            // each ready key to the SelectorOperation attached to it.
            while(!stopped.get()) {
                SelectorOperation operation = operationQueue.poll();
                while(operation != null) {
                    try {
                        // A RuntimeException from one operation is printed and skipped, so the
                        // remaining queued operations still run.
                        operation.register(selector);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    operation = operationQueue.poll();
                }

                try {
                    selector.select(JeusNetProperties.SELECT_TIMEOUT);

                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    for(Iterator<SelectionKey> iter = selectedKeys.iterator(); iter.hasNext();) {
                        SelectionKey key = iter.next();
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        SelectorOperation selectorOperation = (SelectorOperation)key.attachment();
                        selectorOperation.selected(selector, socketChannel, this);
                        // The Selector does not clear its selected set, so without this removal
                        // the key would be dispatched again on the next pass.
                        iter.remove();
                    }
                } catch (Throwable e) {
                    // Exceptions from select or dispatch are printed, InterruptedIOException
                    // silently dropped, and the loop keeps going.
                    if(!(e instanceof InterruptedIOException)) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * One step in a connection's life: register runs when the operation is dequeued, selected when
     * the key it attached becomes ready.
     */
    private interface SelectorOperation {
        void register(Selector selector);
        void selected(Selector selector, SocketChannel socketChannel, AsynchronousConnectorSelector connectorSelector);
    }

    /**
     * First step: waits for the non-blocking TCP connect to finish.
     */
    private static class Connect implements SelectorOperation {

        private SocketChannel connectingChannel;
        private FutureSocketChannel futureSocketChannel;
        private CompletionHandler<SocketChannel> socketConnectCompletionHandler;

        private Connect(SocketChannel connectingChannel, FutureSocketChannel futureSocketChannel, CompletionHandler<SocketChannel> socketConnectCompletionHandler) {
            this.connectingChannel = connectingChannel;
            this.futureSocketChannel = futureSocketChannel;
            this.socketConnectCompletionHandler = socketConnectCompletionHandler;
        }

        public void register(Selector selector){
            try {
                // The key goes into the future so a cancel can reach it; a ClosedChannelException
                // means the channel was closed, for example by a cancel, before registration.
                futureSocketChannel.setSelectionKey(connectingChannel.register(selector, SelectionKey.OP_CONNECT, this));
            } catch (ClosedChannelException e) {
                socketConnectCompletionHandler.failed(e);
            }
        }

        public void selected(Selector selector, SocketChannel socketChannel, AsynchronousConnectorSelector asynchronousConnectorSelector) {
            try {
                // finishConnect can still return false, in which case the key stays registered and
                // the next OP_CONNECT readiness tries again.
                if(socketChannel.finishConnect()) {
                    // Cancelling the key frees the channel for the next step; PacketWrite flushes
                    // this cancelled key before registering again.
                    socketChannel.keyFor(selector).cancel();
                    socketConnectCompletionHandler.completed(socketChannel);
                }
            } catch (IOException e) {
                socketConnectCompletionHandler.failed(e);
            }
        }
    }

    /**
     * Cancel is not attached to any key, so only register does work and selected stays empty.
     */
    private static class Cancel implements SelectorOperation {

        private SocketChannel channel;

        private Cancel(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void register(Selector selector) {
            channel.keyFor(selector).cancel();
        }

        @Override
        public void selected(Selector selector, SocketChannel socketChannel, AsynchronousConnectorSelector asynchronousConnectorSelector) {
        }
    }

    /**
     * Second step of the id handshake: writes the connect packet built from the id, possibly over
     * several OP_WRITE readiness events.
     */
    private static class PacketWrite implements SelectorOperation {

        private SocketChannel socketChannel;
        private String id;
        private ByteBuffer packet;
        private CompletionHandler<SocketChannel> socketChannelCompletionHandler;

        private PacketWrite(SocketChannel socketChannel, String id, CompletionHandler<SocketChannel> socketChannelCompletionHandler) {
            this.socketChannel = socketChannel;
            this.id = id;
            // The packet is built once, so its buffer position tracks progress across partial
            // writes.
            this.packet = ByteBuffer.wrap(makeJeusProtocolConnectPacket(id));
            this.socketChannelCompletionHandler = socketChannelCompletionHandler;
        }

        @Override
        public void register(Selector selector) {
            try {
                // Connect cancels its key once the connect finishes, so a cancelled key is
                // flushed first and the channel is registered afresh for OP_WRITE.
                SelectionKey key = socketChannel.keyFor(selector);
                if (key != null && !key.isValid())
                    selector.selectNow();
                socketChannel.register(selector, SelectionKey.OP_WRITE, this);
            } catch (IOException e) {
                socketChannelCompletionHandler.failed(e);
            }
        }

        @Override
        public void selected(Selector selector, SocketChannel socketChannel, AsynchronousConnectorSelector connectorSelector) {
            if (logger.isLoggable(_33_LEVEL))
                logger.log(_33_LEVEL, _33, socketChannel.socket().getInetAddress());

            try {
                // write may send only part of the buffer; the rest stays in packet and the key
                // keeps OP_WRITE, so a 40-byte packet written as 25 then 15 bytes reaches
                // readReply only after the second write.
                socketChannel.write(packet);
            } catch (IOException e) {
                try {
                    socketChannel.close();
                } catch (IOException ignore) {
                }
                socketChannelCompletionHandler.failed(e);
                return;
            }

            // once the whole connect packet is written, wait for the one-byte reply
            if (!packet.hasRemaining()) {
                if (logger.isLoggable(_34_LEVEL))
                    logger.log(_34_LEVEL, _34, socketChannel.socket().getInetAddress());
                // The key keeps OP_WRITE until the queued ReadReply runs, which happens at the
                // start of the next pass, before select.
                connectorSelector.readReply(socketChannel, id, socketChannelCompletionHandler);
            }
        }

    }

    /**
     * Final step: reads the single reply byte and turns it into completion or a typed failure
     * naming the peer and id.
     */
    private static class ReadReply implements SelectorOperation, SockPassConstants {

        private SocketChannel socketChannel;
        private String id;
        private CompletionHandler<SocketChannel> socketChannelCompletionHandler;
        private ByteBuffer dst;

        private ReadReply(SocketChannel socketChannel, String id, CompletionHandler<SocketChannel> socketChannelCompletionHandler) {
            // A one-byte buffer fits the one-byte reply, so a single read that returns data fills
            // it.
            this.dst = ByteBuffer.allocate(1);
            this.socketChannel = socketChannel;
            this.id = id;
            this.socketChannelCompletionHandler = socketChannelCompletionHandler;
        }

        @Override
        public void register(Selector selector) {
            // Reuses the key left by PacketWrite, switching interest to read and replacing the
            // attachment so dispatch reaches this object.
            socketChannel.keyFor(selector).interestOps(SelectionKey.OP_READ);
            socketChannel.keyFor(selector).attach(this);
        }

        @Override
        public void selected(Selector selector, SocketChannel socketChannel, AsynchronousConnectorSelector connectorSelector) {
            if (logger.isLoggable(_35_LEVEL))
                logger.log(_35_LEVEL, _35, socketChannel.socket().getInetAddress());

            try {
                int r = socketChannel.read(dst);
                // End of stream before any reply byte closes the channel and fails the handler;
                // the next check then returns as well.
                if(r < 0) {
                    socketChannel.close();
                    socketChannelCompletionHandler.failed(new EOFException());
                }
                // Zero bytes means no data yet; the key stays registered and waits for another
                // OP_READ.
                if (r <= 0)
                    return;

                dst.flip();
                byte jeusReply = dst.get();
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketChannel.socket().getRemoteSocketAddress();

                // The key is cancelled before the reply is judged, so the channel leaves the
                // selector whatever the outcome.
                socketChannel.keyFor(selector).cancel();
                // 1: connected, 2: destination not found, otherwise: virtual listener inactive
                switch (jeusReply) {
                    case SOCKPASS_SUCCESS:
                        if (logger.isLoggable(_36_LEVEL))
                            logger.log(_36_LEVEL, _36, socketChannel.socket().getInetAddress());

                        socketChannelCompletionHandler.completed(socketChannel);
                        break;
                    case SOCKPASS_DEST_NOT_FOUND:
                        throw new DestinationNotFoundException(
                                String.format("jeus://%s:%d/%s", inetSocketAddress.getHostName(), inetSocketAddress.getPort(), id));
                    default:
                        throw new VirtualListenerInactiveException(
                                String.format("jeus://%s:%d/%s", inetSocketAddress.getHostName(), inetSocketAddress.getPort(), id));
                }

            } catch (IOException e) {
                // On an I/O failure the channel is closed before the handler is told.
                try {
                    socketChannel.close();
                } catch (IOException ignore) {
                }
                socketChannelCompletionHandler.failed(e);
            }
        }

    }

}
