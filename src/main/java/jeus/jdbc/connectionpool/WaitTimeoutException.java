package jeus.jdbc.connectionpool;

import java.sql.SQLException;

/**
 * A JDBC connection pool stayed full for the whole wait time of a connection request.
 */
public class WaitTimeoutException extends SQLException {

	public WaitTimeoutException(String message) {
		super(message);
	}
}
