/*
 * Server side of security network connections, built on SecurityConnectionListener. Message
 * processing is handed to a ManagedThreadPool. connectionAllowed checks the connect data that
 * SecurityNetworkClient sends, a global password plus an Environment, and answers with the local
 * environment. receiveMessage deserializes each byte payload and routes it to the reply or request
 * path according to waitForReply.
 */
package jeus.security.impl.network;

import java.io.IOException;

import jeus.net.NetworkControlPacket;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.security.base.Environment;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.LoggerUtil;
import jeus.security.util.SecurityNetUtil;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.Work;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;

public class ServerSecurityConnectionListener extends SecurityConnectionListener {
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.security");
    private ManagedThreadPool managedThreadPool;

    public ServerSecurityConnectionListener(ManagedThreadPool managedThreadPool) {
        this.managedThreadPool = managedThreadPool;
    }

    @Override
    public void runDelegatedTask(final Runnable messageProcessor, boolean isReplyPacket, Object message) {
        this.managedThreadPool.schedule(new Work() {
            @Override
            public String getName() {
                return "SecurityNetworkService";
            }

            @Override
            public void release() {
            }

            @Override
            public void run() {
                messageProcessor.run();
            }
        });
    }

    @Override
    public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException {
        String localDomainPassword = SecurityInstaller.getGlobalPassword();
        Object[] data = (Object[]) piggybackedData;
        String remotePW = (String) data[0];
        boolean authenticated = localDomainPassword.equals(remotePW);
        Environment sc = (Environment) data[1];
        // A client environment is accepted whether or not the password matches, with master and
        // slave forced to false. A non-client peer must present the local global password, or the
        // connection is refused with a RuntimeException.
        if (sc.client) {
            sc.master = false;
            sc.slave = false;
            this.remoteEnv = sc;
        } else if (authenticated) {
            this.remoteEnv = sc;
        } else {
            throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._28));
        }
        this.remoteEnv.setNodeInfo((NodeInfo) sockStream.getSocketID());
        // The answer packet carries the local environment back to the connecting side.
        packet.setData(SecurityInstaller.getEnvironment());
        sockStream.write(packet);
    }

    @Override
    public void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) {
        Object message;
        try {
            // A payload that cannot be deserialized is printed and rethrown as a RuntimeException,
            // so neither dispatch path runs.
            message = SecurityNetUtil.convertFromStream((byte[]) obj);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._88), e);
        }
        if (this.waitForReply) {
            receiveReply(message);
        } else {
            receiveRequest(message, sockStream);
        }
    }

    @Override
    public void connectionClosed(Exception exception, SocketStream socketStream) {
        // Only logs; a close with no exception is silent, and no listener state is reset.
        if (exception != null && LoggerUtil.logger.isLoggable(JeusMessage_Security._85_LEVEL)) {
            LoggerUtil.logger.log(JeusMessage_Security._85_LEVEL, JeusMessage_Security._85, exception);
        }
    }
}
