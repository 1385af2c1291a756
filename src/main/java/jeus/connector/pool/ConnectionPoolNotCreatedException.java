package jeus.connector.pool;

/**
 * The pool asked for by its id has not been created (yet) in this process.
 */
public class ConnectionPoolNotCreatedException extends ConnectionPoolException {

	public ConnectionPoolNotCreatedException(String message) {
		super(message);
	}
}
