/*
 * Builds the export-name-to-Reference map that ResourceBindingService binds at start, one
 * Reference per mail-session descriptor of the runtime domain. Each Reference names javax.mail
 * Session as its class and MailSessionResourceFactory as its factory, and carries each descriptor
 * property as a StringRefAddr.
 */
package jeus.server.service.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Session;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.jeusserver.MailSessionDescriptor;
import jeus.jndi.objectfactory.MailSessionResourceFactory;

/**
 * Binds each mail-entry of the domain as a Reference that MailSessionResourceFactory turns into a
 * javax.mail Session with the entry's properties.
 */
public class JavaMailResourceService extends ResourceBindingService {
	private static final JavaMailResourceService instance = new JavaMailResourceService();

	public static JavaMailResourceService getInstance() {
		return instance;
	}

	protected Map<String, Object> getBindings() {
		Map<String, Object> bindings = new LinkedHashMap<String, Object>();
		for (MailSessionDescriptor desc : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getMailSession()) {
			Reference ref = new Reference(Session.class.getName(), MailSessionResourceFactory.class.getName(), null);
			for (Map.Entry<String, String> property : desc.properties.entrySet()) {
				ref.add(new StringRefAddr(property.getKey(), property.getValue()));
			}
			// With a repeated export name the later descriptor's Reference wins, keeping the first
			// one's place in the map.
			bindings.put(desc.getExportName(), ref);
		}
		return bindings;
	}
}
