package jeus.management.j2ee;

/**
 * The MBean of an enterprise bean, below its EJB module.
 */
public interface EJBMBean extends J2EEManagedObjectMBean, StatisticsProvider {
	String[] parentKeyMap = { "EJBModule", "J2EEApplication", "J2EEServer" };
}
