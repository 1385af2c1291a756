package jeus.ejb.container3;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationContextImpl;
import jeus.ejb.timer.TimerImpl;
import jeus.transaction.TxHelper;

/**
 * Retries a timeout once when its callback fails: when the transaction it ran in does not commit,
 * or, without a transaction, when it throws (EJB 3.1, 18.2.8). The retry runs on the engine's
 * asynchronous pool, through the whole timeout chain again.
 */
public class TimerTxHandlerInterceptor implements Interceptor {
	private final SessionContainer container;
	private final Set<Long> retrying = ConcurrentHashMap.<Long>newKeySet();

	public TimerTxHandlerInterceptor(SessionContainer container) {
		this.container = container;
	}

	public Object invoke(Invocation invocation) throws Exception {
		final TimerImpl timer = (TimerImpl) invocation.getContext(InvocationContextImpl.CTX_TIMER_INSTANCE);
		if (timer == null)
			return invocation.invokeNext();
		final boolean isRetry = retrying.remove(timer.getTimerId());
		Transaction tx = TxHelper.getTransactionManager().getTransaction();
		if (tx != null && !isRetry) {
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
					// the outcome is only known afterwards
				}

				public void afterCompletion(int status) {
					if (status != Status.STATUS_COMMITTED)
						retry(timer);
				}
			});
		}
		try {
			return invocation.invokeNext();
		} catch (Exception ex) {
			if (tx == null && !isRetry)
				retry(timer);
			throw ex;
		}
	}

	private void retry(final TimerImpl timer) {
		if (timer.isCancelled())
			return;
		retrying.add(timer.getTimerId());
		container.getEngine().getAsyncDispatchExecutor().submit(new Runnable() {
			public void run() {
				container.invokeTimeoutCallbackMethod(timer);
			}
		});
	}
}
