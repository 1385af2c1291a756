/*
 * Resolves a reference whose "pool" address carries the pool's bind information through
 * JDBCApplicationObjectFactory. It checks that the resulting data source wraps the pool that the
 * lookup registered under its id, and that a connection from it runs a query.
 */
package jeus.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.connectionpool.DataSourceWrapper;
import jeus.jdbc.connectionpool.PostgresPools;
import jeus.jdbc.info.JDBCApplicationBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.objectfactory.SerializableRefAddr;

@Timeout(30)
class JDBCApplicationObjectFactoryTest {

	@Test
	void applicationDataSourceIsPooledOnFirstLookup() throws Exception {
		JDBCConnectionPoolInfo info = PostgresPools.info("app#jdbc/orders", 1, 2);
		// The reference names DataSource as the object type and this factory as the class that
		// builds it.
		PropertyReference ref = new PropertyReference(DataSource.class.getName(),
				JDBCApplicationObjectFactory.class.getName(), null);
		ref.add(new SerializableRefAddr("pool", new JDBCApplicationBindInfo(info)));
		try {
			// Only the reference is passed. The name, context and environment arguments are all
			// null.
			DataSourceWrapper dataSource = (DataSourceWrapper) new JDBCApplicationObjectFactory().getObjectInstance(ref,
					null, null, null);
			// The lookup itself registers the pool in ConnectionPoolManager under the id from the
			// pool info, and the returned data source uses that same pool.
			assertSame(ConnectionPoolManager.getConnectionPool("app#jdbc/orders"), dataSource.getConnectionPool());
			assertEquals(DBMSType.OTHERS.getName(), dataSource.getDriverVendorName());
			try (Connection connection = dataSource.getConnection()) {
				ResultSet rs = connection.createStatement().executeQuery("SELECT 1");
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			// The pool is destroyed even when an assertion fails, so the id is free for the next
			// run.
			ConnectionPoolManager.destroyConnectionPool("app#jdbc/orders");
		}
	}
}
