package jeus.transport.unification;

import jeus.server.work.Work;
import jeus.util.logging.JeusLogger;

/**
 * Offers one new connection to each listener in array order. The first listener that recognizes it
 * and accepts it owns the connection. Otherwise the connection is shut down here.
 */
final class UnifiedTransportDispatcher implements Work {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transport.unification");

    private final UnifiedServerTransport transport;
    private final UnifiedTransportAcceptListener[] listeners;

    UnifiedTransportDispatcher(UnifiedServerTransport transport, UnifiedTransportAcceptListener[] listeners) {
        this.transport = transport;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (UnifiedTransportAcceptListener listener : listeners) {
            final String protocol = listener.getProtocol();

            if (logger.isLoggable(JeusMessage_Unification._1_LEVEL)) {
                logger.log(JeusMessage_Unification._1_LEVEL, JeusMessage_Unification._1, transport, protocol);
            }

            // Recognition reads from the same buffered bytes, so each listener must start at the
            // beginning of the buffer.
            try {
                // Reset buffer position before running this listener's recognition.
                transport.rewind();

                if (!listener.recognize(transport)) {
                    // Continue with the next listener
                    continue;
                }

                // Hand over buffer to recognized listener
                transport.recognized(listener);

                if (logger.isLoggable(JeusMessage_Unification._2_LEVEL)) {
                    logger.log(JeusMessage_Unification._2_LEVEL, JeusMessage_Unification._2, transport, protocol);
                }

                // Run listener specific pre-accept method
                if (!listener.onPreAccept(transport)) {
                    // Connection closed by listener
                    if (logger.isLoggable(JeusMessage_Unification._3_LEVEL)) {
                        logger.log(JeusMessage_Unification._3_LEVEL, JeusMessage_Unification._3, transport, protocol);
                    }

                    // leave recognition loop early
                    break;
                }

                // Now we can hand over our transport to the real listener
                listener.onAccept(transport.getTransportServer(), transport);

                // Run listener specific post-accept method
                listener.onPostAccept(transport);

                // Listener now responsible for closing connection
                return;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Unification._4_LEVEL)) {
                    logger.log(JeusMessage_Unification._4_LEVEL, JeusMessage_Unification._4, t.getMessage(), transport, protocol, t);
                }
                // Any failure stops the search. The remaining listeners are not tried and the
                // connection is closed.
                break;
            }
        }

        // No listener accepted the connection or an error occurred, so it is closed
        close();
    }

    /**
     * A running transport is stopped, otherwise it is only closed. Errors are ignored because the
     * connection is being discarded anyway.
     */
    private void close () {
        try {
            if (transport.isRunning()) {
                transport.stop();
            } else {
                transport.close();
            }
        } catch (Throwable ignore) { }        
    }    
    
    @Override
    public void release() {
    }

    @Override
    public String getName() {
        return UnifiedTransportDispatcher.class.getSimpleName();
    }
}
