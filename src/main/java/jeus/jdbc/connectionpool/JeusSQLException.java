package jeus.jdbc.connectionpool;

import java.sql.SQLException;

/**
 * An SQLException for a failure of the pool's own, with the cause that led to it.
 */
public class JeusSQLException extends SQLException {

	public JeusSQLException(String message, Throwable cause) {
		super(message, cause);
	}

	public JeusSQLException(Throwable cause) {
		super(cause);
	}
}
