/*
 * Builds, from the jaxr-source of the runtime domain descriptor, the map of export names to naming
 * References that ResourceBindingService binds at start. Each jaxr-entry becomes one Reference
 * whose class is ConnectionFactory and whose factory is JAXRConnectionFactoryFactory, with each
 * configured property carried as a StringRefAddr of name and value.
 */
package jeus.server.service.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.xml.registry.ConnectionFactory;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.jndi.objectfactory.JAXRConnectionFactoryFactory;
import jeus.xml.binding.jeusDD.CustomResourcePropertyType;
import jeus.xml.binding.jeusDD.JaxrEntryType;
import jeus.xml.binding.jeusDD.ResourcesType;

/**
 * Binds each jaxr-entry of the domain as a Reference that JAXRConnectionFactoryFactory turns into
 * a JAXR ConnectionFactory with the entry's properties.
 */
public class JAXRResourceService extends ResourceBindingService {
	private static final JAXRResourceService instance = new JAXRResourceService();

	public static JAXRResourceService getInstance() {
		return instance;
	}

	protected Map<String, Object> getBindings() {
		Map<String, Object> bindings = new LinkedHashMap<String, Object>();
		ResourcesType resources = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType().getResources();
		// No resources element or no jaxr-source gives an empty map, so this service binds
		// nothing.
		if (resources == null || resources.getJaxrSource() == null) {
			return bindings;
		}
		for (JaxrEntryType entry : resources.getJaxrSource().getJaxrEntry()) {
			Reference ref = new Reference(ConnectionFactory.class.getName(), JAXRConnectionFactoryFactory.class.getName(), null);
			for (CustomResourcePropertyType property : entry.getProperty()) {
				ref.add(new StringRefAddr(property.getName(), property.getValue()));
			}
			// With two entries of the same export name the later Reference replaces the earlier,
			// and the LinkedHashMap keeps the first entry's position.
			bindings.put(entry.getExportName(), ref);
		}
		return bindings;
	}
}
