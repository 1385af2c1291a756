package jeus.jdbc.connectionpool;

import java.sql.SQLException;

/**
 * No component data source of a cluster data source could give a connection.
 */
public class DataSourceFailedException extends SQLException {

	public DataSourceFailedException(String message) {
		super(message);
	}
}
