/*
 * Future returned to the caller of an asynchronous session bean method; it delegates every Future
 * call to its AsyncWork. A local handle is given out as itself. A remote handle exports a
 * RemoteFutureInvokerServer on demand and gives out a dynamic proxy whose
 * RemoteFutureClientHandler forwards calls back to invoke, which maps the method name onto this
 * Future's methods. Proxy constructors are cached per class loader name, so handles of one
 * application reuse one constructor. After remove clears the work, every Future method throws
 * EJBException. For remote handles, both get and remove unexport the invoker.
 */
package jeus.ejb.container;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ejb.EJBException;

import jeus.ejb.baseimpl.RemoteFutureInvokerServer;
import jeus.ejb.client.RemoteFutureClientHandler;
import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.container3.SessionContainer;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB12;

public class AsyncHandle implements Future<Object>, RemoteInvokerHandler {
    public static String classname = AsyncHandle.class.getName();

    protected static JeusLogger logger = (JeusLogger) JeusLogger.getLogger(classname);

    /**
     * The backing work item. It is set to null by remove, which is what makes later calls throw.
     */
    private AsyncWork work;

    protected RemoteFutureInvokerServer remoteInvoker;

    /**
     * Static and shared by all handles, keyed by loader name. Two threads missing at once may each
     * build a constructor, and the later put is kept.
     */
    private static ConcurrentMap<String, Constructor> constructorCache = new ConcurrentHashMap<String, Constructor>(10);

    private SessionContainer container;
    /**
     * Decimal string of the id drawn from AsyncWork's counter. Together with ejbId it forms the
     * same-JVM lookup key; for example, ejbId "E" and id 12 give "E12".
     */
    private String futureId;
    private String loaderId;
    private String ejbId;
    private Constructor proxyConstructor;

    /**
     * True only for handles made by the remote constructor, which is also the only one that sets
     * container, ejbId and the proxy constructor.
     */
    private boolean isRemote;

    /**
     * for local Handle
     *
     * @param work
     */
    AsyncHandle(AsyncWork work) {
        this.work = work;
    }

