/*
 * Exposes the server's JDBC resource as a JMX managed object that tracks the data source MBeans
 * created under it, sums their connection-pool statistics and passes pool administration calls on
 * to ConnectionPoolManager, ClusterDataSourceManager and JDBCResourceService. One instance is
 * built eagerly for the running server and is reached through getInstance. Pools join through
 * addJDBCDataSource and leave through removeJDBCDataSource, which keep the statistics holder and
 * the id-keyed table in step. The pool operations and pool-information queries check
 * controlPermission first; the getters and the two isXCreated queries do not. controlPermission is
 * set only in makePermissions, so those checks depend on it having run.
 */
package jeus.jdbc.management;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.naming.Context;
import javax.naming.InitialContext;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.connectionpool.ClusterDataSourceManager;
import jeus.jdbc.connectionpool.ClusteredConnectionPool;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.connectionpool.JDBCConnectionPoolDestroyer;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEResource;
import jeus.management.j2ee.statistics.JDBCConnectionPoolStatsHolder;
import jeus.management.j2ee.statistics.JDBCStatsHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.service.JDBCResourceService;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

public class JDBCResourceInternal extends J2EEResource implements JDBCResourceInternalMBean {

    private Server target;
    /**
     * Object names of the child JDBCDataSource MBeans, in the order addChild received them.
     */
    private List mDataSources = new ArrayList();
    /**
     * Aggregate of the per-pool statistics holders; getstats returns a value snapshot of it.
     */
    private JDBCStatsHolder stats = new JDBCStatsHolder( );
    /**
     * Maps a data source id to its MBean so removeJDBCDataSource can find both the MBean and its
     * stats. ConcurrentHashMap allows adds and removes from separate threads without extra
     * locking, but it rejects null keys, so a pool with a null data source id makes put throw
     * NullPointerException.
     */
    private final Map<String, JDBCDataSourceInternal> dataSourceTable = new ConcurrentHashMap<String, JDBCDataSourceInternal>( );
    private Permission controlPermission;
    /**
     * Built at class load with the current server and its object name.
     */
    private static final JDBCResourceInternal
            instance = new JDBCResourceInternal( Server.getInstance( ), Server.getObjectName( ) );

    public static JDBCResourceInternal getInstance( ) {
        return instance;
    }

    /**
     * Registers under j2eeType JDBCResource with the parent keys of J2EEResource.parentKeyMap, and
     * fails if that name is already registered.
     */
    public void createMBean( String mBeanName, ObjectName parent ) throws InstanceAlreadyExistsException {
        instance.createMBean( mBeanName, "JDBCResource", parent, J2EEResource.parentKeyMap, null );
    }

    public JDBCResourceInternal( Server _target, ObjectName parent ) {
        super( parent );
        this.target = _target;
    }

    /**
     * The name extends the parent's permission name: for a parent permission "a.b" and
     * myNameString "X" the result is "a.b.JDBCResourceX".
     */
    protected String initPermissionName( ) throws JMXManagerException {
        J2EEManagedObjectMBean parent =
                JMXUtility.getProxy( mbs, parentObjectName,
                        J2EEManagedObjectMBean.class, false );

        // permission name: <parent permission name>.JDBCResource<own name>
        return parent.getPermissionName( ) + "." + "JDBCResource" + myNameString;

    }

    protected void makePermissions( ) {
        super.makePermissions( );

        // The "control" resource permission that every pool operation below checks.
        controlPermission = PermissionMaker.makeResourcePermission( permissionName, "control" );
    }

    public void addChild( ObjectName pChild ) {
        // Only children whose j2eeType is JDBCDataSource are recorded and passed to the
        // superclass; any other child is silently ignored.
        String lType = JMXUtility.getJ2eeType( pChild );
        if( "JDBCDataSource".equals( lType ) ) {
            mDataSources.add( pChild );
            super.addChild( pChild );
        }
    }

    public void removeChild( ObjectName pChild ) {
        String lType = JMXUtility.getJ2eeType( pChild );
        if( "JDBCDataSource".equals( lType ) ) {
            // Mirrors addChild; removing a name that was never added changes nothing.
            mDataSources.remove( pChild );
            super.removeChild( pChild );
        }
    }

    public String getServerName( ) {
        // Reads the name from the running environment rather than from the target field.
        return JeusEnvironment.getCurrentServerName( );
    }

    public String[] getjdbcDataSources( ) {
        return JMXUtility.getAsStringArray( mDataSources );
    }

    public void addJDBCDataSourceStats( JDBCConnectionPoolStatsHolder stats ) {
        this.stats.addJDBCConnectionPoolStats( stats );
    }

