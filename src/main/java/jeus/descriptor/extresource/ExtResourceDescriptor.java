package jeus.descriptor.extresource;

import jeus.descriptor.DomainDescriptorException;

/**
 * An external resource (JMS source, resource adapter) configured in the domain.
 */
public interface ExtResourceDescriptor {
	void validate() throws DomainDescriptorException;
}
