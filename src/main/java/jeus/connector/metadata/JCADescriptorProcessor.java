/*
 * Loads both descriptors once in the constructor, leaving each field null when the archive lacks
 * that file, and process then builds a fresh ManagedResourceAdapterInfo from ra.xml. Before
 * reading ra.xml, process looks up the domain's connector resource for this module, which marks
 * the info as configured by the domain and supplies the work manager descriptor even for a module
 * without ra.xml. The ra.xml is mapped element by element: connector-level texts, license and
 * required work contexts first, then under resourceadapter the adapter class and its config
 * properties, outbound transaction support, authentication and connection definitions, inbound
 * message listeners and admin objects. isMetaDataComplete and isSupportAnnotation answer from
 * ra.xml alone; process does not read connectorDdJaxb.
 */
package jeus.connector.metadata;

import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.runtime.ConnectorRuntimeDDFile;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.extresource.ConnectorResourceDescriptor;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_JCA0;
import jeus.xml.binding.j2ee.AdminobjectType;
import jeus.xml.binding.j2ee.AuthenticationMechanismType;
import jeus.xml.binding.j2ee.ConfigPropertyType;
import jeus.xml.binding.j2ee.ConnectionDefinitionType;
import jeus.xml.binding.j2ee.ConnectorType;
import jeus.xml.binding.j2ee.DescriptionType;
import jeus.xml.binding.j2ee.DisplayNameType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.IconType;
import jeus.xml.binding.j2ee.MessagelistenerType;
import jeus.xml.binding.j2ee.OutboundResourceadapterType;
import jeus.xml.binding.j2ee.ResourceadapterType;
import jeus.xml.binding.j2ee.SecurityPermissionType;
import jeus.xml.binding.jeusDD.JeusConnectorDdType;

/**
 * Reads the descriptors of a resource adapter module, META-INF/ra.xml (a 1.0 one as 1.6) and
 * META-INF/jeus-connector-dd.xml, into a ManagedResourceAdapterInfo. The connection pools and
 * the work manager of the module come from the connector resource of the domain that names it.
 */
public class JCADescriptorProcessor {
	/**
	 * Null when the archive has no ra.xml; isMetaDataComplete, isSupportAnnotation and process
	 * each check for that before reading it.
	 */
	private final ConnectorType raXmlJaxb;
	private final JeusConnectorDdType connectorDdJaxb;
	private final String applicationName;
	private final String moduleName;

	/**
	 * @param moduleName the module's name in its application, null for a standalone module
	 */
	public JCADescriptorProcessor(AbstractArchive archive, String applicationName, String moduleName)
			throws IOException, JAXBException {
		this.applicationName = applicationName;
		this.moduleName = moduleName;
		ConnectorDeploymentDescriptorFile raXml = new ConnectorDeploymentDescriptorFile();
		// The existence check comes first so that a missing file yields null instead of an attempt
		// to read it.
		raXmlJaxb = raXml.existsDescriptorFile(archive) ? (ConnectorType) raXml.getDeploymentDescriptor(archive) : null;
		ConnectorRuntimeDDFile connectorDd = new ConnectorRuntimeDDFile();
		connectorDdJaxb = connectorDd.existsDescriptorFile(archive)
				? (JeusConnectorDdType) connectorDd.getDeploymentDescriptor(archive) : null;
	}

	public boolean isMetaDataComplete() {
		// True only when ra.xml exists and sets metadata-complete to true; a missing file or unset
		// attribute gives false.
		return raXmlJaxb != null && raXmlJaxb.isSetMetadataComplete() && raXmlJaxb.isMetadataComplete();
	}

	/**
	 * Annotations count from connector 1.6 on, and when there is no ra.xml.
	 */
	public boolean isSupportAnnotation() {
		// The version string is compared as a number: "1.5" gives false, "1.6" and "1.7" give
		// true, and a missing ra.xml or version attribute gives true.
		return raXmlJaxb == null || raXmlJaxb.getVersion() == null || Double.parseDouble(raXmlJaxb.getVersion()) >= 1.6;
	}

	/** The ra.xml, or null when the module has none. */
	public ConnectorType getRaXmlJaxb() {
		return raXmlJaxb;
	}

