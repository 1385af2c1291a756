package jeus.descriptor.extresource;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.descriptor.DomainDescriptorException;

/**
 * An object of an external JMS provider, bound in naming under its export name as a reference
 * that the provider's object factory turns into the object from the properties.
 */
public class JMSSourceDescriptor implements ExtResourceDescriptor, Serializable {
	private static final long serialVersionUID = 2291518339204766052L;

	private String exportName;
	private String resourceClassName;
	private String factoryClassName;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public String getResourceClassName() {
		return resourceClassName;
	}

	public void setResourceClassName(String resourceClassName) {
		this.resourceClassName = resourceClassName;
	}

	public String getFactoryClassName() {
		return factoryClassName;
	}

	public void setFactoryClassName(String factoryClassName) {
		this.factoryClassName = factoryClassName;
	}

	/**
	 * The provider's settings of the object, in configuration order; callers add to it.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * The export name and both class names are required.
	 */
	@Override
	public void validate() throws DomainDescriptorException {
		if (exportName == null || exportName.trim().length() == 0) {
			throw new DomainDescriptorException("export-name of jms-source is required");
		}
		if (resourceClassName == null || factoryClassName == null) {
			throw new DomainDescriptorException("jms-source " + exportName + " needs a resource-class-name and a factory-class-name");
		}
	}
}
