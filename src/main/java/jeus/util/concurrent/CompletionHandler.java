package jeus.util.concurrent;

/**
 * Receives the outcome of an asynchronous operation: its result or the reason it failed.
 */
public interface CompletionHandler<T> {
	void completed(T result);

	void failed(Throwable reason);
}
