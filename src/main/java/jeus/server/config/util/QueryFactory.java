/*
 * Supplies the string pieces for config-tree queries. Constants name bean fields, arrays group the
 * field names of one bean, and static methods join path segments with dots. Some methods also
 * append a filter segment of the form .{? prop == 'value' } that picks one list element. Methods
 * build on each other: getServerGms calls getServer, which calls getServerList, so changing a list
 * path changes every query built on it. Arguments are inserted verbatim between the single quotes.
 */
package jeus.server.config.util;

/**
 * QueryFactory: provides the queries of the config beans, the names of
 * the fields of the beans and the lists of the sub-entries to track.
 *
 */
public class QueryFactory {
    /**
     * Returned by getDomain, which getDomainGroupCommunicationInfo uses as its prefix.
     */
    public static final String DOMAIN = "";
    public static final String DESCRIPTION = "description";
    public static final String ENABLE_WEBADMIN = "enableWebadmin";
    public static final String ENABLE_JSON_COMMAND = "enableJsonCommand";

    // Domain
    public static final String APPLICATION_REPOSITORY = "applicationRepositories";

    // Domain.GroupCommunicationInfo
    public static final String GROUP_COMMUNICATION_INFO = "groupCommunicationInfo";
    /**
     * Field names inside the group-communication bean, collected in GROUP_COMMUNICATION_INFO_SUBS.
     */
    public static final String HEARTBEAT_ADDR = "heartbeatAddress";
    public static final String HEARTBEAT_PORT = "heartbeatPort";
    public static final String VIRTUAL_MULTICAST_SERVER_LIST = "virtualMulticastServerList";

    /**
     * Sub-entry arrays hold field names relative to their bean. An entry may name a nested bean,
     * as GROUP_COMMUNICATION_INFO does in DOMAIN_SUBS, and that bean's own fields then have their
     * own array.
     */
    public static final String[] GROUP_COMMUNICATION_INFO_SUBS = {HEARTBEAT_ADDR, HEARTBEAT_PORT, VIRTUAL_MULTICAST_SERVER_LIST};
    public static final String[] DOMAIN_SUBS = {DESCRIPTION, APPLICATION_REPOSITORY, ENABLE_WEBADMIN, ENABLE_JSON_COMMAND, GROUP_COMMUNICATION_INFO};

    // Cluster
    public static final String USE_MEJB = "useMEJB";
    public static final String CLASS_FTP = "classFtp";
    public static final String ENABLE_INTEROP = "enableInterop";
    public static final String RES_REF = "resRef";
    public static final String CLUSTER_WIDE_TIMER_SERVICE = "clusterWideTimerService";
    /**
     * A two-segment path rather than a single field name, so a sub-entry can reach into a nested
     * list; getClusterServerList appends the same path to a filtered cluster.
     */
    public static final String SERVER_LIST = "servers.serverName";
    public static final String JMS_RESOURCE = "jmsResource";

    /**
     * Shares GROUP_COMMUNICATION_INFO with DOMAIN_SUBS, so renaming that constant changes both
     * arrays.
     */
    public static final String[] CLUSTER_SUBS = {GROUP_COMMUNICATION_INFO,
            // Cluster subBeans
            CLUSTER_WIDE_TIMER_SERVICE,
            USE_MEJB, CLASS_FTP, ENABLE_INTEROP, RES_REF, SERVER_LIST,
            JMS_RESOURCE};

    // Server
    public static final String JVM_CONFIG = "jvmConfig";
    public static final String USER_INTERCEPTOR = "userInterceptor";
    public static final String SOUT_RAW_FORMAT = "logStdoutToRawFormat";
    public static final String ACTION_ON_RESOURCE_LEAK = "actionOnResourceLeak";

    /**
     * Reuses USE_MEJB, CLASS_FTP, ENABLE_INTEROP and RES_REF from the cluster constants, so the
     * same field names are listed for servers and clusters.
     */
    public static final String[] SERVER_SUBS = {JVM_CONFIG, USER_INTERCEPTOR, SOUT_RAW_FORMAT, ACTION_ON_RESOURCE_LEAK,
            USE_MEJB, CLASS_FTP, ENABLE_INTEROP, RES_REF};
    /**
     * Field name appended by getServerNodeName to a filtered server query.
     */
    public static final String QUERY_NODE_NAME = "nodeName";

