/*
 * Creates one MBean server for the running server, publishes it through JMX connector servers, an
 * HTML adaptor and an SNMP agent, and tears these down again. init must run first: it builds the
 * singleton, picks the platform or a new MBean server, loads MLets and passes the server to
 * MEJBUtility and the connection manager. exportJMXManager then starts the connectors and
 * adaptors, unexportJMXManager stops them, and stop releases the MBean server. The state is static
 * and shared: the descriptor, the singleton, the server held in JeusJMXPropertyValues and
 * jmxConnectorState. connectorServerList records each started connector with the names that must
 * be undone on close.
 */
package jeus.management;

import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.loading.MLet;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.descriptor.jeusserver.JMXManagerDescriptor;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.enterprise.agent.MEJBUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.remote.JeusMPUtility;
import jeus.management.remote.jeusmp.JeusmpConnectorFactory;
import jeus.management.remote.rmi.RMIConnectorFactory;
import jeus.management.snmp.agent.SnmpAgent;
import jeus.management.snmp.agent.SnmpAgentForRMIImpl;
import jeus.management.snmp.agent.SnmpAgentImpl;
import jeus.management.snmp.agent.SnmpAgentService;
import jeus.management.snmp.util.SnmpConstant;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.util.JeusRMIClientSocketFactory;
import jeus.util.Runner;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.message.JeusMessage_SNMP;
import jeus.util.properties.JeusJMXProperties;
import jeus.util.properties.JeusJMXPropertyValues;
import jeus.xml.binding.jeusDD.JmxConnectorType;
import jeus.xml.binding.jeusDD.JmxmpConnectorType;
import jeus.xml.binding.jeusDD.RmiConnectorType;

public class JMXManager {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");

	/**
	 * Name the HTML adaptor was registered under, kept so stopAdaptorAndConnector can unregister
	 * the same MBean.
	 */
	private ObjectName htmlAdaptorName;

	/**
	 * Each connector server started by exportMBeanServer, in start order; stopAllExported closes
	 * every entry and then empties the list.
	 */
	private final List<WrappedJMXConnectorServer> connectorServerList = new ArrayList<WrappedJMXConnectorServer>();

	public static final String STOPPED = "STOPPED";
	public static final String STARTING = "STARTING";
	public static final String STARTED = "STARTED";
	public static final String STOPPING = "STOPPING";

	/**
	 * Volatile so isReady and getJmxConnectorState on other threads see the latest write; STARTED
	 * is reached only when exportMBeanServer returns normally, otherwise the state stays STARTING.
	 */
	private static volatile String jmxConnectorState = STOPPED;

	private static final String MLET_SERVICE_NAME = "type=MLet";

	/**
	 * Set by init and never null afterwards, because init substitutes a default descriptor; the
	 * export and SNMP steps read it.
	 */
	private static JMXManagerDescriptor desc;

	/**
	 * Created by init; the static methods that delegate to it must be called after init, and
	 * getMbeanServer checks it for that reason.
	 */
	private static JMXManager singleTone;

	private CommunicatorServer htmlAdaptor;

	private SnmpAgent snmpAgent;

	/**
	 * MBean wrapping snmpAgent; both are assigned in startSNMPAdaptor and reset together in
	 * stopSNMPAdaptor.
	 */
	private J2EEManagedObject snmpAgentService;

	public static String getName() {
		return JeusJMXPropertyValues.getJMXManagerName();
	}

	public static void init(JMXManagerDescriptor desc, String jmxManagerId) throws JeusServerException {
		if (desc == null) {
			desc = new JMXManagerDescriptor();
		}

		// The name is stored before innerInit runs, because innerInit hands getJMXManagerName to
		// MEJBUtility.
		JMXManager.desc = desc;
		JeusJMXPropertyValues.setJMXManagerName(jmxManagerId);
		singleTone = new JMXManager();

		singleTone.innerInit();
	}

