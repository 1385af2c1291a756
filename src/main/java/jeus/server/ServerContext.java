package jeus.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;

import jeus.util.HostInfo;
import jeus.util.RuntimeContext;

/**
 * Runtime view of the current server: name, mode, directory layout, network endpoints and the
 * known addresses of other servers.
 */
public interface ServerContext extends RuntimeContext {

    String GENERATED_DIR = "_generated_";

    /**
     * set current server's name
     *
     * @param name current server's name
     */
    void setServerName(String name);

    /**
     * get current server's name
     *
     * @return server's name
     */
    String getServerName();

    /**
     * check out if this server is in independent mode
     *
     * @return true if server is independent mode, false otherwise
     */
    boolean isIndependentMode();

    /**
     * set this server to independent or dependent mode
     */
    void setIndependentServerMode(boolean b);

    /**
     * isIndependentMode is true only when the mode is INDEPENDENT; a null mode counts as not
     * independent.
     */
    void setServerMode(ServerModeType s);

    /**
     * set this server as admin server
     */
    void setAdminServer();

    /**
     * check out if this server is admin server
     *
     * @return true if this server is admin server
     */
    boolean isAdminServer();

    /**
     * check out if this server is in rolling patch process
     *
     * @return true if in rolling patch process
     */
    boolean isRollingPatch();

    /**
     * set whether this server is in rolling patch process
     */
    void setRollingPatch(boolean isInProcess);

    /**
     * get current domain name
     *
     * @return current domain name
     */
    String getDomainName();

    SSLContext getSSLContext() throws RuntimeException;

    /**
     * returns Server J2EEServer MBean ObjectName
     *
     * @return server MBean Object Name
     */
    ObjectName getRuntimeObjectName();

    /**
     * Must be set before getRuntimeObjectName is used; the implementation throws
     * IllegalStateException while it is null.
     */
    void setRuntimeObjectName(ObjectName serverMBeanObjectName);

    String getSystemAppsDirPath();

    String getWebAdminPath();

    String getSharedLibDirPath();

    String getTemplatesDirPath();

    String getEjbTimerCommonsDirPath();

    String getServerNMDirPath();

    String getServerLogDirPath();

    String getServerBinDirPath();

    String getSetupBinServerhomeWinDirPath();

    String getSetupBinServerhomeUnixDirPath();

    String getDeployedDirPath();

    String getServerWorkspaceDirPath();

    String getSessionDirPath();

    String getTmLogDirPath();

    String getJeusMqJournalLogDirPath();

    String getTimerdbDirPath();

    String getTmpDirPath();

    String getDeploymentplansDirPath();

    void setListenPort(int port);

    void setListenAddress(String address);

    /**
     * Resolves the listen address, so setListenAddress must come first.
     */
    void setServerInfo() throws UnknownHostException;

    /**
     * Existing entries are kept; only server names not yet known are added.
     */
    void initializeHostInfoMap(Map<String, HostInfo> map);

    HostInfo getServerHostInfo(String serverName);

    /**
     * Tries retryCount times, about one second apart; zero or fewer tries fails at once.
     */
    HostInfo getServerHostInfo(String serverName, int retryCount);

    HostInfo getLocalServerHostInfo();

    HostInfo getDasHostInfo();

    String getDomainAdminServerName();

    int getListenPort();

    String getListenAddress();

    InetAddress getLocalInetAddress();

    String getLocalAddress();

    String getLocalHostName();

    List<String> getServerNamesFromClusterName(String clusterName);

}
