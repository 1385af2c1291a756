/*
 * Makes MBeanServerChecker instances that find other servers' JMX connectors through naming. They
 * connect with a given subject and cache one connector per server name until closeConnections. A
 * checker lists server names from the naming environment's bindings and, inside a server, from the
 * group's live servers. A connection is obtained by looking up the connector, first in the given
 * environment and then at the named server's own address. The local MBeanServer is returned
 * without any connector. After closeConnections, every call that takes a server name, and every
 * listing, throws MBSCAlreadyClosedException.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import jeus.management.JMXConstants;
import jeus.management.JeusManagementException;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.Subject;
import jeus.server.JeusEnvironment;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.logging.JeusLogger;

/**
 * Makes checkers that find the servers through naming: each server binds its jeusmp connector
 * under mgmt/rmbs/&lt;server&gt; in its own naming. In a server, the other servers of its domain are
 * those alive in its group. The MBeanServer of this process is used directly.
 */
public class DefaultMBeanServerCheckerFactory implements MBeanServerCheckerFactory {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");

	/**
	 * Each call returns a new checker with its own empty connector cache and open state.
	 */
	public MBeanServerChecker createMBeanServerChecker(String localServerName, MBeanServer localServer, Subject subject, Hashtable jndiEnv) {
		return new NamingMBeanServerChecker(localServerName, localServer, subject, jndiEnv);
	}

	private static class NamingMBeanServerChecker implements MBeanServerChecker {
		private final String localServerName;
		private final MBeanServer localServer;
		private final Subject subject;
		private final Hashtable jndiEnv;
		/**
		 * One connected connector per server name, shared by all threads using this checker.
		 */
		private final ConcurrentMap<String, JMXConnector> connectors = new ConcurrentHashMap<String, JMXConnector>();
		/**
		 * Volatile so that a close on one thread is seen by calls on other threads.
		 */
		private volatile boolean closed;

		NamingMBeanServerChecker(String localServerName, MBeanServer localServer, Subject subject, Hashtable jndiEnv) {
			this.localServerName = localServerName;
			this.localServer = localServer;
			this.subject = subject;
			this.jndiEnv = jndiEnv;
		}

		/**
		 * The servers whose connectors are bound in the naming of the environment and, in a
		 * server, the other servers alive in its domain, each bound in its own naming.
		 */
		public String[] getRemoteMBeanServerNames(boolean checkConnection) throws MBSCAlreadyClosedException {
			checkClosed();
			// Keeps first-seen order and drops duplicates when a server is both bound in naming
			// and alive in the group.
			Set<String> bound = new LinkedHashSet<String>();
			try {
				String prefix = JMXConstants.JNDI_BINDING_PREFIX;
				// Drops the prefix's last character, its trailing separator, so that the context
				// holding the bindings is listed; each listed name is then a server name.
				NamingEnumeration<NameClassPair> bindings = new InitialContext(jndiEnv).list(prefix.substring(0, prefix.length() - 1));
				while (bindings.hasMore()) {
					bound.add(bindings.next().getName());
				}
			} catch (NamingException e) {
				// A naming failure is not fatal: the list goes on with the group's live servers,
				// or stays empty outside a server.
				logger.log(Level.FINE, "No server connector is bound", e);
			}
			if (localServerName != null) {
				bound.addAll(JEUSGroupManagementService.getInstance().getAliveServers());
			}
			List<String> names = new ArrayList<String>();
			for (String name : bound) {
				// reachable opens and caches a connection as a side effect, so later connection
				// calls for that name hit the cache.
				if (!checkConnection || reachable(name)) {
					names.add(name);
				}
			}
			return names.toArray(new String[names.size()]);
		}

