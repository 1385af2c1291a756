/*
 * Holds the running server's context: install-relative directories computed at construction,
 * server-specific directories rebuilt whenever the server name is set, mode and admin flags,
 * listen and local address data, and a lazily fetched SSLContext. Other servers' addresses live in
 * a static map shared by every instance; initializeHostInfoMap seeds it, the getServerHostInfo
 * lookups read it, and the nested ServerLifeCycleListener keeps it in step with group-membership
 * join, shutdown and failure notifications. setServerName builds paths from whatever domain is
 * current at that moment, and setServerInfo reads the address given earlier to setListenAddress.
 */
package jeus.server;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.net.ssl.SSLContext;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.Notification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.net.impl.NodeInfo;
import jeus.util.HostInfo;
import jeus.util.RuntimeContextImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Domain;
import jeus.util.net.NetworkConstants;

/**
 * jeusHome and currentDomain used below are not declared in this class; they come from
 * RuntimeContextImpl.
 */
public class ServerContextImpl extends RuntimeContextImpl implements ServerContext {
    private String templatesDirPath;
    private String ejbTimerCommonsDirPath;
    private String systemAppsDirPath;
    private String sharedLibDirPath;
    private String setupBinServerhomeWinDirPath;
    private String setupBinServerhomeUnixDirPath;
    private String libDirPath;
    private String webAdminPath;
    /**
     * Base for all per-server paths below; only initServerDirs assigns it.
     */
    private String serverDirPath;
    private String serverBinDirPath;
    private String serverNMDirPath;
    private String serverLogDirPath;
    private String serverWorkspaceDirPath;
    private String deployedDirPath;
    private String sessionDirPath;
    private String tmLogDirPath;
    private String mqJournalLogDirPath;
    private String timerdbDirPath;
    private String tmpDirPath;
    private String deploymentplansDirPath;

    private String serverName;
    /**
     * Filled on the first getSSLContext call and reused afterwards.
     */
    private SSLContext sslContext;

    private int listenPort;
    private String listenAddress;
    private InetAddress listenInetAddress;

    private String localAddress;
    private String localHostName;
    private InetAddress localInetAddress;
    /**
     * Static, so one map is shared by all instances and by ServerLifeCycleListener; keys are
     * server names. ConcurrentHashMap lets listener threads write while other threads read without
     * extra locking, but rejects null keys and values.
     */
    static final Map<String, HostInfo> server2HostInfoMap = new ConcurrentHashMap<>();

    private boolean isRollingPatch;
    private boolean isAdminServer;

    /**
     * Null until one of the mode setters runs.
     */
    private ServerModeType serverMode;
    private ObjectName serverMBeanObjectName;

    /**
     * Only install-relative paths can be built here; the server paths wait for setServerName
     * because they need the name.
     */
    public ServerContextImpl() {
        initDirs();
    }

    @Override
    public void setServerName(String name) {
        // The field must be assigned before initServerDirs, which reads it. Calling this again
        // rebuilds every server path, which also replaces any log folder set earlier by
        // setServerLogDir.
        this.serverName = name;
        initServerDirs();
    }

    @Override
    public String getServerName() {
        return this.serverName;
    }

    @Override
    public boolean isIndependentMode() {
        // Constant-first equals returns false rather than throwing when no mode has been set yet.
        return ServerModeType.INDEPENDENT.equals(serverMode);
    }

    @Override
    public void setIndependentServerMode(boolean independentServer) {
        this.serverMode = independentServer ? ServerModeType.INDEPENDENT : ServerModeType.DEPENDENT;
    }

    @Override
    public void setServerMode(ServerModeType serverMode) {
        this.serverMode = serverMode;
    }

    @Override
    public void setAdminServer() {
        // One-way: nothing in this class clears the flag.
        isAdminServer = true;
    }

    @Override
    public boolean isAdminServer() {
        return isAdminServer;
    }

    @Override
    public boolean isRollingPatch() {
        return isRollingPatch;
    }

    @Override
    public void setRollingPatch(boolean isInProcess) {
        this.isRollingPatch = isInProcess;
    }