	private void innerInit() throws JeusServerException {
		try {
			// Boolean.valueOf is false for null and for anything but a case-insensitive "true", so
			// an unset property gives a fresh factory-created server.
			String usePlatformMBeanServer = System.getProperty("jeus.jmx.usePlatformMBeanServer");

			/* if -Djeus.jmx.usePlatformMBeanServer=true, use platform MBeanServer. default is false */
			if (Boolean.valueOf(usePlatformMBeanServer)) {
				JeusJMXPropertyValues.mBeanServer = ManagementFactory.getPlatformMBeanServer();
			} else {
				JeusJMXPropertyValues.mBeanServer = MBeanServerFactory.createMBeanServer();
			}

			// Must follow the assignment above, since registerMLets registers its MLet on
			// JeusJMXPropertyValues.mBeanServer.
			registerMLets();

			MEJBUtility.setMBeanServer(JeusJMXPropertyValues.mBeanServer);
			MEJBUtility.setServerName(JeusJMXPropertyValues.getJMXManagerName());

			/* local MBeanServer */
			MBeanServerConnectionManager2.getInstance().putLocalMBeanServer(JeusJMXPropertyValues.mBeanServer);

			logger.log(JeusMessage_JMX.JMX_46_LEVEL, JeusMessage_JMX.JMX_46);
		} catch (Throwable t) {
			// Catching Throwable means Errors raised during setup are also reported as a
			// JeusServerException.
			throw new JeusServerException(JeusMessage_JMX.JMX_47, t);
		}
	}

	public static void stop() throws JeusServerException {
		try {
			// Connectors are closed first, while the MBean server is still set, so each wrapper
			// can unregister its MBean before the server is released and the reference is cleared.
			singleTone.stopAllExported();

			MBeanServerFactory.releaseMBeanServer(JeusJMXPropertyValues.mBeanServer);

			MEJBUtility.clear();
			JeusJMXPropertyValues.mBeanServer = null;
			MBeanServerConnectionManager2.getInstance().closeAll();
		} catch (Throwable t) {
			throw new JeusServerException(JeusMessage_JMX.JMX_48, t);
		}
	}

	/**
	 * Closes the wrappers in start order; close swallows its own failures, so one bad connector
	 * does not stop the rest.
	 */
	private void stopAllExported() {
		jmxConnectorState = "STOPPING";
		for (WrappedJMXConnectorServer wrappedJMXConnectorServer : connectorServerList) {
			wrappedJMXConnectorServer.close();
		}
		connectorServerList.clear();
		jmxConnectorState = "STOPPED";
	}

	public static boolean isReady() {
		return jmxConnectorState.equals(STARTED);
	}

	/**
	 * register mbeans from URLs defined in jeus.xml's MLetFileURLs element.
	 */
	private void registerMLets() {
		// An empty URL list means no MLet is created or registered. When the list is not empty,
		// each URL is loaded in turn.
		Vector urls = JMXManager.desc.getMletFileURLs();

		if (urls.isEmpty()) {
			/* disabled */
		} else {
			// Starts with no code bases and uses this class's loader as parent; getMBeansFromURL
			// adds the code bases named in each MLet file.
			MLet mLet = new MLet(new URL[0], JMXManager.class.getClassLoader());

			try {
				MBeanServer server = JeusJMXPropertyValues.mBeanServer;

				// For a default domain "DefaultDomain" this gives the name
				// "DefaultDomain:type=MLet".
				String name = server.getDefaultDomain() + ":" + MLET_SERVICE_NAME;
				ObjectName mLetServiceName = new ObjectName(name);

				mLet.preRegister(server, mLetServiceName);
				server.registerMBean(mLet, mLetServiceName);
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_JMX.JMX_60_LEVEL)) {
					logger.log(JeusMessage_JMX.JMX_60_LEVEL, JeusMessage_JMX.JMX_60, e);
				}
				// If the MLet itself cannot be registered, none of the URLs are loaded.
				return;
			}

