/*
 * Pooled connection variant whose logical connections all share one prepared-statement cache,
 * sized from the pool settings. Handle reuse is always turned on, so the physical connection and
 * its cached statements outlive each logical close; close releases every cached statement before
 * closing the underlying connection.
 */
package jeus.jdbc.common;

import java.sql.SQLException;

import javax.sql.PooledConnection;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.info.DynamicPoolStatsAndInfo;
import jeus.jdbc.stmt.PreparedStatementWrapper;
import jeus.jdbc.util.CacheHashtable;

public class JeusCachePooledConnection extends AbstractJeusPooledConnection {
	private final CacheHashtable cache;

	public JeusCachePooledConnection(PooledConnection pcon, String connectionId, DynamicPoolStatsAndInfo stats, ConnectionPoolImpl cp, boolean disposable) throws SQLException {
		super(pcon, connectionId, cp, stats, disposable);
		this.cache = new CacheHashtable(cp.getConnectionPoolInfo().getStmtCachingSize());
		setReuseConnectionHandle(true);
	}

	public JeusConnectionImpl getJeusConnection() throws SQLException {
		JeusConnectionImpl con = new JeusCacheConnection(getActualHandle(), cache, this, stmtQueryTimeout);

		incrementReferenceCount();
		return con;
	}

	@Override
	public void close() throws SQLException {
		// Errors closing one cached statement are ignored so the remaining statements and the
		// final close still run.
		for (Object o : cache.values()) {
			try {
				PreparedStatementWrapper jps = (PreparedStatementWrapper)o;
				jps.closeActually();
			} catch (SQLException sqle) {
				// NOOP
			}
		}
		cache.clear();
		super.close();
	}
}
