package jeus.server.service;

import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

/**
 * The MBean of a server's JDBC resource service: the data sources and cluster data sources it has
 * read from the domain configuration, by id.
 */
public interface JDBCResourceServiceMBean extends JEUSServiceMBean {

	/** @return null when no data source has the id */
	JDBCConnectionPoolInfo getJDBCConnectionPoolInfo(String dataSourceId);

	/** @return null when no cluster data source has the id */
	ClusterDSInfo getClusterDsInfo(String dataSourceId);
}
