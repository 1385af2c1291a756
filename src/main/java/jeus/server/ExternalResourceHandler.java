/*
 * Manages externally defined resources by name. Each resource's bootstrapper class is loaded,
 * given the resource's key/value properties and initialized against a fresh naming context. The
 * bootstrapper is then stored in the resource's own info map under BOOTSTRAPPER_KEY, where the
 * modify and destroy calls fetch it back.
 */
package jeus.server;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.external.InvalidPropertyException;
import jeus.external.ResourceBootstrapper;
import jeus.xml.binding.jeusDD.ExternalResourceType;
import jeus.xml.binding.jeusDD.PropertyType;

public class ExternalResourceHandler {
	private Hashtable<String, ExternalResourceType> externalResourceMap = new Hashtable<String, ExternalResourceType>();

	private static final String BOOTSTRAPPER_KEY = "BOOTSTRAPPER";

	public void bindResources(List<ExternalResourceType> resources) {
		for (ExternalResourceType resource : resources) {
			// Rebinding a known name first destroys the old bootstrapper's resources, ignoring any
			// failure, before the new resource is bound.
			ExternalResourceType previous = externalResourceMap.remove(resource.getName());
			if (previous != null) {
				ResourceBootstrapper previousBootstrapper = (ResourceBootstrapper) previous.getInfoMap().get(BOOTSTRAPPER_KEY);
				try {
					previousBootstrapper.destroyResources(makeResourceContext());
				} catch (Exception ex) {
				}
			}
			ResourceBootstrapper bootstrapper = bindExternalResource(resource);
			resource.getInfoMap().put(BOOTSTRAPPER_KEY, bootstrapper);
			externalResourceMap.put(resource.getName(), resource);
		}
	}

	/**
	 * The new properties go to modifyProperties before reconfigResources runs with a fresh
	 * context; a reconfiguration failure is rethrown unchecked.
	 */
	public void modifyExternalResource(String name, ExternalResourceType modifiedProperty) throws InvalidPropertyException {
		ExternalResourceType resource = externalResourceMap.get(name);
		ResourceBootstrapper bootstrapper = (ResourceBootstrapper) resource.getInfoMap().get(BOOTSTRAPPER_KEY);

		Map propertyMap = new HashMap();
		addProperties(modifiedProperty, propertyMap, "");
		bootstrapper.modifyProperties(propertyMap);

		try {
			InitialContext ctx = makeResourceContext();
			bootstrapper.reconfigResources(ctx);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ExternalResourceType getExternalResource(String name) {
		return externalResourceMap.get(name);
	}

	private ResourceBootstrapper bindExternalResource(ExternalResourceType resource) {
		String name = resource.getClassName();

		ResourceBootstrapper bootstrapper;

		try {
			// Loaded with this class's own loader and built by its no-argument constructor; a
			// missing class gives a RuntimeException naming it, and any other failure is wrapped.
			Class resourceClass = getClass().getClassLoader().loadClass(name);

			bootstrapper = (ResourceBootstrapper) resourceClass.newInstance();

			Map propertyMap = new HashMap();
			addProperties(resource, propertyMap, "");
			bootstrapper.setProperties(propertyMap);
			InitialContext ctx = makeResourceContext();
			bootstrapper.initResources(ctx);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("The class " + name + " cannot be loaded for the external resource", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return bootstrapper;
	}

	/**
	 * Each call builds a new InitialContext that carries the two JNS binding flags.
	 */
	private InitialContext makeResourceContext() throws NamingException {
		Hashtable envs = new Hashtable();
		envs.put("jeus.jndi.jns.replicatebindings", "false");
		envs.put("jeus.jndi.jns.forcedbindings", "true");
		return new InitialContext(envs);
	}

	/**
	 * Each key is stored with prefix prepended; a repeated key keeps its last value.
	 */
	private void addProperties(ExternalResourceType resource, Map propertyMap, String prefix) {
		for (PropertyType propertyType : resource.getProperty())
			propertyMap.put(prefix + propertyType.getKey(), propertyType.getValue());
	}

	/**
	 * One context serves every resource, and a failure on one is ignored so the others are still
	 * destroyed; the map itself is left intact.
	 */
	public void destroyResources() {
		try {
		InitialContext ctx = makeResourceContext();
		for (ExternalResourceType resource : externalResourceMap.values()) {
			ResourceBootstrapper bootstrapper = (ResourceBootstrapper) resource.getInfoMap().get(BOOTSTRAPPER_KEY);
			try {
				bootstrapper.destroyResources(ctx);
			} catch (Exception ex) {
			}
		}
		} catch (Exception e) {
		}
	}
}
