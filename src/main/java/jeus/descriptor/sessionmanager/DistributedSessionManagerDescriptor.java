/*
 * Holds the distributed session manager settings and exposes them through
 * DistributedManagerConfig. Timeouts, backup level and file DB settings live in a
 * SessionRouterConfigType that fillDefaultDescriptor creates, so delegating accessors need an
 * instance made by getJeusDefaultManagerConfig or getJeusManagerConfig. getJeusManagerConfig
 * starts from those defaults and overlays every explicitly set value from the session router
 * config of the cluster that lists the current server. A static routing table, shared by all
 * instances, maps server names to HostInfo and is used to resolve engine ids and sticky ids.
 */
package jeus.descriptor.sessionmanager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.server.JeusEnvironment;
import jeus.sessionmanager.Constants;
import jeus.sessionmanager.distributed.DistributedManagerConfig;
import jeus.util.HostInfo;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.message.JeusMessage_Session3;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileDbType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

/**
 * {@link DistributedSessionManagerDescriptor} class is the class used for various setup-related information of distributed jeus session.
 */
public class DistributedSessionManagerDescriptor implements Serializable, DistributedManagerConfig {
    /**
     * Static and concurrent, so registrations made on any thread are visible to every lookup by
     * server name.
     */
    private static final ConcurrentHashMap<String, HostInfo> ROUTING_TABLE = new ConcurrentHashMap<>();
    private static final Hashtable<String, AtomicBoolean> MAKE_UP_TABLE_PER_ENGINE = new Hashtable<>();
    /**
     * Sentinel meaning no default passivation timeout was given. It is widened to long when passed
     * and compared.
     */
    private static final int UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO = Integer.MIN_VALUE;
    /**
     * Evaluated once, at class initialization, from the server context that is current at that
     * moment.
     */
    public static final String DEFAULT_SESSION_DB_PATH = JeusEnvironment.currentServerContext().getSessionDirPath() + File.separator + "distributed";

    /**
     * Stays null until fillDefaultDescriptor runs, so the delegating getters and setters rely on
     * that order.
     */
    private SessionRouterConfigType sessionRouterConfigJAXB = null;

    /**
     * Holds 1, 2 or 3 for SET, GET or ALL, as mapped by setBackupLevel(BackupLevelType).
     */
    private int backupLevelInt;

    private String sessionManagerName;
    private String serverId;
    private String backupServerId;
    private HostInfo serverHostInfo;
    private HostInfo backupServerHostInfo;
    private String networkScope;
    private boolean stopWithPassivation;
    private int reservedThreadNum;
    private String clusterName;

    /**
     * Constructor.
     */
    public DistributedSessionManagerDescriptor() {
        serverId = null;
        backupServerId = null;
        serverHostInfo = null;
        backupServerHostInfo = null;
        sessionManagerName = null;
        networkScope = null;
        stopWithPassivation = true;
        clusterName = null;
        reservedThreadNum = 0;
    }

    @Override
    public void setConnectTimeout(long value) {
        sessionRouterConfigJAXB.setConnectTimeout(value);
    }

    /**
     * A later registration for the same target replaces the earlier one. ConcurrentHashMap rejects
     * null keys and values.
     */
    public static void addRoutingHostInfo(String target, HostInfo host) {
        ROUTING_TABLE.put(target, host);
    }

    public static void removeRoutingHostInfo(String target) {
        ROUTING_TABLE.remove(target);
    }

    public void setClusterName(String name){
        this.clusterName = name;
    }

    public String getClusterName(){
        return this.clusterName;
    }

