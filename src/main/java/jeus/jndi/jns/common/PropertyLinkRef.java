package jeus.jndi.jns.common;

import java.util.Properties;

import javax.naming.LinkRef;

/**
 * A link that passes its properties to the PropertyReference it leads to.
 */
public class PropertyLinkRef extends LinkRef {
	private static final long serialVersionUID = 7046385409312281170L;

	private final Properties properties;

	public PropertyLinkRef(String linkName, Properties properties) {
		super(linkName);
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