			Set results;

			for (Enumeration e = urls.elements(); e.hasMoreElements();) {
				String url = (String) e.nextElement();

				try {
					results = mLet.getMBeansFromURL(url);
					// postRegister(TRUE) is called after every URL that loads, not once for the
					// MLet.
					mLet.postRegister(Boolean.TRUE);
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_JMX.JMX_49_LEVEL)) {
						logger.log(JeusMessage_JMX.JMX_49_LEVEL, JeusMessage_JMX.JMX_49, url, t);
					}
					// A failure for a whole URL is logged and the loop moves on to the next URL.
					continue;
				}

				for (Iterator ir = results.iterator(); ir.hasNext();) {
					Object result = ir.next();

					// getMBeansFromURL reports MBeans that failed to load as Throwable elements in
					// the result set rather than throwing, so each one is logged separately.
					if (result instanceof Throwable) {
						if (logger.isLoggable(JeusMessage_JMX.JMX_49_LEVEL)) {
							logger.log(JeusMessage_JMX.JMX_49_LEVEL, JeusMessage_JMX.JMX_49, url, (Throwable) result);
						}
					}
				}
			}
		}
	}

	private void startAdaptorAndConnector(String managerName) {
		int port = desc.getHTMLAdaptorPort();

		// A port of -1 disables the adaptor; this method starts only the HTML adaptor.
		if (port != -1) {
			try {
				htmlAdaptor = new HtmlAdaptorServer(port);

				Hashtable<String, Object> t = new Hashtable<String, Object>();

				t.put("name", managerName);
				t.put("j2eeType", "JeusService");
				t.put("jeusType", "HttpAdaptor");
				t.put("JMXManager", managerName);

				String objectName = JMXUtility.makeObjectNameFromMap(t, null);
				htmlAdaptorName = new ObjectName(objectName);

				JeusJMXPropertyValues.mBeanServer.registerMBean(htmlAdaptor, htmlAdaptorName);
				htmlAdaptor.start();
			} catch (Throwable t) {
				// Resetting the field makes stopAdaptorAndConnector skip stop and unregister for
				// an adaptor that never started.
				htmlAdaptor = null;

				if (logger.isLoggable(JeusMessage_JMX.JMX_50_LEVEL)) {
					logger.log(JeusMessage_JMX.JMX_50_LEVEL, JeusMessage_JMX.JMX_50, t);
				}
			}
		}
	}

	public static ObjectName exportSNMPAdaptor(JMXManagerDescriptor desc, String jmxManagerId, ObjectName parentMBean) {
		return singleTone.startSNMPAdaptor(desc, jmxManagerId, parentMBean);
	}

	private ObjectName startSNMPAdaptor(JMXManagerDescriptor desc, String jmxManagerId, ObjectName parentMBean) {
		// An explicit descriptor wins; otherwise the one from init is used, and with neither the
		// agent is not started.
		if (desc == null) {
			if (JMXManager.desc == null) {
				return null;
			} else {
				desc = JMXManager.desc;
			}
		}

		int port = desc.getSNMPAdaptorPort();

		if (port != -1) { // if snmpAdaptor port is configured

			// The agent needs at least the standard license edition; below that it logs the
			// condition and returns null.
			if (!Runner.checkLicenseEdition(Runner.LIC_EDITION_STANDARD)) {
				if (logger.isLoggable(JeusMessage_SNMP.SNMP_50_LEVEL)) {
					logger.log(JeusMessage_SNMP.SNMP_50_LEVEL, JeusMessage_SNMP.SNMP_50);
				}
				return null;
			}

			try {
				// When SNMP OIDs are not dynamic, the RMI-capable agent is used and rebound in
				// JNDI as "SnmpAgent" so it can be reached by that name.
				if (!SnmpConstant.IS_DYNAMIC_SNMP_OID) {
					snmpAgent = new SnmpAgentForRMIImpl(port, desc);
					InitialContext ctx = new InitialContext();
					ctx.rebind("SnmpAgent", snmpAgent);
				} else {
					snmpAgent = new SnmpAgentImpl(port, desc, jmxManagerId);
				}
				// The MBean is created before start so the agent already knows its own ObjectName
				// when it begins running.
				snmpAgentService = SnmpAgentService.createMBean(jmxManagerId, parentMBean, snmpAgent);
				snmpAgent.setMbeanName(snmpAgentService.getObjectName());
				snmpAgent.start();
			} catch (Throwable t) {
				if (logger.isLoggable(JeusMessage_SNMP.SNMP_1_LEVEL)) {
					logger.log(JeusMessage_SNMP.SNMP_1_LEVEL, JeusMessage_SNMP.SNMP_1, t);
				}
				// Any failure returns null, just like a disabled or unlicensed agent, so callers
				// cannot tell these cases apart from the result.
				return null;
			}

			return snmpAgentService.getObjectName();
		}

		return null;
	}

	public static void exportJMXManager() throws JMXManagerException {
		// If exportMBeanServer throws, the state stays STARTING and isReady keeps returning false.
		jmxConnectorState = STARTING;
		singleTone.exportMBeanServer();
		jmxConnectorState = STARTED;
	}

	/**
	 * Exports the MBeanServer of the current server: starts the JEUSMP connectors, binds the JEUSMP connector
	 * reference under mgmt/rmbs/ + current server name, and, if an RMI connector is configured in jeus.xml's
	 * JMXConnector, starts it and binds its reference under refExportName. Then starts the HTML and SNMP adaptors.
	 */
	private void exportMBeanServer() throws JMXManagerException {
		String serverName = JeusEnvironment.getCurrentServerName();

		try {
			// start JeusMPConnector(JMXMP)
			Hashtable<String, Object> jndiEnvOriginal = new Hashtable<String, Object>();
			// This env entry is passed to each JNDI context created below, including the RMI
			// connector's environment.
			jndiEnvOriginal.put("jeus.jndi.jns.forcedbindings", "true");

			// For a server named "server1" this gives "mgmt/rmbs/server1".
			String jndiBindName = "mgmt/rmbs/" + serverName;

			Hashtable<String, Object> objectNameTable = new Hashtable<String, Object>();
			objectNameTable.put("name", serverName);
			objectNameTable.put("j2eeType", "JeusService");
			objectNameTable.put("JMXManager", serverName);
			objectNameTable.put("J2EEServer", serverName);

			JMXConnectorServer jmxConnectorServer;

			/* start jeusmp <Listener> references in jeus.xml JMXManager */
			JmxConnectorType connectorType = desc.getJMXConnector();

			boolean isJEUSMPConnector = false;
			String listenerRef = null;
			RmiConnectorType rmiConnectorType = null;

			if (connectorType == null) {
				// Without a JMXConnector element, only the default connector and the JNDI-bound
				// JEUSMP connector (with a null listener ref) are started.
				isJEUSMPConnector = true;
			} else {
				JmxmpConnectorType jeusmpConnector = connectorType.getJmxmpConnector();
				rmiConnectorType = connectorType.getRmiConnector();

				if (jeusmpConnector != null) {
					listenerRef = jeusmpConnector.getListenerRef();
				}
			}

			// start default JeusMPConnector
			jmxConnectorServer = JeusMPUtility.exportJeusMPConnector(null, "/JeusMBeanServer");
			// This default connector is always started and carries no ObjectName or JNDI name, so
			// close only stops it.
			connectorServerList.add(new WrappedJMXConnectorServer(jmxConnectorServer, null, null));

			// With a JMXConnector element, a second /JeusMBeanServer connector is started on
			// listenerRef, which stays null when no jmxmp element is present.
			if (!isJEUSMPConnector) {
				// start JEUSMPConnector
				jmxConnectorServer = JeusMPUtility.exportJeusMPConnector(listenerRef, "/JeusMBeanServer");
				connectorServerList.add(new WrappedJMXConnectorServer(jmxConnectorServer, null, null));
			}

			// start JeusMPConnector
			jmxConnectorServer = JeusMPUtility.exportJeusMPConnector(listenerRef, "/JEUSMP_" + serverName);
			// For "server1" the path is "/JEUSMP_server1"; it is bound to JNDI before
			// registration, and its wrapper keeps both names so close can unbind and unregister
			// it.
			bindJmxMPConnector(jndiBindName, jmxConnectorServer, jndiEnvOriginal);
			connectorServerList.add(registerMBean(jndiBindName, "JEUSMPConnector", objectNameTable, jmxConnectorServer));

			if (rmiConnectorType != null) {
				// set RMI port
				int port = rmiConnectorType.getRmiConnectorPort();
				// rmi export name = /jndi/ + rmiConnectorType.getExportName();
				String exportName = "/jndi/" + rmiConnectorType.getExportName();

				ServerContext serverContext = JeusEnvironment.currentServerContext();
				/* create jmx service url */
				JMXServiceURL url = new JMXServiceURL("rmi", serverContext.getLocalAddress(), port, exportName);
				/* use RMI - create jmx connection server */

				Hashtable<String, Object> env = new Hashtable(jndiEnvOriginal);
				// The copied env keeps the forced-bindings entry and adds the authenticator and
				// the client socket factory used by this connector only.
				env.put("jmx.remote.authenticator", new JeusAuthenticatorImpl());
				env.put("jmx.remote.rmi.client.socket.factory", new JeusRMIClientSocketFactory(
						JeusJMXProperties.CHECK_TIMEOUT));

				jmxConnectorServer =
						JMXConnectorServerFactory.newJMXConnectorServer(url, env,
								JeusJMXPropertyValues.mBeanServer);

				// Setting the forwarder before start routes every remote request from the first
				// one through the access controller.
				jmxConnectorServer.setMBeanServerForwarder(new JeusMBeanServerAccessController());
				jmxConnectorServer.start();
				// Added right after start so that, if a later step throws, stopAllExported can
				// still stop this connector.
				WrappedJMXConnectorServer startedRmiConnector = new WrappedJMXConnectorServer(jmxConnectorServer, null, null);
				connectorServerList.add(startedRmiConnector);

				Reference ref =
						new Reference(JMXConnector.class.getName(), RMIConnectorFactory.class.getName(), null);

				// The reference carries only the service URL, which the named factory class is
				// given when the reference is resolved.
				ref.add(0, new StringRefAddr("serviceUrl", url.toString()));

				InitialContext context = new InitialContext(env);

				String refExportName = rmiConnectorType.getRefExportName();

				if (refExportName != null) {
					String refExportName2 = refExportName;

					// The leading slash is stripped only for the comparison; for example
					// "/mgmt/rmbs/server1" clashes with the JEUSMP bind name, while rebind still
					// uses the name as written.
					if (refExportName.startsWith("/")) {
						refExportName2 = refExportName.substring(1);
					}

					if (refExportName2.equals(jndiBindName)) {
						throw new JMXManagerException("The reference export name for rmi connector"
								+ " should be set to use both rmi connector and jmxmp connector,"
								+ " and it cannot be the same value with that of the jmxmp connector");
					}

					context.rebind(refExportName, ref);
				}

				Hashtable<String, Object> temp = new Hashtable<String, Object>(objectNameTable);

				temp.put("jeusType", "RMIConnector");

				String objectName = JMXUtility.makeObjectNameFromMap(temp, null);
				ObjectName jmxConnectorName = new ObjectName(objectName);

				JeusJMXPropertyValues.mBeanServer.registerMBean(jmxConnectorServer, jmxConnectorName);

				// Swaps in a wrapper that has the ObjectName and refExportName, which may be null,
				// so close also unregisters and unbinds.
				connectorServerList.remove(startedRmiConnector);
				connectorServerList.add(new WrappedJMXConnectorServer(jmxConnectorServer, jmxConnectorName,
						refExportName));

				if (logger.isLoggable(JeusMessage_JMX.JMX_132_LEVEL)) {
					logger.log(JeusMessage_JMX.JMX_132_LEVEL, JeusMessage_JMX.JMX_132, url.toString());
				}
			}

			// HTML and SNMP adaptor failures are logged inside these calls and do not fail the
			// export; the SNMP result is ignored here.
			startAdaptorAndConnector(serverName);

			exportSNMPAdaptor(desc, JeusJMXPropertyValues.getJMXManagerName(), Server.getObjectName());

			if (logger.isLoggable(JeusMessage_JMX.JMX_51_LEVEL)) {
				logger.log(JeusMessage_JMX.JMX_51_LEVEL, JeusMessage_JMX.JMX_51, jndiBindName);
			}
		} catch (Exception re) {
			// Connectors started before the failure stay in connectorServerList until the next
			// stopAllExported.
			throw new JMXManagerException(JeusMessage_JMX.JMX_52, serverName, re);
		}
	}

	private WrappedJMXConnectorServer registerMBean(String jndiBindName, String connectorName,
			Hashtable<String, Object> t, JMXConnectorServer jmxConnectorServer)
			throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		// Copies the table so the caller's shared objectNameTable is not given this connector's
		// jeusType.
		Hashtable<String, Object> temp = new Hashtable<String, Object>(t);

		temp.put("jeusType", connectorName);

		String objectName = JMXUtility.makeObjectNameFromMap(temp, null);
		ObjectName jmxConnectorName = new ObjectName(objectName);

		JeusJMXPropertyValues.mBeanServer.registerMBean(jmxConnectorServer, jmxConnectorName);

		return new WrappedJMXConnectorServer(jmxConnectorServer, jmxConnectorName, jndiBindName);
	}

	/**
	 * bind jmxMPConnectors' states and information to Naming
	 */
	@SuppressWarnings("unchecked")
	private void bindJmxMPConnector(String bindName, JMXConnectorServer cs, Hashtable env)
			throws NamingException {
		// The reference fields are added at fixed positions 0 to 5. Host and ipaddr come from the
		// server context, while protocol, port and path come from the connector's own address.
		ServerContext serverContext = JeusEnvironment.currentServerContext();
		JMXServiceURL url = cs.getAddress();

		Reference ref =
				new Reference(JMXConnector.class.getName(), JeusmpConnectorFactory.class.getName(), null);

		ref.add(0, new StringRefAddr("protocol", url.getProtocol()));
		ref.add(1, new StringRefAddr("host", serverContext.getLocalHostName()));
		ref.add(2, new StringRefAddr("port", String.valueOf(url.getPort())));
		ref.add(3, new StringRefAddr("urlPath", url.getURLPath()));
		ref.add(4, new StringRefAddr("checktmout", Integer.toString(JeusJMXProperties.CHECK_TIMEOUT)));
		ref.add(5, new StringRefAddr("ipaddr", serverContext.getLocalAddress()));

		InitialContext context = new InitialContext(env);

		context.rebind(bindName, ref);
	}

	/**
	 * Uses a default InitialContext without the forced-bindings env. NamingException is printed
	 * here and not rethrown, so the caller's catch is not reached for unbind failures.
	 */
	private void unbindRMIConnector(String refExportName) throws NamingException {
		InitialContext ctx = new InitialContext();

		try {
			ctx.unbind(refExportName);
		} catch (NamingException ex) {
			ex.printStackTrace();
		}
	}

	private void stopAdaptorAndConnector() {
		try {
			if (htmlAdaptor != null) {
				htmlAdaptor.stop();

				// The check skips unregistering once stop has cleared the server reference.
				if (JeusJMXPropertyValues.mBeanServer != null) {
					JeusJMXPropertyValues.mBeanServer.unregisterMBean(htmlAdaptorName);
				}
			}
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_JMX.JMX_53_LEVEL)) {
				logger.log(JeusMessage_JMX.JMX_53_LEVEL, JeusMessage_JMX.JMX_53, t);
			}
		} finally {
			htmlAdaptor = null;
		}

		// Runs even if stopping the HTML adaptor failed, because that failure is caught above.
		stopSNMPAdaptor();
	}

	public static void unexportSNMPAdaptor() {
		singleTone.stopSNMPAdaptor();
	}

	private void stopSNMPAdaptor() {
		// the SNMP agent is shut down under the code subject
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {

			if (snmpAgentService != null) {
				// The MBean is destroyed before the agent is stopped, and both fields are cleared
				// in finally even if either step throws.
				snmpAgentService.destroyMBean();
			}

			if (snmpAgent != null) {
				snmpAgent.stop();
			}

		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_SNMP.SNMP_2_LEVEL)) {
				logger.log(JeusMessage_SNMP.SNMP_2_LEVEL, JeusMessage_SNMP.SNMP_2, t);
			}
		} finally {
			snmpAgentService = null;
			snmpAgent = null;

			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public static MBeanServer getMbeanServer() throws JMXManagerException {
		// Fails only when init has never run; after stop this returns null.
		if (singleTone != null) {
			return JeusJMXPropertyValues.mBeanServer;
		} else
			throw new JMXManagerException(JeusMessage_JMX.JMX_13);
	}

	public static void unexportJMXManager() throws JMXManagerException {
		singleTone.unexportMBeanServer();
	}

	private void unexportMBeanServer() throws JMXManagerException {
		try {
			// Connectors are closed before the HTML and SNMP adaptors; singleTone is the same
			// object as this.
			singleTone.stopAllExported();
			// stop htmlAdaptor and snmpAdaptor
			singleTone.stopAdaptorAndConnector();
		} catch (Throwable t) {
			throw new JMXManagerException(JeusMessage_JMX.JMX_54, t);
		}
	}

	/**
	 * Pairs a started connector server with its optional ObjectName and JNDI name; a null name
	 * means close skips that undo step.
	 */
	private class WrappedJMXConnectorServer {
		private final JMXConnectorServer jmxConnectorServer;

		private final ObjectName jmxConnectorName;

		private final String jndiName;

		WrappedJMXConnectorServer(
				JMXConnectorServer jmxConnectorServer, ObjectName jmxConnectorName, String jndiName) {
			assert (jmxConnectorServer != null);

			this.jmxConnectorServer = jmxConnectorServer;
			this.jmxConnectorName = jmxConnectorName;
			this.jndiName = jndiName;
		}

		/**
		 * The three steps are independent: each failure is ignored so the later steps still run.
		 */
		void close() {
			try {
				jmxConnectorServer.stop();
			} catch (IOException ex) {
				/* ignored */
			}

			if (jndiName != null) {
				try {
					unbindRMIConnector(jndiName);
				} catch (NamingException ex) {
					/* ignored */
				}
			}

			if (jmxConnectorName != null) {
				try {
					// getMBeanServer returns the forwarder when one was set, so for the RMI
					// connector this unregister passes through the access controller.
					jmxConnectorServer.getMBeanServer().unregisterMBean(jmxConnectorName);
				} catch (InstanceNotFoundException ex) {
				} catch (MBeanRegistrationException ex) {
				}
			}
		}
	}

	/**
	 * Returns one of the four state strings; STARTING persists after a failed export.
	 */
	public static String getJmxConnectorState() {
		return jmxConnectorState;
	}
}