    @Override
    public String getDomainName() {
        // Returns null until the inherited currentDomain is set.
        if (currentDomain == null) {
            return null;
        }
        return currentDomain.getName();
    }

    @Override
    public SSLContext getSSLContext() throws RuntimeException {
        // Fetched from the server's transport on first use and cached; if the fetch throws, the
        // field stays null and the next call tries again.
        if (this.sslContext == null) {
            this.sslContext = createSSLContext();
        }
        return this.sslContext;
    }

    @Override
    public ObjectName getRuntimeObjectName() {
        // Throws rather than returning null, so a caller that asks before setRuntimeObjectName has
        // run fails at once.
        if(serverMBeanObjectName == null) {
            throw new IllegalStateException("do not call this method until J2EEServerMBean is not ready");
        }
        return serverMBeanObjectName;
    }

    @Override
    public void setRuntimeObjectName(ObjectName objectName){
        this.serverMBeanObjectName = objectName;
    }

    @Override
    public String getSystemAppsDirPath() {
        return systemAppsDirPath;
    }

    @Override
    public String getWebAdminPath() {
        return this.webAdminPath;
    }

    @Override
    public String getSharedLibDirPath() {
        return sharedLibDirPath;
    }

    @Override
    public String getTemplatesDirPath() {
        return templatesDirPath;
    }

    @Override
    public String getEjbTimerCommonsDirPath() {
        return ejbTimerCommonsDirPath;
    }

    @Override
    public String getServerNMDirPath() {
        return serverNMDirPath;
    }

    @Override
    public String getServerLogDirPath() {
        return serverLogDirPath;
    }

    @Override
    public String getServerBinDirPath() {
        return this.serverBinDirPath;
    }

    @Override
    public String getSetupBinServerhomeWinDirPath() {
        return this.setupBinServerhomeWinDirPath;
    }

    @Override
    public String getSetupBinServerhomeUnixDirPath() {
        return this.setupBinServerhomeUnixDirPath;
    }

    @Override
    public String getDeployedDirPath() {
        return this.deployedDirPath;
    }

    @Override
    public String getSessionDirPath() {
        return this.sessionDirPath;
    }

    @Override
    public String getTmLogDirPath() {
        return tmLogDirPath;
    }

    @Override
    public String getJeusMqJournalLogDirPath() {
        return mqJournalLogDirPath;
    }

    @Override
    public String getTimerdbDirPath() {
        return this.timerdbDirPath;
    }

    @Override
    public String getTmpDirPath() {
        return this.tmpDirPath;
    }

    @Override
    public String getDeploymentplansDirPath() {
        return deploymentplansDirPath;
    }

    @Override
    public void setListenPort(int listenport) {
        this.listenPort = listenport;
    }

    @Override
    public void setListenAddress(String address) {
        this.listenAddress = address;
    }

    @Override
    public void setServerInfo() throws UnknownHostException {
         // If resolution throws UnknownHostException, none of the fields below are changed. A null
         // listen address resolves to the loopback address, which is not a wildcard, so
         // localAddress then stays null.
         listenInetAddress = InetAddress.getByName(listenAddress);
         localAddress = listenInetAddress.isAnyLocalAddress() ? NetworkConstants.LOCAL_HOSTADDRESS: listenAddress;
         localInetAddress = InetAddress.getByName(localAddress);
         // getHostName may do a reverse lookup, so this step can block on name resolution.
         localHostName = localInetAddress.getHostName();
    }

    @Override
    public void initializeHostInfoMap(Map<String, HostInfo> hostInfoMap) {
        // putIfAbsent keeps entries already present, for example ones added by listener
        // notifications or getLocalServerHostInfo; a null HostInfo value throws
        // NullPointerException.
        for (String serverName : hostInfoMap.keySet()) {
            server2HostInfoMap.putIfAbsent(serverName, hostInfoMap.get(serverName));
        }
    }

    @Override
    public HostInfo getServerHostInfo(String serverName) {
        // No waiting: a server not yet in the map makes this throw at once.
        HostInfo targetHostInfo = ServerContextImpl.server2HostInfoMap.get(serverName);
        if (targetHostInfo == null) {
            throw new IllegalStateException("check out if " + serverName + " is ready. cannot find its address.");
        }

        return targetHostInfo;
    }

