/*
 * Tracks the lifecycle state of every managed server in a domain from the domain admin server, and
 * carries out start, standby start, suspend, resume and shutdown requests against those servers. A
 * static map from server name to ServerInfo holds the latest ServerStateInfo and a pending flag,
 * and every transition goes through changeServerState, which also maintains a queue of
 * failure-suspected servers. Each operation reads the current state and rejects the request unless
 * that state allows it. It then records a transitional state, calls the node manager or the
 * server's J2EEServerMBean, and finally records the result or rolls back. Group membership events
 * reach a listener registered by initialize, which updates the same map, adds or removes the
 * server's J2EEServer child of the domain MBean and restarts failed servers. A verifier thread
 * polls failure-suspected servers until none remain.
 */
package jeus.server.admin;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.Notification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.jndi.jns.local.ConnectionClosedException;
import jeus.management.AdminMBeanUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBSCAlreadyClosedException;
import jeus.management.enterprise.agent.MBeanServerConnectionWrapper2;
import jeus.management.j2ee.J2EEDomain;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.node.NodeManagerService;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.Server;
import jeus.server.ServerContextImpl;
import jeus.server.exceptions.DownFailedException;
import jeus.server.exceptions.ResumeFailedException;
import jeus.server.exceptions.StartFailedException;
import jeus.server.exceptions.SuspendFailedException;
import jeus.server.service.internal.ClusterService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.JeusLocalizedException;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Domain;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.message.JeusMessage_Server;

/**
 * All members are static, so the state map and queue are shared by the whole JVM; group events
 * only update them after initialize has registered the listener.
 */
public class ManagedServerManager {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.domain");

    /**
     * Keyed by server name; entries are created lazily with putIfAbsent and are never removed
     * here, so a server once queried keeps its entry.
     */
    private static final ConcurrentMap<String, ServerInfo> serverStateMap = new ConcurrentHashMap<>();
    /**
     * Holds names whose recorded state is failure-suspected; the verifier walks it, and
     * changeServerState removes a name when a non-suspected state is recorded.
     */
    private static final ConcurrentLinkedQueue<String> suspectedServerList = new ConcurrentLinkedQueue<>();
    /**
     * Component name under which the lifecycle listener registers with the domain group service.
     */
    public static final String DAS_GMS_COMPONENT = "DomainAdminServer";
    /**
     * Name of the admin server itself, set by initialize; until it is set, changeServerState logs
     * no transitions at all.
     */
    private static String dasName;

    /**
     * Records a new ServerStateInfo only when the state differs from the last one, so repeated
     * reports keep the original timestamp used for elapsed, started and shutdown times. Example:
     * RUNNING then RUNNING keeps the first record; RUNNING then SUSPENDING replaces it with a
     * fresh timestamp.
     */
    public static void changeServerState(String serverName, ManagedServerState afterState) {
        // putIfAbsent followed by get yields one ServerInfo per name even when listener threads
        // and request threads create the entry at the same time.
        serverStateMap.putIfAbsent(serverName, new ServerInfo());
        ServerInfo info = serverStateMap.get(serverName);

        ServerStateInfo previousinfo = info.serverStateInfo;
        // A null previous record means the server has never been recorded, which always counts as
        // a change.
        if (previousinfo == null || !previousinfo.getState().equals(afterState)) {
            info.serverStateInfo = new ServerStateInfo(afterState);
            // Entering a failure-suspected state queues the name for the verifier; any other state
            // dequeues it, and the recovery message is logged only if the name was actually
            // queued.
            if (afterState.isFailureSuspected()) {
                suspectedServerList.add(serverName);

                if (logger.isLoggable(JeusMessage_Domain._30_LEVEL)) {
                    logger.log(JeusMessage_Domain._30_LEVEL, JeusMessage_Domain._30, serverName);
                }
            } else {
                if (suspectedServerList.remove(serverName)) {
                    if (logger.isLoggable(JeusMessage_Domain._31_LEVEL)) {
                        logger.log(JeusMessage_Domain._31_LEVEL, JeusMessage_Domain._31, serverName, afterState);
                    }
                }
            }

            // Logs the transition only for a change from a known state, and never for the admin
            // server's own entry.
            if (previousinfo != null && logger.isLoggable(JeusMessage_Domain._1_LEVEL) && dasName != null && !dasName.equals(serverName)) {
                logger.log(JeusMessage_Domain._1_LEVEL, JeusMessage_Domain._1, serverName, previousinfo.getState(), afterState);
            }
        }
    }

