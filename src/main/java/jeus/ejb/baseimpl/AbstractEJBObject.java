/*
 * Exports an EJB object as a remote stub on demand, over either the container's RMI transport or
 * IIOP, and caches that stub until unexport drops it. getRMIStub and getIIOPStub create their stub
 * with double-checked locking on the shared sync monitor. unexport clears the same fields under
 * that monitor, so a later get call exports again. The class also keeps per-object state that
 * container code reads and writes: the last access time, a nesting count of active invocations,
 * the current transaction and a committing flag. A static thread-local stack records the targets
 * the current thread has entered through container methods.
 */
package jeus.ejb.baseimpl;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Stack;

import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;
import javax.transaction.Transaction;

import jeus.ejb.bean.objectbase.EJBEntityObjectImpl;
import jeus.ejb.bean.objectbase.IIOPObject;
import jeus.ejb.bean.rmi.EJBServerInterceptor;
import jeus.ejb.bean.rmi.JEUSRMIStub;
import jeus.ejb.bean.rmi.JeusRMIInterceptorProvider;
import jeus.ejb.bean.rmi.RMIInterceptorProvider;
import jeus.ejb.bean.rmi.RMIStub;
import jeus.ejb.bean.rmi.StubClusterSupport;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.container.ActiveResourceManagable;
import jeus.ejb.container.ContainerException;
import jeus.rmi.spec.ClientInterceptor;
import jeus.rmi.spec.ServerInterceptor;
import jeus.rmi.spec.server.RemoteObjectInvocationHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB1;

