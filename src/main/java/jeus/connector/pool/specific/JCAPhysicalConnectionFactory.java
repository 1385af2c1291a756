/*
 * Creates each pooled connection of a connector pool from the resource adapter's
 * ManagedConnectionFactory, using the subject and request info its group carries.
 */
package jeus.connector.pool.specific;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionFactory;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionPool;

/**
 * Opens the managed connections of a connector pool from the resource adapter's
 * ManagedConnectionFactory, for the subject and request info of the connection's group.
 */
public class JCAPhysicalConnectionFactory implements PhysicalConnectionFactory {
	private final ManagedConnectionFactory mcf;

	public JCAPhysicalConnectionFactory(ManagedConnectionFactory mcf) {
		this.mcf = mcf;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	public PhysicalConnection createPhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo,
			boolean disposable, String connectionId) throws ResourceException {
		// The pool must pass a JCAPhysicalConnectionGroupInfo; any other group type fails this
		// cast with a ClassCastException.
		JCAPhysicalConnectionGroupInfo group = (JCAPhysicalConnectionGroupInfo) groupInfo;
		// If the adapter throws here, the ResourceException reaches the pool and no pooled
		// connection is made.
		ManagedConnection mc = mcf.createManagedConnection(group.getSubject(), group.getConnectionRequestInfo());
		// The constructor registers the new connection as the managed connection's event listener.
		return new JCAPhysicalConnection(pool, group, disposable, connectionId, mc);
	}
}
