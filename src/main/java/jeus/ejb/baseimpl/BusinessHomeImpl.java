/*
 * Serves as the home for session-bean business interfaces: it asks the session container for a
 * business object and returns that object's client proxy for the requested interface. Remote
 * clients reach it through a RemoteInvokerServer, whose calls arrive at invoke, which dispatches
 * on a method signature string. Every entry point first runs checkContainerStatus. That check
 * turns calls away unless the application and container are running, but lets callers from the
 * same application through while the application retires or the container is suspended. export
 * builds the client handler and attaches same-JVM, cluster and graceful-redeployment support as
 * configured, and unexport undoes the export and the same-JVM registration.
 */
package jeus.ejb.baseimpl;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.application.CompareModuleNameHelper;
import jeus.ejb.EJBLoggers;
import jeus.ejb.bean.rmi.HomeStubRedeploymentSupport;
import jeus.ejb.bean.rmi.StubClusterSupport;
import jeus.ejb.client.BusinessHome;
import jeus.ejb.client.BusinessObjectFactory;
import jeus.ejb.client.RemoteBusinessHomeClientHandler;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.container3.StatefulSessionContainer;
import jeus.server.JeusEnvironment;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.message.JeusMessage_EJB8;

public class BusinessHomeImpl implements BusinessHome, RemoteInvokerHandler {
	protected static JeusLogger logger = EJBLoggers.logger;
	protected boolean remote;
	protected SessionContainer container;
	protected String jndiName;
	protected RemoteInvokerServer remoteInvoker;
	protected RemoteBusinessHomeClientHandler handler;
	protected boolean isExported;

	private String ejbId;

	public BusinessHomeImpl(SessionContainer container, boolean remote, String jndiName) {
		this.container = container;
		this.remote = remote;
		this.jndiName = jndiName;
		this.ejbId = container.getEJBId();
	}

	public String getJndiName() {
		return jndiName;
	}
	
