package jeus.connector.management;

import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.TransactionSupport;

import jeus.connector.ConnectorFactory;
import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.specific.ConnectionPoolStats;
import jeus.connector.pool.specific.ManagedConnectionPool;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.statistics.JCAConnectionPoolStatsHolder;
import jeus.transaction.TMService;
import jeus.transaction.logging.OutboundConnectorXAResourceFactory;

/**
 * A connection factory of a resource adapter with its connection pool. The factory the
 * ManagedConnectionFactory makes on the pool is created at deployment (a javax.resource.Referenceable
 * one is given a reference that resolves back to it) and bound in the local
 * naming context under the pool's export name when the module starts; undeployment unbinds it and
 * destroys the pool.
 */
public class JCAConnectionFactoryInternal extends J2EEManagedObjectSupport implements JCAConnectionFactoryInternalMBean {
	private final ManagedConnectionPool pool;
	private Object connectionFactory;
	private volatile boolean bound;

	private JCAConnectionFactoryInternal(ObjectName parent, ManagedConnectionPool pool) {
		parentObjectName = parent;
		this.pool = pool;
	}

	public static J2EEManagedObject createMBean(String poolId, ObjectName parent, ManagedConnectionPool pool)
			throws InstanceAlreadyExistsException {
		return new JCAConnectionFactoryInternal(parent, pool).createMBean(poolId, J2EE_TYPE, parent, parentKeyMap, null);
	}

	protected String initPermissionName() throws JMXManagerException {
		J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName,
				J2EEManagedObjectMBean.class, false);
		return parent.getPermissionName() + ".jca_connection_factory." + myNameString;
	}

	public void deploy() throws ResourceException {
		connectionFactory = pool.getManagedConnectionFactory().createConnectionFactory(pool);
		if (connectionFactory instanceof Referenceable) {
			((Referenceable) connectionFactory).setReference(ConnectorFactory.createReference(connectionFactory));
		}
	}

	public void preStart() throws ResourceException {
		try {
			getLocalContext().rebind(getExportName(), connectionFactory);
			bound = true;
		} catch (NamingException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Unbinds the factory and destroys the pool, then the MBean.
	 */
	public void undeploy() throws NamingException {
		try {
			if (bound) {
				bound = false;
				getLocalContext().unbind(getExportName());
			}
		} finally {
			pool.destroy();
			destroyMBean();
		}
	}

	private static Context getLocalContext() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("jeus.jndi.jns.localbindings", "true");
		return new InitialContext(env);
	}

	/**
	 * The pool's statistics as the resource adapter's statistics report them.
	 */
	public JCAConnectionPoolStatsHolder initStatistics(ConnectionPoolStats poolStats) {
		JCAConnectionPoolStatsHolder holder = new JCAConnectionPoolStatsHolder(String.valueOf(myObjectName),
				pool.getManagedConnectionFactory().getClass().getName(), poolStats);
		holder.setStatistic(poolStats.getMatchFailCount());
		return holder;
	}

	public ManagedConnectionPool getConnectionPool() {
		return pool;
	}

	public String getExportName() {
		return pool.getPoolInfo().getJndiExportName();
	}

	/**
	 * Registers the pool for recovery again, so the transaction manager recovers its in-doubt
	 * branches now.
	 */
	public void recoverXA() throws ConnectionPoolException {
		String poolId = pool.getPoolInfo().getConnectionPoolId();
		if (pool.getPoolInfo().getTransactionType() != TransactionSupport.TransactionSupportLevel.XATransaction) {
			throw new ConnectionPoolException("The connection pool " + poolId + " does not use XA transactions.");
		}
		TMService.startRecoveryWithExportName(poolId);
		TMService.registerXAResource(new OutboundConnectorXAResourceFactory(pool.getXARecoveryReference()), poolId);
	}

	public void enableConnectionFactory() {
		pool.enable();
	}

	public void disableConnectionFactory() {
		pool.disable();
	}

	public boolean isWorking() {
		return pool.isWorking();
	}

	public void shrinkConnectionFactory() throws ConnectionPoolException {
		try {
			pool.resizePool(true);
		} catch (Exception e) {
			throw new ConnectionPoolException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(myObjectName);
	}
}
