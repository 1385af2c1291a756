package jeus.ejb.baseimpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;

import jeus.application.CompareModuleNameHelper;
import jeus.ejb.EJBLoggers;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.client.rmi.RemoteInvocation;
import jeus.ejb.client.rmi.RemoteInvocationResponse;
import jeus.ejb.client.rmi.RemoteInvocationResponseImpl;
import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.container3.StatefulSessionContainer;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.ejb.EJBSecurity;
import jeus.transaction.ContextSenderReceiver;
import jeus.transaction.ServerContextSenderReceiver;
import jeus.transaction.ThreadContexts;
import jeus.transaction.client.TMContextCarrier;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;
import jeus.util.trace.GID;
import jeus.workarea.WorkAreaServiceHelper;

/**
 * Server side handler for a remote invocation.<br>
 */
public class RemoteInvokerServer implements RemoteInvoker {
	private final static JeusLogger rmiLogger = EJBLoggers.getLogger("jeus.ejb.rmi");

	/**
	 * The handler.
	 */
	private RemoteInvokerHandler handler;

	/**
	 * The stub for this invoker.
	 */
	private RemoteInvoker stub;

	/*
	 * (no synchronization modifier) since final fields of {@link AbstractContainer} is safely
	 * published.
	 */
	private final RemoteExporter exporter;
	/**
	 * Both are taken from the container once in the constructor and never change.
	 */
	private final RemoteInvocationManager invocationManager;
	private final AbstractContainer container;

	/**
	 * Constructor.
	 * 
	 * @param handler A remote invocation handler.
	 * @param container The EJB container.
	 */

	public RemoteInvokerServer(RemoteInvokerHandler handler, AbstractContainer container) {
		this.handler = handler;
		this.container = container;
		this.invocationManager = this.container.getRemoteInvocationManager();
		this.exporter = this.container.getRemoteExporter();
	}

	/**
	 * Whether it is exported or not currently.<br>
	 * 
	 * @see #export()
	 * @see #unexport(boolean)
	 */

	public synchronized boolean isExported() {
		// A non-null stub means exported. Every read and write of stub happens under this object's
		// monitor.
		return (stub != null);
	}

	/**
	 * Export this remote invoker.<br>
	 * 
	 * @throws RemoteException Export fails.
	 * @see #isExported()
	 * @see #unexport(boolean)
	 */

	public synchronized RemoteInvoker export() throws RemoteException {
		if (stub == null) {
			// Exports at most once; repeated calls return the same stub.
			stub = (RemoteInvoker) exporter.export(this);
		}
		return stub;
	}

	/**
	 * Unexport this remote invoker.<br>
	 * <p>
	 * <b>Note:</b> the <code>force</code> is ignored if this is not exported.
	 * 
	 * @param force Whether to forcibly interrupt connections to this remote invoker.
	 * @see #isExported()
	 * @see #export()
	 */

	public synchronized void unexport(boolean force) {
		if (stub != null) {
			// unexport stub
			try {
				exporter.unexport(this, force);
			} catch (NoSuchObjectException e) {
				// no way
				e.printStackTrace();
			}
			// Cleared even when the exporter reports no such object, so a later export() exports
			// afresh.
			stub = null;
		}
	}

	/**
	 * Obtain the stub for this remote invoker.<br>
	 * <p>
	 * <b>Note:</b> in contrast to {@link #export()}, this method does not throw exceptions. For this
	 * reason RuntimeException is thrown if an error occurs.
	 * 
	 * @see #export()
	 */

	public synchronized RemoteInvoker getStub() {
		if (stub == null) {
			// try to export
			try {
				export();
			} catch (RemoteException e) {
				// getStub declares no checked exception, so an export failure surfaces unchecked.
				throw new RuntimeException(e);
			}
		}

		return stub;
	}

	/**
	 * See if ejb application is in running state.
	 */
	private void throwRemoteExceptionIfApplicationNotAvailable() throws RemoteException {
		// When the application is not running and not retiring, every call is rejected. While
		// retiring, only stateful session containers still accept calls, and never through the
		// home handlers.
		if (container.isEJBApplicationNotRunning()) {
			if (!container.isEJBApplicationRetiring()) {
				if (rmiLogger.isLoggable(JeusMessage_EJB12._9200_LEVEL))
					rmiLogger.log(JeusMessage_EJB12._9200_LEVEL, JeusMessage_EJB12._9200,
							new Object[]{container.getModuleId(), container.getModuleDeployer().getState()});
				throw new RemoteException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9200,
						container.getModuleId(), container.getModuleDeployer().getState()));
			}