	/**
	 * Throws when the application is not running unless it is retiring and the caller is in the
	 * same application. Otherwise, if the container is not running, a same-application call is
	 * allowed only during suspension. The other states get a NoSuchEJBException whose message
	 * reflects the container state: suspended, undeployed or anything else.
	 */
	private void checkContainerStatus() {
		if (container.isEJBApplicationNotRunning() && !(container.isEJBApplicationRetiring() && isSameApplicationName())) {

			if (logger.isLoggable(JeusMessage_EJB12._9200_LEVEL)) {
				logger.log(JeusMessage_EJB12._9200_LEVEL, JeusMessage_EJB12._9200, new Object[] {container.getModuleId(),
						container.getModuleDeployer().getState()});
			}

			throw new EJBException("The EJB object is not ready.");
		} else if (!container.isRunning()) {

			if (container.isSuspended()) {
				if (isSameApplicationName()) {
					// When suspended, a call from the same application is allowed
					return;
				}

				throw new NoSuchEJBException(ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8144, ejbId));
			} else if (container.isUndeployed()) {
				throw new NoSuchEJBException(ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8145, ejbId));
			} else {
				throw new NoSuchEJBException(ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8146, ejbId));
			}
		}
	}

	/**
	 * The callee's module id is cut at its first '#', so "app#ejb" becomes "app". A '#' at index 0
	 * is not cut, and a null caller name never matches.
	 */
	private boolean isSameApplicationName() {
		String applicationNameOfCaller = CompareModuleNameHelper.getModuleName();
		String applicationNameOfCallee = container.getModuleId();

		if (applicationNameOfCallee.indexOf("#") > 0) {
			// compare application names, removing the suffix after '#'
			applicationNameOfCallee = applicationNameOfCallee.substring(0, applicationNameOfCallee.indexOf("#"));

			if (applicationNameOfCallee.equals(applicationNameOfCaller)) {
				// application names are the same
				return true;
			}
		} else {
			if (applicationNameOfCallee.equals(applicationNameOfCaller)) {
				// application names are the same
				return true;
			}
		}

		return false;
	}

	/**
	 * Arguments are cast by position with no length check, and an unknown signature becomes a
	 * RuntimeException.
	 */
	public Object invoke(String interfaze, String signature, Object[] args) throws Exception {
		if (signature.equals(RemoteBusinessHomeClientHandler.createMethodSig)) {
			return create((String)args[0]);
		}
		else if (signature.equals(RemoteBusinessHomeClientHandler.findByInstanceKeyMethodSig)) {
			return findByInstanceKey((String)args[0], (String)args[1]);
		}
		else if (signature.equals(RemoteBusinessHomeClientHandler.pingMethodSig)) {
			ping();
			return null;
		}
		else {
			throw new RuntimeException("Invalid call: there is no such method." + signature);
		}
	}

	/**
	 * The status is checked before the request is counted and again after. The second check
	 * catches a state change that happens in between, and finally still decrements the count. If
	 * the first check fails, the count is never raised, so there is nothing to decrement.
	 */
	public Object create(String interfaceName) {
		checkContainerStatus();

		try {
			container.increaseRequestCount();
			checkContainerStatus();

			try {
				BusinessObjectHandler handler = (BusinessObjectHandler)container.createObject((EJBIfObjectType.BUSINESSOBJECT), null, null);
				return handler.getClientProxy(interfaceName);
			} catch (Exception ex) {
				if (logger.isLoggable(JeusMessage_EJB8._5210_LEVEL)) {
					logger.log(JeusMessage_EJB8._5210_LEVEL, JeusMessage_EJB8._5210, ex);
				}
				// EJBExceptions pass through unchanged, and any other failure is wrapped.
				if(ex instanceof EJBException)
					throw (EJBException)ex;
				
				throw new EJBException("Creating a new business object failed.", ex);
			}
		} finally {
			container.decreaseRequestCount();
		}
	}

	public Object findByInstanceKey(String interfaze, String sessionID) {
		checkContainerStatus();
		
		try {
			container.increaseRequestCount();
			checkContainerStatus();

			try {
				// This cast assumes a stateful container. On any other container the
				// ClassCastException is wrapped into an EJBException below.
				BusinessObjectHandler handler = (BusinessObjectHandler)((StatefulSessionContainer)container).findByInstanceKey(
						(EJBIfObjectType.BUSINESSOBJECT), sessionID);
				return handler.getClientProxy(interfaze);
			} catch (Exception ex) {
				if (logger.isLoggable(JeusMessage_EJB8._5211_LEVEL)) {
					logger.log(JeusMessage_EJB8._5211_LEVEL, JeusMessage_EJB8._5211, ex);
				}
				if(ex instanceof EJBException)
					throw (EJBException)ex;
			
				throw new EJBException("Finding the business object failed.", ex);
			}
		} finally {
			container.decreaseRequestCount();
		}
	}

	public void ping() {
		checkContainerStatus();
	}
		
	/**
	 * Builds the key for the same-JVM registry, for example "s1/E" for server "s1" and id "E" when
	 * clustered. export and unexport use the same key, so removal matches registration.
	 */
	private String getEJBIDForClientHandler() {
		if (container.isClustered()) {
			return JeusEnvironment.getCurrentServerName() + "/" + ejbId;
		} else {
			return ejbId;
		}
	}

	/**
	 * The invoker server is created once and reused. When it is already exported, the existing
	 * handler is returned without being rebuilt.
	 */
	public synchronized Object export() throws RemoteException {
		if (remoteInvoker == null) {
			remoteInvoker = new RemoteInvokerServer(this, container);
		}

		if (!remoteInvoker.isExported()) {
			remoteInvoker.export();
			if (logger.isLoggable(JeusMessage_EJB12._9002_LEVEL)) {
				logger.log(JeusMessage_EJB12._9002_LEVEL, JeusMessage_EJB12._9002, this.toString());
			}
			handler = new RemoteBusinessHomeClientHandler(remoteInvoker.getStub());
			if (container.isLocalInvocationOptimized()) {
				handler.setCalleeEJBId(getEJBIDForClientHandler());
				RemoteBusinessHomeClientHandler.putEJBInfoInSameJVM(getEJBIDForClientHandler(), this, container.getClassLoader());
			}

			// cluster setup
			if (container.isClustered()) {
				// The home uses cluster type 0 together with the home's idempotent method list.
				handler
						.setStubClusterSupport(
								StubClusterSupport.createStubClusterSupport(
										0,
										handler), container.getBeanInfo().getHomeIdempotentMethods());
			}
			
			if (container.getBeanInfo().getModuleInfo().getEjbModuleDeployer().getGracefulRedeploymentInformation().isGracefulRedeploymentSupported()) {
				String exportName = container.getExportName();
				// Falls back to the remote home JNDI name when the container has no export name.
				if (exportName == null)
					exportName = container.getRemoteHomeJndiName();

				handler.setStubRedeploymentSupport(
						new HomeStubRedeploymentSupport(
						handler,
						exportName, 
						JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress(),
						container.getModuleDeployer().getApplicationIndex()));

				handler.setVersion(container.getModuleDeployer().getApplicationIndex());
			}
		}
		return handler;
	}

	/**
	 * The same-JVM registration is removed even if export never ran.
	 */
	public synchronized void unexport() {
		if(remoteInvoker != null)
		{
			remoteInvoker.unexport(true);
			if (logger.isLoggable(JeusMessage_EJB12._9003_LEVEL)) {
				logger.log(JeusMessage_EJB12._9003_LEVEL, JeusMessage_EJB12._9003, this.toString());
			}
		}
		RemoteBusinessHomeClientHandler.removeEJBInfoInSameJVM(getEJBIDForClientHandler());
	}

	/**
	 * A null factory location means a JNDI client loads BusinessObjectFactory from its own class
	 * path. The home's JNDI name and the requested interface travel as string addresses.
	 */
	public Reference getReference(String interfaceName) throws NamingException, ClassNotFoundException {
		String className = BusinessHome.class.getName();
		String factory = BusinessObjectFactory.class.getName();
		String factoryLocation = null;
		Reference ref = new Reference(className, factory, factoryLocation);
		ref.add(new StringRefAddr("home.jndiname", jndiName));
		ref.add(new StringRefAddr("interface", interfaceName));
		return ref;
	}
	
}