	/** The jeus-connector-dd.xml, or null when the module has none. */
	public JeusConnectorDdType getConnectorDdJaxB() {
		return connectorDdJaxb;
	}

	public ManagedResourceAdapterInfo process() throws InvalidDescriptorException {
		// Each call builds new objects, so two calls give independent results.
		ManagedResourceAdapterInfo raInfo = new ManagedResourceAdapterInfo(applicationName, moduleName);
		ConnectorMetadata connector = new ConnectorMetadata();
		raInfo.setConnectorMetadata(connector);
		ConnectorResourceDescriptor resource = findConnectorResource();
		// Looked up before the ra.xml check, so domain configuration applies to a module that has
		// no ra.xml as well.
		if (resource != null) {
			raInfo.setConfiguredByDomainXml(true);
			raInfo.setWorkManagerDescriptor(resource.getWorkPoolMetadata());
		}
		if (raXmlJaxb == null) {
			// Without ra.xml the connector metadata stays empty apart from what the constructor of
			// ConnectorMetadata gives.
			return raInfo;
		}

		// Copied as written, not trimmed; value returns null for each absent optional element.
		connector.setSpecVersion(raXmlJaxb.getVersion());
		connector.setVendorName(value(raXmlJaxb.getVendorName()));
		connector.setEisType(value(raXmlJaxb.getEisType()));
		connector.setVersion(value(raXmlJaxb.getResourceadapterVersion()));
		for (DescriptionType description : raXmlJaxb.getDescription()) {
			connector.getDescriptionList().add(description.getValue());
		}
		for (DisplayNameType displayName : raXmlJaxb.getDisplayName()) {
			connector.getDisplayNameList().add(displayName.getValue());
		}
		for (IconType icon : raXmlJaxb.getIcon()) {
			if (icon.getSmallIcon() != null) {
				connector.getSmallIconList().add(icon.getSmallIcon().getValue());
			}
			if (icon.getLargeIcon() != null) {
				connector.getLargeIconList().add(icon.getLargeIcon().getValue());
			}
		}
		if (raXmlJaxb.getLicense() != null) {
			for (DescriptionType description : raXmlJaxb.getLicense().getDescription()) {
				connector.getLicenseDescriptionList().add(description.getValue());
			}
		}
		// Work context classes are loaded through the thread's context class loader without
		// initializing them; the first one that does not load ends processing with an
		// InvalidDescriptorException carrying its untrimmed text.
		for (FullyQualifiedClassType workContext : raXmlJaxb.getRequiredWorkContext()) {
			try {
				connector.getWorkContextList().add(
						Class.forName(workContext.getValue().trim(), false, Thread.currentThread().getContextClassLoader()));
			} catch (ClassNotFoundException e) {
				throw new InvalidDescriptorException(ErrorMsgManager.getLocalizedString(JeusMessage_JCA0._1533,
						workContext.getValue()));
			}
		}

		ResourceadapterType ra = raXmlJaxb.getResourceadapter();
		// Without a resourceadapter element only the connector-level texts and work contexts are
		// kept.
		if (ra == null) {
			return raInfo;
		}
		if (ra.getResourceadapterClass() != null) {
			connector.setResourceAdapterClassName(ra.getResourceadapterClass().getValue().trim());
			// Set true whenever the element is present, with no check of the class itself, unlike
			// the annotation path.
			connector.setResourceAdapterInterfaceImplemented(true);
		}
		addConfigProperties(ra.getConfigProperty(), connector);
		for (SecurityPermissionType permission : ra.getSecurityPermission()) {
			connector.getSecurityPermissionList().add(value(permission.getSecurityPermissionSpec()));
		}

		OutboundResourceadapterType outbound = ra.getOutboundResourceadapter();
		if (outbound != null) {
			if (outbound.getTransactionSupport() != null) {
				// The trimmed text is converted by JCAMetadataProcessor; without the element the
				// value stays null.
				connector.setTransactionSupport(
						JCAMetadataProcessor.transactionSupportValueOf(outbound.getTransactionSupport().getValue().trim()));
			}
			for (AuthenticationMechanismType mechanism : outbound.getAuthenticationMechanism()) {
				connector.getAuthenticationMechanismList().add(
						JCAMetadataProcessor.getCredentialInterfaceFrom(mechanism.getCredentialInterface().getValue().trim()));
			}
			// Definitions are appended in document order; className gives null for any class
			// element that is absent.
			for (ConnectionDefinitionType definitionType : outbound.getConnectionDefinition()) {
				ConnectionDefinitionMetadata definition = new ConnectionDefinitionMetadata();
				definition.setManagedConnectionFactoryImpl(className(definitionType.getManagedconnectionfactoryClass()));
				definition.setConnectionFactory(className(definitionType.getConnectionfactoryInterface()));
				definition.setConnectionFactoryImpl(className(definitionType.getConnectionfactoryImplClass()));
				definition.setConnection(className(definitionType.getConnectionInterface()));
				definition.setConnectionImpl(className(definitionType.getConnectionImplClass()));
				addConfigProperties(definitionType.getConfigProperty(), definition);
				raInfo.getConnectionDefinitionList().add(definition);
			}
		}

		// Both inbound-resourceadapter and messageadapter must be present; a listener without an
		// activationspec is still registered, with an empty property set.
		if (ra.getInboundResourceadapter() != null && ra.getInboundResourceadapter().getMessageadapter() != null) {
			for (MessagelistenerType listener : ra.getInboundResourceadapter().getMessageadapter().getMessagelistener()) {
				ActivationSpecMetadata activationSpec = new ActivationSpecMetadata();
				if (listener.getActivationspec() != null) {
					addConfigProperties(listener.getActivationspec().getConfigProperty(), activationSpec);
				}
				// Keyed by listener type, so a repeated type replaces the earlier entry.
				raInfo.getActivationSpecList().put(className(listener.getMessagelistenerType()), activationSpec);
			}
		}

		for (AdminobjectType adminObject : ra.getAdminobject()) {
			AdministeredObjectMetadata metadata = new AdministeredObjectMetadata();
			addConfigProperties(adminObject.getConfigProperty(), metadata);
			// Keyed by interface name, so a repeated interface replaces the earlier admin object.
			raInfo.getAdministeredObjectList().put(className(adminObject.getAdminobjectInterface()), metadata);
		}
		return raInfo;
	}

