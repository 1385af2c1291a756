package jeus.connector.metadata;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import jeus.descriptor.jeusserver.ResourceConfigurationProperty;

/**
 * Base of the resource adapter metadata that carries config properties (the adapter itself,
 * connection definitions, activation specs, administered objects), kept in the order added and
 * one per property name.
 */
public class ConfigPropertyMetadata implements Serializable {
	private static final long serialVersionUID = 4127709345121563402L;

	private final Set<ResourceConfigurationProperty> configPropertyList = new LinkedHashSet<ResourceConfigurationProperty>();

	/**
	 * The live set: merging writes into it directly.
	 */
	public Set<ResourceConfigurationProperty> getConfigPropertyList() {
		return configPropertyList;
	}

	/**
	 * A property of a name already held replaces the one held.
	 */
	public void addConfigProperty(ResourceConfigurationProperty property) {
		configPropertyList.remove(property);
		configPropertyList.add(property);
	}
}
