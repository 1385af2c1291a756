/*
 * Manages the running server's JDBC resources. startService first registers configuration
 * listeners, then reads database and cluster data-source definitions from the runtime domain
 * descriptor into maps and validates them. It then binds every JNDI export name that this server
 * or its cluster uses. The public process methods later apply created, deleted, added or removed
 * entries by keeping the maps, modify observers, JNDI bindings and connection pools in step. One
 * lock guards the three state maps, and each info object must be in its map before its modify
 * observer is added and until that observer is removed. Two static helpers build one connection
 * straight from the descriptor, without these maps or the pool manager.
 */
package jeus.server.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.jdbc.datasource.DatabaseResourceBinder;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.config.ClusterDsTypeCreateDeleteHandler;
import jeus.server.config.ClusterDsTypeModifyHandler;
import jeus.server.config.DataSourceInClusterAddRemoveObserver;
import jeus.server.config.DataSourceInServerAddRemoveObserver;
import jeus.server.config.DatabaseTypeCreateDeleteHandler;
import jeus.server.config.DatabaseTypeModifyHandler;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;
import jeus.util.message.JeusMessage_Server;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DataSourceTypeType;
import jeus.xml.binding.jeusDD.DatabaseType;

/**
 * Singleton service whose state lives in the instance maps below; every process method works
 * against the single object returned by getInstance.
 */
public class JDBCResourceService extends JEUSService implements JDBCResourceServiceMBean, JeusLifeCycleService {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jdbc");

    private Server server;

    /**
     * Eager singleton created during class initialization, after logger, so getInstance never
     * returns null.
     */
    private static final JDBCResourceService instance = new JDBCResourceService();

    private boolean startOnBoot;

    public static JDBCResourceService getInstance() {
        return instance;
    }

