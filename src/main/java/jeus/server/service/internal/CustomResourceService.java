package jeus.server.service.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.jeusserver.CustomResourceDescriptor;

/**
 * Binds each custom-resource of the domain as a Reference to its resource class, made by its
 * factory class from the resource's properties (one address per property).
 */
public class CustomResourceService extends ResourceBindingService {
	private static final CustomResourceService instance = new CustomResourceService();

	public static CustomResourceService getInstance() {
		return instance;
	}

	protected Map<String, Object> getBindings() {
		Map<String, Object> bindings = new LinkedHashMap<String, Object>();
		for (CustomResourceDescriptor desc : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getCustomResources()) {
			Reference ref = new Reference(desc.getResourceClassName(), desc.getFactoryClassName(), null);
			for (Map.Entry<String, String> property : desc.getProperties().entrySet()) {
				ref.add(new StringRefAddr(property.getKey(), property.getValue()));
			}
			bindings.put(desc.getExportName(), ref);
		}
		return bindings;
	}
}
