package jeus.connector.management;

import jeus.management.j2ee.J2EEManagedObjectMBean;

/**
 * Management of one connection factory of a resource adapter and its connection pool.
 */
public interface JCAConnectionFactoryInternalMBean extends J2EEManagedObjectMBean {
	String J2EE_TYPE = "JCAConnectionFactory";
	String[] parentKeyMap = {"J2EEServer", "JCAResource"};

	/** The JNDI name the connection factory is bound under. */
	String getExportName();

	boolean isWorking();
}
