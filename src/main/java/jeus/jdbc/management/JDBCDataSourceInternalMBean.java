package jeus.jdbc.management;

import jeus.management.j2ee.J2EEManagedObjectMBean;

/**
 * Management of the data source of one JDBC connection pool of a server.
 */
public interface JDBCDataSourceInternalMBean extends J2EEManagedObjectMBean {
	String J2EE_TYPE = "JDBCDataSource";
	String[] parentKeyMap = {"J2EEServer", "JDBCResource"};

	/** The JNDI name the data source is bound under. */
	String getExportName();
}