		public MBeanServerConnection getRemoteMBeanServerConnection(String jmxManagerName) throws JeusManagementException, MBSCAlreadyClosedException {
			checkClosed();
			// The process's own server is served by its MBeanServer directly, with no connector or
			// naming lookup.
			if (localServer != null && jmxManagerName.equals(localServerName)) {
				return localServer;
			}
			JMXConnector connector = getRemoteJMXConnector(jmxManagerName);
			try {
				return connector.getMBeanServerConnection();
			} catch (IOException e) {
				// The connector is removed only if it is still the one mapped to this name, so a
				// connector stored by another thread is kept. The failed one is closed so that the
				// next call reconnects.
				if (connectors.remove(jmxManagerName, connector)) {
					close(connector);
				}
				throw new JeusManagementException("The MBeanServer of " + jmxManagerName + " cannot be reached.", e);
			}
		}

		public JMXConnector getRemoteJMXConnector(String jmxManagerName) throws JeusManagementException, MBSCAlreadyClosedException {
			checkClosed();
			// A cached connector is returned without checking it; a dead one shows up as an
			// IOException in getRemoteMBeanServerConnection, which evicts it.
			JMXConnector connector = connectors.get(jmxManagerName);
			if (connector != null) {
				return connector;
			}
			try {
				connector = (JMXConnector) lookupConnector(jmxManagerName);
				// The subject, if any, travels in the connect environment under
				// JeusSecurityClientHandler.SUBJECT; without one the environment is null.
				connector.connect(subject == null ? null : Collections.singletonMap(JeusSecurityClientHandler.SUBJECT, subject));
			} catch (Exception e) {
				throw new JeusManagementException("No connector of " + jmxManagerName + " can be connected.", e);
			}
			// Two threads may connect to the same server at once; the one that loses putIfAbsent
			// closes its own connector and uses the stored one, so only one per name stays cached.
			JMXConnector other = connectors.putIfAbsent(jmxManagerName, connector);
			if (other != null) {
				close(connector);
				return other;
			}
			return connector;
		}

		public Set<MBeanServerConnection> getRemoteMBeanServers() throws IOException {
			Set<MBeanServerConnection> servers = new HashSet<MBeanServerConnection>();
			// Only reachable names are used, and checking them already cached their connections,
			// so each call here reuses one.
			for (String name : getRemoteMBeanServerNames(true)) {
				servers.add(getRemoteMBeanServerConnection(name));
			}
			return servers;
		}

		public void closeConnections() {
			// The flag is set before closing so that new calls fail instead of adding connectors
			// while the map is emptied.
			closed = true;
			for (JMXConnector connector : connectors.values()) {
				close(connector);
			}
			connectors.clear();
		}

		/**
		 * The connector bound in the naming of the environment, or else, in a server, the one that
		 * the named server of its domain binds in its own naming, at the address that server has
		 * in this one.
		 */
		private Object lookupConnector(String jmxManagerName) throws NamingException {
			try {
				return new InitialContext(jndiEnv).lookup(JMXConstants.JNDI_BINDING_PREFIX + jmxManagerName);
			} catch (NameNotFoundException e) {
				// Outside a server there is no other server's naming to ask, so the not-found
				// error is thrown.
				if (localServerName == null) {
					throw e;
				}
				// Copies the environment so jndiEnv stays unchanged, replacing only the provider
				// URL with the address that the named server has in this server.
				Hashtable env = new Hashtable(jndiEnv);
				env.put(Context.PROVIDER_URL, JeusEnvironment.currentServerContext().getServerHostInfo(jmxManagerName)
						.composeServerAddress());
				return new InitialContext(env).lookup(JMXConstants.JNDI_BINDING_PREFIX + jmxManagerName);
			}
		}

		private boolean reachable(String name) throws MBSCAlreadyClosedException {
			try {
				getRemoteMBeanServerConnection(name);
				return true;
			} catch (MBSCAlreadyClosedException e) {
				throw e;
			} catch (JeusManagementException e) {
				logger.log(Level.FINE, "The MBeanServer of " + name + " cannot be reached", e);
				return false;
			}
		}

		private void checkClosed() throws MBSCAlreadyClosedException {
			if (closed) {
				throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
			}
		}

		/**
		 * Close failures are logged and swallowed so that closeConnections goes on to close the
		 * remaining connectors.
		 */
		private static void close(JMXConnector connector) {
			try {
				connector.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "Closing a JMX connector failed", e);
			}
		}
	}
}
