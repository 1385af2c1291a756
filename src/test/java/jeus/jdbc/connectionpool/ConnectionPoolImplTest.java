/*
 * Exercises ConnectionPoolImpl against a PostgreSQL server. Each test starts its own pool, which
 * the AfterEach method destroys. The backend process id from pg_backend_pid shows which physical
 * connection a handle is using. The cases cover waiting on a full pool, reuse of a returned
 * connection, replacing a connection whose backend was terminated, and an XA connection shared
 * within one transaction.
 */
package jeus.jdbc.connectionpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.transaction.TxHelper;
import jeus.xml.binding.jeusDD.DataSourceTypeType;

@Timeout(30)
class ConnectionPoolImplTest {
	/**
	 * Each test assigns this before using it, since destroy runs after every test.
	 */
	private ConnectionPoolImpl pool;

	@AfterEach
	void destroy() {
		pool.destroy();
	}

	/**
	 * Every non-transactional request here uses these arguments; the XA test passes true as the
	 * last one.
	 */
	private Connection get() throws SQLException {
		return pool.getConnection(null, null, false);
	}

	/**
	 * The PostgreSQL backend pid identifies the physical connection: two handles with the same pid
	 * share one server session.
	 */
	private static int pid(Connection connection) throws SQLException {
		ResultSet rs = connection.createStatement().executeQuery("SELECT pg_backend_pid()");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void fullPoolWaitsForAReturnedConnectionAndOtherwiseTimesOut() throws Exception {
		pool = PostgresPools.start(PostgresPools.info("full", 1, 2));
		final Connection first = get();
		Connection second = get();
		assertNotEquals(pid(first), pid(second));
		int firstPid = pid(first);

		long start = System.currentTimeMillis();
		// The timing check proves the pool waited before giving up, rather than refusing at once.
		assertThrows(WaitTimeoutException.class, this::get);
		assertTrue(System.currentTimeMillis() - start >= 250);

		// A 10-second wait comfortably outlasts the 200 ms the helper thread sleeps before
		// returning first.
		pool.getConnectionPoolInfo().setWaitTimeoutInMillis(10000);
		new Thread(() -> {
			try {
				Thread.sleep(200);
				first.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		// The waiting request is served with the connection that first handed back, so the pid
		// matches.
		assertEquals(firstPid, pid(get()));
	}

	@Test
	void returnedConnectionIsHandedOutAgain() throws Exception {
		pool = PostgresPools.start(PostgresPools.info("reuse", 1, 1));
		Connection connection = get();
		int pid = pid(connection);
		connection.close();
		assertEquals(pid, pid(get()));
		// One creation in total shows the second request reused the connection instead of opening
		// a new one.
		assertEquals(1, pool.getConnectionPoolStatistics().getCreateCountStatistic().getCount());
	}

	@Test
	void connectionFailingItsCheckQueryIsReplaced() throws Exception {
		JDBCConnectionPoolInfo info = PostgresPools.info("checked", 1, 1);
		info.setNeedConnectionValidation(true);
		info.setCheckQuery("SELECT 1");
		pool = PostgresPools.start(info);
		Connection connection = get();
		int pid = pid(connection);
		connection.close();

		// The backend is terminated through a separate connection that is not pooled, so the
		// pool's idle connection is broken behind its back.
		try (Connection admin = PostgresPools.direct();
				PreparedStatement kill = admin.prepareStatement("SELECT pg_terminate_backend(?)");
				PreparedStatement alive = admin.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE pid = ?")) {
			kill.setInt(1, pid);
			kill.executeQuery();
			alive.setInt(1, pid);
			// pg_terminate_backend only signals the process, so this polls pg_stat_activity every
			// 20 ms until the pid is gone before the next request is made.
			for (ResultSet rs = alive.executeQuery(); rs.next() && rs.getInt(1) > 0; rs = alive.executeQuery()) {
				Thread.sleep(20);
			}
		}

		// With validation on, the check query fails on the dead connection. The pool closes it,
		// which the close count of 1 confirms, and hands out a new one.
		assertNotEquals(pid, pid(get()));
		assertEquals(1, pool.getConnectionPoolStatistics().getCloseCountStatistic().getCount());
	}

	@Test
	void xaConnectionIsSharedInItsTransactionAndPooledAgainAfterRollback() throws Exception {
		JDBCConnectionPoolInfo info = PostgresPools.info("xa", 1, 2);
		info.setDataSourceClassName("org.postgresql.xa.PGXADataSource");
		info.setDataSourceType(DataSourceTypeType.XA_DATA_SOURCE, false);
		pool = PostgresPools.start(info);
		try (Connection admin = PostgresPools.direct()) {
			// The table is created outside the transaction through a direct connection, and IF NOT
			// EXISTS lets repeated runs reuse it.
			admin.createStatement().execute("CREATE TABLE IF NOT EXISTS xa_rows (v int)");
		}

		TxHelper.getTransactionManager().begin();
		Connection first = pool.getConnection(null, null, true);
		first.createStatement().executeUpdate("INSERT INTO xa_rows VALUES (1)");
		Connection second = pool.getConnection(null, null, true);
		// Both requests inside the same global transaction get one physical connection, so the
		// pids match.
		assertEquals(pid(first), pid(second));
		first.close();
		second.close();
		// Closing both handles does not return the connection while it is still enlisted in the
		// open transaction.
		assertEquals(0, pool.getNumberOfIdleConnections());
		TxHelper.getTransactionManager().rollback();

		// The rollback ends the transaction, and only then does the connection go back to the idle
		// set.
		assertEquals(1, pool.getNumberOfIdleConnections());
		try (Connection admin = PostgresPools.direct()) {
			ResultSet rs = admin.createStatement().executeQuery("SELECT count(*) FROM xa_rows");
			rs.next();
			// The insert made through the shared connection is undone by the rollback, so the
			// table has no rows.
			assertEquals(0, rs.getInt(1));
		}
	}
}
