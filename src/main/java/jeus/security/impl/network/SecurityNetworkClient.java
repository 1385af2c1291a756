/*
 * Client side of the security network protocol: sends a NetworkMessage to one remote node and
 * returns that node's answer. Every instance shares one static Endpoint whose connections are
 * served by ClientSecurityConnectionListener. Each instance opens its stream lazily on first send,
 * passing the global password and a local client Environment as connect data. sendRequest
 * serializes the message, writes it, and waits through the listener's getReply; on any failure it
 * drops the stream and tries exactly once more on a fresh one.
 */
package jeus.security.impl.network;

import java.io.IOException;
import java.net.Socket;

import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.NoListenID;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.security.base.Environment;
import jeus.security.base.NetworkMessage;
import jeus.security.base.ServiceException;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.Constants;
import jeus.security.util.LoggerUtil;
import jeus.security.util.SecurityNetUtil;
import jeus.util.EnvironmentCall;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.WaitTimeoutException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.util.properties.JeusSslProperties;

public class SecurityNetworkClient {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.security");
    /**
     * Created and exported once when the class loads; any failure becomes a JeusRuntimeException,
     * which makes the class unusable.
     */
    private static Endpoint endpoint = null;
    private NodeInfo nodeInfo;
    private String host;
    private int port;
    private SocketStream stream;

