package jeus.server.service.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.extresource.JMSSourceDescriptor;

/**
 * Binds each jms-source of the domain's external sources as a Reference to its resource class,
 * made on lookup by the JMS provider's object factory from the source's properties.
 */
public class ExternalResourceService extends ResourceBindingService {
	private static final ExternalResourceService instance = new ExternalResourceService();

	public static ExternalResourceService getInstance() {
		return instance;
	}

	protected Map<String, Object> getBindings() {
		Map<String, Object> bindings = new LinkedHashMap<String, Object>();
		for (JMSSourceDescriptor desc : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getJmsResources()) {
			Reference ref = new Reference(desc.getResourceClassName(), desc.getFactoryClassName(), null);
			for (Map.Entry<String, String> property : desc.getProperties().entrySet()) {
				ref.add(new StringRefAddr(property.getKey(), property.getValue()));
			}
			bindings.put(desc.getExportName(), ref);
		}
		return bindings;
	}
}
