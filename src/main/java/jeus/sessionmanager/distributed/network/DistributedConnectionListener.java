/*
 * Receives transport events for the distributed session connection and forwards them to a
 * DistributedPacketHandler. A String message is taken as the peer's server name and passed to the
 * handler. Requests with a null payload are logged and answered with null; all other requests go
 * to handleSessionRequest. Any exception other than CrossConnectionException, including a null
 * one, destroys the handler and drops the reference to it.
 */
package jeus.sessionmanager.distributed.network;

import jeus.net.connection.CrossConnectionException;
import jeus.sessionmanager.Constants;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session3;

public class DistributedConnectionListener implements MessageTransportListener {
    private static final JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;

    private DistributedPacketHandler handler = null;

    public DistributedConnectionListener(DistributedPacketHandler handler) {
        this.handler = handler;
    }

    /**
     * A null message is only logged. A non-empty String sets the handler's serverName, which later
     * appears in its logs and backup calls. Other message types are ignored.
     */
    public void onMessage(Transport transport, Object message) throws Exception {
        if (message == null) {
            if (logger.isLoggable(JeusMessage_Session3._37107_LEVEL))
                logger.log(JeusMessage_Session3._37107_LEVEL, JeusMessage_Session3._37107, new Exception("failed to handle a message"));
            return;
        } else if (message instanceof String) {
            String serverName = (String) message;
            if (serverName != null && !serverName.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session3._37120_LEVEL)) {
                    logger.log(JeusMessage_Session3._37120_LEVEL, JeusMessage_Session3._37120, serverName);
                }
                handler.setServerName(serverName);
            }
            return;
        }
    }

    /**
     * Returns null without calling the handler when the request carries no message.
     */
    public Object onRequest(Transport transport, Request request) throws Exception {
        if (request.getMessage() == null) {
            if (logger.isLoggable(JeusMessage_Session3._37107_LEVEL))
                logger.log(JeusMessage_Session3._37107_LEVEL, JeusMessage_Session3._37107, new Exception("failed to handle a message"));
            return null;
        }

        return handler.handleSessionRequest(transport, request);
    }

    /**
     * A cross connection only logs the remote address. Any other case logs, then destroys the
     * handler. The handler is nulled so that a later exception does not destroy it again.
     */
    public void onException(Transport transport, Exception exception) {
        if (exception != null && exception instanceof CrossConnectionException) {
            if (logger.isLoggable(JeusMessage_Session3._37121_LEVEL))
                logger.log(JeusMessage_Session3._37121_LEVEL, JeusMessage_Session3._37121, transport.getRemoteAddress());
        } else {
            if (logger.isLoggable(JeusMessage_Session3._37118_LEVEL)) {
                if (exception == null)
                    logger.log(JeusMessage_Session3._37118_LEVEL, JeusMessage_Session3._37118, transport.getRemoteAddress());
                else
                    logger.log(JeusMessage_Session3._37118_LEVEL, JeusMessage_Session3._37118, transport.getRemoteAddress(), exception);
            }

            if (handler != null) {
                handler.destroy();
                handler = null;
            }
        }
    }
}