    /**
     * Registers the data source of a pool just made below this resource, and its statistics in
     * this resource's.
     */
    public void addJDBCDataSource( ConnectionPoolImpl pool ) throws InstanceAlreadyExistsException {
        // The MBean is created first, so if it already exists the exception leaves both the stats
        // and the table unchanged. A later pool with the same data source id replaces the table
        // entry, while both stats holders stay in the aggregate.
        JDBCDataSourceInternal dataSource = JDBCDataSourceInternal.createMBean( pool, myObjectName );
        addJDBCDataSourceStats( dataSource.getStats( ) );
        dataSourceTable.put( pool.getDataSourceId( ), dataSource );
    }

    /**
     * The pool of the id has been destroyed: its data source and statistics leave this resource.
     */
    public void removeJDBCDataSource( String dataSourceId ) {
        // An unknown id returns null and nothing happens; otherwise the stats leave the aggregate
        // before the MBean is destroyed.
        JDBCDataSourceInternal dataSource = dataSourceTable.remove( dataSourceId );
        if( dataSource != null ) {
            stats.removeJDBCConnectionPoolStats( dataSource.getStats( ) );
            dataSource.destroyMBean( );
        }
    }

    public Stats getstats( ) {
        return stats.toValueObject( );
    }

    /**
     * @return List of ConnectionPoolMonitoringInfo of the working connection pools.
     */
    public List<ConnectionPoolMonitoringInfo> getCPInfo( ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        return ConnectionPoolManager.getCPInfo( );
    }

    public List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation( ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

        // Merges the configured pools with the running ones. It walks the bind infos keyed by
        // export name and keeps only CONNECTION_POOL_DATA_SOURCE and XA_DATA_SOURCE entries; other
        // types and entries without an id and type are skipped.
        Map<String, JDBCBindInfo> jdbcBindInfo = JDBCResourceService.getInstance().getAllJDBCBindInfo();
        List<ConnectionPoolMonitoringInfo> workingInfos = ConnectionPoolManager.getCPInfo();
        ArrayList<ConnectionPoolMonitoringInfo> allInfo = new ArrayList<ConnectionPoolMonitoringInfo>();
        Iterator<String> iterator = jdbcBindInfo.keySet().iterator();
        while (iterator.hasNext()) {
            String exportName = iterator.next();
            DataSourceIdAndType idAndType = jdbcBindInfo.get(exportName).getDSIdAndType();
            if (idAndType != null &&
                    (idAndType.getType() == DBDataSourceType.CONNECTION_POOL_DATA_SOURCE ||
                            idAndType.getType() == DBDataSourceType.XA_DATA_SOURCE)) {
                // The configuration is found by data source id, but running pools are matched by
                // connection pool id.
                JDBCConnectionPoolInfo poolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(idAndType.getDataSourceId());

                boolean isWorking = false;
                // Linear scan where the first matching running entry is added unchanged. Example:
                // running pools A and B with configured A and C give A (live info) and C (built
                // from its configuration). The result follows the iteration order of the bind-info
                // map.
                for (ConnectionPoolMonitoringInfo cpInfo : workingInfos) {
                    if (cpInfo.getPoolId().equals(poolInfo.getConnectionPoolId())) {
                        allInfo.add(cpInfo);
                        isWorking = true;
                        break;
                    }
                }

                if (!isWorking) {
                    // A pool that is configured but not running is described from its
                    // configuration alone and marked not working.
                    ConnectionPoolMonitoringInfo cpInfo = new ConnectionPoolMonitoringInfo();
                    cpInfo.setPoolId(poolInfo.getConnectionPoolId());
                    cpInfo.setJndiExportName(poolInfo.getJndiExportName());
                    cpInfo.setMin(poolInfo.getMinPoolSize());
                    cpInfo.setMax(poolInfo.getMaxPoolSize());
                    cpInfo.setStep(poolInfo.getPoolSizeStep());
                    cpInfo.setResizingPeriod(poolInfo.getPoolPeriod());
                    cpInfo.setWaiting(poolInfo.shouldWaitForConnection());
                    cpInfo.setWaitingTime(poolInfo.getWaitTimeoutInMillis());
                    cpInfo.setWorking(false);
                    allInfo.add(cpInfo);
                }
            }
        }
        return allInfo;
    }

    public void enableCP( String cpname ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        ConnectionPoolManager.enableCP( cpname );
    }

    public void disableCP( String cpname ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

        ConnectionPoolManager.disableCP( cpname );
    }

    public void shrinkCP( String cpname ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        ConnectionPoolManager.shrinkCP( cpname );
    }

    public void updateCP( String dataSourceId, Map<String, Object> properties ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        ConnectionPoolManager.updateCP( dataSourceId, properties );
    }

