package jeus.server.service.internal;

import jeus.server.service.JEUSServiceMBean;

/**
 * The MBean of the services that bind domain resources; its jeusType is the service's class
 * name.
 */
public interface ResourceBindingServiceMBean extends JEUSServiceMBean {
}
