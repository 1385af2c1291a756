/*
 * Declares the domain-level configuration editing contract: acquiring an edit lock (plainly or
 * forcibly, optionally with a timeout), reading editing and XML copies of root types, saving or
 * cancelling edits, activating them into per-type ConfigurationChange results, and querying
 * pending state and the lock holder.
 */
package jeus.server.service.internal;

import java.util.List;
import java.util.Map;

import jeus.server.config.ConfigurationChange;
import jeus.server.service.JEUSServiceMBean;
import jeus.xml.binding.util.JeusBindingInterface;

public interface ConfigurationManagerMBean extends JEUSServiceMBean {
	String J2EE_TYPE = "JeusService";
	String JEUS_TYPE = "ConfigurationManager";
	/**
	 * Registered under a J2EEDomain parent, whereas the per-server agent uses a J2EEServer parent.
	 */
	String[] parentKeyMap = new String[] { "J2EEDomain" };
	
	void tryLock() throws ConfigurationException;
	
	void tryLockForcibly() throws ConfigurationException;
	
	void tryLock(long timeout) throws ConfigurationException, InterruptedException;
	
	void tryLockForcibly(long timeout) throws ConfigurationException, InterruptedException;

	JeusBindingInterface getEditingDomainType() throws ConfigurationException;

	JeusBindingInterface getEditingRootType(ConfigurationType type) throws ConfigurationException;

	JeusBindingInterface getXmlDomainType() throws ConfigurationException;

	JeusBindingInterface getXmlRootType(ConfigurationType type) throws ConfigurationException;

	void saveDomainType(JeusBindingInterface domainType, List<String> queryList) throws ConfigurationException;

	/**
	 * Query lists are keyed by the same ConfigurationType as the root types they accompany.
	 */
	void saveRootTypes(Map<ConfigurationType, JeusBindingInterface> rootTypes, Map<ConfigurationType, List<String>> queryList) throws ConfigurationException;

	void cancel() throws ConfigurationException;

	Map<ConfigurationType, ConfigurationChange> activate() throws ConfigurationException;

	boolean hasPendingConfig();

	boolean hasPendingConfig(String serverName);

	JeusBindingInterface getServerRunningDomainType(String serverName);

	boolean currentUserHasLock();

	String currentLockHoder();
}
