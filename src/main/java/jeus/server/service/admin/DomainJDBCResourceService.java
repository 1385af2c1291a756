/*
 * Serves the admin server's data source requests in three ways: configuration reads from the
 * runtime domain descriptor, a connection test made on the admin server itself, and pool
 * operations forwarded to the JDBCResourceInternal MBean of a server. Each forwarded call first
 * resolves a proxy with getJDBCResource. The operations offered for every server go through
 * onAllServers with one of the Operation constants and report per server instead of throwing. The
 * single-server forms throw ConnectionPoolException when the server cannot be reached.
 */
package jeus.server.service.admin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.management.JDBCResourceInternalMBean;
import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.JeusServerPermissions;
import jeus.server.service.JEUSService;
import jeus.server.service.JNDIResourceServiceMBean;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.DatabaseType;

/**
 * The admin server's management of the domain's data sources: their configuration, a test of a
 * configuration by a real connection, and the pool operations of every server, done on each
 * server's JDBCResource MBean.
 */
public class DomainJDBCResourceService extends JEUSService implements DomainJDBCResourceServiceMBean {
	private static final DomainJDBCResourceService instance = new DomainJDBCResourceService();

	private DomainJDBCResourceService() {
		setParentType(1);
	}

	public static DomainJDBCResourceService getInstance() {
		return instance;
	}

	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		// Registers the singleton, not the receiver, so the MBean is always that one instance.
		instance.createMBean(srvName, J2EE_TYPE, parent, parentKeyMap, JEUS_TYPE);
	}

	@Override
	protected String initPermissionName() {
		// Permission is checked at domain level, since the service spans all servers.
		return JeusServerPermissions.getDomainPermissionName();
	}

	private static JEUSDomainDescriptor domain() {
		// Fetched anew on each call; this service holds no descriptor of its own.
		return JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
	}

	public JDBCConnectionPoolInfo getDataSourceInformation(String id) throws DBDataSourceException {
		DatabaseType databaseType = domain().getDatabaseType(id);
		// An unknown id is an error here; isJDBCResource answers the same question without
		// throwing.
		if (databaseType == null) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445, id));
		}
		return DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
	}

	public ClusterDSInfo getClusterDSInformation(String id) throws DBDataSourceException {
		ClusterDsType clusterDsType = domain().getClusterDsType(id);
		// The same rule holds for cluster data sources, with their own message.
		if (clusterDsType == null) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._43, id));
		}
		return DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
	}

	public boolean isJDBCResource(String id) {
		return domain().getDatabaseType(id) != null;
	}

	public boolean isClusterDataSource(String id) {
		return domain().getClusterDsType(id) != null;
	}

	/**
	 * Makes the vendor data source of the configuration and opens and closes one connection
	 * with it.
	 *
	 * @return false when the database refuses the connection
	 * @throws DBDataSourceException when the configuration cannot make its data source
	 */
	public boolean testDBConfiguration(String id) throws DBDataSourceException {
		JDBCConnectionPoolInfo info = getDataSourceInformation(id);
		// The configuration is validated before any data source object is made from it.
		info.validate();
		Object dataSource = DataSourceGenerator.getDataSource(info);
		try {
			// A plain DataSource hands out a Connection directly. The XA and pool kinds hand out a
			// PooledConnection, whose logical Connection is opened and closed before the physical
			// one.
			if (info.getDataSourceType() == DBDataSourceType.DATA_SOURCE) {
				((DataSource) dataSource).getConnection().close();
			} else {
				PooledConnection connection = info.getDataSourceType() == DBDataSourceType.XA_DATA_SOURCE
						? ((XADataSource) dataSource).getXAConnection()
						: ((ConnectionPoolDataSource) dataSource).getPooledConnection();
				try {
					connection.getConnection().close();
				} finally {
					// Closes the physical connection even when opening its logical connection
					// failed.
					connection.close();
				}
			}
			return true;
		} catch (SQLException e) {
			return false;
		} catch (ClassCastException e) {
			throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._408,
					info.getDataSourceClassName() + " as " + info.getDataSourceType()), e);
		}
	}

	private static JDBCResourceInternalMBean getJDBCResource(String serverName) throws ConnectionPoolException {
		try {
			// Finds the server's MBean server connection, then the object name of its
			// JDBCResourceInternal MBean, and makes a proxy on them. Every failure along the way
			// becomes one ConnectionPoolException that names the server.
			MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(
					serverName);
			return JMXUtility.getProxy(connection, JMXUtility.queryJDBCResourceInternal(connection, serverName),
					JDBCResourceInternalMBean.class, false);
		} catch (Exception e) {
			throw new ConnectionPoolException("The JDBC resource of the server " + serverName + " cannot be reached.", e);
		}
	}

	/** An operation of a server's JDBC resource. */
	private interface Operation {
		/**
		 * Each constant below adapts one MBean method so that onAllServers can apply it to every
		 * server.
		 */
		void run(JDBCResourceInternalMBean resource, String dataSourceId) throws Exception;
	}

	/**
	 * Runs the operation on every server of the domain.
	 *
	 * @return the servers it succeeded on, and those it failed on with the reason
	 */
	@SuppressWarnings("unchecked")
	private List<String>[] onAllServers(String dataSourceId, Operation operation) {
		List<String> succeeded = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		// Servers are taken in the descriptor's order, and a failure on one does not stop the
		// rest.
		for (String serverName : domain().getAllServerNames()) {
			try {
				operation.run(getJDBCResource(serverName), dataSourceId);
				succeeded.add(serverName);
			} catch (Exception e) {
				// With servers a and b where b cannot be reached, the result is a in the first
				// list and "b: " followed by the exception message in the second.
				failed.add(serverName + ": " + e.getMessage());
			}
		}
		// Index 0 holds the successes and index 1 the failures; the generic array is made raw,
		// hence the unchecked suppression.
		return new List[] { succeeded, failed };
	}

	private static final Operation CREATE = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.createConnectionPool(id);
		}
	};
	private static final Operation DESTROY = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.destroyConnectionPool(id);
		}
	};
	private static final Operation ENABLE = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.enableCP(id);
		}
	};
	private static final Operation DISABLE = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.disableCP(id);
		}
	};
	private static final Operation REFRESH = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.refreshConnectionPool(id);
		}
	};
	private static final Operation SHRINK = new Operation() {
		public void run(JDBCResourceInternalMBean resource, String id) throws Exception {
			resource.shrinkCP(id);
		}
	};

	/**
	 * These six forms never throw. Every per-server failure, whether in reaching the server or in
	 * running the operation, is reported in the second list.
	 */
	public List<String>[] createConnectionPool(String datasourceID) {
		return onAllServers(datasourceID, CREATE);
	}

	public List<String>[] destroyConnectionPool(String datasourceID) {
		return onAllServers(datasourceID, DESTROY);
	}

	public List<String>[] enableCP(String datasourceID) {
		return onAllServers(datasourceID, ENABLE);
	}

	public List<String>[] disableCP(String datasourceID) {
		return onAllServers(datasourceID, DISABLE);
	}

	public List<String>[] refreshConnectionPool(String datasourceID) {
		return onAllServers(datasourceID, REFRESH);
	}

	public List<String>[] shrinkCP(String datasourceID) {
		return onAllServers(datasourceID, SHRINK);
	}

	/**
	 * The per-server forms contact only the named server and throw when its resource cannot be
	 * reached.
	 */
	public void createConnectionPool(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).createConnectionPool(datasourceID);
	}

	public void destroyConnectionPool(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).destroyConnectionPool(datasourceID);
	}

	public void enableCP(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).enableCP(datasourceID);
	}

	public void disableCP(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).disableCP(datasourceID);
	}

	public void refreshConnectionPool(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).refreshConnectionPool(datasourceID);
	}

	public void shrinkCP(String datasourceID, String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).shrinkCP(datasourceID);
	}

	/**
	 * The answer comes from the named server's JDBC resource, not from the domain configuration.
	 */
	public boolean isConnectionPoolCreated(String datasourceID, String targetServerName) throws ConnectionPoolException {
		return getJDBCResource(targetServerName).isConnectionPoolCreated(datasourceID);
	}

	public boolean isClusterConnectionPoolCreated(String clusterDataSourceId, String targetServerName)
			throws ConnectionPoolException {
		return getJDBCResource(targetServerName).isClusterConnectionPoolCreated(clusterDataSourceId);
	}

	public void failbackClusterDataSource(String clusterDataSourceId, String targetServerName)
			throws ConnectionPoolException {
		getJDBCResource(targetServerName).failbackClusterDataSource(clusterDataSourceId);
	}

	public String[] getDataSourceListOfClusterDataSource(String clusterDataSourceId, String targetServerName)
			throws ConnectionPoolException {
		return getJDBCResource(targetServerName).getDataSourceListOfClusterDataSource(clusterDataSourceId);
	}

	/**
	 * Applies to every pool of the one server, not to a single data source.
	 */
	public void enableAll(String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).enableAll();
	}

	public void disableAll(String serverName) throws ConnectionPoolException {
		getJDBCResource(serverName).disableAll();
	}

	public List<ConnectionPoolMonitoringInfo> getCPInfo(String serverName) throws ConnectionPoolException {
		return getJDBCResource(serverName).getCPInfo();
	}

	public List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation(String serverName)
			throws ConnectionPoolException {
		return getJDBCResource(serverName).getAllConnectionPoolInformation();
	}

	/**
	 * Looks for the name in the server's naming, where DatabaseResourceBinder binds the data
	 * sources: among the names of its context, so that the data source is not made by the lookup.
	 */
	public boolean isBound(String jndiName, String serverName) throws DBDataSourceException {
		try {
			MBeanServerConnection connection = MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(
					serverName);
			JNDIResourceServiceMBean naming = JMXUtility.getProxy(connection,
					JMXUtility.queryJNDIResourceService(connection, serverName), JNDIResourceServiceMBean.class, false);
			// For jdbc/ds1 the context jdbc is listed and its names are compared with ds1; a
			// one-part name lists the context named by the empty prefix.
			Name name = new CompositeName(jndiName);
			for (JeusNameClassPair pair : naming.getJndiListInfo(name.getPrefix(name.size() - 1).toString())) {
				if (pair.getName().equals(name.get(name.size() - 1)))
					return true;
			}
			return false;
		} catch (NameNotFoundException e) {
			// A NameNotFoundException is taken to mean the name is not bound.
			return false;
		} catch (Exception e) {
			// Every other failure, including failure to reach the server, is wrapped with the name
			// and the server.
			throw new DBDataSourceException("Looking up " + jndiName + " on the server " + serverName + " failed.", e);
		}
	}
}
