/*
 * Forwards listener registration and removal to an MBean server reached through a JMX connector.
 * The connector is looked up by name in JEUS naming at the given provider URL. It is looked up and
 * connected on the first call, then reused by both methods, so they share one connection. Naming
 * and I/O failures reach the caller as RemoteException, with the original failure as the cause.
 */
package jeus.management.mejb;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.jndi.JNSContextFactory;

/**
 * The listener registry that the MEJB hands out: on the caller's side it connects, with the
 * caller's subject, to the jeusmp connector that the server binds in its naming, and registers the
 * listeners there.
 */
public class ListenerRegistrationImpl implements ListenerRegistration {
	private static final long serialVersionUID = 1L;

	/**
	 * The naming address passed to the JNS context factory as PROVIDER_URL; MEJBBean builds it
	 * from the server's local address and listen port joined by a colon.
	 */
	private final String providerUrl;
	private final String connectorName;
	/**
	 * Not serialized, so a deserialized copy starts with null here and looks the connector up
	 * again on its first call.
	 */
	private transient JMXConnector connector;

	public ListenerRegistrationImpl(String providerUrl, String connectorName) {
		this.providerUrl = providerUrl;
		this.connectorName = connectorName;
	}

	/**
	 * Synchronized so that concurrent first calls look up and connect only once. The field is set
	 * only after connect() returns, so a failed lookup or connect leaves it null and the next call
	 * tries again.
	 */
	private synchronized MBeanServerConnection connection() throws IOException, NamingException {
		if (connector == null) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, JNSContextFactory.class.getName());
			env.put(Context.PROVIDER_URL, providerUrl);
			JMXConnector found = (JMXConnector) new InitialContext(env).lookup(connectorName);
			found.connect();
			connector = found;
		}
		return connector.getMBeanServerConnection();
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, RemoteException {
		try {
			connection().addNotificationListener(name, listener, filter, handback);
		} catch (IOException | NamingException e) {
			// The original naming or I/O failure is kept as the cause, so the caller can still see
			// why the connection failed.
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException, RemoteException {
		try {
			connection().removeNotificationListener(name, listener);
		} catch (IOException | NamingException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
