/*
 * Turns a PropertyReference looked up through JNDI into a JDBC data source object, based on the
 * data source type recorded in its bind information. The first entry of the reference carries a
 * JDBCBindInfo whose id and type choose the path. A plain data source is built from pool info
 * fetched under a code-subject login. Pooled and XA types are wrapped around a connection pool,
 * and the cluster type around a clustered pool. In those wrapped cases the reference's properties
 * supply the shareable flag and the authentication type.
 */
package jeus.jdbc.common;

import java.util.Hashtable;
import java.util.Properties;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import jeus.connector.pool.ConnectionPoolException;
import jeus.container.resource.ResourceRefHelper;
import jeus.jdbc.connectionpool.ClusterDataSourceManager;
import jeus.jdbc.connectionpool.ClusterDataSourceWrapper;
import jeus.jdbc.connectionpool.ClusteredConnectionPool;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.connectionpool.DataSourceWrapper;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.security.base.SecurityCommonService;
import jeus.server.service.JDBCResourceService;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JDBC;

/**
 * @see jeus.server.service.JDBCResourceService
 */
public class JDBCCommonObjectFactory implements ObjectFactory {

	/**
	 * This method creates the object which is registered with JNS NamingManager
	 */
	@Override
	public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		//check if the given object is PropertyReference
		if (!(refObj instanceof PropertyReference)) {
			// Any other reference type is rejected with a localized message that includes the
			// object.
			throw new Exception(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._406, refObj));
		}
		PropertyReference propertyReference = (PropertyReference) refObj;

		//retrieve the JDBCBindInfo
		JDBCBindInfo jdbcBindInfo = (JDBCBindInfo) propertyReference.get(0).getContent();
		// The content of the first address entry is cast to JDBCBindInfo; it supplies both the
		// data source id and its type.
		DataSourceIdAndType dsIdAndType = jdbcBindInfo.getDSIdAndType();

		if (dsIdAndType == null) {
			// The message names the JNDI export name, which identifies the binding whose type is
			// unknown.
			throw new DBDataSourceException(JeusMessageBundles.getMessage(JeusMessage_JDBC._386, jdbcBindInfo.getJndiExportName()));
		}

		String dataSourceId = dsIdAndType.getDataSourceId();
		// CONNECTION_POOL_DATA_SOURCE and XA_DATA_SOURCE share one path and both yield a
		// DataSourceWrapper.
		switch (dsIdAndType.getType()) {
		case DATA_SOURCE:
			return getFromDataSource(dataSourceId, environment);
		case CONNECTION_POOL_DATA_SOURCE:
		case XA_DATA_SOURCE:
			return getFromConnectionPoolDataSource(dataSourceId, environment, propertyReference.getProperties());
		case CLUSTER_DATA_SOURCE:
			return getFromClusterDataSource(dataSourceId, environment, propertyReference.getProperties());
		}

		// Reached when the type matches none of the four cases.
		throw new JeusRuntimeException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._409));
	}

	/**
	 * Creates the Preconfigured DataSource instance
	 */
	private Object getFromDataSource(String dataSourceId, Hashtable<?, ?> env) throws Exception {
		// The pool info lookup runs as the code subject; the finally block pairs this login with a
		// logout even when the lookup or the data source creation throws.
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			JDBCConnectionPoolInfo poolInfo = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceId);
			// An id with no registered pool info fails here instead of producing a data source.
			if (poolInfo == null) {
				throw new ConnectionPoolException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._426));
			} else {
				return DataSourceGenerator.getDataSource(poolInfo);
			}
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * This method returns an instance of DataSourceWrapper which JNDI application can use. If the application performs datasource.getConnection(),
	 * the corresponding real physical connection is returned to the application.
	 */
	private Object getFromConnectionPoolDataSource(String dataSourceId, Hashtable<?, ?> env, Properties properties) throws Exception {
		// The wrapper gives the application a DataSource view of the pool, with sharing and
		// authentication taken from the reference properties.
		ConnectionPoolImpl cp = ConnectionPoolManager.getConnectionPool(dataSourceId, env);
		boolean shareable = ResourceRefHelper.fetchShareable(properties);
		Resource.AuthenticationType resAuthType = ResourceRefHelper.fetchAppAuth(properties);
		return new DataSourceWrapper(cp, shareable, resAuthType);
	}

	/**
	 * This method returns an instance of ClusterDataSourceWrapper which JNDI application can use. If the application performs clusterDatasource.getConnection(),
	 * the corresponding real physical connection is returned to the application.
	 */
	private Object getFromClusterDataSource(String dataSourceId, Hashtable<?, ?> env, Properties properties) throws Exception {
		// Builds on the clustered pool in the same way that getFromConnectionPoolDataSource builds
		// on a single pool, with the same two settings from the properties.
		ClusteredConnectionPool pool = ClusterDataSourceManager.createdClusteredConnectionPool(dataSourceId, env);
		boolean shareable = ResourceRefHelper.fetchShareable(properties);
		Resource.AuthenticationType resAuthType = ResourceRefHelper.fetchAppAuth(properties);
		return new ClusterDataSourceWrapper(pool, shareable, resAuthType);
	}
}
