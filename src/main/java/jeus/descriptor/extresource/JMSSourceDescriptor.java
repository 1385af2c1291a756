package jeus.descriptor.extresource;

import java.io.Serializable;

import jeus.descriptor.DomainDescriptorException;

/**
 * An external JMS source of the domain, bound in naming under its export name.
 */
public class JMSSourceDescriptor implements ExtResourceDescriptor, Serializable {
	private static final long serialVersionUID = 2291518339204766052L;

	private String exportName;

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	/**
	 * The export name is the only required value.
	 */
	@Override
	public void validate() throws DomainDescriptorException {
		if (exportName == null || exportName.trim().length() == 0) {
			throw new DomainDescriptorException("export-name of jms-source is required");
		}
	}
}