    /**
     * for remote Handle
     *
     * @param work
     * @param container
     * @param futureId
     */
    AsyncHandle(AsyncWork work, SessionContainer container, int futureId) {
        this(work);
        this.isRemote = true;
        this.futureId = String.valueOf(futureId);
        this.container = container;
        this.ejbId = container.getEJBId();
        // The container's loader must be an ArchiveArrayClassLoader, otherwise this cast throws
        // ClassCastException.
        ArchiveArrayClassLoader loader = (ArchiveArrayClassLoader) container.getClassLoader();
        loaderId = loader.getLoaderName();
        proxyConstructor = constructorCache.get(loaderId);
        if (proxyConstructor == null) {
            Class intf = null;
            try {
                // Future is loaded through the application's loader and the proxy class is
                // generated in that loader, so the proxy is tied to the application's class
                // loader.
                intf = loader.loadClass(Future.class.getName());
                Class proxy = Proxy.getProxyClass(loader, new Class[]{intf});
                Constructor constructor = proxy.getConstructor(new Class[]{InvocationHandler.class});
                proxyConstructor = constructor;
                constructorCache.put(loaderId, constructor);
            } catch (ClassNotFoundException e) {
                // A lookup failure becomes RuntimeException, so the remote handle is never created
                // without a proxy constructor.
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (work == null) {
            throw new EJBException("already removed because of timeout");
        }
        return work.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        if (work == null) {
            throw new EJBException("already removed because of timeout");
        }
        return work.isCancelledSuccessfully();
    }

    public boolean isDone() {
        if (work == null) {
            throw new EJBException("already removed because of timeout");
        }
        return work.isDone();
    }

    public Object get() throws InterruptedException, ExecutionException {
        if (work == null) {
            throw new EJBException("already removed because of timeout");
        }
        if (isRemote) {
            // The invoker is unexported before blocking on the result, so the first get of a
            // remote handle ends its remote export.
            unexport();
        }
        return work.getResult();
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (work == null) {
            throw new EJBException("already removed because of timeout");
        }
        if (isRemote) {
            unexport();
        }

        return work.getResult(timeout, unit);
    }

    /**
     * Local handles return themselves. Remote handles are exported first, and the proxy's handler
     * carries the ejb id, future id, interface name and the invoker's stub. When local invocation
     * is optimized, the handler also gets a direct reference, and this handle is registered under
     * ejbId + futureId for same-JVM lookups.
     */
    public Future getClientProxy(String interfaceName) throws RemoteException {

        if (!isRemote) return this;

        export();

        RemoteFutureClientHandler handler = new RemoteFutureClientHandler(ejbId, futureId, interfaceName, remoteInvoker.getStub());
        Future remotProxy = (Future) newProxyInstance(handler);
        if (container.isLocalInvocationOptimized()) {
            handler.setLocalCallHandler(this);
            RemoteFutureClientHandler.putEJBInfoInSameJVM(ejbId + futureId, this, container.getClassLoader());
        }
        return remotProxy;
    }

    private Object newProxyInstance(RemoteFutureClientHandler handler) {
        try {
            return proxyConstructor.newInstance(new Object[]{handler});
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent callers share one invoker, which is created lazily and
     * exported only if it is not already exported.
     */
    private synchronized void export() throws RemoteException {
        if (remoteInvoker == null) {
            remoteInvoker = new RemoteFutureInvokerServer(this, container.getRemoteExporter());
        }

        if (!remoteInvoker.isExported()) {
            remoteInvoker.export();
            if (logger.isLoggable(JeusMessage_EJB12._9002_LEVEL)) {
                logger.log(JeusMessage_EJB12._9002_LEVEL, JeusMessage_EJB12._9002, this.toString());
            }
        }
    }

    /**
     * The invoker may be null if the handle was never exported. In that case only the same-JVM
     * registration is removed.
     */
    synchronized void unexport() {
        if (remoteInvoker != null) {
            remoteInvoker.unexport(true);
            if (logger.isLoggable(JeusMessage_EJB12._9003_LEVEL)) {
                logger.log(JeusMessage_EJB12._9003_LEVEL, JeusMessage_EJB12._9003, this.toString());
            }
        }
        if (container.isLocalInvocationOptimized()) {
            RemoteFutureClientHandler.removeLocalHandler(ejbId + futureId);
        }
    }

    /**
     * Dispatches on the third character of the method name: "get" gives 't', "isDone" gives 'D',
     * "isCancelled" gives 'C', and "cancel" gives 'n'. A name shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    public Object invoke(String interfaceName, String signature, Object[] args) throws Exception {
        // safeguard -- because it assumes "isXXX/get/cancel" is mapped directly onto the string xxx directly
        switch (signature.charAt(2)) {
            case 't':
                // Null args means the no-argument get. Otherwise args[0] is the Long timeout and
                // args[1] is the TimeUnit.
                if (args == null)
                    return get();
                else
                    return get(((Long) args[0]).longValue(), (TimeUnit) args[1]);
            case 'D':
                return isDone();
            case 'C':
                return isCancelled();
            case 'n':
                // args[0] is unboxed, so a null Boolean throws NullPointerException.
                return cancel((Boolean) args[0]);
        }

        // Any other name ends here; for example, "hashCode" gives 's' and is rejected.
        throw new EJBException(interfaceName + "#" + signature + " is not one of Future Methods");
    }

    /**
     * Called through AsyncWork.removeHandle. Clearing the work makes every later Future call on
     * this handle throw.
     */
    public void remove() {
        this.work = null;
        if (isRemote) unexport();
    }

    /**
     * This is the text used in the export and unexport log messages.
     */
    public String toString() {
        if (isRemote) {
            return "AsyncHandle[" + ejbId + "@" + futureId + "]";
        }
        return super.toString();
    }
}