    // TmConfig
    public static final String POOLING = "pooling";
    /**
     * Field names of the tmConfig bean; all but TM_CONFIG itself are collected in TM_SUBS.
     */
    public static final String TM_CONFIG = "tmConfig";
    public static final String ACTIVE_TO = "activeTimeout";
    public static final String PREPARE_TO = "prepareTimeout";
    public static final String PREPARED_TO = "preparedTimeout";
    public static final String COMMIT_TO = "commitTimeout";
    public static final String RECOVERTY_TO = "recoveryTimeout";
    public static final String UNCOMPLETED_TO = "uncompletedTimeout";
    public static final String TX_LOG_DIR = "txLogDir";
    public static final String AUTO_RECOVERTY = "automaticRecovery";

    /**
     * POOLING is also the only entry of NAMING_SERVER_SUBS and SCHEDULER_SUBS, so one constant
     * serves three beans.
     */
    public static final String TM_SUBS[] = {ACTIVE_TO, PREPARE_TO, PREPARED_TO, COMMIT_TO,
            RECOVERTY_TO, UNCOMPLETED_TO, TX_LOG_DIR, AUTO_RECOVERTY, POOLING};

    // ThreadPool
    public static final String SYSTEM_THREAD_POOL = "systemThreadPool";
    /**
     * Fields of a thread-pool bean; STUCK_THREAD_HANDLING names a nested bean whose fields are in
     * STUCK_THREAD_HANDLING_SUBS.
     */
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String KEEP_ALIVE = "keepAliveTime";
    public static final String QUEUE_SIZE = "queueSize";
    public static final String STUCK_THREAD_HANDLING = "stuckThreadHandling";

    public static final String MAX_TIME = "maxStuckThreadTime";
    public static final String STUCK_ACTION = "actionOnStuckThread";
    public static final String STUCK_CHECK_PERIOD = "stuckThreadCheckPeriod";

    public static final String[] STUCK_THREAD_HANDLING_SUBS = {MAX_TIME, STUCK_ACTION, STUCK_CHECK_PERIOD};
    /**
     * Lists MIN before MAX, the reverse of their declaration order, and ends with the nested
     * STUCK_THREAD_HANDLING bean.
     */
    public static final String TP_SUBS[] = {MIN, MAX, KEEP_ALIVE, QUEUE_SIZE, STUCK_THREAD_HANDLING};

    // DedicatedThreadPools
    public static final String SHARED = "shared";
    /**
     * The two entries of DED_TP_SUBS.
     */
    public static final String DEDICATED = "dedicated";

    public static final String[] DED_TP_SUBS = {SHARED, DEDICATED};

    // NamingServer
    public static final String NAMING_SERVER = "namingServer";
    public static final String[] NAMING_SERVER_SUBS = {POOLING};

    // Scheduler
    public static final String SCHEDULER = "scheduler";
    public static final String[] SCHEDULER_SUBS = {POOLING};

    //Log
    public static final String LEVEL = "level";
    public static final String USE_PARENT_HANDLERS = "useParentHandlers";
    public static final String FILTER_CLASS = "filterClass";
    public static final String FORMATTER_CLASS = "formatterClass";
    public static final String SYSTEM_LOGGING = "systemLogging";
    public static final String USER_LOGGING = "userLogging";

    /**
     * SYSTEM_LOGGING_SUBS and USER_LOGGING_SUBS hold the same four names in the same order, so
     * both logging beans list the same fields.
     */
    public static final String SYSTEM_LOGGING_SUBS[] = {LEVEL, USE_PARENT_HANDLERS, FILTER_CLASS, FORMATTER_CLASS};
    public static final String USER_LOGGING_SUBS[] = {LEVEL, USE_PARENT_HANDLERS, FILTER_CLASS, FORMATTER_CLASS};


