/*
 * Opens recovery sessions by resolving the pool's reference through NamingManager to a
 * ManagedConnectionFactory and creating a managed connection with no subject or request info. Each
 * connection is kept under its XAResource so returnXAResource can destroy it. Any failure, a
 * failed cast of the resolved object included, surfaces as XAResourceFactoryCreationException.
 */
package jeus.transaction.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

import jeus.transaction.XAResourceFactory;

/**
 * The sessions of an outbound resource adapter's connection pool: each is a new managed
 * connection of the ManagedConnectionFactory that the pool's recovery reference yields.
 */
public class OutboundConnectorXAResourceFactory implements XAResourceFactory {
	private final Reference ref;
	private final Map<XAResource, ManagedConnection> sessions = new ConcurrentHashMap<XAResource, ManagedConnection>();

	public OutboundConnectorXAResourceFactory(Reference ref) {
		this.ref = ref;
	}

	public XAResource getXAResource() throws XAResourceFactoryCreationException {
		try {
			ManagedConnectionFactory mcf = (ManagedConnectionFactory) NamingManager.getObjectInstance(ref, null, null, null);
			ManagedConnection con = mcf.createManagedConnection(null, null);
			XAResource xaRes;
			try {
				xaRes = con.getXAResource();
			} catch (Exception e) {
				// The connection is not yet in sessions, so it is destroyed here. A destroy
				// failure rides along as a suppressed exception on the original one, which the
				// outer catch wraps.
				try {
					con.destroy();
				} catch (ResourceException de) {
					e.addSuppressed(de);
				}
				throw e;
			}
			sessions.put(xaRes, con);
			return xaRes;
		} catch (Exception e) {
			throw new XAResourceFactoryCreationException("opening a managed connection failed", e);
		}
	}

	public void returnXAResource(XAResource xaRes) {
		// The physical connection is destroyed, not pooled again. Unknown or repeated returns are
		// no-ops.
		ManagedConnection con = sessions.remove(xaRes);
		if (con != null) {
			try {
				con.destroy();
			} catch (ResourceException e) {
				throw new IllegalStateException("destroying a managed connection failed", e);
			}
		}
	}
}