    /**
     * Must run before group events can change states; the listener keeps the admin server only to
     * supply the domain name for MBean object names.
     */
    public static void initialize(DomainAdminServer das) {
        ManagedServerLifeCycleListener lifecycleListener = new ManagedServerLifeCycleListener(das);
        final JeusGMS jeusGMS = JEUSGroupManagementService.getJeusDomainGMS();
        jeusGMS.registerListener(lifecycleListener, DAS_GMS_COMPONENT, true);
        dasName = das.getServerName();
    }

    /**
     * Creates the entry when needed, so a pending flag can arrive before any state has been
     * recorded for the server.
     */
    public static void setHasPending(String serverName, boolean value) {
        serverStateMap.putIfAbsent(serverName, new ServerInfo());
        serverStateMap.get(serverName).hasPending = value;
    }

    /**
     * Returns when the current SHUTDOWN state was recorded, or null when the server has no entry,
     * has no state yet or is in any other state.
     */
    public static Date getServerShutdownTime(String serverName) {
        ServerInfo info = serverStateMap.get(serverName);
        if (info == null) {
            return null;
        }

        ServerStateInfo serverStateInfo = info.serverStateInfo;
        if (serverStateInfo != null) {
            return serverStateInfo.getShutdownTime();
        } else {
            return null;
        }
    }

    /**
     * Seeds a state for a server with no recorded state: NOT_STARTED if the name is in the domain
     * configuration, otherwise UNKNOWN, so callers never get a null entry or null state info.
     * Example: a configured server that has never reported comes back as NOT_STARTED.
     */
    public static ServerInfo getServerInfo(String serverName) {
        ServerInfo info = serverStateMap.get(serverName);
        if (info == null || info.serverStateInfo == null) {
            ManagedServerState state;
            if (allServerNamesInDomain().contains(serverName)) {
                state = ManagedServerState.NOT_STARTED;
            } else {
                state = ManagedServerState.UNKNOWN;
            }

            changeServerState(serverName, state);
        }
        // Read again from the map because changeServerState may have just created the entry.
        return serverStateMap.get(serverName);
    }

    /**
     * Not null for a known or unknown name alike, because getServerInfo seeds a state first.
     */
    public static ManagedServerState getServerState(String serverName) {
        return getServerInfo(serverName).getServerStateInfo().getState();
    }

    /**
     * Matches against each constant's toString rather than name(); text matching no constant maps
     * to UNKNOWN instead of throwing.
     */
    private static ManagedServerState changeStringToManagedServerState(
            String serverState) {
        for (ManagedServerState state : ManagedServerState.values()) {
            if (state.toString().equals(serverState)) {
                return state;
            }
        }
        return ManagedServerState.UNKNOWN;
    }

    /**
     * Like isRunning and isShutdown below, this seeds a state through getServerInfo for a name not
     * seen before.
     */
    public static boolean isServiceUp(String serverName) {
        ManagedServerState state = getServerState(serverName);
        return state.isServiceUp();
    }

    public static boolean isRunning(String serverName) {
        return getServerState(serverName).isRunning();
    }

    public static boolean isShutdown(String serverName) {
        return getServerState(serverName).isShutdown();
    }

    /**
     * Returns null when the server is not in the configuration or is not clustered.
     */
    public static String getClusterName(String serverName) {
        JEUSServerDescriptor serverDes =
                JEUSConfigurationRoot.getInstance().getServerDescriptor(serverName);
        if (serverDes != null && serverDes.isClustered()) {
            return serverDes.getClusterType().getName();
        } else {
            return null;
        }
    }

    /**
     * A pid of -1 from the group service means none is known and is reported as null.
     */
    public static String getPID(String serverName) {
        int pid = JEUSGroupManagementService.getInstance().getMemberPid(serverName);
        if (pid == -1) {
            return null;
        } else {
            return String.valueOf(pid);
        }
    }

    public static List<String> allServerNamesInCluster(String clusterName) {
        return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                .getServerNamesFromClusterName(clusterName);
    }

    /**
     * Unlike allServerNamesInCluster, which reads configuration, this asks the cluster service
     * which members are currently alive.
     */
    public static List<String> aliveServerNamesInCluster(String clusterName) {
        return ClusterService.getInstance().getAliveServers(clusterName);
    }

    public static List<String> allServerNamesInDomain() {
        return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                .getAllServerNames();
    }

