/*
 * Implements the J2EE Management bean by passing each query, attribute and invoke call straight to
 * the local MBean server, whose exceptions reach the caller unchanged. The MBean server is fetched
 * once, when the container sets the session context, so every business method depends on
 * setSessionContext having run first. Listener registration does not go through this MBean server.
 * Instead, the bean hands back a serializable ListenerRegistrationImpl, which the caller uses to
 * connect back over the jeusmp connector.
 */
package jeus.management.mejb;

import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;

import jeus.management.JMXManager;
import jeus.management.JMXManagerException;
import jeus.server.JeusEnvironment;

/**
 * The MEJB system application (lib/systemapps/mejb.jar): a stateless session bean whose remote
 * view, javax.management.j2ee.Management, answers from the MBean server of the server it runs in.
 */
public class MEJBBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only in setSessionContext; the create, remove, activate and passivate callbacks leave it
	 * untouched.
	 */
	private transient MBeanServer mbeanServer;

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext context) {
		try {
			mbeanServer = JMXManager.getMbeanServer();
		} catch (JMXManagerException e) {
			// Without an MBean server every business method would fail with a
			// NullPointerException, so the lookup failure is raised here, wrapped in an
			// EJBException.
			throw new EJBException(e);
		}
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		return mbeanServer.queryNames(name, query);
	}

	public boolean isRegistered(ObjectName name) {
		return mbeanServer.isRegistered(name);
	}

	public Integer getMBeanCount() {
		return mbeanServer.getMBeanCount();
	}

	public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException, InstanceNotFoundException,
			ReflectionException {
		return mbeanServer.getMBeanInfo(name);
	}

	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		return mbeanServer.getAttribute(name, attribute);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException,
			ReflectionException {
		return mbeanServer.getAttributes(name, attributes);
	}

	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
			AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		mbeanServer.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
			ReflectionException {
		return mbeanServer.setAttributes(name, attributes);
	}

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException {
		return mbeanServer.invoke(name, operationName, params, signature);
	}

	public String getDefaultDomain() {
		return mbeanServer.getDefaultDomain();
	}

	/**
	 * Listeners are registered through the server's jeusmp connector, which carries the
	 * notifications to the caller.
	 */
	public ListenerRegistration getListenerRegistry() {
		try {
			return new ListenerRegistrationImpl(JeusEnvironment.currentServerContext().getLocalAddress() + ":"
					+ JeusEnvironment.currentServerContext().getListenPort(), "mgmt/rmbs/" + JeusEnvironment.getCurrentServerName());
		} catch (Exception e) {
			// A failure reading the server context or name is wrapped as well. Nothing is cached,
			// so each call builds a new registration, which connects on its own first use.
			throw new EJBException(e);
		}
	}
}
