package jeus.server.work;

/**
 * A unit of work for a ManagedThreadPool. The running thread carries the work's name.
 */
public interface Work extends Runnable {

	String getName();

	/**
	 * Asks the work to stop or give up its resources, e.g. when it is cancelled.
	 */
	void release();
}
