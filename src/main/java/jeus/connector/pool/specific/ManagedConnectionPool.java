package jeus.connector.pool.specific;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import jeus.connector.ConnectorFactory;
import jeus.connector.metadata.ConnectionDefinitionMetadata;
import jeus.connector.pool.ConnectionWaitTimeoutException;
import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionPool;

/**
 * The connection pool of one connection definition of a resource adapter, and the
 * ConnectionManager its connection factory gets connections from. Connections are grouped by
 * subject and request info; without an application subject the pool's user and password sign
 * on. The pool is filled to its minimum on the first request of a group, as the group is not
 * known before.
 */
public class ManagedConnectionPool extends PhysicalConnectionPool implements ConnectionManager {
	private static final long serialVersionUID = -4163355123520457137L;

	private final JCAPhysicalConnectionFactory jcaConnectionFactory;
	private final Subject defaultSubject;

	public ManagedConnectionPool(ConnectionDefinitionMetadata definition, JCAPhysicalConnectionFactory factory) {
		super(definition.getPoolInfo(), factory, new ConnectionPoolStats(definition.getPoolInfo()));
		this.jcaConnectionFactory = factory;
		ManagedConnectionFactory mcf = factory.getManagedConnectionFactory();
		JCAConnectionPoolInfo info = definition.getPoolInfo();
		if (info.getUserName() == null) {
			defaultSubject = null;
		} else {
			String password = info.getPassword() == null ? "" : info.getPassword();
			PasswordCredential credential = new PasswordCredential(info.getUserName(), password.toCharArray());
			credential.setManagedConnectionFactory(mcf);
			defaultSubject = new Subject();
			defaultSubject.getPrivateCredentials().add(credential);
		}
		if (mcf instanceof ValidatingManagedConnectionFactory) {
			setPeriodicConnectionValidator(new JCAPeriodicConnectionValidator(this));
		}
	}

	/**
	 * A handle of a pooled connection, shared within the caller's transaction.
	 */
	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo)
			throws ResourceException {
		JCAPhysicalConnectionGroupInfo group = new JCAPhysicalConnectionGroupInfo(defaultSubject, cxRequestInfo);
		try {
			JCAPhysicalConnection phyConn = (JCAPhysicalConnection) getPhysicalConnection(group, true, false, false);
			return phyConn.getConnectionHandle();
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	public ConnectionPoolStats getPoolStats() {
		return (ConnectionPoolStats) poolStats;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return jcaConnectionFactory.getManagedConnectionFactory();
	}

	/**
	 * The reference the transaction manager opens recovery sessions with: its object factory
	 * gives this pool's ManagedConnectionFactory.
	 */
	public Reference getXARecoveryReference() {
		return ConnectorFactory.createReference(getManagedConnectionFactory());
	}

	@Override
	public JCAConnectionPoolInfo getPoolInfo() {
		return (JCAConnectionPoolInfo) super.getPoolInfo();
	}

	protected boolean initializeMinPhysicalConnectionsInternally(PhysicalConnectionGroupInfo groupInfo)
			throws SQLException, ResourceException {
		if (groupInfo == null) {
			return false;
		}
		createAndAddPhysicalConnections(getPoolInfo().getMinPoolSize(), groupInfo);
		return true;
	}

	/**
	 * Asks the ManagedConnectionFactory whether the connection is still valid, up to the
	 * configured number of tries. A failure under the destroy-all policy drops every idle
	 * connection too.
	 */
	protected void validateIdlePhysicalConnectionInternal(PhysicalConnection phyConn) throws ResourceException {
		ManagedConnectionFactory mcf = getManagedConnectionFactory();
		if (!(mcf instanceof ValidatingManagedConnectionFactory)) {
			return;
		}
		Set<ManagedConnection> connections = Collections.singleton(((JCAPhysicalConnection) phyConn).getManagedConnection());
		int tryCount = getCalculatedValidationRetrialCount();
		for (int i = 0; i < tryCount; i++) {
			Set invalid = ((ValidatingManagedConnectionFactory) mcf).getInvalidConnections(connections);
			if (invalid == null || invalid.isEmpty()) {
				return;
			}
		}
		if (getPoolInfo().getDestroyPolicyOnConnectionValidation() == 1) {
			purgeAllPhysicalConnections(getPoolInfo().getGeneration());
		}
		throw new ResourceException(phyConn + " is not valid");
	}

	protected PhysicalConnection preparePhysicalConnectionAndHandle(PhysicalConnection phyConn, boolean shareable,
			boolean rawConnection) throws ResourceException {
		phyConn.changeToActive();
		phyConn.setRawConnection(rawConnection);
		if (!rawConnection) {
			try {
				enlistJTAResourceToTransactionManager(phyConn, shareable);
			} catch (ResourceException e) {
				throw e;
			} catch (Exception e) {
				throw new ResourceException(e);
			}
		}
		return phyConn;
	}

	/**
	 * The idle connection if the ManagedConnectionFactory matches it to the request, else null.
	 */
	@Override
	protected PhysicalConnection matchPhysicalConnection(PhysicalConnection idlePhyConn,
			PhysicalConnectionGroupInfo groupInfo) throws ResourceException {
		JCAPhysicalConnectionGroupInfo group = (JCAPhysicalConnectionGroupInfo) groupInfo;
		ManagedConnection mc = ((JCAPhysicalConnection) idlePhyConn).getManagedConnection();
		ManagedConnection matched = getManagedConnectionFactory().matchManagedConnections(Collections.singleton(mc),
				group.getSubject(), group.getConnectionRequestInfo());
		if (matched == null) {
			getPoolStats().getMatchFailCount().increase();
			return null;
		}
		return idlePhyConn;
	}

	protected PhysicalConnection throwWaitTimeoutException() throws ConnectionWaitTimeoutException {
		throw new ConnectionWaitTimeoutException("No connection of the pool " + getPoolInfo().getConnectionPoolId()
				+ " became free within " + getPoolInfo().getWaitTimeoutInMillis() + " ms.");
	}
}
