/*
 * Prepares the JVM for a server process. init loads every property class, installs server-side
 * pool initializers and optionally JeusSecurityManager, then logs network settings and fixes CORBA
 * and RMI system properties, in that order. The network and RMI steps call
 * JeusEnvironment.currentServerContext(), so the server context must already be set up.
 * startTransportServers is separate: it binds and starts one transport server per configured
 * listener and returns them with the base listener first. All state touched here is JVM-wide
 * system properties, static factories and the shared logger.
 */
package jeus.server;

import com.tmax.jce.provider.TmaxProvider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.server.RMISocketFactory;
import java.security.Policy;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import jeus.descriptor.JEUSServerDescriptor;
import jeus.ejb.util.EJBRMISocketFactory;
import jeus.jdbc.connectionpool.ClusterDataSourceManager;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.connectionpool.ServerSideClusteredConnectionPoolInitializer;
import jeus.jdbc.connectionpool.ServerSideConnectionPoolInitializer;
import jeus.security.resource.JeusSecurityManager;
import jeus.server.config.ListenerTypeHandler;
import jeus.server.config.ListenersObserver;
import jeus.server.config.ObserverFactory;
import jeus.server.config.TransportConfigHelper;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.transport.TransportConfig;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.properties.JeusAppProperties;
import jeus.util.properties.JeusClientProperties;
import jeus.util.properties.JeusClusteringProperties;
import jeus.util.properties.JeusDeprecatedProperties;
import jeus.util.properties.JeusEJBProperties;
import jeus.util.properties.JeusJDBCProperties;
import jeus.util.properties.JeusJNDIProperties;
import jeus.util.properties.JeusManagerPropertyValues;
import jeus.util.properties.JeusPersistenceProperties;
import jeus.util.properties.JeusPropertyValues;
import jeus.util.properties.JeusRMIProperties;
import jeus.util.properties.JeusSecurityProperties;
import jeus.util.properties.JeusServerProperties;
import jeus.util.properties.JeusSessionManagerProperties;
import jeus.util.properties.JeusSnmpProperties;
import jeus.util.properties.JeusSslProperties;
import jeus.util.properties.JeusTMProperties;
import jeus.util.properties.JeusWebServicesProperties;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ListenersType;
import jeus.xml.binding.jeusDD.ServerType;

public class CommonProcessInitializer {
	private static final JeusLogger ssl = (JeusLogger) JeusLogger.getLogger("jeus.server");

	public static final TmaxProvider PROVIDER = new TmaxProvider();

	/**
	 * The property classes are loaded before ENABLE_JEUSSECURITY_MANAGER is tested, and the
	 * security manager is in place before the network and system-property steps run. An RMI setup
	 * failure surfaces as JeusServerException.
	 */
	public static void init(JEUSServerDescriptor descriptor) throws Exception {
		checkSystemProperties();

		ConnectionPoolManager.setPoolInitializer(new ServerSideConnectionPoolInitializer());
		ClusterDataSourceManager.setPoolInitializer(new ServerSideClusteredConnectionPoolInitializer());

		if (JeusServerProperties.ENABLE_JEUSSECURITY_MANAGER) {
			SecurityManager securityManager = System.getSecurityManager();
			// With no existing manager, the global Policy is replaced by AllPermissionPolicy
			// before the new manager is installed; the old manager, possibly null, is handed to
			// JeusSecurityManager.
			if (securityManager == null) {
				Policy.setPolicy(new AllPermissionPolicy());
			}
			JeusSecurityManager jsm = new JeusSecurityManager(securityManager);

			System.setSecurityManager(jsm);
		}


		printNetworkConfiguration(descriptor);
		setCorbaSystemProperties();
		setRMISystemProperties();
	}

