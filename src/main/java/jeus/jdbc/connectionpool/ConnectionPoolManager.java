/*
 * Keeps a process-wide registry of JDBC connection pools keyed by data source id, creates each
 * pool on first request through a pluggable initializer, and hands the same instance to every
 * later caller. Lookups first read the concurrent map without locking and take the shared sync
 * lock only to check again and create, so concurrent first requests for one id build a single
 * pool; the destroy paths hold the same lock. Pools of XA data source type are registered with the
 * transaction service when created, and resyncCP starts a recovery thread from the same recovery
 * reference. The remaining methods forward admin operations to a pool looked up by id, resolve
 * data source objects from naming references, and detect the database vendor by opening one
 * physical connection.
 */
package jeus.jdbc.connectionpool;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Reference;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.connector.pool.ConnectionPoolType;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.jdbc.common.DBMSType;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.util.JDBCConnectionPoolDefaultValueUtil;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.transaction.RecoveryThread;
import jeus.transaction.TMCommonService;
import jeus.transaction.logging.JEUSXAResourceFactory;
import jeus.transaction.logging.XAResourceFactoryCreationException;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.DataSourceTypeType;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.TypePropertyType;

public class ConnectionPoolManager {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");

    // synchronization for ConnectionPoolManager 
    public static final Object sync = new Object();

    //XXX: Goals of connectionPoolList
    // 1. management
    // 2. sharing
    private static final ConcurrentHashMap<String, ConnectionPoolImpl> connectionPoolList = new ConcurrentHashMap<String, ConnectionPoolImpl>();
    /**
     * Decides how pools are built; setPoolInitializer sets it on the server side, and if it is
     * still null at first creation a client-side initializer is put in its place. The destroy
     * paths also pass it each destroyed pool's id.
     */
    private static ConnectionPoolInitializer poolInitializer;

    /**
     * Gets connection pool.
     * when the requested connection pool is not currently in use, create it from property
     */
    public static ConnectionPoolImpl getConnectionPool(final String dataSourceId, final Hashtable env)
            throws ConnectionPoolException {

        // To avoid using synchronization when possible, search a pool first without synchronization
        ConnectionPoolImpl pool = connectionPoolList.get(dataSourceId);
        // Fast path: reads from a ConcurrentHashMap need no lock, so an existing pool is returned
        // without contending on sync.
        if (pool != null) {
            return pool;
        }

        // Another thread may have created and registered the pool between the first lookup and
        // taking the lock, so the map is read again before anything is created.
        synchronized (sync) {
            // Search again. If it exists, the synchronization overhead will be minimum.
            pool = connectionPoolList.get(dataSourceId);
            if (pool != null) {
                return pool;
            }

            // A null pool info makes createConnectionPoolImpl build the pool from the id alone.
            pool = createConnectionPoolImpl(dataSourceId, null, env);

            // The pool is put only after creation succeeds; if creation throws, nothing is
            // registered and a later call tries again.
            connectionPoolList.put(dataSourceId, pool);
            
            return pool;
        }
    }

    public static ConnectionPoolImpl getApplicationConnectionPool(JDBCConnectionPoolInfo poolInfo, Hashtable env)
            throws ConnectionPoolException {
        // The registry key is the id carried inside the info, so this pool and one requested by id
        // through getConnectionPool with the same id share one entry.
        String dataSourceId = poolInfo.getConnectionPoolId();
        ConnectionPoolImpl pool = connectionPoolList.get(dataSourceId);
        if (pool != null) {
            return pool;
        }

        synchronized (sync) {
            pool = connectionPoolList.get(dataSourceId);
            if (pool != null) {
                return pool;
            }

            // A null id selects the info-based branch in createConnectionPoolImpl.
            pool = createConnectionPoolImpl(null, poolInfo, env); 
            
            connectionPoolList.put(dataSourceId, pool);
            
            return pool;
        }
    }

