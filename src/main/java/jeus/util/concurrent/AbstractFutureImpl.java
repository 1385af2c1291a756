package jeus.util.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future settled by its producer through completed or failed; the first outcome wins. cancel
 * succeeds only while it is pending and innerCancel manages to stop the work.
 */
public abstract class AbstractFutureImpl<T> implements Future<T>, CompletionHandler<T> {
	private boolean done;
	private boolean cancelled;
	private T result;
	private Throwable cause;

	protected AbstractFutureImpl() {
	}

	protected AbstractFutureImpl(T result) {
		completed(result);
	}

	protected AbstractFutureImpl(Throwable cause) {
		failed(cause);
	}

	protected abstract boolean innerCancel();

	public synchronized void completed(T result) {
		if (!done) {
			this.result = result;
			done = true;
			notifyAll();
		}
	}

	public synchronized void failed(Throwable cause) {
		if (!done) {
			this.cause = cause;
			done = true;
			notifyAll();
		}
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone() || !innerCancel()) {
			return false;
		}
		synchronized (this) {
			if (done) {
				return false;
			}
			cancelled = true;
			done = true;
			notifyAll();
			return true;
		}
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized T get() throws InterruptedException, ExecutionException {
		while (!done) {
			wait();
		}
		return outcome();
	}

	public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		long start = System.nanoTime();
		long remaining = unit.toNanos(timeout);
		while (!done) {
			if (remaining <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, remaining);
			remaining = unit.toNanos(timeout) - (System.nanoTime() - start);
		}
		return outcome();
	}

	private T outcome() throws ExecutionException {
		if (cancelled) {
			throw new CancellationException();
		}
		if (cause != null) {
			throw new ExecutionException(cause);
		}
		return result;
	}
}
