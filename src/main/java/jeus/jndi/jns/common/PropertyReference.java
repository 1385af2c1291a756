package jeus.jndi.jns.common;

import java.util.Properties;

import javax.naming.Reference;

/**
 * A Reference that also carries properties for its object factory; a PropertyLinkRef to it
 * hands its own properties over when the link is followed.
 */
public class PropertyReference extends Reference {
	private static final long serialVersionUID = -4914151367612346932L;

	private Properties properties;

	public PropertyReference(String className, String factory, String factoryLocation) {
		super(className, factory, factoryLocation);
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
