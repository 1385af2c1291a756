package jeus.management.j2ee;

/**
 * The MBean of the Java virtual machine a server runs in, below the server MBean.
 */
public interface JVMMBean extends J2EEManagedObjectMBean {
}
