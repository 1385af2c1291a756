package jeus.connector.management;

import java.util.List;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.StatisticsProvider;

/**
 * Management of a deployed resource adapter's connection factories, each named by its
 * connection pool id.
 */
public interface JCAResourceInternalMBean extends J2EEManagedObjectMBean, StatisticsProvider {

	/** The object names of the connection factories. */
	String[] getconnectionFactories();

	boolean isStandalone();

	/** Prepares the connection factories for the start of the module. */
	void preStart() throws Exception;

	/** The pools that have been initialized by a first request. */
	List<ConnectionPoolMonitoringInfo> getCPInfo() throws ConnectionPoolException;

	List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation() throws ConnectionPoolException;

	/** Recovers the in-doubt transaction branches of an XA pool. */
	void recoverXA(String poolId) throws ConnectionPoolException;

	void enableConnectionFactory(String poolId) throws ConnectionPoolException;

	void disableConnectionFactory(String poolId) throws ConnectionPoolException;

	boolean isWorking(String poolId) throws ConnectionPoolException;

	/** Closes idle connections down to the pool's minimum size. */
	void shrinkConnectionFactory(String poolId) throws ConnectionPoolException;
}
