package jeus.ejb.container3;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.IllegalLoopbackException;
import javax.ejb.LockType;

import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.metadata.LockAttr;
import jeus.ejb.metadata.SessionBeanInfo;

/**
 * Container-managed concurrency of a singleton (EJB 3.1, 4.8.5): a READ method takes the shared
 * lock, any other the exclusive one, waiting at most its access timeout (-1 waits for ever, 0 not
 * at all). A thread holding only the read lock cannot call a WRITE method of the same bean.
 */
public class SingletonConcurrencyInterceptor implements Interceptor {
	private final SingletonSessionContainer container;
	private final SessionBeanInfo beanInfo;

	public SingletonConcurrencyInterceptor(SingletonSessionContainer container) {
		this.container = container;
		this.beanInfo = (SessionBeanInfo) container.getBeanInfo();
	}

	public Object invoke(Invocation invocation) throws Exception {
		if (container.getReentrantRWLock() == null)
			return invocation.invokeNext();

		LockAttr attr = beanInfo.getLockTable().get(invocation.getMethod(), invocation.getMethodInterfaceType());
		boolean read = attr != null && attr.getLockType() == LockType.READ;
		if (!read && container.getReentrantRWLock().getReadHoldCount() > 0
				&& !container.getReentrantRWLock().isWriteLockedByCurrentThread())
			throw new IllegalLoopbackException("A READ method of " + beanInfo.getBeanName()
					+ " cannot call a WRITE method of the same singleton.");

		Lock lock = read ? container.getReadLock() : container.getWriteLock();
		long timeout = attr == null ? -1 : attr.getTimeout();
		TimeUnit unit = attr == null ? TimeUnit.MILLISECONDS : attr.getTimeUnit();
		if (timeout == 0) {
			if (!lock.tryLock())
				throw new ConcurrentAccessException("The singleton " + beanInfo.getBeanName() + " is busy.");
		} else if (timeout < 0) {
			lock.lockInterruptibly();
		} else if (!lock.tryLock(timeout, unit)) {
			throw new ConcurrentAccessTimeoutException("The singleton " + beanInfo.getBeanName()
					+ " stayed busy for " + timeout + " " + unit + ".");
		}
		try {
			return invocation.invokeNext();
		} finally {
			lock.unlock();
		}
	}
}
