package jeus.management.remote.rmi;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the reference that a server binds for its RMI JMX connector (address serviceUrl) into
 * an unconnected connector, whose credentials are the user name and password of the naming
 * environment it was looked up with.
 */
public class RMIConnectorFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		JMXServiceURL url = new JMXServiceURL((String) ((Reference) obj).get("serviceUrl").getContent());
		Map<String, Object> env = new HashMap<String, Object>();
		if (environment != null && environment.get(Context.SECURITY_PRINCIPAL) != null) {
			env.put(JMXConnector.CREDENTIALS, new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL),
					(String) environment.get(Context.SECURITY_CREDENTIALS) });
		}
		return JMXConnectorFactory.newJMXConnector(url, env);
	}
}
