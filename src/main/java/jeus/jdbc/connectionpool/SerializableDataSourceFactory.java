package jeus.jdbc.connectionpool;

import javax.annotation.Resource;

import jeus.ejb.io.SerializableObjectFactory;

/**
 * A data source written out, for example with a passivated bean: read back, it is a data source of
 * the pool of the same id in the reading process, with the same shareable and authentication
 * settings.
 */
public class SerializableDataSourceFactory implements SerializableObjectFactory {
	private static final long serialVersionUID = -7516014380012784225L;

	private final String dataSourceId;
	private final boolean shareable;
	private final Resource.AuthenticationType authenticationType;

	public SerializableDataSourceFactory(DataSourceWrapper dataSource) {
		this.dataSourceId = dataSource.getExportName();
		this.shareable = dataSource.isShareable();
		this.authenticationType = dataSource.getAuthenticationType();
	}

	public Object createObject() throws Exception {
		ConnectionPoolImpl pool = ConnectionPoolManager.getConnectionPool(dataSourceId);
		if (pool == null) {
			pool = ConnectionPoolManager.getConnectionPool(dataSourceId, null);
		}
		return new DataSourceWrapper(pool, shareable, authenticationType);
	}
}
