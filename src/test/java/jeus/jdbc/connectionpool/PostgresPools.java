package jeus.jdbc.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.xml.binding.jeusDD.DataSourceTypeType;

/**
 * Pools over the PostgreSQL server that .ci/run starts for the build; its URL, with user and
 * password, comes as -Djeus.test.pg.url.
 */
public class PostgresPools {

	public static String url() {
		String url = System.getProperty("jeus.test.pg.url");
		if (url == null) {
			throw new IllegalStateException("-Djeus.test.pg.url is not set; .ci/run starts PostgreSQL and sets it");
		}
		return url;
	}

	/** A ConnectionPoolDataSource pool that waits 300 ms for a free connection. */
	public static JDBCConnectionPoolInfo info(String id, int min, int max) throws Exception {
		JDBCConnectionPoolInfo info = new JDBCConnectionPoolInfo();
		info.setConnectionPoolId(id);
		info.setJndiExportName(id);
		info.setDataSourceClassName("org.postgresql.ds.PGConnectionPoolDataSource");
		info.setDataSourceType(DataSourceTypeType.CONNECTION_POOL_DATA_SOURCE, false);
		ResourceConfigurationProperty url = new ResourceConfigurationProperty();
		url.setName("Url");
		url.setType("java.lang.String");
		url.setValue(url());
		List<ResourceConfigurationProperty> properties = new ArrayList<ResourceConfigurationProperty>();
		properties.add(url);
		info.setProperties(properties);
		info.setMinPoolSize(min);
		info.setMaxPoolSize(max);
		info.setPoolPeriod(0);
		info.setShouldWaitForConnection(true);
		info.setWaitTimeoutInMillis(300);
		return info;
	}

	public static ConnectionPoolImpl start(JDBCConnectionPoolInfo info) throws Exception {
		info.setUpDataSource();
		ConnectionPoolImpl pool = new ConnectionPoolImpl(info);
		pool.initialize();
		return pool;
	}

	/** A connection of its own, outside any pool. */
	static Connection direct() throws SQLException {
		return DriverManager.getConnection(url());
	}
}