    static {
        String name = "ClientSecurity";
        try {
            endpoint = new Endpoint(name, new IOComponentCreator(2, "IO-" + name), new NoListenID(2), new ContentHandlerCreator(), new ConnectionListenerFactory() {
                @Override
                public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
                    return new ClientSecurityConnectionListener();
                }
            }, EnvironmentCall.getCall().getSSLContext(JeusSslProperties.SSL_FOR_CLIENT));
            try {
                endpoint.export();
            } catch (IOException e) {
                throw new JeusRuntimeException(e);
            }
        } catch (Exception e2) {
            throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._32, name), e2);
        }
    }

    /**
     * The host and base port are copied from nodeInfo up front; connect uses them to build the
     * connect environment.
     */
    public SecurityNetworkClient(NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
        this.host = nodeInfo.getHost();
        this.port = nodeInfo.getBasePort();
    }

    protected Object processException(Exception e) {
        e.printStackTrace();
        return null;
    }

    /**
     * Double-checked creation under the instance lock. The connect data is a two-element array:
     * [0] is the global password and [1] is a client Environment with this host, plus this port
     * only when the port is positive. On failure the error is logged and rethrown, stream stays
     * null, and the next send tries again.
     */
    private void connect() throws Exception {
        if (this.stream == null) {
            synchronized (this) {
                if (this.stream == null) {
                    try {
                        if (this.nodeInfo == null) {
                            this.nodeInfo = new NodeInfo(this.host, this.port, Constants.Security_ID, 0);
                        }
                        Object[] connectPiggybackData = new Object[2];
                        connectPiggybackData[0] = SecurityInstaller.getGlobalPassword();
                        Environment env = Environment.getBasicLocalAuthClientConfiguration();
                        env.hostNames[0] = this.host;
                        if (this.port > 0) {
                            env.remoteBaseSecurityPorts = new int[]{this.port};
                        }
                        connectPiggybackData[1] = env;
                        this.stream = endpoint.getSocketStream(this.nodeInfo, SecurityNetUtil.retries, connectPiggybackData, 0, 0);
                    } catch (Exception e) {
                        if (LoggerUtil.logger.isLoggable(JeusMessage_Security._23_LEVEL)) {
                            LoggerUtil.logger.log(JeusMessage_Security._23_LEVEL, JeusMessage_Security._23, this.nodeInfo, e);
                        }
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * A null message is rejected up front. ServiceException and SecurityException, including one
     * the peer sent back as its reply, pass through unchanged, while every other throwable is
     * wrapped in a ServiceException.
     */
    public final Object doSendMessage(NetworkMessage message) throws ServiceException, jeus.security.base.SecurityException {
        if (message == null) {
            throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._11));
        }
        try {
            return sendRequest(message);
        } catch (Throwable e) {
            if (e instanceof ServiceException) {
                throw ((ServiceException) e);
            } else if (e instanceof jeus.security.base.SecurityException) {
                throw ((jeus.security.base.SecurityException) e);
            } else {
                throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._13), e);
            }
        }
    }

    /**
     * Synchronized on this, so connect's inner lock on the same monitor is reentrant.
     */
    private synchronized SocketStream connectedStream() throws Exception {
        connect();
        return this.stream;
    }

    private Object sendRequest(NetworkMessage message) throws Throwable {
        SocketStream current = connectedStream();
        SecurityConnectionListener listener = (SecurityConnectionListener) current.getListener();
        Object result;
        // Locking the listener serializes requests over one connection, because the listener keeps
        // only one reply slot; the bytes are produced once and reused for the retry.
        synchronized (listener) {
            byte[] byteStream = SecurityNetUtil.convertToStream(message);
            try {
                current.write(byteStream);
                result = listener.getReply();
            } catch (Throwable th) {
                if (th instanceof WaitTimeoutException) {
                    if (LoggerUtil.logger.isLoggable(JeusMessage_Security._74_LEVEL)) {
                        LoggerUtil.logger.log(JeusMessage_Security._74_LEVEL, JeusMessage_Security._74, th);
                    }
                } else if (th instanceof IOException) {
                    if (LoggerUtil.logger.isLoggable(JeusMessage_Security._75_LEVEL)) {
                        LoggerUtil.logger.log(JeusMessage_Security._75_LEVEL, JeusMessage_Security._75, th);
                    }
                } else if (LoggerUtil.logger.isLoggable(JeusMessage_Security._81_LEVEL)) {
                    LoggerUtil.logger.log(JeusMessage_Security._81_LEVEL, JeusMessage_Security._81, th);
                }
                // drop the broken connection and retry once on a fresh one
                current.destroy();
                synchronized (this) {
                    // The field is cleared only if it still points at the broken stream, so a
                    // stream another thread has already replaced is left alone.
                    if (this.stream == current) {
                        this.stream = null;
                    }
                }
                // Reconnects through the usual path; if that throws, the exception escapes without
                // a second attempt.
                current = connectedStream();
                SecurityConnectionListener newListener = (SecurityConnectionListener) current.getListener();
                if (LoggerUtil.logger.isLoggable(JeusMessage_Security._76_LEVEL)) {
                    LoggerUtil.logger.log(JeusMessage_Security._76_LEVEL, JeusMessage_Security._76, current.getHostName(), Integer.valueOf(current.getPort()));
                }
                synchronized (newListener) {
                    try {
                        current.write(byteStream);
                        result = newListener.getReply();
                    } catch (Throwable errorOfRetry) {
                        if (errorOfRetry instanceof WaitTimeoutException) {
                            if (LoggerUtil.logger.isLoggable(JeusMessage_Security._74_LEVEL)) {
                                LoggerUtil.logger.log(JeusMessage_Security._74_LEVEL, JeusMessage_Security._74, errorOfRetry);
                            }
                        } else if (errorOfRetry instanceof IOException) {
                            if (LoggerUtil.logger.isLoggable(JeusMessage_Security._75_LEVEL)) {
                                LoggerUtil.logger.log(JeusMessage_Security._75_LEVEL, JeusMessage_Security._75, errorOfRetry);
                            }
                        } else if (LoggerUtil.logger.isLoggable(JeusMessage_Security._81_LEVEL)) {
                            LoggerUtil.logger.log(JeusMessage_Security._81_LEVEL, JeusMessage_Security._81, errorOfRetry);
                        }
                        // After a failed retry the stream is discarded as well, so the next call
                        // starts a fresh connection.
                        current.destroy();
                        synchronized (this) {
                            if (this.stream == current) {
                                this.stream = null;
                            }
                        }
                        throw errorOfRetry;
                    }
                }
            }
        }
        // A reply that is itself an Exception is thrown here, after the try, so it never triggers
        // the retry.
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        return result;
    }

    /**
     * Closes this client's own stream; the endpoint is shared by every client and stays exported.
     */
    public synchronized void destroy() {
        // After destroy the next send reconnects, since connect sees a null stream.
        if (this.stream != null) {
            this.stream.destroy();
            this.stream = null;
        }
    }
}
