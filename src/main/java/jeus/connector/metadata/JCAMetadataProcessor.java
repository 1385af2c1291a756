/*
 * Merges resource-adapter metadata taken from annotations with metadata taken from a deployment
 * descriptor, then attaches connection-pool settings to every connection definition in the result.
 * mergeResourceAdapterInfo is the entry point: it folds descriptor values into the annotation
 * object through mergeBetween and plain overwrites, then hands the merged connection-definition
 * list to one of two pool-attachment paths. findAndSetAllConnectionPoolMetadata reads pools from
 * the domain configuration located by findConnectorResourceFromDomainDescriptor, while
 * setAllConnectionPoolMetadataFromConnectorDD uses the pool list carried inside the adapter info.
 * Pool attachment must run last, after connection definitions are merged, because it walks the
 * merged list. The remaining static helpers convert transaction-support levels and credential
 * class names.
 */
package jeus.connector.metadata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.AuthenticationMechanism;
import javax.resource.spi.TransactionSupport;
import javax.resource.spi.work.WorkContext;
import javax.xml.bind.JAXBException;

import jeus.connector.pool.specific.JCAConnectionPoolInfo;
import jeus.connector.work.ConnectorWorkManager;
import jeus.deploy.InvalidDescriptorException;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.bind.ConnectorResourceJaxbHelper;
import jeus.descriptor.extresource.ConnectorResourceDescriptor;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JCA0;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;
import jeus.xml.binding.jeusDD.ConnectorType;
import jeus.xml.binding.jeusDD.TypePropertyType;

public class JCAMetadataProcessor {
	private static final JeusLogger logger =
			(JeusLogger) JeusLogger.getLogger("jeus.connector.deployment");
	
	/**
	 * Maps each of the three levels to its enum constant name; any other value, null included,
	 * fails every comparison and throws IllegalArgumentException.
	 */
	public static String getTansactionSupportAsString(TransactionSupport.TransactionSupportLevel txSupport) {
		if (txSupport == TransactionSupport.TransactionSupportLevel.NoTransaction) {
			return "NoTransaction";
		} else if (txSupport == TransactionSupport.TransactionSupportLevel.LocalTransaction) {
			return "LocalTransaction";
		} else if (txSupport == TransactionSupport.TransactionSupportLevel.XATransaction) {
			return "XATransaction";
		} else throw new IllegalArgumentException();
	}