	/**
	 * The connector resource of the domain for this module: by application and module name, or
	 * for a standalone module by its name.
	 */
	private ConnectorResourceDescriptor findConnectorResource() {
		// The first matching resource in the domain's list is returned; later matches are ignored.
		for (ConnectorResourceDescriptor resource : JEUSConfigurationRoot.getInstance().getDomainDescriptor()
				.getConnectorResources()) {
			// Inside an application both the application name and the module name must match; for
			// a standalone module (moduleName null) applicationName is compared with the
			// resource's adapter module name, so a standalone "ra1" matches a resource naming
			// module "ra1" whatever its application name.
			if (moduleName != null ? applicationName.equals(resource.getApplicationName())
					&& moduleName.equals(resource.getResourceAdapterModuleName())
					: applicationName.equals(resource.getResourceAdapterModuleName())) {
				return resource;
			}
		}
		return null;
	}

	private static void addConfigProperties(List<ConfigPropertyType> properties, ConfigPropertyMetadata metadata) {
		for (ConfigPropertyType property : properties) {
			// Names and types are trimmed, values are not; addConfigProperty makes a repeated name
			// replace the earlier property.
			metadata.addConfigProperty(new ResourceConfigurationProperty(property.getConfigPropertyName().getValue().trim(),
					property.getConfigPropertyType() == null ? null : property.getConfigPropertyType().getValue().trim(),
					value(property.getConfigPropertyValue())));
		}
	}

	private static String className(FullyQualifiedClassType type) {
		// Null-safe, and trims surrounding whitespace that the descriptor text may carry around
		// class names.
		return type == null ? null : type.getValue().trim();
	}

	private static String value(jeus.xml.binding.j2ee.XsdStringType type) {
		// Null-safe like className, but keeps the text untrimmed.
		return type == null ? null : type.getValue();
	}
}
