/*
 * Maps each URL descriptor's export name to a java.net.URL built from its configured text, for
 * ResourceBindingService to bind at start.
 */
package jeus.server.service.internal;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.jeusserver.URLDescriptor;

/**
 * Binds each url-entry of the domain as a java.net.URL.
 */
public class URLResourceService extends ResourceBindingService {
	private static final URLResourceService instance = new URLResourceService();

	public static URLResourceService getInstance() {
		return instance;
	}

	protected Map<String, Object> getBindings() throws Exception {
		Map<String, Object> bindings = new LinkedHashMap<String, Object>();
		for (URLDescriptor desc : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getUrls()) {
			// A malformed URL throws MalformedURLException before anything is bound, so this
			// service's start fails with none of its URLs bound.
			bindings.put(desc.getExportName(), new URL(desc.getURL()));
		}
		return bindings;
	}
}
