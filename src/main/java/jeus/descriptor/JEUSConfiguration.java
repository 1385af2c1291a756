package jeus.descriptor;

import java.io.Serializable;

/**
 * A descriptor built from the domain configuration that can check itself once it is built.
 */
public interface JEUSConfiguration extends Serializable {
	void validate() throws DomainDescriptorException;
}