public abstract class AbstractEJBObject implements EJBObject, Serializable,
		ActiveResourceManagable, RMIInterceptorProvider {
	static final protected JeusLogger logger = (JeusLogger) JeusLogger
			.getLogger("jeus.ejb.bean.object");
	static final protected Object[] empty_objects = {};

	private transient AbstractContainer container;

	protected transient boolean useJeusRmi;

	protected transient long lastAccessTime;

	/**
	 * Monitor for lazy stub creation, stub teardown and lastAccessTime; it is public, so code
	 * outside this class can lock on it too.
	 */
	public transient Object sync = new Object();

	/**
	 * Starts as true, so a new object reports itself removed until a subclass clears the flag.
	 */
	protected transient boolean isRemoved = true;

	/**
	 * Nesting depth of in-progress invocations rather than a flag; see setIsInvoking.
	 */
	protected transient int isInvoking;

	public final static int LocalOnly = 0;
	public final static int RemoteOnly = 1;
	public final static int Both = 2;
	public final static int ServiceEndpoint = 3;

	/**
	 * Volatile because getRMIStub reads it outside the lock on the fast path, and the write at the
	 * end of creation must be seen by those readers.
	 */
	protected transient volatile EJBObject rmiStub;
	public transient EJBObject iiopStub;
	protected transient IIOPObject iiopObj;
	protected transient EJBServerInterceptor rmiServerInterceptor;
	protected transient Transaction tx;

	protected transient boolean isCommitting;

	public transient EJBLocalObjectBase localObjectImpl;

	protected AbstractEJBObject() {
	}

	public void _setContainer(AbstractContainer container) {
		this.container = container;
	}

	/**
	 * Throws when the container is suspended.
	 */
	protected void checkState() throws NoSuchObjectException {
		if (container.isSuspended()) {
			throw new NoSuchObjectException("Suspended object");
		}
	}

	/**
	 * Builds the stub at most once per export: the first null check avoids locking once a stub
	 * exists, and the second, under sync, stops two threads that both saw null from exporting
	 * twice.
	 */
	public EJBObject getRMIStub() throws ContainerException {
		try {
			if (rmiStub == null) {
				synchronized (sync) {
					if (rmiStub == null) {
						EJBObject stub = (EJBObject) container.export(this);

						// cluster type: 1 = stateless session, 2 = stateful session, 3 = entity
						int clusterType = -1;
						if (this instanceof EJBStatelessSessionObjectBase) {
							clusterType = 1;
						} else if(this instanceof EJBStatefulSessionObjectBase){
							clusterType = 2;
						} else if(this instanceof EJBEntityObjectImpl){
							clusterType = 3;
						} else {
							// With assertions disabled, an unknown subclass leaves clusterType at
							// -1, and that value is passed on to the cluster support factory.
							assert(false): "should be never reached";
						}

						// On the JEUS RMI path a JEUSRMIStub gets the client interceptor and, when
						// clustered, cluster support, while a dynamic Proxy only gets the
						// interceptor on its handler. Any other stub type gets neither. The other
						// path assumes an RMIStub, and a failed cast ends in the catch below.
						if (useJeusRmi) {
							if (stub instanceof JEUSRMIStub) {
								((JEUSRMIStub) stub)
										.setClientInterceptor(getClientInterceptor());
								if(container.isClustered()){
									((JEUSRMIStub)stub).__setClusterSupport(StubClusterSupport.createStubClusterSupport(
											clusterType, stub));
								}
							} else if (stub instanceof Proxy){
								((RemoteObjectInvocationHandler)Proxy.getInvocationHandler(stub))
								.setClientInterceptor(getClientInterceptor());
							}
						} else {
							((RMIStub) stub)
							.setClientInterceptor(getClientInterceptor());
							if(container.isClustered()){
								((RMIStub)stub).__setClusterSupport(StubClusterSupport.createStubClusterSupport(
										clusterType, stub));
							}
						}
						if (container.isClustered()) {
							// set key for cluster stub
							setKey(stub);
							if (logger
									.isLoggable(JeusMessage_EJB1._1761_LEVEL)) {
								logger.logp(JeusMessage_EJB1._1761_LEVEL,
										"EJBObjectImpl", "getRMIStub",
										JeusMessage_EJB1._1761);
							}
						}
						// Published only after the interceptor, cluster support and key are set,
						// so threads reading the field without the lock never see a
						// half-configured stub.
						rmiStub = stub;
					}
				}
			}
			return rmiStub;
		} catch (Throwable ex) {
			if (logger.isLoggable(JeusMessage_EJB1._1763_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1763_LEVEL, "EJBObjectImpl",
						"getRMIStub", JeusMessage_EJB1._1763, ex);
			}
			throw new ContainerException(JeusMessage_EJB1._1763, ex);
		}
	}

	abstract protected void setKey(EJBObject stub) throws Exception;

	/**
	 * Requires setIIOPObjectImpl to have been called. Export runs with the container's class
	 * loader as the context loader, and the caller's loader is restored in finally even when
	 * export fails.
	 */
	public EJBObject getIIOPStub() throws ContainerException {
		Thread t = Thread.currentThread();
		ClassLoader prevLoader = t.getContextClassLoader();
		t.setContextClassLoader(container.getClassLoader());
		try {
			if (iiopStub == null) {
				synchronized (sync) {
					if (iiopStub == null) {
						iiopObj.export();
						iiopStub = iiopObj.getIIOPStub();
						if (logger.isLoggable(JeusMessage_EJB1._1767_LEVEL)) {
							logger.logp(JeusMessage_EJB1._1767_LEVEL,
									"EJBObjectImpl", "getIIOPStub",
									JeusMessage_EJB1._1767);
						}
					}
				}
			}
			return iiopStub;
		} catch (Throwable ex) {
			if (logger.isLoggable(JeusMessage_EJB1._1769_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1769_LEVEL, "EJBObjectImpl",
						"getIIOPStub", JeusMessage_EJB1._1769, ex);
			}
			throw new ContainerException(JeusMessage_EJB1._1769, ex);
		} finally {
			t.setContextClassLoader(prevLoader);
		}
	}

	/**
	 * Export failures are logged and swallowed, and each stub field is nulled in finally so a
	 * later getRMIStub or getIIOPStub exports afresh. The IIOP side is only unexported when its
	 * stub was created.
	 */
	public void unexport() {
		synchronized (sync) {
		if (rmiStub != null) {
			try {
				container.unexport(this, true);
				if (logger.isLoggable(JeusMessage_EJB1._1772_LEVEL)) {
					logger.logp(JeusMessage_EJB1._1772_LEVEL, "EJBObjectImpl",
							"unexport", JeusMessage_EJB1._1772);
				}
			} catch (Throwable t) {
				if (logger.isLoggable(JeusMessage_EJB1._1773_LEVEL)) {
					logger.logp(JeusMessage_EJB1._1773_LEVEL, "EJBObjectImpl",
							"unexport", JeusMessage_EJB1._1773, t);
				}
			} finally {
				rmiStub = null;
			}
		}
		}

		synchronized (sync) {
			if (iiopStub != null) {
				try {
					iiopObj.unexport();
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_EJB1._1775_LEVEL)) {
						logger.logp(JeusMessage_EJB1._1775_LEVEL,
								"EJBObjectImpl", "unexport",
								JeusMessage_EJB1._1775, t);
					}
				} finally {
					iiopStub = null;
				}
			}
		}
		localObjectImpl = null;
		if (logger.isLoggable(JeusMessage_EJB1._1776_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1776_LEVEL, "EJBObjectImpl",
					"unexport", JeusMessage_EJB1._1776);
		}
	}

	public void remove() throws RemoveException, RemoteException {
	}

	final public boolean isRemoved() {
		return isRemoved;
	}

	public long getLastAccessTime() {
		synchronized (sync) {
			if (logger.isLoggable(JeusMessage_EJB1._1834_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1834_LEVEL, "EJBObjectImpl",
						"getLastAccessTime", JeusMessage_EJB1._1834, new Long(
								lastAccessTime));
			}
			return lastAccessTime;
		}
	}

	public void setLastAccessTime(long time) {
		synchronized (sync) {
			lastAccessTime = time;
			if (logger.isLoggable(JeusMessage_EJB1._1835_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1835_LEVEL, "EJBObjectImpl",
						"setLastAccessTime", JeusMessage_EJB1._1835, new Long(
								lastAccessTime));
			}
		}
	}

	public boolean isInvoking() {
		if (logger.isLoggable(JeusMessage_EJB1._1837_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1837_LEVEL, "EJBObjectImpl",
					"isInvoking", JeusMessage_EJB1._1837, new Integer(
							isInvoking));
		}
		return isInvoking > 0;
	}

	/**
	 * Each true call must be matched by a false call. For example, true, true, false leaves the
	 * count at 1, so isInvoking still returns true.
	 */
	public void setIsInvoking(boolean invoking) {
		if (invoking) {
			if (logger.isLoggable(JeusMessage_EJB1._1838_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1838_LEVEL, "EJBObjectImpl",
						"setIsInvoking", JeusMessage_EJB1._1838);
			}

			isInvoking++;
		} else {
			if (logger.isLoggable(JeusMessage_EJB1._1839_LEVEL)) {
				logger.logp(JeusMessage_EJB1._1839_LEVEL, "EJBObjectImpl",
						"setIsInvoking", JeusMessage_EJB1._1839);
			}

			isInvoking--;
		}
	}

	/**
	 * Forces the count to zero no matter how many true calls are still unmatched.
	 */
	public void resetIsInvoking() {
		if (logger.isLoggable(JeusMessage_EJB1._1840_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1840_LEVEL, "EJBObjectImpl",
					"resetIsInvoking", JeusMessage_EJB1._1840);
		}

		isInvoking = 0;
	}

	public Transaction getTransaction() {
		return tx;
	}

	public void setTransaction(Transaction tx) {
		this.tx = tx;
	}

	/**
	 * True whenever setTransaction last received a non-null transaction.
	 */
	public boolean inTx() {
		boolean result = tx != null;
		if (logger.isLoggable(JeusMessage_EJB1._1844_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1844_LEVEL, "EJBObjectImpl", "inTx",
					JeusMessage_EJB1._1844, new Object[] {
							result ? "" : "not ", Thread.currentThread(), this });
		}
		return result;
	}

	public void setCommitting(boolean committing) {
		if (logger.isLoggable(JeusMessage_EJB1._1845_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1845_LEVEL, "EJBObjectImpl",
					"setCommitting", JeusMessage_EJB1._1845,
					committing ? "about to commit" : "completed to commit");
		}
		isCommitting = committing;
	}

	public boolean isCommitting() {
		if (logger.isLoggable(JeusMessage_EJB1._1846_LEVEL)) {
			logger.logp(JeusMessage_EJB1._1846_LEVEL, "EJBObjectImpl",
					"isCommitting", JeusMessage_EJB1._1846,
					isCommitting ? "" : "not ");
		}
		return isCommitting;
	}

	public Object getIdentity() {
		return null;
	}

	public boolean isSame(Object identity) {
		return false;
	}

	public int getHashCode() {
		return 0;
	}

	/**
	 * Holds either null or a non-empty Stack of targets for the current thread.
	 */
	public transient static ThreadLocal isInContainerMethod = new ThreadLocal();

	/**
	 * The stack is created on the first push for a thread, so the outermost call pays for the
	 * allocation.
	 */
	public static void setInContainerMethod(Object target) {
		Object obj = isInContainerMethod.get();
		Stack stack;
		if (obj == null) {
			stack = new Stack();
			isInContainerMethod.set(stack);
		} else {
			stack = (Stack) obj;
		}
		stack.push(target);
	}

	/**
	 * Must pair with an earlier setInContainerMethod. When the last entry is popped, the
	 * thread-local is reset to null so no empty stack stays attached to a pooled thread. With no
	 * stack present, the call does nothing.
	 */
	public static void clearInContainerMethod() {
		Object obj = isInContainerMethod.get();
		if (obj != null) {
			Stack stack = (Stack) obj;
			stack.pop();
			if (stack.size() == 0)
				isInContainerMethod.set(null);
		}
	}

	/**
	 * PortableRemoteObject.toStub throws NoSuchObjectException if this object has not been
	 * exported.
	 */
	public Stub getStubForNonInterop() throws NoSuchObjectException {
		return (Stub) PortableRemoteObject.toStub(this);
	}

	public void setIIOPObjectImpl(IIOPObject iiop) {
		this.iiopObj = iiop;
	}

	public ServerInterceptor getServerInterceptor() {
		return container.getEjbServerInterceptor();
	}

	/**
	 * Every instance returns the same shared EJB client interceptor.
	 */
	public ClientInterceptor getClientInterceptor() {
		return JeusRMIInterceptorProvider.EJB_CLIENT_INTERCEPTOR;
	}
}
