/*
 * Holds the connector-level values of one resource adapter, filled into a fresh instance by either
 * JCAAnnotationProcessor from the Connector annotation or JCADescriptorProcessor from ra.xml.
 * Single values are plain fields that stay null (or false) until a processor sets them.
 * Multi-valued data lives in final LinkedHashSets that the getters hand out directly, so
 * processors add to them in place, repeated values collapse and insertion order is kept.
 */
package jeus.connector.metadata;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.resource.spi.AuthenticationMechanism;
import javax.resource.spi.TransactionSupport;

/**
 * The connector-level metadata of a resource adapter (ra.xml or the Connector annotation): the
 * adapter class, descriptive texts, transaction support, authentication, work contexts and the
 * adapter's config properties.
 */
public class ConnectorMetadata extends ConfigPropertyMetadata {
	private static final long serialVersionUID = -1853626408716524529L;

	/**
	 * Null until set: the annotation path sets it to the name of the single Connector-annotated
	 * class, the descriptor path to the trimmed resourceadapter-class text.
	 */
	private String resourceAdapterClassName;
	/**
	 * The descriptor path sets this true whenever ra.xml names a resourceadapter-class; the
	 * annotation path sets it only when the annotated class is assignable to ResourceAdapter.
	 */
	private boolean resourceAdapterInterfaceImplemented;
	/**
	 * Left null when neither source gives it, for example an ra.xml without an
	 * outbound-resourceadapter or without transaction-support inside it.
	 */
	private TransactionSupport.TransactionSupportLevel transactionSupport;
	private String eisType;
	/**
	 * The descriptor path copies ra.xml's version attribute as written; the annotation path sets
	 * the constant 1.6.
	 */
	private String specVersion;
	private String vendorName;
	private String version;

	/**
	 * Credential interfaces as a set, so two authentication mechanisms naming the same interface
	 * leave one entry.
	 */
	private final Set<AuthenticationMechanism.CredentialInterface> authenticationMechanismList = new LinkedHashSet<AuthenticationMechanism.CredentialInterface>();
	private final Set<String> descriptionList = new LinkedHashSet<String>();
	private final Set<String> displayNameList = new LinkedHashSet<String>();
	private final Set<String> smallIconList = new LinkedHashSet<String>();
	private final Set<String> largeIconList = new LinkedHashSet<String>();
	private final Set<String> licenseDescriptionList = new LinkedHashSet<String>();
	private final Set<String> securityPermissionList = new LinkedHashSet<String>();
	/**
	 * Holds loaded Class objects rather than names; the descriptor path loads them without
	 * initializing them, and a name that does not load stops descriptor processing.
	 */
	private final Set<Class> workContextList = new LinkedHashSet<Class>();

	public String getResourceAdapterClassName() {
		return resourceAdapterClassName;
	}

	public void setResourceAdapterClassName(String resourceAdapterClassName) {
		this.resourceAdapterClassName = resourceAdapterClassName;
	}

	/**
	 * Whether the module has a javax.resource.spi.ResourceAdapter class to instantiate.
	 */
	public boolean isResourceAdapterInterfaceImplemented() {
		return resourceAdapterInterfaceImplemented;
	}

	public void setResourceAdapterInterfaceImplemented(boolean implemented) {
		this.resourceAdapterInterfaceImplemented = implemented;
	}

	public TransactionSupport.TransactionSupportLevel getTransactionSupport() {
		return transactionSupport;
	}

	public void setTransactionSupport(TransactionSupport.TransactionSupportLevel transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	public String getEisType() {
		return eisType;
	}

	public void setEisType(String eisType) {
		this.eisType = eisType;
	}

	public String getSpecVersion() {
		return specVersion;
	}

	public void setSpecVersion(String specVersion) {
		this.specVersion = specVersion;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Like every collection getter here, it returns the field's own set rather than a copy, which
	 * is what lets the processors fill it.
	 */
	public Set<AuthenticationMechanism.CredentialInterface> getAuthenticationMechanismList() {
		return authenticationMechanismList;
	}

	public Set<String> getDescriptionList() {
		return descriptionList;
	}

	public Set<String> getDisplayNameList() {
		return displayNameList;
	}

	public Set<String> getSmallIconList() {
		return smallIconList;
	}

	public Set<String> getLargeIconList() {
		return largeIconList;
	}

	public Set<String> getLicenseDescriptionList() {
		return licenseDescriptionList;
	}

	public Set<String> getSecurityPermissionList() {
		return securityPermissionList;
	}

	/**
	 * The WorkContext classes the adapter requires of the work manager.
	 */
	public Set<Class> getWorkContextList() {
		return workContextList;
	}
}
