/*
 * JMX management contract for JDBC data sources, connection pools and cluster data sources. Pool
 * operations come in pairs. The one-argument form takes only a data source ID, returns an array of
 * string lists and declares no checked exception. The two-argument form names a single server and
 * reports failure through ConnectionPoolException. Every operation and every parameter carries a
 * @Description annotation.
 */
package jeus.server.service.admin;

import java.util.List;

import javax.management.Description;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolMonitoringInfo;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.service.JEUSServiceMBean;

public interface DomainJDBCResourceServiceMBean extends JEUSServiceMBean {
	public static final String J2EE_TYPE = "JeusService";
	public static final String JEUS_TYPE = "DomainJDBCResourceServiceMBean";

	public static final String[] parentKeyMap = { "J2EEDomain" };

	@Description(value = "Domain.xml\uc5d0 \ub4f1\ub85d\ub41c \ub370\uc774\ud130 \uc18c\uc2a4 \uc815\ubcf4\ub97c \ub9ac\ud134\ud55c\ub2e4.")
	public JDBCConnectionPoolInfo getDataSourceInformation(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4\uc758 ID") String id) throws DBDataSourceException;

	@Description(value = "Domain.xml\uc5d0 \ub4f1\ub85d\ub41c \ub370\uc774\ud130 \uc18c\uc2a4 \uc815\ubcf4\ub97c \ub9ac\ud134\ud55c\ub2e4.")
	public ClusterDSInfo getClusterDSInformation(@Description(value = "\ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4\uc758 ID") String id) throws DBDataSourceException;

	/**
	 * These two checks declare no checked exception, unlike the two getters above, which throw
	 * DBDataSourceException.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uac00 JDBC \ub9ac\uc18c\uc2a4\uc778\uc9c0 \ud655\uc778\ud55c\ub2e4.")
	public boolean isJDBCResource(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String id);

	@Description(value = "\uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uac00 \ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4\uc778\uc9c0 \ud655\uc778\ud55c\ub2e4.")
	public boolean isClusterDataSource(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String id);

	@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 \uc124\uc815\uc744 \ud14c\uc2a4\ud2b8\ud55c\ub2e4. domain.xml\ub85c\ubd80\ud130 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4 \ub300\ud55c \uc124\uc815\uc744 \ucc3e\uc544\uc11c \ub370\uc774\ud130 \uc18c\uc2a4 \ud0c0\uc785\uc5d0 \ub9de\uac8c JDBC \ub4dc\ub77c\uc774\ubc84\uc758 \ud074\ub798\uc2a4\ub97c \uc124\uc815\ud588\ub294\uc9c0 \ud655\uc778\ud558\uace0 \uadf8 \ud074\ub798\uc2a4\uc758 \uc778\uc2a4\ud134\uc2a4\ub85c\ubd80\ud130 \ucee4\ub125\uc158\uc744 \uc5bb\uc5b4\ubcf8\ub2e4.")
	public boolean testDBConfiguration(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String id) throws DBDataSourceException;

	/**
	 * Returns a List<String>[] instead of throwing. What each list in the array holds is left to
	 * the implementation. Destroy, enable, disable, refresh and shrink below have the same shape.
	 */
	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\uc5d0 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc0dd\uc131\ud55c\ub2e4.")
	public List<String>[] createConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\ub85c\ubd80\ud130 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc81c\uac70\ud55c\ub2e4.")
	public List<String>[] destroyConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 enable\uc2dc\ud0a8\ub2e4.")
	public List<String>[] enableCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 disable\uc2dc\ud0a8\ub2e4.")
	public List<String>[] disableCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc0c8\ub86d\uac8c \uad6c\uc131\ud55c\ub2e4.")
	public List<String>[] refreshConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	@Description(value = "\ub3c4\uba54\uc778\uc5d0 \uc874\uc7ac\ud558\ub294 \ubaa8\ub4e0 \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc758 \ucee4\ub125\uc158 \uac1c\uc218\ub97c \ucd5c\uc18c\uac12\uc73c\ub85c \uc870\uc815\ud55c\ub2e4.")
	public List<String>[] shrinkCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID);