	/**
	 * Matching ignores case, and "XATransactionOnly" also yields XATransaction, so converting back
	 * with getTansactionSupportAsString gives "XATransaction". Null fails every equalsIgnoreCase
	 * test and ends in the exception.
	 */
	public static TransactionSupport.TransactionSupportLevel transactionSupportValueOf(String txSupport) {
		if ("NoTransaction".equalsIgnoreCase(txSupport)) {
			return TransactionSupport.TransactionSupportLevel.NoTransaction;
		} else if ("LocalTransaction".equalsIgnoreCase(txSupport)) {
			return TransactionSupport.TransactionSupportLevel.LocalTransaction;
		} else if ("XATransaction".equalsIgnoreCase(txSupport)) {
			return TransactionSupport.TransactionSupportLevel.XATransaction;
		} else if ("XATransactionOnly".equalsIgnoreCase(txSupport)) {
			return TransactionSupport.TransactionSupportLevel.XATransaction;
		} else {
			throw new IllegalArgumentException(txSupport);	// TODO : error message
		}
	}
	/**
	 * Needs an exact, case-sensitive fully qualified class name; any other name, null included,
	 * throws with the localized message that carries the name.
	 */
	public static AuthenticationMechanism.CredentialInterface getCredentialInterfaceFrom(String fqcn) {
		if ("javax.resource.spi.security.PasswordCredential".equals(fqcn)) {
			return AuthenticationMechanism.CredentialInterface.PasswordCredential;
		} else if ("org.ietf.jgss.GSSCredential".equals(fqcn)) {
			return AuthenticationMechanism.CredentialInterface.GSSCredential;
		} else if ("javax.resource.spi.security.GenericCredential".equals(fqcn)) {
			return AuthenticationMechanism.CredentialInterface.GenericCredential;
		} else {
			throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1532, fqcn));
		}
	}
	
	/**
	 * Adds every element of source to target and leaves source unchanged. When target already
	 * holds an equal element, that element is removed and the source one added, so the instance
	 * kept is always the one from source, which is how descriptor entries win over annotation
	 * entries.
	 */
	private static void mergeBetween(Set source, Set target) {
		Iterator i = source.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			boolean added = target.add(obj);
			if (!added) { // exists
				target.remove(obj);	// replace
				target.add(obj);
			}
			// TODO : overriding warning log	
		}
	}
	
	/**
	 * merge raInfo from metadata
	 */
	public static ManagedResourceAdapterInfo mergeResourceAdapterInfo(ManagedResourceAdapterInfo raInfoFromAnnotation, 
			ManagedResourceAdapterInfo raInfoFromDescriptor) throws InvalidDescriptorException, JAXBException {
		
		// if there is no raInfoFromAnnotation
		if (raInfoFromAnnotation == null) {
			// With no annotation data the descriptor info is returned as is, after pool data is
			// attached. Domain configuration supplies the pools when the info says it was
			// configured there; otherwise the info's own pool list does.
			if (raInfoFromDescriptor.isConfiguredByDomainXml()) {
				findAndSetAllConnectionPoolMetadata(raInfoFromDescriptor.getAppName(),
						raInfoFromDescriptor.getModuleName(),
						raInfoFromDescriptor.getConnectorMetadata().getTransactionSupport(),
						raInfoFromDescriptor.getConnectionDefinitionList());
			} else {
				setAllConnectionPoolMetadataFromConnectorDD(raInfoFromDescriptor);
			}
			return raInfoFromDescriptor;
		}
		
		// Here the descriptor must name the resource adapter class or deployment fails. In the
		// other branch the descriptor's class name is applied only when present, and the
		// annotation value stays otherwise.
		if (raInfoFromAnnotation.isDescriptorRequiredForResourceAdapterClass()) {
			String resourceAdapterClassNameFromDescriptor = raInfoFromDescriptor.getConnectorMetadata().getResourceAdapterClassName();
			if (resourceAdapterClassNameFromDescriptor == null)
				throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1512));
			ConnectorMetadata connectorMetadataFromAnnotation = raInfoFromAnnotation.getConnectorMetadata();
			connectorMetadataFromAnnotation.setResourceAdapterInterfaceImplemented(true);
			connectorMetadataFromAnnotation.setResourceAdapterClassName(resourceAdapterClassNameFromDescriptor);
		} else {
			ConnectorMetadata connectorMetadataFromDescriptor = raInfoFromDescriptor.getConnectorMetadata();
			ConnectorMetadata connectorMetadataFromAnnotation = raInfoFromAnnotation.getConnectorMetadata();
			String resourceAdapterClassNameFromDescriptor = connectorMetadataFromDescriptor.getResourceAdapterClassName();
			if (resourceAdapterClassNameFromDescriptor != null) {
				connectorMetadataFromAnnotation.setResourceAdapterInterfaceImplemented(true);
				connectorMetadataFromAnnotation.setResourceAdapterClassName(connectorMetadataFromDescriptor.getResourceAdapterClassName());
			}
		}
		
		// From here on, descriptor scalar values replace annotation values only when non-null,
		// while set-valued fields go through mergeBetween so equal descriptor entries replace
		// annotation entries.
		ConnectorMetadata connectorMetadataFromDescriptor = raInfoFromDescriptor.getConnectorMetadata();
		ConnectorMetadata connectorMetadataFromAnnotation = raInfoFromAnnotation.getConnectorMetadata();
		
		mergeBetween(connectorMetadataFromDescriptor.getAuthenticationMechanismList(), 
				connectorMetadataFromAnnotation.getAuthenticationMechanismList());
		mergeBetween(connectorMetadataFromDescriptor.getDescriptionList(),
				connectorMetadataFromAnnotation.getDescriptionList());
		mergeBetween(connectorMetadataFromDescriptor.getDisplayNameList(),
				connectorMetadataFromAnnotation.getDisplayNameList());
		
		if (connectorMetadataFromDescriptor.getEisType() != null)
			connectorMetadataFromAnnotation.setEisType(connectorMetadataFromDescriptor.getEisType());
		
		mergeBetween(connectorMetadataFromDescriptor.getSmallIconList(),
				connectorMetadataFromAnnotation.getSmallIconList()); 
		mergeBetween(connectorMetadataFromDescriptor.getLargeIconList(),
				connectorMetadataFromAnnotation.getLargeIconList());

		mergeBetween(connectorMetadataFromDescriptor.getLicenseDescriptionList(),
				connectorMetadataFromAnnotation.getLicenseDescriptionList());
		mergeBetween(connectorMetadataFromDescriptor.getSecurityPermissionList(),
				connectorMetadataFromAnnotation.getSecurityPermissionList());
		if (connectorMetadataFromDescriptor.getSpecVersion() != null)
			connectorMetadataFromAnnotation.setSpecVersion(connectorMetadataFromDescriptor.getSpecVersion());
		if (connectorMetadataFromDescriptor.getTransactionSupport() != null) 
			connectorMetadataFromAnnotation.setTransactionSupport(connectorMetadataFromDescriptor.getTransactionSupport());
		if (connectorMetadataFromDescriptor.getVendorName() != null) 
			connectorMetadataFromAnnotation.setVendorName(connectorMetadataFromDescriptor.getVendorName());
		if (connectorMetadataFromDescriptor.getVersion() != null) 
			connectorMetadataFromAnnotation.setVersion(connectorMetadataFromDescriptor.getVersion());
		
		
		// work context merge and validation
		Set<Class> workContextList = connectorMetadataFromAnnotation.getWorkContextList();
		// Validation runs after the merge, so work contexts from both sources must pass
		// ConnectorWorkManager.isWorkContextSupported; the first unsupported class aborts
		// deployment.
		mergeBetween(connectorMetadataFromDescriptor.getWorkContextList(), workContextList);
		for (Class<? extends WorkContext> workContextClass : workContextList) {
			if (!ConnectorWorkManager.isWorkContextSupported(workContextClass, true)) {
				throw new InvalidDescriptorException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1533, workContextClass));
			}
		}
		
		mergeBetween(connectorMetadataFromDescriptor.getConfigPropertyList(),
				connectorMetadataFromAnnotation.getConfigPropertyList());
		
		// connection definition merge
		List<ConnectionDefinitionMetadata> connDefListFromAnnotation = raInfoFromAnnotation.getConnectionDefinitionList();
		// Descriptor definitions are matched to annotation definitions through indexOf, that is
		// equals. On a match, config properties are merged and the factory impl, connection,
		// connection impl and pool info are overwritten with the descriptor values, even when
		// those are null. A definition with no match is appended.
		for (ConnectionDefinitionMetadata connDefMetadataFromDescriptor : raInfoFromDescriptor.getConnectionDefinitionList()) {
			int index = connDefListFromAnnotation.indexOf(connDefMetadataFromDescriptor);
			if (index >= 0) {
				ConnectionDefinitionMetadata connDefMetadataFromAnnotation = connDefListFromAnnotation.get(index);
				mergeBetween(connDefMetadataFromDescriptor.getConfigPropertyList(),
						connDefMetadataFromAnnotation.getConfigPropertyList());
				connDefMetadataFromAnnotation.setConnectionFactoryImpl(connDefMetadataFromDescriptor.getConnectionFactoryImpl());
				connDefMetadataFromAnnotation.setConnection(connDefMetadataFromDescriptor.getConnection());
				connDefMetadataFromAnnotation.setConnectionImpl(connDefMetadataFromDescriptor.getConnectionImpl());
				connDefMetadataFromAnnotation.setPoolInfo(connDefMetadataFromDescriptor.getPoolInfo());
			} else {
				connDefListFromAnnotation.add(connDefMetadataFromDescriptor);
			}
		}
		
		// connection pool 메타 설정
		raInfoFromAnnotation.getConnectionPoolJaxbList().addAll(raInfoFromDescriptor.getConnectionPoolJaxbList());
		
		// message inflow
		for (String messageListenerType : raInfoFromDescriptor.getActivationSpecList().keySet()) {
			ActivationSpecMetadata activationSpecMetadata = raInfoFromAnnotation.getActivationSpecList().get(messageListenerType);
			
			if (activationSpecMetadata != null) {
				mergeBetween(raInfoFromDescriptor.getActivationSpecList().get(messageListenerType).getConfigPropertyList(),
						activationSpecMetadata.getConfigPropertyList());
			} else {
				raInfoFromAnnotation.getActivationSpecList().put(messageListenerType, 
						raInfoFromDescriptor.getActivationSpecList().get(messageListenerType));
			}
		}
		
		// adminobject
		Map<String, AdministeredObjectMetadata> adminObjectListFromDescriptor = raInfoFromDescriptor.getAdministeredObjectList();
		// Administered objects follow the same rule, keyed by interface name.
		for (String adminObjectInferface : adminObjectListFromDescriptor.keySet()) {
			AdministeredObjectMetadata adminObjectMetadataFromAnnotation = 
				raInfoFromAnnotation.getAdministeredObjectList().get(adminObjectInferface);
			
			if (adminObjectMetadataFromAnnotation != null) {
				mergeBetween(adminObjectListFromDescriptor.get(adminObjectInferface).getConfigPropertyList(),
						adminObjectMetadataFromAnnotation.getConfigPropertyList());
			} else {
				raInfoFromAnnotation.getAdministeredObjectList().put(adminObjectInferface,
						adminObjectListFromDescriptor.get(adminObjectInferface));
			}
		}
		
		// workmanager
		raInfoFromAnnotation.setWorkManagerDescriptor(raInfoFromDescriptor.getWorkManagerDescriptor());
		
		// jeus-dd 에서 파싱한 connector-resource 정보가 있다면 pool 정보를 추가한다.
		if (raInfoFromDescriptor.isConfiguredByDomainXml()) {
			findAndSetAllConnectionPoolMetadata(raInfoFromAnnotation.getAppName(),
					raInfoFromAnnotation.getModuleName(), 
					raInfoFromAnnotation.getConnectorMetadata().getTransactionSupport(),
					connDefListFromAnnotation);
		} else {
			setAllConnectionPoolMetadataFromConnectorDD(raInfoFromAnnotation);
		}
		
		return raInfoFromAnnotation;
		
	}
	
	/**
	 * Validates before assigning: when definitions exist, the pool list must be non-empty and the
	 * same size, and with two or more definitions every pool must name a connection factory
	 * interface. An empty definition list skips all checks and assigns nothing.
	 */
	private static void setAllConnectionPoolMetadataFromConnectorDD(ManagedResourceAdapterInfo resourceAdapterInfo)
			throws InvalidDescriptorException, JAXBException {
		
		List<ConnectionDefinitionMetadata> connDefMetadataList = resourceAdapterInfo.getConnectionDefinitionList();
		List<ConnectorConnectionPoolType> poolJaxbTypes = resourceAdapterInfo.getConnectionPoolJaxbList();
		if (!connDefMetadataList.isEmpty()) {
			if (poolJaxbTypes.isEmpty()) {	// list 자체가 비어있을 수는 없다
				throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1003));
			}
			if (connDefMetadataList.size() != poolJaxbTypes.size()) {
				throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1004));
			}
			
			// ConnectionFactory 인터페이스가 중복해서 존재한다면 pool 이름을 기술한 connector-resource 를 매칭할 기준이 없다.
			if (connDefMetadataList.size() > 1) {
				for (ConnectorConnectionPoolType cpType : poolJaxbTypes) {
					if (!cpType.isSetConnectionfactoryInterface()) {
						throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1006));
					}
				}
			}
		}
		
		// set pool info in connection-definition
		for (ConnectionDefinitionMetadata connDefMetadata : connDefMetadataList) {
			ConnectorConnectionPoolType targetConnectionPoolType = null;
			
			// The size check above guarantees exactly one pool here. Its factory interface is
			// overwritten with the definition's factory, so a pool that named a different
			// interface is silently paired anyway.
			if (connDefMetadataList.size() == 1) {
				// if overlapped connectionfactory is not allowed, poolJaxbTypes size must be 1.
				targetConnectionPoolType = poolJaxbTypes.get(0);
				
				// when no connectionfactory attribute in connector-resource, it may be not accurate.
				targetConnectionPoolType.setConnectionfactoryInterface(connDefMetadata.getConnectionFactory());
			} else {
				// if need to be multiple
				for (ConnectorConnectionPoolType connectionPoolType : poolJaxbTypes) {
					// The first pool whose interface equals the definition's factory wins. For
					// example, definitions A and B with pools listed as B then A each get their
					// own pool; if two pools both named A, the later one would never be chosen.
					if (connDefMetadata.getConnectionFactory().equals(connectionPoolType.getConnectionfactoryInterface())) {
						targetConnectionPoolType = connectionPoolType;
						break;
					}
				}
			}
			// Reached when no pool names this definition's factory interface; the message carries
			// the factory name.
			if (targetConnectionPoolType == null) {
				throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1005, connDefMetadata.getConnectionFactory()));
			}
			
			// set pool info in poolInfo
			JCAConnectionPoolInfo poolInfo = new JCAConnectionPoolInfo(resourceAdapterInfo.getAppName(),
					resourceAdapterInfo.getModuleName(), 
					connDefMetadata.getConnectionFactory(), 
					resourceAdapterInfo.getConnectorMetadata().getTransactionSupport(),
					targetConnectionPoolType);
			
			// Each pool property is appended to the definition's config properties before the pool
			// info is stored on it.
			for (TypePropertyType propType : targetConnectionPoolType.getProperty()) {
				connDefMetadata.addConfigProperty(
						new ResourceConfigurationProperty(propType.getName(), propType.getType(), propType.getValue()));
			}
			connDefMetadata.setPoolInfo(poolInfo);
		}
	}
	
	/**
	 * Builds a connector element from the application name, module name, pool list and
	 * work-manager descriptor, then adds it to the domain descriptor. Any exception from the add
	 * is caught and dropped, so only a JAXBException from building reaches the caller.
	 */
	private static void writeConnectorResourceToDomainDescriptor(ManagedResourceAdapterInfo resourceAdapterInfo)
			throws JAXBException {
		ConnectorType toBeWritten = ConnectorResourceJaxbHelper.getConnectorTypeJaxb(resourceAdapterInfo.getAppName(),
				resourceAdapterInfo.getModuleName(), 
				resourceAdapterInfo.getConnectionPoolJaxbList(),
				resourceAdapterInfo.getWorkManagerDescriptor());
		
		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		try {
			domainDesc.addConnectorResource(toBeWritten);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Pools come from the domain configuration entry for this application and module. If no entry
	 * is found, the loop assigns nothing and raises no error, so definitions keep whatever pool
	 * info they had.
	 */
	private static void findAndSetAllConnectionPoolMetadata(String appName, String moduleName,
			TransactionSupport.TransactionSupportLevel txSupport,
			List<ConnectionDefinitionMetadata> connDefMetadataList) throws JAXBException, InvalidDescriptorException {
		
		ConnectorResourceDescriptor connectorResourceDescriptor = findConnectorResourceFromDomainDescriptor(appName, moduleName);
		List<ConnectorConnectionPoolType> connectionPoolJaxbTypes = null;
		if (connectorResourceDescriptor != null) {
			connectionPoolJaxbTypes = connectorResourceDescriptor.getPoolInfoJaxbList();
		}
		
		for (ConnectionDefinitionMetadata connDefMetadata : connDefMetadataList) {
			String connectionFactoryInfName = connDefMetadata.getConnectionFactory();
			
			ConnectorConnectionPoolType connectionPoolType;
			
			// One definition with one pool are paired without checking names. In every other case
			// a pool is chosen only when its interface is set and equals the factory name. For
			// example, with two definitions and pools naming only A, the definition for B throws.
			if (connectionPoolJaxbTypes != null) {
				// find and match pool info
				if (connDefMetadataList.size() == 1 && connectionPoolJaxbTypes.size() == 1) {
					connectionPoolType = connectionPoolJaxbTypes.get(0);
				} else {
					connectionPoolType = null;
					for (ConnectorConnectionPoolType cpJaxbType : connectionPoolJaxbTypes) {
						if (cpJaxbType.isSetConnectionfactoryInterface()) {
							if (cpJaxbType.getConnectionfactoryInterface().equals(connectionFactoryInfName)) {
								connectionPoolType = cpJaxbType;
								break;
							}
						}
					}
				}
				
				if (connectionPoolType == null) {
					throw new InvalidDescriptorException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1005, connectionFactoryInfName));
				}
				
				// set pool info in poolInfo
				JCAConnectionPoolInfo poolInfo = new JCAConnectionPoolInfo(appName, moduleName, connectionFactoryInfName, txSupport, connectionPoolType);
				
				for (TypePropertyType propType : connectionPoolType.getProperty()) {
					connDefMetadata.addConfigProperty(
							new ResourceConfigurationProperty(propType.getName(), propType.getType(), propType.getValue()));
				}
				connDefMetadata.setPoolInfo(poolInfo);
			}
		}
	}
	
	/**
	 * Returns the first matching connector entry, or null. With both names set, the application
	 * and module names must both match. With only appName set, appName is compared against the
	 * entry's resource adapter module name. A null appName matches nothing.
	 */
	private static ConnectorResourceDescriptor findConnectorResourceFromDomainDescriptor(String appName, String moduleName) {
		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		for (ConnectorResourceDescriptor connectorDesc : domainDesc.getConnectorResources()) {
			if (appName != null && moduleName != null) {
				if (appName.equals(connectorDesc.getApplicationName())
					&& moduleName.equals(connectorDesc.getResourceAdapterModuleName())) {
					return connectorDesc;
				}
			} else if (appName != null){
				if (appName.equals(connectorDesc.getResourceAdapterModuleName()))
					return connectorDesc;
			}
		}
		return null;
	}
}
