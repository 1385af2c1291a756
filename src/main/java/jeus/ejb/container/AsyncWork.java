/*
 * Callable that runs one asynchronous session bean invocation under the caller's security subject.
 * It tracks progress in an atomic status that moves through NOT_STARTED, RUNNING, COMPLETED or
 * CANCELLED. The Future obtained from submitting this work must be supplied through
 * setSubmittedFuture before cancel, getResult or getRunnable are used, and results are read from
 * that Future. getHandle and getRemoteHandle create the AsyncHandle given to the client, and
 * removeHandle detaches the latest one. cancel returns true only while the call has not started.
 */
package jeus.ejb.container;

import java.rmi.RemoteException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jeus.ejb.EJBLoggers;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.interceptor.InvocationRequest;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB12;

public class AsyncWork implements Callable {

    private static final JeusLogger logger = EJBLoggers.getLogger("jeus.ejb.container.session.async");

    /**
     * Shared across all work items. Each remote handle takes the next value, starting at 1.
     */
    private static final AtomicInteger futureIdGen = new AtomicInteger(0);

    private static int accessTO;

    private final SessionContainer container;
    private final InvocationRequest invocation;
    private final Subject callerSubject;
    /**
     * Read by cancel, getResult and getRunnable, which throw NullPointerException if it was never
     * set.
     */
    private Future future;
    private AsyncHandle handle;
    private final AtomicReference<AsyncWorkStatus> status = new AtomicReference<AsyncWorkStatus>(AsyncWorkStatus.NOT_STARTED);
    /**
     * Set by every cancel call, including ones that return false, and read by isDone.
     */
    private boolean requestedTobeCancelled;
    private boolean cancelFlagIfRunning;
    private long createdTime;
    private long dispatchedTime;
    private long finishedTime;
    private Object returnValue;
    private Throwable returnException;

    public AsyncWork(SessionContainer container, InvocationRequest invocation, Subject callerSubject) {
        assert container != null;
        assert callerSubject != null;

        this.container = container;
        this.invocation = invocation;
        this.callerSubject = callerSubject;
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Each call replaces the stored handle, so removeHandle reaches only the most recent one.
     */
    public Future getHandle() {
        handle = new AsyncHandle(this);
        return handle;
    }

    public Future getRemoteHandle() throws RemoteException {
        handle = new AsyncHandle(this, container, futureIdGen.incrementAndGet());
        return handle.getClientProxy(invocation.getInvokedInterface().getName());
    }

    /**
     * Marks the work RUNNING, logs in as the caller, invokes the bean and logs out in finally,
     * printing any logout error. A thrown Throwable is stored and rethrown. The outer finally
     * records the finish time and sets COMPLETED whether the call succeeded or failed.
     */
    public Object call() throws Exception {
        status.set(AsyncWorkStatus.RUNNING);
        dispatchedTime = System.currentTimeMillis();
        try {
            if (logger.isLoggable(JeusMessage_EJB12._9209_LEVEL)) {
                logger.log(JeusMessage_EJB12._9209_LEVEL, JeusMessage_EJB12._9209, invocation.getMethod(), callerSubject.getPrincipal().getName());
            }
            SecurityCommonService.loginDefault(callerSubject);
            try {
                Object result = container.invoke(invocation);
                if (result == null) {
                    this.returnValue = null;
                } else if (result instanceof Future) {
                    this.returnValue = ((Future) result).get();
                } else {
                    this.returnValue = result;
                }
                return this.returnValue;
            } finally {
                /* deactivate current subject */
                try {
                    SecurityCommonService.logout();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

        } catch (Throwable ex) {
            this.returnException = ex;
            if (logger.isLoggable(JeusMessage_EJB12._9210_LEVEL)) {
                logger.log(JeusMessage_EJB12._9210_LEVEL, JeusMessage_EJB12._9210, invocation.getMethod(), ex);
            }
            // Exceptions and Errors are rethrown with their own type. Any other Throwable is
            // wrapped in Exception.
            if (ex instanceof Exception) {
                throw (Exception) ex;
            } else if (ex instanceof Error) {
                throw (Error) ex;
            } else {
                throw new Exception(ex);
            }
        } finally {
            this.finishedTime = System.currentTimeMillis();
            status.set(AsyncWorkStatus.COMPLETED);
            if (logger.isLoggable(JeusMessage_EJB12._9211_LEVEL)) {
                logger.log(JeusMessage_EJB12._9211_LEVEL, JeusMessage_EJB12._9211, invocation.getMethod());
            }
        }
    }

    public AsyncWorkStatus getStatus() {
        return status.get();
    }

    public void setSubmittedFuture(Future future) {
        this.future = future;
    }

    public boolean getCancelFlagIfRunning() {
        return cancelFlagIfRunning;
    }

    /**
     * Only the NOT_STARTED branch cancels anything: it marks the work CANCELLED, cancels the
     * submitted Future and drops the work from the container's list and queue. In every other
     * state it returns false, but the request flag and the interrupt flag are still recorded.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        requestedTobeCancelled = true;
        if (logger.isLoggable(JeusMessage_EJB12._9212_LEVEL)) {
            logger.log(JeusMessage_EJB12._9212_LEVEL, JeusMessage_EJB12._9212, invocation.getMethod(), getStatus());
        }

        this.cancelFlagIfRunning = mayInterruptIfRunning;
        switch (getStatus()) {
            case NOT_STARTED: {
                status.set(AsyncWorkStatus.CANCELLED);
                future.cancel(mayInterruptIfRunning);
                container.removeAsyncWork(this);
                container.removeAsyncWorkFromQueue(this);
                return true;
            }
            case RUNNING:
            case COMPLETED:
            case CANCELLED:
                return false;
        }
        return false;
    }

    public boolean isCancelledSuccessfully() {
        return getStatus() == AsyncWorkStatus.CANCELLED;
    }

    /**
     * Also true after any cancel request. For example, cancel(true) while RUNNING returns false,
     * yet isDone then reports true.
     */
    public boolean isDone() {
        return getStatus() == AsyncWorkStatus.COMPLETED || requestedTobeCancelled;
    }

    public Object getResult() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public Object getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    /**
     * The submitted Future must also be a Runnable, otherwise this cast throws ClassCastException.
     */
    public Runnable getRunnable() {
        return (Runnable) future;
    }

    public long getFinishedTime() {
        return finishedTime;
    }

    public void removeHandle() {
        if (handle != null) {
            handle.remove();
        }
    }
}
