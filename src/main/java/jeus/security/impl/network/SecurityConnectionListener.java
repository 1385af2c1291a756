/*
 * Base listener for security network connections, pairing a request/reply handshake with handling
 * of unsolicited requests. A caller marks a pending reply with setWaitReply, writes a message,
 * then blocks in getReply until receiveReply stores a result under the shared lock and notifies.
 * Subclasses use waitForReply to route each incoming message to receiveReply or receiveRequest.
 * connectionAccepted records the remote Environment, turns local security off if the remote has it
 * off, and registers every remote domain not yet known locally.
 */
package jeus.security.impl.network;

import java.io.IOException;

import jeus.net.AcceptorConnectionListenerSupport;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.security.base.Domain;
import jeus.security.base.Environment;
import jeus.security.base.NetworkMessage;
import jeus.security.base.ServiceException;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.LoggerUtil;
import jeus.security.util.SecurityNetUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.WaitTimeoutException;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.util.properties.JeusSecurityProperties;

public abstract class SecurityConnectionListener extends AcceptorConnectionListenerSupport {
    protected Environment remoteEnv;
    /**
     * Set by setWaitReply and cleared by getReply once a reply is taken; subclasses read it to
     * decide whether an incoming message answers a request.
     */
    protected boolean waitForReply;
    /**
     * Null means no reply is pending; otherwise it holds a Subject, an argument object,
     * Boolean.TRUE, or an Exception delivered by the peer.
     */
    protected volatile Object reply;
    /**
     * Guards the handoff of reply between receiveReply and getReply.
     */
    private final Object lock = new Object();

    public SecurityConnectionListener() {
    }

    public Environment getRemoteEnvironment() {
        return this.remoteEnv;
    }

    /**
     * The deadline is measured from entry, so spurious or early wakeups only wait out the
     * remainder: with a 30000 ms timeout and 12000 ms already gone, the next wait is 18000 ms.
     * Once the time is used up, a WaitTimeoutException is thrown.
     */
    public Object getReply() throws Exception {
        long initialTime = System.currentTimeMillis();
        try {
            Object result;
            synchronized (this.lock) {
                while (this.reply == null) {
                    long waitTime = JeusSecurityProperties.SECURITY_WAIT_TIME_OUT - (System.currentTimeMillis() - initialTime);
                    if (waitTime <= 0) {
                        throw new WaitTimeoutException("[ERROR] A timeout occurred while waiting for the security reply message.");
                    }
                    this.lock.wait(waitTime);
                }
                // Taking the reply resets the slot to null, so the next getReply blocks until a
                // fresh reply arrives instead of returning this one again.
                this.waitForReply = false;
                result = this.reply;
                this.reply = null;
            }
            return result;
        } catch (InterruptedException e) {
            if (LoggerUtil.logger.isLoggable(JeusMessage_Security._40_LEVEL)) {
                LoggerUtil.logger.log(JeusMessage_Security._40_LEVEL, JeusMessage_Security._40, e);
            }
            throw e;
        }
    }

    public void setWaitReply() {
        this.waitForReply = true;
    }

    @Override
    public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) {
        // The piggybacked data must be an Environment; any other type fails with a
        // ClassCastException before anything is recorded.
        this.remoteEnv = (Environment) piggybackedData;
        if (!this.remoteEnv.securitySwitch) {
            SecurityInstaller.disableSecurity();
        }
        String[] remoteDomains = this.remoteEnv.domains;
        // A ServiceException from getDomain is treated as an unknown domain, which is then added
        // locally; a failure to add it is ignored and the loop moves on.
        for (int i = 0; i < remoteDomains.length; i++) {
            try {
                Domain.getDomain(remoteDomains[i]);
            } catch (ServiceException e) {
                try {
                    Domain.addDomain(new Domain(remoteDomains[i], "Remote domain added to client side domain"));
                } catch (ServiceException serviceException) {
                }
            }
        }
        // The socket ID is cast to NodeInfo so the remote environment knows which node it came
        // from.
        this.remoteEnv.setNodeInfo((NodeInfo) sockStream.getSocketID());
    }

    /**
     * A message that is not a NetworkMessage becomes a RuntimeException; since that throw sits
     * inside the try, the catch wraps it a second time.
     */
    protected void receiveRequest(Object message, SocketStream sockStream) {
        NetworkMessage msg;
        try {
            if (message instanceof NetworkMessage) {
                msg = (NetworkMessage) message;
            } else if (message instanceof Throwable) {
                throw new RuntimeException((Throwable) message);
            } else {
                throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._89, message));
            }
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
        // Broadcast messages are handled but never answered; the flag is cleared before handling,
        // so the handler sees a plain message.
        boolean needReply = !msg.isBroadcasted();
        msg.setBroadcasted(false);
        Object reply = SecurityNetUtil.handleMessage(msg, sockStream);
        // A null reply sends nothing, and a failed write is only logged, so the peer gets no
        // answer in either case.
        if (needReply && reply != null) {
            try {
                sockStream.write(SecurityNetUtil.convertToStream(reply));
            } catch (IOException e) {
                if (LoggerUtil.logger.isLoggable(JeusMessage_Security._45_LEVEL)) {
                    LoggerUtil.logger.log(JeusMessage_Security._45_LEVEL, JeusMessage_Security._45, e);
                }
            }
        }
    }

    protected void receiveReply(Object message) {
        // Opcode 64 stores the message subject, 65 the first argument, and 66 Boolean.TRUE. An
        // Exception is stored as the reply so the waiting caller receives it. Any other message
        // throws before notify runs, so the waiter sees only its timeout.
        synchronized (this.lock) {
            if (message instanceof NetworkMessage) {
                NetworkMessage msg = (NetworkMessage) message;
                switch (msg.getOpcode()) {
                    case 64:
                        this.reply = msg.getSubject();
                        break;
                    case 65:
                        this.reply = msg.getArguments()[0];
                        break;
                    case 66:
                        this.reply = Boolean.TRUE;
                        break;
                    default:
                        throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._90, Byte.valueOf(((NetworkMessage) message).getOpcode())));
                }
            } else if (message instanceof Exception) {
                this.reply = message;
            } else {
                throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._89, message));
            }
            // notify wakes a single waiter, which fits only one request being in flight per
            // listener.
            this.lock.notify();
        }
    }
}
