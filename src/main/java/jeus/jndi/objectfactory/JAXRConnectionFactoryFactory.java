package jeus.jndi.objectfactory;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.xml.registry.ConnectionFactory;

/**
 * Makes the JAXR ConnectionFactory a bound jaxr-entry stands for: one of the provider on the class
 * path (ConnectionFactory.newInstance), with the reference's addresses as its properties.
 */
public class JAXRConnectionFactoryFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) throws Exception {
		Properties properties = new Properties();
		Reference ref = (Reference) obj;
		for (int i = 0; i < ref.size(); i++) {
			RefAddr addr = ref.get(i);
			properties.setProperty(addr.getType(), (String) addr.getContent());
		}
		ConnectionFactory factory = ConnectionFactory.newInstance();
		factory.setProperties(properties);
		return factory;
	}
}
