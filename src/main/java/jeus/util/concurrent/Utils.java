package jeus.util.concurrent;

/**
 * Helpers for futures and completion handlers.
 */
public class Utils {
	/**
	 * Returns a handler that settles the future and then passes the outcome to the handler, which
	 * may be null.
	 */
	public static <T> CompletionHandler<T> delegate(final CompletionHandler<T> future, final CompletionHandler<T> handler) {
		return new CompletionHandler<T>() {
			public void completed(T result) {
				future.completed(result);
				if (handler != null) {
					handler.completed(result);
				}
			}

			public void failed(Throwable reason) {
				future.failed(reason);
				if (handler != null) {
					handler.failed(reason);
				}
			}
		};
	}
}