    private static ConnectionPoolImpl createConnectionPoolImpl(String dataSourceId, JDBCConnectionPoolInfo poolInfo,
                                                               Hashtable env) throws ConnectionPoolException {
        // Fallback for a client with no server-side initializer; a later setPoolInitializer call
        // replaces it.
        if (poolInitializer == null) {
            // for thin client
            poolInitializer = new ClientSideConnectionPoolInitializer();
        }

        try {
            ConnectionPoolImpl pool;
            // The id drives creation when present, otherwise the info does; with both null a
            // runtime error is raised before any pool is built.
            if (dataSourceId != null) {
                pool = (ConnectionPoolImpl) poolInitializer.makeConnectionPool(dataSourceId, env);
            } else {
                if (poolInfo == null)
                    throw new JeusRuntimeException(
                            ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._421));

                // The id is taken from the info so that the XA registration and any failure
                // message below name the pool.
                dataSourceId = poolInfo.getConnectionPoolId();
                pool = poolInitializer.makeConnectionPool(poolInfo, env);
            }

            // Only XA data source pools are registered with the transaction service, under the
            // pool's id and wrapped in a factory built from the pool's recovery reference.
            if (pool.getType() == ConnectionPoolType.JDBC_XADS_TYPE) {
                TMCommonService.registerDataSource(new JEUSXAResourceFactory(pool.getXARecoveryReference()), dataSourceId);
            }

            return pool;
        } catch (Throwable th) {
            logger.log(JeusMessage_JDBC._314_LEVEL, JeusMessage_JDBC._314, dataSourceId);

            // A failure here, including one during XA registration, is logged and leaves the pool
            // unregistered; a ConnectionPoolException is rethrown unchanged to keep its message,
            // and anything else is wrapped with the id.
            if (th instanceof ConnectionPoolException) {
                throw (ConnectionPoolException) th;
            } else {
                throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._314, dataSourceId), th);
            }
        }
    }

    /**
     * Builds a pool description in memory instead of reading one from a descriptor: a database
     * entry with the given id, class name and properties, XA data source type when useJTA is true
     * and connection pool data source type otherwise, plus a pool section filled with defaults,
     * then converted to JDBCConnectionPoolInfo. No pool is created or registered, and any
     * exception while building is wrapped with the pool id.
     */
    public static JDBCConnectionPoolInfo createDefaultConnectionPoolInfo(String poolId,
                                                                         String dataSourceClassName, List<ResourceConfigurationProperty> propertyList,
                                                                         boolean useJTA) throws ConnectionPoolException {

        ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
        DatabaseType databaseType = objectFactory.createDatabaseType();
        try {
            //DataSourceId
            databaseType.setDataSourceId(poolId);

            //Set DataSource class name
            databaseType.setDataSourceClassName(dataSourceClassName);

            //Set Datasource type
            if (useJTA) {
                databaseType.setDataSourceType(DataSourceTypeType.XA_DATA_SOURCE);
            } else {
                databaseType.setDataSourceType(DataSourceTypeType.CONNECTION_POOL_DATA_SOURCE);
            }

            //Set Properties
            List<TypePropertyType> dbTypePropertyList = databaseType.getProperty();
            // Each property is copied field by field into the descriptor's own property list; an
            // empty list yields a data source with no properties.
            for (ResourceConfigurationProperty property : propertyList) {
                TypePropertyType pType = objectFactory.createTypePropertyType();
                pType.setName(property.getName());
                pType.setType(property.getType());
                pType.setValue(property.getValue());

                dbTypePropertyList.add(pType);
            }

            //Set ConnectionPool
            DatabaseConnectionPoolType connectionPoolType = objectFactory.createDatabaseConnectionPoolType();
            // Sizes, periods and other pool settings come only from the defaults utility, since
            // the caller passes no sizing values.
            JDBCConnectionPoolDefaultValueUtil.fillDatabaseConnectionPoolTypeWithDefaultValues(connectionPoolType);
            databaseType.setConnectionPool(connectionPoolType);

            return DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
        } catch (Exception e) {
            throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._4, poolId), e);
        }
    }

    /**
     * Builds a pool through the current initializer without adding it to the registry, so lookups,
     * the bulk operations and destroy() do not see it. No fallback initializer is installed and no
     * XA registration is done on this path.
     */
    public static ConnectionPoolImpl createInternalConnectionPool(final JDBCConnectionPoolInfo info)
            throws ConnectionPoolException {
        return poolInitializer.makeConnectionPool(info, null);
    }

    /**
     * Only drops the registry entry; the pool is neither destroyed nor passed to the initializer,
     * unlike destroyConnectionPool.
     */
    public static ConnectionPoolImpl removeConnectionPool(final String dataSourceId) {
        return connectionPoolList.remove(dataSourceId);
    }

    /**
     * Gets connection pool.
     */
    public static ConnectionPoolImpl getConnectionPool(final String dataSourceId) {
        // Lookup only: an unknown id returns null instead of creating a pool.
        return connectionPoolList.get(dataSourceId);
    }

    public static XAConnection getControlSession(final Reference ref)
            throws XAResourceFactoryCreationException, SQLException {
        // The reference's first address must carry a JDBCConnectionPoolInfo; its data source
        // reference is resolved into an XADataSource, and a new XA connection is opened on it
        // directly, not taken from the pool.
        JDBCConnectionPoolInfo obj = (JDBCConnectionPoolInfo) ref.get(0).getContent();
        XADataSource src;

        try {
            src = (XADataSource) getDataSourceFromReference(obj.getDataSourceReference());
        } catch (ConnectionPoolException e) {
            logger.log(JeusMessage_JDBC._5_LEVEL, JeusMessage_JDBC._5, obj.getConnectionPoolId(), e);
            // The cause is logged here, but the exception thrown to the transaction layer carries
            // only the pool id in its message.
            throw new XAResourceFactoryCreationException(JeusMessageBundles.getMessage(JeusMessage_JDBC._5, obj.getConnectionPoolId()));
        }

        return src.getXAConnection();
    }

    public static void refresh(String poolName) throws ConnectionPoolException {
        ConnectionPoolImpl pool = connectionPoolList.get(poolName);

        // Refresh reapplies the pool's own configured minimum and maximum sizes; an unknown name
        // is logged and raised as ConnectionPoolNotCreatedException, outside the wrapping try
        // below.
        if (pool == null) {
            logger.log(JeusMessage_JDBC._19_LEVEL, JeusMessage_JDBC._19, poolName);
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, poolName));
        }

        try {
            JDBCConnectionPoolInfo poolInfo = pool.getConnectionPoolInfo();
            // Any failure in refreshPool is logged and wrapped with the pool name.
            pool.refreshPool(poolInfo.getMinPoolSize(), poolInfo.getMaxPoolSize());
        } catch (Exception e) {
            logger.log(JeusMessage_JDBC._21_LEVEL, JeusMessage_JDBC._21, poolName, e);
            throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._21, poolName), e);
        }
    }


    /**
     * Sets the pool specified by the given params to deconstruct
     * It is also used for InternalConnectionPool created by Database Manager instances
     *
     * @param dataSourceId id of the pool to destroy
     */
    public static void destroyConnectionPool(final String dataSourceId) {
        // If exists
        ConnectionPoolImpl pool = connectionPoolList.get(dataSourceId);
        if (pool != null) {
            synchronized (sync) {
                // Search again. If it does not exist, just log and return;
                // otherwise, make the further processing synchronized.
                pool = connectionPoolList.get(dataSourceId);

                if (pool == null) {
                    // it means that the destroyConnectionPool() is called for the same dataSourceId concurrently.
                    // the other thread may destroyed the ConnectionPool already.
                    if (logger.isLoggable(JeusMessage_JDBC._392_LEVEL))
                        logger.log(JeusMessage_JDBC._392_LEVEL, JeusMessage_JDBC._392, dataSourceId);
                    return;
                }

                // pool destroy
                pool.destroy();

                if(poolInitializer != null) {
                    poolInitializer.destroy(dataSourceId);
                }

                // Removal comes last, after both destroy calls. Until then an unlocked lookup can
                // still return this pool, and a lookup that reaches the locked creation step waits
                // and then builds a new one.
                connectionPoolList.remove(dataSourceId);
            }
        } else {
            if (logger.isLoggable(JeusMessage_JDBC._392_LEVEL))
                logger.log(JeusMessage_JDBC._392_LEVEL, JeusMessage_JDBC._392, dataSourceId);
        }
    }

    /**
     * Deconstructs all connection pools
     */
    public static void destroy() {
        // Holding sync for the whole loop keeps pool creation and single-pool destroy from
        // interleaving with shutdown; the map is cleared in one step after every pool is
        // destroyed.
        synchronized (sync) {
            for (ConnectionPoolImpl pool : connectionPoolList.values()) {
                pool.destroy();

                if(poolInitializer != null) {
                    // The initializer gets each pool's own data source id, the same value
                    // destroyConnectionPool passes.
                    poolInitializer.destroy(pool.getDataSourceId());
                }
            }
            connectionPoolList.clear();
        }
    }

    /**
     * Gets dataSource instance.
     *
     * @return the created dataSource instance
     * @throws ConnectionPoolException
     */
    public static Object getDataSourceFromReference(Reference ref) throws ConnectionPoolException {
        // Resolves a naming reference the way a naming context would: loads the reference's object
        // factory class, creates it through its no-argument constructor and asks it for the
        // object, passing no name, context or environment.
        String classurl = ref.getFactoryClassLocation();
        String classname = ref.getFactoryClassName();

        // Without a factory class name there is nothing to load, so the reference is rejected with
        // its string form in the message.
        if (classname == null) {
            throw new ConnectionPoolException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._422, ref.toString()));
        }

        try {
            Class factorycl;
            // With no factory location the class comes from the server's root class loader;
            // otherwise a new URLClassLoader over that single URL loads it, with the system class
            // loader as parent.
            if (classurl == null) {
                factorycl = RootClassLoaderHelper.loader.loadClass(classname);
            } else {
                URL srcURL[] = new URL[1];
                srcURL[0] = new URL(ref.getFactoryClassLocation());
                factorycl = new URLClassLoader(srcURL).loadClass(classname);
            }

            javax.naming.spi.ObjectFactory factory = (javax.naming.spi.ObjectFactory) (factorycl.newInstance());
            return factory.getObjectInstance(ref, null, null, null);

        } catch (Throwable th) {
            // A ConnectionPoolException passes through unchanged; class loading, instantiation,
            // cast and factory errors are wrapped with their cause.
            if (th instanceof ConnectionPoolException) {
                throw (ConnectionPoolException) th;
            } else {
                throw new ConnectionPoolException(JeusMessage_JDBC._6, th);
            }
        }
    }

    /**
     * Collects monitoring info from every pool present while the map is iterated; pools added or
     * removed during iteration may or may not appear, and an empty registry gives an empty list.
     */
    public static List<ConnectionPoolMonitoringInfo> getCPInfo() {
        List<ConnectionPoolMonitoringInfo> infos = new ArrayList<ConnectionPoolMonitoringInfo>();

        for (ConnectionPoolImpl pool : connectionPoolList.values()) {
            infos.add(pool.getPoolMonitoringInfo());
        }
        return infos;
    }

    /**
     * enableCP, disableCP, shrinkCP and updateCP share one shape: look up by id without locking,
     * raise ConnectionPoolNotCreatedException for an unknown id, otherwise delegate to the pool.
     */
    public static void enableCP(String cpname) throws ConnectionPoolException {
        final ConnectionPoolImpl pool = connectionPoolList.get(cpname);

        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, cpname));
        }

        pool.enable();
    }

    public static void disableCP(String cpname) throws ConnectionPoolException {
        final ConnectionPoolImpl pool = connectionPoolList.get(cpname);

        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, cpname));
        }

        pool.disable();
    }

    public static void shrinkCP(String cpname) throws ConnectionPoolException {
        final ConnectionPoolImpl pool = connectionPoolList.get(cpname);

        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, cpname));
        }

        pool.forcedShrink();
    }

    public static void updateCP(String dataSourceId, Map<String, Object> properties) throws ConnectionPoolException {
        final ConnectionPoolImpl pool = connectionPoolList.get(dataSourceId);

        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, dataSourceId));
        }

        pool.update(properties);
    }

    /**
     * sync transaction logs.
     */
    public static void resyncCP(String cpname) throws ConnectionPoolException {
        final ConnectionPoolImpl pool = connectionPoolList.get(cpname);

        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(JeusMessageBundles.getMessage(JeusMessage_JDBC._19, cpname));
        }

        // at present, only XADS need to sync logs.
        if (pool.getType() != ConnectionPoolType.JDBC_XADS_TYPE) {
            return;
        }

        // The recovery thread is a daemon started in the background, so this method returns before
        // recovery ends and the thread does not keep the JVM alive. Only failures while building
        // the factory or starting the thread are logged and wrapped here.
        try {
            Reference ref = pool.getXARecoveryReference();
            RecoveryThread t = new RecoveryThread(new JEUSXAResourceFactory(ref));
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            logger.log(JeusMessage_JDBC._95_LEVEL, JeusMessage_JDBC._95, cpname);
            throw new ConnectionPoolException(JeusMessageBundles.getMessage(JeusMessage_JDBC._95, cpname), t);
        }
    }

    public static void enableAll() {
        // Each bulk operation first copies the map values into an array and then acts on that
        // fixed set, so pools registered or removed during the loop are not picked up.
        ConnectionPoolImpl[] poolList = connectionPoolList.values().toArray(new ConnectionPoolImpl[connectionPoolList.size()]);

        for (int i = 0; i < poolList.length; i++) {
            poolList[i].enable();
        }
    }

    public static void disableAll() {
        ConnectionPoolImpl[] poolList = connectionPoolList.values().toArray(new ConnectionPoolImpl[connectionPoolList.size()]);

        for (ConnectionPoolImpl pool : poolList) {
            pool.disable();
        }
    }

    public static void shrinkAll() {
        ConnectionPoolImpl[] poolList = connectionPoolList.values().toArray(new ConnectionPoolImpl[connectionPoolList.size()]);

        for (ConnectionPoolImpl pool : poolList) {
            pool.forcedShrink();
        }
    }

    /**
     * Only pools created later are built by the new initializer; pools already registered stay,
     * and later destroy calls report to whichever initializer is current.
     */
    public static void setPoolInitializer(ConnectionPoolInitializer serverSideInitializer) {
        poolInitializer = serverSideInitializer;
    }

    public static void detectAndSetDatabaseVendor(JDBCConnectionPoolInfo poolInfo) throws Exception {
        // Opens one physical connection from the pool's data source, XA or connection-pool type
        // according to the pool type, reads the product name from its metadata and stores a vendor
        // name in the info. Exceptions from opening or reading propagate, while errors on close
        // are ignored.
        Object dataSourceInstance = poolInfo.getDataSource();

        PooledConnection phyConn = null;
        Connection handle = null;

        try {
            if (poolInfo.getPoolType() == ConnectionPoolType.JDBC_XADS_TYPE) {
                XADataSource xaDs = (XADataSource) dataSourceInstance;
                phyConn = xaDs.getXAConnection();
            } else {
                ConnectionPoolDataSource cpDs = (ConnectionPoolDataSource) dataSourceInstance;
                phyConn = cpDs.getPooledConnection();
            }

            handle = phyConn.getConnection();
            DatabaseMetaData metadata = handle.getMetaData();

            String dbVendorName;
            String dbNameFromMetadata = null;
            if (metadata != null) {
                dbNameFromMetadata = metadata.getDatabaseProductName();
            }

            // The lowercased product name is tested for each type's name as a substring in the
            // order shown, and the first hit wins, so an earlier type wins when a name contains
            // two of them. Null metadata, a null name or no match gives OTHERS.
            if (dbNameFromMetadata != null) {
                dbNameFromMetadata = dbNameFromMetadata.toLowerCase();
                if (dbNameFromMetadata.indexOf(DBMSType.ORACLE.getName()) >= 0) {
                    dbVendorName = DBMSType.ORACLE.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.SYBASE.getName()) >= 0) {
                    dbVendorName = DBMSType.SYBASE.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.MSSQL.getName()) >= 0) {
                    dbVendorName = DBMSType.MSSQL.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.DB2.getName()) >= 0) {
                    dbVendorName = DBMSType.DB2.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.TIBERO.getName()) >= 0) {
                    dbVendorName = DBMSType.TIBERO.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.INFORMIX.getName()) >= 0) {
                    dbVendorName = DBMSType.INFORMIX.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.MYSQL.getName()) >= 0) {
                    dbVendorName = DBMSType.MYSQL.getName();
                } else if (dbNameFromMetadata.indexOf(DBMSType.DERBY.getName()) >= 0) {
                    dbVendorName = DBMSType.DERBY.getName();
                } else {
                    dbVendorName = DBMSType.OTHERS.getName();
                }
            } else {
                dbVendorName = DBMSType.OTHERS.getName();
            }

            // The raw product name is logged next to the chosen vendor, so an OTHERS result still
            // shows what the database reported.
            logger.log(JeusMessage_JDBC._96_LEVEL, JeusMessage_JDBC._96, dbVendorName, dbNameFromMetadata,
                    poolInfo.getConnectionPoolId());

            poolInfo.setDriverVendorName(dbVendorName);
        } finally {
            // The logical handle is closed before the physical connection that produced it.
            if (handle != null) {
                try {
                    handle.close();
                } catch (Throwable ignore) {
                }
            }
            if (phyConn != null) {
                try {
                    phyConn.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

}
