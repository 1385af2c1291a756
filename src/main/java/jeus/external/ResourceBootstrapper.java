package jeus.external;

import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * An external resource of a server (the external-resource element): a class with a public no-arg
 * constructor that the server gives the resource's properties and lets bind, rebind and unbind
 * its objects in the server's naming.
 */
public interface ResourceBootstrapper {
	void setProperties(Map<String, String> properties) throws InvalidPropertyException;

	/**
	 * Applies changed properties; those not in the map keep their values.
	 */
	void modifyProperties(Map<String, String> properties) throws InvalidPropertyException;

	void initResources(Context context) throws NamingException;

	/**
	 * Rebinds the resources after their properties were modified.
	 */
	void reconfigResources(Context context) throws NamingException;

	void destroyResources(Context context) throws NamingException;
}
