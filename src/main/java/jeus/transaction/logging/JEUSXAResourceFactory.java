/*
 * Lends XAResources for recovery, each taken from an XAConnection obtained for the pool's
 * reference. The connection is remembered under its XAResource until returnXAResource closes it.
 * Factories with equal references are equal and hash alike, so each registered data source counts
 * as one.
 */
package jeus.transaction.logging;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Reference;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.transaction.XAResourceFactory;

/**
 * The sessions of an XA data source, opened straight from the vendor's XADataSource (not from the
 * pool) that the pool's recovery reference names.
 */
public class JEUSXAResourceFactory implements XAResourceFactory {
	private final Reference ref;
	/**
	 * Identity of the handed-out XAResource is the key. An entry lives from getXAResource until
	 * its return.
	 */
	private final Map<XAResource, XAConnection> sessions = new ConcurrentHashMap<XAResource, XAConnection>();

	public JEUSXAResourceFactory(Reference ref) {
		this.ref = ref;
	}

	public XAResource getXAResource() throws XAResourceFactoryCreationException {
		try {
			XAConnection con = ConnectionPoolManager.getControlSession(ref);
			XAResource xaRes;
			try {
				xaRes = con.getXAResource();
			} catch (SQLException e) {
				// The connection is not yet in sessions, so only this close keeps it from staying
				// open.
				try {
					con.close();
				} catch (SQLException ignored) {
					// the original failure is reported below
				}
				throw e;
			}
			sessions.put(xaRes, con);
			return xaRes;
		} catch (SQLException e) {
			throw new XAResourceFactoryCreationException("opening an XA connection failed", e);
		}
	}

	public void returnXAResource(XAResource xaRes) {
		// remove makes a second return, or a resource not opened here, do nothing.
		XAConnection con = sessions.remove(xaRes);
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				throw new IllegalStateException("closing an XA connection failed", e);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JEUSXAResourceFactory && ref.equals(((JEUSXAResourceFactory) obj).ref);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}
}