			/*
			 * While retiring process is in progress, stateful session bean can be accessible.
			 * (except for init, remove method and create method of home interface)
			 */
			if ((!(container instanceof StatefulSessionContainer))
					|| (handler instanceof EJBHomeHandler)
					|| (handler instanceof BusinessHomeImpl)) {
				if (rmiLogger.isLoggable(JeusMessage_EJB12._9200_LEVEL))
					rmiLogger.log(JeusMessage_EJB12._9200_LEVEL, JeusMessage_EJB12._9200,
							new Object[]{container.getModuleId(), container.getModuleDeployer().getState()});
				throw new RemoteException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9200,
						container.getModuleId(), container.getModuleDeployer().getState()));
			}
		}
	}

	/**
	 * Invoke the remote invocation.<br>
	 * 
	 * @param invocation A remote invocation.
	 */

	@Override
	public RemoteInvocationResponse invoke(RemoteInvocation invocation) throws Exception {
		throwRemoteExceptionIfApplicationNotAvailable();

		// Incremented outside the try, so a rejection by the first check needs no matching
		// decrement. Once counted, the finally below always decrements.
		if (container instanceof SessionContainer) {
			((SessionContainer) container).increaseRequestCount();
		}
		try {
			// check availability again once the request is counted
			throwRemoteExceptionIfApplicationNotAvailable();

			preInvoke(invocation);
			Object result = handler.invoke(invocation.getInterface(),
										invocation.getSignature(),
										invocation.getArgs());
			RemoteInvocationResponseImpl response = new RemoteInvocationResponseImpl();

			response.setResult(result);
			postInvoke(invocation, response);

			return response;
		} catch (Exception ex) {
			// May throw TMContextCarrier instead, carrying the propagation context back with the
			// failure. Otherwise the original exception is rethrown.
			handleException(invocation, ex);
			throw ex;
		} finally {
			handleFinally(invocation);
			if (container instanceof SessionContainer) {
				((SessionContainer) container).decreaseRequestCount();
			}
		}
	}

	public void preInvoke(RemoteInvocation invocation) throws Exception {
		ThreadContexts.initNextTimeout();

		invocationManager.beforeInvoke();
		// Set right after beforeInvoke succeeds, so handleFinally calls afterInvoke only when
		// beforeInvoke ran.
		invocation.setTransientContext(IVM_TICKET, true);

		/* Log on to security information (subject) before processing. */
		byte[] securityCtx = invocation.getSecuritySubject();
		if (securityCtx != null) {
			try {
				// Keep the security information on the thread local. 
				EJBSecurity.loginEJBSubject(securityCtx);
				// Set only after a successful login, so the logout in handleFinally runs only for
				// subjects that were logged in.
				invocation.setTransientContext(LOGIN, true);

			} catch (jeus.security.base.SecurityException ex) {
				// A rejected login becomes EJBAccessException without a cause. An internal service
				// failure becomes EJBException with its cause.
				throw new EJBAccessException("The subject is not allowed to log in to this system.");

			} catch (ServiceException ex) {
				throw new EJBException("An internal exception occurred while checking security.", ex);
			}
		}

		// initialize jts transaction context.
		byte[] txctx = invocation.getTxContext();
		if (txctx != null) {
			int returnTxCtx = ContextSenderReceiver.readTMCtx(txctx);
			// postInvoke and handleException branch on this value: CURRENT checks the transaction,
			// IMPORTED returns the propagation context.
			invocation.setTransientContext(READTX_TYPE, Integer.valueOf(returnTxCtx));
		}

		// Set only when the caller sent one. handleFinally always clears it.
		if (invocation.getGID()!= null) {
			GID.setCurrentGID(invocation.getGID());
		}
		
		WorkAreaServiceHelper.setPropagatedContext(
				invocation.getContext("jeus.workarea.context"));
		
		// Like the work area context, this thread-bound name is cleared in handleFinally.
		CompareModuleNameHelper.setModuleName((String)invocation.getContext(
						"jeus.jndi.module.name"));
	}

	public void postInvoke(RemoteInvocation invocation, RemoteInvocationResponseImpl response)
			throws Exception {

		Integer returnTxCtx = (Integer) invocation.getTransientContext(READTX_TYPE);

		if (returnTxCtx != null) {
			if (returnTxCtx.intValue() == ContextSenderReceiver.CURRENT)
				ServerContextSenderReceiver.checkTransaction();

			else if (returnTxCtx.intValue() == ContextSenderReceiver.IMPORTED)
				response.setTxContext(ContextSenderReceiver.getPropagationContext());
		}

		// The current GID is echoed in the response only when GID.useGID is on.
		if (GID.useGID) {
			response.setGID(GID.getCurrentGIDBytes());
		}
	}

	public void handleException(RemoteInvocation invocation, Exception ex) throws Exception {

		Integer returnTxCtx = (Integer) invocation.getTransientContext(READTX_TYPE);

		if (returnTxCtx != null && returnTxCtx.intValue() == ContextSenderReceiver.IMPORTED) {
			throw new TMContextCarrier(ex, ContextSenderReceiver.getPropagationContext());
		}
	}

	private void handleFinally(RemoteInvocation invocation) {
		/* If log on is successful during preInvoke, it logs out. */
		if (invocation.getTransientContext(LOGIN) != null) {
			try {
				// Logout failures are ignored so the remaining cleanup still runs.
				SecurityCommonService.logoutWithRuntimeException();
			} catch (Exception ex) {
				// ignore
			}
		}
		if (invocation.getTransientContext(IVM_TICKET) != null) {
			invocationManager.afterInvoke();
		}
		CompareModuleNameHelper.clear();
		WorkAreaServiceHelper.clearUserWorkArea();
		
		GID.setCurrentGID((GID) null);
	}

	/**
	 * Keys into the invocation's transient context. handleFinally tests only whether they are
	 * present.
	 */
	private static final String IVM_TICKET = "IVM_TICKET";
	private static final String LOGIN = "LOGON";
	private static final String READTX_TYPE = "READTX_TYPE";
}