	private static void setRMISystemProperties() throws JeusServerException {
		try {
			InetAddress bindingAddress = JeusEnvironment.currentServerContext().getLocalInetAddress();

			// A hostname already set as a system property is kept; only when it is unset does it
			// default to the binding address's IP text.
			if (System.getProperty("java.rmi.server.hostname") == null)
				System.setProperty("java.rmi.server.hostname", bindingAddress.getHostAddress());

			RMISocketFactory factory;
			// A configured factory class is loaded through Server's class loader and built with
			// its no-argument constructor; otherwise an EJBRMISocketFactory tied to the local
			// address is used.
			if (JeusEJBProperties.RMI_SOCKET_FACTORY_CLASS != null) {
				factory = (RMISocketFactory) Server.class.getClassLoader().loadClass(JeusEJBProperties.RMI_SOCKET_FACTORY_CLASS).newInstance();
			} else {
				factory = new EJBRMISocketFactory(bindingAddress);
			}
			// RMISocketFactory accepts a global factory only once per JVM, so a second call
			// throws, and the catch turns that, like any Throwable here, into JeusServerException
			// MGR_53.
			RMISocketFactory.setSocketFactory(factory);
			if (ssl.isLoggable(JeusMessage_Server1._561_LEVEL)) {
				ssl.log(JeusMessage_Server1._561_LEVEL, JeusMessage_Server1._561,
						Integer.valueOf(JeusManagerPropertyValues.getDefaultRMIPort()));
			}
		} catch (Throwable ex) {
			throw new JeusServerException(JeusMessage_Server.MGR_53, ex);
		}
	}

	/**
	 * Makes jeus.transaction.ots.JORB the ORB class while keeping any other choice. ORBClass=X
	 * becomes ORBClass=JORB with jeus.CORBA.ORBClass=X. ORBClass unset with jeus.CORBA.ORBClass=Y
	 * sets ORBClass=JORB and leaves Y. Both unset, or either already JORB, changes nothing.
	 */
	private static void setCorbaSystemProperties() {
		String defaultORBClassName = System.getProperty("org.omg.CORBA.ORBClass");
		if (defaultORBClassName != null && !defaultORBClassName.equals("jeus.transaction.ots.JORB")) {
			System.setProperty("org.omg.CORBA.ORBClass", "jeus.transaction.ots.JORB");
			System.setProperty("jeus.CORBA.ORBClass", defaultORBClassName);
		} else if (defaultORBClassName == null) {
			defaultORBClassName = System.getProperty("jeus.CORBA.ORBClass");
			if (defaultORBClassName != null && !defaultORBClassName.equals("jeus.transaction.ots.JORB")) {
				System.setProperty("org.omg.CORBA.ORBClass", "jeus.transaction.ots.JORB");
			}
		}
	}

	private static void printNetworkConfiguration(JEUSServerDescriptor descriptor) {
		ServerContext runtimecontext = JeusEnvironment.currentServerContext();

		if (ssl.isLoggable(JeusMessage_Server1._568_LEVEL)) {
			ssl.log(JeusMessage_Server1._568_LEVEL, JeusMessage_Server1._568, new String[]{descriptor.getListenAddress() + " : " + runtimecontext.getListenPort(),
					runtimecontext.getLocalAddress(),
					runtimecontext.getLocalHostName(),
					runtimecontext.getLocalInetAddress().toString()
			});
		}
	}

