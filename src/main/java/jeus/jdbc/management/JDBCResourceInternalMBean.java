package jeus.jdbc.management;

import java.util.List;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.StatisticsProvider;

/**
 * Management of a server's JDBC data sources and their pools, each named by its data source id.
 */
public interface JDBCResourceInternalMBean extends J2EEManagedObjectMBean, StatisticsProvider {

	String getServerName();

	/** The object names of the data sources. */
	String[] getjdbcDataSources();

	/** The pools that are working. */
	List<ConnectionPoolMonitoringInfo> getCPInfo() throws ConnectionPoolException;

	/** The pools of all bound data sources, including those not made yet. */
	List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation() throws ConnectionPoolException;

	void enableCP(String dataSourceId) throws ConnectionPoolException;

	void disableCP(String dataSourceId) throws ConnectionPoolException;

	/** Closes idle connections down to the pool's minimum size. */
	void shrinkCP(String dataSourceId) throws ConnectionPoolException;

	void updateCP(String dataSourceId, Map<String, Object> properties) throws ConnectionPoolException;

	void updateClusterCP(String dataSourceId, Map<String, Object> properties) throws ConnectionPoolException;

	void destroyConnectionPool(String dataSourceId) throws ConnectionPoolException;

	boolean isConnectionPoolCreated(String dataSourceId);

	boolean isClusterConnectionPoolCreated(String dataSourceId);

	void enableAll();

	void disableAll();

	void createConnectionPool(String dataSourceId) throws ConnectionPoolException;

	/** Replaces every connection of the pool. */
	void refreshConnectionPool(String dataSourceId) throws ConnectionPoolException;

	String[] getDataSourceListOfClusterDataSource(String dataSourceId) throws ConnectionPoolException;

	void failbackClusterDataSource(String dataSourceId) throws ConnectionPoolException;
}