    @Override
    public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
        // Delegates to the singleton's five-argument overload with fixed string arguments, so the
        // MBean is always created on the shared instance whichever object receives the call.
        instance.createMBean(srvName, "JeusService", parent, null, "JDBCResourceService");
    }

    @Override
    protected String initPermissionName() throws JMXManagerException {
        // Builds a dotted permission name by appending this service's type and name to the parent
        // MBean's permission name; with parent P, type T and name N the result is "P.T.N".
        J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, this.parentObjectName, J2EEManagedObjectMBean.class, false);
        return parent.getPermissionName() + "." + getJeusType() + "." + this.myNameString;
    }

    @Override
    public boolean isStartOnBoot() {
        return true;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        this.startOnBoot = start;
    }

    @Override
    public String getServiceName() {
        return "JDBCResourceService";
    }

    @Override
    public void stopService() throws JeusException {
        // Stopping only unregisters the MBean; bindings, pools, observers and maps built by
        // startService are left as they are.
        destroyMBean();
    }

    @Override
    public void startService() throws JeusException {
        // first register for future modifications. 
        addDatabaseTypeCreateDeleteObserver();
        addClusterDsTypeCreateDeleteObserver();
        addDataSourceInServerAddRemoveObserver();
        // One add/remove observer for each cluster name currently in the domain, recorded in
        // dataSourceInClusterAddRemoveObserverMap so processDataSourcesOnRemoveCluster can find it
        // again.
        for (String clusterName : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getAllClusterNames()) {
            addDataSourceInClusterAddRemoveObserver(clusterName);
        }

        // process currently existing database and clusterds configs.
        DataSourceType dataSourceType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                .getDataSourceType();
        // With no data-sources section nothing is loaded or bound, but the listeners registered
        // above stay registered.
        if (dataSourceType == null) {
            return;
        }

        // The whole load runs under the lock; the helpers called here lock again, which works
        // because Java monitors are reentrant for the owning thread.
        synchronized (lock) {
            composeDataSourceIDToJDBCConnectionPoolInfoMap(dataSourceType.getDatabase());
            composeClusterDSIDToClusterDSBindInfoMap(dataSourceType.getClusterDs());

            // A validate that throws ends startService here, before any modify observer is
            // registered or any name is bound.
            for (JDBCConnectionPoolInfo jdbcConnectionPoolInfo : dataSourceIDToJDBCConnectionPoolInfoMap.values()) {
                // validation of the connectionPoolInfo.
                jdbcConnectionPoolInfo.validate();
            }

            for (ClusterDSInfo clusterDSInfo : clusterDSIDToClusterDSInfoMap.values()) {
                // validation of clusterDsInfo
                clusterDSInfo.validate();
            }

            // Modify observers come after the maps are filled because
            // addDatabaseTypeModifyObserver stores the new observer on the info it looks up by ID,
            // and an ID missing from the map would give null there.
            for (String dataSourceID : dataSourceIDToJDBCConnectionPoolInfoMap.keySet()) {
                addDatabaseTypeModifyObserver(dataSourceID);
            }

            for (String dataSourceID : clusterDSIDToClusterDSInfoMap.keySet()) {
                addClusterDsTypeModifyObserver(dataSourceID);
            }

            // now create Bind objects and bind to jndi root context.
            composeDataSourceJNDIBindInfo();
            // Each export name is bound once with all of its targets. The first failure is logged
            // and rethrown as JeusServerException with the same message; names bound before it
            // stay bound and later ones are not attempted.
            for (String exportName : jndiExportNameToJDBCBindInfoMap.keySet()) {
                try {
                    JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
                    DatabaseResourceBinder.bind(jdbcBindInfo);
                } catch (DBDataSourceException e) {
                    if (logger.isLoggable(JeusMessage_Server._576_LEVEL)) {
                        logger.log(JeusMessage_Server._576_LEVEL, JeusMessage_Server._576, exportName, e);
                    }
                    throw new JeusServerException(e.getMessage());
                }
            }
        }
    }

    /**
     * The observer is not stored in any field, so nothing in this class ever unregisters it; the
     * same holds for the other two registration methods below.
     */
    private void addDatabaseTypeCreateDeleteObserver() {
        Observer dataBaseTypeCreateDeleteObserver = ObserverFactory
                .getObserver(new DatabaseTypeCreateDeleteHandler());
        ConfigurationManagerAgentService.addDomainListener(dataBaseTypeCreateDeleteObserver);
    }

    private void addClusterDsTypeCreateDeleteObserver() {
        Observer clusterDsTypeCreateDeleteObserver = ObserverFactory
                .getObserver(new ClusterDsTypeCreateDeleteHandler());
        ConfigurationManagerAgentService.addDomainListener(clusterDsTypeCreateDeleteObserver);
    }

    private void addDataSourceInServerAddRemoveObserver() {
        Observer dataSourceInServerAddRemoveObserver = new DataSourceInServerAddRemoveObserver();
        ConfigurationManagerAgentService.addDomainListener(dataSourceInServerAddRemoveObserver);
    }

    /**
     * Kept in the map under the cluster name so that removeDataSourceInClusterAddRemoveObserver
     * can unregister exactly this listener.
     */
    private void addDataSourceInClusterAddRemoveObserver(String clusterName) {
        Observer dataSourceInClusterAddRemoveObserver = new DataSourceInClusterAddRemoveObserver(clusterName);
        ConfigurationManagerAgentService.addDomainListener(dataSourceInClusterAddRemoveObserver);
        dataSourceInClusterAddRemoveObserverMap.put(clusterName, dataSourceInClusterAddRemoveObserver);
    }

    /**
     * Removing from the map before unregistering makes an unknown or repeated cluster name a
     * no-op.
     */
    private void removeDataSourceInClusterAddRemoveObserver(String clusterName) {
        Observer dataSourceInClusterAddRemoveObserver = dataSourceInClusterAddRemoveObserverMap.remove(clusterName);
        if (dataSourceInClusterAddRemoveObserver != null)
            ConfigurationManagerAgentService.removeDomainListener(dataSourceInClusterAddRemoveObserver);
    }

    /**
     * keeps a map with "(key) dataSourceID(== connectionPoolID) to its JDBCConnectionPoolInfo value.
     */
    private Map<String, JDBCConnectionPoolInfo> dataSourceIDToJDBCConnectionPoolInfoMap = new HashMap<String, JDBCConnectionPoolInfo>();

    /**
     * keeps a map with "(key) dataSourceID(== clusterDSID) -> ClusterDSInfo value.
     */
    private Map<String, ClusterDSInfo> clusterDSIDToClusterDSInfoMap = new HashMap<String, ClusterDSInfo>();

    /**
     * this map is for quick access and lookup about which databases are bind to jndi namespaces. Key is the
     * jndiexportname and value is the a JDBCBindInfo object composed of its jndi export name and its list of associated
     * configured databaseIDs or clusterDataSourceIDs.
     */
    private Map<String, JDBCBindInfo> jndiExportNameToJDBCBindInfoMap = new HashMap<String, JDBCBindInfo>();

    /**
     * Per-cluster add/remove observers, keyed by cluster name; only
     * addDataSourceInClusterAddRemoveObserver and removeDataSourceInClusterAddRemoveObserver touch
     * it.
     */
    private Map<String, Observer> dataSourceInClusterAddRemoveObserverMap = new HashMap<String, Observer>();

    /**
     * Guards the three info maps; every read and write of them in this class goes through
     * synchronized (lock).
     */
    private final Object lock = new Object();

    /**
     * Converts each DatabaseType into pool info keyed by its connection-pool ID. The map is not
     * cleared first, a repeated ID overwrites the earlier entry, and a null or empty list leaves
     * the map unchanged.
     */
    private void composeDataSourceIDToJDBCConnectionPoolInfoMap(List<DatabaseType> databaseTypeList)
            throws DomainDescriptorException {
        if (databaseTypeList == null || databaseTypeList.isEmpty())
            return;

        synchronized (lock) {
            JDBCConnectionPoolInfo jdbcConnectionPoolInfo;
            for (DatabaseType databaseType : databaseTypeList) {
                jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
                dataSourceIDToJDBCConnectionPoolInfoMap.put(jdbcConnectionPoolInfo.getConnectionPoolId(),
                        jdbcConnectionPoolInfo);
            }
        }
    }

    /**
     * Same pattern for cluster data sources, keyed by getDataSourceId; a repeated ID keeps the
     * last one in list order.
     */
    private void composeClusterDSIDToClusterDSBindInfoMap(List<ClusterDsType> clusterDsTypeList)
            throws DomainDescriptorException {
        if (clusterDsTypeList == null || clusterDsTypeList.isEmpty())
            return;

        synchronized (lock) {
            ClusterDSInfo cdsInfo;
            for (ClusterDsType clusterDsType : clusterDsTypeList) {
                cdsInfo = DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
                clusterDSIDToClusterDSInfoMap.put(cdsInfo.getDataSourceId(), cdsInfo);
            }
        }
    }

    /**
     * Precondition: pool info for dataSourceID must already be in the map, since the observer is
     * remembered on it so removeDatabaseTypeModifyObserver can find it later.
     */
    private void addDatabaseTypeModifyObserver(String dataSourceID) {
        Observer dataBaseTypeModifyObserver = ObserverFactory
                .getObserver(new DatabaseTypeModifyHandler(dataSourceID));
        ConfigurationManagerAgentService.addDomainListener(dataBaseTypeModifyObserver);
        getJDBCConnectionPoolInfo(dataSourceID).setDatabaseTypeModifyObserver(dataBaseTypeModifyObserver);
    }

    /**
     * Unregisters the observer remembered on the pool info, if any. The info must still be in the
     * map, which is why processDatabaseTypeOnDelete calls this before removing the info.
     */
    private void removeDatabaseTypeModifyObserver(String dataSourceID) {
        if (getJDBCConnectionPoolInfo(dataSourceID).getDatabaseTypeModifyObserver() != null) {
            ConfigurationManagerAgentService.removeDomainListener(getJDBCConnectionPoolInfo(dataSourceID)
                    .getDatabaseTypeModifyObserver());
        }
    }

    /**
     * Cluster data-source counterpart of addDatabaseTypeModifyObserver, with the same precondition
     * that the info is already in clusterDSIDToClusterDSInfoMap.
     */
    private void addClusterDsTypeModifyObserver(String dataSourceID) {
        Observer clusterDsTypeModifyObserver = ObserverFactory
                .getObserver(new ClusterDsTypeModifyHandler(dataSourceID));
        ConfigurationManagerAgentService.addDomainListener(clusterDsTypeModifyObserver);
        getClusterDsInfo(dataSourceID).setClusterDSTypeModifyObserver(clusterDsTypeModifyObserver);
    }

    /**
     * Like removeDatabaseTypeModifyObserver, this needs the cluster data-source info still
     * registered when it runs.
     */
    private void removeClusterDsTypeModifyObserver(String dataSourceID) {
        if (getClusterDsInfo(dataSourceID).getClusterDSTypeModifyObserver() != null) {
            ConfigurationManagerAgentService.removeDomainListener(getClusterDsInfo(dataSourceID).
                getClusterDSTypeModifyObserver());
        }
    }

    /**
     * This method figures out all the databases needed to be bind to JNDI tree.
     */
    private void composeDataSourceJNDIBindInfo() throws DBDataSourceException {
        String thisServerName = JeusEnvironment.getCurrentServerName();
        JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance()
                .getRuntimeDomainDescriptor();

        String exportName;
        DBDataSourceType dbDataSourceType;
        JDBCConnectionPoolInfo jdbcConnectionPoolInfo;
        ClusterDSInfo clusterDSInfo;
        JDBCBindInfo jdbcBindInfo;

        // Collects the IDs this server must bind. A clustered server takes only its cluster's
        // list, and any list on its own server entry is not read. A standalone server takes its
        // own list, or none if its server entry is missing. The set drops duplicate IDs.
        Set<String> dataSourceIDSet = new HashSet<String>();
        synchronized (lock) {
            // First figure out the datasources, then later figure out the dataSourceType
            if (jeusDomainDescriptor.getClusterTypeOf(thisServerName) == null) {
                if (jeusDomainDescriptor.getServerType(thisServerName) != null
                        && jeusDomainDescriptor.getServerType(thisServerName).isSetDataSources()) {
                    for (String dataSourceID2 : jeusDomainDescriptor.getServerType(thisServerName).getDataSources()
                            .getDataSource()) {
                        if (!dataSourceIDSet.contains(dataSourceID2)) {
                            dataSourceIDSet.add(dataSourceID2);
                        }
                    }
                }
            } else if (jeusDomainDescriptor.getClusterTypeOf(thisServerName).isSetDataSources()) {
                for (String dataSourceID2 : jeusDomainDescriptor.getClusterTypeOf(thisServerName).getDataSources()
                        .getDataSource()) {
                    if (!dataSourceIDSet.contains(dataSourceID2)) {
                        dataSourceIDSet.add(dataSourceID2);
                    }
                }
            }

            for (String dataSourceID2 : dataSourceIDSet) {
                // Each ID is looked up first as a database and then as a cluster data source, so
                // an ID present in both maps is treated as a database. An ID in neither map aborts
                // with a DBDataSourceException that names it.
                if (dataSourceIDToJDBCConnectionPoolInfoMap.containsKey(dataSourceID2)) {
                    jdbcConnectionPoolInfo = dataSourceIDToJDBCConnectionPoolInfoMap.get(dataSourceID2);
                    exportName = jdbcConnectionPoolInfo.getJndiExportName();
                    dbDataSourceType = jdbcConnectionPoolInfo.getDataSourceType();

                    // IDs sharing an export name share one JDBCBindInfo; for example, IDs db1 and
                    // db2 that both export jdbc/x produce a single jdbc/x entry with two server
                    // targets.
                    jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
                    if (jdbcBindInfo == null) {
                        jdbcBindInfo = new JDBCBindInfo(exportName);
                        jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
                    }
                    jdbcBindInfo.addServerTarget(dbDataSourceType, dataSourceID2);
                } else if (clusterDSIDToClusterDSInfoMap.containsKey(dataSourceID2)) {
                    clusterDSInfo = clusterDSIDToClusterDSInfoMap.get(dataSourceID2);
                    exportName = clusterDSInfo.getJndiExportName();
                    // Cluster data sources have no type of their own here and are always targeted
                    // as CLUSTER_DATA_SOURCE.
                    dbDataSourceType = DBDataSourceType.CLUSTER_DATA_SOURCE;

                    jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
                    if (jdbcBindInfo == null) {
                        jdbcBindInfo = new JDBCBindInfo(exportName);
                        jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
                    }
                    jdbcBindInfo.addServerTarget(dbDataSourceType, dataSourceID2);
                } else {
                    throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445,
                            dataSourceID2));
                }
            }

            // Validates every entry in the map, including any that existed before this call,
            // because the map is not cleared first.
            for (String exportName2 : jndiExportNameToJDBCBindInfoMap.keySet()) {
                jndiExportNameToJDBCBindInfoMap.get(exportName2).validate();
            }
        }
    }

    /**
     * This method is called when a new database is added.
     */
    public void processDatabaseTypeOnCreate(DatabaseType databaseType) throws DBDataSourceException {
        // The domain descriptor's default filling runs on databaseType before conversion. The info
        // goes into the map before validation: a failed check must remove it again, and a passing
        // one needs it present for addDatabaseTypeModifyObserver.
        synchronized (lock) {
            JEUSConfigurationRoot.getInstance().getDomainDescriptor()
                    .fillDatabaseTypeWithDefaultValues(databaseType);

            JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper
                    .getJDBCConnectionPoolInfo(databaseType);
            addJDBCConnectionPoolInfo(jdbcConnectionPoolInfo);
            try {
            	jdbcConnectionPoolInfo.validate();
                
            } catch (DBDataSourceException dbDataSourceException) {
                removeJDBCConnectionPoolInfo(jdbcConnectionPoolInfo.getConnectionPoolId());
                throw dbDataSourceException;
            }
            // The observer is added under getDataSourceId while the map key is the connection-pool
            // ID, so this relies on both IDs being equal.
            addDatabaseTypeModifyObserver(databaseType.getDataSourceId());
        }
    }

    /**
     * This method is called when a database is removed.
     */
    public void processDatabaseTypeOnDelete(DatabaseType databaseType) {
        // The observer is removed first because removeDatabaseTypeModifyObserver reads it from the
        // info that the next line deletes. No binding or pool is touched here.
        synchronized (lock) {
            removeDatabaseTypeModifyObserver(databaseType.getDataSourceId());
            removeJDBCConnectionPoolInfo(databaseType.getDataSourceId());
        }
    }

    /**
     * Binds one database's export name for this server and does nothing if no pool info is
     * registered for the ID. It throws if the name already has a bind entry, so unlike
     * startService it never merges several targets under one name.
     */
    public void processDatabaseTypeOnAdd(DatabaseType databaseType) throws DBDataSourceException {
        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = getJDBCConnectionPoolInfo(databaseType.getDataSourceId());
        if (jdbcConnectionPoolInfo != null) {
            String exportName = jdbcConnectionPoolInfo.getJndiExportName();
            DBDataSourceType dbDataSourceType = jdbcConnectionPoolInfo.getDataSourceType();

            synchronized (lock) {
                JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
                if (jdbcBindInfo != null) {
                    throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477, new Object[]{
                            exportName, jdbcConnectionPoolInfo.getConnectionPoolId()}));
                } else {
                    jdbcBindInfo = new JDBCBindInfo(exportName);
                    jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
                }

                jdbcBindInfo.addServerTarget(dbDataSourceType, jdbcConnectionPoolInfo.getConnectionPoolId());

                // now bind it.
                try {
                    DatabaseResourceBinder.bind(jdbcBindInfo);
                } catch (DBDataSourceException dbDataSourceException) {
                    // Rolling back the map entry on a failed bind keeps the duplicate-name check
                    // above from rejecting a later retry for the same name.
                    jndiExportNameToJDBCBindInfoMap.remove(exportName);
                    throw dbDataSourceException;
                }
            }
        }
    }

    /**
     * Reverse of processDatabaseTypeOnAdd: the pool is destroyed by data-source ID, then the
     * export name from the descriptor is unbound, then its bind entry is dropped. If unbinding
     * throws, the pool is already gone but the map entry remains.
     */
    public void processDatabaseTypeOnRemove(DatabaseType databaseType) throws DBDataSourceException {
        // destroy the existing connection pool.
        ConnectionPoolManager.destroyConnectionPool(databaseType.getDataSourceId());

        try {
            // unbind from JNDI.
            DatabaseResourceBinder.unbind(databaseType.getExportName());
        } catch (DBDataSourceException dbDataSourceException) {
            throw dbDataSourceException;
        }

        synchronized (lock) {
            // Removes the whole entry for the name, including any other targets merged under it at
            // start.
            jndiExportNameToJDBCBindInfoMap.remove(databaseType.getExportName());
        }
    }

    private void addJDBCConnectionPoolInfo(JDBCConnectionPoolInfo jdbcConnectionPoolInfo) {
        synchronized (lock) {
            dataSourceIDToJDBCConnectionPoolInfoMap.put(jdbcConnectionPoolInfo.getConnectionPoolId(),
                    jdbcConnectionPoolInfo);
        }
    }

    /**
     * Drops only the map entry; a registered modify observer must be removed separately through
     * removeDatabaseTypeModifyObserver.
     */
    private void removeJDBCConnectionPoolInfo(String dataSourceID) {
        synchronized (lock) {
            dataSourceIDToJDBCConnectionPoolInfoMap.remove(dataSourceID);
        }
    }

    /**
     * Same create sequence as processDatabaseTypeOnCreate for cluster data sources: defaults
     * filled in, info added, rolled back if validation fails, and a modify observer added only on
     * success.
     */
    public void processClusterDsTypeOnCreate(ClusterDsType clusterDsType) throws DBDataSourceException {
        synchronized (lock) {
            JEUSConfigurationRoot.getInstance().getDomainDescriptor()
                    .fillClusterDsTypeWithDefaultValues(clusterDsType);

            ClusterDSInfo clusterDSInfo = DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
            addClusterDSInfo(clusterDSInfo);
            try {
            	clusterDSInfo.validate();
                
            } catch (DBDataSourceException dbDataSourceException) {
                removeClusterDSInfo(clusterDSInfo.getDataSourceId());
                throw dbDataSourceException;
            }
            addClusterDsTypeModifyObserver(clusterDsType.getDataSourceId());
        }
    }

    /**
     * Same ordering as processDatabaseTypeOnDelete: the observer is removed while its info is
     * still in the map, then the info is dropped; bindings are untouched.
     */
    public void processClusterDsTypeOnDelete(ClusterDsType clusterDsType) {
        synchronized (lock) {
            removeClusterDsTypeModifyObserver(clusterDsType.getDataSourceId());
            removeClusterDSInfo(clusterDsType.getDataSourceId());
        }
    }

    /**
     * Same as processDatabaseTypeOnAdd, except that the single target is always typed
     * CLUSTER_DATA_SOURCE and it is a no-op when the ID has no cluster data-source info.
     */
    public void processClusterDsTypeOnAdd(ClusterDsType clusterDsType) throws DBDataSourceException {
        ClusterDSInfo clusterDSInfo = getClusterDsInfo(clusterDsType.getDataSourceId());

        if (clusterDSInfo != null) {
            String exportName = clusterDSInfo.getJndiExportName();
            DBDataSourceType dbDataSourceType = DBDataSourceType.CLUSTER_DATA_SOURCE;

            synchronized (lock) {
                JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
                if (jdbcBindInfo != null) {
                    throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477, new Object[]{
                            exportName, clusterDSInfo.getDataSourceId()}));
                } else {
                    jdbcBindInfo = new JDBCBindInfo(exportName);
                    jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
                }

                jdbcBindInfo.addServerTarget(dbDataSourceType, clusterDSInfo.getDataSourceId());

                // now bind it.
                try {
                    DatabaseResourceBinder.bind(jdbcBindInfo);
                } catch (DBDataSourceException dbDataSourceException) {
                    jndiExportNameToJDBCBindInfoMap.remove(exportName);
                    throw dbDataSourceException;
                }
            }
        }
    }

    /**
     * Unlike processDatabaseTypeOnRemove, no connection pool is destroyed; only the JNDI binding
     * and its map entry are removed.
     */
    public void processClusterDsTypeOnRemove(ClusterDsType clusterDsType) throws DBDataSourceException {
        try {
            // unbind from JNDI.
            DatabaseResourceBinder.unbind(clusterDsType.getExportName());
        } catch (DBDataSourceException dbDataSourceException) {
            throw dbDataSourceException;
        }

        synchronized (lock) {
            jndiExportNameToJDBCBindInfoMap.remove(clusterDsType.getExportName());
        }
    }

    private void addClusterDSInfo(ClusterDSInfo clusterDSInfo) {
        synchronized (lock) {
            clusterDSIDToClusterDSInfoMap.put(clusterDSInfo.getDataSourceId(), clusterDSInfo);
        }
    }

    private void removeClusterDSInfo(String dataSourceID) {
        synchronized (lock) {
            clusterDSIDToClusterDSInfoMap.remove(dataSourceID);
        }
    }

    /**
     * Returns null for an unknown ID; processDatabaseTypeOnAdd treats that null as nothing to
     * bind.
     */
    @Override
    public JDBCConnectionPoolInfo getJDBCConnectionPoolInfo(String dataSourceId) {
        synchronized (lock) {
            return dataSourceIDToJDBCConnectionPoolInfoMap.get(dataSourceId);
        }
    }

    @Override
    public ClusterDSInfo getClusterDsInfo(String dataSourceID) {
        synchronized (lock) {
            return clusterDSIDToClusterDSInfoMap.get(dataSourceID);
        }
    }

    /**
     * @return Returns the values of the dataSourceIDToJDBCConnectionPoolInfoMap.
     */
    public Collection<JDBCConnectionPoolInfo> getAllJDBCConnectionPoolInfo() {
        // Returns the map's live values view, so later puts and removes show through it even after
        // the lock is released.
        synchronized (lock) {
            return dataSourceIDToJDBCConnectionPoolInfoMap.values();
        }
    }

    /**
     * @return Returns the values of the clusterDSIDToClusterDSInfoMap.
     */
    public Collection<ClusterDSInfo> getAllClusterDSInfo() {
        // Also a live view of the map's values, not a copy.
        synchronized (lock) {
            return clusterDSIDToClusterDSInfoMap.values();
        }
    }

    public Map<String, JDBCBindInfo> getAllJDBCBindInfo() {
        synchronized (lock) {
            // A shallow copy taken under the lock, so callers may iterate over it or change it
            // without touching the service's own map; the JDBCBindInfo objects themselves are
            // shared.
            Map<String, JDBCBindInfo> cloneMap = new HashMap<String, JDBCBindInfo>();
            cloneMap.putAll(jndiExportNameToJDBCBindInfoMap);
            return cloneMap;
        }
    }

    /**
     * When this server joins a cluster, it first unbinds (and for databases destroys the pools of)
     * the data sources listed on its own server entry, then binds those listed on the cluster.
     * Unbinding first frees export names that would otherwise make the add step throw as a
     * duplicate.
     */
    public void processDataSourcesOnAddServerToCluster(String clusterName) {
        List<String> dataSourceIDList = getDataSourceListServer(JeusEnvironment.getCurrentServerName());

        for (String dataSourceID : dataSourceIDList) {
            try {
                DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                        .getDatabaseType(dataSourceID);
                // The same lookup order as startService is used: database first, then cluster data
                // source. IDs that match neither are skipped silently.
                if (databaseType != null) {
                    processDatabaseTypeOnRemove(databaseType);
                } else {
                    ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                            .getClusterDsType(dataSourceID);
                    if (clusterDsType != null) {
                        processClusterDsTypeOnRemove(clusterDsType);
                    }
                }
            } catch (DBDataSourceException dbDataSourceException) {
                // Ignorable exception.
            }
        }

        // Failures are swallowed for each ID so that one bad entry does not stop the rest; for
        // example, an export name already in the bind map makes processDatabaseTypeOnAdd throw and
        // only that ID stays unbound.
        dataSourceIDList = getDataSourceListInCluster(clusterName);

        for (String dataSourceID : dataSourceIDList) {
            try {
                DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                        .getDatabaseType(dataSourceID);
                if (databaseType != null) {
                    processDatabaseTypeOnAdd(databaseType);
                } else {
                    ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                            .getClusterDsType(dataSourceID);
                    if (clusterDsType != null) {
                        processClusterDsTypeOnAdd(clusterDsType);
                    }
                }
            } catch (DBDataSourceException dbDataSourceException) {
                // Ignorable exception.
            }
        }
    }

    /**
     * Mirror of processDataSourcesOnAddServerToCluster: the cluster's data sources are torn down
     * first and the server's own list is then bound again, with per-ID failures ignored in both
     * passes.
     */
    public void processDataSourcesOnRemoveServerFromCluster(String clusterName) {
        List<String> newlyAddedDataSourceIDAList = getDataSourceListInCluster(clusterName);

        for (String dataSourceID : newlyAddedDataSourceIDAList) {
            try {
                DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                        .getDatabaseType(dataSourceID);
                if (databaseType != null) {
                    processDatabaseTypeOnRemove(databaseType);
                } else {
                    ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                            .getClusterDsType(dataSourceID);
                    if (clusterDsType != null) {
                        processClusterDsTypeOnRemove(clusterDsType);
                    }
                }
            } catch (DBDataSourceException dbDataSourceException) {
                // Ignorable exception.
            }
        }

        List<String> dataSourceIDList = getDataSourceListServer(JeusEnvironment.getCurrentServerName());

        for (String dataSourceID : dataSourceIDList) {
            try {
                DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                        .getDatabaseType(dataSourceID);
                if (databaseType != null) {
                    processDatabaseTypeOnAdd(databaseType);
                } else {
                    ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                            .getClusterDsType(dataSourceID);
                    if (clusterDsType != null) {
                        processClusterDsTypeOnAdd(clusterDsType);
                    }
                }
            } catch (DBDataSourceException dbDataSourceException) {
                // Ignorable exception.
            }
        }
    }

    /**
     * Returns a fresh list, empty when the cluster is unknown or lists no data sources, so callers
     * can loop over it without a null check.
     */
    private List<String> getDataSourceListInCluster(String clusterName) {
        JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance()
                .getRuntimeDomainDescriptor();
        List<String> dataSourceListInCluster = new ArrayList<String>();
        if (jeusDomainDescriptor.getClusterType(clusterName) != null
                && jeusDomainDescriptor.getClusterType(clusterName).isSetDataSources()) {
            dataSourceListInCluster.addAll(jeusDomainDescriptor.getClusterType(clusterName).getDataSources()
                    .getDataSource());
        }

        return dataSourceListInCluster;
    }

    /**
     * Server counterpart of getDataSourceListInCluster, with the same empty-list result for an
     * unknown server or a missing list.
     */
    private List<String> getDataSourceListServer(String serverName) {
        JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance()
                .getRuntimeDomainDescriptor();
        List<String> dataSourceListInServer = new ArrayList<String>();
        if (jeusDomainDescriptor.getServerType(serverName) != null
                && jeusDomainDescriptor.getServerType(serverName).isSetDataSources()) {
            dataSourceListInServer.addAll(jeusDomainDescriptor.getServerType(serverName).getDataSources()
                    .getDataSource());
        }

        return dataSourceListInServer;
    }

    /**
     * Rebinds only when the current server belongs to the named cluster, but the cluster's
     * add/remove observer is registered either way. clusterName must not be null, since equals is
     * called on it.
     */
    public void processDataSourcesOnAddCluster(String clusterName) {
        if (clusterName.equals(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterNameOf(
                JeusEnvironment.getCurrentServerName()))) {
            processDataSourcesOnAddServerToCluster(clusterName);
        }

        addDataSourceInClusterAddRemoveObserver(clusterName);
    }

    /**
     * Tears down and rebinds only for the current server's own cluster, then always unregisters
     * that cluster's observer.
     */
    public void processDataSourcesOnRemoveCluster(String clusterName) {
        if (clusterName.equals(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterNameOf(
                JeusEnvironment.getCurrentServerName()))) {
            processDataSourcesOnRemoveServerFromCluster(clusterName);
        }

        removeDataSourceInClusterAddRemoveObserver(clusterName);
    }
    
    /**
     * Pooled physical connection behind the connection handed out by the static helper below;
     * non-null means one is still outstanding and must be released through
     * closeConnectionBeforeJDBCResourceServiceNotInitialized.
     */
    private static PooledConnection physicalConnectionForSecurityService;

    /**
     * Builds a data source directly from the descriptor entry, bypassing the maps and the pool
     * manager. It returns null when a pooled connection is already outstanding, when the ID is not
     * a database, or when connecting fails.
     */
    public static Connection getConnectionBeforeJDBCResourceServiceNotInitialized(String dataSourceID)
    throws DBDataSourceException {
        // Only one pooled physical connection is tracked, so a second request while one is held is
        // refused with a log message instead of replacing it.
        if (physicalConnectionForSecurityService != null) {
            logger.log(JeusMessage_JDBC._478_LEVEL, JeusMessage_JDBC._478);
            return null;
        }

        JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance()
                .getRuntimeDomainDescriptor();
        DatabaseType databaseType = jeusDomainDescriptor.getDatabaseType(dataSourceID);

        if (databaseType != null) {
            JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper
                    .getJDBCConnectionPoolInfo(databaseType);
            Object object = DataSourceGenerator.getDataSource(jdbcConnectionPoolInfo);
            try {
                // A DATA_SOURCE entry yields a plain DataSource connection that is tracked
                // nowhere; any other type is cast to ConnectionPoolDataSource and its
                // PooledConnection is kept in the static field.
                if (databaseType.getDataSourceType().equals(DataSourceTypeType.DATA_SOURCE)) {
                    return ((DataSource) object).getConnection();
                } else {
                    physicalConnectionForSecurityService = ((ConnectionPoolDataSource) object)
                            .getPooledConnection();
                    return physicalConnectionForSecurityService.getConnection();
                }
            } catch (SQLException sqlException) {
                // On failure the half-opened pooled connection is closed and cleared so a later
                // call is not refused; the original error is logged rather than thrown.
                if (physicalConnectionForSecurityService != null) {
                    try {
                        physicalConnectionForSecurityService.close();
                        physicalConnectionForSecurityService = null;
                    } catch (SQLException sqlException_) {
                        logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException_.getCause());
                    }
                }
                logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException.getCause());
            }
        }
        return null;
    }

    public static void closeConnectionBeforeJDBCResourceServiceNotInitialized(Connection connection) {
        try {
            // The logical connection is closed before the physical one behind it. connection must
            // not be null, and if its close throws, the pooled connection stays open and recorded.
            connection.close();
            if (physicalConnectionForSecurityService != null) {
                physicalConnectionForSecurityService.close();
                physicalConnectionForSecurityService = null;
            }
        } catch (SQLException sqlException) {
            logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException.getCause());
        }
    }
}
