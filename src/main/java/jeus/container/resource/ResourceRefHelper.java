package jeus.container.resource;

import java.util.Properties;

import javax.annotation.Resource;

/**
 * Reads the settings of a resource reference that travel as properties with the naming reference
 * a lookup of the resource goes through: whether its connections may be shared, and who signs on
 * to the resource. Without them a reference is shareable, with container sign-on.
 */
public class ResourceRefHelper {
	public static final String SHAREABLE = "jeus.resource.shareable";
	public static final String AUTHENTICATION_TYPE = "jeus.resource.authenticationType";

	public static boolean fetchShareable(Properties properties) {
		return properties == null || !"false".equalsIgnoreCase(properties.getProperty(SHAREABLE));
	}

	/** @param properties holds the name of a Resource.AuthenticationType, if any */
	public static Resource.AuthenticationType fetchAppAuth(Properties properties) {
		String type = properties == null ? null : properties.getProperty(AUTHENTICATION_TYPE);
		return type == null ? Resource.AuthenticationType.CONTAINER : Resource.AuthenticationType.valueOf(type);
	}
}
