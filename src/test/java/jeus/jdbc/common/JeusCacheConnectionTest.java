/*
 * Checks the prepared-statement cache that a pool with a statement cache size keeps on its
 * physical connection. Each test closes the first handle and asks for a second, relying on the
 * second handle getting the same physical connection back. One test covers how the cache key
 * includes the result-set options and how the statement reports its handle. The other checks that
 * a batch left on a closed statement does not reach the next user.
 */
package jeus.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.PostgresPools;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

@Timeout(30)
class JeusCacheConnectionTest {

	/**
	 * Binds the single parameter, runs the query and returns the first column of the first row.
	 */
	private static int select(PreparedStatement statement, int value) throws SQLException {
		statement.setInt(1, value);
		ResultSet rs = statement.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void preparedStatementIsCachedPerSqlAndOptionsOnThePhysicalConnection() throws Exception {
		JDBCConnectionPoolInfo info = PostgresPools.info("cached", 1, 1);
		// A non-zero size turns caching on. Closing a prepared statement then keeps it for reuse
		// instead of closing it.
		info.setStatementCacheSize(4);
		ConnectionPoolImpl pool = PostgresPools.start(info);
		try {
			Connection first = pool.getConnection(null, null, false);
			PreparedStatement statement = first.prepareStatement("SELECT ?::int");
			assertEquals(7, select(statement, 7));
			statement.close();
			// The same SQL with a different result-set type and concurrency is a different cache
			// key, so a new statement comes back even though the first one is free in the cache.
			assertNotSame(statement, first.prepareStatement("SELECT ?::int", ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY));
			first.close();

			Connection second = pool.getConnection(null, null, false);
			PreparedStatement again = second.prepareStatement("SELECT ?::int");
			// The second handle gets the very same object for the same SQL and default options, so
			// the cache belongs to the physical connection, not the handle.
			assertSame(statement, again);
			// Once reused, the cached statement reports the handle that currently holds it, not
			// the closed first handle.
			assertSame(second, again.getConnection());
			assertEquals(8, select(again, 8));
		} finally {
			pool.destroy();
		}
	}

	@Test
	void aCachedStatementDropsTheBatchOfTheHandleThatClosedIt() throws Exception {
		JDBCConnectionPoolInfo info = PostgresPools.info("batched", 1, 1);
		info.setStatementCacheSize(4);
		ConnectionPoolImpl pool = PostgresPools.start(info);
		try {
			Connection first = pool.getConnection(null, null, false);
			// A temporary table lives in the database session of the physical connection, so the
			// second handle still sees it.
			first.createStatement().execute("CREATE TEMP TABLE batched (v int)");
			PreparedStatement insert = first.prepareStatement("INSERT INTO batched VALUES (?)");
			insert.setInt(1, 1);
			insert.addBatch();
			// The batch of one row is still pending when the statement goes back to the cache.
			insert.close();
			first.close();

			Connection second = pool.getConnection(null, null, false);
			PreparedStatement again = second.prepareStatement("INSERT INTO batched VALUES (?)");
			again.setInt(1, 2);
			again.addBatch();
			// Only the row added through the second handle runs. If the earlier batch had been
			// kept, executeBatch would return two counts and the table would read "1,2".
			assertEquals(1, again.executeBatch().length);
			ResultSet rs = second.createStatement().executeQuery("SELECT string_agg(v::text, ',') FROM batched");
			rs.next();
			assertEquals("2", rs.getString(1));
		} finally {
			pool.destroy();
		}
	}
}