	/**
	 * Each newInstance call forces its class to load and initialize, and the instance is
	 * discarded. Any exception other than the two guarded ClassNotFoundExceptions stops the
	 * remaining loads, is logged as SEVERE, and the method still goes on to the missing-property
	 * report.
	 */
	public static void checkSystemProperties() {
		try {
			JeusProperties.class.newInstance();
			JeusClientProperties.class.newInstance();
			JeusEJBProperties.class.newInstance();
			JeusJDBCProperties.class.newInstance();
			// Classes named by string are looked up at runtime. Absent JMS classes are skipped so
			// the remaining classes in this list still load.
			try {
				// If the first class is absent, the second is not tried.
				Class.forName("jeus.jms.common.JeusJMSProperties").newInstance();
				Class.forName("jeus.jms.server.cluster.JMSClusterProperties").newInstance();
			} catch (ClassNotFoundException ex) {
				ssl.log(Level.FINE, "JMS properties not available", ex);
			}
			JeusJNDIProperties.class.newInstance();
			JeusServerProperties.class.newInstance();
			JeusClusteringProperties.class.newInstance();
			JeusPropertyValues.class.newInstance();
			JeusRMIProperties.class.newInstance();
			JeusSecurityProperties.class.newInstance();
			JeusSessionManagerProperties.class.newInstance();
			JeusSnmpProperties.class.newInstance();
			JeusSslProperties.class.newInstance();
			JeusTMProperties.class.newInstance();
			JeusPersistenceProperties.class.newInstance();

			// WebProperties exposes a static initSystemProperty method instead of relying on
			// construction, so it is invoked reflectively with a null target. Skipped when absent.
			try {
				// A class present without initSystemProperty throws NoSuchMethodException, which
				// reaches the outer catch and skips every later load.
				Method initSystemProperties = Class.forName("jeus.servlet.property.WebProperties").getMethod("initSystemProperty");
				initSystemProperties.invoke(null);
			} catch (ClassNotFoundException ex) {
				ssl.log(Level.FINE, "Web properties not available", ex);
			}

			JeusWebServicesProperties.class.newInstance();
			JeusAppProperties.class.newInstance();
			JeusDeprecatedProperties.class.newInstance();
		} catch (Exception ex) {
			ssl.log(Level.SEVERE, "Internal Exception", ex);
		}
		
		Set<String> missingProperties = JeusBootstrapPropertyValues.getMissingProperties();
		if (missingProperties.isEmpty()) {
			ssl.log(JeusMessage_Server1._571_LEVEL, JeusMessage_Server1._571);
		} else {
			for (String missingProperty : missingProperties) {
				ssl.log(JeusMessage_Server1._570_LEVEL, JeusMessage_Server1._570, missingProperty);
			}
		}

		// Dumping requires SEVERE to be loggable and either print flag; only the _SINCE_7 flag
		// adds environment variables.
		if (ssl.isLoggable(Level.SEVERE) && (JeusProperties.PRINT_SYSTEM_PROPERTIES || JeusProperties.PRINT_SYSTEM_PROPERTIES_SINCE_7)) {
			for (Map.Entry<?, ?> property : System.getProperties().entrySet()) {
				ssl.directLog("[sysprop] " + property.getKey() + " = " + property.getValue());
			}

			if (JeusProperties.PRINT_SYSTEM_PROPERTIES_SINCE_7) {
				Map<String, String> envMap = System.getenv();
				for (String key : envMap.keySet()) {
					ssl.directLog("[env] " + key + " = " + envMap.get(key));
				}
			}
		}
	}

	/**
	 * Registers a listeners observer for domain changes. Each listener, after default filling, is
	 * bound through the "unification" factory and started. Example: listeners a, b, c with base b
	 * yield [b, a, c]. The first start failure is rethrown as IOException and ends the loop.
	 */
	public static List<TransportServer> startTransportServers(ServerType server) throws IOException {
		ListenersObserver listenerObserver = new ListenersObserver(server.getName());
		listenerObserver.register(ObserverFactory.getObserver(new ListenerTypeHandler()));
		ConfigurationManagerAgentService.addDomainListener(listenerObserver);
		ListenersType listeners = server.getListeners() != null ? server.getListeners() : new ListenersType();
		ListenersType filledListeners = XmlUtils.fillDefault(listeners);
		LinkedList<TransportServer> transportServers = new LinkedList<TransportServer>();
		TransportServer baseTransportServer = null;

		TransportFactory transportFactory = TransportFactory.getTransportFactory("unification");
		for (ListenerType listener : filledListeners.getListener()) {
			TransportConfig config = TransportConfigHelper.createTransportConfig(listener);
			TransportServer transportServer = transportFactory.bind(config);

			try {
				transportServer.start();
				if (listener.getName().equals(filledListeners.getBase())) {
					baseTransportServer = transportServer;
				} else {
					transportServers.add(transportServer);
				}
			} catch (Throwable throwable) {
				throw new IOException(throwable);
			}
		}


		// This check runs only after every listener has been started.
		if (filledListeners.getBase() != null && baseTransportServer == null) {
			throw new IOException("Invalid base listener name. check domain.xml");
		}
		// The base entry goes to the head of the list, so callers can treat element zero as the
		// base.
		transportServers.addFirst(baseTransportServer);

		return transportServers;
	}
}
