/*
 * Holds the domain configuration read from the domain descriptor file as two separately locked
 * descriptors: one mirrors the file, and the other is a runtime copy that starts as a clone of the
 * file's domain type and is kept across change-only reloads. loadConfiguration does a full read
 * and replaces both descriptors unless the content equals what is already held.
 * loadConfigurationIfChanged replaces the file descriptor only when a different domain type object
 * comes back, and rebuilds the runtime one from its own current domain type. Server, EJB and JMS
 * lookups read the file descriptor under its read lock and return null before any load, and
 * getInstance creates one shared instance for the current domain.
 */
package jeus.descriptor;

import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_Server1.*;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.JAXBException;

import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.JeusRuntimeException;
import jeus.util.file.ConfigFile;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.EjbEngineType;
import jeus.xml.binding.jeusDD.JmsServerType;

public class JEUSConfigurationRoot {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
	private static JEUSConfigurationRoot instance;

	/**
	 * Static, so every instance reads and saves through this one descriptor file object.
	 */
	private static final JEUSDomainDescriptorFile JEUS_DOMAIN_DESCRIPTOR_FILE =
			new JEUSDomainDescriptorFile(new ConfigFile());

	/*
	 * Fields
	 */
	private final ReentrantReadWriteLock descriptorLock = new ReentrantReadWriteLock(true);
	/**
	 * Fair locks, one per descriptor field, so readers of the file copy never wait on replacement
	 * of the runtime copy and vice versa.
	 */
	private final ReentrantReadWriteLock runtimeDescriptorLock = new ReentrantReadWriteLock(true);

	private final String domainName;
	/**
	 * Not final and not locked; the no-argument lookups use whatever name was last set, and pass
	 * null on when none was set.
	 */
	private String serverName;

	private volatile JEUSDomainDescriptor domainDescriptor;
	/**
	 * Built from a clone at full load so the runtime and file descriptors never share one
	 * DomainType object.
	 */
	private volatile JEUSDomainDescriptor runtimeDomainDescriptor;

	public JEUSConfigurationRoot(String domainName) {
		this.domainName = domainName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}

	/*
	 * Configuration
	 */
	public void loadConfiguration() throws DomainDescriptorException {
		String configName = JEUS_DOMAIN_DESCRIPTOR_FILE.getDeploymentDescriptorPath();

		if (logger.isLoggable(_802_LEVEL)) {
			logger.log(_802_LEVEL, _802, configName);
		}

		DomainType newDomainType;
		try {
			// A null argument asks for a read with no current domain type to compare against; any
			// failure, including a non-DomainType result, is wrapped in DomainDescriptorException.
			newDomainType = readConfiguration(null);
		} catch (Exception e) {
			throw new DomainDescriptorException("failed to read domain.xml", e);
		}

		// Compared with equals, so a file whose content matches the held descriptor leaves both
		// descriptors, including any runtime changes, untouched.
		if (domainDescriptor != null && newDomainType.equals(domainDescriptor.getDomainType())) {
			if (logger.isLoggable(_806_LEVEL)) {
				logger.log(_806_LEVEL, _806, configName, domainDescriptor);
			}

			return;
		}

		// The file descriptor is replaced first; if building the runtime one below fails, the new
		// file descriptor stays in place beside the old runtime descriptor.
		setupConfigurations(newDomainType);

		try {
			//set configuration domainType to runtimeDomainDescriptor
			setupRuntimeConfigurations(newDomainType.cloneDomainType());

		} catch (Exception e) {
			throw new DomainDescriptorException("failed to make runtime descriptor.", e);
		}
	}

	public void loadConfigurationIfChanged() throws Exception {
		if (logger.isLoggable(_804_LEVEL)) {
			logger.log(_804_LEVEL, _804);
		}

		DomainType domainType = null;
		descriptorLock.readLock().lock();
		try {
			if (domainDescriptor != null) {
				domainType = domainDescriptor.getDomainType();
			}
		} finally {
			descriptorLock.readLock().unlock();
		}

		// The current domain type is passed in, and getting that same object back is treated as no
		// change; read failures propagate unwrapped here, since this method throws Exception.
		DomainType modifiedDomainType = readConfiguration(domainType);

		// Reference comparison, unlike the equals check in loadConfiguration.
		if (domainType == modifiedDomainType) {
			if (logger.isLoggable(_806_LEVEL)) {
				logger.log(_806_LEVEL, _806, domainDescriptor);
			}

			return;
		}

		setupConfigurations(modifiedDomainType);

		// Rebuild the runtime descriptor from its current domainType, which holds what was applied
		// at run time; before any full load there is none, and it starts from the file's.
		setupRuntimeConfigurations(runtimeDomainDescriptor == null ? modifiedDomainType.cloneDomainType()
				: runtimeDomainDescriptor.getDomainType());

		if (logger.isLoggable(_805_LEVEL)) {
			logger.log(_805_LEVEL, _805, domainDescriptor);
		}
	}

	/**
	 * Returns the parsed root only when it is a DomainType; a null or other result becomes a
	 * JAXBException whose message names the class found, or null.
	 */
	private DomainType readConfiguration(DomainType domainType) throws JAXBException, IOException {
		Object descriptor = JEUS_DOMAIN_DESCRIPTOR_FILE.getConfigDescriptor(domainType);

		if (descriptor instanceof DomainType) {
			return (DomainType) descriptor;
		} else {
			throw new JAXBException(getMessage(_807,
					descriptor == null ? null : descriptor.getClass().getName()));
		}
	}