    public static final String HANDLER = "handler";
    /**
     * Composes handler.fileHandlerOrSmtpHandlerOrSocketHandler, which getLogHandlerList and
     * getUserLogHandlerList append to a logging query.
     */
    public static final String HANDLER_LIST = HANDLER + ".fileHandlerOrSmtpHandlerOrSocketHandler";

    // LogHandler
    public static final String ENCODING = "encoding";
    public static final String ENABLE_ROTATION = "enableRotation";
    public static final String FILE_NAME = "fileName";
    public static final String ROTATION_DIR = "rotationDir";
    public static final String ROTATION_COUNT = "rotationCount";
    public static final String VALID_DAY = "validDay";
    public static final String VALID_HOUR = "validHour";
    public static final String VALID_SIZE = "validSize";
    public static final String BUFFER_SIZE = "bufferSize";
    public static final String APPEND = "append";

    /**
     * Reuses LEVEL and FILTER_CLASS from the logging constants alongside the handler's own field
     * names.
     */
    public static final String[] FILE_HANDLER_SUBS = {LEVEL, ENCODING, FILTER_CLASS, FILE_NAME, ENABLE_ROTATION, ROTATION_DIR, ROTATION_COUNT, VALID_DAY, VALID_HOUR, VALID_SIZE, BUFFER_SIZE, APPEND};

    // DeployedApplication
    public static final String DEPLOYED_APPLICATIONS = "deployedApplications";
    /**
     * Composed constants: this one is deployedApplications.deployedApplication, CLUSTER_TARGETS is
     * targets.cluster and SERVER_TARGETS is targets.server.
     */
    public static final String DEPLOYED_APPLICATION_LIST = DEPLOYED_APPLICATIONS + ".deployedApplication";
    public static final String TARGETS = "targets";
    public static final String CLUSTER_TARGETS = TARGETS + ".cluster";
    public static final String SERVER_TARGETS = TARGETS + ".server";
    public static final String PATH = "path";
    /**
     * Two-segment relative path appended by getDeploymentPlan.
     */
    public static final String OPTIONS_PLAN = "options.plan";

    // Domain.ApplicationRepository
    public static final String APPLICATION_REPOS = "applicationRepositories";

    // Domain.Resources.CustomResource
    public static final String RESOURCES = "resources";
    /**
     * Yields resources.customResource, the list that getCustomResource filters.
     */
    public static final String CUSTOM_RESOURCE_LIST = RESOURCES + ".customResource";

    // Domain

    public static String getDomain() {
        return DOMAIN;
    }

    public static String getDomainGroupCommunicationInfo() {
        return getDomain() + "." + GROUP_COMMUNICATION_INFO;
    }

    // Domain > Server
    public static String getServerList() {
        return "servers.server";
    }

    public static String getServer(String serverName) {
        // For example, getServer("s1") gives servers.server.{? name == 's1' }; every server-scoped
        // query below starts from this.
        return String.format(getServerList() + ".{? name == '%1$s' }", serverName);
    }

    public static String getServerGms(String serverName) {
        // Appends .gms to the filtered server query.
        return getServer(serverName) + ".gms";
    }

    public static String getServerNodeName(String serverName) {
        return getServer(serverName) + "." + QUERY_NODE_NAME;
    }

    // Domain > Cluster
    public static String getClusterList() {
        return "clusters.cluster";
    }

    public static String getCluster(String clusterName) {
        // Same pattern as getServer; "c1" gives clusters.cluster.{? name == 'c1' }.
        return String.format(getClusterList() + ".{? name == '%1$s' }", clusterName);
    }

    public static String getClusterServerList(String clusterName) {
        // Starts at the filtered cluster and descends into servers.serverName, the same path as
        // SERVER_LIST.
        return getCluster(clusterName) + ".servers.serverName";
    }

    public static String getClusterServer(String clusterName, String serverName) {
        // Filters those entries by their serverName property; ("c1", "s1") gives
        // clusters.cluster.{? name == 'c1' }.servers.serverName.{? serverName == 's1' }.
        return String.format(getClusterServerList(clusterName) + ".{? serverName == '%1$s' }", serverName);
    }