	/**
	 * Overloads the one-argument createConnectionPool. A JMX client that invokes it by operation
	 * name must pass the parameter signature to choose between the two forms, and the same holds
	 * for the other paired names below.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc0dd\uc131\ud55c\ub2e4.")
	public void createConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\ub85c\ubd80\ud130 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc81c\uac70\ud55c\ub2e4.")
	public void destroyConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 enable\uc2dc\ud0a8\ub2e4.")
	public void enableCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 disable\uc2dc\ud0a8\ub2e4.")
	public void disableCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc0c8\ub86d\uac8c \uad6c\uc131\ud55c\ub2e4.")
	public void refreshConnectionPool(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc758 \ucee4\ub125\uc158 \uac1c\uc218\ub97c \ucd5c\uc18c\uac12\uc73c\ub85c \uc870\uc815\ud55c\ub2e4.")
	public void shrinkCP(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName)
			throws ConnectionPoolException;

	/**
	 * Both creation checks take a target server name and throw ConnectionPoolException rather than
	 * DBDataSourceException.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \uba85\uc2dc\ub41c \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc774 \uc0dd\uc131\ub418\uc5c8\ub294\uc9c0 \ud655\uc778\ud55c\ub2e4.")
	public boolean isConnectionPoolCreated(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4 ID") String datasourceID, @Description(value = "\uc11c\ubc84 \uc774\ub984") String targetServerName)
			throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \uba85\uc2dc\ub41c \ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc774 \uc0dd\uc131\ub418\uc5c8\ub294\uc9c0 \ud655\uc778\ud55c\ub2e4.")
	public boolean isClusterConnectionPoolCreated(@Description(value = "\ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4 ID") String clusterDataSourceId,
			@Description(value = "\uc11c\ubc84 \uc774\ub984") String targetServerName) throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4\uc5d0 \ub4f1\ub85d\ub41c \ud504\ub77c\uc774\uba38\ub9ac \ub370\uc774\ud130 \uc18c\uc2a4\ub85c failback\uc744 \ud55c\ub2e4.")
	public void failbackClusterDataSource(@Description(value = "\ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4 ID") String clusterDataSourceId,
			@Description(value = "\uc11c\ubc84 \uc774\ub984") String targetServerName) throws ConnectionPoolException;

	/**
	 * Returns a plain String array for the given cluster data source ID and server.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \uba85\uc2dc\ub41c \ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4\uc5d0 \ub4f1\ub85d\ub41c \ucef4\ud3ec\ub10c\ud2b8 \ub370\uc774\ud130 \uc18c\uc2a4\ub4e4\uc758 \uc774\ub984\uc744 \uad6c\ud55c\ub2e4.")
	public String[] getDataSourceListOfClusterDataSource(@Description(value = "\ud074\ub7ec\uc2a4\ud130 \ub370\uc774\ud130 \uc18c\uc2a4 ID") String clusterDataSourceId,
			@Description(value = "\uc11c\ubc84 \uc774\ub984") String targetServerName) throws ConnectionPoolException;

	/**
	 * enableAll and disableAll take only a server name, with no data source ID.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \ub4f1\ub85d\ub41c \ubaa8\ub4e0 \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc0dd\uc131\ud55c\ub2e4.")
	public void enableAll(@Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName) throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \ub4f1\ub85d\ub41c \ubaa8\ub4e0 \ub370\uc774\ud130 \uc18c\uc2a4\uc758 \ucee4\ub125\uc158 \ud480\uc744 \uc81c\uac70\ud55c\ub2e4.")
	public void disableAll(@Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName) throws ConnectionPoolException;

	/**
	 * getCPInfo and getAllConnectionPoolInformation share the same parameters and return type, so
	 * only the implementation decides which pools each one reports.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0\uc11c \ud604\uc7ac \uc0ac\uc6a9\uc911\uc778 JDBC \ucee4\ub125\uc158 \ud480\uc5d0 \ub300\ud55c \uc815\ubcf4\ub97c \uad6c\ud55c\ub2e4.")
	public List<ConnectionPoolMonitoringInfo> getCPInfo(@Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName) throws ConnectionPoolException;

	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \ub4f1\ub85d\ub41c \ubaa8\ub4e0 JDBC \ucee4\ub125\uc158 \ud480\uc5d0 \ub300\ud55c \uc815\ubcf4\ub97c \uad6c\ud55c\ub2e4.")
	public List<ConnectionPoolMonitoringInfo> getAllConnectionPoolInformation(@Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName) throws ConnectionPoolException;

	/**
	 * Unlike the other server-scoped operations, this one declares DBDataSourceException, and it
	 * takes a JNDI name rather than a data source ID.
	 */
	@Description(value = "\uba85\uc2dc\ub41c \uc11c\ubc84\uc5d0 \uba85\uc2dc\ub41c JNDI\uc774\ub984\uc73c\ub85c \ub370\uc774\ud130 \uc18c\uc2a4\uac00 bind\ub418\uc5b4\uc788\ub294\uc9c0\uc758 \uc5ec\ubd80\ub97c \uad6c\ud55c\ub2e4.")
	public boolean isBound(@Description(value = "\ub370\uc774\ud130 \uc18c\uc2a4\uc758 JNDI \uc774\ub984") String jndiName, @Description(value = "\uc11c\ubc84 \uc774\ub984") String serverName) throws DBDataSourceException;
}
