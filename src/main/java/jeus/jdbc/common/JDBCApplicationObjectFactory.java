package jeus.jdbc.common;

import java.util.Hashtable;
import java.util.Properties;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import jeus.container.resource.ResourceRefHelper;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.connectionpool.DataSourceWrapper;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.jdbc.info.JDBCApplicationBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jndi.jns.common.PropertyReference;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * This class is the Application JDBC ObjectFactory
 */
public class JDBCApplicationObjectFactory implements ObjectFactory {

	/**
	 * This method creates the object which is registered with JNS NamingManager
	 */
	@Override
	public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		//check if the given object is PropertyReference
		if (!(refObj instanceof PropertyReference)) {
			// Throws instead of returning null, so no other JNDI factory gets a chance to resolve
			// this reference.
			throw new Exception(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._406, refObj));
		}
		PropertyReference propertyReference = (PropertyReference) refObj;

		//retrieve the JDBCApplicationBindInfo
		JDBCApplicationBindInfo JDBCApplicationBindInfo = (JDBCApplicationBindInfo) propertyReference.get(0).getContent();
		// The content of the first address must be a JDBCApplicationBindInfo, or the cast above
		// throws ClassCastException.
		JDBCConnectionPoolInfo connPoolInfo = JDBCApplicationBindInfo.getPoolInfo();

		DBDataSourceType dbDataSourceType = connPoolInfo.getDataSourceType();
        
		//check that dataSourceType has been already set
		if (dbDataSourceType == null) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._407));
		}

		// DATA_SOURCE returns a DataSource built straight from the pool info. The pooled types go
		// through the application connection pool. Any other type is rejected.
		switch (dbDataSourceType) {
		case DATA_SOURCE:
			return DataSourceGenerator.getDataSource(connPoolInfo);
		case CONNECTION_POOL_DATA_SOURCE:
		case XA_DATA_SOURCE:
			return getFromConnectionPoolDataSource(connPoolInfo.getConnectionPoolId(), environment, propertyReference.getProperties(), connPoolInfo);
		default:
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._408, dbDataSourceType));
		}
	}

	/**
	 * This method returns an instance of DataSourceWrapper which JNDI application can use. If the application performs datasource.getConnection(),
	 * the corresponding real physical connection is returned to the application.
	 */
	private Object getFromConnectionPoolDataSource(String dataSourceId, Hashtable<?, ?> env, Properties properties, JDBCConnectionPoolInfo connPoolInfo) throws Exception {
		// Shareability and the auth type are read from the reference's own properties, so two
		// references to the same pool can differ in both.
		ConnectionPoolImpl connectionPool = ConnectionPoolManager.getApplicationConnectionPool(connPoolInfo, env);
		boolean shareable = ResourceRefHelper.fetchShareable(properties);
		Resource.AuthenticationType resAuthType = ResourceRefHelper.fetchAppAuth(properties);
		return new DataSourceWrapper(connectionPool, shareable, resAuthType);
	}
}