    @Override
    public long getConnectTimeout() {
        return sessionRouterConfigJAXB.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(long value) {
        sessionRouterConfigJAXB.setReadTimeout(value);
    }

    @Override
    public long getReadTimeout() {
        return sessionRouterConfigJAXB.getReadTimeout();
    }

    @Override
    public String getFilePath() {
        FileDbType fileDb = getFileDB();
        if (fileDb == null) {
            return null;
        }
        
        // Without a path the server's session directory is used.
        String path = fileDb.isSetPath() ? fileDb.getPath() : DEFAULT_SESSION_DB_PATH;

        // If path ends with a separator, remove it
        if (path != null && path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public float getFilePackingRate() {
        FileDbType fileDb = getFileDB();
        if (fileDb != null) {
        	return fileDb.getPackingRate();
        }
        return -1;
    }

    @Override
    public int getFileMinHole() {
        FileDbType fileDb = getFileDB();
        if (fileDb != null) {
        	return fileDb.getMinHole();
        }
        return -1;
    }

    @Override
    public void setPassivationTimeout(long passivationTo) {
        FileDbType fileDb = getFileDB();
        if (fileDb != null) {
        	fileDb.setPassivationTimeout(passivationTo);
        }
    }
    
    @Override
    public long getPassivationTimeout() {
        FileDbType fileDb = getFileDB();
        if (fileDb != null) {
            return fileDb.getPassivationTimeout();
        }
    	return -1;
    }

    @Override
    public boolean useFile() {
        return getFileDB() != null;
    }

    @Override
    public void setBackupLevelInt(int backupLevelInt) {
        this.backupLevelInt = backupLevelInt;
    }

    @Override
    public int getBackupLevelInt() {
        return backupLevelInt;
    }

    @Override
    public long getFailoverDelay() {
        return sessionRouterConfigJAXB.getFailoverDelay();
    }

    @Override
    public void setFailoverDelay(long timeout) {
        sessionRouterConfigJAXB.setFailoverDelay(timeout);
    }

    @Override
    public long getRestartDelay() {
        return sessionRouterConfigJAXB.getRestartDelay();
    }

    @Override
    public void setRestartDelay(long timeout) {
        sessionRouterConfigJAXB.setRestartDelay(timeout);
    }

    @Override
    public void setNetworkScope(String scope) {
        networkScope = scope;
    }

    @Override
    public boolean isStopWithPassivation() {
        return stopWithPassivation;
    }

    @Override
    public void setStopWithPassivation(boolean stopWithPassivation) {
        this.stopWithPassivation = stopWithPassivation;
    }

    @Override
    public String getNetworkScope() {
        return networkScope;
    }

    /**
     * Only the part before the first '_' is used as the key, so "server1_web_ctx" looks up
     * "server1". An unregistered server gives null.
     */
    public static HostInfo getHostInfoFromEngineId(String engineId) throws JAXBException, IOException{
    	
    	// engineId is null pointer
    	if(engineId == null){
    		return null;
    	}
    	
    	// an id without '_' is already the server name
    	int pos = engineId.indexOf('_');
    	String serverName = pos < 0 ? engineId : engineId.substring(0, pos);
    	
    	// look up runtime mapping          	
    	HostInfo hostInfo = ROUTING_TABLE.get(serverName);
    	                            	
    	return hostInfo;    	
    }

    /**
     * A sticky id without '_' gives null. For "server1_web", "server1" is passed on, and since it
     * has no '_' it is looked up whole.
     */
    public static HostInfo getHostInfoFromStickyId(String stickyId) throws JAXBException, IOException{
    	
    	String server = null;
    	String containerName = null;
    	
    	int pos = stickyId.indexOf("_");
        if (pos < 0) {
            return null;
        }
    	
    	server = stickyId.substring(0, pos);
    	containerName = stickyId.substring(pos + 1);
        
    	return getHostInfoFromEngineId(server);
    }

    /**
     * Replaces '/', '.', ':', '&' and '-' with '_', so "app/web.v1" becomes "app_web_v1". A null
     * name is returned as null.
     */
    public static String normalizeSessionName(String name) {
        if (name != null) {
            name = name.replace('/', '_');
            name = name.replace('.', '_');
            name = name.replace(':', '_');
            name = name.replace('&', '_');
            name = name.replace('-', '_');
        }
        return name;
    }

    /**
     * The sentinel keeps the schema's default passivation timeout.
     */
    public static DistributedSessionManagerDescriptor getJeusManagerConfig(String engineId) throws IOException, JAXBException {
        return getJeusManagerConfig(engineId, UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO);
    }

    /**
     * It returns the {@link DistributedSessionManagerDescriptor} of the session containing engineId.
     *
     * @param engineId           the engineId of session.<br>
     *                           It's ServerName + '_' + ContainerName + '_' + ServletContextName.<br>
     *                           ServerName and ContainerName is value of servlet engine.
     * @param defaultPassivatino idle time limit to activate/passivate a session.
     * @return DistributedSessionManagerConfig
     * @throws IOException    Occurs an I/O error because of configuration file.
     * @throws JAXBException Occurs an XML unmarshalling error because of configuration file.
     */
    public static DistributedSessionManagerDescriptor getJeusManagerConfig(String engineId, long defaultPassivatino)
            throws IOException, JAXBException {

        // A missing domain configuration is reported as a JAXBException carrying a server message.
        DomainType domainType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType();
        if (domainType == null) {
            throw new JAXBException(JeusMessageBundles.getMessage(JeusMessage_Server1._823));
        }

        String serverName = JeusEnvironment.getCurrentServerName();

        DistributedSessionManagerDescriptor desc = 
        	getJeusDefaultManagerConfig(engineId, defaultPassivatino);
        // Null here means fillDefaultDescriptor failed with a JAXBException.
        if (desc == null) {
            return null;
        }

        SessionRouterConfigType sessionRouterConfig = null;

        // search cluster config
        if(domainType.isSetClusters()){
            // The loop does not stop at a match, so if the server is listed in several clusters,
            // the last cluster's config is used.
            for(ClusterType clusterType : domainType.getClusters().getCluster()){
                // find cluster config
                if(clusterType.getServers().getServerName().contains(serverName)){
                    sessionRouterConfig = clusterType.getSessionRouterConfig();
                }
            }
        }
        // no cluster or no exist cluster session config return default config
        if(sessionRouterConfig == null){
            return desc;
        }

		// Each value overrides the default only when the cluster config sets it explicitly. The
		// backup level goes through setBackupLevel, which keeps the int and the stored level in
		// step.
		if (sessionRouterConfig != null) {
			if (sessionRouterConfig.isSetConnectTimeout()) {
				desc.setConnectTimeout(sessionRouterConfig.getConnectTimeout());
			}
			if (sessionRouterConfig.isSetReadTimeout()) {
				desc.setReadTimeout(sessionRouterConfig.getReadTimeout());
			}
			if (sessionRouterConfig.isSetBackupLevel()) {
				desc.setBackupLevel(sessionRouterConfig.getBackupLevel());
			}
			if (sessionRouterConfig.isSetFailoverDelay()) {
				desc.setFailoverDelay(sessionRouterConfig.getFailoverDelay());
			}
			if (sessionRouterConfig.isSetRestartDelay()) {
				desc.setRestartDelay(sessionRouterConfig.getRestartDelay());
			}
			if (sessionRouterConfig.isSetFileDb()) {
				// Replaces the whole file DB element, including any passivation timeout that came
				// from the default argument.
				desc.setDefaultFileDB(sessionRouterConfig.getFileDb());
			}
			if (sessionRouterConfig.isSetReservedThreadNum()) {
				desc.setReservedThreadNum(sessionRouterConfig.getReservedThreadNum());
			}
		}
        
        return desc;
    }

    /**
     * On a JAXBException the stack trace is printed and null is returned, and getJeusManagerConfig
     * passes that null on.
     */
    public static DistributedSessionManagerDescriptor getJeusDefaultManagerConfig(
    		String engineId, long passivationTO) {
        DistributedSessionManagerDescriptor desc = new DistributedSessionManagerDescriptor();
        try {
            desc.fillDefaultDescriptor(engineId, passivationTO);
            return desc;
        } catch (JAXBException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    /**
     * The host name is the current server name and the port is the server's listen port.
     */
    public void initServerHostInfo() {
        String hostName = JeusEnvironment.getCurrentServerName();
        int baseport = JeusEnvironment.getListenPort();
        
        serverHostInfo = new HostInfo(hostName, baseport);
    }
    
    public void setServerInfo(String serverId, HostInfo hostInfo) {
        this.serverId = serverId;
        serverHostInfo = hostInfo;
    }

    @Override
    public HostInfo getServerHostInfo() {
        return serverHostInfo;
    }

    @Override
    public void setBackupServerId(String backupServerId) {
        this.backupServerId = backupServerId;
    }

    @Override
    public String getBackupServerId() {
        return backupServerId;
    }

    @Override
    public HostInfo getBackupServerHostInfo() {
        return backupServerHostInfo;
    }

    /**
     * The given server id is used as the host, paired with the local server descriptor's listen
     * port. With a null id or no descriptor, the previous value stays.
     */
    public void setBackupServerHostInfo(String serverId) {
        JEUSServerDescriptor descriptor = JEUSConfigurationRoot.getInstance().getServerDescriptor();
        if(descriptor != null && serverId != null) {
            backupServerHostInfo = new HostInfo(serverId, descriptor.getListenPort());
        }
    }

    @Override
    public void setSessionManagerName(String name) {
        sessionManagerName = name;
    }

    @Override
    public String getSessionManagerName() {
        return sessionManagerName;
    }


    public void setFileDB(FileDbType fileDB) {
    	this.sessionRouterConfigJAXB.setFileDb(fileDB);
    }

    public FileDbType getFileDB() {
    	return this.sessionRouterConfigJAXB.getFileDb();
    }

    /**
     * Matching ignores case, and a null or unknown value falls back to SET, so "All" maps to ALL
     * and backup level int 3.
     */
    public void setBackupLevel(String level) {
        if (level == null) {
            setBackupLevel(BackupLevelType.SET);
            return;
        }

        if (level.equalsIgnoreCase("set")) {
            setBackupLevel(BackupLevelType.SET);
        } else if (level.equalsIgnoreCase("get")) {
            setBackupLevel(BackupLevelType.GET);
        } else if (level.equalsIgnoreCase("all")) {
            setBackupLevel(BackupLevelType.ALL);
        } else {
            setBackupLevel(BackupLevelType.SET);
        }
    }

    public int getPort() {
        return JeusEnvironment.getListenPort();
    }

    public String getNodeName() {
    	return JeusEnvironment.currentServerContext().getLocalHostName();
    }

    public void setNodeName(String nodeName) {
        return;
    }

    /**
     * The report is built only when the level is loggable, which avoids the string work otherwise.
     * getBackupLevel may store SET as a side effect.
     */
    public void printDescriptor() {
        if (logger.isLoggable(JeusMessage_Session3._31000_LEVEL)) {
            StringBuilder buf = new StringBuilder(1280);
            buf.append("\n    <<< Distributed Session Manager Information >>>\n");
            buf.append("        - port                         : " + getPort() + "\n");
            buf.append("        - connect timeout              : " + getConnectTimeout() + "\n");
            buf.append("        - read timeout                 : " + getReadTimeout() + "\n");
            buf.append("        - backup-level                 : " + getBackupLevel() + "\n");
            buf.append("        - version                      : 1\n");
            
            if (useFile()) {
				buf.append("        - <filedb>\n");
				buf.append("            - path                : " + getFilePath() + "\n");
				buf.append("            - passivation-timeout : " + getPassivationTimeout() + "\n");
				buf.append("            - min-hole            : " + getFileMinHole() + "\n");
				buf.append("            - packing-rate        : " + getFilePackingRate() + "\n");
            }
            logger.log(JeusMessage_Session3._31000_LEVEL, JeusMessage_Session3._31000, buf.toString());
        }
    }

    /**
     * The order matters: the config is created, a file DB is ensured, the passivation timeout is
     * set unless it is the sentinel, the schema defaults are filled, and only then is the backup
     * level int derived from the filled level.
     */
    private void fillDefaultDescriptor(String engineId, long passivationTO) throws JAXBException {
        sessionRouterConfigJAXB = new SessionRouterConfigType();

        // set default filedb passivation time out
        if (sessionRouterConfigJAXB.isSetFileDb() == false) {
			sessionRouterConfigJAXB.setFileDb(new FileDbType());
		}
        // For example, passing 60000 stores 60000, while the sentinel leaves the value to
        // fillDefault.
        if (passivationTO != UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO) {
			sessionRouterConfigJAXB.getFileDb().setPassivationTimeout(passivationTO);
		}

        // The result is reassigned, so later steps work on the object fillDefault returns.
        sessionRouterConfigJAXB = XmlUtils.fillDefault(sessionRouterConfigJAXB);
        setBackupLevel(sessionRouterConfigJAXB.getBackupLevel());

        // engine
        setServerId(engineId);

        // sessionmanager
        setSessionManagerName("");

        // helper
        initServerHostInfo();
        setNetworkScope(null);
        setStopWithPassivation(true);
    }

    private void setDefaultFileDB(FileDbType fileDB) {
    	this.sessionRouterConfigJAXB.setFileDb(fileDB);
    }

    private FileDbType getDefaultFileDB() {
    	return this.sessionRouterConfigJAXB.getFileDb();
    }

    /**
     * GET maps to 2 and ALL to 3. Null or any other value becomes SET (1) and is written back, so
     * the int and the stored level never disagree.
     */
    private void setBackupLevel(BackupLevelType level) {
        if (level == BackupLevelType.SET) {
            setBackupLevelInt(1);
        } else if (level == BackupLevelType.GET) {
            setBackupLevelInt(2);
        } else if (level == BackupLevelType.ALL) {
            setBackupLevelInt(3);
        } else {
            setBackupLevelInt(1);
            level = BackupLevelType.SET;
        }
        sessionRouterConfigJAXB.setBackupLevel(level);
    }

    /**
     * A missing level is repaired to SET in the config as a side effect of reading it.
     */
    private String getBackupLevel() {
    	if(sessionRouterConfigJAXB.getBackupLevel() == null){
            setBackupLevel(BackupLevelType.SET);
            return BackupLevelType.SET.value();
        }else{
            return sessionRouterConfigJAXB.getBackupLevel().value();
        }
    }

    @Override
    public void setReservedThreadNum(int reservedThreadNum) {
        this.reservedThreadNum = reservedThreadNum;
    }

    @Override
    public int getReservedThreadNum() {
        return reservedThreadNum;
    }

    /**
     * Declared after DEFAULT_SESSION_DB_PATH, so it is initialized after that path during static
     * initialization.
     */
    private static final JeusLogger logger = Constants.DISTRIBUTED_SESSION_LOGGER;
}
