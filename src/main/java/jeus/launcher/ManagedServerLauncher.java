package jeus.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import jeus.security.base.Subject;
import jeus.server.ServerModeType;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.exceptions.UserNotDefinedException;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.server.service.internal.ConfigurationType;
import jeus.util.ErrorMsgManager;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.xml.binding.jeusDD.SecurityDomainType;

/**
 * Implementation of {@link Launcher} for managed servers.
 */
public class ManagedServerLauncher extends Launcher {
	
	/**
	 * List of file paths of configuration files
	 */	
	private List<String> configFilePathList = new ArrayList<String>();
	
	/**
	 * List of types of configuration files
	 */
	private final List<ConfigurationType> configurationTypeList = new ArrayList<ConfigurationType>();	
	
	/**
	 * <p>
	 * Entry point
	 * </p>
	 */
	public static void main(String[] args) {
		new ManagedServerLauncher().start(args);
	}
	
	/**
	 * <p>
	 * Reads JEUS Xml.
	 * <ol>
	 * <li>updates configuration from DAS or validates local configuration</li>
	 * <li>initializes the domain type</li>
	 * <li>returns the verified server name</li>
	 * </ol>
	 * </p>
	 * 
	 * @param launcherOptionParser
	 */
	@Override
	String readDescriptor(LauncherOptionParser launcherOptionParser) throws JAXBException, IOException,DomainNotExistException, ServerNotExistException, UserNotDefinedException {
		
		//receives configuration
		launcherContext.setServerMode(updateXmls(launcherOptionParser));

		//initializes jeus domain type
		initDomainType();

		//returns server name verified by jeus domain
		return getVerifiedServerName();
	}
	
