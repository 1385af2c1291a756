/*
 * Pooled connection variant whose logical connections wrap the shared physical handle without
 * statement caching.
 */
package jeus.jdbc.common;

import java.sql.SQLException;

import javax.sql.PooledConnection;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.info.DynamicPoolStatsAndInfo;

public class JeusNonCachePooledConnection extends AbstractJeusPooledConnection {
	public JeusNonCachePooledConnection(PooledConnection pcon, String connectionId, DynamicPoolStatsAndInfo stat, ConnectionPoolImpl cp, boolean disposable) throws SQLException {
		super(pcon, connectionId, cp, stat, disposable);
	}
	
	/**
	 * The reference count is raised only after the wrapper is built, so a failure opening the
	 * handle leaves the count unchanged.
	 */
	public JeusConnectionImpl getJeusConnection() throws SQLException {
		JeusConnectionImpl jeusConn = new JeusConnectionImpl(getActualHandle(), this, stmtQueryTimeout);
		incrementReferenceCount();
		return jeusConn;
	}
}