    public void updateClusterCP( String dataSourceId, Map<String, Object> properties ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        // Only an existing clustered pool is updated; otherwise this throws
        // ConnectionPoolNotCreatedException with message _33.
        ClusteredConnectionPool pool = ClusterDataSourceManager.getClusteredConnectionPool( dataSourceId );
        if( pool != null ) {
            pool.updateProperties(properties);
            return;
        }
        throw new ConnectionPoolNotCreatedException( JeusMessageBundles.getMessage( JeusMessage_JDBC._33, new String[]{dataSourceId}) );
    }

    public void destroyConnectionPool( String dataSourceId ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

        JDBCConnectionPoolInfo poolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo( dataSourceId );
        // With no configuration for the id the method returns quietly without doing anything.
        if( poolInfo != null ) {
            long destroyTimeout = poolInfo.getDestroyTimeout();
            ManagedThreadPool poolDestroyers = ManagedThreadPoolFactory.getSystemThreadPool( );
            // The latch, with a count of 1, goes to the destroyer scheduled on the system thread
            // pool. The caller then waits until the latch reaches zero or destroyTimeout
            // milliseconds pass, whichever comes first. With a timeout of 5000 the method returns
            // within about five seconds, whatever the destroyer's progress.
            CountDownLatch waiter = new CountDownLatch(1);
            poolDestroyers.schedule(new JDBCConnectionPoolDestroyer( dataSourceId, waiter ) );
            try {
                waiter.await(destroyTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so callers still see it; the method then returns
                // normally.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isConnectionPoolCreated( String dataSourceId ) {
        // No permission check; true whenever the manager holds a pool for the id.
        return ConnectionPoolManager.getConnectionPool( dataSourceId ) != null;
    }

    public boolean isClusterConnectionPoolCreated( String dataSourceId ) {
        return ClusterDataSourceManager.getClusteredConnectionPool( dataSourceId ) != null;
    }


    public void enableAll( ) {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

            ConnectionPoolManager.enableAll( );
    }

    public void disableAll( ) {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

      ConnectionPoolManager.disableAll( );
    }

    public void createConnectionPool( String dataSourceId ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );

        final Context initialContext;
        final String jndiExportName;
        JDBCConnectionPoolInfo jdbcConnectionPoolInfo =
                JDBCResourceService.getInstance().getJDBCConnectionPoolInfo( dataSourceId );
        try {
            // This exception is thrown inside the try, so the catch below rewraps it: callers
            // always see message _4, with the _426 exception as its cause.
            if( jdbcConnectionPoolInfo == null ) {
                throw new ConnectionPoolException( ErrorMsgManager.getLocalizedString( JeusMessage_JDBC._426, dataSourceId) );
            }
            jndiExportName = jdbcConnectionPoolInfo.getJndiExportName( );
            initialContext = new InitialContext( );
        }
        catch( Exception e ) {
            throw new ConnectionPoolException( ErrorMsgManager
                    .getLocalizedString( JeusMessage_JDBC._4, dataSourceId ), e );
        }
        // The lookup runs in its own try so that naming failures are also reported as _4 with
        // their cause.
        try {
            // looking up the data source creates its connection pool
            initialContext.lookup( jndiExportName );
        } catch( Exception e ) {
            throw new ConnectionPoolException( ErrorMsgManager
                    .getLocalizedString( JeusMessage_JDBC._4, dataSourceId ), e );
        }
    }

    public void refreshConnectionPool( String dataSourceId ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        ConnectionPoolManager.refresh( dataSourceId );
    }

    public String[] getDataSourceListOfClusterDataSource( String dataSourceId ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        // Returns the list of the first cluster info whose id matches. dataSourceId must not be
        // null, since equals is called on it. If nothing matches, message _43 is thrown.
        for (ClusterDSInfo info : JDBCResourceService.getInstance().getAllClusterDSInfo()) {
            if (dataSourceId.equals(info.getDataSourceId()))
                return info.getDSListAsStringArray();
        }
        
        throw new ConnectionPoolException( JeusMessageBundles.getMessage( JeusMessage_JDBC._43, dataSourceId) );        
    }

    public void failbackClusterDataSource( String dataSourceId ) throws ConnectionPoolException {
        SecurityCommonService.checkPermissionWithRuntimeException( controlPermission );
        
    	// Failback only runs on an existing clustered pool; otherwise message _33 is thrown, as in
    	// updateClusterCP.
    	ClusteredConnectionPool pool = ClusterDataSourceManager.getClusteredConnectionPool( dataSourceId );
        if( pool != null ) {
        	pool.failbackManually();
            return;
        }
        
        throw new ConnectionPoolNotCreatedException( JeusMessageBundles.getMessage( JeusMessage_JDBC._33, new String[]{dataSourceId}) );
    }
}
