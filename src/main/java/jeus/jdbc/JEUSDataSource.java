package jeus.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source of the server, whose connections can be asked for as shareable within a
 * transaction or not, whatever its reference says.
 */
public interface JEUSDataSource extends DataSource {

	Connection getConnection(boolean shareable) throws SQLException;

	Connection getConnection(String username, String password, boolean shareable) throws SQLException;

	/** The pool logs through its own loggers, not through java.util.logging's parent chain. */
	default Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