    public static Set<String> allClusterNamesInDomain() {
        return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                .getAllClusterNames();
    }

    /**
     * Liveness here comes from group membership, not from serverStateMap, so it can differ from
     * the recorded states.
     */
    public static List<String> aliveServerNamesInDomain() {
        return JEUSGroupManagementService.getInstance().getAliveServers();
    }

    /**
     * Form used by the listener's automatic restarts: a StartFailedException is only logged and
     * never reaches the caller.
     */
    public static void startServer(String serverName, boolean force,
                                   boolean standby) {
        try {
            startServerWithFailedException(serverName, force, standby);
        } catch (StartFailedException e) {
            if (logger.isLoggable(JeusMessage_Domain._10_LEVEL)) {
                logger.log(JeusMessage_Domain._10_LEVEL, JeusMessage_Domain._10, serverName, e);
            }
        }
    }

    /**
     * Accepted only from a standby, shutdown or failed state. Sets STARTING, logs in as a domain
     * system subject with the server's login credentials, asks the node manager to start the
     * process and records whatever state it returns. On any exception it restores the entry state
     * and throws a StartFailedException wrapping the cause.
     */
    public static void startServerWithFailedException(String serverName,
                                                      boolean force, boolean standby) throws StartFailedException {

        String action = "start";
        // For a server never seen before, this reads the state seeded by getServerInfo.
        ManagedServerState previousState = getServerState(serverName);
        if (!previousState.isStandby() &&
                !previousState.isShutdown() &&
                !previousState.isFailed()) {
            throw new StartFailedException(JeusMessage_Server._726,
                    new Object[]{action, serverName, previousState});
        }

        changeServerState(serverName, ManagedServerState.STARTING);
        Server server = Server.getInstance();
        // The node manager call runs under this login, and the finally block logs out whether the
        // start returns or throws.
        SecurityCommonService.loginWithRuntimeException(Subject.makeSubject(
                "SYSTEM_DOMAIN", server.getLoginUserName(),
                server.getLoginPassword()));

        try {
            ManagedServerState state =
                    NodeManagerService.getInstance().startServer(serverName, force, standby);
            // The returned state is stored as is; a result that is not running is logged as not
            // completed but is not thrown.
            changeServerState(serverName, state);

            if (state.isRunning()) {
                if (logger.isLoggable(JeusMessage_Domain._22_LEVEL)) {
                    logger.log(JeusMessage_Domain._22_LEVEL, JeusMessage_Domain._22, action, serverName);
                }
            } else {
                if (logger.isLoggable(JeusMessage_Domain._23_LEVEL)) {
                    logger.log(JeusMessage_Domain._23_LEVEL, JeusMessage_Domain._23, action, serverName, previousState);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Domain._24_LEVEL)) {
                logger.log(JeusMessage_Domain._24_LEVEL, JeusMessage_Domain._24, action, serverName, e);
            }
            // Restores the state read at entry so a failed start does not leave the server in
            // STARTING.
            changeServerState(serverName, previousState);
            throw new StartFailedException(JeusMessage_Domain._24,
                    new Object[]{action, serverName, e});
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    /**
     * Moves a standby server to running through its J2EEServerMBean rather than the node manager.
     * The MBean is looked up before STARTING is recorded, so a lookup failure only goes through
     * the rollback. A false result puts the server back in STANDBY and returns false.
     */
    public static boolean startOnStandby(String serverName, boolean force)
            throws StartFailedException {
        String action = "start";
        ManagedServerState previousState = getServerState(serverName);
        if (!previousState.isStandby()) {
            throw new StartFailedException(JeusMessage_Server._726,
                    new Object[]{action, serverName, previousState});
        }

        try {
            J2EEServerMBean j2eeServerMBean =
                    AdminMBeanUtility.getJ2EEServerMBean(serverName);
            changeServerState(serverName, ManagedServerState.STARTING);
            boolean result = j2eeServerMBean.startOnStandby(force);
            if (result) {
                changeServerState(serverName, ManagedServerState.RUNNING);
                if (logger.isLoggable(JeusMessage_Domain._22_LEVEL)) {
                    logger.log(JeusMessage_Domain._22_LEVEL, JeusMessage_Domain._22, action, serverName);
                }
            } else {
                changeServerState(serverName, ManagedServerState.STANDBY);
                if (logger.isLoggable(JeusMessage_Domain._23_LEVEL)) {
                    logger.log(JeusMessage_Domain._23_LEVEL, JeusMessage_Domain._23, action, serverName, previousState);
                }
            }
            return result;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Domain._24_LEVEL)) {
                logger.log(JeusMessage_Domain._24_LEVEL, JeusMessage_Domain._24, action, serverName, e);
            }
            // A JeusManagementException from the MBean leaves the server failure-suspected, which
            // queues it for the verifier to read its real status; any other exception restores the
            // state read at entry.
            if (e instanceof JeusManagementException) {
                changeServerState(serverName, ManagedServerState.FAILURE_SUSPECTED);
            } else {
                changeServerState(serverName, previousState);
            }
            throw new StartFailedException(JeusMessage_Domain._24,
                    new Object[]{action, serverName, e});
        }
    }