    @Override
    public HostInfo getServerHostInfo(String serverName, int retryCount) {
        HostInfo[] targetHostInfo = new HostInfo[1];

        // Tries up to retryCount times, sleeping one second between tries but not after the last.
        // For example, retryCount 3 looks up at about 0s, 1s and 2s and then throws; retryCount 0
        // or less skips the loop and throws immediately.
        for (int i = 0; i < retryCount; i++) {
            targetHostInfo[0] = ServerContextImpl.server2HostInfoMap.get(serverName);
            if (targetHostInfo[0] == null) {
                if (i < retryCount - 1) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // An interrupt stops retrying at once and surfaces as
                        // IllegalStateException carrying the InterruptedException as its cause.
                        throw new IllegalStateException("check out if " + serverName + " is ready. cannot find its address.", e);
                    }
                }
            } else {
                break;
            }
        }

        if (targetHostInfo[0] == null) {
            throw new IllegalStateException("check out if " + serverName + " is ready. cannot find its address.");
        }

        return targetHostInfo[0];
    }

    @Override
    public HostInfo getLocalServerHostInfo() {
        // On first call, registers this server from localAddress and listenPort, so setServerInfo
        // and setListenPort need to have run; later calls return the stored entry even if those
        // values change. A null serverName makes the map lookup throw NullPointerException.
        HostInfo localHostInfo = ServerContextImpl.server2HostInfoMap.get(this.serverName);
        if (localHostInfo == null) {
            localHostInfo = new HostInfo(this.localAddress, this.listenPort);
            ServerContextImpl.server2HostInfoMap.put(this.serverName, localHostInfo);
        }

        return localHostInfo;
    }

    @Override
    public String getDomainAdminServerName() {
        // Read from the global configuration root on each call, not cached.
        return JEUSConfigurationRoot.getInstance().getDomainDescriptor().getAdminServerName();
    }

    @Override
    public HostInfo getDasHostInfo() {
        // Throws IllegalStateException, like the single-argument lookup, when the admin server has
        // no entry in the host map yet.
        return getServerHostInfo(getDomainAdminServerName());
    }

    @Override
    public int getListenPort() {
        return this.listenPort;
    }

    @Override
    public String getListenAddress() {
        return this.listenAddress;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        return localInetAddress;
    }

    @Override
    public String getLocalAddress() {
        return localAddress;
    }

    @Override
    public String getLocalHostName() {
        return this.localHostName;
    }

    @Override
    public String getServerWorkspaceDirPath() {
        return this.serverWorkspaceDirPath;
    }

    @Override
    public List<String> getServerNamesFromClusterName(String clusterName) {
        return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getServerNamesFromClusterName(clusterName);
    }

    private void initDirs() {
        this.templatesDirPath = composePath("templates");
        this.ejbTimerCommonsDirPath = composePath(DIR_TEMPLATES_EJB_TIMER);
        this.libDirPath = composePath("lib");
        this.systemAppsDirPath = composePath(DIR_SYSTEM_APPS);
        this.sharedLibDirPath = composePath(DIR_SHARED_LIB);
        this.webAdminPath = composePath(WEB_ADMIN);
        this.setupBinServerhomeWinDirPath = composePath(DIR_SETUP_BIN_SERVERHOME_WIN);
        this.setupBinServerhomeUnixDirPath = composePath(DIR_SETUP_BIN_SERVERHOME_UNIX);
    }

    private void initServerDirs() {
        // Layout is domain dir, then servers, then the server name. For example, server1 puts
        // deployment plans under servers/server1/.workspace/deployed/deploymentplans.
        this.serverDirPath = getDomainNameDir(getDomainName()) + File.separator + "servers" + File.separator + this.serverName;
        this.serverNMDirPath = this.serverDirPath + File.separator + "nodemanager";
        this.serverLogDirPath = this.serverDirPath + File.separator + "logs";
        this.serverWorkspaceDirPath = this.serverDirPath + File.separator + ".workspace";
        this.serverBinDirPath = this.serverDirPath + File.separator + "bin";
        this.deployedDirPath = this.serverWorkspaceDirPath + File.separator + "deployed";
        this.sessionDirPath = this.serverWorkspaceDirPath + File.separator + "session";
        this.tmLogDirPath = this.serverWorkspaceDirPath + File.separator + "tmlog";
        this.mqJournalLogDirPath = this.serverWorkspaceDirPath + File.separator + "jeusmq";
        this.timerdbDirPath = this.serverWorkspaceDirPath + File.separator + "ejbtimerdb";
        this.tmpDirPath = this.serverWorkspaceDirPath + File.separator + "tmp";
        // Built from deployedDirPath, so it must stay after that assignment.
        this.deploymentplansDirPath = this.deployedDirPath + File.separator + "deploymentplans";
    }

    /**
     * Overrides the log folder by appending the server name to the absolute form of path; for
     * example, path logs with server server1 gives the current working directory plus
     * logs/server1. A null path keeps the default, and a later setServerName resets it.
     */
    void setServerLogDir(String path) {
        if (path != null) {
            File f = new File(path);
            this.serverLogDirPath = f.getAbsolutePath() + File.separator + this.serverName;
        }
    }

    private String composePath(String relativePath) {
        // Called during construction, so it sees jeusHome as set up by the superclass constructor,
        // which always runs first.
        return jeusHome + File.separator + relativePath;
    }

    private SSLContext createSSLContext() throws RuntimeException {
        // Reaches the server singleton's transport server, which must already exist at the first
        // getSSLContext call.
        return Server.getInstance().getBaseUnifiedTransportServer().getSSLContext();
    }

    /**
     * Each processX method logs, updates the shared host map where relevant, and then calls the
     * matching doX hook, which is empty here so subclasses can add behavior. Join and
     * joined-and-ready add an entry, planned shutdown and failure remove it, and suspected failure
     * and leadership change leave the map alone.
     */
    public static class ServerLifeCycleListener implements MembershipListener {
        public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.domain");

        /**
         * Static, so at most one verifier thread runs across all listener instances at a time.
         */
        private static AtomicBoolean verifierThreadRunning = new AtomicBoolean(false);

        /**
         * Volatile so the verifier thread sees a stop set from another thread. Nothing here resets
         * it to false, so once verify has run, a later verifier from the same listener ends
         * without calling verify.
         */
        protected volatile boolean verifierStop = false;

        public static final byte STATE = 0;
        public static final byte HAS_PENDING = 1;

        public void doJoin(JoinNotification notification) {
        }

        public void doJoinedAndReady(JoinedAndReadyNotification notification) {
        }

        public void doFailureSuspected(FailureSuspectedNotification notification) {
        }

        public void doPlannedShutdown(PlannedShutdownNotification notification) {
        }

        public void doGroupLeadership(GroupLeadershipNotification notification) {
        }

        public void doFailure(FailureNotification notification) {
        }

        public void processJoin(JoinNotification notification) {
            if (logger.isLoggable(JeusMessage_Domain._200_LEVEL)) {
                logger.log(JeusMessage_Domain._200_LEVEL, JeusMessage_Domain._200, "processJoin", notification.getMemberToken());
            }

            // The host entry is recorded before the hook runs, so a doJoin override can already
            // look the member up.
            addHostInfo(notification);

            doJoin(notification);
        }

        public void processJoinedAndReady(JoinedAndReadyNotification notification) {
            if (logger.isLoggable(JeusMessage_Domain._200_LEVEL)) {
                logger.log(JeusMessage_Domain._200_LEVEL, JeusMessage_Domain._200, "processJoinedAndReady", notification.getMemberToken());
            }

            addHostInfo(notification);

            doJoinedAndReady(notification);
        }

        public void processPlannedShutdown(PlannedShutdownNotification notification) {
            if (logger.isLoggable(JeusMessage_Domain._200_LEVEL)) {
                logger.log(JeusMessage_Domain._200_LEVEL, JeusMessage_Domain._200, "processPlannedShutdown", notification.getMemberToken());
            }

            // Removed before the hook, so doPlannedShutdown no longer finds the member's address.
            removeHostInfo(notification);

            doPlannedShutdown(notification);
        }

        public void processFailureSuspected(FailureSuspectedNotification notification) {
            if (logger.isLoggable(JeusMessage_Domain._200_LEVEL)) {
                logger.log(JeusMessage_Domain._200_LEVEL, JeusMessage_Domain._200, "processFailureSuspected", notification.getMemberToken());
            }

            doFailureSuspected(notification);
        }

        protected void startVerifierThread(Notification notification) {
            // compareAndSet lets only the first caller start a thread; other callers return while
            // that thread is running.
            if (verifierThreadRunning.compareAndSet(false, true)) {
                Thread vThread;

                vThread = makeVerifierThread(notification);

                // Daemon, so a still-running verifier does not keep the JVM alive.
                vThread.setDaemon(true);
                if (logger.isLoggable(JeusMessage_Domain._212_LEVEL)) {
                    logger.log(JeusMessage_Domain._212_LEVEL, JeusMessage_Domain._212, vThread.getName());
                }
                vThread.start();
            }
        }

        /**
         * Ignores the notification; subclasses can override this to build a verifier suited to it.
         */
        protected Thread makeVerifierThread(Notification notification) {
            ServerStateVerifier verifier = new ServerStateVerifier();
            return new Thread(verifier, verifier.getClass().getName());
        }

        public class ServerStateVerifier implements Runnable {

            public void run() {
                try {
                    // Loops until verifierStop is set; the base verify sets it on its first pass,
                    // so here the loop runs once.
                    while (!verifierStop) {
                        verify();
                    }
                } catch (InterruptedException ex) {
                    if (logger.isLoggable(JeusMessage_Domain._210_LEVEL)) {
                        logger.log(JeusMessage_Domain._210_LEVEL, JeusMessage_Domain._210);
                    }
                } finally {
                    // Clears the running flag even when verify throws, so a later
                    // startVerifierThread can start a new verifier.
                    verifierThreadRunning.compareAndSet(true, false);
                }
            }

            /**
             * Subclasses override this to do their checks; throwing InterruptedException ends the
             * loop with a log message.
             */
            protected void verify() throws InterruptedException {
                verifierStop = true;
                if (logger.isLoggable(JeusMessage_Domain._211_LEVEL)) {
                    logger.log(JeusMessage_Domain._211_LEVEL, JeusMessage_Domain._211);
                }
            }
        }

        public void processFailure(FailureNotification notification) {
            if (logger.isLoggable(JeusMessage_Domain._200_LEVEL)) {
                logger.log(JeusMessage_Domain._200_LEVEL, JeusMessage_Domain._200, "processFailure", notification.getMemberToken());
            }
            removeHostInfo(notification);

            doFailure(notification);
        }

        public void processGroupLeadership(GroupLeadershipNotification notification) {
            doGroupLeadership(notification);
        }

        protected void addHostInfo(Notification notification) {
            String serverName = notification.getMemberToken();

            NodeInfo targetNodeInfo = notification.getSourceNodeInfo();
            // The member token serves as the server-name key, and the address comes from the
            // source node's host and base port. put overwrites any earlier entry, so the latest
            // notification wins.
            HostInfo targetHostInfo = new HostInfo(targetNodeInfo.getHost(), targetNodeInfo.getBasePort());
            ServerContextImpl.server2HostInfoMap.put(serverName, targetHostInfo);

        }

        private void removeHostInfo(Notification notification) {
            String serverName = notification.getMemberToken();

            ServerContextImpl.server2HostInfoMap.remove(serverName);
        }

        protected J2EEServerMBean getJ2EEServerMBean(String serverName) {
            try {
                // Any failure in the lookup, the connection or the proxy creation, including a
                // server missing from the host map, yields null rather than an exception, so
                // callers must check for null.
                HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(serverName);

                MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().get(hostInfo);

                ObjectName objName = JMXUtility.queryJ2EEServer(connection, serverName);

                return JMXUtility.getProxy(connection, objName, J2EEServerMBean.class, false);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
