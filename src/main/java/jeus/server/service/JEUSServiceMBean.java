package jeus.server.service;

import jeus.management.j2ee.J2EEManagedObjectMBean;

/**
 * The MBean of a server or domain service; its object name has j2eeType=JeusService and its
 * jeusType names the service.
 */
public interface JEUSServiceMBean extends J2EEManagedObjectMBean {
}