    /**
     * Same pattern as startOnStandby, starting from a suspended state: RESUMING during the call,
     * RUNNING on true, SUSPENDED again on false.
     */
    public static boolean resume(String serverName)
            throws ResumeFailedException {
        String action = "resume";
        ManagedServerState previousState = getServerState(serverName);
        if (!previousState.isSuspended()) {
            throw new ResumeFailedException(JeusMessage_Server._726,
                    new Object[]{action, serverName, previousState});
        }

        try {
            J2EEServerMBean j2eeServerMBean =
                    AdminMBeanUtility.getJ2EEServerMBean(serverName);
            changeServerState(serverName, ManagedServerState.RESUMING);
            boolean result = j2eeServerMBean.resume();

            if (result) {
                changeServerState(serverName, ManagedServerState.RUNNING);
                if (logger.isLoggable(JeusMessage_Domain._22_LEVEL)) {
                    logger.log(JeusMessage_Domain._22_LEVEL, JeusMessage_Domain._22, action, serverName);
                }
            } else {
                changeServerState(serverName, ManagedServerState.SUSPENDED);
                if (logger.isLoggable(JeusMessage_Domain._23_LEVEL)) {
                    logger.log(JeusMessage_Domain._23_LEVEL, JeusMessage_Domain._23, action, serverName, previousState);
                }
            }
            return result;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Domain._24_LEVEL)) {
                logger.log(JeusMessage_Domain._24_LEVEL, JeusMessage_Domain._24, action, serverName, e);
            }
            // Same failure rule as startOnStandby.
            if (e instanceof JeusManagementException) {
                changeServerState(serverName, ManagedServerState.FAILURE_SUSPECTED);
            } else {
                changeServerState(serverName, previousState);
            }
            throw new ResumeFailedException(JeusMessage_Domain._24,
                    new Object[]{action, serverName, e});
        }
    }

    /**
     * Only a running server can be suspended; suspendTimeout goes unchanged to the MBean, giving
     * SUSPENDED on true and RUNNING again on false.
     */
    public static boolean suspend(String serverName, long suspendTimeout)
            throws SuspendFailedException {
        String action = "suspend";
        ManagedServerState previousState = getServerState(serverName);
        if (!previousState.isRunning()) {
            throw new SuspendFailedException(JeusMessage_Server._726,
                    new Object[]{action, serverName, previousState});
        }

        try {
            J2EEServerMBean j2eeServerMBean =
                    AdminMBeanUtility.getJ2EEServerMBean(serverName);
            changeServerState(serverName, ManagedServerState.SUSPENDING);
            boolean result = j2eeServerMBean.suspend(suspendTimeout);
            if (result) {
                changeServerState(serverName, ManagedServerState.SUSPENDED);
                if (logger.isLoggable(JeusMessage_Domain._22_LEVEL)) {
                    logger.log(JeusMessage_Domain._22_LEVEL, JeusMessage_Domain._22, action, serverName);
                }
            } else {
                changeServerState(serverName, ManagedServerState.RUNNING);
                if (logger.isLoggable(JeusMessage_Domain._23_LEVEL)) {
                    logger.log(JeusMessage_Domain._23_LEVEL, JeusMessage_Domain._23, action, serverName, previousState);
                }
            }
            return result;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Domain._24_LEVEL)) {
                logger.log(JeusMessage_Domain._24_LEVEL, JeusMessage_Domain._24, action, serverName, e);
            }
            if (e instanceof JeusManagementException) {
                changeServerState(serverName, ManagedServerState.FAILURE_SUSPECTED);
            } else {
                changeServerState(serverName, previousState);
            }
            throw new SuspendFailedException(JeusMessage_Domain._24,
                    new Object[]{action, serverName, e});
        }
    }

    /**
     * Accepted while the service is up or still starting, so a start in progress can be shut down.
     * SHUTTING_DOWN is recorded before the MBean lookup, so a lookup failure also reaches the
     * catch and its rollback.
     */
    public static void downServer(String serverName, long shutdownTimeout)
            throws DownFailedException {

        String action = "shutdown";
        ManagedServerState previousState = getServerState(serverName);
        if (!previousState.isServiceUp() && !previousState.isStarting()) {
            throw new DownFailedException(JeusMessage_Server._726,
                    new Object[]{action, serverName, previousState});
        }

        changeServerState(serverName, ManagedServerState.SHUTTING_DOWN);

        try {
            J2EEServerMBean j2eeServerMBean =
                    AdminMBeanUtility.getJ2EEServerMBean(serverName);
            // Connection retries are off for the shutdown call, as the connection is expected to
            // drop while the server exits; the finally block turns them back on in every outcome.
            MBeanServerConnectionWrapper2.changeRetryMode(false);
            boolean result = doDownServer(j2eeServerMBean, shutdownTimeout);

            if (result) {
                changeServerState(serverName, ManagedServerState.SHUTDOWN);
                if (logger.isLoggable(JeusMessage_Domain._22_LEVEL)) {
                    logger.log(JeusMessage_Domain._22_LEVEL, JeusMessage_Domain._22, action, serverName);
                }
            } else {
                // A false result from doDownServer restores the entry state instead of leaving
                // SHUTTING_DOWN.
                changeServerState(serverName, previousState);
                if (logger.isLoggable(JeusMessage_Domain._23_LEVEL)) {
                    logger.log(JeusMessage_Domain._23_LEVEL, JeusMessage_Domain._23, action, serverName, previousState);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Domain._24_LEVEL)) {
                logger.log(JeusMessage_Domain._24_LEVEL, JeusMessage_Domain._24, action, serverName, e);
            }
            // Same failure rule as startOnStandby: a management exception leaves the server
            // failure-suspected.
            if (e instanceof JeusManagementException) {
                changeServerState(serverName, ManagedServerState.FAILURE_SUSPECTED);
            } else {
                changeServerState(serverName, previousState);
            }
            throw new DownFailedException(JeusMessage_Domain._24,
                    new Object[]{action, serverName, e});
        } finally {
            MBeanServerConnectionWrapper2.changeRetryMode(true);
        }
    }

    /**
     * Turns the outcome of the down call into a boolean. Exceptions showing that the connection to
     * the stopping server went away count as success. Every other exception becomes a
     * DownFailedException whose message depends on the exception type.
     */
    private static boolean doDownServer(J2EEServerMBean j2eeServerMBean, long shutdownTimeout)
            throws DownFailedException {

        boolean result = false;
        try {
            MBeanServerConnectionWrapper2.changeRetryMode(false);
            result = j2eeServerMBean.down(shutdownTimeout);
        } catch (Throwable ex) {
            // Default message for the rethrow; an UndeclaredThrowableException replaces it with
            // the wrapped exception's message.
            String message = ex.getMessage();

            if (ex instanceof JeusLocalizedException) {
                if (logger.isLoggable(JeusMessage_Domain._20_LEVEL)) {
                    logger.log(JeusMessage_Domain._20_LEVEL, JeusMessage_Domain._20, ex);
                }
                JeusLocalizedException localizedEx = (JeusLocalizedException) ex;

                // Only this message number with a NamingException cause counts as success; a
                // localized exception with any other number or cause leaves result false and is
                // rethrown below.
                if (localizedEx.getMessageNumber() == JeusMessage_JMX.JMX_06) {
                    Throwable nested = localizedEx.getCause();
                    if (nested instanceof NamingException) {
                        // a nested NamingException is treated as a successful shutdown
                        result = true;

                        if (logger.isLoggable(JeusMessage_Domain._21_LEVEL)) {
                            logger.log(JeusMessage_Domain._21_LEVEL, JeusMessage_Domain._21, ex);
                        }
                    }
                }

            } else if (ex instanceof UndeclaredThrowableException) {
                // For UndeclaredThrowableException, getCause returns the same wrapped exception as
                // getUndeclaredThrowable, so the checks below test what the proxied call actually
                // threw.
                message = ((UndeclaredThrowableException) ex)
                        .getUndeclaredThrowable().getMessage();
                // A closed connection, or any IOException from the proxied call, is taken as the
                // server having gone down.
                if ((ex.getCause() instanceof MBSCAlreadyClosedException) ||
                        (ex.getCause() instanceof ConnectionClosedException)) {

                    result = true;
                } else if (ex.getCause() instanceof IOException) {
                    result = true;
                }
            }

            // when not fully handled, finally throw exception
            if (result == false) {
                if (ex instanceof JeusRuntimeException) {
                    throw new DownFailedException(message);

                } else if (ex instanceof IOException) {
                    throw new DownFailedException(
                            "the communication with JEUS manager is failed.");

                } else {
                    throw new DownFailedException("\n Unknown error : "
                            + message
                            + "\n For the detail information,"
                            + " please see the server log message.");
                }
            }
        } finally {
            MBeanServerConnectionWrapper2.changeRetryMode(true);
        }

        return result;
    }

    /**
     * Receives group membership callbacks and raw messages for the admin-server component and
     * turns each into state changes in the enclosing manager's map; the verifier thread is started
     * through methods of the base listener.
     */
    private static class ManagedServerLifeCycleListener extends
            ServerContextImpl.ServerLifeCycleListener implements MessageListener {
        /**
         * Used only to supply the domain name for J2EEServer object names.
         */
        private DomainAdminServer domainAdminServer;

        private ManagedServerLifeCycleListener(DomainAdminServer server) {
            domainAdminServer = server;
        }

        /**
         * The payload's first byte is an opcode and the rest is its argument: opcode 0 carries a
         * state string, opcode 1 a pending flag in its first argument byte, and other opcodes are
         * ignored. The payload needs at least one byte, and opcode 1 needs at least two.
         */
        public void processMessage(MessageNotification notification) {
            addHostInfo(notification);

            String serverName = notification.getMemberToken();
            byte[] messages = notification.getMessage();
            byte[] message = new byte[messages.length - 1];
            byte op = messages[0];
            // Copies everything after the opcode, so for opcode 0 the message array holds only the
            // state text.
            System.arraycopy(messages, 1, message, 0, messages.length - 1);

            switch (op) {
                case 0:
                    // Decoded with the platform default charset; text that matches no state
                    // becomes UNKNOWN.
                    String state = new String(message);
                    ManagedServerState managedServerState = changeStringToManagedServerState(state);
                    ManagedServerManager.changeServerState(serverName, managedServerState);
                    // Runs on every standby or running report, not just the first; any failure
                    // from addChild is logged and ignored.
                    if (managedServerState.isStandby() || managedServerState.isRunning()) {
                        registerJ2EEServer(serverName);
                    }
                    break;

                case 1:
                    // Any nonzero byte means true.
                    ManagedServerManager.setHasPending(serverName, (message[0] != 0));
                    break;
            }
        }

        /**
         * A joining member starts with no pending flag, and its state is then read directly from
         * its MBean; if no MBean is returned, the recorded state is left unchanged.
         */
        public void doJoin(JoinNotification notification) {
            String serverName = notification.getMemberToken();
            setHasPending(serverName, false);

            J2EEServerMBean j2eeServerMBean = getJ2EEServerMBean(serverName);
            if (j2eeServerMBean != null) {
                ManagedServerManager.changeServerState(serverName, ManagedServerManager
                        .changeStringToManagedServerState(
                                j2eeServerMBean.getCurrentStatus().toString()));
            }
        }

        /**
         * Records SHUTDOWN and removes the J2EEServer child. If the domain MBean has flagged the
         * server for restart, it starts the server again while the admin server is running or on
         * standby. The flag is cleared in both branches, so a restart skipped because the admin
         * server was not up is not retried later.
         */
        @Override
        public void doPlannedShutdown(PlannedShutdownNotification notification) {
            final String serverName = notification.getMemberToken();
            ManagedServerManager.changeServerState(serverName, ManagedServerState.SHUTDOWN);
            unregisterJ2EEServer(serverName);

            J2EEDomain domainMBean = J2EEDomain.getInstance();
            if (domainMBean.isServerNeedToRestart(serverName)) {
                JEUSGroupManagementService.getJeusDomainGMS();
                final DomainAdminServer das = DomainAdminServer.getInstance();
                if (das.isRunning() || das.isStandby()) {
                    if (logger.isLoggable(JeusMessage_Domain._2_LEVEL)) {
                        logger.log(JeusMessage_Domain._2_LEVEL, JeusMessage_Domain._2, serverName);
                    }
                    // startServer only logs a failure, so the restart flag is still cleared after
                    // a failed restart.
                    ManagedServerManager.startServer(serverName, false, false);
                } else {
                    if (logger.isLoggable(JeusMessage_Domain._4_LEVEL)) {
                        logger.log(JeusMessage_Domain._4_LEVEL, JeusMessage_Domain._4, serverName,
                                das.getDomainName());
                    }
                }
                domainMBean.setServerNeedToRestart(serverName, false);
            }
        }

        /**
         * Recording the suspected state queues the server before the verifier thread is started,
         * so the verifier's first pass already sees it.
         */
        @Override
        public void doFailureSuspected(FailureSuspectedNotification notification) {
            final String serverName = notification.getMemberToken();
            ManagedServerManager.changeServerState(serverName, ManagedServerState.FAILURE_SUSPECTED);

            startVerifierThread(notification);
        }

        /**
         * A confirmed failure records FAILED, removes the J2EEServer child and tries an automatic
         * restart whenever the admin server is running or on standby; unlike a planned shutdown,
         * no restart flag is checked or cleared.
         */
        @Override
        public void doFailure(FailureNotification notification) {
            final String serverName = notification.getMemberToken();

            ManagedServerManager.changeServerState(serverName, ManagedServerState.FAILED);

            unregisterJ2EEServer(serverName);

            JEUSGroupManagementService.getJeusDomainGMS();
            final DomainAdminServer das = DomainAdminServer.getInstance();
            if (das.isRunning() || das.isStandby()) {
                if (logger.isLoggable(JeusMessage_Domain._2_LEVEL)) {
                    logger.log(JeusMessage_Domain._2_LEVEL, JeusMessage_Domain._2, serverName);
                }

                ManagedServerManager.startServer(serverName, false, false);
            } else {
                if (logger.isLoggable(JeusMessage_Domain._4_LEVEL)) {
                    logger.log(JeusMessage_Domain._4_LEVEL, JeusMessage_Domain._4, serverName,
                            das.getDomainName());
                }
            }
        }

        private void registerJ2EEServer(String serverName) {
            try {
                DomainAdminServer.getDomainMBean().addChild(makeJ2EEServerObjectName(serverName));
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Domain._5_LEVEL)) {
                    logger.log(JeusMessage_Domain._5_LEVEL, JeusMessage_Domain._5, serverName, e);
                }
            }
        }

        private void unregisterJ2EEServer(String serverName) {
            try {
                DomainAdminServer.getDomainMBean().removeChild(makeJ2EEServerObjectName(serverName));
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Domain._6_LEVEL)) {
                    logger.log(JeusMessage_Domain._6_LEVEL, JeusMessage_Domain._6, serverName, e);
                }
            }
        }

        /**
         * Builds the key properties of the J2EEServer MBean name; add and remove both use this
         * method, so the child they address always matches. ObjectName equality ignores property
         * order, so the Hashtable ordering does not matter. A name that is invalid as a property
         * value throws MalformedObjectNameException, which both callers only log.
         */
        private ObjectName makeJ2EEServerObjectName(String serverName) throws MalformedObjectNameException {
            Hashtable<String, String> props = new Hashtable<>();
            props.put("j2eeType", "J2EEServer");
            props.put("JMXManager", serverName);
            props.put("isTargetable", "true");
            props.put("name", serverName);
            props.put("J2EEDomain", domainAdminServer.getDomainName());
            return new ObjectName("JEUS", props);
        }

        /**
         * Ignores the notification: the verifier walks the whole suspected queue, not only the
         * server that triggered it.
         */
        protected Thread makeVerifierThread(Notification notification) {
            ServerStateVerifier verifier = new ManagedServerStateVerifier();
            return new Thread(verifier, "ManagedServerStateVerifier");
        }

        private class ManagedServerStateVerifier extends ServerStateVerifier {
            /**
             * Each pass re-reads the live status of every queued server that is still
             * failure-suspected, and a successful read replaces the suspected state, which
             * dequeues the name through changeServerState. Once the queue is empty it sets the
             * base class's verifierStop flag and logs; otherwise it waits 1000 ms before
             * returning.
             */
            protected void verify() throws InterruptedException {
                // Iteration over a ConcurrentLinkedQueue is weakly consistent, so removals made by
                // changeServerState during the loop do not throw.
                for (String serverName : suspectedServerList) {
                    // Skips a name whose recorded state has already left failure-suspected, for
                    // example after a new state message arrived.
                    if (isFailureSuspected(serverName)) {
                        J2EEServerMBean j2eeServerMBean = getJ2EEServerMBean(serverName);
                        if (j2eeServerMBean != null) {
                            ManagedServerManager.changeServerState(serverName,
                                    ManagedServerManager.changeStringToManagedServerState(
                                            j2eeServerMBean.getCurrentStatus()
                                                    .toString()));
                        }
                    }
                }

                if (suspectedServerList.isEmpty()) {
                    verifierStop = true;
                    if (logger.isLoggable(JeusMessage_Domain._32_LEVEL)) {
                        logger.log(JeusMessage_Domain._32_LEVEL, JeusMessage_Domain._32);
                    }
                } else {
                    Thread.sleep(1000);
                }
            }

            /**
             * A missing entry or missing state counts as not suspected.
             */
            private boolean isFailureSuspected(String serverName) {
                ServerInfo info = serverStateMap.get(serverName);
                if (info == null) {
                    return false;
                }

                ServerStateInfo serverStateInfo = info.serverStateInfo;
                return serverStateInfo != null && serverStateInfo.isFailureSuspected();
            }
        }
    }

    /**
     * Per-server record shared across threads: both fields are volatile and the state object is
     * replaced whole, never mutated, so a reader sees either the old record or the new one.
     */
    public static class ServerInfo implements Serializable {
        private volatile boolean hasPending;

        private volatile ServerStateInfo serverStateInfo;

        public ServerStateInfo getServerStateInfo() {
            return serverStateInfo;
        }

        /**
         * Returned as the text true or false rather than a boolean.
         */
        public String getHasPending() {
            return Boolean.toString(hasPending);
        }
    }


    /**
     * Immutable record of one state and the moment it was recorded; a new instance is made only
     * when the state changes, so createTime marks the start of the current state.
     */
    public static class ServerStateInfo implements Serializable {
        private final ManagedServerState state;
        private final long createTime;
        private final Date createDate;

        ServerStateInfo(ManagedServerState state) {
            this.state = state;
            createTime = System.currentTimeMillis();
            createDate = new Date(createTime);
        }

        public ManagedServerState getState() {
            return state;
        }

        /**
         * Only a SHUTDOWN state reports its recording time as the shutdown time; every other state
         * returns null.
         */
        public Date getShutdownTime() {
            if (state == ManagedServerState.SHUTDOWN) {
                return createDate;
            } else {
                return null;
            }
        }

        /**
         * Milliseconds since the current state was recorded.
         */
        public long getElapsedTime() {
            return System.currentTimeMillis() - createTime;
        }

        /**
         * Shut-down and not-started states return Long.MAX_VALUE; otherwise this is when the
         * current state was recorded, so a SUSPENDED to RUNNING transition resets it to the resume
         * time.
         */
        public long getStartedTime() {
            if (isShutdown()) {
                return Long.MAX_VALUE;
            } else {
                return createTime;
            }
        }

        public boolean isStarting() {
            return state.isStarting();
        }

        public boolean isStandby() {
            return state.isStandby();
        }

        public boolean isRunning() {
            return state.isRunning();
        }

        public boolean isSuspended() {
            return state.isSuspended();
        }

        /**
         * Counts NOT_STARTED as shut down on top of the enum's own rule, whereas the manager's
         * operation checks call ManagedServerState.isShutdown directly.
         */
        public boolean isShutdown() {
            return state.isShutdown() || state.equals(ManagedServerState.NOT_STARTED);
        }

        public boolean isNotStarted() {
            return state.equals(ManagedServerState.NOT_STARTED);
        }

        public boolean isFailed() {
            return state.isFailed();
        }

        public boolean isFailureSuspected() {
            return state.isFailureSuspected();
        }

        public boolean isUnkown() {
            return state.isUnkown();
        }

        /**
         * Example: a RUNNING state recorded 65,400 ms ago prints as its name followed by (65 sec),
         * since integer division truncates; UNKNOWN and NOT_STARTED print the name only.
         */
        public String toString() {
            if (isUnkown() || isNotStarted()) {
                return state.toString();
            } else {
                return state.toString() + " (" + (getElapsedTime() / 1000) + " sec)";
            }
        }
    }
}
