package jeus.connector.pool;

import java.sql.SQLException;

import javax.resource.ResourceException;

/**
 * Opens the physical connections of a pool.
 */
public interface PhysicalConnectionFactory {

	/**
	 * @param disposable whether the connection is destroyed instead of pooled when it is returned
	 * @param connectionId the id the pool gives the connection
	 */
	PhysicalConnection createPhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo,
			boolean disposable, String connectionId) throws SQLException, ResourceException;
}