	/**
	 * <p>
	 * Update configuration (if DAS is reachable)
	 * </p>
	 * 
	 * @param launcherOptionParser
	 * @return server mode
	 */
	ServerModeType updateXmls(LauncherOptionParser launcherOptionParser) throws JAXBException, IOException,DomainNotExistException, ServerNotExistException, UserNotDefinedException {
		
		final String dasUrl = launcherOptionParser.getDasUrl();
		final String domainName = launcherOptionParser.getDomainName();
		final String serverName = launcherOptionParser.getServerName();
		final String username = launcherOptionParser.getUsername();
		final String password = launcherOptionParser.getPassword();
		
		//checks if DAS URL is given
		if (dasUrl != null && dasUrl.length() > 0) {
			// A non-empty DAS URL means the configuration is downloaded first. A null or empty URL
			// goes straight to the local files below.
			try {
				// initializes xml configuration file path
				initConfigFileList();
				
				//receives configuration
				receiveConfigurationFromDas(HostInfo.fromServerAddressToHostInfo(dasUrl), domainName, serverName, Subject.makeSubject(username, password));
				
				//returns DEPENDENT mode
				return ServerModeType.DEPENDENT;
				
			} catch (DomainNotExistException e) {
				// A missing domain or server is fatal and propagates. Any other failure is only
				// logged, and the launch continues below in INDEPENDENT mode with local
				// configuration.
				throw e;
			} catch (ServerNotExistException e) {
				throw e;
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Launcher._52_LEVEL)) {
					logger.log(JeusMessage_Launcher._52_LEVEL, JeusMessage_Launcher._52, e);
				}
			}
		}

		// initializes jeus domain type
		initDomainType();

		// Rebuilds both lists from the domain's security domain settings. This discards any
		// entries that initConfigFileList added before a failed download.
		resetSecurityDomainNames(des.getSecurityDomainTypes());
		// verifies the path of each xml configuration file
		verifyConfigFileList();
		
		//does not receive configuration
		if (logger.isLoggable(JeusMessage_Launcher._54_LEVEL)) {
			logger.log(JeusMessage_Launcher._54_LEVEL, JeusMessage_Launcher._54);
		}
		// INDEPENDENT is returned only after every expected local file was found; a missing file
		// throws FileNotFoundException instead.
		return ServerModeType.INDEPENDENT;
	}

	/**
	 * <p>
	 * Returns verified server name (by JEUS Domain)
	 * </p>
	 * 
	 * @return server name
	 * @throws JeusRuntimeException if the server is not in the domain or is the DAS
	 */
	@Override
	String getVerifiedServerName() {
		
		final String dasName = des.getAdminServerName();

		// Membership is checked before the admin server name comparison, so an unknown server
		// reports the not-in-domain error.
		if (!isServerInDomain()) {
			throw new JeusRuntimeException(JeusMessage_Launcher._60, serverName);
		}

		// This launcher refuses to start the admin server under its own name.
		if (serverName.equals(dasName)) {
			throw new JeusRuntimeException(JeusMessage_Launcher._62, serverName);
		}

		return serverName;
	}

	private boolean isServerInDomain() {
		return des.getServerType(serverName) != null;
	}

	@Override
	boolean isAdminServer() {
		return false;
	}
	
	/**
	 * <p>
	 * Initializes the list of configuration types
	 * </p>
	 */
	private void initConfigFileList() {
		
		//adds a domain configuration file
		configurationTypeList.add(ConfigurationType.DOMAIN_TYPE);
		
		//adds web configuration files
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webXml));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webCommonXml));
		
		// adds a security key file
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.securityKey));
		
		// Each subdirectory of the security directory is taken as a security domain name. Plain
		// files there are skipped, and only files named exactly like the accounts or policies XML
		// are added.
		File securityConfigDirectory = new File(launcherContext.currentDomain().getSecurityDirPath());

		if(securityConfigDirectory.exists()) {
			// adds security configuration files
			for (File securityDomain : securityConfigDirectory.listFiles()) {
				
				if (!securityDomain.isDirectory())
					continue;

				String securityDomainName = securityDomain.getName();
			
				for (String xmlFileName : securityDomain.list()) {
					
					if (xmlFileName.equals(ConfigurationType.ROOT_TYPE.accounts.xmlName))
						configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, securityDomainName));
					else if (xmlFileName.equals(ConfigurationType.ROOT_TYPE.policies.xmlName))
						configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, securityDomainName));
				}
			}
		}
	}
	
	private void resetSecurityDomainNames(List<SecurityDomainType > securityDomainTypess ) {
		
		// Clears both lists first, so a repeated call or an earlier initConfigFileList leaves no
		// duplicates.
		configurationTypeList.clear();
		configFilePathList.clear();
		//adds a domain configuration file
		configurationTypeList.add(ConfigurationType.DOMAIN_TYPE);
				
		//adds web configuration files
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webXml));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webCommonXml));
		
		//adds a security key file
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.securityKey));
		
		//adds security configuration files
		for (SecurityDomainType securityDomainType : securityDomainTypess) {
			// A security domain with no authentication repository service configured still gets an
			// accounts file. With one configured, the file is listed only for an XML file
			// repository. Authorization and policies follow the same rule below.
			if(securityDomainType.isSetAuthentication() && securityDomainType.getAuthentication().isSetRepositoryService()) {
				if(securityDomainType.getAuthentication().getRepositoryService().isSetXmlFileRepository()) {
					configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, securityDomainType.getName()));
				}
			} else {
				configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, securityDomainType.getName()));
			}
			
			if(securityDomainType.isSetAuthorization() && securityDomainType.getAuthorization().isSetRepositoryService()) {
				if(securityDomainType.getAuthorization().getRepositoryService().isSetXmlFileRepository()) {
					configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, securityDomainType.getName()));
				}
			} else {
				configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, securityDomainType.getName()));
			}
		}
		
		// The security key is requested from the DAS, but its path is never checked as a local
		// config file.
		for(ConfigurationType type : configurationTypeList){
			if(type.getRootType() != ConfigurationType.ROOT_TYPE.securityKey)
				configFilePathList.add(launcherContext.currentDomain().getConfigDirPath() + File.separator + type.getXMLPath());
		}		
	}
	
	/**
	 * Checks whether a configuration file exists
	 */
	private void verifyConfigFileList() throws FileNotFoundException {

		// Stops at the first missing file, and the message carries that file's absolute path.
		for (String configFilePath : configFilePathList) {
			File configFile = new File(configFilePath);
			if (!configFile.exists()) {
				throw new FileNotFoundException(
						ErrorMsgManager.getErrorStringMessage(JeusMessage_Launcher._64, configFile.getAbsolutePath()));
			}
		}
	}

	/**
	 * <p>
	 * Receives configuration files from DAS
	 * </p>
	 * 
	 * @param dasHostInfo
	 * @param domainName
	 * @param serverName
	 * @param subject
	 * @throws Exception
	 */
	private List<ConfigurationType> receiveConfigurationFromDas(HostInfo dasHostInfo, String domainName,
			String serverName, Subject subject) throws Exception {
		
		// The type list must already be filled, because it tells the synchronizer which files to
		// fetch.
		final ConfigurationSynchronizer configSync = ConfigurationSynchronizer.getInstance(dasHostInfo, domainName, serverName, subject,
				configurationTypeList);
		
		List<ConfigurationType> modifiedList = configSync.downloadConfigFileFromDAS();
		
		// An empty result means no modified file was received. This is only logged and is not an
		// error.
		if (modifiedList.isEmpty()) {
			if (logger.isLoggable(JeusMessage_Launcher._58_LEVEL)) {
				//no modified configuration file was received from DAS
				logger.log(JeusMessage_Launcher._58_LEVEL, JeusMessage_Launcher._58);
			}
		} else {
			if (logger.isLoggable(JeusMessage_Launcher._56_LEVEL)) {
				// the following modified configuration file are received from DAS
				logger.log(JeusMessage_Launcher._56_LEVEL, JeusMessage_Launcher._56, modifiedList, dasHostInfo);
			}
		}
		
		//returns the list of modified configuration file
		return modifiedList;
	}
}