	private void setupConfigurations(DomainType domainType) throws DomainDescriptorException {
		if (domainType == null) {
			return;
		}

		// Validated before the write lock is taken, so a descriptor that fails validation is never
		// published and readers keep seeing the previous one.
		JEUSDomainDescriptor domainDescriptor = new JEUSDomainDescriptor(domainName, domainType);
		domainDescriptor.validate();

		descriptorLock.writeLock().lock();
		try {
			this.domainDescriptor = domainDescriptor;
		} finally {
			descriptorLock.writeLock().unlock();
		}
	}

	private void setupRuntimeConfigurations(DomainType domainType) throws DomainDescriptorException {
		JEUSDomainDescriptor domainDescriptor = new JEUSDomainDescriptor(domainName, domainType);
		domainDescriptor.validate();

		runtimeDescriptorLock.writeLock().lock();
		try {
			runtimeDomainDescriptor = domainDescriptor;
		} finally {
			runtimeDescriptorLock.writeLock().unlock();
		}
	}

	/**
	 * Marshals the file descriptor's domain type under the write lock so it cannot be replaced
	 * mid-write; the runtime descriptor is never saved, and nothing is written before the first
	 * load.
	 */
	public void saveConfiguration() throws JAXBException, IOException {
		if (logger.isLoggable(_808_LEVEL)) {
			logger.log(_808_LEVEL, _808, domainDescriptor);
		}

		descriptorLock.writeLock().lock();
		try {
			if (domainDescriptor != null) {
				JEUS_DOMAIN_DESCRIPTOR_FILE.marshalConfigDescriptor(domainDescriptor.getDomainType());
			}
		} finally {
			descriptorLock.writeLock().unlock();
		}

		if (logger.isLoggable(_809_LEVEL)) {
			logger.log(_809_LEVEL, _809, domainDescriptor);
		}
	}

	public JEUSDomainDescriptor getDomainDescriptor() {
		descriptorLock.readLock().lock();
		try {
			return domainDescriptor;
		} finally {
			descriptorLock.readLock().unlock();
		}
	}

	public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
		runtimeDescriptorLock.readLock().lock();
		try {
			return runtimeDomainDescriptor;
		} finally {
			runtimeDescriptorLock.readLock().unlock();
		}
	}

	/*
	 * Server Descriptor
	 */
	public JEUSServerDescriptor getServerDescriptor() {
		return getServerDescriptor(serverName);
	}

	/**
	 * Returns null when nothing has been loaded; otherwise it looks the name up in the file
	 * descriptor while holding that descriptor's read lock.
	 */
	public JEUSServerDescriptor getServerDescriptor(String serverName) {
		descriptorLock.readLock().lock();
		try {
			if (logger.isLoggable(_810_LEVEL)) {
				logger.log(_810_LEVEL, _810, serverName);
			}

			if (domainDescriptor == null) {
				return null;
			}

			return domainDescriptor.getServerDescriptor(serverName);
		} finally {
			descriptorLock.readLock().unlock();
		}
	}

	public JEUSServerDescriptor getRuntimeServerDescriptor() {
		return getRuntimeServerDescriptor(serverName);
	}

	/**
	 * Same lookup as getServerDescriptor, but against the runtime descriptor and its own lock.
	 */
	private JEUSServerDescriptor getRuntimeServerDescriptor(String serverName) {
		runtimeDescriptorLock.readLock().lock();
		try {
			if (logger.isLoggable(_811_LEVEL)) {
				logger.log(_811_LEVEL, _811, serverName);
			}

			if (runtimeDomainDescriptor == null) {
				return null;
			}

			return runtimeDomainDescriptor.getServerDescriptor(serverName);
		} finally {
			runtimeDescriptorLock.readLock().unlock();
		}
	}

	/*
	 * EJB Engine Descriptor
	 */
	public EjbEngineType getEJBEngineDescriptor() {
		return getEJBEngineDescriptor(serverName);
	}

	/**
	 * Goes through getServerDescriptor, so it reads the file descriptor rather than the runtime
	 * one, and returns null when no server descriptor comes back.
	 */
	public EjbEngineType getEJBEngineDescriptor(String serverName) {
		if (logger.isLoggable(_813_LEVEL)) {
			logger.log(_813_LEVEL, _813, serverName);
		}

		JEUSServerDescriptor serverDescriptor = getServerDescriptor(serverName);
		if (serverDescriptor != null) {
			return serverDescriptor.getEjbEngineDescriptor();
		} else {
			return null;
		}
	}

	/*
	 * JMS Server Descriptor
	 */
	public JmsServerType getJMSEngineDescriptor() {
		return getJMSEngineDescriptor(serverName);
	}

	/**
	 * Same path as the EJB lookup: file descriptor, null when no server descriptor is found.
	 */
	public JmsServerType getJMSEngineDescriptor(String serverName) {
		if (logger.isLoggable(_814_LEVEL)) {
			logger.log(_814_LEVEL, _814, serverName);
		}

		JEUSServerDescriptor serverDescriptor = getServerDescriptor(serverName);

		if (serverDescriptor != null) {
			return serverDescriptor.getJmsEngineDescriptor();
		} else {
			return null;
		}
	}

	/**
	 * Lazily creates one instance named after the domain current at the first call; synchronized
	 * so concurrent first calls get the same object, and later calls keep it even if the current
	 * domain changes. Throws JeusRuntimeException when no current domain is set.
	 */
	public static synchronized JEUSConfigurationRoot getInstance() {
		if (instance == null) {
			DomainContext domainContext = JeusEnvironment.currentDomain();
			if (domainContext == null) {
				throw new JeusRuntimeException(_800);
			}
			instance = new JEUSConfigurationRoot(domainContext.getName());
		}

		return instance;
	}
}
