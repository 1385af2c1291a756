package jeus.io.handler;

/**
 * Stream handler that reads on a thread of its own instead of being selected.
 */
public interface RunnableStreamHandler extends StreamHandler {
	void runThread();
}
