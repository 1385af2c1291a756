package jeus.descriptor.bind;

import jeus.descriptor.jeusserver.JMXManagerDescriptor;
import jeus.xml.binding.jeusDD.JmxManagerType;

/**
 * Maps the jmx-manager configuration of a server onto {@link JMXManagerDescriptor}.
 */
public class JMXManagerDescriptorJB {

	/**
	 * Returns null when the server has no jmx-manager element; JMXManager then uses the defaults.
	 * Unset ports keep the descriptor's defaults.
	 */
	public static JMXManagerDescriptor getJMSManagerDescriptor(JmxManagerType jmxManagerType) {
		if (jmxManagerType == null) {
			return null;
		}
		JMXManagerDescriptor desc = new JMXManagerDescriptor();
		desc.setJMXConnector(jmxManagerType.getJmxConnector());
		if (jmxManagerType.isSetHtmlAdaptorPort()) {
			desc.setHTMLAdaptorPort(jmxManagerType.getHtmlAdaptorPort());
		}
		if (jmxManagerType.isSetSnmpAdaptorPort()) {
			desc.setSNMPAdaptorPort(jmxManagerType.getSnmpAdaptorPort());
		}
		desc.addMletFileURLs(jmxManagerType.getMletUrl());
		return desc;
	}
}
