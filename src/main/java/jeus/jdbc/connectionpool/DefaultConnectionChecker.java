package jeus.jdbc.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks that a pooled connection still works by running the configured check query, or, without
 * one, by the driver's own check. A class named as check-query-class extends this one.
 */
public class DefaultConnectionChecker {

	/**
	 * @param timeoutMillis how long the check may take; 0 for no limit
	 * @throws SQLException when the connection does not work
	 */
	public void checkConnection(Connection connection, String checkQuery, long timeoutMillis) throws SQLException {
		int timeout = (int) ((timeoutMillis + 999) / 1000);
		if (checkQuery == null || checkQuery.trim().isEmpty()) {
			if (!connection.isValid(timeout)) {
				throw new SQLException("The connection " + connection + " is no longer valid.");
			}
			return;
		}
		Statement statement = connection.createStatement();
		try {
			statement.setQueryTimeout(timeout);
			statement.execute(checkQuery);
		} finally {
			statement.close();
		}
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}
}
