package jeus.server.service;

/**
 * The security MBean of a server (jeusType SecurityService): the security domains installed in
 * the server.
 */
public interface SecurityMBeanCreateServiceMBean extends JEUSServiceMBean {
	String[] getSecurityDomainNames();

	/**
	 * The domain of applications that name none.
	 */
	String getDefaultSecurityDomainName();
}