    // Domain.Server > SystemLogging > Handler
    public static String getSystemLoggingList(String serverName) {
        // Ends at the server's systemLogging field, which getSystemLogging then filters by each
        // logger's name property.
        return getServer(serverName) + "." + SYSTEM_LOGGING;
    }

    public static String getSystemLogging(String serverName, String loggerName) {
        return String.format(getSystemLoggingList(serverName) + ".{? name == '%1$s' }", loggerName);
    }

    public static String getLogHandlerType(String serverName, String loggerName) {
        return getSystemLogging(serverName, loggerName) + "." + HANDLER;
    }

    public static String getLogHandlerList(String serverName, String loggerName) {
        // Descends through three levels: the filtered server, the filtered system logger, then the
        // handler list; getLogHandler adds a name filter on top.
        return getSystemLogging(serverName, loggerName) + "." + HANDLER_LIST;
    }

    public static String getLogHandler(String serverName, String loggerName, String handlerName) {
        return String.format(getLogHandlerList(serverName, loggerName) + ".{? name == '%1$s' }", handlerName);
    }

    // Domain.Server > UserLogging > Handler
    public static String getUserLogging(String serverName) {
        // User logging takes no logger name, so unlike system logging the handler queries append
        // directly to the server's userLogging field.
        return getServer(serverName) + "." + USER_LOGGING;
    }

    public static String getUserLogHandlerType(String serverName) {
        return getUserLogging(serverName) + "." + HANDLER;
    }

    public static String getUserLogHandlerList(String serverName) {
        return getUserLogging(serverName) + "." + HANDLER_LIST;
    }

    public static String getUserLogHandler(String serverName, String handlerName) {
        return String.format(getUserLogHandlerList(serverName) + ".{? name == '%1$s' }", handlerName);
    }

    // Domain.DeployedApplication
    public static String getDeployedApplicationList() {
        return DEPLOYED_APPLICATION_LIST;
    }

    public static String getDeployedApplication(String applicationId) {
        // Filters deployed applications by their id property rather than by name.
        return String.format(getDeployedApplicationList() + ".{? id == '%1$s'}", applicationId);
    }

    public static String getApplicationPath(String applicationId) {
        return String.format(getDeployedApplication(applicationId) + "." + PATH);
    }

    public static String getDeploymentPlan(String applicationId) {
        return String.format(getDeployedApplication(applicationId) + "." + OPTIONS_PLAN);
    }

    /**
     * true selects targets.cluster and false selects targets.server; the two filter methods below
     * fix the flag accordingly.
     */
    public static String getTargetsOfDeployedApplication(String applicationId, boolean cluster) {
        if (cluster) {
            return String.format(getDeployedApplication(applicationId) + "." + CLUSTER_TARGETS);
        } else {
            return String.format(getDeployedApplication(applicationId) + "." + SERVER_TARGETS);
        }
    }

    public static String getClusterTargetOfDeployedApplication(String applicationId, String clusterName) {
        return String.format(getTargetsOfDeployedApplication(applicationId, true) + ".{? name == '%1$s' }", clusterName);
    }

    public static String getServerTargetOfDeployedApplication(String applicationId, String serverName) {
        return String.format(getTargetsOfDeployedApplication(applicationId, false) + ".{? name == '%1$s' }", serverName);
    }

    // Domain.ApplicationRepository
    public static String getApplicationRepositoryList() {
        // APPLICATION_REPOS has the same value as APPLICATION_REPOSITORY, so this list query and
        // the DOMAIN_SUBS entry name the same field.
        return APPLICATION_REPOS;
    }

    public static String getApplicationRepository(String path) {
        // Filters by the applicationRepository property, so the argument is the repository value
        // itself rather than a name.
        return String.format(getApplicationRepositoryList() + ".{? applicationRepository == '%1$s' }", path);
    }

    // Domain.Resources.CustomResource
    public static String getCustomResourceList() {
        return CUSTOM_RESOURCE_LIST;
    }

    public static String getCustomResource(String exportName) {
        // Filters custom resources by their exportName property.
        return String.format(getCustomResourceList() + ".{? exportName == '%1$s' }", exportName);
    }

