package jeus.connector;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnectionFactory;

import jeus.connector.metadata.ConnectionDefinitionMetadata;
import jeus.descriptor.jeusserver.ResourceConfigurationProperty;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JCA0;

/**
 * Makes the ManagedConnectionFactory of a connection definition with its config properties set,
 * and, as the object factory of the references it makes, gives back the object a reference was
 * made for: a pool's ManagedConnectionFactory to the transaction manager (XA recovery), a
 * connection factory to its lookup.
 */
public class ConnectorFactory implements ObjectFactory {
	private static final String INSTANCE = "instance";

	/**
	 * @param loader the class loader of the resource adapter module
	 */
	public static ManagedConnectionFactory createManagedConnectionFactory(ConnectionDefinitionMetadata definition,
			ClassLoader loader) throws Exception {
		Class<?> cl = loader.loadClass(definition.getManagedConnectionFactoryImpl());
		ManagedConnectionFactory mcf = (ManagedConnectionFactory) cl.newInstance();
		for (ResourceConfigurationProperty property : definition.getConfigPropertyList()) {
			setConfigProperty(mcf, property);
		}
		return mcf;
	}

	/**
	 * Calls the bean's setter of the property with the value converted to the setter's parameter
	 * type. A property without a name or value is skipped.
	 */
	private static void setConfigProperty(Object bean, ResourceConfigurationProperty property)
			throws InvalidPropertyException {
		String name = property.getName();
		if (name == null || name.length() == 0 || property.getValue() == null) {
			return;
		}
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
					method.invoke(bean, ConnectorUtility.getPrimitiveClassValue(method.getParameterTypes()[0],
							property.getValue()));
					return;
				}
			}
			throw new NoSuchMethodException(setterName);
		} catch (Exception e) {
			throw new InvalidPropertyException(JeusMessageBundles.getMessage(JeusMessage_JCA0._1521, name,
					bean.getClass().getName()), e);
		}
	}

	/**
	 * A reference this factory turns back into the given object, in this process.
	 */
	public static Reference createReference(Object instance) {
		Reference ref = new Reference(instance.getClass().getName(), ConnectorFactory.class.getName(), null);
		ref.add(new InstanceRefAddr(INSTANCE, instance));
		return ref;
	}

	/**
	 * @return the object of a reference made by {@link #createReference}, or null for any other
	 *         object
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		if (obj instanceof Reference) {
			RefAddr addr = ((Reference) obj).get(INSTANCE);
			if (addr != null) {
				return addr.getContent();
			}
		}
		return null;
	}

	/** An address whose content is the object itself. */
	private static class InstanceRefAddr extends RefAddr {
		private static final long serialVersionUID = 6614934102542911875L;
		private final Object content;

		InstanceRefAddr(String type, Object content) {
			super(type);
			this.content = content;
		}

		public Object getContent() {
			return content;
		}
	}
}
