package jeus.connector.pool;

/**
 * Decides how far a pool shrinks at each pooling period (-Djeus.connectionpool.resizer).
 */
public interface ConnectionPoolResizer {

	void initialize(String connectionPoolId);

	/**
	 * @return the number of idle connections to close now; a negative value leaves the choice to
	 *         the pool
	 */
	int getSizeToBeShrinked(int minPoolSize, int maxPoolSize, int currentPoolSize);

	/** The pool has dropped all its idle connections. */
	void refresh();

	void destroy();
}