    // EjbEngine

    public static String getEjbEngine() {
        // Starts with a dot, unlike the other path roots here, so getActiveManagement yields
        // .ejbEngine.activeManagement.
        return ".ejbEngine";
    }

    public static String getActiveManagement() {
        return getEjbEngine() + ".activeManagement";
    }

    // Resources > DataSource > Database
    public static String getDatabase(String dataSourceID) {
        // Repeats the literal that getDatabaseList returns instead of calling it, so a change to
        // this path must be made in both places; "ds1" gives resources.dataSource.database.{?
        // dataSourceId == 'ds1' }.
        return String.format("resources.dataSource.database" +
                ".{? dataSourceId == '%1$s' }", dataSourceID);
    }

    public static String getConnectionPool(String dataSourceID) {
        // getPooling, getWaitFreeConnection, getConnectionValidation and getConnectionTrace each
        // append one field to this filtered connection-pool query.
        return getDatabase(dataSourceID) + ".connectionPool";
    }

    public static String getPooling(String dataSourceID) {
        return getConnectionPool(dataSourceID) + ".pooling";
    }

    public static String getWaitFreeConnection(String dataSourceID) {
        return getConnectionPool(dataSourceID) + ".waitFreeConnection";
    }

    public static String getConnectionValidation(String dataSourceID) {
        return getConnectionPool(dataSourceID) + ".connectionValidation";
    }

    public static String getConnectionTrace(String dataSourceID) {
        return getConnectionPool(dataSourceID) + ".connectionTrace";
    }

    public static String getDatabaseList() {
        return "resources.dataSource.database";
    }

    // Domain.Resources.DataSource.ClusterDS
    public static String getClusterDs(String dataSourceID) {
        // Same pattern as getDatabase for clusterDs entries, with the literal also repeated in
        // getClusterDsList.
        return String.format("resources.dataSource.clusterDs" +
                ".{? dataSourceId == '%1$s' }", dataSourceID);
    }

    public static String getClusterDsList() {
        return "resources.dataSource.clusterDs";
    }

    public static String getDataSourcesInServer(String serverName) {
        // getDataSourcesInServer and getDataSourcesInCluster differ only in the root filter; both
        // end at dataSources.
        return getServer(serverName) + ".dataSources";
    }

    public static String getDataSourcesInCluster(String clusterName) {
        return getCluster(clusterName) + ".dataSources";
    }

    // Domain.SecurityManager
    public static String getSecurityDomainListQuery() {
        // Fixed three-segment path to the security domain list.
        return "securityManager.securityDomains.securityDomain";
    }

    public static String getSpecificVirtualHost(String serverName, String virtualHostName) {
        // Joins the filtered server with the relative virtual-host query; ("s1", "v1") gives
        // servers.server.{? name == 's1' }.webEngine.virtualHost.{? virtualHostName == 'v1' }.
        return getServer(serverName) + "." + getRelativeVirtualHostNameQuery(virtualHostName);
    }

    public static String getRelativeVirtualHostNameQuery(String virtualHostName) {
        // Contains no server filter and matches the host by its virtualHostName property.
        return String.format(getVirtualHostQuery() + ".{? virtualHostName == '%1$s' }", virtualHostName);
    }

    public static String getVirtualHostQuery() {
        return "webEngine.virtualHost";
    }

    public static String getSpecificWebConnection(String serverName, String name) {
        return getServer(serverName) + "." + getRelativeWebConnectionNameQuery(name);
    }

    public static String getRelativeWebConnectionNameQuery(String name) {
        // Matches by name within the connection list built by getWebConnectionQuery.
        return String.format(getWebConnectionQuery() + ".{? name == '%1$s' }", name);
    }

    public static String getWebConnectionsQuery() {
        return "webEngine.webConnections";
    }

    public static String getWebConnectionQuery() {
        // Extends webEngine.webConnections by one segment; getRelativeWebConnectionNameQuery
        // filters the resulting list.
        return getWebConnectionsQuery() + ".webtobConnectorOrTmaxConnectorOrAjp13Listener";
    }
}
