package jeus.jdbc.management;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.statistics.JDBCConnectionPoolStatsHolder;

/**
 * The data source of a JDBC connection pool, below the server's JDBC resource, named by the
 * pool's data source id. It is registered when the pool is made and unregistered when the pool
 * is destroyed; the resource's statistics hold the pool's.
 */
public class JDBCDataSourceInternal extends J2EEManagedObjectSupport implements JDBCDataSourceInternalMBean {
	private final ConnectionPoolImpl pool;
	private JDBCConnectionPoolStatsHolder stats;

	private JDBCDataSourceInternal(ObjectName parent, ConnectionPoolImpl pool) {
		parentObjectName = parent;
		this.pool = pool;
	}

	public static JDBCDataSourceInternal createMBean(ConnectionPoolImpl pool, ObjectName parent)
			throws InstanceAlreadyExistsException {
		JDBCDataSourceInternal dataSource = new JDBCDataSourceInternal(parent, pool);
		dataSource.createMBean(pool.getDataSourceId(), J2EE_TYPE, parent, parentKeyMap, null);
		dataSource.stats = new JDBCConnectionPoolStatsHolder(String.valueOf(dataSource.myObjectName),
				pool.getConnectionPoolStatistics());
		return dataSource;
	}

	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName,
				J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + ".JDBCDataSource." + myNameString;
	}

	/**
	 * The pool's statistics as the JDBC resource's statistics report them.
	 */
	public JDBCConnectionPoolStatsHolder getStats() {
		return stats;
	}

	public String getExportName() {
		return pool.getConnectionPoolInfo().getJndiExportName();
	}

	@Override
	public String toString() {
		return String.valueOf(myObjectName);
	}
}
