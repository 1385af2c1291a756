package jeus.jdbc.connectionpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.ResourceLeakManager;
import jeus.util.logging.JeusLogger;

@Timeout(30)
class ConnectionLeakTest {

	/**
	 * The pool's own action (AutoClose) wins over the server's (Warning), which a pool without
	 * one takes; a handle closed in time is not a leak.
	 */
	@Test
	void connectionLeftOpenInAnInvocationIsClosedUnderAutoCloseAndOnlyReportedUnderWarning() throws Exception {
		final List<Object> reported = new ArrayList<Object>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				reported.add(record.getParameters()[0]);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = JeusLogger.getLogger(ResourceLeakManager.resourceLeakManagerLoggerName);
		logger.addHandler(handler);
		JDBCConnectionPoolInfo info = PostgresPools.info("leak-autoclose", 1, 1);
		info.setActionOnConnectionLeak(ResourceLeakManager.AUTO_CLOSE);
		ConnectionPoolImpl autoClose = PostgresPools.start(info);
		ConnectionPoolImpl serverAction = PostgresPools.start(PostgresPools.info("leak-server", 2, 2));
		int action = ResourceLeakManager.getGlobalActionOnLeak();
		ResourceLeakManager.setGlobalActionOnLeak(ResourceLeakManager.WARNING);
		try {
			ResourceLeakManager.preInvoke(true);
			Connection closedByPool = autoClose.getConnection(null, null, false);
			Connection leaked = serverAction.getConnection(null, null, false);
			serverAction.getConnection(null, null, false).close();
			ResourceLeakManager.postInvoke();

			assertTrue(closedByPool.isClosed());
			assertEquals(1, autoClose.getConnectionPoolStatistics().getNumberOfIdleConnections());
			assertFalse(leaked.isClosed());
			assertEquals(1, serverAction.getConnectionPoolStatistics().getNumberOfIdleConnections());
			assertEquals(2, reported.size(), reported.toString());
			assertTrue(reported.contains(closedByPool) && reported.contains(leaked), reported.toString());
			leaked.close();
		} finally {
			ResourceLeakManager.setGlobalActionOnLeak(action);
			logger.removeHandler(handler);
			autoClose.destroy();
			serverAction.destroy();
		}
	}
}
