/*
 * Copies one external jms-source element into a new JMSSourceDescriptor, carrying over its export
 * name, both class names and its properties.
 */
package jeus.descriptor.bind;

import jeus.descriptor.extresource.JMSSourceDescriptor;
import jeus.xml.binding.jeusDD.CustomResourcePropertyType;
import jeus.xml.binding.jeusDD.JmsSourceType;

/**
 * Maps an external jms-source of the domain onto {@link JMSSourceDescriptor}.
 */
public class JMSSourceDescriptorJB {

	/**
	 * Nothing is checked here; JMSSourceDescriptor.validate() is what rejects a blank export name
	 * or a missing class name.
	 */
	public static JMSSourceDescriptor getJMSDescriptor(JmsSourceType jmsSourceType) {
		JMSSourceDescriptor desc = new JMSSourceDescriptor();
		desc.setExportName(jmsSourceType.getExportName());
		desc.setResourceClassName(jmsSourceType.getResourceClassName());
		desc.setFactoryClassName(jmsSourceType.getFactoryClassName());
		// The target map keeps insertion order, so a repeated name keeps its first position but
		// takes the later value: a=1, b=2, a=3 gives {a=3, b=2}.
		for (CustomResourcePropertyType property : jmsSourceType.getProperty()) {
			desc.getProperties().put(property.getName(), property.getValue());
		}
		return desc;
	}
}
